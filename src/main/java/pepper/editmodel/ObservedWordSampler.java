package pepper.editmodel;

import goblin.AlignmentSampler;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.math.MeasureZeroException;
import nuts.tui.Table;

import pepper.Edit;

/**
 * Samples the edits that turn an observed top word into an observed bottom word, in proportion
 * to their probability under the edit parameters.
 */
public class ObservedWordSampler {
	private final Random rand;
	private final String top, bottom;
	private final double[][] table;
	private final AlignmentSampler sampler;

	public ObservedWordSampler(Random rand, EditParam param, String top, String bottom) {
		this.rand = rand;
		this.top = top;
		this.bottom = bottom;
		int[] noLinks = new int[bottom.length()];
		Arrays.fill(noLinks, -1);
		this.table = AlignmentSampler.createTable(top.length(), bottom.length());
		// The windows cover both whole words, so the links of this derivation are never consulted.
		this.sampler = new AlignmentSampler(param, new Derivation(noLinks, top, bottom),
				new Window(0, bottom.length()), new Window(0, top.length()), table);
	}

	/**
	 * The probability of the bottom word given the top word; the empty word derives only itself.
	 */
	public double getMarginalPr() {
		return top.isEmpty() ? (bottom.isEmpty() ? 1.0 : 0.0) : sampler.getMarginalPr();
	}

	/**
	 * One edit per top character. Only sampling is done: every caller passes false.
	 */
	public List<Edit> sample(boolean viterbi) {
		if (top.isEmpty() && bottom.isEmpty()) return new ArrayList<Edit>();
		try {
			sampler.sample(rand);
		} catch (MeasureZeroException e) {
			throw new RuntimeException(e);
		}
		return sampler.getSample().getEditsList();
	}

	public String sampledPath2String() {
		return sampler.getSample().toString();
	}

	/**
	 * The dynamic-programming table: row s, column d holds the weight of deriving the bottom word
	 * from position d on out of the top word from position s on.
	 */
	public String transitions() {
		return new Table(new Table.Populator() {
			@Override
			public void populate() {
				for (int d = 0; d <= bottom.length(); d++)
					set(0, d + 1, d < bottom.length() ? "" + bottom.charAt(d) : "");
				for (int s = 0; s < top.length(); s++) {
					set(s + 1, 0, top.charAt(s));
					for (int d = 0; d <= bottom.length(); d++)
						set(s + 1, d + 1, table[s][d]);
				}
			}
		}).toString();
	}
}
