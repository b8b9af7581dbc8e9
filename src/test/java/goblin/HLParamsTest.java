/*
 * Saves random HLParams for two languages to a temporary file and runs the HLParams main method on
 * that path, capturing what it prints through ExecRun. The printed probability entries are counted
 * against the outcomes of every context, and one line must carry exactly the value pr returns.
 */
package goblin;

import static org.junit.Assert.*;

import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Encodings;

public class HLParamsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** The reader prints P(outcome | context) for every context and outcome of every language. */
	@Test
	public void readerPrintsAllProbabilities() throws Exception {
		Encodings enc = Encodings.toyEncodings();
		Set<Taxon> langs = new HashSet<Taxon>(Arrays.asList(new Taxon("x"), new Taxon("y")));
		HLParams params = HLParams.randomHLParams(new Random(1), enc, langs, new HLFeatureExtractor(), 1.0);
		String path = new File(tmp.getRoot(), "p.HLParams").getPath();
		HLParams.saveHLParams(params, path);
		String out = ExecRun.run(false, () -> HLParams.main(new String[] { "-path", path }));
		int expected = 0;
		for (HLContext context : HLParams.allHLContexts(enc, new Taxon("x")))
			expected += context.allOutcomes().size();
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// every "P(" occurrence. Only x's contexts are summed, so y must have as many: if x's
		// contexts hold 12 outcomes, 24 entries are expected.
		assertEquals(2 * expected, out.split("P\\(", -1).length - 1);
		HLContext context = new HLContext(new Taxon("y"), enc, HLParams.ChoiceType.SUBDEL, 1, 0);
		HLOutcome outcome = new HLOutcome(enc, 2);
		assertTrue(out.contains("P([a -> c / b _ @y]|ctxt) = " + params.pr(context, outcome) + "\n"));
	}
}
