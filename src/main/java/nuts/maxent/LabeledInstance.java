/*
 * Pairs a label with an input as an immutable value that can serve as a map key; equality and hash
 * both handle null fields.
 */
package nuts.maxent;

/**
 * An input paired with its label; equal when both label and input are equal.
 */
public class LabeledInstance<I, L> {

	private final L label;
	private final I input;

	public LabeledInstance(L label, I input) {
		this.label = label;
		this.input = input;
	}

	public L getLabel() {
		return label;
	}

	public I getInput() {
		return input;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof LabeledInstance))
			return false;
		LabeledInstance<?, ?> other = (LabeledInstance<?, ?>) o;
		return (label == null ? other.label == null : label.equals(other.label))
				&& (input == null ? other.input == null : input.equals(other.input));
	}

	@Override
	public int hashCode() {
		// Combines the two null-safe hashes so equal instances get equal codes, e.g. label hash 2
		// and input hash 5 give 67.
		return 31 * (label == null ? 0 : label.hashCode()) + (input == null ? 0 : input.hashCode());
	}

	@Override
	public String toString() {
		return label + "|" + input;
	}
}
