/**
 * Runs the non-gameplay screens: the sound prompt, splash, press-any-key, title menu, settings,
 * pause, high scores, instructions, about and name entry. Each of start, update, paint and
 * keyPressed branches on game.getState(). start() fills items, title and the fade values when a
 * screen is entered. update() advances that screen's animation and then updateTransition(). A key
 * handler ends a screen by setting closing, and transition then grows by 6 each frame until it
 * passes 60, when activateItem() switches screens. The items and selected fields are reused with a
 * different meaning on each screen, so restart() clears them before start() runs.
 */
public final class GameMenu implements SpriteListener
{
	private GameApp game;
	/**
	 * Frame counter used by the splash and press-any-key screens; restart() resets it.
	 */
	private int frameCount = 0;
	/**
	 * Fade counter. It moves 6 per update and activateItem() fires once it exceeds 60;
	 * paintStripes() turns it into bar heights.
	 */
	public int transition;
	/**
	 * While true, transition counts up toward the switch point and most key handlers ignore input.
	 */
	public boolean closing  = false;
	/**
	 * Per-screen list: menu labels, the two settings labels, game.names on the high-score screen,
	 * or wrapped text lines after paintText() runs.
	 */
	private String[] items;
	private String title;
	/**
	 * Index into items on menus, the first visible line on scrolling screens, or the letter slot
	 * on name entry.
	 */
	private int selected;
	/**
	 * Title-menu cursor position; cursorY is either 100 (single player) or 170 (Bluetooth VS
	 * mode), and handleSplashKey() branches on those two values.
	 */
	private int cursorX = 160, cursorY = 100;
	public byte musicTrack = 0;
	/**
	 * Last key pressed, kept for auto-repeat; -9999 marks that the key was released.
	 */
	private int pendingKey;
	private int keyRepeatTimer;
	private int panelHeight = 0;
	private int textHeight = 0;
	private int panelTop = 0;
	private int panelY = 0;
	private int linesPerPage;
	/**
	 * Indices into the 27-character alphabet string ending in a space, one per name slot.
	 */
	private int[] nameLetters = new int[5];
	/**
	 * Vertical offset of the high-score rows; start() sets it to 150 and update() slides it toward
	 * 0.
	 */
	int scoreY = 2;
	/**
	 * Used as the strip height in pixels by paintScrollingMenu(), so it also sets the loop step
	 * there.
	 */
	int prevKey = 2;
	/**
	 * Horizontal shift of each image strip on the splash, one entry per strip; updateWaves()
	 * changes them.
	 */
	int[] waveOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Angles walked through by each strip; their sines add up to zero, so each strip returns to
	 * its starting shift.
	 */
	int[] waveAngles = {45, 90, 135, 180, 225, 270, 315, 360};
	/**
	 * Scale applied to the sine value before dividing by 1024, giving at most 6 pixels per frame.
	 */
	int waveSpeed = 6;
	/**
	 * Frame counter for the splash waves, reused as the growing scroll speed on the high-score
	 * screen.
	 */
	int waveIndex = 0;
	/**
	 * Y positions, before the +8 offset, of the ten black backdrop bars; cloudSize holds their
	 * heights.
	 */
	int[] hillTops = {0, 4, 6, 8, 13, 23, 28, 31, 32, 35};
	/**
	 * X positions of the bars; only indices 1 to 8 move, while bars 0 and 9 are drawn full width
	 * at x 0.
	 */
	int[] cloudX = {176, 176, 176, 176, 176, 176, 176, 176, 176, 176};
	int[] cloudSpeed = {13, 14, 15, 16, 13, 13, 14, 15, 16, 13};
	int[] cloudSize = {3, 1, 1, 1, 1, 1, 1, 1, 1, 3};
	/**
	 * Y of the selection cursor on settings (85 or 115) and pause (82, 103 or 124).
	 */
	int menuY = 82;
	/**
	 * Previous key in handleSplashKey(), so that '*' followed by 4 or 6 can be detected.
	 */
	int lastKey;

	/**
	 * Quarter-wave table for sine(): indices 0..90 rise from 0 to 1024, so callers divide by 1024.
	 */
	private static final int[] SINE_TABLE = {0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};

	public GameMenu(final GameApp game)
	{
		this.game = game;
	}

	/**
	 * Clears the menu fields to their defaults and then runs start() for the current state; the
	 * repeat timer starts at 9.
	 */
	public final void restart()
	{
		this.frameCount = 0;
		this.items = null;
		this.title = "";
		this.selected = 0;
		this.pendingKey = 0;
		this.keyRepeatTimer = 9;
		this.panelHeight = 0;
		this.textHeight = 0;
		this.panelTop = 0;
		this.panelY = 0;
		this.linesPerPage = 0;
		start();
	}


