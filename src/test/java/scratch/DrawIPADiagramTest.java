/*
 * Checks the IPA chart applet against a universals file written into the working directory, once
 * painted to an image and once printed onto a page format. Both tests decide what was drawn by
 * reading pixels of the result, and the host's clean step runs after each test.
 */
package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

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
		// The window x 122..133, y 34..43 lies between t's cell at 120,30 and n's at 130,55; a
		// pixel counts as dark when its blue byte is below 160, so more than three dark pixels
		// means a line joins them.
		for (int x = 122; x < 134; x++)
			for (int y = 34; y < 44; y++)
				if ((image.getRGB(x, y) & 255) < 160)
					dark++;
		assertTrue("line from t down to n", dark > 3);
	}

	/** Printed on a page with one-inch margins, the chart starts inside them. */
	@Test
	public void printsInsidePageMargins() throws Exception {
		host.write("doc/results/dataAnalysis2/universals", "\tt -> n\t20.0");
		DrawIPADiagram applet = new DrawIPADiagram();
		AppletHost.init(applet);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, 300, 300);
		g.setColor(Color.black);
		PageFormat page = new PageFormat();
		Paper paper = new Paper();
		// The imageable area starts 72 points, one inch, in from each side, so any non-white pixel
		// above or left of 72 was drawn in the margin.
		paper.setImageableArea(72, 72, 468, 648);
		page.setPaper(paper);
		applet.print(g, page, 0);
		int inMargin = 0, inside = 0;
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				if (image.getRGB(x, y) != Color.white.getRGB()) {
					if (x < 72 || y < 72) inMargin++;
					else inside++;
				}
		assertEquals(0, inMargin);
		assertTrue(inside > 0);
	}
}
