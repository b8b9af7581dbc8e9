package nuts.math;

/**
 * Edge posteriors of a pairwise model; only a type for now (the infer classes that fill it have
 * lost their bodies).
 */
public class EdgePosteriors<V> {
}
