/*
 * Picks the execution names listed in LaunchLargeExperiment.LAUNCH_EXECS that contain any filter
 * string. It then runs nuts.remote.GetRemoteResults once for each of them through
 * ExecuteLaunchPad.launch and logs the output. Killing the remote runs is opt-in and needs a typed
 * "y".
 */
package nuts.remote;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.io.IO;
import nuts.tui.Utils;
import nuts.util.CollUtils;

public class GetAllRemoteResults implements Runnable {

  @Option
  public boolean killAfterDownload = false;

  @Option
  public ArrayList<String> filters = new ArrayList<String>(
							   Arrays.asList(new String[] {""}));

  public static void main(String[] args) {
    IO.run(args, new GetAllRemoteResults());
  }

  @Override
  public void run() {
    List<String> selectedExecs = CollUtils.list();
    for(String exec : IO.f2l(LaunchLargeExperiment.LAUNCH_EXECS)) {
      if(exec.matches("^\\s*$")) continue;

      boolean match = false;
      for(String filter : filters) {

	if(exec.contains(filter)) {
	  match = true;
	  break;
	}

      }
      if(match) selectedExecs.add(exec);
    }

    LogInfo.logs("Selected execs: " + StrUtils.join(selectedExecs, ", "));

    if(killAfterDownload) {
      // Any answer other than exactly "y" returns before any download.
      if(!"y".equals(Utils.hardPrompt("Confirm kill remote? [y/n] ")))
	return;
    }

    for(String exec : selectedExecs) {
      LogInfo.track("Processing: " + exec);

      String result = ExecuteLaunchPad.launch("nuts.remote.GetRemoteResults" + 
			     " -killAfterDownload " + killAfterDownload + 
			     " -launchExec " + exec);

      LogInfo.logs(result);

      LogInfo.end_track();

    }


  }



}