	public final void start()
	   {
	      panelHeight = 240;
	      // With panelHeight at 240 the panel top is 0. panelY centres textHeight, which is 0
	      // after restart(), giving 120.
	      panelTop = (240 - panelHeight) / 2;
	      panelY = (240 - textHeight) / 2;

	      // Only states 2 to 10 and 12 set anything up here; state 0, state 1 and any other state
	      // return at once.
	      switch (game.getState())
	      {
	      case 0:
	      default:
	    	  return;
	      case 2:
	    	  SoundManager.play(musicTrack, false);
	    	  transition = 61;
	    	  closing = false;
	    	  return;
	      case 3:
	    	  // A fresh fade-in starts unless the previous screen was 11 or 2.
	    	  if (GameApp.lastScreen != 11 && GameApp.lastScreen != 2)
	    	  {
	    		  transition = 61;
	    		  closing = false;
	    	  }
	    	  // A pending screen of 1 means a game is in progress, so the menu gets a RESUME GAME
	    	  // entry at the top.
	    	  if (game.getPendingScreen() == 1)
	    	  {
	    		  SoundManager.play(musicTrack, false);
	    		  items = new String[6];
	    		  items[0] = "RESUME GAME";
		     	  items[1] = "NEW GAME";
		     	  items[2] = "HIGH SCORE";
		     	  items[3] = "SETTINGS";
		     	  items[4] = "INSTRUCTIONS";
		     	  items[5] = "ABOUT";
	    	  }
	    	  else
	    	  {
	    		  // Music is restarted only when arriving from a screen outside this list, so it
	    		  // keeps playing when returning from submenus.
	    		  if (GameApp.lastScreen != 4 && GameApp.lastScreen != 7 &&
	    	    		  GameApp.lastScreen != 8 && GameApp.lastScreen != 9 &&
	    	    		  GameApp.lastScreen != 12 && GameApp.lastScreen != 2)
	    	    	  SoundManager.play(musicTrack, false);
	    		  items = new String[5];
	    		  items[0] = "NEW GAME";
		     	  items[1] = "HIGH SCORE";
		     	  items[2] = "SETTINGS";
		     	  items[3] = "INSTRUCTIONS";
		     	  items[4] = "ABOUT";
	    	  }
	    	  return;
	      case 4:
	      case 5:
	    	  // Coming from the title menu fades in from 61; other entries, such as from pause
	    	  // through state 5, show the screen at once.
	    	  if (GameApp.lastScreen == 3)
	    	  {
	    		  transition = 61;
	    		  closing = false;
	    	  }
	    	  else
	    	  {
	    		  transition = 0;
		    	  closing = false;
	    	  }
	    	  menuY = 85;
	    	  items = new String[2];
	    	  items[0] = "Sound";
	    	  // Each label shows the current SoundManager flag, and handleSettingsKey() later
	    	  // reads the " On"/" Off" suffix back.
	    	  if (SoundManager.isMusicEnabled())
	    		  items[0] = new StringBuffer().append(items[0]).append(" On").toString();
	    	  else
	    		  items[0] = new StringBuffer().append(items[0]).append(" Off").toString();
	    	  items[1] = "Vibration";
	    	  if (SoundManager.isEffectsEnabled())
	    		  items[1] = new StringBuffer().append(items[1]).append(" On").toString();
	    	  else
	    		  items[1] = new StringBuffer().append(items[1]).append(" Off").toString();
	    	  title = "SETTINGS";
	    	  return;
	      case 6:
	    	  menuY = 82;
	    	  items = new String[3];
	    	  items[0] = "RESUME GAME";
	    	  items[1] = "SETTINGS";
	    	  items[2] = "BACK TO TITLE";
	    	  title = "Paused";
	    	  return;
	      case 7:
	    	  if (GameApp.lastScreen == 3)
	      	  {
	      		  transition = 61;
	      		  closing = false;
	      	  }
	    	  // Holds the game.names array itself, so paintHighScores() reads the names through
	    	  // items.
	    	  items = game.names;
	    	  title = "HIGH SCORE";
	    	  scoreY = 150;
	    	  waveIndex = 0;
	    	  return;
	      case 8:
	    	  if (GameApp.lastScreen == 3)
	      	  {
	      		  transition = 61;
	      		  closing = false;
	      	  }
	    	  title = "INSTRUCTIONS";
	    	  return;
	      case 9:
	    	  if (GameApp.lastScreen == 3)
	      	  {
	      		  transition = 61;
	      		  closing = false;
	      	  }
	    	  title = "ABOUT";
	    	  return;
	      case 10:
	    	  items = new String[1];
	    	  items[0] = "Enter Name: ";
	    	  title = "Input Your Name";
	    	  return;
			case 12:
				if (GameApp.lastScreen == 3)
				{
					transition = 61;
					closing = false;
				}
				break;
			}
	   }

	/**
	 * Clears the shared sprite sheet when this screen ends.
	 */
	public final void stop()
	{
		game.getSheet().clear();
	}

	public final void pause()
	{
	}

	public final void resume()
	{
	}

	/**
	 * Moves bars 1 to 8 left by their speed. Once a bar passes x -256 it jumps to 240 with a new
	 * speed of GameApp.randomInt(10) plus 10.
	 */
	public final void scrollClouds()
	{
		for (int i1 = 1; i1 < hillTops.length - 1; i1++)
		{
			cloudX[i1] -= cloudSpeed[i1];
			if (cloudX[i1] < -256)
			{
				cloudX[i1] = 240;
				cloudSpeed[i1] = GameApp.randomInt(10) + 10;
			}
		}
	}

	/**
	 * Called once per update outside states 0 and 1. While closing, transition grows by 6;
	 * otherwise it shrinks until it is no longer positive. For example, from 0 it takes 11 closing
	 * frames to reach 66 and fire activateItem().
	 */
	public final void updateTransition()
	{
		String item;
		// Choosing RESUME GAME skips the fade: 61 plus 6 gives 67, so activateItem() fires in this
		// same call.
		if (game.getState() == 3 && (item = items[selected]).equals("RESUME GAME") && closing)
        {
            transition = 61;
        }
		if (closing)
		{
			transition += 6;
		}
		else if (transition > 0)
		{
			transition -= 6;
		}
		if (transition > 60)
		{
			activateItem();
		}
	}

	/**
	 * Performs the screen change for the current state once the fade-out finishes. The title menu
	 * chooses by the selected label text, so the labels must match the strings built in start().
	 */
	private void activateItem()
	{
		switch (game.getState())
		{
		case 3:
			String item;
			if ((item = items[selected]).equals("RESUME GAME"))
     	  {
     		  game.setPendingScreen((byte) 2);
     		  game.setScreen((byte) 11);
     	  }
     	  else if (item.equals("NEW GAME"))
     	  {
     		  // Leaving a game in progress, or a multiplayer session, sends GameScreen2.side
     		  // through sendFlag before the score is reset.
     		  if (game.getPendingScreen() == 1 || GameScreen2.multiplayer)
     			  GameScreen2.sendFlag(GameScreen2.side);
     		  GameApp.score = 0;
     		  game.setPendingScreen((byte) 0);
     		  GameScreen2.multiplayer = false;
     		  game.setScreen((byte) 12);
     	  }
         else if (item.equals("CONTINUE?"))
     	{
            game.setScreen((byte) 11);
     	}
     	else if (item.equals("HIGH SCORE"))
     	{
     		  game.setScreen((byte) 7);
     	  }
     	  else if (item.equals("SETTINGS"))
     	  {
     		  game.setScreen((byte) 4);
     	  }
     	  else if (item.equals("INSTRUCTIONS"))
     	  {
     		  game.setScreen((byte) 8);
     	  }
     	  else if (item.equals("ABOUT"))
     	  {
     		  game.setScreen((byte) 9);
     	  }
			break;
		case 4:
			boolean on;
	    	  // If the music flag is off but the label says On, the track is played on the way
	    	  // back.
	    	  if (!(on = SoundManager.isMusicEnabled()) && items[0].endsWith(" On"))
	    		  SoundManager.play(musicTrack, false);
			game.setScreen((byte) 3);
			break;
		case 5:
			// Settings opened from pause (state 5) return to pause, not to the title menu.
			game.setScreen((byte) 6);
			break;
		case 7:
		case 8:
		case 9:
		case 12:
			game.setScreen((byte) 3);
			break;
		}
	}

