/*
 * Represents weighted automata as one square matrix per symbol, with state 0 as the start and the
 * last state as the end, and combines them into product and marginal automata. Epsilon moves are
 * folded into the symbol matrices at construction. closure() sums the symbol matrices and takes
 * their star. norm() and the sampler read this lazily cached matrix. LevPot builds a 3-state
 * transducer block for each pair of symbols, where the extra index alephSize stands for "no
 * symbol", and marginalize() composes those blocks with a leaf automaton.
 */
package automata;

import Jama.Matrix;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.lang.ArrayUtils;
import nuts.math.MtxUtils;
import nuts.tui.Table;
import nuts.util.CoordinatesPacker;
import nuts.util.MathUtils;

public final class Automaton {
	/**
	 * Each matrix is indexed [from][to] and has size rows and columns; index 0 of the alphabet is
	 * the boundary symbol that leads into the end state.
	 */
	private final Matrix[] transitions;
	private Matrix _closure = null;
	public final int size;
	public final int alphSize;
	private final int endState;

	public Automaton(Matrix[] transitions, Matrix epsilonTransition) {
		this.size = transitions[0].getColumnDimension();
		this.alphSize = transitions.length;
		// Left-multiplying by star(epsilon) lets any run of epsilon moves come before each real
		// symbol, so no epsilon matrix needs to be stored. The caller's array is overwritten in
		// place.
		this.transitions = removeEpsilons(transitions,epsilonTransition);
		this.cp = new CoordinatesPacker.MSCoordinatePacker(new int[] {alphSize,size});
		endState = size-1;
	}

	private Matrix[] removeEpsilons(Matrix[] transitions, Matrix epsilonTransition) {
		if(epsilonTransition==null)
			return transitions;
		Matrix star = MtxUtils.star(epsilonTransition);
		for(int i=0;i<alphSize;i++)
			transitions[i] = star.times(transitions[i]);
		return transitions;				
	}

	public static Automaton pointwiseMultiply(Automaton a1, Automaton a2) {
		if(a1.alphSize!= a2.alphSize)
			throw new RuntimeException();
		Matrix[] transitions = new Matrix[a1.alphSize];
		for(int i=0;i<transitions.length;i++) {
			// The Kronecker product pairs state i of a1 with state j of a2, so both start states
			// map to product index 0 and both end states map to the last index. This keeps the
			// start-0 and end-last convention valid for the result.
			transitions[i] = MtxUtils.kronecker(a1.transitions[i],a2.transitions[i]);
		}
		return new Automaton(transitions,null);		
	}

	public Matrix closure() {
		if(_closure!=null)
			return _closure;
		Matrix sum = MtxUtils.zeroes(size);
		for(Matrix m : transitions)
			sum.plusEquals(m);
		return _closure = MtxUtils.star(sum);		
	}

	public double norm() {
		// Reads the start-to-end entry of the closure, which is the combined weight of all
		// accepted strings.
		return closure().get(0,endState);
	}

	/**
	 * The transducer is (alphSize+1)x(alphSize+1), where index alphSize means epsilon. For each
	 * output index i, the blocks are summed over the leaf symbol j. An epsilon leaf uses the
	 * identity, so the leaf state does not move. Row alphSize becomes the epsilon matrix, which
	 * the constructor then folds into the others.
	 */
	public static Automaton marginalize(Automaton leafFactor, Matrix[][] transducer) {
		Matrix[] transitions = new Matrix[leafFactor.alphSize];
		Matrix epsilon = null;
		for(int i=0;i<leafFactor.alphSize+1;i++) {
			Matrix sum = MtxUtils.zeroes(leafFactor.size*transducer[0][0].getRowDimension());
			for(int j=0;j<leafFactor.alphSize+1;j++) {
				sum.plusEquals(MtxUtils.kronecker(transducer[i][j],  
						j==leafFactor.alphSize? MtxUtils.id(leafFactor.size) :  leafFactor.transitions[j]));
			}
			if(i<leafFactor.alphSize)
				transitions[i] = sum;
			else
				epsilon = sum;			
		}
		return new Automaton(transitions,epsilon);
	}

	private double[][] _samplingMtx = null;
	private final CoordinatesPacker.MSCoordinatePacker cp;

