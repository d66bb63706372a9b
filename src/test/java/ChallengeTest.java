/*
 * Drives challenge mode through the shared game harness. The tests run in name order over one
 * running game, so the second starts on the screen the first leaves open. The first checks that
 * the fighter picker on screen 10 skips locked fighters until highestWorld is raised. The second
 * wins a bout, pauses and resumes the next, then forces the player's knockout and checks that the
 * best run is recorded and saved.
 */
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** A challenge run of bouts while the player wins, ended by a loss that saves the best run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest extends GameHarness {

	/**
	 * Reads the private selection field of the current front-end screen by reflection, so it needs
	 * a screen to be open.
	 */
	static int selection() throws Exception {
		Field field = FrontEndScreen.class.getDeclaredField("selection");
		field.setAccessible(true);
		return field.getInt(Rocky.currentScreen);
	}

	@Test
	public void a_lockedFightersCannotBePicked() throws Exception {
		toMainMenu();
		press(DOWN, FIRE);
		awaitScreen(10);
		press(RIGHT);
		// With the starting highestWorld, RIGHT leaves the picker on entry 0.
		assertEquals(0, selection());
		press(BACK);
		awaitScreen(4);
		// Raising highestWorld to 4 before reopening the picker lets RIGHT reach entry 1, and a
		// second RIGHT wraps back to 0.
		Rocky.highestWorld = 4;
		press(DOWN, FIRE);
		awaitScreen(10);
		press(RIGHT);
		assertEquals(1, selection());
		press(RIGHT);
		assertEquals(0, selection());
	}

	@Test
	public void b_winsChainBoutsAndALossSavesTheBestRun() {
		// Test b begins on screen 10, where test a left it.
		press(FIRE);
		await("the bout", () -> Rocky.scene != null);
		assertEquals(6, Rocky.challengeFighter);
		startFight();
		assertNull(Rocky.overlay);
		Scene first = Rocky.scene;
		knockDownOpponent();
		// The next bout counts as loaded once a different Scene exists and loadStep has moved past
		// zero.
		await("the next bout to load", () -> Rocky.scene != null && Rocky.scene != first && Rocky.loadStep > 0);
		assertEquals(1, Rocky.knockouts);
		press(BACK);
		awaitScreen(25);
		assertEquals(1, scene("paused"));
		press(FIRE);
		await("the load to resume", () -> Rocky.currentScreen == null);
		startFight();

		setScene("playerHealth", 0);
		setScene("opponentMeter", 100);
		// Each poll keeps the player down until koSequence reaches 1: in state 35 countTimer jumps
		// to 9900 to run the count out, and outside states 30 and 31 health is emptied again.
		await("the count", () -> {
			if (scene("currentState") == 35)
				setScene("countTimer", 9900);
			else if (scene("currentState") != 30 && scene("currentState") != 31)
				setScene("playerHealth", 0);
			return scene("koSequence") == 1;
		});
		awaitScreen(10);
		assertNull(Rocky.scene);
		assertEquals(1, Rocky.bestKnockouts);
		assertTrue(Rocky.challengeTime > 1000);
		// bestTime holds whole seconds and challengeTime milliseconds; for example, 4321 ms gives
		// 4.
		assertEquals(Rocky.challengeTime / 1000, Rocky.bestTime);
		Rocky.bestKnockouts = 0;
		// Clearing bestKnockouts before the reload shows that the value comes back from the save.
		assertTrue(Rocky.loadGame());
		assertEquals(1, Rocky.bestKnockouts);
	}
}
