import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMidlet once on MicroEmulator's headless device, with the MIDlet on the test's own class loader,
// and drives further GameApps, made as GameMidlet makes them, by their own tick, paint and key methods.
public final class Emulator
{
	/**
	 * Kept for the JVM, so Headless starts only once and synchronized stops concurrent starts.
	 */
	private static MIDlet midlet;

	public static synchronized MIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			// With the system class loader, statics such as GameScreen2.state are the same ones
			// the tests read.
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
			// Waits up to 100 × 50 ms = 5 s for the GameApp to become current.
			for (int i = 0; i < 100 && !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameApp); i++)
			{
				Thread.sleep(50);
			}
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	public static GameApp startedApp() throws Exception
	{
		return (GameApp) Display.getDisplay(midlet()).getCurrent();
	}

	public static GameApp newApp() throws Exception
	{
		// Each call is a fresh GameApp that reads the stored records again, so the tests use it as
		// a restart.
		return new GameApp(midlet(), (byte) 0, (short) 192, (short) 7);
	}

	// a new game past the sound prompt (sound off), the splash and PRESS ANY KEY
	public static GameApp atMenu() throws Exception
	{
		GameApp app = newApp();
		app.keyPressed(-7);
		tick(app, 41);
		app.keyPressed(-5);
		return app;
	}

	public static void tick(GameApp app, int n)
	{
		for (int i = 0; i < n; i++)
		{
			app.updateState();
		}
	}

	public static void paint(GameApp app)
	{
		app.paint(Image.createImage(240, 240).getGraphics());
	}

	// presses a key, then ticks until the screen changes (at most 40 ticks)
	public static void keyTo(GameApp app, int key, int screen)
	{
		app.keyPressed(key);
		for (int i = 0; i < 40 && app.getState() != screen; i++)
		{
			app.updateState();
		}
	}

	public static GameScreen2 race(GameApp app)
	{
		return (GameScreen2) app.states[11];
	}

	// ticks until GameScreen2 reaches the state (at most n ticks)
	public static void tickToState(GameApp app, int state, int n)
	{
		for (int i = 0; i < n && GameScreen2.state != state; i++)
		{
			app.updateState();
		}
	}

	public static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
