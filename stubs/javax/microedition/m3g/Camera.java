/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * A camera node; it keeps its perspective parameters (it looks down its local -Z).
 */
public class Camera extends Node {

	float fovy, aspectRatio, near, far;

	public Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		// Unchecked here; JSR-184 throws IllegalArgumentException for fovy outside (0, 180).
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
