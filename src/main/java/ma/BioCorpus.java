package ma;

import goblin.CognateId;
import goblin.Taxon;

import java.util.Collection;
import java.util.Map;

import nuts.util.Tree;

/**
 * Reference multiple alignments, each with its rooted tree and branch lengths.
 */
public interface BioCorpus {
	public SequenceType getType();
	/**
	 * The entries that have both an alignment and a tree.
	 */
	public Collection<CognateId> intersectedIds();
	public Tree<String> getTopology(CognateId id);
	public MultiAlignment getMultiAlignment(CognateId id);
	/**
	 * The length of the branch above each node but the root.
	 */
	public Map<Taxon, Double> getBranchLengths(CognateId id);
}
