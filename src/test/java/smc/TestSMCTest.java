package smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TestSMCTest {
	@Test
	public void logsOneFiniteEstimatePerStep() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TestSMC.main(new String[] { "-varOne", "5", "-varV", "10", "-varW", "1", "-N", "100", "-T", "20" });
		} finally {
			System.setOut(old);
		}
		Matcher m = Pattern.compile("Estimate=(\\S+) Actual=(\\S+)").matcher(buf.toString());
		int steps = 0;
		for (; m.find(); steps++) {
			assertTrue(Double.isFinite(Double.parseDouble(m.group(1))));
			assertTrue(Double.isFinite(Double.parseDouble(m.group(2))));
		}
		assertEquals(20, steps);
	}
}
