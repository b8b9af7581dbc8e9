/*
 * Builds a particle-filter proposal kernel over partial coalescent states from synthetic data. The
 * shared generator runs once, the first msf file it writes is read as an RNA alignment, and a
 * prior-prior kernel is seeded from the initial state of that alignment. The generated flag caches
 * the data file, so only the sizes set before the first call shape the data. Main runs a lazy
 * particle filter with this kernel and logs the normalizer estimate it returns.
 */
package ev.ex;

import ev.poi.processors.TreeDistancesProcessor;

import fig.basic.LogInfo;

import java.io.File;
import java.util.List;

import ma.SequenceType;

import nuts.io.IO;

import pty.io.Dataset;
import pty.smc.LazyParticleFilter;
import pty.smc.PartialCoalescentState;
import pty.smc.ParticleKernel;
import pty.smc.PriorPriorKernel;
import pty.smc.models.CTMC;

public class GetPhylogeneticKernel {
  public static DataGenerator.DataGeneratorMain generator = new DataGenerator.DataGeneratorMain();
  
  public static ParticleKernel<PartialCoalescentState> getPhyloKernel() {
    generateData();
    Dataset dataset = Dataset.DatasetUtils.fromAlignment(dataFile, SequenceType.RNA);
    CTMC ctmc = CTMC.SimpleCTMC.dnaCTMC(dataset.nSites());
    PartialCoalescentState init = PartialCoalescentState.initFastState(dataset, ctmc);
    return new PriorPriorKernel(init);
  }

  /**
   * The sizes are written into the shared generator, but they only matter if no data has been
   * generated yet.
   */
  public static ParticleKernel<PartialCoalescentState> getPhyloKernel(int nTax, int nSites) {
    generator.nTaxa = nTax;
    generator.nSites = nSites;
    return getPhyloKernel();
  }
  
  private static boolean generated = false;
  private static File dataFile = null;
  private static void generateData() {
    if (generated)
    return;
    generator.run();
    List<File> fs = IO.ls(generator.output, "msf");
    // Takes the first listed msf file, so an empty output folder makes this lookup throw.
    dataFile = fs.get(0);
    generated = true;
  }
  
  public static class Main implements Runnable {  
    public void run() {
      ParticleKernel<PartialCoalescentState> kernel = GetPhylogeneticKernel.getPhyloKernel();
      LazyParticleFilter.ParticleFilterOptions options = new LazyParticleFilter.ParticleFilterOptions();
      LazyParticleFilter.Eager2LazyAdaptor adaptor = new LazyParticleFilter.Eager2LazyAdaptor<PartialCoalescentState>(kernel);
      LazyParticleFilter<PartialCoalescentState> lpf = new LazyParticleFilter<PartialCoalescentState>(adaptor, options);
      TreeDistancesProcessor tdp = new TreeDistancesProcessor();
      double zHat = lpf.sample(tdp);
      LogInfo.logsForce("Norm:" + zHat);
    }
  }
  
  public static void main(String[] args) {
    IO.run(args, new Main());
  }
}
