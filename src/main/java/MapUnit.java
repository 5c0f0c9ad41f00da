/*
 * One character on the hex map. Its uid stands in TileMap.unitIds at its cell, which is how
 * TileMap.paint finds and draws it. A step to a neighbouring cell takes STEP_TICKS ticks; while it
 * lasts the target cell goes into TileMap.pathQueue, and a standing unit puts its own cell into
 * pathTargets, so that TileMap.update sees the hero walk into another character.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MapUnit
{
	static final int STEP_TICKS = 4;

	public static int maxRequired;
	public static boolean[] cellFree;

	TileMap map;
	public AnimationPlayer sprite;
	public byte uid, typeId, kindId, unitType, actionState, hp, speed;
	public short cellXShort, cellYShort, offsetX;
	public boolean isNpc;
	public int stepCount;
	byte[] target;
	String[] dialogue;

	public MapUnit(TileMap map, byte uid, byte role)
	{
		this.map = map;
		this.uid = uid;
		this.typeId = role;
	}

	/**
	 * Reads the unit's own byte in the units file: the number of its dialogue, or -1 for none.
	 */
	public static void load(MapUnit unit, DataInputStream in, boolean restore, MapUnit startUnit, GameText text) throws Exception
	{
		byte index = in.readByte();
		if (index >= 0 && text != null)
		{
			unit.dialogue = text.dialogues[index];
			unit.isNpc = true;
		}
	}

	public void setActive(boolean active)
	{
		map.writeCell(map.unitIds, active ? uid : TileMap.EMPTY, cellXShort, cellYShort);
	}

	/**
	 * Starts a step to cell {x, y}; the leftward directions turn the sprite to the left.
	 */
	public void moveTo(byte[] cell, byte dir)
	{
		target = cell;
		sprite.flipped[0] = dir == TileMap.DIR_NW || dir == TileMap.DIR_SW;
	}

	public void stopMoving()
	{
		target = null;
		stepCount = 0;
	}

	public void tick()
	{
		if (target == null)
		{
			TileMap.pathTargets.addElement(new byte[] { (byte)cellXShort, (byte)cellYShort });
			TileMap.pathUnits.addElement(this);
			return;
		}
		TileMap.pathQueue.addElement(target);
		if (++stepCount < STEP_TICKS)
		{
			return;
		}
		setActive(false);
		cellXShort = target[0];
		cellYShort = target[1];
		setActive(true);
		stopMoving();
		map.scrollToCell(cellXShort, cellYShort);
	}

	/**
	 * The centre of cell (col, row) on screen, by the geometry of TileMap.paint and jumpToCell.
	 */
	int screenX(int col, int row)
	{
		return map.scrollX + col * map.tileWidth + map.tileWidth / 2 + (row % 2 != 0 ? map.tileWidth / 2 : 0);
	}

	int screenY(int row)
	{
		return map.scrollY + row * (map.tileHeight / 2) + map.tileHeight / 2;
	}

	public void draw(Graphics g, int dx, int dy, short lift)
	{
		int x = screenX(cellXShort, cellYShort);
		int y = screenY(cellYShort);
		if (target != null)
		{
			x += (screenX(target[0], target[1]) - x) * stepCount / STEP_TICKS;
			y += (screenY(target[1]) - y) * stepCount / STEP_TICKS;
		}
		sprite.drawAndAdvance(g, x + dx, y + dy - lift);
	}
}
