import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{

	//音乐音效可用标志
	private static boolean musicEnabled = true;
	private static boolean effectsEnabled = true;
	private static Player[] players;
	private static int midiIndex = -1;
	private static int wavIndex = -1;
	private static byte[] slotTypes;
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
					players[index] = Manager.createPlayer(instance.getClass()
							.getResourceAsStream("/"+index+".mid"), "audio/midi");
					break;
				case 1:
					players[index] = Manager.createPlayer(instance.getClass()
							.getResourceAsStream("/"+index+".wav"), "audio/x-wav");
					break;
			}
		}
		catch (Exception localException)
		{
		}
	}

	private static synchronized void stopPlayer(Player p)
	{
		if ((p != null) && (p.getState() != 0))
		{
			try
			{
				p.stop();
			}
			catch (Exception localException)
			{
			}
		}
	}

	private static synchronized void releasePlayer(Player p)
	{
		if ((p != null) && (p.getState() != 0))
		{
			try
			{
				p.deallocate();
			}
			catch (Exception localException)
			{
			}
		}
	}

	public static final synchronized void play(int pid, boolean autoRepeat)
	{
		if (musicEnabled)
		{
			playTrack(pid, autoRepeat, (byte) 0);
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
			switch (slotTypes[index])
			{
				case 0:
					if (wavIndex == index)
					{
						stopPlayer(players[wavIndex]);
						releasePlayer(players[wavIndex]);
						wavIndex = -1;
					}
					break;
				case 1:
					if (midiIndex == index)
					{
						stopPlayer(players[midiIndex]);
						releasePlayer(players[midiIndex]);
						midiIndex = -1;
					}
					break;
			}
		}
		catch (Exception localException)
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
				display.vibrate(500);
			}
			catch (Exception localException)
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
			setMusicEnabled(!(musicBytes[0] == 0));
			setEffectsEnabled(!(effectBytes[0] == 0));
		}
		else
		{
			ByteCodec.deleteRecord("GameEffect");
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
		stopSlot(midiIndex);
		stopSlot(wavIndex);
		switch (pendingType)
		{
			case 0:
				wavIndex = pendingId;
				break;
			case 1:
				midiIndex = pendingId;
				break;
		}
		if ((players[pendingId] == null)
				|| (players[pendingId].getState() == 0))
		{
			createPlayer(pendingId, pendingType);
		}
		if (players[pendingId] != null)
		{
			if (players[pendingId].getState() != 300)
			{
				try
				{
					players[pendingId].prefetch();
				}
				catch (Exception localException1)
				{
				}
			}
			if (pendingLoop)
			{
				players[pendingId].setLoopCount(-1);
			}
			else
			{
				players[pendingId].setLoopCount(1);
			}
			try
			{
				players[pendingId].setMediaTime(0L);
			}
			catch (Exception localException2)
			{
			}
			try
			{
				players[pendingId].start();
			}
			catch (Exception localException3)
			{
			}
		}
		slotTypes[pendingId] = pendingType;
	}

}
