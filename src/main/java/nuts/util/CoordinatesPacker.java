package nuts.util;

/** Packs the coordinates (i, j) of an L x L grid into i * L + j, and back. */
public class CoordinatesPacker {
	public final int L;

	public CoordinatesPacker(int L) {
		this.L = L;
	}

	public int coord2int(int... coord) {
		return coord[0] * L + coord[1];
	}

	public int[] int2coord(int i) {
		return new int[] { i / L, i % L };
	}

	/** Mixed radix: coordinate k lies in [0, sizes[k]), the first coordinate is the most significant. */
	public static class MSCoordinatePacker {
		private final int[] sizes;

		public MSCoordinatePacker(int[] sizes) {
			this.sizes = sizes.clone();
		}

		public int coord2int(int... coord) {
			int result = 0;
			for (int k = 0; k < sizes.length; k++)
				result = result * sizes[k] + coord[k];
			return result;
		}

		public int[] int2coord(int i) {
			int[] result = new int[sizes.length];
			for (int k = sizes.length - 1; k >= 0; k--) {
				result[k] = i % sizes[k];
				i /= sizes[k];
			}
			return result;
		}
	}
}
