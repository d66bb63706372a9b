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

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
