/*
 * Draws an IPA chart with lines linking symbol pairs, and can print it. init first runs getNN,
 * which reads a weights file and sums the weight of each pair of differing symbols in both orders
 * while tracking the largest total. computeCoordinates then places every symbol that the encoding
 * files allow, reading a consonant CSV and a vowel CSV into fixed pixel grids. paint draws each
 * placed symbol and, for each pair above the threshold, a line or arc whose opacity can follow its
 * weight relative to that maximum.
 */
package scratch;

import fig.basic.Pair;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JApplet;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.Counter;
import nuts.util.MathUtils;

public class DrawIPADiagram extends JApplet implements Printable {

	private String universalWeightsFile = "doc/results/dataAnalysis2/universals";
	
	private String langSpecWeightsFile = "doc/results/dataAnalysis2/languageSpecific"; 

	/**
	 * While null, the universal weights file is read and getNN ignores language header lines.
	 */
	private String lang = null;
	private String consFile = "doc/ipaChart.csv";
	private String vowFile = "doc/ipaChart-vow.csv";

	public static String[] ipaFiles = { "encodings/converted-cons.ipa", "encodings/converted-vow.ipa" };

	public static final boolean isRandom = false;

	private static final double gridWidth = 10.0;
	private static final double gridHeight = 25.0;
	private static final double miniGridWidth = 10.0;

	private static final double off = 12.5;
	private static final double vowFact = 5.0; 

	private final double exp = 1.0;
	private final boolean showVowels = true;
	
	/**
	 * When true, each pair's opacity is its summed weight divided by max; otherwise every line
	 * keeps 30% black.
	 */
	public static boolean useGray = true;
	/**
	 * Pairs whose summed weight is at or below this are not drawn.
	 */
	public static double threshold = 10.0;
	
	static final Color bg = Color.white;
	static final Color fg = Color.black;


	public void init() {
		getValids();
		nns = getNN(lang==null ? universalWeightsFile : langSpecWeightsFile);

		computeCoordinates(consFile,true,30,30);
		computeCoordinates(vowFile,false,30,400);

		setBackground(bg);
		setForeground(fg);

		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);

