/*
 * Collects 2D point series and renders them to a PDF by writing an R script and CSV data files
 * into a temp directory, then running R in batch mode. Series come in through addSeries or
 * addTimeSeries, or through Plot2DFactory, which groups raw (x, y) samples by series name and x
 * value and turns each group into a median point with 25th/75th percentile bars. savePlot first
 * draws an empty frame spanning every point and bar end, then adds axes, box, an optional legend,
 * and each series' points, lines and bars. The lists datasets, connects, hasCIs and datasetNames
 * are indexed by series number and must stay aligned.
 */
package nuts.math;

import fig.basic.IOUtils;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.util.CollUtils;

public class Plot2D {
  /**
   * Each constant's name is passed verbatim as the first argument of R's legend().
   */
  public enum LegendPlacements {topright,topleft,bottomleft,bottomright};
  @Option
  public static String rPath = "R";
  
  /**
   * Shared by every no-argument constructor and by main, so options parsed in main reach all plots
   * built that way.
   */
  public static Plot2DOptions defaultPlot2DOptions = new Plot2DOptions();

  public static class Plot2DOptions {
    @Option
    public String xAxis = "";
    @Option
    public String yAxis = "";

    @Option
    public boolean xlogscale = false;
    @Option
    public boolean ylogscale = false;

    @Option
    public LegendPlacements legendPlacement = LegendPlacements.topright;

    @Option
    public boolean connects = true;

    /**
     * Keeps every n-th point in addSeries; must be at least 1 because it is used as a modulus.
     */
    @Option
    public int samplingInterval = 1;
    
    /**
     * Optional series-to-style remap read by getPermuted; a series index beyond its end keeps its
     * own number.
     */
    @Option
    public ArrayList<Integer> stypeMapping = null;
    
    @Option
    public int lineWidth=5;
    
    @Option
    public int axesWidth=5;
    
    @Option
    public boolean noBox=false;
    
    /**
     * Cycled by style index modulo the list size, so a fourth series reuses the first colour.
     */
    @Option
    public ArrayList<String> colors = new ArrayList<String>(Arrays.asList("blue4","darkred","darkgreen"));
  }

  /**
   * Maps a series index to the style index used for symbol and colour, e.g. a mapping [2,0] turns
   * 0 into 2, 1 into 0 and leaves 2 as 2.
   */
  public int getPermuted(int n) {
    if(options.stypeMapping!=null && n<options.stypeMapping.size())
      return options.stypeMapping.get(n);
    else 
      return n;
  }
  
  /**
   * Becomes true once any series has a non-empty name; the legend then lists every series, and
   * unnamed ones show as "Series i".
   */
  private boolean printLegend = false;
  private List<List<Point>> datasets = CollUtils.list();
  private List<String> datasetNames = CollUtils.list();
  private List<Boolean> connects = CollUtils.list();
  private List<Boolean> hasCIs = CollUtils.list();
  private final Plot2DOptions options;
    
  public Plot2D(Plot2DOptions options) {
    this.options = options;
  }
  
  public Plot2D() {
    this.options = defaultPlot2DOptions;
  }
    
  /**
   * ciD and ciU are the lower and upper ends of the point's error bar.
   */
  public static class Point {
    private final double x;
    private final double y;
    private final double ciD;
    private final double ciU;
    
    public Point(double x, double y, double ciD, double ciU) {
      this.x=x;
      this.y=y;
      this.ciD=ciD;
      this.ciU=ciU;
    }
    /**
     * Collapsing both bar ends onto y gives a zero-length bar and lets minmaxdata still cover the
     * point.
     */
    public Point(double x, double y) {
      this.x=x;
      this.y=y;
      this.ciD=y;
      this.ciU=y;
    }
  }

  public static class Plot2DFactories {
    public final Plot2DOptions options;

    public Plot2DFactories(Plot2DOptions options) {
      this.options = options;
    }

    public Plot2DFactories() {
      this(defaultPlot2DOptions);
    }

    private Map<String, Plot2DFactory> factories = CollUtils.map();

    /**
     * The default factory is built on every call, because Java evaluates the argument before the
     * lookup.
     */
    public Plot2DFactory getFactory(String key) {
      return CollUtils.getNoNull(factories, key, new Plot2DFactory(
          options));
    }

    public void saveAllPlots(File directory) {
      // The result is ignored, so an existing directory is reused and its same-named PDFs are
      // overwritten.
      directory.mkdir();
      for (String key : factories.keySet()) {
        File plotFile = new File(directory, key + ".pdf");
        Plot2D plot = factories.get(key).getPlot2D();
        plot.savePlot(plotFile);
      }
    }
  }

