package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM under MicroEmulator's headless host, as the README's start
 * command does with a window, and drives it through the canvas.
 */
final class GameHost {

	/**
	 * Launches the MIDlet only when no canvas exists yet, so every test class in the JVM shares
	 * one running game; later calls just wait for it.
	 */
	static void start() throws Exception {
		if (GameCanvas.getInstance() == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "settings.jad", "Game.MIDlet3D" });
		}
		waitFor(() -> GameCanvas.getInstance() != null, 10000);
	}

	interface Condition {
		boolean met();
	}

	/**
	 * Polls every 20 ms. The deadline is checked only after a failed check, so a condition already
	 * met returns at once, even with 0 millis.
	 */
	static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Moves down to a row of the current page and chooses it. */
	static void choose(int row) throws InterruptedException {
		for (int i = 0; i < row; i++) press(-2);
		press(-5);
	}

	/** A key press and release, with a frame in between so the game sees it. */
	static void press(int keyCode) throws InterruptedException {
		GameCanvas.getInstance().keyPressed(keyCode);
		Thread.sleep(150);
		GameCanvas.getInstance().keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** From the warning screen through the sound prompt (sound on) to the menu's main page. */
	static MenuScene toMenu() throws Exception {
		start();
		RaceGame game = RaceGame.getInstance();
		// The game is already running from an earlier test: back is pressed until the main page
		// (state 6) shows.
		if (game.scene instanceof MenuScene) {
			while (game.scene.gameState != 6) press(-7);
			return (MenuScene) game.scene;
		}
		waitFor(() -> game.state == 5, 20000);
		press(48);
		waitFor(() -> game.state == 6, 2000);
		press(-6);
		waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 5000);
		// The menu's first frames load the trophy banner; keys wait until they are done.
		Thread.sleep(1500);
		return (MenuScene) game.scene;
	}
}
