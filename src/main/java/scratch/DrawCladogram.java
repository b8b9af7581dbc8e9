/*
 * Draws a phylogenetic tree as a circular cladogram, with leaves spread evenly around a circle and
 * branches running outward from the centre. init loads colour and sound-change data, parses the
 * tree, computes leaf counts and relative branch lengths, and offers to print. paint recurses from
 * the root: each subtree owns an angular wedge proportional to its leaf count, its branch lies
 * along the wedge middle and an arc joins its children. Device-space shapes of branches and labels
 * are kept by name, so a mouse drag prints the sound-change lines of the taxa it touches; keys pan
 * and zoom.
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

import sage.ReadFreq;

/**
 * Draws a circular cladogram, colouring branches by their most frequent sound change.
 */
public class DrawCladogram extends JApplet implements Printable, MouseListener, KeyListener {

  private Tree<String> tree;
  /**
   * Maps a node label to its branch length as a fraction, scaled by BRANCH_LENGTH_SCALE when
   * drawn; labels serve as keys, so distinct nodes need distinct labels.
   */
  private Map<String, Double> relativeBL = new HashMap<String,Double>();

  public static final int FONT_SIZE = 3;
  /**
   * A relative length of 1 becomes 220 units, which fits inside the 600-unit frame around the
   * default centre at 300, 300.
   */
  public static final double BRANCH_LENGTH_SCALE = 220;
  
  public double getBranchLength(String node) {
    // Every non-root label must be in relativeBL, else unboxing the missing value throws
    // NullPointerException.
    return BRANCH_LENGTH_SCALE * relativeBL.get(node);
  }

  /**
   * Maps each non-root node to the depth, in edges from the root, of the deepest leaf below it;
   * the root itself gets no entry.
   */
  public static <T> Map<T,Integer> longestPathLengths(Tree<T> tree) {
    Map<T,Integer> result = new HashMap<T,Integer>();
    Arbre<T> a = Arbre.tree2Arbre(tree);
    for (Arbre<T> leave: a.leaves()) {
      _longestPathLengths(result, leave);
    }
    return result;
  }
  
  private static <T> void _longestPathLengths(Map<T,Integer> result,Arbre<T> leave) {
    // The first pass counts this leaf's depth; the second raises every ancestor below the root to
    // at least that depth.
    int n = 0;
    Arbre<T> iterator = leave;
    while (!iterator.isRoot()) {
      ++n;
      iterator = iterator.getParent();
    }
    
    iterator = leave;
    while (!iterator.isRoot()) {
      Integer current = result.get(iterator.getContents());
      if (current == null)
        result.put(iterator.getContents(), n);
      else
        result.put(iterator.getContents(), Math.max(current, n));
      iterator = iterator.getParent();
    }
  }

  /**
   * Gives each node its share of a unit root-to-leaf length, plus rootBoost on edges leaving the
   * root.
   */
  public static <T> Map<T,Double> assignRelativeBL(Tree<T> t, double rootBoost) {
    Map<T,Double> result = new HashMap<T,Double>();
    _assignRelativeBL(result, t, longestPathLengths(t), 1d, 0, rootBoost);
    return result;
  }
  
  private static <T> void _assignRelativeBL(Map<T,Double> result, Tree<T> t, Map<T,Integer> longestPathLengths, double lengthRemaining, int depth, double rootBoost) {
    for (Tree<T> child: t.getChildren()) {
      int pathL = longestPathLengths.get(child.getLabel());
      // The remaining length is split evenly over the edges still left on the deepest path below.
      // Example with rootBoost .4 and a chain of depth 3: the first edge gets 1/3 + .4 ≈ .733, the
      // next .267/2 ≈ .133, the last the remaining .133, totalling 1.
      double length = lengthRemaining / (pathL - depth) + rootBoost;
      result.put(child.getLabel(), length);
      // rootBoost is passed as 0 so only edges from the root receive it.
      _assignRelativeBL(result, child, longestPathLengths, lengthRemaining - length, depth + 1, 0d);
    }
  }
  
	private static final long serialVersionUID = 1L;

	static final Color bg = Color.white;

