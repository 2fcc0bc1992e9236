/**
 * Runs a two-lane side-scrolling race screen as a small mode machine held in the static state
 * field: race (0), countdown (1), result (2), level or stage select (3), host/join menu (4), intro
 * scroll (5) and credits scroll (6). The update() and paint() methods dispatch on that mode every
 * tick, and the key handlers only set request flags or cursor values that the next update()
 * consumes. loadLevel() resets the per-race fields, fills one actor array per lane and, on the
 * host side, sends the obstacle types, positions and start mode through ConnectionTask. During a
 * race the host runs goal, obstacle, item and timer logic for both players and then packs both
 * positions and that tick's events into a 26-byte snapshot. The client applies its own copy of the
 * players and sends only its requested actions. In single player the second runner is steered by
 * spawnEnemy() and checkTrigger() instead of a peer.
 */
public final class GameScreen2 implements SpriteListener {

	// Current Bluetooth connection state.
	private byte connStatus;

	// Status text displayed on the connection screen.
	private String statusText = "";

	// main app controller
	GameApp app;

	// set while the host may send its state for the current tick
	public boolean turnOpen = true;

	/**
	 * Track id passed to SoundManager.play: loadLevel picks 3, 4 or 2 by stage, the end of a race
	 * switches to 5 (won) or 6 (lost), and the credits use 1 on a loop.
	 */
	public byte soundId = 3;

	// grade letter stored for each of the nine levels
	public byte[] levelCodes;

	// 0 = unlocked, 1 = locked
	public byte[] stageFlags = { 0,1,1, 1,1,1, 1,1,1 };

	/**
	 * Cleared at the start of every running updateGame tick; updateObstacles sets A or C when a
	 * lane-A obstacle of type 1 or 3 is processed, and B or D for the same types in lane B. They
	 * are static, so they are shared by every instance.
	 */
	public static boolean seenA = false;
	public static boolean seenB = false;
	public static boolean seenC = false;
	public static boolean seenD = false;

	// action input
	public boolean actionTwoRequested = false;
	/**
	 * Set by the key handlers and cleared by updateBlocks once applied; on the select screen
	 * prevRequested and nextRequested instead drive the slide in updateSlide, and in modes 5 and 6
	 * upRequested speeds up the text scroll until the key is released.
	 */
	public boolean upRequested = false;
	public boolean prevRequested = false;
	public boolean nextRequested = false;
	public boolean fireRequested = false;

	/**
	 * sendEvent sets localReady on the host side and remoteReady on the client side; in
	 * multiplayer updateGame only advances while both are true, and the result screen uses them to
	 * show the waiting text.
	 */
	public boolean localReady = false;
	public boolean remoteReady = false;

	/**
	 * Tick counter reused by several modes: countdown ticks in mode 1 (drawCountdown reads 40 -
	 * stateTimer), the short delay after the race is decided, and the horizontal slide offset of
	 * the select screen, where it moves between -150 and 150.
	 */
	public int stateTimer = 0;
	/**
	 * Slide acceleration for the select screen: it grows by 10 each tick, so the offset moves 0,
	 * 10, 30, 60, 100, 150, 210 before the stage changes.
	 */
	public int slideSpeed = 0;

	/**
	 * Continue countdown on the lost result screen: it starts at 100, drawResultScreen shows
	 * continueTimer / 10 (95 shows 9), and once it reaches -10 the screen returns to the menu;
	 * setState restores it to 100 whenever mode 2 is left.
	 */
	public int continueTimer = 100;

	// map element animation
	public int cloudSprite;
	public int hillSprite;
	/**
	 * Selection cursor y: on the select screen 124, 145 and 166 stand for levels 1, 2 and 3 of the
	 * stage (21 px apart); on the host menu 95 is HOST and 125 is JOIN.
	 */
	public int cursorY;
	public int cloudPeriod;
	/**
	 * World x of the two copies of the cloud strip, kept cloudPeriod apart; updateCamera moves
	 * whichever copy the camera has passed to just beyond the other one.
	 */
	public int cloudX1;
	public int cloudX2;
	public int hillPeriod;
	/**
	 * Hill copies work like the cloud copies but are compared with cameraX / 2, so the hills move
	 * at half the camera speed.
	 */
	public int hillX1;
	public int hillX2;
	/**
	 * Part group drawn every cloudStep pixels along the ground by drawBackground.
	 */
	public int hillTile;
	public int cloudStep;
	/**
	 * Vertical offset with two uses: the y of the hill layer during a race, and the y of the first
	 * text line on the intro and credits screens, which counts down from 180.
	 */
	public static int scrollY = 0;

	/**
	 * World x of the finish marker during a race (levelLength + 30); on the single-player select
	 * screen it is instead the x of the runner that walks off the screen after confirming,
	 * starting at -30.
	 */
	public int goalX = 0;

	/**
	 * World x of the left edge of the 240-px view; every world x is drawn at x - cameraX.
	 */
	public int cameraX = 0;

	/**
	 * Base y of the two lanes; both are set to 149 and drawLanes adds laneOffset to whichever lane
	 * is drawn second.
	 */
	public short playerOneY;
	public short playerTwoY;

	/**
	 * Added to the y of the lane drawn on top, so that lane sits 30 px lower on screen.
	 */
	public static byte laneOffset;

	/**
	 * Set when the player confirms a level on the select screen; it blocks further cursor moves
	 * and starts the runner walking off in updateSlide.
	 */
	public boolean levelStarted = false;

	/**
	 * Last obstacle x + 1000, set by generateLevel; it scales the radar, the distance read-out and
	 * the ground tiling.
	 */
	public int levelLength = 0;

	// current mode
	public static byte state = 4;

	// 0 = host, 1 = client
	public static byte side = 0;

	/**
	 * Static and set by the host menu before connecting; most network sends check it, so single
	 * player never touches the connection.
	 */
	public static boolean multiplayer = false;

	/**
	 * True once the race is decided, either by a runner passing the goal or by the timer running
	 * out; it stops AI spawning and goal checks and makes any key press empty the time bar.
	 */
	public boolean fired = false;

	/**
	 * Remaining time units: loadLevel sets 138, and each time spawnTimer drops below zero it loses
	 * 1 (5 once the race is decided).
	 */
	public short timeLeft;

	/**
	 * Countdown for one time unit: it restarts at spawnInterval, so an interval of 10 means a unit
	 * lasts 11 ticks (10 down to -1). On the select screen it is reused as a blink counter.
	 */
	public int spawnTimer;
	public int spawnInterval;
	/**
	 * Starting value of timeLeft, the denominator for the bar width and the grade percentage.
	 */
	public int timeLimit;

	/**
	 * Animation id of the grade badge (18 to 23) picked when player0 wins a single-player level.
	 */
	public byte scoreSprite = 0;

	/**
	 * Set when the result screen has caught up with the score, which lets the grade badge animate
	 * and be drawn.
	 */
	public boolean scoreShown = false;
	/**
	 * Set after the last level of stage 3; the credits then play and the result screen tallies the
	 * stored grades of all nine levels.
	 */
	public boolean bonusStage = false;

	/**
	 * Stage index 0 to 2 chooses the background set and the obstacle type range.
	 */
	public byte stage;
	/**
	 * Global level 1 to 9 (stage * 3 + 1..3), forced to 99 in multiplayer and reset to 0 before
	 * the final tally.
	 */
	public byte level;
	/**
	 * Counts ticks between AI decisions in single player.
	 */
	public byte spawnTick;
	/**
	 * Pixels the leading runner is pulled back per race tick.
	 */
	public byte pushStep;

	/**
	 * Displayed score, raised 10 per tick until it equals GameApp.score.
	 */
	public int scoreCounter;

	/**
	 * Freezes race updates for 14 ticks after the first runner crosses the goal during slow
	 * motion.
	 */
	public static boolean bannerActive = false;
	public static int bannerTimer = 0;
	/**
	 * Slow motion near the goal: while set, updateGame runs every third tick and drawGame flashes
	 * the screen.
	 */
	public static boolean flashing = false;
	public int flashTicks = 0;

	/**
	 * Action code meaning "no action this tick"; the action fields are reset to it after each
	 * send.
	 */
	public byte idleCode = 0;
	/**
	 * Action number applied to player0 (A) or player1 (B) this tick, copied into the snapshot and
	 * pair messages.
	 */
	public byte sendActionA = idleCode;
	public byte sendActionB = idleCode;

	/**
	 * Key input drives player0; on the host it uses look 0 and on the client look 1, so each
	 * device shows its own runner as player0.
	 */
	Sprite player0;
	Sprite player1;

	/**
	 * One obstacle array per lane; generateLevel gives both the same type and x at each index, but
	 * each copy keeps its own dead, grounded and active state.
	 */
	Actor[] actorsA;
	Actor[] actorsB;

	/**
	 * Per-tick event indices sent in the snapshot: 1 marks an obstacle whose attack started, 2 one
	 * that was grounded, 3 one that was killed; array length + 1 means no event. They are bytes,
	 * so the arrays must stay below 127 entries (the largest size set is 30).
	 */
	public byte indexA1;
	public byte indexB1;
	public byte indexA2;
	public byte indexB2;
	public byte indexA3;
	public byte indexB3;

	/**
	 * Item id picked up from an item box this tick, 0 when none.
	 */
	public byte attackA = 0;
	public byte attackB = 0;

	/**
	 * Set to 1 when a carried item of that side was used up this tick.
	 */
	public byte hitFlagA = 0;
	public byte hitFlagB = 0;

	/**
	 * Item slot last lowered by markBlockers, or items.length when none was.
	 */
	public byte blockCountA = 0;
	public byte blockCountB = 0;

	/**
	 * Set when the host sees status 2; while false in multiplayer outside the host menu,
	 * updateIdleTimeout counts down and paint shows the disconnected overlay.
	 */
	public boolean peerConnected = false;

	/**
	 * On the host menu it blocks a second connect attempt; on the select screen after a finished
	 * stage it limits the page to level 1 of the new stage and hides BACK.
	 */
	boolean menuLocked = false;

	/**
	 * Ticks spent without a peer; more than 20 leaves the screen.
	 */
	public byte idleTicks = 0;

	/**
	 * Enabled only by stage index 2; updateStart turns it off when the countdown ends.
	 */
	public boolean starsEnabled = false;

	/**
	 * Twelve star streaks; the loops use starX.length, so only the first 12 entries of the length
	 * and speed arrays are read.
	 */
	public short[] starX = new short[]{ 145, 170, 130, 160, 155, 136, 178, 165, 148, 156, 178, 156 };
	public short[] starY = new short[]{ 51, 84, 15, 61, 15, 6, 156, 165, 15, 23, 48, 94 };
	public short[] starLength = new short[]{ 5, 10, 5, 10, 5, 15, 15, 15, 10, 5, 5, 10, 10, 5, 5 };
	public short[] starSpeed = new short[]{ 10, 10, 5, 10, 15, 15, 15, 15, 10, 5, 5, 10, 10, 5, 20 };

	/**
	 * Hit-box frame per animation id: 58 rows, column 0 for the lane-A runner and column 1 for
	 * lane B.
	 */
	public static int[][] frameOffsets = new int[58][2];
	/**
	 * Hit frames for carried items: row 0 for item sprite 159, row 1 for 158; column hitFrames * 3
	 * + slot covers three slots per lane.
	 */
	public static int[][] itemFrames = new int[2][6];

	/**
	 * Ten horizontal black bands drawn by drawClouds: index 0 and 9 span the full width, indices 1
	 * to 8 slide left at their own speed and wrap.
	 */
	int[] cloudTop = new int[]{ 0,4,6, 8,13,23, 28,31,32, 35 };
	int[] cloudX = new int[] { 176,176,176, 176,176,176, 176,176, 176,176 };
	int[] cloudSpeed = new int[] { 13,14,15,16, 13,13,14,15,16, 13 };
	int[] cloudHeight = new int[] { 3,1,1, 1,1,1, 1,1,1, 3 };

	/**
	 * Client action message; only index 1 is overwritten with the action number before each send.
	 */
	public final byte[] actionBuf = { 5, 2, 0, 1 };
	/**
	 * One-byte message buffer shared by several senders and sent right after it is filled.
	 */
	byte[] singleMsg = { 15 };
	/**
	 * Four-byte scratch buffers for writeInt.
	 */
	byte[] posBufA = new byte[4];
	byte[] posBufB = new byte[4];
	/**
	 * Pair message laid out as kind, player index (0 or 1), value; kind 0x20 carries an action and
	 * 0x21 a ground offset.
	 */
	byte[] pairBuf = new byte[3];
	/**
	 * Host snapshot; the byte layout is built in sendPosition.
	 */
	byte[] stateBuf = new byte[26];

	/**
	 * Alternates between white and red on every painted frame while flashing is set.
	 */
	int flashColor = 0xFFFFFF;

	/**
	 * Keeps the app controller for screen changes and runs the same setup used for a fresh screen.
	 */
	public GameScreen2(GameApp app) {
		this.app = app;
		initialize();
	}

	/**
	 * Resets score display, lanes and timers, then prepares either the single-player select screen
	 * or the multiplayer menu cursor.
	 */
	private void initialize() {

		scoreCounter = 0;
		playerOneY = 149;
		playerTwoY = 149;
		level = 1;

		timeLeft = 102;

		continueTimer = 100;

		laneOffset = 30;

		// Single player: every level starts with grade 't', which matches no bonus in
		// updateResult, and mode 3 opens the level select page.
		if (multiplayer == false) {
			levelCodes = new byte[] { 't','t','t', 't','t','t', 't','t','t' };
			side = 0;
			setState((byte) 3);
			// Replaces the default unlock pattern with the stored one.
			stageFlags = GameApp.loadStages();

			cursorY = 124;

			menuLocked = false;
			bonusStage = false;

			// Runner shown on the select screen; goalX -30 is its start x before it walks off.
			player0 = new Sprite((byte) 0, 20, 160);
			goalX = -30;
			levelStarted = false;
		} else {
			menuLocked = false;
			// Multiplayer: cursor on HOST and all nine levels unlocked.
			cursorY = 95;
			for (int i = 0; i < stageFlags.length; ++i) {
				stageFlags[i] = 0;
			}
		}

	}

