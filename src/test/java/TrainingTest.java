/*
 * Drives a training bout through key presses and checks the game's state by reading and setting
 * scene fields through the harness. The tests share one running game, and the fixed name order is
 * what they depend on: the first opens the bout, the middle ones use the fighter it leaves, and
 * the last ends the bout and checks the save.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** A training bout from the game menu, and the fight controls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest extends GameHarness {

	@Test
	public void a_trainingLoadsTypesItsPageAndStartsAfterTheIntro() {
		toMainMenu();
		press(FIRE);
		awaitScreen(6);
		press(FIRE);
		// The story page is awaited only after the loading bar moves, and the part images are
		// checked once it is up.
		await("the loading bar", () -> Rocky.myCanvas.progress > 0);
		await("the story page", () -> Rocky.overlay != null);
		TypingStage page = Rocky.overlay;
		assertEquals(0, page.stageIndex);
		assertNotNull(sceneValue("animationData"));
		for (String images : new String[] { "playerPartImages", "opponentPartImages" })
			for (int part = 0; part < 3; part++)
				assertNotNull(((Object[]) sceneValue(images))[part]);
		await("the page to start typing", () -> page.phase == 3);
		// A press during phase 3 must jump to phase 4 with the whole prompt shown at once.
		press(FIRE);
		assertEquals(4, page.phase);
		assertEquals(page.promptLength, page.revealedChars);
		press(FIRE);
		await("the page to close", () -> Rocky.overlay == null);
		// Closing the page leaves the scene halted at 1 until the intro sets it back to 0.
		assertEquals(1, scene("halted"));
		await("the intro to end", () -> scene("halted") == 0);
	}

	@Test
	public void b_fightControls() {
		attempt(UP, 0);
		attempt(DOWN, 3);
		attempt(RIGHT, 18);

		await("the fighter to stand ready", GameHarness::ready);
		Rocky.myCanvas.keyPressed(LEFT);
		pause(300);
		// The state must stay at 21 while LEFT is held and leave it on release.
		await("the guard to stay up while held", () -> scene("currentState") == 21);
		Rocky.myCanvas.keyReleased(LEFT);
		pause(300);
		assertNotEquals(21, scene("currentState"));

		// A meter of 60 must not let FIRE reach state 6, while a meter of 100 must.
		setScene("playerMeter", 60);
		await("the fighter to stand ready", GameHarness::ready);
		Rocky.myCanvas.keyPressed(FIRE);
		assertNotEquals(6, scene("currentState"));
		Rocky.myCanvas.keyReleased(FIRE);
		setScene("playerMeter", 100);
		attempt(FIRE, 6);

		// three unguarded light hits in a row make the light key throw the combo move
		while (scene("comboCount") < 3) {
			attempt(UP, 0);
			await("the jab to end", () -> scene("currentState") > 2);
		}
		attempt(UP, 9);
	}

	@Test
	public void c_landedHooksRaiseThePowerStatWithItsCallout() {
		int power = scene("power");
		while (scene("power") == power) {
			attempt(DOWN, 3);
			await("the hook to end", () -> scene("currentState") > 5 || scene("currentState") < 3);
		}
		assertEquals(power + 1, scene("power"));
		assertEquals(560, scene("callout"));
	}

	@Test
	public void d_pinnedOnTheRopesPressesBreakFree() {
		setScene("balance", 44);
		await("the fighter to be pinned", () -> scene("currentState") == 36);
		// Each UP press must raise breakoutChance unless the state already fell below 36, which
		// ends the loop.
		while (scene("currentState") >= 36) {
			int counted = scene("breakoutChance");
			press(UP);
			assertTrue(scene("breakoutChance") > counted || scene("currentState") < 36);
		}
	}

	@Test
	public void e_pressesShortenTheCountOnTheFloor() {
		await("a knockdown", () -> {
			int state = scene("currentState");
			// Every poll outside states 30, 31 and 35 zeroes health and fills the opponent's
			// meter, forcing the knockdown.
			if (state != 30 && state != 31 && state != 35) {
				setScene("playerHealth", 0);
				setScene("opponentMeter", 100);
			}
			return state == 35;
		});
		int before = scene("stateTimer");
		Rocky.myCanvas.keyPressed(UP);
		// One press must cut at least 100 from the timer.
		assertTrue(before - scene("stateTimer") >= 100);
		Rocky.myCanvas.keyReleased(UP);
		assertEquals(1, scene("knockdowns"));
	}

	@Test
	public void f_threeKnockdownsEndTheBoutKeepTheGainAndMoveTheWorldOn() {
		int power = scene("power");
		for (int i = 0; i < 3; i++)
			knockDownOpponent();
		awaitScreen(6);
		assertNull(Rocky.scene);
		assertTrue(Rocky.power >= power);
		assertEquals(1, Rocky.worldIndex);
		// Clearing worldIndex before loading shows that the saved game brings back world 1.
		Rocky.worldIndex = 0;
		assertTrue(Rocky.loadGame());
		assertEquals(1, Rocky.worldIndex);
	}
}
