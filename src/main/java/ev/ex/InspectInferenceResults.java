package ev.ex;

import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import nuts.io.IO;

public class InspectInferenceResults implements Runnable {
  @Option
  public ArrayList<String> execs = new ArrayList<String>(Arrays.asList(new String[] {"745.exec"}));
  @Option
  public ArrayList<Integer> treeSizes = new ArrayList<Integer>(Arrays.asList(new Integer[] {10}));
  @Option 
  public String scpStr = "r22.cluster.example:~/evolvere/e/";
  
  public static void main(String[] args) {
    IO.run(args, new InspectInferenceResults());
  }

  @Override
  public void run() {
    // mkdir leaves an existing directory in place.
    File destDir = new File(Execution.getFile("downloadedData"));
    destDir.mkdir();
    if (execs.size() != treeSizes.size())
      throw new RuntimeException();
    for (int i = 0; i < execs.size(); i++) {
      String curExec = execs.get(i);
      int treeSize = treeSizes.get(i);
      File destFile = new File(destDir, curExec + ".results.csv");
      // Copies <exec>/results/results.csv from under scpStr into
      // downloadedData/<exec>.results.csv. scpStr must end with a path separator.
      IO.call("scp " + scpStr + curExec + "/results/results.csv " + destFile.getAbsolutePath());
      plotCurrentTreeSize(destFile, treeSize);
    }
  }
  
  private void plotCurrentTreeSize(File csvFile, int treeSize) {
    throw new Error("Plotting is not available");
  }
}
