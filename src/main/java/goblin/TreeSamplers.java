package goblin;

import fig.basic.Option;

import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Arbre;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

import sage.GlobalAlignmentSampler;
import sage.LikelihoodModel;

/**
 * MCMC over the hidden parts of derivation trees (ancestral words and alignments).
 */
public class TreeSamplers {

	public static interface SampleProcessor {
		public void process(Arbre<DerivationNode> sample, double score, CognateId id);
	}

	public static final SampleProcessor devNullSampleProcessor = new SampleProcessor() {
		public void process(Arbre<DerivationNode> sample, double score, CognateId id) {}
	};

	/**
	 * Passes each sample to all its processors, in order.
	 */
	public static class ForkedSampleProcessor implements SampleProcessor {
		public final List<SampleProcessor> processors = new ArrayList<SampleProcessor>();

		public void process(Arbre<DerivationNode> sample, double score, CognateId id) {
			for (SampleProcessor processor : processors)
				processor.process(sample, score, id);
		}
	}

	public static class AncestryMCMCKernelOptions implements Cloneable {
		@Option(gloss = "Probability that a step resamples the alignments of all the branches; otherwise it resamples one ancestral word")
		public double alignmentMoveProbability = 0.5;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	public static PhyloTreeMCMCKernel createDefaultMixture() {
		return new PhyloTreeMCMCKernel(new AncestryMCMCKernelOptions());
	}

	/**
	 * A mixture of two Metropolis-Hastings moves: GlobalAlignmentSampler's resampling of the
	 * alignments of every branch, and LineageSampler's change of one unobserved word with the
	 * alignments around it. Both draw from the proposal's branch parameters and correct for the
	 * model.
	 */
	public static class PhyloTreeMCMCKernel {
		private final AncestryMCMCKernelOptions options;
		private final SummaryStatistics acceptStats = new SummaryStatistics();
		private SampleProcessor processor;
		private ObservationsTracker obs;
		private LikelihoodModel model;
		private HLParams proposal;
		private boolean anneal;
		private int nRejectionRounds;
		private CognateId id;

		public PhyloTreeMCMCKernel(AncestryMCMCKernelOptions options) {
			this.options = options;
		}

		/**
		 * A null proposal means the model itself, which must then be an HLParams. With anneal, each
		 * move keeps the best of nRejectionRounds draws instead of a Metropolis-Hastings step.
		 */
		public void init(SampleProcessor processor, Arbre<DerivationNode> initial, ObservationsTracker obs,
				LikelihoodModel model, HLParams proposal, boolean anneal, int nRejectionRounds, CognateId id) {
			if (proposal == null && !(model instanceof HLParams))
				throw new RuntimeException("A proposal is needed when the model is not an HLParams");
			this.processor = processor;
			this.obs = obs;
			this.model = model;
			this.proposal = proposal == null ? (HLParams) model : proposal;
			this.anneal = anneal;
			this.nRejectionRounds = nRejectionRounds;
			this.id = id;
		}

		/**
		 * One move from current; the result goes to the processor with its model log-likelihood.
		 * acceptStats (or, when null, the kernel's own) records the acceptances.
		 */
		public Arbre<DerivationNode> next(Random rand, Arbre<DerivationNode> current, SummaryStatistics acceptStats) {
			if (acceptStats == null)
				acceptStats = this.acceptStats;
			Arbre<DerivationNode> result;
			if (rand.nextDouble() < options.alignmentMoveProbability)
				result = GlobalAlignmentSampler.next(current, model, proposal, rand, anneal, nRejectionRounds, acceptStats, id);
			else
				result = LineageSampler.next(current, obs, model, proposal, rand, anneal, nRejectionRounds, acceptStats, id);
			processor.process(result, model.fullLogLikelihood(result, id), id);
			return result;
		}
	}
}
