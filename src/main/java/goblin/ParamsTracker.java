package goblin;

import java.io.Serializable;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.PhonemeModel;

/**
 * The parameters of the whole tree: the edit parameters of the branch into each language and the
 * distribution of root words.
 */
public interface ParamsTracker extends Serializable {
	public Encodings getEncodings();
	public EditParam getEditParam(Taxon lang);
	public PhonemeModel getRootPhonemeModel();
}
