/*
 * Holds a singleton image and sprite cache. Images come from resource packs where each entry is a
 * 4-byte big-endian length followed by that many bytes, decoded by Image.createImage. loadImageSet
 * fills the shared images array, and getImage loads any missing slot lazily from its own file.
 * loadLayout loads a ".3d" table through DataLoader plus a parallel list of names, and getSprite
 * builds a Sprite from the matching table row on first request and caches it. setActive decides
 * which cached sprites are in activeSprites, the ordered list that paint and updateAll walk.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache extends GameUtil {

	private static ImageCache instance;//unique instance
	/**
	 * Sprites built or registered so far, keyed by their id.
	 */
	private Hashtable cache;
	/**
	 * Visible sprites in draw order; later elements paint over earlier ones.
	 */
	private Vector activeSprites;
	private Image[] images;
	private String[] names;
	/**
	 * Incremented once per image decoded by loadImageSet and once per name stored by loadLayout;
	 * set to zero in the constructor.
	 */
	public short loadedCount;
	/**
	 * Rows of the layout table, indexed in step with names.
	 */
	private short[][][] mapData;

	
	private ImageCache() {
		cache = new Hashtable();
		activeSprites = new Vector();
		loadedCount = 0;
	}
	
	public static final ImageCache getInstance() {
		if (instance==null) { instance = new ImageCache(); }
		return instance;
	}
	
	/**
	 * Drops the images and all cached sprites, then clears the singleton so the next getInstance
	 * builds a fresh cache.
	 */
	public final void dispose() {
		if (images!=null) {
			releaseImages();
			images = null;
		}
		instance.clear();
		instance = null;
		System.gc();
	}


	/**
	 * Requires images to be non-null; dispose checks this before calling.
	 */
	public final void releaseImages() {
		for (int i=0; i<images.length; i++) {
			images[i] = null;
		}
		System.gc();
	}

	public static final Image loadImage(String name) {
		Image im = null;
		InputStream is = null;
		int dataLength = 0;
		is = ImageCache.class.getResourceAsStream(dataPaths[5]+name+".png");
		try {
			// Length prefix read most significant byte first: bytes 00 00 01 2C give 300.
			dataLength = 	((is.read() & 0xFF) << 24) |
							((is.read() & 0xFF) << 16) |
							((is.read() & 0xFF) << 8) |
							(is.read() & 0xFF);
			byte[] arr = new byte[dataLength];
			// readFully keeps reading until the whole entry is in, since a single read may return
			// fewer bytes.
			new DataInputStream(is).readFully(arr, 0, arr.length);
			im = Image.createImage(arr, 0, arr.length);
			is.close();
			System.gc();
			return im;
		} catch (OutOfMemoryError e) {
			logError(e, dataPaths[5]+name+".png OutOfMemoryError!!");
			return null;
		} catch (Exception e) {
			logError(e, dataPaths[5]+name+".png error!!");
		} finally {
			try { is.close(); } catch (Exception e) {}
		}
		return null;
	}
	
	/**
	 * Decodes the first amount entries of one pack in order. On an OutOfMemoryError it returns
	 * null; on any other failure it returns the array with the entries from the failing index on
	 * left null.
	 */
	public static final Image[] loadImages(String name, int amount) {
		Image[] imgs = null;
		InputStream is = null;
		int index = 0;
		int dataLength = 0;
		is = ImageCache.class.getResourceAsStream(dataPaths[5]+name+".png");
		try {
			imgs = new Image[amount];
			for (index=0; index<imgs.length; index++) {
				dataLength = 	((is.read() & 0xFF) << 24) |
								((is.read() & 0xFF) << 16) |
								((is.read() & 0xFF) << 8) |
								(is.read() & 0xFF);
				byte[] arr = new byte[dataLength];
				new DataInputStream(is).readFully(arr, 0, arr.length);
				
				imgs[index] = Image.createImage(arr, 0, arr.length);
			}
			is.close();
			System.gc();
		} catch (OutOfMemoryError e) {
			logError(e, dataPaths[5]+name+".png OutOfMemoryError at index "+index);
			return null;
		} catch (Exception e) {
			logError(e, dataPaths[5]+name+".png error at index "+index);
		} finally {
			try { is.close(); } catch (Exception e) {}
		}
		return imgs;
	}
	
	/**
	 * Replaces images with a new array of amount slots and fills it from one pack. It returns true
	 * even when loading stops early, leaving the remaining slots null for getImage to fill; with a
	 * null name every slot is left for getImage.
	 */
	public final boolean loadImageSet(String name, int amount) {
		InputStream is = null;
		int index = 0;
		int dataLength = 0;
		images = null;
		System.gc();
		images = new Image[amount];
		if (name==null) { return true; }
		is = getClass().getResourceAsStream(dataPaths[5]+name+".png");
		try {
			for (index=0; index<images.length; index++) {
				dataLength = 	((is.read() & 0xFF) << 24) |
								((is.read() & 0xFF) << 16) |
								((is.read() & 0xFF) << 8) |
								(is.read() & 0xFF);
				byte[] arr = new byte[dataLength];
				new DataInputStream(is).readFully(arr, 0, arr.length);
				images[index] = Image.createImage(arr, 0, arr.length);
				loadedCount++;
			}
			is.close();
			System.gc();
		} catch (OutOfMemoryError e) {
			logError(e, dataPaths[5]+name+".png index "+index);
		} catch (Exception e) {
			logError(e, dataPaths[5]+name+".png error at index "+index);
		} finally {
			try { is.close(); } catch (Exception e) {}
		}
		return true;
	}

	/**
	 * If the ".3d" load fails, mapData keeps whatever it held before while names is still
	 * replaced, so names[i] pairs with row i of the last successful load.
	 */
	public final void loadLayout(String path, Object[] loadArgs) {
		DataLoader dl = DataLoader.getInstance();
		if (dl.loadResource(dataPaths[5]+path, "3d")) {
			mapData = dl.table3d;
		}
		names = new String[loadArgs.length];
		for (int i=0; i<loadArgs.length; i++) {
			names[i] = (String)loadArgs[i];
			loadedCount++;
		}
	}
	
	/**
	 * -1 means no image. A null slot is loaded from a pack named by the index (index 7 reads
	 * "7.png" under dataPaths[5]) and stored for next time.
	 */
	public final Image getImage(int index) {
		if (index==-1) { return null; }
		if (images[index] == null) { 
			images[index] = ImageCache.loadImage(index+""); 
		}
		return images[index];
	}
	
	public final void paint(Graphics g) {
		Sprite sub;
		if (activeSprites != null) {
			for (int i=0; i<activeSprites.size(); i++) {
				sub = (Sprite)activeSprites.elementAt(i);
				sub.paint(g);
			}
		}
	}

	public final void updateAll(int time) {
		Sprite sub;
		if (activeSprites != null) {
			for (int i=0; i<activeSprites.size(); i++) {
				sub = (Sprite)activeSprites.elementAt(i);
				sub.tick(time);
			}
		}
	}
	
	/**
	 * Labels the sprite with its id; a second register under the same id replaces the first
	 * mapping.
	 */
	public final void register(String sid, Sprite image) {
		image.label = sid;
		cache.put(sid, image);
	}

	/**
	 * Resets every cached sprite before dropping them, and empties the active list too.
	 */
	public final void clear() {
		Sprite image;
		Enumeration e = cache.elements();
		while (e.hasMoreElements()) {
			image = (Sprite)e.nextElement();
			image.reset();
		}
		cache.clear();
		activeSprites.removeAllElements();
	}

	/**
	 * Returns the cached sprite, or else builds one sized to the screen from the layout row whose
	 * name matches and caches it; returns null for an id not in the layout.
	 */
	public final Sprite getSprite(String sid) {
		Object sub;
		sub = cache.get(sid);
		if (sub != null) { return (Sprite)sub; }
		for (int i=0; i<names.length; i++) {
			if (names[i].equals(sid)) {
				Sprite image = new Sprite();
				image.load(mapData[i], getScreenWidth(), getScreenHeight());
				register(sid, image);
				return image;
			}
		}
		return null;
	}

	public final void setActive(String sid, boolean active) {
		Sprite sub = getSprite(sid);
		// Nothing happens when the sprite is unknown or already in the requested state, which
		// keeps it from being added twice.
		if (sub != null && sub.visible != active) {
			sub.visible = active;
			if (sub.visible) {
				// A topmost sprite at the end of the list stays last: a new non-topmost sprite is
				// inserted just before it, so [A, T] plus B gives [A, B, T]. Only the last element
				// is checked.
				if (activeSprites.size()>0 && sub.topmost==false && 
						((Sprite)activeSprites.lastElement()).topmost) {
					activeSprites.insertElementAt(sub, activeSprites.size()-1);
				} else {
					activeSprites.addElement(sub);
				}
			} else {
				activeSprites.removeElement(sub);
			}
		}		
	}
	
}
