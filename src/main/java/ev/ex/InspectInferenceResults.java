/*
 * Downloads the results tables of several cluster executions and plots each one. run pairs the
 * i-th execution name with the i-th tree size and copies that execution's results file with scp
 * into a downloadedData folder of the current run. It then hands the local copy to
 * plotCurrentTreeSize, which writes a PDF beside it.
 */
package ev.ex;

import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import nuts.io.IO;
import nuts.math.Plot2D;

public class InspectInferenceResults implements Runnable {
  @Option
  public ArrayList<String> execs = new ArrayList<String>(Arrays.asList(new String[] {"745.exec"}));
  @Option
  public ArrayList<Integer> treeSizes = new ArrayList<Integer>(Arrays.asList(new Integer[] {10}));
  /**
   * Remote prefix joined directly to the execution name, so it must end with a path separator.
   */
  @Option 
  public String scpStr = "r22.cluster.example:~/evolvere/e/";
  
  public static void main(String[] args) {
    IO.run(args, new InspectInferenceResults());
  }

  @Override
  public void run() {
    File destDir = new File(Execution.getFile("downloadedData"));
    destDir.mkdir();
    // Both lists are read with the same index, so their lengths must match.
    if (execs.size() != treeSizes.size())
      throw new RuntimeException();
    for (int i = 0; i < execs.size(); i++) {
      String curExec = execs.get(i);
      int treeSize = treeSizes.get(i);
      File destFile = new File(destDir, curExec + ".results.csv");
      IO.call("scp " + scpStr + curExec + "/results/results.csv " + destFile.getAbsolutePath());
      plotCurrentTreeSize(destFile, treeSize);
    }
  }
  
  /**
   * One line per Method: the median of Value at each IterScale, with quartile bars, saved next to
   * the CSV as <name>-<treeSize>.pdf.
   */
  private void plotCurrentTreeSize(File csvFile, int treeSize) {
    Plot2D.Plot2DOptions options = new Plot2D.Plot2DOptions();
    options.xAxis = "IterScale (tree size " + treeSize + ")";
    options.yAxis = "Value";
    Plot2D.Plot2DFactory factory = new Plot2D.Plot2DFactory(options);
    // Each CSV row needs Method, IterScale and Value columns, and the last two must parse as
    // numbers.
    for (Map<String, String> row : IO.iCSVMap(csvFile))
      factory.add(row.get("Method"), Double.parseDouble(row.get("IterScale")), Double.parseDouble(row.get("Value")));
    factory.getPlot2D().savePlot(new File(csvFile.getParentFile(), IO.nameWithoutExtension(csvFile) + "-" + treeSize + ".pdf"));
  }
}
