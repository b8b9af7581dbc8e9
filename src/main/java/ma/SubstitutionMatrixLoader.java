package ma;

import java.io.BufferedReader;
import java.io.IOException;

import fig.basic.IOUtils;

import pepper.Encodings;

/**
 * Reads additive substitution matrices (e.g. log-odds scores) in the NCBI/BLAST text format from
 * data/matrices/&lt;name&gt;: lines starting with # are comments, the first other line lists the
 * residues, and each following line is a residue and its row of scores. The result is indexed by
 * phone ids; residues the encodings lack are skipped and missing entries are 0.
 */
public class SubstitutionMatrixLoader {

	public static double[][] loadMatrix(String name, Encodings enc) throws IOException {
		int N = enc.getNumberOfPhonemes();
		double[][] result = new double[N][N];
		BufferedReader in = IOUtils.openIn("data/matrices/" + name);
		String[] columns = null;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\s+");
			if (columns == null) {
				columns = fields;
				continue;
			}
			int row = enc.char2PhoneId(fields[0].charAt(0));
			for (int k = 1; k < fields.length && row != -1; k++) {
				int col = enc.char2PhoneId(columns[k - 1].charAt(0));
				if (col != -1)
					result[row][col] = Double.parseDouble(fields[k]);
			}
		}
		in.close();
		return result;
	}

	/**
	 * Entrywise exp(exponent * score), turning additive scores into multiplicative weights.
	 */
	public static double[][] exp(double[][] matrix, double exponent) {
		double[][] result = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			result[i] = new double[matrix[i].length];
			for (int j = 0; j < matrix[i].length; j++)
				result[i][j] = Math.exp(exponent * matrix[i][j]);
		}
		return result;
	}
}
