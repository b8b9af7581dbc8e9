package marking;

/**
 * The mark of one question, with the formula it came from.
 */
public class EvaluatedQuestion {
	private final String questionName;
	private final String formulaText;
	private final double value;

	public EvaluatedQuestion(String questionName, String formulaText, double value) {
		this.questionName = questionName;
		this.formulaText = formulaText;
		this.value = value;
	}

	@Override
	public String toString() {
		return questionName.trim() + " = " + value + " (" + formulaText.trim() + ")";
	}
}
