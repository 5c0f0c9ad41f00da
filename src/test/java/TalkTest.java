/*
 * Walks the hero into the elder to open a dialogue, pages through it and walks on. It also tests
 * TextBox's paging keys and TextRenderer.wrapText on fixed text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TalkTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameRunner.start();
	}

	/**
	 * Scans rows top to bottom - 1 across the full 240-pixel width for one pixel of the given
	 * colour, telling whether the yellow name or the white text is shown.
	 */
	static boolean shows(Image screen, int colour, int top, int bottom)
	{
		int[] rgb = new int[240];
		for (int y = top; y < bottom; y++)
		{
			screen.getRGB(rgb, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++)
			{
				if ((rgb[x] & 0xFFFFFF) == colour)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void walkingIntoACharacterOpensTheirDialogue() throws Exception
	{
		MapUnit hero = canvas.playerUnit;
		// The path is 6,24 → 6,23 → 6,22 → 6,21; the last LEFT aims at the elder on 6,20, which
		// opens the dialogue and leaves the hero on 6,21.
		GameRunner.press(canvas, Canvas.UP);
		GameRunner.press(canvas, Canvas.LEFT);
		GameRunner.press(canvas, Canvas.UP);
		GameRunner.press(canvas, Canvas.LEFT);
		assertEquals(6, hero.cellXShort);
		assertEquals(21, hero.cellYShort);
		assertTrue(GameCanvas.isLocked());
		assertNull(canvas.tileMap.findMove(6, 21, (byte)1, false));
		assertEquals("Elder Tobin", GameCanvas.speaker);
		Image screen = StartTest.paint(canvas);
		// Name in yellow inside the 232 to 254 strip and text in white below 254, as paint lays
		// them out.
		assertTrue(shows(screen, 0xFFE060, 232, 254));
		assertTrue(shows(screen, 0xFFFFFF, 254, 320));
		// While the box is open, DOWN goes to it as navigation: the hero stays on row 21 and the
		// box turns to page 1.
		GameRunner.press(canvas, Canvas.DOWN);
		assertEquals(21, hero.cellYShort);
		assertEquals(1, GameCanvas.textBox.pageIndex);
		int pages = GameCanvas.textBox.pageCount;
		// From page 1, pages - 2 presses reach the last page and one more closes the box.
		for (int i = 1; i < pages; i++)
		{
			GameRunner.press(canvas, Canvas.FIRE);
		}
		assertFalse(GameCanvas.isLocked());
		assertFalse(shows(StartTest.paint(canvas), 0xFFE060, 232, 254));
		// Once the box is closed, DOWN walks again, to row 22.
		GameRunner.press(canvas, Canvas.DOWN);
		assertEquals(22, hero.cellYShort);
	}

	@Test
	public void textBoxPagesOnFireAndSoftKeysAndClosesAtTheEnd()
	{
		// Five lines make 3 pages here, and the empty string stays a line of its own.
		TextBox box = new TextBox(new String[] { "one", "", "two", "three", "four" }, 0, 0, 200, 12, 2, TextRenderer.smallFont);
		assertEquals("", box.lines[1]);
		assertEquals(3, box.pageCount);
		// UP on the first page stays there and does not close the box.
		assertFalse(box.handleKey(0, Canvas.UP, TextBox.EVENT_NAVIGATE));
		assertEquals(0, box.pageIndex);
		// LEFT sent as fire and the right soft key both leave the page unchanged.
		assertFalse(box.handleKey(0, Canvas.LEFT, TextBox.EVENT_FIRE));
		assertFalse(box.handleKey(GameConstants.KEY_RIGHT_SOFT, 0, TextBox.EVENT_FIRE));
		assertEquals(0, box.pageIndex);
		// FIRE and the left soft key each advance one page, reaching index 2.
		assertFalse(box.handleKey(0, Canvas.FIRE, TextBox.EVENT_FIRE));
		assertFalse(box.handleKey(GameConstants.KEY_LEFT_SOFT, 0, TextBox.EVENT_FIRE));
		assertEquals(2, box.pageIndex);
		// On the last page KEY_SOFT_EXTRA closes the box.
		assertTrue(box.handleKey(GameConstants.KEY_SOFT_EXTRA, 0, TextBox.EVENT_FIRE));
		// UP goes back one page, DOWN goes forward again, and DOWN on the last page closes the
		// box.
		assertFalse(box.handleKey(0, Canvas.UP, TextBox.EVENT_NAVIGATE));
		assertEquals(1, box.pageIndex);
		assertFalse(box.handleKey(0, Canvas.DOWN, TextBox.EVENT_NAVIGATE));
		assertTrue(box.handleKey(0, Canvas.DOWN, TextBox.EVENT_NAVIGATE));
	}

	@Test
	public void wrapTextBreaksAtSpacesSplitsLongWordsAndKeepsTheLastLine()
	{
		Font font = TextRenderer.smallFont;
		String text = "the lake has been rising since spring";
		int width = font.stringWidth("the lake has");
		String[] lines = TextRenderer.wrapText(text, width, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			// Each line without its trailing space must be narrower than the width, and every line
			// but the last keeps the space it broke at, so the pieces join back into the text.
			assertTrue(lines[i], font.stringWidth(lines[i].trim()) < width);
			assertTrue(lines[i], i == lines.length - 1 || lines[i].endsWith(" "));
			joined.append(lines[i]);
		}
		assertTrue(lines.length > 2);
		assertEquals(text, joined.toString());
		assertEquals("spring", lines[lines.length - 1].substring(lines[lines.length - 1].length() - 6));
		// A word wider than the width is cut into pieces: the limit is just under four m's, so 11
		// m's become 3 + 3 + 3 + 2.
		assertArrayEquals(new String[] { "mmm", "mmm", "mmm", "mm" }, TextRenderer.wrapText("mmmmmmmmmmm", font.stringWidth("mmmm"), font));
		// Text that fits stays on one line.
		assertArrayEquals(new String[] { "short" }, TextRenderer.wrapText("short", 200, font));
	}
}
