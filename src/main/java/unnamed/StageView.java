package unnamed;

/**
 * Only stores mode; the camera itself is created by SceneCamera.
 */
public final class StageView extends SceneCamera {

	public StageView(byte mode) {

		this.mode = mode;
	}
}
