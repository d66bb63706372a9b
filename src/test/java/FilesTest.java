/*
 * Checks the data the build step writes as the running game reads it. It covers every string id
 * the code asks for, the page strings of the typing stage table, palette recolouring of images,
 * and text wrapping and line counts in the fonts. Private fields are reached by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The files the game reads: the string table, the palettes, and text laid out in the fonts. */
public class FilesTest extends GameHarness {

	@Test
	public void everyStringTheCodeReadsIsInTheTable() throws Exception {
		// Each pair is an inclusive id range; for example, {503, 507} checks five strings.
		int[][] ranges = { { 350, 351 }, { 355, 355 }, { 500, 501 }, { 503, 507 }, { 520, 521 }, { 540, 546 },
				{ 550, 554 }, { 556, 562 }, { 570, 574 }, { 580, 584 }, { 590, 596 }, { 599, 599 } };
		for (int[] range : ranges)
			for (int id = range[0]; id <= range[1]; id++)
				assertNotNull("string " + id, Rocky.resourceWidget.getString(id));
		// stageTable is private and static, so it is read with a null target. In each stage,
		// [0][0] holds the page count, and each of rows 1 to that count holds two string ids.
		Field table = TypingStage.class.getDeclaredField("stageTable");
		table.setAccessible(true);
		short[][][] stages = (short[][][]) table.get(null);
		assertEquals(24, stages.length);
		for (short[][] stage : stages)
			for (int page = 1; page <= stage[0][0]; page++) {
				assertNotNull(Rocky.resourceWidget.getString(stage[page][0]));
				assertNotNull(Rocky.resourceWidget.getString(stage[page][1]));
			}
		// Id 1 is not in the table, so an unknown id gives null.
		assertNull(Rocky.resourceWidget.getString(1));
	}

	/**
	 * Reads only the top-left pixel and drops the alpha byte; the generated images are one flat
	 * colour, so one pixel stands for the whole image.
	 */
	static int colour(Image image) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void palettesRecolourTheImagesTheyAreLoadedWith() {
		Image plain = Rocky.getImage("R_HEAD.png");
		// R_HEAD loaded with a_head.act must take on the colour that A_HEAD.png has without a
		// palette, and an unknown palette name gives null.
		Image opponent = Rocky.getImage("R_HEAD.png", "a_head.act");
		assertNotNull(opponent);
		assertNotEquals(colour(plain), colour(opponent));
		assertEquals(colour(Rocky.getImage("A_HEAD.png")), colour(opponent));
		assertNull(Rocky.getImage("R_HEAD.png", "missing.act"));
	}

	@Test
	public void textWrapsAfterTheLastSpaceThatFitsAndAtLineBreaks() {
		GlyphFont font = win.findFont(0xFFFFFF, false);
		int[] lines = new int[8];
		// The width is that of "AB C", so "AB CD" breaks after the space: lines holds start and
		// end pairs, 0 to 3 and 3 to 5.
		assertEquals(2, win.wrapText(font, "AB CD", lines, font.measureRange("AB C", 0, 4), 3, false));
		assertArrayEquals(new int[] { 0, 3, 3, 5 }, java.util.Arrays.copyOf(lines, 4));
		// Even with 100 px of room, the line break ends the first line at 2, and the next line
		// starts at 3, past the newline.
		assertEquals(2, win.wrapText(font, "AB\nCD", lines, 100, 3, false));
		assertArrayEquals(new int[] { 0, 2, 3, 5 }, java.util.Arrays.copyOf(lines, 4));
		// With a null lines array, the call still returns the line count.
		assertEquals(1, win.wrapText(font, "AB CD", null, 100, 3, false));
		// a fixed window in the large font holds its height over 20 px lines
		win large = new win(null, 0, 0, 0, 130, 60, 2048, 0xFFFFFF, 0xFF00FF, "A\nB\nC\nD");
		// 60 px at 20 px a line gives 60 / 20 = 3, so four lines of text count as 3.
		assertEquals(3, large.lineCount);
		large.dispose();
	}
}
