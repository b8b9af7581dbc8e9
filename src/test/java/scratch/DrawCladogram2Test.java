package scratch;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class DrawCladogram2Test {
	private final AppletHost host = new AppletHost();

	@After
	public void clean() throws Exception {
		host.clean();
	}

	/** Branches and leaves of languages with a most frequent change are drawn in that change's colour. */
	@Test
	public void drawsBranchesInChangeColours() throws Exception {
		host.cladogramInput("/Users/example-user/Documents/workspace/pepper/data/austro/processed/full.topo");
		DrawCladogram2 applet = new DrawCladogram2();
		AppletHost.init(applet);
		assertTrue(AppletHost.coloured(AppletHost.paint(applet)) > 20);
	}
}
