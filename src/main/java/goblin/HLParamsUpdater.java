package goblin;

import java.io.IOException;
import java.io.ObjectInputStream;

import fig.basic.IOUtils;

import nuts.util.Counter;

public class HLParamsUpdater {
	/**
	 * Reads a serialized Counter of feature weights.
	 */
	@SuppressWarnings("unchecked")
	public static Counter<Object> restoreCounter(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		Counter<Object> result = (Counter<Object>) ois.readObject();
		ois.close();
		return result;
	}
}
