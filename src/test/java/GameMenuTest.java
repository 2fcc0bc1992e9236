/*
 * Drives the menus of fresh games: the sound prompt and its stored answer, the splash and title,
 * settings, high score, instructions and about screens, and the level select's stage-locking keys.
 * Several tests make a new GameApp only to check what it reads back from the record stores when it
 * starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest
{
	@Test
	public void soundPromptAnswerIsStoredAndReadAtTheNextStart() throws Exception
	{
		GameApp app = Emulator.newApp();
		app.keyPressed(-7);
		assertEquals(1, app.getState());
		assertFalse(SoundManager.isMusicEnabled());
		// Key -7 at the prompt stores 0 in record 1 of GameEffect and -6 stores 1. A new GameApp
		// reads that record back as the music setting.
		assertEquals(0, ByteCodec.readRecord("GameEffect", 1)[0]);
		Emulator.newApp();
		assertFalse(SoundManager.isMusicEnabled());

		Emulator.newApp().keyPressed(-6);
		assertEquals(1, ByteCodec.readRecord("GameEffect", 1)[0]);
		Emulator.newApp();
		assertTrue(SoundManager.isMusicEnabled());
	}

	@Test
	public void splashPressAnyKeyMenuAndExit() throws Exception
	{
		GameApp app = Emulator.newApp();
		app.keyPressed(-6);
		// The splash lasts 41 ticks: after 40 the state is still 1, and the next tick makes it 2.
		Emulator.tick(app, 40);
		assertEquals(1, app.getState());
		Emulator.tick(app, 1);
		assertEquals(2, app.getState());
		app.keyPressed(53);
		assertEquals(3, app.getState());

		app.keyPressed(-2);
		app.keyPressed(-2);
		Emulator.keyTo(app, -5, 4);
		assertEquals("SETTINGS", Emulator.field(app.states[4], "title"));
		Emulator.keyTo(app, -7, 3);
		app.keyPressed(-2);
		Emulator.keyTo(app, -5, 7);
		assertEquals("HIGH SCORE", Emulator.field(app.states[7], "title"));
		Emulator.keyTo(app, -7, 3);

		assertFalse(app.stopped);
		// -7 on the main menu stops the app.
		app.keyPressed(-7);
		assertTrue(app.stopped);
	}

	@Test
	public void settingsAreKeptAcrossARestart() throws Exception
	{
		GameApp app = Emulator.atMenu();
		SoundManager.setMusicEnabled(true);
		SoundManager.setEffectsEnabled(true);
		app.keyPressed(-2);
		app.keyPressed(-2);
		Emulator.keyTo(app, -5, 4);
		app.keyPressed(-6);
		app.keyPressed(-2);
		app.keyPressed(-6);
		String[] items = (String[]) Emulator.field(app.states[4], "items");
		assertEquals("Sound Off", items[0]);
		assertEquals("Vibration Off", items[1]);
		Emulator.keyTo(app, -7, 3);

		Emulator.newApp();
		assertFalse(SoundManager.isMusicEnabled());
		assertFalse(SoundManager.isEffectsEnabled());
	}

	@Test
	public void instructionsAndAboutScrollAndGoBack() throws Exception
	{
		GameApp app = Emulator.atMenu();
		for (int i = 0; i < 3; i++)
		{
			app.keyPressed(-2);
		}
		Emulator.keyTo(app, -5, 8);
		Emulator.paint(app);
		app.keyPressed(-2);
		app.keyPressed(-2);
		assertEquals(new Integer(2), Emulator.field(app.states[8], "selected"));
		app.keyPressed(-1);
		assertEquals(new Integer(1), Emulator.field(app.states[8], "selected"));
		Emulator.keyTo(app, -7, 3);
		assertEquals(3, app.getState());

		for (int i = 0; i < 4; i++)
		{
			app.keyPressed(-2);
		}
		Emulator.keyTo(app, -5, 9);
		Emulator.paint(app);
		Emulator.keyTo(app, -7, 3);
		assertEquals(3, app.getState());
	}

	@Test
	public void starFourLocksAndStarSixUnlocksTheStages() throws Exception
	{
		GameApp app = Emulator.atMenu();
		Emulator.keyTo(app, -5, 12);
		app.keyPressed(42);
		app.keyPressed(54);
		// loadStages marks an open stage with 0 and a locked one with 1. After 42 then 54 the last
		// entry is 0; after 42 then 52 only the first is 0. A 54 with no 42 before it changes
		// nothing.
		assertEquals(0, GameApp.loadStages()[8]);
		app.keyPressed(42);
		app.keyPressed(52);
		byte[] stages = GameApp.loadStages();
		assertEquals(0, stages[0]);
		assertEquals(1, stages[1]);
		assertEquals(1, stages[8]);
		app.keyPressed(54);
		assertEquals(1, GameApp.loadStages()[8]);
	}
}
