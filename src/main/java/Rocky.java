/*
 * MIDlet entry point that holds the game's shared static state and helper routines. startApp
 * creates the display, canvas and random source on its first run, then initGame loads font data,
 * the intro MIDI player and the resource widget, reads the profile record and, when a saved game
 * is flagged, the save record, before choosing the first front-end screen. Images come either
 * straight from resources or through remapPNG, which patches a PNG's palette chunk with colours
 * read from the packed .muk archive via GetMukFileStream and recomputes that chunk's CRC. Profile
 * and save data are written with DataOutputStream into record 1 of two RecordStores and read back
 * in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Rocky extends MIDlet {

	/**
	 * Nonzero lets Play start the player; SetSoundON sets it to 1 or 0.
	 */
	public static byte iSoundOn = 1;
	public static boolean wasPaused = false;
	/**
	 * Single shared Player created by loadIntroMusic; Play and Stop act on it whatever id they
	 * get, and a failed load leaves it null, so those calls only print an error.
	 */
	private static Player soundPlayer;

	public static Display myDisplay;
	public static bhCanvas myCanvas;
	public static Rocky myMidlet;

	public static Random rand;

	/**
	 * Whole .muk archive and its parsed directory, filled by the first GetMukFileStream call and
	 * reused for every later lookup.
	 */
	private static byte[] fileData;
	private static int entryCount;
	private static String[] entryNames;
	private static int[] entryOffsets;
	private static int[] entrySizes;

	/**
	 * Set by buildCrcTable so that crc32 fills crcTable only on its first use.
	 */
	private static boolean crcReady = false;

	private static int[] crcTable = new int[256];

	/**
	 * Polynomial XORed in by buildCrcTable each time a 1 bit is shifted out.
	 */
	private static final int CRC_POLY = -306674912;

	public static final int FE_SCREEN_TITLE = 0;

	public static final int FE_SCREEN_TUTORIAL = 5;

	/**
	 * Record id used by both the profile and the save store: addRecord on an empty store yields
	 * the first id, 1, and later writes overwrite it with setRecord.
	 */
	public static final int PROFILE_RECORD_NUM = 1;

	/**
	 * Initial capacity only, since the stream grows as needed: five flags, 48 bytes of scores and
	 * a sixth flag take 54 bytes, and writeUTF adds a 2-byte length plus the name.
	 */
	private static final int PROFILE_RECORD_SIZE = 97;

	private static final String PROFILE_RECORD_NAME = "profile";

	private static final String SAVE_GAME_RECORD_NAME = "save";

	private static final String GAMEDATA_FILE = "/Rocky.rsg";

	private static final String WIN_STRINGS = "RockyStrings";

	public static Scene scene;

	public static TypingStage overlay;

	public static int loadStep;

	public static int returnScreen;

	public static int requestFlags;

	public static String requestUrl;

	public static String userName;

	public static String leaderboardText;

	public static boolean musicPlaying;

	public static win resourceWidget;

	public static FrontEndScreen currentScreen;

	public static int challengeFighter;

	public static int knockouts;

	public static int energy;

	public static int challengeTime;

	public static byte difficulty;

	public static boolean musicOn;

	public static boolean soundFx;

	public static boolean vibrationOn;

	public static boolean helpShown;

	public static boolean tutorialSeen;

	public static boolean hasSavedGame;

	/**
	 * These four arrays hold three entries each and are written and read interleaved, index by
	 * index, by SaveUserPrefs and loadUserPrefs.
	 */
	public static int[] highScores = new int[3];

	public static int[] bestTimes = new int[3];

	public static int[] bestLevels = new int[3];

	public static int[] bestKills = new int[3];

	public static byte powerCap;

	public static byte staminaCap;

	public static byte speedCap;

	public static byte power;

	public static byte stamina;

	public static byte speed;

	public static byte challengePower;

	public static byte challengeStamina;

	public static byte challengeSpeed;

	public static byte highestWorld;

	public static int timeElapsed;

	public static int coinCount;

	public static byte worldIndex;

	public static byte outcome;

	public static int bonusScore;

	public static byte gamePhase;

	public static byte bestKnockouts;

	public static int bestTime;

	public static int lastOpponent;

	/**
	 * Passed with the small font image to win.setFontData in initGame.
	 */
	private static byte[] smallFontWidths = new byte[] { 1, 4, 6, 5, 6, 5, 2, 5,
			5, 2, 2, 2, 3, 1, 3, 4, 2, 4, 4, 5, 4, 4, 4, 4, 4, 1,

			2, 4, 4, 4, 4, 8, 7, 4, 5, 5, 4, 4, 5, 5, 1, 4, 5, 4, 7, 5, 5, 5,
			5, 5, 4, 5, 5, 7,

			9, 6, 5, 4, 4, 4, 3, 4, 4, 4, 4, 4, 1, 2, 4, 1, 5, 4, 4, 4, 4, 3,
			3, 3, 4, 5, 5, 5, 5, 4 };

	/**
	 * Passed with the large font image to win.setFontData in initGame.
	 */
	private static byte[] largeFontWidths = new byte[] { 4, 7, 9, 8, 10, 0,

			5, 8, 6, 5, 5, 5, 6, 4, 6, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 4, 5, 8,
			8,

			8, 8, 12, 10, 8, 8, 9, 8, 7, 9, 8, 4, 7, 9, 8, 10, 8, 9, 9, 9, 8,
			8, 8, 8, 10,

			12, 10, 10, 7, 8, 8, 7, 8, 8, 5, 8, 8, 4, 5, 7, 4, 10, 8, 8, 8,
			8, 5, 7, 5, 8, 8, 10, 7, 7, 7 };

	private void loadIntroMusic()
	{
		soundPlayer = this.loadSound("/intro.mid", "audio/midi");

	}

	/**
	 * Returns null when opening the resource or creating the player throws; the error is only
	 * printed.
	 */
	private Player loadSound(String fileName, String format)
	{

		Player sound = null;
		InputStream is = null;
		try {
			System.out.println("trying to load sound " + fileName + " "
					+ format);

			is = this.getClass().getResourceAsStream(fileName);
			sound = Manager.createPlayer(is, format);

		} catch (Exception ex) {
			System.out.println("ERROR LOADING SOUND " + ex.toString());
		}
		return sound;
	}

	/**
	 * Ignores nId and nOffset: it stops and restarts the one shared player with a loop count of 5,
	 * and does nothing while iSoundOn is 0.
	 */
	public static void Play(int nId, int nOffset) {
		if (0 != Rocky.iSoundOn) {
			StopAllSounds();
			try {
				System.out.println("trying to play sound");
				soundPlayer.setLoopCount(5);
				soundPlayer.start();
			} catch (Exception ex) {
				System.out.println("ERROR PLAYING SOUND " + ex.toString());
			}
		}
	}

	public static void StopAllSounds() {
		Stop(0);
	}

	/**
	 * nId is ignored; any exception, including a null player, is printed and swallowed.
	 */
	public static void Stop(int nId) {
		try {
			System.out.println("trying to stop sound");
			soundPlayer.stop();
		} catch (Exception ex) {
			System.out.println("ERROR STOPING SOUND " + ex.toString());
		}
	}

	public static void Vibrate(int nLen) {
	}

	/**
	 * Turning sound off stops the player at once; turning it on does not start playback.
	 */
	public static void SetSoundON(boolean bOn) {
		byte iOn = 0;

		if (false == bOn) {
			StopAllSounds();
			iOn = 0;
		} else {
			iOn = 1;
		}

		iSoundOn = iOn;
	}

	/**
	 * startApp runs again after a pause; a non-null myDisplay shows setup already happened, so
	 * only the timers resume, moving pending callbacks forward by the paused time.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (null != myDisplay) {
			bhCanvas.resumeTimers();
			return;
		}

		myMidlet = this;
		myDisplay = Display.getDisplay(this);
		myCanvas = new bhCanvas(this);

		rand = new Random();

		myDisplay.setCurrent(myCanvas);
		// Set again by initGame after the font data is loaded.
		win.defaultTextColor = 13041663;
		initGame();
	}

	public void destroyApp(boolean unconditional) {
		runGc();
	}

	public void pauseApp() {

	}

	/**
	 * Sound errors are ignored so that destroyApp and notifyDestroyed still run.
	 */
	public void exitApp() {
		try {
			StopAllSounds();
		} catch (Exception ex) {

		}
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * The leading slash makes the name absolute; any failure returns null instead of throwing.
	 */
	public static Image getImage(String fileName) {
		try {
			Image img = Image.createImage("/" + fileName);
			return img;
		} catch (Exception ex) {
			return null;
		}
	}

	public static int getRandom(int nMin, int nMax) {

		// Masking the sign bit keeps the value non-negative so the modulo stays in range; e.g.
		// nMin 3 and nMax 7 give nRand % 5 + 3, one of 3 to 7.
		int nRand = rand.nextInt() & 0x7FFFFFFF;

		nRand = (nRand % (1 + (nMax - nMin))) + nMin;
		return nRand;
	}

	/**
	 * Fills pal as 256 four-byte entries, each the index itself followed by three bytes from the
	 * archive entry, so pal needs at least 1024 bytes.
	 */
	public static void loadPalette(String fileName, byte[] pal) {
		// Load our color palette
		int i = 0;
		try {
			DataInputStream dis = GetMukFileStream(fileName);
			for (; i < 256; i++) {
				int nD = (i * 4);
				pal[nD] = (byte) i;
				dis.read(pal, nD + 1, 3);
			}
		} catch (IOException Ex) {
			// Blank out the entries that could not be read
			for (; i < 256; i++) {
				int nD = (i * 4);
				pal[nD] = (byte) i;
				pal[nD + 1] = 0;
				pal[nD + 2] = 0;
				pal[nD + 3] = 0;
			}
		}

	}

	/**
	 * Loads the palette from archive entry palName and applies it to fileName through remapPNG;
	 * any exception gives null.
	 */
	public static Image getImage(String fileName, String palName) {
		try {
			byte[] pal = new byte[256 * 4];
			loadPalette("/" + palName, pal);
			Image img = Rocky.remapPNG("/" + fileName, pal, 256);
			return img;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * On the first call reads /rockpal.muk through win.readResource and parses its directory: a
	 * little-endian entry count, then 24-byte entries holding a 16-byte zero-padded name, an
	 * offset and a size.
	 */
	public static DataInputStream GetMukFileStream(String strFile) {
		if (null == fileData) {
			fileData = win.readResource("/rockpal.muk");

			entryCount = LSBByteToInt(fileData, 0);
			entryNames = new String[entryCount];
			entryOffsets = new int[entryCount];
			entrySizes = new int[entryCount];

			// Entry k starts at 4 + 24 * k; e.g. the third entry starts at 52, with its offset at
			// 68 and its size at 72.
			int offset = 0x04;
			int i = 0;
			do {
				String entryName = Rocky.bufferToString(fileData, offset, 16);
				int entryOffset = Rocky.LSBByteToInt(fileData, 16 + offset);
				int entrySize = Rocky.LSBByteToInt(fileData, 20 + offset);

				entryNames[i] = entryName;
				entryOffsets[i] = entryOffset;
				entrySizes[i] = entrySize;
				offset += 0x18;
				i++;
			} while (i < entryCount);
		}

		if (null == fileData)
			return null;

		// Directory names have no leading slash, so the first character of strFile is dropped
		// before comparing.
		String fileName = strFile.substring(1);

		for (int i = 0; i < entryCount; i++) {
			if (0 == entryNames[i].compareTo(fileName)) {
				// The stream covers only this entry's slice of the shared buffer.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						fileData, entryOffsets[i], entrySizes[i]);
				DataInputStream stream = new DataInputStream(byteStream);
				return stream;
			}

		}

		// Didnt find our entry
		return null;
	}

	/**
	 * Stops at the first zero byte or after len bytes, so a name filling all 16 bytes needs no
	 * terminator; the bytes are decoded with the platform default charset.
	 */
	public static String bufferToString(byte[] buffer, int pos, int len) {
		int nLen = 0;
		while ((nLen < len) && (0 != buffer[pos + nLen]))
			nLen++;
		String string = new String(buffer, pos, nLen);
		return string;
	}

	/**
	 * Assembles four bytes little-endian, masking each to undo sign extension; e.g. bytes 0x10,
	 * 0x02, 0, 0 give 0x0210, which is 528.
	 */
	public static int LSBByteToInt(byte[] buf, int nOffset) {
		int ret = ((buf[nOffset + 0] & 0xff)) | ((buf[nOffset + 1] << 8) & 0xFF00)
				| ((buf[nOffset + 2] << 16) & 0xFF0000)
				| ((buf[nOffset + 3] << 24) & 0xFF000000);
		return ret;
	}

	/**
	 * Reads the PNG twice: the first pass walks the chunk headers to find the total length and
	 * where the palette chunk's data lies, and the second reads exactly that many bytes into b.
	 * Each pal entry then overwrites three palette bytes at the index named by its first byte, and
	 * the chunk CRC is recomputed so Image.createImage accepts the changed data.
	 */
	public static Image remapPNG(String fileName, byte[] pal, int nPalSize) {

		byte[] b = null;
		int nLength = 0;
		int nPLTEOffset = 0;
		int nPLTELen = 0;
		try {
			InputStream is = fileName.getClass().getResourceAsStream(fileName);
			DataInputStream di = new DataInputStream(is);
			// The 8-byte file signature is skipped but counted in the length.
			nLength = 8;
			is.skip(8);
			while (true) {

				int nChunkLen = di.readInt();
				int nType = di.readInt();

				// When the type matches, the data offset is kept as 8 bytes past the chunk start,
				// after its length and type fields.
				if (0x504c5445 == nType) {
					nPLTEOffset = nLength + 8;
					nPLTELen = nChunkLen;
				}
				// Each chunk spans its length, type, data and CRC; e.g. a 768-byte chunk adds 780.
				nLength += (4 + 4 + nChunkLen + 4);
				is.skip(nChunkLen + 4);
				// The walk ends after this chunk type, so no bytes past it are read.
				if (1229278788 == nType)
					break;
			}
			di.close();
			b = new byte[nLength];
			is = fileName.getClass().getResourceAsStream(fileName);
			di = new DataInputStream(is);
			di.readFully(b, 0, nLength);
			di.close();
		} catch (IOException ioe) {

		} catch (Exception iae) {

		}

		if (0 != nPLTEOffset) {

			if (null != pal) {
				for (int i = 0; i < nPalSize; i++) {

					int nDataOffset = (4 * i);
					int nPlteOffset = (pal[nDataOffset] & 0xff) * 3;

					// An index past the chunk's end stops the loop; e.g. with a 48-byte chunk,
					// index 16 needs bytes 48 to 50 and ends remapping.
					if (nPlteOffset + 3 > nPLTELen) {
						break;
					}

					b[nPLTEOffset + nPlteOffset + 0] = pal[nDataOffset + 1];
					b[nPLTEOffset + nPlteOffset + 1] = pal[nDataOffset + 2];
					b[nPLTEOffset + nPlteOffset + 2] = pal[nDataOffset + 3];
				}
			}
			// The CRC covers the 4-byte type field before the data plus the data itself, and it is
			// stored big-endian right after the data.
			int nCRC = crc32(b, nPLTEOffset - 4, 4 + nPLTELen);
			b[nPLTEOffset + nPLTELen + 0] = (byte) ((nCRC >> 24) & 0xFF);
			b[nPLTEOffset + nPLTELen + 1] = (byte) ((nCRC >> 16) & 0xFF);
			b[nPLTEOffset + nPLTELen + 2] = (byte) ((nCRC >> 8) & 0xFF);
			b[nPLTEOffset + nPLTELen + 3] = (byte) ((nCRC >> 0) & 0xFF);
		}

		return Image.createImage(b, 0, nLength);

	}

	/**
	 * Each byte value is shifted right eight times, with CRC_POLY XORed in whenever a 1 bit falls
	 * out.
	 */
	private static void buildCrcTable() {
		for (int i = 0; i < 256; i++) {
			int r = i;
			for (int j = 8; j > 0; j--) {
				if ((r & 1) == 1) {
					r = (r >>> 1) ^ CRC_POLY;
				} else {
					r >>>= 1;
				}
			}
			crcTable[i] = r;
		}
		crcReady = true;
	}

	/**
	 * Starts from all ones and inverts at the end; each byte picks a table entry by the low 8 bits
	 * of r XOR the byte, which is XORed with r shifted right by 8.
	 */
	private static int crc32(byte[] buf, int nStart, int nLen) {
		if (!crcReady) {
			buildCrcTable();
		}
		int r = 0xffffffff;
		for (int i = nStart; i < nStart + nLen; i++) {
			r = crcTable[(r ^ buf[i]) & 0xff] ^ (r >>> 8);
		}
		return ~r;
	}

	/**
	 * loadUserPrefs returns false only when both the read and the fallback save fail, which leads
	 * to the tutorial screen. Otherwise the saved game is restored when flagged and readable, else
	 * progress is reset, the three caps are set to 10 and the title screen is shown.
	 */
	private void initGame() {

		win.setFontData("/smlFont.png", 9, 10, 1,
				smallFontWidths, "/lrgFont.png", 12,
				13, 0, largeFontWidths);

		this.loadIntroMusic();

		win.defaultTextColor = 13041663;

		resourceWidget = new win(GAMEDATA_FILE, WIN_STRINGS);
		if (false == loadUserPrefs()) {
			currentScreen = new FrontEndScreen(FE_SCREEN_TUTORIAL);
		} else {
			if ((false == hasSavedGame) || !loadGame()) {
				resetGameState();
			}
			loadStep = -1;
			speedCap = 10;
			staminaCap = 10;
			powerCap = 10;

			returnScreen = 4;

			currentScreen = new FrontEndScreen(FE_SCREEN_TITLE);
		}

	}

	private static void runGc() {

		System.gc();
	}

	/**
	 * Defaults applied before each profile read, so a store with no records leaves these values in
	 * place; always returns true.
	 */
	public static boolean resetState() {
		musicOn = true;
		soundFx = true;
		vibrationOn = false;
		helpShown = false;
		tutorialSeen = true;
		hasSavedGame = false;

		for (int i = 0; i < 3; i++) {
			highScores[i] = 0;
			bestTimes[i] = 0;
			bestLevels[i] = 0;
			bestKills[i] = 0;
		}

		speed = 0;
		stamina = 0;
		power = 0;

		return true;
	}

	/**
	 * Clears progress only; speed, stamina and power keep their values.
	 */
	public static void resetGameState() {
		hasSavedGame = false;
		worldIndex = 0;
		highestWorld = 0;
		bonusScore = 0;
		timeElapsed = 0;
		coinCount = 0;
		bestKnockouts = 0;
		bestTime = 0;
	}

	/**
	 * Field order must match loadUserPrefs. hasSavedGame is written twice, a null name is stored
	 * as an empty string that the loader turns back into null, and only soundFx is stored, since
	 * musicOn is restored from it. Returns false on any exception.
	 */
	public static boolean SaveUserPrefs() {
		try {

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(
					PROFILE_RECORD_SIZE);
			DataOutputStream stream = new DataOutputStream(byteStream);

			stream.writeBoolean(Rocky.soundFx);
			stream.writeBoolean(vibrationOn);
			stream.writeBoolean(helpShown);
			stream.writeBoolean(tutorialSeen);
			stream.writeBoolean(hasSavedGame);

			for (int i = 0; i < 3; i++) {
				stream.writeInt(highScores[i]);
				stream.writeInt(bestTimes[i]);
				stream.writeInt(bestLevels[i]);
				stream.writeInt(bestKills[i]);
			}
			stream.writeBoolean(hasSavedGame);
			stream.writeUTF((null != userName) ? userName : "");

			RecordStore record = RecordStore
					.openRecordStore(PROFILE_RECORD_NAME, true);
			// An empty store gets a new record; otherwise record 1 is overwritten.
			if (0 == record.getNumRecords()) {
				record.addRecord(byteStream.toByteArray(), 0,
						byteStream.size());
			} else {
				record.setRecord(PROFILE_RECORD_NUM, byteStream.toByteArray(),
						0, byteStream.size());
			}
			record.closeRecordStore();

		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Any exception, including a missing store, since it is opened without create, writes the
	 * current values (defaults plus any fields already read) and returns that save's result.
	 */
	public final boolean loadUserPrefs() {
		try {
			resetState();
			RecordStore record = RecordStore.openRecordStore(
					PROFILE_RECORD_NAME, false);
			if (0 != record.getNumRecords()) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						record.getRecord(PROFILE_RECORD_NUM));
				DataInputStream stream = new DataInputStream(byteStream);

				musicOn = soundFx = stream.readBoolean();
				vibrationOn = stream.readBoolean();
				helpShown = stream.readBoolean();
				tutorialSeen = stream.readBoolean();
				hasSavedGame = stream.readBoolean();

				for (int i = 0; i < 3; i++) {
					highScores[i] = stream.readInt();
					bestTimes[i] = stream.readInt();
					bestLevels[i] = stream.readInt();
					bestKills[i] = stream.readInt();
				}
				// This second copy of the flag replaces the first.
				hasSavedGame = stream.readBoolean();
				userName = stream.readUTF();

				if (0 == userName.compareTo("")) {
					userName = null;
				}

				stream.close();
			}
			record.closeRecordStore();
		} catch (Exception ex) {
			return Rocky.SaveUserPrefs();
		}
		return true;
	}

	/**
	 * Writes 23 bytes into a buffer that starts at 27, in the order loadGame reads them;
	 * hasSavedGame turns true only after the store closes, and false on any failure.
	 */
	public static boolean SaveGame() {
		try {

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(27);
			DataOutputStream stream = new DataOutputStream(byteStream);

			stream.writeByte(worldIndex);
			stream.writeByte(speed);
			stream.writeByte(stamina);
			stream.writeByte(power);
			stream.writeByte(highestWorld);
			stream.writeByte(bestKnockouts);
			stream.writeInt(bestTime);
			stream.writeInt(timeElapsed);
			stream.writeInt(coinCount);
			stream.writeByte(outcome);
			stream.writeInt(bonusScore);

			RecordStore record = RecordStore.openRecordStore(
					SAVE_GAME_RECORD_NAME, true);
			if (0 == record.getNumRecords()) {
				record.addRecord(byteStream.toByteArray(), 0,
						byteStream.size());
			} else {
				record.setRecord(PROFILE_RECORD_NUM, byteStream.toByteArray(),
						0, byteStream.size());
			}
			record.closeRecordStore();

			hasSavedGame = true;

		} catch (Exception ex) {
			hasSavedGame = false;
			return false;
		}
		return true;
	}

	/**
	 * Returns false when the store is missing or empty or a read throws; fields read before a
	 * failure keep their new values.
	 */
	public static boolean loadGame() {
		try {
			boolean success = false;
			RecordStore record = RecordStore.openRecordStore(
					SAVE_GAME_RECORD_NAME, false);
			if (0 != record.getNumRecords()) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						record.getRecord(PROFILE_RECORD_NUM));
				DataInputStream stream = new DataInputStream(byteStream);

				worldIndex = stream.readByte();
				speed = stream.readByte();
				stamina = stream.readByte();
				power = stream.readByte();
				highestWorld = stream.readByte();
				bestKnockouts = stream.readByte();
				bestTime = stream.readInt();
				timeElapsed = stream.readInt();
				coinCount = stream.readInt();
				outcome = stream.readByte();
				bonusScore = stream.readInt();
				success = true;

				stream.close();
			}
			record.closeRecordStore();
			return success;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Paint hook that requires the widget's parent to be a FrontEndScreen: screen 4 hands off to
	 * drawHighlight, and any other screen gets a blue fill, plus a white frame when flag bit
	 * 0x2000 is set, and false.
	 */
	public static boolean userButtonWinPaint(Graphics g, win win) {
		FrontEndScreen screen = (FrontEndScreen) win.parent;

		if (4 == screen.screenId) {
			return screen.drawHighlight(g, win);
		}

		g.setColor(0x0000ff);
		g.fillRect(win.left, win.top, win.width, win.height);
		if (8192 == (win.flags & 0x2000))
			FrontEndScreen.drawFrame(g, win.left, win.top, win.width, win.height,
					0xffffff);

		return false;
	}

}
