/*
 * Checks the rules the engine's screens rest on, by setting its fields and calling its methods
 * directly rather than pressing keys, on one MIDlet started once and left on the main menu.
 * board() resets the shared board fields to a 3x3 board of flat pieces with a full tray, and
 * fits() asks canPlace about one piece on one cell. No method order is fixed, so tests that need a
 * board call board() first, and tests that swap static tables put them back in finally blocks.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, run on the engine of a MIDlet that waits on its main menu.
public class RulesTest
{
	static PuzzleEngine engine;

	@BeforeClass
	public static void start() throws Exception
	{
		// FIRE leaves the first screen so the MIDlet waits on the main menu during every test.
		engine = Phone.start("memory");
		Phone.press(Phone.FIRE);
		Phone.waitFor(31);
	}

	// a 3x3 board with flat pieces, nothing placed, the tray holding the pieces in order
	static void board()
	{
		// tileArrayLength is one more than tileTotal: the tray's last slot holds -1, its empty
		// end, and a grid cell of -1 is empty.
		engine.columns = engine.rows = 3;
		engine.tileTotal = 9;
		engine.tileArrayLength = 10;
		engine.pieceTypes = new byte[3][3];
		engine.grid = new byte[3][3];
		for (int i = 0; i < 9; i++)
		{
			engine.grid[i % 3][i / 3] = -1;
		}
		engine.tiles = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, -1};
	}

	/**
	 * With the tray in order, slot n holds piece n, so the piece is chosen by setting the cursor
	 * to its slot.
	 */
	static boolean fits(int piece, int col, int row)
	{
		engine.cursorTile = piece;
		engine.cursorCol = col;
		engine.cursorRow = row;
		return engine.canPlace();
	}

	@Test
	public void canPlaceRefusesTabAgainstTabAndKeepsFlatBordersOffTabs()
	{
		board();
		engine.grid[0][1] = 3;
		// pieceTypes is indexed by a piece's home cell (piece p at p % 3, p / 3), with bits 1 top,
		// 2 right, 4 bottom, 8 left set for a tab; piece 3 on the left has 2, a right tab, so
		// piece 4 may not bring 8, a left tab.
		engine.pieceTypes[0][1] = 2;
		engine.pieceTypes[1][1] = 8;
		assertFalse("left tab against right tab", fits(4, 1, 1));
		engine.pieceTypes[1][1] = 0;
		assertTrue("right tab into left socket", fits(4, 1, 1));
		board();
		// Piece 4 above has a bottom tab (4 at its home 1,1); piece 1, from the top row, has a
		// flat top there, while piece 7's type 0 gives it a socket.
		engine.grid[1][0] = 4;
		engine.pieceTypes[1][1] = 4;
		assertFalse("a top-border piece under a bottom tab", fits(1, 1, 1));
		assertTrue("an inner piece with a socket there", fits(7, 1, 1));
		board();
		engine.grid[1][0] = 7;
		// Now piece 4 has a top tab (1), and piece 7 above it, from the bottom row, has a flat
		// bottom.
		engine.pieceTypes[1][1] = 1;
		assertFalse("a top tab under a bottom-border piece", fits(4, 1, 1));
		engine.grid[0][1] = 5;
		assertFalse("a cell already taken", fits(4, 0, 1));
	}

	@Test
	public void pieceShapesMatchTheirNeighboursAndBordersAreFlat()
	{
		engine.columns = 4;
		engine.rows = 3;
		// Rebuilds pieceTypes for a 4x3 board from columns and rows.
		engine.buildPieceShapes();
		byte[][] t = engine.pieceTypes;
		for (int c = 0; c < 4; c++)
		{
			for (int r = 0; r < 3; r++)
			{
				if (c < 3)
				{
					// Across each inner vertical edge exactly one side has a tab: the right bit
					// (2) of a piece differs from the left bit (8) of its neighbour.
					assertNotEquals((t[c][r] >> 1) & 1, (t[c + 1][r] >> 3) & 1);
				}
				if (r < 2)
				{
					// Vertically the same: the bottom bit (4) against the top bit (1) of the piece
					// below.
					assertNotEquals((t[c][r] >> 2) & 1, t[c][r + 1] & 1);
				}
			}
			// Border sides are flat: no top tab in row 0 and no bottom tab in row 2, as columns 0
			// and 3 have none on their outer sides.
			assertEquals(0, t[c][0] & 1);
			assertEquals(0, t[c][2] & 4);
		}
		for (int r = 0; r < 3; r++)
		{
			assertEquals(0, t[0][r] & 8);
			assertEquals(0, t[3][r] & 2);
		}
	}

	@Test
	public void shuffledTrayIsAPermutationWithAnEmptyEnd()
	{
		board();
		engine.shuffleTiles();
		assertEquals(-1, engine.tiles[9]);
		byte[] sorted = Arrays.copyOf(engine.tiles, 9);
		Arrays.sort(sorted);
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, sorted);
	}

	@Test
	public void onePieceOutOfPlaceIsNotSolved()
	{
		board();
		for (int i = 0; i < 9; i++)
		{
			engine.grid[i % 3][i / 3] = (byte) i;
		}
		engine.grid[2][2] = 7;
		engine.grid[1][2] = 8;
		engine.checkSolved();
		assertEquals(31, PuzzleEngine.screenId);
		assertEquals(0, engine.stats[1]);
	}

	@Test
	public void trayStepsSkipEmptySlotsAndStopAtTheEnds()
	{
		board();
		// nextTile(1) skips empty slot 2 and stops at slot 3; nextTile(3) finds no later piece and
		// returns 6, the array's length; prevTile(3) goes back to slot 1 and prevTile(0) returns
		// -1.
		engine.tiles = new byte[] {-1, 3, -1, 5, -1, -1};
		engine.tileTotal = 5;
		engine.tileArrayLength = 6;
		assertEquals(3, engine.nextTile(1));
		assertEquals(6, engine.nextTile(3));
		assertEquals(1, engine.prevTile(3));
		assertEquals(-1, engine.prevTile(0));
	}

	static String stringIn(int encoding, byte[] text)
	{
		byte[] table = new byte[7 + text.length];
		// Byte 0 chooses the encoding and the text is copied in from offset 7; getString(0) reads
		// it back.
		table[0] = (byte) encoding;
		table[1] = 1;
		table[3] = 7;
		table[5] = (byte) table.length;
		System.arraycopy(text, 0, table, 7, text.length);
		PuzzleEngine.stringTable = table;
		return PuzzleEngine.getString(0);
	}

	@Test
	public void getStringReadsEachEncoding() throws Exception
	{
		byte[] saved = PuzzleEngine.stringTable;
		try
		{
			// Encoding 0 is ISO-8859-1, with a carriage return read as a newline; encoding 1 is
			// UTF-16LE.
			assertEquals("Hi\nthere", stringIn(0, "Hi\rthere".getBytes("ISO-8859-1")));
			assertEquals("\u017b\u00f3\u0142w", stringIn(1, "\u017b\u00f3\u0142w".getBytes("UTF-16LE")));
			ByteArrayOutputStream utf = new ByteArrayOutputStream();
			new DataOutputStream(utf).writeUTF("\u017b\u00f3\u0142w");
			// Encoding 2 is modified UTF-8 as DataOutputStream writes it, with its two-byte length
			// prefix cut off.
			assertEquals("\u017b\u00f3\u0142w", stringIn(2, Arrays.copyOfRange(utf.toByteArray(), 2, utf.size())));
		}
		finally
		{
			// Restored so the later tests and the running game read the real strings.
			PuzzleEngine.stringTable = saved;
		}
	}

	@Test
	public void loadingStringsFailsWhenTheLocaleMapMeetsNoLocale() throws Exception
	{
		byte mode = PuzzleEngine.langMode;
		String[][] overrides = PuzzleEngine.langOverrides;
		try
		{
			PuzzleEngine.langMode = 3;
			PuzzleEngine.langOverrides = new String[][] {{"PL", "pl"}};
			// loadStrings is private, so it is reached by reflection; the cast to Object makes
			// invoke pass one null argument rather than a null argument array.
			Method load = PuzzleEngine.class.getDeclaredMethod("loadStrings", String.class);
			load.setAccessible(true);
			assertEquals("the failure is returned, so the start ends the MIDlet", -1, load.invoke(engine, (Object) null));
		}
		finally
		{
			PuzzleEngine.langMode = mode;
			PuzzleEngine.langOverrides = overrides;
		}
	}

	@Test
	public void wrapTextBreaksAtWordsWithinTheWidthAndAtNewlines()
	{
		Font font = Font.getDefaultFont();
		String text = "one two three four five six seven eight";
		// Every line must be narrower than 60 and the lines joined by single spaces must give the
		// text back, so breaks fall only at spaces, which are dropped.
		String[] lines = PuzzleEngine.wrapText(text, font, 60, 0);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], PuzzleEngine.textWidth(lines[i], font) < 60);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals(text, joined.toString());
		// A newline breaks the line even though the text fits in 100.
		assertArrayEquals(new String[] {"ab", "cd"}, PuzzleEngine.wrapText("ab\ncd", font, 100, 0));
	}

	@Test
	public void builtPngDecodesToThePaletteColoursWithIndex255Transparent() throws Exception
	{
		byte[] palette = new byte[768];
		for (int i = 0; i < 768; i++)
		{
			// Palette bytes i*7 and pixel indices i*17 wrap to varied values; pixel 4 alone is set
			// to 255, the index passed as transparent.
			palette[i] = (byte) (i * 7);
		}
		byte[] pixels = new byte[5 * 3];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = (byte) (i * 17);
		}
		pixels[4] = (byte) 255;
		byte[] png = PuzzleEngine.buildPng(pixels, 5, 3, palette, 255);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		for (int i = 0; i < pixels.length; i++)
		{
			// & 0xff turns the signed byte into 0 to 255, so byte -1 is seen as index 255.
			int index = pixels[i] & 0xff;
			int argb = image.getRGB(i % 5, i / 5);
			if (index == 255)
			{
				assertEquals(0, argb >>> 24);
			}
			else
			{
				// The three palette bytes at 3*index are red, green and blue: index 17 reads bytes
				// 357, 364 and 371 wrapped, that is 101, 108 and 115.
				int rgb = (palette[3 * index] & 0xff) << 16 | (palette[3 * index + 1] & 0xff) << 8 | palette[3 * index + 2] & 0xff;
				assertEquals(0xff000000 | rgb, argb);
			}
		}
	}
}
