/*
 * Stores a sparse feature vector as a Counter from feature names to doubles and delegates reads,
 * writes, increments and iteration to it. The copy constructor and add() read another vector
 * through its keys and getValue().
 */
package pepper;

import java.util.Iterator;

import nuts.util.Counter;

// Implements feature vector using a Counter, which maps Strings to doubles
public class SparseFeatureVector implements FeatureVector {
	private Counter<String> counter;

	public SparseFeatureVector() {
		this.counter = new Counter<String>();
	}
	
	/**
	 * Copies every key/value pair of model into a new Counter, so later writes to this vector
	 * leave model unchanged.
	 */
	public SparseFeatureVector(FeatureVector model){
		this.counter = new Counter<String>();
		for(String key: model){
			double count = model.getValue(key);
			counter.setCount(key, count);
		}
	}

	@Override
	public double getValue(String feature) {
		return counter.getCount(feature);
	}

	@Override
	public void setValue(String feature, double value) {
		counter.setCount(feature, value);
	}

	@Override
	public void incrValue(String feature, double value) {
		counter.incrementCount(feature, value);
	}

	@Override
	public void add(FeatureVector v2, double scalingFactor) {
		// Computes this += scalingFactor * v2 over v2's keys only; e.g. a:1 plus v2 a:2 with
		// factor 0.5 gives a:2.
		for (String key : v2) {
			double increment = v2.getValue(key) * scalingFactor;
			counter.incrementCount(key, increment);
		}
	}
	
	// Prints at most the first 10 entries unless a fixed representation was set.
	private String stringRepn = null;
	public String toString() {
		
		// A fixed representation is returned verbatim even after the values change.
		if(stringRepn != null){
			return stringRepn;
		}
		
		int c =0;
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (String key : counter) {
			if(c++ > 0){
				sb.append(' ');
			}
			// c is incremented before this test, so the 11th key adds a space and then " ..." in
			// place of itself.
			if(c > 10){
				sb.append(" ...");
				break;
			}
			sb.append(key+":"+counter.getCount(key));
		}
		sb.append(']');
		return sb.toString();

	}
	
	// Override toString
	public void setStringRepn(String stringRepn){
		this.stringRepn = stringRepn;
	}

	@Override
	public Iterator<String> iterator() {
		return counter.iterator();
	}

}
