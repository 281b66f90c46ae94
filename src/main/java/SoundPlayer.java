/*
 * Plays sounds described by rows of soundTable, and each player is kept in the players array at
 * its row's index. play finds a row by id, stops and closes the existing players, creates and
 * prefetches a player from a bundled resource whose format comes from the row, and starts it with
 * the row's loop count. Errors from resource loading, player creation and playback are swallowed,
 * so a failed sound stays silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener
{
	/**
	 * Columns as the code reads them: 0 is the id, 1 is the resource number, 2 is the preload
	 * flag, 3 is the keep-player flag, 4 is the format code, 5 is the loop count and 8 is the
	 * priority.
	 */
	private static byte[][] soundTable = {{0, 15, 0, 1, 6, 0, 0, 0, 0}};
	Object[] players;
	private int current;
	private int playing;

	public SoundPlayer()
	{
		preloadAll();
	}

	public void preloadAll()
	{
		players = new Object[soundTable.length];
		for (int i = 0; i < soundTable.length; ++i)
		{
			if (soundTable[i][2] == 1)
				createPlayer(i);
		}
	}

	public void play(int id)
	{
		// If no row has this id, the call returns without changing any player.
		current = indexOf(id);
		if (current < 0)
			return;
		for (int i = 0; i < players.length; ++i)
		{
			if (soundTable[i][8] < soundTable[current][8])
				stopSound(i);
		}
		// Every slot is stopped, closed and cleared before the requested sound starts.
		for (int i = 0; i < players.length; ++i)
		{
			stopSound(i);
			if (players[i] != null)
			{
				((Player)players[i]).close();
				players[i] = null;
			}
		}
		if (soundTable[current][2] == 1)
			startPlayer(current);
		else
		{
			createPlayer(current);
			startPlayer(current);
		}
	}

	public void stopSound(int id)
	{
		int index = indexOf(id);
		if (index < 0)
			return;
		stopPlayer(index);
	}

	public void stopAll()
	{
		for (int i = soundTable.length; --i >= 0; )
			stopPlayer(i);
	}

	private void stopPlayer(int index)
	{
		switch (soundTable[index][4])
		{
			case 6:
			case 7:
			case 10:
			{
				if (players[index] != null)
				{
					Player p = (Player)players[index];
					try { p.stop(); } catch (Exception e) { }
				}
				break;
			}
		}
	}

	private void createPlayer(int index)
	{
		if (players[index] != null)
			return;
		String ext = null, mime = null;
		// Format codes 6, 7 and 10 map to MIDI, iMelody and AMR; any other code leaves both values
		// null, so no player is created.
		switch (soundTable[index][4])
		{
			case 6:
				ext = ".mid";
				mime = "audio/midi";
				break;
			case 7:
				ext = ".iml";
				mime = "audio/imelody";
				break;
			case 10:
				ext = ".amr";
				mime = "audio/amr";
				break;
		}
		if (players[index] == null && ext != null && mime != null)
		{
			InputStream in = null;
			try
			{
				in = "".getClass().getResourceAsStream("/" +
					(soundTable[index][1] < 10 ? "0" : "") + soundTable[index][1] + ext);
			}
			catch (Exception e) { }
			try
			{
				players[index] = Manager.createPlayer(in, mime);
				if (players[index] != null)
					((Player)players[index]).prefetch();
			}
			catch (Exception e) { } 
			finally { try { in.close(); } catch (Exception e) { } }
		}
	}
		
	private void startPlayer(int index)
	{
		switch (soundTable[index][4])
		{
			case 6:
			case 7:
			case 10:
			{
				if (players[index] != null)
				{
					Player p = (Player)players[index];
					// A player starts only when it is prefetched and the player recorded in
					// playing is absent or not started.
					if (p.getState() == Player.PREFETCHED &&
						(players[playing] == null || ((Player)players[playing]).getState() != Player.STARTED))
					{
						// A negative loop count loops forever; a value of n passes n+1, so 0 plays
						// once.
						if (soundTable[index][5] < 0)
							p.setLoopCount(-1);
						else
							p.setLoopCount(soundTable[index][5] + 1);
						try
						{
							p.start();
							playing = index;
						}
						catch (Exception e) { }
						// When the keep flag is 0, the slot is cleared after starting, so the next
						// play creates a new player.
						if (soundTable[index][3] == 0)
							players[index] = null;
					}
				}
				break;
			}
		}
	}

	/**
	 * A linear scan returns the first row whose column 0 matches, or -1.
	 */
	private int indexOf(int id)
	{
		for (int i = 0; i < soundTable.length; ++i)
		{
			if (soundTable[i][0] == id)
				return i;
		}
		return -1;
	}

	public void playerUpdate(Player p, String e, Object o) { }
}
