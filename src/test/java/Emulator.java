import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMidlet once on MicroEmulator's headless device, with the MIDlet on the test's own class loader.
public final class Emulator
{
	private static MIDlet midlet;

	public static synchronized MIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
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
}
