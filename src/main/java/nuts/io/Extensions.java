package nuts.io;

public final class Extensions {
	private Extensions() {}

	/** The file-name component of iteration i: its number zero-padded to 5 digits ("00042"). */
	public static String extension2String(int i) {
		return String.format("%05d", i);
	}
}
