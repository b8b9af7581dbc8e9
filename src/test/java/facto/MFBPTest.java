package facto;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import scratch.MainRunner;

public class MFBPTest {

	/** main prints a mean and sd per statistic; more Rasmussen samples and more BP iterations both lower the error. */
	@Test
	public void mainPrintsStatistics() throws Exception {
		String out = MainRunner.out(() -> MFBP.main(new String[0]));
		Map<String, Double> means = new HashMap<String, Double>();
		for (String line : out.trim().split("\n")) {
			String[] f = line.split("\t");
			means.put(line.substring(0, line.lastIndexOf("\t\t")), Double.parseDouble(f[f.length - 2]));
		}
		assertTrue(means.get("N=5\ttemp=0.8\trasmussen-16") < means.get("N=5\ttemp=0.8\trasmussen-1"));
		assertTrue(means.get("useMF=false\tN=5\ttemp=0.8\tvmf-renorm-iter=2") < means.get("useMF=false\tN=5\ttemp=0.8\tvmf-renorm-iter=0"));
		assertTrue(means.containsKey("useMF=true\tN=5\ttemp=0.5000000000000001\tvmf-iter=2-time"));
	}
}
