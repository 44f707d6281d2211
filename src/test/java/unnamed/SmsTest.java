/*
 * Checks SMS purchases end to end: the gateway answers unpaid until the test calls setPaid(true),
 * and only a paid answer adds coins, sets profileId to 1 and saves the reward. The second test
 * depends on state left by the first, namely profileId 1 and a gateway that now answers paid.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.SmsGateway;

/**
 * Name order makes test a run before test b, which needs a's purchase already done.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

	@Test
	public void aPurchaseIsGrantedOnlyWhenTheGatewayAnswersPaid() throws Exception {
		MenuScene menu = GameHost.toMenu();
		RaceGame game = RaceGame.getInstance();
		int coins = game.settings.coins;
		// The message carries the purchase settings of settings.jad.
		assertFalse(menu.buildAuthString(2, "01", "01").contains("null"));
		GameHost.choose(7);
		GameHost.press(-5); // 500000 coins
		assertTrue(menu.getPanel("help").visible);
		GameHost.press(-6); // send
		// Step 4 follows an unpaid answer; the wait allows for the gateway's half-second delay.
		GameHost.waitFor(() -> menu.smsStep == 4, 3000);
		assertEquals(GameUtil.getString(243), menu.getPanel("sms").getChild("ta0").text);
		assertEquals(coins, game.settings.coins);
		assertEquals(0, game.profileId);
		GameHost.press(-6);
		assertEquals(103, menu.gameState);

		// Every later send in this JVM answers paid, including the purchase in the next test.
		SmsGateway.setPaid(true);
		GameHost.press(-5);
		GameHost.press(-6);
		GameHost.waitFor(() -> menu.smsStep == 3, 3000);
		assertEquals(coins + 500000, game.settings.coins);
		assertEquals(1, game.profileId);
		GameHost.press(-6);
		assertEquals(103, menu.gameState);
		assertEquals(coins + 500000, game.settings.coins);
		// The reward was saved.
		SaveData saved = new SaveData();
		saved.resetDefaults();
		assertEquals(coins + 500000, saved.coins);
	}

	@Test
	public void bOnceCoinsWereBoughtTheRaceOffersNitro() throws Exception {
		RaceGame game = RaceGame.getInstance();
		assertEquals(1, game.profileId);
		GameHost.toMenu();
		GameHost.choose(1);
		GameHost.choose(2);
		GameHost.waitFor(() -> game.scene instanceof RaceScene && game.scene.gameState == 1, 20000);
		RaceScene race = (RaceScene) game.scene;
		assertFalse(race.playerCar.pendingReset);
		GameHost.press(-6); // "Купить азот?"
		assertEquals(18, race.gameState);
		GameHost.press(-5);
		assertEquals(11, race.gameState);
		assertEquals(7, race.taskType);
		GameHost.press(-6);
		// The gateway is still paid from the first test, so step 3 is reached.
		GameHost.waitFor(() -> race.smsStep == 3, 3000);
		GameHost.press(-6);
		assertEquals(1, race.gameState);
		assertTrue(race.playerCar.pendingReset);
	}
}
