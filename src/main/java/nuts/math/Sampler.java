package nuts.math;

public interface Sampler<T> {

    public T sample();

    /** Importance weight of the draw last returned by sample(). */
    public double previousSampleWeigth();
}
