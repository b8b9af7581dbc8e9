package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fig.basic.IOUtils;

import goblin.Taxon;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import sage.ReadFreq.Line;

public class DrawIPADiagram2Test {
	private final AppletHost host = new AppletHost();

	@After
	public void clean() throws Exception {
		host.clean();
	}

	/** init writes each language's changes by decreasing changeAbs and draws the top ones in their colours. */
	@Test
	@SuppressWarnings("unchecked")
	public void precomputesMapsAndDrawsTopChanges() throws Exception {
		host.freqInput();
		DrawIPADiagram2 applet = new DrawIPADiagram2();
		AppletHost.init(applet);
		ObjectInputStream in = IOUtils.openBinIn(DrawIPADiagram2.freqChangePath);
		List<Line> hawaiian = ((Map<Taxon, List<Line>>) in.readObject()).get(new Taxon("Hawaiian"));
		in.close();
		assertEquals("k -> ʔ", hawaiian.get(0).stringRep);
		assertEquals('ʔ', hawaiian.get(0).right);
		assertEquals(2, hawaiian.size());
		assertTrue(AppletHost.coloured(AppletHost.paint(applet)) > 20);
	}

	/** A consonant field of one symbol and trailing blanks fills its second slot with null. */
	@Test
	public void symbolWithTrailingBlankLeavesSecondSlotEmpty() throws Exception {
		Method subFields = DrawIPADiagram2.class.getDeclaredMethod("subFields", String.class, boolean.class);
		subFields.setAccessible(true);
		assertEquals(Arrays.asList('p', null), subFields.invoke(new DrawIPADiagram2(), "p \t", true));
	}
}
