/*
 * Shows a countdown as a sprite that changes with the time left. onTick subtracts elapsed time
 * from remaining, updateFrame maps remaining onto one of frameIndices, and paint draws that sheet
 * frame at its position shifted by the level scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class CountdownIcon extends Widget {
    private SpriteSheet sprites;
    private int[] frameIndices;
    private int currentFrame;
    private int totalTime;
    private int frameDuration;
    public int remaining;

    public CountdownIcon(final SpriteSheet sprites, final int remaining, final int[] frameIndices, final int posX, final int posY) {
        this.sprites = sprites;
        this.remaining = remaining;
        this.totalTime = remaining;
        this.frameIndices = frameIndices;
        this.posX = posX;
        this.posY = posY;
        // Time per frame; 3000 over 4 frames gives 750.
        this.frameDuration = this.totalTime / this.frameIndices.length;
    }
    
    public final int getWidth() {
        if (this.currentFrame >= 0) {
            return this.sprites.getWidth(this.frameIndices[this.currentFrame]);
        }
        return 0;
    }
    
    public final int getHeight() {
        if (this.currentFrame >= 0) {
            return this.sprites.getHeight(this.frameIndices[this.currentFrame]);
        }
        return 0;
    }
    
    public final void updateFrame() {
        // Example with 750 per frame: 1000 left gives 2, 3000 gives 5, clamped to 3, and anything
        // from 1 to 749 gives 1, so frame 0 appears only once the count reaches 0.
        this.currentFrame = this.remaining / this.frameDuration + 1;
        if (this.currentFrame >= this.frameIndices.length) {
            this.currentFrame = this.frameIndices.length - 1;
        }
        if (this.currentFrame < 0) {
            this.currentFrame = 0;
        }
        if (this.remaining == 0) {
            if (this.frameIndices.length == 1) {
                // A single-frame icon is hidden at zero; getWidth, getHeight and paint all treat
                // -1 as nothing to show.
                this.currentFrame = -1;
                return;
            }
            this.currentFrame = 0;
        }
    }
    
    public final void onTick(final int elapsed) {
        if (this.remaining > 0) {
            this.remaining -= elapsed;
            if (this.remaining < 0) {
                this.remaining = 0;
            }
        }
    }
    
    public final void paint(final Graphics graphics, final boolean fullRedraw) {
        if (this.currentFrame > -1) {
            this.sprites.draw(graphics, this.frameIndices[this.currentFrame], this.posX + Level.scrollX, this.posY + Level.scrollY, -16777183, 0);
        }
    }
}
