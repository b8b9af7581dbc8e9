package zalsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import scratch.MainRunner;

public class PlotHMMLineParamTest {

	/**
	 * main (about 20 s) runs 20 EM iterations, whose log-likelihood never decreases, then prints
	 * two 20 x 20 grids of "p1 p2 LL" lines.
	 */
	@Test
	public void emClimbsThenGridsArePrinted() throws Exception {
		String out = MainRunner.out(() -> PlotHMMLineParam.main(new String[0]));
		List<Double> lls = new ArrayList<Double>();
		int gridLines = 0;
		for (String line : out.split("\n")) {
			if (line.startsWith("LL: "))
				lls.add(Double.parseDouble(line.substring(4)));
			else if (line.matches("\\S+ \\S+ \\S+"))
				gridLines++;
		}
		assertEquals(20, lls.size());
		for (int i = 1; i < lls.size(); i++)
			assertTrue(lls.get(i) >= lls.get(i - 1) - 1e-6);
		assertEquals(800, gridLines);
	}
}
