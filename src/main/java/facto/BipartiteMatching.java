/*
 * Computes exact matching marginals by brute force, and builds Factor objects whose gradient
 * returns the moments that MFBP needs for a bipartite matching. The constructor loops over
 * Permutations.permutations(N), so its cost grows as N! times N. getFunctionFactor gives softmax
 * moments along one side of the matching. getHMMFunctionFactor instead runs sum-product over a
 * chain of rows through computePartFct, which rewrites infinite potentials in place before calling
 * TreeSumProd. Both factor kinds read natural parameters through a packer, and their flip flag
 * swaps which coordinate is packed first.
 */
package facto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.Permutations;
import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.CoordinatesPacker;

public class BipartiteMatching
{

  public final double[][] potential;
  /**
   * Sum over the enumerated permutations of the product of potential[i][perm[i]].
   */
  public final double partitionFct;
  /**
   * posteriors[i][j] is the share of partitionFct coming from permutations that map i to j, so
   * each row sums to 1 when partitionFct is nonzero.
   */
  public final double[][] posteriors;

  public final int N;

  /**
   * The matrix is kept by reference and read as square, since only its row count sets N.
   */
  public BipartiteMatching(double[][] potentials)
  {
    potential = potentials;
    N = potentials.length;
    posteriors = new double[N][N];

    double sum = 0;

    for (int[] perm : Permutations.permutations(N))
    {
      double prod = 1;
      for (int i = 0; i < perm.length; i++)
      {
        prod *= potentials[i][perm[i]];
      }
      sum += prod;
      // Each permutation's weight is credited to every cell it uses, one cell per row.
      for (int i = 0; i < perm.length; i++)
      {
        posteriors[i][perm[i]] += prod;
      }
    }
    partitionFct = sum;
    for (int i = 0; i < N; i++)
    {
      for (int j = 0; j < N; j++)
      {
        // Example: for [[a,b],[c,d]] the two permutations weigh ad and bc, so Z = ad + bc and
        // posteriors[0][0] = ad / Z. If every product is 0 this division gives NaN.
        posteriors[i][j] /= sum;
      }
    }
  }

  /**
   * Entries are uniform in [0, 1/temperature), so a lower temperature spreads them wider.
   */
  public static double[][] randomPotentials(Random rand, int N, double temperature)
  {
    double[][] result = new double[N][N];
    for (int i = 0; i < N; i++)
    {
      for (int j = 0; j < N; j++)
      {
        result[i][j] = rand.nextDouble() / temperature;
      }
    }
    return result;
  }
  public static double[][] randomBinaryPotentials(Random rand, int N, double prOfOne)
  {
    double[][] result = new double[N][N];
    for (int i = 0; i < N; i++)
    {
      for (int j = 0; j < N; j++)
      {
        result[i][j] = rand.nextDouble() < prOfOne ? 1:0;
      }
    }
    return result;
  }
  
