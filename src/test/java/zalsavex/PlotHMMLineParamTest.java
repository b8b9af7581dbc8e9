package zalsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlotHMMLineParamTest {

	/**
	 * main (about 20 s) runs 20 EM iterations, whose log-likelihood never decreases, then prints
	 * two 20 x 20 grids of "p1 p2 LL" lines.
	 */
	@Test
	public void emClimbsThenGridsArePrinted() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			PlotHMMLineParam.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		List<Double> lls = new ArrayList<Double>();
		int gridLines = 0;
		for (String line : out.toString().split("\n")) {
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
