/*
 * Runs a fixed-point scheme in which each factor keeps a perturbation vector over the shared
 * natural parameters. iterate gives every factor the base parameters plus the other factors'
 * perturbations, or all of them in mean-field mode, takes the factor's gradient as moments and
 * stores their logit, minus the input outside mean-field mode, as the new perturbation. moments
 * applies the logistic function to parameters plus all perturbations and caches the result until
 * the next iterate, and logPartitionEstimate combines it with per-factor entropies. main
 * benchmarks both modes against exact bipartite matching posteriors and a sampler, gathering
 * summary statistics under tab-joined keys.
 */
package facto;

import fig.basic.NumUtils;

import java.util.Arrays;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import nuts.math.MtxUtils;
import nuts.util.CoordinatesPacker;
import nuts.util.MathUtils;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public final class MFBP {
	/**
	 * Factors of the base measure
	 * 
	 * Index i goes to the factor index
	 */	
	public final Factor[] factors;
	public final int I; //the length of factors
	
	/**
	 * Model/base measure
	 * 
	 * Index j goes across the natural parameter space
	 */
	private final double[] naturalParameters;
	public final int J; //the length of naturalParameters
		
	/**
	 * Each element is a perturbation (i selects the factor f_i)
	 */
	private double[][] zetas;
	
	public final boolean useMF;
	
	/**
	 * If isParamVectorInLogSpace is false, the parameters are converted to log space
	 */
	public MFBP (double[] param, Factor[] baseMeasureFacto, boolean isParamVectorInLogSpace, boolean useMF) {
		this.useMF=useMF;
		this.naturalParameters = new double[param.length];
		for (int i=0; i<naturalParameters.length; i++) {
			naturalParameters[i]=isParamVectorInLogSpace? param[i]: Math.log(param[i]);
		}
		this.factors = baseMeasureFacto;
		this.I = factors.length;
		this.J = naturalParameters.length;
		this.zetas=new double[I][J];
	}
	
	public void iterate() {
		// Clearing the cache makes the next moments call see the updated perturbations.
		_moments=null;
		double[][] xis=new double[I][J]; 
		// Every input is built from the previous zetas before any zeta changes, so all factors
		// update together; merging the two loops would let later factors see perturbations already
		// updated in this pass.
		for (int i=0; i<I; i++) {
			//natural parameters plus the perturbations of the other factors (of all factors when useMF)
			MtxUtils.plusEqual(xis[i], naturalParameters, 1);
			for (int k=0; k<I; k++) {
				if (useMF || i!=k) {
					MtxUtils.plusEqual(xis[i], zetas[k], 1);
					
				}
			}
		}
		for (int i=0; i<I; i++) {
			double[] curGradient=factors[i].gradient(xis[i]);
			for (int j=0; j<J; j++) {
				// An infinite input is copied through instead of going through the logit; outside
				// mean-field mode a moment of 1 would give infinity minus infinity, which is NaN.
				if (Double.isInfinite(xis[i][j])) {
					zetas[i][j]=xis[i][j];
				}
				else {
					double d = curGradient[j];
					// A moment just outside [0,1] from rounding must be close to the bound; it is
					// then clamped so the logit stays defined, with 0 and 1 giving minus and plus
					// infinity.
					if (d>1) {
						MathUtils.checkClose(d, 1);
						d=1;
					}
					if (d<0) {
						MathUtils.checkClose(d, 0);
						d=0;
					}
					// Example: a moment of 0.5 gives zeta 0 in mean-field mode; outside it, with
					// input 2, zeta is 0 - 2 = -2.
					zetas[i][j]=MathUtils.logit(d)-(useMF?0:xis[i][j]); //update zeta
				}
				if (Double.isNaN(zetas[i][j])) {throw new RuntimeException();}
			}
		}
	}

	
	private double[] _moments=null;
	/**
	 * The cached array itself is returned, so a caller that writes into it alters what later calls
	 * see.
	 */
	public double[] moments() {
		if (_moments !=null) { return _moments; }
		_moments=MathUtils.logistic(paramPlusAllZetas());
		return _moments;
	}
	//The natural parameters plus the perturbations of all factors
	public double[] paramPlusAllZetas() { //log-space of probability measure
		double[] result = new double[J];
		MtxUtils.plusEqual(result,naturalParameters,1);
		for (int i=0; i<I; i++) {
			MtxUtils.plusEqual(result,zetas[i],1);
		}
		return result;
	}
	
	static SortedMap<String,SummaryStatistics> stats = new TreeMap<String,SummaryStatistics>();
	/**
	 * The key is each label followed by a tab, and the statistic is created on first use. The
	 * sorted map makes the final printout group keys alphabetically.
	 */
	static SummaryStatistics getStat(String... strings) {
		String name="";
		for (String s : strings) name+=s+'\t';
		SummaryStatistics result = stats.get(name);
		if (result==null) {
			result = new SummaryStatistics();
			stats.put(name,result);
		}
		return result;
		
	}
	
	
	/**Only valid for useMF=true*/
	public double logPartitionEstimate() {
		if (!useMF) {
			throw new RuntimeException();
		}
		double sum=0;
		//this one just requires moments
		for (int j=0; j<naturalParameters.length; j++) {
			sum+=naturalParameters[j]*moments()[j];
			sum+=MathUtils.entropy(moments()[j]);
		}
		
		//this one is much harder to compute
		double[] paramPlusAllZetas=paramPlusAllZetas();
		for (int i=0; i<factors.length; i++) {
			sum+=factors[i].entropy(paramPlusAllZetas);
		}
		
		return sum;
	}
	
	
	public static void main(String[] args) {
		Random rand = new Random(1);

		int bpIters = 3;
		
		for (double temp=1; temp>=0.5; temp-=.1) {
			for (int N=5; N<6; N++) {
				for (int replication=0; replication<100; replication++) {
					
					double[][] pots = BipartiteMatching.randomBinaryPotentials(rand,N,temp);
					
					BipartiteMatching matching = new BipartiteMatching(pots);
					{
						// The sampler runs with 1, 2, 4, 8 and 16 as its third argument, and each
						// is scored before and after row normalisation.
						for (int i=1; i<=16; i*=2) {
							long time = System.currentTimeMillis();
							double[][] rasmPost = Rasmussen.moments(pots, rand, i);
							time = System.currentTimeMillis()-time;
							getStat("N="+N,"temp="+temp,"rasmussen-"+i+"-time") .addValue(time);
							getStat("N="+N,"temp="+temp,"rasmussen-"+i) .addValue(rms(rasmPost,matching.posteriors));
							for (double[] d : rasmPost) {
								NumUtils.normalize(d);
							}
							getStat("N="+N,"temp="+temp,"rasmussen-norm-"+i) .addValue(rms(rasmPost,matching.posteriors));
						}
					}
					
					CoordinatesPacker cp =  new CoordinatesPacker(N);
					pots = BipartiteMatching.addEpsilon(0.0001, pots);
					// One natural parameter per cell of the N by N table, placed in the flat
					// vector by the coordinates packer.
					double[] naturalParams = new double[N*N];				
					for (int i=0; i<naturalParams.length; i++) {
						int[] coord=cp.int2coord(i);
						naturalParams[i]=Math.log(pots[coord[0]][coord[1]]);
					}
									
					Factor[] facto = new Factor[2];
					facto[0]=BipartiteMatching.getFunctionFactor(false, cp, N);
					facto[1]=BipartiteMatching.getFunctionFactor(true, cp, N);

					for (Boolean b : Arrays.asList(true,false)) {
						boolean useMF = b;


						MFBP bp = new MFBP(naturalParams,facto,true,useMF);

						//Time the thing
						long totalTime = 0;
						// Error is recorded before each iterate, so iteration 0 scores the
						// all-zero start; the time recorded is cumulative over iterations.
						for (int iter=0; iter<bpIters; iter++) {
							// unpack copies into new arrays, so the row normalisation below leaves
							// bp's cached moments as they are.
							double[][] unpacked = unpack(bp.moments(),cp);
							getStat("useMF="+useMF,"N="+N,"temp="+temp,"vmf-iter="+iter) .addValue(rms(unpacked,matching.posteriors));
							for (double[] d : unpacked) {
								NumUtils.normalize(d);
							}
							getStat("useMF="+useMF,"N="+N,"temp="+temp,"vmf-renorm-iter="+iter) .addValue(rms(unpacked,matching.posteriors));
							long time = System.currentTimeMillis();
							bp.iterate();
							time = System.currentTimeMillis()-time;
							totalTime+=time;
							getStat("useMF="+useMF,"N="+N,"temp="+temp,"vmf-iter="+iter+"-time") .addValue(totalTime);
						}

					}
				}
			}
		}
		System.out.println();
		for (String key : stats.keySet()) {
			System.out.println(key+"\t"+stats.get(key).getMean()+"\t"+stats.get(key).getStandardDeviation());
		}
		
				
	}

	/**
	 * Rebuilds an L by L table by reading the flat vector at the packer's index for each cell.
	 */
	public static double[][] unpack(double[] packed, CoordinatesPacker cp) {
		double[][] result = new double[cp.L][cp.L];
		for (int i=0; i<cp.L; i++) {
			for (int j=0; j<cp.L; j++) {
				result[i][j]=packed[cp.coord2int(i, j)];
			}
		}
		return result;
	}
	
	/**
	 * Row lengths come from one[0]. A NaN difference counts as a squared error of 1, and a NaN
	 * mean, as with no values at all, also gives 1.
	 */
	public static double rms(double[][] one, double[][] two) {
		if (one.length != two.length) throw new RuntimeException();
		SummaryStatistics stats=new SummaryStatistics();
		for (int row=0; row<one.length; row++) {
			for (int col=0; col<one[0].length; col++) {
				double curDiff=one[row][col]-two[row][col];
				if (Double.isNaN(curDiff)) stats.addValue(1);//the worst possible score
				else stats.addValue(curDiff*curDiff);
			}
		}
		if (Double.isNaN(stats.getMean())) return 1;
		return Math.sqrt(stats.getMean());
	}
	
	/**
	 * Unlike the table version, NaN differences are not replaced, and empty input gives NaN.
	 */
	public static double rms(double[] one, double[] two) {
		if (one.length != two.length) throw new RuntimeException();
		SummaryStatistics stats=new SummaryStatistics();
		for (int row=0; row<one.length; row++) {
			double curDiff=one[row]-two[row];
			stats.addValue(curDiff*curDiff);
		}
		return Math.sqrt(stats.getMean());
	}
}
