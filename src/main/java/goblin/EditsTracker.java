/*
 * Accumulates sampled edits per language and turns them into averages per sampled derivation. Each
 * update call adds one to that language's update count and one to each edit in the list.
 * expectedCounts divides the raw counts by the update count. Trackers can be merged with updateAll
 * and serialized.
 */
package goblin;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import nuts.util.Counter;
import nuts.util.CounterMap;

import pepper.Edit;

/**
 * expected values of edit tracks.
 * 
 */
public class EditsTracker implements Serializable {
    private static final long serialVersionUID=2L;
    /**
     * Edit counts per language.
     * CounterMap is Taxon->Counter(Edit->Double)
     */
    
    private 
    CounterMap<Taxon,Edit> editsByLanguage ;
    
    /**
     * Number of updates per language.
     */
    private 
    Counter<Taxon> numberOfUpdatesByLanguage;
    
    public EditsTracker(){
    	editsByLanguage  =  new CounterMap<Taxon,Edit>();
    	numberOfUpdatesByLanguage = new Counter<Taxon>();
    }
    
    
    /**
     * Records one update for the given language;
     * each edit in the list is counted once.
     * @param language
     * @param edits
     */
    public void update(Taxon language, List<Edit> edits){
    	// The update count also rises for an empty edit list, so such a derivation still lowers
    	// the averages.
    	numberOfUpdatesByLanguage.incrementCount(language,1);
    	for(Edit current : edits){
    		// An edit occurring twice in the list is counted twice.
    		this.editsByLanguage.incrementCount(language, current, 1.0);
    	}
    	
    	
    }
    public StringBuilder totalCountsStatistics(){
        StringBuilder builder = new StringBuilder();
        for(Taxon lang: numberOfUpdatesByLanguage.keySet()){
	        double currentTotalCount=editsByLanguage.getCounter(lang).totalCount();
	        double nForThisLang = numberOfUpdatesByLanguage.getCount(lang);
	        // Each line shows the total edit count over the update count and their ratio, e.g. 12
	        // edits over 4 updates gives 3.0 edits per derivation.
	        builder.append(lang.toString()+":"+currentTotalCount+"/"
	            +nForThisLang+"="+currentTotalCount/nForThisLang+"\n");
        }
        return builder;
    }
    /**
     * Adds the counts of another tracker to this one,
     * for combining updates from multiple trees.
     */
    public void updateAll(EditsTracker t){
        // Summing both counts keeps expectedCounts a pooled average over all updates of both
        // trackers.
        this.editsByLanguage.incrementAll(t.editsByLanguage);
        this.numberOfUpdatesByLanguage.incrementAll(t.numberOfUpdatesByLanguage);
    }
    
    public Counter<Edit> expectedCounts(Taxon lang){
    	Counter<Edit> result = new Counter<Edit> ();
    	Counter<Edit> rawCounts = this.editsByLanguage.getCounter(lang);
    	double norm = this.numberOfUpdatesByLanguage.getCount(lang);
    	// A language never passed to update has no normaliser, so asking for it throws instead of
    	// dividing by zero. For example, 3 updates in which an edit was counted 6 times give 6/3 =
    	// 2.0.
    	if(norm == 0){throw new RuntimeException();}
    	for(Edit edit : rawCounts.keySet()){
    		double rawCount = rawCounts.getCount(edit);
    		result.setCount(edit, rawCount/norm);
    	}
    	return result;
    }
    
    public boolean hasCount(Taxon lang){
    	if(this.numberOfUpdatesByLanguage.getCount(lang)>0){
    		return true;
    	}
    	return false;
    }
    
    @Override
	public String toString(){
    	StringBuilder builder = new StringBuilder();
    	for(Taxon lang : languages()){
    		builder.append("Edits going to "+lang+":\n");
    		Counter<Edit> current = expectedCounts(lang);
    		for(Edit edit : current){
    			builder.append("\t"+ edit.toString() +"\t"+current.getCount(edit)+"\n");
    		}
    	}
    	return builder.toString();
    	
    }
    
    public Set<Taxon> languages(){
    	// The view is read-only, but it still reflects later updates to this tracker.
    	return Collections.unmodifiableSet(this.numberOfUpdatesByLanguage.keySet());
    }
}
