/*
 * Stand-in for the JSR-184 M3G API (javax.microedition.m3g), for this project's use only: a plain
 * renderer stand-in, a working scene graph that draws nothing.
 *
 * It does not read the binary .m3g format. A resource loaded here is a UTF-8 text placeholder:
 *
 *   # comment            (lines whose first non-blank character is '#' are skipped)
 *                        (blank lines are skipped)
 *   <userId> <submeshCount>
 *
 * one line per mesh, the two decimal integers separated by spaces or tabs, submeshCount >= 1.
 * Example:
 *
 *   # car body, wheels
 *   500 1
 *   501 1
 *
 * load() returns a one-element array holding a World whose direct children are these meshes, in
 * file order. Each Mesh has the given user id, a VertexBuffer of 3 vertices and, per submesh, an
 * Appearance with a Texture2D (no image) on unit 0 and a CompositingMode, but no Material.
 */
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Loader {

	private Loader() {
	}

	/**
	 * Loads the placeholder resource name (an absolute resource path such as "/Data/m3g/x.m3g").
	 * A missing resource or a malformed line throws IOException.
	 */
	public static Object3D[] load(String name) throws IOException {
		// Only a class-path resource is read; JSR-184's Loader also opens other URIs.
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) throw new IOException("resource not found: " + name);

		World world = new World();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;

				String[] fields = line.split("\\s+");
				int userId, submeshCount;
				try {
					if (fields.length != 2) throw new NumberFormatException();
					userId = Integer.parseInt(fields[0]);
					submeshCount = Integer.parseInt(fields[1]);
				} catch (NumberFormatException e) {
					throw new IOException(name + ":" + lineNumber + ": expected <userId> <submeshCount>");
				}
				if (submeshCount < 1) throw new IOException(name + ":" + lineNumber + ": submeshCount < 1");

				world.addChild(createMesh(userId, submeshCount));
			}
		}
		return new Object3D[] { world };
	}

	private static Mesh createMesh(int userId, int submeshCount) {
		VertexBuffer vertices = new VertexBuffer(new float[] { 0, 0, 0, 1, 0, 0, 0, 0, 1 });
		Appearance[] appearances = new Appearance[submeshCount];
		for (int i = 0; i < submeshCount; i++) {
			appearances[i] = new Appearance();
			appearances[i].setTexture(0, new Texture2D(null));
			appearances[i].setCompositingMode(new CompositingMode());
		}
		Mesh mesh = new Mesh(vertices, appearances);
		mesh.setUserID(userId);
		return mesh;
	}
}