	/**
	 * Returns a new array with exact zeros raised to epsilon and leaves the input untouched. The
	 * input must be square, because its row count sizes both dimensions.
	 */
	public static double[][] addEpsilon(double epsilon, double[][] original) {
		int N = original.length;
		double[][] result = new double[N][N];
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				if (original[i][j] == 0) {
					result[i][j] = epsilon;
				} else {
					result[i][j] = original[i][j];
				}
			}
		}
		return result;
	}
	
	public static Factor getHMMFunctionFactor(final boolean flip, final CoordinatesPacker.MSCoordinatePacker cp, final int N, final double epsilon) {
		return new Factor() {
			
			// Scratch index array, overwritten on every coord2int call.
			int[] tmp = new int[3];
			
			// flip decides which of c1 and c2 becomes the packer's first coordinate, and the third
			// coordinate is the aligned flag.
			private int coord2int(int c1, int c2, boolean previousAligned) {
				tmp[0] = flip ? c1 : c2 ;
				tmp[1] = flip ? c2 : c1 ;
				tmp[2] = previousAligned ? 1 : 0;
				return cp.coord2int(tmp);
			}
			
			@Override
			public double[] gradient(double[] naturalParameters) {
				// Chain nodes are rows and each state is the column that row takes. Between
				// consecutive rows, a step from column c-1 to c uses the aligned parameter,
				// repeating a column gets epsilon, and any other move uses the unaligned
				// parameter.
				Graph<Integer> chain = Graphs.chainGraph(N);
				Map<Integer, Integer> domains = new HashMap<Integer, Integer>();
				for (int i = 0; i < N; i++) {
					domains.put(i, N);
				}

				// Node potentials stay 1 except in row 0, whose states take the unaligned weight
				// because that row has no previous row.
				TabularGMFct<Integer> potentials = GMFctUtils.ones(new TabularGMFct<Integer>(chain, domains));
				for (int row = 0; row < N; row++) {
					for (int col = 0; col < N; col++) {
						double prevAlignedPot = Math.exp(naturalParameters[coord2int(row, col, true)]);
						double prevUnAlignPot = Math.exp(naturalParameters[coord2int(row, col, false)]);
						if (row != 0) {
							for (int prevCol = 0; prevCol < N; prevCol++) {
								// Example: col 3 after prevCol 2 is aligned, while prevCol 3
								// reuses column 3 and gets epsilon.
								if (prevCol == col - 1) {
									potentials.set(row - 1, row, prevCol, col, prevAlignedPot);
								} else if (prevCol == col) {
									potentials.set(row - 1, row, prevCol, col, epsilon);
								} else {
									potentials.set(row - 1, row, prevCol, col, prevUnAlignPot);
								}
							}
						} else {
							potentials.set(0, col, prevUnAlignPot);
						}
					}
				}
				GMFct<Integer> post = computePartFct(potentials);
				// The aligned slot gets the edge marginal of the diagonal step into (row, col).
				// The unaligned slot sums the marginals of all other predecessors except a
				// repeated column, whose mass is dropped.
				double[] result = new double[N * N * 2];
				for (int row = 0; row < N; row++) {
					for (int col = 0; col < N; col++) {
						int alignedIndex = coord2int(row, col, true);
						int unAlignIndex = coord2int(row, col, false);
						
						if (row != 0) {
							for (int prevCol = 0; prevCol < N; prevCol++) {
								double current = post.get(row - 1, row, prevCol, col);
								if (prevCol == col - 1) {
									result[alignedIndex] = current;
								} else 
									if (prevCol != col) {
										result[unAlignIndex] += current;
									}
							}
						} else {
							result[unAlignIndex] = post.get(row, col);
						}
						
						// Column 0 and row 0 never get an aligned value, so those slots, like any
						// zero marginal, end up at epsilon.
						if (result[alignedIndex] == 0) {
							result[alignedIndex] = epsilon;
						}
						if (result[unAlignIndex] == 0) {
							result[unAlignIndex] = epsilon;
						}
					}
				}
				
				return result;
			}

			@Override
			public double entropy(double[] naturalParameters) {
				throw new RuntimeException();
			}
		};
	}

	
	/**
	 * Rewrites potentials in place so that sum-product sees only finite numbers. A node with
	 * exactly one +Infinity state becomes an indicator of that state, more than one throws, and
	 * +Infinity edge entries become 1.
	 */
	public static GMFct<Integer> computePartFct(TabularGMFct<Integer> potentials) {
		// replace infinite potentials by finite values before running sum-product
		for (Integer node : potentials.graph().vertexSet()) {
			Set<Integer> infties = new HashSet<Integer>();
			for (int s = 0; s < potentials.nStates(node); s++) {
				if (potentials.get(node, s) == Double.POSITIVE_INFINITY) {
					infties.add(s);
				}
			}
			if (infties.size() == 1) {
				int index = infties.iterator().next();
				potentials.set(node, index, 1);
				for (int s2 = 0; s2 < potentials.nStates(node); s2++) {
					if (index != s2) {
						potentials.set(node, s2, 0);
					}
				}
			} else 
				if (infties.size() > 1) {
					throw new RuntimeException();
				}
			// Edges are scanned from each endpoint, with node's states first.
			for (Integer node2 : potentials.graph().nbrs(node)) {
				for (int s = 0; s < potentials.nStates(node); s++) {
					for (int s2 = 0; s2 < potentials.nStates(node2); s2++) {
						if (potentials.get(node, node2, s, s2) == Double.POSITIVE_INFINITY) {
							potentials.set(node, node2, s, s2, 1);
						}
					}
				}
			}
		}
		
		TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(potentials);
		// Moments are returned only when log Z is finite. Otherwise the nonzero entries of the
		// edges from nodes 0 through 6 are printed, with states decoded by CoordinatesPacker(6),
		// and an exception follows.
		if (!(Double.isNaN(tsp.logZ()) || Double.isInfinite(tsp.logZ()))) {
			return tsp.moments();
		} else {
		  final CoordinatesPacker subpack = new CoordinatesPacker(6);		  
		  for (int node = 0; node < 6; node++)
		  {
		    System.out.println("node "+node+" -> "+(node+1));

		    for (int s1 = 0; s1 < potentials.nStates(node); s1++)
		    {
		      for (int s2 = 0; s2 < potentials.nStates(node+1); s2++)
		      {
		        if (potentials.get(node,node+1,s1,s2)!=0)
		        {
		          int[] c1 = subpack.int2coord(s1);
		          int[] c2 = subpack.int2coord(s2);
		          System.out.println(Arrays.toString(c1)+" -> "+Arrays.toString(c2)+" : "+potentials.get(node,node+1,s1,s2));  
		        }
		      }
		    }
		  }
		  
			throw new RuntimeException();
		}
	}

	/**
	 * Gradient: for each fixed value of one packed coordinate, a softmax of the exponentiated
	 * parameters over the other coordinate, with flip choosing which one is held. Example:
	 * parameters 0 and ln 3 give 0.25 and 0.75.
	 */
	public static Factor getFunctionFactor(final boolean flip, final CoordinatesPacker cp, final int N) {
		return new Factor() {

			int[] tmp = new int[2];
			private int coord2int(int c1, int c2) {
				tmp[0] = flip ? c1 : c2 ;
				tmp[1] = flip ? c2 : c1 ;
				return cp.coord2int(tmp);
			}
			
			@Override
			public double[] gradient(double[] naturalParameters) {
				double[] result = new double[naturalParameters.length];
				// The parameter vector must hold exactly N * N entries.
				if (N * N != result.length) { throw new RuntimeException(); }
				for (int row = 0; row < N; row++) {
					double sum = 0;
					for (int col = 0; col < N; col++) {
						sum += Math.exp(naturalParameters[coord2int(row, col)]);
					}
					for (int col = 0; col < N; col++) {
						result[coord2int(row, col)] = Math.exp(naturalParameters[coord2int(row, col)]) / sum;  
					}
				}
				return result;
			}

			@Override
			public double entropy(double[] naturalParameters) {
				throw new RuntimeException();
			}
		};
	}


	/**
	 * Times exact enumeration for sizes 0 to 11 with seed 1, where the N! loop dominates.
	 */
	public static void main(String[] args)
	{
		Random rand = new Random(1);
		for (int i = 0; i < 12; i++)
		{
			double[][] pots = randomPotentials(rand, i, 1);
			long time = System.currentTimeMillis();
			BipartiteMatching abm = new BipartiteMatching(pots);
			System.out.println("Size=" + i);
			System.out.println("Time=" + (System.currentTimeMillis() - time));
			System.out.println("Partition fct=" + abm.partitionFct);
			System.out.println("Posteriors=" + Arrays.deepToString(abm.posteriors));
		}
	}

}
