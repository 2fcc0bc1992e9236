/**
 * Models one runner: it holds the animation ids of its character, state flags that setState
 * switches, speed and position, and up to three thrown items. update runs once per tick,
 * accelerating while in a plain state, moving x by an amount chosen per state only when mode is 0
 * and advancing is true, stepping animations through SpriteTable and, when an animation reaches
 * its last frame, chaining to the next state through setState. render, renderShadow and
 * renderItems draw it shifted left by scrollX. The player argument picks which per-player frame
 * counters in SpriteTable and GameScreen2.frameOffsets are used, and items use counter slot + 2 +
 * 3 * player.
 */
public final class Sprite
{
	// Animation ids
	public int current = 30;
	public byte runAnim;
	public byte jumpAnim;
	public byte pushForwardAnim;
	public byte pushBackAnim;
	public byte boostAnim;
	public byte rocketAnim;
	public byte dashAnim;
	public byte brakeAnim;
	public byte crashAnim;
	public byte landAnim;
	public byte trickAnim;
	public byte throwAnim;
	public byte winAnim;
	public byte loseAnim;
	public byte idleAnim;
	public byte trickForwardAnim;
	public byte trickBackAnim;

	// State flags
	public boolean running = true;
	public boolean dashing = false;
	public boolean jumping = false;
	public boolean braking = false;
	public boolean crashing = false;
	public boolean landing = false;
	public boolean pushedBack = false;
	public boolean pushedForward = false;
	public boolean tricking = false;
	public boolean throwing = false;
	public boolean boosting = false;
	public boolean rocketing = false;
	public boolean finished = false;
	public boolean trickingBack = false;
	public boolean trickingForward = false;

	// Transient timers / counters
	public byte boostCount = 0;
	/**
	 * Ticks spent held at frame offset 7 of the rocket animation.
	 */
	public byte rocketHoldTimer = 0;
	/**
	 * Raises the shadow above the ground; forced to 0 while blinking.
	 */
	public int shadowLift = 0;
	/**
	 * 0 draws the whole shadow, n > 0 only its left n pixels, and -n all but its left n pixels.
	 */
	public int shadowClip = 0;

	// Up to 3 thrown items and their positions
	public int[] itemX = {
			0, 0, 0
	};
	public int[] itemY = {
			0, 0, 0
	};
	/**
	 * Item picked up and waiting to be thrown, 0 for none; a throw moves it into items.
	 */
	public int heldItem = 26;
	/**
	 * Thrown item per slot, 0 for empty; throws fill the lowest empty slot and shiftItems moves
	 * entries down, which keeps them packed from slot 0.
	 */
	public int[] items = {
			0, 0, 0
	};

	public boolean reserved = false;
	public int size = 21;

	// Movement parameters
	public int trickSpeed = 25;
	public int pushSpeed = 15;
	public int jumpStartX = 0;
	public int x = 0;
	public int y = 0;
	public int height = 0;
	public int speed = 1;
	public int jumpSpeed = 7;
	public int dashSpeed = 15;
	/**
	 * Speed rises by one every accelDelay + 1 ticks, up to maxSpeed.
	 */
	public int accelDelay = 3;
	public int accelTimer = 0;
	public int maxSpeed = 12;
	/**
	 * The looping part of a jump lasts until x is more than half of this past jumpStartX, 60 by
	 * default.
	 */
	public int jumpLength = 120;
	public int jumpPhase = 0;
	public int blinkTimer = 0;
	public byte groundOffset = 0;
	public boolean won = true;
	public boolean blinking = false;

	// Dust effect shown when leaving a push or trick
	public int dustX;
	public int dustY;
	/**
	 * 10 means no dust; setting it to 0 starts a 10-tick puff.
	 */
	public int dustTimer = 10;
	public int dustAnim = 0;

	public Sprite(byte character, int x, int y)
	{
		this.x = x;
		this.y = y;
		loadAnimations(character);
	}

