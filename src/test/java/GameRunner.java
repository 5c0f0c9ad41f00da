import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's headless emulator, as the phone does, and waits for the
 * game canvas to load; helpers press keys on it and wait for the hero to stand still.
 */
public class GameRunner
{
	static GameCanvas start() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		return waitForGame();
	}

	static GameCanvas waitForGame() throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			Main main = Main.instance;
			if (main != null && main.gameCanvas != null && main.gameCanvas.soundPlayer != null)
			{
				Thread.sleep(300);
				return main.gameCanvas;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not start");
	}

	static void press(GameCanvas canvas, int gameAction) throws Exception
	{
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		Thread.sleep(100);
		for (int i = 0; i < 100 && (canvas.playerUnit.target != null || canvas.tileMap.scrolling); i++)
		{
			Thread.sleep(50);
		}
	}
}
