package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

import PribeNex.WebGameScreen;
import server.CommunityServer;

/**
 * The online challenge against the stand-in server on a free port (set through the game's
 * PribeNex-Server property): the player logs in on the community pages, picks a player on the
 * menu's online page, finishes the time challenge and uploads the result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

	private static RaceGame game;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = CommunityServer.start(0);
		File jad = File.createTempFile("online", ".jad");
		jad.deleteOnExit();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Only the temporary copy gets the server address, so settings.jad is left as it is.
		Files.writeString(jad.toPath(), Files.readString(new File("settings.jad").toPath())
				.replaceAll("PribeNex-Server: .*", "PribeNex-Server: " + url));
		// The --rms memory option keeps the record stores in memory.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
				jad.getPath(), "Game.MIDlet3D" });
		GameHost.toMenu();
		game = RaceGame.getInstance();
		Thread.sleep(500);

		// Main page item 6 opens the community pages: the login link, name and password typed in
		// their TextBoxes, the submit, then the "В игру" link.
		for (int i = 0; i < 6; i++) GameHost.press(-2);
		GameHost.press(-5);
		// Moves down to the login link and opens it.
		forum(-2, -5);
		type("ann");
		forum(-2);
		type("pw");
		// After the password, moves down to the submit, then down to the "В игру" link.
		forum(-2, -5, -2, -5);
		backToGame();
		// Main page item 5, the online challenge.
		GameHost.press(-1);
		GameHost.press(-5);
	}

	@Test
	public void aChallengeUploadsTheResultAndPaysOnce() throws Exception {
		ChallengeScene race = finishRace();
		int coins = game.settings.coins;
		// 53 is the key 5. It uploads the result, and the upload pays 5000 once.
		GameHost.press(53);
		GameHost.waitFor(() -> race.challengeState == 1, 5000);
		assertEquals(coins + 5000, game.settings.coins);
		GameHost.waitFor(() -> GameScene.challengeCode != null, 2000);
		// The code answered by the server is shown in the chall panel's ta0.
		assertEquals(GameScene.challengeCode, race.getPanel("chall").getChild("ta0").text);

		// Back on the chall panel, 5 now opens the community pages: no second payment.
		forum(-2, -5);
		backToGame();
		GameHost.press(53);
		assertEquals(coins + 5000, game.settings.coins);
		forum(-6, -1, -5);
		backToGame();

		// Back draws the prize card; the race ends on the online page, its list loaded again.
		GameHost.press(-7);
		GameHost.press(-5);
		GameHost.press(-5);
		GameHost.press(-5);
		// State 23 is the online page.
		GameHost.waitFor(() -> game.scene instanceof MenuScene && game.scene.gameState == 23, 5000);
	}

	@Test
	public void aFailedUploadShowsTheFailureAndARetryPays() throws Exception {
		ChallengeScene race = finishRace();
		int coins = game.settings.coins;
		// No server at the address: the upload fails and pays nothing.
		String url = WebGameScreen.serverUrl;
		// Binding port 0 and closing it gives a port that nothing listens on, so the upload's
		// connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		WebGameScreen.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		GameHost.press(53);
		GameHost.waitFor(() -> race.getPanel("mb").visible, 5000);
		assertEquals(coins, game.settings.coins);
		assertEquals("Сбой при загрузке, пожалуйста повторить", race.getPanel("mb").getChild("ta0").text);
		// The forum shows the error; its "6. в игру" asks first whether to give the upload up.
		forum(-6, -1, -5, -6);
		backToGame();

		// 5 on the message tries again, the server back.
		WebGameScreen.serverUrl = url;
		GameHost.press(53);
		GameHost.waitFor(() -> race.challengeState == 1, 5000);
		assertFalse(race.getPanel("mb").visible);
		assertTrue(race.getPanel("chall").visible);
		assertEquals(coins + 5000, game.settings.coins);
	}

	/** Fire on the first player of the loaded list starts the time challenge against his score; three laps end it. */
	private static ChallengeScene finishRace() throws Exception {
		// The player list must have been answered and hold at least one player before fire can
		// pick the first row.
		GameHost.waitFor(() -> GameScene.answered && GameScene.playersInfo.length > 0, 5000);
		GameHost.press(-5);
		GameHost.waitFor(() -> game.scene instanceof ChallengeScene && game.scene.gameState == 1, 10000);
		ChallengeScene race = (ChallengeScene) game.scene;
		// The time budget is 500000 minus the chosen player's score, split between the time left
		// and the time used.
		assertEquals(500000 - GameScene.playersInfo[0].score, race.timeLeft + race.elapsedTime);
		race.elapsedTime = 100000;
		// lapCount * nodeIndex is the node that ends the last lap, so the race finishes on the
		// next frames with a fixed time of 100000.
		race.playerCar.progress = (short) (race.lapCount * race.track.nodeIndex);
		GameHost.waitFor(() -> race.gameState == 15, 6000);
		return race;
	}

	/** Keys to the forum canvas, as the emulator queues them; each waits for the page. */
	private static void forum(int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Waits until the forum screen has replaced the game canvas.
		GameHost.waitFor(() -> display.getCurrent() != GameCanvas.getInstance(), 5000);
		for (int code : codes) {
			// WebGameScreen.state 0 means the page is idle. Keys sent while it loads would be
			// lost.
			GameHost.waitFor(() -> WebGameScreen.state == 0, 5000);
			display.keyPressed(code);
			Thread.sleep(200);
		}
		GameHost.waitFor(() -> WebGameScreen.state == 0, 5000);
	}

	/** Fire starts the field's inline editing, the next fire opens its TextBox; OK takes the text. */
	private static void type(String text) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		forum(-5, -5);
		GameHost.waitFor(() -> display.getCurrent() instanceof TextBox, 2000);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		for (Object each : display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) each).getCommand();
			// Fires the OK command as if it had been pressed.
			if (command.getCommandType() == Command.OK) display.commandAction(command, box);
		}
	}

	/** The game's screen again, out of the pause that hiding it brought. */
	private static void backToGame() throws Exception {
		GameHost.waitFor(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == GameCanvas.getInstance(), 5000);
		// Showing the canvas again leaves the game in state 2, the pause, and -7 leaves the pause.
		GameHost.waitFor(() -> game.state == 2, 2000);
		GameHost.press(-7);
	}
}