	private double[][] samplingMtx() {
		if(_samplingMtx!=null)
			return _samplingMtx;
		_samplingMtx = new double[size][alphSize*size];
		Matrix closure = this.closure();
		for(int ini=0;ini<size;ini++) {
			for(int l=0;l<alphSize;l++) {
				for(int nxt=0;nxt<size;nxt++) {
					// The weight of taking symbol l to nxt is multiplied by the weight of
					// finishing from nxt. After the row is normalised, a step is chosen in
					// proportion to its share of the paths that still reach the end.
					_samplingMtx[ini][cp.coord2int(l,nxt)] = transitions[l].get(ini,nxt)*closure.get(nxt,endState);
				}
			}
			NumUtils.normalize(_samplingMtx[ini]);
		}
		return _samplingMtx;
	}

	public List<Integer> sample(Random rand) {
		List<Integer> result = new ArrayList<Integer>();
		int currentState = 0;
		double[][] mtx = samplingMtx();
		while(true) {
			int idx = SampleUtils.sampleMultinomial(rand,mtx[currentState]);
			int[] coord = cp.int2coord(idx);
			int currentSymbol = coord[0];
			currentState = coord[1];
			// The step into the end state is consumed but its symbol is not appended, so the
			// boundary symbol never shows up in a sample.
			if(currentState==endState)
				return result;
			result.add(currentSymbol);
		}
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		for(int i=0;i<alphSize; i++) {
			result.append(Table.toString(transitions[i])+"\n");
		}
		return result.toString();
	}

    /** Automaton accepting a sequence of symbols and nothing else */
	public static Automaton sequenceIndicator(int alphSize, int[] symbols) {
		Matrix[] transitions = new Matrix[alphSize];
		// Uses one state per symbol plus a start and an end. For example, symbols {1,2} give 4
		// states with T1(0,1), T2(1,2) and T0(2,3).
		int size = symbols.length+2;
		for(int i=0;i<transitions.length;i++)
			transitions[i] = MtxUtils.zeroes(size);

		for(int i=0;i<symbols.length;i++) {
			if(symbols[i]==0)
				throw new RuntimeException("Symbol 0 reserved for string boundaries");
			transitions[symbols[i]].set(i,i+1,1);
		}
		transitions[0].set(symbols.length,symbols.length+1, 1);

		return new Automaton(transitions,null);
	}

	public static Automaton geometricUnigram(double[] prs) {
		if(!MathUtils.isProb(prs))
			throw new RuntimeException();
		int alphSize = prs.length;
		Matrix[] transitions = new Matrix[alphSize];
		for(int i=0;i<transitions.length;i++) {
			transitions[i] = MtxUtils.zeroes(2);
			// Non-boundary symbols loop on state 0 and symbol 0 moves to the end state 1. With the
			// uniform 0.2 weights, the loop weight is 0.8.
			transitions[i].set(0,i==0?1:0,prs[i]); //DeathSymbol-Symbol transition
		}
		return new Automaton(transitions,null);
	}

	public static class LevPot {
		private final double stopInsert;
		private final double[] insert;
		private final double[] delete;
		private final double[][] sub;
		public final int alephSize;

		public LevPot(double[] insert, double[] delete, double[][] sub) {
			this.alephSize = insert.length;
			this.insert = insert;
			this.delete = delete;
			this.sub = sub;
			// Whatever insertion mass is left over becomes the weight of stopping insertion, so
			// insert must sum to less than one.
			this.stopInsert = 1.0- ArrayUtils.sum(insert);
			if(stopInsert<=0.0)
				throw new RuntimeException();
			for(double d : delete)
				if(!MathUtils.isProb(d))
					throw new RuntimeException();
			for(int i=0;i<sub.length;i++) {
				MathUtils.checkIsProb(sub[i]);
				// Row 0 has to map the boundary symbol only to itself, and the boundary symbol can
				// never be inserted or deleted.
				if(i==0 && sub[0][0]!=1) throw new RuntimeException();
				if(i>0 && sub[i][0]!=0) throw new RuntimeException();
				if(i==0 && insert[i]>0) throw new RuntimeException();
				if(i==0 && delete[i]>0) throw new RuntimeException();
			}
		}

