package facto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DimerModelTest {

	/** main's MCMC keeps a valid tiling, and BP's path marginals come near the MCMC ones. */
	@Test
	public void mainComparesBPWithMCMC() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			DimerModel.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text.startsWith("+---+---+---+---+---+---+---+\n|   |   |   | . | . | . | 2 |\n"));
		assertTrue(text.contains("BP marginals of path 2:"));
		String last = text.trim().substring(text.trim().lastIndexOf('\n') + 1);
		assertTrue(last, last.startsWith("RMS difference of BP and MCMC marginals="));
		assertTrue(last, Double.parseDouble(last.split("=")[1]) < 0.12);
	}
}
