import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's headless emulator, as the phone does, and waits for the
 * game canvas to load.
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
			if (main != null && main.gameCanvas != null && main.gameCanvas.playerUnit != null)
			{
				Thread.sleep(500);
				return main.gameCanvas;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not start");
	}
}
