/*
 * Draws a contour plot and then a filled contour plot of a grid of z values into one PDF, by
 * writing an R script and data files to a temp directory and running R in batch mode. The grid is
 * either given directly or, when a Function is supplied, sampled by create over ranges and
 * resolutions that the setters must change before savePlot. z is written row by row and rebuilt in
 * R with byrow=TRUE, so z[i][j] pairs x[i] with y[j].
 */
package nuts.math;

import fig.basic.IOUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.maxent.Function;

public class Plot3D {
	private double[] x;
	private double[] y;
	private double[][] z;

	/**
	 * When set, create overwrites x, y and z on every savePlot call.
	 */
	private Function f;
	private double min_x = 0.0;
	private double max_x = 1.0;
	private double min_y = 0.0;
	private double max_y = 1.0;
	private int res_x = 100;
	private int res_y = 100;
	
	
	public Plot3D(double[] x, double[] y, double[][] z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Plot3D(Function f) {
		this.f = f;
	}

	public void savePlot(File outputPDFFile) {
		create();
		File tempDir = IO.getTempDir("r-temp");
		File rScriptFile = new File(tempDir, "script.r");
		PrintWriter rscript = IOUtils.openOutEasy(rScriptFile);

		rscript.println("pdf('" + Plot2D.escapeQuote(outputPDFFile.getAbsolutePath()) + "')");
		
		// write x values to file
		File file_x = new File(tempDir,"data_x.csv");
		writeToFile(file_x, x);
		// Only the file name is written, so R finds the file because it runs with tempDir as its
		// working directory.
		rscript.println("data_x <- scan('"+Plot2D.escapeQuote(file_x.getName())+"')");
		
		// write y values to file
		File file_y = new File(tempDir,"data_y.csv");
		writeToFile(file_y, y);
		rscript.println("data_y <- scan('"+Plot2D.escapeQuote(file_y.getName())+"')");
		
		// write z values to file
		File file_z = new File(tempDir,"data_z.csv");
		writeToFile(file_z, z);
		rscript.println("data_z <- scan('"+Plot2D.escapeQuote(file_z.getName())+"')");
		
		// Rows equal x.length and columns y.length, matching the row-by-row order of file_z.
		rscript.println("z <- matrix(data_z, "+x.length+","+y.length+", byrow=TRUE)");
		
		rscript.println("contour(data_x,data_y,z)");
		rscript.println("filled.contour(data_x,data_y,z,color.palette=heat.colors)");
		// save pdf file
		rscript.println("dev.off()");
		rscript.close();

		File rOut = new File(tempDir, "rOut");
		IO.call(Plot2D.rPath + " CMD BATCH " + rScriptFile.getName() + " "
				+ rOut.getName(), null, tempDir);
	}
	
	/**
	 * Grid points start at the minimum and stop one step short of the maximum: res_x=100 over
	 * [0,1] gives 0, 0.01, ..., 0.99.
	 */
	private void create() {
		if(f == null) return;
		
		double int_x = max_x-min_x;
		double int_y = max_y-min_y;
		x = new double[res_x];
		y = new double[res_y];
		for(int i=0;i<res_x;i++) {
			x[i] = min_x+(((double)i)/res_x)*int_x;
		}
		
		for(int i=0;i<res_y;i++) {
			y[i] = min_y+(((double)i)/res_y)*int_y;
		}
		
		z = new double[res_x][res_y];
		for(int i=0;i<res_x;i++) {
			for(int j=0;j<res_y;j++) {
				double[] cur = new double[]{x[i],y[j]};
				z[i][j] = f.valueAt(cur);
			}
		}
	}
	
	/**
	 * Each row is assumed to be as long as row 0; an empty matrix writes an empty file.
	 */
	private void writeToFile(File f, double[][] matrix) {
		PrintWriter out = IOUtils.openOutEasy(f);
		for(int r=0;r<matrix.length;r++) {
			for(int c=0;c<matrix[0].length;c++) {
				out.println(CSV.body(matrix[r][c]));
			}
		}
		out.close();
	}

	private void writeToFile(File f, double[] data) {
		PrintWriter out = IOUtils.openOutEasy(f);
		for (double datum : data)
			out.println(CSV.body(datum));
		out.close();
	}

	public static class Tester implements Runnable {
		public void run() {
			// The sampled surface is x + y squared; dimension throws but is never called on this
			// path.
			Function f = new Function() {
				
				@Override
				public double valueAt(double[] x) {
					return x[0]+x[1]*x[1];
				}
				
				@Override
				public int dimension() {
					throw new RuntimeException();
				}
			};
			
			Plot3D plot = new Plot3D(f);
			File out = new File(Execution.getFile("out.pdf"));
			plot.savePlot(out);
		}
	}
	
	public static void main(String[] args) {
		IO.run(args, new Tester());
	}

	public double getMin_x() {
		return min_x;
	}

	public void setMin_x(double minX) {
		min_x = minX;
	}

	public double getMax_x() {
		return max_x;
	}

	public void setMax_x(double maxX) {
		max_x = maxX;
	}

	public double getMin_y() {
		return min_y;
	}

	public void setMin_y(double minY) {
		min_y = minY;
	}

	public double getMax_y() {
		return max_y;
	}

	public void setMax_y(double maxY) {
		max_y = maxY;
	}

	public int getRes_x() {
		return res_x;
	}

	public void setRes_x(int resX) {
		res_x = resX;
	}

	public int getRes_y() {
		return res_y;
	}

	public void setRes_y(int resY) {
		res_y = resY;
	}
}
