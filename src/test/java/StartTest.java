/*
 * Starts the game once and checks the first screen, pause, resume and exit, the byte layout
 * AnimationData reads, frame bounds, drawing cut by the top edge, and which level cells are
 * blocked. pixel and paint are helpers that TalkTest and OverviewTest also use to inspect painted
 * frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameRunner.start();
	}

	static int pixel(Image image, int x, int y)
	{
		// Reads one pixel through getRGB and drops the alpha byte, so results compare as 0xRRGGBB.
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Image paint(GameCanvas canvas)
	{
		// Paints into a 240 by 320 off-screen image, the size every pixel coordinate in the tests
		// assumes, instead of waiting for the screen.
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		return image;
	}

	@Test
	public void showsTheMapWithTheHeroAtTheCentreAndTheCharactersAnimating() throws Exception
	{
		assertSame(canvas, Main.display.getCurrent());
		TileMap map = canvas.tileMap;
		MapUnit hero = canvas.playerUnit;
		// Starting cells come from the units file: hero on 6,24, elder on 6,20, Lissa on 3,28, and
		// unitIds must hold each uid at its cell.
		assertEquals(6, hero.cellXShort);
		assertEquals(24, hero.cellYShort);
		assertEquals(hero.uid, map.unitIds[map.cellIndex(6, 24)]);
		// Role numbers follow EnglishText's names: 1 is Elder Tobin and 2 is Lissa.
		MapUnit elder = map.findUnitByType((byte)1);
		MapUnit girl = map.findUnitByType((byte)2);
		assertEquals(elder.uid, map.unitIds[map.cellIndex(6, 20)]);
		assertEquals(girl.uid, map.unitIds[map.cellIndex(3, 28)]);
		assertEquals(2, hero.hp);
		assertEquals(1, hero.speed);
		Image screen = paint(canvas);
		// With the view centred on the hero, pixel 120,150 falls on the hero sprite's red.
		assertEquals(0xE63C28, pixel(screen, 120, 150));
		assertEquals(0x3C963C, pixel(screen, 40, 300));
		// Frames advance only as the run loop repaints, so this waits up to 40 × 50 ms for the
		// elder's frame to change.
		int frame = elder.sprite.currentFrame;
		boolean changed = false;
		for (int i = 0; i < 40 && !changed; i++)
		{
			Thread.sleep(50);
			changed = elder.sprite.currentFrame != frame;
		}
		assertTrue(changed);
	}

	@Test
	public void pausesResumesAndExits() throws Exception
	{
		MIDletAccess phone = MIDletBridge.getMIDletAccess(Main.instance);
		// Mimics an incoming call: pause, another screen shown, then startApp, which must bring
		// the game canvas back within about a second.
		phone.pauseApp();
		Main.display.setCurrent(new Form("call"));
		phone.startApp();
		for (int i = 0; i < 20 && Main.display.getCurrent() != canvas; i++)
		{
			Thread.sleep(50);
		}
		assertSame(canvas, Main.display.getCurrent());
		Player music = canvas.soundPlayer.players[0];
		// The player is fetched before destroyApp, which must drop the resource cache, end the
		// MIDlet's context and close the player.
		phone.destroyApp(true);
		assertNull(canvas.resourceCache);
		assertNull(MIDletBridge.getMIDletContext(Main.instance));
		assertEquals(Player.CLOSED, music.getState());
	}

	@Test
	public void loadReadsEveryTableInOrder() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout in order: a short the asserts do not check, sheetId 7, a count of 1 and four
		// atlas bytes where 200 reads back as 200, then one 14-byte frame where -5 stays signed,
		// one 5-byte index entry, and two extra shorts, 11 and -3.
		out.writeShort(99);
		out.writeShort(7);
		out.writeShort(1);
		out.write(new byte[] { 1, 2, (byte)200, 4 });
		out.writeShort(1);
		out.write(new byte[] { 0, 1, 0, 3, -5, 6, 0, 0, 0, 0, 0, 0, 0, 0 });
		out.writeShort(1);
		out.write(new byte[] { 8, 1, 0, 9, 5 });
		out.writeShort(11);
		out.writeShort(-3);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		AnimationData data = new AnimationData();
		data.load(in);
		// The load must consume every byte and leave none over.
		assertEquals(0, in.available());
		assertEquals(7, data.sheetId);
		assertEquals(200, data.atlasRects[2]);
		assertEquals(-5, data.frameCommands[0][2]);
		assertEquals(0, data.getIndexValue(0, 0));
		assertEquals(-1, data.getIndexValue(0, 1));
		assertEquals(5, data.headerFlags[0]);
		assertEquals(11, data.extraValues[0]);
		assertEquals(-3, data.extraValues[1]);
	}

	@Test
	public void computeBoundsSpansEveryFrameOfEachAnimation() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeShort(2);
		out.write(new byte[] { 0, 0, 4, 4, 0, 0, 6, 4 });
		out.writeShort(3);
		byte[][] parts = { { 0, 0 }, { 0, 10 }, { 1, 20 } };
		for (int i = 0; i < 3; i++)
		{
			out.write(new byte[] { 0, 1, parts[i][0], 0, parts[i][1], 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		}
		out.writeShort(2);
		out.write(new byte[] { 6, 2, 0, 1, 1, 1, 0, 4, 1, 2, 1, 0 });
		// The player is built from the real hero file and a 1×1 image, then its frames are
		// replaced by the hand-written data before computeBounds runs.
		AnimationPlayer player = new AnimationPlayer("/res/hero.dat", Image.createImage(1, 1));
		player.frames.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		player.computeBounds();
		assertArrayEquals(new short[] { 0, 14, 7, 20, 6, 3 }, player.bounds);
	}

	@Test
	public void paintFrameDrawsAPartCutByTheTopEdge() throws Exception
	{
		AnimationData data = new AnimationData();
		data.load(new DataInputStream(GameCanvas.openResource(String.class, "/res/hero.dat")));
		data.sheetImage = Image.createImage("/res/hero.png");
		Image screen = Image.createImage(240, 320);
		// Drawn with its anchor at 20,10, the frame's red must show at y 2 and not at y 12, so the
		// part starting above the screen is drawn from its visible rows.
		data.paintFrame(screen.getGraphics(), 20, 10, false, false, 0);
		assertEquals(0xE63C28, pixel(screen, 20, 2));
		assertNotEquals(0xE63C28, pixel(screen, 20, 12));
	}

	@Test
	public void levelBlocksWaterAndTheRocksMasksButNotGrass()
	{
		TileMap map = canvas.tileMap;
		// One water cell and one rock cell must be blocked; grass at 7,18 and the hero's start at
		// 6,24 must not be.
		assertTrue(map.blocked[map.cellIndex(3, 12)]);
		assertTrue(map.blocked[map.cellIndex(8, 18)]);
		assertFalse(map.blocked[map.cellIndex(7, 18)]);
		assertFalse(map.blocked[map.cellIndex(6, 24)]);
	}
}
