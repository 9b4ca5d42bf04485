package com.welletor.dmd_lib;

/**
 * Operations on column-major 4x4 float matrices.
 */
class MatrixOperations {
	/** Makes m (16 values) the 4x4 identity. */
	public static void applyIdentity(float[] m) {
		// The diagonal is at 0, 5, 10 and 15, the only multiples of 5 below 16
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}
}
