package nuts.math;

/**
 * Thrown when a sampler is asked to draw from a distribution of total mass zero.
 */
public class MeasureZeroException extends Exception {

    private static final long serialVersionUID = 1L;

    public MeasureZeroException() {
        super();
    }

    public MeasureZeroException(String message) {
        super(message);
    }
}
