import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Issue 3: pausing a bout with back or when the host hides the game, resuming and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {

	@Test
	public void a_backWhileATrainingBoutLoadsDropsIt() {
		toMainMenu();
		startBout(0);
		press(BACK);
		awaitScreen(6);
		assertNull(Rocky.scene);
		press(BACK);
	}

	@Test
	public void b_backPausesAndResumeContinuesTheSameBout() {
		startBout(0);
		startFight();
		Scene bout = Rocky.scene;
		press(BACK);
		awaitScreen(19);
		assertEquals(1, scene("paused"));
		press(FIRE);
		await("the bout to resume", () -> Rocky.currentScreen == null);
		assertSame(bout, Rocky.scene);
		assertEquals(0, scene("paused"));
	}

	@Test
	public void c_soundWorksInThePauseMenuAndQuitAsksThenLeaves() {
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
		Rocky.myCanvas.hideNotify();
		awaitScreen(19);
		assertEquals(1, scene("paused"));
		Rocky.myCanvas.showNotify();
		press(FIRE);
		await("the bout to resume", () -> Rocky.currentScreen == null);
		assertEquals(0, scene("paused"));
	}
}