	/**
	 * Sets stage and level, picks background and music by stage, sizes both lanes by level, resets
	 * the per-race fields, and on the host generates the course and sends it before switching to
	 * the countdown.
	 */
	void loadLevel(byte levelStage, byte level) {

		stage = levelStage;

		this.level = level;

		spawnTick = 0;

		pushStep = 1;

		int numClass = 0;

		// Clears the previous race's snapshot so no old field is sent again.
		for (int i = 0; i < stateBuf.length; ++i) stateBuf[i] = 0;

		// Only stages 0 to 2 set the background; any other value keeps the previous settings.
		switch (levelStage) {

		case 0:
			cloudSprite = 31;
			hillSprite = 26;
			cloudPeriod = 1925;
			hillPeriod = SpriteTable.hillPeriods[levelStage];
			hillTile = 0;
			cloudStep = SpriteTable.cloudSteps[levelStage];
			scrollY = -14;
			starsEnabled = false;
			soundId = 3;
			break;
		case 1:
			cloudSprite = 32;
			hillSprite = 27;
			cloudPeriod = 1925;
			hillPeriod = SpriteTable.hillPeriods[levelStage];
			hillTile = 1;
			cloudStep = SpriteTable.cloudSteps[levelStage];
			scrollY = -3;
			starsEnabled = false;
			soundId = 4;
			break;
		case 2:
			cloudSprite = 33;
			hillSprite = 28;
			cloudPeriod = 1925;
			hillPeriod = SpriteTable.hillPeriods[levelStage];
			hillTile = 2;
			cloudStep = SpriteTable.cloudSteps[levelStage];
			starsEnabled = true;
			scrollY = 0;
			soundId = 2;
			break;
		}

		// Multiplayer always uses 30 obstacles and a 50-tick time unit; level 99 matches no case
		// below, so these values stay.
		if (multiplayer) {
			spawnTimer = 50;
			numClass = 30;
			this.level = 99;
		}

		// Obstacle count and time-unit length by level, e.g. level 4 gives 15 obstacles and a
		// 15-tick interval, so one time unit lasts 16 ticks.
		switch (this.level) {

		case 1:
			numClass = 10;
			spawnTimer = 10;
			break;

		case 2:
			numClass = 10;
			spawnTimer = 10;
			break;

		case 3:
			numClass = 15;
			spawnTimer = 15;
			break;

		case 4:
			numClass = 15;
			spawnTimer = 15;
			break;

		case 5:
			numClass = 15;
			spawnTimer = 10;
			break;

		case 6:
			numClass = 20;
			spawnTimer = 15;
			break;

		case 7:
			numClass = 20;
			spawnTimer = 15;
			break;

		case 8:
			numClass = 20;
			spawnTimer = 15;
			break;

		case 9:
			numClass = 25;
			spawnTimer = 15;
			break;

		}

		// Every race starts with 138 units; timeLimit keeps that value for the bar and the grade.
		timeLeft = 138;

		spawnInterval = spawnTimer;

		timeLimit = timeLeft;

		// Cloud copies start at -10 and -10 + 1925 = 1915.
		cloudX1 = -10;
		cloudX2 = cloudX1 + cloudPeriod;

		hillX1 = 0;
		hillX2 = hillX1 + hillPeriod;
		cameraX = 0;

		levelLength = 0;

		actorsA = new Actor[numClass];
		actorsB = new Actor[numClass];

		// length + 1 is the "no event" marker for the snapshot index fields.
		indexA1 = (byte) (actorsA.length + 1);
		indexB1 = (byte) (actorsB.length + 1);

		indexA2 = (byte) (actorsA.length + 1);
		indexB2 = (byte) (actorsB.length + 1);

		indexA3 = (byte) (actorsA.length + 1);
		indexB3 = (byte) (actorsB.length + 1);

		fired = false;
		remoteReady = false;
		localReady = false;

		stateTimer = 0;

		switch (side) {
		case 0: // HOST
			// Host keeps look 0 for player0; the client below swaps the looks so each device
			// controls its own runner.
			player0 = new Sprite((byte) 0, 20, playerOneY);
			player1 = new Sprite((byte) 1, 20, playerTwoY);

			// Must run after both arrays are allocated, since it fills every slot.
			generateLevel();

			// Send the obstacle types
			byte[] msgA;

			// Type list: byte 3, then one sprite id per obstacle, so 30 obstacles give 31 bytes.
			msgA = new byte[actorsA.length + 1];

			msgA[0] = 3;

			for (byte i = 0; i < actorsA.length; ++i) {
				msgA[i + 1] = actorsA[i].spriteId;
			}

			if (multiplayer)
				sendMessage((byte) 4, msgA);

			// Send the obstacle positions
			byte[] msgB;

			// Position list: byte 4, then each x as 4 big-endian bytes; 30 obstacles give 121
			// bytes.
			msgB = new byte[actorsA.length * 4 + 1];

			msgB[0] = (byte) 4;

			int aux = 1;
			for (byte i = 0; i < actorsA.length; ++i) {
				byte[] temp = writeInt(actorsA[i].posX, new byte[4]);
				for (byte j = 0; j < temp.length; ++j) {
					msgB[aux + j] = temp[j];
				}
				aux += 4;
			}

			if (multiplayer)
				sendMessage((byte) 4, msgB);

			// Send the start state
			setState((byte) 1);
			// Built after setState, so the message carries mode 1.
			byte[] msg5 = new byte[] { 1, state };

			if (multiplayer) {
				sendMessage((byte) 4, msg5);

				// Clears every per-tick event field so the first snapshot only carries new events.
				sendActionA = idleCode;
				sendActionB = idleCode;

				indexA1 = (byte) (actorsA.length + 1);
				indexB1 = (byte) (actorsB.length + 1);

				indexA2 = (byte) (actorsA.length + 1);
				indexB2 = (byte) (actorsB.length + 1);

				hitFlagA = 0;
				hitFlagB = 0;

				attackA = 0;
				attackB = 0;

				indexA3 = (byte) (actorsA.length + 1);
				indexB3 = (byte) (actorsB.length + 1);
				return;
			}

			break;

		case 1: // CLIENT
			player0 = new Sprite((byte) 1, 20, playerOneY);
			player1 = new Sprite((byte) 0, 20, playerTwoY);
			break;
		}

	}

	/**
	 * Leaving the result mode restores the continue countdown to 100; the mode is static and
	 * shared.
	 */
	void setState(byte state) {
		if (GameScreen2.state == 2)
			continueTimer = 100;
		GameScreen2.state = state;
	}

	/**
	 * Builds the course: each slot gets a type from GameScreen.randomInt(numBlade) and a gap of 1
	 * to 4 steps, and types 5 and 6 may pull follow-up obstacles into the next slots, which
	 * advances i inside the loop. Both lanes get identical copies.
	 */
	private void generateLevel() {

		int numBlade = 0;
		int spaceInBetween;
		byte previous = 0;
		byte enemy;

		switch (stage) {
		case 0:
			numBlade = 5;
			break;
		case 1:
			numBlade = 8;
			break;
		case 2:
			numBlade = 11;
			break;
		}

		// Multiplayer uses the widest type range of stage 3.
		if (multiplayer)
			numBlade = 11;

		for (int i = 0; i < actorsA.length; ++i) {
			actorsA[i] = new Actor();
			actorsB[i] = new Actor();

			spaceInBetween = 0;

			enemy = (byte) GameScreen.randomInt(numBlade);

			spaceInBetween = GameScreen.randomInt(4) + 1;

			// After a type 8, types 10, 4, 1 and 2 get the widest gap of 5.
			if (previous == 8 && (enemy == 10 || enemy == 4 || enemy == 1 || enemy == 2))
				spaceInBetween = 5;

			int x;
			if (i == 0) {
				// First obstacle at 200 + gap * 100 (gap 2 gives 400); later ones gap * 150 after
				// the previous slot, so x only grows along the array.
				x = 200 + spaceInBetween * 100;
			}
			else
				x = actorsA[i - 1].posX + spaceInBetween * 150;

			// Type 8 gets 100 extra px in front of it.
			if (enemy == 8)
				x += 100;

			actorsA[i].setType(x, enemy);
			actorsB[i].setType(x, enemy);

			previous = enemy;

			// Follow-ups are only added while a slot is left; the second follow-up re-checks the
			// bound because i was already advanced once.
			if (i < actorsA.length - 1) {
				switch (enemy) {
				case 5:

					// When this draw is 0, a type 6 follows 155 px later, and then possibly a type
					// 4 or 2 at +255.
					byte add = (byte) GameScreen.randomInt(2);

					if (add == 0) {

						i++;

						actorsA[i] = new Actor();
						actorsB[i] = new Actor();

						actorsA[i].setType(x + 155, (byte) 6);
						actorsB[i].setType(x + 155, (byte) 6);

						previous = 6;

						byte rand2 = (byte) GameScreen.randomInt(3);

						if (i < actorsA.length - 1 && rand2 == 0) {

							i++;

							actorsA[i] = new Actor();
							actorsB[i] = new Actor();

							actorsA[i].setType(x + 255, (byte) 4);
							actorsB[i].setType(x + 255, (byte) 4);
							previous = 4;

						}
						else if (i < actorsA.length - 1 && rand2 == 1) {

							i++;
							actorsA[i] = new Actor();
							actorsB[i] = new Actor();

							actorsA[i].setType(x + 255, (byte) 2);
							actorsB[i].setType(x + 255, (byte) 2);
							previous = 2;

						}

					}

					break;
				case 6:

					// The variable from the case above is reused, since a switch shares one scope;
					// results 0 to 3 add a type 9, 5, 4 or 3 at +120, +120, +80 or +120.
					add = (byte) GameScreen.randomInt(5);

					if (add == 0) {

						i++;

						actorsA[i] = new Actor();
						actorsB[i] = new Actor();

						actorsA[i].setType(x + 120, (byte) 9);
						actorsB[i].setType(x + 120, (byte) 9);

						previous = 9;

					}
					else if (add == 1) {

						i++;

						actorsA[i] = new Actor();
						actorsB[i] = new Actor();

						actorsA[i].setType(x + 120, (byte) 5);
						actorsB[i].setType(x + 120, (byte) 5);

						previous = 5;

					}
					else if (add == 2) {

						i++;

						actorsA[i] = new Actor();
						actorsB[i] = new Actor();

						actorsA[i].setType(x + 80, (byte) 4);
						actorsB[i].setType(x + 80, (byte) 4);

						previous = 4;

					}
					else if (add == 3) {

						i++;

						actorsA[i] = new Actor();
						actorsB[i] = new Actor();

						actorsA[i].setType(x + 120, (byte) 3);
						actorsB[i].setType(x + 120, (byte) 3);

						previous = 3;

					}

					break;
				}

			}

		}

		// Relies on the last slot being filled; the goal stands 30 px past the 1000-px run-out.
		levelLength = actorsA[actorsA.length - 1].posX + 1000;
		goalX = levelLength + 30;

	}

	// collision between a player and a carried item
	private boolean checkCollision(Sprite p, int ferIndex, int obX, int obY, int len, byte hitFrames, byte i) {

		// Player box from its hit frame; with hitFrames 0 (player0 against player1's items) the
		// box is moved 20 px down to match the lower lane.
		int[] rectA = SpriteTable.getRect(p.current, frameOffsets[p.current][hitFrames]);

		int leftA = p.x - SpriteTable.animOffsetX[p.current] - cameraX + rectA[0];
		int rightA = p.x - SpriteTable.animOffsetX[p.current] - cameraX + rectA[0] + rectA[2];
		int topA = 0;
		int bottomA = 0;

		if (hitFrames == 0) {
			topA = p.y - p.height + 20
					- SpriteTable.animOffsetY[p.current] + rectA[1];
			bottomA = p.y - p.height + 20
					- SpriteTable.animOffsetY[p.current] + rectA[1]
							+ rectA[3];
		} else {
			topA = p.y - p.height
					- SpriteTable.animOffsetY[p.current] + rectA[1];
			bottomA = p.y - p.height
					- SpriteTable.animOffsetY[p.current] + rectA[1]
							+ rectA[3];
		}

		// Flips the lane column so the item uses its thrower's hit frames.
		if (hitFrames == 0) {
			hitFrames = 1;
		} else if (hitFrames == 1) {
			hitFrames = 0;
		}

		int frame = 0;

		// Item sprite 159 uses row 0 and 158 row 1; any other id falls back to row 0.
		if (ferIndex == 159) {
			frame = 0;
		}
		else if (ferIndex == 158) {
			frame = 1;
		}

		// Column hitFrames * 3 + slot, e.g. hitFrames 1 and slot 2 read column 5.
		int[] rectB = SpriteTable.getRect(ferIndex,
				itemFrames[frame][hitFrames * 3 + i]);

		int leftB = obX - SpriteTable.animOffsetX[ferIndex] - cameraX + rectB[0];
		int rightB = obX - SpriteTable.animOffsetX[ferIndex] - cameraX
				+ rectB[0] + rectB[2];
		// len shifts the item box down, 20 when the target is player0.
		int topB = obY + len - SpriteTable.animOffsetY[ferIndex] + rectB[1];
		int bottomB = obY + len - SpriteTable.animOffsetY[ferIndex] + rectB[1]
				+ rectB[3];

		// Edges that only touch count as a hit; boosting, blinking or rocketing runners are never
		// hit.
		if (rightA >= leftB && rightB >= leftA && bottomA >= topB
				&& bottomB >= topA && p.boosting == false && p.blinking == false && p.rocketing == false) {
			return true;
		}
		return false;
	}

	// collision between a player and an obstacle
	private boolean checkCollision(Sprite p, Actor a, int obY, byte hitFrames) {

		// Boxes for the runner and obstacle, both in screen space; obY is the lane y the obstacle
		// is drawn on.
		int[] rectA = SpriteTable.getRect(p.current, frameOffsets[p.current][hitFrames]);

		int leftA = p.x - SpriteTable.animOffsetX[p.current] - cameraX + rectA[0];
		int rightA = p.x - SpriteTable.animOffsetX[p.current] - cameraX + rectA[0] + rectA[2];
		int topA = p.y - p.height
				- SpriteTable.animOffsetY[p.current] + rectA[1];
		int bottomA = p.y - p.height
				- SpriteTable.animOffsetY[p.current] + rectA[1] + rectA[3];

		int[] rectB = SpriteTable.getRect(a.spriteId, frameOffsets[a.spriteId][hitFrames]);

		int leftB = a.posX -
				SpriteTable.animOffsetX[a.spriteId] - cameraX
				+ rectB[0];
		int rightB = a.posX
				- SpriteTable.animOffsetX[a.spriteId] - cameraX
				+ rectB[0] + rectB[2];
		int topB = obY - SpriteTable.animOffsetY[a.spriteId] + rectB[1];
		int bottomB = obY - SpriteTable.animOffsetY[a.spriteId] + rectB[1]
				+ rectB[3];

		// A grounded obstacle is ignored unless the runner is being pushed back.
		boolean grounded = a.grounded;
		if (p.pushedBack) grounded = false;

		// Dead obstacles and tricking runners never collide.
		if (rightA >= leftB && rightB >= leftA && bottomA >= topB
				&& bottomB >= topA && grounded == false && a.dead == false && p.tricking == false) {
			return true;
		}
		return false;
	}

	public final void start() {
		// Only a pending screen 2 is handled: it is cleared, race music resumes in mode 0 and the
		// ready event is sent again.
		switch (app.getPendingScreen()) {
		case 2:
			app.setPendingScreen((byte) 0);
			if (state == 0) SoundManager.play(soundId, false);
			if (multiplayer == true && state == 0) {
				sendEvent(side);
			}
			break;
		}
	}

	public final void stop() {
		// Tells the peer this side left, unless the pause path set pending screen 1.
		if (multiplayer == true && app.getPendingScreen() != 1) {
			sendFlag(side);
		}
	}

	public final void pause() {

		// Nothing happens on the host menu; elsewhere the pause message is sent, sound stops and
		// screen 6 is shown with pending screen 1 recorded.
		if (state != 4) {

			sendState(side);
			SoundManager.stopAll();
			app.setPendingScreen((byte) 1);
			app.setScreen((byte) 6);
		}

	}

	public final void resume() {
		// Music only resumes during a race.
		if (state == 0) {
			SoundManager.play(soundId, false);
		}
	}

	public final void update() {

		// Race ticks may be skipped for the goal banner or slowed for the goal flash; the other
		// modes also animate the cloud bands.
		switch (state) {

		case 0:

			// The banner freezes the race while bannerTimer climbs from 0 past 13, i.e. 14 ticks.
			if (bannerActive) {
				bannerTimer++;
				if (bannerTimer > 13) {
					bannerActive = false;
				}
			}
			else if (flashing) {
				// Slow motion: the race advances on flash ticks 3, 6, 9 and so on.
				flashTicks++;
				if (flashTicks % 3 == 0)
					updateGame();
			}
			else
				updateGame();

			break;
		case 1:
			updateStart();
			break;
		case 2:
			updateResult();
			updateClouds();
			break;
		case 3:
			updateSlide();
			updateClouds();
			break;
		case 4:
			updateHostWait();
			updateClouds();
			break;
		case 5:
			updateDelay();
			updateClouds();
			break;
		case 6:
			updateFail();
			updateClouds();
			break;

		}

		// Runs in every mode, so a lost peer ends any screen except the host menu.
		if (multiplayer) updateIdleTimeout();

	}

	public final void updateClouds() {

		// Only bands 1 to 8 move; a band passing x -256 restarts at 240 with a new speed of
		// randomInt(10) + 10.
		for (int i = 1; i < cloudTop.length - 1; ++i) {
			cloudX[i] -= cloudSpeed[i];
			if (cloudX[i] < -256) {
				cloudX[i] = 240;
				cloudSpeed[i] = GameApp.randomInt(10) + 10;
			}
		}

	}

