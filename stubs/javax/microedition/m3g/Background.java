/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * Clearing settings of a World. Depth clearing stays on (the JSR-184 default).
 */
public class Background extends Object3D {

	boolean colorClearEnable = true;

	public Background() {
	}

	public void setColorClearEnable(boolean enable) {
		this.colorClearEnable = enable;
	}
}
