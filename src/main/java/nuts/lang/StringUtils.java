package nuts.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regex extraction; patterns are searched for (find), not matched against the whole string. */
public final class StringUtils {
	private StringUtils() {}

	/** Group 1 of the first match, null when nothing matches. */
	public static String selectFirstRegex(String regex, String s) {
		return selectFirstRegex(Pattern.compile(regex), s);
	}

	public static String selectFirstRegex(Pattern p, String s) {
		Matcher m = p.matcher(s);
		return m.find() ? m.group(1) : null;
	}

	/** Group 1 of every match, in order. */
	public static List<String> selectRegex(String regex, String s) {
		return selectRegex(Pattern.compile(regex), s);
	}

	public static List<String> selectRegex(Pattern p, String s) {
		List<String> result = new ArrayList<String>();
		Matcher m = p.matcher(s);
		while (m.find())
			result.add(m.group(1));
		return result;
	}

	/**
	 * Groups 1..n of the first match (an entry is null for a group that did not take part), or null
	 * when nothing matches.
	 */
	public static List<String> multiSelectFirstRegex(String regex, String s) {
		return multiSelectFirstRegex(Pattern.compile(regex), s);
	}

	public static List<String> multiSelectFirstRegex(Pattern p, String s) {
		Matcher m = p.matcher(s);
		if (!m.find())
			return null;
		List<String> result = new ArrayList<String>();
		for (int g = 1; g <= m.groupCount(); g++)
			result.add(m.group(g));
		return result;
	}
}
