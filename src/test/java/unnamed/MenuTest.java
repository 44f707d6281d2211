package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.SmsGateway;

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
		assertEquals(1, game.scene.gameState);
	}

	@Test
	public void b_careerCupsAreLockedUntilTheOneBeforeIsWon() throws Exception {
		GameHost.toMenu();
		GameHost.choose(0);
		GameHost.choose(1);
		assertTrue(game.scene.getPanel("mb").visible);
		GameHost.press(-5);
		GameHost.press(-1);
		GameHost.press(-5);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		RaceScene race = (RaceScene) game.scene;
		assertEquals(1, race.gameMode);
		assertEquals(game.cupData[0][0][0], race.trackIndex);
		assertEquals(0, game.settings.frontSlot);
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
		assertEquals(12, game.scene.gameState);
		// Left at the starting place, the stage is lost: "Заново" races it again.
		GameHost.press(-5);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		assertEquals(0, game.settings.frontSlot);
		assertEquals(game.cupData[0][0][0], ((RaceScene) game.scene).trackIndex);
		// A stage in the top three goes on: "Дальше" starts the cup's second stage.
		game.pauseGame();
		Thread.sleep(300);
		((RaceScene) game.scene).playerPosition = 3;
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
		GameHost.press(-5);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof RaceScene, 10000);
		assertEquals(1, game.settings.frontSlot);
		assertEquals(game.cupData[0][1][0], ((RaceScene) game.scene).trackIndex);
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
	}

	@Test
	public void c_shopRefusesShortCoinsAndTheGarageSellsWhatWasBought() throws Exception {
		GameHost.toMenu();
		SaveData save = game.settings;
		save.coins = 0;
		GameHost.choose(3);
		GameHost.press(-5); // car 0
		assertTrue(game.scene.getPanel("mb").visible);
		assertEquals(1, save.carCount);
		GameHost.press(-5);
		save.addCoins(game.carData[0][12] * 1000);
		GameHost.press(-5);
		assertEquals(2, save.carCount);
		assertEquals(0, save.coins);
		GameHost.press(-5);
		GameHost.press(-7);
		// The garage sells the new car back.
		GameHost.choose(2);
		GameHost.choose(1);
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
		short part = game.shopData[car.sid][1];
		assertEquals(1, game.toolData[part][3]); // an engine
		short old = car.powerLevel;
		save.coins = game.toolData[part][5] * 100;
		GameHost.choose(3);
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
		assertEquals(old, save.parts[0]);
	}

	@Test
	public void f_aMasterCupOpensOnlyOnceTheFinalTierIsBought() throws Exception {
		MenuScene menu = GameHost.toMenu();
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
		assertEquals(15, ((RaceScene) game.scene).levelIndex);
		game.setState((byte) 10);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
	}

	@Test
	public void g_aFullGarageAndACupWonAreKeptBySave() throws Exception {
		GameHost.toMenu();
		SaveData save = new SaveData();
		save.resetDefaults();
		save.finishPlace = 0;
		save.unlock((byte) 1);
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
		GameHost.choose(10);
		GameHost.waitFor(() -> !game.visible, 2000);
	}
}
