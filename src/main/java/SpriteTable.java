/*
 * Holds sprite-group and animation tables read once from a data resource in the static
 * initializer, and steps and draws animations from them. The tables are flattened: a group,
 * animation or frame owns the range of the next array between its start entry and the following
 * one, so each table of starts has a closing entry. The current frame per slot lives in
 * GameScreen2's tables, while timing and the finished flag are kept here per animation. advance
 * moves the frame, drawFrame reads it and drawSprite renders its pieces; drawParts draws a static
 * group and culls its parts against minX..maxX and minY..maxY.
 */
import java.io.DataInputStream;

public final class SpriteTable {


    /**
     * Width and height of each of the 192 images, read at the end of the data.
     */
    public static final short[] imageWidth;
    public static final short[] imageHeight;
    public static final short[] groupWidth;
    public static final short[] groupHeight;
    /**
     * Index of each group's first part, with one extra entry so that group g's parts run up to
     * groupStart[g + 1].
     */
    public static final short[] groupStart;
    public static final byte[] partType;
    public static final short[] partSprite;
    public static final short[] partDx;
    public static final short[] partDy;
    public static final byte[] partFlip;
    public static final short[] animSize;
    public static final short[] animWidth;
    public static final short[] animHeight;
    /**
     * Index in frameDuration, pieceStart and regionStart of each animation's first frame; entry 58
     * closes the last animation.
     */
    public static final short[] frameStart;
    public static final short[] pieceStart;
    public static final short[] regionStart;
    /**
     * Number of advance calls for which each frame is shown before moving on.
     */
    public static final byte[] frameDuration;
    public static final short[] regionX;
    public static final short[] regionY;
    public static final short[] regionW;
    public static final short[] regionH;
    /**
     * Anchor point subtracted from every piece position, and mirrored when drawSprite flips.
     */
    public static final short[] animOffsetX;
    public static final short[] animOffsetY;
    /**
     * Type 0 draws a whole image and type 1 a source rectangle at pieceX, pieceY with the
     * animation's size; other types get zero size.
     */
    public static final byte[] pieceType;
    public static final short[] pieceImage;
    public static final short[] pieceX;
    public static final short[] pieceY;
    public static final byte[] pieceFlip;
    static final short[] hillPeriods;
    static final short[] cloudSteps;
    /**
     * Visible bounds used by isOutside, initialised to the 240 by 240 area.
     */
    public static int maxX, maxY;
    public static int minX, minY;
    /**
     * Calls counted toward the current frame's duration, one counter per animation, so slots
     * stepping the same animation share it.
     */
    private static int[] frameTimers;
    /**
     * Set by setDone, which advance calls when a non-looping animation reaches its end; advance
     * then ignores that animation, and nothing in this class clears the flag.
     */
    private static final boolean[] finished;
    private static final boolean[] looping;

	static {
		groupWidth = new short[53];
		groupHeight = new short[53];
		groupStart = new short[54];
		imageWidth = new short[192];
		imageHeight = new short[192];
		animSize = new short[58];
		animWidth = new short[58];
		animHeight = new short[58];
		regionX = new short[258];
		regionY = new short[258];
		regionW = new short[258];
		regionH = new short[258];
		animOffsetX = new short[58];
		animOffsetY = new short[58];
		frameStart = new short[59];
		pieceStart = new short[328];
		regionStart = new short[328];
		frameDuration = new byte[327];
		pieceType = new byte[647];
		pieceImage = new short[647];
		pieceX = new short[647];
		pieceY = new short[647];
		pieceFlip = new byte[647];
		partType = new byte[768];
		partSprite = new short[768];
		partDx = new short[768];
		partDy = new short[768];
		partFlip = new byte[768];
		// Must follow the allocations above, since loadData writes into these arrays.
		loadData();
		hillPeriods = new short[] {498, 516, 547};
		cloudSteps = new short[] {222, 240, 300};
		maxX = 240;
		maxY = 240;
		minX = 0;
		minY = 0;
		frameTimers = new int[58];
		finished = new boolean[58];
		looping = new boolean[58];
		// Every animation starts out looping, so advance wraps its frames around.
		for (int i = 0; i < 58; i++) {
			looping[i] = true;
		}
	}


