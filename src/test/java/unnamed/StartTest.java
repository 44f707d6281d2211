package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTheMenuWithItsAssetsLoaded() throws Exception {
		GameHost.start();
		RaceGame game = RaceGame.getInstance();
		// The loop leaves state 0 for the intro at once.
		assertTrue(game.state >= 3);

		MenuScene menu = GameHost.toMenu();
		assertEquals(2, game.musicVolume);
		assertEquals(6, menu.gameState);
		assertNotNull(game.loadedSlots[5]);
		assertNull(game.loadedSlots[4]);
		assertEquals(7, game.carData.length);
		assertNotNull(game.settings);
		assertEquals(8, game.saveData.length);
		assertTrue(menu.getPanel("menu").visible);
		assertEquals(GameUtil.getString(268), menu.getPanel("menu").getChild("bt0").text);

		// Hiding the canvas pauses the game; the right soft key resumes it where it was.
		GameCanvas.getInstance().hideNotify();
		assertEquals(2, game.state);
		GameHost.press(-7);
		assertEquals(8, game.state);
	}

	@Test
	public void aMissingTableFailsToLoad() {
		// A path under data folder 3 that names no file must give false, not an exception.
		assertFalse(DataLoader.getInstance().loadResource(GameUtil.dataPaths[3] + "none", "2d"));
	}

	@Test
	public void aTableInTheGameJarIsReadWholeWithBareLineFeeds() throws Exception {
		// A deflated jar entry this large comes out of the inflater a part at a time.
		int[] values = new int[20000];
		// The first line is the row count and 2, then one "index,value" line per row.
		StringBuffer text = new StringBuffer(values.length + ",2\n");
		// A fixed seed makes the same values every run, so a failing row can be reproduced.
		Random random = new Random(1);
		for (int i = 0; i < values.length; i++) text.append(i).append(',').append(values[i] = random.nextInt()).append('\n');
		File jar = File.createTempFile("table", ".jar");
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("table.cwa"));
			out.write(text.toString().getBytes());
		}
		// The game's classes in a loader of their own that also sees the jar.
		URL[] urls = { jar.toURI().toURL(), DataLoader.class.getProtectionDomain().getCodeSource().getLocation(),
				javax.microedition.lcdui.Font.class.getProtectionDomain().getCodeSource().getLocation() };
		// With the platform loader as parent, DataLoader is loaded anew from these URLs. It gets
		// its own getInstance object, and "/table" resolves in the temporary jar.
		Class<?> c = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()).loadClass(DataLoader.class.getName());
		Object loader = c.getMethod("getInstance").invoke(null);
		assertEquals(true, c.getMethod("loadResource", String.class, String.class).invoke(loader, "/table", "cwa"));
		Object[][] cells = (Object[][]) c.getMethod("getCells").invoke(loader);
		// The expected rows box both numbers, so the cells must hold Integer objects.
		for (int i = 0; i < values.length; i++) assertArrayEquals("row " + i, new Object[] { i, values[i] }, cells[i]);
	}

	@Test
	public void aPanelRowOfAnUnknownElementTypeFailsToLoad() {
		assertFalse(new Sprite().load(new short[][] { { 0, 5 } }, (short) 240, (short) 320));
	}
}
