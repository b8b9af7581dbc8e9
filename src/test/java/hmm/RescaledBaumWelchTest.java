/*
 * Tests RescaledBaumWelch two ways. Its main method must print only a timing line. On a random
 * three-state HMM and a sampled observation sequence of length 4, its forward-backward results
 * must match brute-force sums over every hidden path: the log-likelihood, each one-node posterior
 * and the pairwise posterior at t = 1.
 */
package hmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fig.basic.Pair;

import java.util.List;
import java.util.Random;

import org.junit.Test;

import scratch.MainRunner;

public class RescaledBaumWelchTest {

  @Test
  public void mainTimesTheForwardBackward() throws Exception {
    String out = MainRunner.out(() -> RescaledBaumWelch.main(new String[0]));
    assertTrue(out, out.trim().matches("time: [0-9.]+"));
  }

  /**
   * On a random 3-state HMM and a sampled path of length 4, the likelihood and the one- and
   * two-node posteriors equal those obtained by summing over all 3^4 hidden paths.
   */
  @Test
  public void posteriorsMatchEnumeration() {
    Random rand = new Random(1);
    Param p = ParamUtils.randomUniParam(rand, 3, 2);
    Pair<List<Integer>,List<Integer>> pair = ParamUtils.generateStateObservations(rand, p, 4);
    assertEquals(4, pair.getFirst().size());
    List<Integer> obs = pair.getSecond();
    double z = 0;
    double[][] one = new double[4][3];
    double[][] two = new double[3][3]; // at t = 1
    for (int code = 0; code < 81; code++) {
      // The code is read as four base-3 digits, lowest first: 47 gives {47 % 3, 15 % 3, 5 % 3, 47
      // / 27} = {2, 0, 2, 1}.
      int[] s = { code % 3, code / 3 % 3, code / 9 % 3, code / 27 };
      // A path's weight is its initial probability times every emission and transition along it;
      // the sum z over all 81 paths is the likelihood of the observations.
      double w = p.initVec.p(s[0]) * p.emiMtx.p(s[0], obs.get(0));
      for (int t = 1; t < 4; t++)
        w *= p.transMtx.p(s[t - 1], s[t]) * p.emiMtx.p(s[t], obs.get(t));
      z += w;
      for (int t = 0; t < 4; t++) one[t][s[t]] += w;
      // The pair posterior at t = 1 links the states at positions 1 and 2.
      two[s[1]][s[2]] += w;
    }
    RescaledBaumWelch e = new RescaledBaumWelch();
    e.compute(obs, p);
    // Each posterior is a path-weight sum divided by z, and logll must equal log z, all within
    // 1e-10.
    assertEquals(Math.log(z), e.logll(), 1e-10);
    for (int t = 0; t < 4; t++)
      for (int s = 0; s < 3; s++)
        assertEquals(one[t][s] / z, e.oneNodePosterior(t)[s], 1e-10);
    for (int a = 0; a < 3; a++)
      for (int b = 0; b < 3; b++)
        assertEquals(two[a][b] / z, e.twoNodesPosterior(1)[a][b], 1e-10);
  }
}
