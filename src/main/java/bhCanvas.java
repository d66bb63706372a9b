/*
 * Full-screen canvas that turns key, command and visibility events into win.dispatchEvent calls
 * and drives a fixed-rate timer. Each tick runs the callback table, which calls scroll on each
 * registered widget once its interval has passed, then repaints if repaintRequested is set.
 * Painting shows the loading progress bar while progress is above zero and otherwise all widgets
 * through win.paintAll. Pausing records the time so that resuming can move the callback timestamps
 * forward by the paused span.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class bhCanvas extends Canvas implements CommandListener {

	public Rocky midlet;

	/**
	 * Read by the timer task on every tick; while it is true, a repaint is queued each tick.
	 */
	public static boolean repaintRequested = false;

	private Timer repaintTimer;

	private static boolean timersPaused = false;

	private static long pauseStartTime;

	/**
	 * A nonzero value makes paint draw only the progress bar; hideProgress and completeProgress
	 * set it back to 0.
	 */
	public int progress = 0;

	private int progressMax = 1;

	private boolean suspended = false;

	private boolean finished = false;

	public static Image logoImage = null;

	/**
	 * Up to 8 callbacks in parallel arrays (interval in ms, last fire time, widget), kept packed
	 * at the front.
	 */
	private static int callbackCount = 0;
	private static int[] callbackIds = new int[8];
	private static long[] callbackTimes = new long[8];
	private static win[] callbackWidgets = new win[8];
	private static long lastUpdateTime = System.currentTimeMillis();

	public static void pauseTimers() {
		if (false == timersPaused) {
			timersPaused = true;
			pauseStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Adding the paused span keeps callbacks from all firing at once; e.g. after a 3000 ms pause
	 * each last fire time moves 3000 ms later.
	 */
	public static void resumeTimers() {
		if (true == timersPaused) {
			timersPaused = false;
			long curTime = System.currentTimeMillis();
			int diff = (int) (curTime - pauseStartTime);
			for (int i = 0; i < callbackCount; i++) {
				callbackTimes[i] += diff;
			}
		}
	}

	public void hideNotify() {
		Rocky.wasPaused = true;
		FrontEndScreen.stopSound();
		pauseTimers();
		win.dispatchEvent(null, 0x112, 0, 0);
	}

	public void showNotify() {
		win.dispatchEvent(null, 0x113, 0, 0);
		resumeTimers();
	}

	/**
	 * The timer starts at 1000 / 25 = 40 ms, about 25 ticks a second.
	 */
	public bhCanvas(Rocky instance) {

		this.setFullScreenMode(true);
		this.midlet = instance;

		// Kicks off our repaint process
		setUpdateInterval(1000 / 25);
	}

	/**
	 * Restarts the repaint timer, which also drives the callbacks, with a period of ms.
	 */
	public final void setUpdateInterval(int ms) {
		if (null != repaintTimer)
			repaintTimer.cancel();
		// A new Timer is made because a cancelled Timer cannot schedule again.
		repaintTimer = new Timer();
		TimerTask repaintTask = new TimerTask() {
			public final void run() {
				try {

					bhCanvas.tick(bhCanvas.this);
					if (bhCanvas.repaintRequested) {
						bhCanvas.this.repaint();
					}
				} catch (RuntimeException rex) {
					// Ignore runtime exceptions

				}
			}
		};
		repaintTimer.schedule(repaintTask, ms, ms);
	}

	public final void hideProgress() {
		suspended = true;
		progress = 0;
	}

	public final void completeProgress() {
		finished = true;
		progress = 0;
	}

	/**
	 * progress starts at 1 so paint switches to the bar at once; nMax must be nonzero because it
	 * divides the bar width.
	 */
	public final void startProgress(int nMax) {
		finished = false;
		suspended = false;

		progress = 1;
		progressMax = nMax;
	}

	/**
	 * serviceRepaints makes the bar redraw before this method returns.
	 */
	public final void advanceProgress() {
		if (!finished && !suspended) {
			progress++;

			this.repaint(0, 0, this.getWidth(), this.getHeight());
			this.serviceRepaints();
		}
	}

	private void paintProgressBar(Graphics g) {
		if (!finished && !suspended) {
			int nY = this.getHeight() - 4;

			g.setColor(0x000000);
			g.setClip(5, nY - 10, this.getWidth() - 10, 10);
			g.fillRect(5, nY - 10, this.getWidth() - 10, 10);

			// Bar background
			g.setColor(0xffffff);
			g.fillRect(7, nY - 8, this.getWidth() - 14, 6);

			// The fill is proportional and clamped to the track; e.g. a 240-pixel-wide screen
			// gives a 226-pixel track, and progress 3 of 10 fills 67 pixels.
			int progressWidth = ((this.getWidth() - 14) * progress)
					/ progressMax;
			if (progressWidth > ((this.getWidth() - 14)))
				progressWidth = this.getWidth() - 14;
			g.setColor(0xff0000);
			g.fillRect(7, nY - 8, progressWidth, 6);
		}

	}

	public void paint(Graphics g) {

		g.setClip(0, 0, this.getWidth(), this.getHeight());
		if (progress > 0) {
			paintProgressBar(g);
		} else {
			win.paintAll(g);
		}

		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	public void commandAction(Command c, Displayable d) {
		int t = c.getCommandType();
		if (Command.BACK == t) {
			win.dispatchEvent(null, 0x205, t, 0);
		} else if (Command.OK == t) {
			win.dispatchEvent(null, 0x206, t, 0);
		}
	}

	/**
	 * Key codes 1 and -1 send a back event, 4 and -4 are dropped, and 26 and -26 send a fire
	 * event, all before game-action mapping.
	 */
	public void keyPressed(int keyCode) {
		if (Math.abs(keyCode) == 1) {
			win.dispatchEvent(null, 0x205, Command.BACK, 0);
			return;
		} else if (Math.abs(keyCode) == 4) {
			return;
		} else if (Math.abs(keyCode) == 26) {
			win.dispatchEvent(null, 0x201, Canvas.FIRE, keyCode);
			return;
		}

		// When getGameAction throws or returns 0, the raw key code is sent as the action; the raw
		// code is always sent as the last value.
		int nAct = 0;
		try {
			nAct = getGameAction(keyCode);
		} catch (Exception stop) {
		}

		if (0 == nAct)
			nAct = keyCode;
		win.dispatchEvent(null, 0x201, nAct, keyCode);
	}

	public void keyReleased(int keyCode) {
		int nAct = 0;
		try {
			nAct = getGameAction(keyCode);
		} catch (Exception stop) {
		}
		if (0 == nAct)
			nAct = keyCode;

		win.dispatchEvent(null, 0x202, nAct, keyCode);
	}

	public void keyRepeated(int keyCode) {
		int nAct = 0;
		try {
			nAct = getGameAction(keyCode);
		} catch (Exception stop) {
		}
		if (0 == nAct)
			nAct = keyCode;
		win.dispatchEvent(null, 0x203, nAct, keyCode);
	}

	public final void quitGame() {
		midlet.exitApp();
	}

	/**
	 * Registrations beyond 8 are dropped silently. duration is the minimum gap in ms between
	 * scroll calls, timed from now.
	 */
	public static void addCallback(win widget, int duration) {
		if (callbackCount >= 8) {
			return;
		}
		callbackTimes[callbackCount] = System.currentTimeMillis();
		callbackIds[callbackCount] = duration;
		callbackWidgets[callbackCount] = widget;
		callbackCount++;
	}

	/**
	 * A callback fires once more than its interval has passed, receiving the elapsed ms and the
	 * interval, then restarts its clock; e.g. interval 100 with 130 ms elapsed calls scroll(130,
	 * 100).
	 */
	private static void runCallbacks() {
		long curTime = System.currentTimeMillis();
		lastUpdateTime = curTime;
		if (0 == callbackCount) {
			return;
		}

		for (int i = 0; i < callbackCount; i++) {
			long diff = curTime - callbackTimes[i];
			if (diff > callbackIds[i]) {
				callbackWidgets[i].scroll((int) diff, callbackIds[i]);
				callbackTimes[i] = curTime;
			}
		}
	}

	/**
	 * Removes every entry for the widget and closes the gap; i steps back so that the entry
	 * shifted into slot i is checked too.
	 */
	public static void removeCallbacks(win widget) {
		for (int i = 0; i < callbackCount; i++) {
			if (callbackWidgets[i] == widget) {

				int shiftSize = callbackCount - (i + 1);
				if (shiftSize > 0) {
					System.arraycopy(callbackIds, i + 1, callbackIds, i,
							shiftSize);
					System.arraycopy(callbackTimes, i + 1, callbackTimes, i,
							shiftSize);
					System.arraycopy(callbackWidgets, i + 1, callbackWidgets, i,
							shiftSize);
				}
				i--;
				callbackCount--;
			}
		}
	}

	public static void tick(bhCanvas canvas) {
		runCallbacks();

	}

}
