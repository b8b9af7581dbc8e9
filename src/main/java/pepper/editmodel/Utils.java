/*
 * Static helpers that rebuild the upper and lower words of an edit sequence as strings, resolve
 * output file paths, and save or load a ParamUpdater with Java serialization.
 */
package pepper.editmodel;

import fig.basic.IOUtils;
import fig.exec.Execution;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import pepper.Edit;
import pepper.Encodings;

public class Utils {

	public static String bottomWord(List<Edit> edits) {
		StringBuilder result = new StringBuilder();
		for (Edit edit : edits) {
			Encodings enc = edit.getEncodings();
			// A fission writes two lower phones and a substitution writes one; any other edit type
			// adds nothing to the lower word.
			if (edit.isFission()) {
				result.append("" + enc.phoneId2Char(edit.y)
						+ enc.phoneId2Char(edit.z));
			} else if (edit.isSubstitution()) {
				result.append("" + enc.phoneId2Char(edit.y));
			}
		}
		return result.toString();
	}

	public static String topWord(List<Edit> edits) {
		StringBuilder result = new StringBuilder();
		for (Edit edit : edits) {
			Encodings enc = edit.getEncodings();
			result.append("" + enc.phoneId2Char(edit.x));
		}
		return result.toString();
	}

	public static String safeGetExecFilePath(String fileName) {
		String result = Execution.getFile(fileName);
		// Falls back to the bare name when Execution has no path for it.
		if (result == null) {
			return fileName;
		} else {
			return result;
		}
	}

	public static void saveParamUpdater(ParamUpdater upd, String filePath) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(filePath);
		// The updater and every object it refers to must be Serializable, or writeObject throws.
		oos.writeObject(upd);
		oos.close();
	}
	
	public static ParamUpdater restoreParamUpdater(String filePath) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(filePath);
		try {
			// Throws ClassCastException if the file holds an object of another type.
			return (ParamUpdater) ois.readObject();
		} finally {
			ois.close();
		}
	}

}
