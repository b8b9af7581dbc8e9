/*
 * Holds one iteration's state of a Dirichlet process mixture sampler: the concentration alpha0,
 * stick-breaking weights, one location per stick, one cluster indicator per datum, and the data.
 * ensureEnoughSticks grows the sticks and locationParams together, one stick and one prior draw at
 * a time, so index k in both refers to the same cluster. toString walks those clusters and lists
 * the points whose indicator matches. The setters store the given objects directly, without
 * copying.
 */
package slice.stickrep;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.EasyFormat;

import slice.util.TruncatedBeta;

/**
 * a class that contains characteristic information about a given DPM sampler at
 * a given iteration for a data set
 * 
 */
public class DPMSample<L extends Location<D>, D> {

    private double alpha0 = 1.0;
    /* others: */
    private Sticks sticks = new LinkedSticks();
    private List<L> locationParams = new ArrayList<L>();
    private List<Integer> indicators = new ArrayList<Integer>();
    /* true data: */

    private List<D> data = new ArrayList<D>();

    /**
     * ensure that enough sticks is present for a dpm sample
     * 
     * @param u
     *            i.i.d. sampled uniform(0,1) variate from which u < w exists
     */
    public void
    ensureEnoughSticks(double u, LocationDistribution<L, D> prior, Random rand) {
	// Stops once the unassigned mass is below u; since every later stick is cut from that
	// remainder, no stick not yet made can reach a weight of u. For example, with a remainder of
	// 0.3 and u = 0.2, it keeps breaking until the remainder falls under 0.2.
	while (getSticks().remainingStickLength() >= u) {
	    sampleNewStick(prior, rand);
	}
    }

    // helper function for ensureEnoughSticks
    private void sampleNewStick(LocationDistribution<L, D> prior, Random rand) {
	// With bounds 0 and 1 this is the plain Beta(1, alpha0) break ratio; the stick and its
	// location are added together so the two lists stay aligned.
	TruncatedBeta beta = new TruncatedBeta(getAlpha0(), 0, 1);
	double v = beta.sample(rand);
	getSticks().add(v);
	getLocationParams().add(prior.sample(rand));
    }

    @Override
    public String toString() {
	return toString(null);
    }

    public String toString(List<Double> aux) {
	assert aux == null || aux.size() == locationParams.size();
	StringBuilder builder = new StringBuilder();

	for (int clusterIndex = 0; clusterIndex < locationParams.size(); clusterIndex++) {
	    builder.append("Stick " + clusterIndex + ", " + "length: "
		    + EasyFormat.fmt(sticks.retreiveW(clusterIndex)) + " (v = "
		    + EasyFormat.fmt(sticks.retreiveV(clusterIndex)) + "), "
		    + "loc. dist.: "
		    + locationParams.get(clusterIndex).toString());
	    if (aux != null)
		builder.append(", aux: "
			+ EasyFormat.fmt(aux.get(clusterIndex)));
	    builder.append("\n");
	    for (int dataIndex = 0; dataIndex < data.size(); dataIndex++) {
		if (indicators.get(dataIndex) == clusterIndex) {
		    double ll = locationParams.get(clusterIndex)
			    .unnormLoglikelihood(data.get(dataIndex));
		    builder.append("\tPoint " + dataIndex + ", " + "value: "
			    + data.get(dataIndex).toString() + ", "
			    + "log p(y|loc) propto " + ll + "\n");
		}
	    }
	}
	return builder.toString();
    }

    public void setAlpha0(double alpha0) {
	this.alpha0 = alpha0;
    }

    public void setData(List<D> data) {
	this.data = data;
    }

    public void setIndicators(List<Integer> indicators) {
	this.indicators = indicators;
    }

    public void setLocationParams(List<L> locationParams) {
	this.locationParams = locationParams;
    }

    public void setSticks(Sticks sticks) {
	this.sticks = sticks;
    }

    public double getAlpha0() {
	return alpha0;
    }

    public List<D> getData() {
	return data;
    }

    public List<Integer> getIndicators() {
	return indicators;
    }

    public List<L> getLocationParams() {
	return locationParams;
    }

    public Sticks getSticks() {
	return sticks;
    }

}
