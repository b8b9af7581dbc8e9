/*
 * Runs GetPhylogeneticKernel.main with captured output and requires the value after "Norm:" to be
 * neither NaN nor infinite.
 */
package ev.ex;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import scratch.MainRunner;

public class GetPhylogeneticKernelTest {
	@Test
	public void logsFiniteNormalizationEstimate() throws Exception {
		String out = MainRunner.out(() -> GetPhylogeneticKernel.main(new String[0]));
		Matcher m = Pattern.compile("Norm:(\\S+)").matcher(out);
		assertTrue(out, m.find());
		assertTrue(Double.isFinite(Double.parseDouble(m.group(1))));
	}
}