	static final Color fg = Color.black;

	/**
	 * Counts the leaves under each node, a leaf counting as 1, and caches every count in the nDesc
	 * map for the angle arithmetic in paint.
	 */
	private int nDesc(Tree<String> t) {
		int n = 0;
		if (!t.isLeaf()) {
			for (Tree<String> st : t.getChildren()) {
				n += nDesc(st);
			}
		} else {
			n = 1;
		}
		nDesc.put(t.getLabel(), n);
		return n;
	}

	/**
	 * Keyed by the character pair of a sound-change line; filled from a serialized file in init.
	 */
	Map<Pair<Character, Character>, Color> colorMap = new HashMap<Pair<Character, Character>, Color>();
	/**
	 * Sound-change lines per taxon; setBranchColor uses the first and mouseReleased prints all.
	 */
	Map<Taxon, List<ReadFreq.Line>> freqChange = new HashMap<Taxon, List<ReadFreq.Line>>();
	
	@Override
	public void init() {

	  addMouseListener(this);
	  addKeyListener(this);

		try {
			// If a file fails to load, the trace is printed and any map not yet loaded stays
			// empty, so branches draw in the default colour.
			ObjectInputStream ois = IOUtils.openBinIn(DrawIPADiagram2.colorMapPath);
			colorMap = (Map<Pair<Character, Character>, Color>) ois.readObject();
			ois.close();

			ois = IOUtils.openBinIn(DrawIPADiagram2.freqChangePath);
			freqChange = (Map<Taxon, List<ReadFreq.Line>>) ois.readObject();
			ois.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A tree that cannot be read aborts init, since nothing can be drawn without it.
			tree = new LispParser(IOUtils
					.openInHard("/Users/jdoe/Documents/workspace/pepper/data/austro/processed/full.topo"))
					.parse();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// Root edges get an extra .4, pushing the first splits away from the centre.
		relativeBL = assignRelativeBL(tree, .4);
		System.out.println(longestPathLengths(tree));
		System.out.println(relativeBL);

		int n = nDesc(tree);
		// Each leaf gets an equal slice of the full circle; e.g. 120 leaves give 2π/120 radians
		// each.
		increment = 2d * Math.PI / n;

		// Set the foreground and background colors.

		setBackground(bg);
		setForeground(fg);

		// The print dialog appears every time init runs, before the window is shown.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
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
	 * Alternative lengths: an internal node keeps d - d*decay and passes d*decay down, and a leaf
	 * takes all of d, so every root-to-leaf path sums to the starting d. With d = 1 and decay .5,
	 * a node gets .5 and its leaf child .5; entries overwrite relativeBL.
	 */
	private void computeExpBL(Tree<String> st, double d, double decay) {
		 if (!st.isLeaf()) {
			 relativeBL.put(st.getLabel(), d-d*decay);
			 for (Tree<String> child: st.getChildren()) {
				 computeExpBL(child, d*decay, decay);
			 }
		 } else {
			 relativeBL.put(st.getLabel(), d);
		 }
	 }

	private Map<String, Integer> nDesc = new HashMap<String, Integer>();

	private double increment;

	/**
	 * Centre of the drawing and zoom factor, changed by keyTyped.
	 */
	private double base_x = 300, base_y = 300, zoom = 1;

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// Clears only the clip area, which repaint may restrict.
		g2.clearRect(0, 0, g2.getClipBounds().width, g2.getClipBounds().height);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setStroke(new BasicStroke(0.2f));
		g2.setFont(new Font("Dialog", Font.PLAIN, FONT_SIZE));

		// Translating before scaling keeps base_x, base_y in unscaled pixels, so zoom acts around
		// the centre.
		g2.translate(base_x, base_y);
		g2.scale(zoom, zoom);
		
		// Starts at angle 0 and radius 0; the root draws no branch and no arc.
		paint(g2, tree, 0, 0, true);
	}

	/**
	 * angleOffset is where this subtree's wedge starts; the wedge is nDesc * increment wide, and
	 * branchOffset is the radius where its branch begins.
	 */
	private void paint(Graphics2D g, Tree<String> tree, float angleOffset,
			float branchOffset, boolean isRoot) {

		String current = tree.getLabel();
		double currentBL = 0;
		if (! isRoot) {
			currentBL = getBranchLength(current);
			Color initColor = g.getColor();
			setBranchColor(g, new Taxon(current));
			// The branch lies along the middle of the wedge.
			paintBranch(g, angleOffset + nDesc.get(current) * increment / 2,
					branchOffset, (float) currentBL, current);
			g.setColor(initColor);
		}
		if (!tree.isLeaf()) {
			int sizeOfFirst = nDesc.get(tree.getChildren().get(0).getLabel());
			int sizeOfLast = nDesc.get(tree.getChildren()
					.get(tree.getChildren().size() - 1).getLabel());
			if (!isRoot) {
				double radius = branchOffset + currentBL;
				// The arc joins the middles of the first and last child wedges at the end of this
				// branch. Example: a node with 3 leaves and children holding 1 and 2, offset 0:
				// its branch is at 1.5 increments and the arc runs from 0.5 to 2, the middles of
				// [0,1] and [1,3].
				paintArc(
						g,
						radius,
						angleOffset + sizeOfFirst * increment / 2d,
						angleOffset + (nDesc.get(current) - sizeOfLast / 2.0)
								* increment);
			}
			branchOffset += currentBL;

			for (Tree<String> st : tree.getChildren()) {
				paint(g, st, angleOffset, branchOffset, false);
				// The next sibling's wedge starts where this one ends.
				angleOffset += nDesc.get(st.getLabel()) * increment;
			}
		} else {
			// A leaf's wedge is one increment wide, so its label sits at the wedge middle.
			paintLeaf(g, (float) (branchOffset + currentBL), angleOffset + (float) increment/2, current);
		}
	}

	private void setBranchColor(Graphics2D g, Taxon language) {
    // Uses only the first line of the taxon's list; with no lines, or no colour for its character
    // pair, the current colour is kept.
    List<ReadFreq.Line> ls = freqChange.get(language);
    if (ls == null || ls.size() == 0)
      return;
    Color c = colorMap.get(Pair.makePair(ls.get(0).left, ls.get(0).right));
    if (c == null) {
      return;
    }
    g.setColor(c);
  }
	
	private Map<String,Shape> branches = new HashMap<String,Shape>();

	private void paintBranch(Graphics2D g, double angle, float branchOffset,
			float length, String name) {
		AffineTransform original = g.getTransform();
		// Rotate the grid.
		g.rotate(angle);

		// Draw the branch.
		Line2D line = new Line2D.Double(branchOffset, 0, branchOffset + length, 0);
		// Stores the line in device space, after rotation, pan and zoom, so mouseReleased can
		// hit-test it against raw mouse coordinates.
		branches.put(name, g.getTransform().createTransformedShape(line));
		
		g.draw(line);

		// Undo the rotation.
		g.setTransform(original);
	}

	private void paintArc(Graphics2D g, double radius, double angleStart,
			double angleEnd) {
		AffineTransform original = g.getTransform();
		// Arc2D angles run counterclockwise with y up while rotate turns clockwise on screen, so
		// flipping y makes the arc angles match the branches.
		g.scale(1, -1);
		angleStart = Math.toDegrees(angleStart);
		angleEnd = Math.toDegrees(angleEnd);
		g.draw(new Arc2D.Double(-radius, -radius, 2 * radius, 2 * radius,
				angleStart, angleEnd - angleStart, Arc2D.OPEN));

		// Undo the scaling.
		g.setTransform(original);
	}

	private void paintLeaf(Graphics2D g, float circleRadius, float angle, String name) {
	  // One-unit gap between the branch tip and the label.
	  circleRadius += 1;
	  
		AffineTransform original = g.getTransform();
		
		angle = MathUtils.normalizeRad(angle);
		// Fraction of a full turn; between .25 and .75 the ray points into the left half.
		double proportion = angle/2/Math.PI;
		
		// Labels on the left half are flipped so they stay readable.
		boolean flipped = proportion > .25 && proportion < .75;
		
		FontMetrics fm = g.getFontMetrics();
		LineMetrics lm = fm.getLineMetrics(name, g);
		float height = lm.getHeight();
		float width = fm.stringWidth(name);
		
		if (flipped) {
		  g.rotate(angle);
		  // Shifting out by the text width and turning 180 degrees makes the flipped text read
		  // left to right and end near the tip; height/2 centres it on the ray.
		  g.translate(circleRadius + width, -height/2d);
		  g.scale(-1, -1);
		} else {
		  g.rotate(angle);
      g.translate(circleRadius, height/2d);
		}
		
		AffineTransform at = g.getTransform();
		
		// Text box above the baseline in device space; it replaces the branch shape stored under
		// the same name, so a leaf is picked by its label.
		branches.put(name, at.createTransformedShape(new Rectangle2D.Double(0d,-height,width,height)));
		
		Color initColor = g.getColor();
		setBranchColor(g, new Taxon(name));

		g.drawString(name, 0f, 0f);
		g.setColor(initColor);
		
		g.setTransform(original);				
	}

	public int print(Graphics graphics, PageFormat pagefmt, int page)
			throws PrinterException {
		// Only page 0 exists.
		if (page > 0)
			return NO_SUCH_PAGE;

		// Drawn from the top-left corner of the printable area, inside the page margins
		((Graphics2D)graphics).translate(pagefmt.getImageableX(), pagefmt.getImageableY());
		// Reuses the screen drawing, including the current pan and zoom.
		paint(graphics);

		/* tell the caller that this page is part of the printed document */
		return PAGE_EXISTS;

	}

  @Override
  public void mouseClicked(MouseEvent e) {}

  @Override
  public void mouseEntered(MouseEvent arg0) {}

  @Override
  public void mouseExited(MouseEvent arg0) {}

  Point ptInit = null;
  
  @Override
  public void mousePressed(MouseEvent e) {
    // Start corner of a drag; stays null until the first press.
    ptInit = e.getPoint();
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    
    if (ptInit == null)
      return;
    
    // The rectangle spans the two corners whatever the drag direction; a plain click gives a
    // zero-size one.
    int x = Math.min(ptInit.x, e.getPoint().x);
    int y = Math.min(ptInit.y, e.getPoint().y);
    int w = Math.abs(ptInit.x - e.getPoint().x);
    int h = Math.abs(ptInit.y - e.getPoint().y);
    Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
    // Prints the sound-change summaries of every taxon whose branch or label the rectangle
    // touches, each followed by ---.
    for (String name: branches.keySet()) {
      if (branches.get(name).intersects(r)) {
        Taxon lang = new Taxon(name);
        List<ReadFreq.Line> lines = freqChange.get(lang);
        if (lines != null)
          for (ReadFreq.Line line: lines) 
            IO.so(line.summary());
        IO.so("---");
      }
    }
  }

  public static void main(String [] s) throws IOException {
		
		Frame f = new Frame("Phylogeny Inspector");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		DrawCladogram applet = new DrawCladogram();
		f.add("Center", applet);
		// init is called directly because no applet viewer runs it; its print dialog appears
		// before the window.
		applet.init();
		f.pack();
		f.setSize(new Dimension(600, 600));
		f.setVisible(true);
	}
  @Override
  public void keyPressed(KeyEvent e) {}
  @Override
  public void keyReleased(KeyEvent e) {}
  @Override
  public void keyTyped(KeyEvent e) {
    // h and l pan by 30 px horizontally, j and k vertically, z zooms in by 1.5 and r restores the
    // defaults; every key triggers a repaint.
    if (e.getKeyChar() == 'h') {
      base_x += 30;
    }
    if (e.getKeyChar() == 'l') {
      base_x -= 30;
    }
    if (e.getKeyChar() == 'j') {
      base_y -= 30;
    }
    if (e.getKeyChar() == 'k') {
      base_y += 30;
    }
    if (e.getKeyChar() == 'z') {
      zoom = zoom * 1.5;
    }
    if (e.getKeyChar() == 'r') {
      base_x = 300;
      base_y = 300;
      zoom = 1;
    }
    repaint();
  }
}
