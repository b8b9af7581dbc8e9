package nuts.remote;

import java.io.File;

/**
 * The file listing the launched execs, one per line, each as GetRemoteResults' -launchExec takes
 * it.
 */
public class LaunchLargeExperiment {
  public static final File LAUNCH_EXECS = new File("state", "launch-execs");
}
