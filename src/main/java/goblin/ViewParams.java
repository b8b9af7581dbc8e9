/*
 * Prints the learned edit weights for one language from a saved parameter tracker, one edit and
 * its value per line. Only values at or above threshold are kept, and when filterSelf is set,
 * edits that substitute a symbol for itself are skipped.
 */
package goblin;

import fig.basic.Option;
import fig.exec.Execution;

import nuts.io.IO;
import nuts.util.Counter;

import pepper.Edit;
import pepper.editmodel.EditParam;

public class ViewParams implements Runnable{

  @Option(required=true)
  public String path;

  @Option(required=true)
  public String langString;
  
  @Option
  public boolean filterSelf=true;
  
  @Option
  public double threshold=0.1;
  
  public static void main(String[] args) {
    Execution.run(args,new ViewParams());
  }

  @Override
  public void run() {
    try {
      ParamsTracker params = ParamsTrackers.restoreParamsTracker(path);
      Taxon lang = new Taxon(langString);
      EditParam param = params.getEditParam(lang);
      Counter<Edit> c = param.toCounter();
      for (Edit edit : c) {
        if (filterSelf && edit.isSelfSubstitution()) continue;
        if (c.getCount(edit) >= threshold) {
          IO.so(edit.toString()+"\t"+c.getCount(edit));
        }
      }
    } catch(Exception e) {
      // Failures only print a stack trace; nothing is rethrown.
      e.printStackTrace();
    }

  }
}
