/*
 * Picks, from a group of words, the member whose Levenshtein distances to all members sum lowest.
 * findBestWord scores each candidate with the set-wide computeDist, which sums the pairwise
 * dynamic-programming distance.
 */
package pepper.editmodel;

import java.util.Arrays;
import java.util.Collection;

public class BayesRiskMinimizer {

	public String findBestWord(String[] set) {
		return findBestWord(Arrays.asList(set));
	}
	
	public String findBestWord(Collection<String> set) {
		String bestWord = null;
		int bestDist = Integer.MAX_VALUE;
		for (String w1 : set) {
			int dist = computeDist(w1, set);
			// Strict comparison keeps the earliest word on ties; an empty set returns null.
			if (dist < bestDist) {
				bestDist = dist;
				bestWord = w1;
			}
		}
		return bestWord;
	}
	
	public int computeDist(String w1, Collection<String> words) {
		int sum = 0;
		for (String w2 : words) {
			sum += computeDist(w1, w2);
		}
		return sum;
	}

	/**
	 * Levenshtein distance between two words.
	 */
	public static double computeDist(String w1, String w2) {
		if (w1 == null || w2 == null) throw new RuntimeException("Null args: computeDist("+w1+","+w2+")");
		int n1 = w1.length();
		int n2 = w2.length();
		
		int[][] minDist = new int[n1+1][n2+1];
		
		for (int i = 0; i <= n1; i ++) {
			for (int j = 0; j <= n2; j ++) {
				if (i == 0 || j == 0) {
					minDist[i][j] =  i+j;
					continue;
				}
				if (w1.charAt(i-1) == w2.charAt(j-1)) {
					minDist[i][j] = minDist[i-1][j-1];
				} else {
					// One more than the cheapest of deletion, substitution or insertion; kitten to
					// sitting gives 3.
					minDist[i][j] = 1 + Math.min(minDist[i-1][j], Math.min(minDist[i-1][j-1], minDist[i][j-1]));
				}
			}
		}

		return minDist[n1][n2];
	}
	
	public static void main(String[] args) {
		System.out.println("Dist:"+computeDist("kitten", "sitting"));
	}
}
