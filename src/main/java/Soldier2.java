/*
 * Drives a foot enemy that walks between waypoints, stops to shoot and dodges some hits sideways.
 * After its death animation it either registers itself with the level or drops an item. setPath
 * must run first; it picks one of two animation halves by whether the start lies above groundY,
 * and it sets shot and dodge limits from Level.difficulty. updateLogic lets the base class call
 * shotDown on zero health, then animate applies the current state and calls advance when that
 * state ends. The state codes are 0 walk, 1 shoot, 2 dodge, 3 dying, 4 registered after death, 5
 * pause before shooting and 6 path finished.
 */
import javax.microedition.lcdui.Graphics;

public final class Soldier2 extends Unit {
    /**
     * Percent chance, from 0 to 100, that a shot uses the waiting animation, which fires later in
     * its frames.
     */
    private int flinchChance;
    private boolean waiting;
    /**
     * Percent compared against a 1 to 100 roll on each shot; the result goes to spawnShot as a
     * flag.
     */
    private int shootChance;
    /**
     * Dodges left after the free first one, set per difficulty.
     */
    private int shotsLeft;
    /**
     * Edge margin for dodging: the width of the dodge animation's first frame plus 7 px per dodge
     * frame, matching the 7 px per tick dodge movement. A 30 px frame with 6 frames gives 72.
     */
    private int rightLimit;
    /**
     * Makes the first hit a dodge whatever shotsLeft and the dodge roll say, as long as a later
     * waypoint remains.
     */
    private boolean firstShot;
    /**
     * Either 0 or half the animation count; it is added to every animation index to choose the
     * upper or the lower set.
     */
    private int frameOffset;

    public Soldier2(Level level) throws Exception {
        super();
        this.sprite = new AnimationSet("sold2.anm", true, true, ArrowDrawer.cache);
        this.game = level;
    }

    /**
     * Aggression and flinchChance are clamped to 1..100 and 0..100 because they are compared with
     * rolls in those ranges. A difficulty outside 1 to 5 leaves attackDelay, shootChance and
     * shotsLeft unchanged. With health 1, any hit of at least 1 that is not dodged kills.
     */
    public final void setPath(int[][] newPath, int aggression, int flinchChance) throws Exception {
        this.state = 0;
        this.path = newPath;
        this.pathIndex = 0;
        this.posX = this.path[this.pathIndex][0];
        this.posY = this.path[this.pathIndex][1];
        this.chooseDirection();
        ++this.pathIndex;
        this.frameOffset = (this.posY < Level.groundY) ? 0 : (this.sprite.getAnimationCount() / 2);
        this.sprite.play(2 + this.frameOffset, true, true);
        this.aggression = aggression;
        if (this.aggression < 1) {
            this.aggression = 1;
        }
        else if (this.aggression > 100) {
            this.aggression = 100;
        }
        this.flinchChance = flinchChance;
        if (this.flinchChance < 0) {
            this.flinchChance = 0;
        }
        else if (this.flinchChance > 100) {
            this.flinchChance = 100;
        }
        this.waiting = false;
        switch (Level.difficulty) {
            case 1: {
                this.attackDelay = 14;
                this.shootChance = 10;
                this.shotsLeft = 1;
                break;
            }
            case 2: {
                this.attackDelay = 14;
                this.shootChance = 25;
                this.shotsLeft = 2;
                break;
            }
            case 3: {
                this.attackDelay = 10;
                this.shootChance = 50;
                this.shotsLeft = 2;
                break;
            }
            case 4: {
                this.attackDelay = 10;
                this.shootChance = 75;
                this.shotsLeft = 2;
                break;
            }
            case 5: {
                this.attackDelay = 8;
                this.shootChance = 90;
                this.shotsLeft = 3;
                break;
            }
        }
        this.cooldown = this.attackDelay;
        this.health = 1;
        this.done = 0;
        this.firstShot = true;
        this.rightLimit = this.sprite.getFrameWidthAt(6, 0);
        for (int i = 0; i < this.sprite.getFrameCountOf(6); ++i) {
            this.rightLimit += 7;
        }
    }

    public final void updateLogic() throws Exception {
        super.updateLogic();
        this.animate();
    }

    public final void update() {
        this.sprite.advanceFrame();
    }

    public final int getWidth() {
        return this.sprite.getFrameWidth();
    }

    public final int getHeight() {
        return this.sprite.getFrameHeight();
    }

    public final void takeDamage(int damage) {
        // Hits during a dodge, death or the registered state are ignored.
        if (this.state != 2 && this.state != 3 && this.state != 4) {
            // Dodge instead of taking the hit while dodges remain
            if ((this.firstShot || Rand.nextInt(0, 9) > 5 && this.shotsLeft > 0) && this.pathIndex + 1 < this.path.length) {
                // Dodges away from a screen edge when within rightLimit of it, so the dodge stays
                // on screen. Otherwise it keeps its direction, except on a roll above 7, which
                // reverses it.
                if (this.posX > Level.screenWidth - this.rightLimit) {
                    this.direction = -1;
                    this.facingLeft = true;
                }
                else if (this.posX < this.rightLimit) {
                    this.direction = 1;
                    this.facingLeft = false;
                }
                else if (Rand.nextInt(0, 9) > 7) {
                    if (this.direction == 1) {
                        this.direction = -1;
                    }
                    else {
                        this.direction = 1;
                    }
                    this.facingLeft = !this.facingLeft;
                }
                this.state = 2;
                this.sprite.play(6 + this.frameOffset, true, false);
                --this.shotsLeft;
                this.firstShot = false;
                // Returns without touching health, so a dodged hit costs nothing.
                return;
            }
            this.health -= damage;
            if (this.health < 0) {
                this.health = 0;
            }
        }
    }

