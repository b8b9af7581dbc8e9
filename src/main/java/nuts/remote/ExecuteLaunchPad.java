package nuts.remote;

import fig.basic.IOUtils;
import fig.basic.LogInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.lang.StringUtils;

/*
 * Executes the commands written in the launchPad file. 
 * Each time a command is executed, the execution directory
 * it reports is written in front of the command.
 */
public class ExecuteLaunchPad implements Runnable {
	
	public static void main(String[] args) {
		IO.run(args, new ExecuteLaunchPad());
	}

	public static final Pattern launchPattern = Pattern.compile("^\\s*[>]\\s*(.*)$");
	public static final Pattern execLine = Pattern.compile("^\\s*Execution directory[:]\\s*(.*)$");
	
	@Override
	public void run() {
		while(executeCmd()) {
		}
	}

	/**
	 * Copies the launch pad line by line, running only the first line that starts with ">". That
	 * line is written back as "exec:cmd", so it no longer matches and the next pass takes the next
	 * command. Returns false once none is left, which ends run().
	 */
	private boolean executeCmd() {
		boolean found = false;
		File newLaunchPadFileBackup = new File("state", ".launchPad1");
		PrintWriter out = IOUtils.openOutHard(newLaunchPadFileBackup);
		File launchPadFile = new File("state", "launchPad");
		
		for(String currentLine : IO.i(launchPadFile)) {
			if(!found && launchPattern.matcher(currentLine).matches()) {
				found = true;
				currentLine = StringUtils.selectFirstRegex(launchPattern, currentLine);
				if(currentLine.matches("^\\s*java.*")) {
					throw new RuntimeException("Do not write the java cmd in the launch pad, it's added for you");
				}
				// If the launch throws, the command is marked "UNK:" like one that reports no
				// execution directory, so the next pass takes the next command.
				String exec = "UNK:";
				try {
					exec = launchGetExec(currentLine)+":";
				} catch(Exception e) { // TODO Blanket exception catch...
					e.printStackTrace();
				}
				currentLine = exec + currentLine;
			}
			out.println(currentLine);
		}
		out.close();
		
		if(!found) return(false);
		
		// The old file is moved aside to .launchPad before the new copy takes its name.
		launchPadFile.renameTo(new File("state", ".launchPad"));
		newLaunchPadFileBackup.renameTo(new File("state", "launchPad"));
		return true;
	}

	public static String launch(String cmd) {
		LogInfo.track("Launching:"+cmd);
		
		// The child JVM reuses this process's classpath, so a launch pad line only holds the class
		// and its arguments.
		String cp = System.getProperties().getProperty("java.class.path", null);
		String output = IO.call("java -cp "+cp+" " + cmd);
		
		LogInfo.logs(output);
		LogInfo.end_track();

		return(output);
	}

	public static String launchGetExec(String currentLine) {
		String out = launch(currentLine);
		String result = "UNK";
		for(String line : out.split("\n")) {
			if(execLine.matcher(line).matches()) {
				// Keeps the part after "execs/"; the result stays "UNK" if no line reports a
				// directory.
				result = StringUtils.selectFirstRegex(execLine, line).replaceFirst(".*execs[/]", "");
				break;
			}
		}
		return result;
	}

}
