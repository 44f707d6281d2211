package unnamed;

/**
 * Only stores mode; the camera itself is created by SceneCamera.
 */
public final class StageView extends SceneCamera {

	public StageView(byte mode) {
		renderer.setBias(-1.f);

		this.mode = mode;
	}
}
