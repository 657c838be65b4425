/*
 * Shows an AnimationSet as a widget, loaded with preloaded pieces from ArrowDrawer.cache and
 * played looping and restarting; update steps one frame, and paint draws it offset by the level
 * scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteView extends Widget {
    private AnimationSet animation;
    
    public SpriteView(final String path, final int animationIndex, final int posX, final int posY) throws Exception {
        this.animation = new AnimationSet(path, false, true, ArrowDrawer.cache);
        this.animation.play(animationIndex, true, true);
        this.posX = posX;
        this.posY = posY;
    }

    public final void update() {
        this.animation.advanceFrame();
    }

    public final void paint(final Graphics graphics, final boolean fullRedraw) {
        this.animation.draw(graphics, this.posX + Level.scrollX, this.posY + Level.scrollY, false);
    }
}