		boolean doPrint = job.printDialog();
		if (doPrint) {
			try {
				job.print();
			}
			catch (PrinterException pe) {
				pe.printStackTrace();
			}
		}
	}

	private Counter<Pair<Character,Character>> nns = null;
	private Map<Character, Pair<Double,Double>> coordinates = new HashMap<Character,Pair<Double,Double>>();
	private Set<Character> valids= null;

	/**
	 * Collects the first character of every line that is one character followed by a tab, across
	 * both encoding files; the set is built once and reused.
	 */
	private Set<Character> getValids(){
		if(valids!=null) return valids;
		valids = new HashSet<Character>();
		for(String ipaFile : ipaFiles)
			for(String line : IO.i(ipaFile))
				if(line.matches(".\\t.*"))
					valids.add(StringUtils.selectFirstRegex("^(.)\\t.*", line).charAt(0));
		return valids;
	}

	
	/**
	 * Largest summed weight of any pair; checking one orientation is enough because both orders
	 * always receive the same total.
	 */
	private double max = Double.NEGATIVE_INFINITY;
	
	/**
	 * With lang set, a line that starts with non-space text and a tab names the current language,
	 * and weight lines are kept only under the matching header. Each kept line adds its weight to
	 * both orders of the pair, so "p -> b" with 2.5 and "b -> p" with 1.0 give 3.5 to each; pairs
	 * of a symbol with itself are dropped.
	 */
	private Counter<Pair<Character,Character>> getNN( String weiFile ){
		Counter<Pair<Character,Character>> result = new Counter<Pair<Character,Character>>();
		Pattern p = Pattern.compile("\\t?(.) -> (.)\\t(.*)");
		
		String cLang = null;
		for(String line : IO.i(weiFile)){
			if(lang!=null) { // if lang==null then don't care about language info.
				if(line.matches("^\\S+\\t.*")){  // is a header line (starts with lang id)
					cLang = StringUtils.selectFirstRegex("^(\\S+)\\t.*", line);
					continue;
				}else // a weight line			 
					if(cLang==null || ! cLang.equals(lang) ) continue; //skip those lines from other languages.
			}
			if(line.matches("\\t?. -> .\\t\\d.*")){
				List<String> fields = StringUtils.multiSelectFirstRegex(p, line);
				Double w = Double.parseDouble(fields.get(2));
				char c1 = fields.get(0).charAt(0);
				char c2 = fields.get(1).charAt(0);
				if( c1 == c2 )
					continue;
				Pair<Character,Character> key1 = Pair.makePair(c1, c2);
				Pair<Character,Character> key2 = Pair.makePair(c2, c1);
				result.incrementCount(key1,w);
				result.incrementCount(key2,w);
				max = Math.max(result.getCount(key1),max);
				
			}
		}
		return result;
	}
	
	public static final Random rand = new Random(1);
	
	/**
	 * Two symbols on one row are joined by a shallow arc that starts at 180° and dips below the
	 * row. Otherwise a straight line runs from the upper symbol down to 11 px above the lower
	 * symbol's baseline, so it stops short of the glyph. The +3 shifts each end toward the middle
	 * of the glyph.
	 */
	private void drawLine( Graphics2D g2, Pair<Double,Double> point1, Pair<Double,Double> point2  ){
		if( MathUtils.close(point1.getSecond(), point2.getSecond()) ){
			Pair<Double,Double> left = point2;
			Pair<Double,Double> right = point1;
			if( point1.getFirst() < point2.getFirst() ){
				left = point1;
				right = point2;
			}
			g2.draw(new Arc2D.Double(left.getFirst()+3.0,left.getSecond()-gridHeight/4.0+1.0, 
					                 right.getFirst()-left.getFirst(),gridHeight/2.0, 180 , 182 ,Arc2D.OPEN ));
		
		}else{
			Pair<Double,Double> top = point2;
			Pair<Double,Double> bot = point1;
			if( point1.getSecond() < point2.getSecond() ){
				top = point1;
				bot = point2;
			}
			int incr = 11;
			if( MathUtils.close(top.getSecond(), bot.getSecond()) ) 
				incr = 0;
			g2.draw(new Line2D.Double(top.getFirst()+3.0,top.getSecond()+1.0, 
                    bot.getFirst()+3.0,bot.getSecond()-incr));
		}
	}

	/**
	 * Each CSV line is one row, gridHeight lower than the last; the first position found for a
	 * symbol wins. A consonant field fills two 10 px slots followed by a 10 px gap. Vowel row r
	 * starts 20·r px in and adds a (5−r)·10 px gap only after odd-numbered fields; row 2, for
	 * example, starts at +40 with 30 px gaps, so the vowel rows narrow.
	 */
	private void computeCoordinates( String file, boolean isCons, int baseX ,int baseY){
		double cX = baseX;
		double cY = baseY;
		int row = 0;
		for(String line : IO.i(file)) {
			final double cGridWidth = isCons ? gridWidth : ((vowFact - row)*gridWidth);
			cX = isCons ?  baseX : baseX + 2.0*(vowFact*gridWidth - (vowFact - row)*gridWidth);
			int i = 0;
			for(String field : line.split("[,]")){
				
				for(Character c : subFields( field, isCons )){
					if( c!=null && ! coordinates.containsKey(c) && getValids().contains(c))
						coordinates.put(c, Pair.makePair(cX, cY));
					cX=cX+gridWidth;
				}
				
				cX += isCons ? cGridWidth : (i%2==0 ? 0.0 : cGridWidth);
				i++;
			}				
			cY=cY+gridHeight;
			row++;
		}
	}
	
	/**
	 * Skips two places when encountering a major consonant class row transition 
	 */
	private List<Character> subFields( String field, boolean isCons ){
		// A consonant field always yields two slots. A blank field gives two empties, leading
		// whitespace empties the first, and a one-character field empties the second; otherwise
		// the second slot is the first non-space character after position 0, or empty if none.
		if(isCons){
			List<Character> result = new ArrayList<Character>();
			if( field.matches("\\s*")){
				result.add(null);
				result.add(null);
				return result;
			}
			
			if( field.charAt(0) == '\t' || field.charAt(0) == ' ' )
				result.add( null );
			else
				result.add( field.charAt(0) );
		
			if(field.length()==1){
				result.add(null);
				return result;
			}else{
				String second = StringUtils.selectFirstRegex(".\\s*(\\S)", field);
				result.add(second == null ? null : second.charAt(0));
				return result;
			}
		}else{ // is vowel list
			// A vowel field is a single slot: empty gives an empty slot, one character fills it,
			// and anything longer throws.
			if( field.length()==0 )
				return Collections.singletonList(null); 
			else if( field.length()==1 )
				return Collections.singletonList(field.charAt(0));
			else throw new RuntimeException();
		}
	}

	/**
	 * Each symbol is drawn with its baseline at its stored point. Every pair appears in both
	 * orders, so each link is drawn twice in the same place, which darkens translucent lines. With
	 * max 40, a total of 20 gives alpha 0.5.
	 */
	public void paint ( Graphics g ) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		

		for( char c : coordinates.keySet() ){
			g2.drawString(""+c, coordinates.get(c).getFirst().intValue(), coordinates.get(c).getSecond().intValue());
		}
		g2.setPaint(new Color(0,0,0,0.3f));
		for(Pair<Character,Character> key : nns)
				if(nns.getCount(key)>threshold && coordinates.containsKey(key.getFirst()) && coordinates.containsKey(key.getSecond())){
					float alpha = (float)(nns.getCount(key)/max);
					if(useGray)
						g2.setPaint(new Color(0,0,0,(float)Math.pow(alpha, 1)));
					drawLine( g2, coordinates.get(key.getFirst()), coordinates.get(key.getSecond()) );
				}
	}

	/**
	 * Only page 0 exists; the chart is shifted into the page's printable area before painting.
	 */
	public int print(Graphics graphics, PageFormat pagefmt, int page)  throws PrinterException {
		if (page > 0) { // We have only one page, and 'page' is zero-based
			return NO_SUCH_PAGE;
		}

		// Now print the window and its visible contents, moved inside the page margins
		((Graphics2D)graphics).translate(pagefmt.getImageableX(), pagefmt.getImageableY());
		paint (graphics);

		// Tell the caller that this page is part of the printed document
		return PAGE_EXISTS;
	}
}
