package facto;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class DimerModelTest {

	/** main's MCMC keeps a valid tiling, and BP's path marginals come near the MCMC ones. */
	@Test
	public void mainComparesBPWithMCMC() throws Exception {
		String text = MainRunner.out(() -> DimerModel.main(new String[0]));
		assertTrue(text.startsWith("+---+---+---+---+---+---+---+\n|   |   |   | . | . | . | 2 |\n"));
		assertTrue(text.contains("BP marginals of path 2:"));
		String last = text.trim().substring(text.trim().lastIndexOf('\n') + 1);
		assertTrue(last, last.startsWith("RMS difference of BP and MCMC marginals="));
		assertTrue(last, Double.parseDouble(last.split("=")[1]) < 0.12);
	}
}
