/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * The root of a scene: a group with a background and an active camera.
 */
public class World extends Group {

	Background background = null;
	Camera activeCamera = null;

	public World() {
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	/** The camera must not be null; Graphics3D.render(World) draws through it. */
	public void setActiveCamera(Camera camera) {
		if (camera == null) throw new NullPointerException();
		this.activeCamera = camera;
	}
}
