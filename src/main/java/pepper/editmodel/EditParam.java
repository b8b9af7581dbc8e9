/*
 * Holds the edit model's rule weights for each context (left class c1, phone x, right class c2):
 * deleting x, substituting x by y, and fission x -> y z. Fission weights are stored split into a
 * right-insertion table (y == x) and a left-insertion table (z == x). The constructor builds both
 * tables with insertions and records the nonzero substitutions and fissions as successor lists.
 * Factories (Initializer, uniform, mix, parseEditParam, the sanity checks) fill raw arrays and
 * mostly pass through normalize, which rescales each context to sum to 1. Transformations return
 * new instances, generate samples an output string one character at a time, and RejectionSampler
 * chains two such draws.
 */
package pepper.editmodel;

import fig.basic.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.math.Indicator;
import nuts.math.MCIntegrator;
import nuts.math.Sampler;
import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;

/**
 * Container class of all the parameters of the edit-model.
 */
public class EditParam implements Serializable {

	private static final long serialVersionUID = 2L;
	/**
	 * Fixes the number of classes and phones that size every array; all int arguments below are
	 * ids under this encoding.
	 */
	private final Encodings enc;

	/**
	 * Indexed [c1][x][c2]: weight of deleting phone x between left class c1 and right class c2.
	 */
	private double[][][] deletionCosts;
	/**
	 * Indexed [c1][x][c2][y]: weight of replacing x by y in that context.
	 */
	private double[][][][] substitutionCosts;

	/**
	 * Fissions that keep x as the right output (z == x), indexed [c1][x][c2][y] by the phone y
	 * inserted to its left; filled by insertions(..., false).
	 */
	private double[][][][] leftInsertionCosts;
	/**
	 * Fissions that keep x as the left output (y == x), indexed [c1][x][c2][z] by the phone z
	 * inserted to its right.
	 */
	private double[][][][] rightInsertionCosts;
	
	/**
	 * For any C1, x, and C2, this keeps track of all y
	 * s.t. substitutionCosts[C1][x][C2][y] > 0.
	 */
	private List<Integer>[][][] substitutionSuccessors;

	/**
	 * Built from the raw five-dimensional array given to the constructor, not from the insertion
	 * tables.
	 */
	private List<Pair<Integer, Integer>>[][][] fissionSuccessors;

	public Encodings getEncodings() {
		return enc;
	}

	private int NC() {
		return enc.getNumberOfEqClasses();
	}

	private int alpha() {
		return enc.getNumberOfPhonemes();
	}

	/**
	 * Constructs an EditParam from a deletion, substitution, and fission
	 * matrices.
	 * 
	 * @param enc
	 *            the {@link Encodings} underlying this edit model.
	 * @param deletionCosts
	 *            rule-probabilities for deleting a character.
	 * @param substitutionCosts
	 *            rule-probabilities for replacing a character with another
	 *            character.
	 * @param fissionCosts
	 *            rule-probabilities for a special-type of "contextual
	 *            fission"-rule.
	 */
	public EditParam(Encodings enc, double[][][] deletionCosts, double[][][][] substitutionCosts,
			double[][][][][] fissionCosts) {
		this.enc = enc;
		this.deletionCosts = deletionCosts;
		this.substitutionCosts = substitutionCosts;

		this.rightInsertionCosts = insertions(fissionCosts, true);		
		this.leftInsertionCosts = insertions(fissionCosts, false);
		
		computeSuccessors(deletionCosts, substitutionCosts, fissionCosts);
	}
	
