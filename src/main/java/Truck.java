/*
 * An enemy vehicle that drives horizontally between waypoints and stops at each one to spawn
 * units. setPath places it and sets per-difficulty spawn counts, and each updateLogic runs one
 * step of updateState. At a stop it drops for a timer, spawns units on paths that leave past a
 * screen edge, waits out a cooldown, then heads for the next waypoint. shotDown scores the kill
 * once and plays the wreck animation, after which done becomes 1.
 */
import javax.microedition.lcdui.Graphics;

public final class Truck extends Unit {
  private int dropCooldownFrames;
  private int dropTimer;
  private int minDrops;
  private int maxDrops;
  private boolean movingLeft;
  private boolean reachedEdge;
  
  public Truck(Level level0) throws Exception {
    sprite = new AnimationSet("truck.anm", true, true, ArrowDrawer.cache);
    game = level0;
  }
  
  public final void setPath(int[][] p, int unused_s, int unused_hp) throws Exception {
    state = 0;
    path = p;
    pathIndex = 0;
    posX = path[pathIndex][0];
    posY = path[pathIndex][1];
    chooseDirection();
    
    pathIndex++;

    sprite.play(0, true, true);
    
    switch (Level.difficulty) {
      case 1: {
        minDrops = 1;
        maxDrops = 2;
        break;
      }
      case 2: {
        minDrops = 1;
        maxDrops = 3;
        break;
      }
      case 3: {
        minDrops = 2;
        maxDrops = 3;
        break;
      }
      case 4: {
        minDrops = 3;
        maxDrops = 4;
        break;
      }
      case 5: {
        minDrops = 3;
        maxDrops = 4;
        break;
      }
    }
    movingLeft = false;
    reachedEdge = false;
    
    // Timings in updates: dropping lasts until dropTimer falls below 0, which is 11 updates from
    // 10, and waiting lasts 36 updates from 35.
    attackDelay = 35;
    dropCooldownFrames = 10;
    dropTimer = dropCooldownFrames;
    cooldown = attackDelay;
    
    health = 5;
    done = 0;
  }
  
  public final void updateLogic() throws Exception {
    super.updateLogic();
    
    updateState();
  }
  
  public final void update() {
    sprite.advanceFrame();
  }
  
  public final int getWidth() {
    return sprite.getFrameWidth();
  }
  
  public final int getHeight() {
    return sprite.getFrameHeight();
  }
  
  public final void shotDown() throws Exception {
    // The state guard makes a repeat call do nothing, so the score, hits and bonus roll happen
    // once per truck. A bonus needs a roll below 20 minus difficulty, so at difficulty 3 only
    // rolls from 0 to 16 drop one.
    if (state != 2) {
      state = 2;
      sprite.play(2, true, true);
      game.addScore(3000);
      game.addHits(5);
      if (Rand.nextInt(0, 99) < 20 - Level.difficulty) {
        game.dropBonus(posX, posY);
      }
    }
  }
  
  private void advanceWaypoint() {
    // Arriving at the last waypoint ends the run without a stop there. Example with three
    // waypoints: the truck arrives at path[1], drops, waits, then turns toward path[2] with
    // pathIndex 2. Arriving there makes pathIndex+1 equal 3, so the state becomes 4.
    if ((pathIndex + 1) == path.length) {
      state = 4;
      finish();
    } else {
      int currentX = path[pathIndex][0];
      int nextX = path[pathIndex + 1][0];
      
      // The first switch picks the next state: moving snaps x onto the waypoint and starts
      // dropping, dropping turns to waiting, and waiting faces the next waypoint and resumes
      // moving. The second switch then sets that state's timer and animation.
      switch (state) {
        case 0: {
          posX = currentX;
          state = 1;
          break;
        }
        case 1: {
          state = 3;
          break;
        }
        case 3: {
          if (currentX > nextX) {
            direction = -1;
            facingLeft = true;
          } else if (currentX < nextX) {
            direction = 1;
            facingLeft = false;
          }
          pathIndex++;
          state = 0;
          break;  
        }
      }
      switch (state) {
        case 0: {
          sprite.play(0, true, true);
          break;
        }
        case 1: {
          dropTimer = dropCooldownFrames;
          sprite.play(1, true, true);
          break;
        }
        case 3: {
          cooldown = attackDelay;
          sprite.play(1, true, true);
          break;
        }
      }
    }
  }
  
  private void spawnBomb() throws Exception {
    int sx = posX;
    int ex = posX;
    int mx = posX;
    int y = posY- 3;
    
    int choice;
    // With neither flag set, Rand.nextInt(0, 1) picks the case. Case 0 sets movingLeft, which
    // forces case 1 next, and case 1 sets reachedEdge, which forces case 0 next, so the first two
    // spawns head to opposite sides. Once both flags are set, cases 2 and 3 place the midpoint 48
    // to 96 pixels to either side.
    if (movingLeft || reachedEdge) {
      if (movingLeft && reachedEdge) {
        choice = Rand.nextInt(2, 3);
      } else if (movingLeft) {
        choice = 1;
      } else {
        choice = 0;
      }
    } else {
      choice = Rand.nextInt(0, 1);
    }

    switch (choice) {
      case 0: {
        movingLeft = true;
        mx = posX - 24;
        ex = -24;
        break;
      }
      case 1: {
        reachedEdge = true;
        mx = posX + 24;
        ex = Level.screenWidth + 24;
        break;
      }
      case 2: {
        mx = posX - Rand.nextInt(48, 96);
        ex = -24;
        break;
      }
      case 3: {
        mx = posX + Rand.nextInt(48, 96);
        ex = Level.screenWidth + 24;
        break;
      }      
    }
    int[][] p = new int[][] {
        {sx, y},
        {mx, y},
        {ex, y},
    };

    game.spawnUnit(p);
  } 

  // states: 0 moving, 1 dropping, 2 destroyed, 3 waiting, 4 finished
  private void updateState() throws Exception {
    switch (state) {
      case 0: {
        // Moves 4 pixels per update and counts a waypoint as reached once x passes it;
        // advanceWaypoint then snaps x back onto the waypoint.
        posX += direction * 4;
        if (direction == -1) {
          if (posX <= path[pathIndex][0]) {
            advanceWaypoint();
          }
        } else if (direction == 1) {
          if (posX >= path[pathIndex][0]) {
            advanceWaypoint();
          }
        }
        break;
      }
      case 1: {
        dropTimer--;
        if (dropTimer < 0) {
          int drops = Rand.nextInt(minDrops, maxDrops);
          for (int i = 0; i < drops; i++) {
            spawnBomb();
          }
          advanceWaypoint();
        }
        break;  
      }
      case 3: {
        cooldown--;
        if (cooldown < 0) {
          advanceWaypoint();
        }
        break;
      }
      case 2: {
        if (sprite.finished) done = 1;
        break;
      }
    }
  }
  
  public final void paint(Graphics g, boolean restored) {
    super.paint(g, restored);
  }
}
