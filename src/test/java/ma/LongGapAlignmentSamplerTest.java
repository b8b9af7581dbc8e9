/*
 * Runs LongGapAlignmentSampler.main and parses its output. The DP and naive sums and maxima must
 * agree, and the sampled alignment frequencies must match the exact list printed after them. Two
 * helpers read a prefixed number and turn pairs of lines into a frequency map.
 */
package ma;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import goblin.ExecRun;

import org.junit.Test;

public class LongGapAlignmentSamplerTest {

	/** The DP sum, max and the frequencies of 10^6 samples agree with the brute-force enumeration. */
	@Test
	public void samplesMatchExactEnumeration() throws Exception {
		String out = ExecRun.run(false, () -> LongGapAlignmentSampler.main(new String[0]));
		List<String> lines = Arrays.asList(out.split("\n"));
		assertEquals(value(lines, "Sum for DP: "), value(lines, "Sum for naive: "), 1e-6);
		assertEquals(value(lines, "Max for DP: "), value(lines, "Max for naive: "), 1e-6);
		// The sampled block runs from the first Samples: line up to ---, and the exact block from
		// the last Samples: line to the end.
		int first = lines.indexOf("Samples:"), separator = lines.indexOf("---");
		Map<String, Double> sampled = frequencies(lines.subList(first + 1, separator));
		Map<String, Double> exact = frequencies(lines.subList(lines.lastIndexOf("Samples:") + 1, lines.size()));
		assertEquals(126, exact.size());
		for (String alignment : exact.keySet())
			assertEquals(alignment, exact.get(alignment), sampled.containsKey(alignment) ? sampled.get(alignment) : 0.0, 2e-3);
	}

	/**
	 * Returns the number after the first line that starts with prefix; if no line does, the test
	 * fails with that prefix as the message.
	 */
	private static double value(List<String> lines, String prefix) {
		for (String line : lines)
			if (line.startsWith(prefix))
				return Double.parseDouble(line.substring(prefix.length()));
		throw new AssertionError(prefix);
	}

	// each entry is two lines, the second ending with ":frequency"
	private static Map<String, Double> frequencies(List<String> lines) {
		Map<String, Double> result = new HashMap<String, Double>();
		for (int i = 0; i + 1 < lines.size(); i += 2) {
			// lastIndexOf keeps any earlier colon inside the key, which joins the first line and
			// the rest of the second with /. The i + 1 < size bound skips an unpaired trailing
			// line.
			int colon = lines.get(i + 1).lastIndexOf(':');
			result.put(lines.get(i) + "/" + lines.get(i + 1).substring(0, colon),
					Double.parseDouble(lines.get(i + 1).substring(colon + 1)));
		}
		return result;
	}
}
