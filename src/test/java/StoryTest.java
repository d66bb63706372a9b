/*
 * Plays story bouts in name order over one running game, setting worldIndex directly to choose
 * each bout. An even world offers no story bout, and a points win on world 1 moves on to 2 and is
 * saved. A knockout on world 3 opens chapter screen 26, and a loss on world 5 keeps the world.
 * Winning world 11 shows the closing text and resets the story. Bouts are shortened by writing
 * Scene fields through the harness.
 */
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Story bouts, won on points or by a knockout, lost, and the last one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {

	@Test
	public void a_storyBoutIsUnavailableOnAnEvenWorld() {
		toMainMenu();
		press(FIRE);
		awaitScreen(6);
		press(RIGHT);
		// A paint runs before the check of label 105, the story entry, which shows string 505;
		// FIRE then starts no bout.
		win.paintAll(Image.createImage(130, 130).getGraphics());
		assertEquals(Rocky.resourceWidget.getString(505), Rocky.currentScreen.getChildById(105).text);
		press(FIRE);
		pause(300);
		assertNull(Rocky.scene);
		assertEquals(6, screen());
		press(BACK);
		awaitScreen(4);
	}

	@Test
	public void b_aWinOnPointsShowsItsTextMovesTheWorldOnAndSaves() {
		Rocky.worldIndex = 1;
		startBout(1);
		await("the story page", () -> Rocky.overlay != null);
		// World 1 opens with stage 12 of the typing stage table.
		assertEquals(12, Rocky.overlay.stageIndex);
		startFight();
		assertEquals(0, scene("roundNumber"));
		runTheClockOut();
		// roundNumber goes from 0 at the start to 5 once the clock has been run out for the
		// decision.
		assertEquals(5, scene("roundNumber"));
		readPages();
		awaitScreen(6);
		assertEquals(2, Rocky.worldIndex);
		Rocky.worldIndex = 0;
		assertTrue(Rocky.loadGame());
		assertEquals(2, Rocky.worldIndex);
		press(BACK);
	}

	@Test
	public void c_aKnockoutWithTheCountWinsAndOpensAChapter() {
		Rocky.worldIndex = 3;
		startBout(1);
		startFight();
		setScene("playerDamageDone", 1000);
		// Each poll pushes the opponent through the count until koSequence is 1. In nextState 35
		// or 32, moveTimer is zeroed to hurry it, and outside 30, 31 and 33 the opponent is
		// knocked down again.
		await("the count to end the bout", () -> {
			int opponent = scene("nextState");
			if (opponent == 35 || opponent == 32)
				setScene("moveTimer", 0);
			else if (opponent != 30 && opponent != 31 && opponent != 33)
				knockDownOpponent();
			return scene("koSequence") == 1;
		});
		// An outcome of 0 marks this win.
		assertEquals(0, Rocky.outcome);
		readPages();
		awaitScreen(26);
		assertEquals(4, Rocky.worldIndex);
		press(FIRE);
		awaitScreen(6);
		press(BACK);
	}

	@Test
	public void d_aLossReturnsToTheGameMenu() {
		Rocky.worldIndex = 5;
		startBout(1);
		startFight();
		// The player's body must match R_BODY_flip recoloured with r_body2.act, the palette used
		// on world 5.
		Image body = (Image) ((Object[]) sceneValue("playerPartImages"))[0];
		assertEquals(FilesTest.colour(Rocky.getImage("R_BODY_flip.png", "r_body2.act")), FilesTest.colour(body));
		// With the opponent far ahead on damage, the decision goes against the player: no story
		// page, a return to screen 6, and worldIndex stays 5.
		setScene("opponentDamageDone", 1000);
		runTheClockOut();
		awaitScreen(6);
		assertNull(Rocky.overlay);
		assertEquals(5, Rocky.worldIndex);
		press(BACK);
	}

	@Test
	public void e_theLastBoutEndsTheStory() {
		Rocky.worldIndex = 11;
		startBout(1);
		startFight();
		setScene("playerDamageDone", 1000);
		runTheClockOut();
		await("the closing text", () -> Rocky.overlay != null);
		// World 11 closes with stage 23, the last of the table's 24 stages.
		assertEquals(23, Rocky.overlay.stageIndex);
		// back before the text skips to the end, where the music starts
		press(BACK);
		assertTrue(Rocky.musicPlaying);
		readPages();
		awaitScreen(26);
		press(FIRE);
		// FIRE on chapter screen 26 opens screen 20, which has already reset worldIndex to 0, and
		// a further FIRE reaches the main menu.
		awaitScreen(20);
		assertEquals(0, Rocky.worldIndex);
		press(FIRE);
		awaitScreen(4);
	}
}
