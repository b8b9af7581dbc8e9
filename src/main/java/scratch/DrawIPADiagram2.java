/*
 * Draws an IPA chart of consonant and vowel symbols, overlays coloured strokes for the most
 * frequent sound changes, and then offers to print the result. init runs precompute first.
 * precompute groups the parsed change lines by language and keeps each language's ten largest
 * changes by changeAbs. It also tallies each language's top change as a (left, right) symbol pair,
 * gives that pair a colour, and serialises the colour map and the per-language lists.
 * computeCoordinates then lays out the two CSV charts into the shared coordinates map, limited to
 * symbols listed in the encoding files, and paint draws each placed symbol plus one stroke per
 * tallied pair.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.Pair;

import goblin.Taxon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.JApplet;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.Counter;
import nuts.util.MathUtils;

import sage.ReadFreq.Line;

public class DrawIPADiagram2 extends JApplet implements Printable {

	/**
	 * Must run before paint, because it fills the counter and colorMap that paint reads. Changes
	 * are grouped into sets keyed by the Taxon built from each line's rightLang.
	 */
	public void precompute() {
		Map<Taxon, Set<Line>> soundChanges = new HashMap<Taxon, Set<Line>>();
		for (String line : IO.i(functionalLoadFile)) {
			// Empty lines and # comments are skipped.
			if (!line.isEmpty() && line.charAt(0) != '#') {
				Line parsed = new Line(line);
				Taxon currentLang = new Taxon(parsed.rightLang);
				Set<Line> currentSet = soundChanges.get(currentLang);
				if (currentSet == null) {
					currentSet = new HashSet<Line>();
					soundChanges.put(currentLang, currentSet);
				}
				currentSet.add(parsed);
			}
		}
		for (Taxon lang : soundChanges.keySet()) {
			System.out.println("Current language: " + lang);
			Comparator<Line> lineComp = new Comparator<Line>() {
				public int compare(Line o1, Line o2) {
					// The negated comparison sorts lines by changeAbs in descending order, so
					// index 0 holds the largest change.
					return -new Double(o1.changeAbs)
							.compareTo(new Double(o2.changeAbs));
				}
			};
			List<Line> lines = new ArrayList<Line>(soundChanges.get(lang));
			Collections.sort(lines, lineComp);
			// Keeps at most ten lines, so a language with 4 lines keeps all 4. The new ArrayList
			// copies the elements out of the sorted list.
			freqChange.put(lang, new ArrayList<Line>(lines.subList(0, Math
					.min(10, lines.size()))));
			// Only top lines with a positive changeAbs are echoed, but the stored list still holds
			// lines with zero or negative changeAbs.
			for (int i = 0; i < Math.min(lines.size(), 10); ++i)
				if (lines.get(i).changeAbs > 0)
					IO.so("\t" + lines.get(i).stringRep);

		}

		for (Taxon lang : soundChanges.keySet()) {
			// Only each language's single largest change is tallied, so a pair's count is the
			// number of languages whose top change it is.
			Line current = freqChange.get(lang).get(0);
			if (current == null) {
				continue;
			}
			Pair<Character, Character> change = Pair.makePair(current.left,
					current.right);
			counter.incrementCount(change, 1);
			// A pair gets a random colour the first time it appears and keeps it for later
			// languages. The generator is seeded with 1.
			if (!colorMap.containsKey(change))
				colorMap.put(change, new Color(rand.nextFloat(), rand
						.nextFloat(), rand.nextFloat()));
		}
		// Write failures are only printed, so drawing still proceeds with the in-memory maps.
		try {
			try (ObjectOutputStream oos = IOUtils.openBinOut(colorMapPath)) {
				oos.writeObject(colorMap);
			}
			try (ObjectOutputStream oos = IOUtils.openBinOut(freqChangePath)) {
				oos.writeObject(freqChange);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Colour for each (left, right) sound-change pair, filled in precompute and used by paint to
	 * stroke that pair.
	 */
	Map<Pair<Character, Character>, Color> colorMap = new HashMap<Pair<Character, Character>, Color>();
	/**
	 * For each pair, the number of languages that have it as their top change. paint iterates over
	 * its keys.
	 */
	Counter<Pair<Character, Character>> counter = new Counter<Pair<Character, Character>>();
	/**
	 * For each language, up to ten change lines sorted by descending changeAbs.
	 */
	Map<Taxon, List<Line>> freqChange = new HashMap<Taxon, List<Line>>();
	private String consFile = "doc/ipaChart-partial.csv";
	private String vowFile = "doc/ipaChart-vow.csv";

	@Override
	public void init() {
		// Order matters: precompute fills the tallies, and getValids caches the symbol set that
		// computeCoordinates filters with. The consonant chart starts at (30, 30) and the vowel
		// chart at (30, 400).
		precompute();
		getValids();
		computeCoordinates(consFile, true, 30, 30);
		computeCoordinates(vowFile, false, 30, 400);
		setBackground(bg);
		setForeground(fg);

		// printing code:
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		// The print dialog opens during init. Printing happens only if the user confirms it, and a
		// failure is only logged.
		boolean doPrint = job.printDialog();
		if (doPrint) {
			try {
				job.print();
			} catch (PrinterException pe) {
				pe.printStackTrace();
			}
		}
	}

	/**
	 * Pixel position of each placed symbol, with y as the text baseline that drawString uses. The
	 * first placement of a symbol wins.
	 */
	private Map<Character, Pair<Double, Double>> coordinates = new HashMap<Character, Pair<Double, Double>>();
	public static String[] ipaFiles = {"encodings/converted-cons.ipa", "encodings/converted-vow.ipa"};
	private Set<Character> valids = null;

	/**
	 * Loads the symbol set once and caches it. A line counts only when its first character is
	 * followed by a tab, and that first character is the one kept.
	 */
	private Set<Character> getValids() {
		if (valids != null)
			return valids;
		valids = new HashSet<Character>();
		for (String ipaFile : ipaFiles)
			for (String line : IO.i(ipaFile)) {
				if (line.matches(".\\t.*"))
					valids.add(StringUtils.selectFirstRegex("^(.)\\t.*", line)
							.charAt(0));
			}
		return valids;
	}

	public static String colorMapPath = "/Users/someuser/Documents/workspace/pepper/data/colorMap";
	public static String freqChangePath = "/Users/someuser/Documents/workspace/comp-diachr-journal/data/mostFreq2";

	private void drawLine(Graphics2D g2, Pair<Double, Double> point1,
			Pair<Double, Double> point2) {
		// Points with nearly equal y are joined by an open arc below the row; all other pairs get
		// a straight line.
		if (MathUtils.close(point1.getSecond(), point2.getSecond())) {
			Pair<Double, Double> left = point2;
			Pair<Double, Double> right = point1;
			if (point1.getFirst() < point2.getFirst()) {
				left = point1;
				right = point2;
			}
			// The arc runs from 180 to 362 degrees, which is the lower half plus two degrees. Its
			// box has height off = 12.5 and top y - 5.25, so the arc dips to about y + 7.25. x is
			// shifted by (int)(12.5 / 4) = 3.
			g2.draw(new Arc2D.Double(left.getFirst() + (int) (off / 4), left.getSecond()
					- off / 2 + 1, right.getFirst() - left.getFirst(), off,
					180, 182, Arc2D.OPEN));
		} else {
			Pair<Double, Double> top = point2;
			Pair<Double, Double> bot = point1;
			if (point1.getSecond() < point2.getSecond()) {
				top = point1;
				bot = point2;
			}
			// The line ends 11 pixels above the lower baseline (8 if the grid is 15 or less high),
			// because drawString draws a glyph above its baseline.
			int incr = gridHeight > 15 ? 11 : 8;
			if (MathUtils.close(top.getSecond(), bot.getSecond()))
				incr = 0;
			g2.draw(new Line2D.Double(top.getFirst() + (int) (off / 4),
					top.getSecond() + 1, bot.getFirst() + (int) (off / 4), bot
							.getSecond()
							- incr));
		}
	}

	/**
	 * Each CSV row advances y by 25, and each symbol slot, empty or not, advances x by 10. A
	 * consonant field has two slots plus a 10 pixel gap, so each column is 30 pixels wide. A vowel
	 * row's gap is (5 - row) * 10 and the row starts at baseX + 2 * (50 - gap): row 0 starts at
	 * baseX with gaps of 50, row 1 at baseX + 20 with gaps of 40. Gaps follow odd columns only.
	 */
	private void computeCoordinates(String file, boolean isCons, int baseX,
			int baseY) {
		double cX = baseX;
		double cY = baseY;
		int row = 0;
		for (String line : IO.i(file)) {
			double cGridWidth = isCons ? gridWidth : (vowFact - row)
					* miniGridWidth;
			cX = isCons ? baseX : baseX + ((2 * (gridWidth * 5 - cGridWidth)));
			int col = 0;
			for (String field : line.split("[,]")) {
				for (Character c : subFields(field, isCons)) {
					if (c != null && !coordinates.containsKey(c) && getValids().contains(c))
						coordinates.put(c, Pair.makePair(cX, cY));
					cX += miniGridWidth;
				}
				cX += isCons ? cGridWidth : (col % 2 == 0 ? 0 : cGridWidth);
				col++;
			}
			cY += gridHeight;
			row++;
		}
	}

	/**
	 * A consonant field always gives two slots: " b" gives [null, b], "p" gives [p, null], "p b"
	 * gives [p, b], and a blank field gives two nulls. A vowel field must hold at most one
	 * character, otherwise a RuntimeException is thrown.
	 */
	private List<Character> subFields(String field, boolean isCons) {
		if (isCons) {
			List<Character> result = new ArrayList<Character>();
			if (field.matches("\\s*")) { // only white space
				result.add(null);
				result.add(null);
				return result;
			}
			if (field.charAt(0) == '\t' || field.charAt(0) == ' ')
				result.add(null);
			else
				result.add(field.charAt(0));
			if (field.length() == 1) {
				result.add(null);
				return result;
			}
			String second = StringUtils.selectFirstRegex(".\\s*(\\S)", field);
			result.add(second == null ? null : second.charAt(0));
			return result;
		}
		if (field.length() == 0)
			return Collections.singletonList(null);
		if (field.length() == 1)
			return Collections.singletonList(field.charAt(0));
		throw new RuntimeException();
	}

	private double max = Double.NEGATIVE_INFINITY;

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		for (char c : coordinates.keySet()) {
			g2.drawString(c + "", coordinates.get(c).getFirst().intValue(),
					coordinates.get(c).getSecond().intValue());
		}
		if (showVowels) {
			g2.setPaint(new Color(0f, 0f, 0f, 0.3f));
			int n = 0;
			for (Pair<Character, Character> c : counter) {
				Pair<Double, Double> c1 = coordinates.get(c.getFirst());
				Pair<Double, Double> c2 = coordinates.get(c.getSecond());
				if (c1 == null || c2 == null)
					continue;
				// limit the number of drawn changes
				if (n++ > 30) {
					break;
				}
				g2.setPaint(colorMap.get(c));
				drawLine(g2, c1, c2);
			}
		}
	}

	public static final Random rand = new Random(1);
	public static final boolean isRandom = false;

	private final static double gridWidth = 10;
	private final static double gridHeight = 25;
	private final static double miniGridWidth = 10;
	private final static double off = miniGridWidth * (5d / 4d);
	private final static double vowFact = 5;
	private final double exp = 1;
	private final boolean showVowels = true;
	private static String functionalLoadFile = "/Users/someuser/Documents/workspace/pepper/data/weakPointStats0009";

	public static boolean useGray = true;
	public static double threshold = 10;

	@Override
	public int print(Graphics graphics, PageFormat pagefmt, int page)
			throws PrinterException {
		// The chart is a single page. Translating to the imageable origin keeps the applet's
		// coordinates inside the printable area.
		if (page > 0)
			return Printable.NO_SUCH_PAGE;
		((Graphics2D) graphics).translate(pagefmt.getImageableX(), pagefmt.getImageableY());
		paint(graphics);
		return Printable.PAGE_EXISTS;
	}

	static final Color bg = Color.white;

	static final Color fg = Color.black;
}
