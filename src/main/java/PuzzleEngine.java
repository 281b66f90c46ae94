/*
 * Runs a jigsaw puzzle game as one MIDlet. The constructor loads language strings, board sizes and
 * theme colours from resources and restores settings, progress and statistics from record stores;
 * startApp then shows the canvas and starts a thread on it. Screens change only through setScreen
 * or showScreen: leaveScreen saves the menu cursor and frees screen data, then initScreen builds
 * menus from the packed scriptData table or, in threaded mode, shows the loading screen while a
 * StateRunner thread runs. keyPressed only records pendingKey, which tick consumes through the
 * menu handlers or handleGameInput, while render draws through drawBackground and drawGame. Pieces
 * are tile numbers moved between the tray array tiles and the board array grid, and level pictures
 * are rebuilt as PNG bytes by buildPng.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Puzzle engine MIDlet with record store backed saves
public class PuzzleEngine extends MIDlet implements CommandListener
{
	/**
	 * Flat list of (record, param) int pairs read by loadScreen. A pair belongs to a screen when
	 * the low 10 bits of param equal the screen id. The low nibble of record picks the entry kind,
	 * bits 4 to 13 usually hold a string id, and bits 14 to 23 an action code. The constructor
	 * overwrites entries 2 to 7 according to which difficulties boardSizes enables, so the table
	 * is per-instance and must not be made static or final.
	 */
	private int[] scriptData = new int[]
	{
		386, 50, -16744044, 99, -16727628, 99, -16711260, 99, 33964067, 50, 24969235, 50, 49152016, 1024,
		49152496, 1025, 18, 31, -16382572, 31, -16252348, 1055, -16235468, 1055, -16448204, 31, -16219628, 1055,
		-16203772, 1055, -16759564, 31, 24969235, 31, 577, 32, 34062371, 1056, 17383475, 1056, 81, 37, -16776620,
		37, 114707, 37, 50855939, 1061, 1077, 33, 16909668, 33, 8198, 33, 11142, 33, 180243, 33, 50528259, 33, 530,
		34, -16007148, 1058, -15990268, 1058, -15974268, 1058, 34062371, 1058, 24969235, 34, 17, 47, 34111523, 1071,
		513, 48, 34111523, 1072, 129, 49, 34111523, 1073, 129, 56, 17219603, 56, 1, 35, 34062371, 1059, 961, 60,
		-16776844, 60, 475155, 60, 51200003, 1084, 1426, 53, -16400268, 53, -15793212, 1077, 34062371, 1077,
		24969235, 53, 465, 54, -16776732, 54, 17285139, 1078, 465, 55, -16776716, 55, 17285139, 1079, 1441, 51,
		34062371, 1075, 17268755, 51, 610, 57, -16351116, 57, -16138140, 1081, -16235468, 1081, -15826876, 1081,
		-15809212, 1081, 33980451, 57, 24969235, 57, 65, 58, 34488355, 1082, 17235987, 58, 1345, 59, -16775852, 59,
		1687571, 1083, 51265539, 1083, 97, 39, -16775932, 39, 344083, 39, 51265539, 1063, 1441, 70, 17268755, 70,
		1249, 73, 17924115, 1097, 1041, 81, 33980451, 81, 1249, 82, 17973267, 1106, 1041, 83, 34062371, 1107,
		17285139, 83, 1041, 84, 34062371, 1108, 1329, 72, -16776204, 72, 34062371, 1096
	};

	// ---- constants ----
	public static final int OPT_STYLE_DYNAMIC = 0;
	public static final int OPT_STYLE_FIXED   = 1;

	/**
	 * Current screen. Ids below 30 are splash, title and loading screens, 30 to 99 are menu or
	 * board-view screens built from scriptData, and 100 and above are game screens drawn by
	 * drawGame. The constructor sets 99 so that startApp builds the canvas only once.
	 */
	public static int screenId;
	/**
	 * Target passed to showScreen. While screenId is temporarily 20 (loading), drawBackground
	 * reads this value to decide whether a progress bar is drawn.
	 */
	public static int screenArg;
	/**
	 * Record of the screen's type entry in scriptData. Only its low nibble is tested: 1 is a text
	 * page, 2 a command list and 5 an options list. leaveScreen uses it to know which vectors to
	 * free.
	 */
	private static int menuType;
	/**
	 * Set only by showScreen; setScreen leaves it unchanged. When true, initScreen starts a
	 * StateRunner thread and switches to loading screen 20 instead of loading the script.
	 */
	public static boolean threadMode;
	/**
	 * Five font slots filled by initFonts. The constructor replaces all of them with the default
	 * font when the first byte of the /m.a resource is zero.
	 */
	private static Font[] fonts = new Font[5];
	private static GameCanvas canvas;

	// saved cursor positions per screen
	private static Vector itemRecords;

	private static Image splashImage = null;
	private static Image titleImage = null;
	/**
	 * Indices into sideItems of the soft-key entries, or -1 when the screen defines none.
	 * loadScreen picks the side from bit 24 of the record.
	 */
	private static int leftItem;
	private static int rightItem;
	/**
	 * False while loadScreen rebuilds the vectors and true once initScreen finishes; the draw code
	 * skips menu content until it is set.
	 */
	private static boolean menuReady = false;
	/**
	 * Count of selectable rows: wrapped text lines on a text page, commands or options on a list.
	 * initScreen resets a restored selectedIndex that is not below it.
	 */
	private static int menuCount = 0;
	/**
	 * How many rows fit between the header and the bottom bar; loadScreen computes it from
	 * screenHeight and the row height of the menu type.
	 */
	private static int visibleRows = 0;
	/**
	 * Per-screen pool of display strings. The label vectors hold only indices into it, and
	 * internString makes equal strings share one index.
	 */
	private static Vector strings;
	/**
	 * Pool of value labels for dynamic options; bytes 1 and up of a dynamic optionValues row are
	 * indices into it.
	 */
	private static Vector optionStrings;
	public static int selectedIndex = 0;
	public static int scrollOffset = 0;
	private static Random _rng = new Random();
	/**
	 * Parallel to the rows of menuLabels (without its title element). Each entry packs the command
	 * code in bits 0 to 9, flag bits 10 to 13 copied from param, and an option index from bit 14
	 * up.
	 */
	private Vector actionIds;
	/**
	 * Packed soft-key entries: command in bits 0 to 9, flags in bits 10 to 13, and from bit 14 up
	 * the frame number used for the soft-key icon.
	 */
	private Vector sideItems;
	/**
	 * Element 0 is the title's string index and the rest are the rows, which is why the draw loops
	 * read element i + 1 for row i.
	 */
	private Vector menuLabels;
	/**
	 * Text-page lines: element 0 is the title and the rest are wrapped lines added by addMenuText.
	 */
	private Vector headerLabels;

	/**
	 * Body of the chosen .lng resource after its two length bytes. Byte 0 selects the character
	 * encoding; after it come little-endian 16-bit offsets that getString reads pairwise.
	 */
	static byte[] stringTable;
	/**
	 * How loadStrings picks a language: 0 none (getString returns a fixed marker), 1 always the
	 * default, 2 the device locale, 3 a lookup through langOverrides.
	 */
	static byte langMode = 0;
	static String defaultLang = "";
	/**
	 * Pairs of upper-case locale and language name, read from /ldf only in mode 3.
	 */
	static String[][] langOverrides = null;

	/**
	 * Screen ids pushed when a command with bit 0x400 opens a new screen; command 6 pops one to go
	 * back, and entering screen 31 clears it.
	 */
	private static Vector commandStack;
	/**
	 * Three option bytes indexed by option number. settings[1] decides which sounds play and
	 * settings[2] is overwritten with themeIndex on every save.
	 */
	public static byte[] settings;
	/**
	 * Copy taken when screen 33 opens; command 12 copies it back, so leaving without saving
	 * restores the previous values.
	 */
	public static byte[] settingsBackup;
	/**
	 * One row per option index, created by loadScreen: byte 0 is the style, followed by string
	 * indices (dynamic) or raw values (fixed).
	 */
	public static byte[][] optionValues;
	public static SoundPlayer sound = new SoundPlayer();

	/**
	 * wrapText cuts each token just after the first of these characters, so the break character
	 * stays on the token before it.
	 */
	private static char[] wordBreakChars = new char[]
	{'\n',' ',',','?','-',':',';','/','.','"','!'};

	/**
	 * Pending reset of marquee states. -1 means none; otherwise render calls clearAnims with it,
	 * so 0 resets every slot, 1 slots 1 and 2, and 2 only slot 2.
	 */
	private static int repaintMode = 0;

	// animated text state tracking
	private static int[][] scrollStates = new int[10][7];
	/**
	 * Counts drawAnimatedText calls in the current frame; render resets it so the same call order
	 * maps to the same scrollStates row.
	 */
	private static int drawCount = 0;

	// puzzle game
	public int pendingKey;
	/**
	 * Game screen to return to after a menu, pause or full view. saveGame writes it first and
	 * loadGame uses it to decide whether board data follows.
	 */
	public int lastScreen;
	/**
	 * Picture size in pixels from /m.a; setupBoardSize divides it by the cell size to get columns
	 * and rows.
	 */
	public int boardPixelW;
	public int boardPixelH;
	/**
	 * Pixel count of a level picture, used as the byte length when reading a .raw resource.
	 */
	public int boardPixelArea;

	public int levelCount;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Time base for updateTimer; screens that pause the clock reset it on entry so the paused time
	 * is not added.
	 */
	public long lastTickTime;
	/**
	 * Saved with progress. It is true until the first started game, which then shows intro screen
	 * 56 once.
	 */
	public boolean firstRun = true;
	public int animTick = 0;
	/**
	 * Frame index (0 or 1) passed to drawImageFrame for the cursor sprite.
	 */
	public int highlightFlag = 0;
	/**
	 * Set when a game screen is entered. Commands 11 and 12 then return to screen 57 instead of
	 * the main menu 31.
	 */
	public boolean resumed = false;
	/**
	 * startGame sets it; while true, tick does nothing and keyPressed drops keys.
	 */
	public static boolean inputLocked = false;
	/**
	 * Cycles 0 to 3 on each loading frame to add up to three dots.
	 */
	public static int dotPhase;
	/**
	 * Loading progress compared against tileTotal when the bar is filled on screens 102 and 107.
	 */
	public static int progressValue;
	public static boolean justUnlocked = false;
	/**
	 * Per difficulty: cell width, cell height and tab padding. A nonzero padding marks the
	 * difficulty as available in the constructor.
	 */
	byte[][] boardSizes;

	/**
	 * Difficulty started directly by command 30 when exactly one is available; -1 means the
	 * difficulty menu (screen 50) is shown instead.
	 */
	int startLevel = -1;
	/**
	 * 16 shapes by 10 bytes, indexed by the 4-bit edge code of a piece. [0] and [1] are the left
	 * and top overhangs in cellPad units, [2] and [3] the width and height class, [4] the part
	 * that forms the body, and [5] onward the sheet rows used by buildPieceMask.
	 */
	public static byte[][] tileInfo;
	public static long splashStart;
	public static Random random = new Random();
	/**
	 * PNG signature and chunk type bytes written by buildPng; iendChunk is the complete closing
	 * chunk, length and CRC included, written unchanged.
	 */
	private static final byte[] pngSignature = new byte[]
	{-119,80,78,71,13,10,26,10};
	private static final byte[] ihdrType = new byte[]
	{73,72,68,82};
	private static final byte[] plteType = new byte[]
	{80,76,84,69};
	private static final byte[] trnsType = new byte[]
	{116,82,78,83};
	private static final byte[] idatType = new byte[]
	{73,68,65,84};
	private static byte[] iendChunk = new byte[]
	{0,0,0,0,73,69,78,68,-82,66,96,-126};
	/**
	 * CRC lookup table, built on the first crc32 call.
	 */
	private static int[] crcTable = null;
	// stats/settings
	int[] stats = new int[3];
	/**
	 * Applied theme index; themeCursor is the one previewed on screen 58 until command 28 applies
	 * it.
	 */
	static int themeIndex;
	static int themeCursor;
	/**
	 * Number of levels the player may pick, restored by loadProgress and raised by checkSolved.
	 */
	int levelsUnlocked;
	int themeCount;
	/**
	 * Three bytes per theme for the cursor colour, read as signed bytes, so each use adds 256 to
	 * negative values to get 0 to 255.
	 */
	byte[] cursorColors = new byte[768];
	// theme colors
	int[] backgroundColors;
	int[] borderColors;
	int[] panelColors;
	int[] uiColors = new int[21];
	boolean newGame = true;

	/**
	 * Palette indices of the current picture, one byte per pixel, read from a .raw resource.
	 */
	byte[] rawBackground;
	byte[] paletteBytes;
	/**
	 * Piece outline mask assembled by buildPieceMask from the edge sheets.
	 */
	byte[] pieceBuffer;
	byte[] tileSheetMedium;
	byte[] tileSheetLarge;
	byte[] tileSheetSmall;
	/**
	 * Edge code per home cell, indexed [col][row]: bit 0 top, bit 1 right, bit 2 bottom, bit 3
	 * left. Facing edges of neighbours always have opposite bits, so at most one of them has the
	 * bit set.
	 */
	byte[][] pieceTypes;
	/**
	 * Piece images indexed by tile number.
	 */
	Image[] pieceImages;
	int columns;
	int rows;
	int tileTotal;
	byte savedCellA = -1;
	int savedCellB = -1;
	int savedCellC = -1;
	/**
	 * Image slots: 0 to levelCount - 1 hold level thumbnails, 10 the cursor sprite, 13 the
	 * soft-key icons, 14 the scroll arrows, 15 to 17 the frame pieces and 18 a corner picture.
	 */
	Image[] images;
	Image previewImage = null;
	/**
	 * Picture shown in the gallery screens 83 and 84, cycling through the unlocked levels.
	 */
	int levelIndex = 0;
	/**
	 * Interaction state on the board: 1 means the selected piece fits the cell, 3 that the cell
	 * can be picked up, 2 that both cell and tray slot are empty, and 0 anything else. 4 is set on
	 * entering the tray and 5 asks handleGameInput to switch to the board.
	 */
	int pieceMode = 4;
	/**
	 * Distance between tray slots; slotStepY is also the height of the tray strip at the bottom of
	 * the screen.
	 */
	int slotStepX;
	int slotStepY;
	boolean gameStarted;
	/**
	 * Board cells indexed [col][row], each holding a tile number or -1 for empty. A tile's home
	 * cell is column tile % columns and row tile / columns.
	 */
	byte[][] grid;
	/**
	 * Screen position of the board's top-left corner; it may be negative when the picture is
	 * larger than the screen.
	 */
	int boardX;
	int boardY;
	int savedBoardX;
	int savedBoardY;
	/**
	 * Tray slots holding tile numbers or -1. There is one slot more than there are pieces, so at
	 * least one slot is always empty.
	 */
	byte[] tiles;
	int tileArrayLength;
	/**
	 * Index of the selected tray slot.
	 */
	int cursorTile;
	int cursorCol = 0;
	int cursorRow = 0;
	int maxCol = 0;
	int maxRow = 0;
	/**
	 * Order in which demoStep drops pieces; entries from shuffleIndex on are still pending.
	 */
	byte[] shuffleOrder;
	int shuffleTick;
	int shuffleIndex;
	boolean shuffleDone;
	int tileImageW;
	int tileImageH;
	/**
	 * Whether the tray strip is shown; when hidden, the board may use the full screen height.
	 */
	boolean showTray = true;
	/**
	 * Cell size on the board; cellPad is how far a tab extends past the cell.
	 */
	int cellW;
	int cellH;
	int cellPad;
	int cellInnerW;
	int cellInnerH;
	int pieceW;
	int pieceH;
	int difficulty = 0;
	int elapsedMs;
	/**
	 * Level being played or picked; leaveScreen on screen 82 moves it to the next level.
	 */
	int levelSelect = 0;
	/**
	 * Fixed-length window of the latest digits pressed on the pause screen; recordCheatKey drops
	 * the first character and appends one, so the length never changes.
	 */
	private static String keyHistory = "n,-!+f#h.....";
	//------------------+
	//  defaults        |
	//------------------+
	public PuzzleEngine()
	{
		// 99 marks "not started", which startApp checks so that resuming after a pause does not
		// build a second canvas.
		screenId = 99;
		initFonts();
		_rng.setSeed(System.currentTimeMillis());
		// A missing or unreadable /ldf or .lng ends the MIDlet before any screen exists.
		exitIfFailed(loadLangTable());
		String locale = System.getProperty("microedition.locale");
		if (locale != null)
		{
			// Upper-casing makes the locale comparable with the upper-case keys in langOverrides.
			locale = locale.toUpperCase();
		}
		exitIfFailed(loadStrings(locale));
		commandStack = new Vector();
		itemRecords = new Vector();
		settings = new byte[3];
		// With no settings record, options 0 and 1 default to 1 and the theme to 0, and are stored
		// at once so the record exists on the next start.
		if (!hasRecord(1))
		{
			settings[0] = 1;
			settings[1] = 1;
			settings[2] = 0;
			saveSettings();
		}
		else
		{
			loadSettings();
		}
		InputStream in = null;
		DataInputStream din = null;
		try
		{
			in = getClass().getResourceAsStream("/m.a");
			din = new DataInputStream(in);

			if (din.readByte() == 0)
			{
				for (int i = 0; i < 5; i++)
				{
					fonts[i] = Font.getDefaultFont();
				}
			}
			levelCount = din.readInt();
			levelsUnlocked = din.readInt();
			boardPixelW = din.readInt();
			boardPixelH = din.readInt();
			themeCount = din.readInt();
			// Fills up to 768 bytes, three per theme, regardless of themeCount.
			din.read(cursorColors);
			backgroundColors = new int[themeCount];
			for (int i = 0; i < themeCount; i++)
			{
				backgroundColors[i] = din.readInt();
			}
			borderColors = new int[themeCount];
			for (int i = 0; i < themeCount; i++)
			{
				borderColors[i] = din.readInt();
			}
			panelColors = new int[themeCount];
			for (int i = 0; i < themeCount; i++)
			{
				panelColors[i] = din.readInt();
			}
			for (int i = 0; i < 21; i++)
			{
				uiColors[i] = din.readInt();
			}
			tileInfo = new byte[16][10];
			for (int i = 0; i < tileInfo.length; i++)
			{
				din.read(tileInfo[i]);
			}
			boardSizes = new byte[3][3];
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					boardSizes[i][j] = din.readByte();
				}
			}
			// Each enabled difficulty (nonzero padding) claims the next pair of scriptData from
			// index 2 and becomes startLevel. If more than one is enabled, setOffset passes 4 and
			// startLevel returns to -1. For example, only difficulty 1 enabled leaves setOffset at
			// 4 and startLevel at 1; difficulties 0 and 2 enabled reach 6 and give -1.
			int setOffset = 2;
			if (boardSizes[0][2] != 0)
			{
				scriptData[2] = -16744044;
				scriptData[3] = 50;
				startLevel = 0;
				setOffset += 2;
			}
			if (boardSizes[1][2] != 0)
			{
				if (boardSizes[0][2] == 0)
				{
					// The value written for the middle difficulty depends on whether the first and
					// third are enabled.
					scriptData[setOffset] = -16727660;
				}
				else if (boardSizes[2][2] == 0)
				{
					scriptData[setOffset] = -16727644;
				}
				else
				{
					scriptData[setOffset] = -16727628;
				}
				scriptData[setOffset + 1] = 50;
				setOffset += 2;
				startLevel = 1;
			}
			if (boardSizes[2][2] != 0)
			{
				scriptData[setOffset] = -16711260;
				scriptData[setOffset + 1] = 50;
				setOffset += 2;
				startLevel = 2;
			}
			// More than one enabled difficulty means the player must choose, so command 30 opens
			// the difficulty menu.
			if (setOffset > 4)
			{
				startLevel = -1;
			}

			boardPixelArea = boardPixelW * boardPixelH;
			// The image slots are allocated only after the resource reads succeed; if /m.a fails,
			// images stays null.
			images = new Image[19];
		}
		catch (Exception e)
		{
			// asset load failed
		}
		finally
		{
			if (din != null)
			{
				try
				{
					din.close();
				}
				catch (Exception e)
				{}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{}
			}
		}
		// Runs after /m.a so that a saved levelsUnlocked replaces the default just read from the
		// resource.
		loadStats();
		loadProgress();
	}

	//------------------+
	//  command history |
	//------------------+
	public void pushState(int state)
	{
		// Called by handleCommand when a command carries bit 0x400, so back (command 6) can return
		// to the screen it came from.
		commandStack.addElement(new Integer(state));
	}

	private int popState()
	{
		// On an empty stack Vector.lastElement throws, so command 6 needs a matching earlier push.
		int state = ((Integer) commandStack.lastElement()).intValue();
		commandStack.removeElement(commandStack.lastElement());
		return state;
	}

	/**
	 * Opening with create set to false throws when the store does not exist, which is the false
	 * case here.
	 */
	private boolean hasStore(int id)
	{
		RecordStore store;
		try
		{
			store = RecordStore.openRecordStore("ByteStorage" + id, false);
		}
		catch (Exception e)
		{
			return false;
		}
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{}
		}
		return true;
	}

	private void deleteStore(int id)
	{
		if (!hasStore(id))
		{
			return;
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, false);
			// The record is deleted before the store itself; stores here hold a single record.
			if (store.getNumRecords() == 1)
			{
				store.deleteRecord(1);
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore("ByteStorage" + id);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Returns record 1 of the store, or a single zero byte when the store or record is missing.
	 * Every caller treats a length of 1 as "no data", so a one-byte record counts as absent.
	 */
	private byte[] readStore(int id)
	{
		RecordStore store = null;
		byte[] data;
		try
		{
			store = RecordStore.openRecordStore("ByteStorage" + id, false);
			data = store.getRecord(1);
		}
		catch (Exception e)
		{
			data = new byte[1];
			data[0] = 0;
		}
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{}
		}
		return data;
	}

	/**
	 * Returns 0 on success, 2 when there is not enough space (less than twice the data size free)
	 * or the store is missing, and 1 on any other failure. The save methods show screen 54 for 2
	 * and 55 for 1.
	 */
	private int writeStore(byte[] data, int id)
	{
		int result = 0;
		RecordStore store = null;
		int created = 0;
		try
		{
			store = RecordStore.openRecordStore("ByteStorage" + id, true);
			// A new store gets a one-byte placeholder record so that setRecord(1) has a record to
			// replace; created remembers it.
			if (store.getNumRecords() < 1)
			{
				store.addRecord(data, 0, 1);
				created = 1;
			}
			if (store.getSizeAvailable() < data.length * 2)
			{
				result = 2;
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
				created = 0;
			}
		}
		catch (RecordStoreNotFoundException e)
		{
			result = 2;
		}
		catch (Exception e)
		{
			result = 1;
		}
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
				// When the placeholder was added but the real data never replaced it, the whole
				// store is deleted so that no one-byte record is left behind.
				if (created != 0)
				{
					deleteStore(id);
				}
			}
			catch (Exception e)
			{}
		}
		return result;
	}

	//------------------+
	//  text layout     |
	//------------------+
	public static String[] wrapText(String input, Font font, int maxWidth, int indentSpaces)
	{
		// Splits the input into tokens that end just after a break character, adds tokens to the
		// current line while its width stays below maxWidth, and ends a line with '\n' otherwise.
		// lineCount counts those breaks, and the text is finally split at '\n' into lineCount + 1
		// trimmed lines. Example with 30-pixel words, 4-pixel spaces and maxWidth 100: "aa bb cc
		// dd" gives line widths 34, 68, 102, so "dd" starts a second line: {"aa bb cc", "dd"}.
		String remaining = input;
		int remainingChars = remaining.length();
		int lineWidth = 0;
		int lineCount = 0;
		String currentToken = "";
		String wrappedText = "";
		int spaceWidth = 0;
		if (indentSpaces > 0)
		{
			// Indentation is paid for by shrinking the usable width; the spaces are added to each
			// line at the end.
			maxWidth -= indentSpaces * font.charWidth(' ');
		}
		while (remaining.length() > 0)
		{
			int breakPos = remaining.length();
			String token = null;
			for (int c = 0; c < wordBreakChars.length; c++)
			{
				int found = remaining.indexOf(wordBreakChars[c]);
				if (found < breakPos && found != -1)
				{
					breakPos = found;
				}
			}
			// No break character left, so the rest of the input is the final token.
			if (breakPos == remaining.length())
			{
				token = remaining.substring(0, breakPos);
				remaining = "";
			}
			else
			{
				token = remaining.substring(0, breakPos + 1);
				remaining = remaining.substring(breakPos + 1, remaining.length());
			}
			int tokenWidth;
			// Width is measured without surrounding blanks so that a trailing space does not push
			// a word to the next line; the space is added separately as spaceWidth.
			if (token.length() <= 1)
			{
				tokenWidth = font.charsWidth(token.toCharArray(), 0, token.length());
			}
			else
			{
				tokenWidth = font.charsWidth(token.trim().toCharArray(), 0, token.trim().length());
			}
			spaceWidth = 0;
			if (token.trim().length() != token.length())
			{
				spaceWidth = font.charWidth(' ');
			}
			// An embedded '\n' in the current line forces a break even if the token would still
			// fit.
			if (lineWidth + tokenWidth < maxWidth && currentToken.indexOf('\n') == -1)
			{
				currentToken = currentToken + token;
				lineWidth += tokenWidth + spaceWidth;
			}
			else
			{
				int charIter = 0;
				// A token wider than the whole line is cut character by character: the part that
				// still fits stays on the current line and the rest continues on new lines.
				if (tokenWidth > maxWidth)
				{
					while (true)
					{
						if (charIter >= token.length())
						{
							break;
						}
						if (lineWidth + font.charWidth(token.charAt(charIter)) < maxWidth)
						{
							lineWidth += font.charWidth(token.charAt(charIter));
							charIter++;
							continue;
						}
						if (charIter > 1)
						{
							currentToken = currentToken + token.substring(0, charIter - 1);
							token = token.substring(charIter - 1, token.length());
							tokenWidth = font.charsWidth(token.trim().toCharArray(), 0, token.trim().length());
						}
						if (tokenWidth < maxWidth)
						{
							if (currentToken.indexOf('\n') == 0)
							{
								lineCount++;
							}
							wrappedText = wrappedText + currentToken;
							if (currentToken.indexOf('\n') == -1 || currentToken.indexOf('\n') == 0)
							{
								wrappedText = wrappedText + '\n';
							}
							currentToken = token;
							lineWidth = tokenWidth + spaceWidth;
							lineCount++;
						}
						else
						{
							if (currentToken.indexOf('\n') == 0)
							{
								lineCount++;
							}
							wrappedText = wrappedText + currentToken;
							if (currentToken.indexOf("\n") == -1 || currentToken.indexOf('\n') == 0)
							{
								wrappedText = wrappedText + '\n';
							}
							currentToken = "";
							lineCount++;
							lineWidth = 0;
							charIter = 0;
							continue;
						}
						break;
					}
				}
				else
				{
					// Normal case: flush the current line and start a new one with this token,
					// adding '\n' unless one is already in the text.
					if (currentToken.length() > 0)
					{
						wrappedText = wrappedText + currentToken;
						if (currentToken.indexOf('\n') == -1 && token.indexOf('\n') != 0)
						{
							wrappedText = wrappedText + '\n';
						}
						if (token.indexOf('\n') != 0 || remaining.indexOf('\n') == 0 && token.indexOf('\n') == 0 || currentToken.indexOf('\n') != -1)
						{
							lineCount++;
						}
					}
					currentToken = token;
					lineWidth = tokenWidth + spaceWidth;
				}
			}
			// When the input is used up, the pending line is appended without a trailing newline.
			if (remaining.length() == 0 && token.length() > 0)
			{
				wrappedText = wrappedText + currentToken;
			}
		}
		String[] lines = new String[lineCount + 1];
		String indent = "";
		if (indentSpaces > 0)
		{
			for (int ind = 0; ind < indentSpaces; ind++)
			{
				indent = indent + ' ';
			}
		}
		int searchPos = 0;
		int i = 0;
		// Splits wrappedText at each '\n' into the array, stopping when lineCount + 1 lines have
		// been filled or no newline is left.
		while ((searchPos != -1) && (lineCount + 1 != i))
		{
			searchPos = wrappedText.indexOf("\n");
			String segment;
			if (searchPos == -1)
			{
				segment = wrappedText.substring(0, wrappedText.length());
			}
			else
			{
				segment = wrappedText.substring(0, searchPos);
			}
			lines[i] = segment.trim();
			if (indentSpaces > 0)
			{
				lines[i] = indent + lines[i];
			}
			if (searchPos >= wrappedText.length() || searchPos == -1)
			{
				wrappedText = "";
				break;
			}
			wrappedText = wrappedText.substring(searchPos + 1, wrappedText.length());
			i++;
		}
		// Text left after the array is full is put into the last filled slot.
		if (lineCount > 0 && wrappedText.length() > 0)
		{
			if (indentSpaces > 0)
			{
				lines[i] = indent + wrappedText;
			}
			else
			{
				lines[i] = wrappedText;
			}
		}
		return lines;
	}

	/**
	 * Sums the per-character widths; a null string measures 0.
	 */
	public static int textWidth(String s, Font f)
	{
		int w = 0;
		if (s == null)
		{
			w = 0;
		}
		else
		{
			for (int i = 0; i < s.length(); i++)
			{
				w = w + f.charWidth(s.charAt(i));
			}
		}
		return w;
	}

	/**
	 * /ldf layout: one skipped byte, the mode byte, a length-prefixed default language name and,
	 * in mode 3 only, a count followed by length-prefixed locale and language pairs. Returns -1 on
	 * a missing stream or any read failure, 0 otherwise.
	 */
	public int loadLangTable()
	{
		InputStream in;
		try
		{
			in = getClass().getResourceAsStream("/ldf");
		}
		catch (Exception e)
		{
			return -1;
		}
		if (in == null)
		{
			return -1;
		}
		try
		{
			byte len;
			byte[] lang;
			in.read();
			langMode = (byte) in.read();
			len = (byte) in.read();
			// Lengths are signed bytes, so a value above 127 gives a negative array size, which is
			// caught and reported as -1.
			lang = new byte[len];
			in.read(lang);
			defaultLang = new String(lang);
			if (langMode == 3)
			{
				byte count;
				count = (byte) in.read();
				langOverrides = new String[count][2];
				for (int i = 0; i < count; i++)
				{
					len = (byte) in.read();
					lang = new byte[len];
					in.read(lang);
					langOverrides[i][0] = new String(lang);
					len = (byte) in.read();
					lang = new byte[len];
					in.read(lang);
					langOverrides[i][1] = new String(lang);
				}
			}
		}
		catch (Exception e)
		{
			return -1;
		}
		try
		{
			in.close();
		}
		catch (Exception e)
		{
			return -1;
		}
		System.gc();
		return 0;
	}

	/**
	 * Picks a language name by langMode, falls back to the default name when no match or file
	 * exists, and reads its .lng resource into stringTable. Returns -1 when mode is 0, no file is
	 * found, or reading fails. In mode 3 a null locale makes compareTo throw, so the method
	 * returns -1.
	 */
	private int loadStrings(String locale)
	{
		int status = 0;
		try
		{
			String langName = null;
			switch (langMode)
			{
				case 0:
					status = -1;
					break;
				case 1:
					langName = defaultLang;
					break;
				case 2:
					langName = locale;
					break;
				case 3:
					boolean searching = true;
					for (int i = 0; i < langOverrides.length && searching; i++)
					{
						if (langOverrides[i][0].compareTo(locale) == 0)
						{
							langName = langOverrides[i][1];
							searching = false;
						}
					}
					break;
			}
			if (status == -1)
			{
				return status;
			}

			if (langName == null)
			{
				langName = defaultLang;
			}

			InputStream in = getClass().getResourceAsStream("/" + langName + ".lng");
			if (in == null)
			{
				if (langName.compareTo(defaultLang) != 0)
				{
					in = getClass().getResourceAsStream("/" + defaultLang + ".lng");
				}
			}
			if (in == null)
			{
				return -1;
			}

			byte[] lengthBytes = new byte[2];
			in.read(lengthBytes, 0, 2);
			// The first two bytes hold the total file length, little-endian, including themselves.
			// For example bytes 0x10 and 0x01 give 272, leaving 270 bytes of table.
			int strLen = ((lengthBytes[1] + 256) % 256) << 8 | ((lengthBytes[0] + 256) % 256);
			strLen = strLen - 2;
			if (strLen < 0)
			{
				return -1;
			}

			byte[] newStringTable = new byte[strLen];
			in.read(newStringTable);
			// The table is swapped in only after the read, so a failed read keeps the previous
			// table.
			stringTable = newStringTable;
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		catch (Exception e)
		{
			return -1;
		}
		return status;
	}

	public void exitIfFailed(int status)
	{
		if (status < 0)
		{
			destroyApp(true);
		}
	}

	/**
	 * String id k maps to offset (k + 1) * 2. Its start position is the little-endian pair at
	 * offset + 1 and offset + 2, and its end the pair at offset + 3 and offset + 4, so each string
	 * ends where the next one starts. Ids outside the table give an empty string, and an unknown
	 * encoding byte or a failed UTF decode gives null.
	 */
	public static String getString(int id)
	{
		if (langMode == 0)
		{
			return "BAADFOOD";
		}
		id++;
		id = id * 2;
		String result = null;
		if (id < 0 || id >= stringTable.length)
		{
			return "";
		}

		int end = (((stringTable[id + 4] + 256) % 256) << 8 | ((stringTable[id + 3] + 256) % 256));
		int start = (((stringTable[id + 2] + 256) % 256) << 8 | ((stringTable[id + 1] + 256) % 256));
		byte[] temporaryStringArray = new byte[end - start];
		System.arraycopy(stringTable, start, temporaryStringArray, 0, temporaryStringArray.length);
		// Byte 0 of the table sets the decoding: 0 platform default bytes, 1 little-endian 16-bit
		// characters, 2 modified UTF-8 read with readUTF. Every variant turns '\r' into '\n',
		// which wrapText treats as a forced line break.
		switch (stringTable[0])
		{
			case 0:
				result = new String(temporaryStringArray, 0, temporaryStringArray.length);
				result = result.replace('\r', '\n');
				break;
			case 1:
				StringBuffer temporaryStringBuffer = new StringBuffer(temporaryStringArray.length / 2);
				for (int i = 0; i < temporaryStringArray.length - 1; i += 2)
				{
					temporaryStringBuffer.append((char) (((temporaryStringArray[i + 1] + 256) % 256) << 8 | ((temporaryStringArray[i] + 256) % 256)));
				}
				result = temporaryStringBuffer.toString();
				result = result.replace('\r', '\n');
				break;
			case 2:
				// readUTF expects a two-byte big-endian length first, so the length is prepended
				// to the raw bytes.
				byte[] temporaryArrayForBytesToUTF = new byte[temporaryStringArray.length + 2];
				temporaryArrayForBytesToUTF[0] = (byte) (temporaryStringArray.length >>> 8);
				temporaryArrayForBytesToUTF[1] = (byte) temporaryStringArray.length;
				System.arraycopy(temporaryStringArray, 0, temporaryArrayForBytesToUTF, 2, temporaryStringArray.length);
				try
				{
					result = new DataInputStream(new ByteArrayInputStream(temporaryArrayForBytesToUTF)).readUTF();
					result = result.replace('\r', '\n');
				}
				catch (Exception e)
				{}
				break;
		}
		return result;
	}

	//--------------------------------------------------+
	//  MIDlet lifecycle                                 |
	//--------------------------------------------------+
	protected void startApp()
	{
		// Only the first start builds the canvas; a later startApp after pauseApp keeps the
		// running screen.
		if (screenId == 99)
		{
			canvas = new GameCanvas(this);
			// The layout code uses this fixed size rather than the canvas size.
			screenWidth = 128;
			screenHeight = 149;
			// The splash screen is initialised before the canvas becomes current so that the first
			// frame already has its images.
			setScreen(0);
			if (canvas != null)
			{
				Display.getDisplay(this).setCurrent(canvas);
				GameCanvas.thread = new Thread(canvas);
				GameCanvas.thread.start();
			}
		}
	}

	protected void pauseApp()
	{}

	/**
	 * Clearing GameCanvas.running tells the canvas loop to end; this can also run from the
	 * constructor through exitIfFailed.
	 */
	protected void destroyApp(boolean uncond)
	{
		canvas = null;
		GameCanvas.running = false;
		notifyDestroyed();
	}

	public void commandAction(Command cmd, Displayable displayable)
	{
		// The command priority carries the command code, with the low 14 bits passed on; a
		// BACK-type command (type 2) sets isBack, which handleCommand does not read.
		handleCommand((cmd.getPriority() & 0x3fff), (cmd.getCommandType() == 2));
	}

	//--------------------------------------------------+
	//  screen loader — reads menu script data           |
	//--------------------------------------------------+
	private Displayable loadScreen(int screenId)
	{
        menuReady = false;
        strings = new Vector();
        selectedIndex = 0;
        menuCount = 0;
        leftItem = -1;
        rightItem = -1;
        sideItems = new Vector();
        // 255 until a row is read, which keeps kind 6 entries from touching optionValues before an
        // option row exists.
        int optCursor = 255;
        for (int i = 0; i < scriptData.length; i += 2)
        {
            int record = scriptData[i];
            int param = scriptData[i + 1];
            if (screenId == (param & 0x3ff))
            {
                switch (record & 0xf)
                {
                case 0:
                    menuType = record;
                    break;
                case 1:
                    headerLabels = new Vector();
                    headerLabels.insertElementAt(new Integer(internString(getString(record >> 4 & 0x3ff), strings)), 0);
                    menuType = record;
                    break;
                case 2:
                    menuLabels = new Vector();
                    menuLabels.insertElementAt(new Integer(internString(getString(record >> 4 & 0x3ff), strings)), 0);
                    actionIds = new Vector();
                    menuType = record;
                    break;
                case 3:
                    // The action part comes from record bits 14 to 23 and the flags from param
                    // bits 10 to 13, so handleCommand later sees bit 0x400 as "push and navigate".
                    sideItems.addElement(new Integer(record >> 14 & 0x3ff | param & 0x3c00 | (record >> 4 & 0x3ff) << 14));
                    if ((record >> 24 & 1) == 1)
                    {
                        rightItem = sideItems.size() - 1;
                    }
                    else if ((record >> 24 & 1) == 0)
                    {
                        leftItem = sideItems.size() - 1;
                    }
                    break;
                case 4:
                    if (headerLabels != null)
                    {
                        addMenuText(getString(record >> 4 & 0x3ff), -1);
                    }
                    if (menuLabels != null)
                    {
                    	// Bits 24 to 31 name the option this row edits; later kind 6 entries
                    	// append values to that option.
                    	optCursor = record >> 24 & 0xff;
                        menuLabels.addElement(new Integer(internString(getString(record >> 4 & 0x3ff), strings)));
                        actionIds.addElement(new Integer(record >> 14 & 0x3ff | param & 0x3c00 | (optCursor) << 14));
                        menuCount++;
                    }
                    break;
                case 5:
                    optionStrings = new Vector();
                    menuLabels = new Vector();
                    menuLabels.insertElementAt(new Integer(internString(getString(record >> 4 & 0x3ff), strings)), 0);
                    actionIds = new Vector();
                    optionValues = new byte[3][];
                    menuType = record;
                    break;
                case 6:
                    // Each value grows the option's row by one byte. The first value creates a
                    // two-byte row, so byte 0 is the style and byte 1 the first value; two dynamic
                    // values give {0, a, b}, where a and b are optionStrings indices.
                    if (menuCount > 0 && optCursor < optionValues.length)
                    {
                        byte[] copyData = optionValues[optCursor];
                        byte[] grownData;
                        if (copyData == null)
                        {
                            grownData = new byte[2];
                        }
                        else
                        {
                            grownData = new byte[copyData.length + 1];
                            System.arraycopy(copyData, 0, grownData, 0, copyData.length);
                        }
                        if ((record >> 4 & 7) == 0)
                        {
                            grownData[0] = OPT_STYLE_DYNAMIC;
                            grownData[grownData.length - 1] = (byte) internString(getString(record >> 7 & 0x3ff), optionStrings);
                            optionValues[optCursor] = grownData;
                        }
                        else if ((record >> 4 & 7) == 1)
                        {
                            grownData[0] = OPT_STYLE_FIXED;
                            grownData[grownData.length - 1] = (byte) (record >> 7 & 0x3ff);
                            optionValues[optCursor] = grownData;
                        }
                    }
                    break;
                }
            }
        }
        visibleRows = 0;
        // Counts how many row heights fit. For a command list on the 149-pixel screen, rows start
        // at y 25 and step by 23 while y + 20 stays within 109: y 25, 48 and 71 fit and 94 does
        // not, so 3 rows.
        switch (menuType & 0xf)
        {
        case 1:
            if (headerLabels != null)
            {
                int currentY = 25;
                while (currentY + fonts[4].getBaselinePosition() + 5 <= screenHeight - 35)
                {
                    currentY += fonts[4].getBaselinePosition() + 5;
                    visibleRows++;
                }
            }
            break;
        case 2:
            if (menuLabels != null)
            {
                int currentY = 25;
                while (currentY + 20 <= screenHeight - 40)
                {
                    currentY += 23;
                    visibleRows++;
                }
            }
            break;
        case 5:
            if (menuLabels != null)
            {
                int currentY = 25;
                while (currentY + fonts[1].getBaselinePosition() + 3 + 20 <= screenHeight - 40)
                {
                    currentY += fonts[1].getBaselinePosition() + 3 + 20 + 3;
                    visibleRows++;
                }
            }
            break;
        }
        return null;
	}

	private void initFonts()
	{
		// Bold large, bold small, plain small, default and plain small, using the MIDP style and
		// size constants.
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, 1, 16);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, 1, 8);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, 0, 8);
        fonts[3] = Font.getDefaultFont();
        fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, 0, 8);
	}

	/**
	 * Returns the index of an equal string in the vector, appending it when absent, so repeated
	 * labels share one entry. A null vector gets a fresh local one whose index the caller can only
	 * discard.
	 */
	private int internString(String str, Vector v)
	{
		if (v == null)
		{
			v = new Vector();
		}
		int r = 0;
		do
		{
			r = v.indexOf(str, r);
			if (r == -1)
			{
				v.addElement(str);
				r = v.size() - 1;
				break;
			}
		}
		while (((String)v.elementAt(r)).length() != str.length());
		return r;
	}

	/**
	 * Searches from the newest entry down and compares only the key bits 0 to 9.
	 */
	private int findItem(int key)
	{
		int i = itemRecords.size();
		while (--i >= 0)
		{
			if ((((Integer) itemRecords.elementAt(i)).intValue() & 0x3ff) == key)
			{
				return i;
			}
		}
		return -1;
	}

	private void putItem(int key, int flags, int value)
	{
		// Example: key 51, selected row 2 and offset 1 pack to 51 + 2 << 10 + 1 << 18 = 264243.
		// The row takes 8 bits, so a selectedIndex above 255 would spill into the offset field.
		int v = (key | flags << 10 | value << 18);
		int idx = findItem(key);
		if (idx == -1)
		{
			itemRecords.addElement(new Integer(v));
		}
		else
		{
			itemRecords.setElementAt(new Integer(v), idx);
		}
	}

	/**
	 * Returns the saved selected row, or 0 for a screen never visited.
	 */
	private int getItemAttr(int key)
	{
		int idx = findItem(key);
		if (idx == -1)
		{
			return 0;
		}
		return ((((Integer) itemRecords.elementAt(idx)).intValue() >> 10) & 0xff);
	}

	private int getItemValue(int key)
	{
		int idx = findItem(key);
		if (idx == -1)
		{
			return 0;
		}
		return (((Integer) itemRecords.elementAt(idx)).intValue() >> 18);
	}

	//--------------------------------------------------+
	//  navigation                                       |
	//--------------------------------------------------+
	public void setScreen(int newId)
	{
		// Leaving first matters: leaveScreen reads the old screenId and menuType to save the
		// cursor and free data before they are replaced.
		leaveScreen();
        menuType = 0;
        screenId = newId;
        initScreen();
	}

	public void showScreen(int arg, boolean threaded)
	{
		// threadMode stays set after this call, so later setScreen calls also run threaded until
		// showScreen is called with false.
		leaveScreen();
        menuType = 0;
        threadMode = threaded;
        screenArg = arg;
        screenId = arg;
        initScreen();
	}

	//--------------------------------------------------+
	//  menu text helpers — wraps and inserts strings    |
	//--------------------------------------------------+
	private void addMenuText(String text, int insertIndex)
	{
        if (headerLabels == null)
        {
            return;
        }
        // Lines are wrapped to the screen width minus margins of 16 and 5 pixels, in the text-page
        // font.
        String[] wrapped = wrapText(text, fonts[4], screenWidth - 16 - 5, 0);
        int i = -1;
        if (insertIndex < 0)
        {
            while (++i < wrapped.length)
            {
                headerLabels.addElement(new Integer(internString(wrapped[i], strings)));
                menuCount++;
            }
        }
        else
        {
            // Each line is inserted at the same index, so several wrapped lines end up in reverse
            // order.
            while (++i < wrapped.length)
            {
                headerLabels.insertElementAt(new Integer(internString(wrapped[i], strings)), insertIndex);
                menuCount++;
            }
        }
	}

	//--------------------------------------------------+
	//  text rendering with marquee scroll               |
	//--------------------------------------------------+
	private static void drawAnimatedText(Graphics g, String text, Font font, int x, int y, int anchor,
	                                     int fillColor, int r2, int g2, int b2,
	                                     int outlineColor, int cx, int cy, int cw, int ch,
	                                     boolean animate, int slot, int outline)
	{
        // Calls past the tenth in a frame draw nothing, because only ten state rows exist.
        if (drawCount < 10)
        {
            if (scrollStates[drawCount][0] == 1)
            {
                // Scrolling happens only when animate is set and the measured text is wider than
                // the clip width cw. After a pause of 5 frames at an end, the offset moves 5
                // pixels every third frame and reverses at either end. Text 120 pixels wide in a
                // 79-pixel box moves 0, 5, ... 45 (the first step at or past 41), pauses, then
                // moves back to 0.
                if (animate && scrollStates[drawCount][4] > cw)
                {
                    if (scrollStates[drawCount][1] == 0)
                    {
                        if (scrollStates[drawCount][2] == 0)
                        {
                            if (scrollStates[drawCount][6] == 0)
                            {
                                scrollStates[drawCount][3] += 5;
                                if (scrollStates[drawCount][3] >= scrollStates[drawCount][4] - cw)
                                {
                                    scrollStates[drawCount][6] = 1;
                                    scrollStates[drawCount][1] = 5;
                                }
                            }
                            else
                            {
                                scrollStates[drawCount][3] -= 5;
                                if (scrollStates[drawCount][3] <= 0)
                                {
                                    scrollStates[drawCount][6] = 0;
                                    scrollStates[drawCount][1] = 5;
                                }
                            }
                            scrollStates[drawCount][2] = 2;
                        }
                        else
                        {
                            scrollStates[drawCount][2]--;
                        }
                    }
                    else
                    {
                        scrollStates[drawCount][1]--;
                    }
                }
            }
            else
            {
                // On the first call for a row the state is only set up, so the text starts
                // unscrolled with a 5-frame pause.
                scrollStates[drawCount][0] = 1;
                scrollStates[drawCount][1] = 5;
                scrollStates[drawCount][4] = textWidth(text, font);
                scrollStates[drawCount][5] = slot;
                scrollStates[drawCount][6] = 0;
            }
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= textWidth(text, font) / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= textWidth(text, font);
            }
            if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= font.getBaselinePosition() / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= font.getBaselinePosition();
            }
            // Scrolling text is left-aligned at the clip's left edge, because centring or right
            // alignment would push its start outside the box.
            if (scrollStates[drawCount][4] > cw && ((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0))
            {
                x = cx;
            }
            // With outline 1 the text gets a one-pixel outline via drawOutlinedText, taking its
            // fill from r2 and its outline from outlineColor; otherwise it is drawn plain in
            // fillColor, clipped to the box.
            if (outline == 1)
            {
                drawOutlinedText(g, text, font, x - scrollStates[drawCount][3] + 1, y, Graphics.LEFT | Graphics.TOP, r2, g2, b2, outlineColor, new int[] { cx, cy, cw + 1, ch });
            }
            else
            {
                g.setFont(font);
                g.setColor(fillColor);
                g.setClip(cx, cy, cw, ch);
                g.drawString(text, x - scrollStates[drawCount][3], y, Graphics.LEFT | Graphics.TOP);
            }
            drawCount++;
        }
	}

	/**
	 * Slots used by the draw code: 0 titles and loading text, 1 option labels, 2 menu rows and
	 * option values. Clearing a slot and every higher one restarts those marquees from offset 0.
	 */
	private static void clearAnims(int slot)
	{
        for (int i = 0; i < scrollStates.length; i++)
        {
            if (scrollStates[i][5] >= slot)
            {
                scrollStates[i] = new int[7];
            }
        }
	}

	/**
	 * Draws the text eight times, shifted one pixel in every direction, in the outline colour,
	 * then once in the fill colour on top. A null clip means the whole screen.
	 */
	private static void drawOutlinedText(Graphics g, String text, Font font, int x, int y, int anchor,
	                                     int fillColor, int r2, int g2, int outlineColor, int[] clipArr)
	{
        int textW = textWidth(text, font);
        int textH = font.getBaselinePosition();
        if (clipArr == null)
        {
            clipArr = new int[] { 0, 0, screenWidth, screenHeight };
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= textH / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= textH;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= textW / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= textW;
        }
        g.setFont(font);
        g.setClip(clipArr[0], clipArr[1], clipArr[2], clipArr[3]);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(fillColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The bar is filled to w * value / max pixels, and the percentage is drawn twice under
	 * complementary clips: black over the empty part and white over the filled part. With w 83 and
	 * value 40 of 100, 33 pixels are filled and "40%" switches colour at that edge. max must not
	 * be 0.
	 */
	private static void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max)
	{
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillRect(x, y, w * value / max, h);
        g.setClip(x + (w * value / max), y, w - (w * value / max), h);
        String percentText = "" + (100 * value / max) + "%";
        g.drawString(percentText, x + ((w - textWidth(percentText, g.getFont())) >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.setClip(x, y, w * value / max, h);
        g.drawString(percentText, x + ((w - textWidth(percentText, g.getFont())) >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
	}

	private void drawBackground(Graphics g)
	{
        int totalRows;
        int i;
        // Screens 31 to 79 get the decorated menu background; 80 to 99 are board views that share
        // the menu logic but draw the board instead.
        if (screenId > 30)
        {
            if (screenId < 80)
            {
                g.setColor(uiColors[2]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(uiColors[13]);
                g.fillRect(0, screenHeight - 18, screenWidth, 18);
                if (images[15] != null && images[16] != null && images[17] != null)
                {
                    g.drawImage(images[15], 0, screenHeight - 18, Graphics.BOTTOM | Graphics.LEFT);
                    // The bottom bar is tiled with images[16] after the corner piece, and the left
                    // edge with images[17] upward from the bar, one extra tile each to cover the
                    // remainder.
                    i = (screenWidth - images[15].getWidth()) / images[16].getWidth() + 1;
                    for (int idx = 0; idx < i; idx++)
                    {
                        g.drawImage(images[16], images[15].getWidth() + idx * images[16].getWidth(), screenHeight - 18, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    i = (screenHeight - (18 + images[15].getHeight() + 20)) / images[17].getHeight() + 1;
                    for (int idx = 0; idx < i; idx++)
                    {
                        g.drawImage(images[17], 0, screenHeight - 18 - images[15].getHeight() - idx * images[17].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
            boolean scrollAvailableAtTop = false;
            boolean scrollAvailableAtBottom = false;
            switch (menuType & 0xf)
            {
            case 1:
                try
                {
                    if (menuReady && headerLabels != null)
                    {
                        if (screenId < 80)
                        {
                            // The first header element is the title. Screens 51 and 70 add the
                            // 1-based level number, and screen 70 shows string 61 instead right
                            // after a level was unlocked.
                            String header = headerLabels != null && 0 < headerLabels.size() ? (String) strings.elementAt(((Integer) headerLabels.elementAt(0)).intValue()) : "null";
                            switch (screenId)
                            {
                            case 51:
                            case 70:
                                header = header + " " + (levelSelect + 1);
                                break;
                            }
                            if (justUnlocked && screenId == 70)
                            {
                                header = getString(61);
                            }
                            if (screenId != 73)
                            {
                                drawAnimatedText(g, header, fonts[0], screenWidth / 2, 10 - fonts[0].getBaselinePosition() / 2, Graphics.HCENTER | Graphics.TOP, uiColors[10], uiColors[10], uiColors[10], uiColors[10], uiColors[11], 0, 0, screenWidth, screenHeight, true, 0, 1);
                            }
                            else
                            {
                                drawAnimatedText(g, header, fonts[0], screenWidth / 2, (screenHeight + 2) / 3, Graphics.VCENTER | Graphics.HCENTER, uiColors[10], uiColors[10], uiColors[10], uiColors[10], uiColors[11], 0, 0, screenWidth, screenHeight, true, 0, 1);
                            }
                        }
                        int currentY = 25;
                        g.setFont(fonts[4]);
                        g.setColor(uiColors[9]);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Rows are drawn from scrollOffset; element i + 1 is used because element
                        // 0 holds the title.
                        i = scrollOffset - 1;
                        totalRows = 0;
                        while (++i + 1 < headerLabels.size() && totalRows < visibleRows)
                        {
                            g.drawString(headerLabels != null && i + 1 < headerLabels.size() ? (String) strings.elementAt(((Integer) headerLabels.elementAt(i + 1)).intValue()) : "null", 16, currentY, Graphics.LEFT | Graphics.TOP);
                            currentY += 5 + fonts[4].getBaselinePosition();
                            totalRows++;
                        }
                        // The first flag is set when rows or (on screen 51) unlocked levels remain
                        // after the view, the second when something lies before; they choose
                        // frames 0 and 1 of the arrow image.
                        if (i < headerLabels.size() - 1)
                        {
                            scrollAvailableAtTop = true;
                        }
                        if (selectedIndex > 0)
                        {
                            scrollAvailableAtBottom = true;
                        }
                        switch (screenId)
                        {
                        case 51:
                            // The next-level arrow is shown only when the following level is
                            // unlocked and exists.
                            if (levelSelect < levelsUnlocked && levelSelect < levelCount - 1)
                            {
                                scrollAvailableAtTop = true;
                            }
                            if (levelSelect > 0)
                            {
                                scrollAvailableAtBottom = true;
                            }
                            // falls through: the level picture is shown as well
                        case 70:
                            if (images[levelSelect] != null)
                            {
                                int imgX = (screenWidth - images[levelSelect].getWidth()) / 2;
                                int imgY = (screenHeight + 2 - images[levelSelect].getHeight()) / 2;
                                g.setColor(uiColors[18]);
                                g.drawRect(imgX - 1, imgY - 1, images[levelSelect].getWidth() + 1, images[levelSelect].getHeight() + 1);
                                g.drawImage(images[levelSelect], imgX, imgY, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        // Theme preview: a swatch in the cursor theme's border, background and
                        // panel colours, with the cursor shape drawn at its centre; both arrows
                        // are shown because themes wrap around.
                        case 58:
                            scrollAvailableAtTop = true;
                            scrollAvailableAtBottom = true;
                            int swX = (screenWidth - 40) / 2;
                            int swY = (screenHeight + 2 - 60) / 2;
                            g.setColor(uiColors[14]);
                            g.fillRect(swX, swY, 40, 60);
                            g.setColor(borderColors[themeCursor]);
                            g.fillRect(swX + 4, swY + 4, 32, 36);
                            g.setColor(backgroundColors[themeCursor]);
                            g.fillRect(swX + 4 + 1, swY + 4 + 1, 30, 34);
                            g.setColor(panelColors[themeCursor]);
                            g.fillRect(swX, swY + 45, 40, 15);
                            g.setColor(uiColors[18]);
                            g.drawRect(swX - 1, swY - 1, 41, 61);
                            g.setColor(uiColors[17]);
                            g.drawLine(swX, swY + 45, swX + 40 - 1, swY + 45);
                            g.setColor(cursorColors[themeCursor * 3] < 0 ? 256 + cursorColors[themeCursor * 3] : cursorColors[themeCursor * 3],
                                       cursorColors[themeCursor * 3 + 1] < 0 ? 256 + cursorColors[themeCursor * 3 + 1] : cursorColors[themeCursor * 3 + 1],
                                       cursorColors[themeCursor * 3 + 2] < 0 ? 256 + cursorColors[themeCursor * 3 + 2] : cursorColors[themeCursor * 3 + 2]);
                            // Moves the reference point to the swatch centre; the rectangles and
                            // the background-coloured lines below form the cursor glyph around it.
                            swX += 20;
                            swY += 22;
                            g.drawRect(swX - 6, swY - 6, 11, 11);
                            g.drawRect(swX - 3, swY - 10, 5, 3);
                            g.drawRect(swX - 3, swY + 6, 5, 3);
                            g.drawRect(swX - 5, swY - 3, 3, 5);
                            g.drawRect(swX + 1, swY - 3, 3, 5);
                            g.setColor(backgroundColors[themeCursor]);
                            g.drawLine(swX - 1, swY - 7, swX - 1, swY + 6);
                            g.drawLine(swX, swY - 7, swX, swY + 6);
                            g.drawLine(swX - 6, swY - 1, swX - 5, swY - 1);
                            g.drawLine(swX - 6, swY, swX - 5, swY);
                            g.drawLine(swX + 4, swY - 1, swX + 5, swY - 1);
                            g.drawLine(swX + 4, swY, swX + 5, swY);
                            g.drawLine(swX - 3, swY - 10, swX - 3, swY - 10);
                            g.drawLine(swX - 3, swY - 7, swX - 3, swY - 7);
                            g.drawLine(swX - 3, swY + 6, swX - 3, swY + 6);
                            g.drawLine(swX - 3, swY + 9, swX - 3, swY + 9);
                            g.drawLine(swX + 2, swY - 10, swX + 2, swY - 10);
                            g.drawLine(swX + 2, swY - 7, swX + 2, swY - 7);
                            g.drawLine(swX + 2, swY + 6, swX + 2, swY + 6);
                            g.drawLine(swX + 2, swY + 9, swX + 2, swY + 9);
                            g.drawLine(swX - 5, swY - 3, swX - 5, swY - 3);
                            g.drawLine(swX - 2, swY - 3, swX - 2, swY - 3);
                            g.drawLine(swX + 1, swY - 3, swX + 1, swY - 3);
                            g.drawLine(swX + 4, swY - 3, swX + 4, swY - 3);
                            g.drawLine(swX - 5, swY + 2, swX - 5, swY + 2);
                            g.drawLine(swX - 2, swY + 2, swX - 2, swY + 2);
                            g.drawLine(swX + 1, swY + 2, swX + 1, swY + 2);
                            g.drawLine(swX + 4, swY + 2, swX + 4, swY + 2);
                            break;
                        // Full view on screen 81 draws every piece at its home cell, unlike the
                        // game board.
                        case 81:
                            drawBoard(g);
                            drawEdges(g);
                            drawTimer(g);
                            break;
                        case 82:
                            drawBoard(g);
                            drawEdges(g);
                            // After the demo assembly (lastScreen 103) the solved picture is shown
                            // without a time.
                            if (lastScreen != 103)
                            {
                                drawTimer(g);
                            }
                            break;
                        case 83:
                        case 84:
                            if (previewImage != null)
                            {
                                g.drawImage(previewImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                                drawEdges(g);
                            }
                            break;
                        }
                    }
                }
                catch (Exception e)
                {}
                break;
            case 2:
                try
                {
                    if (!menuReady || menuLabels == null)
                    {
                        break;
                    }
                    int currentY = 25;
                    if (screenId != 31)
                    {
                        drawAnimatedText(g, menuLabels != null && 0 < menuLabels.size() ? (String) strings.elementAt(((Integer) menuLabels.elementAt(0)).intValue()) : "null", fonts[0], screenWidth / 2, 10 - fonts[0].getBaselinePosition() / 2, Graphics.HCENTER | Graphics.TOP, uiColors[10], uiColors[10], uiColors[10], uiColors[10], uiColors[11], 0, 0, screenWidth, screenHeight, true, 0, 1);
                    }
                    // The main menu uses string 1 as its title instead of its own header entry.
                    if (screenId == 31)
                    {
                        drawAnimatedText(g, getString(1), fonts[0], screenWidth / 2, 10 - fonts[0].getBaselinePosition() / 2, Graphics.HCENTER | Graphics.TOP, uiColors[10], uiColors[10], uiColors[10], uiColors[10], uiColors[11], 0, 0, screenWidth, screenHeight, true, 0, 1);
                    }
                    i = scrollOffset - 1;
                    if (menuLabels != null)
                    {
                        for (totalRows = 0; totalRows < visibleRows; totalRows++)
                        {
                            if (++i + 1 >= menuLabels.size())
                            {
                                break;
                            }
                            // The selected row is a raised box made of three offset rectangles
                            // (shadow, border, face) with a scrolling label in slot 2; other rows
                            // get a static outlined label.
                            if (i == selectedIndex)
                            {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(uiColors[5]);
                                g.fillRect(17, currentY + 1, 87, 22);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(uiColors[4]);
                                g.fillRect(15, currentY - 1, 87, 22);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(uiColors[3]);
                                g.fillRect(16, currentY, 85, 20);
                                drawAnimatedText(g, menuLabels != null && i + 1 < menuLabels.size() ? (String) strings.elementAt(((Integer) menuLabels.elementAt(i + 1)).intValue()) : "null", fonts[1], 19, currentY + (20 - fonts[1].getBaselinePosition()) / 2, Graphics.LEFT | Graphics.TOP, uiColors[6], 0, 0, 0, 0, 19, currentY, 79, 20, true, 2, 0);
                            }
                            else
                            {
                                drawAnimatedText(g, menuLabels != null && i + 1 < menuLabels.size() ? (String) strings.elementAt(((Integer) menuLabels.elementAt(i + 1)).intValue()) : "null", fonts[1], 19, currentY + (20 - fonts[1].getBaselinePosition()) / 2, Graphics.LEFT | Graphics.TOP, uiColors[7], uiColors[7], uiColors[7], uiColors[7], uiColors[8], 19, currentY, 79, 20, false, 2, 1);
                            }
                            currentY += 23;
                        }
                        // Arrow flags follow the selection rather than the scroll position: more
                        // rows below the selected one or a row above it.
                        if (selectedIndex < menuLabels.size() - 2)
                        {
                            scrollAvailableAtTop = true;
                        }
                        if (selectedIndex > 0)
                        {
                            scrollAvailableAtBottom = true;
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Exception in drawMenu.java: ");
                    e.printStackTrace();
                }
                break;
            case 5:
                try
                {
                    Vector labelsToDraw = menuLabels;
                    if (menuReady && labelsToDraw != null && optionStrings != null)
                    {
                        drawAnimatedText(g, labelsToDraw != null && 0 < labelsToDraw.size() ? (String) strings.elementAt(((Integer) labelsToDraw.elementAt(0)).intValue()) : "null", fonts[0], screenWidth / 2, 10 - fonts[0].getBaselinePosition() / 2, Graphics.HCENTER | Graphics.TOP, uiColors[10], uiColors[10], uiColors[10], uiColors[10], uiColors[11], 0, 0, screenWidth, screenHeight, true, 0, 1);
                        int currentY = 25;
                        i = scrollOffset - 1;
                        totalRows = 0;
                        while (++i + 1 < labelsToDraw.size() && totalRows < visibleRows)
                        {
                            // Bits 14 to 21 of the row's action are the option index, which
                            // selects both the settings byte and the optionValues row.
                            int optIdx = ((Integer) actionIds.elementAt(i)).intValue() >> 14 & 0xff;
                            String optText = labelsToDraw != null && i + 1 < labelsToDraw.size() ? (String) strings.elementAt(((Integer) labelsToDraw.elementAt(i + 1)).intValue()) : "null";
                            drawAnimatedText(g, optText, fonts[1], 19, currentY + (20 - fonts[1].getBaselinePosition()) / 2, Graphics.LEFT | Graphics.TOP, uiColors[7], uiColors[7], uiColors[7], uiColors[7], uiColors[8], 19, currentY, 79, 20, i == selectedIndex, 1, 1);
                            currentY += 23;
                            totalRows++;
                            // Below each option label, a dynamic option gets a value box and a
                            // fixed option on the selected row gets a progress bar of its 0 to 100
                            // value.
                            if (i == selectedIndex)
                            {
                                if (optionValues[optIdx][0] == OPT_STYLE_DYNAMIC)
                                {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(uiColors[5]);
                                    g.fillRect(17, currentY + 1, 87, 22);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(uiColors[4]);
                                    g.fillRect(15, currentY - 1, 87, 22);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(uiColors[3]);
                                    g.fillRect(16, currentY, 85, 20);
                                    g.setColor(uiColors[6]);
                                }
                                else
                                {
                                    if (optionValues[optIdx][0] == OPT_STYLE_FIXED)
                                    {
                                        drawProgressBar(g, 16, currentY - 1, 83, g.getFont().getHeight(), settings[optIdx], 100);
                                    }
                                }
                            }
                            else
                            {
                                if (optionValues[optIdx][0] == OPT_STYLE_DYNAMIC)
                                {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(uiColors[5]);
                                    g.fillRect(17, currentY + 1, 87, 22);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(uiColors[4]);
                                    g.fillRect(15, currentY - 1, 87, 22);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.setColor(uiColors[3]);
                                    g.fillRect(16, currentY, 85, 20);
                                    g.setColor(uiColors[6]);
                                }
                            }
                            // The value index is settings[option]; an index with no matching label
                            // (1 + index past the row) or a fixed option draws no text.
                            if (settings[optIdx] + 1 >= optionValues[optIdx].length || optionValues[optIdx][0] != OPT_STYLE_DYNAMIC)
                            {
                                continue;
                            }
                            // Example: row {0, 3, 4} and setting 1 shows optionStrings element 4
                            // inside angle brackets.
                            String valLabel = "<" + optionStrings.elementAt(optionValues[optIdx][1 + settings[optIdx]]) + ">";
                            if (i == selectedIndex)
                            {
                                drawAnimatedText(g, valLabel, fonts[1], 19, currentY + (20 - fonts[1].getBaselinePosition()) / 2, Graphics.LEFT | Graphics.TOP, uiColors[10], 0, 0, 0, 0, 19, currentY, 79, 20, true, 2, 0);
                            }
                            else
                            {
                                drawAnimatedText(g, valLabel, fonts[1], 19, currentY + (20 - fonts[1].getBaselinePosition()) / 2, Graphics.LEFT | Graphics.TOP, uiColors[6], 0, 0, 0, 0, 19, currentY, 79, 20, false, 2, 0);
                            }
                            currentY += 23;
                        }
                        if (selectedIndex < labelsToDraw.size() - 2)
                        {
                            scrollAvailableAtTop = true;
                        }
                        if (selectedIndex > 0)
                        {
                            scrollAvailableAtBottom = true;
                        }
                    }
                }
                catch (Exception e)
                {}
                break;
            }
            // Arrows and the corner picture belong to the decorated screens only.
            if (screenId < 80)
            {
                if (scrollAvailableAtTop)
                {
                    drawImageFrame(g, images[14], 0, 12, 8, (screenWidth - 3) / 2 - 12, screenHeight - 4 - 8, Graphics.TOP | Graphics.LEFT);
                }
                if (scrollAvailableAtBottom)
                {
                    drawImageFrame(g, images[14], 1, 12, 8, (screenWidth + 3) / 2, screenHeight - 4 - 8, Graphics.TOP | Graphics.LEFT);
                }
                if (images[18] != null)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(images[18], screenWidth, screenHeight - 18, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            if (sideItems != null)
            {
                if (leftItem > -1)
                {
                    // The packed side item from bit 14 up is the frame of the soft-key icon strip.
                    drawImageFrame(g, images[13], ((Integer) sideItems.elementAt(leftItem)).intValue() >> 14, 12, 12, 5, screenHeight - 12 - 3, Graphics.TOP | Graphics.LEFT);
                }
                if (rightItem > -1)
                {
                    drawImageFrame(g, images[13], ((Integer) sideItems.elementAt(rightItem)).intValue() >> 14, 12, 12, screenWidth - 5 - 12, screenHeight - images[13].getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            // Screens 30 and below: 0 splash, 1 title, 20 loading, and 99 blank white before
            // startApp has run.
            switch (screenId)
            {
            case 0:
                g.setColor(uiColors[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null)
                {
                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 1:
                g.setColor(uiColors[1]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (titleImage != null)
                {
                    g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 20:
                // The progress frame is drawn only for loads that lead to 102 or 107; the fill
                // itself appears only when drawLoading runs on those screens from drawGame.
                if (screenArg == 102 || screenArg == 107)
                {
                    drawLoading(g, true);
                }
                else
                {
                    drawLoading(g, false);
                }
                break;
            case 99:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            }
        }
	}

	private void drawLoading(Graphics g, boolean showProgress)
	{
        String label = getString(70);
        // Cycles 1, 2, 3, 0 per frame, adding that many dots.
        dotPhase = (dotPhase + 1) % 4;
        switch (dotPhase)
        {
        case 1:
            label = label + ".";
            break;
        case 2:
            label = label + "..";
            break;
        case 3:
            label = label + "...";
            break;
        case 0:
            break;
        }
        g.setColor(uiColors[2]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centring on the three-dot width keeps the text from shifting as dots are added.
        int centerX = (screenWidth - fonts[1].stringWidth(getString(70) + "...")) / 2;
        int centerY = screenHeight / 2;
        drawAnimatedText(g, label, fonts[1], centerX, centerY, Graphics.BOTTOM | Graphics.LEFT, uiColors[7], uiColors[7], uiColors[7], uiColors[7], uiColors[8], 0, 0, screenWidth, screenHeight, true, 0, 1);
        if (showProgress)
        {
            int barW = screenWidth / 2;
            int barH = fonts[1].getHeight() / 2;
            int barX = (screenWidth - barW) / 2;
            int barY = centerY + (fonts[1].getHeight() / 2);
            g.setColor(uiColors[8]);
            g.drawRect(barX, barY, barW, barH);
            // Fills the bar inside its border in proportion to progressValue / tileTotal: width 64
            // gives 63 inner pixels, and 10 of 40 pieces give 15.
            switch (screenId)
            {
            case 102:
            case 107:
                barX++;
                barY++;
                barW--;
                barH--;
                int filled = barW * progressValue / tileTotal;
                g.setColor(uiColors[7]);
                g.fillRect(barX, barY, filled, barH);
                break;
            }
        }
	}

	/**
	 * Store 2 holds unlocked levels and the first-run flag; loadProgress reads them back in the
	 * same order.
	 */
	public void saveProgress()
	{
		ByteArrayOutputStream out = null;
		DataOutputStream dout = null;
		try
		{
			out = new ByteArrayOutputStream();
			dout = new DataOutputStream(out);
			dout.writeInt(levelsUnlocked);
			dout.writeBoolean(firstRun);
			int status = writeStore(out.toByteArray(), 2);
			if (status == 2)
			{
				setScreen(54);
			}
			else if (status == 1)
			{
				setScreen(55);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				out.close();
				dout.close();
			}
			catch (Exception e)
			{}
		}
	}

	public void loadProgress()
	{
		byte[] inbuf;
		inbuf = readStore(2);
		// Without a record the fields keep their current values, the level count from /m.a and
		// firstRun true.
		if (inbuf.length == 1)
		{
			return;
		}
		ByteArrayInputStream in = null;
		DataInputStream din = null;
		try
		{
			in = new ByteArrayInputStream(inbuf);
			din = new DataInputStream(in);
			levelsUnlocked = din.readInt();
			firstRun = din.readBoolean();
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				in.close();
				din.close();
			}
			catch (Exception e)
			{}
		}
	}

	public void saveStats()
	{
		ByteArrayOutputStream out = null;
		DataOutputStream dout = null;
		try
		{
			out = new ByteArrayOutputStream();
			dout = new DataOutputStream(out);
			dout.writeInt(stats[0]);
			dout.writeInt(stats[1]);
			dout.writeInt(stats[2]);
			int status = writeStore(out.toByteArray(), 4);
			if (status == 2)
			{
				setScreen(54);
			}
			else if (status == 1)
			{
				setScreen(55);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				out.close();
				dout.close();
			}
			catch (Exception e)
			{}
		}
	}

	public void loadStats()
	{
		byte[] inbuf;
		inbuf = readStore(4);
		// Without a record all three statistics start at 0.
		if (inbuf.length == 1)
		{
			stats[0] = 0;
			stats[1] = 0;
			stats[2] = 0;
			return;
		}
		ByteArrayInputStream in = null;
		DataInputStream din = null;
		try
		{
			in = new ByteArrayInputStream(inbuf);
			din = new DataInputStream(in);
			stats[0] = din.readInt();
			stats[1] = din.readInt();
			stats[2] = din.readInt();
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				in.close();
				din.close();
			}
			catch (Exception e)
			{}
		}
	}

	public void saveSettings()
	{
		ByteArrayOutputStream out = null;
		DataOutputStream dout = null;
		try
		{
			out = new ByteArrayOutputStream();
			dout = new DataOutputStream(out);
			// The theme is stored in the third settings byte.
			settings[2] = (byte) themeIndex;
			dout.write(settings);
			int status = writeStore(out.toByteArray(), 1);
			if (status == 2)
			{
				setScreen(54);
			}
			else if (status == 1)
			{
				setScreen(55);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				out.close();
				dout.close();
			}
			catch (Exception e)
			{}
		}
	}

	public void loadSettings()
	{
		byte[] inbuf;
		inbuf = readStore(1);
		// Reached only when a one-byte record exists, because the constructor checks hasRecord
		// first.
		if (inbuf.length == 1)
		{
			themeIndex = 0;
			for (int i = 0; i < 3; i++)
			{
				settings[i] = 0;
			}
			return;
		}
		ByteArrayInputStream in = null;
		DataInputStream din = null;
		try
		{
			in = new ByteArrayInputStream(inbuf);
			din = new DataInputStream(in);
			din.read(settings);
			themeIndex = settings[2];
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				in.close();
				din.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Store 3 holds a game in progress, but only when lastScreen is 104 or 105. The layout is
	 * screen, level, time, difficulty, columns, rows, board position, mode, three saved values,
	 * cursor, tray bytes, then the grid and edge codes, row by row. saveGame(false) writes a
	 * single zero byte, which readStore's one-byte rule turns into "no saved game". The board
	 * arrays are released afterwards, so a game must be rebuilt before it is drawn again.
	 */
	public void saveGame(boolean saveAll)
	{
		ByteArrayOutputStream out = null;
		DataOutputStream dout = null;
		try
		{
			out = new ByteArrayOutputStream();
			dout = new DataOutputStream(out);
			if (saveAll)
			{
				switch (lastScreen)
				{
					case 104:
					case 105:
						dout.writeByte(lastScreen);
						dout.writeByte(levelSelect);
						dout.writeInt(elapsedMs);
						dout.writeByte(difficulty);
                        dout.writeByte(columns);
                        dout.writeByte(rows);
						dout.writeInt(boardX);
						dout.writeInt(boardY);
						dout.writeByte(pieceMode);
						dout.writeByte(savedCellA);
                        dout.writeInt(savedCellB);
                        dout.writeInt(savedCellC);
						dout.writeByte(cursorCol);
						dout.writeByte(cursorRow);
						dout.writeInt(cursorTile);
						for (int i = 0; i < tileArrayLength; i++)
						{
							dout.writeByte(tiles[i]);
						}
						// Outer loop over rows and inner over columns, matching the read order in
						// loadGame.
						for (int i = 0; i < rows; i++)
						{
							for (int s = 0; s < columns; s++)
							{
								dout.writeByte(grid[s][i]);
							}
						}
						for (int i = 0; i < rows; i++)
						{
							for (int s = 0; s < columns; s++)
							{
								dout.writeByte(pieceTypes[s][i]);
							}
						}
						break;
				}
			}
			else
			{
				dout.writeByte(0);
			}
			int status = writeStore(out.toByteArray(), 3);
			if (status == 2)
			{
				setScreen(54);
			}
			else if (status == 1)
			{
				setScreen(55);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				out.close();
				dout.close();
			}
			catch (Exception e)
			{}
		}
		grid = null;
		pieceTypes = null;
		pieceImages = null;
	}

	/**
	 * Reads the layout written by saveGame. A missing or one-byte record shows screen 55, and a
	 * stored screen other than 104 or 105 reads nothing more.
	 */
	public void loadGame()
	{
		byte[] inbuf;
		inbuf = readStore(3);
		if (inbuf.length == 1)
		{
			setScreen(55);
			return;
		}
		ByteArrayInputStream in = null;
		DataInputStream din = null;
		try
		{
			in = new ByteArrayInputStream(inbuf);
			din = new DataInputStream(in);
			lastScreen = din.readByte();
			switch (lastScreen)
			{
				case 104:
				case 105:
					levelSelect = din.readByte();
					elapsedMs = din.readInt();
					difficulty = din.readByte();
                    columns = din.readByte();
                    rows = din.readByte();
					boardX = din.readInt();
					boardY = din.readInt();
					pieceMode = din.readByte();
					savedCellA = din.readByte();
                    savedCellB = din.readInt();
                    savedCellC = din.readInt();
					cursorCol = din.readByte();
					cursorRow = din.readByte();
					cursorTile = din.readInt();
					// Recomputed the same way as in setupBoardSize: one tray slot more than there
					// are pieces.
					tileArrayLength = columns * rows + 1;
					tiles = new byte[tileArrayLength];
					for (int i = 0; i < tileArrayLength; i++)
					{
						tiles[i] = din.readByte();
					}
					grid = new byte[columns][rows];
					for (int i = 0; i < rows; i++)
					{
						for (int s = 0; s < columns; s++)
						{
							grid[s][i] = din.readByte();
						}
					}
					pieceTypes = new byte[columns][rows];
					for (int i = 0; i < rows; i++)
					{
						for (int s = 0; s < columns; s++)
						{
							pieceTypes[s][i] = din.readByte();
						}
					}
					break;
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				in.close();
				din.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * True only for a record longer than one byte, so saveGame(false) counts as no save.
	 */
	public boolean hasRecord(int id)
	{
		byte[] inbuf;
		inbuf = readStore(id);
		if (inbuf == null)
		{
			return false;
		}
		if (inbuf.length == 1)
		{
			return false;
		}
		return true;
	}

	//--------------------------------------------------+
	//  screen enter / leave                             |
	//--------------------------------------------------+
	private void initScreen()
	{
		repaintMode = 0;
		Thread loader = null;
		// A threaded switch shows loading screen 20 at once, and its StateRunner starts only at
		// the end, after the state below is set.
		if (threadMode)
		{
			loader = new StateRunner(this);
			dotPhase = 0;
			progressValue = 0;
			screenId = 20;
		}
		else if (screenId < 100)
		{
			loadScreen(screenId);
		}
		switch (screenId)
		{
			case 0:
				try
				{
					splashImage = Image.createImage("/65000.png");
					titleImage = Image.createImage("/65001.png");
				}
				catch (Exception e)
				{
					splashImage = null;
					titleImage = null;
				}
				// tick moves on from splash and title three seconds after this time.
				splashStart = System.currentTimeMillis();
				break;
			case 1:
				if (settings[1] == 1 || settings[1] == 2)
				{
					sound.play(0);
				}
				splashStart = System.currentTimeMillis();
				break;
			case 31:
				if (commandStack != null)
				{
					commandStack.removeAllElements();
				}
				lastScreen = 31;
				break;
			case 32:
			{
				loadStats();
				// Example: 3,725,000 ms is 3725 s, 62 min, so 1 h, 2 min, 5 s, shown as "1:02:05".
				// Minutes and seconds are padded to two digits, hours are left out when 0, and
				// more than 10000 hours shows a fixed maximum.
				int totalSeconds = stats[2] / 1000;
				int totalMinutes = totalSeconds / 60;
				int hours = totalMinutes / 60;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				String time = "";
				if (hours > 0)
				{
					time = "" + hours + ":";
				}
				if (minutes < 10)
				{
					time = time + "0";
				}
				time = time + minutes + ":";
				if (seconds < 10)
				{
					time = time + "0";
				}
				time = time + seconds;
				if (hours > 10000)
				{
					time = "9999:59:59";
				}
				// The statistics page is one wrapped text: points, solved count and total time,
				// each after its label.
				addMenuText(getString(81) + ":\n" + stats[0] + "\n\n" + getString(77) + ":\n" + stats[1] + "\n\n" + getString(91) + ":\n" + time, -1);
				break;
			}
			case 33:
				if (settingsBackup == null)
				{
					settingsBackup = new byte[3];
				}
				System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
				break;
			case 35:
			{
				char[] date = "03-08-2006".toCharArray();
				addMenuText("(c) 20" + date[8] + date[9] + ", \n" + getString(92), -1);
				addMenuText(getAppProperty("MIDlet-Name"), -1);
				addMenuText("v." + getAppProperty("MIDlet-Version"), -1);
				break;
			}
			case 47:
				addMenuText(getString(34), -1);
				addMenuText("\n", -1);
				addMenuText(getString(59), -1);
				break;
			case 48:
				addMenuText(getString(35), -1);
				break;
			case 49:
			case 56:
				addMenuText(getString(39) + ", " + getString(49) + ": " + getString(20) + "/ " + getString(9) + "\n\n"
						+ getString(43) + ", " + getString(46) + ": " + getString(17) + "\n\n"
						+ getString(40) + ", " + getString(52) + ": " + getString(12) + "\n\n"
						+ getString(41) + ", " + getString(48) + ": " + getString(15) + "\n\n"
						+ getString(42) + ", " + getString(50) + ": " + getString(16) + "\n\n"
						+ getString(45) + ": " + getString(18) + "\n\n"
						+ getString(47) + ": " + getString(19) + "\n\n"
						+ getString(51) + ": " + getString(13) + "\n\n"
						+ getString(53) + ": " + getString(14) + "\n\n"
						+ getString(44) + ": " + getString(68) + "\n\n"
						+ getString(54) + ": " + getString(21) + "\n\n"
						+ getString(55) + ": " + getString(10) + "\n\n"
						+ getString(56) + ": " + getString(22) + "\n\n"
						+ getString(57) + ": " + getString(11) + "\n", -1);
				break;
			case 58:
				themeCursor = themeIndex;
				break;
			case 70:
				loadLevelImage(levelSelect);
				break;
			case 81:
				// The play position is saved so leaveScreen can restore it after the centred full
				// view.
				savedBoardX = boardX;
				savedBoardY = boardY;
				boardX = (screenWidth - boardPixelW) / 2;
				boardY = (screenHeight - boardPixelH) / 2;
				// falls through: the timer restarts as well
			case 105:
				lastTickTime = System.currentTimeMillis();
				break;
			case 82:
				boardX = (screenWidth - boardPixelW) / 2;
				boardY = (screenHeight - boardPixelH) / 2;
				showTray = false;
				if (settings[1] == 1)
				{
					sound.play(0);
				}
				break;
			case 83:
			case 84:
				levelIndex = 0;
				if (levelsUnlocked != 0)
				{
					showTray = false;
					boardX = (screenWidth - boardPixelW) / 2;
					boardY = (screenHeight - boardPixelH) / 2;
					loadPreview(levelIndex);
				}
				break;
			case 103:
				startDemo();
				boardX = (screenWidth - boardPixelW) / 2;
				boardY = (screenHeight - boardPixelH) / 2;
				showTray = false;
				break;
			case 104:
				lastTickTime = System.currentTimeMillis();
				break;
			case 106:
				if (settings[1] == 2)
				{
					sound.stopAll();
				}
				break;
			default:
				break;
		}
		if (canvas != null)
		{
			// Restores the cursor this screen had when last left, falling back to row 0 when the
			// saved row no longer exists.
			selectedIndex = getItemAttr(screenId);
			if (menuCount <= selectedIndex)
			{
				selectedIndex = 0;
			}
			scrollOffset = getItemValue(screenId);
		}
		if (loader != null)
		{
			loader.start();
		}
		// Set last so the draw code never sees half-built vectors.
		menuReady = true;
	}

	private void leaveScreen()
	{
		switch (screenId)
		{
			case 0:
				splashImage = null;
				break;
			case 1:
				titleImage = null;
				break;
			case 70:
				if (justUnlocked)
				{
					justUnlocked = false;
				}
				break;
			case 81:
				boardX = savedBoardX;
				boardY = savedBoardY;
				break;
			case 82:
				grid = null;
				pieceTypes = null;
				pieceImages = null;
				System.gc();
				// After the demo the level advances only when the next one is unlocked; after a
				// real solve it moves on, wrapping to level 0 after the last.
				if (lastScreen == 103)
				{
					if (levelSelect < levelsUnlocked && levelsUnlocked != levelCount)
					{
						levelSelect++;
					}
				}
				else if (levelSelect < levelCount - 1)
				{
					levelSelect++;
				}
				else
				{
					levelSelect = 0;
				}
				lastScreen = 82;
				break;
			case 102:
				pieceMode = 4;
				break;
			case 106:
				lastTickTime = System.currentTimeMillis();
				break;
			default:
				break;
		}
		switch (menuType & 0xf)
		{
			case 1:
				headerLabels = null;
				break;
			case 2:
				// List screens keep their cursor for the next visit; text pages only free their
				// lines.
				putItem(screenId, selectedIndex, scrollOffset);
				actionIds = null;
				menuLabels = null;
				break;
			case 5:
				putItem(screenId, selectedIndex, scrollOffset);
				menuLabels = null;
				optionStrings = null;
				actionIds = null;
				break;
			default:
				break;
		}
		sideItems = null;
	}

	//--------------------------------------------------+
	//  commands                                         |
	//--------------------------------------------------+
	public void handleCommand(int cmd, boolean isBack)
	{
		// Bit 0x400 means "open screen": the current screen is pushed and the low 10 bits name the
		// target. The switch below still runs on the same low bits, so a code that is also a
		// command acts twice.
		if ((cmd & 0x400) != 0)
		{
			pushState(screenId);
			setScreen(cmd & 0x3ff);
		}
		// Back clears this screen's saved cursor, drops bits 4 to 7 of menuType and returns to the
		// last pushed screen.
		if ((cmd & 0x3ff) == 6)
		{
			putItem(screenId, 0, 0);
			selectedIndex = 0;
			scrollOffset = 0;
			menuType &= ~0xf0;
			setScreen(popState());
			return;
		}
		switch (cmd & 0x3ff)
		{
			case 1:
				destroyApp(true);
				break;
			case 2:
				// Difficulties 0 to 2 start a game through threaded loading screen 102.
				difficulty = 0;
				showScreen(102, true);
				break;
			case 3:
				difficulty = 1;
				showScreen(102, true);
				break;
			case 4:
				difficulty = 2;
				showScreen(102, true);
				break;
			case 7:
				for (int i = 0; i < 3; i++)
				{
					stats[i] = 0;
				}
				saveStats();
				setScreen(32);
				break;
			case 11:
				saveSettings();
				// Leaving the settings with sound modes 0 or 1 stops any running sound.
				if (settings[1] == 0 || settings[1] == 1)
				{
					sound.stopAll();
				}
				if (resumed)
				{
					setScreen(57);
					break;
				}
				setScreen(31);
				break;
			case 12:
				System.arraycopy(settingsBackup, 0, settings, 0, settings.length);
				if (resumed)
				{
					setScreen(57);
					break;
				}
				setScreen(31);
				break;
			// The gallery opens screen 83 with several unlocked levels, 84 with one, and 72 with
			// none.
			case 20:
				if (levelsUnlocked > 1)
				{
					setScreen(83);
					break;
				}
				if (levelsUnlocked == 1)
				{
					setScreen(84);
					break;
				}
				setScreen(72);
				break;
			case 21:
				resumed = false;
				saveGame(true);
				setScreen(31);
				break;
			case 23:
				newGame = false;
				showScreen(107, true);
				break;
			case 24:
				newGame = true;
				// An existing saved game first asks on screen 53; thumbnails are loaded through a
				// threaded switch when the last one is still missing.
				if (hasRecord(3))
				{
					setScreen(53);
					break;
				}
				if (images[levelCount - 1] == null)
				{
					showScreen(51, true);
					break;
				}
				setScreen(51);
				break;
			case 25:
				if (newGame)
				{
					setScreen(51);
					break;
				}
				setScreen(70);
				break;
			case 26:
				setScreen(lastScreen);
				break;
			case 27:
				setScreen(104);
				resumed = true;
				lastTickTime = System.currentTimeMillis();
				break;
			case 28:
				themeIndex = themeCursor;
				saveSettings();
				setScreen(57);
				break;
			case 29:
				saveGame(false);
				if (images[levelCount - 1] == null)
				{
					showScreen(51, true);
					break;
				}
				setScreen(51);
				break;
			case 30:
				switch (startLevel)
				{
					case -1:
						setScreen(50);
						break;
					case 0:
						difficulty = 0;
						showScreen(102, true);
						break;
					case 1:
						difficulty = 1;
						showScreen(102, true);
						break;
					case 2:
						difficulty = 2;
						showScreen(102, true);
						break;
					default:
						break;
				}
				break;
			case 31:
				// The cmd < 1023 test fails when bit 0x400 is set, so only the plain command
				// cycles to the next unlocked picture, wrapping to 0.
				if (cmd < 1023 && levelsUnlocked > 1)
				{
					previewImage = null;
					boardX = (screenWidth - boardPixelW) / 2;
					boardY = (screenHeight - boardPixelH) / 2;
					if (levelIndex < levelsUnlocked - 1)
					{
						levelIndex++;
					}
					else
					{
						levelIndex = 0;
					}
					loadPreview(levelIndex);
				}
				break;
			case 500:
				if (actionIds != null && actionIds.size() > 0)
				{
					// & 0x3fff keeps the action and flag bits and drops the option index.
					handleCommand(((Integer) actionIds.elementAt(selectedIndex)).intValue() & 0x3fff, false);
				}
				break;
			default:
				break;
		}
		pendingKey = 0;
	}

	//--------------------------------------------------+
	//  per-frame update                                 |
	//--------------------------------------------------+
	public void tick()
	{
		// Everything waits while a game is being prepared.
		if (!inputLocked)
		{
			if (screenId < 30)
			{
				// Splash advances to title, title to the main menu three seconds after each
				// started, and any key skips straight to the main menu.
				if (splashStart + 3000L < System.currentTimeMillis())
				{
					if (screenId != 1)
					{
						setScreen(screenId + 1);
					}
					else
					{
						showScreen(31, true);
					}
				}
				if (pendingKey != 0)
				{
					splashImage = null;
					titleImage = null;
					showScreen(31, true);
					pendingKey = 0;
					return;
				}
			}
			else if (screenId < 100)
			{
				// Counts 0 to 12 and wraps.
				if (animTick < 12)
				{
					animTick++;
				}
				else
				{
					animTick = 0;
				}
				switch (pendingKey)
				{
					case -22:
						// The two soft keys run their side item unless its action code is 19.
						if (rightItem > -1 && sideItems != null && (((Integer) sideItems.elementAt(rightItem)).intValue() & 0x3ff) != 19)
						{
							handleCommand(((Integer) sideItems.elementAt(rightItem)).intValue() & 0x3fff, false);
							pendingKey = 0;
							if (settings[1] == 1)
							{
								sound.play(-1);
							}
							return;
						}
						break;
					case -21:
						if (leftItem > -1 && sideItems != null && (((Integer) sideItems.elementAt(leftItem)).intValue() & 0x3ff) != 19)
						{
							handleCommand(((Integer) sideItems.elementAt(leftItem)).intValue() & 0x3fff, false);
							pendingKey = 0;
							if (settings[1] == 1)
							{
								sound.play(-1);
							}
							return;
						}
						break;
					default:
						break;
				}
				if (screenId == 81)
				{
					updateTimer();
				}
				switch (menuType & 0xf)
				{
					case 1:
						// The labelled block lets screens 51, 58 and the default text page skip
						// the board panning below; 81 and 82 to 84 fall through to it. On 81, key
						// '0' opens pause screen 106 and panning still runs afterwards.
						handled:
						{
							switch (screenId)
							{
								case 51:
									switch (pendingKey)
									{
										case -6:
										case 56:
											// The level picker moves only within unlocked levels
											// and the existing level count.
											if (levelSelect < levelsUnlocked && levelSelect < levelCount - 1)
											{
												levelSelect++;
											}
											break;
										case -1:
										case 50:
											if (levelSelect > 0)
											{
												levelSelect--;
											}
											break;
										default:
											break;
									}
									break handled;
								case 58:
									switch (pendingKey)
									{
										case -20:
										case 53:
											handleCommand(28, false);
											if (settings[1] == 1)
											{
												sound.play(-1);
											}
											break;
										case -6:
										case 56:
											if (themeCursor < themeCount - 1)
											{
												themeCursor++;
												break;
											}
											themeCursor = 0;
											break;
										case -1:
										case 50:
											if (themeCursor > 0)
											{
												themeCursor--;
												break;
											}
											themeCursor = themeCount - 1;
											break;
										default:
											break;
									}
									break handled;
								case 81:
									switch (pendingKey)
									{
										case 48:
											setScreen(106);
											break;
										default:
											break;
									}
									break;
								case 82:
								case 83:
								case 84:
									break;
								default:
									switch (pendingKey)
									{
										case -6:
										case 56:
											// A text page scrolls by whole lines, and the last
											// page ends when the final line is at the bottom of
											// the view.
											if (selectedIndex < menuCount - visibleRows)
											{
												selectedIndex++;
												scrollOffset = selectedIndex;
											}
											break;
										case -1:
										case 50:
											if (selectedIndex > 0)
											{
												selectedIndex--;
												scrollOffset = selectedIndex;
											}
											break;
										default:
											break;
									}
									if (screenId == 56)
									{
										switch (pendingKey)
										{
											case -20:
											case 53:
												handleCommand(27, false);
												break;
											default:
												break;
										}
									}
									break handled;
							}
							// board screens: pan the picture
							switch (pendingKey)
							{
								case -6:
								case 56:
									// Panning moves 5 pixels per press and never past the matching
									// screen edge: with 3 pixels of picture left below the screen,
									// the board moves 3.
									if (boardY + boardPixelH > screenHeight)
									{
										boardY -= boardY + boardPixelH - screenHeight < 5 ? boardY + boardPixelH - screenHeight : 5;
									}
									break;
								case -5:
								case 54:
									if (boardX + boardPixelW > screenWidth)
									{
										boardX -= boardX + boardPixelW - screenWidth < 5 ? boardX + boardPixelW - screenWidth : 5;
									}
									break;
								case -2:
								case 52:
									if (boardX < 0)
									{
										boardX += -boardX < 5 ? -boardX : 5;
									}
									break;
								case -1:
								case 50:
									if (boardY < 0)
									{
										boardY += -boardY < 5 ? -boardY : 5;
									}
									break;
								default:
									break;
							}
						}
						pendingKey = 0;
						break;
					case 2:
						switch (pendingKey)
						{
							case -20:
							case 53:
								if (actionIds != null)
								{
									handleCommand(((Integer) actionIds.elementAt(selectedIndex)).intValue() & 0x3fff, false);
								}
								if (settings[1] == 1)
								{
									sound.play(-1);
								}
								break;
							case -6:
							case 56:
								if (selectedIndex < menuCount - 1)
								{
									selectedIndex++;
									repaintMode = 2;
									// Keeps the selection inside the view: with 3 visible rows,
									// offset 0 and the selection moving to row 3, the offset
									// becomes 1.
									if (selectedIndex - scrollOffset >= visibleRows)
									{
										scrollOffset = selectedIndex - visibleRows + 1;
									}
								}
								break;
							case -1:
							case 50:
								if (selectedIndex > 0)
								{
									selectedIndex--;
									repaintMode = 2;
									if (selectedIndex < scrollOffset)
									{
										scrollOffset = selectedIndex;
									}
								}
								break;
							default:
								break;
						}
						pendingKey = 0;
						break;
					case 5:
						switch (pendingKey)
						{
							case -20:
							case -5:
							case 53:
							case 54:
							{
								int option = ((Integer) actionIds.elementAt(selectedIndex)).intValue() >> 14 & 0xff;
								if (optionValues != null && option < optionValues.length && optionValues[option] != null)
								{
									repaintMode = 2;
									if (optionValues[option][0] == OPT_STYLE_DYNAMIC)
									{
										// A dynamic option whose row has length L has L - 1
										// values, numbered 0 to L - 2; stepping past the last
										// wraps to 0. With a row of length 3 the values are 0 and
										// 1.
										if (settings[option] + 2 >= optionValues[option].length)
										{
											settings[option] = 0;
										}
										else
										{
											settings[option]++;
										}
									}
									else if (optionValues[option][0] == OPT_STYLE_FIXED)
									{
										// Fixed options move in steps of 10 and stop at 100 and 0.
										if (settings[option] + 10 < 100)
										{
											settings[option] = (byte) (settings[option] + 10);
										}
										else
										{
											settings[option] = 100;
										}
									}
								}
								break;
							}
							case -6:
							case 56:
								if (selectedIndex < menuCount - 1)
								{
									repaintMode = 1;
									selectedIndex++;
									if (selectedIndex - scrollOffset >= visibleRows)
									{
										scrollOffset = selectedIndex - visibleRows + 1;
									}
								}
								break;
							case -2:
							case 52:
							{
								int option = ((Integer) actionIds.elementAt(selectedIndex)).intValue() >> 14 & 0xff;
								if (optionValues != null && option < optionValues.length && optionValues[option] != null)
								{
									repaintMode = 2;
									if (optionValues[option][0] == OPT_STYLE_DYNAMIC)
									{
										if (settings[option] - 1 < 0)
										{
											settings[option] = (byte) (optionValues[option].length - 2);
										}
										else
										{
											settings[option]--;
										}
									}
									else if (optionValues[option][0] == OPT_STYLE_FIXED)
									{
										if (settings[option] - 10 > 0)
										{
											settings[option] = (byte) (settings[option] - 10);
										}
										else
										{
											settings[option] = 0;
										}
									}
								}
								break;
							}
							case -1:
							case 50:
								if (selectedIndex > 0)
								{
									repaintMode = 1;
									selectedIndex--;
									if (selectedIndex < scrollOffset)
									{
										scrollOffset = selectedIndex;
									}
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				pendingKey = 0;
			}
			else
			{
				switch (screenId)
				{
					case 102:
						// gameStarted is set outside this class's shown paths. The very first game
						// goes to intro screen 56, saving firstRun as false; later ones go
						// straight to tray mode 104.
						if (gameStarted)
						{
							if (firstRun)
							{
								setScreen(56);
								firstRun = false;
								saveProgress();
								System.gc();
								break;
							}
							setScreen(104);
							resumed = true;
							lastTickTime = System.currentTimeMillis();
							System.gc();
						}
						break;
					case 103:
						// The demo places one piece per call and checks for a solved board once
						// all are placed.
						demoStep();
						if (shuffleDone)
						{
							checkSolved();
						}
						break;
					case 105:
						checkSolved();
						// falls through: the timer runs in both modes
					case 104:
						updateTimer();
						break;
					case 107:
						if (gameStarted)
						{
							setScreen(lastScreen);
							resumed = true;
							lastTickTime = System.currentTimeMillis();
							System.gc();
						}
						break;
					default:
						break;
				}
				handleGameInput();
				System.gc();
			}
		}
	}

	public void render(Graphics g)
	{
		// drawAnimatedText states are keyed by call order, so the count must restart every frame.
		drawCount = 0;
		if (repaintMode != -1)
		{
			clearAnims(repaintMode);
			repaintMode = -1;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (screenId < 100)
		{
			drawBackground(g);
		}
		switch (screenId)
		{
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
				drawGame(g);
				break;
			default:
				break;
		}
	}

	public void keyPressed(int key)
	{
		if (screenId == 20)
		{
			return;
		}
		if (!inputLocked)
		{
			this.pendingKey = key;
		}
	}

	public void keyReleased(int key)
	{
		// A released fire key on tray screen 104 is also recorded as a key press.
		if (!inputLocked && (key == -20 || key == 53) && screenId == 104)
		{
			this.pendingKey = key;
		}
	}

	//--------------------------------------------------+
	//  game screens                                     |
	//--------------------------------------------------+
	private void drawGame(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (screenId)
		{
			case 102:
			case 107:
				drawLoading(g, true);
				break;
			case 103:
				drawBoard(g);
				if (showTray)
				{
					drawTray(g);
				}
				System.gc();
				break;
			case 104:
				drawBoard(g);
				drawTray(g);
				drawShadowText(g, getString(69), 0, 0, Graphics.TOP | Graphics.LEFT);
				drawTimer(g);
				drawEdges(g);
				System.gc();
				break;
			case 105:
				drawBoard(g);
				if (showTray)
				{
					drawTray(g);
				}
				drawCursor(g);
				// The hint text shows string 28 when the piece fits and string 69 when a piece can
				// be picked up.
				switch (pieceMode)
				{
					case 1:
						drawShadowText(g, getString(28), 0, 0, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						drawShadowText(g, getString(69), 0, 0, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
				}
				drawTimer(g);
				drawEdges(g);
				System.gc();
				break;
			case 106:
				g.setColor(uiColors[2]);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawAnimatedText(g, getString(68), fonts[0], screenWidth / 2, screenHeight / 3, Graphics.VCENTER | Graphics.HCENTER, uiColors[10], uiColors[10], uiColors[10], uiColors[10], uiColors[11], 0, 0, screenWidth, screenHeight, true, 0, 1);
				drawAnimatedText(g, getString(75) + ": " + getString(44), fonts[2], screenWidth / 2, screenHeight / 3 * 2, Graphics.VCENTER | Graphics.HCENTER, uiColors[7], uiColors[7], uiColors[7], uiColors[7], uiColors[8], 0, 0, screenWidth, screenHeight, true, 0, 1);
				break;
			default:
				break;
		}
	}

	public void handleGameInput()
	{
		if (gameStarted)
		{
			switch (screenId)
			{
				case 104:
					// pieceMode 5 was set by fire on the previous call; switching to board mode
					// here moves the view to the cursor first.
					if (pieceMode == 5)
					{
						scrollToCursor();
						setScreen(105);
						if (settings[1] == 1)
						{
							sound.play(-1);
						}
						break;
					}
					switch (pendingKey)
					{
						case -22:
							lastScreen = screenId;
							setScreen(57);
							break;
						case -21:
							openTraySlot();
							scrollToCursor();
							setScreen(105);
							break;
						case -20:
						case 53:
							pieceMode = 5;
							break;
						case -5:
						case 54:
							// Left and right jump to the nearest non-empty tray slot in that
							// direction and stay put when there is none.
							if (cursorTile < tileArrayLength)
							{
								for (int i = cursorTile + 1; i < tileArrayLength; i++)
								{
									if (tiles[i] != -1)
									{
										cursorTile = i;
										break;
									}
								}
							}
							break;
						case -2:
						case 52:
							if (cursorTile > 0)
							{
								for (int i = cursorTile - 1; i >= 0; i--)
								{
									if (tiles[i] != -1)
									{
										cursorTile = i;
										break;
									}
								}
							}
							break;
						case -1:
						case 50:
							// Up opens a gap at the cursor, enters the board on its bottom row and
							// scrolls it into view.
							openTraySlot();
							cursorRow = maxRow;
							scrollToCursor();
							setScreen(105);
							break;
						case 35:
							lastScreen = screenId;
							setScreen(81);
							break;
						case 42:
							showTray = !showTray;
							scrollToCursor();
							setScreen(105);
							break;
						case 48:
							lastScreen = screenId;
							setScreen(106);
							break;
						default:
							break;
					}
					break;
				case 105:
					switch (pendingKey)
					{
						case -22:
							lastScreen = screenId;
							setScreen(57);
							break;
						case -21:
							// Returning to the tray is blocked when the board is full, because the
							// tray then holds no pieces. An empty selected slot is replaced by its
							// next piece, or the previous one when none follows.
							if (!isBoardFull())
							{
								if (!showTray)
								{
									showTray = true;
								}
								if (tiles[cursorTile] == -1)
								{
									int next = nextTile(cursorTile);
									if (next == tileArrayLength)
									{
										next = prevTile(cursorTile);
									}
									cursorTile = next;
								}
								setScreen(104);
								pieceMode = 4;
							}
							break;
						case -20:
						case 53:
							switch (pieceMode)
							{
								case 0:
									if (settings[1] == 1)
									{
										sound.play(-1);
									}
									break;
								case 1:
									// Placing moves the piece from the tray slot to the cell and
									// leaves the slot empty; pieceMode 1 means canPlace has
									// already checked the edges.
									grid[cursorCol][cursorRow] = (byte) (tiles[cursorTile] & 0xff);
									tiles[cursorTile] = -1;
									if (grid[cursorCol][cursorRow] == cursorCol + cursorRow * rows)
									{
										if (settings[1] == 1)
										{
											sound.play(-1);
										}
										break;
									}
									if (settings[1] == 1)
									{
										sound.play(-1);
									}
									break;
								case 2:
									if (!showTray)
									{
										showTray = true;
									}
									if (tiles[cursorTile] == -1)
									{
										int next = nextTile(cursorTile);
										if (next == tileArrayLength)
										{
											next = prevTile(cursorTile);
										}
										cursorTile = next;
									}
									setScreen(104);
									break;
								case 3:
									// Picking up puts the cell's piece into the empty selected
									// slot.
									tiles[cursorTile] = grid[cursorCol][cursorRow];
									grid[cursorCol][cursorRow] = -1;
									if (settings[1] == 1)
									{
										sound.play(-1);
									}
									break;
								default:
									break;
							}
							break;
						case -6:
						case 56:
							// Down on the bottom row returns to the tray when it is shown.
							if (cursorRow < maxRow)
							{
								cursorRow++;
								scrollToCursor();
								break;
							}
							if (showTray)
							{
								switch (pieceMode)
								{
									case 0:
									case 1:
										setScreen(104);
										pieceMode = 4;
										break;
									case 2:
									case 3:
										if (!isBoardFull())
										{
											if (tiles[cursorTile] == -1)
											{
												int next = nextTile(cursorTile);
												if (next == tileArrayLength)
												{
													next = prevTile(cursorTile);
												}
												cursorTile = next;
											}
											setScreen(104);
											pieceMode = 4;
										}
										break;
									default:
										break;
								}
							}
							break;
						case -5:
						case 54:
							if (cursorCol < maxCol)
							{
								cursorCol++;
								scrollToCursor();
							}
							break;
						case -2:
						case 52:
							if (cursorCol > 0)
							{
								cursorCol--;
								scrollToCursor();
							}
							break;
						case -1:
						case 50:
							if (cursorRow > 0)
							{
								cursorRow--;
								scrollToCursor();
							}
							break;
						case 35:
							lastScreen = screenId;
							setScreen(81);
							break;
						case 42:
							showTray = !showTray;
							scrollToCursor();
							break;
						case 48:
							lastScreen = screenId;
							setScreen(106);
							break;
						// Keys 1, 3, 7 and 9 move the cursor diagonally, each only when both
						// directions are free.
						case 49:
							if (cursorRow > 0 && cursorCol > 0)
							{
								cursorRow--;
								cursorCol--;
								scrollToCursor();
							}
							break;
						case 51:
							if (cursorRow > 0 && cursorCol < maxCol)
							{
								cursorRow--;
								cursorCol++;
								scrollToCursor();
							}
							break;
						case 55:
							if (cursorRow < maxRow && cursorCol > 0)
							{
								cursorRow++;
								cursorCol--;
								scrollToCursor();
							}
							break;
						case 57:
							if (cursorRow < maxRow && cursorCol < maxCol)
							{
								cursorRow++;
								cursorCol++;
								scrollToCursor();
							}
							break;
						default:
							break;
					}
					break;
				case 106:
					// Digits pressed while paused go into the unlock sequence; '0' resumes the
					// game.
					recordCheatKey(pendingKey);
					switch (pendingKey)
					{
						case 48:
							setScreen(lastScreen);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			// The mode is recomputed after every key so the hint and cursor match the new cursor
			// or tray state.
			updatePieceMode();
			pendingKey = 0;
		}
	}

	public void drawBoard(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(backgroundColors[themeIndex]);
		g.fillRect(boardX, boardY, boardPixelW, boardPixelH);
		int y = boardY;
		// Pieces are drawn at their cell minus the shape's left and top overhang times cellPad, so
		// tabs extend into neighbouring cells.
		for (int row = 0; row < rows; row++)
		{
			int x = boardX;
			for (int col = 0; col < columns; col++)
			{
				if (screenId != 81)
				{
					if (grid[col][row] != -1)
					{
						// A tile's edge code is stored at its home cell, column tile % columns and
						// row tile / columns.
						byte shape = pieceTypes[grid[col][row] % columns][grid[col][row] / columns];
						g.drawImage(pieceImages[grid[col][row] & 0xff], x - tileInfo[shape][0] * cellPad, y - tileInfo[shape][1] * cellPad, Graphics.TOP | Graphics.LEFT);
					}
				}
				else
				{
					int index = row * columns + col;
					byte shape = pieceTypes[col][row];
					g.drawImage(pieceImages[index], x - tileInfo[shape][0] * cellPad, y - tileInfo[shape][1] * cellPad, Graphics.TOP | Graphics.LEFT);
				}
				x += cellW;
			}
			y += cellH;
		}
		// The border is left off on the full view and the solved picture.
		if (screenId != 81 && screenId != 82)
		{
			g.setColor(borderColors[themeIndex]);
			g.drawRect(boardX - 1, boardY - 1, boardPixelW + 1, boardPixelH + 1);
		}
	}

	// arrows at the screen edges where the board continues off-screen
	public void drawEdges(Graphics g)
	{
		int marginLeft = 0;
		int marginRight = 0;
		int marginTop = 0;
		int marginBottom = 0;
		// Game screens keep a 10-pixel margin before an arrow appears; view screens show arrows
		// only when the picture actually leaves the screen.
		switch (screenId)
		{
			case 81:
			case 82:
			case 83:
			case 84:
				marginLeft = 0;
				marginRight = 0;
				marginTop = 0;
				marginBottom = 0;
				break;
			case 104:
			case 105:
				marginLeft = 10;
				marginRight = 10;
				marginTop = 10;
				marginBottom = 10;
				break;
			default:
				break;
		}
		if (boardX < marginLeft)
		{
			g.setColor(uiColors[20]);
			int x = 0;
			int step = 0;
			int centerY;
			// With the tray shown the vertical centre is taken from the area above it.
			if (showTray && screenId != 81)
			{
				centerY = (screenHeight - slotStepY) / 2;
			}
			else
			{
				centerY = screenHeight / 2;
			}
			// Six columns of the outer colour, widening from 1 to 9 pixels, with a 4-column inner
			// arrow drawn on top.
			while (step < 6)
			{
				if (step <= 4)
				{
					g.drawLine(x, centerY - step, x, centerY + step);
				}
				else
				{
					g.drawLine(x, centerY - 4, x, centerY + 4);
				}
				step++;
				x++;
			}
			g.setColor(uiColors[19]);
			int innerX = 1;
			int innerStep = 0;
			while (innerStep < 4)
			{
				g.drawLine(innerX, centerY - innerStep, innerX, centerY + innerStep);
				innerStep++;
				innerX++;
			}
		}
		if (boardX + boardPixelW > screenWidth - marginRight)
		{
			g.setColor(uiColors[20]);
			int x = screenWidth - 1;
			int step = 0;
			int centerY;
			if (showTray && screenId != 81)
			{
				centerY = (screenHeight - slotStepY) / 2;
			}
			else
			{
				centerY = screenHeight / 2;
			}
			while (step < 6)
			{
				if (step <= 4)
				{
					g.drawLine(x, centerY - step, x, centerY + step);
				}
				else
				{
					g.drawLine(x, centerY - 4, x, centerY + 4);
				}
				step++;
				x--;
			}
			g.setColor(uiColors[19]);
			int innerX = screenWidth - 2;
			int innerStep = 0;
			while (innerStep < 4)
			{
				g.drawLine(innerX, centerY - innerStep, innerX, centerY + innerStep);
				innerStep++;
				innerX--;
			}
		}
		if (boardY < marginTop)
		{
			g.setColor(uiColors[20]);
			int centerX = screenWidth / 2;
			int y = 0;
			int step = 0;
			while (step < 6)
			{
				if (step <= 4)
				{
					g.drawLine(centerX - step, y, centerX + step, y);
				}
				else
				{
					g.drawLine(centerX - 4, y, centerX + 4, y);
				}
				step++;
				y++;
			}
			g.setColor(uiColors[19]);
			int innerY = 1;
			int innerStep = 0;
			while (innerStep < 4)
			{
				g.drawLine(centerX - innerStep, innerY, centerX + innerStep, innerY);
				innerStep++;
				innerY++;
			}
		}
		// The bottom arrow also appears when the board reaches under the tray.
		if (boardY + boardPixelH > screenHeight - slotStepY - marginBottom && showTray && screenId != 81 || boardY + boardPixelH > screenHeight - marginBottom)
		{
			g.setColor(uiColors[20]);
			int centerX = screenWidth / 2;
			int step = 0;
			int y;
			if (showTray && screenId != 81)
			{
				y = screenHeight - slotStepY - 1;
			}
			else
			{
				y = screenHeight - 1;
			}
			while (step < 6)
			{
				if (step <= 4)
				{
					g.drawLine(centerX - step, y, centerX + step, y);
				}
				else
				{
					g.drawLine(centerX - 4, y, centerX + 4, y);
				}
				step++;
				y--;
			}
			g.setColor(uiColors[19]);
			int innerY;
			if (showTray && screenId != 81)
			{
				innerY = screenHeight - slotStepY - 2;
			}
			else
			{
				innerY = screenHeight - 2;
			}
			int innerStep = 0;
			while (innerStep < 4)
			{
				g.drawLine(centerX - innerStep, innerY, centerX + innerStep, innerY);
				innerStep++;
				innerY--;
			}
		}
	}

	// strip of unplaced pieces along the bottom of the screen
	public void drawTray(Graphics g)
	{
		// The selected piece sits in the centre slot. Pieces after it are drawn to the right and
		// pieces before it to the left, one slotStepX apart, until the screen edge or the tray
		// end.
		int trayX = (screenWidth - cellInnerW) / 2;
		int trayY = screenHeight - slotStepY + (slotStepY - cellInnerH) / 2;
		int current = cursorTile;
		g.setColor(panelColors[themeIndex]);
		g.fillRect(0, screenHeight - slotStepY, screenWidth, slotStepY);
		g.setColor(uiColors[17]);
		g.drawLine(0, screenHeight - slotStepY, screenWidth, screenHeight - slotStepY);
		// An empty selected slot shows the next piece instead, or the previous one when none
		// follows.
		if (tiles[current] == -1)
		{
			current = nextTile(current);
			if (current == tileArrayLength)
			{
				current = prevTile(current);
			}
		}
		int selected = current;
		if (selected != -1 && pieceMode != 0 && pieceMode != 1 && tiles[selected] != -1)
		{
			byte shape = pieceTypes[tiles[selected] % columns][tiles[selected] / columns];
			int offsetX;
			// Pieces are shifted inside the slot by their width class and by whether they overhang
			// at the top.
			if (tileInfo[shape][2] == 3)
			{
				offsetX = cellPad;
			}
			else if (tileInfo[shape][2] == 4)
			{
				offsetX = cellPad / 2;
			}
			else
			{
				offsetX = 0;
			}
			int offsetY;
			if (tileInfo[shape][1] == 0)
			{
				offsetY = cellPad;
			}
			else
			{
				offsetY = 0;
			}
			g.drawImage(pieceImages[tiles[selected]], trayX + offsetX, trayY + offsetY, Graphics.TOP | Graphics.LEFT);
			// In tray mode the selected piece gets a cursor frame whose x depends on the width
			// class and, for the widest class, on the left-edge bit.
			if (screenId == 104)
			{
				int frameX;
				if (tileInfo[shape][2] == 4)
				{
					if ((shape >> 3 & 1) > 0)
					{
						frameX = cellPad + cellPad / 2;
					}
					else
					{
						frameX = cellPad / 2;
					}
				}
				else
				{
					frameX = cellPad;
				}
				g.setColor(cursorColors[themeIndex * 3] < 0 ? 256 + cursorColors[themeIndex * 3] : cursorColors[themeIndex * 3],
						cursorColors[themeIndex * 3 + 1] < 0 ? 256 + cursorColors[themeIndex * 3 + 1] : cursorColors[themeIndex * 3 + 1],
						cursorColors[themeIndex * 3 + 2] < 0 ? 256 + cursorColors[themeIndex * 3 + 2] : cursorColors[themeIndex * 3 + 2]);
				g.drawRect(trayX + frameX - 1, trayY + cellPad - 1, cellW + 1, cellH + 1);
			}
			if (pieceMode == 5)
			{
				highlightFlag = 1;
			}
			else
			{
				highlightFlag = 0;
			}
			if (screenId == 104)
			{
				drawImageFrame(g, images[10], highlightFlag, 35, 37, trayX - 35 + cellPad + cellW / 4, trayY - 37 + cellPad + cellH / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		int next = nextTile(current);
		int x = trayX + slotStepX;
		for (; x < screenWidth && next < tileArrayLength; next = nextTile(next), x += slotStepX)
		{
			if (tiles[next] != -1)
			{
				byte shape = pieceTypes[tiles[next] % columns][tiles[next] / columns];
				int offsetX;
				if (tileInfo[shape][2] == 3)
				{
					offsetX = cellPad;
				}
				else if (tileInfo[shape][2] == 4)
				{
					offsetX = cellPad / 2;
				}
				else
				{
					offsetX = 0;
				}
				int offsetY;
				if (tileInfo[shape][1] == 0)
				{
					offsetY = cellPad;
				}
				else
				{
					offsetY = 0;
				}
				g.drawImage(pieceImages[tiles[next]], x + offsetX, trayY + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// When the selection was moved forward off an empty slot, the left-hand walk starts one
		// further back so that piece is not drawn twice.
		int prev = prevTile(cursorTile);
		if (prev == selected)
		{
			prev = prevTile(selected);
		}
		int prevX = (screenWidth - cellInnerW) / 2 - slotStepX;
		for (; prevX + slotStepX > 0 && prev >= 0; prev = prevTile(prev), prevX -= slotStepX)
		{
			if (tiles[prev] != -1)
			{
				byte shape = pieceTypes[tiles[prev] % columns][tiles[prev] / columns];
				int offsetX;
				if (tileInfo[shape][2] == 3)
				{
					offsetX = cellPad;
				}
				else if (tileInfo[shape][2] == 4)
				{
					offsetX = cellPad / 2;
				}
				else
				{
					offsetX = 0;
				}
				int offsetY;
				if (tileInfo[shape][1] == 0)
				{
					offsetY = cellPad;
				}
				else
				{
					offsetY = 0;
				}
				g.drawImage(pieceImages[tiles[prev]], prevX + offsetX, trayY + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void drawCursor(Graphics g)
	{
		highlightFlag = 0;
		// Modes 0 and 1 arise only with a piece selected in the tray, so its image floats over the
		// cursor cell and the sprite uses frame 1.
		switch (pieceMode)
		{
			case 0:
			case 1:
			{
				highlightFlag = 1;
				int col = tiles[cursorTile] % columns;
				int row = tiles[cursorTile] / columns;
				byte shape = pieceTypes[col][row];
				int x = boardX + cursorCol * cellW - tileInfo[shape][0] * cellPad;
				int y = boardY + cursorRow * cellH - tileInfo[shape][1] * cellPad;
				if (tiles[cursorTile] != -1)
				{
					g.drawImage(pieceImages[tiles[cursorTile]], x, y, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default:
				break;
		}
		g.setColor(cursorColors[themeIndex * 3] < 0 ? 256 + cursorColors[themeIndex * 3] : cursorColors[themeIndex * 3],
				cursorColors[themeIndex * 3 + 1] < 0 ? 256 + cursorColors[themeIndex * 3 + 1] : cursorColors[themeIndex * 3 + 1],
				cursorColors[themeIndex * 3 + 2] < 0 ? 256 + cursorColors[themeIndex * 3 + 2] : cursorColors[themeIndex * 3 + 2]);
		g.drawRect(boardX + cursorCol * cellW - 1, boardY + cursorRow * cellH - 1, cellW + 1, cellH + 1);
		drawImageFrame(g, images[10], highlightFlag, 35, 37, boardX + cursorCol * cellW - 35 + cellW / 4, boardY + cursorRow * cellH - 37 + cellH / 4, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws one frame of a horizontal sprite strip
	void drawImageFrame(Graphics g, Image image, int frame, int frameW, int frameH, int x, int y, int anchor)
	{
		// Clips to one frame and shifts the strip left by frame * frameW: frame 1 of 12-pixel
		// frames draws the strip 12 pixels to the left.
		if (image != null)
		{
			g.setClip(x, y, frameW, frameH);
			g.drawImage(image, x - frame * frameW, y, anchor);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Draws eight copies at x - 1 to x + 1 and y to y + 2 in the shadow colour, then the text at
	 * (x, y + 1) in the text colour.
	 */
	void drawShadowText(Graphics g, String text, int x, int y, int anchor)
	{
		g.setFont(fonts[2]);
		g.setColor(uiColors[16]);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 2, anchor);
		g.drawString(text, x, y, anchor);
		g.drawString(text, x, y + 2, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x - 1, y + 2, anchor);
		g.setColor(uiColors[15]);
		g.drawString(text, x, y + 1, anchor);
	}

	public void drawTimer(Graphics g)
	{
		String time;
		// Minutes and zero-padded seconds: 65,000 ms gives "1:05" and 75,000 ms "1:15".
		if (elapsedMs / 1000 % 60 < 10)
		{
			time = "" + elapsedMs / 1000 / 60 + ":0" + elapsedMs / 1000 % 60;
		}
		else
		{
			time = "" + elapsedMs / 1000 / 60 + ":" + elapsedMs / 1000 % 60;
		}
		drawShadowText(g, time, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
	}

	//--------------------------------------------------+
	//  resources                                        |
	//--------------------------------------------------+
	public void loadPreview(int index)
	{
		// Level pictures are raw palette indices plus a 768-byte palette, combined into a PNG in
		// which index 255 is transparent.
		rawBackground = readResource("/0" + Integer.toString(index) + ".raw", boardPixelArea);
		paletteBytes = readPalette("/0" + Integer.toString(index) + ".p");
		byte[] png = buildPng(rawBackground, boardPixelW, boardPixelH, paletteBytes, 255);
		previewImage = Image.createImage(png, 0, png.length);
	}

	public void loadMenuIcons()
	{
		if (images[13] == null)
		{
			try
			{
				images[13] = Image.createImage("/13.png");
			}
			catch (Exception e)
			{
				images[13] = null;
			}
		}
		if (images[14] == null)
		{
			try
			{
				images[14] = Image.createImage("/14.png");
			}
			catch (Exception e)
			{
				images[14] = null;
			}
		}
		// The three frame images load as a set; if one fails, all three are cleared so the frame
		// is drawn only when complete.
		if (images[15] == null || images[16] == null || images[17] == null)
		{
			try
			{
				images[15] = Image.createImage("/15.png");
				images[16] = Image.createImage("/16.png");
				images[17] = Image.createImage("/17.png");
			}
			catch (Exception e)
			{
				images[15] = null;
				images[16] = null;
				images[17] = null;
			}
		}
	}

	public void loadCursorImage()
	{
		if (images[10] == null)
		{
			try
			{
				images[10] = Image.createImage("/10.png");
			}
			catch (Exception e)
			{
				images[10] = null;
			}
		}
	}

	public void loadLevelImages()
	{
		for (int i = 0; i < levelCount; i++)
		{
			if (images[i] == null)
			{
				try
				{
					images[i] = Image.createImage("/0" + Integer.toString(i) + ".png");
				}
				catch (Exception e)
				{
					images[i] = null;
				}
			}
		}
	}

	public void loadLevelImage(int index)
	{
		if (images[index] == null)
		{
			try
			{
				images[index] = Image.createImage("/0" + Integer.toString(index) + ".png");
			}
			catch (Exception e)
			{
				images[index] = null;
			}
		}
	}

	/**
	 * Inclusive on both ends, with the arguments swapped when reversed; randomRange(0, 1) returns
	 * 0 or 1.
	 */
	public static int randomRange(int min, int max)
	{
		if (max < min)
		{
			int tmp = min;
			min = max;
			max = tmp;
		}
		int span = Math.abs(max - min + 1);
		if (span == 0)
		{
			return 0;
		}
		return min + Math.abs(random.nextInt()) % span;
	}

	byte[] readPalette(String path)
	{
		byte[] data = new byte[768];
		int value = 0;
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			// Reads 768 bytes; once the stream ends, the rest stays zero. A missing resource
			// throws and yields null.
			for (int i = 0; i < 768; i++)
			{
				if (value != -1)
				{
					value = in.read();
					data[i] = (byte) value;
				}
				else
				{
					data[i] = 0;
				}
			}
			in.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	byte[] readResource(String path, int length)
	{
		byte[] data = new byte[length];
		int offset = 0;
		int left = length;
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			// Reads in 512-byte chunks until the requested length is filled; a missing resource
			// yields null.
			while (left > 0)
			{
				int read = in.read(data, offset, left < 512 ? left : 512);
				left -= read;
				offset += read;
			}
			in.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	byte[] readResourceAt(String path, int skip, int length)
	{
		byte[] data = new byte[length];
		int offset = 0;
		int left = length;
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			in.skip(skip);
			while (left > 0)
			{
				int read = in.read(data, offset, left < 512 ? left : 512);
				left -= read;
				offset += read;
			}
			in.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public byte setBit(int value, int shift, byte bits)
	{
		// Only ORs the bit in and never clears it, so callers start from a zero byte.
		return (byte) (bits | value << shift);
	}

	// 0 when the bit is set, 1 when it is clear
	public int invertedBit(int bit, byte bits)
	{
		if ((bits >> bit & 1) == 1)
		{
			return 0;
		}
		return 1;
	}

	//--------------------------------------------------+
	//  PNG encoding                                     |
	//--------------------------------------------------+
	private static int crc32(byte[] data, int offset, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
				{
					if ((c & 1) == 1)
					{
						c = 0xedb88320 ^ c >>> 1;
					}
					else
					{
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}
		int crc = -1;
		for (int i = offset; i < offset + length; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * Standard Adler-32 as required at the end of a zlib stream.
	 */
	public static long adler32(byte[] data, int offset, int length)
	{
		long a = 1L;
		long b = 0L;
		for (int i = offset; i < offset + length; i++)
		{
			a = (a + (data[i] & 0xff)) % 65521L;
			b = (b + a) % 65521L;
		}
		return (b << 16) + a;
	}

	/**
	 * Writes the int big-endian at the offset, as PNG and zlib require.
	 */
	public static void putInt(byte[] data, int offset, int value)
	{
		data[offset] = (byte) (value >> 24 & 0xff);
		data[offset + 1] = (byte) (value >> 16 & 0xff);
		data[offset + 2] = (byte) (value >> 8 & 0xff);
		data[offset + 3] = (byte) (value & 0xff);
	}

	public static byte[] intToBytes(int value)
	{
		byte[] data = new byte[4];
		data[0] = (byte) (value >> 24 & 0xff);
		data[1] = (byte) (value >> 16 & 0xff);
		data[2] = (byte) (value >> 8 & 0xff);
		data[3] = (byte) (value & 0xff);
		return data;
	}

	// copies a rectangle of pixels, replacing masked pixels with the fill index
	public static byte[] cutPiece(byte[] src, int srcW, int srcH, int srcX, int srcY, byte[] mask, int maskW, int maskH, int outW, int outH, byte fill)
	{
		byte[] out = new byte[outW * outH];
		int pos = 0;
		for (int y = 0; y < outH; y++)
		{
			for (int x = 0; x < outW; x++)
			{
				if (mask[x + y * maskW] != 0)
				{
					out[pos] = fill;
				}
				else
				{
					out[pos] = src[srcX + x + (srcY + y) * srcW];
				}
				pos++;
			}
		}
		return out;
	}

	// builds an uncompressed palette PNG from raw 8-bit pixels
	public static byte[] buildPng(byte[] pixels, int width, int height, byte[] palette, int transparentIndex)
	{
		byte[] chunk = null;
		try
		{
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			png.write(pngSignature);
			png.write(intToBytes(13));
			buf.write(ihdrType);
			buf.write(intToBytes(width));
			buf.write(intToBytes(height));
			buf.write(8);
			buf.write(3);
			buf.write(0);
			buf.write(0);
			buf.write(0);
			chunk = buf.toByteArray();
			png.write(chunk);
			png.write(intToBytes(crc32(chunk, 0, chunk.length)));
			png.write(intToBytes(palette.length));
			chunk = new byte[palette.length + 4];
			System.arraycopy(plteType, 0, chunk, 0, plteType.length);
			System.arraycopy(palette, 0, chunk, 4, palette.length);
			png.write(chunk);
			png.write(intToBytes(crc32(chunk, 0, chunk.length)));
			png.write(intToBytes(palette.length / 3));
			chunk = new byte[4 + palette.length / 3];
			System.arraycopy(trnsType, 0, chunk, 0, trnsType.length);
			for (int i = 4; i < chunk.length; i++)
			{
				chunk[i] = -1;
			}
			chunk[4 + transparentIndex] = 0;
			png.write(chunk);
			png.write(intToBytes(crc32(chunk, 0, chunk.length)));
			// Zlib size is a 2-byte header, a 5-byte stored-block header, one filter byte plus
			// width bytes per row, and a 4-byte Adler checksum. A 40 by 30 picture gives 1230 data
			// bytes and 1241 in all.
			byte[] zlib = new byte[(width + 1) * height + 11];
			zlib[0] = 120;
			zlib[1] = -38;
			// A single final stored block with no compression; its 16-bit length and inverted
			// length are little-endian, so pixels plus one byte per row must stay within 65535.
			zlib[2] = 1;
			short blockLen = (short) (pixels.length + height);
			zlib[3] = (byte) (blockLen & 0xff);
			zlib[4] = (byte) (blockLen >> 8 & 0xff);
			short blockLenComplement = (short) ~blockLen;
			zlib[5] = (byte) (blockLenComplement & 0xff);
			zlib[6] = (byte) (blockLenComplement >> 8 & 0xff);
			for (int row = 0; row < height; row++)
			{
				// Filter byte 0 leaves each row unfiltered.
				zlib[row * (width + 1) + 7] = 0;
				System.arraycopy(pixels, row * width, zlib, (width + 1) * row + 1 + 7, width);
			}
			int checksum = (int) adler32(zlib, 7, pixels.length + height);
			putInt(zlib, zlib.length - 4, checksum);
			// The zlib stream is split into IDAT chunks of 8192 bytes plus one remainder chunk.
			int fullChunks = zlib.length / 8192;
			int remainder = zlib.length % 8192;
			int offset = 0;
			for (int i = 0; i < fullChunks; i++)
			{
				buf.reset();
				buf.write(idatType);
				buf.write(zlib, offset, 8192);
				chunk = buf.toByteArray();
				int crc = crc32(chunk, 0, chunk.length);
				png.write(intToBytes(8192));
				png.write(chunk);
				png.write(intToBytes(crc));
				offset += 8192;
			}
			if (remainder > 0)
			{
				buf.reset();
				buf.write(idatType);
				buf.write(zlib, offset, remainder);
				chunk = buf.toByteArray();
				int crc = crc32(chunk, 0, chunk.length);
				png.write(intToBytes(remainder));
				png.write(chunk);
				png.write(intToBytes(crc));
			}
			png.write(iendChunk);
			chunk = png.toByteArray();
			png.close();
			buf.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return chunk;
	}

	//--------------------------------------------------+
	//  puzzle logic                                     |
	//--------------------------------------------------+
	void startGame(boolean fresh)
	{
		// Input stays locked and gameStarted false until the ImageLoader thread has prepared the
		// pieces.
		gameStarted = false;
		inputLocked = true;
		showTray = true;
		setupBoardSize();
		if (fresh)
		{
			elapsedMs = 0;
			cursorTile = 0;
			// A fresh game places the cursor in the middle cell and the board above the tray
			// strip.
			cursorCol = maxCol / 2;
			cursorRow = maxRow / 2;
			savedCellA = -1;
			savedCellB = -1;
			savedCellC = -1;
			buildPieceShapes();
			grid = new byte[columns][rows];
			resetBoard();
			boardX = (screenWidth - boardPixelW) / 2;
			boardY = (screenHeight - slotStepY - boardPixelH) / 2;
		}
		new ImageLoader(this).start();
	}

	// gives every piece random tabs that match its left and upper neighbours
	public void buildPieceShapes()
	{
		// Each piece's top and left edges are opposite to the upper and left neighbours' bottom
		// and right edges, its right and bottom edges are random, and edges on the picture border
		// stay 0. For example, a left neighbour with bit 1 set gives this piece bit 3 clear.
		pieceTypes = new byte[columns][rows];
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				pieceTypes[col][row] = 0;
				if (row != 0)
				{
					if (col != 0)
					{
						pieceTypes[col][row] = setBit(invertedBit(1, pieceTypes[col - 1][row]), 3, pieceTypes[col][row]);
					}
					else
					{
						pieceTypes[col][row] = setBit(0, 3, pieceTypes[col][row]);
					}
					pieceTypes[col][row] = setBit(invertedBit(2, pieceTypes[col][row - 1]), 0, pieceTypes[col][row]);
				}
				else
				{
					if (col != 0)
					{
						pieceTypes[col][row] = setBit(invertedBit(1, pieceTypes[col - 1][row]), 3, pieceTypes[col][row]);
					}
					else
					{
						pieceTypes[col][row] = setBit(0, 3, pieceTypes[col][row]);
					}
					pieceTypes[col][row] = setBit(0, 0, pieceTypes[col][row]);
				}
				if (col != columns - 1)
				{
					pieceTypes[col][row] = setBit(randomRange(0, 1), 1, pieceTypes[col][row]);
				}
				else
				{
					pieceTypes[col][row] = setBit(0, 1, pieceTypes[col][row]);
				}
				if (row != rows - 1)
				{
					pieceTypes[col][row] = setBit(randomRange(0, 1), 2, pieceTypes[col][row]);
				}
				else
				{
					pieceTypes[col][row] = setBit(0, 2, pieceTypes[col][row]);
				}
			}
		}
	}

	public void setupBoardSize()
	{
		switch (difficulty)
		{
			case 0:
				// columns and rows are the whole cells that fit in the picture, for the chosen
				// difficulty.
				columns = boardPixelW / boardSizes[0][0];
				rows = boardPixelH / boardSizes[0][1];
				cellW = boardSizes[0][0];
				cellH = boardSizes[0][1];
				cellPad = boardSizes[0][2];
				// A slot is a cell plus a quarter plus both overhangs: cellW 20 and cellPad 4 give
				// 5 + 20 + 8 = 33 pixels.
				slotStepX = cellW / 4 + cellW + 2 * cellPad;
				slotStepY = cellH / 4 + cellH + 2 * cellPad;
				break;
			case 1:
				columns = boardPixelW / boardSizes[1][0];
				rows = boardPixelH / boardSizes[1][1];
				cellW = boardSizes[1][0];
				cellH = boardSizes[1][1];
				cellPad = boardSizes[1][2];
				slotStepX = cellW / 4 + cellW + 2 * cellPad;
				slotStepY = cellH / 4 + cellH + 2 * cellPad;
				break;
			case 2:
				columns = boardPixelW / boardSizes[2][0];
				rows = boardPixelH / boardSizes[2][1];
				cellW = boardSizes[2][0];
				cellH = boardSizes[2][1];
				cellPad = boardSizes[2][2];
				slotStepX = cellW / 4 + cellW + 2 * cellPad;
				slotStepY = cellH / 4 + cellH + 2 * cellPad;
				break;
			default:
				break;
		}
		cellInnerW = cellW + 2 * cellPad;
		cellInnerH = cellH + 2 * cellPad;
		pieceW = cellW - 2 * cellPad;
		pieceH = cellH - 2 * cellPad;
		tileTotal = columns * rows;
		// One tray slot more than there are pieces guarantees a free slot for openTraySlot.
		tileArrayLength = tileTotal + 1;
		maxCol = columns - 1;
		maxRow = rows - 1;
	}

	public void shuffleTiles()
	{
		tiles = new byte[tileArrayLength];
		for (int i = 0; i < tileTotal; i++)
		{
			tiles[i] = (byte) (i & 0xff);
		}
		tiles[tileTotal] = -1;
		// Values are read from random slots and used as slot indices, which stays in range because
		// the first tileTotal slots always hold a permutation of 0 to tileTotal - 1. The extra
		// last slot keeps -1.
		for (int i = 0; i < tileTotal * 2; i++)
		{
			byte first = tiles[randomRange(0, tileTotal - 1)];
			byte second = tiles[randomRange(0, tileTotal - 1)];
			byte tmp = tiles[first];
			tiles[first] = tiles[second];
			tiles[second] = tmp;
		}
	}

	public void resetBoard()
	{
		shuffleTiles();
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				grid[col][row] = -1;
			}
		}
	}

	public void startDemo()
	{
		shuffleTick = 0;
		shuffleIndex = 0;
		shuffleDone = false;
		resetBoard();
		shuffleOrder = new byte[tileTotal];
		// The extra last slot is always -1 after resetBoard, so the loop never writes past
		// shuffleOrder's tileTotal entries.
		for (int i = 0; i < tileArrayLength; i++)
		{
			if (tiles[i] != -1)
			{
				shuffleOrder[i] = (byte) (i & 0xff);
			}
		}
	}

	// places one random piece on its home cell
	public void demoStep()
	{
		if (shuffleDone)
		{
			return;
		}
		shuffleTick++;
		if (shuffleTick < 1)
		{
			return;
		}
		shuffleTick = 0;
		// A random pending entry swaps to position shuffleIndex, so each piece is placed exactly
		// once and in random order.
		int pick = randomRange(shuffleIndex, tileTotal - 1);
		byte tile = shuffleOrder[pick];
		if (pick != shuffleIndex)
		{
			shuffleOrder[pick] = shuffleOrder[shuffleIndex];
			shuffleOrder[shuffleIndex] = tile;
		}
		int col = tile % columns;
		int row = tile / columns;
		grid[col][row] = tile;
		cursorTile = tile;
		tiles[tile] = -1;
		shuffleIndex++;
		if (shuffleIndex > tileTotal - 1)
		{
			shuffleDone = true;
		}
	}

	// assembles the outline mask of a piece from the edge sheets
	void buildPieceMask(byte shape, int col, int row)
	{
		int pos = 0;
		// Width and height grow by one cellPad for each class step above 1: pieceW 12, cellPad 4
		// and class 3 give 20 pixels.
		tileImageW = pieceW + (tileInfo[shape][2] - 1) * cellPad;
		tileImageH = pieceH + (tileInfo[shape][3] - 1) * cellPad;
		int edgeOffset = tileImageW * cellPad * 5;
		if (tileInfo[shape][2] == 4)
		{
			edgeOffset *= 2;
		}
		pieceBuffer = new byte[tileImageW * tileImageH];
		byte[] sheet;
		if (tileInfo[shape][2] == 4)
		{
			sheet = this.tileSheetLarge;
		}
		else if (tileInfo[shape][2] == 3)
		{
			sheet = tileSheetMedium;
		}
		else
		{
			sheet = tileSheetSmall;
		}
		// Builds the mask top to bottom from tileInfo[shape][3] parts: each is a strip cellPad
		// rows high except the body part, which is pieceH rows. Pieces in the top and bottom board
		// rows take a flat strip, and body rows are shifted for the first and last column.
		for (int part = 0; part < tileInfo[shape][3]; part++)
		{
			if (part != tileInfo[shape][4])
			{
				if (row == 0 && part == 0 || row == rows - 1 && part == tileInfo[shape][3] - 1)
				{
					if (tileInfo[shape][2] == 4 && tileInfo[shape][5 + part] % 2 != 0)
					{
						System.arraycopy(sheet, tileImageW * cellPad, pieceBuffer, pos, tileImageW * cellPad);
					}
					else
					{
						System.arraycopy(sheet, 0, pieceBuffer, pos, tileImageW * cellPad);
					}
				}
				else
				{
					System.arraycopy(sheet, tileImageW * cellPad * tileInfo[shape][5 + part], pieceBuffer, pos, tileImageW * cellPad);
				}
				pos += tileImageW * cellPad;
			}
			else
			{
				if (col != 0 && col != columns - 1)
				{
					System.arraycopy(sheet, edgeOffset + tileImageW * pieceH * tileInfo[shape][5 + part], pieceBuffer, pos, tileImageW * pieceH);
				}
				else if (tileInfo[shape][2] == 3 && col == 0)
				{
					System.arraycopy(sheet, edgeOffset + tileImageW * pieceH * (tileInfo[shape][5 + part] - 1), pieceBuffer, pos, tileImageW * pieceH);
				}
				else
				{
					System.arraycopy(sheet, edgeOffset + tileImageW * pieceH * (tileInfo[shape][5 + part] - 2), pieceBuffer, pos, tileImageW * pieceH);
				}
				pos += tileImageW * pieceH;
			}
		}
	}

	public void updatePieceMode()
	{
		switch (screenId)
		{
			// Mode is recomputed on the board screen only: a fitting selection gives 1, an empty
			// slot over a filled cell 3, both empty 2, otherwise 0.
			case 105:
				if (canPlace())
				{
					pieceMode = 1;
					break;
				}
				if (tiles[cursorTile] == -1 && grid[cursorCol][cursorRow] != -1)
				{
					pieceMode = 3;
					break;
				}
				if (grid[cursorCol][cursorRow] == -1 && tiles[cursorTile] == -1)
				{
					pieceMode = 2;
					break;
				}
				pieceMode = 0;
				break;
			default:
				break;
		}
	}

	// true when the selected tray piece fits the empty cell under the cursor
	public boolean canPlace()
	{
		// Only an empty cell with a piece selected can take it. Each side is rejected when both
		// facing edges have their bit set, when the piece's home is on that border but the
		// neighbour has a tab toward it, or when the neighbour's home is on the opposite border
		// and this piece has a tab there. Position is not checked, so a wrong but fitting piece
		// may be placed.
		if (tiles[cursorTile] != -1 && grid[cursorCol][cursorRow] == -1)
		{
			byte piece = pieceTypes[tiles[cursorTile] % columns][tiles[cursorTile] / columns];
			byte above = 0;
			byte right = 0;
			byte below = 0;
			byte left = 0;
			if (cursorRow != 0 && grid[cursorCol][cursorRow - 1] != -1)
			{
				above = pieceTypes[grid[cursorCol][cursorRow - 1] % columns][grid[cursorCol][cursorRow - 1] / columns];
			}
			if (cursorCol != columns - 1 && grid[cursorCol + 1][cursorRow] != -1)
			{
				right = pieceTypes[grid[cursorCol + 1][cursorRow] % columns][grid[cursorCol + 1][cursorRow] / columns];
			}
			if (cursorRow != rows - 1 && grid[cursorCol][cursorRow + 1] != -1)
			{
				below = pieceTypes[grid[cursorCol][cursorRow + 1] % columns][grid[cursorCol][cursorRow + 1] / columns];
			}
			if (cursorCol != 0 && grid[cursorCol - 1][cursorRow] != -1)
			{
				left = pieceTypes[grid[cursorCol - 1][cursorRow] % columns][grid[cursorCol - 1][cursorRow] / columns];
			}
			if ((piece >> 0 & 1) > 0 && (above >> 2 & 1) > 0)
			{
				return false;
			}
			if (tiles[cursorTile] / columns == 0 && (above >> 2 & 1) > 0)
			{
				return false;
			}
			if (cursorRow != 0 && grid[cursorCol][cursorRow - 1] != -1 && (piece >> 0 & 1) > 0 && grid[cursorCol][cursorRow - 1] / columns == rows - 1)
			{
				return false;
			}
			if ((piece >> 1 & 1) > 0 && (right >> 3 & 1) > 0)
			{
				return false;
			}
			if (tiles[cursorTile] % columns == columns - 1 && (right >> 3 & 1) > 0)
			{
				return false;
			}
			if (cursorCol != columns - 1 && grid[cursorCol + 1][cursorRow] != -1 && (piece >> 1 & 1) > 0 && grid[cursorCol + 1][cursorRow] % columns == 0)
			{
				return false;
			}
			if ((piece >> 2 & 1) > 0 && (below >> 0 & 1) > 0)
			{
				return false;
			}
			if (tiles[cursorTile] / columns == rows - 1 && (below >> 0 & 1) > 0)
			{
				return false;
			}
			if (cursorRow != rows - 1 && grid[cursorCol][cursorRow + 1] != -1 && (piece >> 2 & 1) > 0 && grid[cursorCol][cursorRow + 1] / columns == 0)
			{
				return false;
			}
			if ((piece >> 3 & 1) > 0 && (left >> 1 & 1) > 0)
			{
				return false;
			}
			if (tiles[cursorTile] % columns == 0 && (left >> 1 & 1) > 0)
			{
				return false;
			}
			if (cursorCol != 0 && grid[cursorCol - 1][cursorRow] != -1 && (piece >> 3 & 1) > 0 && grid[cursorCol - 1][cursorRow] % columns == columns - 1)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	// moves the first free tray slot next to the tray cursor
	public void openTraySlot()
	{
		// Moves the first empty slot next to the cursor by shifting the pieces in between, and
		// leaves the cursor on it. Example: {5, -1, 7, 8, -1} with the cursor at 3 becomes {5, 7,
		// -1, 8, -1} with the cursor at 2. The extra slot guarantees a gap exists.
		int gap = 0;
		for (int i = 0; i < tileArrayLength; i++)
		{
			if (tiles[i] == -1)
			{
				gap = i;
				break;
			}
		}
		if (gap < cursorTile)
		{
			for (int i = gap; i < cursorTile - 1; i++)
			{
				tiles[i] = tiles[i + 1];
			}
			tiles[cursorTile - 1] = -1;
			cursorTile--;
		}
		else
		{
			for (int i = gap; i > cursorTile; i--)
			{
				tiles[i] = tiles[i - 1];
			}
			tiles[cursorTile] = -1;
		}
	}

	/**
	 * Returns the next non-empty slot after index, or tileArrayLength when none is left. With {-1,
	 * 4, -1, 6, -1} and tileTotal 4, nextTile(1) is 3 and nextTile(3) is 5.
	 */
	public int nextTile(int index)
	{
		if (index == tileTotal)
		{
			index++;
			return index;
		}
		do
		{
			index++;
		}
		while (tiles[index] == -1 && index < tileTotal);
		if (index == tileTotal && tiles[index] == -1)
		{
			index++;
			return index;
		}
		return index;
	}

	/**
	 * Returns the previous non-empty slot, or -1 from slot 0. The walk stops at slot 0 even when
	 * it is empty, so callers test the slot before use.
	 */
	public int prevTile(int index)
	{
		if (index == 0)
		{
			index--;
			return index;
		}
		do
		{
			index--;
		}
		while (tiles[index] == -1 && index > 0);
		return index;
	}

	public void checkSolved()
	{
		// Solved means the grid holds 0, 1, 2 and so on in row-major order.
		int expected = 0;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				if (grid[col][row] != expected)
				{
					return;
				}
				expected++;
			}
		}
		if (screenId != 103)
		{
			// Solving the highest unlocked level unlocks one more: with 2 unlocked and level index
			// 2 solved, the count becomes 3. The unlock message is skipped when the last level is
			// reached.
			if (levelsUnlocked < levelSelect + 1 && levelsUnlocked != levelCount)
			{
				levelsUnlocked++;
				saveProgress();
				if (levelsUnlocked != levelCount)
				{
					justUnlocked = true;
				}
			}
			loadStats();
			// Points are 10, 30 or 100 by difficulty; each statistic stops growing at its cap
			// instead of overflowing.
			int points = this.difficulty;
			switch (this.difficulty)
			{
				case 0:
					points = 10;
					break;
				case 1:
					points = 30;
					break;
				case 2:
					points = 100;
					break;
				default:
					break;
			}
			if (999999999 > stats[0] + points)
			{
				stats[0] += points;
			}
			if (999999999 > stats[1] + 1)
			{
				stats[1]++;
			}
			if (2000000000 > stats[2] + elapsedMs)
			{
				stats[2] += elapsedMs;
			}
			saveStats();
		}
		else
		{
			lastScreen = 103;
		}
		setScreen(82);
	}

	// keeps the cursor cell inside the visible area
	public void scrollToCursor()
	{
		// Keeps the cursor cell and one neighbouring cell inside a 10-pixel margin, or only the
		// cursor cell at a board edge. With cellW 20 on the 128-pixel screen, boardX 0 and cursor
		// column 4, 0 + 100 + 20 = 120 passes 118, so the board moves 2 pixels left.
		if (cursorCol == 0)
		{
			if (boardX + cursorCol * cellW < 10)
			{
				boardX += 10 - (boardX + cursorCol * cellW);
			}
		}
		else if (boardX + cursorCol * cellW - cellW < 10)
		{
			boardX += 10 - (boardX + cursorCol * cellW) + cellW;
		}
		if (cursorCol == maxCol)
		{
			if (boardX + (cursorCol + 1) * cellW > screenWidth - 10)
			{
				boardX -= boardX + (cursorCol + 1) * cellW - (screenWidth - 10);
			}
		}
		else if (boardX + (cursorCol + 1) * cellW + cellW > screenWidth - 10)
		{
			boardX -= boardX + (cursorCol + 1) * cellW + cellW - (screenWidth - 10);
		}
		// When the space above the tray cannot hold two cells and both margins, only the cursor
		// cell itself is kept in view vertically.
		if (2 * cellH + 10 + 10 > screenHeight - slotStepY && showTray)
		{
			if (boardY + cursorRow * cellH < 10)
			{
				boardY += 10 - (boardY + cursorRow * cellH);
			}
			if (showTray)
			{
				if (boardY + (cursorRow + 1) * cellH > screenHeight - slotStepY - 10 && showTray)
				{
					boardY -= boardY + (cursorRow + 1) * cellH - (screenHeight - slotStepY - 10);
				}
			}
			else if (boardY + (cursorRow + 1) * cellH > screenHeight - 10)
			{
				boardY -= boardY + (cursorRow + 1) * cellH - (screenHeight - 10);
			}
		}
		else
		{
			if (cursorRow == 0)
			{
				if (boardY + cursorRow * cellH < 10)
				{
					boardY += 10 - (boardY + cursorRow * cellH);
				}
			}
			else if (boardY + cursorRow * cellH - cellH < 10)
			{
				boardY += 10 - (boardY + cursorRow * cellH) + cellH;
			}
			if (showTray)
			{
				if (cursorRow == maxRow)
				{
					if (boardY + (cursorRow + 1) * cellH > screenHeight - slotStepY - 10 && showTray)
					{
						boardY -= boardY + (cursorRow + 1) * cellH - (screenHeight - slotStepY - 10);
					}
				}
				else if (boardY + (cursorRow + 1) * cellH + cellH > screenHeight - slotStepY - 10 && showTray)
				{
					boardY -= boardY + (cursorRow + 1) * cellH - (screenHeight - slotStepY - 10) + cellH;
				}
			}
			else if (cursorRow == maxRow)
			{
				if (boardY + (cursorRow + 1) * cellH > screenHeight - 10)
				{
					boardY -= boardY + (cursorRow + 1) * cellH - (screenHeight - 10);
				}
			}
			else if (boardY + (cursorRow + 1) * cellH + cellH > screenHeight - 10)
			{
				boardY -= boardY + (cursorRow + 1) * cellH - (screenHeight - 10) + cellH;
			}
		}
	}

	public void updateTimer()
	{
		long now = System.currentTimeMillis();
		// Adds the time since the last call, so callers reset lastTickTime after pauses to keep
		// them out of the total.
		elapsedMs = (int) (elapsedMs + (now - lastTickTime));
		lastTickTime = now;
	}

	public boolean isBoardFull()
	{
		for (int col = 0; col < columns; col++)
		{
			for (int row = 0; row < rows; row++)
			{
				if (grid[col][row] == -1)
				{
					return false;
				}
			}
		}
		return true;
	}

	// digit sequence entered on the pause screen unlocks all levels
	private void recordCheatKey(int key)
	{
		// Only digits 1 to 9 are recorded; '0' resumes play in handleGameInput and is not part of
		// the window.
		switch (key)
		{
			case 49:
				keyHistory = keyHistory.substring(1) + "1";
				break;
			case 50:
				keyHistory = keyHistory.substring(1) + "2";
				break;
			case 51:
				keyHistory = keyHistory.substring(1) + "3";
				break;
			case 52:
				keyHistory = keyHistory.substring(1) + "4";
				break;
			case 53:
				keyHistory = keyHistory.substring(1) + "5";
				break;
			case 54:
				keyHistory = keyHistory.substring(1) + "6";
				break;
			case 55:
				keyHistory = keyHistory.substring(1) + "7";
				break;
			case 56:
				keyHistory = keyHistory.substring(1) + "8";
				break;
			case 57:
				keyHistory = keyHistory.substring(1) + "9";
				break;
			default:
				break;
		}
		// The window is reset after a match so the same digits do not trigger again.
		if (keyHistory.indexOf("2553733") != -1)
		{
			levelsUnlocked = levelCount;
			keyHistory = "n,-!+f#h.....";
		}
	}

}
