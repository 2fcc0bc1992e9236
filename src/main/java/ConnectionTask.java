/*
 * Links two copies of the game over Bluetooth RFCOMM and mirrors the remote game's events into a
 * GameScreen2. host opens a service notifier, while join only checks that Bluetooth is available.
 * Both first close any earlier link and then start a thread on run(), which accepts or looks up
 * the peer, reports a connection status and then loops reading length-prefixed messages that
 * receive applies to the screen. Every screen update from that thread happens while holding the
 * lock of game.app, and send writes messages in the same framing. The one instance from
 * getInstance holds the fields that host, join, run, send and close share.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class ConnectionTask implements Runnable
{
	private static ConnectionTask instance;
	/**
	 * Screen of the latest host or join; run compares it with the screen it started with and drops
	 * its result if a newer call replaced it.
	 */
	private GameScreen2 screen;
	/**
	 * Null selects the accepting side in run; otherwise it is the UUID text of the service to look
	 * up.
	 */
	private String serviceId;
	private StreamConnectionNotifier server;
	private StreamConnection connection;
	/**
	 * Set only once a link is fully open and cleared by close, so send does nothing while there is
	 * no peer.
	 */
	private DataOutputStream out;

	private ConnectionTask()
	{
	}

	// hosts: serves the UUID, run() waits for the other game
	public final boolean host(int stateCode, String message,
			GameScreen2 screen)
	{
		// Releases any earlier stream, link and notifier before a new one is opened.
		close();
		try
		{
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			// The message text becomes the service UUID in the btspp URL, the same text a joining
			// game passes to join.
			server = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + message + ";name=MrLastMinute");
		}
		catch (Exception e)
		{
			// A failure returns false without starting the thread.
			return false;
		}
		return start(null, screen);
	}

	// joins: run() finds the game serving the UUID and connects to it
	public final boolean join(String s, GameScreen2 screen)
	{
		close();
		if (!IdleTask.isBluetoothOn())
		{
			return false;
		}
		return start(s, screen);
	}

	private boolean start(String id, GameScreen2 screen)
	{
		// Both fields must be set before the thread starts, because run reads them once on entry.
		serviceId = id;
		this.screen = screen;
		new Thread(this).start();
		return true;
	}

	public final void run()
	{
		// Later host or join calls overwrite the fields, so the thread works only from these
		// copies.
		GameScreen2 game = screen;
		String id = serviceId;
		StreamConnectionNotifier notifier = server;
		StreamConnection link = null;
		DataInputStream in = null;
		try
		{
			if (id == null)
			{
				// Blocks until one client connects; the notifier is then closed, so no second
				// client is accepted.
				link = notifier.acceptAndOpen();
				notifier.close();
			}
			else
			{
				// The id is parsed as a long (128-bit) UUID, and selectService returns null when
				// no device offers it.
				String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
						.selectService(new UUID(id, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				if (url != null)
				{
					link = (StreamConnection) Connector.open(url);
				}
			}
			if (link != null)
			{
				in = link.openDataInputStream();
			}
		}
		catch (IOException e)
		{
		}
		// Holds the same lock as the receive loop below, so status changes never interleave with
		// other code synchronized on game.app.
		synchronized (game.app)
		{
			if (game != screen)
			{
				return;
			}
			if (in == null)
			{
				// Only the joining side reports status 7 on failure; a failed accept ends
				// silently.
				if (id != null)
				{
					game.setConnectionStatus((byte) 7);
				}
				return;
			}
			try
			{
				out = link.openDataOutputStream();
			}
			catch (IOException e)
			{
				return;
			}
			// Stored so that close can release the link on the next host or join.
			connection = link;
			if (id == null)
			{
				game.setConnectionStatus((byte) 2);
			}
			else
			{
				game.setConnectionStatus((byte) 5);
				game.peerConnected = true;
			}
		}
		try
		{
			while (true)
			{
				// Each message is a two-byte unsigned length followed by that many bytes, e.g. 00
				// 03 then three bytes; readFully waits for all of them.
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				synchronized (game.app)
				{
					receive(game, message);
				}
			}
		}
		catch (IOException e)
		{
			// Any read failure ends the loop and marks the peer as gone.
			synchronized (game.app)
			{
				game.peerConnected = false;
			}
		}
	}

	// writes one message so that the other game reads it back whole
	public final void send(byte[] message)
	{
		if (out != null)
		{
			try
			{
				// The length goes out as two bytes so the reader in run knows how many bytes
				// follow; flush sends the message at once.
				out.writeShort(message.length);
				out.write(message);
				out.flush();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void close()
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
			if (connection != null)
			{
				connection.close();
			}
			if (server != null)
			{
				server.close();
			}
		}
		catch (IOException e)
		{
		}
		// Fields are nulled whatever the closes did, so send stops writing and a later host or
		// join starts clean.
		out = null;
		connection = null;
		server = null;
	}

	// applies a message of the other game; on the client the host's runner is player1, its lane A is lane B
	private static void receive(GameScreen2 g, byte[] m)
	{
		// The first byte is the message type and the rest its payload; types not listed are
		// ignored.
		switch (m[0])
		{
			case 3:
				// Rebuilds the level and gives both lanes fresh actors with the same sprite id,
				// byte i + 1 for actor i, so the message needs at least actorsA.length + 1 bytes.
				g.loadLevel(g.stage, g.level);
				for (int i = 0; i < g.actorsA.length; i++)
				{
					g.actorsA[i] = new Actor();
					g.actorsB[i] = new Actor();
					g.actorsA[i].spriteId = m[i + 1];
					g.actorsB[i].spriteId = m[i + 1];
				}
				break;
			case 4:
				for (int i = 0; i < g.actorsA.length; i++)
				{
					// Actor i's position is the 4-byte value at offset 1 + 4i, e.g. bytes 9 to 12
					// for actor 2, and both lanes share it.
					g.actorsA[i].posX = g.actorsB[i].posX = readInt(m, 1 + i * 4);
				}
				// The level ends 1000 past the last actor and the goal 30 further: a last actor at
				// 5000 gives 6000 and 6030.
				g.levelLength = g.actorsA[g.actorsA.length - 1].posX + 1000;
				g.goalX = g.levelLength + 30;
				break;
			case 1:
				g.setState(m[1]);
				// State 0 restarts both runners and the sound, state 2 clears both ready flags,
				// state 3 moves the cursor.
				if (m[1] == 0)
				{
					g.starsEnabled = false;
					g.player0.setState(0, 0, 0);
					g.player1.setState(0, 0, 1);
					SoundManager.play(g.soundId, false);
					g.stateTimer = 0;
				}
				else if (m[1] == 2)
				{
					g.remoteReady = false;
					g.localReady = false;
					SoundManager.play(g.soundId, false);
				}
				else if (m[1] == 3)
				{
					g.cursorY = 124;
				}
				break;
			case 23:
				g.localReady = true;
				break;
			case 22:
				g.localReady = false;
				break;
			case 24:
				g.cursorY = readInt(m, 1);
				g.stage = m[5];
				break;
			case 27:
				// Bytes 1 to 4 go to player1 and bytes 5 to 8 to player0.
				g.player1.x = readInt(m, 1);
				g.player0.x = readInt(m, 5);
				g.player1.groundOffset = m[11];
				g.player0.groundOffset = m[12];
				pickUp(g.player1, m[13]);
				pickUp(g.player0, m[14]);
				// Bytes 20, 22 and 15 act on lane B as lane 1, bytes 21, 23 and 16 on lane A as
				// lane 0.
				updateLane(g.actorsB, m[20], m[22], m[15], 1);
				updateLane(g.actorsA, m[21], m[23], m[16], 0);
				// The mask reads the byte as unsigned, so byte -56 gives 200.
				g.timeLeft = (short) (m[17] & 0xff);
				if (m[18] == 1)
				{
					g.player1.shiftItems();
				}
				if (m[19] == 1)
				{
					g.player0.shiftItems();
				}
				lowerItem(g.player1, m[24], g.playerOneY);
				lowerItem(g.player0, m[25], g.playerOneY);
				break;
			case 0x20:
				// m[1] is the host's runner number and 1 - m[1] the matching player index here, so
				// host runner 0 animates player1 with index 1.
				runner(g, m[1]).setState(m[2], 0, 1 - m[1]);
				break;
			case 0x21:
				runner(g, m[1]).groundOffset = m[2];
				break;
			case 15:
				g.fired = true;
				break;
			case 28:
				GameScreen2.flashing = true;
				g.flashTicks = 0;
				break;
			case 29:
				GameScreen2.bannerActive = true;
				GameScreen2.flashing = false;
				GameScreen2.bannerTimer = 0;
				break;
			case 31:
				GameScreen2.bannerTimer = 2;
				break;
			case 19:
				g.remoteReady = true;
				break;
			case 21:
				g.remoteReady = false;
				break;
			case 5:
				g.sendActionB = m[1];
				break;
			case 25:
			case 26:
				// Both types mean the other game has left.
				g.peerConnected = false;
				break;
		}
	}

	// the host's runner 0 is the client's player1
	private static Sprite runner(GameScreen2 g, int hostRunner)
	{
		return hostRunner == 0 ? g.player1 : g.player0;
	}

	private static void pickUp(Sprite s, byte item)
	{
		// Item 0 means nothing was picked up; otherwise the runner holds it and size restarts at
		// 0.
		if (item != 0)
		{
			s.heldItem = item;
			s.reserved = true;
			s.size = 0;
		}
	}

	private static void updateLane(Actor[] actors, byte started, byte fell, byte died, int lane)
	{
		// An index outside 0 to length - 1, such as -1, leaves the lane unchanged; started starts
		// an attack, fell grounds an actor, died kills one.
		if (started >= 0 && started < actors.length)
		{
			actors[started].startAttack(lane);
		}
		if (fell >= 0 && fell < actors.length)
		{
			actors[fell].grounded = true;
		}
		if (died >= 0 && died < actors.length)
		{
			actors[died].dead = true;
		}
	}

	private static void lowerItem(Sprite s, byte slot, short groundY)
	{
		// Out-of-range slots are ignored; a valid one drops to 10 above groundY, e.g. 140 for 150.
		if (slot >= 0 && slot < s.items.length)
		{
			s.itemY[slot] = groundY - 10;
		}
	}

	private static int readInt(byte[] m, int offset)
	{
		// Combines the four bytes from offset on through Util.toInt; the caller must keep offset +
		// 3 inside the message.
		return Util.toInt(m[offset], m[offset + 1], m[offset + 2], m[offset + 3]);
	}

	//单例模式返回
	public static final ConnectionTask getInstance()
	{
		// Created on first use so that every caller shares the same link state.
		if (instance == null)
		{
			instance = new ConnectionTask();
		}
		return instance;
	}
}
