/*
 * Runs one ring fight between a key-driven fighter and an AI fighter on a 130 by 130 screen, with
 * fight data read from and written back to the static fields of Rocky. Callers build it in a fixed
 * order: the constructor picks mode, body sets and Rocky.difficulty, then startRound sets up both
 * fighters, resetRound unpauses it, and activate starts it. Each scroll tick first runs one
 * loadImages step until loading ends. From then on a tick advances the key-driven fighter through
 * currentState and the AI through nextState, each with its own timer, animation frame and stun,
 * checks hits both ways and asks for a repaint. paintSelf draws ring, fighters, HUD and callouts,
 * and endRound hands the result to the next screen or Scene.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States 0 to 20 are moves of three phases each (group = state / 3, phase = state % 3, and phase 1
 * is the hit frame). The other states are: 18 to 20 a dodge, 21 a raised guard, 22 and 23 guarded
 * reactions, 24 idle, 26 to 28 hit reactions, 29 stun, 30 and 31 knockdown, 35 the floor count, 32
 * getting up, 33 the finish, and 36 and above the state a fighter enters when balance sits at its
 * limit.
 */
public final class Scene extends win
{
	/**
	 * Indexed by worldIndex / 2 in loadImages as the second file for both rope images. Entry 0 is
	 * never reached, because worldIndex / 2 == 0 takes the branch without a second file.
	 */
	private static final String[] gymActNames = 
	{ 
		"", 
		"fight2.act", 
		"gym.act", 
		"fight34.act", 
		"gym.act",
		"gym.act" 
	};

	/**
	 * Pairs of colours for the two-tone rope lines drawn in drawBackground, read with the same
	 * worldIndex / 2 row as gymActNames; training uses row 2, and challenge mode and the first two
	 * worlds use row 0.
	 */
	private static final int[][] ropeColors = 
	{
		{ 0x93150D, 0x770607},
		{ 0xD7D53D, 0x808000},
		{ 0xCBCBCB, 0x808080},
		{ 0xCBCBCB, 0x808080},
		{ 0xCBCBCB, 0x808080},
		{ 0xCBCBCB, 0x808080}
	};

	/**
	 * One row per opponentIndex, four pairs of an image file and an optional second file, loaded
	 * into opponentPartImages for drawOpponent. Columns 0 and 1 feed part 0, columns 2 and 3
	 * part 1, columns 4 and 5 part 2, and columns 6 and 7 part 3. An empty second name loads the
	 * image alone, and an empty part-3 image leaves that part unloaded.
	 */
	private static final String[][] opponentPartFiles = 
	{
		{ "R_BODY.png", "b_body.act", "R_LEG.png", "usa_leg.act", "A_HEAD.png", "a_head.act", "", "" },
		{ "R_BODY.png", "b_body.act", "R_LEG.png", "c_leg.act", "A_HEAD.png", "c_head.act", "", "" },
		{ "R_BODY.png", "i_body.act", "R_LEG.png", "i_leg.act", "R_HEAD.png", "i_head.act", "", "" },
		{ "R_BODY.png", "", "R_LEG.png", "r_leg.act", "R_HEAD.png", "r_head.act", "", "" },
		{ "R_BODY.png", "w_tbody.act", "R_LEG.png", "t_tleg.act", "R_HEAD.png", "t_head.act", "R_GEAR.png", "t_gear.act" },
		{ "R_BODY.png", "b_tbody.act", "R_LEG.png", "a_tleg.act", "A_HEAD.png", "a_head.act", "R_GEAR.png", "" },
		{ "R_BODY.png", "", "R_LEG.png", "r_leg.act", "R_HEAD.png", "r_head.act", "", "" }
	};

