/*
 * Loads an M3G file into a World, moves the meshes listed by user ID into the group inherited from
 * SceneObject, and retextures, shows or hides them there. Calls must go loadWorld (or reload),
 * then attachMeshes, which drops the World reference, then applyTextureSet before setVisible,
 * because setVisible reads the texture names that applyTextureSet records. Texture images come
 * from a static cache keyed by file path, so models that name the same PNG share one Image2D until
 * clearImageCache drops the table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * Holds an M3G World loaded from basePath; attachMeshes() then moves the meshes listed in meshIds
 * into this object's own group, and every later mesh lookup searches that group.
 */
public class Model3D extends SceneObject {

	/**
	 * Starts at 1 and each constructor adds 1, so after n models are built it holds n + 1.
	 */
	public static short instanceCount = 1;
	
	public World world;

	private String worldName;
	/**
	 * M3G user IDs of this model's meshes; the int id taken by setMeshEnabled, isMeshEnabled and
	 * getMesh is an index into this array.
	 */
	private short[] meshIds;

	private short vertexCount;
	
	/**
	 * For each meshIds slot, the texture-name array last applied; null means nothing has been
	 * applied yet, which forces the next applyTextureSet to apply that slot.
	 */
	private String[][] appliedTextures;

	public Stub overlay = null;

	/* スタティックメソッド-------------------------------------------------------- */
	//Imageキャッシュ
	public static Hashtable imageCache;
	/**
	 * <BR>[ロード]</BR>
	 * <p>画像を取得</p>
	 * <p>既にImage2Dオブジェクトが生成済みの場合はそれを返す</p>
	 * @param filename<br>テクスチャ画像のファイル名</br>
	 */
	public static final Image2D loadImage(String filename) {
		if (imageCache == null)	imageCache = new Hashtable();
		Object obj;

		if ((obj = imageCache.get(filename)) == null) {
			try {
				// On a miss the PNG is decoded into an RGBA Image2D and cached; a failed load
				// logs, returns null and caches nothing, so the next call tries again.
				Image img = Image.createImage(filename);
				Image2D image2D = new Image2D(Image2D.RGBA, img);
				System.gc();

				imageCache.put(filename, image2D);
				return image2D;
			} catch (Exception e) {
				logError(e,filename+"load faild!!");
				return null;
			}
		} else {
			return (Image2D)obj;
		}
	}

	/**
	 * <BR>[メモリ解放]</BR>
	 */

	public static final void clearImageCache() {
		imageCache = null;
		System.gc();
	}


	/* インスタンスメソッド -------------------------------------------------------- */
	public Model3D() { instanceCount++; }
	
	public Model3D(String worldName, short[] meshIds) {
		this.worldName = worldName;
		this.meshIds = new short[meshIds.length];
		this.appliedTextures = new String[meshIds.length][];
		for (int i = 0; i < meshIds.length; i++) this.meshIds[i] = meshIds[i];
		instanceCount++;
	}
	//////////////////////////////////////////////////////////////////////////
	// pub ////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * <BR>[メモリ解放]</BR>
	 * <p>不要なAP/MESHオブジェクトを解放。  インスタンスとしては残しておく</p>
	 */
	public final void releaseMeshes() {
		// Index 0 is removed until the group is empty, since each removal shifts the rest down;
		// after this, group lookups of meshIds return null until meshes are attached again.
		while (group.getChildCount() > 0)
			group.removeChild(group.getChild(0));
		for (int i = 0; i < appliedTextures.length; i++) this.appliedTextures[i] = null;
		System.gc();
	}

	/**
	 * <BR>[メモリ解放]</BR>
	 * <p>全ての使用オブジェクトを削除 ※インスタンス自体も完全に削除</p>
	 */
	public final void dispose() {
		if (overlay != null) overlay = null;
		super.dispose();
	}

	/**
	 * Only restores the World; attachMeshes must run again before the meshes are back in the
	 * group.
	 */
	public final void reload() { loadWorld(this.worldName); }

	public final boolean loadWorld(String worldName) {
				try	{
					this.worldName = worldName;
			// The first World among the loaded root objects is kept; false is returned if there is
			// none or loading fails, and worldName is updated even then.
			Object3D[] objList = Loader.load(dataPaths[0] + this.worldName + ".m3g");
			for (int i = 0; i < objList.length; i++) {
				if (objList[i] instanceof World) {
					this.world = (World)objList[i];
					System.gc();
					return true;
				}
			}
			return false;
		} catch (OutOfMemoryError o){
			logError(o,dataPaths[0] + worldName + ".m3g load out of memory");
			System.gc();
			return false;
		} catch (Exception e) {
			logError(e,dataPaths[0] + worldName + ".m3g load faild!!");
			return false;
		}
	}

