/*
 * Stores and restores a ParamsTracker with Java serialization over IOUtils binary streams, and
 * gives two implementations that differ only in how a language maps to edit parameters:
 * HomoParamsTracker returns one shared EditParam for every language, while ParamsTrackerMap looks
 * each language up in a map. Both hold the root word model.
 */
package goblin;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.PhonemeModel;

/**
 * Static utilities over {@link ParamsTracker}, and its two forms.
 */
public class ParamsTrackers {

	public static void saveParamsTracker(ParamsTracker tracker, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(tracker);
		oos.close();
	}

	public static ParamsTracker restoreParamsTracker(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		// The stream must hold a ParamsTracker, else the cast throws ClassCastException; the
		// classes of the saved objects must be loadable or readObject throws
		// ClassNotFoundException.
		ParamsTracker result = (ParamsTracker) ois.readObject();
		ois.close();
		return result;
	}

	/**
	 * The same edit parameters on every branch.
	 */
	public static class HomoParamsTracker implements ParamsTracker {
		private static final long serialVersionUID = 1L;
		private final EditParam param;
		private final PhonemeModel rootModel;

		/**
		 * With the uniform root word model.
		 */
		public HomoParamsTracker(EditParam param) {
			this(param, new PhonemeModel(param.getEncodings()));
		}

		public HomoParamsTracker(EditParam param, PhonemeModel rootModel) {
			this.param = param;
			this.rootModel = rootModel;
		}

		public Encodings getEncodings() { return param.getEncodings(); }
		/**
		 * The language is ignored, so every Taxon, Taxon.dummy included, gets the same object.
		 */
		public EditParam getEditParam(Taxon lang) { return param; }
		public PhonemeModel getRootPhonemeModel() { return rootModel; }
	}

	public static class ParamsTrackerMap implements ParamsTracker {
		private static final long serialVersionUID = 1L;
		private final Map<Taxon, EditParam> params;
		private final PhonemeModel rootModel;

		public ParamsTrackerMap(Map<Taxon, EditParam> params, PhonemeModel rootModel) {
			// The map is copied, so later puts or removals on the caller's map do not reach this
			// tracker; the EditParam values are shared, not copied.
			this.params = new HashMap<Taxon, EditParam>(params);
			this.rootModel = rootModel;
		}

		public Encodings getEncodings() { return rootModel.getEncodings(); }
		public PhonemeModel getRootPhonemeModel() { return rootModel; }

		public EditParam getEditParam(Taxon lang) {
			EditParam result = params.get(lang);
			// A language with no entry fails here instead of passing null on.
			if (result == null) throw new RuntimeException("No edit parameters for the branch into " + lang);
			return result;
		}
	}
}
