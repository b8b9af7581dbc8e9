/*
 * Indexes particles by generation time: a map holds, for each time, the head of a singly linked
 * list, and addNode appends a particle unless one with the same id is already listed at that time.
 * buildTree and verifyTree walk a parent-to-children tree breadth-first and pass every particle
 * they reach to addNode. addNode throws when two particles with the same time and id carry
 * different non-null samples. getNode looks a particle up by time and id.
 */
package smc;

import fig.basic.LogInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stores the particles of each generation as a linked list keyed by time.
 */
public class ClockedCoalescentTree<S> implements CoalescentTree<SMC.Particle<S>>{
    /**
     * Maps a generation time to the first node of its list; new particles are always appended at
     * the tail.
     */
    private HashMap<Integer,Node> map = new HashMap<Integer, ClockedCoalescentTree<S>.Node>();

    public ClockedCoalescentTree(int T) {
    	
    }
    
    /**
     * Each root is inserted at index 0, which reverses the input order. Removing from the front
     * while appending children at the back makes the walk breadth-first, so every particle
     * reachable from the roots is added once.
     */
    public void buildTree(List<SMC.Particle<S>> invertedTree){
    	ArrayList<SMC.Particle<S>> queue = new ArrayList<SMC.Particle<S>>();
    	for(SMC.Particle<S> p: invertedTree){
    		queue.add(0, p);
    	}
    	while(!queue.isEmpty()){
    		SMC.Particle<S> p = queue.remove(0);
    		addNode(p.time,p);
    		queue.addAll(p.children);
    	}
    }

    public void verifyTree(List<SMC.Particle<S>> invertedTree){
    	ArrayList<SMC.Particle<S>> queue = new ArrayList<SMC.Particle<S>>();
    	for(SMC.Particle<S> p: invertedTree){
    		queue.add(0, p);
    	}
    	while(!queue.isEmpty()){
    		SMC.Particle<S> p = queue.remove(0);
    		addNode(p.time,p);
    		queue.addAll(p.children);
    	}
    }
    public class Node {

        SMC.Particle<S> particle = null;
        Node next = null;

        public Node(SMC.Particle<S> p) {
            particle = p;
            next = null;
        }

        public void setNext(Node next) {
            this.next = next;
        }

        public Node getNext() {
            return next;
        }

        public SMC.Particle<S> getParticle() {
            return particle;
        }
    }

	@Override
	public void addNode(int time, SMC.Particle<S> p) {
		// Walks the list for this time to its tail. Meeting the same id first ends the walk
		// without appending, so adding id 3 twice at time 5 leaves a single entry.
		Node curr = map.get(time);
		if (curr == null) {
			map.put(time, new Node(p));
		} else {
			Node newNode = new Node(p);
			while (true) {
				if (curr.getParticle().getId() == p.id) {
					// Duplicates are compared only when both samples are present; a missing sample
					// on either side is accepted as consistent.
					if (p.sample != null
							&& curr.getParticle().sample != null) {
						if (!curr.getParticle().sample.equals(p.sample)) {
							LogInfo.logs(curr.getParticle().sample.toString());
							LogInfo.logs(p.sample.toString());
							throw new RuntimeException(
									"Inconsistent sample");
						}
					}
					break;
				} else {
					if (curr.next == null) {
						curr.setNext(newNode);
						break;
					} else {
						curr = curr.getNext();
					}
				}
			}
		}
	}

	@Override
	public SMC.Particle<S> getNode(int time, int particleId) {
		// Returns null both when nothing was recorded at this time and when that time's list holds
		// no particle with this id.
		Node curr = map.get(time);
		if (curr == null) {
			return null;
		}

		while (curr.getParticle().getId() != particleId) {
			if (curr.getNext() != null) {
				curr = curr.getNext();
			} else {
				return null;
			}
		}
		return curr.getParticle();
	}

	@Override
    public int numberOfAliveParticles(int t) {
		return 0;
    }

}
