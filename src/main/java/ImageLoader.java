/*
 * Builds the piece images for the selected level on a background thread. It reads the level's raw
 * background and palette, splits one tile-sheet resource into three byte ranges, and then cuts one
 * sprite per grid cell. Each sprite is wrapped as a PNG with that palette and turned into an
 * Image. When it finishes, it drops the large buffers, clears newGame and inputLocked, and sets
 * gameStarted.
 */
import javax.microedition.lcdui.Image;

class ImageLoader extends Thread
{
	private final PuzzleEngine engine;

	ImageLoader(PuzzleEngine engine)
	{
		this.engine = engine;
	}

	public void run()
	{
		engine.rawBackground = engine.readResource("/0" +
			Integer.toString(engine.levelSelect) + ".raw", engine.boardPixelArea);
		engine.paletteBytes = engine.readPalette("/0" + Integer.toString(engine.levelSelect) + ".p");
		
		// The three ranges lie back to back in the sheet, and each size is derived from the cell
		// dimensions; with cellW=10, cellH=20 and cellPad=2, offMid = (10 + 3*16) * 10 = 580
		// bytes.
		int offMid = (5 * engine.cellPad + 3 * (engine.cellH - 2 * engine.cellPad)) * engine.cellW;
		int offLarge = offMid + (10 * engine.cellPad + 4 * (engine.cellH - 2 * engine.cellPad)) * (engine.cellW + engine.cellPad);
		int offSmall = offLarge + (5 * engine.cellPad + 1 * (engine.cellH - 2 * engine.cellPad)) * (engine.cellW + engine.cellPad + engine.cellPad);
		String sheetName = "/a" + Integer.toString(engine.cellW) + Integer.toString(engine.cellH) + ".raw";
		engine.tileSheetMedium = engine.readResourceAt(sheetName, 0, offMid);
		engine.tileSheetLarge = engine.readResourceAt(sheetName, offMid, offLarge - offMid);
		engine.tileSheetSmall = engine.readResourceAt(sheetName, offLarge, offSmall - offLarge);
		
		engine.pieceImages = new Image[engine.tileTotal];
		int idx = 0, srcY = 0;
		for (int r = 0; r < engine.rows; ++r)
		{
			int srcX = 0;
			for (int c = 0; c < engine.columns; ++c)
			{
				// progressValue increases by one per piece, starting at 1.
				PuzzleEngine.progressValue = idx + 1;
				engine.buildPieceMask(engine.pieceTypes[c][r], c, r);
				// The cut origin moves left and up by cellPad times the first two tileInfo entries
				// for this piece type.
				int offsetX = srcX - PuzzleEngine.tileInfo[engine.pieceTypes[c][r]][0] * engine.cellPad,
					offsetY = srcY - PuzzleEngine.tileInfo[engine.pieceTypes[c][r]][1] * engine.cellPad;
				byte[] sprite = PuzzleEngine.cutPiece(engine.rawBackground, engine.boardPixelW,
					engine.boardPixelH, offsetX, offsetY, engine.pieceBuffer, engine.tileImageW,
					engine.tileImageH, engine.tileImageW, engine.tileImageH, (byte)255);
				byte[] png = PuzzleEngine.buildPng(sprite, engine.tileImageW, engine.tileImageH, engine.paletteBytes, 255);
				engine.pieceImages[idx] = Image.createImage(png, 0, png.length);
				++idx;
				srcX += engine.cellW;
			}
			srcY += engine.cellH;
		}
		
		// These buffers are released only after every piece image exists, so the System.gc call
		// below can reclaim them. Input unlocks only at that point.
		engine.rawBackground = null;
		engine.paletteBytes = null;
		engine.pieceBuffer = null;
		engine.newGame = false;
		PuzzleEngine.inputLocked = false;
		engine.gameStarted = true;
		System.gc();
	}
}
