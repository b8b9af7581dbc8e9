package scratch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EditDistanceSearchTest {

	/**
	 * main climbs 200 times on 100 references (about 30 s); this climbs once, the way main does,
	 * on three references whose median string is abc.
	 */
	@Test
	public void climbReachesTheMedianString() {
		List<String> references = Arrays.asList("abc", "abd", "xbc");
		String previous = "t", current = EditDistanceSearch.climb(previous, references);
		while (!current.equals(previous)) {
			previous = current;
			current = EditDistanceSearch.climb(previous, references);
		}
		assertEquals("abc", current);
		assertEquals(2.0, EditDistanceSearch.dist(current, references), 0.0);
	}
}
