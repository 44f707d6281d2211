/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A node holding an ordered list of child nodes.
 */
public class Group extends Node {

	private final Vector<Node> children = new Vector<Node>();

	public Group() {
	}

	/**
	 * Appends child. A node that already has a parent, a World, this group itself or one of its
	 * ancestors is refused with IllegalArgumentException.
	 */
	public void addChild(Node child) {
		if (child == null) throw new NullPointerException();
		if (child.parent != null || child instanceof World)
			throw new IllegalArgumentException();
		for (Node n = this; n != null; n = n.parent)
			if (n == child) throw new IllegalArgumentException();
		this.children.addElement(child);
		child.parent = this;
	}

	/** Removes child; null or a node that is not a child of this group is ignored. */
	public void removeChild(Node child) {
		if (child == null || child.parent != this) return;
		this.children.removeElement(child);
		child.parent = null;
	}

	public Node getChild(int index) {
		return this.children.elementAt(index);
	}

	public int getChildCount() {
		return this.children.size();
	}

	/** Searches this group first, then each child's subtree in order. */
	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < this.children.size(); i++)
			found = this.children.elementAt(i).find(userID);
		return found;
	}
}
