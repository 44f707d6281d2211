/*
 * A SceneCamera that only records the given mode byte after the base camera setup.
 */
package unnamed;

public final class ChaseCamera extends SceneCamera {

	public ChaseCamera(byte mode) {

		this.mode = mode;
	}
}
