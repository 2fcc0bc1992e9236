import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas implements Runnable {

    private int frameDelay;
    protected byte stateIndex;
    private MIDlet midlet;
    protected boolean running;
    protected boolean paused;
    protected boolean needRestore;
    private SpriteSheet camera;
    private boolean fullScreen;
    protected SpriteListener states[];
    private int frameSkip;
    protected static final Font defaultFont;
    private int offsetX;
    private int offsetY;
    private int viewAngle;
    private static Random random;
    private Image topImage;
    private Image bottomImage;

    public GameScreen(MIDlet midlet, short buffers, short sounds) {
        frameDelay = 100;
        fullScreen = true;
        topImage = null;
        bottomImage = null;
        this.midlet = midlet;
        setFullScreenMode(true);
        camera = new SpriteSheet(buffers);
        new SoundManager(sounds, Display.getDisplay(midlet));
        loadImages();
    }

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

    public final void start2() {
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
        camera.setGraphics(g);
        int engineX = offsetX;
        int engineY = offsetY;
        camera.translate(engineX, engineY);
        states[stateIndex].paint(camera);

        if (engineY > 0 || engineX > 0) {
            camera.translate(-engineX, -engineY);
            camera.setClip(0, 0, getWidth(), getHeight());
            camera.setColor(viewAngle);

            if (engineY > 0) {
                if (topImage != null) {
                    g.drawImage(topImage, 0, engineY, 36);
                } else {
                    camera.fillRect(0, 0, getWidth(), engineY);
                }
                if (bottomImage != null) {
                    g.drawImage(bottomImage, 0, engineY + 240, 20);
                } else {
                    camera.fillRect(0, engineY + 240, getWidth(), engineY + 1);
                }
            }

            if (engineX > 0) {
                camera.fillRect(0, engineY, engineX, 240);
                camera.fillRect(engineX + 240, engineY, engineX + 1, 240);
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
            if (running) {
                break;
            }
            int period = frameDelay * (frameSkip + 1);
            long before = System.currentTimeMillis();
            if (!paused) {
                if (needRestore) {
                    resume();
                    needRestore = false;
                }
                for (int i = 0; i <= frameSkip; i++) {
                    updateState();
                }
                repaint();
                serviceRepaints();
            }
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - before) < period) {
                try {
                    Thread.sleep(period - elapsed);
                } catch (Exception _ex) {
                }
            }
        } while (true);
        midlet.notifyDestroyed();
    }

    public final SpriteSheet getCamera() {
        return camera;
    }

    public final int getState() {
        return stateIndex;
    }

    public static final int randomInt(int i) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int j;
        for (; (j = Math.abs(random.nextInt()) % (i + 1)) == 0; ) {
        }
        return j - 1;
    }

    public final void stop() {
        running = true;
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
            setFullScreen(fullScreen, viewAngle);
        }
    }

    public final void setFullScreen(boolean fullscreen, int cameraAngle) {
        fullScreen = fullscreen;
        if (fullScreen) {
            offsetX = getWidth() - 240 >> 1;
            offsetY = getHeight() - 240 >> 1;
            viewAngle = cameraAngle;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }

    static
    {
        defaultFont = Font.getFont(64, 0, 16);
    }
}
