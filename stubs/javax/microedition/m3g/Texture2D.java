/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

/**
 * A texture: image, blending, wrapping and filtering. Unlike a real renderer this stand-in accepts
 * a null image, since placeholder assets may be missing.
 */
public class Texture2D extends Transformable {

	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;

	Image2D image;
	// The JSR-184 defaults: FUNC_MODULATE (227), WRAP_REPEAT (241), base level and nearest.
	int blending = 227;
	int wrappingS = 241, wrappingT = 241;
	int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;

	// Used by Loader.
	Texture2D(Image2D image) {
		this.image = image;
	}

	public void setImage(Image2D image) {
		this.image = image;
	}

	public void setBlending(int func) {
		// Unchecked here; JSR-184 throws IllegalArgumentException for an unknown func.
		this.blending = func;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrappingS = wrapS;
		this.wrappingT = wrapT;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}
}
