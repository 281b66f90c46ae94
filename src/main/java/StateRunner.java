/**
 * Handles screen state changes and asset loading on a background thread.
 */
class StateRunner extends Thread
{
	private final PuzzleEngine engine;

	StateRunner(PuzzleEngine engine)
	{
		this.engine = engine;
	}

	public void run()
	{
		// Input stays locked during the whole load and is unlocked again on both exit paths.
		PuzzleEngine.inputLocked = true;
		PuzzleEngine.threadMode = false;
		switch (PuzzleEngine.screenArg)
		{
			case 31:
				engine.loadMenuIcons();
				break;
			case 51:
				engine.loadLevelImages();
				break;
			case 102:
				engine.loadCursorImage();
				engine.startGame(true);
				break;
			case 107:
				engine.loadCursorImage();
				engine.loadGame();
				if (PuzzleEngine.screenId == 55)
				{
					// no saved game: loadGame shows the storage error instead
					PuzzleEngine.inputLocked = false;
					return;
				}
				engine.startGame(false);
				break;
		}
		// The target screen is set only after its assets have loaded.
		engine.setScreen(PuzzleEngine.screenArg);
		PuzzleEngine.inputLocked = false;
	}
}
