package scratch;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class DrawIPADiagramTest {
	private final AppletHost host = new AppletHost();

	@After
	public void clean() throws Exception {
		host.clean();
	}

	/** t and n sit in the alveolar cell of rows 1 and 2 (t at 120,30; n at 130,55): a weight over 10 joins them. */
	@Test
	public void drawsHeavyChangeBetweenChartCells() throws Exception {
		host.write("doc/results/dataAnalysis2/universals", "\tt -> n\t20.0", "\ti -> e\t3");
		DrawIPADiagram applet = new DrawIPADiagram();
		AppletHost.init(applet);
		BufferedImage image = AppletHost.paint(applet);
		int dark = 0;
		for (int x = 122; x < 134; x++)
			for (int y = 34; y < 44; y++)
				if ((image.getRGB(x, y) & 255) < 160)
					dark++;
		assertTrue("line from t down to n", dark > 3);
	}
}