	public final void loadAnimations(int character)
	{
		// Characters 0 and 1 fill every id; any other leaves them all 0 with current at 30.
		switch (character)
		{
			case 0:
				runAnim = 30;
				jumpAnim = 28;
				pushForwardAnim = 35;
				pushBackAnim = 36;
				boostAnim = 26;
				rocketAnim = 40;
				dashAnim = 31;
				brakeAnim = 32;
				crashAnim = 27;
				landAnim = 24;
				trickAnim = 37;
				throwAnim = 33;
				winAnim = 34;
				loseAnim = 29;
				idleAnim = 25;
				trickForwardAnim = 38;
				trickBackAnim = 39;
				current = idleAnim;
				return;
			case 1:
				runAnim = 46;
				jumpAnim = 47;
				pushForwardAnim = 52;
				pushBackAnim = 53;
				boostAnim = 43;
				rocketAnim = 57;
				dashAnim = 48;
				brakeAnim = 49;
				crashAnim = 44;
				landAnim = 41;
				trickAnim = 54;
				throwAnim = 50;
				winAnim = 51;
				loseAnim = 45;
				idleAnim = 42;
				trickForwardAnim = 55;
				trickBackAnim = 56;
				current = idleAnim;
				break;
			default:
				break;
		}
	}

	public final boolean hasItems()
	{
		// Only slot 0 is checked, relying on items being packed from slot 0.
		if (items[0] != 0)
		{
			return true;
		}
		return false;
	}

