import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as the phone does, headless in MicroEmulator, and presses its keys.
class Phone
{
	/**
	 * Key codes passed straight to keyPressed; character keys such as '*' or '0' are passed as
	 * their char codes.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	static PuzzleEngine engine;

	static PuzzleEngine start(String rms) throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--device", "jigsaw/device.xml",
			"--propertiesjad", "JigsawPuzzle.jad", "FramedEngine"});
		// Waits until the MIDlet has reached screen 0 with input unlocked before it is read from
		// the bridge.
		waitFor(0);
		engine = (PuzzleEngine) MIDletBridge.getCurrentMIDlet();
		await("the game's canvas", () -> Display.getDisplay(engine).getCurrent() instanceof GameCanvas);
		return engine;
	}

	// presses each key on the game's canvas between two frames, and waits until the frame that took it has run
	static void press(int... keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			int key = keys[i];
			await("input", () ->
			{
				synchronized (FramedEngine.frame)
				{
					// While input is locked or screen 20 is up, the key is not pressed; await
					// polls again and retries.
					if (PuzzleEngine.inputLocked || PuzzleEngine.screenId == 20)
					{
						return false;
					}
					((GameCanvas) Display.getDisplay(engine).getCurrent()).keyPressed(key);
					return true;
				}
			});
			// pendingKey goes back to 0 once a frame has taken the key; frameEnd then waits for
			// that frame to finish.
			await("key " + key + " taken", () -> engine.pendingKey == 0);
			frameEnd();
		}
	}

	// waits for the screen, and for the end of the frame that changed it
	static void waitFor(int screen) throws Exception
	{
		await("screen " + screen, () -> PuzzleEngine.screenId == screen && !PuzzleEngine.inputLocked);
		frameEnd();
	}

	/**
	 * The empty block can only be entered when no frame holds the lock, so the frame that was
	 * running has ended.
	 */
	static void frameEnd()
	{
		synchronized (FramedEngine.frame)
		{
		}
	}

	// chooses Exit in the main menu and waits until MicroEmulator has ended the MIDlet
	static void exit() throws Exception
	{
		choose(6);
		await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != engine);
	}

	static void await(String what, BooleanSupplier done) throws Exception
	{
		// Each wait gives up after 20 s, polling every 20 ms; the failure names the screen it was
		// stuck on.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no " + what + " on screen " + PuzzleEngine.screenId);
			}
			Thread.sleep(20);
		}
	}

	// moves the menu's selection to the item and chooses it
	static void choose(int item) throws Exception
	{
		// selectedIndex is read again after each press, which is only correct because press waits
		// for the frame that moved the selection.
		while (PuzzleEngine.selectedIndex > item)
		{
			press(UP);
		}
		while (PuzzleEngine.selectedIndex < item)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	// the texts the current screen draws
	static Vector shown() throws Exception
	{
		// The field is read by reflection, and the Vector itself is returned, not a copy.
		java.lang.reflect.Field strings = PuzzleEngine.class.getDeclaredField("strings");
		strings.setAccessible(true);
		return (Vector) strings.get(null);
	}

	// moves the board's cursor to the cell
	static void moveTo(int col, int row) throws Exception
	{
		while (engine.cursorCol != col)
		{
			press(engine.cursorCol < col ? RIGHT : LEFT);
		}
		while (engine.cursorRow != row)
		{
			press(engine.cursorRow < row ? DOWN : UP);
		}
	}

	// from the tray: takes the current piece to its own cell and places it; returns the piece
	static int placeHome() throws Exception
	{
		int piece = engine.tiles[engine.cursorTile];
		press(FIRE);
		waitFor(105);
		// Pieces are numbered row by row, so on 3 columns piece 5 goes to column 2, row 1.
		moveTo(piece % engine.columns, piece / engine.columns);
		press(FIRE);
		return piece;
	}

	// from the level screen: chooses a difficulty, which starts the puzzle
	static void newGame(int difficulty) throws Exception
	{
		press(RIGHT_SOFT);
		waitFor(50);
		choose(difficulty);
	}

	// in play: the pause menu's Quit, which saves the game, back to the main menu
	static void quitWithSave() throws Exception
	{
		press(RIGHT_SOFT);
		waitFor(57);
		choose(1);
		waitFor(39);
		press(LEFT_SOFT);
		waitFor(31);
	}
}
