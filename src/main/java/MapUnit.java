/*
 * One character on the hex map. Its uid stands in TileMap.itemIds at its cell, which is how
 * TileMap.paint finds and draws it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MapUnit
{
	public static int maxRequired;
	public static boolean[] cellFree;

	TileMap map;
	public AnimationPlayer sprite;
	public byte uid, typeId, kindId, unitType, actionState, hp, speed;
	public short cellXShort, cellYShort, offsetX;
	public boolean isNpc;
	public int stepCount;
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
		map.writeCell(map.itemIds, active ? uid : TileMap.EMPTY, cellXShort, cellYShort);
	}

	public void stopMoving()
	{
	}

	public void tick()
	{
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
		sprite.drawAndAdvance(g, x + dx, y + dy - lift);
	}
}
