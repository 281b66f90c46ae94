/*
 * Forwards painting and key events to the PuzzleEngine and, as the Runnable for the static thread,
 * runs a loop that ticks the engine and repaints at most about once per 100 ms while the static
 * running flag stays true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
	private PuzzleEngine engine;
	private long lastTime;
	public static Thread thread = null;
	public static boolean running = true;
	private static long elapsed;

	public GameCanvas(PuzzleEngine engine)
	{
		this.engine = engine;
		setFullScreenMode(true);
	}

	public void paint(Graphics g)
	{
		engine.render(g);
	}

	protected void keyPressed(int keyCode)
	{
		engine.keyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode)
	{
		// Auto-repeat reaches the engine only while screenId is below 100.
		if (PuzzleEngine.screenId < 100)
			engine.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		engine.keyReleased(keyCode);
	}

	public void hideNotify()
	{
		switch (PuzzleEngine.screenId)
		{
			// Cases 103 to 105 store the current screen in lastScreen and then fall through to the
			// switch to screen 106; case 81 switches without storing it.
			case 103:
			case 104:
			case 105:
				engine.lastScreen = PuzzleEngine.screenId;
			case 81:
				engine.setScreen(106);
				break;
		}
	}

	public void showNotify() { }

	public void run()
	{
		while (running)
		{
			synchronized (this)
			{
				engine.tick();
				
				repaint();
				serviceRepaints();
				
				elapsed = System.currentTimeMillis() - lastTime;
				
				// Sleeping for the rest of the 100 ms sets the tick period, so a 30 ms frame
				// sleeps 70 ms, and a frame of 100 ms or more goes straight on.
				if (elapsed < 100L)
				{
					try { Thread.sleep(100L - elapsed); }
					catch (Exception e) { }
				}
				
				lastTime = System.currentTimeMillis();
			}
		}
	}
}
