package goblin.ipa;

/**
 * A malformed line in an IPA features file.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
