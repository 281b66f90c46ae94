/*
 * Drives one MIDlet, started on the in-memory record store, through the main menu's items in name
 * order, so each test begins on the main menu (screen 31) where the previous one left it and must
 * end there again. Phone moves the selection and presses keys between frames, while the tests set
 * or read the engine's fields directly to prepare the stores and check results. The first test
 * starts the MIDlet and the last one ends it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The main menu's jobs, one run of the MIDlet walked through them in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * Set by the first test and used by every later one, which is why the method order is fixed by
	 * name.
	 */
	static PuzzleEngine engine;

	@Test
	public void a_startShowsSplashThenTitleWithMusicThenMainMenu() throws Exception
	{
		engine = Phone.start("memory");
		Phone.waitFor(1);
		assertNotNull("sound is on at first: the title opens the music's player", PuzzleEngine.sound.players[0]);
		// By the main menu the soft-key icons must be loaded into slot 13 of the image array.
		Phone.waitFor(31);
		assertNotNull("soft-key icons", engine.images[13]);
		// The menu's first drawn text comes from string 1 of the loaded string table.
		assertEquals(PuzzleEngine.getString(1), Phone.shown().elementAt(0));
	}

	@Test
	public void b_helpShowsItsPagesAndAboutTheSuite() throws Exception
	{
		Phone.choose(4);
		Phone.waitFor(34);
		// Help item i opens its own page screen: item 0 gives 47, item 1 gives 48, item 2 gives
		// 49; each page must draw more than two texts and return to the help list (34) with the
		// left soft key.
		int[] pages = {47, 48, 49};
		for (int i = 0; i < pages.length; i++)
		{
			Phone.choose(i);
			Phone.waitFor(pages[i]);
			assertTrue(Phone.shown().size() > 2);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor(34);
		}
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
		Phone.choose(5);
		Phone.waitFor(35);
		assertTrue(Phone.shown().contains("Jigsaw Puzzle"));
		assertTrue(Phone.shown().contains("v.1.0.0"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
	}

	@Test
	public void c_statisticsShowTheStoreAndResetZeroesIt() throws Exception
	{
		// Known figures go into the store and the fields are then blanked, so the texts the
		// statistics screen draws prove it read the store back.
		engine.stats = new int[] {40, 2, 65000};
		engine.saveStats();
		engine.stats = new int[3];
		Phone.choose(1);
		Phone.waitFor(32);
		assertTrue(Phone.shown().contains("40"));
		// 65000 ms shown as minutes and seconds is 01:05.
		assertTrue(Phone.shown().contains("01:05"));
		// The right soft key asks to reset (37); the left soft key confirms and returns to the
		// statistics screen.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(37);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(32);
		// Reading the store back must give all zeros, so the reset wrote through and did not only
		// clear the fields.
		engine.loadStats();
		assertArrayEquals(new int[3], engine.stats);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
	}

	@Test
	public void d_settingsSaveKeepsTheSoundChoiceAndCancelRestoresIt() throws Exception
	{
		Phone.choose(2);
		Phone.waitFor(33);
		// FIRE flips the sound flag in settings[1] from 1 to 0 at once, before anything is saved.
		Phone.press(Phone.FIRE);
		assertEquals(0, PuzzleEngine.settings[1]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
		assertTrue("sound off stops the music",
			((Player) PuzzleEngine.sound.players[0]).getState() != Player.STARTED);
		// Setting the field back to 1 and reloading proves the 0 reached the store.
		PuzzleEngine.settings[1] = 1;
		engine.loadSettings();
		assertEquals(0, PuzzleEngine.settings[1]);
		Phone.choose(2);
		Phone.waitFor(33);
		// LEFT turns the flag on again on screen; cancelling with the right soft key must restore
		// the saved 0.
		Phone.press(Phone.LEFT);
		assertEquals(1, PuzzleEngine.settings[1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(31);
		assertEquals(0, PuzzleEngine.settings[1]);
	}

	@Test
	public void e_galleryShowsNoneOneOrBrowsesSeveral() throws Exception
	{
		// The gallery's screen follows levelsUnlocked: 72 here, 84 with one level and its preview
		// image, 83 with several, where the right soft key steps levelIndex from 0 to 1 and wraps
		// back to 0.
		Phone.choose(3);
		Phone.waitFor(72);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
		engine.levelsUnlocked = 1;
		Phone.choose(3);
		Phone.waitFor(84);
		assertNotNull(engine.previewImage);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
		engine.levelsUnlocked = 2;
		Phone.choose(3);
		Phone.waitFor(83);
		assertEquals(0, engine.levelIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, engine.levelIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, engine.levelIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(31);
	}

	@Test
	public void f_exitEndsTheMidlet() throws Exception
	{
		// Exit must clear the game loop's static running flag, and MicroEmulator must no longer
		// hold this MIDlet.
		Phone.exit();
		assertFalse(GameCanvas.running);
		assertNotSame(engine, MIDletBridge.getCurrentMIDlet());
	}
}
