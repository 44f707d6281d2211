package unnamed;

import javax.microedition.m3g.Transform;

/**
 * Edits the 4x4 matrix of a Transform row by row. The matrix is held row-major, as Transform.get
 * and Transform.set use it.
 */
public final class TransformBuilder {

	private float[] matrix = new float[ 16 ];

	/**
	 * Call this first, so that rows not set by setRow keep the transform's current values.
	 */
	public final void begin( Transform transform ) {

		transform.get( this.matrix );
	}

	/**
	 * row runs from 0 to 3.
	 */
	public final void setRow( int row, float m0, float m1, float m2, float m3 ) {

		this.matrix[ row * 4 ] = m0;
		this.matrix[ row * 4 + 1 ] = m1;
		this.matrix[ row * 4 + 2 ] = m2;
		this.matrix[ row * 4 + 3 ] = m3;
	}

	public final void end( Transform transform ) {

		transform.set( this.matrix );
	}

	public final void release() {

		// Any call after this one fails because the matrix is gone.
		this.matrix = null;
	}
}
