package slice.ndp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;
import nuts.util.EasyFormat;

import slice.stickrep.ImmutableSticks;
import slice.stickrep.LinkedSticks;
import slice.stickrep.Location;
import slice.stickrep.Sticks;

/**
 * The Location variable for a Nested Dirichlet Process.
 * 
 * 
 */
public class NDPLocation<L extends Location<D>, D> implements
	Location<DistributionToken<D>> {

    /**
     * list of atoms
     */
    private final List<L> subLocations;

    /**
     * proportion for each subcluster. subLocation[k] has probability w[k].
     */
    private final Sticks w;

    public List<L> getSubLocations() {
	return subLocations;
    }

    public Sticks getW() {
	return w;
    }

    /**
     * @param subLocations
     *            list of locations
     * @param w
     *            sticks giving the probability of each location
     */
    public NDPLocation(List<L> subLocations, Sticks w) {
	// Exactly one stick weight per sub-location is required.
	assert subLocations.size() == w.nSticks();
	this.subLocations = CollUtils.archive(subLocations);
	this.w = new ImmutableSticks(w);
    }

    public static <L extends Location<D>, D> NDPLocation<L, D> createNDPLocationFromVs(
	    List<L> subLocations, List<Double> vs) {
	// Each v is a break ratio, so the order of vs fixes the weights.
	Sticks sticks = new LinkedSticks();
	for (double v : vs)
	    sticks.add(v);
	return new NDPLocation<L, D>(subLocations, sticks);
    }

    public int truncation() {
	return w.nSticks();
    }

    @Override
    public double unnormLoglikelihood(DistributionToken<D> x) {
	// Mixture over the truncated sticks for each point, its log summed over points. For example,
	// w = (0.5, 0.25) with likelihoods (0.2, 0.4) gives 0.5*0.2 + 0.25*0.4 = 0.2. The remaining
	// stick gets no weight.
	double logProd = 0;
	for (int i = 0; i < x.size(); i++) {
	    double sum = 0;
	    for (int l = 0; l < truncation(); l++) {
		double likelihood = Math.exp(subLocations.get(l)
			.unnormLoglikelihood(x.getPoint(i)));
		sum += w.retreiveW(l) * likelihood;
	    }
	    logProd += Math.log(sum);
	}
	return logProd;
    }

    /*
     * the number of points to draw for each sample. hard coded
     */
    public static int numberOfPointPerCluster = 20;

    /*
     * whether or not to replace the indicators from sticks by a fixed
     * grouping of consecutive sampled points.
     */
    public static boolean eraseIndicatorInfo = true;

    /*
     * the number of consecutive points put in each cluster. only has
     * effect if eraseIndicatorInfo = true
     */
    public static int numberPerClusterInit = 2;

    @Override
    public DistributionToken<D> sample(Random rand) {

	List<D> points = new ArrayList<D>();
	List<Integer> indicators = new ArrayList<Integer>();
	for (int i = 0; i < numberOfPointPerCluster; i++) {
	    // Scaling into [0, 1 - remaining) keeps retreiveIndex on an existing stick. This draws
	    // from the weights renormalized over the truncation. With remaining 0.25, u lies in [0,
	    // 0.75).
	    double curRand = rand.nextDouble() * (1 - w.remainingStickLength());
	    int subClusterIndex = w.retreiveIndex(curRand);

	    if (eraseIndicatorInfo) {
		// Consecutive pairs share a label. With 20 points and 2 per group, the labels are 0..9,
		// and nothing here checks them against truncation().
		indicators.add(i / numberPerClusterInit);
	    } else
		indicators.add(subClusterIndex);

	    // The point is drawn from the sampled sub-cluster even when its indicator is replaced.
	    points.add(subLocations.get(subClusterIndex).sample(rand));
	}

	return new DistributionToken<D>(points, indicators, truncation());
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	for (int l = 0; l < w.nSticks(); l++) {
	    builder.append(EasyFormat.fmt(w.retreiveW(l)) + " "
		    + getSubLocations().get(l).toString() + " ");
	    if (l != w.nSticks() - 1)
		builder.append("+ ");
	}
	return builder.toString();
    }
}