	public final void applyTextures(Mesh mesh, String[] textures, int blendMode) {
		int submeshCount = mesh.getSubmeshCount();

		for (int i = 0; i < submeshCount; i++) {
			Appearance appearance = mesh.getAppearance(i);
			// A null name disables the whole mesh and stops, so submeshes before it keep the
			// textures set in this call and later ones are left as they were.
			if (textures[i] == null) {
				mesh.setRenderingEnable(false);
				return;
			} else {
				mesh.setRenderingEnable(true);

				Image2D textureImage = loadImage(dataPaths[0] + textures[i] + ".png");

				// Each submesh appearance must already have texture unit 0 and a CompositingMode;
				// both are changed in place and set back.
				Texture2D texture = appearance.getTexture(0);
				texture.setImage(textureImage);
				texture.setBlending(Texture2D.FUNC_REPLACE);
				texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
				texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
				appearance.setTexture(0, texture);

				CompositingMode compositingMode = appearance.getCompositingMode();
				compositingMode.setBlending(blendMode);
				compositingMode.setColorWriteEnable(true);
				compositingMode.setAlphaWriteEnable(true);
				compositingMode.setDepthTestEnable(true);
				compositingMode.setDepthWriteEnable(true);
				appearance.setCompositingMode(compositingMode);

				mesh.setAppearance(i, appearance);
			}
		}
	}

	public final void applyTextureSet(String[][] textureSet, int blendMode) {
		for (int i = 0; i < this.meshIds.length; i++) {
			boolean applyTexs = false;

			if (this.appliedTextures[i] != null) {
				for (int j = 0; j < this.appliedTextures[i].length; j++) {
					// Only indices within the previously applied array are compared: with
					// {"a","b"} applied and {"a","c"} requested, j = 1 differs and the slot is
					// retextured, while identical names skip it.
					if (appliedTextures[i][j] == null || !appliedTextures[i][j].equals(textureSet[i][j])) {
						applyTexs = true;
						break;
					}
				}
			} else {
				applyTexs = true;
			}

			if (applyTexs) {
				// The lookup goes through group, so attachMeshes() must have moved the meshes there
				// first.
				Mesh mesh = (Mesh)group.find(meshIds[i]);
				applyTextures(mesh, textureSet[i], blendMode);
				this.appliedTextures[i] = textureSet[i];
			}
		}
	}

	public final boolean attachMeshes() {
		for (int i = 0; i < this.meshIds.length; i++) {
			// Each ID is looked up in the loaded World and reparented into this object's group
			// through attachChild; the World is then dropped, so another attachMeshes needs
			// loadWorld first.
			Mesh mesh = (Mesh)world.find(meshIds[i]);
			this.attachChild((Node)mesh);
			countVertices(mesh);
		}
		this.world = null;
		System.gc();
		return true;
	}

	//set GameObject state -------------------------------
	public final void setVisible(boolean visible) {
		super.setShown(visible);
		for (int i = 0; i < this.meshIds.length; i++) {
			// Element 0 of each slot's recorded names is read, so applyTextureSet must have run
			// for every slot; slots whose first name is null stay disabled.
			if (this.appliedTextures[i][0] != null) setMeshEnabled(i, visible);
		}
	}

	public final void setMeshEnabled(int id, boolean enabled) {
		// The mesh must already be in group, because the lookup result is used without a null
		// check.
		Mesh mesh = (Mesh)group.find(meshIds[id]);
		mesh.setRenderingEnable(enabled);
	}
	//get GameObject state -------------------------------
	public final boolean isMeshEnabled(int id) {
		Mesh mesh = (Mesh)group.find(meshIds[id]);
		return mesh.isRenderingEnabled();
	}

	public final Mesh getMesh(int id) {
		Object3D object3D = group.find(meshIds[id]);
		if (object3D == null) return null;
		return (Mesh)object3D;
	}

	private void countVertices(Mesh mesh) {
		this.vertexCount += mesh.getVertexBuffer().getVertexCount();
	}

}
