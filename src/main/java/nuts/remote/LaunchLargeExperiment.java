package nuts.remote;

import java.io.File;

/**
 * Only the member its callers use: the file listing the launched execs, one per line, each as
 * GetRemoteResults' -launchExec takes it. The launcher that wrote it is not part of the project.
 */
public class LaunchLargeExperiment {
  public static final File LAUNCH_EXECS = new File("state", "launch-execs");
}
