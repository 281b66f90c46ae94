/*
 * Runs one MIDlet on the in-memory store through a saved game, in name order, each test relying on
 * the screen and fields the previous one left. The first test plays into a first-level game,
 * visits the pause menu's items and quits with a save, keeping copies of the board in static
 * fields; the second continues that game and compares it with the copies. The rest suspend and
 * resume play, let the game solve the puzzle, continue with no save, and start a new game over
 * one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The pause menu, a saved game and its continuation, suspending, and solving by the game itself.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest
{
	static PuzzleEngine engine;
	static byte[][] grid;
	static byte[] tiles;
	static int cursorTile, cursorCol, elapsedMs;

	@Test
	public void a_pauseMenuContinuesChangesSettingsAndThemeAndQuitsWithSave() throws Exception
	{
		engine = Phone.start("memory");
		// With firstRun cleared the new game goes straight to the tray (104), with no first-run
		// screen before it.
		engine.firstRun = false;
		Phone.press(Phone.FIRE);
		Phone.waitFor(31);
		Phone.choose(0);
		Phone.waitFor(51);
		Phone.newGame(0);
		Phone.waitFor(104);
		Phone.placeHome();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(57);
		Phone.choose(0);
		Phone.waitFor(105);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(57);
		Phone.choose(2);
		Phone.waitFor(33);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(57);
		// DOWN then the right soft key chooses theme 1 and saves it; clearing the field and
		// reloading settings proves the store kept 1.
		Phone.choose(3);
		Phone.waitFor(58);
		Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
		Phone.waitFor(57);
		PuzzleEngine.themeIndex = 0;
		engine.loadSettings();
		assertEquals(1, PuzzleEngine.themeIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(105);
		// Copies, not references, so the next test compares against the board as it stood at
		// quitting.
		grid = new byte[][] {engine.grid[0].clone(), engine.grid[1].clone(), engine.grid[2].clone()};
		tiles = engine.tiles.clone();
		cursorTile = engine.cursorTile;
		cursorCol = engine.cursorCol;
		Phone.quitWithSave();
		// Read once the quit has saved, as the lower bound for the time the continued game
		// restores.
		elapsedMs = engine.elapsedMs;
		assertTrue(engine.hasRecord(3));
	}

	@Test
	public void b_continueRestoresTheSavedGame() throws Exception
	{
		Phone.choose(0);
		Phone.waitFor(53);
		Phone.choose(0);
		Phone.waitFor(105);
		assertArrayEquals(grid, engine.grid);
		assertArrayEquals(tiles, engine.tiles);
		assertEquals(cursorTile, engine.cursorTile);
		assertEquals(cursorCol, engine.cursorCol);
		assertEquals(0, engine.difficulty);
		// The restored time may not be below the saved one nor more than 5 seconds above it.
		assertTrue(engine.elapsedMs >= elapsedMs && engine.elapsedMs < elapsedMs + 5000);
	}

	@Test
	public void c_suspendPausesAndZeroResumesAndTheCodeUnlocksAllLevels() throws Exception
	{
		// hideNotify runs under the frame lock, so it lands between two frames, as Phone's keys
		// do; it must pause play on screen 106.
		synchronized (FramedEngine.frame)
		{
			((GameCanvas) Display.getDisplay(engine).getCurrent()).hideNotify();
		}
		assertEquals(106, PuzzleEngine.screenId);
		// The digits 2553733 typed on the paused screen must set levelsUnlocked to 3, and '0'
		// resumes play on 105.
		Phone.press('2', '5', '5', '3', '7', '3', '3');
		assertEquals(3, engine.levelsUnlocked);
		Phone.press('0');
		Phone.waitFor(105);
	}

	@Test
	public void d_solvePlacesEveryPieceAndScoresNothing() throws Exception
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(57);
		// Pause item 4 asks to solve (59); the left soft key confirms, and the game fills every
		// cell with its own piece up to the result screen 82.
		Phone.choose(4);
		Phone.waitFor(59);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(82);
		for (int i = 0; i < 9; i++)
		{
			assertEquals(i, engine.grid[i % 3][i / 3]);
		}
		// Both counts stay 0 because a solve by the game adds no score and no solved puzzle.
		assertEquals(0, engine.stats[0]);
		assertEquals(0, engine.stats[1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(73);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(70);
	}

	@Test
	public void e_continuingWithNoSaveShowsTheStorageError() throws Exception
	{
		Phone.newGame(0);
		Phone.waitFor(104);
		Phone.quitWithSave();
		Phone.choose(0);
		Phone.waitFor(53);
		// The save is dropped with Continue's screen already open, so choosing Continue finds none
		// and shows screen 55, left with the right soft key.
		engine.saveGame(false);
		Phone.choose(0);
		Phone.waitFor(55);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(31);
	}

	@Test
	public void f_newGameOverASaveClearsIt() throws Exception
	{
		Phone.choose(0);
		Phone.waitFor(51);
		Phone.newGame(0);
		Phone.waitFor(104);
		Phone.quitWithSave();
		Phone.choose(0);
		Phone.waitFor(53);
		// New game over a save goes through 60; the left soft key confirms to the level list, and
		// record 3, which held the save, must be gone.
		Phone.choose(1);
		Phone.waitFor(60);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(51);
		assertFalse(engine.hasRecord(3));
	}
}
