package ma;

import ma.AffineGapAlignmentSampler.TKFParams;

import pepper.Encodings;

/**
 * Kind of residues in a sequence alignment.
 */
public enum SequenceType {
	RNA("ACGU"), DNA("ACGT"), PROTEIN("ACDEFGHIKLMNPQRSTVWY");

	private final String residues;

	private SequenceType(String residues) {
		this.residues = residues;
	}

	/**
	 * TKF91 with insertion rate .05, deletion rate .055 (mean sequence length 10) and substitution
	 * rate 1, over the residues and the boundary, all in one context class.
	 */
	public TKFParams defaultTKFParams() {
		String[] classes = new String[residues.length() + 1];
		java.util.Arrays.fill(classes, "A");
		return new TKFParams(new Encodings(residues, classes), .05, .055, 1.0);
	}
}
