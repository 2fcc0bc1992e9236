/*
 * Plays single-player races started from the menu. The helpers reach the level select with stages
 * open or locked, start a level, clear the track and put a runner past the goal. The tests then
 * follow GameScreen2's state and the app's screen through wins, losses, unlocks, high-score entry,
 * credits and pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
	// from the menu: NEW GAME, SINGLE PLAYER, to the level select
	static GameApp levelSelect(boolean unlocked) throws Exception
	{
		GameApp app = Emulator.atMenu();
		Emulator.keyTo(app, -5, 12);
		app.keyPressed(42);
		// 54 after 42 opens every stage, and 52 after 42 locks all but the first, as GameMenuTest
		// checks through loadStages.
		app.keyPressed(unlocked ? 54 : 52);
		app.keyPressed(-6);
		return app;
	}

	// from the level select: start the level under the cursor, skip the intro, count down
	static GameScreen2 race(GameApp app)
	{
		app.keyPressed(-6);
		Emulator.tickToState(app, 5, 100);
		app.keyPressed(-6);
		Emulator.tickToState(app, 0, 100);
		return Emulator.race(app);
	}

	// ticks until the runner runs again (the obstacles out of its way)
	static void run(GameApp app, GameScreen2 race)
	{
		for (int i = 0; i < race.actorsA.length; i++)
		{
			// Moving every actorsA obstacle 100000 further leaves none in reach, so the runner can
			// get back to running within the 40 ticks.
			race.actorsA[i].posX += 100000;
		}
		for (int i = 0; i < 40 && !race.player0.running; i++)
		{
			app.updateState();
		}
	}

	static void win(GameApp app)
	{
		GameScreen2 race = Emulator.race(app);
		race.player0.x = race.goalX + 100;
		Emulator.tickToState(app, 2, 400);
	}

	@Test
	public void newGameRunsModeScreenLevelSelectIntroCountdownAndRace() throws Exception
	{
		GameApp app = levelSelect(false);
		assertEquals(11, app.getState());
		assertEquals(3, GameScreen2.state);
		app.keyPressed(-6);
		Emulator.tickToState(app, 5, 100);
		assertEquals(5, GameScreen2.state);
		app.keyPressed(-6);
		// -6 in state 5 goes to state 1 at once, and the next ticks count that down to state 0.
		assertEquals(1, GameScreen2.state);
		Emulator.tickToState(app, 0, 100);
		GameScreen2 race = Emulator.race(app);
		assertEquals(1, race.level);
		assertTrue(race.player0.running);

		int x = race.player0.x;
		Emulator.tick(app, 5);
		assertTrue(race.player0.x > x);
		// Key 50 jumps, 56 dashes and 52 brakes. run is called between them so each action starts
		// from a running runner.
		app.keyPressed(50);
		Emulator.tick(app, 1);
		assertTrue(race.player0.jumping);
		run(app, race);
		app.keyPressed(56);
		Emulator.tick(app, 1);
		assertTrue(race.player0.dashing);
		run(app, race);
		app.keyPressed(52);
		Emulator.tick(app, 1);
		assertTrue(race.player0.braking);
	}

	@Test
	public void levelSelectShowsOnlyUnlockedLevelsAndStages() throws Exception
	{
		GameApp app = levelSelect(false);
		GameScreen2 race = Emulator.race(app);
		app.keyPressed(-2);
		// With stages locked, -2 moves the cursor to 124 and -4 requests no next stage. With them
		// open, the cursor reaches 145, and -4 and -3 switch stage after 30 ticks.
		assertEquals(124, race.cursorY);
		app.keyPressed(-4);
		assertFalse(race.nextRequested);

		app = levelSelect(true);
		race = Emulator.race(app);
		app.keyPressed(-2);
		assertEquals(145, race.cursorY);
		app.keyPressed(-4);
		Emulator.tick(app, 30);
		assertEquals(1, race.stage);
		app.keyPressed(-3);
		Emulator.tick(app, 30);
		assertEquals(0, race.stage);
	}

	@Test
	public void aWinCountsTheScoreWithItsGradeAndNextUnlocksTheNextLevel() throws Exception
	{
		GameApp app = levelSelect(false);
		GameScreen2 race = race(app);
		GameApp.score = 0;
		win(app);
		assertEquals(2, GameScreen2.state);
		assertTrue(race.player0.won);
		assertTrue(GameApp.score > 0);
		assertEquals('y', race.levelCodes[0]);
		// 400 ticks let scoreCounter reach GameApp.score; this win is graded y and shows score
		// sprite 23.
		Emulator.tick(app, 400);
		assertEquals(GameApp.score, race.scoreCounter);
		assertEquals(23, race.scoreSprite);

		app.keyPressed(-6);
		assertEquals(2, race.level);
		assertEquals(1, GameScreen2.state);
		// Winning level 1 opens entry 1 of the stage table, which loadStages shows as 0.
		assertEquals(0, GameApp.loadStages()[1]);
	}

	@Test
	public void theThirdLevelOfAStageUnlocksTheNextStage() throws Exception
	{
		GameApp app = levelSelect(true);
		app.keyPressed(-2);
		app.keyPressed(-2);
		GameScreen2 race = race(app);
		assertEquals(3, race.level);
		// Only the first three entries are open before the win on level 3. The win opens entry 3
		// and returns to the level select on stage 1 with the menu locked.
		GameApp.saveStages(new byte[] { 0, 0, 0, 1, 1, 1, 1, 1, 1 });
		win(app);
		Emulator.tick(app, 400);
		app.keyPressed(-6);
		assertEquals(3, GameScreen2.state);
		assertEquals(1, race.stage);
		assertTrue(race.menuLocked);
		assertEquals(0, GameApp.loadStages()[3]);
	}

	@Test
	public void aLossOffersAgainThenCountsDownToGameOver() throws Exception
	{
		GameApp app = levelSelect(false);
		GameScreen2 race = race(app);
		// player1 reaching the goal first makes a loss; -6 then restarts level 1 with a new
		// countdown in state 1.
		race.player1.x = race.goalX + 100;
		Emulator.tickToState(app, 2, 400);
		assertFalse(race.player0.won);
		app.keyPressed(-6);
		assertEquals(1, GameScreen2.state);
		assertEquals(1, race.level);

		race = race(app);
		race.player1.x = race.goalX + 100;
		Emulator.tickToState(app, 2, 400);
		// Left alone after the second loss, continueTimer runs down within 100 ticks while the
		// screen is still 11, and 20 more ticks reach the menu.
		Emulator.tick(app, 100);
		assertEquals(0, race.continueTimer);
		assertEquals(11, app.getState());
		Emulator.tick(app, 20);
		assertEquals(3, app.getState());
	}

	@Test
	public void backAfterALossWithAHighScoreOpensNameEntryThenTheTable() throws Exception
	{
		ByteCodec.deleteRecord("HighScore");
		GameApp app = levelSelect(false);
		GameScreen2 race = race(app);
		race.player1.x = race.goalX + 100;
		Emulator.tickToState(app, 2, 400);
		GameApp.score = 2500;
		app.keyPressed(-7);
		assertEquals(11, app.getState());
		app.keyPressed(-7);
		assertEquals(10, app.getState());
		app.keyPressed(-2);
		app.keyPressed(-4);
		app.keyPressed(-1);
		app.keyPressed(-1);
		app.keyPressed(-6);
		assertEquals(7, app.getState());
		// The new entry ranks fourth, above 2000, which moves to fifth place. A new app reads it
		// back from the HighScore store.
		assertEquals("BZAAA", app.names[3]);
		assertEquals(2500, app.scores[3]);
		assertEquals(2000, app.scores[4]);
		assertEquals("BZAAA", Emulator.newApp().names[3]);
	}

	@Test
	public void afterTheLastLevelTheCreditsRollThenTheBonusTally() throws Exception
	{
		GameApp app = levelSelect(true);
		for (int i = 0; i < 2; i++)
		{
			app.keyPressed(-4);
			Emulator.tick(app, 30);
		}
		app.keyPressed(-2);
		app.keyPressed(-2);
		GameScreen2 race = race(app);
		assertEquals(9, race.level);
		race.levelCodes[0] = 'y';
		GameApp.score = 0;
		race.player0.x = race.goalX + 100;
		Emulator.tickToState(app, 6, 400);
		assertEquals(6, GameScreen2.state);
		assertTrue(race.bonusStage);
		app.keyPressed(-2);
		Emulator.tickToState(app, 2, 400);
		int score = GameApp.score;
		Emulator.tick(app, 2000);
		assertEquals(9, race.level);
		// The 2000-tick tally adds two bonuses of 500 and keeps level 9. -6 then opens name entry
		// only if the score reaches 1000, otherwise the menu.
		assertEquals(score + 500 + 500, GameApp.score);
		app.keyPressed(-6);
		assertEquals(GameApp.score >= 1000 ? 10 : 3, app.getState());
	}

	@Test
	public void pauseResumesTheSameRaceAlsoFromTheTitle() throws Exception
	{
		GameApp app = levelSelect(false);
		GameScreen2 race = race(app);
		app.keyPressed(-7);
		assertEquals(6, app.getState());
		app.keyPressed(-6);
		assertEquals(11, app.getState());
		// assertSame checks that pausing and resuming keep the same GameScreen2 object, while a
		// new game from the menu makes a new one.
		assertSame(race, Emulator.race(app));

		app.keyPressed(-7);
		app.keyPressed(-2);
		app.keyPressed(-6);
		assertEquals(5, app.getState());
		Emulator.keyTo(app, -7, 6);
		assertEquals(6, app.getState());
		app.keyPressed(-2);
		app.keyPressed(-2);
		app.keyPressed(-6);
		assertEquals(3, app.getState());
		assertEquals("RESUME GAME", ((String[]) Emulator.field(app.states[3], "items"))[0]);
		Emulator.keyTo(app, -6, 11);
		assertSame(race, Emulator.race(app));
		assertEquals(0, GameScreen2.state);

		app.keyPressed(-7);
		app.keyPressed(-2);
		app.keyPressed(-2);
		app.keyPressed(-6);
		app.keyPressed(-2);
		Emulator.keyTo(app, -6, 12);
		app.keyPressed(-6);
		assertNotSame(race, Emulator.race(app));
	}
}
