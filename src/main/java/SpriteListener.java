public interface SpriteListener
{
    
    public abstract void start();
    public abstract void stop();
    
    public abstract void pause();
    public abstract void resume();
    public abstract void reset();
    
    /**
     * Sets the frame of sprite.
     *
     * @param seq_no Frame number of the sprite
     */
    public abstract void setFrame(int seq_no);
    
    public abstract void setSpeed(int speed);
    
    public abstract void attach(SpriteSheet spriteSheet);
    
} /* End SpriteListener interface. */
