package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import billing.SmsGateway;

public class SmsTest {

	@Test
	public void aPurchaseIsGrantedOnlyWhenTheGatewayAnswersPaid() throws Exception {
		MenuScene menu = GameHost.toMenu();
		RaceGame game = RaceGame.getInstance();
		int coins = game.settings.coins;
		GameHost.choose(7);
		GameHost.press(-5); // 500000 coins
		assertTrue(menu.getPanel("help").visible);
		GameHost.press(-6); // send
		GameHost.waitFor(() -> menu.smsStep == 4, 3000);
		assertEquals(GameUtil.getString(243), menu.getPanel("sms").getChild("ta0").text);
		assertEquals(coins, game.settings.coins);
		assertEquals(0, game.profileId);
		GameHost.press(-6);
		assertEquals(103, menu.gameState);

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
}
