/*
 * Walks the front-end menus in name order over one running game. It covers the splash screens,
 * focus movement on the main menu and the screen each entry opens, and scrolling of help and
 * about, both by itself and with the arrows. It also covers the sound and story-reset options,
 * saved settings read back, and the exit prompt that ends the MIDlet. Each test after the first
 * starts on the main menu, screen 4, where the one before it returns.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Start, main menu, help and about, options, saved settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	static int focused() {
		return Rocky.currentScreen.focusedChild.windowId;
	}

	/** Opens the main menu entry that lies steps below the first. */
	static void openEntry(int steps, int screen) {
		// Each DOWN moves one entry down. FIRE then opens the entry, and the call waits for the
		// expected screen id.
		for (int i = 0; i < steps; i++)
			press(DOWN);
		press(FIRE);
		awaitScreen(screen);
	}

	/**
	 * scrollOffset is private to win, so it is read by reflection.
	 */
	static int scrollOffset(win text) throws Exception {
		Field offset = win.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		return offset.getInt(text);
	}

	@Test
	public void a_splashesSkipOnAKeyAndReachTheMenuOnTheirOwn() {
		// FIRE skips the first splash, screen 0, to reach screen 1; the second splash then reaches
		// the main menu by itself.
		awaitScreen(0);
		press(FIRE);
		awaitScreen(1);
		awaitScreen(4);
	}

	@Test
	public void b_arrowsMoveTheFocusAndEachEntryOpensItsScreen() {
		// Three UPs from 2010 end on 2014, and one DOWN from there gives 2008, so the focus wraps
		// both ways.
		assertEquals(2008, focused());
		press(DOWN, DOWN);
		assertEquals(2010, focused());
		press(UP, UP, UP);
		assertEquals(2014, focused());
		press(DOWN);
		assertEquals(2008, focused());

		// Maps each entry index to the screen it opens; -1 marks entry 2, which the loop skips.
		int[] screens = { 6, 10, -1, 7, 8, 9 };
		for (int entry = 0; entry < screens.length; entry++) {
			if (screens[entry] < 0)
				continue;
			openEntry(entry, screens[entry]);
			press(BACK);
			awaitScreen(4);
		}
	}

	@Test
	public void c_helpAndAboutScrollByThemselvesAndWithTheArrows() throws Exception {
		// Entries 4 and 5 open screens 8 and 9.
		for (int entry = 4; entry <= 5; entry++) {
			openEntry(entry, entry + 4);
			win text = Rocky.currentScreen.focusedChild;
			int start = scrollOffset(text);
			// The text must first scroll more than 10 units by itself before the keys are tried.
			await("the text to scroll by itself", () -> {
				try {
					return scrollOffset(text) > start + 10;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			int before = scrollOffset(text);
			press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
			// Automatic scrolling can add to the six presses of 14 each (6 × 14 = 84), hence the
			// >= test, while one UP must take back exactly 14.
			assertTrue(scrollOffset(text) >= before + 6 * 14);
			before = scrollOffset(text);
			press(UP);
			assertEquals(before - 14, scrollOffset(text));
			press(BACK);
			awaitScreen(4);
		}
	}

	@Test
	public void d_optionsFlipTheSoundAndResetTheStory() throws Exception {
		// soundFx starts true, and FIRE on option 104 clears it; after a paint into an offscreen
		// image, the option shows string 521.
		assertTrue(Rocky.soundFx);
		openEntry(3, 7);
		assertEquals(104, focused());
		press(FIRE);
		assertFalse(Rocky.soundFx);
		win.paintAll(Image.createImage(130, 130).getGraphics());
		assertEquals(Rocky.resourceWidget.getString(521), Rocky.currentScreen.getChildById(104).text);
		// The setting is stored at once: the first byte of record 1 in the profile store is 0.
		RecordStore profile = RecordStore.openRecordStore("profile", false);
		assertEquals(0, profile.getRecord(1)[0]);
		profile.closeRecordStore();

		// Setting worldIndex to 3 makes the reset visible. The option passes through confirm
		// screen 22 and then screen 20, which returns to options on FIRE.
		Rocky.worldIndex = 3;
		press(DOWN, FIRE);
		awaitScreen(22);
		assertEquals(108, focused());
		press(FIRE);
		awaitScreen(20);
		assertEquals(0, Rocky.worldIndex);
		press(FIRE);
		awaitScreen(7);
		press(BACK);
		awaitScreen(4);
	}

	@Test
	public void e_savedSettingsAreReadBackOnTheNextStart() {
		// Setting values that differ from the saved ones shows that loadUserPrefs and loadGame
		// restore sound off and world 0.
		Rocky.soundFx = true;
		Rocky.worldIndex = 7;
		assertTrue(Rocky.myMidlet.loadUserPrefs());
		assertTrue(Rocky.loadGame());
		assertFalse(Rocky.soundFx);
		assertEquals(0, Rocky.worldIndex);
	}

	@Test
	public void f_backOnTheMenuAsksToExitAndYesEndsTheMidlet() {
		// BACK opens exit prompt 21. RIGHT and FIRE go back to the menu, while FIRE alone ends the
		// MIDlet, and its context then disappears.
		press(BACK);
		awaitScreen(21);
		press(RIGHT, FIRE);
		awaitScreen(4);
		press(BACK);
		awaitScreen(21);
		assertNotNull(MIDletBridge.getMIDletContext(Rocky.myMidlet));
		press(FIRE);
		await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Rocky.myMidlet) == null);
	}
}
