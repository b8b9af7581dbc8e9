package ma;

/**
 * Kind of residues in a sequence alignment.
 */
public enum SequenceType {
	RNA
}
