/*
 * Reads the non-blank lines of standard input, sorts them by the integers they contain and prints
 * them one per line, or separated by spaces when oneLine is set. The integer lists are compared
 * lexicographically, so "v1.9" ([1,9]) sorts before "v1.10" ([1,10]).
 */
package tools;

import fig.basic.Option;
import fig.basic.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.LexicographicComparator;

public class SortTuple implements Runnable {

	@Option
	public boolean oneLine = false;

	public static void main(String[] args) {
		IO.runLight(args, new SortTuple());
	}

	@Override
	public void run() {
		List<Pair<String, List<Integer>>> data = CollUtils.list();
		for (String line : IO.si()) {
			if (line.matches("^\\s*$"))
				continue;
			// Any run of non-digits separates numbers, so a minus sign is dropped and "-3" reads
			// as 3; a line starting with a non-digit yields an empty first token, which is skipped
			// below.
			String[] strs = line.split("[^0-9]+");
			List<Integer> groups = CollUtils.list();
			for (String str : strs) {
				if (!str.matches("^\\s*$"))
					groups.add(Integer.parseInt(str));
			}
			data.add(Pair.makePair(line, groups));
		}

		Collections.sort(data,
				new Comparator<Pair<String, List<Integer>>>() {
					@Override
					public int compare(Pair<String, List<Integer>> o1,
							Pair<String, List<Integer>> o2) {
						return LexicographicComparator.lexCompare(o1.getSecond(),
								o2.getSecond());
					}
				});

		String out = "";
		for (Pair<String, List<Integer>> datum : data)
			out += datum.getFirst() + (oneLine ? " " : "\n");
		IO.so(out);
	}
}