	private void updateSlide() {

		// Animates the cursor frame each tick.
		SpriteTable.advance(16, false, 0);

		// Slide to the previous stage: the offset grows 0, 10, 30, 60, 100, 150, 210; past 150 the
		// stage changes and the page re-enters from -150, stepping -150, -140, -120, -90, -50,
		// where it snaps to 0 and the slide ends.
		if (prevRequested) {
			stateTimer += slideSpeed;
			slideSpeed += 10;
			if (stateTimer > 150) {
				stage--;
				stateTimer = -150;
				slideSpeed = 0;
				cursorY = 124;
			}
			if (stateTimer < 0 && stateTimer > -80) {
				stateTimer = 0;
				prevRequested = false;
			}
		}
		else if (nextRequested) {
			// Mirror of the slide above toward the next stage.
			stateTimer -= slideSpeed;
			slideSpeed += 10;
			if (stateTimer < -150) {
				stage++;
				stateTimer = 150;
				slideSpeed = 0;
				cursorY = 124;
			}
			if (stateTimer > 0 && stateTimer < 80) {
				stateTimer = 0;
				nextRequested = false;
			}
		}

		// Blink counter for the stage arrows, stepping by 5 and wrapping to 0 above 100.
		spawnTimer += 5;

		if (spawnTimer > 100)
			spawnTimer = 0;

		if (!multiplayer) {
			SpriteTable.advance(player0.current, false, 0);

			// After confirming, the runner moves 15 px per tick; past x 180 it gets animation
			// state 2 unless jumping.
			if (levelStarted) {
				goalX += 15;

				if (goalX > 180 && player0.jumping == false) {
					player0.setState(2, 0, 0);
				}

				if (goalX > 240) {

					// Within this single-player branch only menuLocked matters: a locked page
					// loads the level at once, otherwise the intro text scrolls first from y 180.
					if (menuLocked || multiplayer) {
						if (cursorY == 124) {
							// Level number is stage * 3 + 1..3, e.g. stage 1 with the cursor at
							// 145 loads level 5.
							loadLevel(stage, (byte) (1 + stage * 3));
							return;
						}
						else if (cursorY == 145) {
							loadLevel(stage, (byte) (2 + stage * 3));
							return;
						}
						else if (cursorY == 166) {
							loadLevel(stage, (byte) (3 + stage * 3));
							return;
						}
					}
					else {
						scrollY = 180;
						setState((byte) 5);
					}

				}

			}

		}

	}

	private void updateGame() {

		// In multiplayer the race only advances when both sides are ready.
		if (remoteReady && localReady || !multiplayer) {

			// Reopened every tick and closed by sendPosition after one snapshot.
			turnOpen = true;

			seenA = false;
			seenB = false;
			seenC = false;
			seenD = false;

			// AI decision every 50 / level + 1 ticks: level 1 waits 51 ticks, level 9 only 6.
			if (!multiplayer && fired == false) {

				spawnTick++;

				if (spawnTick > 50 / level) {
					spawnTick = 0;
					spawnEnemy();
				}
			}

			switch (side) {

			case 0: // HOST

				// Both runners move first; updateCamera then places the background copies against
				// the previous camera before updateScroll moves the camera.
				player0.update(0, 0, true);
				player1.update(0, 1, true);

				updateCamera();

				updateScroll();

				if (!fired) {
					// The goal check returns true while the race is undecided; only then do
					// pushing, actions, items, obstacles and the timer run.
					if (checkCollision()) {
						if (turnOpen) {
							// The leader is pulled back pushStep px each tick unless braking,
							// tricking, landing, pushed forward, dashing or at speed 2 or less;
							// equal x pulls nobody.
							if (player0.x > player1.x && !player0.braking && !player0.tricking && !player0.tricking && !player0.landing && !player0.pushedForward && !player0.dashing && player0.speed > 2) {
								player0.x -= pushStep;
							}
							else if (player1.x > player0.x && !player1.braking && !player1.tricking && !player1.tricking && !player1.landing && !player1.pushedForward && !player1.dashing && player1.speed > 2) {
								player1.x -= pushStep;
							}
						}

						updateBlocks();
						checkCarriedHits();
						updateObstacles();
						updateTimer();
					}
				}
				else {
					// Once decided, the race waits for player0's animation to reach its last
					// frame.
					if (SpriteTable.isLastFrame(player0.current, 0)) {

						// Multiplayer, or a single-player loss: after 11 more ticks the result
						// mode starts with win or lose music, and the host sends the mode change
						// and its state message.
						if (multiplayer || !player0.won) {

							stateTimer++;
							if (stateTimer > 10) {
								remoteReady = false;
								localReady = false;

								if (player0.won) soundId = 5;
								else soundId = 6;

								setState((byte) 2);
								SoundManager.play(soundId, false);

								if (multiplayer) {
									sendMessage((byte) 4, new byte[] { 1, state });
									sendState(side);
								}
							}
						}
						else { // BONUS STAGE

							// Single-player win: the rest of the time drains, 5 units per tick,
							// because each tick forces a timer underflow.
							if (timeLeft > 0 && player0.won) {
								spawnTimer -= 50;
								updateTimer();
							}
							else {
								stateTimer++;
								if (stateTimer > 5) {
									// Any level but the last of stage 3 goes to the result screen;
									// that last one starts the credits, sets bonusStage and resets
									// level to 0 for the final tally.
									if (level % 3 != 0 || stage <= 1) {
										scoreShown = false;
										remoteReady = false;
										localReady = false;

										if (player0.won) soundId = 5;
										else soundId = 6;

										setState((byte) 2);
										SoundManager.play(soundId, false);

										if (multiplayer) {
											sendMessage((byte) 4, new byte[] { 1, state });
											sendState(side);
										}
									}
									else {
										soundId = 1;
										setState((byte) 6);
										SoundManager.play(soundId, true);
										scrollY = 180;
										bonusStage = true;
										scoreShown = false;
										level = 0;
									}

								}

							}

						}
					}
				}

				// One snapshot per host tick.
				if (multiplayer) {
					if (turnOpen)
						sendPosition(side);
				}

				break;
			case 1: // CLIENT

				// The client moves both runners and resolves its own actions and obstacles
				// locally; sendPosition has no branch for side 1.
				player0.update(0, 0, true);
				player1.update(0, 1, true);

				updateBlocks();
				updateObstacles();

				// Only picks the result music id once the race is decided.
				if (fired) {
					if (player0.won) {
						if (soundId != 5) soundId = 5;
					}
					else {
						if (soundId != 6) soundId = 6;
					}
				}

				sendPosition(side);

				updateScroll();
				updateCamera();

				break;

			}

			if (starsEnabled) updateStars();

		}

	}

	private void updateResult() {

		// Single player counts scores; multiplayer only handles readiness and the continue
		// countdown.
		if (!multiplayer) {

			// Final tally: the counter climbs 10 per tick; when it catches up, the next level's
			// stored grade adds y 500, l 400, m 300, n 200, o 100 or p 50 and shows that badge,
			// until level 9.
			if (bonusStage) { // BONUS STAGE

				if (scoreCounter < GameApp.score) {
					scoreCounter += 10;
				}
				else {
					// level starts at 0 here, so the first pass reads the grade of level 1 at
					// index 0.
					if (level < 9) {
						level++;

						if (levelCodes[level - 1] == 'y') {
							GameApp.score += 500;
							scoreSprite = 23;
							SpriteTable.clearState(23, 0);
						}
						else if (levelCodes[level - 1] == 'l') {
							GameApp.score += 400;
							scoreSprite = 18;
							SpriteTable.clearState(18, 0);
						}
						else if (levelCodes[level - 1] == 'm') {
							GameApp.score += 300;
							scoreSprite = 19;
							SpriteTable.clearState(19, 0);
						}
						else if (levelCodes[level - 1] == 'n') {
							GameApp.score += 200;
							scoreSprite = 20;
							SpriteTable.clearState(20, 0);
						}
						else if (levelCodes[level - 1] == 'o') {
							GameApp.score += 100;
							scoreSprite = 21;
							SpriteTable.clearState(21, 0);
						}
						else if (levelCodes[level - 1] == 'p') {
							GameApp.score += 50;
							scoreSprite = 22;
							SpriteTable.clearState(22, 0);
						}

					}
					else
						scoreCounter = GameApp.score;

					scoreShown = true;
				}

				// Advances the badge animation one frame per tick until its last frame.
				if (scoreShown && !SpriteTable.isLastFrame(scoreSprite, 0)) {
					SpriteTable.advance(scoreSprite, false, 0);
					return;
				}

			}
			else {

				// Lost: the countdown runs from 100 to -10 (110 ticks), then the screen returns to
				// the menu.
				if (continueTimer > -10 && !player0.won)
					continueTimer--;
				else if (player0.won) { // count the score up

					// Won: the score display catches up 10 points per tick.
					if (scoreCounter < GameApp.score) {
						scoreCounter += 10;
					}
					else {
						scoreShown = true;
						scoreCounter = GameApp.score;
					}
				}
				else {

					app.setPendingScreen((byte) 0);
					returnToMenu();
					if (multiplayer) ConnectionTask.getInstance();
				}

				if (scoreShown) {

					if (!SpriteTable.isLastFrame(scoreSprite, 0)) {
						SpriteTable.advance(scoreSprite, false, 0);
						return;
					}
				}

			}

		}
		else {

			switch (side) {
			case 0: // HOST
				// When both sides are ready the host returns both to the select page and announces
				// mode 3.
				if (localReady && remoteReady && multiplayer) {
					setState((byte) 3);
					if (multiplayer)
						sendMessage((byte) 4, new byte[] { 1, state });
				}

				// The loser's countdown pauses once this side has pressed ready; reaching -10
				// tells the peer and leaves.
				if (continueTimer > -10 && !player0.won && !localReady)
					continueTimer--;

				if (player0.won == false && continueTimer <= -10) {

					sendFlag(side);
					ConnectionTask.getInstance();
					app.setPendingScreen((byte) 0);
					returnToMenu();
					return;

				}
				break;
			case 1: // CLIENT

				if (continueTimer > -10 && !player0.won && !remoteReady)
					continueTimer--;

				if (player0.won == false && continueTimer <= -10) {

					sendFlag(side);
					ConnectionTask.getInstance();
					app.setPendingScreen((byte) 0);
					returnToMenu();

				}
				break;
			}
		}

	}

	// scrolls the intro text, then starts the selected level
	private void updateDelay() {

		// Holding the key scrolls 4 px per tick instead of 1, so the 420 px from 180 to -240 take
		// 105 ticks instead of 420.
		if (upRequested) {
			scrollY -= 3;
		}

		// When the text has scrolled out, the level picked by the cursor is loaded.
		if (scrollY > -240) {
			scrollY--;
		}
		else {
			if (cursorY == 124) {
				loadLevel(stage, (byte) (1 + stage * 3));
				return;
			}
			else if (cursorY == 145) {
				loadLevel(stage, (byte) (2 + stage * 3));
				return;
			}
			else if (cursorY == 166) {
				loadLevel(stage, (byte) (3 + stage * 3));
				return;
			}
		}

	}

	// scrolls the credits, then shows the result screen
	private void updateFail() {

		// Same fast-scroll key as the intro.
		if (upRequested) {
			scrollY -= 3;
		}

		// Credits scroll 600 px, from 180 to -420, then the result screen runs the final tally.
		if (scrollY > -420) {
			scrollY--;
		}
		else {
			setState((byte) 2);
		}

	}

	private void updateStart() {

		switch (side) {
		case 0: // HOST

			// 40 countdown ticks; drawCountdown shows READY for the first 10, then images 48, 49,
			// 50 and finally 51 after tick 35.
			stateTimer++;

			// From tick 41 the host sends its ready event every tick until the client is ready
			// too.
			if (stateTimer > 40) {
				sendEvent(side);

				if (multiplayer) {

					if (localReady && remoteReady) {

						starsEnabled = false;

						player0.setState(0, 0, 0);
						player1.setState(0, 0, 1);

						SoundManager.play(soundId, false);

						stateTimer = 0;
						setState((byte) 0);

						sendMessage((byte) 4, new byte[] { 1, state });
					}
				}
				else {

					starsEnabled = false;
					SoundManager.play(soundId, false);

					player0.setState(0, 0, 0);
					player1.setState(0, 0, 1);

					stateTimer = 0;
					setState((byte) 0);

				}

			}

			break;
		case 1: // CLIENT
			stateTimer++;

			// The client keeps marking itself ready and resending each tick after 40; it does not
			// change mode itself.
			if (stateTimer > 40) {
				starsEnabled = false;
				remoteReady = true;
				sendEvent(side);
			}

			break;

		}

		if (starsEnabled) updateStars();

	}

	private void updateIdleTimeout() {
		// More than 20 ticks without a peer leave the screen.
		if (state != 4 && peerConnected == false) {
			idleTicks++;
			if (idleTicks > 20) {
				ConnectionTask.getInstance();
				returnToMenu();
			}
		}
	}

	private void updateStars() {

		for (int i = 0; i < starX.length; ++i) {

			// Streaks move down-left by their speed each tick.
			starX[i] -= starSpeed[i];
			starY[i] += starSpeed[i];

			// A streak leaving the left edge or the bottom restarts at a random spot, part of it
			// above or right of the view.
			if (starX[i] < 0 || starY[i] > 240) {

				starX[i] = (short) (GameScreen.randomInt(240) + 100);
				starY[i] = (short) (GameScreen.randomInt(240) - 100);

				// New speed and length are multiples of 5.
				starSpeed[i] = (short) ((GameScreen.randomInt(3) + 1) * 5);
				starLength[i] = (short) ((GameScreen.randomInt(3) + 1) * 5);

			}

		}

	}

	private void updateTimer() {

		// spawnTimer counts down once per tick; each underflow restarts it and costs one time
		// unit.
		spawnTimer--;

		if (spawnTimer < 0) {

			spawnTimer = spawnInterval;
			timeLeft--;

			// After the race is decided each underflow costs 5 units, floored at 0.
			if (fired) {
				timeLeft -= 4;
				if (timeLeft < 0) {
					timeLeft = 0;
					return;
				}
			}
			else {
				// Running out of time before the goal ends the race with both runners losing.
				if (timeLeft < 0) {
					setFired();
					return;
				}
			}

		}

	}

	private void setFired() {

		// Both runners get action 13, the same one a loser gets, so nobody wins.
		player0.setState(13, 0, 0);
		sendActionA = 13;
		player1.setState(13, 0, 1);
		sendActionB = 13;

		stateTimer = 0;

		fired = true;
	}

	public final void paint(SpriteSheet g) {

		// Modes 0 and 1 share the race drawing; the countdown is drawn over it.
		switch (state) {

		case 0:
		case 1:
			drawGame(g);
			break;

		case 2:
			drawResultScreen(g);
			break;

		case 3:
			drawStageIntro(g);
			break;

		case 4:
			drawHostScreen(g);
			break;

		case 5:
			drawIntro(g);
			break;

		case 6:
			drawCredits(g);
			break;

		}

		// Disconnect overlay on every multiplayer screen except the host menu.
		if (state != 4 && multiplayer && !peerConnected) {
			drawDisconnected(g);
		}

	}

	/**
	 * Wrapped to 190 px on every paint.
	 */
	private char[] introInfo = ("How do you get a runaway success in the morning in New York City? \n\nYou have been late for FOUR days this week!\nMr. Last Minute, where will you be in the next minute? \n\nWhat you have to do is to rush regardless of any hurdles and hit all sleepless strangers to reach the workplace in time or you will be fired! RUSH!\n\nCompete against your colleague with Bluetooth Multiplayer if he shared similar experience with you!\n").toCharArray();

	private void drawIntro(SpriteSheet g) {

		// Frame used by several menu screens: black fill, a coloured title band, a light text
		// panel and a bottom trim from images 3 and 4.
		g.setRgb(0, 0, 0);
		g.fillRect(0, 0, 240, 240);

		g.setColor(0x75C250);
		g.fillRect(15, 8, 210, 38);

		g.setColor(0xE8FEFF);
		g.fillRect(15, 54, 210, 178);

		g.drawAt(3, 15, 240
				- SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3],
				-(SpriteTable.imageWidth[3] - 210), 0);

		// When image 3 is narrower than the 210-px panel, image 4 is drawn over the remaining 210
		// - imageWidth[3] px.
		if (SpriteTable.imageWidth[3] - 210 < 0) {

			g.drawAt(
					4,
					15,
					240
					- SpriteTable.imageHeight[3] - 8,
					210 - SpriteTable.imageWidth[3],
					SpriteTable.imageHeight[4],
					-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
					0);

		}

		g.resetClip();

		drawClouds(g);

		SpriteTable.drawParts(g, 18,
				(240 - SpriteTable.groupWidth[18]) / 2, 14);

		g.resetClip();

		String[] lines = GameApp.mainFont.wrap(introInfo, 190);

		for (int i = 0; i < lines.length; i++) {
			if ((scrollY + i * (GameApp.mainFont.getHeight() + 2)) > 44
					&& (scrollY + i * (GameApp.mainFont.getHeight()
							+ 2)) < 200) {

				GameApp.mainFont.drawString(g, 18, scrollY + i
						* (GameApp.mainFont.getHeight() + 2), lines[i]);
			}
		}

		// The trim is drawn again after the text so lines scrolling below 204 are covered.
		g.drawAt(3, 15, 204, 210, 28,
				-(SpriteTable.imageWidth[3] - 210), 28 - SpriteTable.imageHeight[3]);

