/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * Blending and write/test switches of an Appearance.
 */
public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;
	public static final int REPLACE = 68;

	int blending = REPLACE;
	boolean colorWriteEnable = true;
	boolean alphaWriteEnable = true;
	boolean depthTestEnable = true;
	boolean depthWriteEnable = true;

	// Used by Loader.
	CompositingMode() {
	}

	public void setBlending(int mode) {
		// Unchecked here; JSR-184 throws IllegalArgumentException for an unknown mode.
		this.blending = mode;
	}

	public void setColorWriteEnable(boolean enable) {
		this.colorWriteEnable = enable;
	}

	public void setAlphaWriteEnable(boolean enable) {
		this.alphaWriteEnable = enable;
	}

	public void setDepthTestEnable(boolean enable) {
		this.depthTestEnable = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		this.depthWriteEnable = enable;
	}
}