  public static class Plot2DFactory {
    private final Plot2DOptions options;

    public Plot2DFactory(Plot2DOptions options) {
      this.options = options;      
    }
    
    public Plot2DFactory() {
      this(defaultPlot2DOptions);
    }


    /**
     * For each series name, a statistics map from x to the y values added at that x.
     */
    private Map<String, StatisticsMap.DescriptiveStatisticsMap<Double>> data = CollUtils
        .map();


    public void add(String seriesName, double x, double y) {
      StatisticsMap.DescriptiveStatisticsMap<Double> currentMap = data
          .get(seriesName);
      if (currentMap == null) {
        currentMap = new StatisticsMap.DescriptiveStatisticsMap<Double>();
        data.put(seriesName, currentMap);
      }
      currentMap.addValue(x, y);
    }

    public Plot2D getPlot2D() {
      Plot2D result = new Plot2D(options);
      List<String> keys = CollUtils.list(data.keySet());
      // Sorting the names fixes series order, and with it each series' symbol, colour and legend
      // position.
      Collections.sort(keys);
      for (String key : keys) {
        StatisticsMap.DescriptiveStatisticsMap<Double> currentMap = data
            .get(key);

        List<Point> current = CollUtils.list();
        for (double x : currentMap.keySet()) {
          // For the Tester's "series" at x=2, the y values 3, 4 and 5 give median 4 with bars at
          // the map's 25th and 75th percentiles.
          current.add(new Point(x, currentMap.median(x), currentMap
              .percentile(x, .25), currentMap.percentile(x, .75)));
        }
        // Points are sorted by x so connecting lines run left to right, and bars are always drawn.
        result.addSeries(current, options.connects, key, true, true, options.samplingInterval);
      }
      return result;
    }

  }

  public void addSeries(List<Point> _points, boolean connect, String name,
      boolean sortPoints, boolean printCIs, int samplingInterval) {
    // The copy keeps the caller's list unchanged by the sort.
    if (sortPoints) {
      _points = CollUtils.list(_points);
      Collections.sort(_points, new Comparator<Point>() {
        public int compare(Point arg0, Point arg1) {
          return Double.compare(arg0.x, arg1.x);
        }
      });
    }
    List<Point> points = CollUtils.list();
    // Sampling runs after sorting; interval 3 on seven points keeps indices 0, 3 and 6.
    for (int i = 0; i < _points.size(); i++) {
      if (i % samplingInterval == 0) {
        points.add(_points.get(i));
      }
    }

    // A null name is stored as "", which counts as unnamed for the legend.
    if (name == null)
      name = "";

    // All four parallel lists are appended together so index i refers to the same series in each.
    datasets.add(points);
    connects.add(connect);
    hasCIs.add(printCIs);
    datasetNames.add(name);
    if (!name.equals(""))
      printLegend = true;
  }

  public void addSeries(List<Pair<Double, Double>> numbers) {
    addSeries(numbers, "");
  }

  public void addSeries(List<Pair<Double, Double>> numbers, String name) {
    addSeries(numbers, options.connects, name);
  }

  /**
   * Pairs become points without bars, kept in the given order with no sampling.
   */
  public void addSeries(List<Pair<Double, Double>> numbers, boolean connect,
      String name) {
    List<Point> points = CollUtils.list();
    for (Pair<Double, Double> n : numbers)
      points.add(new Point(n.getFirst(), n.getSecond()));
    addSeries(points, connect, name, false, false, 1);
  }

  public void addTimeSeries(List<Double> numbers) {
    addTimeSeries(numbers, "");
  }

  public void addTimeSeries(List<Double> numbers, String name) {
    addTimeSeries(numbers, options.connects, name);
  }

  /**
   * The x value of each number is its list index, starting at 0.
   */
  public void addTimeSeries(List<Double> numbers, boolean connect, String name) {
    List<Pair<Double, Double>> pairs = CollUtils.list();
    for (int i = 0; i < numbers.size(); i++) {
      pairs.add(Pair.makePair((double) i, numbers.get(i)));
    }
    addSeries(pairs, connect, name);
  }
  
  public List<Pair<Integer, String>> symbolColors(int n) {
    List<Pair<Integer, String>> list = CollUtils.list();
    for (int _i = 0; _i < n; _i++) {
      int i = getPermuted(_i);
      // Symbol numbers stay in 1..19; with the default colours, style index 4 gives symbol 5 and
      // 'darkred'. The colour is wrapped in single quotes as an R string literal.
      list.add(Pair.makePair(1 + i % 19, "'"+options.colors.get(i%options.colors.size())+"'"));
    }
    return list;
  }

