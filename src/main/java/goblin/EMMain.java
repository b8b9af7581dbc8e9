/*
 * Runs EM over a cognate set and writes an evaluation after each iteration, driven by the fig
 * Option fields below. It restores the heldout words, parameter updater, initial parameters and
 * cognates, then hands them to an EM instance. Each iteration calls EM.compute, which fills a
 * fresh BayesEvaluator with post-burn-in tree samples. The results are then scored twice: as a
 * point evaluation of the current cognates and as a Bayes evaluation of those samples. Parameters,
 * cognate snapshots, edit counts and evaluations are written per iteration, with file names
 * carrying the iteration index through addIterExtension.
 */
package goblin;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;

import nuts.io.Extensions;
import nuts.util.Arbre;
import nuts.util.CounterMap;

import pepper.Edit;
import pepper.Encodings;
import pepper.editmodel.ParamUpdater;
import pepper.editmodel.TreeSampler;
import pepper.editmodel.Utils;

/**
 * Runs EM on a set of cognates and evaluates each iteration
 * on heldout data.
 * 
 */
public class EMMain implements Runnable {

  /**
   * Sentinel for paramsInitPath: this value builds homogeneous initial parameters instead of
   * restoring them from a file.
   */
  public static final String AUTO_INIT = "!auto";

  @Option
  public String cognatesPath;

  @Option(gloss = "empty string for no heldout")
  public String heldoutPath = "";

  @Option
  public String paramsInitPath = AUTO_INIT;

  @Option
  public String paramUpdaterPath;



  @Option(gloss = "The number of complete sampling rounds per E iteration")
  public int nOuterSamplingIters = 3;

  @Option(gloss = "Number of burn in iterations")
  public int nBurnInIters = 1;

  @Option
  public Random rand = new Random(1);



  @Option
  public int emIters = 10;

  @Option
  public ArrayList<EM.FilterTypes> filterTypes = new ArrayList<EM.FilterTypes>();

  @Option
  public int detailedBayesEvaluationEMonitoringIterations = 0;

  private nuts.math.RejectionSampler<Arbre<DerivationTree.DerivationNode>> rejectionSampler;

  public EMMain(nuts.math.RejectionSampler<Arbre<DerivationTree.DerivationNode>> rejectionSampler) {
    this.rejectionSampler = rejectionSampler;
  }

