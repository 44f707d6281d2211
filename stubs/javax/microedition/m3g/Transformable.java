/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * Holds translation T, scale S and a generic 4x4 matrix M (row-major). The orientation R is not
 * used by the game and stays the identity.
 */
public abstract class Transformable extends Object3D {

	private float tx = 0, ty = 0, tz = 0;
	private float sx = 1, sy = 1, sz = 1;
	private final Transform matrix = new Transform();

	public void setTranslation(float tx, float ty, float tz) {
		this.tx = tx;
		this.ty = ty;
		this.tz = tz;
	}

	public void setScale(float sx, float sy, float sz) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	/** Copies M into transform. */
	public void getTransform(Transform transform) {
		System.arraycopy(this.matrix.matrix, 0, transform.matrix, 0, 16);
	}

	/** Copies transform into M; null sets M to the identity. */
	public void setTransform(Transform transform) {
		if (transform == null)
			this.matrix.setIdentity();
		else
			System.arraycopy(transform.matrix, 0, this.matrix.matrix, 0, 16);
	}

	/** Stores T*S*M (R is the identity) into transform. */
	public void getCompositeTransform(Transform transform) {
		float[] m = this.matrix.matrix;
		float[] c = transform.matrix;
		float[] s = { this.sx, this.sy, this.sz };
		float[] t = { this.tx, this.ty, this.tz };
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				c[row * 4 + col] = s[row] * m[row * 4 + col] + t[row] * m[12 + col];
		for (int col = 0; col < 4; col++)
			c[12 + col] = m[12 + col];
	}
}