  /**
   * With two connected series and default options this yields
   * pch=c(1,2),lty=c(1,2),col=c('blue4','darkred'). Line types reuse the symbol numbers and are
   * emitted only when every series is connected.
   */
  public String symbolColorsStr(int n) {
    StringBuilder result = new StringBuilder();
    result.append("pch=c(");
    List<Pair<Integer, String>> list = symbolColors(n);
    for (int i = 0; i < n; i++) {
      result.append(list.get(i).getFirst() + (i == n - 1 ? "" : ","));
    }
    result.append("),");
    if(allConnect()) {
      result.append("lty=c(");
      for (int i = 0; i < n; i++) {
        result.append(list.get(i).getFirst() + (i == n - 1 ? "" : ","));
      }
      result.append("),");
      
    }
    result.append("col=c(");
    for (int i = 0; i < n; i++) {
      result.append(list.get(i).getSecond() + (i == n - 1 ? "" : ","));
    }
    result.append(")");
    return result.toString();
  }

  public void savePlot(File outputPDFFile) {
    File tempDir = IO.getTempDir("r-temp");
    File rScriptFile = new File(tempDir, "script.r");
    PrintWriter rscript = IOUtils.openOutEasy(rScriptFile);

    rscript.println("pdf('" + escapeQuote(outputPDFFile.getAbsolutePath())
        + "')");
    // Sets R's base text size in points for everything drawn afterwards.
    rscript.println("par(ps=30)");
    
    // Must precede the axes, points and arrows, which all add to the plot this call opens.
    initPlot(tempDir, rscript);
    
    // Sides 1 to 4 are bottom, left, top and right, so every side gets an axis of the configured
    // width.
    for(int miniI=1;miniI<=4;miniI++)
      rscript.println("axis("+miniI+",lwd="+options.axesWidth+")");
    rscript.println("box(lwd="+options.axesWidth+")");

    if (printLegend) {
      String legendStr = "legend('" + options.legendPlacement + "', c(";
      for (int i = 0; i < datasets.size(); i++) {
        legendStr += "'"
            + (datasetNames.get(i).equals("") ? "Series " + i : escapeQuote(datasetNames.get(i))) + "'"
            + (i == datasetNames.size() - 1 ? "" : ",");
      }
      legendStr += "), " + symbolColorsStr(datasets.size());
      legendStr += ",bty='n',lwd="+options.lineWidth+",y.intersp=2)";
      rscript.println(legendStr);
    }

    // The same style list the legend used, so legend entries match what is drawn.
    List<Pair<Integer, String>> list = symbolColors(datasets.size());
    for (int i = 0; i < datasets.size(); i++) {
      Pair<Integer, String> curSymCol = list.get(i);
      File curFile = new File(tempDir, "dataset" + i + ".csv");
      writeCSVToFile(curFile, datasets.get(i));
      // The CSV has no header, so R reads the two columns as x and y.
      rscript.println("data" + i + " <- read.table('"
          + escapeQuote(curFile.getAbsolutePath()) + "',sep=',')");
      // Type 'b' draws both symbols and connecting lines.
      rscript.println("points(data" + i + ",col=" + curSymCol.getSecond()
          + ",pch=" + curSymCol.getFirst()
          + (connects.get(i) ? ",type='b',lwd="+options.lineWidth+",lty=" + curSymCol.getFirst() : "")
          + ")");
      // Bars use three one-column files read back as plain vectors; code=3 with angle=90 draws
      // flat caps at both ends.
      if(hasCIs.get(i)) {
        File curFiled = new File(tempDir, "datasetd"+i + ".csv");
        File curFileu = new File(tempDir, "datasetu"+i + ".csv");
        File xF = new File(tempDir, "xF"+i + ".csv");
        writeCIsToFile(curFiled, datasets.get(i), true);
        writeCIsToFile(curFileu, datasets.get(i), false);
        writeXsToFile(xF, datasets.get(i));
        rscript.println("datad" + i + " <- as.vector(as.matrix(read.table('"
            + escapeQuote(curFiled.getAbsolutePath()) + "',sep=',')))");
        rscript.println("datau" + i + " <- as.vector(as.matrix(read.table('"
            + escapeQuote(curFileu.getAbsolutePath()) + "',sep=',')))");
        rscript.println("x" + i + " <- as.vector(as.matrix(read.table('"
            + escapeQuote(xF.getAbsolutePath()) + "',sep=',')))");
        rscript.println("arrows(x"+i+",datad" + i + ",x"+i+",datau"+i+",col=" + curSymCol.getSecond()+",code=3,length=0.1,angle=90,lwd="+options.lineWidth+")");
      }
    }
    // save the pdf file
    rscript.println("dev.off()");
    rscript.close();

    File rOut = new File(tempDir, "rOut");
    // R runs with tempDir as its working directory, which is where the script and output file
    // names are resolved.
    IO.call(rPath + " CMD BATCH " + rScriptFile.getName() + " "
        + rOut.getName(), null, tempDir);
  }