  @Override
  public void run() {
    try {
      
      
      // An empty heldoutPath, or a restore that yields null, both fall back to a heldout over the
      // dummy taxon, so the evaluation calls below always have an object.
      Heldout heldout = 
      heldoutPath.equals("")?
          new Heldout(Taxon.dummy):
            Heldout.restoreHeldout(heldoutPath);
          if (heldout == null) {heldout = new Heldout(Taxon.dummy);}
          Heldout.saveHeldoutEntries(heldout, Utils.safeGetExecFilePath("heldout.List_HeldoutEntry"));
          ParamUpdater paramUpdaterFactory = Utils
              .restoreParamUpdater(paramUpdaterPath);
          ParamsTracker params = initParam(
              paramUpdaterFactory.getEncodings(),
              paramUpdaterFactory.getSparsityStructure());
          ParamsTrackers.saveParamsTracker(params, 
              Utils.safeGetExecFilePath("initParam"));

          CognateSet cognates = CognateSet.restoreCognateSet(cognatesPath);
          
          // The updater also serves as the source of encodings and sparsity structure used by
          // initParam above.
          EM em = new EM(params, cognates, paramUpdaterFactory, rejectionSampler, filterTypes);

          LogInfo.logss("Initial average edit distance  : "
              + em.evaluate(heldout).averageOverWords());
          LogInfo.logss("Random baseline average edit distance : "
              + heldout.randomBaseline(cognates,rand).averageOverWords());
          LogInfo.logss("Oracle baseline average edit distance : "
              + heldout.oracleBaseline(cognates).averageOverWords());

          for (int i=0; i<this.emIters;i++){
            LogInfo.track("EM iteration "+i,true);
            try{                
              // This evaluator is the one compute fills; the monitoring call below gets its own
              // separate instance, so its scoring does not add samples here.
              Heldout.BayesEvaluator bayesEvaluator = heldout.new BayesEvaluator(cognates);

              // With the default of zero monitoring iterations this only opens and closes a log
              // track.
              em.detailedBayesEvaluationEMonitoring(
                  em.getCurrentParams(),
                  detailedBayesEvaluationEMonitoringIterations,
                  rand, 
                  heldout.new BayesEvaluator(cognates));
              
              em.compute(rand, nOuterSamplingIters, nBurnInIters, bayesEvaluator);
              Heldout.WordHeldoutEvaluation pointEval = em.evaluate(heldout);
              Heldout.WordHeldoutEvaluation bayesEval =  bayesEvaluator.evaluate();

              Heldout.saveHeldoutEvaluation(pointEval,
                  addIterExtension(Utils.safeGetExecFilePath("eval"),i));
              // Unlike the other outputs, this file name embeds the iteration number directly
              // rather than through addIterExtension.
              Heldout.saveHeldoutEvaluation(bayesEval,
                  Utils.safeGetExecFilePath("GOBLIN-"+i+".eval"));
              Heldout.saveBayesEvaluator(bayesEvaluator,
                  addIterExtension(
                      Utils.safeGetExecFilePath("bayesevaluator.seri"),i));
              LogInfo.logss("Current average edit distance (point): "
                  + pointEval.averageOverWords());
              LogInfo.logss("Current average edit distance (bayes): "
                  + bayesEval.averageOverWords());
              if(em.isLogLikelihoodAvailable()){
                LogInfo.logss("Current loglikelihood: "+em.getLogLikelihood());
              }
              dumpEditStat(em.getCurrentEdits(), i);
              // The second argument is not an int, so this resolves to the varargs
              // dumpStat(String, Object...) and writes the evaluator's toString as one line.
              dumpStat(addIterExtension("bayesevaluator.string",i),
                  bayesEvaluator);
              ParamsTrackers.saveParamsTracker(em.getCurrentParams(),
                  addIterExtension(Utils.safeGetExecFilePath("params"),i));
              CognateSet.saveCognateSet(em.getCognates(),
                  addIterExtension(Utils.safeGetExecFilePath("snapshot"),i)+".CognateSet");
            }
            finally{LogInfo.end_track();}

          }
    } catch (Exception e) {
      // run cannot throw checked exceptions, so any IOException or ClassNotFoundException from the
      // restores is rethrown unchecked and ends the run.
      throw new RuntimeException(e);
    }
  }
  /**
   * Write edits in text format. 
   * Each line in each edit file is a pair 
   * Edit EditCount
   */
  public static void dumpEditStat(
      CounterMap<Taxon,Edit> edits, 
      int iter)throws IOException{		
    // One file per language, named edits-<language> plus the iteration extension, with
    // self-substitutions left out by EditsTrackers.toString.
    for(Taxon lang: edits.keySet()){
      dumpStat("edits-"+ lang,iter,new Object[]{EditsTrackers.toString(edits.getCounter(lang))});
    }
  }


  /**
   * A null varargs array writes nothing. Otherwise each stat's toString goes on its own line, and
   * the writer is closed even when writing fails.
   */
  public static void dumpStat(String name, Object... stats){
    if (stats == null){return;}
    String fileName =Utils.safeGetExecFilePath(name);
    PrintWriter out = null;
    try{
      out = IOUtils.openOut(fileName);
      for(Object stat : stats){
        out.append(stat.toString());
        out.append("\n");
      }
      LogInfo.logs("Dumping stats in "+fileName);
    }
    catch(IOException ioe){
      throw new RuntimeException(ioe);
    } finally{if (out != null) {out.close();}}
  }

  public static void dumpStat(String name, int iter, Object... stats)throws IOException{
    dumpStat(addIterExtension(name, iter),stats);
  }

  public static String addIterExtension(String path, int iter){
    return path+Extensions.extension2String(iter);
  }



  private ParamsTracker initParam(
      Encodings enc, 
      Set<Edit> sparseStruct) throws IOException, ClassNotFoundException {
    // Only the exact sentinel string triggers automatic initialisation; any other value is treated
    // as a path to a serialized tracker.
    if(this.paramsInitPath.equals(AUTO_INIT)){
      return new ParamsTrackers.HomoParamsTracker(
          TreeSampler.initEditParam(
              enc, 
              sparseStruct,
              1.0,  90.0, 7.0, 2.0,
              false));
    }
    ParamsTracker result = ParamsTrackers.restoreParamsTracker(paramsInitPath);
    // Restored parameters must use the same encodings as the updater, because phone ids in the
    // edits would otherwise not line up.
    if(!result.getEncodings().equals(enc)){throw new RuntimeException();}
    return result; 
  }

}
