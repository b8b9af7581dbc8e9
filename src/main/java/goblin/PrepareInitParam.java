/*
 * Builds the starting model for EM and saves it: an encoding, a list of insert/delete/substitute
 * edit rules, an initial and a generating parameter tracker, and a parameter updater. run() fixes
 * the order of these steps. The encoding comes first because the rules, parameter sizes and the
 * uniform mix all depend on it. The rules come next, because both trackers and the updater read
 * them. Each tracker is read per language from a directory of .params files, built once and shared
 * by all languages, or built identically for each listed language. The three results are
 * serialized into the execution directory under fixed file names.
 */
package goblin;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.lang.StringUtils;

import pepper.Corpus;
import pepper.Edit;
import pepper.Encodings;
import pepper.ICSILanguageModel;
import pepper.editmodel.EditParam;
import pepper.editmodel.MainOptions;
import pepper.editmodel.OldMain;
import pepper.editmodel.ParamUpdater;
import pepper.editmodel.PhonemeModel;
import pepper.editmodel.TreeSampler;
import pepper.editmodel.Utils;

public class PrepareInitParam implements Runnable{
	
	/*******************************OPTIONS*********************************/
	/*********************Inits********/
	@Option(gloss = "Type of rules to create") public MainOptions.RuleType ruleType = MainOptions.RuleType.IN_DEL_SUB;
	/**
	 * Default initial pseudo-counts; createParam divides initSub over the substitution targets and
	 * initFis over the fission rules before using them.
	 */
	@Option(gloss = "Initialization for rules x->x") public double initSelfSub = 90;
	@Option(gloss = "Initialization for rules x->y") public double initSub = 8;
	@Option(gloss = "Initialization for rule x->") public double initDel = 1;
	@Option(gloss = "Initialization for rules x->y x or x->y x") public double initFis = 1;
	@Option(gloss = "location of the init parameteters directory with [lang].params (if null, uses init* everywhere)") public String initParamSpecPath = "";
	/**
	 * Language names that each get their own copy of the default params; used only when the spec
	 * path is empty.
	 */
	@Option public ArrayList<String> langs = null;
	
	
	/***********Generating*****/
	@Option(gloss = "Generating param for rules x->x") public double genSelfSub = 90;
	@Option(gloss = "Generating param for rules x->y") public double genSub = 8;
	@Option(gloss = "Generating param for rules x->") public double genDel = 1;
	@Option(gloss = "Generating param for rules x->y x or x->y x") public double genFis = 1;
	@Option(gloss = "location of the generating parameteters directory with [lang].params (if null, uses init* everywhere)") public String genParamSpecPath = null;
	/**
	 * Weight passed to the blend of each file-read param with a uniform param in
	 * parseParamsTracker.
	 */
	@Option public double mixSpecPathParamsWithUniform = 1e-4;
	
	/********************ICSI Lang Model****************/
	@Option(gloss="Path to a 'Doug' formatted ICSI LM. If null uses uniform") public String icsiLMPath = null; 
	
	
	/*******************************RESULTS**********************************/
	public final static String initParamTrackerOutput = "initParamTracker.seri";
	public final static String genParamTrackerOutput = "genParamTracker.seri";
	public final static String paramUpdaterOutput = "paramUpdater.seri";
	
	/*******************************INTERMEDIARY **********************************/
	
	//useful to get the length of things
	private Encodings enc;
	//path & topology
	private String corpusPath(){
		return this.pemd.wordsPath;
	}
	private String topo(){
		return DataPrepUtils.optionallyLoad(this.pemd.topo);
	}
	/**
	 * Returns false without a PrepareEMData, so a tracker built with the one-argument constructor
	 * uses the default encoding in run().
	 */
	private boolean isCorpusPathDefined(){
		if(this.pemd==null){
			return false;
		}else{
			return this.pemd.isCorpusPathDefined();
		}
	}
	
	//rules self consistent
	private List<Edit> rules; //the params and param updater need to have that in the same order 
	private final ParamUpdater.ParamUpdaterOptions puOptions;
	
	private ParamUpdater paramUpdater;
	private ParamsTracker initParamsTracker;
	private ParamsTracker genParamsTracker;


	private PrepareEMData pemd;

	
	public PrepareInitParam(ParamUpdater.ParamUpdaterOptions puOpt){
		this.puOptions = puOpt;
	}
	
	public PrepareInitParam(ParamUpdater.ParamUpdaterOptions puOpt, PrepareEMData pemd){
		this.puOptions = puOpt;
		this.pemd = pemd;
	}
	