  /**
   * Also true when there are no series.
   */
  private boolean allConnect() {
    for(boolean cur : connects)
      if(!cur) return false;
    return true;
  }

  private void initPlot(File tempDir, PrintWriter rscript) {
    File curFile = new File(tempDir, "dataset-init.csv");
    writeCSVToFile(curFile, minmaxdata());
    rscript.println("data <- read.table('"
        + escapeQuote(curFile.getAbsolutePath()) + "',sep=',')");
    rscript.println("plot(data,type='n',"
        + plotOptions() + ")");
  }

  /**
   * Returns two points, the lower-left and upper-right corners, that fix the axis ranges. The y
   * range uses the bar ends, so bars are never clipped. With no points the infinities are returned
   * unchanged.
   */
  private List<Point> minmaxdata() {
    double minX = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (List<Point> dataset : datasets)
      for (Point datum : dataset) {
        double x = datum.x;
        double y = datum.y;
        if (x < minX)
          minX = x;
        if(datum.ciD < minY)
          minY=datum.ciD;
        if (x > maxX)
          maxX = x;
        if(datum.ciU > maxY)
          maxY=datum.ciU;
      }

    List<Point> result = CollUtils.list();
    result.add(new Point(minX, minY));
    result.add(new Point(maxX, maxY));
    return result;
  }

  /**
   * At most one log argument is added: 'x', 'y' or 'xy' depending on the two flags.
   */
  private String plotOptions() {
    String str = "xlab='" + escapeQuote(options.xAxis)+ "',ylab='" + escapeQuote(options.yAxis)+"'";
    if(options.noBox)
      str+=",bty = \"n\"";
    if (options.xlogscale || options.ylogscale) {
      if (options.xlogscale && !options.ylogscale)
        str += ",log='x'";
      if (!options.xlogscale && options.ylogscale)
        str += ",log='y'";
      if (options.xlogscale && options.ylogscale)
        str += ",log='xy'";
    }
    return str;
  }
  
  /**
   * Backslashes are doubled first so the ones added before quotes are not doubled again; a'b\c
   * becomes a\'b\\c.
   */
  public static String escapeQuote(String str) {
    str = str.replace("\\", "\\\\");
    return str.replace("'", "\\'");
  }


  /**
   * One "x,y" line per point, in list order.
   */
  public static void writeCSVToFile(File f, List<Point> series) {
    PrintWriter out = IOUtils.openOutEasy(f);
    for (Point item : series) {
      out.println(CSV.body(item.x, item.y));
    }
    out.close();
  }
  

  /**
   * down selects lower bar ends, otherwise upper ones, one value per line in point order.
   */
  public static void writeCIsToFile(File f, List<Point> series, boolean down) {
    PrintWriter out = IOUtils.openOutEasy(f);
    for (Point item : series) {
      out.println(CSV.body(down ? item.ciD : item.ciU));
    }
    out.close();
  }

  public static void writeXsToFile(File f, List<Point> series) {
    PrintWriter out = IOUtils.openOutEasy(f);
    for (Point item : series) {
      out.println(CSV.body(item.x));
    }
    out.close();
  }

  

  /**
   * Parses command-line options into the shared default options before running the Tester.
   */
  public static void main(String[] args) {
    IO.run(args, new Tester(), "opt", defaultPlot2DOptions);
  }

  /**
   * Builds two mirrored series with three y values at each of x=2 and x=3 and saves them with
   * bars.
   */
  public static class Tester implements Runnable {
    public void run() {
      File out = new File(Execution.getFile("output.pdf"));
      Plot2DFactory fac = new Plot2DFactory();
      fac.add("series", 2, 3);
      fac.add("series", 2, 4);
      fac.add("series", 2, 5);
      fac.add("series", 3, 3);
      fac.add("series", 3, 10);
      fac.add("series", 3, 5);
      fac.add("series2", 2, -3);
      fac.add("series2", 2, -4);
      fac.add("series2", 2, -5);
      fac.add("series2", 3, -3);
      fac.add("series2", 3, -10);
      fac.add("series2", 3, -5);
      fac.getPlot2D().savePlot(out);
    }
  }
}
