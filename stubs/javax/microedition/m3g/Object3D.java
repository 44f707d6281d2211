/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * Base of all scene objects: a user id, a search by user id and animation.
 */
public abstract class Object3D {

	private int userID = 0;

	public int getUserID() {
		return this.userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	/**
	 * Returns this object when it has the id, otherwise null; Group also searches its children.
	 */
	public Object3D find(int userID) {
		// JSR-184 also searches the objects this one references; here only this object.
		return this.userID == userID ? this : null;
	}

	/**
	 * This stand-in holds no animation tracks, so nothing changes. The result is the validity
	 * interval, which without tracks is unlimited.
	 */
	public int animate(int time) {
		return Integer.MAX_VALUE;
	}
}
