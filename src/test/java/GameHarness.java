import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once in this JVM, in MicroEmulator's headless host with the handset profile,
 * and presses its keys the way the host does. Each test class gets a fresh JVM (see the pom).
 */
public abstract class GameHarness {
	static final int UP = -10, DOWN = -2, LEFT = -3, RIGHT = -11, FIRE = -5, BACK = -1;

	@BeforeClass
	public static void startGame() {
		if (Rocky.myMidlet == null)
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device",
					"org/microemu/device/default/handset.xml", "Rocky" });
		await("the splash screen", () -> screen() >= 0);
	}

	static int screen() {
		FrontEndScreen current = Rocky.currentScreen;
		return current == null ? -1 : current.screenId;
	}

	static void press(int... keys) {
		for (int key : keys) {
			Rocky.myCanvas.keyPressed(key);
			Rocky.myCanvas.keyReleased(key);
			pause(60);
		}
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void awaitScreen(int id) {
		await("screen " + id, () -> screen() == id);
	}

	/** From the splash screens to the main menu, skipping each splash with a key. */
	static void toMainMenu() {
		while (screen() < 4) {
			press(FIRE);
			pause(100);
		}
		awaitScreen(4);
	}

	/** Reads a number or flag of the running Scene. */
	static int scene(String name) {
		Object value = sceneValue(name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	static Object sceneValue(String name) {
		try {
			return sceneField(name).get(Rocky.scene);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a number of the running Scene, to shorten a bout. */
	static void setScene(String name, int value) {
		try {
			Field field = sceneField(name);
			Class<?> type = field.getType();
			field.set(Rocky.scene, type == byte.class ? (Object) (byte) value : type == short.class ? (Object) (short) value : (Object) value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Field sceneField(String name) throws NoSuchFieldException {
		Field field = Scene.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Waits for the bout to load and its story page, pages on and waits for the fight to start. */
	static void startFight() {
		boolean challenge = scene("challengeMode") == 1;
		await("the bout to load", () -> Rocky.loadStep == -1 && (challenge ? scene("paused") == 0 : Rocky.overlay != null));
		if (!challenge) {
			TypingStage page = Rocky.overlay;
			await("the page to type itself out", () -> page.phase == 4);
			press(FIRE);
			await("the bout to start", () -> Rocky.overlay == null);
		}
		await("the intro", () -> Rocky.scene != null && scene("halted") == 0);
	}

	/** The key-driven fighter is idle, past its cooldown, and the bout lets it attack. */
	static boolean ready() {
		return scene("currentState") == 24 && scene("cooldownTimer") == 0 && scene("halted") == 0;
	}

	/** Presses key once the fighter stands ready, until the press puts it in state. */
	static void attempt(int key, int state) {
		for (int tries = 0; tries < 40; tries++) {
			await("the fighter to stand ready", GameHarness::ready);
			Rocky.myCanvas.keyPressed(key);
			int now = scene("currentState");
			Rocky.myCanvas.keyReleased(key);
			if (now == state)
				return;
		}
		throw new AssertionError("key " + key + " never gave state " + state);
	}

	/** Knocks the AI down once: empties its health and fills the power meter, then power punches. */
	static void knockDownOpponent() {
		int before = scene("opponentKnockdowns");
		await("a knockdown", () -> {
			if (ready()) {
				setScene("opponentHealth", 0);
				setScene("playerMeter", 100);
				press(FIRE);
			}
			return scene("opponentKnockdowns") > before;
		});
	}

	/** Opens the game menu from the main menu and starts its training (0) or story (1) bout. */
	static void startBout(int selection) {
		awaitScreen(4);
		press(FIRE);
		awaitScreen(6);
		for (int i = 0; i < selection; i++)
			press(RIGHT);
		press(FIRE);
		await("the bout", () -> Rocky.scene != null);
	}

	/** Pages on through a story page after a bout until it closes. */
	static void readPages() {
		await("the story page", () -> Rocky.overlay != null);
		TypingStage page = Rocky.overlay;
		while (Rocky.overlay == page) {
			if (page.phase == 3 || page.phase == 4)
				press(FIRE);
			pause(50);
		}
	}

	/** Runs the round clock out until the points decision. */
	static void runTheClockOut() {
		await("the decision", () -> {
			setScene("clockMillis", 0);
			pause(50);
			return scene("koSequence") == 1;
		});
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
