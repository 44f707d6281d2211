package PribeNex;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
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

import server.CommunityServer;
import unnamed.GameScene;

/**
 * The community pages as the game opens them, against the stand-in server on a free port (set
 * through the game's PribeNex-Server property), driven with the forum canvas's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes any free port, which is then written into the copied jad.
		server = CommunityServer.start(0);
		File jad = File.createTempFile("community", ".jad");
		jad.deleteOnExit();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Only the PribeNex-Server line of settings.jad is replaced in the copy.
		Files.writeString(jad.toPath(), Files.readString(new File("settings.jad").toPath())
				.replaceAll("PribeNex-Server: .*", "PribeNex-Server: " + url));
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
				jad.getPath(), "Game.MIDlet3D" });
		waitFor(() -> PribeNexApp.instance != null);
	}

	@Test
	public void browseLogInAndLogOut() throws Exception {
		PribeNexApp app = PribeNexApp.instance;
		GameScene.pribeNex.enterPage(10);
		waitFor(() -> WebGameScreen.state == 0);
		assertSame(app.canvas, app.display.getCurrent());
		assertTrue(page().contains("Вы не вошли."));

		// Follow the help link, then the right soft key goes back a page.
		key(-2);
		key(-2);
		send(-5);
		assertTrue(page().startsWith("Помощь"));
		key(-7);
		assertTrue(page().contains("Вы не вошли."));

		// The login link; each field is typed in the TextBox that a second fire opens.
		key(-2);
		send(-5);
		type("ann");
		key(-2);
		type("pw");
		key(-2);
		send(-5);
		assertTrue(page().contains("Добро пожаловать, ann!"));
		assertNotNull(Config.session.get("_sid"));

		// Menu, "5. выйти" (forward is skipped without a next page), confirmed with the left soft key.
		key(-6);
		key(-2);
		key(-2);
		key(-2);
		key(-5);
		send(-6);
		assertNull(Config.session.get("_sid"));
		assertTrue(page().contains("Вы не вошли."));

		// Menu, "6. в игру": the game's screen is back.
		key(-6);
		key(-1);
		key(-5);
		waitFor(() -> app.display.getCurrent() == Config.gameScreen);
	}

	@Test
	public void fireBeforeThePageHasComeSelectsNothing() throws Exception {
		// Fire while the first page is on its way: there is nothing to select yet.
		GameScene.pribeNex.enterPage(10);
		key(-5);
		waitFor(() -> WebGameScreen.state == 0);
		assertTrue(page().contains("Вы не вошли."));
		// Menu, "6. в игру".
		key(-6);
		key(-1);
		key(-5);
		waitFor(() -> PribeNexApp.instance.display.getCurrent() == Config.gameScreen);
	}

	@Test
	public void noServerShowsTheConnectionError() throws Exception {
		server.stop(0);
		GameScene.pribeNex.enterPage(10);
		waitFor(() -> WebGameScreen.state == 0);
		assertTrue(page().contains("Ошибка подключения!"));
		// An upload shows its connecting message before the request goes: the error replaces it.
		assertFalse(GameScene.pribeNex.uploadUserData(1, "10001", 0, 0, "", "", "", null));
		assertTrue(page().contains("Ошибка подключения!"));
	}

	private static void key(int code) {
		PribeNexApp.instance.canvas.keyPressed(code);
	}

	/** A key that sends a request, then the wait for its page. */
	private static void send(int code) throws Exception {
		key(code);
		// The request must have started during the key press itself.
		assertEquals(1, WebGameScreen.state);
		waitFor(() -> WebGameScreen.state == 0);
	}

	/** Fire starts the field's inline editing, the next fire opens its TextBox; OK takes the text. */
	private static void type(String text) throws Exception {
		key(-5);
		key(-5);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor(() -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		for (Object each : display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) each).getCommand();
			// Only the OK command is fired, so the typed text is accepted, not cancelled.
			if (command.getCommandType() == Command.OK) display.commandAction(command, box);
		}
		waitFor(() -> display.getCurrent() == PribeNexApp.instance.canvas);
	}

	/** The rows of the page shown, one text. */
	private static String page() throws Exception {
		// The page rows are private, so they are read through reflection.
		Field field = WebGameScreen.class.getDeclaredField("netHandler");
		field.setAccessible(true);
		Field rows = NetHandler.class.getDeclaredField("lines");
		rows.setAccessible(true);
		StringBuilder text = new StringBuilder();
		for (String[] row : (String[][]) rows.get(field.get(PribeNexApp.instance.screen)))
			text.append(String.join(" ", row)).append('\n');
		return text.toString();
	}

	interface Condition {
		boolean met();
	}

	private static void waitFor(Condition condition) throws InterruptedException {
		// Polls every 20 ms and fails after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
