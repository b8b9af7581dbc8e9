/*
 * Describes a particle by its id and random seed. RegularParticle also carries its sample, while
 * CompactParticle carries only a link to its parent, which traceback returns.
 */
package smc;

public class ParticleType {
	private int id;
	private long seed;

	public ParticleType(int id, long seed) {
		super();
		this.id = id;
		this.seed = seed;
	}

	public int getId() {
		return id;
	}

	public long getSeed() {
		return seed;
	}

	public static class RegularParticle<S> extends ParticleType {
		private final S sample;

		public RegularParticle(int id, long seed, S sample) {
			super(id, seed);
			this.sample = sample;
		}

		public S getSample() {
			return sample;
		}
	}

	public static class CompactParticle extends ParticleType {
		private final ParticleType parent;

		public CompactParticle(int id, long seed, ParticleType parent) {
			super(id, seed);
			this.parent = parent;
		}

		public ParticleType traceback() {
			return parent;
		}
	}
}
