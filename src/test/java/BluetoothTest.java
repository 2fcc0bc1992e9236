/*
 * Plays Bluetooth matches against a scripted peer that runs on a second emulated device and
 * connects by the SERVICE UUID. Messages are framed as an unsigned 16-bit length, then that many
 * bytes, and the first byte is the message id. The game is ticked on the test thread, and the test
 * sleeps or ticks after each send before asserting on GameScreen2's fields. The tests cover the
 * game as host, as joiner, and a join with no host.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

// The other game is played by the test on a second device of BlueCove's in-process emulator.
public class BluetoothTest
{
	/**
	 * The peer looks this up with new UUID(SERVICE, false) and offers it in its btspp URL, so the
	 * game must use the same value to meet it.
	 */
	static final String SERVICE = "1F2F3F4F5F6F7F8F9FA0B0C0D0E0F010";

	@BeforeClass
	public static void emulatedBluetooth() throws Exception
	{
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.useThreadLocalEmulator();
		// the game's own threads take the test thread's device
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	static class OtherGame implements Runnable
	{
		final boolean hosting;
		StreamConnection link;
		DataInputStream in;
		DataOutputStream out;
		boolean ended;

		OtherGame(boolean hosting) throws Exception
		{
			this.hosting = hosting;
			// Hands run to a new emulated stack and thread, so the peer is a separate device that
			// the game can find and connect to.
			EmulatorTestsHelper.runNewEmulatorStack(this);
		}

		public void run()
		{
			try
			{
				if (hosting)
				{
					StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE);
					link = server.acceptAndOpen();
					server.close();
				}
				else
				{
					link = (StreamConnection) Connector.open(LocalDevice.getLocalDevice().getDiscoveryAgent()
							.selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
				}
				in = link.openDataInputStream();
				// in is assigned before the monitor is taken, so a caller of connected that sees
				// out also sees in. The link then stays open until end is called.
				synchronized (this)
				{
					out = link.openDataOutputStream();
					notifyAll();
					while (!ended)
					{
						wait();
					}
				}
				link.close();
				BlueCoveImpl.shutdownThreadBluetoothStack();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		synchronized void connected() throws Exception
		{
			// Waits at most 300 times 100 ms, about 30 s, and returns whether or not out was set.
			// wait releases the monitor so run can enter and notify.
			for (int i = 0; i < 300 && out == null; i++)
			{
				wait(100);
			}
		}

		// hangs up and takes this device off the air
		synchronized void end()
		{
			ended = true;
			notifyAll();
		}

		void send(int[] message) throws Exception
		{
			// Each int goes out as one byte with its low 8 bits kept, so 145 is sent as a single
			// byte; the length prefix counts those bytes.
			out.writeShort(message.length);
			for (int i = 0; i < message.length; i++)
			{
				out.writeByte(message[i]);
			}
			out.flush();
		}

		// the next message that starts with id
		byte[] read(int id) throws Exception
		{
			while (true)
			{
				// Messages with another first byte are read and dropped, so a message skipped here
				// can't be read later.
				byte[] m = new byte[in.readUnsignedShort()];
				in.readFully(m);
				if (m[0] == id)
				{
					return m;
				}
			}
		}
	}

	// the mode screen's BLUETOOTH VS MODE, then HOST or JOIN
	static GameApp vsMode(boolean join) throws Exception
	{
		GameApp app = Emulator.atMenu();
		Emulator.keyTo(app, -5, 12);
		app.keyPressed(-2);
		app.keyPressed(-6);
		assertEquals(4, GameScreen2.state);
		if (join)
		{
			app.keyPressed(-2);
		}
		app.keyPressed(-6);
		return app;
	}

	// ticks the game while the connection's thread applies what comes in
	static void tickUntil(GameApp app, int state) throws Exception
	{
		// At most 300 ticks with 20 ms sleeps, about 6 s, which gives the connection thread time
		// between ticks.
		for (int i = 0; i < 300 && GameScreen2.state != state; i++)
		{
			app.updateState();
			Thread.sleep(20);
		}
		assertEquals(state, GameScreen2.state);
	}

	static void settle() throws Exception
	{
		Thread.sleep(1000);
	}

	@Test
	public void aMatchHostedByTheGame() throws Exception
	{
		GameApp app = vsMode(false);
		GameScreen2 race = Emulator.race(app);
		assertEquals("Waiting for an opponent", Emulator.field(race, "statusText"));
		OtherGame client = new OtherGame(false);
		client.connected();
		tickUntil(app, 3);
		assertTrue(race.peerConnected);
		// A message with id 1 carries a GameScreen2 state in its second byte; here it is 3, the
		// state just ticked to.
		assertArrayEquals(new byte[] { 1, 3 }, client.read(1));

		app.keyPressed(-2);
		byte[] cursor = client.read(24);
		assertEquals(145, Util.toInt(cursor[1], cursor[2], cursor[3], cursor[4]));
		assertEquals(1, cursor[5]);
		app.keyPressed(-6);
		byte[] ids = client.read(3);
		byte[] positions = client.read(4);
		// ids holds one sprite id per actor after the id byte, and positions holds four bytes per
		// actor. So actor 5 sits at ids[6] and at positions[21..24], since 1 + 4 × 5 = 21.
		assertEquals(race.actorsA.length + 1, ids.length);
		assertEquals(race.actorsA[5].spriteId, ids[6]);
		assertEquals(race.actorsA[5].posX, Util.toInt(positions[21], positions[22], positions[23], positions[24]));
		assertArrayEquals(new byte[] { 1, 1 }, client.read(1));

		Emulator.tick(app, 41);
		client.read(23);
		client.send(new int[] { 19 });
		tickUntil(app, 0);
		assertArrayEquals(new byte[] { 1, 0 }, client.read(1));

		// After the peer's message 5, player1 must be jumping. Among the game's 0x20 messages, the
		// test waits for one whose byte 1 is 1 and expects its byte 2 to be 2.
		client.send(new int[] { 5, 2, 0, 1 });
		settle();
		app.updateState();
		assertTrue(race.player1.jumping);
		byte[] echo = client.read(0x20);
		while (echo[1] != 1)
		{
			echo = client.read(0x20);
		}
		assertEquals(2, echo[2]);

		client.send(new int[] { 26 });
		settle();
		client.end();
		assertFalse(race.peerConnected);
		Emulator.tick(app, 21);
		assertEquals(3, app.getState());
	}

	@Test
	public void theJoiningGameFollowsTheHostsMessages() throws Exception
	{
		OtherGame host = new OtherGame(true);
		GameApp app = vsMode(true);
		GameScreen2 race = Emulator.race(app);
		host.connected();
		settle();
		assertTrue(race.peerConnected);
		assertEquals("Accepted", Emulator.field(race, "statusText"));

		host.send(new int[] { 1, 3 });
		tickUntil(app, 3);
		host.send(new int[] { 24, 0, 0, 0, 145, 2 });
		int[] ids = new int[31];
		int[] positions = new int[121];
		ids[0] = 3;
		positions[0] = 4;
		// Builds 30 actors with sprite id i % 10. Bytes 3 and 4 of actor i's four hold 1 + i and
		// i, so actor 7 lands at 8 × 256 + 7. The last actor, 29, lands at 30 × 256 + 29, which
		// plus 1030 is the asserted goalX.
		for (int i = 0; i < 30; i++)
		{
			ids[i + 1] = i % 10;
			positions[4 + i * 4] = i;
			positions[3 + i * 4] = 1 + i;
		}
		host.send(ids);
		host.send(positions);
		host.send(new int[] { 1, 1 });
		tickUntil(app, 1);
		assertEquals(145, race.cursorY);
		assertEquals(2, race.stage);
		assertEquals(7, race.actorsA[7].spriteId);
		assertEquals(7, race.actorsB[7].spriteId);
		assertEquals(8 * 256 + 7, race.actorsB[7].posX);
		assertEquals(30 * 256 + 29 + 1030, race.goalX);
		assertEquals(46, race.player0.runAnim);

		host.send(new int[] { 1, 0 });
		tickUntil(app, 0);
		assertTrue(race.player0.running && race.player1.running);
		// Message 27 packs both runners. Bytes 1 to 4 give 2 × 256 + 44 = 556 for player1.x, and
		// bytes 5 to 8 give 1 × 256 + 100 = 356 for player0.x.
		int[] position = new int[26];
		position[0] = 27;
		position[3] = 2;
		position[4] = 44;
		position[7] = 1;
		position[8] = 100;
		position[11] = 37;
		position[13] = 10;
		position[15] = 4;
		position[16] = 31;
		position[17] = 138;
		position[20] = 2;
		position[21] = 31;
		position[22] = 31;
		position[23] = 3;
		position[24] = 3;
		position[25] = 3;
		host.send(position);
		host.send(new int[] { 0x20, 0, 2 });
		host.send(new int[] { 0x20, 1, 1 });
		host.send(new int[] { 0x21, 1, 12 });
		host.send(new int[] { 22 });
		settle();
		assertFalse(race.localReady);
		assertEquals(12, race.player0.groundOffset);
		host.send(new int[] { 23 });
		settle();
		assertTrue(race.localReady);
		assertEquals(556, race.player1.x);
		assertEquals(356, race.player0.x);
		assertEquals(37, race.player1.groundOffset);
		assertEquals(10, race.player1.heldItem);
		assertTrue(race.player1.reserved);
		assertTrue(race.actorsB[2].active);
		assertTrue(race.actorsA[3].grounded);
		assertTrue(race.actorsB[4].dead);
		assertEquals(138, race.timeLeft);
		assertTrue(race.player1.jumping);
		assertTrue(race.player0.dashing);

		host.send(new int[] { 15 });
		host.send(new int[] { 1, 2 });
		tickUntil(app, 2);
		assertTrue(race.fired);
		assertFalse(race.remoteReady);
		app.keyPressed(-6);
		host.read(19);

		host.send(new int[] { 25 });
		settle();
		host.end();
		assertFalse(race.peerConnected);
		Emulator.tick(app, 21);
		assertEquals(3, app.getState());
	}

	@Test
	public void joiningWithNoHostIsUnaccepted() throws Exception
	{
		GameApp app = vsMode(true);
		GameScreen2 race = Emulator.race(app);
		assertEquals("Connecting host...", Emulator.field(race, "statusText"));
		// Polls for connStatus 7, then paints once before reading statusText.
		for (int i = 0; i < 300 && !Emulator.field(race, "connStatus").equals(new Byte((byte) 7)); i++)
		{
			Thread.sleep(100);
		}
		Emulator.paint(app);
		assertEquals("Connection Unaccepted", Emulator.field(race, "statusText"));
	}
}
