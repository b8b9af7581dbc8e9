/*
 * Bundles a hidden Markov model's initial state distribution, transition matrix and emission
 * matrix. The constructor rejects parts whose sizes disagree, and the fields are final.
 */
package zalsavex.hmm;

import nuts.math.TrMtx;

public class Param {
	public final TrMtx.PrVec initVec;
	public final TrMtx transMtx;
	public final TrMtx emiMtx;

	public Param(TrMtx.PrVec initVec, TrMtx transMtx, TrMtx emiMtx) {
		// The transition matrix must be square, the initial vector needs one entry per state and
		// the emission matrix one row per state; the emission column count sets nObs and is not
		// checked.
		if (transMtx.nSrcStates() != transMtx.nDestStates()
				|| initVec.nDestStates() != transMtx.nSrcStates()
				|| emiMtx.nSrcStates() != transMtx.nSrcStates())
			throw new RuntimeException("Dimns mismatch");
		this.initVec = initVec;
		this.transMtx = transMtx;
		this.emiMtx = emiMtx;
	}

	public int nStates() {
		return transMtx.nSrcStates();
	}

	public int nObs() {
		return emiMtx.nDestStates();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Init vector:\n" + initVec.toString() + "\n");
		builder.append("Trans mtx:\n" + transMtx.toString() + "\n");
		builder.append("Emi mtx:\n" + emiMtx.toString() + "\n");
		return builder.toString();
	}
}
