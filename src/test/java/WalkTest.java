/*
 * Walks the hero with the direction keys and checks its cell, unitIds and the scroll, and that
 * blocked cells and the map edge stop it. stepCell, findMove and isBlocked are then tested on
 * small grass maps built in code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameRunner.start();
	}

	/**
	 * Checks the unit's own cell and that unitIds holds its uid there; the two records must agree.
	 */
	static void assertHeroAt(int x, int y)
	{
		MapUnit hero = canvas.playerUnit;
		TileMap map = canvas.tileMap;
		assertEquals(x, hero.cellXShort);
		assertEquals(y, hero.cellYShort);
		assertEquals(hero.uid, map.unitIds[map.cellIndex(x, y)]);
	}

	/**
	 * Moves the hero with no checks: its uid is cleared from the old cell and written into the new
	 * one, as MapUnit.tick does at the end of a step.
	 */
	static void placeHero(int x, int y)
	{
		MapUnit hero = canvas.playerUnit;
		hero.setActive(false);
		hero.cellXShort = (short)x;
		hero.cellYShort = (short)y;
		hero.setActive(true);
	}

	@Test
	public void directionKeysWalkTheHeroAndTheViewFollows() throws Exception
	{
		TileMap map = canvas.tileMap;
		GameRunner.press(canvas, Canvas.UP);
		assertHeroAt(6, 23);
		assertEquals(TileMap.EMPTY, map.unitIds[map.cellIndex(6, 24)]);
		// The view keeps the hero's cell centre at 120,160; with 32-wide, 16-high tiles, cell 6,23
		// centres at 6*32 + 16 + 16 (odd-row shift) and 23*8 + 8.
		assertEquals(120 - (6 * 32 + 32), map.scrollX);
		assertEquals(160 - (23 * 8 + 8), map.scrollY);
		// Up, to the north-east, leaves the sprite unflipped; down, to the south-west, flips it.
		assertFalse(canvas.playerUnit.sprite.flipped[0]);
		// From 6,23 right to 7,24, down to 6,25, left to 6,24: on odd rows the east steps add one
		// to the column and the west steps keep it, on even rows east keeps it and west subtracts
		// one.
		GameRunner.press(canvas, Canvas.RIGHT);
		assertHeroAt(7, 24);
		GameRunner.press(canvas, Canvas.DOWN);
		assertHeroAt(6, 25);
		assertTrue(canvas.playerUnit.sprite.flipped[0]);
		GameRunner.press(canvas, Canvas.LEFT);
		assertHeroAt(6, 24);
	}

	@Test
	public void waterRocksAndTheEdgeStopTheHero() throws Exception
	{
		// Each case sets the hero beside water, rocks or the map's edge and presses toward it, so
		// the hero must stay put; the last line returns it to its start for the other tests.
		placeHero(7, 12);
		GameRunner.press(canvas, Canvas.LEFT);
		assertHeroAt(7, 12);
		placeHero(7, 17);
		GameRunner.press(canvas, Canvas.RIGHT);
		assertHeroAt(7, 17);
		placeHero(0, 2);
		GameRunner.press(canvas, Canvas.LEFT);
		assertHeroAt(0, 2);
		placeHero(6, 24);
	}

	/**
	 * Builds an all-grass map without level files; tileKind is private, so it is set through
	 * reflection.
	 */
	static TileMap grassMap(int cols, int rows) throws Exception
	{
		TileMap map = new TileMap(canvas);
		map.cols = (byte)cols;
		map.rows = (byte)rows;
		map.terrain = new byte[cols * rows];
		map.blocked = new boolean[cols * rows];
		map.unitIds = new byte[cols * rows];
		map.imageCount = 5;
		Field kinds = TileMap.class.getDeclaredField("tileKind");
		kinds.setAccessible(true);
		kinds.set(map, new byte[] { 0, 1, 2, 3, 4 });
		return map;
	}

	@Test
	public void stepCellStopsAtEachEdge() throws Exception
	{
		TileMap map = grassMap(4, 6);
		// On a 4×6 map: from column 0 on even row 2, directions 0 and 2 leave the map, while from
		// odd row 3 direction 0 reaches 0,2. From 3,3, directions 1 and 3 leave it and 2 reaches
		// 3,4. Row 0 has nothing in direction 3 and row 5 nothing in direction 1.
		assertNull(map.stepCell(0, 2, (byte)0));
		assertNull(map.stepCell(0, 2, (byte)2));
		assertArrayEquals(new byte[] { 0, 2 }, map.stepCell(0, 3, (byte)0));
		assertNull(map.stepCell(3, 3, (byte)1));
		assertNull(map.stepCell(3, 3, (byte)3));
		assertArrayEquals(new byte[] { 3, 4 }, map.stepCell(3, 3, (byte)2));
		assertNull(map.stepCell(1, 0, (byte)3));
		assertNull(map.stepCell(1, 5, (byte)1));
	}

	@Test
	public void eachTerrainKindRefusesTwoDirectionsAndJumpsPastThem() throws Exception
	{
		TileMap map = grassMap(6, 14);
		// targets holds the neighbour of 2,6 in each direction; refused says which two directions
		// each terrain kind 1 to 4 turns back.
		byte[][] targets = { { 1, 5 }, { 2, 7 }, { 1, 7 }, { 2, 5 } };
		boolean[][] refused = { { true, true, false, false }, { false, false, true, true }, { false, true, true, false }, { true, false, false, true } };
		for (int kind = 1; kind <= 4; kind++)
		{
			for (byte dir = 0; dir < 4; dir++)
			{
				byte[] target = targets[dir];
				map.terrain[map.cellIndex(target[0], target[1])] = (byte)kind;
				// A refused step jumps two more rows in the same direction, up for 0 and 3 and
				// down for 1 and 2, and the third byte counts the jumps; an accepted step returns
				// the target with 0.
				int jump = dir == 0 || dir == 3 ? -2 : 2;
				byte[] expected = refused[kind - 1][dir] ? new byte[] { target[0], (byte)(target[1] + jump), 1 } : new byte[] { target[0], target[1], 0 };
				assertArrayEquals("kind " + kind + " direction " + dir, expected, map.findMove(2, 6, dir, false));
				map.terrain[map.cellIndex(target[0], target[1])] = 0;
			}
		}
		// Kind 1 at 2,7 refuses direction 1, and the blocked cell 2,9 forces a second jump, ending
		// on 2,11 with a count of 2.
		map.terrain[map.cellIndex(2, 7)] = 1;
		map.blocked[map.cellIndex(2, 9)] = true;
		assertArrayEquals(new byte[] { 2, 11, 2 }, map.findMove(2, 6, (byte)1, false));
	}

	@Test
	public void isBlockedTellsSolidCellsAndOnlyOptionallyOccupiedOnes() throws Exception
	{
		// The third argument decides whether an occupied cell counts: uid 3 on 2,2 blocks only
		// when it is true, the solid cell 1,1 blocks even when it is false, and an EMPTY cell does
		// not block even when it is true.
		TileMap map = grassMap(4, 6);
		map.blocked[map.cellIndex(1, 1)] = true;
		map.unitIds[map.cellIndex(2, 2)] = 3;
		map.unitIds[map.cellIndex(0, 0)] = TileMap.EMPTY;
		assertTrue(map.isBlocked(1, 1, false, true));
		assertFalse(map.isBlocked(2, 2, false, true));
		assertTrue(map.isBlocked(2, 2, true, true));
		assertFalse(map.isBlocked(0, 0, true, true));
	}
}
