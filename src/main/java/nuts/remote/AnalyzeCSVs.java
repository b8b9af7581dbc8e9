/*
 * Reads CSV rows from execution directories under state/remote and state/execs whose names match
 * execFilter. It groups the dependent value by the tuple of independent-variable values, then
 * writes a summary table and optional plots. In each directory, options.map supplies per-run
 * settings. Each CSV row may have IterScale rescaled and is rewritten by the regex rules, and its
 * variables are looked up in the row first and then in those settings. Values of every other key
 * are recorded so that settings which varied but were merged can be reported. A file that fails is
 * logged to parse-errors and skipped, and the run goes on.
 */
package nuts.remote;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.math.Plot2D;
import nuts.math.StatisticsMap;
import nuts.tui.Table;
import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.LexicographicComparator;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class AnalyzeCSVs implements Runnable {
	
	/**
	 * Each entry is a regex that must match the whole directory name.
	 */
	@Option
	public ArrayList<String> execFilter = new ArrayList<String>(Arrays.asList("gp474.*"));

	/**
	 * Order matters for plotting: the last variable is the x axis and must parse as a number. With
	 * useLegend the second-to-last names the line, and the rest name the plot file.
	 */
	@Option
	public ArrayList<String> indepVariables = new ArrayList<String>(
			Arrays.asList("gen.nTaxa", "Metric", "Method", "IterScale")
			);
	
	/**
	 * Read only from the CSV row, never from options.map, and parsed as a double.
	 */
	@Option
	public String depVariable = "Value";
	
	/*
	 * Each line is a separate line on the plot
	 */
	@Option
	public boolean useLegend = true;
	
	@Option
	public boolean createPlot = true;
	
	@Option
	public boolean correctItersHack = false;
	
	/**
	 * Paths are resolved against each execution directory. When the list is empty, every CSV found
	 * under that directory is used.
	 */
	@Option
	public ArrayList<String> csvsToUse = new ArrayList<String>();
	
        /**
         * filteredFields, filteredRegex and filteredReplace are parallel lists. Rule i rewrites
         * field filteredFields[i] when its whole value matches filteredRegex[i]. By default, a
         * Method of LAZYSMC becomes SMC.
         */
        @Option
	public ArrayList<String> filteredFields = new ArrayList<String>(
					    Arrays.asList("Method")
					    );
	@Option
	public ArrayList<String> filteredRegex = new ArrayList<String>(
					       Arrays.asList("LAZYSMC")
					       );
	@Option
	public ArrayList<String> filteredReplace = new ArrayList<String>(
						  Arrays.asList("SMC")
						  );
	
	/**
	 * Counts how often each rule, by index, fired; printRegexes reports these counts.
	 */
	private Counter<Integer> matches = new Counter<Integer>();
	
	/**
	 * Independent and dependent variables; keys outside this set are the ones checked for merged
	 * values.
	 */
	private Set<String> allNonCollapsedVariables = CollUtils.set();
	private Set<String> filteredFieldsSet = CollUtils.set();

	
	public static void main(String[] args) {
		IO.run(args, new AnalyzeCSVs(), "plot", Plot2D.defaultPlot2DOptions, "r", Plot2D.class);
	}

	private Plot2D.Plot2DFactories plotFactories = null;	

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The three rule lists must have equal length, or the run stops before reading anything.
		if(!(filteredFields.size() == filteredRegex.size() && filteredFields.size() == filteredReplace.size()))
			throw new RuntimeException();

		filteredFieldsSet.addAll(filteredFields);
		
		allNonCollapsedVariables.addAll(indepVariables);
		allNonCollapsedVariables.add(depVariable);
	
		StatisticsMap.DescriptiveStatisticsMap<List<String>> stats = 
			new StatisticsMap.DescriptiveStatisticsMap<List<String>>();
		
		this.plotFactories = new Plot2D.Plot2DFactories();
		
		Map<String,Set<String>> collapsedValues = CollUtils.map();
		
		List<File> directories = CollUtils.list();
		List<File> filteredDirectories = CollUtils.list();
		
		directories.addAll(IO.ls(new File("state", "remote")));
		directories.addAll(IO.ls(new File("state", "execs")));

		for(File f : directories) {
			if(!f.isDirectory()) continue;
		
			// The break adds a directory at most once, even when several filters match it.
			filter: for(String filter : execFilter) {
				if (f.getName().matches(filter)) {
					filteredDirectories.add(f);
					LogInfo.logs("Using: "+f.getAbsolutePath());
					break filter;
				}
			}
		}

		File errorFile = new File(Execution.getFile("parse-errors"));
		PrintWriter excOut = IOUtils.openOutHard(errorFile);
		int nErrors = 0;

		LogInfo.track("Reading data");
		
		for(File serverDir : filteredDirectories) {
			LogInfo.logs("Reading " + serverDir);
			File execDir = serverDir;
			
			File optionsFile = new File(execDir, "options.map");
			// Directories without options.map are skipped silently and do not count as errors.
			if(!optionsFile.exists()) continue;

			Map<String,String> options = parseOptions(optionsFile);
			
			// Settings are rewritten too, since independent variables may come from them.
			applyRegex(options); // Map<String,String>
			
			Collection<File> toProcess = CollUtils.list();
			if(csvsToUse.size() != 0) {
				for(String f : csvsToUse) {
					toProcess.add(new File(serverDir, f));
				}
			} else { 
				toProcess = IO.locate(execDir, "csv");
			}
			
			for(File subFile : toProcess) {
				try {

					for(Map<String,String> datum : IO.iCSVMap(subFile)) {

						if(correctItersHack) {
							IO.warnOnce("Using correct iters hack");
							
							double cIterScale = Double.parseDouble(datum.get("IterScale"));
							// Any exception raised here, such as a missing IterScale, lands in the
							// per-file catch below.
							double nTaxa = Double.parseDouble(options.get("gen.nTaxa"));

							/**
							 * Count the total number of SMC-PPP iterations exactly
							 */	
							if(options.containsKey("InferenceExperiments.usePriorPost") && !options.get("InferenceExperiments.usePriorPost").equals("false") && !options.get("InferenceExperiments.usePriorPost").equals("PriorPrior")) {
								double sum = 0;
								// The sum of t(t-1)/2 for t from 1 to nTaxa: for nTaxa 4 it is
								// 0+1+3+6=10, so IterScale 2 becomes 20. Otherwise IterScale is
								// only multiplied by nTaxa.
								for(int t = 1; t <= nTaxa; t++) {
									sum += t*(t-1)/2.0;
								}
								datum.put("IterScale", ""+(cIterScale * sum));
							} else {
								datum.put("IterScale", ""+(cIterScale * nTaxa));
							}
						}
						
						applyRegex(datum); // Map<String,String>

						addToCollapsedValues(collapsedValues, datum);
						addToCollapsedValues(collapsedValues, options);

						addToStats(stats, datum, options, this.plotFactories);
					}
				} catch(Exception e) {
					nErrors++;
					excOut.println("Error in file:"+subFile.getAbsolutePath());
					excOut.println("Exception: "+e);
					excOut.println("");
					e.printStackTrace(excOut);
				}
			}
		}
		LogInfo.end_track();
		
		excOut.close();
		LogInfo.logsForce("Number of errors: "+nErrors+"\nSee "+errorFile.getAbsolutePath());
		
		List<List<String>> keys = CollUtils.list(stats.keySet());
		Collections.sort(keys, new LexicographicComparator());

		// Row 0 holds headers: one column per independent variable, then the mean, median,
		// standard deviation and count of the dependent value.
		Table t = new Table();
		
		for(int c=0;c<indepVariables.size();c++) {
			t.set(0, c, indepVariables.get(c));
		}
		
		t.set(0, indepVariables.size(), depVariable+" (mean)");
		t.set(0, indepVariables.size()+1,depVariable+" (med)");
		t.set(0, indepVariables.size()+2,depVariable+" (sd)");
		t.set(0, indepVariables.size()+3,depVariable+" (n)");
		
		
		int row = 1;
		for(List<String> key : keys) {
			for(int c=0;c<indepVariables.size();c++) {
				t.set(row, c, key.get(c));
			}
			SummaryStatistics current = stats.getSummaryStat(key);
			t.set(row, indepVariables.size(), current.getMean());
			t.set(row, indepVariables.size()+1, stats.median(key));
			t.set(row, indepVariables.size()+2, current.getStandardDeviation());
			t.set(row, indepVariables.size()+3, current.getN());

			
			row = row + 1;
		}
		
		LogInfo.logsForce(t.toString(true)); 
		IO.writeToDisk(Execution.getFile("summary.csv"), t.toCSV(true));
		
		// A key counts as collapsed when rows or settings gave it more than one distinct value
		// that was merged into the same groups.
		for(String key : collapsedValues.keySet()) {
			if(collapsedValues.get(key).size() > 1) {
				LogInfo.logsForce("Collapsed: " + key+" "+ collapsedValues.get(key));
			}
		}
		
		LogInfo.logs("Filters:"+printRegexes());
		
		{ // Save all plots once the run completes
			File plotDir = new File(Execution.getFile("plots"));
			LogInfo.logs("Saving plots in " + plotDir.getAbsolutePath());
			this.plotFactories.saveAllPlots(plotDir);
		}
		
	}

	private String printRegexes() {
		String result = "";
		for(int i=0;i<filteredFields.size();i++) {
			result = result+filteredFields.get(i)+":s/"+filteredRegex.get(i)+"/"+filteredReplace.get(i)+"\t(applied "+matches.getCount(i)+" time(s))\n";
		}
		return(result);
	}

	/**
	 * Rewrites the map in place. The value must match the regex as a whole, but replaceFirst
	 * replaces only its first match. Rules for the same field apply in list order, each one seeing
	 * the result of the last.
	 */
	private void applyRegex(Map<String, String> keyValues) {
		for(String key : keyValues.keySet()) {
			// Fast check...
			if(!filteredFieldsSet.contains(key)) continue;
			for(int index=0;index<filteredFields.size();index++) {
				if(filteredFields.get(index).equals(key)) {
					if(keyValues.get(key).matches(filteredRegex.get(index))) {
						matches.incrementCount(index, 1.0);
						keyValues.put(key, keyValues.get(key).replaceFirst(filteredRegex.get(index), filteredReplace.get(index)));
					}
				}
			}
		}
	}

	private void addToCollapsedValues(Map<String, Set<String>> collapsedValues, Map<String, String> datum) {
		for(String key : datum.keySet()) {
			if(!allNonCollapsedVariables.contains(key)) {
				CollUtils.getNoNullSet(collapsedValues, key).add(datum.get(key));	
			}
		}
	}

	/**
	 * For example, with the default variables and useLegend, a row is plotted in file "plot" +
	 * nTaxa + "_" + Metric, on the line named by Method, at x = IterScale. A variable absent from
	 * both maps contributes "NotFound" to the key.
	 */
	private void addToStats(StatisticsMap<List<String>> stats, Map<String, String> datum, Map<String, String> options, Plot2D.Plot2DFactories plotFactories) {
		List<String> key = CollUtils.list();
		for(String indepVar : indepVariables) {
			key.add(get(indepVar, datum, options).toString());
		}
		
		double value = Double.parseDouble(datum.get(depVariable));
		stats.addValue(key, value);
		
		if(!createPlot) return;
		
		// With useLegend this needs at least two independent variables; without it, the file name
		// uses every variable but the last.
		String legendValue = useLegend ? key.get(indepVariables.size()-2) : "";
		
		List<String> fileKey = CollUtils.list();
		for(int i=0;i<indepVariables.size() - (useLegend ? 2 : 1);i++) {
			fileKey.add(get(indepVariables.get(i), datum, options).toString());
		}
		
		String xStr = key.get(indepVariables.size()-1);
		double x = Double.parseDouble(xStr);
			
		plotFactories.getFactory("plot"+StrUtils.join(fileKey, "_")).add(legendValue, x, value);
	}

	// Gets the value for a key from maps first and second, or notFound if
	// neither contains it. An exception is thrown if both contain the key
	// with different values.
	public static <K,V> Object get(V key, Map<K,V> first, Map<K,V> second) {
		// A key present in both maps must carry equal values; reading a variable from both a row
		// and options.map is allowed only when they agree.
		if(first.containsKey(key) && second.containsKey(key) && !first.get(key).equals(second.get(key))) {
			throw new RuntimeException();
		}
		if(first.containsKey(key)) {
			return first.get(key);
		}
		if(second.containsKey(key)) {
			return second.get(key);
		}
		// Returning a sentinel instead of null lets callers call toString, which yields
		// "NotFound".
		return notFound;
	}
	
	public static class NotFound {
		@Override
		public String toString() {
			return "NotFound";
		}
	}

	public static final NotFound notFound = new NotFound();
	
	/**
	 * Each line is split on whitespace. The first token is the key and the second the value, or
	 * null when there is none; later tokens are dropped.
	 */
	public static Map<String, String> parseOptions(File optionsFile) {
		Map<String,String> result = CollUtils.map();
		for(String line : IO.i(optionsFile)) {
			String[] fields = line.split("\\s+");
			result.put(fields[0], fields.length > 1 ? fields[1] : null);
		}
		return result;
	}

}
