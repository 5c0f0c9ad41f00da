/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game uses. drawImage draws the flipped or turned image through MIDP 2's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;

	private Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		switch (manipulation)
		{
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case ROTATE_180:
				transform = Sprite.TRANS_ROT180;
				break;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
