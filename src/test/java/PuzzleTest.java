/*
 * Plays a first puzzle on a file-backed record store, then exits and starts the MIDlet again to
 * check what the stores kept. The tests run in name order and share the started engine, each
 * beginning where the last stopped: b and c need the tray screen 104 that a leaves, and d needs
 * the second level's game that c starts. Phone presses keys between frames, and the engine's
 * fields are read to check each step.
 */
import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// A first puzzle from the main menu to the next level, then a restart that reads the stores back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest
{
	/**
	 * One folder for the whole class, so the restart in d finds the store files written by the
	 * earlier tests.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	static PuzzleEngine engine;

	@Test
	public void a_newGameCutsThePiecesAndShowsTheTray() throws Exception
	{
		// Set before the first start, so the file store is opened with the temporary folder as
		// home.
		System.setProperty("user.home", home.getRoot().getPath());
		engine = Phone.start("file");
		Phone.press(Phone.FIRE);
		Phone.waitFor(31);
		Phone.choose(0);
		Phone.waitFor(51);
		// With nothing unlocked yet, DOWN on the level list must leave levelSelect at 0.
		Phone.press(Phone.DOWN);
		assertEquals("only unlocked levels", 0, engine.levelSelect);
		Phone.newGame(0);
		// Screen 56 comes before the tray in this first game; after the right soft key firstRun
		// must be false.
		Phone.waitFor(56);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(104);
		// Difficulty 0 on the first level gives a 3x3 board, so nine piece images are cut, none of
		// them null.
		assertEquals(3, engine.columns);
		assertEquals(3, engine.rows);
		assertEquals(9, engine.pieceImages.length);
		for (int i = 0; i < 9; i++)
		{
			assertNotNull(engine.pieceImages[i]);
		}
		assertFalse(engine.firstRun);
	}

	@Test
	public void b_playTakesPlacesAndTakesBackAPiece() throws Exception
	{
		// RIGHT steps the tray cursor to slot 1 and LEFT steps it back.
		Phone.press(Phone.RIGHT);
		assertEquals(1, engine.cursorTile);
		Phone.press(Phone.LEFT);
		int slot = engine.cursorTile;
		// placeHome puts the piece at grid[piece % 3][piece / 3], e.g. piece 5 at column 2, row 1,
		// leaving -1 in its tray slot; FIRE on that cell takes it back to the same slot and a
		// second FIRE places it again.
		int piece = Phone.placeHome();
		int col = piece % 3, row = piece / 3;
		assertEquals(piece, engine.grid[col][row]);
		assertEquals(-1, engine.tiles[slot]);
		Phone.press(Phone.FIRE);
		assertEquals(-1, engine.grid[col][row]);
		assertEquals(piece, engine.tiles[slot]);
		Phone.press(Phone.FIRE);
		assertEquals(piece, engine.grid[col][row]);
		// '*' hides the tray and a second '*' shows it; '#' opens screen 81, and the left soft key
		// goes back through the board (105) to the tray (104).
		Phone.press('*');
		assertFalse(engine.showTray);
		Phone.press('*');
		Phone.press('#');
		Phone.waitFor(81);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(105);
		assertTrue(engine.elapsedMs > 0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(104);
	}

	@Test
	public void c_finishingScoresUnlocksAndOffersTheNextLevel() throws Exception
	{
		// Each round places one piece and returns to the tray with the left soft key, until the
		// last placement leaves the tray screen.
		while (PuzzleEngine.screenId == 104)
		{
			Phone.placeHome();
			Phone.press(Phone.LEFT_SOFT);
		}
		Phone.waitFor(82);
		// The first level's finish gives a score of 10 in stats[0], one solved puzzle in stats[1],
		// a time in stats[2], and one unlocked level.
		assertEquals(10, engine.stats[0]);
		assertEquals(1, engine.stats[1]);
		assertTrue(engine.stats[2] > 0);
		assertEquals(1, engine.levelsUnlocked);
		// Two right soft presses lead through 73 to the level list (70), with the new level
		// preselected and flagged as just unlocked.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(73);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(70);
		assertEquals(1, engine.levelSelect);
		assertTrue(PuzzleEngine.justUnlocked);
		Phone.newGame(1);
		Phone.waitFor(104);
		assertEquals(16, engine.pieceImages.length);
	}

	@Test
	public void d_aRestartReadsTheStoresBack() throws Exception
	{
		// Quit saves the game, and FIRE then left soft in settings saves the sound as off, so the
		// restart can check settings[1].
		Phone.quitWithSave();
		Phone.choose(2);
		Phone.waitFor(33);
		Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.waitFor(31);
		Phone.exit();
		// a new JVM starts with the game loop's flag set; the MIDlet's own state comes from the stores
		GameCanvas.running = true;
		engine = Phone.start("file");
		// All of these come from the file store, since the restart builds a new MIDlet instance.
		assertEquals(10, engine.stats[0]);
		assertEquals(1, engine.stats[1]);
		assertEquals(1, engine.levelsUnlocked);
		assertFalse(engine.firstRun);
		assertEquals(0, PuzzleEngine.settings[1]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(31);
		// Continue on screen 53 must bring back the saved second-level game at difficulty 1.
		Phone.choose(0);
		Phone.waitFor(53);
		Phone.choose(0);
		Phone.waitFor(104);
		assertEquals(1, engine.levelSelect);
		assertEquals(1, engine.difficulty);
	}
}
