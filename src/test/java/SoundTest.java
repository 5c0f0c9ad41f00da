/*
 * Presses the right soft key three times, checking the player's state and the stored value after
 * each of the first two. It then destroys and restarts the MIDlet to see that the last choice,
 * off, is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SoundTest
{
	@Test
	public void rightSoftKeyTurnsTheMusicOffAndOnAndTheChoiceIsKept() throws Exception
	{
		GameCanvas canvas = GameRunner.start();
		Player music = canvas.soundPlayer.players[0];
		assertEquals(Player.STARTED, music.getState());
		canvas.keyPressed(GameConstants.KEY_RIGHT_SOFT);
		assertNotEquals(Player.STARTED, music.getState());
		assertEquals("0", canvas.settings.getString("sound"));
		canvas.keyPressed(GameConstants.KEY_RIGHT_SOFT);
		assertEquals(Player.STARTED, music.getState());
		assertEquals("1", canvas.settings.getString("sound"));
		canvas.keyPressed(GameConstants.KEY_RIGHT_SOFT);

		// Resets the static state that Main and SoundPlayer keep between launches, so the restart
		// builds a new canvas and paused can only come from the settings store.
		MIDletBridge.getMIDletAccess(Main.instance).destroyApp(true);
		Main.startCount = 0;
		Main.instance = null;
		SoundPlayer.paused = false;
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		GameCanvas again = GameRunner.waitForGame();
		assertNotSame(canvas, again);
		// Three presses left the sound off, so the new canvas reads 0 and leaves the music
		// stopped.
		assertTrue(SoundPlayer.paused);
		assertNotEquals(Player.STARTED, again.soundPlayer.players[0].getState());
	}
}
