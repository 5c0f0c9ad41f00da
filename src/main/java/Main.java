/*
 * MIDlet entry point that shows the game canvas and runs it on its own thread; startApp tells the
 * first start apart from later ones through a static counter.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public static Display display;
	GameCanvas gameCanvas;
	public static Main instance;

	public static int startCount = 0;


	public Main() throws Exception
	{
	}

	public static void logError (Exception e)
	{
	}

	public void destroyApp(boolean unconditional)
	{
		try
		{
			gameCanvas.resourceCache = null;
			gameCanvas.imageCache = null;
			notifyDestroyed ();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void pauseApp()
	{
	}

	protected void startApp()
	{
		// The first call launches a GameCanvas; later calls, such as after a pause, only show the
		// canvas again.
		if (startCount == 0)
		{
			new GameCanvas(this).launch ();
			startCount++;
		}
		else{
			showGame();
		}
	}

	public void initGame() throws Exception
	{
		display = Display.getDisplay(this);
		instance = this;

		gameCanvas = new GameCanvas();
	
		display.setCurrent(gameCanvas);
	
		Thread t = new Thread(gameCanvas);
		t.start();
	}
	
	public void showGame()
	{
		display.setCurrent( gameCanvas );
	}
	
	public void initGameSafely()
	{
		try {
			initGame();
		} catch (Throwable e) {
			// Rethrows any throwable, checked ones included, without wrapping it.
			throw rethrowUnchecked(e);
		}	
	}

	public void resumeGame ()
	{
		// ensure display is correct
		showGame();
	}

	// rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// After erasure the cast is unchecked, so the original throwable escapes unchanged; the
		// return type lets callers write throw.
		throw (T) thrown;
	}
}
