/**
 * Holds an object's x position and a sprite id picked from its type; while active, update advances
 * that sprite's animation in SpriteTable and moves the object through tick, and draw renders it
 * relative to a scroll offset. Frame indices live in GameScreen2's tables, keyed by sprite id and
 * slot. Call setType first; startAttack activates the object and restarts the animation 13 overlay
 * used by sprite ids 5 and 6.
 */
public final class Actor {

    int posX;
    /**
     * For sprite ids 5 and 6, tick lowers it by 2 on each call while positive and adds it to posX,
     * so starting at 20 it moves 18+16+...+2 = 90 pixels and starting at 6 it moves 6.
     */
    byte timer;
    byte type;
    byte spriteId;
    boolean active;
    /**
     * For sprite ids 1 and 8 it grows by 10 per step, and movement stops once it reaches 150,
     * after 15 steps.
     */
    int speed;
    boolean grounded;
    boolean dead;

    public Actor() {
        posX = 0;
        type = 0;
        spriteId = 0;
        active = false;
        speed = 0;
        grounded = false;
        dead = false;
    }

    /**
     * Types 2 and 3 share sprite 7; an unlisted type keeps the previous spriteId.
     */
    public final void setType(int x, byte type) {
        posX = x;
        this.type = type;
        switch (type) {
            case 0:
                spriteId = 2;
                return;
            case 1:
                spriteId = 9;
                return;
            case 2:
            case 3:
                spriteId = 7;
                return;
            case 4:
                spriteId = 4;
                return;
            case 5:
                spriteId = 5;
                break;
            case 6:
                spriteId = 0;
                break;
            case 7:
                spriteId = 3;
                break;
            case 8:
                spriteId = 8;
                break;
            case 9:
                spriteId = 6;
                break;
            case 10:
                spriteId = 1;
                break;
        }
    }

    public final void update(int i) {
        if (!active) {
            return;
        }
        // Sprite ids 1 and 3 animate only while the matching GameScreen2 flag for slot 0 or 1 is
        // false, and never in other slots.
        if (spriteId != 1 && spriteId != 3) {
            SpriteTable.advance(spriteId, false, i);
        } else if (spriteId == 1) {
            if (i == 0 && !GameScreen2.seenA || i == 1 && !GameScreen2.seenB) {
                SpriteTable.advance(spriteId, false, i);
            }
        } else if (spriteId == 3 && (i == 0 && !GameScreen2.seenC || i == 1 && !GameScreen2.seenD)) {
            SpriteTable.advance(spriteId, false, i);
        }
        // Sprite 0 plays once: at its last frame the object deactivates and its frame resets to 0.
        if (spriteId == 0 && SpriteTable.isLastFrame(spriteId, i)) {
            active = false;
            SpriteTable.clearState(spriteId, i);
        }
        if ((spriteId == 6 || spriteId == 5) && !SpriteTable.isLastFrame(13, i)) {
            SpriteTable.advance(13, false, i);
        }
        tick();
    }

    public final void draw(SpriteSheet canvas, int scrollX, int groundY, int j) {
        int k = 0;
        if (spriteId == 2) {
            k = 5;
        }
        // Both branches test the same conditions: dead objects are never drawn, and sprite 9 is
        // hidden while grounded.
        if (spriteId == 0 || spriteId == 6 || spriteId == 5 || spriteId == 9) {
            if (!grounded && !dead) {
                SpriteTable.drawFrame(canvas, spriteId, posX - scrollX, groundY - k, 0, j);
            } else if (spriteId != 9 && !dead) {
                SpriteTable.drawFrame(canvas, spriteId, posX - scrollX, groundY - k, 0, j);
            }
        } else if (!grounded && !dead) {
            SpriteTable.drawFrame(canvas, spriteId, posX - scrollX, groundY - k, 0, j);
        } else if (spriteId != 9 && !dead) {
            SpriteTable.drawFrame(canvas, spriteId, posX - scrollX, groundY - k, 0, j);
        }
        if ((spriteId == 6 || spriteId == 5) && active && !SpriteTable.isLastFrame(13, j)) {
            SpriteTable.drawFrame(canvas, 13, posX - scrollX, groundY - k, 0, j);
        }
    }

    public final void startAttack(int i) {
        SpriteTable.clearState(13, i);
        if (!active) {
            timer = 20;
            active = true;
        } else {
            timer = 6;
        }
    }

    public final void tick() {
        switch (spriteId) {
            case 1:
			if (speed < 150) {
					posX -= 3;
					speed += 10;
				}
                break;
            case 5:
            case 6:
                if (timer > 0) {
                    timer -= 2;
                }
                posX += timer;
                break;
                case 8:
				if (speed < 150) {
					posX -= 10;
					speed += 10;
				}
				break;
        }
    }
}
