/*
 * The game's full-screen canvas. GameCanvas(Main) only launches the game; the canvas that Main
 * shows loads the text, the map and its units on its own thread, then repaints in a loop: the map
 * (whose paint advances the units), the overview on the left soft key and an open dialogue.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends TextRenderer implements Runnable
{
	/**
	 * Milliseconds the run loop sleeps after each repaint and serviceRepaints, so a frame lasts at
	 * least 50 ms and the map and its units advance at most about 20 times a second.
	 */
	static final int FRAME_TIME = 50;

	public static DirectGraphics directGraphics;
	public static StringSource textData;
	public static boolean hideMarkers;
	/**
	 * Static and shared: while it is non-null every key goes to the dialogue and paint draws the
	 * panel; isLocked reports exactly this.
	 */
	static TextBox textBox;
	/**
	 * Name drawn above the dialogue; onUnitContact sets it together with textBox.
	 */
	static String speaker;

	public Hashtable resourceCache;
	public Hashtable imageCache;
	public MapUnit playerUnit;
	public Image markerImage;
	TileMap tileMap;
	boolean showOverview;
	SoundPlayer soundPlayer;
	RecordStorage settings;
	Main main;

	public GameCanvas(Main main)
	{
		this.main = main;
	}

	public GameCanvas()
	{
	}

	public void launch()
	{
		main.initGameSafely();
	}

	/**
	 * Finds a resource on the game's own class path, whatever class the caller hands in.
	 */
	public static InputStream openResource(Class owner, String name)
	{
		return GameCanvas.class.getResourceAsStream(name);
	}

	public static boolean isLocked()
	{
		return textBox != null;
	}

	public void run()
	{
		try
		{
			// The text comes first because GameText fills the static names that TileMap reads when
			// it is made.
			textData = new EnglishText();
			new GameText(textData);
			tileMap = new TileMap(this);
			tileMap.loadTileset(this, "/res/tiles.bin");
			tileMap.loadLevelLayout("/res/level.bin", 0, false);
			tileMap.loadUnitsFrom("/res/units.bin", false);
			tileMap.setViewport(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
			// Centres the view on the hero's cell; playerUnit has to be set once the units are
			// loaded, or this line throws and the catch below ends the thread.
			tileMap.jumpToCell((byte)playerUnit.cellXShort, (byte)playerUnit.cellYShort, true);
			settings = new RecordStorage();
			// A missing sound key gives 1, so music is on at first start; a stored 0 starts the
			// game with the sound paused.
			settings.open("settings");
			SoundPlayer.paused = settings.getInt("sound", 1) == 0;
			soundPlayer = new SoundPlayer(new String[] { "/res/theme.mid" });
			soundPlayer.play(0, -1);
			// The loop has no exit of its own, so the thread ends only through the catch.
			while (true)
			{
				repaint();
				serviceRepaints();
				Thread.sleep(FRAME_TIME);
			}
		}
		catch (Exception e)
		{
			Main.logError(e);
			e.printStackTrace();
		}
	}

	public void paint(Graphics g)
	{
		// paint can be called before run has built the map; until then nothing is drawn.
		if (tileMap == null)
		{
			return;
		}
		directGraphics = DirectUtils.getDirectGraphics(g);
		tileMap.paint(g, directGraphics);
		if (showOverview)
		{
			// Each column takes 4 pixels, so on a 240-pixel-wide screen a 10-column map starts at
			// (240 - 40) / 2 = 100, 8 pixels from the top.
			tileMap.drawGrid(g, (short)((GameConstants.SCREEN_WIDTH - tileMap.cols * 4) / 2), (short)8);
		}
		if (textBox != null)
		{
			g.setColor(0x202848);
			// The panel runs from y 232 to the bottom; the name sits at 236 and the text box
			// starts at 254, below it.
			g.fillRect(0, 232, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT - 232);
			drawOutlinedString(g, speaker, 8, 236, 0xFFE060, 0);
			textBox.paint(g);
		}
	}

	public void onUnitContact(MapUnit hero, MapUnit other)
	{
		// typeId is the unit's role number, which indexes the names in role.bin order.
		speaker = TileMap.roleNames[other.typeId];
		textBox = new TextBox(other.dialogue, 8, 254, 224, 16, 4, smallFont);
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		// Nothing else runs while a dialogue is open: no walking, overview or sound toggle until
		// handleKey returns true and the box is dropped.
		if (textBox != null)
		{
			if (textBox.handleKey(keyCode, action, action == UP || action == DOWN ? TextBox.EVENT_NAVIGATE : TextBox.EVENT_FIRE))
			{
				textBox = null;
			}
			return;
		}
		if (keyCode == GameConstants.KEY_LEFT_SOFT)
		{
			showOverview = !showOverview;
			return;
		}
		if (keyCode == GameConstants.KEY_RIGHT_SOFT)
		{
			toggleSound();
			return;
		}
		byte dir;
		// The four keys map onto the hex grid's diagonals: left to north-west, right to
		// south-east, down to south-west and up to north-east.
		switch (action)
		{
			case LEFT:
				dir = TileMap.DIR_NW;
				break;
			case RIGHT:
				dir = TileMap.DIR_SE;
				break;
			case DOWN:
				dir = TileMap.DIR_SW;
				break;
			case UP:
				dir = TileMap.DIR_NE;
				break;
			default:
				return;
		}
		// A key pressed while a step is still running is dropped, not queued.
		if (playerUnit.target != null)
		{
			return;
		}
		byte[] move = tileMap.findMove(playerUnit.cellXShort, playerUnit.cellYShort, dir, false);
		// The third argument false keeps occupied cells from counting as blocked, so a step toward
		// another character still starts and TileMap.update can see the contact.
		if (move != null && !tileMap.isBlocked(move[0], move[1], false, true))
		{
			playerUnit.moveTo(move, dir);
		}
	}

	void toggleSound()
	{
		// The flag flips first and the music follows its new value: stopped when paused, restarted
		// otherwise.
		soundPlayer.togglePause();
		if (SoundPlayer.paused)
		{
			soundPlayer.stopPlayer(0);
		}
		else
		{
			soundPlayer.play(0, -1);
		}
		try
		{
			// Stored as a string that run reads back with getInt; a failed write is only printed
			// and the sound change stays.
			settings.setString("sound", SoundPlayer.paused ? "0" : "1");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
