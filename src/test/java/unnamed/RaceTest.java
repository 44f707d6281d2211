package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {

	/**
	 * This key is kept between calls so that only a change presses or releases, and the canvas
	 * never sees a second press without a release.
	 */
	private static int held;

	/** Holds left or right while the next node lies off the car's heading, as a player steers. */
	private static void steer(RaceScene race) {
		Car car = race.playerCar;
		Vector3 toNode = car.node.next.target.subtract(car.getPosition());
		// side is the offset of the node across the car's heading, and its sign picks the key. The
		// node counts as ahead when it lies in front and side is under 15% of the distance: 10
		// units away, |side| < 1.5.
		float side = toNode.dot(car.getForward().cross(Vector3.unitY));
		boolean ahead = toNode.dot(car.getForward()) > 0 && Math.abs(side) < 0.15F * toNode.length();
		// No key is held outside state 1, so the car does not steer on the grid or after the
		// finish.
		int key = race.gameState != 1 || ahead ? 0 : side > 0 ? -4 : -3;
		if (key != held) {
			if (held != 0) GameCanvas.getInstance().keyReleased(held);
			if (key != 0) GameCanvas.getInstance().keyPressed(key);
			held = key;
		}
	}

	/** The menu scene once a race has handed back to it, on the page the race returned to. */
	private static MenuScene menu() throws Exception {
		RaceGame game = RaceGame.getInstance();
		GameHost.waitFor(() -> game.scene instanceof MenuScene && game.state == 8, 10000);
		return (MenuScene) game.scene;
	}

	/** "Одиночная гонка" from the main page, with the laps set by left and right, and "Старт". */
	private static RaceScene singleRace(int lapKey) throws Exception {
		MenuScene menu = GameHost.toMenu();
		GameHost.choose(1);
		GameHost.waitFor(() -> menu.gameState == 1, 3000);
		GameHost.press(-2);
		// From the default laps, two presses of -3 give 1 lap, as the first race test asserts.
		GameHost.press(lapKey);
		GameHost.press(lapKey);
		GameHost.choose(1);
		RaceGame game = RaceGame.getInstance();
		GameHost.waitFor(() -> game.scene instanceof RaceScene && game.state == 8, 10000);
		return (RaceScene) game.scene;
	}

	/**
	 * Fills the ten race bytes as the menu does and starts the race, then pauses the loop as
	 * hideNotify does, so that the test runs the scene's frames itself.
	 */
	private static RaceScene start(int mode, int track, int cup, int variant, int laps, int rivals) throws Exception {
		MenuScene menu = GameHost.toMenu();
		RaceGame game = RaceGame.getInstance();
		menu.gameMode = (byte) mode;
		menu.trackIndex = (byte) track;
		menu.cupIndex = (byte) cup;
		menu.variant = (byte) variant;
		menu.side = 0;
		menu.engineTier = 0;
		menu.lapCount = (byte) laps;
		menu.rivalCount = (byte) rivals;
		// The grid position is taken from the chosen variant's track data at entries 2 and 3.
		menu.startX = (byte) game.trackData[track][variant][2];
		menu.startY = (byte) game.trackData[track][variant][3];
		// State 11 starts a race from the bytes set on the menu.
		game.setState((byte) 11);
		GameHost.waitFor(() -> game.scene instanceof RaceScene && game.state == 8, 10000);
		game.pauseGame();
		// Gives the loop time to stop before the test drives the frames.
		Thread.sleep(300);
		return (RaceScene) game.scene;
	}

	/**
	 * Runs 100 ms frames, steering while racing and confirming every screen after the finish,
	 * until the scene reaches the given state or hands back to the menu; returns the states seen.
	 */
	private static String play(RaceScene race, int until) throws Exception {
		String states = "";
		// The loop stops when the race hands back to the menu, because the game then leaves state
		// 2. The cap of 20000 frames is 2000 s of race time.
		for (int frame = 0; frame < 20000 && race.gameState != until && RaceGame.getInstance().state == 2; frame++) {
			// Each state is recorded once per run, so consecutive frames in one state add nothing.
			if (!states.endsWith(" " + race.gameState)) states += " " + race.gameState;
			steer(race);
			// From state 4 on, fire is held across one update every tenth frame, once per second
			// of race time.
			boolean confirm = race.gameState >= 4 && frame % 10 == 0;
			if (confirm) GameCanvas.getInstance().keyPressed(-5);
			race.update(100);
			if (confirm) GameCanvas.getInstance().keyReleased(-5);
		}
		// After a handback, the test waits until the menu is running.
		if (RaceGame.getInstance().state != 2) menu();
		return states.trim();
	}

	@Test
	public void aSingleRaceRunsFromTheMenuToTheResults() throws Exception {
		RaceScene race = singleRace(-3);
		SaveData save = RaceGame.getInstance().settings;
		int progress = save.levelProgress;
		assertEquals(1, race.lapCount);
		assertEquals(5, race.rivalCount);
		// Trophies are checked once the save is not new; a finish without a crash (kept clean here)
		// shows the banner and pays 500.
		save.newSave = false;
		int coins = save.coins;
		GameHost.waitFor(() -> {
			steer(race);
			race.playerCar.crashed = false;
			return race.gameState == 4;
		}, 120000);
		Thread.sleep(300);
		assertEquals(1, Stats.getInstance().achieved[6]);
		assertEquals(coins + 500, save.coins);
		assertTrue(race.getPanel("unlock").visible);

		// the results: the player's row holds the race time, the rivals above it finished earlier
		// and those below it later (estimated from the nodes they lacked at the finish)
		GameHost.waitFor(() -> java.util.Arrays.stream(race.rivalCars, 0, race.rivalCount).allMatch(rival -> rival.finishTime != -1), 5000);
		assertEquals(race.elapsedTime, race.lapTimes[0]);
		// The standings row for the player holds the index rivalCount, the slot after the rivals.
		assertEquals(race.rivalCount, race.standings[race.playerPosition - 1][0]);
		for (int row = 1; row <= race.rivalCount + 1; row++) {
			int time = row == race.playerPosition ? race.elapsedTime : race.rivalCars[race.standings[row - 1][0]].finishTime;
			assertTrue(row < race.playerPosition ? time > 0 && time <= race.elapsedTime : time >= race.elapsedTime);
		}
		// track 0 base 300 x factor 10 x 1 lap x tier 0 (0.5) x place factor x 5 rivals (1.0) / 100,
		// and half again outside the career
		int prize = new int[] { 22, 18, 13, 9, 4, 1 }[race.playerPosition - 1];
		GameHost.press(-5);
		GameHost.waitFor(() -> race.gameState == 5, 3000);
		assertEquals(prize, race.prizeMoney);
		GameHost.press(-5);
		GameHost.press(-5);
		assertEquals(1, menu().gameState);

		SaveData saved = new SaveData();
		saved.resetDefaults();
		// The prize is also added to the level progress, and the save is read back to show that it
		// was stored.
		assertEquals(progress + prize, saved.levelProgress);
		assertEquals(race.lapTimes[0], saved.lapRecords[0][0]);
	}

	@Test
	public void restartFromThePausePutsTheCarsBackOnTheGridAtRest() throws Exception {
		RaceScene race = singleRace(-4);
		GameHost.waitFor(() -> race.elapsedTime > 2000, 15000);
		// pause, "Заново", "Да"
		for (int key : new int[] { -7, -2, -5, -5 })
			GameHost.press(key);
		GameHost.waitFor(() -> race.gameState == 3, 3000);
		assertEquals(0, race.elapsedTime + race.lapTimes[0] + race.playerCar.progress + race.playerCar.getSpeed());
		for (int i = 0; i < race.rivalCount; i++) {
			// Rivals start on the grid at progress 1 to rivalCount, ahead of the player at 0, so
			// the player is last: place rivalCount + 1.
			assertEquals(i + 1, race.rivalCars[i].progress);
			assertEquals(0F, race.rivalCars[i].speed, 0F);
			assertEquals(-1, race.rivalCars[i].finishTime);
		}
		assertEquals(race.rivalCount + 1, race.playerPosition);
		// and quit once racing again: pause, "В меню", "Да"
		GameHost.waitFor(() -> race.gameState == 1, 5000);
		for (int key : new int[] { -7, -1, -5, -5 })
			GameHost.press(key);
		assertEquals(1, menu().gameState);
	}

	@Test
	public void lapsAndPlacesAreCountedAsTheCarsPassTheNodes() throws Exception {
		// Mode 2 on track 1 with 2 laps and 5 rivals. Playing until state 1 leaves the player
		// sixth of six on the grid.
		RaceScene race = start(2, 1, 0, 0, 2, 5);
		play(race, 1);
		assertEquals(6, race.playerPosition);
		while (race.gameState == 1) {
			steer(race);
			race.update(100);
			// the place is one more than the rivals that have passed more nodes (ties go by distance)
			int ahead = 0;
			boolean tie = false;
			for (Racer rival : race.rivalCars) {
				ahead += rival.progress > race.playerCar.progress ? 1 : 0;
				tie |= rival.progress == race.playerCar.progress;
			}
			if (!tie) assertEquals(1 + ahead, race.playerPosition);
			// The place marker moves 25 pixels per place: third place gives regionX 50.
			assertEquals(25 * (race.playerPosition - 1), race.getPanel("match").getChild("st11").regionX);
		}
		// the race ends on the node that completes the second lap, and each lap keeps its own time
		assertEquals(2 * race.track.nodeIndex, race.playerCar.progress);
		assertEquals(race.elapsedTime, race.lapTimes[0] + race.lapTimes[1]);
		assertTrue(race.lapTimes[0] > 0 && race.lapTimes[1] > 0);
		// The track's record keeps the better of the two laps.
		assertEquals(Math.min(race.lapTimes[0], race.lapTimes[1]), RaceGame.getInstance().settings.lapRecords[1][0]);
		// State 99 is never reached, so this plays until the race hands back to the menu.
		play(race, 99);
	}

	@Test
	public void aRivalFarBehindAcceleratesTwiceAsHard() throws Exception {
		RaceScene race = start(2, 0, 0, 0, 1, 5);
		// one frame from rest on the grid, then the same frame with the catch-up nitro on
		Racer rival = race.rivalCars[0];
		rival.update(100);
		float gain = rival.speed;
		assertTrue(gain > 0F);
		rival.speed = 0F;
		rival.setCatchUp(true);
		rival.update(100);
		// Each test frame starts from rest, so the catch-up nitro doubles the speed gained in one
		// 100 ms frame.
		assertEquals(2 * gain, rival.speed, 0.0001F);
		RaceGame.getInstance().setState((byte) 10);
		menu();
	}

	@Test
	public void experienceReachingTheGoalRaisesTheLevel() throws Exception {
		GameHost.toMenu();
		SaveData save = RaceGame.getInstance().settings;
		int level = save.level;
		// 5 short of the goal, so a prize of 5 or more raises the level.
		save.levelProgress = save.getLevelGoal() - 5;
		RaceScene race = start(2, 3, 0, 0, 1, 5);
		play(race, 5);
		int prize = race.prizeMoney;
		// the payout starts by itself after three seconds
		while (race.prizeMoney > 0)
			race.update(100);
		assertEquals(level + 1, save.level);
		// The experience beyond the goal carries into the new level: prize - 5.
		assertEquals(prize - 5, save.levelProgress);
		assertEquals(GameUtil.formatInt(144, level + 1), race.getPanel("g18").getChild("st4").text);
		assertEquals(save.getLevelGoal(), ((ProgressBar) race.getPanel("g18").getChild("gu0")).max);
		play(race, 99);
	}

	@Test
	public void theEffectPartHiddenTwiceStaysWhenShownAgain() throws Exception {
		start(2, 1, 0, 0, 1, 5);
		RaceGame game = RaceGame.getInstance();
		game.soundOn = 1;
		// Part 2 plays its last frame before it hides; a second hide hides it at once.
		game.effects.setPartVisible((byte) 2, -1, true);
		game.effects.hideAllParts();
		game.effects.hideAllParts();
		assertFalse(game.effects.isPartVisible((byte) 2));
		game.effects.setPartVisible((byte) 2, -1, true);
		for (int i = 0; i < 4; i++)
			game.effects.updateAnimations(100);
		assertTrue(game.effects.isPartVisible((byte) 2));
		game.setState((byte) 10);
		menu();
	}

	/**
	 * The last stage of cup 0, as the menu starts it after two stages; the medal is the worst place
	 * over the stages.
	 */
	private static RaceScene lastStageOfCup0(int medal) throws Exception {
		GameHost.toMenu();
		SaveData save = RaceGame.getInstance().settings;
		save.cupStage = 2;
		save.finishPlace = (byte) medal;
		// Entry 6 of stage 0 holds the cup's prize, which the menu keeps for the whole cup.
		save.cupPrize = RaceGame.getInstance().cupData[0][0][6];
		short[] stage = RaceGame.getInstance().cupData[0][2];
		// Stage entries: 0 is the track, 1 the variant, 4 the laps and 5 the rivals.
		return start(1, stage[0], 0, stage[1], stage[4], stage[5]);
	}

	@Test
	public void aWonCupOpensTheNextPaysItsCashAndTheGamble() throws Exception {
		RaceScene race = lastStageOfCup0(1);
		SaveData save = RaceGame.getInstance().settings;
		int coins = save.coins, parts = save.partCount, golds = save.unlocks[0][1];
		assertTrue(play(race, 8).endsWith("1 2 4 5 6 7"));
		assertEquals(1, race.playerPosition);
		// cup 1 opens once cup 0 is done
		assertTrue(save.isUnlocked(1 - 1));
		assertEquals(golds + 1, save.unlocks[0][1]);
		// cup 0's full 2000, and the gamble's prize: a part, or cash when no part was drawn
		boolean cash = race.selectedPrize > 1000;
		assertEquals(coins + 2000 + (cash ? race.selectedPrize * 10 : 0), save.coins);
		assertEquals(parts + (cash ? 0 : 1), save.partCount);
		assertTrue(race.getPanel("gamble").visible);
		play(race, 99);
		assertEquals(12, menu().gameState);
	}

	@Test
	public void aSilverCupPaysLessCashAndNoGamble() throws Exception {
		RaceScene race = lastStageOfCup0(2);
		SaveData save = RaceGame.getInstance().settings;
		int coins = save.coins, silvers = save.unlocks[0][2];
		assertTrue(play(race, 99).endsWith("1 2 4 5 6 7"));
		assertEquals(silvers + 1, save.unlocks[0][2]);
		// four fifths of cup 0's 2000
		assertEquals(coins + 1600, save.coins);
		// The worst place is cleared once the cup ends.
		assertEquals(0, save.finishPlace);
		assertEquals(12, menu().gameState);
	}
}
