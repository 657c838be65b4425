/*
 * Models one enemy of a level, picking its initialiser, its AI routine and its death effect from
 * kind. The level drives it through updateAI for behaviour, update for animation frames, paint for
 * drawing and takeDamage for hits. Group kinds start with fresh false: on their first updateAI
 * they call level.spawnEnemy for followers, throwers or sections, re-initialise them, and then
 * manage them through the children array. Enemies share the level's score, clearWave,
 * targetProgress and currentProgress. The wave counts as complete once every enemy with forward
 * set is done.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Widget
{
   /**
    * Matched against the ID_ constants in the constructor, updateAI, finish, takeDamage, update
    * and paint.
    */
   public int kind;             // enemy type
   public int health;           // remaining hit points
   /**
    * State 0 is the active phase for every kind. Values 1 to 3 are kind-specific phases, and for
    * sections 3 is also STATE_GRID_OUT.
    */
   public int state;            // AI state, 98 = dying, 99 = removed
   public int waypointIndex;    // next waypoint in the path
   public int dir;              // horizontal travel direction
   public AnimationSet sprite;  // animated graphics
   public int killScore;        // value passed to the level when killed
   public int waitTimer;        // per-state wait counter
   public int tick;             // tick counter used by fadeOut
   /**
    * Once 1, updateAI skips the AI dispatch and takeDamage ignores hits.
    */
   public int done;             // 1 once fully removed from the level
   public Level level;          // parent level

   // path following: previous waypoint plus start flags
   public boolean fresh;        // false until the children have been spawned
   public int lastX;
   public int lastY;
   public boolean introDone;    // first waypoint reached
   public boolean pendingAnim;  // waiting for a one-shot animation to finish
   /**
    * Only enemies with forward set are counted by the wave-complete check at the end of updateAI.
    */
   public boolean forward;      // leader of its group vs. spawned follower

   // bouncer AI: sprite is revealed while it enters, shots from sprite pieces
   public int[] dice;           // pieces to shoot from, [2] = the one not rolled
   /**
    * shotTimer starts one below this, so the first bouncer volley comes on the first shooting
    * update.
    */
   public int shotInterval = 30; // updates between volleys
   public int shotTimer;        // update counter toward the next volley
   public int hitRange;         // half-width of the hit test
   public boolean revealing;    // true while the sprite is still being revealed
   public int progress;         // currently revealed height
   public int progressStep;     // reveal rate per update

   // group enemies: sub-enemies and saved construction args
   public String spriteName;
   /**
    * Each row is {x, y}; the same array is passed to spawnEnemy for every child.
    */
   public int[][] waypoints;
   /**
    * Base hit points derived from the constructor's hp; the initialisers scale it per kind.
    */
   public int reach;
   public Enemy[] children;
   public int childCount;
   /**
    * Set to i + 1 by the patroller leader; the follower stops once it passes waypoints[index].
    */
   public int index;

   private static final int ANIM_GRID = 0;
   private static final int ANIM_HOOVES = 1;
   private static final int ANIM_SHAKE = 2;
   private static final int ANIM_FLY = 3;
   private static final int ANIM_ATTACK = 4;

   private static final int WALKER_SPEED = 3;
   private static final int BOUNCER_SPEED = 2;
   private static final int PATROLLER_SPEED = 4;

   private static final int FADE_DURATION = 28;
   private static final int FADE_SPAWN_RATE = 2;
   private static final int FADE_BURST = 5;

   private static final int STATE_GRID_OUT = 3;
   private static final int STATE_DYING = 98;
   private static final int STATE_REMOVED = 99;

   private static final int ID_WALKER = 1;
   private static final int ID_BOUNCER = 2;
   private static final int ID_PATROLLER = 3;
   private static final int ID_SPAWNER = 4;
   private static final int ID_GOAT = 5;
   private static final int ID_PHANTOM = 6;
   private static final int ID_PROJECTILE = 7;
   private static final int ID_GRID_PIECE = 8;

   // volley spacing
   private static final int GRID_BOLT_SPACING = 65;

   // dice shot flurry
   private static final int DICE_SHOT_GAP = 4;           // ticks between the 3 dice shots
   private static final int DICE_COUNT = 3;

   private static final int FAN_SIZE_MID = 5;

   public Enemy(Level parent, int[][] waypoints, int kind, int hp,
                String spriteFile) throws Exception
   {
      this.level = parent;
      this.waypoints = waypoints;
      this.kind = kind;
      // Example: hp 100 gives reach 90. Any hp up to 22 gives under 20 (22 * 9 / 10 = 19), so
      // reach falls back to the level's raised targetProgress instead.
      reach = hp * 9 / 10;
      if (reach < 20)
      {
         level.targetProgress += 18;
         reach = level.targetProgress * 9 / 10;
      }
      spriteName = spriteFile;
      sprite = new AnimationSet(spriteFile, false, true, ArrowDrawer.cache);
      done = 0;
      childCount = 0;
      // Kinds whose initialiser leaves fresh alone keep true here and run their AI directly; this
      // includes the spawned kinds 6, 7 and 8.
      fresh = true;

      // Kinds 7 and 8 get no initialiser here; the leader that spawned them calls initAtWaypoint
      // or initSegment on the result.
      switch (this.kind)
      {
         case ID_WALKER:
            initWalker();
            return;
         case ID_BOUNCER:
            initBouncer();
            return;
         case ID_PATROLLER:
            initPatroller();
            return;
         case ID_SPAWNER:
            initAtWaypoint(0);
            return;
         case ID_GOAT:
            initSegment(0);
            return;
         case ID_PHANTOM:
            initDormant();
            return;
      }
   }

   // --- Initialisers ---

   private void initWalker()
   {
      health = reach;
      state = 0;
      sprite.play(ANIM_GRID, true, true);
      waypointIndex = 0;
      // Starts on waypoint 0 and heads for waypoint 1, with lastX/lastY as the start of the
      // current leg.
      posX = waypoints[waypointIndex][0];
      posY = waypoints[waypointIndex][1];
      lastX = posX;
      lastY = posY;
      ++waypointIndex;
      introDone = false;
      pendingAnim = false;
      dir = 1;
      tick = 0;
      forward = true;
      killScore = 60000;
   }

   private void initBouncer()
   {
      health = reach;
      state = 0;
      sprite.play(ANIM_GRID, true, true);
      waypointIndex = 0;
      posX = waypoints[waypointIndex][0];
      posY = waypoints[waypointIndex][1];
      lastX = posX;
      lastY = posY;
      ++waypointIndex;
      introDone = false;
      pendingAnim = false;
      dir = 1;
      tick = 0;
      forward = true;

      // The sprite is revealed while it moves between the first
      // two waypoints; the step is chosen so the reveal is
      // complete by the time that gap has been covered.
      dice = new int[DICE_COUNT];
      for (int i = 0; i < dice.length; ++i)
      {
         dice[i] = 0;
      }
      // Primed so shotTimer reaches shotInterval on the first update where shooting is allowed.
      shotTimer = shotInterval - 1;
      // Example: first two waypoints at y 0 and y 100 give travel 50; a 120-high frame gives step
      // 2, while a 40-high frame gives 0, which is raised to 1.
      int travel = Math.abs(waypoints[0][1] - waypoints[1][1]) / 2;
      progressStep = getHeight() / travel;
      if (progressStep < 1)
      {
         progressStep = 1;
      }
      progress = 0;
      revealing = true;
      // Example: a 60-wide frame gives 10, so hits must land strictly within 10 pixels of posX.
      hitRange = sprite.getFrameWidth() / 6;
      killScore = 70000;
   }

   private void initPatroller() throws Exception
   {
      // dir -1 makes the leader walk left; fresh false makes its first updateAI spawn the
      // followers.
      health = reach / 2;
      state = 0;
      sprite.play(ANIM_GRID, true, true);
      waypointIndex = 0;
      posX = waypoints[waypointIndex][0];
      posY = waypoints[waypointIndex][1];
      ++waypointIndex;
      dir = -1;
      tick = 0;
      forward = true;
      fresh = false;
      waitTimer = 50;
      killScore = 5000;
   }

   private void initDormant()
   {
      dir = -1;
      forward = false;
      killScore = 5000;
      waitTimer = 30;
      // Dormant followers are neither updated nor painted until the leader calls initChild, which
      // sets state 0.
      state = STATE_REMOVED;
   }

   // --- Initialisers for sub-enemies ---

   private void initChild(int position)
   {
      health = reach / 5;
      state = 0;
      sprite.play(ANIM_HOOVES, true, true);
      // Line the relaunched units up by their frame width.
      posX = waypoints[0][0] + sprite.getFrameWidth() * position;
      posY = waypoints[0][1];
      // Aims at waypoint 1, skipping the leader's start point.
      waypointIndex = 1;
      tick = 0;
      waitTimer = 30;
   }

   private void initAtWaypoint(int waypoint)
   {
      health = reach / 3 - 1;
      state = 0;
      // State 0 of updateThrower and updateSpawner waits for this animation to report finished.
      sprite.play(ANIM_GRID, true, false);
      posX = waypoints[waypoint][0];
      posY = waypoints[waypoint][1];
      tick = 0;
      forward = true;
      killScore = 40000;
      // Only the leader at waypoint 0 spawns children; the throwers spawned at waypoints 1 and 2
      // keep fresh true and run updateThrower at once.
      if (waypoint == 0)
      {
         fresh = false;
      }
   }

   private void initSegment(int segment)
   {
      state = 0;
      if (segment == 0)
      {
         forward = true;
         sprite.play(ANIM_SHAKE, true, false);
         fresh = false;
         health = reach;
      }
      else
      {
         forward = false;
         sprite.play(ANIM_GRID, true, false);
         // Every later section starts with this fixed health, and updateSpawner restores the same
         // value when it respawns.
         health = 12;
      }
      posX = waypoints[segment][0];
      posY = waypoints[segment][1];
      tick = 0;
      // Sections are worth only this value to addScore when they die.
      killScore = 10;
   }

   // --- Public accessors ---

   public final int getWidth()
   {
      return sprite.getFrameWidth();
   }

   public final int getHeight()
   {
      return sprite.getFrameHeight();
   }

   // --- Lifecycle ---

   public final void finish() throws Exception
   {
      // One fade step or one burst; done is then forced to 1 whatever fadeOut's tick reached.
      switch (kind)
      {
         case ID_WALKER:
         case ID_BOUNCER:
            fadeOut();
            break;
         default:
            explode();
            break;
      }
      done = 1;
   }

   public final void takeDamage(int damage, int hitX)
   {
      // Enemies that are dying, removed or done ignore further hits and award no score.
      if (done == 1 || state == STATE_DYING || state == STATE_REMOVED)
      {
         return;
      }
      // Bouncers only take hits near the horizontal centre of the sprite.
      if (kind == ID_BOUNCER)
      {
         // The bounds are strict, so a hit exactly hitRange from posX misses.
         if (hitX <= posX - hitRange || hitX >= posX + hitRange)
         {
            return;
         }
      }
      // Sections give no score per hit, only killScore when their health runs out.
      if (kind != ID_GRID_PIECE)
      {
         level.addScore(damage);
      }
      health -= damage;
      if (health <= 0)
      {
         // Dying only marks the enemy; the kind's update routine removes it on later updates.
         state = STATE_DYING;
         health = 0;
         // killScore is the kill value set by each initialiser.
         level.addScore(killScore);
      }
   }

   public final void updateAI() throws Exception
   {
      // Removed enemies skip AI, so dormant followers stay idle until relaunched.
      if (done != 1 && state != STATE_REMOVED)
      {
         switch (kind)
         {
            default:
               break;
            case ID_WALKER:
               updateWalker();
               break;
            case ID_BOUNCER:
               updateBouncer();
               break;
            case ID_PATROLLER:
            case ID_PHANTOM:
               if (fresh)
               {
                  updatePatroller();
                  break;
               }
               // Spawn one follower per inner waypoint; three of
               // them are launched right away.
               childCount = waypoints.length - 2;
               children = new Enemy[childCount];
               for (int i = 0; i < childCount; ++i)
               {
                  // The leader's current health is passed as hp, so each follower's reach is 9/10
                  // of it.
                  children[i] = level.spawnEnemy(ID_PHANTOM, spriteName, health, waypoints);
                  children[i].index = i + 1;
               }
               children[5].initChild(1);
               children[3].initChild(2);
               children[1].initChild(3);
               fresh = true;
               break;
            case ID_SPAWNER:
            case ID_PROJECTILE:
               if (fresh)
               {
                  updateThrower();
                  break;
               }
               // Two more throwers at the following waypoints.
               childCount = 2;
               children = new Enemy[childCount];
               for (int i = 0; i < childCount; ++i)
               {
                  // initAtWaypoint(i + 1) then places the two throwers on waypoints 1 and 2.
                  children[i] = level.spawnEnemy(ID_PROJECTILE, spriteName, health, waypoints);
                  children[i].initAtWaypoint(i + 1);
               }
               fresh = true;
               break;
            case ID_GOAT:
            case ID_GRID_PIECE:
               if (fresh)
               {
                  updateSpawner();
                  break;
               }
               // Five sections at the following waypoints.
               childCount = 5;
               children = new Enemy[childCount];
               for (int i = 0; i < childCount; ++i)
               {
                  children[i] = level.spawnEnemy(ID_GRID_PIECE, spriteName, health, waypoints);
                  // Sections take waypoints 1 to 5, so the waypoint array needs at least 6 rows.
                  children[i].initSegment(i + 1);
               }
               fresh = true;
               break;
         }
      }

      // The wave is complete once every leader enemy is done.
      boolean allDead = true;
      // Runs on every updateAI call, even for done or removed enemies, and scans the whole
      // level.enemies array.
      for (int i = 0; i < level.enemies.length; ++i)
      {
         if (level.enemies[i].forward && level.enemies[i].done != 1)
         {
            allDead = false;
         }
      }
      if (allDead)
      {
         // The patroller and thrower checks compare against this value, so matching it marks the
         // wave as complete.
         level.currentProgress = level.targetProgress;
      }
   }

   // --- Walker ---

   private void updateWalker() throws Exception
   {
      if (state == 0)
      {
         int tx = waypoints[waypointIndex][0];
         int ty = waypoints[waypointIndex][1];
         // Direction is taken from the leg start rather than posX, so it stays fixed for the whole
         // leg.
         if (lastX == tx)
         {
            dir = 0;
         }
         else if (lastX < tx)
         {
            dir = 1;
         }
         else if (lastX > tx)
         {
            dir = -1;
         }
         posX += dir * WALKER_SPEED;
         // Stops on the waypoint rather than stepping past it.
         if ((posX - tx) * dir > 0)
         {
            posX = tx;
         }
         if (dir != 0)
         {
            // Linear interpolation along the leg. Example: leg (0,0) to (30,60) at posX 9 gives
            // posY 60 * 9 / 30 = 18.
            posY = (ty - lastY) * (posX - lastX) / (tx - lastX) + lastY;
         }
         else if (lastY < ty)
         {
            posY += WALKER_SPEED;
         }
         else if (lastY > ty)
         {
            posY -= WALKER_SPEED;
         }
         // Arrival needs both axes within 1 pixel, since WALKER_SPEED - 1 is 2 and the test is
         // strict.
         if (Math.abs(posX - tx) < WALKER_SPEED - 1
          && Math.abs(posY - ty) < WALKER_SPEED - 1)
         {
            lastX = tx;
            lastY = ty;
            ++waypointIndex;
            if (waypointIndex == waypoints.length)
            {
               // Wraps to 1, so waypoint 0 serves only as the spawn point.
               waypointIndex = 1;
            }
            if (introDone)
            {
               // Roll a chance to fire a volley.
               if (Rand.nextInt(0, 100) > 50)
               {
                  shootVolley();
               }
            }
            else
            {
               // First waypoint reached: play the one-shot animation.
               introDone = true;
               pendingAnim = true;
               sprite.play(ANIM_HOOVES, true, false);
            }
         }
         // The looping animation starts only after the one-shot animation set on first arrival has
         // finished.
         if (pendingAnim && sprite.finished)
         {
            pendingAnim = false;
            sprite.play(ANIM_SHAKE, true, true);
         }
      }
      else if (state == STATE_DYING)
      {
         // Called on every dying update until fadeOut sets done after FADE_DURATION ticks.
         level.clearWave();
         fadeOut();
      }
   }

   private void shootVolley() throws Exception
   {
      // Pick the volley layout and how many shots to spawn.
      int layout = Rand.nextInt(0, 2);
      // Layout 2 aims the volley around the screen centre; any other roll gives the offset,
      // diagonal layout.
      boolean diagonal = layout != 2;

      int numDusts = 0;
      // Both 4 and 5 shots give shotDxMax 2, which centres the spread on the third shot.
      int shotDxMax = (numDusts = Rand.nextInt(FAN_SIZE_MID - 1, FAN_SIZE_MID)) / 2;

      // numDusts - 3 floored at 1, so 4 shots give a biasMax of 1 and 5 shots give 2.
      int biasMax = numDusts - 2 - 1 < 1 ? 1 : numDusts - 2 - 1;
      int bias = Rand.nextInt(1, biasMax);

      int screenCenter = Level.scrollX + (Level.screenWidth / 2);
      // The diagonal test compares posX with half the screen width, since scrollX appears on both
      // sides; enemies on the left aim 65 pixels to their right.
      int flyOffset = !diagonal
            ? Rand.nextInt(screenCenter - GRID_BOLT_SPACING, screenCenter + GRID_BOLT_SPACING)
            : posX + Level.scrollX <= screenCenter ? posX + GRID_BOLT_SPACING : posX;

      for (int i = 0; i < numDusts; ++i)
      {
         // Example: 5 shots, diagonal, bias 1 give dx values -195, -130, 0, 65, 130; only shots 0
         // and 1 get the extra -65.
         int displace = i - shotDxMax;
         int dx = displace * GRID_BOLT_SPACING;
         if (diagonal && i <= bias)
         {
            dx += -GRID_BOLT_SPACING;
         }
         // Start points differ by only 2 pixels per slot; the spread comes from the third
         // argument.
         level.spawnDust(posX + displace * 2, posY, flyOffset + dx);
      }
   }

   // --- Bouncer ---

   private void updateBouncer() throws Exception
   {
      if (state == 0)
      {
         int tx = waypoints[waypointIndex][0];
         int ty = waypoints[waypointIndex][1];
         if (lastX == tx)
         {
            dir = 0;
         }
         else if (lastX < tx)
         {
            dir = 1;
         }
         else if (lastX > tx)
         {
            dir = -1;
         }
         // Unlike the walker, the bouncer has no overshoot clamp; it relies on the arrival test
         // below.
         posX += dir * BOUNCER_SPEED;
         if (dir != 0)
         {
            posY = (ty - lastY) * (posX - lastX) / (tx - lastX) + lastY;
         }
         else if (lastY < ty)
         {
            posY += BOUNCER_SPEED;
         }
         else if (lastY > ty)
         {
            posY -= BOUNCER_SPEED;
         }
         if (Math.abs(posX - tx) < BOUNCER_SPEED
          && Math.abs(posY - ty) < BOUNCER_SPEED)
         {
            lastX = tx;
            lastY = ty;
            ++waypointIndex;
            // After the last waypoint loop back to waypoint 2;
            // the first two are only used on entry.
            if (waypointIndex == waypoints.length)
            {
               // Waypoint 2 is the first point of the repeating loop.
               waypointIndex = 2;
            }
            if (!introDone)
            {
               introDone = true;
               pendingAnim = true;
               sprite.play(ANIM_HOOVES, true, false);
            }
         }
         if (revealing)
         {
            // Grows until it passes the frame height; paint clips the sprite to this many pixels
            // while revealing is true.
            progress += progressStep;
            if (progress > getHeight())
            {
               revealing = false;
            }
         }
         if (pendingAnim && sprite.finished)
         {
            pendingAnim = false;
            sprite.play(ANIM_SHAKE, true, true);
         }
         // Bouncers fire only after the entry animation has finished.
         if (introDone && !pendingAnim)
         {
            ++shotTimer;
            int sum;
            // Every shotInterval updates a new volley is rolled. dice[0] and dice[1] are distinct,
            // and for the pairs {1,2}, {1,3} and {2,3} the switch gives dice[2] as the third
            // value.
            if (shotTimer == shotInterval)
            {
               dice[0] = Rand.nextInt(1, 3);
               dice[1] = Rand.nextInt(1, 3);
               while (dice[0] == dice[1])
               {
                  dice[1] = Rand.nextInt(1, 3);
               }
               sum = dice[0] + dice[1];
               switch (sum)
               {
                  case 3:
                     dice[2] = 3;
                     break;
                  case 4:
                     dice[2] = 2;
                     break;
                  case 5:
                     dice[2] = 1;
                     break;
               }
               shotTimer = 0;
               // The first shot fires at once from piece dice[0], at the middle height of that
               // piece.
               level.spawnShot(posX + sprite.getOffsetX(dice[0]),
                               posY + sprite.getOffsetY(dice[0])
                                    - sprite.getPieceHeight(dice[0]) / 2,
                               true, 1);
            }
            else if (shotTimer == DICE_SHOT_GAP)
            {
               sum = posY + sprite.getOffsetY(dice[1]) - sprite.getPieceHeight(dice[1]) / 2;
               level.spawnShot(posX + sprite.getOffsetX(dice[1]), sum, true, 1);
            }
            else if (shotTimer == DICE_SHOT_GAP * 2)
            {
               sum = posY + sprite.getOffsetY(dice[2]) - sprite.getPieceHeight(dice[2]) / 2;
               level.spawnShot(posX + sprite.getOffsetX(dice[2]), sum, true, 1);
            }
         }
      }
      else if (state == STATE_DYING)
      {
         level.clearWave();
         fadeOut();
      }
   }

   private void fadeOut() throws Exception
   {
      // The box spans the middle two thirds of the width and the band from 3/4 to 1/4 of the
      // height above posY. Example: a 60x80 frame at (100, 200) gives x 80..120 and y 140..180.
      int x = posX - getWidth() / 3;
      int x2 = posX + getWidth() / 3;
      int y = posY - 3 * (getHeight() / 4);
      int y2 = posY - getHeight() / 4;
      // Ticks 0, 2, … 26 each spawn one small effect, 14 in all, before tick reaches
      // FADE_DURATION.
      if (tick % FADE_SPAWN_RATE == 0)
      {
         // A small effect every other tick.
         level.spawnEffect(Rand.nextInt(x, x2), Rand.nextInt(y, y2), 0);
      }
      ++tick;
      if (tick == FADE_DURATION)
      {
         // Final burst, then the enemy is done.
         for (int i = 0; i < FADE_BURST; ++i)
         {
            level.spawnEffect(Rand.nextInt(x, x2), Rand.nextInt(y, y2), 1);
         }
         // From here updateAI stops dispatching, and the wave check counts this enemy as done.
         done = 1;
      }
   }

   // --- Patroller (leader and followers) ---

   private void updatePatroller() throws Exception
   {
      if (state == 0)
      {
         // Leader and followers both have dir -1, so x only decreases here; a waypoint counts as
         // passed once posX is left of its x.
         posX += dir * PATROLLER_SPEED;
         if (posX < waypoints[waypointIndex][0])
         {
            ++waypointIndex;
            if (forward && waypointIndex == waypoints.length)
            {
               // The leader wraps back to the start and waits.
               posX = waypoints[0][0];
               state = 1;
               waitTimer = 50;
               waypointIndex = 1;
            }
            // A follower stops at its own waypoint.
            else if (!forward && waypointIndex - 1 == index)
            {
               posX = waypoints[waypointIndex - 1][0];
               state = 1;
               sprite.play(ANIM_SHAKE, true, false);
            }
         }
      }
      else if (state == 1)
      {
         // A waiting leader restarts its walk from waypoints[0][0] at its current posY.
         if (forward)
         {
            --waitTimer;
            if (waitTimer == 0)
            {
               // Relaunch removed followers, at most half the
               // group plus one.
               int released = 0;
               for (int i = 0; i < childCount; ++i)
               {
                  // Followers that died and exploded are in STATE_REMOVED but not done, so they
                  // can be relaunched.
                  if (children[i].state == STATE_REMOVED)
                  {
                     ++released;
                  }
               }
               if (released > 1)
               {
                  int toRelease = released;
                  // Example: 6 followers with 5 removed gives a cap of 6 / 2 + 1 = 4.
                  if (toRelease > childCount / 2 + 1)
                  {
                     toRelease = childCount / 2 + 1;
                  }
                  state = 0;
                  int slot = childCount - 1;
                  int position = 1;
                  // toRelease never exceeds the count of removed slots, so the downward scan finds
                  // enough of them before slot drops below 0.
                  while (toRelease > 0)
                  {
                     if (children[slot].state == STATE_REMOVED)
                     {
                        --toRelease;
                        children[slot].initChild(position);
                        ++position;
                     }
                     --slot;
                  }
               }
               else
               {
                  waitTimer = 50;
               }
            }
         }
         else if (sprite.finished)
         {
            // Move up and start the idle loop.
            posY -= 3;
            state = 2;
            sprite.play(ANIM_FLY, true, true);
         }
      }
      else if (state == 2)
      {
         // waitTimer starts at 30 from initChild and is set to 30 again after each attack.
         --waitTimer;
         if (waitTimer == 0)
         {
            state = 3;
            sprite.play(ANIM_ATTACK, true, false);
         }
      }
      else if (state == 3)
      {
         // Fire at the middle frame of the attack animation.
         if (sprite.currentFrame == sprite.getFrameCount() / 2)
         {
            level.spawnShot(posX, posY - sprite.getFrameHeight() / 2,
                            Rand.nextInt(1, 100) > 50, 1);
         }
         if (sprite.finished)
         {
            state = 2;
            sprite.play(ANIM_FLY, true, true);
            waitTimer = 30;
         }
      }
      else if (state == STATE_DYING)
      {
         // Explode; the leader also takes its followers down.
         explode();
         if (forward)
         {
            level.clearWave();

            for (int i = 0; i < children.length; ++i)
            {
               if (children[i].state != STATE_REMOVED)
               {
                  children[i].explode();
               }
               children[i].health = 0;
               children[i].done = 1;
            }
            done = 1;
            // Ends the wave at once, so the check below sends every other patroller into the dying
            // state.
            level.currentProgress = level.targetProgress;
         }
      }
      // Once the wave is complete, this enemy dies too.
      if (level.currentProgress >= level.targetProgress)
      {
         state = STATE_DYING;
      }
   }

   // --- Thrower ---

   private void updateThrower() throws Exception
   {
      if (state == 0)
      {
         if (sprite.finished)
         {
            state = 1;
            sprite.play(ANIM_HOOVES, true, true);
            waitTimer = 30;
         }
         return;
      }
      else if (state == 1)
      {
         --waitTimer;
         if (waitTimer == 0)
         {
            // A roll of 5 restarts the 30-update wait; any other value starts the attack
            // animation.
            if (Rand.nextInt(0, 5) == 5)
            {
               waitTimer = 30;
            }
            else
            {
               state = 2;
               sprite.play(ANIM_SHAKE, true, false);
               return;
            }
         }
         return;
      }
      else if (state == 2)
      {
         // Fire at the middle frame of the attack animation.
         if (sprite.currentFrame == sprite.getFrameCount() / 2)
         {
            // Throwers pass 4 as the last argument to spawnShot; patrollers and the section leader
            // pass 1.
            level.spawnShot(posX, posY - sprite.getFrameHeight() / 2,
                            Rand.nextInt(1, 100) > 50, 4);
         }
         if (sprite.finished)
         {
            state = 1;
            sprite.play(ANIM_HOOVES, true, true);
            waitTimer = 30;
         }
         return;
      }
      else if (state == STATE_DYING)
      {
         // done is set before the scan, so this thrower counts itself as done.
         done = 1;
         boolean allDone = true;
         for (int i = 0; i < level.enemies.length; ++i)
         {
            if (level.enemies[i].done != 1)
            {
               allDone = false;
            }
         }
         // Clear the wave once every enemy is done.
         if (allDone)
         {
            level.clearWave();
         }
         // Cleanup on death.
         explode();
      }
   }

   // --- Spawner (section container) ---

   private void updateSpawner() throws Exception
   {
      if (state == 0)
      {
         if (sprite.finished)
         {
            state = 1;
            // The leader (forward) idles with ANIM_FLY and a 50-update wait; sections use
            // ANIM_HOOVES and 30.
            if (!forward)
            {
               sprite.play(ANIM_HOOVES, true, true);
               waitTimer = 30;
            }
            else
            {
               sprite.play(ANIM_FLY, true, true);
               waitTimer = 50;
            }
         }
      }
      else if (state == 1)
      {
         --waitTimer;
         if (waitTimer == 0)
         {
            state = 2;
            if (!forward)
            {
               sprite.play(ANIM_HOOVES, true, false);
            }
            else
            {
               sprite.play(ANIM_FLY, true, false);
            }
         }
      }
      else if (state == 2)
      {
         if (sprite.currentFrame == sprite.getFrameCount() / 2)
         {
            if (!forward)
            {
               level.spawnShot(posX, posY - sprite.getFrameHeight() / 2,
                               Rand.nextInt(1, 100) > 50, 6);
            }
            else
            {
               level.spawnShot(posX, posY - sprite.getFrameHeight() / 2,
                               Rand.nextInt(1, 100) > 50, 1);
            }
         }
         if (sprite.finished)
         {
            state = 1;
            if (!forward)
            {
               sprite.play(ANIM_HOOVES, true, true);
               waitTimer = 30;
            }
            else
            {
               sprite.play(ANIM_FLY, true, true);
               waitTimer = 50;
            }
         }
      }
      else if (state == STATE_DYING)
      {
         // explode sets STATE_REMOVED first; sections then overwrite it with STATE_GRID_OUT below.
         explode();
         if (forward)
         {
            level.clearWave();
            done = 1;
            for (int i = 0; i < children.length; ++i)
            {
               // Sections already removed or waiting in STATE_GRID_OUT get no second burst, but
               // every section is still marked done.
               if (children[i].state != STATE_REMOVED
                && children[i].state != STATE_GRID_OUT)
               {
                  children[i].explode();
               }
               children[i].health = 0;
               children[i].done = 1;
            }
         }
         else
         {
            // A killed section is hidden for 25 updates and then comes back with 12 health, until
            // the leader dies.
            state = STATE_GRID_OUT;
            waitTimer = 25;
         }
      }
      else if (state == STATE_GRID_OUT)
      {
         --waitTimer;
         if (waitTimer == 0)
         {
            state = 0;
            sprite.play(ANIM_GRID, true, false);
            health = 12;
         }
      }
   }

   private void explode() throws Exception
   {
      // Uses the same effect box as fadeOut.
      int x = posX - getWidth() / 3;
      int x2 = posX + getWidth() / 3;
      int y = posY - 3 * (getHeight() / 4);
      int y2 = posY - getHeight() / 4;
      // Burst of effects, then the enemy is removed.
      for (int i = 0; i < 5; ++i)
      {
         level.spawnEffect(Rand.nextInt(x, x2), Rand.nextInt(y, y2), 1);
      }
      // Enemies that only explode are not marked done here; finish, the leaders and the thrower's
      // dying branch set done themselves.
      state = STATE_REMOVED;
   }

   // --- Per-frame ---

   public final void update()
   {
      // Hidden enemies do not advance frames, so their animation is held while they are removed or
      // waiting.
      if (state != STATE_REMOVED && (kind != ID_GRID_PIECE || state != STATE_GRID_OUT))
      {
         sprite.advanceFrame();
      }
   }

   public final void paint(Graphics g, boolean preview)
   {
      // Removed enemies and waiting sections are not drawn.
      if (state == STATE_REMOVED || (kind == ID_GRID_PIECE && state == STATE_GRID_OUT))
      {
         return;
      }
      // While revealing, only the revealed top part of the sprite is drawn.
      if (kind == ID_BOUNCER && revealing)
      {
         // The clip puts posX at the horizontal centre and posY at the bottom edge, so the top
         // progress pixels of the sprite are drawn.
         g.setClip(posX - getWidth() / 2 + Level.scrollX,
                   posY - getHeight() + Level.scrollY,
                   getWidth(), progress);
      }
      sprite.draw(g, posX + Level.scrollX,
                     posY + Level.scrollY, false);
      if (kind == ID_BOUNCER && revealing)
      {
         // Resets the clip to the full canvas rather than to the clip that was set before.
         g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
      }
   }
}
