/*
 * Draws a tree parsed from a Lisp-format file as a radial diagram in which each node gets an
 * angular wedge sized by the number of leaves below it, with leaf labels around the outer ring.
 * init must run first: it loads two serialized maps (symbol pair to colour, taxon to a list of
 * Line records), parses the tree, fills the branch-length and leaf-count maps, and sets the angle
 * per leaf that paint reads. Painting colours each branch and label from the first Line of its
 * taxon and records the outline it drew. A mouse drag then prints the Line summaries of every
 * taxon whose outline meets the dragged rectangle, and keys pan and zoom.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.Pair;

import goblin.Taxon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import nuts.io.IO;
import nuts.lispparser.LispParser;
import nuts.util.Arbre;
import nuts.util.MathUtils;
import nuts.util.Tree;

import sage.ReadFreq.Line;

public class DrawCladogram2  extends JApplet implements Printable, MouseListener, KeyListener {
	
	private Tree<String> tree;
	private Map<String,Double> relativeBL = new HashMap<String,Double>();
	
	public static final int FONT_SIZE = 9;
	
	Map<Pair<Character,Character>,Color> colorMap = new HashMap<Pair<Character,Character>,Color>();
	Map<Taxon,List<Line>> freqChange = new HashMap<Taxon,List<Line>>();
	
	/**
	 * Doubles the stored length; a label missing from relativeBL fails with a NullPointerException
	 * when the null Double is unboxed.
	 */
	public double getBranchLength(String node){
		return 2.0*(relativeBL.get(node));
	}
	
    // for every non-root node, the depth of the deepest leaf below it
    public static <T> Map<T,Integer> longestPathLengths(Tree<T> tree){
    	Map<T,Integer> result = new HashMap<T,Integer>();
    	Arbre<T> arbre = Arbre.tree2Arbre(tree);
    	for(Arbre<T> leave : arbre.leaves())
    		_longestPathLengths(result, leave);
    	return result;
    }
    
    /**
     * Counts the edges from this leaf to the root, then raises every non-root node on that path to
     * at least that count, so after all leaves each node holds its deepest leaf's depth; for
     * example, a leaf at depth 3 gives 3 to its three ancestors below the root.
     */
    private static <T> void _longestPathLengths(Map<T,Integer> result, Arbre<T> leave){
    	int n=0;
    	Arbre<T> iterator = null;
    	for(iterator = leave; ! iterator.isRoot(); iterator = iterator.getParent())
    		n++;
    		    	
    	for(iterator = leave; ! iterator.isRoot();  iterator = iterator.getParent()){
    		Integer current = result.get(iterator.getContents()); 
    		if(current==null)
    			result.put(iterator.getContents(), n);
    		else
    		result.put(iterator.getContents(), Math.max(current, n));
    	}
    }
    
    /**
     * Spreads a total length of 1.0 over each root-to-deepest-leaf path, adding rootBoost only to
     * the root's children.
     */
    public static <T> Map<T,Double> assignRelativeBL(Tree<T> t, double rootBoost){
    	Map<T,Double> result = new HashMap<T,Double>();
    	_assignRelativeBL(result, t, longestPathLengths(t), 1.0, 0, rootBoost);
    	return result;
    }
    
    private static <T> void _assignRelativeBL(Map<T,Double> result, Tree<T> t, 
    		Map<T,Integer> longestPathLengths, double lengthRemaining, int depth, double rootBoost ){
    	for(Tree<T> child : t.getChildren()){
    		int pathL = longestPathLengths.get(child.getLabel());
    		// The divisor is the number of levels still left under this child and is at least 1,
    		// because the child sits at depth+1 and its deepest leaf is no shallower. With a
    		// deepest leaf at depth 3 and no boost, the lengths are 1/3, then (2/3)/2, then
    		// (1/3)/1, summing to 1. The boost is subtracted from what remains, so with a boost
    		// the lower levels get less.
    		double length = lengthRemaining/( pathL-depth) + rootBoost;
    		result.put(child.getLabel(), length);
    		_assignRelativeBL(result, child, longestPathLengths, lengthRemaining-length, depth+1, 0.0);
    	}
    }

	static final Color bg = Color.white;
	static final Color fg = Color.black;

	private Map<String,Integer> nDesc = new HashMap<String,Integer>();
	/**
	 * Records the leaf count of every subtree, with a leaf counting as 1; the map is keyed by
	 * label, so repeated labels overwrite each other.
	 */
	private int nDesc(Tree<String> t){
		int n = 0;
		if(! t.isLeaf() ){
			for(Tree<String> st : t.getChildren())
				n += nDesc(st);			
		}else{
			n = 1;
		}		
		nDesc.put(t.getLabel(), n);
		return n;
	}

	/**
	 * Angle in radians given to each leaf, 2π divided by the total number of leaves, so the wedges
	 * fill one full turn.
	 */
	private double increment;
	public void init() {
		addMouseListener(this);
		addKeyListener(this);
		
		
		// If either map fails to load, only a stack trace is printed and the map keeps its earlier
		// empty value, so nothing gets coloured; a tree that fails to parse is fatal instead.
		try{
			ObjectInputStream ois = IOUtils.openBinIn(DrawIPADiagram2.colorMapPath);
			colorMap = (Map<Pair<Character,Character>,Color>) ois.readObject();
			ois.close();
			ois = IOUtils.openBinIn(DrawIPADiagram2.freqChangePath);
			freqChange = (Map<Taxon,List<Line>>) ois.readObject();
			ois.close();
   		}
		catch(Exception e){e.printStackTrace();}

		
		
		try{
			tree = new LispParser(IOUtils.openInHard("/Users/example-user/Documents/workspace/pepper/data/austro/processed/full.topo")).parse();
		}catch(Exception e){ throw new RuntimeException(e); }
		// Each internal node keeps half of d and passes the other half down, and a leaf keeps all
		// of its d. From 150, a leaf child of the root stores 75; an internal child stores 37.5
		// and its leaf child 37.5. Doubled, every root-to-leaf path sums to 150, so all leaves end
		// on one circle (the root's own length is never drawn).
		computeExpBL(tree, 150.0, 0.5);

		int n = nDesc(tree);

		increment = 2*Math.PI / n;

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

	private void computeExpBL( Tree<String> st, double d, double decay ){
		if( ! st.isLeaf() ){
			relativeBL.put(st.getLabel(), d - d*decay);
			for(Tree<String> child : st.getChildren())
				computeExpBL( child, d*decay, decay );
		}else{
			relativeBL.put(st.getLabel(), d);
		}
	}

	/**
	 * Screen position of the tree's centre, shifted by the keys in steps of 30.
	 */
	private double base_x = 370;
	private double base_y = 300.0;
	private double zoom = 1.0;
	
	

	/**
	 * Clears the clip area, moves the origin to the pan point, scales by zoom, then draws the
	 * whole tree from angle 0 and radius 0.
	 */
	public void paint ( Graphics g ) {
		Graphics2D g2 = (Graphics2D)g;
		g2.clearRect(0, 0, (int)g2.getClipBounds().getWidth(), (int)g2.getClipBounds().getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		 g2.setStroke(new BasicStroke(1));
		g2.setFont(new Font("Dialog",Font.PLAIN,FONT_SIZE));

		g2.translate(base_x, base_y);
		g2.scale(zoom, zoom);
		
		paint(g2, tree, 0.0f,0.0f,true); 
	}
	
	@SuppressWarnings("unchecked")
	private void paint(Graphics2D g, Tree<String> tree, float angleOffset, float branchOffset, boolean isRoot){

		String current = tree.getLabel();
		double currentBL=0;

		if(! isRoot){
			currentBL = getBranchLength(current);
			
			Color initColor = g.getColor();
			setBranchColor( g, new Taxon(current) );
			paintBranch(g, angleOffset + nDesc.get(current)*increment/2.0, branchOffset, (float)currentBL, current);
			g.setColor(initColor);
		}

		if( ! tree.isLeaf() ){
			int sizeOfFirst = nDesc.get(tree.getChildren().get(0).getLabel());
			int sizeOfLast = nDesc.get(tree.getChildren().get(tree.getChildren().size()-1).getLabel());

			
			if(! isRoot){
				double radius = branchOffset+currentBL;
				
				// The connecting arc runs from the middle of the first child's wedge to the middle
				// of the last one's. For 4 leaves split with 1 in the first child and 2 in the
				// last, it spans offset+0.5·inc to offset+3·inc.
				paintArc(g, radius, angleOffset + sizeOfFirst*increment/2.0, angleOffset +(nDesc.get(current)-sizeOfLast/2.0)*increment);   

			}
			branchOffset=(float)(branchOffset+currentBL);

			for(Tree<String> st : tree.getChildren()){
				paint( g, st, angleOffset, branchOffset, false);		
				// Advancing by each child's wedge lays the siblings side by side, in child order,
				// across the parent's wedge.
				angleOffset=(float)(angleOffset+nDesc.get(st.getLabel())*increment);
			}

		}else
			paintLeaf(g, (float)(branchOffset+currentBL), angleOffset+(float)increment/2.0f, current);

	}

	/**
	 * Leaves the current colour unchanged when the taxon has no Lines or its first Line's pair has
	 * no colour.
	 */
	private void setBranchColor(Graphics2D g, Taxon language) {
		List<Line> ls = freqChange.get(language);
		if( ls == null || ls.size()==0 )
			return;
		Color c = colorMap.get(Pair.makePair(ls.get(0).left, ls.get(0).right));
		if( c==null )
			return;

		g.setColor(c);
	}

	/**
	 * Outline of the last branch or label drawn for each name, in the coordinates of the Graphics
	 * transform at draw time; a leaf's label replaces its branch, because the label is drawn after
	 * the branch.
	 */
	private Map<String,Shape> branches = new HashMap<String,Shape>();
	private void paintBranch( Graphics2D g, double angle, float branchOffset, float length, String name ){
		AffineTransform original = g.getTransform();
		g.rotate(angle);
		Line2D line = new Line2D.Double(branchOffset, 0, branchOffset+length, 0);
		
		branches.put(name, g.getTransform().createTransformedShape(line));
		g.draw(line);
		g.setTransform(original);
	}

	/**
	 * Flipping y makes Arc2D's counter-clockwise angles turn the same way as Graphics2D.rotate, so
	 * the arc lines up with the branches drawn by paintBranch.
	 */
	private void paintArc( Graphics2D g, double radius, double angleStart, double angleEnd ){
		AffineTransform original = g.getTransform();
		g.scale(1,-1);
		angleStart = Math.toDegrees(angleStart);
		angleEnd = Math.toDegrees(angleEnd);
		
		g.draw(new Arc2D.Double(-radius,-radius,2*radius,2*radius,angleStart,angleEnd-angleStart,Arc2D.OPEN));
		g.setTransform(original);
	}

	/**
	 * Labels whose angle falls strictly between a quarter and three quarters of a turn (the left
	 * half) are flipped: the origin moves to the far end of the text and both axes are inverted,
	 * so the text reads left to right, not upside down. For example, an angle of π gives 0.5 and
	 * is flipped.
	 */
	private void paintLeaf( Graphics2D g, float circleRadius, float angle, String name ){
		circleRadius += 1;
		AffineTransform original = g.getTransform();
		angle = MathUtils.normalizeRad(angle);
		
		
		double proportion = angle/2.0/Math.PI;
		boolean flipped = proportion > 0.25 && proportion < 0.75;
		
		FontMetrics fm = g.getFontMetrics();
		LineMetrics lm = fm.getLineMetrics(name, g);
		float height = lm.getHeight();
		float width = fm.stringWidth(name);
		
		
		if(flipped){
			g.rotate(angle);
			g.translate(circleRadius+width, -height/2.0);
			g.scale(-1,-1);
		}else{
			g.rotate(angle);
			g.translate(circleRadius, height/2.0);
		}
		
		AffineTransform at = g.getTransform();
		
		// The box runs from the baseline up by one line height, so it covers the text for
		// hit-testing on mouse release.
		branches.put(name, at.createTransformedShape(new Rectangle2D.Double(0,-height,width,height)));
		
		Color initColor = g.getColor();
		setBranchColor( g, new Taxon(name) );
		g.drawString(name, 0, 0);
		g.setColor(initColor);
		g.setTransform(original);
	}

	/**
	 * Only page 0 exists; the page is shifted into the printable area before the usual pan and
	 * zoom.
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
	
	private static final long serialVersionUID = 1L;
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent arg0) {	}
	public void mouseExited(MouseEvent arg0) {	}
	Point ptInit = null;
	public void mousePressed(MouseEvent e) {
		ptInit = e.getPoint();
	}
	/**
	 * Builds the rectangle from the two drag corners in either order; each taxon that is hit
	 * prints its Line summaries, then a separator, even when it has no Lines.
	 */
	public void mouseReleased(MouseEvent e) {
		if( ptInit == null ) return;
		
		int x = Math.min(ptInit.x, e.getPoint().x);
		int y = Math.min(ptInit.y, e.getPoint().y);
		int w = Math.abs(ptInit.x-e.getPoint().x);
		int h = Math.abs(ptInit.y-e.getPoint().y);

		Rectangle2D r = new Rectangle2D.Double(x,y,w,h);
		
		for(String name : branches.keySet())
			if( branches.get(name).intersects(r)){
				Taxon lang = new Taxon(name);
				List<Line> lines = freqChange.get(lang);
				if(lines != null)
					for(Line line : lines){
						IO.so(line.summary());
					}
				IO.so("---");
			}	
	}
	
	/**
	 * Runs the applet inside a plain window. init is called by hand because no applet host calls
	 * it, and the size is set after pack so it overrides the preferred size.
	 */
	public static void main(String[] args) throws IOException {

		final Frame f = new Frame("Phylogeny Inspector");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		final JApplet applet = new DrawCladogram2();

		f.add("Center", applet);
		applet.init();
		f.pack();
		f.setSize(new Dimension(600,600));
		f.setVisible(true); 
	}
	
	public void keyPressed(KeyEvent e) { }
	public void keyReleased(KeyEvent e) { }
	/**
	 * h/l move the centre 30 px horizontally, j/k vertically, z multiplies zoom by 1.5 and r
	 * restores the starting view; any typed key triggers a repaint.
	 */
	public void keyTyped(KeyEvent e) {
		if(e.getKeyChar()=='h')
			base_x  += 30.0;
		
		if(e.getKeyChar()=='l')
			base_x  -= 30.0;
		
		if(e.getKeyChar()=='j')
			base_y -= 30.0;
		
		if(e.getKeyChar()=='k')
			base_y += 30.0;

		if(e.getKeyChar()=='z')
			zoom *= 1.5;

		if(e.getKeyChar()=='r'){
			base_x = 370;
			base_y = 300;
			zoom = 1.0;
		}
			
		
		repaint();
	}

}
