package goblin;

import fig.basic.Option;

import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler;
import ma.AffineGapAlignmentSampler.GapAlignmentLikelihoodModel;
import ma.AffineGapAlignmentSampler.GapAlignmentParams;

import nuts.math.MeasureZeroException;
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
	 * A mixture of two moves: the resampling of the alignments of every branch
	 * (GlobalAlignmentSampler's Metropolis-Hastings steps with the proposal's branch params, or,
	 * with no proposal and a GapAlignmentLikelihoodModel, exact draws from the model's params), and
	 * LineageSampler's Metropolis-Hastings change of one unobserved word with the alignments around
	 * it.
	 */
	public static class PhyloTreeMCMCKernel {
		private final AncestryMCMCKernelOptions options;
		private final SummaryStatistics acceptStats = new SummaryStatistics();
		private SampleProcessor processor;
		private ObservationsTracker obs;
		private LikelihoodModel model;
		private HLParams proposal;
		private Map<Taxon, ? extends GapAlignmentParams> branchParams;
		private boolean anneal;
		private int nRejectionRounds;
		private CognateId id;

		public PhyloTreeMCMCKernel(AncestryMCMCKernelOptions options) {
			this.options = options;
		}

		/**
		 * A null proposal is allowed when the model is an HLParams (it is then the proposal too) or a
		 * GapAlignmentLikelihoodModel. With anneal, the Metropolis-Hastings moves keep the best of
		 * nRejectionRounds draws instead.
		 */
		public void init(SampleProcessor processor, Arbre<DerivationNode> initial, ObservationsTracker obs,
				LikelihoodModel model, HLParams proposal, boolean anneal, int nRejectionRounds, CognateId id) {
			if (proposal == null && model instanceof HLParams)
				proposal = (HLParams) model;
			if (proposal != null)
				branchParams = proposal.getBranchParams();
			else if (model instanceof GapAlignmentLikelihoodModel)
				branchParams = ((GapAlignmentLikelihoodModel) model).getParams();
			else
				throw new RuntimeException("A proposal is needed for this model");
			this.processor = processor;
			this.obs = obs;
			this.model = model;
			this.proposal = proposal;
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
			if (rand.nextDouble() >= options.alignmentMoveProbability)
				result = LineageSampler.next(current, obs, model, branchParams, rand, anneal, nRejectionRounds, acceptStats, id);
			else if (proposal != null)
				result = GlobalAlignmentSampler.next(current, model, proposal, rand, anneal, nRejectionRounds, acceptStats, id);
			else
				result = drawAlignments(current, rand);
			processor.process(result, model.fullLogLikelihood(result, id), id);
			return result;
		}

		private Arbre<DerivationNode> drawAlignments(Arbre<DerivationNode> current, Random rand) {
			Arbre<DerivationNode> result = current.root().copy();
			for (Arbre<DerivationNode> node : result.nodes()) {
				if (node.isRoot())
					continue;
				DerivationNode contents = node.getContents();
				try {
					node.setContents(new DerivationNode(contents.getLanguage(), contents.getWord(),
							AffineGapAlignmentSampler.createAffineGapAlignmentSampler(node.getParent().getContents().getWord(),
									contents.getWord(), branchParams.get(contents.getLanguage())).sample(rand)));
				} catch (MeasureZeroException e) {
					throw new RuntimeException(e);
				}
			}
			return result;
		}
	}
}