	/**
	 * Advances the animation for the current state; the fade is then updated for every state
	 * except 0 and 1.
	 */
	public final void update()
	{
		switch (game.getState())
		{
		default:
			break;
		case 1:
			frameCount++;
			updateWaves();
			// The splash lasts 41 updates and then moves to screen 2.
			if (frameCount > 40)
				game.setScreen((byte) 2);
			break;
		case 2:
			frameCount++;
           // Counts 0 to 9 in a loop; paintPressAnyKey() shows its text on values 0 to 6, so the
           // text blinks.
           frameCount %= 10;
           break;
        case 4:
        case 5:
        case 6:
        	this.scrollClouds();
        	SpriteTable.advance(16, false, 0);
        	break;
        case 7:
        	this.scrollClouds();
        	// After the fade-in, the rows speed up each frame. From 150 they go 150, 148, 144,
        	// 138, 130 and so on to 18, then -6, which paintHighScores() clamps to 0.
        	if (transition <= 0)
        	{
        		if (scoreY > 0)
            		scoreY -= waveIndex;
        		waveIndex += 2;
        	}
        	break;
        case 8:
        case 9:
        	this.scrollClouds();
        	// repeat the held key once the delay runs out
        	if (pendingKey != -9999 && keyRepeatTimer > 0)
        	{
        		// keyPressed() resets the timer to 5, so a held key repeats every 5 frames until
        		// keyReleased() sets -9999.
        		keyRepeatTimer--;
        		if (keyRepeatTimer == 0)
        			keyPressed(pendingKey);
        	}
        	break;
        case 10:
        	this.scrollClouds();
        	break;
        case 12:
        	this.scrollClouds();
        	SpriteTable.advance(16, false, 0);
        	break;
		}
		if (game.getState() != 0 && game.getState() != 1)
			updateTransition();
	}

	/**
	 * Strip k uses angle waveAngles[waveIndex - k], so each strip starts one frame after the strip
	 * above it. At 45 degrees, 6*724/1024 adds 4 pixels. The full pass adds 4, 6, 4, 0, -4, -6,
	 * -4, 0, which sums back to 0.
	 */
	private void updateWaves()
	{
		for (int i1 = 0; i1 < waveOffsets.length; i1++)
		{
			if (waveIndex - i1 >= 0 && waveIndex - i1 < waveAngles.length)
				waveOffsets[i1] += waveSpeed * sine(waveAngles[waveIndex-i1]) / 1024;
		}
		waveIndex++;
	}

	/**
	 * Draws the screen for the current state and then overlays the fade stripes on every state.
	 */
	public final void paint(final SpriteSheet sheet)
	{
		switch (game.getState())
		{
		case 0:
			paintSoundPrompt(sheet);
			break;
		case 1:
			paintSplash(sheet);
			break;
		case 2:
			paintPressAnyKey(sheet);
			break;
		case 3:
			paintExitPrompt(sheet);
			break;
		case 4:
		case 5:
			paintSettings(sheet);
			break;
		case 6:
			paintPause(sheet);
			break;
		case 7:
			paintHighScores(sheet);
			break;
		case 8:
			paintInstructions(sheet);
			break;
		case 9:
			paintAbout(sheet);
			break;
		case 10:
			paintNameInput(sheet);
			break;
		case 12:
			paintMainMenu(sheet);
			break;
		}
		paintStripes(sheet);

	}

	/**
	 * Draws ten black bars at hillTops+8: the first and last span the full width, and the middle
	 * eight start at cloudX-8 as they scroll.
	 */
	public final void paintBackdrop(final SpriteSheet sheet)
	{
		sheet.setColor(0);
		sheet.fillRect(0, hillTops[0] + 8, 240, cloudSize[0]);
		for (int i1 = 1; i1 < hillTops.length-1; i1++)
		{
			sheet.fillRect(cloudX[i1]-8, hillTops[i1] + 8, 240, cloudSize[i1]);
		}
		sheet.fillRect(0, hillTops[cloudSize.length-1] + 8, 240, cloudSize[cloudSize.length-1]);
	}

	/**
	 * Six bands start 40 pixels apart. Each band's height is transition minus 3 per band: at
	 * transition 61 the heights are 61, 58, 55, 52, 49 and 46.
	 */
	public final void paintStripes(SpriteSheet sheet)
	{
		int[] yOffsets = new int[6];
		yOffsets[0] = 0;
		for (int i1 = 1; i1 < yOffsets.length; i1++)
			yOffsets[i1] = yOffsets[i1-1] - 3;
		sheet.setColor(0);
		for (int i1 = 0; i1 < yOffsets.length; i1++)
			sheet.fillRect(0, i1 * 40, 240, yOffsets[i1] + transition);
	}

	private void paintSoundPrompt(SpriteSheet sheet)
	{
		sheet.setColor(0xFFFFFF);
		sheet.fillRect(0, 0, 240, 240);
		// The >> has lower precedence than the subtraction, so the y value is (240 - font height)
		// / 2.
		GameApp.mainFont.drawAligned(sheet, 120, 240 - GameApp.mainFont.getHeight() >> 1, "Enable Sound?", (byte) 1);
		paintSoftKeys(sheet, "Yes", "No");
	}

