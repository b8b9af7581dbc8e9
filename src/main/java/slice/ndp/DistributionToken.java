package slice.ndp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.util.CollUtils;

/**
 * a complicated data structure that contain the observed distributions for a
 * Nested Dirichlet process, and the membership information for the
 * distributions.
 * 
 */
public class DistributionToken<D> {

    /**
     * the actual distributions
     */
    private final List<D> points;

    /**
     * a list with the same length as {@link #points} such that k =
     * indicators[l] indicates that points[l] belong to the kth sub-cluster of
     * its own class
     */
    private final List<Integer> indicators;

    /**
     * inversed membership list, rebuilt from indicators after each change.
     * inverse[k] = points indicated to belong to kth cluster
     */
    private Map<Integer, Set<D>> inverse;

    /**
     * truncation level. used to check range of elements in indicators
     */
    private final int truncation;

    public DistributionToken(List<D> points, List<Integer> indicators,
	    int truncation) {
	this.points = CollUtils.archive(points);
	// Indicators are copied, so the caller's list can change without desynchronizing inverse.
	this.indicators = new ArrayList<Integer>();
	this.indicators.addAll(indicators);
	this.truncation = truncation;
	// inverse must be built before membersOfCluster or toString is used.
	refreshInverse();
    }

    /*
     * re-build inverse map from indicators.
     */
    private void refreshInverse() {
	// Rebuilt from scratch on every change, costing O(size()) per setIndicators. Points go into
	// HashSets, so points that are equal count once per cluster.
	inverse = new HashMap<Integer, Set<D>>();
	for (int i = 0; i < indicators.size(); i++) {
	    int clusterIndex = indicators.get(i);
	    int dataIndex = i;
	    Set<D> set = inverse.get(clusterIndex);
	    if (set == null) {
		set = new HashSet<D>();
		inverse.put(clusterIndex, set);
	    }
	    set.add(points.get(dataIndex));
	}
    }

    /**
     * 
     * @return the number of elements
     */
    public int size() {
	return indicators.size();
    }

    /**
     * 
     * @param i
     * @return the l such that points[i] belongs to the cluster
     *         with index l
     */
    public int getIndicators(int i) {
	return indicators.get(i);
    }

    /**
     * 
     * @param i
     * @return the distribution with index i
     */
    public D getPoint(int i) {
	return points.get(i);
    }

    /**
     * set the association of ith distribution to lth cluster
     * 
     * @param i
     * @param l
     */
    public void setIndicators(int i, int l) {
	// The range is enforced only when assertions are enabled, and the constructor never checks it.
	assert l >= 0 && l < truncation;
	indicators.set(i, l);
	refreshInverse();
    }

    public Collection<D> membersOfCluster(int l) {
	// Returns a fresh set, so callers may modify it freely; a label with no points gives an empty
	// set.
	Collection<D> result = new HashSet<D>();
	if (inverse.get(l) != null) {
	    result.addAll(inverse.get(l));
	}
	// Under assertions every call also does a linear scan.
	assert result.equals(slowMembersOfCluster(l));
	return result;
    }

    // used in assertions only
    private Collection<D> slowMembersOfCluster(int l) {
	Collection<D> result = new HashSet<D>();
	for (int i = 0; i < size(); i++) {
	    if (getIndicators(i) == l)
		result.add(getPoint(i));
	}
	return result;
    }

    @Override
    public String toString() {
	StringBuilder result =  new StringBuilder();
	// Only labels holding at least one point appear, in HashMap order.
	for (int clusterIndex : inverse.keySet()) {
	    result.append("(" + clusterIndex + " : "
			    + membersOfCluster(clusterIndex) + ") ");
	}
	return result.toString();
    }

}
