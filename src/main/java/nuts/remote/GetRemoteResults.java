package nuts.remote;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;

import nuts.io.IO;

/**
 * Copies the results of a launched exec (its folder, with options.map and CSVs) with scp into
 * state/remote/<exec>, where AnalyzeCSVs reads them.
 */
public class GetRemoteResults implements Runnable {

  @Option(required = true, gloss = "The exec folder, as scp names it after scpStr")
  public String launchExec;

  /**
   * Asks the remote job to stop once its results are down, by copying an empty file "kill" into
   * its exec folder; the job side has to watch for that file.
   */
  @Option
  public boolean killAfterDownload = false;

  @Option(gloss = "Put before launchExec for scp: host:dir/ or a local dir/; empty when launchExec is the whole location")
  public String scpStr = "";

  public static void main(String[] args) {
    IO.run(args, new GetRemoteResults());
  }

  @Override
  public void run() {
    String source = scpStr + launchExec;
    File destDir = new File("state", "remote");
    destDir.mkdirs();
    // scp -r puts the folder under destDir with its own name, replacing the files of an earlier copy.
    File dest = new File(destDir, source.replaceFirst("^.*[/:]", ""));
    IO.call("scp -r " + source + " " + destDir.getPath());
    if (!dest.isDirectory())
      throw new RuntimeException("Could not copy " + source);
    LogInfo.logs("Downloaded " + source + " to " + dest.getPath());

    if (killAfterDownload) {
      File kill = new File(Execution.getFile("kill"));
      IO.writeToDisk(kill, "");
      IO.call("scp " + kill.getPath() + " " + source + "/kill");
      LogInfo.logs("Sent kill to " + source);
    }
  }
}
