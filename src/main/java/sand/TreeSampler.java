/*
 * Draws one joint sample of discrete states over a tree of nodes, each holding a transition kernel
 * from its parent's state to its own. The first call to sample fills every node's backward
 * probabilities bottom-up, caches them, and then walks top-down, drawing each node's state from
 * its cached backward value times its kernel row for the parent's draw. The draws come back as a
 * TreeSample tree with the same shape. Because the cache is filled once, kernels and children must
 * not change after the first sample. main builds a ten-step chain, each step with an observation
 * leaf, and prints one sample.
 */
package sand;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.tui.FancyTreeRenderer;

public class TreeSampler {
  private final TransitionKernel kernel;
  /**
   * Copied from the constructor's argument, so later changes to the caller's list do not reach
   * this node.
   */
  private final List<TreeSampler> children;
  
  /**
   * For each state s of this node, the probability of everything below it given s; null until
   * backward runs, then reused by every later sample.
   */
  private double[] backPrs = null;

  public TreeSampler(TransitionKernel kernel, List<TreeSampler> children) {
    this.kernel = kernel;
    this.children = new ArrayList<TreeSampler>();
    this.children.addAll(children);
  }

  public TreeSampler(TransitionKernel kernel) {
    this(kernel, new ArrayList<TreeSampler>());
  }

  public TreeSampler(List<TreeSampler> children) {
    this(null, children);
  }

  /**
   * Children are filled first because the loop over states reads their cached values; a leaf gets
   * 1.0 for every state, the empty product.
   */
  private void backward() {
    if (backPrs != null) return;
    backPrs = new double[nStates()];
    for (TreeSampler child : children) {
      child.backward();
    }

    for (int s = 0; s < nStates(); ++s) {
      double product = 1.0;
      for (TreeSampler child : children) {
        double sum = 0.0;
        for (int s2 = 0; s2 < child.nStates(); ++s2) {
          // Sums over the child's states its transition from s times its own backward value; the
          // product over children treats subtrees as independent given s.
          sum += child.kernel.pr(s, s2) * child.backPrs[s2];
        }
        product *= sum;
      }
      backPrs[s] = product;
    }
  }

  private TreeSample sample(TreeSampler parentNode, int parentSample, Random rand) {
    backward(); // computes backward probabilities

    // A node with a single state, such as the kernel-less root, always draws 0 and never consults
    // its kernel, which is why the root's parent state of -1 is never used.
    int sample = 0;
    if (nStates() > 1) {
      double[] prs = new double[nStates()];
      for (int s = 0; s < nStates(); ++s) { // joint dist
        // Example: backPrs {0.2, 0.6} and kernel row {0.5, 0.5} give {0.1, 0.3}, which normalizes
        // to {0.25, 0.75}.
        prs[s] = backPrs[s] * kernel.pr(parentSample, s);
      }
      NumUtils.normalize(prs);
      sample = SampleUtils.sampleMultinomial(rand, prs);
    }

    List<TreeSample> childrenSamples = new ArrayList<TreeSample>();
    for (TreeSampler child : children) {
      // Each child is conditioned on the state just drawn here, so the walk runs parent before
      // child.
      childrenSamples.add(child.sample(this, sample, rand));
    }

    return new TreeSample(sample, childrenSamples);
  }
  
  public static class TreeSample {
    private final int sample;
    final List<TreeSample> children;
    
    public TreeSample(int sample, List<TreeSample> children) {
      this.sample = sample;
      this.children = children;
    }
    
    public List<TreeSample> getChildren() {
      return Collections.unmodifiableList(children);
    }
    
    public int getSample() {
      return sample;
    }
    
    public String toString() {
      return "" + sample;
    }
    
    /**
     * Renders the whole subtree: the root is added first, then each child is added under its
     * parent, depth first.
     */
    public String deepToString() {
      final TreeSample root = this;
      return new FancyTreeRenderer(new FancyTreeRenderer.Populator() {
        public Object populate() {
          add(root);
          populate(root);
          return root;
        }

        public void populate(TreeSample node) {
          for (TreeSample c : node.children) {
            add(c, node);
            populate(c);
          }
        }
      }).toString();
    }
  }

  public TreeSample sample(Random rand) {
    return sample(null, -1, rand);
  }

  private int nStates() {
    // A node without a kernel counts as having exactly one state.
    if (kernel == null) return 1;
    else return kernel.nNextStates();
  }

  public static void main(String args[]) {
    // 8^4 = 4096 states.
    final int truncation = (int) Math.pow(8, 4);
    int[] observations = new int[] { 12, 9, 19, 17, 19, 13, 10, 8, 14, 11};
    TreeSampler sampler = null;
    TransitionKernel kernel = new TruncatedKernel(new PoissonKernel(), truncation);

    // build tree...
    for (int t = 9; t >= 0; --t) {
      final List<TreeSampler> children = new ArrayList<TreeSampler>();
      final TreeSampler observation = new TreeSampler(
          Kernels.emissionLikelihood(kernel, observations[t]));
      children.add(observation);
      if (t < observations.length-1) children.add(sampler);

      if (t == 0) sampler = new TreeSampler(Kernels.initialDistKernel(kernel), children);
      else sampler = new TreeSampler(kernel, children);
    }
    // A kernel-less root with one state lets the first step's initial-distribution kernel be
    // queried with parent state 0.
    sampler = new TreeSampler(Collections.singletonList(sampler));

    System.out.println("Starting to sample...");
    final TreeSample sample = sampler.sample(new Random());
    System.out.println(sample.deepToString());
  }
}