	private void paintSplash(SpriteSheet sheet)
	{
		sheet.setColor(0xFFFFFF);
		sheet.fillRect(0, 0, 240, 240);
     	// When frameCount is 0 to 10, decodeFrame is called with 100, 90, ... 0 as the third
     	// argument, then the strips are drawn.
     	if (frameCount > 40)
     		game.setScreen((byte) 3);
     	else if (frameCount <= 10)
     		game.getSheet().decodeFrame(2, 2, (10 - frameCount) * 100 / 10, 255, 255, 255);
     	paintScrollingMenu(sheet);
	}

	/**
	 * Draws image 2 as horizontal strips prevKey pixels tall, each shifted left by its own
	 * waveOffsets entry. With 26 entries and strips 2 pixels high, the image can be up to 52
	 * pixels tall.
	 */
	private void paintScrollingMenu(SpriteSheet sheet)
	{
		int waveCounter;
		int waveX;
		int lineY;
		waveCounter = waveX = (lineY = 0);
		for (int i1 = lineY; i1 > -SpriteTable.imageHeight[2]; i1 -= prevKey)
		{
			sheet.drawAt(2, (240 - SpriteTable.imageWidth[2]) / 2 - waveOffsets[waveX++], (240 - SpriteTable.imageHeight[2]) / 2 + (waveCounter++) * prevKey, SpriteTable.imageWidth[2], prevKey, 0, i1);
		}
	}

