/*
 * Plays a single explosion animation at a fixed spot in the level. The constructor loads the
 * animation sheet and starts the chosen animation once. animate steps it one frame at a time and
 * copies the animation's finished flag, and paint draws the current frame shifted by the level
 * scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class Explosion extends Widget {
  /*--fields---------------------------------------------------------------------------------------------------------*/
  public  boolean    finished;
  private AnimationSet animation;
  private int        animationIndex;

  /*--constructors---------------------------------------------------------------------------------------------------*/
  public Explosion(int x, int y, int animationIndex, RefCountedCache cache) throws Exception {
    finished = false;
    posX = x;
    posY = y;
    this.animationIndex = animationIndex;
    animation = new AnimationSet("xplosion.anm", false, true, cache);
    // Plays the given animation once.
    animation.play(this.animationIndex, true, false);
  }
  
  /*--methods--------------------------------------------------------------------------------------------------------*/
  public final void animate() {
    animation.advanceFrame();
    // finished only ever turns true here, so the owner can poll it after each animate and remove
    // the explosion.
    if (animation.finished) finished = true;
  }
  
  public final int getWidth() {
    return animation.getFrameWidth();
  }
  
  public final int getHeight() {
    return animation.getFrameHeight();
  }
  
  public final void paint(Graphics g, boolean restored) {
    animation.draw(
      g, posX + Level.scrollX, posY + Level.scrollY, false);
  }
}