		if (SpriteTable.imageWidth[3] - 210 < 0) {

			g.drawAt(
					4,
					15,
					204,
					210 - SpriteTable.imageWidth[3],
					28,
					-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
					28 - SpriteTable.imageHeight[4]);

		}

		// The skip key is handled by handleSelectKey.
		drawSoftKeys(g, "SKIP", null);

	}

	private char[] creditsInfo = ("The minutes glided past. \n\nEverybody is sitting properly at the office. \n\nYour boss said, \nMr. Last Minute! It's nice that you are on time today. \nWe will have a marathon gala next week. \nThe dream delegate will be YOU! \nGood Luck! \n\nThanks for playing!\n\n\nPublisher & Developer: Acme Games \n\nGame Development:\nJohn Doe, \nJane Roe,\nMax,\nAlex Smith\n\nGraphic Design: \nChris Brown, \nPat , \nTerry Lane\n\nMusic: \nJordan\n\nScript:\nRobin Gray\n\nThank you for playing. \nAcme Games ( c ) 2006.").toCharArray();

	/**
	 * Same frame and scrolling text as drawIntro, with title group 24 and no soft key.
	 */
	private void drawCredits(SpriteSheet g) {

		g.setRgb(0, 0, 0);
		g.fillRect(0, 0, 240, 240);

		g.setColor(0x75C250);
		g.fillRect(15, 8, 210, 38);

		g.setColor(0xE8FEFF);
		g.fillRect(15, 54, 210, 178);

		g.drawAt(3, 15, 240
				- SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3],
				-(SpriteTable.imageWidth[3] - 210), 0);

		if (SpriteTable.imageWidth[3] - 210 < 0) {

			g.drawAt(
					4,
					15,
					240
					- SpriteTable.imageHeight[3] - 8,
					210 - SpriteTable.imageWidth[3],
					SpriteTable.imageHeight[4],
					-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
					0);

		}

		g.resetClip();

		drawClouds(g);

		SpriteTable.drawParts(g, 24,
				(240 - SpriteTable.groupWidth[24]) / 2, 14);

		g.resetClip();

		String[] lines = GameApp.mainFont.wrap(creditsInfo, 190);

		for (int i = 0; i < lines.length; i++) {
			if ((scrollY + i * (GameApp.mainFont.getHeight() + 2)) > 44
					&& (scrollY + i * (GameApp.mainFont.getHeight()
							+ 2)) < 200) {

				GameApp.mainFont.drawString(g, 18, scrollY + i
						* (GameApp.mainFont.getHeight() + 2), lines[i]);
			}
		}

		g.drawAt(3, 15, 204, 210, 28,
				-(SpriteTable.imageWidth[3] - 210), 28 - SpriteTable.imageHeight[3]);

		if (SpriteTable.imageWidth[3] - 210 < 0) {

			g.drawAt(
					4,
					15,
					204,
					210 - SpriteTable.imageWidth[3],
					28,
					-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
					28 - SpriteTable.imageHeight[4]);

		}

	}

	public final void drawStars(SpriteSheet g) {
		g.setRgb(255, 255, 255);
		// Each streak runs from (x, y) to (x - length, y + length), a 45-degree line.
		for (int i = 0; i < starX.length; ++i) {
			g.drawLine(starX[i], starY[i], starX[i] - starLength[i], starY[i] + starLength[i]);
		}
	}

	public final void drawClouds(SpriteSheet g) {
		g.setColor(0x000000);

		// y is cloudTop + 8; the first and last bands span the full width.
		g.fillRect(0, cloudTop[0] + 8, 240, cloudHeight[0]);

		for (int i = 1; i < cloudTop.length - 1; ++i) {
			// Middle bands start at cloudX - 8 and are 240 px wide, so they leave a growing gap on
			// the right as they slide left.
			g.fillRect(cloudX[i] - 8, cloudTop[i] + 8, 240, cloudHeight[i]);
		}

		g.fillRect(0, cloudTop[cloudHeight.length - 1] + 8, 240, cloudHeight[cloudHeight.length - 1]);
	}

	// key release
	public final void keyReleased(int key) {

		// Only the intro and credits react to releases; both stop the fast scroll.
		switch (state) {

		case 0:
			return;

		case 2:
			return;

		case 3:
			return;

		case 4:
			return;

		case 5:
			releaseFireKey(key);
			return;

		case 6:
			releaseUpKey(key);
			break;

		}

	}

	private void releaseUpKey(int key) {

		// Keys -2 and 56 are the same fast-scroll key pressed in handleUpKey and handleSelectKey.
		switch (key) {
		case -2:
		case 56:
			upRequested = false;
			break;
		default:
			break;
		}

	}

	private void releaseFireKey(int key) {

		switch (key) {
		case -2:
		case 56:
			upRequested = false;
			break;
		default:
			break;
		}

	}

	private void drawLanes(SpriteSheet g, byte laneA, byte laneB) {

		// actorsA.length marks an empty slot for the up to three deferred type-4 obstacles.
		int j = actorsA.length;

		int k = actorsA.length;

		int l = actorsA.length;

		Actor[] renderFirst;
		Sprite sp1;
		int type;

		Actor[] renderSecond;
		Sprite sp2;

		int type2;

		// Decides draw order: the host passes (30, 0) and draws player1's lane first, the client
		// passes (0, 30) and draws player0's lane first, so the look-0 runner is in the lower lane
		// on both devices.
		if (laneA > laneB) {

			renderFirst = actorsB;
			sp1 = player1;
			type = 1;

			renderSecond = actorsA;
			sp2 = player0;
			type2 = 0;
		}
		else {
			renderFirst = actorsA;
			sp1 = player0;
			type = 0;

			renderSecond = actorsB;
			sp2 = player1;
			type2 = 1;
		}

		for (int i = 0; i < renderFirst.length; ++i) {

			// Drawn only when x lies between cameraX - 100 and cameraX + 340.
			if (cameraX + 240 + 100 > renderFirst[i].posX && renderFirst[i].posX + 100 > cameraX) {

				// In the first lane, types 4 and 2 are drawn at the lower lane's y.
				if (renderFirst[i].spriteId == 4 || renderFirst[i].spriteId == 2) {
					renderFirst[i].draw(g, cameraX, playerOneY + laneOffset, type);
				}
				else {
					renderFirst[i].draw(g, cameraX, playerOneY, type);
				}

			}

		}

		// Items of the runner in the second lane are drawn before the first-lane runner, at the
		// lower lane's y.
		if (sp2.hasItems()) {

			for (byte j2 = 0; j2 < sp2.items.length; ++j2) {

				int ml = sp2.itemX[j2];

				if (cameraX + 240 > ml && ml + 170 > cameraX)
					sp2.renderItems(g, (short) (playerOneY + laneOffset), type2, cameraX);

			}

		}

		// First-lane runner, culled between cameraX and cameraX + 340.
		if (sp1.x > cameraX && cameraX + 240 + 100 > sp1.x) {
			sp1.render(g, playerOneY, type, cameraX);
		}

		for (int i = 0; i < renderSecond.length; ++i) {

			if (cameraX + 240 + 100 > renderSecond[i].posX && renderSecond[i].posX + 100 > cameraX) {

				// Types 4 and 2 are left out of this pass; the first three visible type-4
				// obstacles are remembered in j, k and l, and later ones overwrite l.
				if (renderSecond[i].spriteId != 4) {
					if (renderSecond[i].spriteId != 2) {
						renderSecond[i].draw(g, cameraX, playerTwoY + laneOffset, type2);
					}
				}
				else {
					// remember up to three markers to draw on top
					if (j == actorsA.length)
						j = i;
					else if (k == actorsA.length)
						k = i;
					else
						l = i;
				}

			}

		}

		if (sp1.hasItems()) {

			for (byte j2 = 0; j2 < sp1.items.length; ++j2) {

				int ml = sp1.itemX[j2];

				if (cameraX + 240 > ml && ml + 170 > cameraX)
					sp1.renderItems(g, playerOneY, type, cameraX);
			}

		}

		// Second-lane runner, culled from 40 px left of the view.
		if (sp2.x + 40 > cameraX && cameraX + 240 + 100 > sp2.x) {
			sp2.render(g, (short) (playerTwoY + laneOffset), type2, cameraX);
		}

		// Deferred markers use part group 7, drawn last so they overlap the runner.
		if (j != actorsA.length) {

			g.resetClip();

			SpriteTable.drawParts(g, 7, renderSecond[j].posX - SpriteTable.animOffsetX[4] - cameraX, playerTwoY + laneOffset - SpriteTable.animOffsetY[4] - 5);

		}

		if (k != actorsA.length) {

			SpriteTable.drawParts(g, 7, renderSecond[k].posX - SpriteTable.animOffsetX[4] - cameraX, playerTwoY + laneOffset - SpriteTable.animOffsetY[4] - 5);

		}

		if (l != actorsA.length) {

			SpriteTable.drawParts(g, 7, renderSecond[l].posX - SpriteTable.animOffsetX[4] - cameraX, playerTwoY + laneOffset - SpriteTable.animOffsetY[4] - 5);

		}

	}

	private void drawHud(SpriteSheet g) {

		g.resetClip();

		// Distance posts every 300 px from 0 up to goalX, skipped once they lie past the view's
		// right edge minus 10.
		for (int i = 0; i < goalX; i += 300) {
			if (cameraX + 240 - 10 > i)
				g.drawImage(10, i - cameraX, 59);
		}

		// Metres left: (levelLength - x) / 10 + 5, e.g. 5000 and 1200 give 385m; shown as 0 once
		// negative or after the race is decided.
		int dist = (levelLength - player0.x) / 10;

		dist += 5;

		if (dist < 0 || fired)
			dist = 0;

		String cm = dist + "m";

		GameApp.digitFont.drawString(g, 39, 14, cm);

		if (!multiplayer) {

			// Stage-level label, e.g. level 5 in stage index 1 shows "2-2".
			String lvl = (stage + 1) + "-" + (level - (stage * 3));

			GameApp.digitFont.drawString(g, 176, 14, lvl);
		}

		// Lose or win banner while player0 shows that animation after the race is decided.
		if (player0.current == player0.loseAnim && fired) {

			SpriteTable.drawParts(g, 11,
					(240 - SpriteTable.groupWidth[11]) / 2, 55);

		}
		else if (player0.current == player0.winAnim && fired) {

			SpriteTable.drawParts(g, 10,
					(240 - SpriteTable.groupWidth[10]) / 2, 55);

		}

	}

	private void drawStatusBar(SpriteSheet g) {

		// Bottom bar, then the held-item icon in the bottom-right corner.
		SpriteTable.drawParts(g, 8, 0, 240 - SpriteTable.groupHeight[8]);

		g.resetClip();

		int id = 0;

		// Item 11 shows icon 158, 10 shows 159, 40 or 57 show 162, anything else 161.
		if (player0.heldItem != 0 && !player0.reserved) {

			if (player0.heldItem == 11) {
				id = 158;
			} else if (player0.heldItem == 10) {
				id = 159;
			} else if (player0.heldItem == 40 || player0.heldItem == 57) {
				id = 162;
			}
			else id = 161;

			g.drawImage(id,
					(240 - SpriteTable.imageWidth[id]),
					(240 - SpriteTable.imageHeight[id]));
		}

		// Roulette after an item box: size counts painted frames 1 to 20, then the real icon
		// appears; a key press may jump size to 21.
		if (player0.reserved) {
			player0.size++;
			if (player0.size < 21) {
				int frame = 0;
				// Icons cycle by size % 4; single-player stages 1 and 2 substitute icons so only
				// items that stage can give are shown.
				if (player0.size % 4 == 0) {
					frame = 161;
				}
				else if (player0.size % 4 == 1) {
					frame = 159;
				}
				else if (player0.size % 4 == 2) {
					if (stage < 1 && !multiplayer)
						frame = 161;
					else
						frame = 158;
				}
				else {
					if (stage < 2 && !multiplayer)
						frame = 159;
					else
						frame = 162;
				}

				g.drawImage(frame,
						(240 - SpriteTable.imageWidth[frame]),
						(240 - SpriteTable.imageHeight[frame]));

			} else {
				player0.reserved = false;
			}
		}

		g.resetClip();

		// Bar width scales image 41 by timeLeft / timeLimit, e.g. a 126-px image with 69 of 138
		// units left is 63 px wide.
		g.drawAt(41, 55, 216,
				timeLeft * SpriteTable.imageWidth[41] / timeLimit, 17, 0, 0);
		g.resetClip();

		// End caps: image 40 at 55 + 9 * (timeLeft / 9), capped at 14 steps, plus one more 9 px to
		// the left, e.g. 50 units give x 100 and 91.
		int timeTrim = timeLeft / 9;

		if (timeTrim > 14) timeTrim = 14;

		g.resetClip();
		if (timeLeft != 0) {
			g.drawImage(40, 55 + 9 * timeTrim, 216);
			if (timeTrim > 0) {
				timeTrim--;
				g.drawImage(40, 55 + 9 * timeTrim, 216);
			}
		}

	}

	private void drawStageIntro(SpriteSheet g) {

		// Every text item is shifted by stateTimer so the page slides during a stage change.
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 240);

		g.setColor(0xFF9F30);
		g.fillRect(15, 8, 210, 38);

		g.setColor(0xE8FEFF);
		g.fillRect(15, 54, 210, 178);

		g.drawAt(3, 15, 240
				- SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3],
				-(SpriteTable.imageWidth[3] - 210), 0);

		if (SpriteTable.imageWidth[3] - 210 < 0) {

			g.drawAt(
					4,
					15,
					240
					- SpriteTable.imageHeight[3] - 8,
					210 - SpriteTable.imageWidth[3],
					SpriteTable.imageHeight[4],
					-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
					0);

		}

		g.resetClip();

		g.setColor(0);
		g.fillRect(0, 176, 240, 8);

		drawClouds(g);

		SpriteTable.drawParts(g, 15,
				(240 - SpriteTable.groupWidth[15]) / 2, 15);

		// Centred on the width of "LEVEL 1" and reused for every entry.
		int x = (240 - GameApp.mainFont.stringWidth("LEVEL 1")) / 2;

		String title;

		if (!multiplayer) {

			GameApp.mainFont.drawString(g, x + stateTimer, 59, "STAGE " + (stage + 1));

			// Flags are indexed stage * 3 + level - 1, e.g. stage index 1, level 2 is index 4; an
			// entry is shown only while its flag is 0.
			if (stageFlags[stage * 3] == 0) {
				GameApp.mainFont.drawString(g, x + stateTimer, 101, "LEVEL 1");
			}

			// A locked page shows level 1 only.
			if (!menuLocked) {
				if (stageFlags[stage * 3 + 1] == 0) {
					GameApp.mainFont.drawString(g, x + stateTimer, 123, "LEVEL 2");
				}
				if (stageFlags[stage * 3 + 2] == 0) {
					GameApp.mainFont.drawString(g, x + stateTimer, 144, "LEVEL 3");
				}
			}

			title = "LEVEL  1";
			if (cursorY == 145) {
				title = "LEVEL  2";
			}
			else if (cursorY == 166) {
				title = "LEVEL  3";
			}

			// blinking arrows towards the neighbouring stages
			if (stage > 0 && spawnTimer % 20 == 0 && !menuLocked) {
				// Previous-stage arrow, blinking with the spawnTimer counter.
				g.drawImage(17, 87 + stateTimer, 58);
			}

			// Next-stage arrow only when the next stage's first level (index stage * 3 + 3) is
			// unlocked; drawn mirrored.
			if (stage < 2 && stageFlags[stage * 3 + 3] == 0 && spawnTimer % 20 == 0 && !menuLocked) {
				g.drawClipped(17, 148 + stateTimer, 58, 1);
			}

		}
		else {

			// The multiplayer page never slides; the cursor picks a stage here instead of a level.
			stateTimer = 0;

			GameApp.mainFont.drawString(g,
					(240 - GameApp.mainFont.stringWidth("BLUETOOTH VS MODE")) / 2, 59, "BLUETOOTH VS MODE");

			GameApp.mainFont.drawString(g, x, 101, "STAGE 1");
			GameApp.mainFont.drawString(g, x, 123, "STAGE 2");
			GameApp.mainFont.drawString(g, x, 144, "STAGE 3");

			title = "S T A G E  1";
			if (cursorY == 145) {
				title = "S T A G E  2";
			}
			else if (cursorY == 166) {
				title = "S T A G E  3";
			}

		}

		// Cursor frame and the large title 30 px above it.
		SpriteTable.drawFrame(g, 16, 60 + SpriteTable.animOffsetX[16] + stateTimer, cursorY, 0, 0);

		GameApp.largeFont.drawString(g,
				(240 - GameApp.largeFont.stringWidth(title)) / 2 + stateTimer, cursorY - 30, title);

		// A locked single-player page has no BACK.
		if (menuLocked && !multiplayer) {
			drawSoftKeys(g, "CONFIRM", null);
		}
		else {
			drawSoftKeys(g, "CONFIRM", "BACK");
		}

		// Runner that walks off at goalX after confirming.
		if (!multiplayer) {
			SpriteTable.drawFrame(g, player0.current, goalX, 180, 0, 0);
		}

	}

	private void drawHostScreen(SpriteSheet g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 240);

		g.setColor(0x5DBAEB);
		g.fillRect(15, 8, 210, 38);

		g.setColor(0xE8FEFF);
		g.fillRect(15, 54, 210, 178);

		g.drawAt(3, 15, 240
				- SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3],
				-(SpriteTable.imageWidth[3] - 210), 0);

		if (SpriteTable.imageWidth[3] - 210 < 0) {

			g.drawAt(
					4,
					15,
					240
					- SpriteTable.imageHeight[3] - 8,
					210 - SpriteTable.imageWidth[3],
					SpriteTable.imageHeight[4],
					-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
					0);

		}

		g.resetClip();

		g.setColor(0);
		g.fillRect(0, 240 - 64,
				240, 8);

		g.resetClip();

		drawClouds(g);

		SpriteTable.drawParts(g, 17,
				(240 - SpriteTable.groupWidth[17]) / 2, 15);

		drawSoftKeys(g, "SELECT", "BACK");

		// Status 7 is only turned into text here, on the next paint.
		if (connStatus == 7)
			statusText = "Connection Unaccepted";

		g.setRgb(255, 0, 0);

		GameApp.mainFont.drawString(g,
				(240 - GameApp.mainFont.stringWidth("HOST")) / 2, 65, "HOST");

		GameApp.mainFont.drawString(g,
				(240 - GameApp.mainFont.stringWidth("JOIN")) / 2, 105, "JOIN");

		// Status text wrapped to 140 px, one line per font height + 3.
		String[] statusInfo = GameApp.mainFont.wrap(statusText.toCharArray(), 140);

		for (int i = 0; i < statusInfo.length; i++) {

			GameApp.mainFont.drawString(g, 20, 130 + i
					* (GameApp.mainFont.getHeight() + 3), " " + statusInfo[i]);
		}

		SpriteTable.drawFrame(g, 16, 120, cursorY, 0, 0);

		String option = "HOST";

		// Cursor 125 means JOIN.
		if (cursorY == 95 + 30)
			option = "JOIN";

		GameApp.largeFont.drawString(g,
				(240 - GameApp.largeFont.stringWidth(option)) / 2, cursorY - 30, option);

	}

	private void drawGame(SpriteSheet g) {

		// While flashing, the background, HUD and status bar give way to a full-screen colour that
		// alternates every frame.
		if (!flashing)
			drawBackground(g);
		else {
			if (flashColor == 0xFFFFFF) flashColor = 0xFF0000;
			else flashColor = 0xFFFFFF;
			g.setColor(flashColor);
			g.fillRect(0, 0, 240, 240);
		}

		// Goal marker, then both lanes in the order set by side.
		drawMarker(g);

		switch (side) {

		case 0:
			drawLanes(g, laneOffset, (byte) 0);
			break;
		case 1:
			drawLanes(g, (byte) 0, laneOffset);
			break;
		}

		if (!flashing) {

			g.resetClip();

			drawRadar(g, player0, player1);

			drawHud(g);

			drawStatusBar(g);

		}

		// Countdown while this side is not ready, otherwise a waiting message while the peer is
		// connected.
		if (multiplayer == false) {

			if (localReady == false)
				drawCountdown(g);

		}
		else {

			switch (side) {

			case 0: // HOST

				if (localReady == false && fired == false) {
					drawCountdown(g);
				}
				else if (localReady && remoteReady == false && peerConnected) {
					GameApp.largeFont.drawString(g, 20, 100, "WAITING CLIENT");
				}

				break;
			case 1: // CLIENT

				if (remoteReady == false && fired == false) {
					drawCountdown(g);
				}
				else if (remoteReady && localReady == false && peerConnected) {
					GameApp.largeFont.drawString(g, 20, 100, "WAITING SERVER");
				}

				break;

			}

		}

		if (starsEnabled) drawStars(g);

	}

	private void drawResultScreen(SpriteSheet g) {

		// Result frame with a darker title band and a bottom trim 40 px high.
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 240);

		g.setColor(0x735D6B);
		g.fillRect(15, 8, 210, 38);

		g.setColor(0xE8FEFF);
		g.drawAt(5, 15, 54, 210, 178, 0, 0);

		g.drawAt(3, 15, 192, 210, 40,
				-(SpriteTable.imageWidth[3] - 210), 40 - SpriteTable.imageHeight[3]);

		g.drawAt(4,
				15,
				192,
				210 - SpriteTable.imageWidth[3],
				40,
				-(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])),
				40 - SpriteTable.imageHeight[3]);

		g.resetClip();

		g.setColor(0);
		g.fillRect(0, 240 - 60,
				240, 8);

		drawClouds(g);

		g.resetClip();

		// Win: single player shows level, grade and score; multiplayer only shows the soft keys.
		if (player0.won) {

			g.drawImage(20, (240 - SpriteTable.imageWidth[20]) / 2, 15);

			g.resetClip();

			g.drawImage(14, (240 - SpriteTable.imageWidth[14]) / 2, 184 - SpriteTable.imageHeight[14]);

			if (!multiplayer) {

				drawSoftKeys(g, "NEXT", null);

				GameApp.largeFont.drawString(g, 73, 98, "LEVEL");

				GameApp.largeFont.drawString(g, 73, 122, "CLASS");

				GameApp.largeFont.drawString(g, 73, 145, "SCORE");

				// score digits right-aligned at x = 155
				int left = 155;
				int i;
				String val;

				// Digits are drawn from last to first, 9 px apart, e.g. 1234 puts '4' at 155 and
				// '1' at 128.
				for (i = (val = String.valueOf(scoreCounter)).length() - 1; i > -1; i--) {
					GameApp.largeFont.drawString(g, left, 145, "" + val.charAt(i));
					left -= 9;
				}

				if (!bonusStage) {

					// Uses the current stage, so it shows the level just played.
					String progress = (stage + 1) + "-" + (level - (stage * 3));

					GameApp.largeFont.drawString(g, 115, 98, progress);

					if (scoreShown) {
						SpriteTable.drawFrame(g, scoreSprite, 130, 110, 0, 0);
					}

				} else {

					// Stage and level from level alone, e.g. level 5 gives (4 / 3 + 1) = 2 and 5 -
					// 3 = 2, "2-2".
					String progress = ((level - 1) / 3 + 1) + "-" + (level - (((level - 1) / 3) * 3));

					if (scoreShown) {

						GameApp.largeFont.drawString(g, 115, 98, progress);

						// The bonus label shows only while the counter is still catching up.
						if (scoreCounter != GameApp.score) {
							if (levelCodes[level - 1] != 't') {
								if (levelCodes[level - 1] == 'y') {
									GameApp.mainFont.drawString(g, 165, 120, "+500");
								}
								else if (levelCodes[level - 1] == 'l') {
									GameApp.mainFont.drawString(g, 165, 120, "+400");
								}
								else if (levelCodes[level - 1] == 'm') {
									GameApp.mainFont.drawString(g, 165, 120, "+300");
								}
								else if (levelCodes[level - 1] == 'n') {
									GameApp.mainFont.drawString(g, 165, 120, "+200");
								}
								else if (levelCodes[level - 1] == 'o') {
									GameApp.mainFont.drawString(g, 165, 120, "+100");
								}
								else if (levelCodes[level - 1] == 'p') {
									GameApp.mainFont.drawString(g, 165, 120, "+50");
								}
							}
						}

						SpriteTable.drawFrame(g, scoreSprite, 130, 110, 0, 0);
					}

				}

			}
			else {
				drawSoftKeys(g, "NEXT", "BACK");
			}

		}
		else {

			// Integer division shows 9 for 95 down to 90; below 0 the text becomes GAME OVER.
			String clock = "CONTINUE?  " + continueTimer / 10;

			if (continueTimer < 0)
				clock = "GAME OVER";

			GameApp.largeFont.drawString(g,
					(240 - GameApp.largeFont.stringWidth("YOU'RE  FIRED!")) / 2, 15, "YOU'RE  FIRED!");

			g.resetClip();
			g.drawImage(15, (240 - SpriteTable.imageWidth[15]) / 2, 184 - SpriteTable.imageHeight[15]);

			// The countdown disappears once this side has pressed ready.
			if ((side == 0 && !localReady) || (side == 1 && !remoteReady)) {
				if (!player0.won)
					GameApp.largeFont.drawString(g,
							(240 - GameApp.largeFont.stringWidth(clock)) / 2, 94, clock);
			}

			drawSoftKeys(g, "AGAIN", "BACK");

		}

		// Drawn at the same y as the countdown text.
		if (((side == 0 && localReady) || (side == 1 && remoteReady)) && multiplayer) {
			GameApp.largeFont.drawString(g,
					(240 - GameApp.largeFont.stringWidth("Waiting for an Opponent ")) / 2, 94, "Waiting for an Opponent ");
		}

	}

	private void drawMarker(SpriteSheet g) {

		// Goal post: image 61 on top of image 60; the top part is hidden while flashing.
		if (flashing == false)
			g.drawImage(61, goalX
					- cameraX, 81);

		g.drawImage(60, goalX
				- cameraX, 81 + SpriteTable.imageHeight[61]);

	}

	private void drawCountdown(SpriteSheet g) {

		// 40 - stateTimer picks the frame: above 30 READY, above 20 image 48, above 10 image 49,
		// above 5 image 50, otherwise image 51.
		if (40 - stateTimer > 30) {

			GameApp.largeFont.drawString(g,
					(240 - GameApp.largeFont.stringWidth("READY")) / 2, 55, "READY");

			return;
		}
		else if (40 - stateTimer > 20)
			g.drawImage(48, (240 - SpriteTable.imageWidth[48]) / 2,
					55);

		else if (40 - stateTimer > 10)
			g.drawImage(49, (240 - SpriteTable.imageWidth[49]) / 2,
					55);

		else if (40 - stateTimer > 5)
			g.drawImage(50, (240 - SpriteTable.imageWidth[50]) / 2,
					55);
		else
			g.drawImage(51, (240 - SpriteTable.imageWidth[51]) / 2,
					50);

	}

	// draws the progress bar with obstacles and both players at the top
	private void drawRadar(SpriteSheet g, Sprite self, Sprite rival) {

		// For the final 1000 px the radar becomes a fixed map: x maps to x * scale / levelLength -
		// shift + 60, e.g. levelLength 5000 gives scale 490, shift 392, so x 4000 lands at 60 and
		// x 5000 at 158.
		int scale = 98 * levelLength / 1000;
		int shift = (levelLength - 1000) * scale / levelLength;

		g.resetClip();
		g.drawImage(57, 30, 0);
		g.drawClipped(57, 109, 0, 1);
		g.resetClip();

		// Fixed map once the local runner has less than 1000 px left.
		if (levelLength - self.x < 1000) {

			for (int i = 0; i < actorsA.length; ++i) {
				// Item boxes (type 9) use image 43, other obstacles image 44; anything mapped left
				// of 20 is skipped.
				if (actorsA[i].posX * scale / levelLength - shift + 41 > 20) {
					if (actorsA[i].spriteId == 9) {
						g.drawImage(43, actorsA[i].posX * scale / levelLength - shift + 41 + 19, 3);
					}
					else {
						g.drawImage(44, actorsA[i].posX * scale / levelLength - shift + 41 + 19, 3);
					}
				}
			}

			if (rival.x * scale / levelLength - shift + 41 > 20) {
				g.drawImage(45, rival.x * scale / levelLength - shift + 41 + 19, 0);
			}

			g.drawImage(46, self.x * scale / levelLength - shift + 41 + 19, 0);
			// Finish flag at the end of the fixed map.
			g.drawImage(42, 160, 3);
			return;
		}

		// Otherwise a window moving with the runner: 1000 px of distance is 130 px, obstacles are
		// offset 11 px, and only positions between 20 and 150 are drawn.
		for (int i = 0; i < actorsA.length; ++i) {
			if ((actorsA[i].posX - self.x) * 130 / 1000 + 11 + 41 > 20 && (actorsA[i].posX - self.x) * 130 / 1000 + 11 + 41 < 150) {
				if (actorsA[i].spriteId == 9) {
					g.drawImage(43, (actorsA[i].posX - self.x) * 130 / 1000 + 11 + 41 + 19, 3);
				}
				else {
					g.drawImage(44, (actorsA[i].posX - self.x) * 130 / 1000 + 11 + 41 + 19, 3);
				}
			}
		}

		if ((rival.x - self.x) * 130 / 1000 + 41 > 20 && (rival.x - self.x) * 130 / 1000 + 41 < 150) {
			g.drawImage(45, (rival.x - self.x) * 130 / 1000 + 41 + 19, 0);
		}

		// The local runner stays at 60 in the moving window.
		g.drawImage(46, 60, 0);

	}

	// returns false once a player has passed the goal
	private boolean checkCollision() {

		// Runner x corrected by the offset of the animation listed in frameOffsets[34].
		int playerA = player0.x - SpriteTable.animOffsetX[frameOffsets[34][0]];
		int playerB = player1.x - SpriteTable.animOffsetX[frameOffsets[34][1]];

		// Returns true while both runners are at or before the goal, or after the race is decided.
		if ((playerA <= goalX && playerB <= goalX) || fired) {

			// Both within 100 px of the goal starts slow motion, and the peer is told.
			if (playerA + 100 > goalX && playerB + 100 > goalX && !fired) {
				flashing = true;
				flashTicks = 0;

				if (multiplayer)
					sendValue((byte) 28);

			}

			return true;
		}

		// Crossing during slow motion shows the banner; otherwise bannerTimer is only set to 2.
		if (flashing == true) {

			bannerActive = true;
			flashing = false;
			bannerTimer = 0;

			if (multiplayer)
				sendValue((byte) 29);

		}
		else {
			bannerTimer = 2;

			if (multiplayer)
				sendValue((byte) 31);

		}

		// The runner further right wins; equal x counts as a win for player1.
		if (player0.x > player1.x) {

			player0.setState(12, 0, 0);
			sendActionA = 12;
			player1.setState(13, 0, 1);
			sendActionB = 13;

			if (!multiplayer) {
				// Win score is 10 per time unit left.
				GameApp.score += timeLeft * 10;

				// Grade by percent of time left: above 60 y, above 50 l, above 40 m, above 30 n,
				// above 20 o, else p; e.g. 90 of 138 is 65%, grade y.
				if ((timeLeft * 100) / timeLimit > 60) {
					scoreSprite = 23;
					SpriteTable.clearState(23, 0);
					levelCodes[level - 1] = 'y';
				}
				else if ((timeLeft * 100) / timeLimit > 50) {
					scoreSprite = 18;
					SpriteTable.clearState(18, 0);
					levelCodes[level - 1] = 'l';
				}
				else if ((timeLeft * 100) / timeLimit > 40) {
					scoreSprite = 19;
					SpriteTable.clearState(19, 0);
					levelCodes[level - 1] = 'm';
				}
				else if ((timeLeft * 100) / timeLimit > 30) {
					scoreSprite = 20;
					SpriteTable.clearState(20, 0);
					levelCodes[level - 1] = 'n';
				}
				else if ((timeLeft * 100) / timeLimit > 20) {
					scoreSprite = 21;
					SpriteTable.clearState(21, 0);
					levelCodes[level - 1] = 'o';
				}
				else {
					scoreSprite = 22;
					SpriteTable.clearState(22, 0);
					levelCodes[level - 1] = 'p';
				}
			}

		}
		else {
			player0.setState(13, 0, 0);
			sendActionA = 13;
			player1.setState(12, 0, 1);
			sendActionB = 12;
		}

		if (multiplayer) {
			// Sends player1's action before player0's, then clears both.
			sendPairB((byte) 1, sendActionB);
			sendPairB((byte) 0, sendActionA);

			sendActionA = idleCode;
			sendActionB = idleCode;
		}

		// Restarts the delay counter for the end of the race.
		stateTimer = 0;
		fired = true;

		return false;

	}

	// computer opponent decisions taken on its own
	private void spawnEnemy() {

		// While player1 runs, action 2 is taken when randomInt(100) falls under level * 20.
		if (player1.current == player1.runAnim) {

			int rand = level * 20;
			if (GameScreen.randomInt(100) < rand) {
				spawnOfType(2);
			}

		}

		// With an item, it is used when randomInt(1000) falls under level * 100: item 26 gives
		// action 11, 40 gives 14, others 10.
		if (player1.heldItem != 0) {

			int rand = level * 100;
			if (GameScreen.randomInt(1000) < rand) {

				if (player1.heldItem == 26) {
					spawnOfType(11);
					return;
				}
				if (player1.heldItem == 40) {
					spawnOfType(14);
					return;
				}
				spawnOfType(10);

			}

		}

	}

	// computer opponent reaction to an obstacle or item ahead
	private void checkTrigger(int type, int x) {

		// Position one tick ahead, compared with a window in front of it.
		int nearX = player1.x + player1.speed;

		boolean trigger = false;

		int type2 = 0;

		// Window size and action by obstacle or item type, e.g. type 7 triggers within 100 px;
		// type 4 asks for action 1, type 0 never triggers, the rest ask for action 2.
		switch (type) {
		case 0:
			if (nearX + 70 >= x && x > nearX) {
				trigger = false;
			}
			break;
		case 1:
			if (nearX + 50 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 2:
			if (nearX + 50 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 3:
			if (nearX + 50 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 4:
			if (nearX + 50 >= x && x > nearX) {
				type2 = 1;
				trigger = true;
			}
			break;
		case 5:
			if (nearX + 70 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 6:
			if (nearX + 50 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 7:
			if (nearX + 100 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 8:
			if (nearX + 110 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 9:
			if (nearX + 30 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 10:
			if (nearX + 10 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		case 11:
			if (nearX + 15 >= x && x > nearX) {
				type2 = 2;
				trigger = true;
			}
			break;
		}

		// When randomInt(1000) falls under level * 100 the matching action is taken.
		if (trigger) {

			int rand = level * 100;

			if (GameScreen.randomInt(1000) < rand) {

				spawnOfType(type2);
				return;

			}

			// otherwise pick a different action
			int type3 = type2;

			// Otherwise draws until a different action comes up; action 3 is only offered below
			// level 3, and action 0 has no case in spawnOfType, so it does nothing.
			while (type3 == type2) {

				int rand2 = GameScreen.randomInt(4);

				if (rand2 == 0)
					type3 = 0;
				else if (rand2 == 1)
					type3 = 2;
				else if (rand2 == 2)
					type3 = 1;
				else if (rand2 == 3 && level < 3)
					type3 = 3;

			}

			spawnOfType(type3);

		}

	}

	private void spawnOfType(int type) {

		// Each action is refused while player1 is in one of the listed states; only action 10 also
		// runs markBlockers for lane B.
		switch (type) {

		case 1:

			if (player1.crashing || player1.jumping || player1.braking || player1.tricking
					|| player1.pushedBack || player1.trickingForward || player1.landing || player1.boosting || player1.rocketing || player1.pushedForward || player1.dashing) {
				return;
			}

			player1.setState(1, 0, 1);

			break;
		case 2:

			if (player1.crashing || player1.jumping || player1.braking || player1.tricking
					|| player1.boosting || player1.rocketing || player1.landing) {
				return;
			}

			player1.setState(2, 0, 1);

			break;
		case 3:

			if (player1.crashing || player1.jumping || player1.braking || player1.tricking
					|| player1.pushedBack || player1.trickingForward || player1.landing || player1.rocketing || player1.boosting) {
				return;
			}

			player1.setState(3, 0, 1);

			break;
		case 10:

			if (player1.crashing || player1.jumping || player1.braking || player1.tricking
					|| player1.pushedBack || player1.trickingForward || player1.landing || player1.throwing || player1.heldItem == 0 || player1.pushedForward || player1.dashing) {
				return;
			}

			player1.setState(10, 0, 1);

			markBlockers(2);

			break;
		case 11:

			if (player1.crashing || player1.jumping || player1.braking || player1.tricking
					|| player1.pushedBack || player1.trickingForward || player1.landing || player1.throwing || player1.heldItem == 0 || player1.rocketing || player1.boosting || player1.rocketing || player1.pushedForward || player1.dashing) {
				return;
			}

			player1.setState(11, 0, 1);

			break;
		case 14:

			if (player1.crashing || player1.jumping || player1.braking || player1.tricking
					|| player1.pushedBack || player1.trickingForward || player1.landing || player1.throwing || player1.heldItem == 0 || player1.rocketing || player1.boosting || player1.rocketing || player1.pushedForward || player1.dashing) {
				return;
			}

			player1.setState(14, 0, 1);

			break;
		}

	}

	private void checkCarriedHits() {

		int ferIndex;
		int ml;
		int my;

		// Player0's items: each may trigger the AI, hit player1, or be dropped.
		if (player0.hasItems()) {

			for (byte j2 = 0; j2 < player0.items.length; ++j2) {

				ferIndex = player0.items[j2];

				ml = player0.itemX[j2];

				my = player0.itemY[j2];

				int[] itemRect = SpriteTable.getRect(ferIndex, frameOffsets[ferIndex][0]);

				// The AI reacts to an incoming item's left edge as if it were an obstacle.
				if (!multiplayer && ferIndex != 0) {
					checkTrigger(ferIndex, ml - SpriteTable.animOffsetX[ferIndex] + itemRect[0]);
				}

				// Only the host applies item hits: player1 gets action 4, the item slot is shifted
				// out and the hit flag is set for the snapshot.
				if (checkCollision(player1, ferIndex, ml, my, 0, (byte) 1, j2)
						&& side == 0 && ferIndex != 0) {

					player1.setState(4, 0, 1);

					sendActionB = 4;
					if (multiplayer) sendPairB((byte) 1, sendActionB);

					hitFlagA = 1;

					player0.shiftItems();

				}

				// item left far behind both players
				if (ml + 200 < player0.x && ml + 200 < player1.x && ferIndex != 0) {

					hitFlagA = 1;

					player0.shiftItems();
				}

			}

		}

		// Player1's items against player0, with the 20-px lane shift.
		if (player1.hasItems()) {
			for (byte j2 = 0; j2 < player1.items.length; ++j2) {

				ferIndex = player1.items[j2];

				ml = player1.itemX[j2];

				my = player1.itemY[j2];

				if (checkCollision(player0, ferIndex, ml, my, 20, (byte) 0, j2)
						&& side == 0 && ferIndex != 0) {

					player0.setState(4, 0, 0);
					sendActionA = 4;
					if (multiplayer) sendPairB((byte) 0, sendActionA);

					hitFlagB = 1;

					player1.shiftItems();

				}

				// Items more than 200 px behind both runners are dropped.
				if (ml + 200 < player0.x && ml + 200 < player1.x && ferIndex != 0) {

					hitFlagB = 1;

					player1.shiftItems();
				}

			}

		}

	}

	// applies the requested actions
	private void updateBlocks() {

		// Host applies each requested action to player0 at once and records it; the client only
		// sends the number in actionBuf.
		if (actionTwoRequested) {

			switch (side) {

			case 0:
				player0.setState(2, 0, 0);
				sendActionA = 2;

				break;

			case 1:
				sendActionA = 2;
				actionBuf[1] = sendActionA;
				sendMessage((byte) 4, actionBuf);

				break;

			}

			actionTwoRequested = false;

		}

		if (upRequested) {

			switch (side) {

			case 0:

				player0.setState(1, 0, 0);
				sendActionA = 1;

				break;

			case 1:

				sendActionA = 1;
				actionBuf[1] = 1;

				sendMessage((byte) 4, actionBuf);

				break;

			}

			upRequested = false;

		}

		if (prevRequested) {

			switch (side) {

			case 0:
				player0.setState(3, 0, 0);
				sendActionA = 3;

				break;

			case 1:
				sendActionA = 3;
				actionBuf[1] = 3;
				sendMessage((byte) 4, actionBuf);

				break;

			}

			prevRequested = false;

		}

		// Fire uses the held item: 26 gives action 11, 40 gives 14, anything else 10, which also
		// lowers items over low obstacles.
		if (fireRequested) {

			switch (side) {

			case 0:
				if (player0.heldItem == 26) {
					player0.setState(11, 0, 0);
					sendActionA = 11;
				}

				else if (player0.heldItem == 40) {
					player0.setState(14, 0, 0);
					sendActionA = 14;
				}

				else {

					player0.setState(10, 0, 0);
					sendActionA = 10;

					markBlockers(1);

				}
				break;

			case 1:

				if (player0.heldItem == 26) {
					sendActionA = 11;
					actionBuf[1] = 11;
				}
				else if (player0.heldItem == 40) {

					sendActionA = 14;
					actionBuf[1] = 14;
				}
				else {
					sendActionA = 10;
					actionBuf[1] = 10;
				}

				sendMessage((byte) 4, actionBuf);

				break;

			}

			fireRequested = false;

		}

		// Host applies any action pending in sendActionB to player1, echoes both actions as pair
		// messages and clears them.
		if (multiplayer && side == 0) { // sync the two players

			if (sendActionB != idleCode) {

				player1.setState(sendActionB, 0, 1);

				if (sendActionB == 10)
					markBlockers(2);
				sendPairB((byte) 1, sendActionB);

			}

			if (sendActionA != idleCode) {

				sendPairB((byte) 0, sendActionA);

			}

			sendActionA = idleCode;
			sendActionB = idleCode;
		}

	}

	// lowers carried items that are above a type 2 or 7 obstacle
	private void markBlockers(int index) {

		// Index 1 selects player0 and lane A, 2 selects player1 and lane B; the hit-box column is
		// index - 1.
		Actor[] actorArray = actorsA;
		Sprite player = player0;

		switch (index) {

		case 1:
			player = player0;
			actorArray = actorsA;
			break;
		case 2:
			player = player1;
			actorArray = actorsB;
			break;

		}

		// items.length means no slot was lowered.
		byte x = (byte) player.items.length;

		for (byte j = 0; j < player.items.length; ++j) {

			int item = player.items[j];

			if (item == 0)
				continue;

			int itemX = player.itemX[j];

			// Item span from its last frame's box.
			int[] itemRect = SpriteTable.getRect(item, SpriteTable.getLastIndex(item));

			int i = itemX - SpriteTable.animOffsetX[item] + itemRect[0];
			int i2 = itemX - SpriteTable.animOffsetX[item] + itemRect[0] + itemRect[2];

			// Only types 2 and 7 whose x lies within 100 px of the item's left edge are checked.
			for (int i3 = 0; i3 < actorArray.length; ++i3) {

				if ((actorArray[i3].spriteId == 2 || actorArray[i3].spriteId == 7)
						&& actorArray[i3].posX - 100 < i && actorArray[i3].posX + 100 > i) {

					int[] actorRect = SpriteTable.getRect(actorArray[i3].spriteId, frameOffsets[actorArray[i3].spriteId][index - 1]);

					int left = actorArray[i3].posX - SpriteTable.animOffsetX[actorArray[i3].spriteId] + actorRect[0];
					int right = actorArray[i3].posX - SpriteTable.animOffsetX[actorArray[i3].spriteId] + actorRect[0] + actorRect[2];

					// An item lying strictly inside the obstacle's box is moved to y playerOneY -
					// 10 and its slot recorded.
					if (i > left && i2 < right) {
						player.itemY[j] = playerOneY - 10;
						x = j;
					}

				}

				// Obstacle x only grows along the array, so the scan stops past itemX + 200.
				if (actorArray[i3].posX > itemX + 200)
					break;

			}

		}

		if (index == 1)
			blockCountA = x;
		else
			blockCountB = x;

	}

	private void updateObstacles() {

		// Shadow values are rebuilt every tick; ground offsets are rebuilt only where collisions
		// are resolved.
		player0.shadowLift = 0;
		player0.shadowClip = 0;

		player1.shadowLift = 0;
		player1.shadowClip = 0;

		if (side == 0 || !multiplayer) {
			player0.groundOffset = 0;
			player1.groundOffset = 0;
		}

		// Lane A up to 340 px ahead of player0; x grows along the array, so the loop stops at the
		// first one beyond.
		for (int i = 0; i < actorsA.length && player0.x + 240 + 100 > actorsA[i].posX; ++i) {

			// Starts the attack of every inactive obstacle except types 0, 5 and 6.
			if (!actorsA[i].active && actorsA[i].spriteId != 0 && actorsA[i].spriteId != 5 && actorsA[i].spriteId != 6) {
				actorsA[i].startAttack(0);
				indexA1 = (byte) i;
			}

			actorsA[i].update(0);

			if (actorsA[i].spriteId == 1) seenA = true;
			else if (actorsA[i].spriteId == 3) seenC = true;

			// Collision work only within 150 px either side of player0.
			if (actorsA[i].posX - player0.x < 150 && actorsA[i].posX - player0.x > -150) {

				int[] playerRect = SpriteTable.getRect(player0.current, frameOffsets[player0.current][0]);

				int r1 = player0.x - SpriteTable.animOffsetX[player0.current] - cameraX + playerRect[0] + playerRect[2];
				int l1 = player0.x - SpriteTable.animOffsetX[player0.current] - cameraX + playerRect[0];

				int[] actorRect = SpriteTable.getRect(actorsA[i].spriteId, frameOffsets[actorsA[i].spriteId][0]);

				int l2 = actorsA[i].posX - SpriteTable.animOffsetX[actorsA[i].spriteId] - cameraX + actorRect[0];
				int r2 = actorsA[i].posX - SpriteTable.animOffsetX[actorsA[i].spriteId] - cameraX + actorRect[0] + actorRect[2];

				// Only the host resolves hits.
				if (checkCollision(player0, actorsA[i], playerOneY, (byte) 0) && side == 0) {

					// Left edges are adjusted before the landing test: type 2 by -15, 7 by -5, 4
					// by +5.
					if (actorsA[i].spriteId == 2) {
						l2 -= 15;
					}
					else if (actorsA[i].spriteId == 7) {
						l2 -= 5;
					}
					else if (actorsA[i].spriteId == 4) {
						l2 += 5;
					}

					// Landing on or passing the obstacle: the runner's left edge is at or past the
					// obstacle's, the type is 9 or 0, or the runner is boosting, rocketing or
					// blinking; otherwise it is a crash.
					if (!player0.pushedBack && (l1 >= l2 || actorsA[i].spriteId == 9 || actorsA[i].spriteId == 0
							|| player0.boosting || player0.rocketing || player0.blinking)) {

						// Shadow clip is the distance from x - 18 to the obstacle's left edge, or
						// minus the distance to its right edge.
						if (player0.x - 18 - cameraX < l2)
							player0.shadowClip = l2 - (player0.x - 18 - cameraX);
						else {
							player0.shadowClip = r2 - (player0.x - 18 - cameraX);
							player0.shadowClip *= -1;
						}

						// Type 0 triggers action 8, 2 and 7 raise the ground by 37 and 12, 5 and 6
						// trigger actions 6 and 7 and kill the obstacle, 8 sets a stepped height,
						// 9 is an item box.
						switch (actorsA[i].spriteId) {

						case 0:

							if (!player0.boosting && !player0.rocketing && !player0.blinking) {

								player0.setState(8, 0, 0);

								sendActionA = 8;
								actorsA[i].startAttack(0);
								indexA1 = (byte) i;
								indexA2 = (byte) i;

								if (multiplayer) sendPairB((byte) 0, sendActionA);

							}

							break;

						case 2:

							player0.shadowLift = 37;
							player0.groundOffset = 37;

							break;

						case 5:

							if (!player0.boosting && !player0.rocketing && !player0.blinking && !player0.pushedForward && !player0.dashing && !player0.pushedBack && !player0.trickingForward) {

								player0.setState(6, 0, 0);

								sendActionA = 6;
								actorsA[i].dead = true;
								indexA3 = (byte) i;

								if (multiplayer) sendPairB((byte) 0, sendActionA);

							}

							break;

						case 6:

							if (!player0.boosting && !player0.rocketing && !player0.blinking && !player0.pushedForward && !player0.dashing && !player0.pushedBack && !player0.trickingForward) {

								player0.setState(7, 0, 0);

								sendActionA = 7;

								actorsA[i].dead = true;
								indexA3 = (byte) i;

								if (multiplayer) sendPairB((byte) 0, sendActionA);

							}

							break;

						case 7:

							player0.shadowLift = 12;
							player0.groundOffset = 12;

							break;

						case 8:

							player0.groundOffset = 36;
							player0.shadowLift = 36;

							// Type 8 height: 36, then 45 once the runner is more than 32 px past
							// the obstacle's origin, and back to 36 beyond 89 px.
							if (player0.x - SpriteTable.animOffsetX[player0.current] - cameraX - (actorsA[i].posX - SpriteTable.animOffsetX[actorsA[i].spriteId] - cameraX) > 32) {
								player0.groundOffset = 45;
								player0.shadowLift = 45;
							}
							if (player0.x - SpriteTable.animOffsetX[player0.current] - cameraX - (actorsA[i].posX - SpriteTable.animOffsetX[actorsA[i].spriteId] - cameraX) > 89) {
								player0.groundOffset = 36;
								player0.shadowLift = 36;
							}

							break;

						case 9: // item box

							// An item box only gives an item when none is held.
							if (player0.heldItem == 0) {

								// the trailing player gets better odds for the second item group
								int rand = 80;

								if (player0.x < player1.x)
									rand = 10;

								if (GameScreen.randomInt(100) < rand) {

									// Single-player stage index 0 only gives item 10 from the
									// first group; later stages pick 10 or 11.
									if (stage < 1 && !multiplayer) {

										player0.heldItem = 10;

									}
									else {
										int hitRatio = GameScreen.randomInt(2);

										if (hitRatio == 0)
											player0.heldItem = 10;

										else if (hitRatio == 1)
											player0.heldItem = 11;

									}

								}
								else {

									// Single-player stages below index 2 only give item 26 from
									// the second group; later ones pick 40 or 26.
									if (stage < 2 && !multiplayer) {

										player0.heldItem = 26;

									}
									else {
										int hitRatio = GameScreen.randomInt(2);

										if (hitRatio == 0)
											player0.heldItem = 40;

										else
											player0.heldItem = 26;

									}

								}

								// Starts the roulette and grounds the box so it is not picked
								// again.
								attackA = (byte) player0.heldItem;

								player0.reserved = true;
								player0.size = 0;

								actorsA[i].grounded = true;
								indexA2 = (byte) i;

							}

							break;

						default:
							break;

						}
					}
					else {

						// Crash: action 4 for player0; types 5 and 6 restart their attack, any
						// other type is grounded.
						player0.setState(4, actorsA[i].spriteId, 0);

						sendActionA = 4;

						if (multiplayer) sendPairB((byte) 0, sendActionA);

						if (actorsA[i].spriteId != 5 && actorsA[i].spriteId != 6) {
							actorsA[i].grounded = true;
							indexA2 = (byte) i;
						}
						else {
							actorsA[i].startAttack(0);
							indexA1 = (byte) i;
						}

					}

				}
				else if (r1 > l2 && l1 < r2) {

					// Shadow only, when the boxes overlap horizontally without a hit.
					if (player0.x - 18 - cameraX < l2)
						player0.shadowClip = l2 - (player0.x - 18 - cameraX);
					else {
						player0.shadowClip = r2 - (player0.x - 18 - cameraX);
						player0.shadowClip *= -1;
					}

					switch (actorsA[i].spriteId) {

					case 2:

						player0.shadowLift = 37;

						break;
					case 7:

						player0.shadowLift = 12;

						break;

					case 8:

						player0.shadowLift = 36;

						if (player0.x - SpriteTable.animOffsetX[player0.current] - cameraX - (actorsA[i].posX - SpriteTable.animOffsetX[actorsA[i].spriteId] - cameraX) > 32) {
							player0.shadowLift = 45;
						}
						if (player0.x - SpriteTable.animOffsetX[player0.current] - cameraX - (actorsA[i].posX - SpriteTable.animOffsetX[actorsA[i].spriteId] - cameraX) > 89) {
							player0.shadowLift = 36;
						}

						break;

					default:
						break;
					}

				}

			}
		}

		// second player
		for (int i = 0; i < actorsB.length && player1.x + 240 + 100 > actorsB[i].posX; ++i) {

			// The AI reacts to lane-B obstacles that are not grounded and lie less than 50 px
			// behind player1 or anywhere ahead.
			if (!multiplayer) {
				if (actorsB[i].posX + 50 > player1.x && actorsB[i].grounded == false)
					checkTrigger(actorsB[i].spriteId, actorsB[i].posX);
			}

			if (!actorsB[i].active && actorsB[i].spriteId != 0 && actorsB[i].spriteId != 5 && actorsB[i].spriteId != 6) {
				actorsB[i].startAttack(1);
				indexB1 = (byte) i;
			}

			actorsB[i].update(1);

			if (actorsB[i].spriteId == 1) seenB = true;
			else if (actorsB[i].spriteId == 3) seenD = true;

			// Lane B uses a narrower window of 50 px behind the runner.
			if (actorsB[i].posX - player1.x < 150 && actorsB[i].posX - player1.x > -50) {

				int[] playerRect = SpriteTable.getRect(player1.current, frameOffsets[player1.current][1]);

				int r1 = player1.x - SpriteTable.animOffsetX[player1.current] - cameraX + playerRect[0] + playerRect[2];
				int l1 = player1.x - SpriteTable.animOffsetX[player1.current] - cameraX + playerRect[0];

				int[] actorRect = SpriteTable.getRect(actorsB[i].spriteId, frameOffsets[actorsB[i].spriteId][1]);

				int l2 = actorsB[i].posX - SpriteTable.animOffsetX[actorsB[i].spriteId] - cameraX + actorRect[0];
				int r2 = actorsB[i].posX - SpriteTable.animOffsetX[actorsB[i].spriteId] - cameraX + actorRect[0] + actorRect[2];

				// Same resolution as lane A, with hit-box column 1.
				if (checkCollision(player1, actorsB[i], playerTwoY, (byte) 1) && side == 0) {

					if (actorsB[i].spriteId == 2) {
						l2 -= 15;
					}
					else if (actorsB[i].spriteId == 7) {
						l2 -= 5;
					}
					else if (actorsB[i].spriteId == 4) {
						l2 += 5;
					}

					if (!player1.pushedBack && (l1 >= l2 || actorsB[i].spriteId == 9 || actorsA[i].spriteId == 0
							|| player1.boosting || player1.rocketing || player1.blinking)) {

						if (player1.x - 18 - cameraX < l2)
							player1.shadowClip = l2 - (player1.x - 18 - cameraX);
						else {
							player1.shadowClip = r2 - (player1.x - 18 - cameraX);
							player1.shadowClip *= -1;
						}

						switch (actorsB[i].spriteId) {

						case 0:

							if (!player1.boosting && !player1.rocketing && !player1.blinking) {

								player1.setState(8, 0, 1);

								sendActionB = 8;
								actorsB[i].startAttack(1);

								indexB1 = (byte) i;
								indexB2 = (byte) i;

								if (multiplayer) sendPairB((byte) 1, sendActionB);

							}

							break;

						case 2:

							player1.shadowLift = 37;
							player1.groundOffset = 37;

							break;

						case 5:

							if (!player1.boosting && !player1.rocketing && !player1.blinking && !player1.pushedForward && !player1.dashing && !player1.pushedBack && !player1.trickingForward) {

								player1.setState(6, 0, 1);

								sendActionB = 6;
								actorsB[i].dead = true;
								indexB3 = (byte) i;

								if (multiplayer) sendPairB((byte) 1, sendActionB);

							}

							break;

						case 6:

							if (!player1.boosting && !player1.rocketing && !player1.blinking && !player1.pushedForward && !player1.dashing && !player1.pushedBack && !player1.trickingForward) {

								player1.setState(7, 0, 1);

								sendActionB = 7;
								actorsB[i].dead = true;
								indexB3 = (byte) i;

								if (multiplayer) sendPairB((byte) 1, sendActionB);

							}

							break;

						case 7:

							player1.shadowLift = 12;
							player1.groundOffset = 12;

							break;

						case 8:

							player1.shadowLift = 36;
							player1.groundOffset = 36;

							if (player1.x - SpriteTable.animOffsetX[player1.current] - cameraX - (actorsB[i].posX - SpriteTable.animOffsetX[actorsB[i].spriteId] - cameraX) > 32) {
								player1.shadowLift = 45;
								player1.groundOffset = 45;
							}
							if (player1.x - SpriteTable.animOffsetX[player1.current] - cameraX - (actorsB[i].posX - SpriteTable.animOffsetX[actorsB[i].spriteId] - cameraX) > 89) {
								player1.shadowLift = 36;
								player1.groundOffset = 36;
							}

							break;

						case 9: // item box

							if (player1.heldItem == 0) {

								int rand = 80;

								if (player1.x < player0.x)
									rand = 10;

								if (GameScreen.randomInt(100) < rand) {

									if (stage < 1 && !multiplayer) {

										player1.heldItem = 10;

									}
									else {
										int hitRatio = GameScreen.randomInt(2);

										if (hitRatio == 0)
											player1.heldItem = 10;

										else if (hitRatio == 1)
											player1.heldItem = 11;

									}

								}
								else {
									int hitRatio = GameScreen.randomInt(2);

									if (stage < 2 && !multiplayer) {

										player1.heldItem = 26;

									}
									else if (hitRatio == 0) {
										player1.heldItem = 40;
									}
									else {
										player1.heldItem = 26;
									}

								}

								attackB = (byte) player1.heldItem;

								player1.reserved = true;
								player1.size = 0;

								actorsB[i].grounded = true;
								indexB2 = (byte) i;

							}

							break;

						default:
							break;
						}

					}
					else {
						player1.setState(4, actorsB[i].spriteId, 1);

						sendActionB = 4;
						if (multiplayer) sendPairB((byte) 1, sendActionB);

						if (actorsB[i].spriteId != 5 && actorsB[i].spriteId != 6) {
							actorsB[i].grounded = true;
							indexB2 = (byte) i;
						}
						else {
							actorsB[i].startAttack(1);
							indexB1 = (byte) i;
						}

					}
				}
				else if (r1 > l2 && l1 < r2) {

					if (player1.x - 18 - cameraX < l2)
						player1.shadowClip = l2 - (player1.x - 18 - cameraX);
					else {
						player1.shadowClip = r2 - (player1.x - 18 - cameraX);
						player1.shadowClip *= -1;
					}

					switch (actorsA[i].spriteId) {

					case 2:

						player1.shadowLift = 37;

						break;
					case 7:

						player1.shadowLift = 12;

						break;

					case 8:

						player1.shadowLift = 36;

						if (player1.x - SpriteTable.animOffsetX[player1.current] - cameraX - (actorsB[i].posX - SpriteTable.animOffsetX[actorsB[i].spriteId] - cameraX) > 32) {
							player1.shadowLift = 45;
						}
						if (player1.x - SpriteTable.animOffsetX[player1.current] - cameraX - (actorsB[i].posX - SpriteTable.animOffsetX[actorsB[i].spriteId] - cameraX) > 89) {
							player1.shadowLift = 36;
						}

						break;

					default:
						break;
					}

				}

			}

		}

		// Both ground offsets go to the peer every tick as two pair messages.
		if (multiplayer) {

			sendPairA((byte) 0, player0.groundOffset);
			sendPairA((byte) 1, player1.groundOffset);

		}

	}

	private void sendPosition(byte side) {

		// Only the host builds a snapshot.
		switch (side) {

		case 0:

			if (fired) {

				// Once the race is decided, a one-byte message 15 goes before each snapshot.
				singleMsg[0] = 15;

				sendMessage((byte) 4, singleMsg);
			}

			// Snapshot layout: byte 0 is 27, 1-4 and 5-8 the runners' x, 9-10 actions, 11-12
			// ground offsets, 13-14 picked items, 15-16 killed, 17 time left, 18-19 hit flags,
			// 20-21 attack started, 22-23 grounded, 24-25 lowered slots.
			posBufA = writeInt(player0.x, posBufA);
			posBufB = writeInt(player1.x, posBufB);

			stateBuf[0] = 27;

			for (int i = 0; i < 4; i++) {
				stateBuf[i + 1] = posBufA[i];
				stateBuf[i + 5] = posBufB[i];
			}

			stateBuf[9] = sendActionA;
			stateBuf[10] = sendActionB;

			stateBuf[11] = player0.groundOffset;
			stateBuf[12] = player1.groundOffset;

			stateBuf[13] = attackA;
			stateBuf[14] = attackB;

			stateBuf[15] = indexA3;
			stateBuf[16] = indexB3;

			// The cast keeps only the low 8 bits, so 138 goes out as -118 and has to be read as
			// unsigned.
			stateBuf[17] = (byte) timeLeft;

			stateBuf[18] = hitFlagA;
			stateBuf[19] = hitFlagB;

			stateBuf[20] = indexA1;
			stateBuf[21] = indexB1;

			stateBuf[22] = indexA2;
			stateBuf[23] = indexB2;

			stateBuf[24] = blockCountA;
			stateBuf[25] = blockCountB;

			sendMessage((byte) 4, stateBuf);

			// Closes the tick and clears every event field so each event is sent once.
			turnOpen = false;

			sendActionA = idleCode;
			sendActionB = idleCode;

			indexA1 = (byte) (actorsA.length + 1);
			indexB1 = (byte) (actorsB.length + 1);

			indexA2 = (byte) (actorsA.length + 1);
			indexB2 = (byte) (actorsB.length + 1);

			hitFlagA = 0;
			hitFlagB = 0;

			attackA = 0;
			attackB = 0;

			indexA3 = (byte) (actorsA.length + 1);
			indexB3 = (byte) (actorsB.length + 1);

			// Resets to items.length, the "nothing lowered" value.
			blockCountA = (byte) player0.items.length;
			blockCountB = (byte) player1.items.length;

			break;

		}

	}

	private void sendPairA(byte i, byte event) {

		// Ground-offset message: 0x21, runner index, offset.
		pairBuf[0] = 0x21;
		pairBuf[1] = i;
		pairBuf[2] = event;

		sendMessage((byte) 4, pairBuf);

	}

	private void sendPairB(byte i, byte event) {

		// Action message: 0x20, runner index, action number.
		pairBuf[0] = 0x20;
		pairBuf[1] = i;
		pairBuf[2] = event;

		sendMessage((byte) 4, pairBuf);

	}

	private void sendEvent(byte type) {

		// The host marks localReady and sends 23, the client marks remoteReady and sends 19;
		// single player only sets the flag.
		switch (type) {

		case 0: // HOST

			localReady = true;

			singleMsg[0] = 23;

			if (multiplayer) sendMessage((byte) 4, singleMsg);

			break;

		case 1: // CLIENT

			remoteReady = true;

			singleMsg[0] = 19;

			if (multiplayer) sendMessage((byte) 4, singleMsg);

			break;

		}

	}

	private void sendValue(byte value) {

		// Sends without checking multiplayer; its callers check it.
		singleMsg[0] = value;

		sendMessage((byte) 4, singleMsg);

	}

	private void sendState(byte type) {

		// Host sends 22, client 21, only in multiplayer.
		switch (type) {

		case 0: // HOST

			singleMsg[0] = 22;

			if (multiplayer) sendMessage((byte) 4, singleMsg);

			break;

		case 1: // CLIENT

			singleMsg[0] = 21;

			if (multiplayer) sendMessage((byte) 4, singleMsg);

			break;

		}

	}

	public final static void sendFlag(byte type) {

		// Static, so it uses its own buffer: 25 from the host, 26 from the client.
		byte[] singleMsg = new byte[1];

		switch (type) {

		case 0: // HOST

			singleMsg[0] = 25;

			if (multiplayer) sendMessage((byte) 4, singleMsg);

			break;

		case 1: // CLIENT

			singleMsg[0] = 26;

			if (multiplayer) sendMessage((byte) 4, singleMsg);

			break;

		}

	}

	// key press
	public final void keyPressed(int key) {

		// Each mode routes keys to its own handler.
		switch (state) {
		case 0: // GAME

			handleGameKey(key);

			return;

		case 1: // COUNTDOWN

			handleSystemKey(key);
			return;

		case 2: // RESULT

			handleSplashKey(key);
			return;

		case 3: // LEVEL SELECT

			handleLevelKey(key);

			return;

		case 4: // HOST MENU

			handleMenuSelectKey(key);

			return;

		case 5: // INTRO SCENE

			handleSelectKey(key);

			return;

		case 6: // CREDITS

			handleUpKey(key);

			break;

		}

	}

	private void handleSystemKey(int key) {

		// Countdown: -7 pauses to screen 6, -6 goes to the menu; both send this side's state
		// message first.
		switch (key) {

		case -7:

			sendState(side);
			app.setPendingScreen((byte) 1);
			app.setScreen((byte) 6);

			break;

		case -6:

			sendState(side);
			app.setPendingScreen((byte) 1);
			returnToMenu();

			return;

		}

	}

	private void handleUpKey(int key) {

		// Credits: holding -2 or 56 speeds up the scroll.
		switch (key) {

		case -2:
		case 56:

			upRequested = true;

			break;

		}

	}

	private void handleSelectKey(int key) {

		// Intro: -6 skips to the chosen level, -2 or 56 speeds up the scroll.
		switch (key) {

		case -6:

			if (cursorY == 124) {
				loadLevel(stage, (byte) (1 + stage * 3));
				return;
			}
			else if (cursorY == 145) {
				loadLevel(stage, (byte) (2 + stage * 3));
				return;
			}
			else if (cursorY == 166) {
				loadLevel(stage, (byte) (3 + stage * 3));
			}

			break;

		case -2:
		case 56:

			upRequested = true;

			return;

		}

	}

	private void handleLevelKey(int key) {

		// Kept so a multiplayer cursor move can be sent to the peer.
		int previousY = cursorY;

		switch (key) {

		case -7:

			// Back: multiplayer tells the peer and leaves; single player leaves only from an
			// unlocked page.
			if (multiplayer) {
				sendFlag(side);
				ConnectionTask.getInstance();
				returnToMenu();
			}

			if (!menuLocked)
				returnToMenu();
			break;

		case -6:
		case -5:
		case 53:

			// The multiplayer host loads the level picked by the cursor at once.
			if (side == 0 && multiplayer == true) {

				if (!menuLocked && !multiplayer) {
					scrollY = 180;
					setState((byte) 5);
					break;
				}

				if (cursorY == 124) {
					loadLevel(stage, (byte) (1 + stage * 3));
					break;
				}
				if (cursorY == 145) {
					loadLevel(stage, (byte) (2 + stage * 3));
					break;
				}
				if (cursorY == 166) {
					loadLevel(stage, (byte) (3 + stage * 3));
				}

				break;
			}

			// Single player confirms by starting the runner walk; updateSlide loads the level once
			// it walks off the screen.
			if (multiplayer == false && levelStarted == false) {

				levelStarted = true;

				player0.setState(0, 0, 0);

				SpriteTable.setDuration(0, 1);

			}

			break;

		case -4:
		case 54: // next stage

			// Next stage only when its first level is unlocked and nothing else is moving.
			if (stage < 2 && stageFlags[stage * 3 + 3] == 0 && !multiplayer && !menuLocked && !levelStarted && !prevRequested && !nextRequested) {
				nextRequested = true;
			}

			break;

		case -3:
		case 52: // previous stage

			// Previous stage needs the previous stage's first level unlocked.
			if (stage > 0 && stageFlags[stage * 3 - 3] == 0 && multiplayer == false && menuLocked == false && levelStarted == false && !prevRequested && !nextRequested) {
				prevRequested = true;
			}

			break;

		case -2:
		case 56: // down

			// The client cannot move the cursor; 124 goes to 145 only when level 2 is unlocked and
			// the page is free, and 145 goes to 166 when level 3 is unlocked.
			if ((multiplayer && side != 0) || cursorY >= 166)
				break;

			if (cursorY == 124 && !menuLocked && !levelStarted) {
				if (stageFlags[stage * 3 + 1] == 0)
					cursorY += 21;
			}
			else if (cursorY == 145 && stageFlags[stage * 3 + 2] == 0) {
				cursorY += 21;
			}

			// In multiplayer the stage follows the cursor: 124 is stage 0, 145 stage 1, 166 stage
			// 2.
			if (multiplayer) stage++;

			break;

		case -1:
		case 50: // up

			if ((multiplayer && side != 0) || cursorY <= 124 || menuLocked || levelStarted == true)
				break;

			cursorY -= 21;
			if (multiplayer) stage--;

			break;

		case 57: // quit

			sendFlag(side);
			ConnectionTask.getInstance();
			app.stop();

			break;

		}

		// A moved cursor is sent as 24, cursorY in 4 bytes, then the stage.
		if (multiplayer && previousY != cursorY) {
			posBufA = writeInt(cursorY, posBufA);

			byte[] t = new byte[6];
			t[0] = 24;
			for (int i = 0; i < 4; i++) {
				t[i + 1] = posBufA[i];
			}
			t[5] = stage;

			sendMessage((byte) 4, t);
		}

	}

	private void handleSplashKey(int key) {

		// the first key press only finishes the score count
		if (scoreCounter != GameApp.score) {
			scoreCounter = GameApp.score;
			return;
		}

		// -7 leaves (a single-player loss first offers the high score screen), confirm marks
		// readiness or moves on, 57 quits.
		switch (key) {

		case -7:

			if (multiplayer) {
				sendFlag(side);
				ConnectionTask.getInstance();
				app.setPendingScreen((byte) 0);
				returnToMenu();

				return;
			}

			// A single-player win ignores -7.
			if (!player0.won) {

				if (app.qualifiesForHighScore()) {
					app.setScreen((byte) 10);
					return;
				}
				app.setPendingScreen((byte) 0);
				returnToMenu();
				return;

			}
			break;

		case -6:
		case -5:
		case 53:

			// Multiplayer confirm only marks this side ready; updateResult moves on when both are.
			if (multiplayer) {

				if (side == 1) {

					remoteReady = true;

					sendEvent(side);

					return;

				}

				localReady = true;

				sendEvent(side);

				return;

			}

			// The tally is finished once level 9 and the counter match the score.
			if (bonusStage && level == 9 && scoreCounter == GameApp.score) {
				if (app.qualifiesForHighScore()) {
					app.setScreen((byte) 10);
					return;
				}
				returnToMenu();
				return;
			}

			if (!bonusStage) {
				if (player0.won) {

					// After the third level of a stage the select page reopens locked on the next
					// stage, and flag index level (level 3 gives index 3) is unlocked and saved.
					if (level % 3 == 0) {
						if (stage < 2) { // new stage

							player0 = new Sprite((byte) 0, 20, 160);
							goalX = -30;
							levelStarted = false;
							setState((byte) 3);
							menuLocked = true;
							cursorY = 124;
							stage++;
							stageFlags = GameApp.loadStages();
							stageFlags[level] = 0;
							GameApp.saveStages(stageFlags);

							return;

						}
						break;
					}

					// next level
					loadLevel(stage, ++level);
					stageFlags = GameApp.loadStages();
					stageFlags[level - 1] = 0;
					GameApp.saveStages(stageFlags);
					return;

				}

				// A single-player loss retries the same level.
				loadLevel(stage, level);
				return;
			}

			break;

		case 57:

			sendFlag(side);
			ConnectionTask.getInstance();
			app.stop();

			break;

		}

	}

	private void handleMenuSelectKey(int key) {

		// Host menu: -7 goes back in single-player mode, confirm connects, -2/56 and -1/50 move
		// the cursor between JOIN and HOST.
		switch (key) {

		case -7:

			multiplayer = false;
			returnToMenu();

			return;

		case -6:
		case -5:
		case 53:

			// Locked after the first confirm; the connect result is not checked, multiplayer is
			// set either way.
			if (!menuLocked) {

				menuLocked = true;

				if (cursorY == 95) {
					side = 0;
					connect((byte) 1);
					multiplayer = true;
					return;
				}
				if (cursorY == 95 + 30) {
					side = 1;
					connect((byte) 2);
					multiplayer = true;
					return;
				}

			}

			break;

		case -2:
		case 56:

			if (!menuLocked)
				cursorY = 95 + 30;

			break;

		case -1:
		case 50:

			if (!menuLocked)
				cursorY = 95;

			return;

		case 57:

			ConnectionTask.getInstance();
			app.stop();

			return;

		}

	}

	private void handleGameKey(int key) {

		// Before the race is decided keys set request flags; after it any key empties the time
		// bar.
		if (!fired) {

			switch (key) {

			case -7:

				sendState(side);
				app.setPendingScreen((byte) 1);
				app.setScreen((byte) 6);

				break;

			case -6:

				sendState(side);
				app.setPendingScreen((byte) 1);
				returnToMenu();

				break;

			case -5:
			case 53:

				// first press skips the item roulette
				if (player0.size < 21) {
					// First fire press during the roulette only ends the roulette.
					player0.size = 21;
					break;
				}

				// Fire is refused while busy or holding no item.
				if (player0.crashing || player0.jumping || player0.braking
						|| player0.tricking || player0.pushedBack || player0.trickingForward
						|| player0.landing || player0.throwing
						|| player0.heldItem == 0 || player0.boosting
						|| player0.rocketing || player0.pushedForward || player0.dashing) {
					break;
				}

				fireRequested = true;

				break;

			case -3:
			case 52:

				if (player0.crashing || player0.jumping || player0.braking
						|| player0.tricking || player0.pushedBack || player0.trickingForward
						|| player0.landing || player0.boosting || player0.rocketing
						|| player0.pushedForward || player0.dashing) {
					break;
				}

				prevRequested = true;

				break;

			case -2:
			case 56:

				if (player0.crashing || player0.jumping || player0.braking
						|| player0.tricking || player0.pushedBack || player0.pushedForward
						|| player0.dashing || player0.trickingForward || player0.landing
						|| player0.rocketing || player0.boosting) {
					break;
				}

				upRequested = true;

				break;

			case -1:
			case 50:

				if (player0.crashing || player0.jumping || player0.braking
						|| player0.tricking || player0.boosting || player0.rocketing
						|| player0.landing) {
					break;
				}

				actionTwoRequested = true;

				break;

			}

			return;

		}

		// Skips the remaining time drain.
		timeLeft = 0;

	}

	public final boolean connect(byte i) {

		// Bluetooth off gives status 6 and no attempt.
		if (!IdleTask.isBluetoothOn()) {
			setConnectionStatus((byte) 6);
			return false;
		}

		// 1 hosts, 2 joins with the same service string; failure gives status 10, success 8 or 9;
		// any other value returns true without doing anything.
		if (i == 1) {

			if (!ConnectionTask.getInstance().host(1, "1F2F3F4F5F6F7F8F9FA0B0C0D0E0F010", this)) {
				setConnectionStatus((byte) 10);
				return false;
			}
			setConnectionStatus((byte) 8);

		} else if (i == 2) {
			if (!ConnectionTask.getInstance().join("1F2F3F4F5F6F7F8F9FA0B0C0D0E0F010", this)) {
				setConnectionStatus((byte) 10);
				return false;
			}
			setConnectionStatus((byte) 9);
		}

		return true;
	}

	public final static void sendMessage(byte opid, byte[] args) {
		// opid is ignored; the bytes go to the ConnectionTask instance.
		ConnectionTask.getInstance().send(args);
	}

	public final void setConnectionStatus(byte status) {

		// Records the status for drawHostScreen and updateHostWait and maps known codes to text; 3
		// leaves the screen.
		this.connStatus = status;

		if (status == 2) statusText = "Ready";

		if (status == 8) {
			statusText = "Waiting for an opponent";
		}
		else if (status == 5) {
			statusText = "Accepted";
		}
		else if (status == 9) {
			statusText = "Connecting host...";
		}
		else if (status == 6) {
			statusText = "Bluetooth Disabled";
		}
		else if (status == 10) {
			statusText = "Please turn on Bluetooth.";
		}
		else if (status == 3) {
			ConnectionTask.getInstance();
			app.setPendingScreen((byte) 0);
			returnToMenu();
		}

	}

	private void returnToMenu() {

		// Both paths switch to screen 3.
		if (state != 3 && state != 4) {
			app.setScreen((byte) 3);
			return;
		}
		app.setScreen((byte) 3);

	}

	private void updateHostWait() {

		// Animates the cursor frame.
		SpriteTable.advance(16, false, 0);

		switch (side) {
		case 0:
			// The host leaves the menu once status 2 arrives: peer connected, mode 3 announced,
			// cursor on the first entry.
			if (connStatus == 2) {
				peerConnected = true;
				multiplayer = true;
				setState((byte) 3);
				if (multiplayer)
					sendMessage((byte) 4, new byte[] { 1, state });
				cursorY = 124;
				menuLocked = false;
			}
			break;
		}

	}

	public static final byte[] writeInt(int item, byte[] buff) {
		// Big-endian, e.g. 1000 becomes 00 00 03 E8; the same buffer is returned.
		buff[0] = (byte) ((item >> 24) & 0xFF);
		buff[1] = (byte) ((item >> 16) & 0xFF);
		buff[2] = (byte) ((item >> 8) & 0xFF);
		buff[3] = (byte) ((item) & 0xFF);
		return buff;
	}

	// keeps the two background copies in front of the camera
	public final void updateCamera() {

		// A copy the camera has fully passed jumps one period beyond the other, e.g. past 1915 the
		// copy at -10 moves to 3840.
		if (cameraX > cloudX1 + cloudPeriod)
			cloudX1 = cloudX2 + cloudPeriod;

		if (cameraX > cloudX2 + cloudPeriod)
			cloudX2 = cloudX1 + cloudPeriod;

		if (cameraX / 2 > hillX1 + hillPeriod)
			hillX1 = hillX2 + hillPeriod;

		if (cameraX / 2 > hillX2 + hillPeriod)
			hillX2 = hillX1 + hillPeriod;

		// Moving back: when the camera is left of the front copy, the other one is placed one
		// period before it.
		if (cloudX2 < cloudX1) {
			if (cameraX < cloudX2) {
				cloudX1 = cloudX2 - cloudPeriod;
			}
		} else {
			if (cameraX < cloudX1) {
				cloudX2 = cloudX1 - cloudPeriod;
			}
		}

		if (hillX2 < hillX1) {
			if (cameraX / 2 < hillX2) {
				hillX1 = hillX2 - hillPeriod;
			}
		} else {
			if (cameraX / 2 < hillX1) {
				hillX2 = hillX1 - hillPeriod;
			}
		}

	}

	public final void updateScroll() {

		// Keeps player0 56 px from the left edge, never scrolling left of 0.
		cameraX = player0.x - 56;

		if (cameraX < 0)
			cameraX = 0;

	}

	private void drawBackground(SpriteSheet g) {

		g.setRgb(0, 0, 0);
		g.fillRect(0, 0, 240, 240);

		// Hills at half camera speed at scrollY, clouds at full speed at y -6.
		SpriteTable.drawParts(g, hillSprite, hillX1
				- cameraX / 2, scrollY);

		SpriteTable.drawParts(g, hillSprite, hillX2
				- cameraX / 2, scrollY);

		SpriteTable.drawParts(g, cloudSprite, cloudX1
				- cameraX, -6);

		SpriteTable.drawParts(g, cloudSprite, cloudX2
				- cameraX, -6);

		// Ground tiles every cloudStep px from 0 to levelLength + 1000.
		for (int i = 0; i < levelLength + 1000; i += cloudStep) {
			SpriteTable.drawParts(g, hillTile, i
					- cameraX, 130);
		}

		g.resetClip();

	}

	public final void drawDisconnected(SpriteSheet g) {
		GameApp.largeFont.drawString(g,
				(240 - GameApp.largeFont.stringWidth("DISCONNECTED")) / 2, 50, "DISCONNECTED");
		GameApp.largeFont.drawString(g,
				(240 - GameApp.largeFont.stringWidth("PRESS ANY KEY")) / 2, 85, "PRESS ANY KEY");
	}

	private void drawSoftKeys(SpriteSheet sheet, String left, String right) {

		// Left soft key: 75-px button at x 5 with centred text.
		if (left != null) {
			SpriteTable.drawParts(sheet, 12, 5, 204);
			GameApp.mainFont.drawString(sheet, 5 + (75 - GameApp.mainFont.stringWidth(left)) / 2, 211, left);
		}

		if (right != null) {
			// Right soft key: 58-px button at 177, or a 75-px button at 160 for CONFIRM.
			if (!right.equals("CONFIRM")) {
				SpriteTable.drawParts(sheet, 14, 177, 204);
				GameApp.mainFont.drawString(sheet, 177 + (58 - GameApp.mainFont
						.stringWidth(right)) / 2, 211, right);
				return;
			}

			SpriteTable.drawParts(sheet, 13, 160, 204);
			GameApp.mainFont.drawString(sheet, 160 + (75 - GameApp.mainFont
					.stringWidth(right)) / 2, 211, right);
		}

	}

}
