/*
 * Entry point that dispatches on a dotted mode token in the arguments and otherwise runs the EM
 * pipeline. main registers EMMain, the rejection sampler and the option-declaring objects with
 * Execution.run, which calls run; run then either generates initial parameters and data from
 * freshly parsed options or points EMMain at four serialized files in initExecDir, and finally
 * runs EM.
 */
package pepper.editmodel;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.OptionsParser;
import fig.basic.StrUtils;
import fig.exec.Execution;

import goblin.DerivationTree;
import goblin.EMMain;
import goblin.PrepareEMData;
import goblin.PrepareInitParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nuts.math.RejectionSampler;
import nuts.util.Arbre;

import pepper.Encodings;

public class Main implements Runnable {
	
	public static enum Application {
		OLD,
		NEW,
		DATA,
		PARAM,
		BIO;
		
		public boolean matches(String [] args) {
			if (args == null || args.length == 0) return false;
			List<String> list = Arrays.asList(args);
			// Each constant answers to its lower-cased name behind a dot, so NEW matches ".new";
			// null or empty args never match.
			return list.contains(appCode());
		}
		
		public String[] removeFromArgs(String [] args) {
			List<String> result = new ArrayList<String>(Arrays.asList(args));
			// Removes every occurrence, so the delegated main never sees the token.
			result.removeAll(Collections.singleton(appCode()));
			return result.toArray(new String[result.size()]);
		}
		
		private String appCode() {
			return "." + toString().toLowerCase();
		}
	}
	
	public static void main(String[] args) throws Exception {

		Execution.monitor = true;
		Execution.makeThunk = false;
		Execution.create = true;
		Execution.useStandardExecPoolDirStrategy = true;
		
		// Tested in this order, so an argument list carrying both .new and .data throws before the
		// data mode is reached.
		if (Application.NEW.matches(args)) {
			throw new RuntimeException();
		} else if (Application.DATA.matches(args)) {
			PrepareEMData.main(Application.DATA.removeFromArgs(args));
		} else if (Application.OLD.matches(args)) {
			throw new RuntimeException();
		} else if (Application.PARAM.matches(args)) {
			PrepareInitParam.main(Application.PARAM.removeFromArgs(args));
		} else {
			RejectionSampler<Arbre<DerivationTree.DerivationNode>> s = new RejectionSampler<Arbre<DerivationTree.DerivationNode>>();
			
			EMMain emMain = new EMMain(s);
			ParamUpdater.ParamUpdaterOptions options = new ParamUpdater.ParamUpdaterOptions();

			PrepareEMData testGen = new PrepareEMData();
			// options and testGen only declare the options run() parses again into its own objects.
			Execution.run(args, new Main(args, emMain), "em", emMain, "rs", s, "prepareEmData", testGen,
					"encodings", Encodings.class, "puOptions", options, "prepInit", new PrepareInitParam(options));
		}
		

	}
	
	@Option(gloss="Where the initial data and param will be read from")
	public String initExecDir = null;
	
	private String [] args;
	private EMMain emMain;
	
	public Main(String [] args, EMMain emMain) {
		this.args = args;
		this.emMain = emMain;
	}

	@Override
	public void run() {
		LogInfo.logss("Invocation arguments: " + Arrays.toString(args));
		
		if (StrUtils.isEmpty(initExecDir)) {
			// Get the data initialization options
			PrepareEMData pemd = new PrepareEMData();
			OptionsParser dataOptionsParser = new OptionsParser("prepareEmData", pemd);
			dataOptionsParser.setDefaultDirFileName("options.map");
			dataOptionsParser.ignoreUnknownOpts();
			// Unknown options are skipped because args also carries the other groups' options; a
			// failed parse ends run before EM starts.
			if (!dataOptionsParser.doParse(args)) return;
			
			pemd.paramsPath = PrepareInitParam.getGenParamTrackersOutPath();
			
			// Get the parameter initialization options
			ParamUpdater.ParamUpdaterOptions puOptions = new ParamUpdater.ParamUpdaterOptions();
			PrepareInitParam pip = new PrepareInitParam(puOptions, pemd);
			OptionsParser paramOptionsParser = new OptionsParser("encodings", Encodings.class, "puOptions", puOptions, "prepInit", pip);
			paramOptionsParser.ignoreUnknownOpts();
			paramOptionsParser.setDefaultDirFileName("options.map");
			if (!paramOptionsParser.doParse(args)) return;
			
			EMMain.dumpStat("PameterCreationOptions", paramOptionsParser.toString());
			EMMain.dumpStat("DataCreationOptions", dataOptionsParser.toString());

			//// Now actually generating the parameters and data
			
			LogInfo.track("Creating Parameter Initialization", true);
			// Parameter creation runs before data creation; the finally keeps each LogInfo track
			// closed even when a step throws.
			try {
				pip.run();
				emMain.paramsInitPath = PrepareInitParam.getInitParamTrackersOutPath();
				emMain.paramUpdaterPath = PrepareInitParam.getParamUpdaterOutPath(); 				
			} finally {
				LogInfo.end_track();
			}
						
			LogInfo.track("Creating Data Initialization", true);
			try {
				pemd.run();
				emMain.cognatesPath = PrepareEMData.getCognateSetOutPath();
				// heldoutPath is set only when a heldout set was created, leaving EMMain's own
				// value otherwise.
				if (pemd.createHeldout()) {
					emMain.heldoutPath = PrepareEMData.getHeldoutOutPath();
				}
			} finally {
				LogInfo.end_track();
			}
		} else {
			// Reads the four inputs under fixed names from initExecDir; heldoutPath is set even if
			// that directory holds no heldout file.
			emMain.paramsInitPath = new File(initExecDir, "initParamTracker.seri").getPath();
			emMain.paramUpdaterPath = new File(initExecDir, "paramUpdater.seri").getPath();
			emMain.cognatesPath = new File(initExecDir, "initCognateSet.seri").getPath();
			emMain.heldoutPath = new File(initExecDir, "heldout.seri").getPath();
		}		
		
		//// We then just run the EM main
		emMain.run();
	}
}
