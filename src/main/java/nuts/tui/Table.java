package nuts.tui;

import java.util.ArrayList;
import java.util.List;

import nuts.io.CSV;
import Jama.Matrix;

/**
 * A text table of cells addressed by (row, col), growing on demand; a cell shows its value's
 * toString, unset cells are empty. The boolean of toString(boolean) and toCSV(boolean) says
 * whether row 0 is a header.
 */
public class Table {
	private final List<List<String>> rows = new ArrayList<List<String>>();
	private int nCols = 0;
	private boolean border = true;

	public Table() {}

	/** Fills the table by calling p.populate(), whose set calls write into it. */
	public Table(Populator p) {
		p.table = this;
		p.populate();
	}

	public static abstract class Populator {
		private Table table;

		public abstract void populate();

		public void set(int row, int col, Object value) {
			table.set(row, col, value);
		}
	}

	public void set(int row, int col, Object value) {
		while (rows.size() <= row)
			rows.add(new ArrayList<String>());
		List<String> r = rows.get(row);
		while (r.size() <= col)
			r.add("");
		r.set(col, String.valueOf(value));
		nCols = Math.max(nCols, col + 1);
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	private String get(int row, int col) {
		List<String> r = rows.get(row);
		return col < r.size() ? r.get(col) : "";
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/** The grid, with a rule under row 0 when header is true. */
	public String toString(boolean header) {
		int[] widths = new int[nCols];
		for (int r = 0; r < rows.size(); r++)
			for (int c = 0; c < nCols; c++)
				widths[c] = Math.max(widths[c], get(r, c).length());
		StringBuilder rule = new StringBuilder(border ? "+" : "");
		for (int c = 0; c < nCols; c++)
			rule.append("-".repeat(widths[c] + (border ? 2 : 0))).append(border ? "+" : (c < nCols - 1 ? " " : ""));
		StringBuilder result = new StringBuilder();
		if (border) result.append(rule).append("\n");
		for (int r = 0; r < rows.size(); r++) {
			result.append(border ? "|" : "");
			for (int c = 0; c < nCols; c++) {
				String cell = get(r, c);
				String padded = cell + " ".repeat(widths[c] - cell.length());
				result.append(border ? " " + padded + " |" : padded + (c < nCols - 1 ? " " : ""));
			}
			result.append("\n");
			if ((header && r == 0) || (border && r == rows.size() - 1))
				result.append(rule).append("\n");
		}
		return result.toString();
	}

	/** One CSV record per row; row 0 is left out unless header is true. */
	public String toCSV(boolean header) {
		StringBuilder result = new StringBuilder();
		for (int r = header ? 0 : 1; r < rows.size(); r++) {
			Object[] fields = new Object[nCols];
			for (int c = 0; c < nCols; c++) fields[c] = get(r, c);
			result.append(CSV.body(fields)).append("\n");
		}
		return result.toString();
	}

	/** An HTML table, one line per row; cells are written as they are (they may hold markup). */
	public String toHTML() {
		StringBuilder result = new StringBuilder("<table>\n");
		for (int r = 0; r < rows.size(); r++) {
			result.append("<tr>");
			for (int c = 0; c < nCols; c++)
				result.append("<td>").append(get(r, c)).append("</td>");
			result.append("</tr>\n");
		}
		return result.append("</table>").toString();
	}

	public static String toString(Matrix m) {
		Table result = new Table();
		for (int r = 0; r < m.getRowDimension(); r++)
			for (int c = 0; c < m.getColumnDimension(); c++)
				result.set(r, c, m.get(r, c));
		return result.toString();
	}
}
