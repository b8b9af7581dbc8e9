/*
 * Checks the StringUtils regex helpers on short inputs, including a case with no match and one
 * with an optional group.
 */
package nuts.lang;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

	/** selectFirstRegex finds group 1 or null, selectRegex every match, multiSelectFirstRegex all groups. */
	@Test
	public void regexSelectionsFindGroups() {
		assertEquals("2009", StringUtils.selectFirstRegex("[(](20..)[)]", "NIPS (2009) and (2010)"));
		assertNull(StringUtils.selectFirstRegex("[(](20..)[)]", "no year"));
		// In the pattern [{] matches a literal brace, so both braces are returned; the backslash
		// in the input belongs to neither match.
		assertEquals(Arrays.asList("{", "{"), StringUtils.selectRegex("([{])", "\\a{b}{c}"));
		// Group 2 is optional and does not take part in matching "-xz-", so its slot holds null
		// rather than being dropped.
		assertEquals(Arrays.asList("x", null, "z"), StringUtils.multiSelectFirstRegex("(x)(y)?(z)", "-xz-"));
		assertEquals(Arrays.asList("a b", "c"), StringUtils.multiSelectFirstRegex("(.*) -> (.*)$", "a b -> c"));
	}
}
