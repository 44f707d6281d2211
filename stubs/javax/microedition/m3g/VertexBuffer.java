/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * Vertex positions only, as x, y, z triples.
 */
public class VertexBuffer extends Object3D {

	private final float[] positions;

	// Used by Loader.
	VertexBuffer(float[] positions) {
		this.positions = positions;
	}

	public int getVertexCount() {
		return this.positions.length / 3;
	}
}