	@Override
	public void run() {
		try {
			/*Get encoding*/
			LogInfo.logs("Getting encoding..");
			// Without a corpus file, the encoding type from the options is used; otherwise the
			// encoding holds only the characters that appear in the corpus words.
			if(!this.isCorpusPathDefined()){
				enc = Encodings.getEncoding(Encodings.encodingsType);
			}else{
				//only takes those observed in the text.
				enc = OldMain.createEncodings(Corpus.parse(corpusPath()).allWords());
				}
			
			this.prepareRules();
			
			/*Create params*/
			this.initParamsTracker = this.createParam(this.initDel, this.initSelfSub, this.initSub, this.initFis, this.initParamSpecPath);
			// Both trackers go through the same builder and differ only in which option group
			// feeds them.
			this.genParamsTracker = this.createParam(this.genDel, this.genSelfSub, this.genSub, this.genFis, this.genParamSpecPath);
			this.createParamUpdater();
			
			/*Save them*/
			this.saveData();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void saveData() throws IOException{
		LogInfo.logs("Saving data..");
		ParamsTrackers.saveParamsTracker(initParamsTracker, getInitParamTrackersOutPath());
		ParamsTrackers.saveParamsTracker(genParamsTracker, getGenParamTrackersOutPath());
		Utils.saveParamUpdater(this.paramUpdater, getParamUpdaterOutPath());
	}

	public static String getInitParamTrackersOutPath(){
		return Utils.safeGetExecFilePath(initParamTrackerOutput);
	}
	
	
	public static String getGenParamTrackersOutPath(){
		return Utils.safeGetExecFilePath(genParamTrackerOutput);
	}

	
	public static String getParamUpdaterOutPath(){
		return Utils.safeGetExecFilePath(paramUpdaterOutput);
	}
	
	/******************************Methods******************************/
	
	private void createParamUpdater(){
		paramUpdater= new ParamUpdater.ParamUpdaterBuilder(this.puOptions, this.enc, this.rules).createParamUpdater();
	}
	
	private void prepareRules(){
		LogInfo.logs("Preparing rules..");
		if(ruleType==MainOptions.RuleType.IN_DEL_SUB){
			this.rules = OldMain.inDelSubRules(enc);
		}else{
			// Only IN_DEL_SUB rules are built; any other rule type stops the run.
			throw new RuntimeException();
		}
	}
	
	private ParamsTracker createParam(double del, double selfSub,	double sub, double fis, String specPath) throws NumberFormatException, IOException {
		ParamsTracker result;
		
		//compute generating params
		double nSub = enc.getNumberOfPhonemes()-1;
		double input = enc.getNumberOfPhonemes()-1;
		double nFis = input*2+1;
		
		if(ruleType==MainOptions.RuleType.IN_DEL_SUB){
			
			/**********INIT PARAMS*******/
			LogInfo.logs("Creating init param..");
			
			//init/gen rule check
			Set<Edit> sparseStructure = new HashSet<Edit>();
			sparseStructure.addAll(rules);
			
			//phoneme model
			PhonemeModel phonemeModel = this.createPhonemeModel();
			
			// An empty rule set stops the run before any parameter is built.
			if(sparseStructure.size()==0) throw new RuntimeException();
			
			if(!StrUtils.isEmpty(specPath)){ /*Use spec path paramsTracker (per language)*/

				// With a spec directory, the del, selfSub, sub and fis arguments and the rule set
				// are not used; every parameter comes from the files.
				result = this.parseParamsTracker(phonemeModel, specPath, mixSpecPathParamsWithUniform);
			}else if(this.langs == null || this.langs.isEmpty()){
				EditParam initParam = TreeSampler.initEditParam(enc, sparseStructure, del, selfSub, sub/nSub,fis/nFis, false);
				// Strips transitions into the boundary from the freshly built default param before
				// one tracker shares it for all languages.
				initParam = initParam.removeTransitionsToBoundary();
				result = new ParamsTrackers.HomoParamsTracker(initParam, phonemeModel);
			}else {
				/*client gave per lang params*/
				Map<Taxon, EditParam> editParams = new HashMap<Taxon, EditParam>();
				for(String langName:this.langs){
					Taxon lang = new Taxon(langName);
					// Each listed language gets its own separately built param object, all with
					// the same values.
					EditParam cParam = TreeSampler.initEditParam(enc, sparseStructure, del, selfSub, sub/nSub,fis/nFis, false);
					cParam = cParam.removeTransitionsToBoundary();
					editParams.put(lang, cParam);
				}
				result = new ParamsTrackers.ParamsTrackerMap(editParams, phonemeModel);
			}
			
			return result;
		}else{
			throw new RuntimeException();
		}
	}

	private ParamsTracker parseParamsTracker(PhonemeModel phonemeModel, String paramSpecPath, double uniMix) throws NumberFormatException, IOException{
		/*get the files*/
		Map<Taxon, EditParam> editParams = new HashMap<Taxon, EditParam>();
		File paramsDir = new File(paramSpecPath);
		FilenameFilter filter = new FilenameFilter() {	
			public boolean accept(File dir, String name) {
				// String.matches needs the whole name to match, so only names ending in .params
				// are listed.
				return name.matches(".*[.]params");
			}
		};
		
		EditParam uni = EditParam.uniform(enc);
		/*parse and put i*/
		for(String fileName:paramsDir.list(filter)){
			// The language name is the file name minus the .params suffix; for example,
			// Latin.params gives the taxon Latin.
			String langName = StringUtils.selectRegex("(.*)[.]params", fileName).get(0);
			Taxon lang = new Taxon(langName);
			String cFile = new File(paramsDir,fileName).getPath();
			EditParam cParam = EditParam.parseEditParam(enc, cFile);
			
			/*Mix to uniform (prevent 0 and ensure valid transitions)*/
			cParam = EditParam.mix(uni, cParam, uniMix);
			
			// A language with no file in the directory gets no entry in the map.
			editParams.put(lang, cParam);
		}
		
		return new ParamsTrackers.ParamsTrackerMap(editParams, phonemeModel);
	}
	
	/**********Phoneme model creation**********/
	private PhonemeModel createPhonemeModel(){
		// Without a language model path, the phoneme model is built from the encoding alone;
		// otherwise the ICSI model at that path is loaded into it.
		if(StrUtils.isEmpty(icsiLMPath)){
			return new PhonemeModel(enc);
		}else{
			ICSILanguageModel icsiLM = new ICSILanguageModel(icsiLMPath); 
			return new PhonemeModel(enc, icsiLM);
		}
	}
	
	
	/******************Main********************/
	public static void main(String[] args){	
		ParamUpdater.ParamUpdaterOptions puOptions = new ParamUpdater.ParamUpdaterOptions();
		// Registers the Encodings class and the updater options with Execution under the names
		// encodings and puOptions, so command-line options can set them before run().
		Execution.run(args, new PrepareInitParam(puOptions), "encodings", Encodings.class, "puOptions", puOptions);
	}
	
}
