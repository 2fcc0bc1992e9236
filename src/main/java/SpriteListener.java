/**
 * Callbacks a sprite-driven component implements: lifecycle (start, stop, pause, resume), a
 * per-tick update, key press and release codes, and painting through a SpriteSheet.
 */
public interface SpriteListener
{
    
    public abstract void start();
    public abstract void stop();
    
    public abstract void pause();
    public abstract void resume();
    public abstract void update();
    
    public abstract void keyReleased(int key);
    
    public abstract void keyPressed(int key);
    
    public abstract void paint(SpriteSheet spriteSheet);
    
} /* End SpriteListener interface. */
