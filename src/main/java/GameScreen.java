/*
 * Runs the game loop on its own thread: each period it updates the current state,
 * states[stateIndex], frameSkip + 1 times, repaints, waits for the paint and sleeps out the rest.
 * Painting shifts the state's drawing into a 240 by 240 area centred on screen and fills the
 * margins with border images or a colour. Key, pause and resume events go to the same state, and
 * synchronized methods keep them from overlapping painting and updates. states and stateIndex must
 * be set before start, because run and paint index them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas implements Runnable {

    /**
     * Milliseconds per update; the loop period is this value times frameSkip + 1.
     */
    private int frameDelay;
    protected byte stateIndex;
    private MIDlet midlet;
    protected boolean stopped;
    protected boolean paused;
    protected boolean needRestore;
    private SpriteSheet sheet;
    private boolean fullScreen;
    protected SpriteListener states[];
    private int frameSkip;
    protected static final Font defaultFont;
    private int offsetX;
    private int offsetY;
    private int borderColor;
    private static Random random;
    private Image topImage;
    private Image bottomImage;

    public GameScreen(MIDlet midlet, short imageCount, short soundCount) {
        frameDelay = 100;
        fullScreen = true;
        topImage = null;
        bottomImage = null;
        this.midlet = midlet;
        setFullScreenMode(true);
        sheet = new SpriteSheet(imageCount);
        new SoundManager(soundCount, Display.getDisplay(midlet));
        loadImages();
    }

    /**
     * A missing image leaves its field null, and paint then fills that margin with borderColor.
     */
    private void loadImages() {
        try {
            topImage = Image.createImage("/t.png");
        } catch (Exception _ex) {
        }
        try {
            bottomImage = Image.createImage("/b.png");
        } catch (Exception _ex) {
        }
    }

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected final synchronized void suspend() {
        states[stateIndex].pause();
    }

    protected final synchronized void resume() {
        states[stateIndex].resume();
    }

    protected final synchronized void paint(Graphics g) {
        g.setFont(defaultFont);
        sheet.setGraphics(g);
        // Copied once so that the undo translation matches the one applied.
        int marginX = offsetX;
        int marginY = offsetY;
        sheet.translate(marginX, marginY);
        states[stateIndex].paint(sheet);

        if (marginY > 0 || marginX > 0) {
            sheet.translate(-marginX, -marginY);
            sheet.setClip(0, 0, getWidth(), getHeight());
            sheet.setColor(borderColor);

            if (marginY > 0) {
                if (topImage != null) {
                    // Anchored at its bottom-left corner, so the image ends at the top of the play
                    // area.
                    g.drawImage(topImage, 0, marginY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    sheet.fillRect(0, 0, getWidth(), marginY);
                }
                if (bottomImage != null) {
                    g.drawImage(bottomImage, 0, marginY + 240, Graphics.TOP | Graphics.LEFT);
                } else {
                    // One pixel taller than marginY to cover an odd leftover row: a 321-pixel-high
                    // screen gives marginY 40 and a bottom margin of 41.
                    sheet.fillRect(0, marginY + 240, getWidth(), marginY + 1);
                }
            }

            if (marginX > 0) {
                sheet.fillRect(0, marginY, marginX, 240);
                sheet.fillRect(marginX + 240, marginY, marginX + 1, 240);
            }
        }
    }

    protected final synchronized void keyReleased(int i) {
        states[stateIndex].keyReleased(i);
    }

    protected final synchronized void keyPressed(int i) {
        states[stateIndex].keyPressed(i);
    }

    protected final synchronized void updateState() {
        states[stateIndex].update();
    }

    public final void setFrameDelay(int i) {
        frameDelay = i;
    }

    public final void run() {
        do {
            if (stopped) {
                break;
            }
            // With a delay of 100 and frameSkip 1, each 200 ms period runs two updates and one
            // repaint.
            int period = frameDelay * (frameSkip + 1);
            long before = System.currentTimeMillis();
            if (!paused) {
                if (needRestore) {
                    // Restores the state on the loop thread after showNotify, before its next
                    // update.
                    resume();
                    needRestore = false;
                }
                for (int i = 0; i <= frameSkip; i++) {
                    updateState();
                }
                repaint();
                // Blocks until paint finishes, so updates and painting alternate.
                serviceRepaints();
            }
            long elapsed;
            // If the frame took longer than the period, the next one starts at once.
            if ((elapsed = System.currentTimeMillis() - before) < period) {
                try {
                    Thread.sleep(period - elapsed);
                } catch (Exception _ex) {
                }
            }
        } while (true);
        midlet.notifyDestroyed();
    }

    public final SpriteSheet getSheet() {
        return sheet;
    }

    public final int getState() {
        return stateIndex;
    }

    public static final int randomInt(int i) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int j;
        // Draws a value in 0..i, rejects 0 and subtracts 1 to give 0..i-1; for i = 3 the values 1,
        // 2 and 3 map to 0, 1 and 2.
        for (; (j = Math.abs(random.nextInt()) % (i + 1)) == 0; ) {
        }
        return j - 1;
    }

    public final void stop() {
        stopped = true;
    }

    protected final void hideNotify() {
        paused = true;
        suspend();
    }

    protected final void showNotify() {
        if (paused) {
            paused = false;
            needRestore = true;
        } else {
            // Recomputes the margins from the current canvas size.
            setFullScreen(fullScreen, borderColor);
        }
    }

    public final void setFullScreen(boolean fullscreen, int color) {
        fullScreen = fullscreen;
        if (fullScreen) {
            // Subtraction binds before the shift: a 240 by 320 screen gives offsetX 0 and offsetY
            // 40, and smaller screens give negative values, which paint treats as no margin.
            offsetX = getWidth() - 240 >> 1;
            offsetY = getHeight() - 240 >> 1;
            borderColor = color;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }

    static
    {
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }
}
