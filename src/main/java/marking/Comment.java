/*
 * Runs an interactive console loop that records which comments apply to which student for each
 * question of an assignment. run builds AllStudents from the id file, which gives each id a short
 * s-prefixed shortcut and finds each student's PDF, backs up the two CSV files, then reads
 * commands: s picks a student, q a question, c attaches an existing comment and n creates one and
 * attaches it. A student and a question must both be set before c or n. x leaves the loop and
 * closes the input log and both comment stores.
 */
package marking;

import static fig.basic.LogInfo.*;

import fig.basic.IOUtils;
import fig.basic.Option;
import fig.basic.Pair;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.tui.Utils;
import nuts.util.CollUtils;

public class Comment implements Runnable {
	@Option public String sidFile = "student-ids.txt";
	@Option(required=true) public String assignmentFolder;

	public static void main(String [] args) {
		IO.run(args, new Comment());
	}

	public static File getSCFile(File directory) { return new File(directory, "student-comments.csv"); }
	public static File getCDFile(File directory) { return new File(directory, "comment-descriptions.csv"); }

	/**
	 * Copies each CSV that exists into the execution output folder with a .bu suffix; run calls
	 * this before loading them, so the files as they stood before the session are kept.
	 */
	public static void backup(File assignmentFolder) {
		final File scFile = getSCFile(assignmentFolder);
		final File cdFile = getCDFile(assignmentFolder);
		if (cdFile.exists()) 
			IO.cp(cdFile, new File(Execution.getFile("comment-descriptions.csv.bu")));
		if (scFile.exists()) 
			IO.cp(scFile, new File(Execution.getFile("student-comments.csv.bu")));

	}

	@Override
	public void run() {
		AllStudents as = new AllStudents(new File(sidFile));
		File directory = new File(assignmentFolder);
		File studentFiles = new File(directory, "student-files");
		// student-files is only created together with a missing assignment folder.
		if (! directory.exists()) {
			directory.mkdir();
			studentFiles.mkdir();
		}
		backup(directory);

		// Every typed line, notes included, is appended and flushed at once, so the log holds all
		// input up to an exception or a crash.
		PrintWriter inputlogs = IOUtils.openOutHard(Execution.getFile("inputs.txt"));
		Grade.CommentDescriptions commentDescriptions = new Grade.CommentDescriptions(directory);
		Grade.StudentComments studentComments = new Grade.StudentComments(directory);
		String cur_sid = "";
		String cur_qid = "";

		// Must follow construction of as, since the matching reads its ids list.
		as.searchAssignmentFiles(studentFiles);

		// An exception from any command is printed and the loop goes on with the next prompt,
		// keeping the student and question set so far.
		while (true) { try {
			String cmd = Utils.prompt("  [s|q|c|n|x] ");
			inputlogs.append(cmd + "\n"); inputlogs.flush();
			// Checked first, since charAt(0) on an empty line would throw.
			if (cmd.length() == 0) {
				logs("Unknown command, should start by [s|x|q|c|n|x]");
				continue;
			}
			if (cmd.charAt(0)=='x') break;
			if (cmd.charAt(0)=='s') {
				String sc;
				if (cmd.length() == 1) sc = as.popCurrent();
				else {
					// The whole command is the shortcut, so it must include the s and exactly the
					// shortcut's digit count, for example s12345 when shortcuts use 5 digits.
					if (! as.isValidShortcut(cmd)) {
						logs("Student id not recognized. Potential choices are:" + as.map.keySet());
						continue;
					} 
					sc = as.getFullStudentID(cmd);
					// Later bare s commands continue with the student after this one.
					as.setCurrent(sc);
				}
				cur_sid = sc;
				as.open(cur_sid);
				logs("Student id set to: " + sc);
				continue;
			} else if (cmd.charAt(0)=='q') {
				// The whole command, q included, is the question id; an unknown one is accepted as
				// a new question.
				if (! commentDescriptions.containsQuestionId(cmd)) 
					logs("New question id: " + cmd + " (existing:"+ 
							commentDescriptions.allQuestionId() +")");
				else {
					logs("Question id set to existing qid: "+cmd);
					track("Existing comments: ", true);
					logs(commentDescriptions.toString(cmd));
					end_track();
				}
				cur_qid = cmd;
				continue;
			} else if (cmd.charAt(0)=='c' || cmd.charAt(0) == 'n') {
				if (cur_qid.equals("") || cur_sid.equals("")) {
					logs("Need to first set a question and student");
					continue;
				}
				// Typing z drops the association; any other text, empty included, becomes its
				// note.
				String note = Utils.prompt("  Optional notes (or z) ");
				inputlogs.append(note + "\n"); inputlogs.flush();
				if ("z".equals(note)) {
					logs("Association cancelled");
					continue;
				}
				boolean isNew = cmd.charAt(0) == 'n';
				String cid = null;
				if (isNew) {
					// For n the text after n and any spaces is the new comment's description, so
					// "n missing units" gives "missing units"; add returns the new id.
					String desc = StringUtils.selectFirstRegex("^n\\s*(.*)$", cmd);
					cid = commentDescriptions.add(cur_qid, desc);
				} else {
					// For c the whole command, such as c3, is the comment id, and it must already
					// belong to the current question.
					cid = cmd;
					if (! commentDescriptions.checkAssociated(cur_qid, cid)) {
						logs("Comment "+cid+" is not associated with question " + cur_qid);
						continue;
					}
				}
				boolean addResult = studentComments.add(cur_sid, cid, note);
				if (! addResult) {
					logs("Warning: command not processed because this association already existed.");
					continue;
				} else {
					logs(cid + " added to " + cur_sid);
					continue;
				}
			}
			logs("Unknown command, should start by [s|x|q|c|n|x]");
		} catch (Exception e) {
			e.printStackTrace();
			warning("Error: "+e+"\nRetry...");
		}
		}
		inputlogs.close();
		studentComments.close();
		commentDescriptions.close();

	}

