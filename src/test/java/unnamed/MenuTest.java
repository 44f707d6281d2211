package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import billing.SmsGateway;

/**
 * Tests run in name order because each one starts wherever the previous one left the shared game.
 * z_ closes the game, so it must sort last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	private final RaceGame game = RaceGame.getInstance();

	@Test
	public void a_singleRaceStartsWithTheChosenTrackAndComesBackToItsPage() throws Exception {
		GameHost.toMenu();
		GameHost.choose(1);
		GameHost.press(-4); // next track
		GameHost.press(-2);
		GameHost.press(-4); // 4 laps
		GameHost.choose(1);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		RaceScene race = (RaceScene) game.scene;
		assertEquals(2, race.gameMode);
		assertEquals(1, race.trackIndex);
		assertEquals(4, race.lapCount);
		// The race leaves through state 10, which hands the menu its page.
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
		// Page 1 is the single-race page that the race was started from.
		assertEquals(1, game.scene.gameState);
	}

	@Test
	public void b_careerCupsAreLockedUntilTheOneBeforeIsWon() throws Exception {
		GameHost.toMenu();
		GameHost.choose(0);
		GameHost.choose(1);
		// Row 1 is the second cup, which is locked while the first cup is not won. Its message
		// shows, -5 closes it, -1 moves up to the first cup and -5 starts it.
		assertTrue(game.scene.getPanel("mb").visible);
		GameHost.press(-5);
		GameHost.press(-1);
		GameHost.press(-5);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		RaceScene race = (RaceScene) game.scene;
		assertEquals(1, race.gameMode);
		assertEquals(game.cupData[0][0][0], race.trackIndex);
		assertEquals(0, game.settings.cupStage);
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
		// State 12 is the cup page that offers "Заново" and "Дальше" below.
		assertEquals(12, game.scene.gameState);
		// Left at the starting place, the stage is lost: "Заново" races it again.
		GameHost.press(-5);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		assertEquals(0, game.settings.cupStage);
		assertEquals(game.cupData[0][0][0], ((RaceScene) game.scene).trackIndex);
		// A stage in the top three goes on: "Дальше" starts the cup's second stage.
		game.pauseGame();
		Thread.sleep(300);
		((RaceScene) game.scene).playerPosition = 3;
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
		GameHost.press(-5);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		assertEquals(1, game.settings.cupStage);
		assertEquals(game.cupData[0][1][0], ((RaceScene) game.scene).trackIndex);
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
	}

	@Test
	public void c_shopRefusesShortCoinsAndTheGarageSellsWhatWasBought() throws Exception {
		GameHost.toMenu();
		SaveData save = game.settings;
		// With 0 coins the first purchase is refused with the "mb" message, and the car count
		// stays 1.
		save.coins = 0;
		GameHost.choose(3);
		GameHost.press(-5); // car 0
		assertTrue(game.scene.getPanel("mb").visible);
		assertEquals(1, save.carCount);
		GameHost.press(-5);
		// carData[0][12] * 1000 is car 0's price, so paying it leaves exactly 0 coins.
		save.addCoins(game.carData[0][12] * 1000);
		GameHost.press(-5);
		assertEquals(2, save.carCount);
		assertEquals(0, save.coins);
		GameHost.press(-5);
		GameHost.press(-7);
		// The garage sells the new car back.
		GameHost.choose(2);
		GameHost.choose(1);
		// Row 5 on the car's garage page sells it back for the full price added above.
		GameHost.choose(5);
		assertEquals(1, save.carCount);
		assertEquals(game.carData[0][12] * 1000, save.coins);
		GameHost.press(-5);
		// The selected car is not sold.
		GameHost.press(-5);
		GameHost.choose(5);
		assertEquals(1, save.carCount);
		GameHost.press(-5);
	}

	@Test
	public void d_optionsAreKeptBySaveConfig() throws Exception {
		GameHost.toMenu();
		GameHost.choose(8);
		GameHost.press(-5); // sound off
		GameHost.press(-2);
		GameHost.press(-3); // music volume down
		GameHost.press(-7); // back saves
		assertEquals(0, game.soundOn);
		assertEquals(1, game.musicVolume);
		// Changes only the values in memory; loadConfig brings back the stored ones, which proves
		// that back stored sound off.
		game.soundOn = 1;
		game.musicVolume = 3;
		game.loadConfig();
		assertEquals(0, game.soundOn);
	}

	@Test
	public void e_aBoughtPartIsFittedInTheGarageAndTheOldOneKept() throws Exception {
		GameHost.toMenu();
		SaveData save = game.settings;
		Car car = save.getSelectedCar();
		// This is the part the shop offers for the selected car. Its price, toolData[part][5] *
		// 100, is also the coin balance set below, so the purchase ends at 0 coins.
		short part = game.shopData[car.sid][1];
		assertEquals(1, game.toolData[part][3]); // an engine
		short old = car.powerLevel;
		save.coins = game.toolData[part][5] * 100;
		GameHost.choose(3);
		// The row number counts one row per car before the part rows.
		GameHost.choose(game.carData.length + 1);
		GameHost.press(-5);
		assertEquals(0, save.coins);
		GameHost.press(-7);
		GameHost.choose(2);
		GameHost.choose(save.selectedCar);
		GameHost.choose(2); // engines
		GameHost.press(-5);
		assertEquals(part, car.powerLevel);
		assertEquals(1, save.partCount);
		// The replaced engine is the only part kept.
		assertEquals(old, save.parts[0]);
	}

	@Test
	public void f_aMasterCupOpensOnlyOnceTheFinalTierIsBought() throws Exception {
		MenuScene menu = GameHost.toMenu();
		// With cup 14 marked won, only the unbought tier still blocks cup 15.
		game.settings.unlocks[14][0] = 1; // the cup before the first master cup is won
		GameHost.choose(0);
		GameHost.choose(15);
		assertTrue(menu.getPanel("mb").visible);
		assertTrue(menu.getPanel("menu").getChild("bt7").text.endsWith(GameUtil.getString(103)));
		GameHost.press(-5);
		GameHost.press(-7);
		// "Финальный уровень", paid
		SmsGateway.setPaid(true);
		GameHost.choose(7);
		GameHost.choose(4);
		GameHost.press(-6);
		GameHost.waitFor(() -> menu.smsStep == 3, 3000);
		GameHost.press(-6);
		GameHost.press(-5);
		GameHost.press(-7);
		GameHost.choose(0);
		GameHost.choose(15);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		assertEquals(15, ((RaceScene) game.scene).cupIndex);
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
	}

	/** A text area like the panels' "ta" rows, 100 wide and two lines high, on the screen's origin. */
	private static ScrollText textArea(int alignment) throws Exception {
		GameHost.start();
		ScrollText text = new ScrollText();
		text.width = 100;
		// Two lines, each the font's height plus one pixel.
		text.height = (short) (2 * (GameUtil.getFont().getHeight() + 1));
		text.alignment = (byte) alignment;
		return text;
	}

	/** The pixels of a white 8x10 image after the painter has drawn on it. */
	private static int[] shot(Consumer<Graphics> painter) {
		// A mutable MIDP image starts all white, so any pixel that is not white was drawn by the
		// painter.
		Image image = Image.createImage(8, 10);
		painter.accept(image.getGraphics());
		int[] rgb = new int[8 * 10];
		// The scan length equals the width of 8, so the pixel at (x, y) is rgb[y * 8 + x].
		image.getRGB(rgb, 0, 8, 0, 0, 8, 10);
		return rgb;
	}

	@Test
	public void g_aTextAreaPaintsEmptyAndResetText() throws Exception {
		// Centred empty text has no first line; a reset area has no lines.
		ScrollText centred = textArea(1);
		// This test passes as long as neither paint throws.
		Graphics g = Image.createImage(240, 320).getGraphics();
		centred.setText("");
		centred.paintText(g);
		ScrollText left = textArea(0);
		left.setText("Круги: 3");
		left.reset();
		left.paintText(g);
	}

	@Test
	public void h_aCyclingTextAreaScrollsALongTextAfterAShortOne() throws Exception {
		ScrollText text = textArea(0);
		// updateText makes the area cycle; a short text fits, the long one after it scrolls.
		text.updateText("Круги: 3");
		text.setText("Победите во всех этапах кубка, чтобы открыть следующий кубок и новые трассы.");
		assertTrue(text.lineCount > text.getVisibleLineCount());
		assertEquals(UiLabel.MODE_CYCLE, text.playMode);
	}

	@Test
	public void i_darkColouredTextIsDrawn() throws Exception {
		ScrollText text = textArea(0);
		// %cd is the dark colour, drawn through the image whose black turns transparent.
		text.setText("%cdТТТ%c");
		int drawn = 0;
		// Alpha is masked off, so only the colour decides whether a pixel counts as drawn.
		for (int pixel : shot(text::paintText)) drawn += (pixel & 0xffffff) != 0xffffff ? 1 : 0;
		assertTrue(drawn > 0);
	}

	@Test
	public void j_turnedTilesCoverTheirElementEdgeToEdge() throws Exception {
		GameHost.start();
		int[] red = new int[4 * 2];
		Arrays.fill(red, 0xffff0000);
		Image tile = Image.createRGBImage(red, 4, 2, false);
		UiLabel label = new UiLabel();
		label.setImage(tile);
		UiButton layer = new UiButton();
		layer.setSelected(true);
		// Reflection sets the private tileImage that the selected button draws.
		Field field = UiButton.class.getDeclaredField("tileImage");
		field.setAccessible(true);
		field.set(layer, tile);
		// A quarter turn (transform 5) makes each 4x2 tile 2 wide and 4 high: two by two fill 4x8.
		for (UiLabel each : new UiLabel[] { label, layer }) {
			each.width = 4;
			each.height = 8;
			each.alignment = 5;
			int[] rgb = shot(each::paintContent);
			// Pixel i lies at x = i % 8 and y = i / 8. Only x < 4 and y < 8 may be red, so the
			// columns 4 to 7 and rows 8 and 9 of the 8x10 shot must stay white.
			for (int i = 0; i < rgb.length; i++)
				assertEquals(i % 8 < 4 && i / 8 < 8, (rgb[i] & 0xffffff) == 0xff0000);
		}
	}

	@Test
	public void k_aFullGarageAndACupWonAreKeptBySave() throws Exception {
		GameHost.toMenu();
		// resetDefaults on a new SaveData reads the stored record; loaded below, newSave false
		// shows that the record was found.
		SaveData save = new SaveData();
		save.resetDefaults();
		save.finishPlace = 0;
		save.unlock((byte) 1);
		// addCar returns false once the garage is full, here at 120 cars.
		while (save.addCar((byte) 4)) {}
		assertEquals(120, save.carCount);
		save.save();
		SaveData loaded = new SaveData();
		loaded.resetDefaults();
		assertFalse(loaded.newSave);
		assertEquals(120, loaded.carCount);
		assertTrue(loaded.isUnlocked(1));
	}

	@Test
	public void z_exitClosesTheGame() throws Exception {
		GameHost.toMenu();
		// Row 10 exits, and the game closes.
		GameHost.choose(10);
		GameHost.waitFor(() -> !game.visible, 2000);
	}
}