		private Matrix[][] _transitions = null;
		public Matrix[][] transitions() {
			if(_transitions!=null)
				return _transitions;
			final int N = alephSize+1;
			_transitions = new Matrix[N][N];
			for(int i=0;i<N;i++) {
				for(int j=0;j<N;j++) {
					// Uses states 0 (inserting), 1 (insertion stopped) and 2 (boundary consumed).
					// Insertions loop on 0 and stopInsert moves 0 to 1. Deletions loop on 1. A
					// substitution returns from 1 to 0, and the boundary pair moves from 1 to 2.
					Matrix m = MtxUtils.zeroes(3);
					if(i<alephSize && j<alephSize) {
						if(i==0 && j==0)
							m.set(1,2,1);
						else
							m.set(1,0,sub[i][j]*(1.0-delete[i]));
					} else if(i<alephSize && j==alephSize) {
						m.set(1,1,delete[i]);
					} else if(i==alephSize && j<alephSize) {
						m.set(0,0,insert[j]);
					} else {
						m.set(0,1,stopInsert);
					}
					_transitions[i][j] = m;
				}
			}
			return _transitions;
		}
	}

	public static LevPot uniformLevPot(int alephSize) {
		// For alephSize 5, pr is 0.25, so each insert weight is 0.125. The inserts sum to 0.5,
		// which leaves stopInsert at 0.5.
		double pr = 1.0/(alephSize-1);
		double[] insert = new double[alephSize];
		double[] delete = new double[alephSize];
		double[][] sub = new double[alephSize][alephSize];

		for(int i=1;i<alephSize;i++) {
			insert[i] = 0.5*pr;
			delete[i] = 0.5;
			for(int j=1; j<alephSize;j++)
				sub[i][j] = pr;
		}

		sub[0][0] = 1.0;
		return new LevPot(insert,delete,sub);
	}

	public static LevPot idLevPot(int alephSize) {
		// All inserts are zero, so stopInsert is 1. With deletes at zero and an identity sub, each
		// symbol passes through unchanged.
		double[] insert = new double[alephSize];
		double[] delete = new double[alephSize];
		double[][] sub = new double[alephSize][alephSize];

		for(int i=0;i<alephSize;i++) 
			sub[i][i] = 1.0;		

		return new LevPot(insert,delete,sub);
	}

	public static void main(String[] args) {
		Random rand = new Random(1);

		int[] s1 = new int[] {1,2,1,2,4,3};
		int[] s2 = new int[] {1,2,2};
		double[] uni = new double[] {0.2,0.2,0.2,0.2,0.2};
		int alephSize = 5;
		Automaton obs1 = Automaton.sequenceIndicator(alephSize, s1);
		Automaton obs2 = Automaton.sequenceIndicator(alephSize, s2);
		LevPot levPot = uniformLevPot(alephSize);

		Matrix[][] directArrow = levPot.transitions();
		Automaton marg = Automaton.marginalize(obs1, directArrow);
		Automaton marg2 = Automaton.marginalize(obs2, directArrow);
		Automaton geoUni = Automaton.geometricUnigram(uni);
		System.out.println("norm of geo:" + geoUni.norm());

		Automaton post = Automaton.pointwiseMultiply(marg2, Automaton.pointwiseMultiply(geoUni, marg));
		System.out.println("norm of marginal:" + post.norm());

		for(int i=0;i<10;i++) {
			System.out.println("Sample:" + post.sample(rand));
		}

		//Doing the inverse should give you the original
		int N = directArrow.length;
		// Swapping the two indices runs the transducer in the opposite direction.
		Matrix[][] inverseArrow = new Matrix[N][N];
		for(int i=0;i<N;i++)
			for(int j=0;j<N;j++)
				inverseArrow[i][j] = directArrow[j][i];
		Automaton post2 = Automaton.marginalize(geoUni, inverseArrow);
		post2 = Automaton.marginalize(post2, inverseArrow);

		System.out.println(post2);
		System.out.println("Should be close to one:" + post2.norm());

	}

	public static void testPtwise() {
		int[] s1 = new int[] {1,2,3};
		int[] s2 = new int[] {1,2,3};
		Automaton a1 = Automaton.sequenceIndicator(5, s1);
		Automaton a2 = Automaton.sequenceIndicator(5, s2);
		System.out.println("norm=" + + pointwiseMultiply(a1,a2).norm());

	}

}
