/*
 * Tests pausing a bout in name order over one running game. BACK during loading drops the bout,
 * and BACK in a fight opens pause screen 19, from which FIRE resumes the same Scene. The pause
 * menu toggles sound and asks before quitting, and the host's hideNotify also pauses. Test b calls
 * the private planMoves by reflection to check what the AI plans while paused.
 */
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Pausing a bout with back or when the host hides the game, resuming and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {

	@Test
	public void a_backWhileATrainingBoutLoadsDropsIt() {
		toMainMenu();
		// startBout returns as soon as a Scene exists, so BACK lands while the bout still loads;
		// the game menu, screen 6, returns with no scene.
		startBout(0);
		press(BACK);
		awaitScreen(6);
		assertNull(Rocky.scene);
		// BACK leaves the game menu so that the next test's startBout finds screen 4.
		press(BACK);
	}

	@Test
	public void b_backPausesAndResumeContinuesTheSameBout() throws Exception {
		startBout(0);
		startFight();
		Scene bout = Rocky.scene;
		press(BACK);
		awaitScreen(19);
		assertEquals(1, scene("paused"));

		// while paused the AI stands still: each plan of the fighter whose two odds leave rolls
		// over queues only its own moves
		int opponent = scene("opponentId");
		// opponentId is switched to 4 only for this check and put back before the resume.
		setScene("opponentId", 4);
		byte[] queue = (byte[]) sceneValue("moveQueue");
		Method plan = Scene.class.getDeclaredMethod("planMoves");
		plan.setAccessible(true);
		for (int i = 0; i < 20; i++) {
			// Filling the queue with 9 makes any counted slot that planMoves leaves unwritten
			// fail; only the first pendingMoves slots are read, and each must be at most 2.
			java.util.Arrays.fill(queue, (byte) 9);
			plan.invoke(bout);
			for (int move = 0; move < scene("pendingMoves"); move++)
				assertTrue(queue[move] <= 2);
		}
		setScene("opponentId", opponent);

		press(FIRE);
		await("the bout to resume", () -> Rocky.currentScreen == null);
		// The same Scene object must come back, not a reloaded one.
		assertSame(bout, Rocky.scene);
		assertEquals(0, scene("paused"));
	}

	@Test
	public void c_soundWorksInThePauseMenuAndQuitAsksThenLeaves() {
		// Test c starts in the fight that test b resumed. In quit prompt 24, RIGHT and FIRE go
		// back to screen 19, and FIRE alone quits to screen 6.
		press(BACK);
		awaitScreen(19);
		boolean sound = Rocky.soundFx;
		press(DOWN, FIRE);
		assertEquals(!sound, Rocky.soundFx);
		press(DOWN, FIRE);
		awaitScreen(24);
		press(RIGHT, FIRE);
		awaitScreen(19);
		press(DOWN, DOWN, FIRE);
		awaitScreen(24);
		press(FIRE);
		awaitScreen(6);
		assertNull(Rocky.scene);
		press(BACK);
	}

	@Test
	public void d_theHostHidingTheGamePausesIt() {
		startBout(0);
		startFight();
		// hideNotify is the host's call when the game is hidden; showNotify follows before FIRE
		// resumes.
		Rocky.myCanvas.hideNotify();
		awaitScreen(19);
		assertEquals(1, scene("paused"));
		Rocky.myCanvas.showNotify();
		press(FIRE);
		await("the bout to resume", () -> Rocky.currentScreen == null);
		assertEquals(0, scene("paused"));
	}
}
