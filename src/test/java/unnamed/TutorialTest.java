package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {

	/**
	 * The game is a singleton shared by all tests, so each test reaches the tutorial through the
	 * menu.
	 */
	private final RaceGame game = RaceGame.getInstance();

	/** The menu's "Обучение" entry; the tutorial waits on its first message. */
	private TutorialScene openTutorial() throws Exception {
		GameHost.toMenu();
		GameHost.choose(4);
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof TutorialScene, 10000);
		return (TutorialScene) game.scene;
	}

	/** Waits until the lesson's message has slid in, checks it and presses the lesson's key. */
	private void lesson(TutorialScene tutorial, String message, int key) throws Exception {
		UiLabel text = tutorial.getPanel("teach").getChild("ta0");
		// State -1 is the lesson wait. The second test shows a wrong key leaves it there.
		GameHost.waitFor(() -> tutorial.gameState == -1 && text.visible && message.equals(text.text), 15000);
		GameHost.press(key);
	}

	private void toMenuPage() throws Exception {
		GameHost.waitFor(() -> game.state == 8 && game.scene instanceof MenuScene, 10000);
		// A new save comes back to menu page 1, any other to page 6, as after start.
		assertEquals(game.settings.newSave ? 1 : 6, game.scene.gameState);
	}

	@Test
	public void theNineLessonsRunInOrderAndEndInTheMenu() throws Exception {
		TutorialScene tutorial = openTutorial();
		lesson(tutorial, "Добро пожаловать, давайте начнем это путешествие.", -5);
		// 52 and 54 are the codes of keys 4 and 6; the second test presses 54, so either ends this
		// lesson.
		lesson(tutorial, "Перемещение автомобиля, нажмите 4 и 6 клавиши управления.", 52);
		// The countdown runs, and the first frame of driving brings the nitro lesson.
		lesson(tutorial, "Нажмите ВПЕРЕД для использования азота", -1);
		// The car is set just short of each mark and drives over it.
		tutorial.playerCar.progress = 78;
		lesson(tutorial, "7 - переключатель вида", 55);
		// The lesson came only once progress passed its mark.
		assertTrue(tutorial.playerCar.progress >= 80);
		assertEquals(1, tutorial.driverCamera.mode);
		lesson(tutorial, "Клавиша 7 - поменять вид", 55);
		assertEquals(2, tutorial.driverCamera.mode);
		lesson(tutorial, "Клавиша 7 - поменять вид", 55);
		assertEquals(0, tutorial.driverCamera.mode);
		assertEquals(1, tutorial.gameState);
		// From now on the camera key works while driving.
		GameHost.press(55);
		assertEquals(1, tutorial.driverCamera.mode);
		assertFalse(tutorial.rivalCars[4].body.shown);
		tutorial.playerCar.progress = 82;
		lesson(tutorial, "Конец обучения, теперь вы готовы для турниров, кубков!", -5);
		assertTrue(tutorial.playerCar.progress >= 83);
		assertTrue(tutorial.rivalCars[4].body.shown);
		// The third lap ends the drive; the prize panel follows.
		tutorial.playerCar.progress = 89;
		GameHost.waitFor(() -> tutorial.gameState == 8, 20000);
		GameHost.press(-5);
		GameHost.press(-5);
		lesson(tutorial, "При выигрыше чемпионата, вы можете открыть дорогие запчасти!", -5);
		lesson(tutorial, "Примечание, выигрывайте кубки, для повышения рейтинга.", -5);
		toMenuPage();
	}

	@Test
	public void aLessonWaitsForItsOwnKeyAndTheLeftSoftKeyQuits() throws Exception {
		TutorialScene tutorial = openTutorial();
		lesson(tutorial, "Добро пожаловать, давайте начнем это путешествие.", -5);
		lesson(tutorial, "Перемещение автомобиля, нажмите 4 и 6 клавиши управления.", 54);
		// Fire and the camera key are other lessons' keys: the nitro lesson stays.
		lesson(tutorial, "Нажмите ВПЕРЕД для использования азота", -5);
		GameHost.press(55);
		assertEquals(-1, tutorial.gameState);
		assertEquals(0, tutorial.driverCamera.mode);
		// Key 2 (code 50) ends the nitro lesson as -1 does in the first test. State 1 is driving.
		GameHost.press(50);
		assertEquals(1, tutorial.gameState);
		// -6 is the left soft key, which leaves the tutorial mid-drive.
		GameHost.press(-6);
		toMenuPage();
	}
}
