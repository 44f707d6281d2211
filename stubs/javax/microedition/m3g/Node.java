/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * A scene graph node: at most one parent, and a rendering switch.
 */
public abstract class Node extends Transformable {

	// Set and cleared only by Group.addChild/removeChild.
	Node parent = null;

	private boolean renderingEnable = true;

	public Node getParent() {
		return this.parent;
	}

	public void setRenderingEnable(boolean enable) {
		this.renderingEnable = enable;
	}

	public boolean isRenderingEnabled() {
		return this.renderingEnable;
	}
}
