/*
 * Wraps an M3G Camera placed as the first child of the inherited group, with a 60-degree
 * perspective, the screen aspect ratio and depth range 1 to 1000; getCamera relies on it staying
 * at child index 0.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public abstract class SceneCamera extends SceneObject {


    public byte mode;

    public SceneCamera() {
		Camera camera = new Camera();

        camera.setPerspective(60.f, (float)getScreenWidth() / (float)getScreenHeight(), 1f, 1000.f);

        attachChild(camera);
    }

    //setPerspective
    public final void setPerspective(float fovy, float aspect, float znear, float zfar) {
        getCamera().setPerspective(fovy, aspect, znear, zfar);
    }

    //get Camera object
	public final Camera getCamera() { return (Camera)group.getChild(0); }

}
