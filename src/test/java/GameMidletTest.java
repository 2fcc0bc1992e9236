/*
 * Checks that the MIDlet's first game waits at state 0 and that key -6 takes it to state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMidletTest
{
	@Test
	public void yesAtTheSoundPromptOpensTheSplash() throws Exception
	{
		GameApp app = Emulator.startedApp();
		assertEquals(0, app.getState());
		app.keyPressed(-6);
		assertEquals(1, app.getState());
	}
}
