/*
 * Records which languages (taxa) in a derivation tree count as observed. The set is filled only by
 * the constructors and is then only read, through a membership test and a read-only view. The
 * keyword factories go through parseObservationsTracker. It scans every node of a given derivation
 * tree to collect all of its languages and, separately, its leaf languages. It then reads a spec
 * string: "!modern" selects the leaf languages, "!all" selects every language, and anything else
 * is read as whitespace-separated language names, each of which must occur in the tree.
 */
package goblin;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import goblin.DerivationTree.DerivationNode;
import nuts.util.Arbre;

public class ObservationsTracker implements Serializable {

	public boolean isObserved(Taxon language) {
		return observedLanguages.contains(language);
	}
	
	public Set<Taxon> observedLanguages(){
		return Collections.unmodifiableSet(observedLanguages);
	}
	
	public ObservationsTracker(Collection<Taxon> observedLanguages){
		// Copies the given taxa into this tracker's own set, so duplicates collapse and later
		// changes to the argument do not affect it.
		this.observedLanguages.addAll(observedLanguages);
	}
	
	public ObservationsTracker(){/*empty no observations (a word <-> its derivation tree)*/}
	
	public String toString(){
		return observedLanguages.toString();
	}
	
	/**************************Static keywords...**************/
	public static ObservationsTracker modernObservationsTracker(Arbre<DerivationNode> derivations){
		return ObservationsTracker.parseObservationsTracker(MODERN_KEYWORD, derivations);
	}
	
	public static ObservationsTracker allObservationsTracker(Arbre<DerivationNode> derivations){
		return ObservationsTracker.parseObservationsTracker(ALL_KEYWORD, derivations);
	}
	
	public static ObservationsTracker noObservationsTracker(){
		return new ObservationsTracker(Collections.EMPTY_SET);
	}
	
	
	/*************************PARSING STRINGS*******************/
	public static ObservationsTracker parseObservationsTracker(String str, Arbre<DerivationNode> consideredDerivations) {
		Set<Taxon> allLangs = new HashSet<>();
		Set<Taxon> allChilds = new HashSet<>();
		
		for(Arbre<DerivationNode> node : consideredDerivations.nodes()){
			Taxon cLang = node.getContents().getLanguage();
			allLangs.add(cLang);
			if(node.isLeaf()){
				allChilds.add(cLang);
			}
		}
		
		if(str.equals(MODERN_KEYWORD)){//observe the leafs
			return new ObservationsTracker(allChilds);
		}
		
		if(str.equals(ALL_KEYWORD)){//observe all
			return new ObservationsTracker(allLangs);
		}
		
		Set<Taxon> observedLangs = new HashSet<>();
		for(String inputLang : str.split("\\s+")){
			/*tabs, spaces, line returns*/
			Taxon currentL = new Taxon(inputLang);
			// A single unknown name aborts the whole parse with a RuntimeException, and no partial
			// tracker is returned.
			if(!allLangs.contains(currentL)){
				throw new RuntimeException("Unknown observed language: " + inputLang);
			}else{
				observedLangs.add(currentL);
			}
		}
		return new ObservationsTracker(observedLangs);
	}
	
	
	/*****************************Serialization******************/
	private static final long serialVersionUID = 2221464575807602263L;
	/***************Fields*********************/
	private final Set<Taxon> observedLanguages = new HashSet<>();
	
	/*Keywords for strings*/
	public static final String MODERN_KEYWORD = "!modern";
	public static final String ALL_KEYWORD = "!all";
	
}
