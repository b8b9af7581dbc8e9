/*
 * Accumulates HMM sufficient statistics: counts of initial states, state-to-state transitions and
 * state-observation emissions. They come either as hard counts from a fully observed state
 * sequence or as posterior mass from an EStep that has already been computed. d measures the
 * distance between two accumulators for approximate consistency checks, and the getters return
 * copies.
 */
package hmm;

import java.util.List;

import nuts.util.ApproxConsistencyCheck;
import nuts.util.MathUtils;

public class SuffStat implements ApproxConsistencyCheck.MetricElt {
      
  //state0, state1 
  private double[][] sumOfTwoNodesPost; 
  private double[] sumOfInitPost; 
  
  //state, obs
  private double[][] sumOfEmiPost; 
  
  public SuffStat(int nStates, int nObs) { 
    this.sumOfTwoNodesPost = new double[nStates][nStates];
    this.sumOfInitPost = new double[nStates]; 
    this.sumOfEmiPost = new double[nStates][nObs]; 
  }
  
  /**
   * Adds 1 per event; an empty sequence throws when it reads state 0.
   */
  public void addFromFullObservation(List<Integer> state, List<Integer> obs) { 
    if(state.size()!=obs.size()) throw new RuntimeException(); 
    sumOfInitPost[state.get(0)]++;
    for(int t=0; t<state.size(); t++) { 
      sumOfEmiPost[state.get(t)][obs.get(t)]++;
      if(t == state.size()-1) continue; 
      sumOfTwoNodesPost[state.get(t)][state.get(t+1)]++;
    }
  }
  
  //add posterior from E-step 
  public void addFromPosterior(EStep eStep) {  
    addInitial(eStep.oneNodePosterior(0));
    for(int t=0; t<eStep.length()-1; t++) 
      add(eStep.oneNodePosterior(t), eStep.observations().get(t), eStep.twoNodesPosterior(t));
    add(eStep.oneNodePosterior(eStep.length()-1), eStep.observations().get(eStep.length()-1));
  }
  
  //only called once for stat from posterior
  private void addInitial(double[] firstNodePost) { 
    for(int s=0; s<firstNodePost.length; s++)
      this.sumOfInitPost[s]+=firstNodePost[s]; 
  }
  
  //only add observation and state, not transition
  private void add(double[] oneNodePost, int obs) { 
    for(int s=0; s<oneNodePost.length; s++) {
      this.sumOfEmiPost[s][obs]+=oneNodePost[s];
    }
  }
  
  private void add(double[] oneNodePost, int obs, double[][] twoNodePost) { 
    add(oneNodePost, obs); 
    for(int s1=0; s1<oneNodePost.length; s1++) 
      for(int s2=0; s2<oneNodePost.length; s2++) 
        this.sumOfTwoNodesPost[s1][s2]+=twoNodePost[s1][s2];
  }
  
  public int nState() { 
    return sumOfTwoNodesPost.length; 
  }
  
  public int nObs() { 
    // Reads row 0, so this needs at least one state.
    return sumOfEmiPost[0].length; 
  }
  
  @Override 
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Init. node posterior:\n");
    builder.append(MathUtils.toString(sumOfInitPost));
    builder.append("Two nodes posterior:\n");
    builder.append(MathUtils.toString(sumOfTwoNodesPost));
    builder.append("Emission posterior:\n");
    builder.append(MathUtils.toString(sumOfEmiPost));
    return builder.toString();
  } 

  @Override
  public double d(Object other) {
    if (other == this) return 0.0;
    if (!(other instanceof SuffStat)) return Double.POSITIVE_INFINITY;
    SuffStat cast = (SuffStat) other;
    if (nState() != cast.nState() || nObs() != cast.nObs()) 
      return Double.POSITIVE_INFINITY;
    return MathUtils.frobeniusInfty(sumOfTwoNodesPost, cast.sumOfTwoNodesPost) +
           MathUtils.frobeniusInfty(     sumOfEmiPost, cast.sumOfEmiPost     ) +
           MathUtils.frobeniusInfty(     sumOfInitPost, cast.sumOfInitPost     );
  }
  
  public double[][] getSumOfEmiPost() {  
    return MathUtils.clone(sumOfEmiPost);
  }
  
  public double[] getSumOfInitPost() {  
    return sumOfInitPost.clone();
  }
  
  public double[][] getSumOfTwoNodesPost() {  
    return MathUtils.clone(sumOfTwoNodesPost);
  }

}