    public final void shotDown() {
        // Guarded by state, so score and hits are added once even though the base class calls this
        // each tick at zero health.
        if (this.state != 3 && this.state != 4) {
            this.state = 3;
            this.sprite.play(7 + this.frameOffset, true, false);
            this.game.addScore(410);
            this.game.addHits(1);
        }
    }

    /**
     * Each call finishes the current state, picks the next one, and the second switch starts its
     * animation. Arriving at a waypoint (0) or ending a dodge (2) leads to shooting when
     * aggression is at least a 1 to 100 roll, so aggression 100 always shoots. A pause (5) always
     * leads to shooting. After shooting (1) the unit heads for the next waypoint, pausing instead
     * of walking when that waypoint has the same x.
     */
    private void advance() {
        if (this.pathIndex + 1 == this.path.length) {
            this.state = 6;
            this.finish();
            return;
        }
        final int currentX = this.path[this.pathIndex][0];
        final int nextX = this.path[this.pathIndex + 1][0];
        switch (this.state) {
            case 0: {
                // Snaps to the waypoint, because 4 px walking steps can overshoot it by up to 3
                // px.
                this.posX = currentX;
                if (this.aggression >= Rand.nextInt(1, 100)) {
                    // waiting is true only when flinchChance beats a 1 to 99 roll.
                    this.waiting = (this.flinchChance > 0 && this.flinchChance > Rand.nextInt(1, 99));
                    this.state = 1;
                    break;
                }
                if (currentX == nextX) {
                    this.state = 5;
                    break;
                }
                if (currentX > nextX) {
                    this.direction = -1;
                    this.facingLeft = true;
                }
                else if (currentX < nextX) {
                    this.direction = 1;
                    this.facingLeft = false;
                }
                ++this.pathIndex;
                this.state = 0;
                break;
            }
            case 5: {
                this.waiting = (this.flinchChance > 0 && this.flinchChance > Rand.nextInt(1, 99));
                this.state = 1;
                break;
            }
            case 2: {
                if (this.aggression >= Rand.nextInt(1, 100)) {
                    this.waiting = (this.flinchChance > 0 && this.flinchChance > Rand.nextInt(1, 99));
                    this.state = 1;
                    break;
                }
                // After a dodge pathIndex is unchanged, so the unit turns back toward the same
                // waypoint.
                if (this.posX > currentX) {
                    this.direction = -1;
                    this.facingLeft = true;
                }
                else if (this.posX < currentX) {
                    this.direction = 1;
                    this.facingLeft = false;
                }
                this.state = 0;
                break;
            }
            case 1: {
                // currentX and nextX were read before this increment, so they compare the waypoint
                // just left with the new target.
                ++this.pathIndex;
                if (currentX == nextX) {
                    this.state = 5;
                    break;
                }
                if (currentX > nextX) {
                    this.direction = -1;
                    this.facingLeft = true;
                }
                else if (currentX < nextX) {
                    this.direction = 1;
                    this.facingLeft = false;
                }
                this.state = 0;
                break;
            }
        }
        switch (this.state) {
            case 0: {
                this.sprite.play(2 + this.frameOffset, true, true);
                break;
            }
            case 1: {
                this.sprite.play(this.waiting ? (5 + this.frameOffset) : (4 + this.frameOffset), true, false);
                break;
            }
            case 5: {
                // Restarts the pause countdown on every entry to state 5.
                this.cooldown = this.attackDelay;
                this.sprite.play(3 + this.frameOffset, true, true);
                break;
            }
        }
    }

    private void animate() throws Exception {
        switch (this.state) {
            case 5: {
                // The pre-decrement makes the pause last attackDelay + 1 ticks, so 14 gives 15.
                if (--this.cooldown < 0) {
                    this.advance();
                    break;
                }
                break;
            }
            case 0: {
                this.posX += 4 * this.direction;
                // Arrival means reaching or passing the waypoint's x in the direction of travel.
                if (this.direction == -1 && this.posX <= this.path[this.pathIndex][0]) {
                    this.advance();
                    break;
                }
                if (this.direction == 1 && this.posX >= this.path[this.pathIndex][0]) {
                    this.advance();
                    break;
                }
                break;
            }
            case 1: {
                // A normal shot fires on the middle frame and a waiting one on the second-to-last
                // frame.
                if (!this.waiting && this.sprite.currentFrame == this.sprite.getFrameCount() / 2) {
                    this.game.spawnShot(this.posX, this.posY, this.shootChance >= Rand.nextInt(1, 100), 0);
                }
                else if (this.waiting && this.sprite.currentFrame == this.sprite.getFrameCount() - 2) {
                    this.game.spawnShot(this.posX, this.posY, this.shootChance >= Rand.nextInt(1, 100), 0);
                }
                if (this.sprite.finished) {
                    this.advance();
                    break;
                }
                break;
            }
            case 2: {
                // Checked before moving, so the tick on which the animation ends adds no step.
                if (this.sprite.finished) {
                    this.advance();
                    break;
                }
                this.posX += 7 * this.direction;
                break;
            }
            case 3: {
                if (this.sprite.finished) {
                    // After the death animation, a roll above 35 keeps the unit with done still 0
                    // and hands it to registerSoldier, ignoring any exception. Any other roll
                    // drops item 11 and marks the unit done.
                    if (Rand.nextInt(0, 99) > 35) {
                        this.state = 4;
                        try {
                            this.game.registerSoldier(this);
                        }
                        catch (Exception ex) {}
                        break;
                    }
                    this.game.dropItem(this.posX, this.posY, 11);
                    this.done = 1;
                    break;
                }
                break;
            }
        }
    }

    public final void paint(final Graphics graphics, final boolean flag) {
        super.paint(graphics, flag);
    }
}
