/*
 * Runs the scaled forward-backward pass of an HMM for one observation sequence. compute must be
 * called first: it stores the sequence and parameters, fills the normalized forward table from
 * left to right, then the backward table from right to left. The per-step normalizers saved in
 * resc feed the log-likelihood, and both posterior queries read these tables. Each compute call
 * replaces the state from the previous one.
 */
package hmm;

import fig.basic.NumUtils;
import fig.basic.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

public class RescaledBaumWelch implements EStep {
 
  //model parameters & observations
  private List<Integer> observations;
  private int length; //length of observations
  private Param param; 
  
  //forward backward scores
  private double[][] back; 
  private double[][] forw;
  /**
   * resc[t] is the sum of unnormalized forward scores at step t, before normalization.
   */
  private double[] resc;
  
  @Override
  public void compute(List<Integer> observations, Param param) { 
    init(observations,param);
    for(int t=0; t<length; t++) {
      forw(t);              
    }
    for(int t=length-1; t>=0; t--)  
      back(t);
  }

  private void init(List<Integer> observations, Param param) {
    this.observations = observations; 
    this.length = observations.size();
    this.param = param; 
    this.back = new double[length][param.nStates()]; 
    this.forw = new double[length][param.nStates()]; 
    this.resc = new double[length]; 
  }
  
  @Override
  public double logll() {
    double sum = 0; 
    for (int t = 0; t < length; t++) 
      sum+=Math.log(resc[t]);
    // The log-likelihood is the sum of the log normalizers; for resc values 0.5 and 0.2 it is log
    // 0.1.
    return sum; 
  }
  
  @Override
  public double[] oneNodePosterior(int t) {
    // With this scaling the product of forward and backward entries is already the state posterior
    // at step t.
    return MathUtils.pointwiseMultiply(back[t], forw[t]);
  }
  
  @Override
  public double[][] twoNodesPosterior(int t) { 
    double[][] result = new double[param.nStates()][param.nStates()];
    for(int s1=0; s1<param.nStates(); s1++) 
      for(int s2=0; s2<param.nStates(); s2++)
        result[s1][s2] =   forw[t][s1] 
                        * back[t+1][s2] 
                        * param.transMtx.p(s1,s2) 
                        * param.emiMtx.p(s2, obs(t+1)) 
                        / resc[t+1]; 
    return result; 
  }
  
  private void forw(int t){
    double norm = 0; 
    for(int s=0; s<param.nStates(); s++) {
      forw[t][s] = unscaledForw(t,s); 
      norm += forw[t][s]; 
    }
    resc[t] = norm; 
    NumUtils.normalize(forw[t]);

  }
  
  private final double unscaledForw(int t, int s) {
    double trScore; 
    if(t!=0) {
      trScore = 0;
      for(int ps=0; ps<param.nStates(); ps++) 
        trScore+=param.transMtx.p(ps,s)*forw[t-1][ps];
    } else 
      trScore = param.initVec.p(s);
    // At step 0 the initial probability replaces the transition sum.
    return trScore * param.emiMtx.p(s, obs(t));
  }
  
  private void back(int t) { 
    for(int s=0; s<param.nStates(); s++)
      back[t][s] = back(t,s);
  }

  private double back(int t, int s) { 
    if(t==length-1)
      return 1; 
    else {
      double sum = 0; 
      for(int ns=0; ns<param.nStates(); ns++)
        sum+= param.transMtx.p(s,ns)
              * param.emiMtx.p(ns,obs(t+1))
              * back[t+1][ns]; 
      // Dividing by the next step's normalizer keeps backward values on the same scale as the
      // normalized forward values.
      return sum/resc[t+1];
    }
  }
    
  private int obs(int t) { return observations.get(t); }
    
  @Override
  public int length() {
    return length;
  }
  
  @Override
  public List<Integer> observations() {
    return Collections.unmodifiableList(observations);
  }
  
  
  
  //test
  public static void main(String[] args) { 
    Random rand = new Random(2);
    Param params = ParamUtils.randomUniParam(rand,60,40);
    int length = 20000;
    Pair<List<Integer>,List<Integer>> pair = ParamUtils.generateStateObservations(rand, params, length);
    RescaledBaumWelch e = new RescaledBaumWelch();
    double sum = 0; 
    double N = 0; 
    for(int i=0; i<10; i++) 
    {
      long t1 = System.currentTimeMillis();
      e.compute(pair.getSecond(),params);
      long t2 = System.currentTimeMillis();
      sum+=t2-t1;
      N++; 
    }
    System.out.println("time: "+sum/N);
  }

}
