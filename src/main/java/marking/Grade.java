package marking;

import fig.basic.IOUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.util.CollUtils;

/**
 * The two CSV stores of an assignment folder: comment-descriptions.csv (lines qid,cid,"description")
 * and student-comments.csv (lines sid,cid,"note"). Each is read when opened and rewritten by close().
 */
public class Grade {

	/**
	 * Reads the lines of a store as {first, second, unquoted third} fields; none if the file is missing.
	 */
	private static List<String[]> read(File file) {
		List<String[]> result = CollUtils.list();
		if (!file.exists()) return result;
		for (String line : IO.i(file)) {
			if (line.trim().length() == 0) continue;
			String[] fields = line.split(",", 3);
			fields[2] = fields[2].substring(1, fields[2].length() - 1).replace("\"\"", "\"");
			result.add(fields);
		}
		return result;
	}

	private static void write(File file, List<String[]> rows) {
		PrintWriter out = IOUtils.openOutHard(file);
		for (String[] row : rows)
			out.println(row[0] + "," + row[1] + ",\"" + row[2].replace("\"", "\"\"") + "\"");
		out.close();
	}

	public static class CommentDescriptions {
		private final File file;
		private final List<String[]> rows;
		/** qid -> (cid -> description), in file order */
		private final Map<String, Map<String, String>> byQuestion = new LinkedHashMap<String, Map<String, String>>();

		public CommentDescriptions(File assignmentDir) {
			this.file = Comment.getCDFile(assignmentDir);
			this.rows = read(file);
			for (String[] row : rows) index(row);
		}

		private void index(String[] row) {
			if (!byQuestion.containsKey(row[0]))
				byQuestion.put(row[0], new LinkedHashMap<String, String>());
			byQuestion.get(row[0]).put(row[1], row[2]);
		}

		public boolean containsQuestionId(String qid) {
			return byQuestion.containsKey(qid);
		}

		public Collection<String> allQuestionId() {
			return byQuestion.keySet();
		}

		public String toString(String qid) {
			StringBuilder result = new StringBuilder();
			for (Map.Entry<String, String> entry : byQuestion.get(qid).entrySet())
				result.append(entry.getKey() + ": " + entry.getValue() + "\n");
			return result.toString();
		}

		/**
		 * Adds a comment to the question and returns its new id, c1, c2, ... over all questions.
		 */
		public String add(String qid, String description) {
			String[] row = new String[] { qid, "c" + (rows.size() + 1), description };
			rows.add(row);
			index(row);
			return row[1];
		}

		public boolean checkAssociated(String qid, String cid) {
			return containsQuestionId(qid) && byQuestion.get(qid).containsKey(cid);
		}

		public void close() {
			write(file, rows);
		}
	}

	public static class StudentComments {
		private final File file;
		private final List<String[]> rows;
		private final Set<String> associations = CollUtils.set();

		public StudentComments(File assignmentDir) {
			this.file = Comment.getSCFile(assignmentDir);
			this.rows = read(file);
			for (String[] row : rows) associations.add(row[0] + "," + row[1]);
		}

		/**
		 * Records that comment cid applies to student sid; false if it was already recorded.
		 */
		public boolean add(String sid, String cid, String note) {
			if (!associations.add(sid + "," + cid)) return false;
			rows.add(new String[] { sid, cid, note });
			return true;
		}

		public void close() {
			write(file, rows);
		}
	}
}
