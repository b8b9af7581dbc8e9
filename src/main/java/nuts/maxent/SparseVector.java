package nuts.maxent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * A sparse representation of a vector
 */
public class SparseVector {

	/**
	 * indices and values are parallel arrays: entry i holds values[i] at position indices[i].
	 * Indices need not be sorted or unique. dim is the logical length that dense arguments must
	 * match.
	 */
	private int dim;
	private int[] indices;
	private double[] values;

	/*
	 * Constructor. Builds a zero-initialized sparse vector.
	 */
	public SparseVector(int dim){
		this.indices = new int[]{};
		this.values = new double[]{};
		this.dim = dim;
	}

	/*
	 * Main builder. Creates the sparse representation of
	 * a vector with the given indices and values non-zero
	 * entries and its dimension
	 */
	public SparseVector(List<Integer> inIndices, List<Double> inValues, int dim){
		// The asserts only run when assertions are enabled.
		assert inIndices.size() == inValues.size();
		int size = inIndices.size();
		this.indices = new int[size];
		this.values = new double[size];
		this.dim = dim;
		for(int i=0; i<size; i++){
			this.indices[i] = inIndices.get(i);
			assert inIndices.get(i) < dim;
			this.values[i] = inValues.get(i);
		}
	}

	/*
	 * Creates a sparse vector from a dense array
	 */
	public SparseVector(double [] vector){
		this.dim = vector.length;
		List<Integer> indicesList = new ArrayList<Integer>();
		List<Double> valuesList = new ArrayList<Double>();
		for(int i=0; i<dim; i++){
			// Only non-zero entries are kept. For example, [0, 2.5, 0, 1] gives indices [1, 3],
			// values [2.5, 1] and dim 4.
			if(vector[i] != 0){
				indicesList.add(i);
				valuesList.add(vector[i]);
			}
		}
		this.indices = new int[valuesList.size()];
		this.values = new double[valuesList.size()];
		for(int i=0; i<valuesList.size(); i++){
			this.indices[i] = indicesList.get(i);
			this.values[i] = valuesList.get(i);
		}
	}

	/*
	 * Creates a sparse vector from a hashmap
	 */
	public SparseVector(HashMap<Integer, Double> map, int dim){
		this.dim = dim;
		List<Integer> indicesList = new ArrayList<Integer>();
		List<Double> valuesList = new ArrayList<Double>();
		// Entries follow HashMap iteration order, so indices come out unsorted. Zero values in the
		// map are still stored, and keys are not checked against dim.
		for(Integer key : map.keySet()){
			Double value = map.get(key);
			indicesList.add(key);
			valuesList.add(value);
		}
		this.indices = new int[valuesList.size()];
		this.values = new double[valuesList.size()];
		for(int i=0; i<valuesList.size(); i++){
			this.indices[i] = indicesList.get(i);
			this.values[i] = valuesList.get(i);
		}

	}

	/*
	 * In-place increment over the non-zero entries. So that
	 * vector <- vector + coef * this
	 */
	public void linearIncrement(double coef, double[] vector){
		// Each stored entry is applied separately, so duplicate indices add up.
		assert vector.length == dim();
		for(int i=0; i<nonZeroEntries(); i++){
			int index = indices[i];
			double value = values[i];
			vector[index] += coef * value;
		}
	}

	/*
	 * Dot product with a given vector
	 */
	public double dotProduct(double[] vector){
		assert vector.length == dim();
		double result = 0.0;
		// An empty vector gives 0. Duplicate indices each add their share.
		for(int i=0; i<nonZeroEntries(); i++){
			int index = indices[i];
			double value = values[i];
			result += value * vector[index];
		}
		return result;
	}

	/*
	 * Returns the number of non-zero entries
	 */
	public int nonZeroEntries(){
		// This counts stored entries, which can include explicit zeros from the list or map
		// constructors.
		return indices.length;
	}

	/*
	 * Returns the dimension of the vector
	 */
	public int dim(){
		return dim;
	}

	/*
	 * Returns a String-formatted version of this vector
	 */
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for(int i=0; i<nonZeroEntries(); i++){
			builder.append(indices[i] + ":" + values[i]);
			if(i != (nonZeroEntries() - 1))
				builder.append(" ");
		}
		builder.append("]");
		return builder.toString();
	}

}
