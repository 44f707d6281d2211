package unnamed;

import static org.junit.Assert.*;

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
		assertFalse(DataLoader.getInstance().loadResource(GameUtil.dataPaths[3] + "none", "2d"));
	}
}
