/*
 * Tests race rules on a level 1 race set up before each test, with both actor arrays moved away
 * and player0 at maxSpeed without blinking. Most tests put one obstacle type into actorsA[0] ahead
 * of the runner and tick until it is passed. The rest check running out of time, grading and the
 * high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest
{
	private GameApp app;
	private GameScreen2 race;
	private boolean crashed;

	@Before
	public void runningAtTopSpeedOnAClearTrack() throws Exception
	{
		app = RaceTest.levelSelect(false);
		race = RaceTest.race(app);
		for (int i = 0; i < race.actorsB.length; i++)
		{
			race.actorsB[i].posX += 100000;
		}
		RaceTest.run(app, race);
		race.player0.speed = race.player0.maxSpeed;
		race.player0.blinking = false;
	}

	// puts an obstacle of that type dx ahead of the runner
	private Actor ahead(int type, int dx)
	{
		Actor a = new Actor();
		a.setType(race.player0.x + dx, (byte) type);
		// Replaces whatever was in actorsA[0], so only this obstacle is near the runner.
		race.actorsA[0] = a;
		return a;
	}

	private void tickPast(Actor a)
	{
		// Stops once player0.x is 60 past the obstacle, or after 40 ticks. It ORs crashing on each
		// tick, since a crash may be over before the loop ends.
		for (int i = 0; i < 40 && race.player0.x < a.posX + 60; i++)
		{
			app.updateState();
			crashed |= race.player0.crashing;
		}
	}

	@Test
	public void aRunnerCrashesIntoAStandingObstacleAndAJumpClearsIt()
	{
		tickPast(ahead(2, 100));
		assertTrue(crashed);

		// Full speed is restored and crashed reset before the second try, where a jump from 66
		// ahead clears the same obstacle type.
		RaceTest.run(app, race);
		race.player0.speed = race.player0.maxSpeed;
		race.player0.blinking = false;
		crashed = false;
		Actor hurdle = ahead(2, 66);
		app.keyPressed(50);
		tickPast(hurdle);
		assertFalse(crashed);
	}

	@Test
	public void aSlidePassesUnderTheBar()
	{
		Actor bar = ahead(4, 60);
		app.keyPressed(56);
		tickPast(bar);
		assertFalse(crashed);
		assertTrue(race.player0.x > bar.posX);
	}

	@Test
	public void theItemBoxGivesAnItemThatFireUses()
	{
		race.player0.heldItem = 0;
		Actor box = ahead(1, 60);
		tickPast(box);
		assertFalse(crashed);
		assertTrue(box.grounded);
		assertTrue(race.player0.heldItem == 10 || race.player0.heldItem == 26);
		assertTrue(race.player0.reserved);

		app.keyPressed(53);
		app.keyPressed(53);
		app.updateState();
		assertTrue(race.player0.throwing || race.player0.boosting);

		// a third item thrown beside a hurdle
		for (int i = 0; i < 100 && (race.player0.throwing || race.player0.boosting); i++)
		{
			app.updateState();
		}
		race.player0.items[0] = race.player0.items[1] = race.player0.heldItem = 10;
		ahead(2, 50);
		app.keyPressed(53);
		app.updateState();
		assertTrue(race.player0.throwing);
		assertEquals(10, race.player0.items[2]);
	}

	@Test
	public void aRampStartsATrick()
	{
		Actor ramp = ahead(6, 60);
		boolean tricked = false;
		for (int i = 0; i < 10 && !tricked; i++)
		{
			app.updateState();
			tricked = race.player0.tricking;
		}
		assertTrue(tricked);
		assertTrue(ramp.active);
	}

	@Test
	public void landingOnAPusherPushesTheRunner()
	{
		Actor pusher = ahead(5, 100);
		app.keyPressed(50);
		tickPast(pusher);
		assertFalse(crashed);
		assertTrue(race.player0.pushedForward);
		assertTrue(pusher.dead);
	}

	@Test
	public void timeRunningOutFiresBothRunners()
	{
		race.timeLeft = 0;
		race.spawnTimer = 0;
		app.updateState();
		assertTrue(race.fired);
		assertFalse(race.player0.won);
		assertFalse(race.player1.won);
	}

	@Test
	public void theTimeLeftAtTheGoalGradesTheWin() throws Exception
	{
		int[] left = { 90, 76, 62, 48, 34, 20 };
		char[] grade = { 'y', 'l', 'm', 'n', 'o', 'p' };
		// Each time left scores ten points per unit plus a grade, in steps of 14: 62 left gives
		// 620 and 'm'. Every case after the first needs a new race, since the win ends the
		// previous one.
		for (int i = 0; i < left.length; i++)
		{
			if (i > 0)
			{
				app = RaceTest.levelSelect(false);
				race = RaceTest.race(app);
			}
			GameApp.score = 0;
			race.timeLeft = (short) left[i];
			race.player0.x = race.goalX + 100;
			app.updateState();
			assertEquals(left[i] * 10, GameApp.score);
			assertEquals(grade[i], (char) race.levelCodes[0]);
		}
	}

	@Test
	public void highScoresStayInOrderAndOnlyFiveAreKept() throws Exception
	{
		ByteCodec.deleteRecord("HighScore");
		GameApp app = Emulator.newApp();
		GameApp.score = 999;
		assertFalse(app.addHighScore("LOWER"));
		GameApp.score = 4500;
		assertTrue(app.addHighScore("FOUR"));
		GameApp.score = 5000;
		assertTrue(app.addHighScore("TOP"));
		assertEquals("TOP", app.names[0]);
		assertEquals("ALPHA", app.names[1]);
		assertEquals("FOUR", app.names[2]);
		// 999 is too low to enter. 4500 and then 5000 go in, TOP placed above ALPHA's equal 5000,
		// and each insert pushes the lowest of the five out.
		short[] expected = { 5000, 5000, 4500, 4000, 3000 };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(expected[i], app.scores[i]);
		}
	}
}