	/**
	 * Same layout as opponentPartFiles, but one row per attackStyle, loaded into playerPartImages for
	 * drawPlayer.
	 */
	private static final String[][] playerPartFiles = 
	{
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "usa_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "usa_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_tleg.act", "R_HEAD_flip.png", "r_head.act", "R_GEAR_flip.png", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_tleg.act", "R_HEAD_flip.png", "r_head.act", "R_GEAR_flip.png", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" },
		{ "R_BODY_flip.png", "b_body.act", "R_LEG_flip.png", "usa_leg.act", "A_HEAD_flip.png", "a_head.act", "", "" },
		{ "R_BODY_flip.png", "b_body.act", "R_LEG_flip.png", "c_leg.act", "A_HEAD_flip.png", "c_head.act", "", "" },
		{ "R_BODY_flip.png", "i_body.act", "R_LEG_flip.png", "i_leg.act", "R_HEAD_flip.png", "i_head.act", "", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" },
		{ "R_BODY_flip.png", "", "R_LEG_flip.png", "r_leg.act", "R_HEAD_flip.png", "r_head.act", "", "" }
	};

	/**
	 * Indexed by attackStyle and subtracted from 89 to give drawPlayer's base x.
	 */
	private static final int[] headOffsetY = { 2, 2, 2, 2, 2, 2, 2, 2, -2, -2, 2, 2 };
	/**
	 * Indexed by opponentIndex and added to 41 to give drawOpponent's base x.
	 */
	private static final int[] bodyOffsetX = { 2, -2, -2, 2, 2, 2, 2 };

	/**
	 * Phase lengths of the key-driven fighter's states 0 to 23, in units of 125 ms, read as [state
	 * / 3][state % 3]. For example, state 7 reads [2][1] = 1, a 125 ms hit phase, and states 22
	 * and 23 both read [7][1] = 3, which gives 375 ms. updateAnim also spreads these lengths over
	 * the animation frames.
	 */
	private static final byte[][] phaseLengths = 
	{
		{ 1, 1, 2 },
		{ 3, 1, 2 },
		{ 4, 1, 2 },
		{ 2, 1, 2 },
		{ 1, 1, 2 },
		{ 2, 1, 2 },
		{ 1, 4, 1 },
		{ 1, 3, 1 }
	};

	/**
	 * Lengths of the key-driven fighter's states from 24 up, indexed by state - 24, in 125 ms
	 * units. For example, state 32 reads entry 8, which gives 1000 ms.
	 */
	private static final byte[] stateLengths = 
	{
		5, 4, 4, 4, 4, 6, 6, 6,
		8, 3, 3, 1, 5, 2, 2, 2
	};

	/**
	 * The AI's counterpart of phaseLengths, one block per opponentId, read by setState and
	 * updateMoveFrame. The seven blocks hold the same numbers. They differ from phaseLengths in
	 * places: the AI's state 22 lasts 2 * 125 = 250 ms, against 375 ms for the key-driven fighter.
	 */
	private static final byte[][][] moveTimings = 
	{
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		},
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		},
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		},
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		},
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		},
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		},
		{
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 4, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 1, 2 },
			{ 2, 1, 2 },
			{ 1, 5, 1 },
			{ 1, 2, 1 }
		}
	};

	/**
	 * The AI's counterpart of stateLengths, read as [opponentId][nextState - 24] in 125 ms
	 * units. For example, state 30 reads column 6, which gives 750 ms.
	 */
	private static final byte[][] moveDurations = 
	{
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
		{ 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 }
	};

	/**
	 * Per state, two rows of per-frame offsets, read with the current animation frame: row 0
	 * shifts x and row 1 shifts y. updateAnim negates x for the key-driven fighter, and
	 * updateMoveFrame uses x as is for the AI.
	 */
	private static final byte[][][] hitFrameData = 
	{
		{ { -3, 4 }, { 0, 0 } },
		{ { 10 }, { 0 } },
		{ { 6, 0 }, { 0, 0 } },
		{ { -1, 12 }, { 0, 0 } },
		{ { 18 }, { 0 } },
		{ { 15, 12, 5, 0 }, { 0, 0, 0, 0 } },
		{ { -3, 2, 2 }, { 0, 0, 0 } },
		{ { 5 }, { 0 } },
		{ { 3, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } },
		{ { -3, 4 }, { 0, 0 } },
		{ { 10 }, { 0 } },
		{ { 6, 0 }, { 0, 0 } },
		{ { -1, 6 }, { 0, 0 } },
		{ { 10 }, { 0 } },
		{ { 7, 5, 2, 0 }, { 0, 0, 0, 0 } },
		{ { -3, 2 }, { 0, 0 } },
		{ { 5 }, { 0 } },
		{ { 3, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } },
		{ { -5 }, { 0 } },
		{ { -12, -22, -32 }, { 1, 3, 1 } },
		{ { -5 }, { 0 } },
		{ { -2 }, { 0 } },
		{ { -5 }, { 0 } },
		{ { -5 }, { 0 } },
		{ { 0, 0 }, { 0, 0 } },
		{ { 0, 0, 0 }, { 0, 0, 0 } },
		{ { -2, -4, -5, -4, -2 }, { 0, 0, 0, 0, 0 } },
		{ { -2, -3, -4, -3, -2 }, { 0, 0, 0, 0, 0 } },
		{ { -2, -5, -7, -5, -2 }, { 0, 0, 0, 0, 0 } },
		{ { -4, 0, 4, 0, -1 }, { 1, 2, 3, 2, 1 } },
		{ { -2, -6, -15, -25, -50 }, { 5, 15, 25, 35, 50 } },
		{ { -2, -6, -15, -25, -50 }, { 5, 15, 25, 35, 50 } },
		{ { -25, 0 }, { 25, 5 } },
		{ { 9, 9, 9 }, { 0, 0, 0 } },
		{ { 9, 9, 9 }, { 0, 0, 0 } },
		{ { -75, -75 }, { 75, 75 } },
		{ { 0, 0 }, { 0, 0 } },
		{ { -3 }, { 0, 0, 0, 0, 0 } },
		{ { -3 }, { 0, 0, 0, 0, 0 } },
		{ { -3 }, { 0, 0, 0, 0, 0 } }
	};

	/**
	 * One row per opponentId. Columns 6 and 8 are weights and 10 a percentage used by planMoves,
	 * 12 and 14 are used by updateAi, and 15 by updateDefense. Columns 17 and 18 bound the idle
	 * wait, and 19 and 20 bound the number of queued attacks. The first six columns are not read here.
	 */
	private static final byte[][] opponentStats = 
	{
		{ 0, 0, 0, 0, 0, 0, 70, 80, 30, 20, 50, 50, 40, 100, 60, 70, 50, 5, 10, 1, 2 },
		{ 0, 0, 0, 0, 0, 0, 50, 70, 50, 30, 30, 10, 40, 70, 40, 80, 60, 3, 9, 2, 3 },
		{ 0, 0, 0, 0, 0, 0, 30, 70, 70, 30, 60, 0, 20, 0, 70, 60, 30, 4, 8, 3, 4 },
		{ 0, 0, 0, 0, 0, 0, 30, 70, 70, 30, 60, 0, 20, 0, 70, 60, 30, 4, 8, 3, 4 },
		{ 0, 0, 0, 0, 0, 0, 30, 70, 20, 20, 90, 90, 50, 50, 20, 90, 70, 5, 11, 4, 5 },
		{ 0, 0, 0, 0, 0, 0, 30, 50, 70, 50, 30, 20, 20, 30, 90, 70, 20, 2, 6, 4, 5 },
		{ 0, 0, 0, 0, 0, 0, 70, 80, 30, 20, 50, 50, 20, 60, 50, 60, 50, 5, 11, 1, 2 }
	};

	/**
	 * The row is the value passed to startRound. Column 1 is added to 100 for the AI's
	 * opponentHealth pool, and column 2 scales the AI's three damage values. For example, row 4
	 * gives a pool of 200 and damages 3 + 90 / 20 = 7, 4 + 4 = 8 and 6 + 9 = 15.
	 */
	private static final byte[][] opponentAttackWeights = 
	{
		{ 60, 50, 20 },
		{ 70, 20, 30 },
		{ 30, 60, 80 },
		{ 30, 60, 80 },
		{ 20, 100, 90 },
		{ 40, 70, 90 },
		{ 20, 20, 20 }
	};

	/**
	 * Maps a state to an animation index in animationData. Entries 9 to 17 also serve as the
	 * alternate animations of states 0 to 8, because chooseAnimation reads state + 9; state 0 can
	 * therefore show animation 0 or 3.
	 */
	private static final byte[] animationForMove = 
	{
		0, 1, 2, 6, 7, 8, 18, 19, 20, 3, 4, 5, 6, 7, 8, 18, 19, 20,
		12, 12, 12, 9, 10, 9, 0, 0, 17, 15, 13, 23, 14, 16, 22,
		0, 0, 22, 11, 24, 26, 25
	};

	/**
	 * Sheet rectangles {x, y, width, height}, picked by a frame's cell byte; altHeadAnchors
	 * holds each cell's anchor {x, y}, which the draw methods subtract so the anchor lands on the
	 * attachment point.
	 */
	private static final int[][] altHeadRegions = 
	{
		{ 54, 13, 11, 13 },
		{ 46, 0, 10, 13 },
		{ 0, 0, 11, 7 },
		{ 65, 13, 11, 13 },
		{ 22, 0, 11, 9 },
		{ 22, 9, 11, 14 },
		{ 0, 7, 11, 14 },
		{ 11, 7, 11, 14 },
		{ 33, 11, 10, 14 },
		{ 11, 0, 11, 7 },
		{ 33, 0, 13, 11 },
		{ 43, 13, 11, 13 },
		{ 56, 0, 11, 13 }
	};

	private static final int[][] altHeadAnchors = 
	{
		{ 4, 10 }, { 3, 11 }, { 3, 6 }, { 4, 10 },
		{ 3, 7 }, { 6, 11 }, { 3, 10 }, { 6, 11 },
		{ 8, 10 }, { 3, 5 }, { 1, 3 }, { 4, 10 }, { 2, 10 }
	};

	/**
	 * Default rectangles for part slot 2; headAnchors holds their anchors. The
	 * altHeadRegions pair replaces them for some body sets.
	 */
	private static final int[][] headRegions = 
	{
		{ 49, 12, 11, 13 },
		{ 13, 10, 12, 14 },
		{ 0, 0, 12, 7 },
		{ 37, 12, 12, 13 },
		{ 24, 0, 13, 10 },
		{ 25, 10, 12, 14 },
		{ 1, 7, 12, 14 },
		{ 37, 25, 13, 15 },
		{ 25, 24, 12, 15 },
		{ 12, 0, 12, 7 },
		{ 37, 0, 13, 12 },
		{ 12, 24, 13, 14 },
		{ 0, 21, 12, 14 }
	};

	private static final int[][] headAnchors = 
	{
		{ 3, 10 }, { 4, 12 }, { 4, 6 }, { 3, 10 },
		{ 5, 8 }, { 7, 11 }, { 4, 11 }, { 6, 12 },
		{ 8, 11 }, { 3, 5 }, { 1, 3 }, { 6, 11 }, { 3, 11 }
	};

	/**
	 * Rectangles for part 0, the root part. bodyAnchors below has one row per entry here.
	 */
	private static final int[][] bodyRegions = 
	{
		{ 38, 41, 26, 22 },
		{ 49, 87, 50, 26 },
		{ 98, 63, 34, 23 },
		{ 92, 41, 35, 22 },
		{ 64, 41, 28, 22 },
		{ 0, 87, 49, 26 },
		{ 0, 40, 38, 21 },
		{ 0, 0, 21, 19 },
		{ 21, 0, 37, 19 },
		{ 58, 0, 22, 20 },
		{ 42, 63, 31, 24 },
		{ 107, 20, 25, 21 },
		{ 2, 63, 40, 24 },
		{ 80, 0, 42, 20 },
		{ 20, 19, 32, 21 },
		{ 52, 20, 28, 21 },
		{ 73, 63, 25, 24 },
		{ 99, 86, 28, 27 },
		{ 80, 20, 27, 21 }
	};

	/**
	 * One row per root cell. Columns 0 and 1 are the root's own anchor, subtracted from the base x
	 * and from y 99. Columns j*2 and j*2+1 are where part j attaches. For example, cell 0 attaches
	 * part 1 at (-6, 0) and part 2 at (3, -19) from the base point.
	 */
	private static final int[][] bodyAnchors = 
	{
		{ 9, 21, -6, 0, 3, -19, 3, -19 },
		{ 12, 25, -5, 0, 5, -19, 5, -19 },
		{ 12, 22, -6, 0, 3, -20, 3, -20 },
		{ 24, 21, -5, 0, -7, -17, -7, -17 },
		{ 15, 21, -8, 0, 5, -18, 5, -18 },
		{ 6, 25, -4, 0, 4, -21, 4, -21 },
		{ 11, 20, -5, 0, 3, -18, 3, -18 },
		{ 12, 17, -7, 1, 2, -15, 2, -15 },
		{ 11, 18, -6, 0, 3, -16, 3, -16 },
		{ 8, 18, -6, 1, 3, -15, 3, -15 },
		{ 21, 23, -7, 0, -4, -18, -4, -18 },
		{ 17, 20, -7, 0, -6, -20, -6, -20 },
		{ 11, 23, 1, 0, -4, -22, -4, -22 },
		{ 24, 17, -1, 1, -12, -15, -12, -15 },
		{ 8, 15, -8, 0, 9, -11, 9, -11 },
		{ 14, 20, -9, 0, -3, -19, -3, -19 },
		{ 13, 23, -3, 0, 0, -20, 0, -20 },
		{ 12, 25, -4, 1, -3, -20, -3, -20 },
		{ 2, 15, -2, -1, 17, -9, 17, -9 }
	};

	/**
	 * Rectangles for part slot 1; legAnchors below holds their anchors.
	 */
	private static final int[][] legRegions = 
	{
		{ 98, 0, 13, 7 }, { 139, 0, 15, 7 }, { 111, 0, 14, 7 }, { 154, 0, 16, 7 },
		{ 186, 0, 16, 7 }, { 31, 0, 16, 6 }, { 72, 0, 13, 7 }, { 85, 0, 13, 7 },
		{ 47, 0, 12, 7 }, { 202, 0, 16, 7 }, { 0, 0, 15, 6 }, { 170, 0, 16, 7 },
		{ 59, 0, 13, 7 }, { 125, 0, 14, 7 }, { 15, 0, 16, 6 }, { 218, 0, 18, 7 }
	};

	private static final int[][] legAnchors = 
	{
		{ 1, 1 }, { 3, 1 }, { 2, 1 }, { 3, 1 }, { 3, 1 }, { 4, 0 },
		{ 2, 2 }, { 2, 1 }, { 0, 0 }, { 2, 2 }, { 2, 2 }, { 1, 0 },
		{ 1, 0 }, { 0, 1 }, { 5, 0 }, { 2, 0 }
	};

	/**
	 * Rectangles for part slot 3, paired with the anchors in gearAnchors.
	 */
	private static final int[][] gearRegions = 
	{
		{ 0, 24, 11, 10 },
		{ 1, 15, 11, 9 },
		{ 1, 3, 11, 5 },
		{ 0, 8, 12, 7 },
		{ 1, 34, 11, 10 },
		{ 0, 55, 12, 11 },
		{ 0, 77, 12, 12 },
		{ 0, 0, 6, 3 },
		{ 0, 44, 8, 11 },
		{ 0, 66, 12, 11 }
	};

	private static final int[][] gearAnchors = 
	{
		{ 3, 7 }, { 4, 8 }, { 4, 4 }, { 4, 5 },
		{ 6, 8 }, { 7, 9 }, { 9, 9 }, { 1, 2 },
		{ 0, 3 }, { 3, 9 }
	};

	/**
	 * Rectangles in the clock sheet for digits 0 to 9, plus entry 10, the separator drawn between
	 * minutes and seconds.
	 */
	private static final int[][] clockDigitRegions = 
	{
		{ 1, 8, 6, 8 },
		{ 3, 0, 4, 8 },
		{ 0, 32, 6, 8 },
		{ 6, 32, 6, 8 },
		{ 6, 16, 6, 8 },
		{ 7, 0, 5, 8 },
		{ 0, 16, 6, 8 },
		{ 7, 8, 5, 8 },
		{ 6, 24, 6, 8 },
		{ 0, 24, 6, 8 },
		{ 0, 0, 3, 6 }
	};

	/**
	 * Rectangles in bellImage for the centre HUD sprite, chosen through hudTextRegions.
	 */
	private static final int[][] healthBarRegions = 
	{
		{ 0, 0, 14, 14 },
		{ 14, 0, 24, 14 },
		{ 38, 0, 30, 14 },
		{ 68, 0, 36, 14 }
	};

	/**
	 * Frame sequences for the centre sprite, read at [coachIndex][coachTick] and ended by -1. Row
	 * 0 holds one frame; row 1 plays 1, 2, 3, 3, 2, 1 once before drawHud falls back to row 0.
	 */
	private static final int[][] hudTextRegions = { { 0, -1 }, { 1, 2, 3, 3, 2, 1, -1 } };

	/**
	 * Rectangles in textImage for callout pieces; drawCallout reaches them only through
	 * sparkIndexes.
	 */
	private static final int[][] hitSparkRegions = 
	{
		{ 66, 16, 54, 16 },
		{ 120, 16, 32, 16 },
		{ 106, 0, 21, 16 },
		{ 0, 0, 6, 16 },
		{ 0, 48, 76, 16 },
		{ 54, 32, 65, 16 },
		{ 12, 16, 54, 16 },
		{ 0, 32, 54, 16 },
		{ 76, 48, 76, 16 },
		{ 6, 0, 10, 16 },
		{ 16, 0, 10, 16 },
		{ 26, 0, 10, 16 },
		{ 96, 0, 10, 16 },
		{ 86, 0, 10, 16 },
		{ 76, 0, 10, 16 },
		{ 66, 0, 10, 16 },
		{ 56, 0, 10, 16 },
		{ 46, 0, 10, 16 },
		{ 36, 0, 10, 16 }
	};

	/**
	 * Indirection into hitSparkRegions, using the first column. Entries 0 to 8 follow the count in
	 * seconds, and 9 or more seconds draws entries 0 and 9 together. Entries 10 to 13 follow
	 * koFinish, and 14, 16 and the roundNumber entry serve the intro.
	 */
	private static final int[][] sparkIndexes = 
	{
		{ 10, -1 }, { 11, -1 }, { 12, -1 }, { 13, -1 }, { 14, -1 },
		{ 15, -1 }, { 16, -1 }, { 17, -1 }, { 18, -1 }, { 9, -1 },
		{ 1, -1 }, { 2, -1 }, { 4, -1 }, { 5, -1 }, { 6, -1 },
		{ 3, -1 }, { 0, -1 }, { 7, -1 }, { 8, -1 }
	};

	// cycled while a power meter is full
	private static final int[] flashColors = { 0xffffff, 0x0000ff, 0x8888ff };

	private Image crowdImage;
	private Image ropesImage;
	private Image ropesRightImage;
	private int ropeColorA;
	private int ropeColorB;
	private Image flashImage;
	private Image textImage;
	private Image bellImage;
	private Image lifeBarImage;
	private Image clockImage;
	private Image sparkImage;

	/**
	 * Parts 0 to 3 of the fighter drawn by drawPlayer, loaded from playerPartFiles[attackStyle];
	 * a null part is skipped when drawing.
	 */
	private Image[] playerPartImages = new Image[4];
	/**
	 * Parts of the fighter drawn by drawOpponent, loaded from opponentPartFiles[opponentIndex].
	 */
	private Image[] opponentPartImages = new Image[4];

	/**
	 * Per part slot, the rectangle table and the anchor table. Slot 0 has no anchor table because
	 * playerBodyAnchors plays that role for the root part.
	 */
	private int[][][] bodyPartRegions = new int[4][][];
	private int[][][] bodyPartOffsets = new int[4][][];
	private int[][] playerBodyAnchors;

	private int[][][] opponentRegions = new int[4][][];
	private int[][][] opponentAnchors = new int[4][][];
	private int[][] opponentBodyAnchors;

	/**
	 * One array per animation from loadAnimation, shared by both fighters. frameState is the
	 * scratch output of applyFrame, which both draw methods refill in turn.
	 */
	private byte[][] animationData;
	private byte[][] frameState;
	private GlyphFont roundFont;
	private Image sweatImage;

	/**
	 * Key code stored on event 513 for keys 2 and 52. scroll re-sends it as event 515 on every
	 * tick until event 514 or a pause clears it.
	 */
	private int pendingKey;

	/**
	 * In state 36, this counts 513 events and is the percent chance per tick of breaking out. Its
	 * move from 0 to 1 also marks that callout 557 was shown.
	 */
	private int breakoutChance;
	private boolean koPunchFlag;
	/**
	 * Kept within -44..44 by setState. The key-driven fighter's landed punches lower it and the
	 * AI's raise it, only while Rocky.musicOn is set. It scrolls the background, and at +44 or -44
	 * it sends that side's fighter into state 36.
	 */
	private short balance;

	private int opponentIndex;
	private int attackStyle;
	private boolean roundEndFlag;
	private boolean clockBlink;
	private boolean clockBlink2;
	/**
	 * Number of particles in use (1, 2 or 4), set by pickParticleSet and cleared by
	 * clearParticles.
	 */
	private byte particleCount;
	private int[] particleTimers = new int[4];
	private int[] particleX = new int[4];
	private int[] particleY = new int[4];
	/**
	 * Counts unguarded light hits landed in a row by the key-driven fighter; at 3 the light key
	 * throws move 9 instead.
	 */
	private byte comboCount;
	/**
	 * Damage of the key-driven fighter's punches in states 1 and 10, 4, and 7, taken from the
	 * training stats or the challenge stats.
	 */
	private int lightPower;
	private int midPower;
	private int heavyPower;
	/**
	 * Training counters that scroll turns into stat gains.
	 */
	private byte powerPoints;
	private byte staminaPoints;
	private byte speedPoints;
	/**
	 * Local copies of Rocky's three training stats. Training raises these copies, and endRound
	 * decides how much of the gain is kept.
	 */
	private byte power;
	private byte speed;
	private byte stamina;

	/**
	 * State of the key-driven fighter; stateTimer holds the ms left in it.
	 */
	private int currentState;
	private int stateTimer;
	/**
	 * Health of the key-driven fighter, drained by AI hits in tryPlayerHitCheck and drawn as the
	 * right-hand bar.
	 */
	private int playerHealth;
	/**
	 * Cooldown in ms after moves 0, 3, 6 and 9. While it runs, the light key, key 6/56 and key
	 * 8/53 are ignored; a guarded AI hit adds 125 ms to it.
	 */
	private int cooldownTimer;
	/**
	 * Length of that cooldown, fixed per bout by setupPlayer.
	 */
	private int cooldownLength;
	/**
	 * Total damage dealt by the key-driven fighter, compared with opponentDamageDone in
	 * finishRound and rollHit.
	 */
	private short playerDamageDone;
	private byte hitsLanded;
	private byte blockedHits;
	private byte[] knockdownFlags = new byte[3];
	private byte knockdowns;
	private byte tauntCount;
	private short playerStunTimer;
	private boolean stunFlag;

	/**
	 * Animation index, frame and carried ms for the key-driven fighter.
	 */
	private byte currentFrame;
	private int animFrameIndex;
	private int animRemainder;
	/**
	 * Draw offset of the key-driven fighter; drawPlayer adds it.
	 */
	private int playerOffsetX = 0;
	private short playerOffsetY = 0;

	/**
	 * Row of the AI tables, equal to the value passed to startRound.
	 */
	private int opponentId;
	/**
	 * Damage of the AI's light, middle and heavy hits.
	 */
	private int opponentLightPower;
	private int opponentMidPower;
	private int opponentHeavyPower;
	private int maxHealth;
	private int opponentMaxHealth;
	/**
	 * State of the AI fighter; moveTimer holds the ms left in it.
	 */
	private int nextState;
	private int moveTimer;
	private short opponentDamageDone;
	private byte minOppRange;
	private byte maxOppRangeFlag;
	/**
	 * Health pool of the AI fighter, drained by tryOpponentHit and drawn as the left-hand bar.
	 */
	private int opponentHealth;
	/**
	 * Planned AI attacks as move numbers 0 to 3; each is played as state number * 3.
	 */
	private int pendingMoves;
	private byte[] moveQueue = new byte[18];
	private int moveFrame;
	private byte moveQueueIndex;
	/**
	 * Counts ticks the AI spends in dodge phase 19, so the balance shift applies only once per
	 * dodge.
	 */
	private byte dodgeCounter;
	private short stunTimer;
	private boolean opponentStunFlag;
	/**
	 * Animation index, frame and carried ms for the AI fighter.
	 */
	private byte animIndexCurrent;
	private int moveRemainder;
	/**
	 * Draw offset of the AI fighter; drawOpponent adds it.
	 */
	private short opponentOffsetX = 0;
	private short opponentOffsetY = 0;
	/**
	 * Row and position in hudTextRegions for the centre sprite.
	 */
	private byte coachIndex;
	private byte coachTick;
	private boolean paused;
	private boolean trainingMode;
	private boolean challengeMode;
	/**
	 * Round clock in ms, shown by drawClock.
	 */
	private int clockMillis;
	/**
	 * While true, tryAttack refuses moves and the clock stops. It is set during the intro,
	 * knockdowns and the finish, and cleared when the intro ends or a fighter gets up.
	 */
	private boolean halted;
	/**
	 * Timer shared by both fighters' idle bob.
	 */
	private int hitTimer;
	/**
	 * Ms that either fighter has spent in the floor count, state 35.
	 */
	private int countTimer;
	private byte roundNumber;
	/**
	 * Ms into the intro; the fight proper starts at 4000.
	 */
	private int introTimer;
	private boolean finishFlag;
	/**
	 * After a finish, koSequence makes scroll add elapsed to koTimer, and endRound runs at 3000.
	 */
	private boolean koSequence;
	private int koTimer;
	/**
	 * Result code that picks the callout and particle set: -1 none, 0 a fighter stayed down, 2 and
	 * 3 a points decision.
	 */
	private int koFinish;
	/**
	 * Set by finishRound; it makes drawClock show zero time.
	 */
	private boolean roundOver;
	private int blinkPhase;
	/**
	 * Resource id of the scrolling message, or -1 for none.
	 */
	private int callout;
	private int calloutCount;
	/**
	 * Part of the balance scroll that the background could not absorb; both fighter draws subtract
	 * it.
	 */
	private int crowdShift = 0;
	private boolean inputHeld;
	private boolean inputEdge;
	private boolean calloutActive;
	private short calloutX;
	/**
	 * Power meters, 0 to 100. playerMeter fills as the key-driven fighter lands hits and unlocks
	 * its power move; opponentMeter does the same for the AI.
	 */
	private byte opponentMeter;
	private byte playerMeter;
	
	/**
	 * Names drawn in the HUD corners.
	 */
	private static final String[] roundNames = 
	{
		"ROCKY", "APOLLO", "CLUBBER", "IVAN", "ROCKY", "TRAINER"
	};

	private byte opponentKnockdowns;
	/**
	 * Pacing flag: scroll sets it after queuing a repaint and skips further updates until
	 * paintSelf clears it.
	 */
	private boolean renderedFlag = false;
	private boolean inputLocked = false;

	// reads the animation resource: version, format, animation count, then per animation its header, part layout and frame data
	private static byte[][] loadAnimation(String resPath, int animCount) {
		// Returns null on any read error, on a first byte above 0x10, a second byte other than 1,
		// or an animation count other than animCount. Each returned array holds [0] frame count,
		// [1] part count, [2] bytes per frame and [3] the highest layer the draw loops visit. Then
		// come each part's byte size, each part's offset within a frame, and the frame bytes.
		try {
			InputStream is = resPath.getClass().getResourceAsStream(resPath);
			DataInputStream in = new DataInputStream(is);
			byte version = in.readByte();
			byte majorVersion = in.readByte();
			short numAnims = in.readShort();
			if(version > 0x10 || majorVersion != 1 || numAnims != animCount) {
				in.close();
				return null;
			}
			byte[][] data = new byte[numAnims][];
			if(null == data)
				return null;
			for(int f = 0; f < numAnims; f++)
				data[f] = null;
			for(int f = 0; f < numAnims; f++)
			{
				byte frameCount = in.readByte();
				byte partCount = in.readByte();
				byte frameSize = in.readByte();
				byte topLayer = in.readByte();
				// For example, 3 frames of 2 parts sized 2 and 4 with a 6-byte stride take 4 + 2 +
				// 2 + 3 * 6 = 26 bytes.
				int animBytes = 4 + partCount + partCount + frameCount * frameSize;
				data[f] = new byte[animBytes];
				if(null == data[f])
					return null;
				data[f][0] = frameCount;
				data[f][1] = partCount;
				data[f][2] = frameSize;
				data[f][3] = topLayer;
				// offset is the running sum of part sizes, and each part's start is stored before
				// its own size is added; sizes 2 and 4 give offsets 0 and 2.
				byte offset = 0;
				for(int p = 0; p < partCount; p++)
				{
					data[f][4 + p + partCount] = offset;
					data[f][4 + p] = in.readByte();
					offset += data[f][4 + p];
				}
				in.readFully(data[f], 4 + partCount + partCount, frameCount * frameSize);
			}
			in.close();
			return data;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Decodes one frame into outputParts[part] = {cell, layer, dx, dy}, so outputParts needs at
	 * least partCount rows of four. A part's byte count selects the layout. An even count puts the
	 * layer in byte 2. Three bytes give dx and dy in bytes 2 and 3 on layer 0, four bytes give the
	 * layer then dx and dy, and any other count leaves dx and dy at 0.
	 */
	private static void applyFrame(byte[][] animData, int animIndex, int frame, byte[][] outputParts) {
		byte frameSize = animData[animIndex][2];
		byte[] actData = animData[animIndex];
		byte partCount = actData[1];
		// Skips the header and both per-part tables, then whole frames; frame 2 of a 2-part
		// animation with a 6-byte stride starts at 4 + 2 + 2 + 12 = 20.
		int baseOffset = 4 + partCount + partCount + frame * frameSize;
		for(int p = 0; p < partCount; p++)
		{
			byte partSize = actData[4 + p];
			int dataPos = baseOffset + actData[4 + partCount + p];
			outputParts[p][0] = animData[animIndex][dataPos];
			outputParts[p][1] = 0 == (partSize & 1) ? animData[animIndex][dataPos+1] : 0;
			if(3 == partSize)
			{
				outputParts[p][2] = animData[animIndex][dataPos+1];
				outputParts[p][3] = animData[animIndex][dataPos+2];
			}
			else if(4 == partSize)
			{
				outputParts[p][2] = animData[animIndex][dataPos+2];
				outputParts[p][3] = animData[animIndex][dataPos+3];
			}
			else
			{
				outputParts[p][2] = 0;
				outputParts[p][3] = 0;
			}
		}
	}

	/**
	 * Header byte 3; the draw loops visit layers 0 up to and including this value.
	 */
	private static int layerCount(byte[][] animData, int animIndex) {
		return animData[animIndex][3];
	}

	private static int partCount(byte[][] animData, int animIndex) {
		return animData[animIndex][1];
	}

	/**
	 * Unpausing also clears inputLocked, which otherwise makes scroll return at once.
	 */
	public final void setPaused(boolean p) {
		paused = p;
		if(!paused)
			inputLocked = false;
	}

	public final boolean isNotChallenge() {
		return !challengeMode;
	}

	/**
	 * Mode 1 builds a training bout, mode 2 a challenge bout, and any other value a story bout.
	 * Each mode picks opponentIndex (the body set drawOpponent uses) and attackStyle (the set
	 * drawPlayer uses), and sets Rocky.difficulty, the table row later passed to startRound.
	 */
	public Scene(int mode) {
		attachToParent(null, 0, 0, 0, 130, 130, 0);
		// Training raises these local copies, and endRound decides how much of the gain is written
		// back.
		speed = Rocky.speed;
		stamina = Rocky.stamina;
		power = Rocky.power;
		if(mode == 1)
		{
			switch(Rocky.worldIndex)
			{
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 10: // '\n'
			case 11: // '\013'
			case 12: // '\f'
			case 13: // '\r'
				opponentIndex = 4;
				break;

			default:
				opponentIndex = 5;
				break;
			}
			attackStyle = opponentIndex;
			trainingMode = true;
			challengeMode = false;
		}
		else
		if(mode == 2)
		{
			// pick an opponent other than the previous one
			opponentIndex = Rocky.lastOpponent;
			// Seeding opponentIndex with the last pick forces at least one draw, and the loop
			// repeats until the pick from 0 to 2 differs from the previous one.
			while(opponentIndex == Rocky.lastOpponent)
				opponentIndex = Rocky.getRandom(0, 2);
			Rocky.lastOpponent = opponentIndex;
			attackStyle = Rocky.challengeFighter;
			// A pick equal to Rocky.challengeFighter - 7 switches drawOpponent to body set 6.
			if(opponentIndex == attackStyle - 7)
				opponentIndex = 6;
			trainingMode = false;
			challengeMode = true;
		}
		else
		{
			switch(Rocky.worldIndex)
			{
			case 1: // '\001'
			case 3: // '\003'
				opponentIndex = 0;
				break;

			case 5: // '\005'
			case 7: // '\007'
				opponentIndex = 1;
				break;

			case 9: // '\t'
			case 11: // '\013'
				opponentIndex = 2;
				break;

			default:
				opponentIndex = 3;
				break;
			}
			attackStyle = opponentIndex;
			// trainingMode and challengeMode still hold their default false here, so only
			// worldIndex 9 passes this test and gives attackStyle 7.
			if(9 == Rocky.worldIndex && !trainingMode && !challengeMode)
				attackStyle = 7;
			trainingMode = false;
			challengeMode = false;
		}
		// Story and training take the row from worldIndex in pairs, with training on worlds 0 and
		// 1 using row 6; challenge mode takes it from the opponent pick. Worlds outside these
		// cases keep row 0.
		Rocky.difficulty = 0;
		if(!challengeMode)
		{
			switch(Rocky.worldIndex)
			{
			case 0: // '\0'
			case 1: // '\001'
				Rocky.difficulty = (byte)(trainingMode ? 6 : 0);
				break;

			case 2: // '\002'
			case 3: // '\003'
				Rocky.difficulty = 1;
				break;

			case 4: // '\004'
			case 5: // '\005'
				Rocky.difficulty = 2;
				break;

			case 6: // '\006'
			case 7: // '\007'
				Rocky.difficulty = 3;
				break;

			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
				Rocky.difficulty = 4;
				break;

			case 12: // '\f'
			case 13: // '\r'
				Rocky.difficulty = 5;
				break;
			}
		} else
		{
			switch(opponentIndex)
			{
			default:
				Rocky.difficulty = 5;
				break;

			case 0: // '\0'
				Rocky.difficulty = 1;
				break;

			case 1: // '\001'
				Rocky.difficulty = 2;
				break;

			case 2: // '\002'
				Rocky.difficulty = 4;
				break;
			}
		}
		// scroll does nothing while paused, so nothing loads until resetRound clears this.
		paused = true;
		bhCanvas.addCallback(this, 125);
	}

	/**
	 * loadStep 0 makes scroll start calling loadImages, and outcome 3 stands as the
	 * outcome until a finish sets another.
	 */
	public final void resetRound() {
		Rocky.loadStep = 0;
		Rocky.outcome = 3;
		inputLocked = false;
		paused = false;
		roundEndFlag = false;
		halted = true;
		finishFlag = false;
		koSequence = false;
		koTimer = 3000;
		koFinish = -1;
		callout = -1;
		calloutCount = 0;
		calloutActive = false;
		coachIndex = 0;
		coachTick = 0;
		// Training and challenge start at round 8. Their clock never runs, so advanceRound never
		// fires, and in challenge mode rollHit adds 8 * 5 = 40 to the AI's stay-down chance.
		roundNumber = (byte)((trainingMode || challengeMode) ? 8 : 0);
		opponentMeter = 50;
		playerMeter = 50;
	}

	/**
	 * Runs when loading ends and at each new round. In the two scripted rounds (worldIndex 5 round
	 * 2 and worldIndex 9 round 0) it fills the AI's meter, empties the key-driven fighter's, and
	 * ties the AI's damage to maxHealth. With maxHealth 140, each AI hit then does 20 in the first
	 * round and 8 in the second.
	 */
	private void setupStage() {
		if(Rocky.worldIndex == 5 && roundNumber == 2)
		{
			opponentHealth = opponentMaxHealth;
			playerHealth = maxHealth;
			opponentLightPower = maxHealth / 7;
			opponentMidPower = maxHealth / 7;
			opponentHeavyPower = maxHealth / 7;
			opponentMeter = 100;
			playerMeter = 0;
		}
		else
		if(Rocky.worldIndex == 9 && roundNumber == 0)
		{
			opponentLightPower = maxHealth / 16;
			opponentMidPower = maxHealth / 16;
			opponentHeavyPower = maxHealth / 16;
			opponentMeter = 100;
			playerMeter = 0;
		}
		breakoutChance = 0;
		// 180000 ms, which drawClock shows as 3:00. scroll removes 3 ms of clock per elapsed ms,
		// so a round lasts 60000 ms of ticks.
		clockMillis = 180000;
		// Zero replays the intro in scroll, which keeps both fighters idle until the timer reaches
		// 4000.
		introTimer = 0;
	}

	/**
	 * Runs when the clock reaches zero. Both fighters recover part of their pools, the round
	 * counter advances, and after round 5 a points decision follows instead. For example,
	 * maxHealth 120 in round 1 gains 72 - 10 = 62, capped at 120.
	 */
	private void advanceRound() {
		halted = true;
		if(Rocky.musicOn)
			coachIndex = 1;
		int healthGain = (maxHealth * 60) / 100 - roundNumber * 10;
		playerHealth += healthGain;
		if(playerHealth > maxHealth)
			playerHealth = maxHealth;
		knockdowns = 0;
		blockedHits = 0;
		hitsLanded = 0;
		opponentHealth += (opponentMaxHealth * 60) / 100 - roundNumber * 10;
		if(opponentHealth > opponentMaxHealth)
			opponentHealth = opponentMaxHealth;
		opponentKnockdowns = 0;
		roundNumber++;
		if(roundNumber >= 5)
		{
			// clockMillis is set positive so this method does not run again on the next tick while
			// the finish plays.
			finishRound();
			clockMillis = 10000;
			return;
		}
		// Pulls balance one step in from its limit. setState sends a fighter into state 36 only at
		// exactly 44 or -44, so the idle calls below start normally.
		if(balance >= 44)
			balance = 43;
		else
		if(balance <= -44)
			balance = -43;
		playerStunTimer = 0;
		stunFlag = false;
		stunTimer = 0;
		opponentStunFlag = false;
		// Both fighters go to idle; the stun flags were cleared just above, so setState does not
		// turn this into 29.
		setState(24, true);
		setState(24, false);
		clockMillis = 180000;
		setupStage();
	}

	/**
	 * Leaves the bout, choosing what follows from Rocky.outcome, the outcome set by
	 * finishKo, finishRound or scroll. In story mode, outcomes 0, 1 and 2 first show a TypingStage
	 * overlay and nothing is freed. Otherwise images are freed and the scene closes. Outcomes
	 * outside 0, 1, 2 and 4 then return to a front-end screen, challenge mode chains a new Scene,
	 * and the other modes advance worldIndex and save.
	 */
	public final void endRound(boolean won) {
		clearParticles();
		paused = true;
		boolean savedChallenge = challengeMode;
		boolean savedTraining = trainingMode;
		if(Rocky.outcome != 1 && Rocky.outcome != 0 && Rocky.outcome != 2 || trainingMode || challengeMode)
		{
			if(trainingMode)
			{
				// Fewer than three knockdowns of the key-driven fighter keeps the whole training
				// gain; otherwise half is kept by integer division. For example, Rocky.stamina
				// 10 with a local 15 becomes 10 + 5 / 2 = 12.
				if(knockdowns < 3)
				{
					Rocky.stamina = stamina;
					Rocky.power = power;
					Rocky.speed = speed;
				} else
				{
					Rocky.stamina += (stamina - Rocky.stamina) / 2;
					Rocky.power += (power - Rocky.power) / 2;
					Rocky.speed += (speed - Rocky.speed) / 2;
				}
			}
			releaseAllImages();
			// The key-driven fighter's health carries into the next bout through Rocky.energy,
			// which setupPlayer reads back in challenge mode.
			Rocky.energy = playerHealth;
			close();
			Rocky.scene = null;
			System.gc();
			boolean newRecord = false;
			// A challenge run that ties or beats the stored best is saved, along with Rocky.challengeTime,
			// the ms that scroll accumulates in challenge mode, divided by 1000.
			if(savedChallenge && Rocky.knockouts >= Rocky.bestKnockouts)
			{
				Rocky.bestKnockouts = (byte)Rocky.knockouts;
				Rocky.bestTime = Rocky.challengeTime / 1000;
				Rocky.SaveGame();
				Rocky.SaveUserPrefs();
			}
			if(Rocky.outcome != 1 && Rocky.outcome != 0 && Rocky.outcome != 2 && Rocky.outcome != 4)
			{
				if(savedChallenge)
					Rocky.currentScreen = Rocky.userName != null ? new FrontEndScreen(18) : new FrontEndScreen(10);
				else
				if(savedTraining)
				{
					// Only even worlds advance here. Rocky.highestWorld is compared as the
					// highest worldIndex reached, and raising it marks a new record.
					switch(Rocky.worldIndex)
					{
					case 0: // '\0'
					case 2: // '\002'
					case 4: // '\004'
					case 6: // '\006'
					case 8: // '\b'
					case 10: // '\n'
					case 12: // '\f'
						Rocky.worldIndex++;
						if(Rocky.worldIndex > Rocky.highestWorld)
						{
							newRecord = true;
							Rocky.highestWorld = Rocky.worldIndex;
						}
						Rocky.SaveGame();
						Rocky.SaveUserPrefs();
						break;
					}
					Rocky.currentScreen = newRecord && (Rocky.highestWorld == 4 || Rocky.highestWorld == 8 || Rocky.highestWorld == 10 || Rocky.highestWorld == 12) ? new FrontEndScreen(26) : new FrontEndScreen(6);
				} else
				{
					Rocky.currentScreen = new FrontEndScreen(6);
				}
			} else
			if(savedChallenge)
			{
				// Challenge mode goes straight into another bout, repeating the setup order:
				// construct, startRound, resetRound, activate.
				Rocky.myCanvas.startProgress(20);
				Rocky.scene = new Scene(2);
				Rocky.scene.startRound(Rocky.difficulty);
				Rocky.scene.resetRound();
				Rocky.scene.activate();
			} else
			{
				int screenId = 6;
				if(savedTraining)
				{
					switch(Rocky.worldIndex)
					{
					case 0: // '\0'
					case 2: // '\002'
					case 4: // '\004'
					case 6: // '\006'
					case 8: // '\b'
					case 10: // '\n'
					case 12: // '\f'
						Rocky.worldIndex++;
						break;
					}
				} else
				{
					// A story bout always moves one world on; training moves only from even
					// worlds.
					Rocky.worldIndex++;
				}
				// Reaching world 12 wraps to 0, clears the three training stats, and shows screen
				// 20 with FrontEndScreen.pendingLevel 4, unless the record screen 26 takes
				// precedence.
				if(Rocky.worldIndex >= 12)
				{
					screenId = 20;
					Rocky.worldIndex = 0;
					Rocky.stamina = 0;
					Rocky.power = 0;
					Rocky.speed = 0;
					if(Rocky.highestWorld != 14)
					{
						newRecord = true;
						Rocky.highestWorld = 14;
					}
				}
				if(Rocky.worldIndex > Rocky.highestWorld)
				{
					newRecord = true;
					Rocky.highestWorld = Rocky.worldIndex;
				}
				Rocky.SaveGame();
				Rocky.SaveUserPrefs();
				if(newRecord && (Rocky.highestWorld == 4 || Rocky.highestWorld == 8 || Rocky.highestWorld == 10 || Rocky.highestWorld == 14))
				{
					Rocky.currentScreen = new FrontEndScreen(26);
				} else
				{
					Rocky.currentScreen = new FrontEndScreen(screenId);
					if(screenId == 20)
						FrontEndScreen.pendingLevel = 4;
				}
			}
		} else
		{
			Rocky.overlay = new TypingStage(18 + Rocky.gamePhase, this);
		}
	}

	/**
	 * setupPlayer must run before setupOpponent, because setupOpponent's planMoves reads playerHealth,
	 * which setupPlayer sets. value is the AI table row, 0 to 6.
	 */
	public final void startRound(int value) {
		setupPlayer();
		setupOpponent(value);
		if(value < 1)
		{
			inputHeld = false;
			inputEdge = false;
		} else
		{
			inputHeld = true;
			inputEdge = true;
		}
	}

	/**
	 * Sets the key-driven fighter's health, punch damage and cooldown from Rocky's stats, loads
	 * the animation file, and picks the rectangle and anchor tables for each part slot.
	 */
	private void setupPlayer() {
		playerDamageDone = 0;
		hitsLanded = 0;
		cooldownTimer = 0;
		if(challengeMode)
		{
			playerHealth = Rocky.energy;
			// Challenge mode reads Rocky.challengePower, challengeStamina and challengeSpeed, and adds a 10
			// to 25 percent top-up to the carried Rocky.energy. For example, challengePower 40 gives
			// damages 5, 6 and 10.
			lightPower = 3 + Rocky.challengePower / 20;
			heavyPower = 6 + Rocky.challengePower / 10;
			midPower = 4 + Rocky.challengePower / 20;
			maxHealth = 100 + Rocky.challengeStamina;
			playerHealth += Rocky.getRandom((maxHealth * 10) / 100, (maxHealth * 25) / 100);
			if(playerHealth > maxHealth)
				playerHealth = maxHealth;
			// Cooldown in ms is (90 - stat) * 8: a stat of 30 gives 480 ms, and a stat of 90 or
			// more gives none after the clamp below.
			cooldownLength = (90 - Rocky.challengeSpeed) * 8;
		} else
		{
			playerHealth = 100 + Rocky.stamina;
			lightPower = 3 + Rocky.power / 20;
			heavyPower = 6 + Rocky.power / 10;
			midPower = 4 + Rocky.power / 20;
			maxHealth = 100 + Rocky.stamina;
			cooldownLength = (90 - Rocky.speed) * 8;
		}
		if(cooldownLength < 0)
			cooldownLength = 0;
		frameState = new byte[29][4];
		if(!challengeMode)
		{
			// The file must hold exactly 29 animations, or loadAnimation returns null.
			animationData = loadAnimation("/rocky.anm", 29);
			bodyPartRegions[0] = bodyRegions;
			playerBodyAnchors = bodyAnchors;
			bodyPartRegions[1] = legRegions;
			bodyPartOffsets[1] = legAnchors;
			if(9 == Rocky.worldIndex && !trainingMode)
			{
				bodyPartRegions[2] = altHeadRegions;
				bodyPartOffsets[2] = altHeadAnchors;
			} else
			{
				bodyPartRegions[2] = headRegions;
				bodyPartOffsets[2] = headAnchors;
			}
		} else
		{
			switch(attackStyle)
			{
			default:
				animationData = loadAnimation("/rocky.anm", 29);
				bodyPartRegions[0] = bodyRegions;
				playerBodyAnchors = bodyAnchors;
				bodyPartRegions[1] = legRegions;
				bodyPartOffsets[1] = legAnchors;
				bodyPartRegions[2] = headRegions;
				bodyPartOffsets[2] = headAnchors;
				break;

			case 8: // '\b'
			case 7: // '\007'
				animationData = loadAnimation("/rocky.anm", 29);
				bodyPartRegions[0] = bodyRegions;
				playerBodyAnchors = bodyAnchors;
				bodyPartRegions[1] = legRegions;
				bodyPartOffsets[1] = legAnchors;
				bodyPartRegions[2] = altHeadRegions;
				bodyPartOffsets[2] = altHeadAnchors;
				break;
			}
		}
		bodyPartRegions[3] = gearRegions;
		bodyPartOffsets[3] = gearAnchors;
		for(int i = 0; i < 3; i++)
			knockdownFlags[i] = 0;

		// Idle for the key-driven fighter, drawn 90 px to the right until updateAnim sets its
		// offsets.
		setState(24, true);
		currentFrame = 0;
		animFrameIndex = 0;
		playerStunTimer = 0;
		playerOffsetX = 90;
	}

	/**
	 * Sets up the AI fighter from row value of opponentAttackWeights and opponentStats, and picks
	 * the part tables for its body set from opponentIndex.
	 */
	private void setupOpponent(int value) {
		opponentId = value;
		opponentDamageDone = 0;
		opponentHealth = 100 + opponentAttackWeights[value][1];
		opponentMaxHealth = 100 + opponentAttackWeights[value][1];
		opponentLightPower = 3 + opponentAttackWeights[value][2] / 20;
		opponentHeavyPower = 6 + opponentAttackWeights[value][2] / 10;
		opponentMidPower = 4 + opponentAttackWeights[value][2] / 20;
		switch(opponentIndex)
		{
		default:
			opponentRegions[0] = bodyRegions;
			opponentBodyAnchors = bodyAnchors;
			opponentRegions[1] = legRegions;
			opponentAnchors[1] = legAnchors;
			opponentRegions[2] = headRegions;
			opponentAnchors[2] = headAnchors;
			break;

		case 0: // '\0'
		case 1: // '\001'
		case 5: // '\005'
			opponentRegions[0] = bodyRegions;
			opponentBodyAnchors = bodyAnchors;
			opponentRegions[1] = legRegions;
			opponentAnchors[1] = legAnchors;
			opponentRegions[2] = altHeadRegions;
			opponentAnchors[2] = altHeadAnchors;
			break;
		}
		opponentRegions[3] = gearRegions;
		opponentAnchors[3] = gearAnchors;
		// Bounds of the idle wait in 125 ms units; row 0 gives 5 to 10, which is 625 to 1250 ms.
		minOppRange = opponentStats[value][17];
		maxOppRangeFlag = opponentStats[value][18];
		setState(24, false);
		animIndexCurrent = 0;
		moveFrame = 0;
		stunTimer = 0;
		planMoves();
		// The AI starts drawn 90 px to the left until updateMoveFrame sets its offsets.
		opponentOffsetX = -90;
	}

	/**
	 * Drops all part images and animation data; the other images are dropped by releaseAllImages.
	 */
	private void releaseFrames() {
		for(int i = 0; i < 4; i++)
		{
			playerPartImages[i] = null;
			opponentPartImages[i] = null;
		}
		if(frameState != null)
		{
			for(int i = 0; i < 29; i++)
				frameState[i] = null;
		}
		frameState = null;
		if(animationData != null)
		{
			for(int i = 0; i < 29; i++)
				animationData[i] = null;
		}
		animationData = null;
		System.gc();
	}

	// loads one resource per call while Rocky.loadStep counts up
	private void loadImages() {
		// Steps 0 to 19 each end by advancing the progress display, and step 20 waits one tick.
		// The step after that sets loadStep to -1, which stops scroll calling here and lets
		// paintSelf draw. Every load checks for null first, so a repeated step loads nothing
		// twice.
		switch(Rocky.loadStep)
		{
		case 0:
		case 1:
			Rocky.myCanvas.advanceProgress();
			break;

		case 2:
			if(playerPartImages[0] == null)
			{
				if(Rocky.worldIndex == 5 && !trainingMode && !challengeMode)
					playerPartImages[0] = Rocky.getImage(playerPartFiles[attackStyle][0], "r_body2.act");
				else if(0 != playerPartFiles[attackStyle][1].compareTo(""))
					playerPartImages[0] = Rocky.getImage(playerPartFiles[attackStyle][0], playerPartFiles[attackStyle][1]);
				else
					playerPartImages[0] = Rocky.getImage(playerPartFiles[attackStyle][0]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 3:
			if(opponentPartImages[0] == null)
			{
				if(0 != opponentPartFiles[opponentIndex][1].compareTo(""))
					opponentPartImages[0] = Rocky.getImage(opponentPartFiles[opponentIndex][0], opponentPartFiles[opponentIndex][1]);
				else
					opponentPartImages[0] = Rocky.getImage(opponentPartFiles[opponentIndex][0]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 4:
			if(crowdImage == null)
				crowdImage = Rocky.getImage(trainingMode ? "gym.png" : "crowd.png");
			Rocky.myCanvas.advanceProgress();
			break;

		case 5:
			if(playerPartImages[2] == null)
			{
				if(0 != playerPartFiles[attackStyle][5].compareTo(""))
					playerPartImages[2] = Rocky.getImage(playerPartFiles[attackStyle][4], playerPartFiles[attackStyle][5]);
				else
					playerPartImages[2] = Rocky.getImage(playerPartFiles[attackStyle][4]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 6:
			if(opponentPartImages[2] == null)
			{
				if(0 != opponentPartFiles[opponentIndex][5].compareTo(""))
					opponentPartImages[2] = Rocky.getImage(opponentPartFiles[opponentIndex][4], opponentPartFiles[opponentIndex][5]);
				else
					opponentPartImages[2] = Rocky.getImage(opponentPartFiles[opponentIndex][4]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 7:
			if(playerPartImages[1] == null)
			{
				if(Rocky.worldIndex == 1 && !trainingMode && !challengeMode)
					playerPartImages[1] = Rocky.getImage(playerPartFiles[attackStyle][2], "r_tleg.act");
				else
				if(Rocky.worldIndex == 5 && !trainingMode && !challengeMode)
					playerPartImages[1] = Rocky.getImage(playerPartFiles[attackStyle][2], "r_leg2.act");
				else
				if(0 != playerPartFiles[attackStyle][3].compareTo(""))
					playerPartImages[1] = Rocky.getImage(playerPartFiles[attackStyle][2], playerPartFiles[attackStyle][3]);
				else
					playerPartImages[1] = Rocky.getImage(playerPartFiles[attackStyle][2]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 8:
			if(opponentPartImages[1] == null)
			{
				if(Rocky.worldIndex == 3 && !trainingMode && !challengeMode)
					opponentPartImages[1] = Rocky.getImage(opponentPartFiles[opponentIndex][2], "a_tleg.act");
				else
				if(Rocky.worldIndex == 5 && !trainingMode && !challengeMode)
					opponentPartImages[1] = Rocky.getImage(opponentPartFiles[opponentIndex][2], "c_leg2.act");
				else
				if(0 != opponentPartFiles[opponentIndex][3].compareTo(""))
					opponentPartImages[1] = Rocky.getImage(opponentPartFiles[opponentIndex][2], opponentPartFiles[opponentIndex][3]);
				else
					opponentPartImages[1] = Rocky.getImage(opponentPartFiles[opponentIndex][2]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 9:
			if(ropesImage == null)
			{
				// Training uses gym ropes with row 2 colours, challenge mode and worlds 0 and 1
				// the plain ropes with row 0, and other worlds the row of their world pair.
				if(trainingMode)
				{
					ropeColorA = ropeColors[2][0];
					ropeColorB = ropeColors[2][1];
					ropesImage = Rocky.getImage("m_ropes.png", "gym.act");
					ropesRightImage = Rocky.getImage("ropes2.png", "gym.act");
				} else
				if(challengeMode || Rocky.worldIndex / 2 == 0)
				{
					ropeColorA = ropeColors[0][0];
					ropeColorB = ropeColors[0][1];
					ropesImage = Rocky.getImage("m_ropes.png");
					ropesRightImage = Rocky.getImage("ropes2.png");
				} else
				{
					ropeColorA = ropeColors[Rocky.worldIndex / 2][0];
					ropeColorB = ropeColors[Rocky.worldIndex / 2][1];
					ropesImage = Rocky.getImage("m_ropes.png", gymActNames[Rocky.worldIndex / 2]);
					ropesRightImage = Rocky.getImage("ropes2.png", gymActNames[Rocky.worldIndex / 2]);
				}
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 10:
			if(playerPartImages[3] == null && 0 != playerPartFiles[attackStyle][6].compareTo(""))
			{
				if(0 != playerPartFiles[attackStyle][7].compareTo(""))
					playerPartImages[3] = Rocky.getImage(playerPartFiles[attackStyle][6], playerPartFiles[attackStyle][7]);
				else
					playerPartImages[3] = Rocky.getImage(playerPartFiles[attackStyle][6]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 11:
			if(opponentPartImages[3] == null && 0 != opponentPartFiles[opponentIndex][6].compareTo(""))
			{
				if(0 != opponentPartFiles[opponentIndex][7].compareTo(""))
					opponentPartImages[3] = Rocky.getImage(opponentPartFiles[opponentIndex][6], opponentPartFiles[opponentIndex][7]);
				else
					opponentPartImages[3] = Rocky.getImage(opponentPartFiles[opponentIndex][6]);
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 12:
			if(bellImage == null)
				bellImage = Rocky.getImage("bell.png");
			Rocky.myCanvas.advanceProgress();
			break;

		case 13:
			roundFont = win.findFont(0xffffff, false);
			if(textImage == null)
				textImage = Rocky.getImage("Text.png");
			if(sparkImage == null && (trainingMode || Rocky.worldIndex == 13 && !challengeMode))
				sparkImage = Rocky.getImage("sparlgt.png");
			Rocky.myCanvas.advanceProgress();
			break;

		case 14:
			if(lifeBarImage == null)
			{
				lifeBarImage = Rocky.getImage("lifebars.png");
				Rocky.getImage("subbars.png");
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 15:
			Rocky.myCanvas.advanceProgress();
			break;

		case 16:
			if(clockImage == null)
			{
				clockImage = Rocky.getImage("CLOCK_FT.png");
				Rocky.getImage("NAME_FT.png");
			}
			Rocky.myCanvas.advanceProgress();
			break;

		case 17:
			if(flashImage == null)
				flashImage = Rocky.getImage("cflash.png");
			Rocky.myCanvas.advanceProgress();
			break;

		case 18:
			if(sweatImage == null)
				sweatImage = Rocky.getImage("SWEAT.png");
			Rocky.myCanvas.advanceProgress();
			break;

		case 19:
			Rocky.myCanvas.advanceProgress();
			break;

		case 20:
			break;

		default:
			// Loading is done. setupStage starts the clock and intro. Training and story stay
			// paused behind a TypingStage overlay, while challenge mode unpauses at once.
			Rocky.myCanvas.progress = 0;
			Rocky.loadStep = -1;
			setupStage();
			paused = true;
			if(trainingMode)
			{
				Rocky.gamePhase = Rocky.worldIndex;
				Rocky.overlay = new TypingStage(0 + Rocky.gamePhase, this);
			} else
			{
				if(challengeMode)
				{
					inputLocked = false;
					paused = false;
					break;
				}
				Rocky.gamePhase = (byte)(Rocky.worldIndex / 2);
				Rocky.overlay = new TypingStage(12 + Rocky.gamePhase, this);
			}
			break;
		}
		System.gc();
	}

	public final void releaseAllImages() {
		clockImage = null;
		lifeBarImage = null;
		sweatImage = null;
		bellImage = null;
		flashImage = null;
		textImage = null;
		sparkImage = null;
		ropesImage = null;
		crowdImage = null;
		releaseFrames();
	}

	/**
	 * Scrolls the crowd and ropes against balance: crowdX = balance * 180 / 100, limited to ±65,
	 * with the excess kept in crowdShift for the fighters. For example, balance 44 gives crowdX
	 * 79, crowdShift -14 and baseOffset -130, so the ring's right end meets the screen's right
	 * edge. Balance -44 gives baseOffset 0, which puts its left end at the left edge.
	 */
	private void drawBackground(Graphics g) {
		g.setClip(0, 0, 130, 130);
		g.setColor(0);
		g.fillRect(0, 0, 130, 130);
		if(crowdImage == null)
			return;
		int crowdX = (balance * 3 * 60) / 100;
		int baseOffset = -65 - crowdX;
		int screenW = 65;
		if(crowdX < -screenW)
		{
			crowdShift = -screenW - crowdX;
			baseOffset -= crowdShift;
		} else
		if(crowdX > screenW)
		{
			crowdShift = screenW - crowdX;
			baseOffset -= crowdShift;
		} else
		{
			crowdShift = 0;
		}
		// Seven tiles placed one crowdImage width apart, each clipped to 38 by 76 at y 27.
		for(int tile = 0; tile < 7; tile++)
		{
			int px = baseOffset + crowdImage.getWidth() * tile;
			g.setClip(0, 0, 130, 130);
			g.clipRect(px, 27, 38, 76);
			g.drawImage(crowdImage, px, 27, 0);
		}

		int ropeLeftX = baseOffset;
		g.setClip(0, 0, 130, 130);
		g.clipRect(ropeLeftX, 72, 48, 31);
		g.drawImage(ropesImage, ropeLeftX, 72, 0);
		// The ring is 260 px wide: a 48 px left image, 164 px of rope lines, and a 48 px right
		// image.
		int ropeRightX = ropeLeftX + 260 - 48;
		g.setClip(0, 0, 130, 130);
		g.clipRect(ropeRightX, 72, 48, 31);
		g.drawImage(ropesRightImage, ropeRightX, 72, 0);
		int ropeBarX = ropeLeftX + 48;
		g.setClip(0, 0, 130, 130);
		g.clipRect(ropeBarX, 79, 164, 24);
		// Three rope lines at y 79, 86 and 93, each a lighter row over a darker row.
		g.setColor(ropeColorA);
		g.fillRect(ropeBarX, 79, 164, 1);
		g.fillRect(ropeBarX, 86, 164, 1);
		g.fillRect(ropeBarX, 93, 164, 1);
		g.setColor(ropeColorB);
		g.fillRect(ropeBarX, 80, 164, 1);
		g.fillRect(ropeBarX, 87, 164, 1);
		g.fillRect(ropeBarX, 94, 164, 1);
	}

	/**
	 * Draws the AI fighter at frame moveFrame of animation animIndexCurrent. Parts are drawn layer
	 * by layer, so a higher layer byte covers lower ones, and a cell of -1 or a missing image
	 * skips a part. Part 0 is placed by its own anchor. Other parts go to the attachment point the
	 * current part-0 cell gives them, minus their own anchor, plus their dy. The AI offset and the
	 * background shift are then added to every part.
	 */
	private void drawOpponent(Graphics g) {
		int stackCount = layerCount(animationData, animIndexCurrent);
		int size = partCount(animationData, animIndexCurrent);
		applyFrame(animationData, animIndexCurrent, moveFrame, frameState);
		int baseX = 41 + bodyOffsetX[opponentIndex];
		for(int z = 0; z <= stackCount; z++) {
			for(int j = 0; j < size; j++)
			{
				if(frameState[j][1] != z)
					continue;
				// The part-0 cell decides where every other part attaches. For example, with cell
				// 0 and baseX 43, part 0 sits at x 43 - 9 = 34, y 99 - 21 = 78. A part-1 cell
				// anchored at (1, 1) sits at x 43 - 6 - 1 = 36, y 99 + 0 - 1 = 98.
				int rootCell = frameState[0][0];
				int cell = frameState[j][0];
				if(opponentPartImages[j] != null && cell != -1)
				{
					byte offX = frameState[j][2];
					byte offY = frameState[j][3];
					int sx = offX - crowdShift;
					int regionX = opponentRegions[j][cell][0];
					int regionY = opponentRegions[j][cell][1];
					int regionW = opponentRegions[j][cell][2];
					int regionH = opponentRegions[j][cell][3];
					int dest_x;
					int dest_y;
					if(j == 0)
					{
						dest_x = (baseX - opponentBodyAnchors[cell][0]) + opponentOffsetX + sx;
						dest_y = 99 - opponentBodyAnchors[cell][1];
					} else
					{
						dest_x = (baseX + opponentBodyAnchors[rootCell][j * 2 + 0]) - opponentAnchors[j][cell][0] + sx + opponentOffsetX;
						dest_y = 99 + opponentBodyAnchors[rootCell][j * 2 + 1];
						dest_y = dest_y - opponentAnchors[j][cell][1];
						dest_y = dest_y + offY;
					}
					dest_y += opponentOffsetY;
					int clipX = dest_x;
					int clipY = dest_y;
					int clipW = regionW;
					int clipH = regionH;
					// Clipping to the cell's screen rectangle and drawing the whole sheet shifted
					// by the cell's sheet position shows only that cell.
					g.setClip(0, 0, 130, 130);
					g.clipRect(clipX, clipY, clipW, clipH);
					g.drawImage(opponentPartImages[j], dest_x - regionX, dest_y - regionY, 0);
				}
			}
		}
	}

	/**
	 * Same as drawOpponent for the key-driven fighter, but mirrored horizontally: anchor and
	 * attachment x values are subtracted instead of added. It uses currentFrame, animFrameIndex
	 * and the playerOffsetX/Y fields.
	 */
	private void drawPlayer(Graphics g) {
		int stackCount = layerCount(animationData, currentFrame);
		int size = partCount(animationData, currentFrame);
		applyFrame(animationData, currentFrame, animFrameIndex, frameState);
		int baseX = 89 - headOffsetY[attackStyle];
		for(int z = 0; z <= stackCount; z++) {
			for(int j = 0; j < size; j++)
			{
				if(frameState[j][1] != z)
					continue;
				int rootCell = frameState[0][0];
				int cell = frameState[j][0];
				if(playerPartImages[j] != null && cell != -1)
				{
					byte offX = frameState[j][2];
					byte offY = frameState[j][3];
					int sx = offX - crowdShift;
					// the sheet is mirrored, so the region is taken from the right edge
					int regionX = playerPartImages[j].getWidth() - bodyPartRegions[j][cell][2] - bodyPartRegions[j][cell][0];
					int regionY = bodyPartRegions[j][cell][1];
					int regionW = bodyPartRegions[j][cell][2];
					int regionH = bodyPartRegions[j][cell][3];
					int dest_x;
					int dest_y;
					if(j == 0)
					{
						// Mirrored anchor: the anchor is turned into a distance from the cell's
						// right edge, so width 26 with anchor 9 puts the cell's left edge 17 px
						// left of the base point.
						dest_x = (baseX - (regionW - playerBodyAnchors[cell][0])) + playerOffsetX + sx;
						dest_y = 99 - playerBodyAnchors[cell][1];
					} else
					{
						dest_x = baseX - playerBodyAnchors[rootCell][j * 2 + 0] - (regionW - bodyPartOffsets[j][cell][0]);
						dest_x += sx;
						dest_x += playerOffsetX;
						dest_y = 99 + playerBodyAnchors[rootCell][j * 2 + 1];
						dest_y = dest_y - bodyPartOffsets[j][cell][1];
						dest_y = dest_y + offY;
					}
					dest_y += playerOffsetY;
					int clipX = dest_x;
					int clipY = dest_y;
					int clipW = regionW;
					int clipH = regionH;
					g.setClip(0, 0, 130, 130);
					g.clipRect(clipX, clipY, clipW, clipH);
					g.drawImage(playerPartImages[j], dest_x - regionX, dest_y - regionY, 0);
				}
			}
		}
	}

	/**
	 * Draws the corner names, both power meters, both health bars, the knockdown pips in training
	 * and world 13, and the centre sprite. Below 20 percent a health bar is drawn only on every
	 * other paint; with opponentMaxHealth 200 the left bar starts blinking at 40.
	 */
	private void drawHud(Graphics g) {
		GlyphFont font = win.findFont(0xffffff, false);
		g.setClip(0, 0, 130, 130);
		int nameIdx = 0;
		// opponentIndex 5 maps to entry 1 and 6 to entry 0; on the right, attackStyle - 6 outside
		// 0 to 4 falls back to entry 0.
		nameIdx = opponentIndex + 1;
		if(nameIdx == 6)
			nameIdx = 1;
		else
		if(nameIdx > 6)
			nameIdx = 0;
		font.drawString(g, 2, 2, roundNames[nameIdx], -1, 0);
		nameIdx = attackStyle - 6;
		if(nameIdx < 0 || nameIdx >= 5)
			nameIdx = 0;
		font.drawString(g, 128, 2, roundNames[nameIdx], -1, 4);
		
		// Meters are 48 px inside a 50 px frame. The left one fills from its right end, so
		// opponentMeter 50 gives 24 px starting at x 36; a full meter cycles flashColors.
		int barW = (50 - 2) * opponentMeter / 100;
		g.setColor(0x7f7f7f);
		g.fillRect(11, 19, 50, 4);
		g.setColor(opponentMeter >= 100 ? flashColors[blinkPhase] : 0x0000ff);
		g.fillRect((12 + (48 - barW)), 20, barW, 2);
		
		barW = (50 - 2) * playerMeter / 100;
		g.setColor(0x7f7f7f);
		g.fillRect(69, 19, 50,  4);
		g.setColor(playerMeter >= 100 ? flashColors[blinkPhase] : 0x0000ff);
		g.fillRect(70, 20, barW, 2);
		
		win.drawFrame(g, 2, 11, 50 + 10, 7, 0x000000, 0xffffff);
		if(opponentHealth > (opponentMaxHealth * 20) / 100 || clockBlink)
		{
			barW = ((50 + 10) - 2) * opponentHealth / opponentMaxHealth;
			g.setColor(0xff0000);
			g.fillRect((2 + ((50 + 10) - 2 - barW)) + 1, 13, barW, 3);
		}
		clockBlink = !clockBlink;

		win.drawFrame(g, 68, 11, 50 + 10, 7, 0x000000, 0xffffff);
		if(playerHealth > (maxHealth * 20) / 100 || clockBlink2)
		{
			barW = ((50 + 10) - 2) * playerHealth / maxHealth;
			g.setColor(0xff0000);
			g.fillRect(69, 13, barW, 3);
		}
		clockBlink2 = !clockBlink2;
		if(trainingMode || Rocky.worldIndex == 13 && !challengeMode)
		{
			int indexIsHit = 0;
			// Three pips per side, lit yellow once that many knockdowns have happened. The left
			// row runs leftward from x 51, and the right row rightward from x 74.
			for(int i = 0; i < 3; i++)
			{
				indexIsHit = 0;
				if(knockdowns > i)
					indexIsHit = 0xffff00;
				int frameW = 5;
				int x = 51 - frameW * i;
				g.setClip(0, 0, 130, 130);
				win.drawFrame(g, x, 24, 5, 5 , indexIsHit, 0x7f7f7f);
				indexIsHit = 0;
				if(opponentKnockdowns > i)
					indexIsHit = 0xffff00;
				win.drawFrame(g, 79 + frameW * i - frameW, 24, 5, 5 , indexIsHit,  0x7f7f7f);
			}

		}

		int coachRegionIdx = 0;
		// A column past the end of the row, or a -1 entry, restarts row 0. coachTick advances once
		// per scroll tick, so row 1 plays one frame per tick; any other failure skips the sprite.
		try
		{
			try
			{
				coachRegionIdx = hudTextRegions[coachIndex][coachTick];
			}
			catch(Exception e)
			{
				coachTick = 0;
				coachIndex = 0;
				coachRegionIdx = hudTextRegions[coachIndex][coachTick];
			}
			if(coachRegionIdx == -1)
			{
				coachIndex = 0;
				coachTick = 0;
				coachRegionIdx = hudTextRegions[coachIndex][coachTick];
			}
			int coachOffX = healthBarRegions[coachRegionIdx][0];
			int coachOffY = healthBarRegions[coachRegionIdx][1];
			int weatherW = healthBarRegions[coachRegionIdx][2];
			int coachH = healthBarRegions[coachRegionIdx][3];
			int coachX = 65 - (weatherW >> 1);
			if(bellImage == null)
				return;
			g.setClip(0, 0, 130, 130);
			g.clipRect(coachX, 12, weatherW, coachH);
			g.drawImage(bellImage, coachX - coachOffX, 12 - coachOffY, 0);
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Picks one textImage callout by priority: the intro while roundEndFlag is set, then the
	 * knockout result while koTimer runs, then the count while either fighter is in state 35.
	 * Training and world 13 skip the result and the count. In challenge mode an AI on the floor
	 * shows one fixed piece.
	 */
	private void drawCallout(Graphics g) {
		if(textImage == null)
			return;
		int calloutRegionIdx = 0;
		int calloutOffX = 0;
		int calloutOffY = 0;
		int calloutW = 0;
		int calloutH = 0;
		if(roundEndFlag)
		{
			// After 2000 ms of intro, or at once in the special modes and world 13, this shows
			// entry 14. Before that it shows entry 16 followed by the roundNumber entry.
			if(introTimer > 2000 || trainingMode || challengeMode || Rocky.worldIndex == 13)
			{
				calloutRegionIdx = sparkIndexes[14][0];
				calloutOffX = hitSparkRegions[calloutRegionIdx][0];
				calloutOffY = hitSparkRegions[calloutRegionIdx][1];
				calloutW = hitSparkRegions[calloutRegionIdx][2];
				calloutH = hitSparkRegions[calloutRegionIdx][3];
			} else
			{
				int w1 = 0;
				int h1 = 0;
				int offX1 = 0;
				int offY1 = 0;
				int w2 = 0;
				int h2 = 0;
				int offX2 = 0;
				int offY2 = 0;
				calloutRegionIdx = sparkIndexes[16][0];
				offX1 = hitSparkRegions[calloutRegionIdx][0];
				offY1 = hitSparkRegions[calloutRegionIdx][1];
				w1 = hitSparkRegions[calloutRegionIdx][2];
				h1 = hitSparkRegions[calloutRegionIdx][3];
				calloutRegionIdx = sparkIndexes[roundNumber][0];
				offX2 = hitSparkRegions[calloutRegionIdx][0];
				offY2 = hitSparkRegions[calloutRegionIdx][1];
				w2 = hitSparkRegions[calloutRegionIdx][2];
				h2 = hitSparkRegions[calloutRegionIdx][3];

				// Half the first piece's width and a quarter of the second's are taken from the
				// centre x 65.
				int screenX = 65 - (w1 >> 1) - (w2 >> 2) - 2;
				int screenY = 32 - (h1 >> 1) + 15;
				g.setClip(0, 0, 130, 130);
				g.clipRect(screenX, screenY, w1, h1);
				g.drawImage(textImage, screenX - offX1, screenY - offY1, 0);
				screenX += w1 + 4;
				g.setClip(0, 0, 130, 130);
				g.clipRect(screenX, screenY, w2, h2);
				g.drawImage(textImage, screenX - offX2, screenY - offY2, 0);
				return;
			}
		} else
		if(koTimer < 3000)
		{
			if(trainingMode || Rocky.worldIndex == 13 && !challengeMode)
				return;
			switch(koFinish)
			{
			case 1: // '\001'
				calloutRegionIdx = sparkIndexes[10][0];
				break;

			case 0: // '\0'
				calloutRegionIdx = sparkIndexes[11][0];
				break;

			case 2: // '\002'
				calloutRegionIdx = sparkIndexes[12][0];
				break;

			case 3: // '\003'
				calloutRegionIdx = sparkIndexes[13][0];
				break;

			default:
				calloutRegionIdx = 0;
				break;
			}
			calloutOffX = hitSparkRegions[calloutRegionIdx][0];
			calloutOffY = hitSparkRegions[calloutRegionIdx][1];
			calloutW = hitSparkRegions[calloutRegionIdx][2];
			calloutH = hitSparkRegions[calloutRegionIdx][3];
		} else
		if(currentState == 35 || nextState == 35)
		{
			if(trainingMode || Rocky.worldIndex == 13 && !challengeMode)
				return;
			if(challengeMode && nextState == 35)
			{
				int cachedOffX = 0;
				int cachedOffY = 0;
				int cachedW = 0;
				int cachedH = 0;
				cachedOffX = hitSparkRegions[sparkIndexes[12][0]][0];
				cachedOffY = hitSparkRegions[sparkIndexes[12][0]][1];
				cachedW = hitSparkRegions[sparkIndexes[12][0]][2];
				cachedH = hitSparkRegions[sparkIndexes[12][0]][3];
				int screenX = 65 - (cachedW >> 1);
				int screenY = 32 - (cachedH >> 1) + 15;
				g.setClip(0, 0, 130, 130);
				g.clipRect(screenX, screenY, cachedW, cachedH);
				g.drawImage(textImage, screenX - cachedOffX, screenY - cachedOffY, 0);
				return;
			}
			// Whole seconds of countTimer, capped at 9; 3400 ms shows entry 3. At 9 two pieces
			// are drawn side by side, centred on their total width.
			int digitIdx = countTimer / 1000;
			if(digitIdx > 9)
				digitIdx = 9;
			if(digitIdx == 9)
			{
				int cachedOffX = 0;
				int cachedOffY = 0;
				int cachedW = 0;
				int cachedH = 0;
				int totalW = hitSparkRegions[sparkIndexes[0][0]][2] + hitSparkRegions[sparkIndexes[9][0]][2];
				cachedOffX = hitSparkRegions[sparkIndexes[0][0]][0];
				cachedOffY = hitSparkRegions[sparkIndexes[0][0]][1];
				cachedW = hitSparkRegions[sparkIndexes[0][0]][2];
				cachedH = hitSparkRegions[sparkIndexes[0][0]][3];
				int screenX = 65 - (totalW >> 1);
				int screenY = 32 - (cachedH >> 1) + 15;
				g.setClip(0, 0, 130, 130);
				g.clipRect(screenX, screenY, cachedW, cachedH);
				g.drawImage(textImage, screenX - cachedOffX, screenY - cachedOffY, 0);
				screenX += cachedW;
				cachedOffX = hitSparkRegions[sparkIndexes[9][0]][0];
				cachedOffY = hitSparkRegions[sparkIndexes[9][0]][1];
				cachedW = hitSparkRegions[sparkIndexes[9][0]][2];
				cachedH = hitSparkRegions[sparkIndexes[9][0]][3];
				g.setClip(0, 0, 130, 130);
				g.clipRect(screenX, screenY, cachedW, cachedH);
				g.drawImage(textImage, screenX - cachedOffX, screenY - cachedOffY, 0);
				return;
			}
			calloutRegionIdx = sparkIndexes[digitIdx][0];
			calloutOffX = hitSparkRegions[calloutRegionIdx][0];
			calloutOffY = hitSparkRegions[calloutRegionIdx][1];
			calloutW = hitSparkRegions[calloutRegionIdx][2];
			calloutH = hitSparkRegions[calloutRegionIdx][3];
		} else
		{
			return;
		}
		// Centred horizontally on x 65 and vertically on y 47.
		int screenX = 65 - (calloutW >> 1);
		int screenY = 32 - (calloutH >> 1) + 15;
		g.setClip(0, 0, 130, 130);
		g.clipRect(screenX, screenY, calloutW, calloutH);
		g.drawImage(textImage, screenX - calloutOffX, screenY - calloutOffY, 0);
	}

	/**
	 * The special modes and world 13 draw one fixed patch of the clock sheet. Otherwise it draws
	 * minutes, separator, tens and ones on a shared baseline, and shows zero once roundOver is
	 * set.
	 */
	private void drawClock(Graphics g) {
		try {
			if(trainingMode || challengeMode || Rocky.worldIndex == 13)
			{
				g.setClip(0, 0, 130, 130);
				g.setClip(60, 27, 11, 7);
				g.drawImage(clockImage, 60, -13, 0);
				return;
			}
			int elapsed = 0;
			if(!roundOver)
				elapsed = clockMillis / 1000;
			int minutes = elapsed / 60;
			int seconds = elapsed % 60;
			int tens = seconds / 10;
			int ones = seconds % 10;
			// Centred on the total width; 3:00 uses widths 6, 3, 6 and 6, so x starts at (130 -
			// 21) / 2 = 54.
			int x = (130 - (clockDigitRegions[minutes][2] + clockDigitRegions[10][2] + clockDigitRegions[tens][2] + clockDigitRegions[ones][2])) / 2;
			int y = 28;
			for(int i = 0; i < 4; i++)
			{
				int digit;
				switch(i)
				{
				case 0: // '\0'
					digit = minutes;
					break;

				case 1: // '\001'
					// the colon sits one pixel lower
					digit = 10;
					y++;
					break;

				case 2: // '\002'
					digit = tens;
					// Back to y 28 for the two seconds digits.
					y--;
					break;

				default:
					digit = ones;
					break;
				}
				int regionOffX = clockDigitRegions[digit][0];
				int regionOffY = clockDigitRegions[digit][1];
				int regionW = clockDigitRegions[digit][2];
				int regionH = clockDigitRegions[digit][3];
				g.setClip(0, 0, 130, 130);
				g.setClip(x, y, regionW, regionH);
				g.drawImage(clockImage, x - regionOffX, y - regionOffY, 0);
				x += regionW;
			}
			g.setClip(0, 0, 130, 130);
			return;
		}
		catch(Exception exception) {
			System.out.println(" got exception e in drawclock e = " + exception);
		}
		return;
	}

	/**
	 * Draws string 559 on four paints out of five. After the fourth, the counter resets and one
	 * paint is skipped, which makes the text blink.
	 */
	private void drawText(Graphics g) {
		if(calloutCount > 3)
		{
			calloutCount = 0;
			return;
		}
		g.setClip(0, 0, 130, 130);
		String s = Rocky.resourceWidget.getString(559);
		GlyphFont font;
		font = win.findFont(0xffffff, false);
		font.drawString(g, 86, 114, s, -1, 2);
		calloutCount++;
	}

	/**
	 * Starts a message scrolling in from x 130. Callout 557 gives way only to -1 or 556, and 558
	 * stays while the AI is stunned, so lower-priority messages cannot replace them.
	 */
	private void showCallout(int value) {
		if(callout == 557 && value != -1 && value != 556)
			return;
		if(callout == 558 && opponentStunFlag)
			return;
		callout = value;
		calloutX = 130;
	}

	/**
	 * Moves the message 5 px left per paint; callout -1 draws nothing.
	 */
	private void drawCalloutText(Graphics g) {
		if(callout == -1)
			return;
		calloutX -= 5;
		g.setClip(0, 0, 130, 130);
		String s = Rocky.resourceWidget.getString(callout);
		roundFont.drawString(g, calloutX, 114, s, -1, 0);
	}

	/**
	 * Nothing is drawn while loading or while paused without an overlay. Paused with an overlay,
	 * only the background is drawn. A full frame draws the key-driven fighter first, so the AI
	 * covers it where they overlap. The black band below y 103 and the HUD layers go on top, and
	 * clearing renderedFlag lets the next scroll tick run.
	 */
	public final void paintSelf(Graphics g) {
		try
		{
			if(Rocky.loadStep != -1)
				return;
			if(paused && Rocky.overlay == null)
				return;
			if(paused && Rocky.overlay != null)
			{
				drawBackground(g);
				g.setClip(0, 0, 130, 130);
				g.setColor(0);
				g.fillRect(0, 103, 130, -1);
				return;
			}
			g.setClip(0, 0, 130, 130);
			drawBackground(g);
			drawPlayer(g);
			drawOpponent(g);
			g.setClip(0, 0, 130, 130);
			g.setColor(0);
			g.fillRect(0, 103, 130, 27);
			drawHud(g);
			drawClock(g);
			drawCallout(g);
			drawCalloutText(g);
			if(calloutActive)
				drawText(g);
			renderedFlag = false;
			return;
		}
		catch(Exception e) {
			return;
		}
	}

	/**
	 * Starts a key-driven move only while halted is false and the fighter is idle or in state 36;
	 * leaving 36 this way costs 4 balance. Moves 0, 3, 6 and 9 start the cooldownTimer cooldown.
	 * Move 9, thrown after three light hits, sets comboCount back to 1. With isPlayer false
	 * nothing happens.
	 */
	private void tryAttack(int move, boolean isPlayer) {
		if(halted)
			return;
		if(isPlayer)
		{
			if(currentState != 24 && currentState != 36)
				return;
			if(currentState == 36)
				balance -= 4;
			// Resetting tauntCount lets updateAnim add balance once during this dodge's phase 19.
			if(move == 18 && isPlayer)
				tauntCount = 0;
			if(move == 0 || move == 9 || move == 3 || move == 6)
				cooldownTimer = cooldownLength;
			if(move == 9)
				comboCount = 1;
			setState(move, true);
			return;
		}
	}

	/**
	 * Advances the key-driven fighter's state machine by dt ms. Idle never times out, a raised
	 * guard waits for an AI hit frame, and state 36 rolls to break out. Otherwise the state
	 * changes only once stateTimer runs out.
	 */
	private void advanceTimers(int dt) {
		if(currentState == 24)
			return;
		if(currentState == 21)
		{
			if(inputHeld && !inputEdge)
				inputEdge = true;
			// An AI hit frame against a raised guard picks the guarded reaction: 22 for the hit
			// frames 1, 7, 10 and 16, and 23 for 4 and 13. With no hit frame the guard just holds,
			// and its timer does not count down.
			if(nextState == 1 || nextState == 10 || nextState == 7 || nextState == 16)
				setState(22, true);
			else
			if(nextState == 4 || nextState == 13)
				setState(23, true);
			else
				return;
			chooseAnimation(currentState, -1);
			animFrameIndex = 0;
		}
		if(currentState >= 36)
		{
			// The break-out chance per tick is breakoutChance percent; with 20 counted presses, a
			// roll of 1 to 20 out of 100 succeeds.
			int roll = Rocky.getRandom(1, 100);
			if(roll <= breakoutChance)
			{
				setState(0, true);
				balance -= 4;
				koPunchFlag = true;
			} else
			{
				setState(36, true);
			}
			return;
		}
		stateTimer -= dt;
		if(playerStunTimer > 0)
			playerStunTimer -= dt;
		if(stateTimer > 0)
			return;
		// A stun ends only when both stateTimer and the 6000 ms stun timer have run out.
		// Recovering from a plain stun restores 5 to 10 percent of maxHealth.
		if(stunFlag && playerStunTimer <= 0)
		{
			playerStunTimer = 0;
			stunFlag = false;
			if(currentState != 30 && currentState != 31 && currentState != 23 && currentState != 35)
			{
				playerHealth += Rocky.getRandom((maxHealth * 5) / 100, (maxHealth * 10) / 100);
				if(playerHealth > maxHealth)
					playerHealth = maxHealth;
				setState(24, true);
				return;
			}
		}
		if(currentState >= 22 && currentState <= 23)
		{
			setState(24, true);
			return;
		}
		if(currentState >= 24 && currentState < 30)
		{
			setState(24, true);
		} else
		if(currentState == 30 || currentState == 31)
		{
			stunFlag = false;
			if(currentState == 31)
				balance -= 2;
			// A knocked-down fighter moves to the floor count, state 35, and pickParticleSet
			// chooses effects by koFinish.
			setState(35, true);
			pickParticleSet(koFinish);
		} else
		if(currentState == 35)
		{
			// finishFlag means rollHit decided this fighter stays down: the AI goes to 33, and
			// scroll ends the bout 3000 ms later through koTimer.
			if(finishFlag)
			{
				setState(33, false);
				koTimer = 0;
				koSequence = true;
				stateTimer = 10000;
				return;
			}
			// Otherwise the fighter gets up in state 32; when that ends, halted is cleared and
			// attacks are allowed again.
			setState(32, true);
			clearParticles();
		} else
		if(currentState == 32)
		{
			halted = false;
			setState(24, true);
		} else
		if(currentState == 33 || currentState == 34)
			return;
		else
		if((currentState % 3) == 2)
			setState(24, true);
		else
			setState(currentState + 1, true);
		// The animation is chosen again for the new state; dir 0 always takes the main variant.
		chooseAnimation(currentState, 0);
		animFrameIndex = 0;
	}

	/**
	 * The AI's counterpart of advanceTimers, driven by moveTimer and stunTimer and frozen while
	 * koSequence runs. Idle plays the next queued move, and hit reactions return to idle through
	 * queueIdle, which replans. Phase 2 of a move plays the next queued move, except after states
	 * 20 and 23, where it rolls for a counterattack.
	 */
	private void updateDefense(int dt) {
		if(koSequence)
			return;
		moveTimer -= dt;
		if(stunTimer > 0)
			stunTimer -= dt;
		if(moveTimer > 0)
			return;
		if(opponentStunFlag && stunTimer <= 0)
		{
			stunTimer = 0;
			opponentStunFlag = false;
			if(nextState != 30 && nextState != 31 && nextState != 23 && nextState != 35)
			{
				// Recovering from a plain stun restores 5 to 10 percent of opponentMaxHealth.
				opponentHealth += Rocky.getRandom((opponentMaxHealth * 5) / 100, (opponentMaxHealth * 10) / 100);
				if(opponentHealth > opponentMaxHealth)
					opponentHealth = opponentMaxHealth;
				queueIdle();
				return;
			}
		}
		moveRemainder = 0;
		if(nextState == 30 || nextState == 31)
		{
			opponentStunFlag = false;
			if(nextState == 31)
				balance += 2;
			setState(35, false);
			if(!challengeMode)
				pickParticleSet(koFinish);
		} else
		if(nextState == 35)
		{
			if(finishFlag)
			{
				setState(33, true);
				koTimer = 0;
				koSequence = true;
				moveTimer = 10000;
				return;
			}
			setState(32, false);
			clearParticles();
		} else
		if(nextState == 32)
		{
			halted = false;
			queueIdle();
		} else
		{
			if(nextState == 33 || nextState == 34)
				return;
			// Hit reactions end in idle, unless a stun began in the meantime; then the stun
			// animation takes over.
			if(nextState == 26 || nextState == 27 || nextState == 28)
			{
				if(!opponentStunFlag)
					queueIdle();
				else
					setState(29, false);
			} else
			if(nextState == 29)
			{
				for(int i = 0; i < 3; i++)
					knockdownFlags[i] = 0;
				queueIdle();
			} else
			if(nextState == 24)
			{
				playNextMove();
			} else
			if(nextState == 25)
			{
				queueIdle();
			} else
			if(nextState >= 36)
			{
				int roll = Rocky.getRandom(1, 100);
				// Exactly 36 always leaves with the next move. 37 and 38 leave only on a roll of
				// at most stat 15 / 4, which is 70 / 4 = 17 for row 0; otherwise they return to
				// 36.
				if(roll <= opponentStats[opponentId][15] / 4 || nextState == 36)
				{
					playNextMove();
					balance += 4;
					koPunchFlag = true;
				} else
				{
					setState(36, false);
				}
			} else
			if((nextState % 3) == 2)
			{
				if(nextState == 20 || nextState == 22 || nextState == 23)
				{
					int roll = Rocky.getRandom(1, 100);
					int baseChance = 0;
					if(opponentId != 6)
						baseChance = opponentId;
					// The counter chance is 50 + 5 * opponentId, with row 6 counting as 0, so row
					// 4 gets a threshold of 70. A success puts a light move in slot 0 and plays
					// the next queued move.
					int threshold = 50 + baseChance * 5;
					if(roll < threshold)
					{
						moveQueue[0] = 0;
						playNextMove();
					} else
					{
						queueIdle();
					}
				} else
				{
					playNextMove();
				}
			} else
			{
				setState(nextState + 1, false);
			}
		}
		// The AI's animation follows its new state and restarts; updateMoveFrame reselects it
		// whenever the two drift apart.
		animIndexCurrent = animationForMove[nextState];
		moveFrame = 0;
	}

	/**
	 * Sets a state for the key-driven fighter (useCurrent true: currentState and stateTimer) or
	 * for the AI (false: nextState and moveTimer) and starts its timer in multiples of 125 ms. A
	 * request for idle becomes 29 while that side is stunned. It becomes 36 when balance sits at
	 * that side's limit: +44 for the key-driven fighter, -44 for the AI. Balance is clamped on
	 * every call.
	 */
	private void setState(int state, boolean useCurrent) {
		if(balance < -44)
			balance = -44;
		if(balance > 44)
			balance = 44;
		if(useCurrent)
		{
			if(stunFlag && state == 24)
				state = 29;
			else
			if(balance == 44 && state == 24)
			{
				if(breakoutChance == 0)
				{
					breakoutChance = 1;
					showCallout(557);
				}
				state = 36;
			}
			currentState = state;
			animFrameIndex = 0;
			// Move phases use phaseLengths; state 5 reads [1][2] = 2, which gives 250 ms.
			if(currentState < 21)
			{
				int stateGroup = currentState / 3;
				int subState = currentState % 3;
				stateTimer = phaseLengths[stateGroup][subState] * 125;
				hitTimer = 0;
			} else
			if(currentState == 29)
			{
				// A repeated 29 while already stunned keeps the running timers instead of
				// restarting them.
				if(!stunFlag)
				{
					stunFlag = true;
					playerStunTimer = 6000;
					stateTimer = 6000;
				}
			} else
			if(currentState == 21)
			{
				stateTimer = 5000;
				hitTimer = 0;
			} else
			if(currentState == 22)
			{
				stateTimer = phaseLengths[7][1] * 125;
				hitTimer = 0;
			} else
			if(currentState == 23)
			{
				stateTimer = phaseLengths[7][1] * 125;
				hitTimer = 0;
			} else
			if(currentState == 35)
			{
				countTimer = 0;
				if(trainingMode || Rocky.worldIndex == 13 && !challengeMode)
					stateTimer = 2000;
				else
					stateTimer = Rocky.getRandom((roundNumber / 2) + 1, (roundNumber / 2) + knockdowns + 1) * 4 * 125 * 8;
				beginTimedMove(true);
			} else
			if(currentState == 30 || currentState == 31)
			{
				hitTimer = 0;
				playerOffsetX = 0;
				playerOffsetY = 0;
				// Callout 556 appears on a knockdown except in training, the scripted rounds and
				// world 13; challenge mode always shows it.
				if(!trainingMode && (Rocky.worldIndex != 5 || roundNumber != 2) && (Rocky.worldIndex != 9 || roundNumber != 0) && Rocky.worldIndex != 13 || challengeMode)
					showCallout(556);
				stateTimer = stateLengths[currentState - 24] * 125;
			} else
			if(currentState == 32)
			{
				if(challengeMode)
				{
					// Getting up restores 25 to 33 percent of maxHealth in challenge mode, 25 to
					// 40 percent otherwise, plus 5 percent of the AI's pool.
					playerHealth += Rocky.getRandom((maxHealth * 25) / 100, (maxHealth * 33) / 100);
				} else
				{
					playerHealth += Rocky.getRandom((maxHealth * 25) / 100, (maxHealth * 40) / 100);
				}
				if(playerHealth > maxHealth)
					playerHealth = maxHealth;
				opponentHealth += (opponentMaxHealth * 5) / 100;
				if(opponentHealth > opponentMaxHealth)
					opponentHealth = opponentMaxHealth;
				playerOffsetX = 50;
				playerOffsetY = 50;
				stateTimer = stateLengths[currentState - 24] * 125;
				hitTimer = stateTimer;
			} else
			{
				hitTimer = 0;
				stateTimer = stateLengths[currentState - 24] * 125;
			}
			int t_chance;
			if(currentState == 26)
			{
				t_chance = Rocky.getRandom(1, 100);
				if(t_chance < 99)
					Rocky.getRandom(0, 2);
			}
			if(currentState == 27)
			{
				t_chance = Rocky.getRandom(1, 100);
				if(t_chance < 99)
					Rocky.getRandom(0, 2);
			}
			if(currentState == 30 || currentState == 31)
			{
				t_chance = Rocky.getRandom(1, 100);
				if(t_chance < 99)
				{
					Rocky.getRandom(0, 2);
					return;
				}
			}
		} else
		{
			if(opponentStunFlag && state == 24)
				state = 29;
			else
			if(balance == -44 && state == 24)
				state = 36;
			nextState = state;
			moveFrame = 0;
			if(nextState < 21)
			{
				int stateGroup = nextState / 3;
				int subState = nextState % 3;
				moveTimer = moveTimings[opponentId][stateGroup][subState] * 125;
			} else
			if(nextState == 22)
			{
				moveTimer = moveTimings[opponentId][7][1] * 125;
			} else
			if(nextState == 23)
			{
				moveTimer = moveTimings[opponentId][7][1] * 125;
			} else
			if(nextState == 29)
			{
				if(!opponentStunFlag)
				{
					opponentStunFlag = true;
					stunTimer = 6000;
					moveTimer = 6000;
					if(trainingMode)
						showCallout(558);
				} else
				{
					moveTimer = stunTimer;
				}
			} else
			if(nextState == 24)
				moveTimer = Rocky.getRandom(minOppRange, maxOppRangeFlag) * 125;
			else
			if(nextState == 36)
				moveTimer = Rocky.getRandom(30, 60) * 125;
			else
			if(nextState == 35)
			{
				countTimer = 0;
				if(trainingMode || Rocky.worldIndex == 13 && !challengeMode)
					moveTimer = 2000;
				else
					moveTimer = Rocky.getRandom(opponentKnockdowns != 1 ? 4 : 2, opponentKnockdowns != 1 ? 6 : 3) * 125 * 8;
				beginTimedMove(false);
			} else
			if(nextState == 30 || nextState == 31)
			{
				hitTimer = 0;
				opponentOffsetX = 0;
				opponentOffsetY = 0;
				moveTimer = moveDurations[opponentId][nextState - 24] * 125;
			} else
			if(nextState == 32)
			{
				// The AI getting up restores 25 to 40 percent of its pool, plus 5 percent of the
				// key-driven fighter's maxHealth.
				opponentHealth += Rocky.getRandom((opponentMaxHealth * 25) / 100, (opponentMaxHealth * 40) / 100);
				if(opponentHealth > opponentMaxHealth)
					opponentHealth = opponentMaxHealth;
				playerHealth += (maxHealth * 5) / 100;
				if(playerHealth > maxHealth)
					playerHealth = maxHealth;
				opponentOffsetX = 50;
				opponentOffsetY = 50;
				moveTimer = moveDurations[opponentId][nextState - 24] * 125;
				hitTimer = moveTimer;
			} else
			{
				moveTimer = moveDurations[opponentId][nextState - 24] * 125;
			}
			int t_chance;
			if(nextState == 26)
			{
				t_chance = Rocky.getRandom(1, 100);
				if(t_chance < 99)
					Rocky.getRandom(0, 2);
			}
			if(nextState == 27)
			{
				t_chance = Rocky.getRandom(1, 100);
				if(t_chance < 99)
					Rocky.getRandom(0, 2);
			}
			if(nextState == 30 || nextState == 31)
			{
				t_chance = Rocky.getRandom(1, 100);
				if(t_chance < 99)
				{
					Rocky.getRandom(0, 2);
					return;
				}
			}
		}
	}

	/**
	 * Picks the AI's defensive reaction each tick. During the intro, and while the key-driven
	 * fighter is knocked down, counting or getting up, the AI is forced to idle and replanned,
	 * except in 33 or 34. Only an idle AI reacts. Against states 0, 1, 6, 7, 9 or 10 it defends with
	 * chance stat 12, dodging with chance stat 14 (never against 0 or 1) or else blocking with 22.
	 * Against 3 or 4 it dodges or blocks with 23.
	 */
	private void updateAi() {
		if(introTimer < 4000 || currentState == 30 || currentState == 31 || currentState == 35 || currentState == 32)
		{
			if(nextState == 33 || nextState == 34)
				return;
			queueIdle();
		}
		int action = -1;
		switch(nextState)
		{
		default:
			return;

		case 8: // '\b'
			action = 5;
			break;

		case 0: // '\0'
		case 1: // '\001'
			action = 0;
			break;

		case 6: // '\006'
		case 7: // '\007'
			action = 2;
			break;

		case 3: // '\003'
		case 4: // '\004'
			action = 1;
			break;

		case 2: // '\002'
			action = 3;
			break;

		case 5: // '\005'
			action = 4;
			break;

		case 24: // '\030'
			action = -2;
			break;

		case 29: // '\035'
			action = -1;
			break;
		}
		if(action == -1)
			return;
		if(action == -2)
		{
			if(currentState == 6 || currentState == 0 || currentState == 7 || currentState == 1 || currentState == 9 || currentState == 10)
			{
				int t_chance = Rocky.getRandom(1, 100);
				if(t_chance <= opponentStats[opponentId][12])
				{
					int t_chance2 = Rocky.getRandom(1, 100);
					if(t_chance2 <= opponentStats[opponentId][14] && currentState != 0 && currentState != 1)
					{
						dodgeCounter = 0;
						setState(18, false);
					} else
					{
						setState(22, false);
					}
				}
				return;
			}
			if(currentState == 3 || currentState == 4)
			{
				int t_chance = Rocky.getRandom(1, 100);
				if(t_chance <= opponentStats[opponentId][12])
				{
					int t_chance2 = Rocky.getRandom(1, 100);
					if(t_chance2 <= opponentStats[opponentId][14])
					{
						dodgeCounter = 0;
						setState(18, false);
					} else
					{
						setState(23, false);
					}
				}
			}
			return;
		}
	}

	/**
	 * Fills moveQueue with the AI's next attacks. With the AI's meter full and the key-driven
	 * fighter's health at 0, it queues power move 2 alone, and the two scripted rounds use fixed
	 * sequences. Otherwise it queues between stat 19 and stat 20 attacks. Each is move 2 with
	 * chance stat 10 while the meter is full, else move 0 or move 1, weighted by stat 6 and
	 * stat 8.
	 */
	private void planMoves() {
		if(opponentMeter >= 100 && playerHealth <= 0)
		{
			pendingMoves = 1;
			moveQueue[0] = 2;
			moveQueueIndex = 0;
			return;
		}
		int attacks_count = Rocky.getRandom(opponentStats[opponentId][19], opponentStats[opponentId][20]);
		if(Rocky.worldIndex == 5 && !trainingMode && !challengeMode && roundNumber == 2)
		{
			pendingMoves = 9;
			moveQueue[0] = 1;
			moveQueue[1] = 1;
			moveQueue[2] = 1;
			moveQueue[3] = 0;
			moveQueue[4] = 0;
			moveQueue[5] = 0;
			moveQueue[6] = 3;
			moveQueue[7] = 2;
			moveQueue[8] = 2;
			moveQueueIndex = 0;
			return;
		}
		if(Rocky.worldIndex == 9 && !trainingMode && !challengeMode && roundNumber == 0)
		{
			pendingMoves = 18;
			moveQueue[0] = 1;
			moveQueue[1] = 0;
			moveQueue[2] = 0;
			moveQueue[3] = 0;
			moveQueue[4] = 3;
			moveQueue[5] = 0;
			moveQueue[6] = 3;
			moveQueue[7] = 1;
			moveQueue[8] = 1;
			moveQueue[9] = 1;
			moveQueue[10] = 0;
			moveQueue[11] = 0;
			moveQueue[12] = 0;
			moveQueue[13] = 3;
			moveQueue[14] = 2;
			moveQueue[15] = 2;
			moveQueue[16] = 2;
			moveQueue[17] = 2;
			moveQueueIndex = 0;
			return;
		}
		pendingMoves = attacks_count;
		for(int i = 0; i < attacks_count; i++)
		{
			int move_num = Rocky.getRandom(0, 99);
			if(move_num < opponentStats[opponentId][10] && opponentMeter >= 100)
				moveQueue[i] = 2;
			else
			{
				move_num = Rocky.getRandom(0, opponentStats[opponentId][6] + opponentStats[opponentId][8] - 1);
				if(move_num < opponentStats[opponentId][6])
					moveQueue[i] = 0;
				else
				if(move_num < opponentStats[opponentId][6] + opponentStats[opponentId][8])
					moveQueue[i] = 1;
			}
		}

		moveQueueIndex = 0;
	}

	/**
	 * Does nothing while the AI is stunned, so the stun runs its full length.
	 */
	private void queueIdle() {
		if(opponentStunFlag)
			return;
		setState(24, false);
		planMoves();
	}

	/**
	 * Plays the move at moveQueueIndex. Once the index reaches pendingMoves the queue counts as
	 * empty, and the next call replans through queueIdle. The queue {1, 0} plays states 3 then 0,
	 * then idle.
	 */
	private void playNextMove() {
		if(pendingMoves > 0)
		{
			byte action_queued = moveQueue[moveQueueIndex];
			if(!inputHeld)
				inputHeld = true;
			setState(action_queued * 3, false);
			moveQueueIndex++;
			if(moveQueueIndex >= pendingMoves)
				pendingMoves = 0;
		} else
		{
			queueIdle();
		}
	}

	/**
	 * Resolves an AI hit frame (nextState 1, 4, 7, 10, 13 or 16) against the key-driven fighter.
	 * No hit lands while that fighter is knocked down, counting or already reeling (26 to 28), and
	 * a dodge (18 to 20) avoids the hit, counting it.
	 */
	private boolean tryPlayerHitCheck() {
		if(currentState == 30 || currentState == 31 || currentState == 35 || currentState == 27 || currentState == 26 || currentState == 28)
			return false;
		if(nextState == 1 || nextState == 4 || nextState == 7 || nextState == 10 || nextState == 13 || nextState == 16)
		{
			if(currentState == 18 || currentState == 19 || currentState == 20)
			{
				if(trainingMode)
					speedPoints++;
				blockedHits++;
			} else
			{
				int damage = 0;
				switch(nextState)
				{
				case 1: // '\001'
				case 10: // '\n'
					damage = opponentLightPower;
					break;

				case 4: // '\004'
				case 13: // '\r'
					damage = opponentMidPower;
					break;

				case 7: // '\007'
				case 16: // '\020'
					damage = opponentHeavyPower;
					break;
				}
				// A raised guard or guarded reaction (21 to 23) halves damage, 15 to 7 for
				// example, and skips the balance push.
				if(currentState == 21 || currentState == 22 || currentState == 23)
					damage /= 2;
				else
				if(nextState == 7)
				{
					if(Rocky.musicOn)
						balance += 4;
				} else
				if(nextState != 1)
				{
					if(Rocky.musicOn)
						balance += 3;
				} else
				if(Rocky.musicOn)
					balance += 2;
				if(damage <= 0)
					return false;
				opponentDamageDone += damage;
				playerHealth -= damage;
				if(playerHealth < 0)
					playerHealth = 0;
				// Reaching 0 health first stuns the fighter and swings both meters by 20. Only a
				// heavy hit (state 7) on a fighter already at 0 knocks it down, into 30 or 31
				// depending on whether balance is below 40.
				if(playerHealth <= 0 && currentState != 29)
				{
					setState(29, true);
					playerMeter -= 20;
					opponentMeter += 20;
					if(playerMeter < 0)
						playerMeter = 0;
					if(opponentMeter > 100)
						opponentMeter = 100;
				} else
				if(playerHealth <= 0 && nextState == 7)
				{
					knockDown(true, balance < 40);
					playerMeter = 20;
					opponentMeter = 80;
				} else
				{
					if(currentState != 21 && currentState != 22 && currentState != 23)
					{
						// Outside the scripted rounds each landed hit moves 12 points from the
						// AI's meter side to its own.
						if((Rocky.worldIndex != 5 || roundNumber != 2) && (Rocky.worldIndex != 9 || roundNumber != 0) || trainingMode || challengeMode)
						{
							opponentMeter += 12;
							if(opponentMeter > 100)
								opponentMeter = 100;
							playerMeter -= 12;
							if(playerMeter < 0)
								playerMeter = 0;
						}
						// The reaction matches the hit's strength; from state 36 or above the
						// fighter uses 37 or 38 instead.
						if(nextState == 4 || nextState == 13)
						{
							if(trainingMode)
								staminaPoints += 2;
							if(currentState >= 36)
								setState(38, true);
							else
								setState(27, true);
						} else
						if(nextState == 7 || nextState == 16)
						{
							if(trainingMode)
								staminaPoints += 2;
							if(currentState >= 36)
								setState(37, true);
							else
								setState(28, true);
						} else
						{
							if(trainingMode)
								staminaPoints++;
							if(currentState >= 36)
								setState(37, true);
							else
								setState(26, true);
						}
					}
					chooseAnimation(currentState, -1);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * dir 1 forces the alternate animation and dir 0 the main one. Any other dir picks at random
	 * for action types up to 9. The index always comes from currentState, with the alternate 9
	 * entries later.
	 */
	private void chooseAnimation(int action_type, int dir) {
		// picks between the two animation variants of a move
		int offset = dir == 1 ? 1 : action_type <= 9 && dir != 0 ? Rocky.getRandom(0, 1) : 0;
		if(offset == 0)
			currentFrame = animationForMove[currentState];
		else
			currentFrame = animationForMove[currentState + 9];
	}

	/**
	 * Resolves a key-driven hit frame (currentState 1, 4, 7 or 10) against the AI, mirroring
	 * tryPlayerHitCheck. The AI's dodge phase 19 avoids the hit and resets comboCount. A guarding
	 * AI (22, 23) halves the damage and adds 125 ms to the cooldown. Damage is raised to at least
	 * 3 before halving, so a guarded hit still does 1.
	 */
	private boolean tryOpponentHit() {
		if(nextState == 30 || nextState == 31 || nextState == 35 || nextState == 27 || nextState == 28 || nextState == 26)
			return false;
		if(currentState == 1 || currentState == 4 || currentState == 7 || currentState == 10)
		{
			if(nextState == 19)
			{
				comboCount = 0;
				return false;
			}
			int damage = 0;
			switch(currentState)
			{
			case 1: // '\001'
			case 10: // '\n'
				damage = lightPower;
				break;

			case 4: // '\004'
				damage = midPower;
				break;

			case 7: // '\007'
				damage = heavyPower;
				break;
			}
			if(damage < 3)
				damage = 3;
			if(nextState == 22 || nextState == 23)
			{
				damage /= 2;
				cooldownTimer += 125;
			} else
			if(currentState == 7)
			{
				if(Rocky.musicOn)
					balance -= 4;
			} else
			if(currentState != 1)
			{
				if(Rocky.musicOn)
					balance -= 3;
			} else
			if(Rocky.musicOn)
				balance -= 2;
			if(damage <= 0)
			{
				comboCount = 0;
				return false;
			}
			// In training, light hits count toward speedPoints and the others toward powerPoints,
			// with state 10 counting toward both.
			if(trainingMode)
			{
				if(currentState == 1)
				{
					speedPoints++;
				} else
				{
					if(currentState == 10)
						speedPoints++;
					powerPoints++;
				}
			}
			playerDamageDone += damage;
			hitsLanded++;
			// Story bouts on worldIndex 9 drain nothing from the AI, though the damage still
			// counts for scoring.
			if(Rocky.worldIndex == 9 && !trainingMode && !challengeMode)
				damage = 0;
			opponentHealth -= damage;
			if(opponentHealth < 0)
				opponentHealth = 0;
			if(opponentHealth <= 0 && nextState != 29)
			{
				setState(29, false);
				playerMeter += 20;
				opponentMeter -= 20;
				if(opponentMeter < 0)
					opponentMeter = 0;
				if(playerMeter > 100)
					playerMeter = 100;
			} else
			if(opponentHealth <= 0 && currentState == 7)
			{
				knockDown(false, balance > -40);
				if((Rocky.worldIndex != 5 || roundNumber != 2) && (Rocky.worldIndex != 9 || roundNumber != 0) || trainingMode || challengeMode)
				{
					opponentMeter = 20;
					playerMeter = 80;
				}
			} else
			{
				if(nextState != 22 && nextState != 23)
				{
					if((Rocky.worldIndex != 5 || roundNumber != 2) && (Rocky.worldIndex != 9 || roundNumber != 0) || trainingMode || challengeMode)
					{
						playerMeter += 12;
						if(playerMeter > 100)
							playerMeter = 100;
						opponentMeter -= 12;
						if(opponentMeter < 0)
							opponentMeter = 0;
					}
					if(currentState == 4 || currentState == 13)
					{
						comboCount = 0;
						if(nextState >= 36)
							setState(38, false);
						else
							setState(27, false);
					} else
					if(currentState == 7 || currentState == 16)
					{
						comboCount = 0;
						if(nextState >= 36)
							setState(37, false);
						else
							setState(28, false);
					} else
					{
						// Only unguarded light hits grow comboCount; any other landed hit resets
						// it.
						comboCount++;
						if(nextState >= 36)
							setState(37, false);
						else
							setState(26, false);
					}
				} else
				{
					comboCount = 0;
				}
				animIndexCurrent = animationForMove[nextState];
			}
			return true;
		}
		return false;
	}

	/**
	 * Decides at the start of a floor count whether the downed fighter stays down. The key-driven
	 * fighter stays down only in the scripted rounds. The AI never does in training, world 13, or
	 * story worlds 1, 5 and 9. Otherwise the chance is ((playerDamageDone - opponentDamageDone) -
	 * 100) / 3, at least 0, plus 5 per round and capped at 75. For example, 220 against 40 in
	 * round 2 gives 26 + 10 = 36.
	 */
	private boolean rollHit(boolean forPlayer) {
		int t_chance = Rocky.getRandom(1, 100);
		if(trainingMode || Rocky.worldIndex == 13 && !challengeMode)
			return false;
		if(forPlayer)
		{
			if((Rocky.worldIndex == 5 && roundNumber == 2 || Rocky.worldIndex == 9 && roundNumber == 0) && !trainingMode && !challengeMode)
				return true;
			return false;
		}
		if((Rocky.worldIndex == 1 || Rocky.worldIndex == 5 || Rocky.worldIndex == 9) && !challengeMode && !trainingMode)
			return false;
		int chance = ((playerDamageDone - opponentDamageDone) - 100) / 3;
		if(chance < 0)
			chance = 0;
		chance += roundNumber * 5;
		if(chance > 75)
			chance = 75;
		if(t_chance < chance)
			return true;
		return false;
	}

	/**
	 * Knocks a fighter down and counts it: isPlayer true means the key-driven fighter, false the
	 * AI. usePrimaryState picks 30; otherwise 31, with a 2-step balance shift. Setting halted
	 * blocks attacks until the fighter gets up.
	 */
	private void knockDown(boolean isPlayer, boolean usePrimaryState) {
		if(isPlayer)
		{
			knockdowns++;
			if(usePrimaryState)
			{
				setState(30, true);
			} else
			{
				balance -= 2;
				setState(31, true);
			}
		} else
		{
			opponentKnockdowns++;
			if(usePrimaryState)
			{
				setState(30, false);
			} else
			{
				balance += 2;
				setState(31, false);
			}
		}
		halted = true;
	}

	/**
	 * Runs when a fighter enters the floor count. If rollHit says it stays down, its timer becomes
	 * 10000 ms and finishKo records the result.
	 */
	private void beginTimedMove(boolean isCurrent) {
		if(isCurrent)
		{
			if(!rollHit(isCurrent))
				return;
			stateTimer = 10000;
		} else
		{
			if(!rollHit(isCurrent))
				return;
			moveTimer = 10000;
		}
		finishKo(isCurrent);
	}

	/**
	 * The decision after the last round. If the key-driven fighter dealt more damage, the result
	 * is koFinish 2 and outcome 2, with it entering 33. Otherwise it is koFinish 3 and outcome 3
	 * with the AI entering 33, except on worldIndex 1, which always goes this way but saves and
	 * records outcome 2.
	 */
	private void finishRound() {
		koSequence = true;
		koTimer = 0;
		halted = true;
		roundOver = true;
		if(playerDamageDone > opponentDamageDone && Rocky.worldIndex != 1)
		{
			koFinish = 2;
			Rocky.outcome = 2;
			setState(33, true);
		} else
		{
			koFinish = 3;
			if(Rocky.worldIndex == 1)
			{
				Rocky.SaveGame();
				Rocky.SaveUserPrefs();
				Rocky.outcome = 2;
			} else
			{
				Rocky.outcome = 3;
			}
			setState(33, false);
		}
	}

	/**
	 * Marks a knockout finish (koFinish 0) and stores the outcome. It is 3 when the key-driven
	 * fighter stays down, or 2 with a save on worldIndex 9 or worldIndex 5 round 2, and 0 when the
	 * AI stays down.
	 */
	private void finishKo(boolean isCurrent) {
		finishFlag = true;
		koFinish = 0;
		halted = true;
		byte difficulty = 0;
		if(isCurrent)
		{
			if(Rocky.worldIndex == 5 && roundNumber == 2 || Rocky.worldIndex == 9)
			{
				Rocky.SaveGame();
				Rocky.SaveUserPrefs();
				difficulty = 2;
			} else
			{
				difficulty = 3;
			}
		} else
			difficulty = 0;
		Rocky.outcome = difficulty;
	}

	private void clearParticles() {
		particleCount = 0;
	}

	/**
	 * Respawns a particle at a random spot near the top of the screen with its timer at 0.
	 */
	private void resetParticle(int index) {
		particleX[index] = Rocky.getRandom(0, 130);
		particleY[index] = Rocky.getRandom(5, 40);
		particleTimers[index] = 0;
	}

	/**
	 * Chooses 1, 2 or 4 particles from kind and roundNumber and respawns them; kind 0 in round 3
	 * gives variant 1, two particles. Timers start at 0, -1, -2 and -3, which staggers them.
	 */
	private void pickParticleSet(int kind) {
		int variant = 0;
		if(kind == -1)
			variant = roundNumber <= 1 || roundNumber >= 5 ? 1 : 0;
		else
		if(kind == 0)
			variant = roundNumber <= 1 || roundNumber >= 5 ? 2 : 1;
		else
		if(kind == 1)
			variant = roundNumber <= 1 || roundNumber >= 5 ? 2 : 1;
		else
		if(kind == 2 || kind == 3)
			variant = 1;
		if(variant == 0)
			particleCount = 1;
		if(variant == 1)
			particleCount = 2;
		if(variant == 2)
			particleCount = 4;
		for(int k = 0; k < particleCount; k++)
		{
			resetParticle(k);
			particleTimers[k] -= k;
		}

	}

	/**
	 * The per-tick driver. Training rewards settle even while paused, and during loading each tick
	 * runs one loadImages step. After loading, elapsed is capped at 125 ms and the fight advances
	 * at most once per painted frame. The update order is the key-driven fighter's timers, then
	 * the AI's timers, the AI reaction, hits on the key-driven fighter, then hits on the AI.
	 */
	public final void scroll(int elapsed, int unusedDirection) {
		try {
			if(inputLocked)
				return;
			if(trainingMode)
			{
				// Six speed points raise speed, three power points raise power, and four stamina
				// points raise stamina, each up to a cap read from Rocky; extra points carry
				// over.
				if(speedPoints >= 6)
				{
					speedPoints -= 6;
					if(speed < Rocky.speedCap)
					{
						speed++;
						showCallout(562);
					}
				}
				if(powerPoints >= 3)
				{
					powerPoints -= 3;
					if(power < Rocky.powerCap)
					{
						power++;
						showCallout(560);
					}
				}
				if(staminaPoints >= 4)
				{
					staminaPoints -= 4;
					if(stamina < Rocky.staminaCap)
					{
						stamina++;
						showCallout(561);
					}
				}
			}
			if(paused)
				return;
			if(Rocky.loadStep != -1)
			{
				loadImages();
				// loadImages may set loadStep to -1 itself, and incrementing that to 0 would
				// restart loading.
				if(Rocky.loadStep != -1)
					Rocky.loadStep++;
				return;
			}
			if(elapsed > 125)
				elapsed = 125;
			if(renderedFlag)
				return;
			if(cooldownTimer > 0)
			{
				cooldownTimer -= elapsed;
				if(cooldownTimer < 0)
					cooldownTimer = 0;
			}
			// An empty clock starts the next round, or the decision after round 5.
			if(clockMillis <= 0)
				advanceRound();
			blinkPhase = (blinkPhase + 1) % 3;
			if(challengeMode)
				Rocky.challengeTime += elapsed;
			coachTick++;
			if(koSequence)
			{
				// 3000 ms after a finish endRound runs; until then updates and drawing continue.
				koTimer += elapsed;
				if(koTimer >= 3000)
				{
					endRound(true);
					return;
				}
			}
			// In training, challenge and world 13 the intro timer runs at double speed, so it
			// lasts 2000 ms. From 1000 ms on, each tick clears stuns and pulls balance 2 steps
			// toward 0. At 4000 ms halted is cleared and fighting starts.
			if(introTimer < 4000)
			{
				introTimer += elapsed;
				if(trainingMode || challengeMode || Rocky.worldIndex == 13)
					introTimer += elapsed;
				if(introTimer >= 1000)
				{
					calloutActive = true;
					roundEndFlag = true;
					stunFlag = false;
					opponentStunFlag = false;
					if(balance < 0)
						balance += 2;
					else
					if(balance > 0)
						balance -= 2;
					if(balance == -1 || balance == 1)
						balance = 0;
				}
				
				if(introTimer >= 4000)
				{
					halted = false;
					introTimer = 4000;
					calloutActive = false;
					if(Rocky.musicOn)
						coachIndex = 1;
					roundEndFlag = false;
					if(!challengeMode && !trainingMode && roundNumber == 0)
						showCallout(590 + Rocky.worldIndex / 2);
				}
			}
			// After a break-out from state 36, balance eases 2 per tick back inside ±30 before the
			// flag clears.
			if(koPunchFlag)
			{
				breakoutChance = 0;
				showCallout(-1);
				if(balance > 30)
					balance -= 2;
				else
				if(balance < -30)
					balance += 2;
				else
					koPunchFlag = false;
			}
			// The clock runs only between knockdowns in story mode, at three times elapsed.
			if(!halted && !trainingMode && !challengeMode && Rocky.worldIndex != 13)
				clockMillis -= elapsed * 3;
			// A stored guard key is re-sent on each tick as event 515.
			if(pendingKey != 0)
				handleEvent(515, pendingKey, 0);
			if(currentState == 35 || nextState == 35)
				countTimer += elapsed;
			// A key-driven fighter counting for 10000 ms without a result is declared down, and
			// the AI goes to 33.
			if(currentState == 35 && countTimer >= 10000 && !finishFlag)
			{
				finishKo(true);
				setState(33, false);
				koTimer = 0;
				koSequence = true;
				stateTimer = 10000;
				return;
			}
			// In challenge mode, a single AI knockdown wins once the AI has counted for 750 ms,
			// adding to Rocky.knockouts.
			if(challengeMode && opponentKnockdowns == 1)
			{
				if(countTimer > 750 && nextState == 35)
				{
					Rocky.outcome = 0;
					Rocky.knockouts++;
					endRound(true);
					return;
				}
			} else
			if((trainingMode || Rocky.worldIndex == 13 && !challengeMode) && (knockdowns == 3 || opponentKnockdowns == 3) && countTimer > 750 && (currentState == 35 || nextState == 35))
			{
				// Training ends on three knockdowns of either fighter with outcome 2; world 13
				// gives 3 when the key-driven fighter is the one counting.
				byte difficultyReward = !trainingMode && currentState == 35 ? (byte)3 : (byte)2;
				Rocky.outcome = difficultyReward;
				endRound(true);
				return;
			}
			try
			{
				updateAnim(elapsed);
			}
			catch(Exception exception) { }
			try
			{
				updateMoveFrame(elapsed);
			}
			catch(Exception exception) { }
			advanceTimers(elapsed);
			updateDefense(elapsed);
			updateAi();
			tryPlayerHitCheck();
			tryOpponentHit();
			renderedFlag = true;
			((Canvas)(Rocky.myCanvas)).repaint();
		}
		catch(Exception ex) {
		}
	}

	/**
	 * Advances the key-driven fighter's animation by dt and sets its draw offsets. The state's
	 * length is split evenly over the animation's frames: state 3 lasts 375 ms, so a 3-frame
	 * animation steps every 125 ms. Leftover time carries in animRemainder, the last frame is
	 * held, and states 35 and above step every 500 ms.
	 */
	private void updateAnim(int dt) {
		// If the state changed without its animation being chosen, choose it now and restart at
		// frame 0.
		if((currentState >= 9 && currentFrame != animationForMove[currentState]) || (currentState < 9 && (currentFrame != animationForMove[currentState] && currentFrame != animationForMove[currentState + 9])))
		{
			chooseAnimation(currentState, -1);
			animFrameIndex = 0;
			animRemainder = 0;
		}
		int stateGroup = currentState / 3;
		int subState = currentState % 3;
		int frameDelay;
		if(stateGroup < 8)
			frameDelay = (phaseLengths[stateGroup][subState] * 125) / animationData[currentFrame][0];
		else
		if(currentState >= 35)
			frameDelay = 500;
		else
			frameDelay = (stateLengths[currentState - 24] * 125) / animationData[currentFrame][0];
		int time = animRemainder + dt;
		int stepCount = time / frameDelay;
		animRemainder = time % frameDelay;
		for(int i = 0; i < stepCount; i++)
		{
			int nextFrame = animFrameIndex + 1;
			if(nextFrame >= animationData[currentFrame][0])
			{
				nextFrame = animFrameIndex;
				stepCount = 0;
				animRemainder = 0;
			}
			animFrameIndex = nextFrame;
		}

		if(currentFrame == 0)
		{
			// idle bobbing
			hitTimer += time;
			// The bob steps through three offsets every 250 ms and restarts when hitTimer reaches
			// 750.
			if(hitTimer >= 1000)
			{
				hitTimer = 0;
				playerOffsetX = 1;
				playerOffsetY = 0;
			}
			if(hitTimer >= 750)
			{
				hitTimer = 0;
				playerOffsetX = -1;
				playerOffsetY = -1;
			} else
			if(hitTimer >= 500)
			{
				playerOffsetX = 0;
				playerOffsetY = -2;
			} else
			if(hitTimer >= 250)
			{
				playerOffsetX = 0;
				playerOffsetY = -1;
			} else
			{
				playerOffsetX = 1;
				playerOffsetY = 0;
			}
		} else
		{
			try
			{
				hitTimer += time;
				int duration = 0;
				if(stateGroup < 8)
					duration = phaseLengths[stateGroup][subState] * 125;
				else
					duration = stateLengths[currentState - 24] * 125;
				int percent = (time * 100) / duration;
				if(percent >= 100)
					hitTimer = 0;
				if(currentState != 19 && currentState != 18 && currentState != 20)
				{
					// x offsets are negated because this fighter faces the other way. In dodge
					// states the x offsets are not applied here; updateMoveFrame adds them to the
					// AI instead.
					playerOffsetX = -hitFrameData[currentState][0][animFrameIndex];
				} else
				if(currentState == 19)
				{
					// Balance rises 2 once per dodge, since tauntCount is reset in tryAttack and
					// only counts ticks here.
					if(tauntCount == 0)
						balance += 2;
					if(nextState >= 36)
						setState(24, false);
					tauntCount++;
				}
				// While the AI is in 36 or above, this fighter's state 4 is shifted a further 12
				// px left.
				if(nextState >= 36 && currentState == 4)
					playerOffsetX -= 12;
				playerOffsetY = hitFrameData[currentState][1][animFrameIndex];
			}
			catch(Exception ex) {
				return;
			}
		}
	}

	/**
	 * The AI's counterpart of updateAnim, timed by moveTimings and moveDurations for opponentId.
	 * It also adds the key-driven fighter's dodge x offsets to the AI's x.
	 */
	private void updateMoveFrame(int dt) {
		if(animIndexCurrent != animationForMove[nextState])
		{
			animIndexCurrent = animationForMove[nextState];
			moveFrame = 0;
		}
		int stateGroup = nextState / 3;
		int subState = nextState % 3;
		int frameDelay;
		if(stateGroup < 8)
			frameDelay = (moveTimings[opponentId][stateGroup][subState] * 125) / animationData[animIndexCurrent][0];
		else
		if(nextState >= 35)
			frameDelay = 500;
		else
			frameDelay = (moveDurations[opponentId][nextState - 24] * 125) / animationData[animIndexCurrent][0];
		int time = moveRemainder + dt;
		int stepCount = time / frameDelay;
		moveRemainder = time % frameDelay;
		for(int i = 0; i < stepCount; i++)
		{
			int nextFrame = moveFrame + 1;
			if(nextFrame >= animationData[animIndexCurrent][0])
			{
				// a stunned opponent loops its animation, others hold the last frame
				nextFrame = 0;
				if(!opponentStunFlag || nextState != 29)
					nextFrame = moveFrame;
				stepCount = 0;
				moveRemainder = 0;
			}
			moveFrame = nextFrame;
		}

		// Reads hitTimer, which updateAnim advances, so both fighters bob on the same clock.
		if(animIndexCurrent == 0)
		{
			if(hitTimer >= 750)
			{
				hitTimer = 0;
				opponentOffsetX = 1;
				opponentOffsetY = -1;
			} else
			if(hitTimer >= 500)
			{
				opponentOffsetX = 0;
				opponentOffsetY = -2;
			} else
			if(hitTimer >= 250)
			{
				opponentOffsetX = 0;
				opponentOffsetY = -1;
			} else
			{
				opponentOffsetX = -1;
				opponentOffsetY = 0;
			}
		} else
		{
			// The AI's dodge phase 19 lowers balance 2 once; updateAi resets dodgeCounter when it
			// chooses the dodge.
			if(nextState == 19)
			{
				if(dodgeCounter == 0)
					balance -= 2;
				if(currentState >= 36)
					setState(24, true);
				dodgeCounter++;
			}
			opponentOffsetX = hitFrameData[nextState][0][moveFrame];
			opponentOffsetY = hitFrameData[nextState][1][moveFrame];
		}
		if(currentState == 19 || currentState == 18 || currentState == 20)
			opponentOffsetX += hitFrameData[currentState][0][animFrameIndex];
		// While the key-driven fighter is in 36 or above, the AI's state 4 shifts 12 px right.
		if(currentState >= 36 && nextState == 4)
			opponentOffsetX += 12;
	}

	/**
	 * Maps input events to the key-driven fighter. Events 513 and 515 carry keys: 1/50 throw the
	 * light move (move 9 after three light hits), 6/56 throw move 3 and 5/54 dodge. Key 8/53
	 * throws the power move only when playerMeter is full, 2/52 raise the guard, and event 514
	 * lowers it. Events 273, 517 and 274 pause and leave for a front-end screen.
	 */
	public final int handleEvent(int event, int keyCode, int modifiers) {
		// Event 0x201, which is 513, with key 21 is consumed without action.
		if(keyCode == 21 && event == 0x201)
			return 1;
		
		switch(event)
		{
		default:
			return super.handleEvent(event, keyCode, modifiers);

		case 263:
			return 1;

		// Pauses, drops a raised guard, and opens screen 25 during loading or screen 19 otherwise;
		// the scene stays alive.
		case 274:
			paused = true;
			pendingKey = 0;
			if(currentState == 21)
				setState(24, true);
			if(Rocky.loadStep != -1)
			{
				Rocky.myCanvas.hideProgress();
				Rocky.currentScreen = new FrontEndScreen(25);
				break;
			}
			Rocky.currentScreen = new FrontEndScreen(19);
			break;

		case 273:
		case 517:
			paused = true;
			pendingKey = 0;
			if(currentState == 21)
				setState(24, true);
			// During loading, and in challenge mode only before the first win, the bout is torn
			// down entirely instead of paused.
			if(Rocky.loadStep != -1 && (!challengeMode || Rocky.knockouts == 0))
			{
				boolean savedTraining = !challengeMode;
				Rocky.loadStep = -1;
				Rocky.myCanvas.completeProgress();
				releaseAllImages();
				close();
				Rocky.scene = null;
				System.gc();
				Rocky.currentScreen = savedTraining ? new FrontEndScreen(6) : new FrontEndScreen(10);
			} else
			{
				if(Rocky.loadStep != -1)
				{
					Rocky.myCanvas.hideProgress();
					Rocky.currentScreen = new FrontEndScreen(25);
				} else
				{
					Rocky.currentScreen = new FrontEndScreen(19);
				}
			}
			return 1;

		case 513:
		case 515:
			switch(keyCode)
			{
			default:
				break;

			case 1: // '\001'
			case 50: // '2'
				// In the scripted rounds the light key is locked once the script has begun
				// playing, at moveQueueIndex above 0.
				if((Rocky.worldIndex == 5 && roundNumber == 2 || Rocky.worldIndex == 9 && roundNumber == 0) && !trainingMode && !challengeMode && moveQueueIndex > 0)
					return 1;
				if(cooldownTimer > 0)
					return 1;
				// In state 36 presses only count (event 513) toward the break-out chance; on the
				// floor each press takes 100 ms off the count.
				if(currentState >= 36)
				{
					if(event == 513)
						breakoutChance++;
					return 1;
				}
				if(currentState == 35 && !finishFlag)
				{
					stateTimer -= 100;
					return 1;
				}
				if(comboCount >= 3)
					tryAttack(9, true);
				else
					tryAttack(0, true);
				break;

			case 6: // '\006'
			case 56: // '8'
				if((Rocky.worldIndex == 5 && roundNumber == 2 || Rocky.worldIndex == 9 && roundNumber == 0) && !trainingMode && !challengeMode && moveQueueIndex > 0)
					return 1;
				if(currentState >= 36)
				{
					if(event == 513)
						breakoutChance++;
					return 1;
				}
				if(currentState == 35 && !finishFlag)
				{
					stateTimer -= 100;
					return 1;
				}
				if(cooldownTimer > 0)
					return 1;
				tryAttack(3, true);
				break;

			case 5: // '\005'
			case 54: // '6'
				if((Rocky.worldIndex == 5 && roundNumber == 2 || Rocky.worldIndex == 9 && roundNumber == 0) && !trainingMode && !challengeMode)
					return 1;
				if(currentState >= 36)
				{
					if(event == 513)
						breakoutChance++;
					return 1;
				}
				if(currentState == 35 && !finishFlag)
				{
					stateTimer -= 100;
					return 1;
				}
				tryAttack(18, true);
				break;

			case 8: // '\b'
			case 53: // '5'
				if(cooldownTimer > 0)
					return 1;
				if(currentState >= 36)
				{
					if(event == 513)
						breakoutChance++;
					return 1;
				}
				if(currentState == 35 && !finishFlag)
				{
					stateTimer -= 100;
					return 1;
				}
				if(playerMeter >= 100)
					tryAttack(6, true);
				break;

			case 2: // '\002'
			case 52: // '4'
				// Event 513 stores the key so scroll repeats it as 515 on each tick. Each repeat
				// tries the guard, which tryAttack accepts only from idle or state 36.
				if(event == 513)
				{
					pendingKey = keyCode;
				}
				if((Rocky.worldIndex == 5 && roundNumber == 2 || Rocky.worldIndex == 9 && roundNumber == 0) && !trainingMode && !challengeMode)
					return 1;
				if(currentState >= 36)
				{
					if(event == 513)
						breakoutChance++;
					return 1;
				}
				if(currentState == 35 && !finishFlag)
				{
					stateTimer -= 100;
					return 1;
				}
				tryAttack(21, true);
				break;
			}
			break;

		case 514:
			pendingKey = 0;
			// Lowering the guard returns to idle only from state 21, so a guarded reaction already
			// in progress finishes first.
			if((keyCode == 2 || keyCode == 52) && currentState == 21)
				setState(24, true);
			return 1;
		}
		return super.handleEvent(event, keyCode, modifiers);
	}


}
