package pepper;

/**
 * A sound change seen as a map on feature vectors; applyInverse undoes applyRule.
 */
public interface Rule {

	public FeatureVector applyRule(FeatureVector fv);

	public FeatureVector applyInverse(FeatureVector fv);
}
