/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * A texture image made from an lcdui Image; the pixels stay in that Image.
 */
public class Image2D extends Object3D {

	public static final int RGBA = 100;

	final int format;
	final Image image;

	public Image2D(int format, Object image) {
		this.format = format;
		// A null image is kept here; JSR-184 throws NullPointerException.
		this.image = (Image) image;
	}
}