	/**
	 * Folds the five-dimensional fission array into one insertion table. For a right insertion,
	 * entry [c1][x][c2][z] takes fission[c1][x][c2][x][z]; for a left insertion, entry
	 * [c1][x][c2][y] takes fission[c1][x][c2][y][x]. For example a -> ab (x = a, y = a, z = b)
	 * lands in right[c1][a][c2][b], and a -> aa lands in both tables.
	 */
	private double[][][][] insertions(double[][][][][] fissionCosts, boolean isRightInsertion) {
		// first dimension: left equivalence class
		// second dimension: x
		// third dimension: right equivalence class
		// fourth dimension: the character that we are going to insert
		
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][][] result = new double[NC][alpha][NC][alpha];
		for (int c1 = 0;  c1 < this.NC(); ++c1) {
			for (int x = 0; x < this.alpha(); ++x) {
				for (int c2 = 0;  c2 < this.NC(); ++c2) {
					for (int y = 0; y < alpha; ++y) {
						for (int z = 0; z < alpha; ++z) {
							// A nonzero fission that keeps x in neither output slot cannot be
							// represented, so it throws. The check runs in both calls, so the
							// constructor's first call (right insertion) is the one that raises
							// it.
							if ((x != y && x != z) && fissionCosts[c1][x][c2][y][z] != 0.0) {
								throw new RuntimeException("Bad fission: " + new Edit(enc, c1, x, c2, y, z) + " : " + fissionCosts[c1][x][c2][y][z]);
							}
							if (isRightInsertion) {
								// y is the current phone
								// z is the inserted phone
								if (x == y) {
									result[c1][x][c2][z] = fissionCosts[c1][x][c2][y][z];
								}
							} else {
								// y is the inserted phone
								// z is the current phone
								if (x == z) {
									result[c1][x][c2][y] = fissionCosts[c1][x][c2][y][z];
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param initializer
	 *            fills in the initial, unnormalized parameters.
	 * @return one EditParam.
	 */
	public static EditParam createEditParam(Encodings enc, final Initializer initializer) {
		// Allocates zeroed arrays on the initializer, lets process fill them through set, then
		// wraps them unnormalized; uniform and mix call normalize afterwards. The arrays are
		// handed to the constructor, so they become the model's own tables.
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		initializer.deletionCosts = new double[NC][alpha][NC];
		initializer.substitutionCosts = new double[NC][alpha][NC][alpha];
		initializer.fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		initializer.process();
		return new EditParam(enc, initializer.deletionCosts, initializer.substitutionCosts, initializer.fissionCosts);
	}
	
	/**
	 * Its private arrays are written by createEditParam, the enclosing class, before process runs.
	 * Until then they are null, so set only works from inside process during createEditParam.
	 */
	public static abstract class Initializer {
		private double[][][] deletionCosts;
		private double[][][][] substitutionCosts;
		private double[][][][][] fissionCosts;
		
		/**
		 * The three checks are independent ifs: an edit reporting more than one kind is written to
		 * each matching table, and an edit reporting none is ignored.
		 */
		public final void set(Edit e, double value) {
			if (e.isDeletion())
				deletionCosts[e.c1][e.x][e.c2] = value;
			
			if (e.isSubstitution())
				substitutionCosts[e.c1][e.x][e.c2][e.y] = value;
			
			if (e.isFission())
				fissionCosts[e.c1][e.x][e.c2][e.y][e.z] = value;
		}
		
		/**
		 * Should do nothing but call {@link #set(Edit, double)}.
		 */
		public abstract void process();
	}
	
	/**
	 * @return a distribution where all edits have equal probabilities.
	 */
	public static EditParam uniform(final Encodings enc) {
		// Every edit from Edit.allEdits for which isInDelSub holds and whose y and z are not the
		// boundary phone gets weight 1. Normalizing then gives each of the n rules in a context
		// weight 1/n.
		final int bdry = enc.getBoundaryPhoneId();
		return EditParam.createEditParam(enc, new Initializer() {
			@Override
			public void process() {
				for (Edit e : Edit.allEdits(enc)) {
					if (e.isInDelSub() && e.y != bdry & e.z != bdry)
						set(e, 1);
				}
			}
		}).normalize();			
	}

	/**
	 * @return the normalized mixture pi * p1 + (1 - pi) * p2.
	 */
	public static EditParam mix(final EditParam p1, final EditParam p2, final double pi) {
		// Weights come from cost, so an edit's weight in one parameter set is 0 when it is absent
		// there. For example pi = 0.25, w1 = 0.4, w2 = 0.8 gives 0.1 + 0.6 = 0.7 before the final
		// normalize.
		return EditParam.createEditParam(p1.getEncodings(), new Initializer() {
			@Override
			public void process() {
				// The support is the union of edits with positive weight in either input, since
				// toCounter lists only positive entries.
				Set<Edit> support = new HashSet<Edit>();
				support.addAll(p1.toCounter().keySet());
				support.addAll(p2.toCounter().keySet());

				for (Edit e : support)
					set(e, mix(e, p1, p2, pi));
			}

			private double mix(Edit e, EditParam p1, EditParam p2, double pi) {
				// Checked only when assertions are enabled; otherwise a pi outside [0, 1] yields
				// negative or extrapolated weights.
				assert pi >= 0 && pi <= 1;
				double w1 = p1.cost(e);
				double w2 = p2.cost(e);
				return pi * w1 + (1 - pi) * w2;
			}
		}).normalize();
	}

	/**
	 * Only strictly positive weights are listed, in ascending y and then z. Every context gets a
	 * list, possibly empty, so the successor lookups never return null.
	 */
	private void computeSuccessors(double[][][] deletionCosts, double[][][][] substitutionCosts, double[][][][][] fissionCosts) {
		substitutionSuccessors = new List[NC()][alpha()][NC()];
		fissionSuccessors = new List[NC()][alpha()][NC()];

		for (int c1 = 0; c1 < NC(); c1++) {
			for (int x = 0; x < alpha(); x++) {
				for (int c2 = 0; c2 < NC(); c2++) {

					List<Integer> currentSubstitutionSuccessors = new ArrayList<Integer>();
					List<Pair<Integer, Integer>> currentFissionSuccessors = new ArrayList<Pair<Integer, Integer>>();
					
					substitutionSuccessors[c1][x][c2] = currentSubstitutionSuccessors;
					fissionSuccessors[c1][x][c2] = currentFissionSuccessors;

					for (int y = 0; y < alpha(); y++) {
						if (substitutionCosts[c1][x][c2][y] > 0) {
							currentSubstitutionSuccessors.add(y);
						}


						for (int z = 0; z < alpha(); z++) {
							if (fissionCosts[c1][x][c2][y][z] > 0) {
								currentFissionSuccessors.add(new Pair<Integer, Integer>(y, z));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ids must be in range; an out-of-range id fails with an array index exception.
	 */
	public double deletionCost(int c1, int x, int c2) {
		return deletionCosts[c1][x][c2];
	}

	/**
	 * Don't use this unless you know what you are doing!
	 */
	public double deletionCost(char c1, char x, char c2) {
		// A call with char arguments binds to this exact overload instead of widening to the int
		// one. It throws so that raw character codes are never read as ids.
		throw new RuntimeException("Dangerous overloading: use deletionCostFromCharacters instead.");
	}

	public double deletionCostFromCharacters(char c1, char x, char c2) {
		// Translates characters into class and phone ids through the encoding, then uses the int
		// lookup.
		return deletionCost(enc.char2EqClassId(c1), enc.char2PhoneId(x), enc.char2EqClassId(c2));
	}

	public double substitutionCost(int c1, int x, int c2, int y) {
		return substitutionCosts[c1][x][c2][y];
	}

	/**
	 * Don't use this unless you know what you are doing!
	 */
	public double substitutionCost(char c1, char x, char c2, char y) {
		throw new RuntimeException("Dangerous overloading: use substitutionCostFromCharacters instead.");
	}

	public double substitutionCostFromCharacters(char c1, char x, char c2, char y) {
		// The context characters become class ids, while x and y become phone ids.
		return substitutionCost(enc.char2EqClassId(c1), enc.char2PhoneId(x), enc.char2EqClassId(c2), enc.char2PhoneId(y));
	}

	/**
	 * Returns the cost of the fission rule c_1 (x c_2 -> y z). Only fissions
	 * that keep x, either as y (insertion to the right) or as z (insertion to
	 * the left), can have a non-zero cost.
	 */
	public double fissionCost(int c1, int x, int c2, int y, int z) {
		if (!(x == y || x == z))
			return 0.0;
		// When x == y == z the fission sits in both tables with equal value, and the right table
		// is the one read.
		if (x == y) {
			// x is kept, z is inserted to its right
			return rightInsertionCosts[c1][x][c2][z];
		} else {
			// x is kept, y is inserted to its left
			return leftInsertionCosts[c1][x][c2][y];
		}
	}

	/**
	 * Don't use this unless you know what you are doing!
	 */
	public double fissionCost(char c1, char x, char c2, char y, char z) {
		throw new RuntimeException("Dangerous overloading: use fissionCostFromCharacters instead.");
	}

	public double fissionCostFromCharacters(char c1, char x, char c2, char y, char z) {
		return fissionCost(enc.char2EqClassId(c1), enc.char2PhoneId(x), enc.char2EqClassId(c2), enc.char2PhoneId(y), enc.char2PhoneId(z));
	}

	public List<Integer> substitutionSuccessors(int c1, int x, int c2) {
		// The stored list itself is returned, so changing it changes what toCounter sees.
		return substitutionSuccessors[c1][x][c2];
	}

	public List<Pair<Integer, Integer>> fissionSuccessors(int c1, int x, int c2) {
		return fissionSuccessors[c1][x][c2];
	}

	public static EditParam getSanityCheck(int i) {
		// Numbers 1 to 7 select a toy model, and any other number throws. Each result passes
		// through removeTransitionsToBoundary, which also normalizes. For example, in check 4
		// phone a has a -> a and a -> b at weight 1 each, which become 0.5 each.
		EditParam result = null;
		if (i == 1) {
			result = getSanityCheck1();
		} else if (i == 2) {
			result = getSanityCheck2();
		} else if (i == 3) {
			result = getSanityCheck3();
		} else if (i == 4) {
			result = getSanityCheck4();
		} else if (i == 5) {
			result = getSanityCheck5();
		} else if (i == 6) {
			result =  getSanityCheck6(1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0);
		} else if (i == 7) {
			result = getSanityCheck7(0.2, 0.3, 0.1, 0.15, 0.05, 0.1);
		} else {
			throw new RuntimeException();
		}
		return result.removeTransitionsToBoundary();
	}

	public static EditParam getSanityCheck5() {
		// a and b each get deletion, identity substitution and a fission producing "ab", at 1/3
		// each in every context. For a, the fission keeps a as y (b inserted to the right); for b,
		// it keeps b as z (a inserted to the left).
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		
		for (int c1 = 0; c1 < NC; c1++) {
			for (int c2 = 0; c2 < NC; c2++) {
				substitutionCosts[c1][a][c2][a] = 1.0 / 3.0;
				deletionCosts[c1][a][c2] = 1.0 / 3.0;
				fissionCosts[c1][a][c2] [a][b] = 1.0 / 3.0; // a -> ab
				
				substitutionCosts[c1][b][c2][b] = 1.0 / 3.0;				
				deletionCosts[c1][b][c2] = 1.0 / 3.0;		
				fissionCosts[c1][b][c2] [a][b] = 1.0 / 3.0; // b -> ab
			}
		}
		
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
		
	public static EditParam getSanityCheck1() {
		// Only a -> b and b -> c exist, with weight 1. Other non-boundary phones have no rules and
		// stay all zero after normalization.
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];

		for (int c1 = 0; c1 < NC; c1++) {
			for (int c2 = 0; c2 < NC; c2++) {
				int a = enc.char2PhoneId('a');
				int b = enc.char2PhoneId('b');
				int c = enc.char2PhoneId('c');
				substitutionCosts[c1][a][c2][b] = 1.0; // a -> b
				substitutionCosts[c1][b][c2][c] = 1.0; // b -> c
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	public EditParam removeTransitionsToBoundary() {
		// Deletions are copied unchanged. Substitutions into the boundary are zeroed unless x is
		// itself the boundary, and any fission with the boundary as y or z is zeroed. The rebuilt
		// fission array is read through fissionCost, so only fissions that keep x survive.
		// Normalizing then spreads the removed mass proportionally: weights 0.25 delete, 0.5 to
		// boundary and 0.25 to a become 0.5 and 0.5.
		int boundarySymbolId = this.enc.getBoundaryPhoneId();
		double[][][] deletionCosts = new double[this.NC()][this.alpha()][this.NC()];
		double[][][][] substitutionCosts = new double[this.NC()][this.alpha()][this.NC()][this.alpha()];
		double[][][][][] fissionCosts = new double[this.NC()][this.alpha()][this.NC()][this.alpha()][this.alpha()];

		for (int c1 = 0; c1 < this.NC(); c1++) {
			for (int x = 0; x < this.alpha(); x++) {
				for (int c2 = 0; c2 < this.NC(); c2++) {
					deletionCosts[c1][x][c2] = this.deletionCosts[c1][x][c2];
					for (int y = 0; y < this.alpha(); y++) {
						// don't allow fission or substitution into the boundary symbol
						substitutionCosts[c1][x][c2][y] = (y == boundarySymbolId && x != boundarySymbolId) ? 0.0 : this.substitutionCosts[c1][x][c2][y];
						for (int z = 0; z < this.alpha(); z++) {
							fissionCosts[c1][x][c2][y][z] = (y == boundarySymbolId || z == boundarySymbolId) ? 0.0 : this.fissionCost(c1, x, c2, y, z);
						}
					}
				}
			}
		}

		EditParam result = new EditParam(this.enc, deletionCosts, substitutionCosts, fissionCosts);
		// Returns a new instance; this one is left unchanged.
		return result.normalize();
	}

	public EditParam normalize() {
		double[][][] deletionCosts = new double[this.NC()][this.alpha()][this.NC()];
		double[][][][] substitutionCosts = new double[this.NC()][this.alpha()][this.NC()][this.alpha()];
		double[][][][][] fissionCosts = new double[this.NC()][this.alpha()][this.NC()][this.alpha()][this.alpha()];

		for (int c1 = 0; c1 < this.NC(); c1++) {
			for (int x = 0; x < this.alpha(); x++) {
				for (int c2 = 0; c2 < this.NC(); c2++) {
					// A boundary phone always maps to itself with weight 1, whatever weights it
					// had before.
					if (x == enc.getBoundaryPhoneId()) {
						substitutionCosts[c1][x][c2][x] = 1.0;
					} else {
						// The sum covers deletion, every substitution and every fission that keeps
						// x. Each rule is divided by it, so the environment sums to 1. For
						// example, weights 1, 1, 2 become 0.25, 0.25, 0.5. An environment with
						// no rules (sum 0) stays all zero, i.e. unspecified.
						double sum = 0.0;
						sum += this.deletionCosts[c1][x][c2];

						for (int y = 0; y < this.alpha(); y++) {
							sum += this.substitutionCosts[c1][x][c2][y];
							for (int z = 0; z < this.alpha(); z++) {
								sum += this.fissionCost(c1, x, c2, y, z);
							}
						}
						if (sum == 0.0) {
							continue;
						}

						deletionCosts[c1][x][c2] = this.deletionCosts[c1][x][c2] / sum;
						for (int y = 0; y < this.alpha(); y++) {
							substitutionCosts[c1][x][c2][y] = this.substitutionCosts[c1][x][c2][y] / sum;
							for (int z = 0; z < this.alpha(); z++) {
								fissionCosts[c1][x][c2][y][z] = this.fissionCost(c1, x, c2, y, z) / sum;
							}
						}
					}
				}
			}
		}

		// The result is a fresh instance; the constructor rebuilds the insertion tables and
		// successors from the normalized arrays.
		return new EditParam(this.enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	public static EditParam getSanityCheck2() {
		// Equal weights, so after normalization each a rule has probability 1/3.
		return getSanityCheck2(1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0);
	}
	
	/**
	 * Only phone a has rules in every context: a -> a, a -> epsilon and a -> aa with the given
	 * weights. They are not normalized here; getSanityCheck normalizes afterwards.
	 */
	public static EditParam getSanityCheck2(double del, double sub, double fis) {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		for (int c1 = 0; c1 < NC; c1++) {
			for (int c2 = 0; c2 < NC; c2++) {
				substitutionCosts[c1][a][c2][a] = sub;	// a -> a
				deletionCosts[c1][a][c2] = del;			// a -> epsilon
				fissionCosts[c1][a][c2][a][a] = fis;	// a -> aa
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	
	/**
	 * Sanity-Check #6. Here we just use three chars.
	 * 
	 * o only substitutions between a, b and c, with the given probabilities.
	 * o no fission, deletion, insertion
	 */
	public static EditParam getSanityCheck6(double a2a, double a2b, double b2a, double b2b, double c2a, double c2b) {
		// The weight of substituting into c is whatever the other two leave, so each row sums to
		// 1. With the defaults 1/3 and 1/3, the remainder is 1/3. isNormalized(true) accepts sums
		// within 0.001 and tolerates phones with no rules, such as the boundary.
		Encodings enc = Encodings.toyCtxFreeEncodings(3);
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
						
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c = enc.char2PhoneId('c');
		
		for (int c1 = 0; c1 < NC; c1++) {
			for (int c2 = 0; c2 < NC; c2++) {				
				substitutionCosts[c1][a][c2][a] = a2a;	
				substitutionCosts[c1][a][c2][b] = a2b;	
				substitutionCosts[c1][a][c2][c] = 1 - a2b - a2a;	
				
				substitutionCosts[c1][b][c2][a] = b2a;	
				substitutionCosts[c1][b][c2][b] = b2b;
				substitutionCosts[c1][b][c2][c] = 1 - b2a - b2b;
				
				substitutionCosts[c1][c][c2][a] = c2a;	
				substitutionCosts[c1][c][c2][b] = c2b;	
				substitutionCosts[c1][c][c2][c] = 1 - c2a - c2b;	
			}
		}
		EditParam result = new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
		if (!result.isNormalized(true))
			throw new RuntimeException();
		return result;
	}
	
	/**
	 * Sanity-Check #7. Let's use two chars.
	 */
	public static EditParam getSanityCheck7(double a2b, double b2a, double aIns, double bIns, double aDel, double bDel) {
		// The identity substitution takes the remaining mass. With getSanityCheck's values, a
		// keeps 1 - 0.2 - 0.1 - 0.15 - 0.05 = 0.5 and b keeps 1 - 0.3 - 0.1 - 0.15 - 0.1 = 0.35.
		Encodings enc = Encodings.toyCtxFreeEncodings(2);
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
						
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int ctxt = enc.getBoundaryEqClassId();
		// With one class, ctxt indexes every context, so these entries cover all environments.
		assert enc.getNumberOfEqClasses() == 1;

		substitutionCosts[ctxt][a][ctxt][b] = a2b; // a to b
		substitutionCosts[ctxt][b][ctxt][a] = b2a; // b to a
				
		fissionCosts[ctxt][a][ctxt][a][a] = aIns; // a -> aa
		// This is b -> ba: b is kept as y and a is inserted to its right, the same side as for a.
		fissionCosts[ctxt][b][ctxt][b][a] = aIns;
		fissionCosts[ctxt][a][ctxt][a][b] = bIns; // a -> ab
		fissionCosts[ctxt][b][ctxt][b][b] = bIns;
		
		deletionCosts[ctxt][a][ctxt] = aDel; // a -> epsilon
		deletionCosts[ctxt][b][ctxt] = bDel;
		
		substitutionCosts[ctxt][a][ctxt][a] = 1 - a2b - aIns - bIns - aDel; // a -> a
		substitutionCosts[ctxt][b][ctxt][b] = 1 - b2a - aIns - bIns - bDel; 
				
		EditParam result = new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
		
		if (!result.isNormalized(true))
			throw new RuntimeException("Not normalized:\n" + result.toString());
		
		return result;
	}

	/**
	 * Behaves like check 2 for a, and adds b with the same three rules except where the left class
	 * is the boundary's class.
	 */
	public static EditParam getSanityCheck3() {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		// The class of the boundary phone, compared against c1, so the rule covers word-initial
		// position.
		int boundary = enc.phoneId2EqClassId(enc.getBoundaryPhoneId());
		for (int c1 = 0; c1 < NC; c1++) {
			for (int c2 = 0; c2 < NC; c2++) {
				substitutionCosts[c1][a][c2][a] = 1.0 / 3.0;	// a -> a
				deletionCosts[c1][a][c2] = 1.0 / 3.0;			// a -> epsilon
				fissionCosts[c1][a][c2][a][a] = 1.0 / 3.0;	// a -> aa
				if (c1 == boundary) {
					// At the start of a word, b is always kept unchanged.
					substitutionCosts[c1][b][c2][b] = 1;
				} else {
					substitutionCosts[c1][b][c2][b] = 1.0 / 3.0;	// b -> b
					deletionCosts[c1][b][c2] = 1.0 / 3.0;			// b -> epsilon
					fissionCosts[c1][b][c2][b][b] = 1.0 / 3.0;	// b -> bb
				}
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	public static EditParam getSanityCheck4() {
		// Substitution-only model with unnormalized weights of 1. a and b each have two outcomes
		// and c has one.
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c = enc.char2PhoneId('c');
		for (int c1 = 0; c1 < NC; c1++) {
			for (int c2 = 0; c2 < NC; c2++) {
				substitutionCosts[c1][a][c2][a] = 1;	// a -> a
				substitutionCosts[c1][b][c2][b] = 1;	// b -> b
				substitutionCosts[c1][c][c2][c] = 1;	// c -> c
				substitutionCosts[c1][a][c2][b] = 1;	// a -> b
				substitutionCosts[c1][b][c2][c] = 1;	// b -> c
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	/**
	 * A shared, unseeded generator, so generate and the rejection test give different output from
	 * run to run.
	 */
	private static Random rand = new Random();

	/**
	 * Each input character takes its context from its input neighbours, using the boundary class
	 * at either end, so edits do not see earlier output. One draw r in [0, 1) walks cumulative
	 * weights in a fixed order: deletion, then substitutions by y, then fissions by y and then z.
	 * The first rule whose running sum exceeds r is applied. For example, with deletion 0.2 and a
	 * -> a 0.5, r = 0.6 misses 0.2, then hits 0.7 and outputs a.
	 */
	public static String generate(String input, EditParam edits) {
		Encodings enc = edits.enc;
		StringBuilder result = new StringBuilder();

		int boundary = enc.getBoundaryPhoneId();
		int alpha = enc.getNumberOfPhonemes();
		for (int i = 0; i < input.length(); i++) {
			char current = input.charAt(i);
			int x = enc.char2PhoneId(current);
			int c1 = -1;
			if (i - 1 >= 0) {
				char previous = input.charAt(i - 1);
				c1 = enc.phoneId2EqClassId(enc.char2PhoneId(previous));
			} else {
				c1 = enc.phoneId2EqClassId(boundary);
			}

			int c2 = -1;
			if (i + 1 < input.length()) {
				char next = input.charAt(i + 1);
				c2 = enc.phoneId2EqClassId(enc.char2PhoneId(next));
			} else {
				c2 = enc.phoneId2EqClassId(boundary);
			}

			double sum = 0.0;
			double random = rand.nextDouble();
			sum += edits.deletionCost(c1, x, c2);

			// Deletion appends nothing; control moves on to the next input character.
			if (random < sum) {
				// the character is deleted:
				// (do nothing).
			} else {
				boolean done = false;
				for (int y = 0; y < alpha; y++) {
					sum += edits.substitutionCost(c1, x, c2, y);
					if (random < sum) {
						result.append(enc.phoneId2Char(y));
						done = true;
						break;
					}
				}
				if (!done) {
					for (int y = 0; y < alpha; y++) {
						for (int z = 0; z < alpha; z++) {							
							sum += edits.fissionCost(c1, x, c2, y, z);
							if (random < sum) {
								result.append(enc.phoneId2Char(y));
								result.append(enc.phoneId2Char(z));
								done = true;
								break;
							}
						}
						if (done) {
							break;
						}
					}
				}
				// Reached when the weights in this context sum to at most r, for example when the
				// context has no rules at all.
				if (!done) {
					throw new RuntimeException("The \"probabilitis\" did not sum up to 1!");
				}
			}
		}

		return result.toString();
	}

	/**
	 * Draws a middle string from top under param1, pushes it through param2, and keeps it only if
	 * the result equals bottom. Accepted middles therefore follow the distribution of middle given
	 * that bottom was produced.
	 */
	public static class RejectionSampler implements Sampler<String> {
		private final String top;
		private final String bottom;
		private final EditParam param1;
		private final EditParam param2;
		/**
		 * Upper bound on attempts per sample before giving up.
		 */
		private static final int trials = 10000;

		public RejectionSampler(EditParam p1, EditParam p2, String top, String bottom) {
			this.top = top;
			this.bottom = bottom;
			this.param1 = p1;
			this.param2 = p2;
		}

		@Override
		public double previousSampleWeigth() {
			// Each accepted sample already comes from the conditional distribution, so it needs no
			// importance weight.
			return 1.0;
		}

		@Override
		public String sample() {
			for (int i = 0; i < trials; i++) {
				String middle = EditParam.generate(top, param1);
				String t = EditParam.generate(middle, param2);
				if (t.equals(bottom)) {
					return middle;
				}
			}
			throw new RuntimeException("Seems to be conditioning on an event of pr 0!");
		}
	}

	/**
	 * Builds one Indicator for each string made of i a's followed by j b's, with i and j from 0 to
	 * 2. It integrates them with the sampler and prints a 3 by 3 table with rows i and columns j.
	 * Index j + 3 * i matches the order in which the indicators were added.
	 */
	public static void testRejectionSampling(EditParam param, String top, String bottom) {
		RejectionSampler sampler = new RejectionSampler(param, param, top, bottom);

		MCIntegrator<String> integrator = new MCIntegrator<String>(sampler);
		integrator.setIterations(100000);
		List<Indicator<String>> fcts = new ArrayList<Indicator<String>>();

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				fcts.add(new Indicator<String>(repeat("a", i) + repeat("b", j)));
			}
		}
		List<Double> result = integrator.integrate(fcts);
		System.out.println("\t0\t1\t2");
		for (int i = 0; i < 3; i++) {
			System.out.print(i + "\t");
			for (int j = 0; j < 3; j++) {
				System.out.print(result.get(j + 3 * i) + "\t");
			}
			System.out.print("\n");
		}
	}

	/**
	 * Returns the empty string when n is zero or negative.
	 */
	public static String repeat(String x, int n) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < n; i++) {
			result.append(x);
		}
		return result.toString();
	}

	public static void main(String[] args) throws IOException {
		Encodings enc = Encodings.toyEncodings();
		// Checks that the boundary character maps to the encoding's boundary phone id before
		// sampling.
		int boundary = enc.char2PhoneId(Encodings.BOUNDARY);
		if (boundary != enc.getBoundaryPhoneId()) {
			throw new RuntimeException("!");
		}

		// Taken directly, not through getSanityCheck; its a and b rules already sum to 1 in every
		// context, and generate only visits a and b here.
		EditParam p = EditParam.getSanityCheck3();
		
		EditParam.testRejectionSampling(p, "ab", "b");
	}

	/**
	 * Lists one entry per positive deletion and one per successor-list entry. Weights are read
	 * through the accessors, so fission values come from the insertion tables.
	 */
	public Counter<Edit> toCounter() {
		Counter<Edit> result = new Counter<Edit>();
		for (int c1 = 0; c1 < this.NC(); c1++) {
			for (int x = 0; x < this.alpha(); x++) {
				for (int c2 = 0; c2 < this.NC(); c2++) {
					if (this.deletionCost(c1, x, c2) > 0) {
						result.incrementCount(new Edit(enc, c1, x, c2), this.deletionCost(c1, x, c2));
					}
					for (Integer y : this.substitutionSuccessors(c1, x, c2)) {
						result.incrementCount(new Edit(enc, c1, x, c2, y), this.substitutionCost(c1, x, c2, y));
					}
					for (Pair<Integer, Integer> yz : this.fissionSuccessors(c1, x, c2)) {
						result.incrementCount(new Edit(enc, c1, x, c2, yz.getFirst(), yz.getSecond()), this.fissionCost(c1, x, c2, yz.getFirst(), yz.getSecond()));
					}
				}
			}
		}
		return result;
	}
	

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int c1 = 0; c1 < NC(); c1++) {
			for (int x = 0; x < alpha(); x++) {
				for (int c2 = 0; c2 < NC(); c2++) {
					String env = enc.getEqClassDescription(c1) + " " + enc.phoneId2Char(x) + " " + enc.getEqClassDescription(c2);
					builder.append("In the env. " + env + "\n");
					if (deletionCosts[c1][x][c2] > 0) {
						builder.append("\t" + new Edit(enc, c1, x, c2).toString() + " : " + deletionCosts[c1][x][c2] + "\n");
					}
					for (int y = 0; y < alpha(); y++) {
						if (substitutionCosts[c1][x][c2][y] > 0) {
							builder.append("\t" + new Edit(enc, c1, x, c2, y).toString() + " : " + substitutionCosts[c1][x][c2][y] + "\n");
						}
						for (int z = 0; z < alpha(); z++) {
							if (fissionCost(c1, x, c2, y, z) > 0) {
								builder.append("\t" + new Edit(enc, c1, x, c2, y, z).toString() + " : " + fissionCost(c1, x, c2, y, z) + "\n");
							}
						}
					}
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Any edit that is neither a substitution nor a fission is read as a deletion.
	 */
	public double cost(Edit edit) {
		if (edit.isSubstitution()) {
			return this.substitutionCost(edit.c1, edit.x, edit.c2, edit.y);
		} else if (edit.isFission()) {
			return this.fissionCost(edit.c1, edit.x, edit.c2, edit.y, edit.z);
		} else {
			return this.deletionCost(edit.c1, edit.x, edit.c2);
		}
	}

	/**
	 * Reads parameters from a file. Lines that start with "#" and lines made
	 * of spaces only are skipped; every other line must hold an edit followed
	 * by a ':' or a tab and its weight.
	 */
	public static EditParam parseEditParam(Encodings enc, String file) throws NumberFormatException, IOException {
		Counter<Edit> edits = new Counter<Edit>();
		for ( String line : IO.i(file)) {
			// A line not starting with "#" is first tried as an edit. The weight may contain only
			// digits and dots, so signs and exponents are rejected. Comment and all-space lines are
			// skipped, and any other line throws.
			if (!line.startsWith("#") && line.matches("^\\s*.*\\s*[:\\t]\\s*[.0-9]+\\s*$")) {			
				// Both regexes are run on the same line: the first captures the text before the
				// separator, the second the numeric weight.
				String editString = StringUtils.selectRegex("^\\t*\\s*(.*)\\s*[:\\t]\\s*[.0-9]+\\s*$", line).get(0);
				Edit edit = Edit.parseEdit(enc, editString);
				String weightString = StringUtils.selectRegex("^\\t*\\s*.*\\s*[:\\t]\\s*([.0-9]+)\\s*$", line).get(0);
				double weigth = Double.parseDouble(weightString);										
				edits.setCount(edit, weigth);
			} else if (line.matches("^[#].*$")||line.matches("^[ ]*$")) {
				continue;
			} else {
				throw new RuntimeException();
			}
		}
		return createEditParams(enc, edits);
	}

	/**
	 * Set up the edit-rules in terms of a weighted collection of edits.
	 * 
	 * @param edits is a collection of weighted edits
	 * @return new EditParam object with normalized weights
	 */
	private static EditParam createEditParams(Encodings enc, Counter<Edit> edits) {
		int alpha = enc.getNumberOfPhonemes();
		int NC = enc.getNumberOfEqClasses();
		double[][][] deletionCosts = new double[NC][alpha][NC];
		double[][][][] substitutionCosts = new double[NC][alpha][NC][alpha];
		double[][][][][] fissionCosts = new double[NC][alpha][NC][alpha][alpha];
		for (Edit edit : edits) {
			if (!edit.getEncodings().equals(enc)) {
				throw new RuntimeException();
			}
			double weigth = edits.getCount(edit);
			if (weigth < 0) {
				throw new RuntimeException();
			}
			if (edit.isDeletion()) {
				deletionCosts[edit.c1][edit.x][edit.c2] = weigth;
			} else if (edit.isSubstitution()) {
				substitutionCosts[edit.c1][edit.x][edit.c2][edit.y] = weigth;
			} else if (edit.isFission()) {
				fissionCosts[edit.c1][edit.x][edit.c2][edit.y][edit.z] = weigth;
			} else {
				throw new RuntimeException();
			}
		}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts).normalize();		
	}

	/**
	 * In each context, weights below the threshold become 0, and the mass they held is spread
	 * equally over the rules at or above it. For example, with threshold 0.1, weights 0.05, 0.45
	 * and 0.5 become 0, 0.475 and 0.525. This relies on the input being normalized, since
	 * leftovers starts at 1.
	 */
	public static EditParam pruneLowProb(EditParam params, double threshold) {
		assert params.isNormalized();
		int A = params.enc.getNumberOfPhonemes();
		int NC = params.enc.getNumberOfEqClasses();
		double[][][] deletionCosts = new double[NC][A][NC];
		double[][][][] substitutionCosts = new double[NC][A][NC][A];
		double[][][][][] fissionCosts = new double[NC][A][NC][A][A];
		
		for (int c1 = 0; c1 < NC; ++c1) {
			for (int x = 0; x < A; ++x) {
				for (int c2 = 0; c2 < NC; ++c2) {
					// A fresh accumulator per context, so pruned mass never moves between
					// contexts.
					PruneInfo info = new PruneInfo(threshold);
					deletionCosts[c1][x][c2] = prune(params.deletionCost(c1, x, c2), info);
					for (int y = 0; y < A; ++y) {
						substitutionCosts[c1][x][c2][y] = prune(params.substitutionCost(c1, x, c2, y), info);
						for (int z = 0; z < A; ++z) {
							fissionCosts[c1][x][c2][y][z] = prune(params.fissionCost(c1, x, c2, y, z), info);
						}
					}
					// spread the pruned mass evenly over the remaining rules
					double increment = info.leftovers / info.numberOfActiveRules;
					deletionCosts[c1][x][c2] = reWeigth(deletionCosts[c1][x][c2], increment);
					for (int y = 0; y < A; ++y) {
						substitutionCosts[c1][x][c2][y] = reWeigth(substitutionCosts[c1][x][c2][y], increment);
						for (int z = 0; z < A; ++z) {
							fissionCosts[c1][x][c2][y][z] = reWeigth(fissionCosts[c1][x][c2][y][z], increment);
						}
					}
				}
			}
		}
		
		// Not normalized again; each context's sum is restored by the redistribution above.
		return new EditParam(params.enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	
	/**
	 * Tracks, for one context, the mass not yet kept (starting from 1) and how many rules were
	 * kept.
	 */
	private static class PruneInfo {
		private double threshold;
		private double leftovers = 1;
		private int numberOfActiveRules = 0;
		private PruneInfo(double threshold) {
			this.threshold = threshold;
		}
	}
	
	/**
	 * Values at or above the threshold are kept, subtracted from leftovers and counted.
	 */
	private static double prune(double value, PruneInfo info) {
		if (value < info.threshold) {
			return 0;
		} else {
			info.leftovers -= value;
			++info.numberOfActiveRules;
			return value;
		}
	}
	
	/**
	 * Zero stays zero, so pruned or absent rules receive none of the redistributed mass.
	 */
	private static double reWeigth(double value, double increment) {
		if (value == 0) {
			return 0;
		} else {
			return value + increment;
		}
	}
	
	/**
	 * Each context's total over deletion, substitutions and kept-x fissions must lie in [0.999,
	 * 1.001]. With allowUnspecified, a total of exactly 0 also passes.
	 */
	public boolean isNormalized(boolean allowUnspecified) {
		for (int c1 = 0; c1 < this.NC(); ++c1) {
			for (int x = 0; x < this.alpha(); ++x) {
				for (int c2 = 0; c2 < this.NC(); ++c2) {
					double sum = 0.0;
					sum += this.deletionCosts[c1][x][c2];
					for (int y = 0; y < this.alpha(); ++y) {
						sum += this.substitutionCosts[c1][x][c2][y];
						for (int z = 0; z < this.alpha(); ++z) {
							sum += this.fissionCost(c1, x, c2, y, z);
						}
					}
					if (sum > 1.001 || sum < 0.999) {
						if (allowUnspecified && sum == 0.0) {
							continue;
						}
						return false;
					}
				}
			}
		}
		return true;		
	}
	
	public boolean isNormalized() {
		// Strict form: a context with no rules counts as not normalized.
		return isNormalized(false);
	}
	
}