	private void paintPressAnyKey(SpriteSheet sheet)
	{
		sheet.setColor(0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.drawImage(0, 0, 0);
		// Text is shown on frames 0 to 6 of each 10-frame cycle.
		if (frameCount <= 6)
			GameApp.largeFont.drawAligned(sheet, 120, 156, "PRESS ANY KEY", (byte) 1);
	}

	private void paintMainMenu(SpriteSheet sheet)
	{
		sheet.setRgb(0, 0, 0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0xFF9F30);
		sheet.fillRect(15, 8, 210, 38);
		sheet.drawRegion(3, 15, 54, SpriteTable.imageWidth[3], 61, 0, -40, 1);
		// If image 3 is narrower than the 210-pixel panel, image 4 fills the rest of the width.
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawRegion(4, 15 + SpriteTable.imageWidth[3], 54, 210 - SpriteTable.imageWidth[3], 61, -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), -40, 1);
		sheet.resetClip();
		sheet.drawAt(3, 15, 124, 210, 62, 0, -34);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15 + SpriteTable.imageWidth[3], 124, 210 - SpriteTable.imageWidth[3], 62, -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), -34);
		sheet.drawAt(14, 225 - SpriteTable.imageWidth[14], 124, SpriteTable.imageWidth[14], 62, 0, -30);
		sheet.resetClip();
		sheet.setColor(0x6190ED);
		sheet.fillRect(15, 191, 126, 37);
		sheet.drawAt(15, 0, 191, SpriteTable.imageWidth[15], 37, -10, -60);
		sheet.resetClip();
		sheet.setColor(0xFE9D36);
		sheet.fillRect(149, 191, 76, 37);
		sheet.drawAt(143, 149, 191, 76, 37, -20, -5);
		sheet.resetClip();
		paintBackdrop(sheet);
		SpriteTable.drawParts(sheet, 15, (240 - SpriteTable.groupWidth[15]) / 2, 15);
		// Cursor frame drawn at the selected option: (160,100) for SINGLE PLAYER or (60,170) for
		// the VS mode label.
		SpriteTable.drawFrame(sheet, 16, cursorX, cursorY, 0, 0);
		GameApp.largeFont.drawString(sheet, 115, 73, "SINGLE PLAYER");
		GameApp.largeFont.drawString(sheet, 16, 134, "BLUETOOTH");
		GameApp.largeFont.drawString(sheet, 30, 152, " VS MODE");
		paintSoftKeys(sheet, "SELECT", "BACK");
	}

	/**
	 * Shows one title-menu item at a time, with an up arrow (image 18) unless the first is
	 * selected and a down arrow (image 19) unless the last is.
	 */
	private void paintExitPrompt(SpriteSheet sheet)
	{
		sheet.drawImage(0, 0, 0);
		sheet.drawImage(1, (240 - SpriteTable.imageWidth[1]) / 2, 156);
		GameApp.largeFont.drawAligned(sheet, 120, 156, items[selected], (byte) 1);
		if (selected != 0)
			sheet.drawImage(18, (240 - SpriteTable.imageWidth[18]) / 2, 156 - SpriteTable.imageHeight[18] - 1);
		if (selected != items.length - 1)
			sheet.drawImage(19, (240 - SpriteTable.imageWidth[19]) / 2, 178);
		paintSoftKeys(sheet, "SELECT", "EXIT");
	}

	/**
	 * Both settings labels are drawn in the main font, then the selected one is drawn again in the
	 * large font; menuY 115 picks item 1 and anything else item 0.
	 */
	private void paintSettings(SpriteSheet sheet)
	{
		sheet.setColor(0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0x5DBAEB);
		sheet.fillRect(15, 8, 210, 38);
		sheet.setColor(0xE8FEFF);
		sheet.fillRect(15, 54, 210, 178);
		sheet.drawAt(3, 15, 240 - SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3], -(SpriteTable.imageWidth[3] - 210), 0);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15, 240 - SpriteTable.imageHeight[3] - 8, 210 - SpriteTable.imageWidth[3], SpriteTable.imageHeight[4], -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), 0);
		sheet.resetClip();
		sheet.setColor(0);
		sheet.fillRect(0, 176, 240, 8);
		sheet.resetClip();
		paintBackdrop(sheet);
		SpriteTable.drawParts(sheet, 23, (240 - SpriteTable.groupWidth[23]) / 2, 14);
		for (int i1 = 0; i1 < 2; i1++)
			GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth(items[i1].toUpperCase())) / 2, 70 + i1 * 30, items[i1].toUpperCase());
		SpriteTable.drawFrame(sheet, 16, 120, menuY, 0, 0);
		int i1 = 0;
		if (menuY == 115)
			i1 = 1;
		GameApp.largeFont.drawString(sheet, (240 - GameApp.largeFont.stringWidth(items[i1].toUpperCase())) / 2, 57 + i1 * 30, items[i1].toUpperCase());
		paintSoftKeys(sheet, "SELECT", "CONFIRM");
	}

	/**
	 * menuY 82, 103 and 124 match items 0, 1 and 2. The selected label is drawn in the large font
	 * 30 pixels above the cursor, and item 2's small copy is skipped while it is selected.
	 */
	private void paintPause(SpriteSheet sheet)
	{
		sheet.setColor(0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0xFF9F30);
		sheet.fillRect(15, 8, 210, 38);
		sheet.setColor(0xE8FEFF);
		sheet.fillRect(15, 54, 210, 178);
		sheet.drawAt(3, 15, 240 - SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3], -(SpriteTable.imageWidth[3] - 210), 0);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15, 240 - SpriteTable.imageHeight[3] - 8, 210 - SpriteTable.imageWidth[3], SpriteTable.imageHeight[4], -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), 0);
		sheet.resetClip();
		sheet.setColor(0);
		sheet.fillRect(0, 176, 240, 8);
		sheet.resetClip();
		paintBackdrop(sheet);
		SpriteTable.drawParts(sheet, 20, (240 - SpriteTable.groupWidth[20]) / 2, 15);
		GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth(items[0].toUpperCase())) / 2, 59, items[0]);
		GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth(items[1].toUpperCase())) / 2, 81, items[1]);
		if (menuY != 124)
			GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth(items[2].toUpperCase())) / 2, 101, items[2]);
		String string = items[0];
		if (menuY == 103)
			string = items[1];
		else if (menuY == 124)
			string = items[2];
		SpriteTable.drawFrame(sheet, 16, 120, menuY, 0, 0);
		GameApp.largeFont.drawString(sheet, (240 - GameApp.largeFont.stringWidth(string.toUpperCase())) / 2, menuY - 30, string);
		paintSoftKeys(sheet, "SELECT", "BACK");
	}

	/**
	 * Shows five names and scores on rows 21 pixels apart, shifted down by scoreY, so items and
	 * game.scores need at least five entries each. The backdrop bars here use offsets -14 and +4
	 * instead of those in paintBackdrop().
	 */
	private void paintHighScores(SpriteSheet sheet)
	{
		sheet.setColor(0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0xFCFA43);
		sheet.fillRect(15, 8, 210, 38);
		sheet.setColor(0xE8FEFF);
		sheet.fillRect(15, 54, 210, 178);
		sheet.drawAt(3, 15, 240 - SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3], -(SpriteTable.imageWidth[3] - 210), 0);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15, 240 - SpriteTable.imageHeight[3] - 8, 210 - SpriteTable.imageWidth[3], SpriteTable.imageHeight[4], -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), 0);
		sheet.resetClip();
		sheet.setColor(0);
		sheet.fillRect(0, hillTops[0] + 4, 240, cloudSize[0]);
		for (int i5 = 1; i5 < hillTops.length-1; i5++)
		{
			sheet.fillRect(cloudX[i5]-14, hillTops[i5] + 8, 240, cloudSize[i5]);
		}
		sheet.fillRect(0, hillTops[cloudSize.length-1] + 4, 240, cloudSize[cloudSize.length-1]);
		// Clamps the overshoot from the speed-up in update() so the rows stop exactly at their
		// final places.
		if (scoreY < 0)
			scoreY = 0;
		GameApp.mainFont.drawString(sheet, 17, 56 + scoreY, items[0]);
		GameApp.mainFont.drawString(sheet, 17, 77 + scoreY, items[1]);
		GameApp.mainFont.drawString(sheet, 17, 98 + scoreY, items[2]);
		GameApp.mainFont.drawString(sheet, 17, 119 + scoreY, items[3]);
		GameApp.mainFont.drawString(sheet, 17, 140 + scoreY, items[4]);
		short[] scores = game.scores;
		// Each score is right-aligned so that it ends at x 219.
		GameApp.mainFont.drawString(sheet, 221 - GameApp.mainFont.stringWidth(new StringBuffer().append(scores[0]).append("").toString()) - 2, 56 + scoreY, new StringBuffer().append(scores[0]).append("").toString());
		GameApp.mainFont.drawString(sheet, 221 - GameApp.mainFont.stringWidth(new StringBuffer().append(scores[1]).append("").toString()) - 2, 77 + scoreY, new StringBuffer().append(scores[1]).append("").toString());
		GameApp.mainFont.drawString(sheet, 221 - GameApp.mainFont.stringWidth(new StringBuffer().append(scores[2]).append("").toString()) - 2, 98 + scoreY, new StringBuffer().append(scores[2]).append("").toString());
		GameApp.mainFont.drawString(sheet, 221 - GameApp.mainFont.stringWidth(new StringBuffer().append(scores[3]).append("").toString()) - 2, 119 + scoreY, new StringBuffer().append(scores[3]).append("").toString());
		GameApp.mainFont.drawString(sheet, 221 - GameApp.mainFont.stringWidth(new StringBuffer().append(scores[4]).append("").toString()) - 2, 140 + scoreY, new StringBuffer().append(scores[4]).append("").toString());
		sheet.setColor(0);
		sheet.fillRect(0, 69, 240, 4);
		sheet.fillRect(0, 90, 240, 4);
		sheet.fillRect(0, 111, 240, 4);
		sheet.fillRect(0, 132, 240, 4);
		sheet.fillRect(0, 153, 240, 4);
		SpriteTable.drawParts(sheet, 21, (240 - SpriteTable.groupWidth[21]) / 2, 10);
		paintSoftKeys(sheet, null, "BACK");
	}

	private void paintInstructions(SpriteSheet sheet)
	{
		sheet.setRgb(0, 0, 0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0x75C250);
		sheet.fillRect(15, 8, 210, 38);
		sheet.setColor(0xE8FEFF);
		sheet.fillRect(15, 54, 210, 178);
		sheet.drawAt(3, 15, 240 - SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3], -(SpriteTable.imageWidth[3] - 210), 0);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15, 240 - SpriteTable.imageHeight[3] - 8, 210 - SpriteTable.imageWidth[3], SpriteTable.imageHeight[4], -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), 0);
		sheet.resetClip();
		paintBackdrop(sheet);
		SpriteTable.drawParts(sheet, 22, (240 - SpriteTable.groupWidth[22]) / 2, 14);
		sheet.resetClip();
		linesPerPage = 12;
		paintText(sheet, 15, 58, 210, 100, "Your goal is to get to work on time. Run as fast as you can and jump over any hurdles. \n\nYou need to compete against a sleepless stranger. \n\nGet tricks from the Question Mark(?) and apply it on the opponent to get an upper hand. \n\n\n2/ Up: Jump\n4/ Left: Stop\n8/ Down: Slide \n5/ Fire: Apply Tricks\nLeft Soft Key: Main Menu\nRight Soft Key: Pause");
		paintSoftKeys(sheet, null, "BACK");
	}

	private void paintAbout(SpriteSheet sheet)
	{
		sheet.setRgb(0, 0, 0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0x75C250);
		sheet.fillRect(15, 8, 210, 38);
		sheet.setColor(0xE8FEFF);
		sheet.fillRect(15, 54, 210, 178);
		sheet.drawAt(3, 15, 240 - SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3], -(SpriteTable.imageWidth[3] - 210), 0);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15, 240 - SpriteTable.imageHeight[3] - 8, 210 - SpriteTable.imageWidth[3], SpriteTable.imageHeight[4], -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), 0);
		sheet.resetClip();
		paintBackdrop(sheet);
		SpriteTable.drawParts(sheet, 19, (240 - SpriteTable.groupWidth[19]) / 2, 14);
		// Ten lines per page here, against twelve on the instructions screen; handleScrollKey()
		// uses the value from the last paint.
		linesPerPage = 10;
		StringBuffer stringBuffer;
		(stringBuffer = new StringBuffer()).append("Pocketworks\nMr. Last Minute");
		stringBuffer.append("\nV.1.0.0\n");
		stringBuffer.append("\nProgram by Pocketworks.\n");
		stringBuffer.append("(c) Pocketworks 2006. \nAll Rights Reserved.\n");
		stringBuffer.append("http://corp.pocketworks.example\n");
		paintText(sheet, 15, 58, 210, 100, stringBuffer.toString());
		paintSoftKeys(sheet, null, "BACK");
	}

	/**
	 * Five letter slots 15 pixels apart, with arrows (images 18 and 19) above and below the slot
	 * in selected.
	 */
	private void paintNameInput(SpriteSheet sheet)
	{
		panelY = 105;
		sheet.setColor(0);
		sheet.fillRect(0, 0, 240, 240);
		sheet.setColor(0x5DBAEB);
		sheet.fillRect(15, 8, 210, 38);
		sheet.setColor(0xE8FEFF);
		sheet.fillRect(15, 54, 210, 178);
		sheet.drawAt(3, 15, 240 - SpriteTable.imageHeight[3] - 8, 210, SpriteTable.imageHeight[3], -(SpriteTable.imageWidth[3] - 210), 0);
		if (SpriteTable.imageWidth[3] - 210 < 0)
			sheet.drawAt(4, 15, 240 - SpriteTable.imageHeight[3] - 8, 210 - SpriteTable.imageWidth[3], SpriteTable.imageHeight[4], -(SpriteTable.imageWidth[4] - (210 - SpriteTable.imageWidth[3])), 0);
		sheet.resetClip();
		sheet.setColor(0);
		sheet.fillRect(0, 176, 240, 8);
		sheet.resetClip();
		paintBackdrop(sheet);
		SpriteTable.drawParts(sheet, 21, (240 - SpriteTable.groupWidth[21]) / 2, 15);
		sheet.resetClip();
		GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth("SCORE")) / 2, 60, "SCORE");
		GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth(new StringBuffer().append(GameApp.score).append("").toString())) / 2, 80, new StringBuffer().append(GameApp.score).append("").toString());
		GameApp.mainFont.drawString(sheet, (240 - GameApp.mainFont.stringWidth(items[0].toUpperCase())) / 2, 100, items[0].toUpperCase());
		// With panelTop 0 and panelHeight 240 from start(), nameX is 90, so the slots are centred
		// at 90, 105, 120, 135 and 150.
		int nameX = panelTop + (panelHeight >> 1) - 30;
		sheet.drawImage(18, nameX + selected * 15 - 10, panelY + 2 + 1 * (GameApp.mainFont.getHeight() + 1) + 2);
		for (int letter = 0; letter < 5; letter++)
			GameApp.mainFont.drawAligned(sheet, nameX + letter * 15, panelY + 4 + 2 * (GameApp.mainFont.getHeight() + 1), new StringBuffer().append("").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[letter])).toString(), (byte) 1);
		sheet.drawImage(19, nameX + selected * 15 - 10, panelY + 4 + 3 * (GameApp.mainFont.getHeight() + 1));
		paintSoftKeys(sheet, "CONFIRM", null);
		GameApp.mainFont.drawString(sheet, 2, 2, title);
	}

	/**
	 * Wraps the text to the width on every paint and stores the lines in items. It then draws
	 * linesPerPage lines from index selected, 2 pixels of spacing apart. Arrows appear only when
	 * the text is longer than one page.
	 */
	private void paintText(SpriteSheet sheet, int x, int y, int width, int height, String string)
	{
		items = GameApp.mainFont.wrap(string.toCharArray(), width);
		for (int line = selected; line < selected + linesPerPage && line < items.length; line++)
			GameApp.mainFont.drawString(sheet, x + 4, y + 4 + (line - selected) * (GameApp.mainFont.getHeight() + 2), items[line]);
		if (items.length > linesPerPage)
		{
			if (selected != 0)
				sheet.drawImage(18, (240 - SpriteTable.imageWidth[18]) / 2, y - 6);
			// The down arrow hides once selected reaches items.length - linesPerPage, the same
			// limit handleScrollKey() enforces.
			if (selected != items.length - linesPerPage)
				sheet.drawImage(19, (240 - SpriteTable.imageWidth[19]) / 2, y + (GameApp.mainFont.getHeight() + 2) * linesPerPage + 4);
		}
	}

	/**
	 * A null label skips that key. The right key uses the wider part 13 at x 160 only for
	 * "CONFIRM"; other labels use part 14 at x 177, centred in 58 pixels.
	 */
	private void paintSoftKeys(SpriteSheet sheet, final String softKeyLeft, final String softKeyRight)
	{
		int offset;
		if (softKeyLeft != null)
		{
			SpriteTable.drawParts(sheet, 12, 5, 204);
			offset = (75 - GameApp.mainFont.stringWidth(softKeyLeft)) / 2;
			GameApp.mainFont.drawString(sheet, 5 + offset, 211, softKeyLeft);
		}
		if (softKeyRight != null)
		{
			if (!softKeyRight.equals("CONFIRM"))
			{
				SpriteTable.drawParts(sheet, 14, 177, 204);
				offset = (58 - GameApp.mainFont.stringWidth(softKeyRight)) / 2;
				GameApp.mainFont.drawString(sheet, 177 + offset, 211, softKeyRight);
			}
			else
			{
				SpriteTable.drawParts(sheet, 13, 160, 204);
				offset = (75 - GameApp.mainFont.stringWidth(softKeyRight)) / 2;
				GameApp.mainFont.drawString(sheet, 160 + offset, 211, softKeyRight);
			}
		}
	}

	/**
	 * Marks the key as released, which stops auto-repeat in update().
	 */
	public final void keyReleased(int n)
	{
		pendingKey = -9999;
	}

	/**
	 * Stores the key and restarts the repeat delay, then dispatches by state. States 3, 4/5, 7/8/9
	 * and 12 ignore keys while a fade-out is running.
	 */
	public final void keyPressed(int pendingKey)
	{
		this.pendingKey = pendingKey;
		keyRepeatTimer = 5;
		switch (game.getState())
		{
		case 0:
			handleSystemKey(pendingKey);
			return;
		case 1:
			return;
		case 2:
			game.setScreen((byte) 3);
			return;
		case 3:
			if (!closing)
			handleMenuKey(pendingKey);
			break;
		case 4:
		case 5:
			if (!closing)
			handleSettingsKey(pendingKey);
			break;
		case 6:
			handlePauseKey(pendingKey);
			return;
		case 7:
		case 8:
		case 9:
			if (!closing)
			handleScrollKey(pendingKey);
			break;
		case 10:
			handleNameKey(pendingKey);
			break;
		case 12:
			if (!closing)
			handleSplashKey(pendingKey);
			break;
		default:
			break;
		}
	}

	/**
	 * On the sound prompt, -6 enables music and -7 disables it, and both continue to screen 1. Key
	 * 49 prints the image list.
	 */
	private void handleSystemKey(int n)
	{
		switch (n)
		{
		case -6:
			SoundManager.setMusicEnabled(true);
			game.setScreen((byte) 1);
			return;
		case -7:
			SoundManager.setMusicEnabled(false);
			game.setScreen((byte) 1);
			return;
		case 49:
			dumpImages();
			break;
		default:
			break;
		}
	}

	/**
	 * Prints each entry of the sheet's images array to standard output.
	 */
	private void dumpImages()
	{
		for (int i1 = 0; i1 < game.getSheet().images.length; i1++)
			System.out.println(new StringBuffer().append("imageList[").append(i1).append("]: ").append(game.getSheet().images[i1]).toString());
	}

	/**
	 * Handles the title menu. Select starts screen 11 in single or VS mode according to cursorY,
	 * 50/-1 and 56/-2 move the cursor, and -7 fades out. lastKey is updated after every key.
	 */
	private void handleSplashKey(int n)
	{
		switch (n)
		{
		case -6:
		case -5:
         case 53:
        	 // Selecting VS mode also sets GameScreen2.state to 4 before switching; sound is
        	 // stopped for either choice.
        	 if (cursorY == 170)
        	 {
        		 GameScreen2.multiplayer = true;
        		 GameScreen2.state = 4;
        		 game.setPendingScreen((byte) 0);
        		 game.setScreen((byte) 11);
        	 }
        	 else if (cursorY == 100)
        	 {
        		 GameScreen2.multiplayer = false;
        		 game.setPendingScreen((byte) 0);
        		 game.setScreen((byte) 11);
        	 }
        	 SoundManager.stopAll();
        	 break;
         case 50:
         case -1:
        	 if (cursorY == 170 && !closing)
        	 {
        		 cursorX = 160;
                 cursorY = 100;
        	 }
             break;
         case 52:
        	 // key 4 right after '*'
        	 if (lastKey == 42)
        	 {
        		 // Saves a nine-entry stage array: 0 followed by eight 1s here, and all zeros for
        		 // '*' then 6.
        		 byte[] newStages = {0, 1, 1, 1, 1, 1, 1, 1, 1};
        		 GameApp.saveStages(newStages);
        	 }
        	 break;
         case 54:
        	 // key 6 right after '*'
        	 if (lastKey == 42)
        	 {
        		 byte[] newStages = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        		 GameApp.saveStages(newStages);
        	 }
             break;
         case -2:
         case 56:
        	 if (cursorY == 100 && !closing)
        	 {
        		 cursorX = 60;
                 cursorY = 170;
        	 }
        	 break;
         case -7:
        	 closing = true;
             break;
		default:
			break;
		
		}
		lastKey = n;
	}

	/**
	 * Select only sets closing; the chosen item runs later in activateItem() once the fade passes
	 * 60. Up and down stop at the ends of items.
	 */
	private void handleMenuKey(int n)
	{
		switch (n)
		{
		case -6:
		case -5:
         case 53:
			closing = true;
			break;
		case 50:
		case -1:
			if (selected > 0)
				selected--;
			break;
		case 56:
		case -2:
			if (selected < items.length - 1)
				selected++;
			break;
		case 49:
			dumpImages();
			break;
		// Sends the side flag when a game or multiplayer session is active, then calls
		// game.stop().
		case -7:
			if (game.getPendingScreen() == 1 || GameScreen2.multiplayer)
				GameScreen2.sendFlag(GameScreen2.side);
			game.stop();
			break;
		default:
			break;
		}
	}

	/**
	 * Sound changes take effect as soon as it is toggled. Vibration only changes its label and
	 * vibrates once when turned on. Both SoundManager flags are synced with the labels on -7.
	 */
	private void handleSettingsKey(int n)
	{
		switch (n)
		{
		case -6:
		case -5:
         case 53:
             if (this.selected == 0)
             {
            	 if (items[0].endsWith(" Off"))
            	 {
            		 items[0] = "Sound On";
                     SoundManager.setMusicEnabled(true);
                     SoundManager.play((byte) 0, false);
                 }
            	 else
            	 {
            		 items[0] = "Sound Off";
                     SoundManager.setMusicEnabled(false);
                     SoundManager.stopAll();
                 }
             }
             else if (this.selected == 1)
             {
				if (items[1].endsWith(" Off"))
            	{
					items[1] = "Vibration On";
					SoundManager.vibrate();
            	}
				else
				{
            		items[1] = "Vibration Off";
            	}
             }
			break;
		case 50:
		case -1:
			if (selected > 0)
			{
				menuY = 85;
				selected--;
			}
			break;
		case 56:
		case -2:
			if (selected < items.length - 1)
			{
				menuY = 115;
				selected++;
			}
			break;
		case -7:
			boolean on;
	    	  // Makes SoundManager match the label text before leaving; if they already match,
	    	  // nothing changes.
	    	  if (!(on = SoundManager.isMusicEnabled()) && items[0].endsWith(" On"))
	    		  SoundManager.setMusicEnabled(true);
	    	  else if (on && items[0].endsWith(" Off"))
	    		  SoundManager.setMusicEnabled(false);
	    	  boolean on2;
		    	  if (!(on2 = SoundManager.isEffectsEnabled()) && items[1].endsWith(" On"))
		    		  SoundManager.setEffectsEnabled(true);
		    	  else if (on2 && items[1].endsWith(" Off"))
		    		  SoundManager.setEffectsEnabled(false);
			// With a game pending, 61 makes activateItem() run on the next update instead of after
			// a fade.
			if (game.getPendingScreen() == 1)
				transition = 61;
			closing = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Acts on the key at once, without a fade. Each step moves menuY by 21 pixels to stay aligned
	 * with the three rows paintPause() draws.
	 */
	private void handlePauseKey(int n)
	{
		switch (n)
		{
		// -7 resumes the game directly, the same as choosing RESUME GAME.
		case -7:
			game.setPendingScreen((byte) 2);
			game.setScreen((byte) 11);
			break;
		case -6:
		case -5:
         case 53:
			String item;
			if ((item = items[selected]).equals("RESUME GAME"))
	     	  {
	     		  game.setPendingScreen((byte) 2);
	     		  game.setScreen((byte) 11);
	     	  }
	     	  else if (item.equals("SETTINGS"))
	     	  {
	     		  game.setScreen((byte) 5);
	     		System.out.println("setting pause");
	     	  }
	     	  else if (item.equals("BACK TO TITLE"))
	     	  {
	     		  // Pending screen 1 makes start() build the title menu with a RESUME GAME entry.
	     		  game.setPendingScreen((byte) 1);
	     		  game.setScreen((byte) 3);
	     	  }
			break;
		case 50:
		case -1:
			if (selected > 0)
			{
				menuY -= 21;
				selected--;
			}
			break;
		case 56:
		case -2:
			if (selected < items.length - 1)
			{
				menuY += 21;
				selected++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scrolls the first visible line between 0 and items.length - linesPerPage; on instructions
	 * and about, items holds the lines wrapped by paintText().
	 */
	private void handleScrollKey(int n)
	{
		switch (n)
		{
		case -7:
			closing = true;
			break;
		case -2:
		case 56:
			if (selected < items.length - linesPerPage)
				selected++;
			break;
		case -1:
		case 50:
			if (selected > 0)
				selected--;
			break;
		default:
			break;
		}
	}

	/**
	 * Select joins the five letters into a name, stores it with game.addHighScore and shows screen
	 * 7. Left and right move between slots, and up and down cycle the current letter.
	 */
	private void handleNameKey(int n)
	{
		switch (n)
		{
		case -6:
		case -5:
         case 53:
        	 String name = "";
        	 // Each slot adds one character, so the name is always five characters, with trailing
        	 // spaces where a slot is blank.
        	 for (int i1 = 0; i1 < 5; i1++)
        		 name = name + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i1]);
        	 game.addHighScore(name);
        	 SoundManager.play(musicTrack, false);
        	 game.setScreen((byte) 7);
			break;
		case 54:
		case -4:
			if (selected < nameLetters.length - 1)
				selected++;
			break;
		case 52:
		case -3:
			if (selected > 0)
				selected--;
			break;
		case 56:
		case -2:
			// Wraps forward: index 26 (the space) plus 1 gives 0, which is 'A'.
			nameLetters[selected] = (nameLetters[selected] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
			break;
		case 50:
		case -1:
			// Adding length - 1 before the modulo keeps the result positive: 0 becomes (0+26)%27 =
			// 26.
			nameLetters[selected] = (nameLetters[selected] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the sine of a whole-degree angle scaled by 1024, mirroring the 0..90 table into the
	 * other quadrants. For example, sine(200) is -SINE_TABLE[20] = -350, and sine(-90) becomes
	 * 270, giving -1024.
	 */
	public final int sine(int i) {
		// Moves the angle into 0..360; 360 itself is kept and gives -SINE_TABLE[0], which is 0.
		while (i < 0)
		{
			i += 360;
		}
		while (i > 360)
		{
			i -= 360;
		}
		if (i >= 0 && i < 90)
			return SINE_TABLE[i];
		else if (i >= 90 && i < 180)
			return SINE_TABLE[180 - i];
		else if (i >= 180 && i < 270)
			return -SINE_TABLE[i-180];
		else
			return -SINE_TABLE[360-i];
	}
}
