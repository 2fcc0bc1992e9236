/*
 * MIDlet entry point: the first startApp call builds and starts GameApp, and later calls, such as
 * those after a pause, do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private static boolean started;

	public GameMidlet() {
	}

	public final void startApp() {
		if (!started) {
			new GameApp(this, (byte) 0, (short) 192, (short) 7).start();
			started = true;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean flag) {
	}
}