	public final void update(int mode, int player, boolean advancing)
	{
		if (blinking)
		{
			blinkTimer++;
			// Blinking ends once the timer passes 20, 21 ticks after it is reset.
			if (blinkTimer > 20)
			{
				blinking = false;
			}
		}
		if (dustTimer < 10)
		{
			// The puff drifts back 15 per tick and sinks 15 per tick while above ground, e.g. from
			// 20 to 5 to -10.
			dustTimer++;
			dustX -= 15;
			if (dustY > 0)
			{
				dustY -= 15;
			}
		}
		// Acceleration and plain movement skip only the listed states and the win and lose
		// animations, so the others, such as boosting and rocketing, still accelerate and move
		// here.
		if (!braking && !crashing && !dashing && !jumping && !pushedBack && !pushedForward && !tricking
				&& current != winAnim && current != loseAnim)
		{
			// Accelerate by one step every few ticks up to the top speed
			accelTimer++;
			// With accelDelay 3, speed goes up every fourth tick, so rising from 1 to 12 takes 44
			// ticks.
			if (accelTimer > accelDelay)
			{
				accelTimer = 0;
				if (speed < maxSpeed)
				{
					speed++;
					SpriteTable.setDuration(runAnim, 2);
					// Frames speed up once speed is within 5 of the top: with maxSpeed 12 that is
					// from 7 on.
					if (maxSpeed - speed < 6)
					{
						SpriteTable.setDuration(runAnim, 1);
					}
				}
			}
			if (mode == 0 && advancing)
			{
				if (boosting)
				{
					x += 20;
				}
				else if (rocketing)
				{
					x += 25;
				}
				else
				{
					x += speed;
				}
			}
		}
		if (hasItems())
		{
			for (byte slot = 0; slot < items.length; slot++)
			{
				// Each item plays its animation once and stops on its last frame.
				if (!SpriteTable.isLastFrame(items[slot], slot + 2 + 3 * player) && items[slot] != 0)
				{
					SpriteTable.advance(items[slot], false, slot + 2 + 3 * player);
				}
			}
		}
		if (dashing)
		{
			// The dash moves at dashSpeed or the runner's own speed, whichever is higher, and
			// returns to running when its animation ends.
			if (speed < dashSpeed)
			{
				if (mode == 0 && advancing)
				{
					x += dashSpeed;
				}
			}
			else if (mode == 0 && advancing)
			{
				x += speed;
			}
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				setState(0, 0, player);
			}
		}
		else if (jumping)
		{
			if (speed < jumpSpeed)
			{
				if (mode == 0 && advancing)
				{
					x += jumpSpeed;
				}
			}
			else if (mode == 0 && advancing)
			{
				x += speed;
			}
			// Phase 0 plays the takeoff, phase 1 repeats the air frames, phase 2 descends before
			// the last frames play.
			if (jumpPhase == 0)
			{
				SpriteTable.advance(current, false, player);
			}
			else if (jumpPhase == 1)
			{
				SpriteTable.advance(current, false, player);
				// Offset 7 is turned back into 4, so the air frames repeat until half of
				// jumpLength is covered.
				if (GameScreen2.frameOffsets[current][player] == 7)
				{
					GameScreen2.frameOffsets[current][player] = 4;
				}
				if (x - jumpStartX > jumpLength / 2)
				{
					jumpPhase = 0;
				}
			}
			else if (jumpPhase == 2)
			{
				if (height == 0)
				{
					SpriteTable.advance(current, false, player);
				}
				else
				{
					height -= 40;
				}
				if (height < 0)
				{
					height = 0;
				}
			}
			// Checked after the phase step, so reaching offset 1 takes effect on the next tick.
			if (GameScreen2.frameOffsets[current][player] == 1)
			{
				jumpPhase = 1;
			}
			if (SpriteTable.isLastFrame(current, player))
			{
				// Ending while still raised holds frame 8 and drops 40 per tick without advancing
				// until height reaches 0, e.g. 90, 50, 10, then 0.
				if (height != 0)
				{
					GameScreen2.frameOffsets[current][player] = 8;
					jumpPhase = 2;
				}
				else
				{
					setState(5, 0, player);
				}
			}
		}
		else if (braking)
		{
			SpriteTable.advance(current, false, player);
			// Speed falls 4 per tick and stops at 0: 12, 8, 4, 0.
			if (speed > 0)
			{
				speed -= 4;
			}
			if (speed < 0)
			{
				speed = 0;
			}
			if (mode == 0 && advancing)
			{
				x += speed;
			}
			if (SpriteTable.isLastFrame(current, player))
			{
				setState(0, 0, player);
			}
		}
		else if (crashing)
		{
			if (height > 0)
			{
				height -= 10;
			}
			SpriteTable.advance(current, false, player);
			// A crash resets speed, so acceleration starts again from 1 afterwards.
			speed = 1;
			if (current != crashAnim && mode == 0 && advancing)
			{
				x += 3;
			}
			if (SpriteTable.isLastFrame(current, player) && current == crashAnim)
			{
				// While still above ground the crash replays from frame 2 and drops 20 more each
				// time; at ground level it ends with a blink and a return to running.
				if (height > 0)
				{
					GameScreen2.frameOffsets[current][player] = 2;
					height -= 20;
				}
				else
				{
					blinking = true;
					blinkTimer = 0;
					setState(0, 0, player);
				}
			}
		}
		else if (landing)
		{
			// Height alternates between 0 and 1 each tick, and animation 13 advances with the
			// landing so render can draw it on top.
			if (height == 0)
			{
				height = 1;
			}
			else
			{
				height = 0;
			}
			SpriteTable.advance(13, false, player);
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				setState(0, 0, player);
			}
		}
		else if (tricking)
		{
			if (mode == 0 && advancing)
			{
				x += trickSpeed;
			}
			// The trick slows by 5 per tick once past offset 4: from 20 it goes 15, 10, 5, 0.
			if (GameScreen2.frameOffsets[current][player] > 4 && trickSpeed > 0)
			{
				trickSpeed -= 5;
			}
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				// A trick always ends in the landing state.
				setState(5, 0, player);
			}
		}
		else if (pushedForward)
		{
			if (mode == 0 && advancing)
			{
				x += pushSpeed;
			}
			// Pushes have no exit here; they last until setState is called from outside.
			SpriteTable.advance(current, false, player);
		}
		else if (pushedBack)
		{
			if (mode == 0 && advancing)
			{
				x -= pushSpeed;
			}
			SpriteTable.advance(current, false, player);
		}
		else if (running)
		{
			SpriteTable.advance(current, false, player);
		}
		else if (throwing)
		{
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				setState(0, 0, player);
			}
		}
		else if (boosting)
		{
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				// The boost ends the fifth time its last frame is reached, boostCount counting 0
				// to 4, and uses up the held item.
				if (boostCount == 4)
				{
					setState(0, 0, player);
					heldItem = 0;
				}
				else
				{
					boostCount++;
				}
			}
		}
		else if (rocketing)
		{
			// The rocket animation holds at offset 7 for 21 ticks before playing out and using up
			// the held item.
			if (GameScreen2.frameOffsets[current][player] < 7)
			{
				SpriteTable.advance(current, false, player);
			}
			else
			{
				rocketHoldTimer++;
			}
			if (rocketHoldTimer > 20)
			{
				SpriteTable.advance(current, false, player);
				if (SpriteTable.isLastFrame(current, player))
				{
					setState(0, 0, player);
					heldItem = 0;
				}
			}
		}
		else if (finished)
		{
			// A finished runner stops on its final frame.
			if (!SpriteTable.isLastFrame(current, player))
			{
				SpriteTable.advance(current, false, player);
			}
		}
		else if (trickingForward)
		{
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				// A forward trick leads into a forward push, a backward trick into a backward
				// push.
				setState(6, 0, player);
			}
			if (mode == 0 && advancing)
			{
				x += trickSpeed;
			}
		}
		else if (trickingBack)
		{
			SpriteTable.advance(current, false, player);
			if (SpriteTable.isLastFrame(current, player))
			{
				setState(7, 0, player);
			}
			if (mode == 0 && advancing)
			{
				// Moving back costs twice the speed plus trickSpeed, e.g. 24 + 10 = 34 for speed
				// 12 and trickSpeed 10.
				x -= speed * 2;
				x -= trickSpeed;
			}
		}
		// Applies a win or loss that setState 12 or 13 could not show yet, once the runner is in a
		// plain state and bannerTimer is above 1.
		if (finished && (SpriteTable.isUnset(current, player) || running || dashing) && current != winAnim
				&& current != loseAnim && GameScreen2.bannerTimer > 1)
		{
			if (won)
			{
				setState(12, 0, player);
				return;
			}
			setState(13, 0, player);
		}
	}

	public final void render(SpriteSheet g, short groundY, int player, int scrollX)
	{
		// While flashing, three copies drawn 1 to 3 pixels behind form a trail.
		if (GameScreen2.flashing)
		{
			SpriteTable.drawFrame(g, current, x - 1 - scrollX, groundY - groundOffset - height, 0, player);
			SpriteTable.drawFrame(g, current, x - 2 - scrollX, groundY - groundOffset - height, 0, player);
			SpriteTable.drawFrame(g, current, x - 3 - scrollX, groundY - groundOffset - height, 0, player);
		}
		// A blinking runner and its shadow are drawn only on even ticks.
		if (!blinking)
		{
			renderShadow(g, groundY, scrollX);
			SpriteTable.drawFrame(g, current, x - scrollX, groundY - groundOffset - height, 0, player);
		}
		else if (blinkTimer % 2 == 0)
		{
			renderShadow(g, groundY, scrollX);
			SpriteTable.drawFrame(g, current, x - scrollX, groundY - groundOffset - height, 0, player);
		}
		if (landing)
		{
			SpriteTable.drawFrame(g, 13, x - scrollX, groundY - groundOffset - height, 0, player);
		}
		// The dust shows on even ticks only and always uses player counter 0.
		if (dustTimer < 10 && dustTimer % 2 == 0)
		{
			SpriteTable.drawFrame(g, dustAnim, dustX - scrollX, groundY - dustY, 0, 0);
		}
	}

	public final void renderShadow(SpriteSheet g, short groundY, int scrollX)
	{
		g.resetClip();
		if (blinking)
		{
			shadowLift = 0;
		}
		if (shadowClip == 0)
		{
			// With no clip the shadow sits 18 left of x, lifted by groundOffset and shadowLift;
			// the clipped forms use neither.
			g.drawImage(66, x - 18 - scrollX, groundY - 1 - groundOffset - shadowLift);
			return;
		}
		// Keeps the left shadowClip pixels of image 66.
		if (shadowClip < SpriteTable.imageWidth[66] && shadowClip > 0)
		{
			g.drawRegion(66, x - 18 - scrollX, groundY - 1, shadowClip, SpriteTable.imageHeight[66], 0, 0, 0);
			return;
		}
		// Negative values drop that many pixels from the left and shift the rest right by the same
		// amount.
		shadowClip *= -1;
		if (shadowClip < SpriteTable.imageWidth[66])
		{
			g.drawRegion(66, x - 18 - scrollX + shadowClip, groundY - 1, SpriteTable.imageWidth[66] - shadowClip,
					SpriteTable.imageHeight[66], -shadowClip, 0, 0);
		}
	}

	public final void renderItems(SpriteSheet g, short groundY, int player, int scrollX)
	{
		for (byte slot = 0; slot < items.length; slot++)
		{
			if (items[slot] != 0)
			{
				// Item y is shifted by y - groundY + scrollY.
				SpriteTable.drawFrame(g, items[slot], itemX[slot] - scrollX,
						itemY[slot] + (y - groundY + GameScreen2.scrollY), 0, slot + 2 + 3 * player);
			}
		}
	}

	private byte freeItemSlot()
	{
		byte slot;
		// First empty slot; a throw needs one of the three to be free.
		for (slot = 0; items[slot] != 0; slot++)
		{
			;
		}
		return slot;
	}

	public final void shiftItems()
	{
		// Drops slot 0 and moves the rest down, e.g. {10, 11, 0} becomes {11, 0, 0}.
		for (byte slot = 0; slot < items.length - 1; slot++)
		{
			items[slot] = items[slot + 1];
			itemX[slot] = itemX[slot + 1];
			itemY[slot] = itemY[slot + 1];
		}
		items[items.length - 1] = 0;
		itemX[items.length - 1] = 0;
		itemY[items.length - 1] = 0;
	}

	public final void setState(int state, int extra, int player)
	{
		// Most codes clear all flags, set one with its animation and restart that animation; 3
		// adds braking on top of the current flags, and 15 shows the idle animation without
		// restarting it.
		switch (state)
		{
			case 0:
				clearStates();
				height = 0;
				running = true;
				current = runAnim;
				SpriteTable.clearState(current, player);
				return;
			case 1:
				// A dash also records jumpStartX.
				jumpStartX = x;
				clearStates();
				dashing = true;
				current = dashAnim;
				SpriteTable.clearState(current, player);
				return;
			case 2:
				// A jump from a push starts 18 high; from a forward or backward trick its height
				// follows the current frame, animHeight minus the second and fourth values of its
				// rectangle; otherwise height is unchanged.
				if (!pushedForward && !pushedBack)
				{
					if (trickingForward || trickingBack)
					{
						int[] bounds = SpriteTable.getRect(current, GameScreen2.frameOffsets[current][player]);
						height = SpriteTable.animHeight[current] - bounds[1] - bounds[3];
					}
				}
				else
				{
					height = 18;
				}
				// Leaving a push puts dust on the ground at x, and leaving a forward or backward
				// trick puts it at the runner's height; animation 5 is used for forward and 6 for
				// backward.
				if (current != pushForwardAnim && current != pushBackAnim)
				{
					if (trickingForward || trickingBack)
					{
						dustX = x;
						dustY = height;
						dustTimer = 0;
						if (current == trickForwardAnim)
						{
							dustAnim = 5;
						}
						else
						{
							dustAnim = 6;
						}
					}
				}
				else
				{
					dustX = x;
					dustY = 0;
					dustTimer = 0;
					if (current == pushForwardAnim)
					{
						dustAnim = 5;
					}
					else
					{
						dustAnim = 6;
					}
				}
				clearStates();
				jumpStartX = x;
				jumping = true;
				jumpPhase = 0;
				current = jumpAnim;
				SpriteTable.clearState(current, player);
				return;
			case 3:
				braking = true;
				current = brakeAnim;
				SpriteTable.clearState(current, player);
				return;
			case 4:
				clearStates();
				crashing = true;
				current = crashAnim;
				SpriteTable.clearState(current, player);
				// Only player 0 vibrates the device.
				if (player == 0)
				{
					SoundManager.vibrate();
					return;
				}
				break;
			case 5:
				clearStates();
				height = 0;
				landing = true;
				current = landAnim;
				SpriteTable.clearState(current, player);
				SpriteTable.clearState(13, player);
				return;
			case 6:
				clearStates();
				pushSpeed = 15;
				height = 0;
				pushedForward = true;
				current = pushForwardAnim;
				SpriteTable.clearState(current, player);
				return;
			case 7:
				clearStates();
				pushSpeed = 15;
				height = 0;
				pushedBack = true;
				current = pushBackAnim;
				SpriteTable.clearState(current, player);
				return;
			case 8:
				// From a backward push or trick this becomes a backward trick and from a forward
				// one a forward trick, both at trickSpeed 10; otherwise it is a plain trick at 20.
				if (!pushedBack && !trickingBack)
				{
					if (!pushedForward && !trickingForward)
					{
						current = trickAnim;
						clearStates();
						tricking = true;
						trickSpeed = 20;
						SpriteTable.clearState(current, player);
						return;
					}
					clearStates();
					trickingForward = true;
					trickSpeed = 10;
					pushSpeed += 10;
					current = trickForwardAnim;
					SpriteTable.clearState(current, player);
					return;
				}
				clearStates();
				trickingBack = true;
				trickSpeed = 10;
				pushSpeed += 10;
				current = trickBackAnim;
				SpriteTable.clearState(current, player);
				return;
			case 10:
			{
				clearStates();
				throwing = true;
				// The held item goes into the first empty slot at the runner's x and y; items 10
				// and 11 also restart their frame counter in GameScreen2.itemFrames.
				byte slot = freeItemSlot();
				items[slot] = heldItem;
				heldItem = 0;
				itemX[slot] = x;
				itemY[slot] = y;
				current = throwAnim;
				SpriteTable.clearState(current, player);
				if (items[slot] == 10)
				{
					GameScreen2.itemFrames[0][slot + 3 * player] = 0;
					return;
				}
				if (items[slot] == 11)
				{
					GameScreen2.itemFrames[0][slot + 3 * player] = 0;
					return;
				}
				break;
			}
			case 11:
				clearStates();
				boosting = true;
				boostCount = 0;
				current = boostAnim;
				SpriteTable.clearState(current, player);
				return;
			case 12:
				finished = true;
				won = true;
				// The win animation starts at once only from a plain state with bannerTimer above
				// 1; a forward push turns into a jump first, and otherwise update applies the win
				// later.
				if (!pushedForward && (SpriteTable.isUnset(current, player) || running || dashing)
						&& GameScreen2.bannerTimer > 1)
				{
					clearStates();
					height = 0;
					current = winAnim;
					SpriteTable.clearState(current, player);
					return;
				}
				if (pushedForward)
				{
					setState(2, extra, player);
					return;
				}
				break;
			case 13:
				finished = true;
				won = false;
				// Same rule as the win case, with the lose animation.
				if (!pushedForward && (SpriteTable.isUnset(current, player) || running || dashing)
						&& GameScreen2.bannerTimer > 1)
				{
					clearStates();
					height = 0;
					current = loseAnim;
					SpriteTable.clearState(current, player);
					return;
				}
				if (pushedForward)
				{
					setState(2, extra, player);
				}
				break;
			case 14:
				clearStates();
				// Resets the hold counter used by the rocket branch of update.
				rocketHoldTimer = 0;
				rocketing = true;
				current = rocketAnim;
				SpriteTable.clearState(current, player);
				return;
			case 15:
				clearStates();
				current = idleAnim;
				return;
			default:
				break;
		}
	}

	// Clears every state flag except "finished"
	public final void clearStates()
	{
		running = false;
		dashing = false;
		jumping = false;
		braking = false;
		crashing = false;
		landing = false;
		pushedBack = false;
		pushedForward = false;
		tricking = false;
		throwing = false;
		boosting = false;
		rocketing = false;
		trickingBack = false;
		trickingForward = false;
	}

}
