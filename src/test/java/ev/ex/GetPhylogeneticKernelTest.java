package ev.ex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class GetPhylogeneticKernelTest {
	@Test
	public void logsFiniteNormalizationEstimate() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			GetPhylogeneticKernel.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		Matcher m = Pattern.compile("Norm:(\\S+)").matcher(buf.toString());
		assertTrue(buf.toString(), m.find());
		assertTrue(Double.isFinite(Double.parseDouble(m.group(1))));
	}
}
