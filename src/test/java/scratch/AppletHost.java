package scratch;

import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.Timer;

/**
 * The applet host's part for the drawing tests: init (answering the print dialog it opens), painting into an
 * off-screen image; and the hand-made input at the programs' fixed paths, removed afterwards.
 */
class AppletHost {
	final List<Path> made = new ArrayList<Path>();

	AppletHost() {
		// An applet cannot even be constructed without a display (run under Xvfb).
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
	}

	static void init(JApplet applet) {
		Timer answer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					w.dispose();
		});
		answer.start();
		try {
			applet.init();
		} finally {
			answer.stop();
		}
	}

	static BufferedImage paint(JApplet applet) {
		BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, 600, 600);
		g.setColor(Color.black);
		g.setClip(0, 0, 600, 600);
		applet.paint(g);
		g.dispose();
		return image;
	}

	/** Pixels that are clearly coloured (not grey), i.e. drawn with a colorMap colour. */
	static int coloured(BufferedImage image) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 8)
					n++;
			}
		return n;
	}

	void dir(String dir) throws IOException {
		List<Path> missing = new ArrayList<Path>();
		for (Path q = Paths.get(dir).toAbsolutePath(); !Files.exists(q); q = q.getParent())
			missing.add(0, q);
		for (Path q : missing)
			try {
				made.add(Files.createDirectory(q));
			} catch (FileAlreadyExistsException e) {
			}
	}

	void write(String file, String... lines) throws IOException {
		dir(Paths.get(file).toAbsolutePath().getParent().toString());
		made.add(Files.write(Paths.get(file), Arrays.asList(lines), StandardCharsets.UTF_8));
	}

	/** The frequency file (see sage.ReadFreq) and the colour/frequency maps DrawIPADiagram2.precompute makes of it. */
	void freqInput() throws IOException {
		write("/Users/someuser/Documents/workspace/pepper/data/weakPointStats0009", "# rightLang\tchange\tchangeAbs",
				"Hawaiian\tk -> ʔ\t12.0", "Hawaiian\tt -> k\t7.5", "Maori\tŋ -> n\t4.0", "Tongan\ts -> h\t6.0");
		dir(Paths.get(DrawIPADiagram2.freqChangePath).getParent().toString());
		made.add(Paths.get(DrawIPADiagram2.colorMapPath));
		made.add(Paths.get(DrawIPADiagram2.freqChangePath));
	}

	/** The cladograms' input: the frequency maps precomputed, and the tree topology at the program's path. */
	void cladogramInput(String topologyFile) throws IOException {
		freqInput();
		new DrawIPADiagram2().precompute();
		write(topologyFile, "(Proto (Polynesian (EastPoly Hawaiian Maori) Tongan) Fijian)");
	}

	/** Removes what the test made, last first; a directory that another program also uses stays. */
	void clean() throws IOException {
		for (int i = made.size() - 1; i >= 0; i--)
			try {
				Files.deleteIfExists(made.get(i));
			} catch (DirectoryNotEmptyException e) {
			}
	}
}
