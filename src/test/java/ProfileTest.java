/*
 * Covers the player profile and online scores in name order over one running game. It tests name
 * entry by multi-tap on screen 17, profile page 18, score submission, leaderboard 15, profile
 * reset, a taken name, network failures and a reply with CR LF line ends. Before the tests, the
 * score server script starts as a separate java process on a free local port, and the HTTP proxy
 * properties point at that port. Later tests stop that process and answer on the same port with
 * their own sockets.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Profile, name entry, score submission and the leaderboard, against the score stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest extends GameHarness {
	static int port;
	static Process server;

	@BeforeClass
	public static void startScoreServer() throws Exception {
		// Binding port 0 yields a free port, and the socket is closed at once so the server
		// process can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Uses the running JDK's own java launcher, which runs the server's source file directly
		// from the working directory.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/HighScoreServer.java", String.valueOf(port)).inheritIO().start();
		// Waits until a connection succeeds, which shows the server is listening.
		await("the score server", () -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// With these proxy properties, the game's HTTP requests go to the local port whatever host
		// they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopScoreServer() {
		server.destroy();
	}

	/**
	 * Window 400 on the name screens is the text editor.
	 */
	static TextEditor editor() {
		return (TextEditor) Rocky.currentScreen.getChildById(400);
	}

	static String label(int id) {
		return Rocky.currentScreen.getChildById(id).text;
	}

	/** Types text by multi-tap: each character is its key pressed taps times, then a pause. */
	static void type(int key, int taps) {
		for (int i = 0; i < taps; i++)
			press(key);
		pause(1200);
	}

	@Test
	public void a_createAProfileByMultiTap() {
		toMainMenu();
		press(DOWN, FIRE);
		awaitScreen(10);
		// Key '1' on screen 10 opens name entry, screen 17.
		press('1');
		awaitScreen(17);
		// One tap of 2 and a pause commits A; two quick taps then show B, which the next 1.2 s
		// pause commits.
		type('2', 1);
		press('2', '2');
		assertEquals("AB", editor().getText());
		pause(1200);
		// After LEFT, one tap of 3 turns "AB" into "AD", so the D takes B's place.
		press(LEFT);
		type('3', 1);
		assertEquals("AD", editor().getText());
		// The cursor returns to the end, and two taps of 6 add a letter that BACK removes, leaving
		// "AD".
		press(LEFT, LEFT, RIGHT, RIGHT);
		type('6', 2);
		press(BACK);
		assertEquals("AD", editor().getText());
		// Clearing userName and reloading the prefs shows that the name was saved.
		press(FIRE);
		awaitScreen(18);
		assertEquals("AD", Rocky.userName);
		assertEquals("AD", label(535));
		Rocky.userName = null;
		assertTrue(Rocky.myMidlet.loadUserPrefs());
		assertEquals("AD", Rocky.userName);
	}

	@Test
	public void b_theProfileShowsTheBestRun() {
		// bestTime is in seconds: 125 shows as 2:05.
		Rocky.bestKnockouts = 3;
		Rocky.bestTime = 125;
		press(BACK);
		awaitScreen(10);
		press('1');
		awaitScreen(18);
		assertEquals("KNOCKOUTS: 3", label(536));
		assertEquals("TIME: 2:05", label(537));
	}

	@Test
	public void c_submitTheScore() {
		// FIRE on the profile page submits the score and opens screen 14.
		press(FIRE);
		awaitScreen(14);
		press(BACK);
		awaitScreen(18);
	}

	@Test
	public void d_theLeaderboardListsTheScores() {
		press(BACK);
		awaitScreen(10);
		press(BACK);
		awaitScreen(4);
		// Each leaderboard entry in label 530 is the name, a newline, then knockouts / time and a
		// newline.
		press(DOWN, DOWN, FIRE);
		awaitScreen(15);
		assertEquals("AD\n3 / 2:05\n", label(530));
		press(BACK);
		awaitScreen(4);
	}

	@Test
	public void e_resetTheProfile() {
		press(DOWN, FIRE);
		awaitScreen(10);
		press('1');
		awaitScreen(18);
		// RIGHT and FIRE ask for the reset on screen 23, and FIRE confirms it, which clears the
		// name and the best run.
		press(RIGHT, FIRE);
		awaitScreen(23);
		press(FIRE);
		awaitScreen(10);
		assertNull(Rocky.userName);
		assertEquals(0, Rocky.bestKnockouts);
		assertEquals(0, Rocky.bestTime);
	}

	@Test
	public void f_aTakenNameOpensTheNameTakenScreen() {
		// "AD" is already on the server, so screen 16 keeps the text. Two BACKs delete both
		// letters, and a third returns to the main menu with no name set.
		press('1');
		awaitScreen(17);
		type('2', 1);
		type('3', 1);
		press(FIRE);
		awaitScreen(16);
		assertEquals("AD", editor().getText());
		press(BACK, BACK);
		assertEquals("", editor().getText());
		press(BACK);
		awaitScreen(4);
		assertNull(Rocky.userName);
	}

	@Test
	public void g_networkFailuresEndOnTheErrorScreen() throws Exception {
		// Once the server process has ended, this socket takes the leaderboard request and never
		// answers, so the status label shows string 355. Closing the socket then leads to error
		// screen 12.
		server.destroy();
		server.waitFor();
		try (ServerSocket silent = new ServerSocket(port)) {
			press(DOWN, DOWN, FIRE);
			awaitScreen(11);
			try (Socket held = silent.accept()) {
				await("the request's status", () -> Rocky.resourceWidget.getString(355).equals(label(525)));
			}
		}
		awaitScreen(12);
		press(FIRE);
		awaitScreen(4);

		// With nothing listening now, the name check also ends on screen 12 with no name stored,
		// and FIRE returns to name entry.
		press(DOWN, FIRE);
		awaitScreen(10);
		press('1');
		awaitScreen(17);
		type('5', 1);
		press(FIRE);
		awaitScreen(12);
		assertNull(Rocky.userName);
		press(FIRE);
		awaitScreen(17);
	}

	@Test
	public void h_aNameCheckAnsweredWithCarriageReturnsTakesTheName() throws Exception {
		type('5', 1);
		// Two requests are answered in turn, and the 20 s timeout makes accept fail instead of
		// hanging.
		try (ServerSocket crlf = new ServerSocket(port)) {
			crlf.setSoTimeout(20000);
			press(FIRE);
			answer(crlf, "1\r\n");
			answer(crlf, "1\r\n");
		}
		awaitScreen(18);
		assertEquals("J", Rocky.userName);
	}

	/** Answers one request as a server that ends its lines with CR LF. */
	static void answer(ServerSocket server, String body) throws Exception {
		try (Socket client = server.accept()) {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// Reads up to the blank line that ends the request headers; the body ends when the
			// socket closes, as HTTP/1.0 allows.
			while (!request.readLine().isEmpty()) {
			}
			client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes());
		}
	}
}
