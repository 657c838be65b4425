/*
 * A stationary, destructible sprite whose shown animation follows its remaining life. Each
 * updateLogic maps health as a fraction of its starting value onto an index into the frames array,
 * and restarts playback only when that index changes. takeDamage scores each hit while the sprite
 * is alive. On the hit that brings health to zero, it may drop an item and scatters four effects.
 * die forces frame 0 with the same burst. Effects land at random points within a frame width
 * centred on posX and up to one frame height above posY.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameSprite extends Unit {
  private int[] frames;
  private int frameIndex;
  private int maxHealth;
  private int onEndItem;
  private int previousFrame;
  
  public FrameSprite(
      String file,
      int timeToLive, 
      int[] frame_s, 
      Level level0,
      int startX,
      int startY,
      int onEndThenSpawn) throws Exception {
    sprite = new AnimationSet(file, false, true, ArrowDrawer.cache);
    game = level0;
    // Health starts at timeToLive, and maxHealth keeps that start as the divisor for the health
    // fraction in updateLogic.
    health = timeToLive;
    posX = startX;
    posY = startY;
    maxHealth = timeToLive;
    frames = frame_s;
    onEndItem = onEndThenSpawn;
    
    // Starts on the last entry, the full-health frame, which is what updateLogic computes when
    // health equals maxHealth.
    frameIndex = frames.length - 1;
    previousFrame = frames.length - 1;
    sprite.play(frames[frameIndex], true, true);
  }
  
  public final void setPath(int[][] unused_p, int unused_s, int unused_hp) throws Exception {
    // fixed positions, not paths.
  }
  
  public final int getWidth() {
    return sprite.getFrameWidth();
  }
  
  public final int getHeight() {
    return sprite.getFrameHeight();
  }
  
  public final void updateLogic() throws Exception {
    super.updateLogic();
    
    previousFrame = frameIndex;
    // Example with four frames and maxHealth 8: health 8 gives 4+1, clamped to 3; health 5 gives
    // 2+1=3; health 3 gives 1+1=2; health 1 gives 0+1=1. The +1 reserves frame 0 for zero life.
    frameIndex = (health * frames.length) / maxHealth;
    frameIndex++;
    if (frameIndex >= frames.length) frameIndex = frames.length - 1;
    if (frameIndex < 0) frameIndex = 0;
    // At zero life the sprite shows its first frame; a single-frame sprite keeps its only one.
    if (health == 0) {
      frameIndex = 0;
    }
    // Replaying only on a change keeps the animation from restarting every tick.
    if (frameIndex != previousFrame) {
      sprite.play(frames[frameIndex], true, true);
    }
  }

  public final void die() throws Exception {
    super.die();

    previousFrame = frameIndex;
    frameIndex = 0;
    // Effects spawn only when the sprite was not already on frame 0, so a repeated die adds no
    // more.
    if (frameIndex != previousFrame) {
      sprite.play(frames[frameIndex], true, true);
      game.spawnEffect(
        posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
        posY - Rand.nextInt(0, sprite.getFrameHeight()), 
        6);
      game.spawnEffect(
        posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
        posY - Rand.nextInt(0, sprite.getFrameHeight()), 
        6);
      game.spawnEffect(
        posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
        posY - Rand.nextInt(0, sprite.getFrameHeight()), 
        6);
      game.spawnEffect(
        posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
        posY - Rand.nextInt(0, sprite.getFrameHeight()), 
        6);
    }
  }

  public final void takeDamage(int damage) throws Exception {
    // Scores only while alive; the end check follows the damage, so the drop and effects happen
    // once, on the hit that reaches zero.
    if (health > 0){
      super.takeDamage(damage);
      game.addScore(1);
      game.addHits(1);
      
      if (health == 0) {
        // A negative onEndItem means nothing is dropped.
        if (onEndItem >= 0) {
          game.dropItem(posX, posY, onEndItem);
        }
        game.spawnEffect(
            posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
            posY - Rand.nextInt(0, sprite.getFrameHeight()), 
            6);
          game.spawnEffect(
            posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
            posY - Rand.nextInt(0, sprite.getFrameHeight()), 
            6);
          game.spawnEffect(
            posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
            posY - Rand.nextInt(0, sprite.getFrameHeight()), 
            6);
          game.spawnEffect(
            posX + Rand.nextInt(-sprite.getFrameWidth() / 2, sprite.getFrameWidth() / 2), 
            posY - Rand.nextInt(0, sprite.getFrameHeight()), 
            6);
      }
    }
  }
  public final void paint(Graphics g, boolean restored) {
    // A negative entry in frames leaves that health stage undrawn.
    if (frames[frameIndex] >= 0) {
      sprite.draw(
        g, posX + Level.scrollX, posY + Level.scrollY, false);
    }
  }
}
