/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, stored row-major; a new Transform is the identity.
 */
public class Transform {

	final float[] matrix = new float[16];

	public Transform() {
		setIdentity();
	}

	/** Copies the matrix into the first 16 elements of matrix, row by row. */
	public void get(float[] matrix) {
		System.arraycopy(this.matrix, 0, matrix, 0, 16);
	}

	/** Sets the matrix from the first 16 elements of matrix, row by row. */
	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
	}

	/**
	 * Public in JSR-184; package-private here.
	 */
	void setIdentity() {
		for (int i = 0; i < 16; i++)
			this.matrix[i] = (i % 5 == 0) ? 1 : 0;
	}
}
