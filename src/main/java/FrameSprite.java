import javax.microedition.lcdui.Graphics;

public final class FrameSprite extends Unit {
  private int[] frames;
  private int frameIndex;
  private int frameCount;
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
    animation = new AnimationSet(file, false, true, ArrowDrawer.cache);
    level = level0;
    remainingFrames = timeToLive;
    posX = startX;
    posY = startY;
    frameCount = timeToLive;
    frames = frame_s;
    onEndItem = onEndThenSpawn;
    
    // Starts on the last frame, since frames are chosen by remaining life, which is full at start.
    frameIndex = frames.length - 1;
    previousFrame = frames.length - 1;
    animation.play(frames[frameIndex], true, true);
  }
  
  public final void setPath(int[][] unused_p, int unused_s, int unused_hp) throws Exception {
    // fixed positions, not paths.
  }
  
  public final int getWidth() {
    return animation.getFrameWidth();
  }
  
  public final int getHeight() {
    return animation.getFrameHeight();
  }
  
  public final void update() throws Exception {
    super.update();
    
    previousFrame = frameIndex;
    // Maps remaining life to a frame, e.g. 3 frames, life 30, 15 left: 15*3/30 = 1, plus 1 gives
    // 2; the clamps keep the result in range.
    frameIndex = (remainingFrames * frames.length) / frameCount;
    frameIndex++;
    if (frameIndex >= frames.length) frameIndex = frames.length - 1;
    if (frameIndex < 0) frameIndex = 0;
    // At zero life a single-frame sprite gets index -1; paint then reads frames[-1], so paint must
    // not run in that state.
    if (remainingFrames == 0) {
      if (frames.length == 1) {
        frameIndex = -1;
      } else {
        frameIndex = 0;
      }
    }
    // Restarts the animation only when the frame changes, so a frame is not reset each update.
    if (frameIndex != previousFrame) {
      animation.play(frames[frameIndex], true, true);
    }
  }

  public final void explode() throws Exception {
    super.explode();

    previousFrame = frameIndex;
    frameIndex = 0;
    // Effects spawn only when the sprite was not already on frame 0, so a repeated explode adds no
    // more.
    if (frameIndex != previousFrame) {
      animation.play(frames[frameIndex], true, true);
      level.spawnEffect(
        posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
        posY - Rand.range(0, animation.getFrameHeight()), 
        6);
      level.spawnEffect(
        posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
        posY - Rand.range(0, animation.getFrameHeight()), 
        6);
      level.spawnEffect(
        posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
        posY - Rand.range(0, animation.getFrameHeight()), 
        6);
      level.spawnEffect(
        posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
        posY - Rand.range(0, animation.getFrameHeight()), 
        6);
    }
  }

  public final void onTick(int elapsed) throws Exception {
    // Scores only while alive; the end check follows the tick, so the drop and effects happen
    // once, on the tick that reaches zero.
    if (remainingFrames > 0){
      super.onTick(elapsed);
      level.addScore(1);
      level.addBonus(1);
      
      if (remainingFrames == 0) {
        // A negative onEndItem means nothing is dropped.
        if (onEndItem >= 0) {
          level.dropItem(posX, posY, onEndItem);
        }
        level.spawnEffect(
            posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
            posY - Rand.range(0, animation.getFrameHeight()), 
            6);
          level.spawnEffect(
            posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
            posY - Rand.range(0, animation.getFrameHeight()), 
            6);
          level.spawnEffect(
            posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
            posY - Rand.range(0, animation.getFrameHeight()), 
            6);
          level.spawnEffect(
            posX + Rand.range(-animation.getFrameWidth() / 2, animation.getFrameWidth() / 2), 
            posY - Rand.range(0, animation.getFrameHeight()), 
            6);
      }
    }
  }
  public final void paint(Graphics g, boolean restored) {
    if (frames[frameIndex] >= 0) {
      animation.draw(
        g, ArrowDrawer.identityFirst(posX) + Level.scrollX, ArrowDrawer.identityFirst(posY) + Level.scrollY, false);
    }
  }
}
