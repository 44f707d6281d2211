/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * Texture units and compositing mode of a submesh. No Material: placeholder meshes are unlit.
 */
public class Appearance extends Object3D {

	// This stand-in offers two texture units.
	private final Texture2D[] textures = new Texture2D[2];
	private CompositingMode compositingMode = null;

	// Used by Loader.
	Appearance() {
	}

	public Texture2D getTexture(int index) {
		return this.textures[index];
	}

	public void setTexture(int index, Texture2D texture) {
		this.textures[index] = texture;
	}

	public CompositingMode getCompositingMode() {
		return this.compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}
}
