package goblin;

import java.util.SortedSet;
import java.util.TreeSet;

import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import nuts.maxent.BaseMeasures;

import pepper.Encodings;

/**
 * Uniform base measure over the outcomes HLParams allows in each context: every phone (boundary
 * included) for root contexts, the non-boundary phones and the special outcome otherwise, and
 * none for insertions after a boundary below a non-boundary top.
 */
public class HLBaseMeasures implements BaseMeasures<HLContext, HLOutcome> {
	private final Encodings enc;

	public HLBaseMeasures(Encodings enc) {
		this.enc = enc;
	}

	public SortedSet<HLOutcome> support(HLContext context) {
		int B = enc.getBoundaryPhoneId();
		if (context.type == ChoiceType.INS && context.top != B && context.prev == B)
			return new TreeSet<HLOutcome>();
		return new TreeSet<HLOutcome>(context.allOutcomes());
	}

	public double logBaseMeasure(HLContext context, HLOutcome outcome) {
		return -Math.log(support(context).size());
	}
}