    /**
     * Reads, big-endian, 53 groups, each a width, a height and a part count followed by parts of
     * byte type, short sprite, dx, dy and byte flip. Then come 58 animations of size, width,
     * height, anchor x, anchor y and frame count; each frame is a byte duration, a counted list of
     * four-short regions and a counted list of pieces in the part layout. Last come 192 image
     * widths and 192 image heights.
     */
    public static final void loadData() {
        DataInputStream datainputstream = Util.openStream("/x.dat");
        // Any exception ends loading silently and leaves the unread entries at zero.
        try {
			short partTotal = 0;
            for (int i = 0; i < 45 + 8; i++) {
                groupWidth[i] = datainputstream.readShort();
                groupHeight[i] = datainputstream.readShort();
                // Starts are running totals, recorded before each group's parts are read.
                groupStart[i] = partTotal;
                short partCount = datainputstream.readShort();
                for (int j = 0; j < partCount; j++) {
                    partType[partTotal + j] = datainputstream.readByte();
                    partSprite[partTotal + j] = datainputstream.readShort();
                    partDx[partTotal + j] = datainputstream.readShort();
                    partDy[partTotal + j] = datainputstream.readShort();
                    partFlip[partTotal + j] = datainputstream.readByte();
                }
                partTotal += partCount;
            }
            // Closing entry, so the last group's range has an end.
            groupStart[45 + 8] = partTotal;
			short frameTotal = 0;
			short pieceTotal = 0;
			short regionTotal = 0;
            for (int i = 0; i < 8 + 50; i++) {
                animSize[i] = datainputstream.readShort();
                animWidth[i] = datainputstream.readShort();
                animHeight[i] = datainputstream.readShort();
                animOffsetX[i] = datainputstream.readShort();
                animOffsetY[i] = datainputstream.readShort();
                short frameCount = datainputstream.readShort();
                frameStart[i] = frameTotal;
                for (int j = 0; j < frameCount; j++) {
                    frameDuration[frameTotal + j] = datainputstream.readByte();
                    regionStart[frameTotal + j] = regionTotal;
                    short regionCount = datainputstream.readShort();
                    for (int k = 0; k < regionCount; k++) {
                        regionX[regionTotal + k] = datainputstream.readShort();
                        regionY[regionTotal + k] = datainputstream.readShort();
                        regionW[regionTotal + k] = datainputstream.readShort();
                        regionH[regionTotal + k] = datainputstream.readShort();
                    }
                    regionTotal += regionCount;
                    short pieceCount = datainputstream.readShort();
                    pieceStart[frameTotal + j] = pieceTotal;
                    for (int k = 0; k < pieceCount; k++) {
                        pieceType[pieceTotal + k] = datainputstream.readByte();
                        pieceImage[pieceTotal + k] = datainputstream.readShort();
                        pieceX[pieceTotal + k] = datainputstream.readShort();
                        pieceY[pieceTotal + k] = datainputstream.readShort();
                        pieceFlip[pieceTotal + k] = datainputstream.readByte();
                    }
                    pieceTotal += pieceCount;
                }
                frameTotal += frameCount;
            }
            frameStart[8 + 50] = frameTotal;
            // Closing entries for the piece and region ranges, placed at the arrays' last index.
            pieceStart[327] = pieceTotal;
			regionStart[327] = regionTotal;
            for (int i = 0; i < 64 * 3; i++) {
                imageWidth[i] = datainputstream.readShort();
            }
            for (int i = 0; i < 64 * 3; i++) {
                imageHeight[i] = datainputstream.readShort();
            }
            datainputstream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Returns the first region of the given frame, counted from the animation's start, as {x, y,
     * width, height}.
     */
    public static final int[] getRect(int anim, int frame) {
        short f = frameStart[anim];
        short r = regionStart[f + frame];
        return new int[] {
			regionX[r], regionY[r], regionW[r], regionH[r]
		};
    }

    public static final void setDone(int anim) {
        finished[anim] = true;
    }

    public static final boolean isLastFrame(int anim, int activeSlot) {
        int lastLook;
        short time = frameStart[anim];
        // The frame count is the gap between consecutive starts; with 4 frames the check is true
        // at index 3.
        int count = frameStart[anim + 1] - time;
        if (activeSlot < 2) {
            int idx = GameScreen2.frameOffsets[anim][activeSlot];
            if (idx == count - 1) {
                return true;
            }
            return false;
        }
        // Slots from 2 on use the shared table: row 0 for animation 159, row 1 for 158.
        int j;
        // Animations other than 158 and 159 also use row 0.
        if (anim == 159) {
            j = 0;
        } else if (anim == 158) {
            j = 1;
        } else {
            j = 0;
        }
        lastLook = GameScreen2.itemFrames[j][activeSlot - 2];
        if (lastLook == count - 1) {
            return true;
        }
        return false;
    }

    public static final byte getLastIndex(int anim) {
        short time = frameStart[anim];
        int count = frameStart[anim + 1] - time;
        // An animation with no frames returns -1.
        return (byte)(count - 1);
    }

    public static final boolean isUnset(int j, int m) {
        if (GameScreen2.frameOffsets[j][m] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final void clearState(int j, int m) {
        // Rewinds to frame 0 but leaves frameTimers and finished unchanged.
        GameScreen2.frameOffsets[j][m] = 0;
    }

    public static final void setDuration(int anim, int duration) {
        short time = frameStart[anim];
        short time2 = frameStart[anim + 1];
        for (int i = time; i < time2; i++) {
            // Cast to byte, so values above 127 wrap to negative; a duration of 1 or less moves
            // the frame on every call.
            frameDuration[i] = (byte) duration;
        }
    }

    public static final void advance(int anim, boolean reverse, int activeSlot) {
        if (finished[anim]) {
            return;
        }
        int curFrame = 0;
        // Slots 0 and 1 read frameOffsets, and higher slots read the itemFrames row chosen as in
        // isLastFrame.
        if (activeSlot < 2) {
            curFrame = GameScreen2.frameOffsets[anim][activeSlot];
        } else {
            int j;
            if (anim == 159) {
                j = 0;
            } else if (anim == 158) {
                j = 1;
            } else {
                j = 0;
            }
            curFrame = GameScreen2.itemFrames[j][activeSlot - 2];
        }
        int timer = frameTimers[anim];
        short time = frameStart[anim];
        int count = frameStart[anim + 1] - time;
        byte duration = frameDuration[time + curFrame];
        // The surplus is carried over rather than zeroed: with duration 3, the first two calls
        // hold the frame, and the third moves it and returns the timer to 0.
        timer++;
        if (reverse) {
            if (timer >= duration) {
                timer -= duration;
                if (looping[anim]) {
                    // Wraps backward: from frame 0 of 4 it goes to ((0 - 1) + 4) % 4 = 3.
                    curFrame = ((curFrame - 1) + count) % count;
                } else if (curFrame <= 0) {
                    setDone(anim);
                } else {
                    curFrame--;
                }
            }
        } else if (timer >= duration) {
            timer -= duration;
            if (looping[anim]) {
                // Wraps forward: from frame 3 of 4 it goes to 0.
                curFrame = (curFrame + 1) % count;
            } else if (curFrame >= count - 1) {
                setDone(anim);
            } else {
                curFrame++;
            }
        }
        // Writes back to the same table the frame was read from.
        if (activeSlot < 2) {
            GameScreen2.frameOffsets[anim][activeSlot] = curFrame;
        } else {
            int j;
            if (anim == 159) {
                j = 0;
            } else if (anim == 158) {
                j = 1;
            } else {
                j = 0;
            }
            GameScreen2.itemFrames[j][activeSlot - 2] = curFrame;
        }
        frameTimers[anim] = timer;
    }

    /**
     * Renders the slot's current frame, chosen the same way advance chooses it.
     */
    public static final void drawFrame(SpriteSheet canvas, int anim, int x, int y, int flipMode, int activeSlot) {
        int curFrame = 0;
        if (activeSlot < 2) {
            curFrame = GameScreen2.frameOffsets[anim][activeSlot];
        } else {
            int j;
            if (anim == 159) {
                j = 0;
            } else if (anim == 158) {
                j = 1;
            } else {
                j = 0;
            }
            curFrame = GameScreen2.itemFrames[j][activeSlot - 2];
        }
        drawSprite(canvas, anim, curFrame, x, y, flipMode);
    }

    public static final void drawSprite(SpriteSheet canvas, int anim, int frame, int x, int y, int flipMode) {
        short width = animWidth[anim];
        short height = animHeight[anim];
        int offsetX = 0;
        int offsetY = 0;
        int offX = animOffsetX[anim];
        int offY = animOffsetY[anim];
        // flipMode 1 mirrors across the width and 2 across the height; the anchor mirrors too, so
        // width 32 with anchor x 10 gives 22.
        if (flipMode == 1) {
            offX = width - offX;
        } else if (flipMode == 2) {
            offY = height - offY;
        }
        short time = frameStart[anim];
        // The frame's pieces run up to the next frame's pieceStart.
        short time2 = pieceStart[time + frame + 1];
        for (int i = pieceStart[time + frame]; i < time2; i++) {
            short spriteId = pieceImage[i];
            short w;
            short h;
            short clipX;
            short clipY;
            if (pieceType[i] == 0) {
                w = imageWidth[spriteId];
                h = imageHeight[spriteId];
                clipX = 0;
                clipY = 0;
            } else if (pieceType[i] == 1) {
                clipX = pieceX[i];
                clipY = pieceY[i];
                w = width;
                h = height;
            } else {
                w = 0;
                h = 0;
                clipX = 0;
                clipY = 0;
            }
            if (flipMode == 0) {
                offsetX = pieceX[i];
                offsetY = pieceY[i];
            } else if (flipMode == 1) {
                // The mirrored position keeps the piece inside the box: width 32, pieceX 4 and a
                // piece width of 8 give 20.
                offsetX = width - pieceX[i] - w;
                offsetY = pieceY[i];
            } else if (flipMode == 2) {
                offsetX = pieceX[i];
                offsetY = height - pieceY[i] - h;
            }
            // XOR combines the piece's own flip with the sprite's, so a piece flagged 1 drawn with
            // flipMode 1 ends up with 0.
            canvas.drawRegion(spriteId, offsetX - offX + x, offsetY - offY + y, w, h, clipX, clipY, pieceFlip[i] ^ flipMode);
        }
    }

    public static final void drawParts(SpriteSheet canvas, int group, int x, int y) {
        short time = groupStart[group];
        short time2 = groupStart[group + 1];
        for (int i = time; i < time2; i++) {
            int dx = partDx[i] + x;
            int dy = partDy[i] + y;
            short spriteIdx = partSprite[i];
            // Only parts of type 0 are drawn; others are skipped.
            switch (partType[i]) {
                case 0:
                    short w = imageWidth[spriteIdx];
                    short h = imageHeight[spriteIdx];
                    if (isOutside(dx, dy, w, h)) {
                        break;
                    }
                    // Flipped parts go through drawRegion, while unflipped ones are clipped to
                    // their own rectangle and drawn as a whole image.
                    if (partFlip[i] != 0) {
                        canvas.drawRegion(spriteIdx, dx, dy, w, h, 0, 0, partFlip[i]);
                    } else {
                        canvas.setClip(dx, dy, w, h);
                        canvas.drawImage(spriteIdx, dx, dy);
                    }
                    break;
            }
        }
    }

    // True when the rectangle lies completely outside the visible area.
    public static final boolean isOutside(int i, int j, int k, int l) {
        // Edges count as visible: x -10 with width 10 ends at 0, which is not below minX 0, so the
        // rectangle is drawn.
        if (i > maxX || j > maxY || i + k < minX || j + l < minY) {
            return true;
        } else {
            return false;
        }
    }
}
