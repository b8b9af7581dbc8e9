/*
 * Declares a store of particles looked up by generation time and particle id.
 */
package smc;

public interface CoalescentTree<N extends Comparable<N>> {
	public void addNode(int time, N particle);

	public N getNode(int time, int id);

	public int numberOfAliveParticles(int time);
}
