/*
 * Checks that the left soft key draws the map overview and that a second press hides it, reading
 * pixels from frames painted into an off-screen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class OverviewTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameRunner.start();
	}

	@Test
	public void leftSoftKeyShowsAndHidesTheOverview() throws Exception
	{
		canvas.keyPressed(GameConstants.KEY_LEFT_SOFT);
		boolean heroShown = false;
		// The hero's pixel need not show in every frame, so up to 20 paints 20 ms apart are tried;
		// the other three pixels must match in each one.
		for (int i = 0; i < 20 && !heroShown; i++)
		{
			Thread.sleep(20);
			Image screen = StartTest.paint(canvas);
			assertEquals(0x28285A, StartTest.pixel(screen, 108, 20));
			assertEquals(0x78DC78, StartTest.pixel(screen, 96, 48));
			assertEquals(0xFFFFFF, StartTest.pixel(screen, 120, 29));
			heroShown |= StartTest.pixel(screen, 120, 33) == 0xE63C28;
		}
		assertTrue(heroShown);
		canvas.keyPressed(GameConstants.KEY_LEFT_SOFT);
		// After the second press the overview's background colour is gone from that pixel.
		assertNotEquals(0x28285A, StartTest.pixel(StartTest.paint(canvas), 108, 20));
	}
}