	/**
	 * Holds the shortcut to full id map, the full ids in ids, and a cursor used by bare s commands
	 * to walk through ids.
	 */
	public static class AllStudents {
		public Map<String, String> map;
		public Map<String, File> fullSID2File;
		public List<String> ids;
		private int current = 0;

		public void setCurrent(String sid) {
			// Throws for an id not in ids; the cursor lands one past it, wrapping, so with three
			// ids, setting the last puts the cursor at 0.
			current = ids.indexOf(sid); if (current == -1) throw new RuntimeException();
			current = (current + 1) % ids.size();
		}
		/**
		 * Returns the id at the cursor, then advances; with three ids and current at 2 it returns
		 * the third and resets the cursor to 0.
		 */
		public String popCurrent() {
			int result = current;
			current++;
			if (current == ids.size()) {
				logs("Going back to first student!");
				current = 0;
			}
			return ids.get(result);
		}

		public void open(String sid) {
			File f = fullSID2File.get(sid);
			if (f != null) IO.call("open " + f.getAbsolutePath());
			else logs("Assignment file not found.");
		}

		/**
		 * Keys each PDF by s plus its name without extension, the same form as the full ids, then
		 * warns both ways: files with no known id and ids with no file.
		 */
		private void searchAssignmentFiles(File studentFiles) {
			fullSID2File = CollUtils.<String, File>map();
			Set<String> fileNames = CollUtils.<String>set();
			for (File f : IO.ls(studentFiles, "pdf")) {
				String name = IO.nameWithoutExtension(f);
				fileNames.add("s"+name);
				fullSID2File.put("s"+name, f);
			}
			// Copy taken because removeAll below strips the known ids out of fileNames.
			final Set<String> fileNamesCopy = CollUtils.set(fileNames);

			fileNames.removeAll(CollUtils.set(ids));
			if (fileNames.size() > 0) warning("Unrecognized student id files: "+
					StrUtils.join(fileNames, ", "));

			fileNames = fileNamesCopy;
			Set<String> studentidset = CollUtils.set(ids);
			studentidset.removeAll(fileNamesCopy);
			if (studentidset.size() > 0) warning("Students did not have corresponding file: "+
					StrUtils.join(studentidset, ", "));

		}

		public boolean isValidShortcut(String shortCut) {
			return map.containsKey(shortCut);
		}
		public String getFullStudentID(String shortCut) {
			return map.get(shortCut);
		}
		public AllStudents(File sidFile) {
			List<String> ids = IO.f2l(sidFile);
			// The smallest unique prefix length is at least 2, plus one digit of margin where the
			// shortest id has it. For ids 12345 and 12399, 4 digits separate them, so shortcuts use
			// 5; for 12345 and 12346 they use all 5.
			final Pair<Integer, Map<String, String>> shortest = findShort(ids, 2);
			int shortLen = 1 + shortest.getFirst();
			// Full ids carry the s, so length - 1 is the digit count; this keeps shortLen within
			// the shortest id.
			for (String sid : shortest.getSecond().values()) shortLen = Math.min(shortLen, sid.length() - 1);
			map = findShort(ids, shortLen).getSecond();

			Set<String> allSIDs = CollUtils.<String>set();

			for (String value : map.values()) {
				if (allSIDs.contains(value)) throw new RuntimeException();
				allSIDs.add(value);
			}

			this.ids = CollUtils.list(allSIDs);
		}
	}


	// Finds the smallest prefix length (from len up) for which all ids get distinct
	// shortcuts, and returns it with the map shortcut -> full student id
	public static Pair<Integer, Map<String, String>> findShort(List<String> ids, int len) {
		Map<String, String> result = CollUtils.map();
		for (String id : ids) {
			// Whitespace is stripped and blank lines skipped; every id must be all digits and at
			// least len long.
			id = id.replaceAll("\\s+", "");
			if (id.equals("")) continue;
			if (! id.matches("[0-9]+")) throw new RuntimeException();
			if (id.length() < len) throw new RuntimeException();
			String shortCut = "s"+id.substring(0, len); 
			// On the first clash the whole scan restarts one digit longer: for 12345 and 12399
			// from len 2, s12 and s123 clash, and len 4 gives s1234 and s1239. Identical ids clash
			// at every length and end in the exception on the length check.
			if (result.containsKey(shortCut)) return findShort(ids, len+1);
			result.put(shortCut, "s"+id);
		}
		return Pair.makePair(len, result);
	}

}
