// The game's MIDlet as the tests start it: each frame of its loop runs under a lock that Phone takes
// to press a key, so that a key lands between two frames, where the next frame reads it, never inside one.
public class FramedEngine extends PuzzleEngine
{
	static final Object frame = new Object();

	public void tick()
	{
		// Phone holds this same lock to press a key, so a press can only land between two frames.
		synchronized (frame)
		{
			super.tick();
		}
	}
}
