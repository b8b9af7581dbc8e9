package facto;

import java.util.Random;

import nuts.util.CoordinatesPacker;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class DimerModel {

	public CoordinatesPacker.MSCoordinatePacker packer;
	public int N;
	public int[][] squares;
	public final static int BLANK = -1, FORBID = -2, REJECT = -1;
	
	private boolean inRange(int row, int col){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private boolean nghbr(int row1, int col1, int row2){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int nRows(int col){
		throw new Error("Unresolved compilation problem: \n");
	}

	public int nRows(){
		throw new Error("Unresolved compilation problem: \n");
	}
	public int nCols(){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private boolean inBound(int row) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int canFlip(int row, int col, boolean up){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int leftDiag(int row, int col){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int rightDiag(int row, int col){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void mcmcSteps(Random rand, int n, SummaryStatistics acceptPr) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public boolean mcmcStep(Random rand) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void flip(int row, int col, boolean up){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void checkValid() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public String print(double[] naturalParameters, int path){
		throw new Error("Unresolved compilation problems: \n\tTable cannot be resolved to a type\n\tTable cannot be resolved to a type\n\tThe method populate() of type new Populator(){} must override or implement a supertype method\n");
	}
	
	public DimerModel(int N) {
		throw new Error("Unresolved compilation problems: \n\tThe import edu.berkeley.nlp.ui cannot be resolved\n\tTable cannot be resolved to a type\n\tTable cannot be resolved to a type\n\tThe method populate() of type new Populator(){} must override or implement a supertype method\n\tThe constructor MFBP(double[], Factor[], boolean) is undefined\n");
	}
	
	
	public Factor getPairwiseFactor(final int firstPath){
		throw new Error("Unresolved compilation problem: \n\tThe type new Factor(){} must implement the inherited abstract method Factor.entropy(double[])\n");
	}

	@Override
	public String toString() {
		throw new Error("Unresolved compilation problems: \n\tTable cannot be resolved to a type\n\tTable cannot be resolved to a type\n\tThe method populate() of type new Populator(){} must override or implement a supertype method\n");
	}
	
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tThe constructor MFBP(double[], Factor[], boolean) is undefined\n");
	}
	
}
