package pepper.editmodel;

import java.util.Set;

import pepper.Edit;
import pepper.Encodings;

public class TreeSampler {

	/**
	 * Each deletion gets weight del, each x -> x selfSub, each other substitution sub and each
	 * fission that keeps x fis, over the edits of sparseStructure (all edits when null); then
	 * every environment is normalized. The last argument has no effect (every caller passes
	 * false).
	 */
	public static EditParam initEditParam(final Encodings enc, final Set<Edit> sparseStructure,
			final double del, final double selfSub, final double sub, final double fis, boolean unused) {
		return EditParam.createEditParam(enc, new EditParam.Initializer() {
			@Override
			public void process() {
				for (Edit e : sparseStructure == null ? Edit.allEdits(enc) : sparseStructure)
					if (e.isInDelSub())
						set(e, e.isDeletion() ? del : e.isSelfSubstitution() ? selfSub : e.isSubstitution() ? sub : fis);
			}
		}).normalize();
	}
}
