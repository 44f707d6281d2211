/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * A node with vertex data and one appearance per submesh. This stand-in keeps no index buffers.
 */
public class Mesh extends Node {

	private final VertexBuffer vertices;
	private final Appearance[] appearances;

	// Used by Loader; one submesh per entry of appearances.
	Mesh(VertexBuffer vertices, Appearance[] appearances) {
		this.vertices = vertices;
		this.appearances = appearances;
	}

	public VertexBuffer getVertexBuffer() {
		return this.vertices;
	}

	public int getSubmeshCount() {
		return this.appearances.length;
	}

	public Appearance getAppearance(int index) {
		return this.appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		this.appearances[index] = appearance;
	}
}
