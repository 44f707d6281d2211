/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The single 3D context. It binds and releases a target, keeps viewport and camera, and checks
 * what a renderer would need, but draws nothing.
 */
public class Graphics3D {

	private static Graphics3D instance = null;

	private Object target = null;
	private boolean depthBufferEnable;
	private int hints;
	private int viewportX, viewportY, viewportWidth, viewportHeight;
	private Camera camera = null;
	private final Transform cameraTransform = new Transform();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		bindTarget(target, true, 0);
	}

	/**
	 * target is an lcdui Graphics or an Image2D. Binding while a target is still bound throws
	 * IllegalStateException.
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (target == null) throw new NullPointerException();
		if (this.target != null) throw new IllegalStateException();
		// An immutable Image2D passes here; JSR-184 throws IllegalArgumentException.
		if (!(target instanceof Graphics) && !(target instanceof Image2D))
			throw new IllegalArgumentException();
		this.target = target;
		this.depthBufferEnable = depthBuffer;
		this.hints = hints;
	}

	/** Releases the bound target; without one it does nothing. */
	public void releaseTarget() {
		this.target = null;
	}

	public void setViewport(int x, int y, int width, int height) {
		this.viewportX = x;
		this.viewportY = y;
		this.viewportWidth = width;
		this.viewportHeight = height;
	}

	/** Camera and its transform for render(Node, Transform); null transform is the identity. */
	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null)
			this.cameraTransform.setIdentity();
		else
			System.arraycopy(transform.matrix, 0, this.cameraTransform.matrix, 0, 16);
	}

	/**
	 * Renders world through its active camera, which must lie inside world. Nothing is drawn.
	 */
	public void render(World world) {
		if (this.target == null) throw new IllegalStateException();
		Node node = world.activeCamera;
		while (node != null && node != world) node = node.parent;
		if (node == null) throw new IllegalStateException();
	}

	/** Renders node with the given model transform through the camera of setCamera. Nothing is drawn. */
	public void render(Node node, Transform transform) {
		// Any node passes here; JSR-184 takes only Sprite3D, Mesh or Group.
		if (node == null) throw new NullPointerException();
		if (this.target == null || this.camera == null) throw new IllegalStateException();
	}
}
