/*
 * Plays sounds through one MMAPI Player per sound id, created on first use from the resource
 * "/id.mid" or "/id.wav". At most one MIDI and one WAV id are tracked as playing, and
 * startPlayback stops both before starting the requested one, so a new request replaces the
 * current sound. Music and effects flags are stored in the "GameEffect" records and gate play and
 * vibrate. The constructor must run first: it allocates the arrays and sets the instance whose
 * class loads the resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{

	//音乐音效可用标志
	private static boolean musicEnabled = true;
	private static boolean effectsEnabled = true;
	private static Player[] players;
	/**
	 * Id of the WAV now playing, -1 when none; midiIndex does the same for MIDI.
	 */
	private static int wavIndex = -1;
	private static int midiIndex = -1;
	/**
	 * Type each slot last started with, 0 MIDI or 1 WAV, so stopSlot can check the matching index.
	 */
	private static byte[] slotTypes;
	/**
	 * Request handed from playTrack to startPlayback.
	 */
	private static int pendingId = -1;
	private static boolean pendingLoop = false;
	private static byte pendingType = -1;
	private static SoundManager instance;
	private static Display display;

	protected SoundManager(short length, Display d)
	{
		players = new Player[length];
		display = d;
		slotTypes = new byte[length];
		loadSettings();
		instance = this;
	}

	public static final synchronized void createPlayer(int index, byte type)
	{
		try
		{
			switch (type)
			{
				case 0:
					// If creation fails the slot keeps its old value.
					players[index] = Manager.createPlayer(instance.getClass()
							.getResourceAsStream("/"+index+".mid"), "audio/midi");
					break;
				case 1:
					players[index] = Manager.createPlayer(instance.getClass()
							.getResourceAsStream("/"+index+".wav"), "audio/x-wav");
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	private static synchronized void stopPlayer(Player p)
	{
		if ((p != null) && (p.getState() != Player.CLOSED))
		{
			try
			{
				p.stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static synchronized void releasePlayer(Player p)
	{
		if ((p != null) && (p.getState() != Player.CLOSED))
		{
			try
			{
				// deallocate frees the player's resources but leaves it usable for the next start.
				p.deallocate();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final synchronized void play(int id, boolean loop)
	{
		if (musicEnabled)
		{
			// play always asks for MIDI.
			playTrack(id, loop, (byte) 0);
		}
	}

	public static final synchronized void playTrack(int id, boolean loop,
			byte type)
	{
		if (musicEnabled)
		{
			pendingLoop = loop;
			pendingId = id;
			pendingType = type;

			startPlayback();
		}
	}

	public static final synchronized void stopSlot(int index)
	{
		try
		{
			// Only the slot currently active for its type is stopped; an index of -1 throws on the
			// array and the catch makes the call do nothing.
			switch (slotTypes[index])
			{
				case 0:
					if (midiIndex == index)
					{
						stopPlayer(players[midiIndex]);
						releasePlayer(players[midiIndex]);
						midiIndex = -1;
					}
					break;
				case 1:
					if (wavIndex == index)
					{
						stopPlayer(players[wavIndex]);
						releasePlayer(players[wavIndex]);
						wavIndex = -1;
					}
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static final synchronized void stopAll()
	{
		for (int i = 0; i < players.length; ++i)
		{
			if (players[i] != null)
				stopSlot(i);
		}
	}

	public static final synchronized void vibrate()
	{
		if (effectsEnabled)
		{
			try
			{
				// Vibrates for 500 milliseconds.
				display.vibrate(500);
			}
			catch (Exception e)
			{
			}
		}
	}

	private static void loadSettings()
	{
		if (ByteCodec.exists("GameEffect"))
		{
			byte[] musicBytes = ByteCodec.readRecord("GameEffect", 1);
			byte[] effectBytes = ByteCodec.readRecord("GameEffect", 2);
			// Any nonzero byte means enabled; the setters write the same values back.
			setMusicEnabled(!(musicBytes[0] == 0));
			setEffectsEnabled(!(effectBytes[0] == 0));
		}
		else
		{
			ByteCodec.deleteRecord("GameEffect");
			// One default byte of 1 per setting, matching both flags' initial true.
			ByteCodec.writeRecord("GameEffect", new byte[] { 1 });
			ByteCodec.writeRecord("GameEffect", new byte[] { 1 });
		}
	}

	public static final boolean isMusicEnabled()
	{
		return musicEnabled;
	}

	public static final void setMusicEnabled(boolean enabled)
	{
		ByteCodec.writeRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
		musicEnabled = enabled;
		// Disabling music also stops every created player.
		if (!enabled)
			stopAll();
	}

	public static final boolean isEffectsEnabled()
	{
		return effectsEnabled;
	}

	public static final void setEffectsEnabled(boolean enabled)
	{
		ByteCodec.writeRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
		effectsEnabled = enabled;
	}

	public static final synchronized void startPlayback()
	{
		// Stopping both slots first leaves only the new sound playing.
		stopSlot(wavIndex);
		stopSlot(midiIndex);
		switch (pendingType)
		{
			case 0:
				midiIndex = pendingId;
				break;
			case 1:
				wavIndex = pendingId;
				break;
		}
		// Rebuilt when never created or already closed.
		if ((players[pendingId] == null)
				|| (players[pendingId].getState() == Player.CLOSED))
		{
			createPlayer(pendingId, pendingType);
		}
		if (players[pendingId] != null)
		{
			if (players[pendingId].getState() != Player.PREFETCHED)
			{
				try
				{
					players[pendingId].prefetch();
				}
				catch (Exception e)
				{
				}
			}
			if (pendingLoop)
			{
				// A loop count of -1 repeats until stopped.
				players[pendingId].setLoopCount(-1);
			}
			else
			{
				players[pendingId].setLoopCount(1);
			}
			try
			{
				// Rewinds so a replay starts from the beginning.
				players[pendingId].setMediaTime(0L);
			}
			catch (Exception e)
			{
			}
			try
			{
				players[pendingId].start();
			}
			catch (Exception e)
			{
			}
		}
		// The type is recorded even when the player could not be created.
		slotTypes[pendingId] = pendingType;
	}

}
