/*
 * Drives an enemy that walks between waypoints, makes a slowing burst, then traces a falling arc
 * toward the player's x before making a return pass and moving on. setPath must run first: it
 * places the unit on the first waypoint and targets the second. Each tick, updateLogic lets the
 * base class call shotDown on zero health, then animate moves the unit for the current state.
 * animate calls advance when that state's end condition holds, and advance picks the next state
 * and starts its animation. The state codes are 0 walk, 1 burst (out or, with returning set,
 * back), 2 slow walk, 3 arc, 4 shot down and 5 path finished.
 */
import javax.microedition.lcdui.Graphics;

public final class Leaper extends Unit {
    /**
     * Horizontal step for the outward pass of state 1. It is reset to 10 on entry and halved
     * before each move, so the steps are 5, 2, 1, 1 and so on.
     */
    private int speed;
    /**
     * Holds the angle from the launch point to the player, not an x coordinate, and indexes the
     * ArcTable steps.
     */
    private int targetX;
    private int arcX;
    private int arcY;
    /**
     * Counts down in state 3 so the unit drifts one pixel every third tick.
     */
    private int frameTimer;
    /**
     * Start of the current straight segment; posY is interpolated between this point and the
     * current waypoint.
     */
    private int startX;
    private int startY;
    /**
     * True during the return pass of state 1 after the arc. It changes state 1's animation and
     * speed, and it decides whether advance steps to the next waypoint.
     */
    private boolean returning;

    public Leaper(Level level) throws Exception {
        this.sprite = new AnimationSet("chop.anm", true, true, ArrowDrawer.cache);
        this.game = level;
    }

    /**
     * Resets the unit onto newPath[0] with 5 health and faces it toward newPath[1], so newPath
     * needs at least two points. pathIndex ends at 1, which makes the second waypoint the first
     * target.
     */
    public final void setPath(int[][] newPath, int aggression, int flinchChance) {
        this.state = 0;
        this.sprite.play(0, true, true);
        this.path = newPath;
        this.pathIndex = 0;
        this.posX = this.path[this.pathIndex][0];
        this.posY = this.path[this.pathIndex][1];
        this.chooseDirection();
        this.startX = this.posX;
        this.startY = this.posY;
        this.returning = false;
        ++this.pathIndex;
        this.health = 5;
        this.done = 0;
    }

    public final void updateLogic() throws Exception {
        // Runs first, so zero health switches the unit to state 4 through shotDown before animate
        // moves it this tick.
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

    public final void shotDown() throws Exception {
        // Ignored once the unit is in state 4, so score is added once even though the base
        // updateLogic calls this every tick while health is zero.
        if (this.state != 4) {
            if (this.state == 1) {
                final int currentFrame = this.sprite.currentFrame;
                // In state 1 this picks between the two death animations. An outward pass past its
                // first frame, or a return pass whose frame is below the frame count, gets
                // animation 5; any other case gets 6.
                if (!this.returning && currentFrame > 0 || this.returning && currentFrame < this.sprite.getFrameCount()) {
                    this.sprite.play(5, true, false);
                }
                else {
                    this.sprite.play(6, true, false);
                }
            }
            else if (this.state == 0) {
                this.sprite.play(6, true, false);
            }
            else {
                this.sprite.play(5, true, false);
            }
            this.state = 4;
            this.game.addScore(7000);
            this.game.addHits(5);
            // The bonus chance falls as difficulty rises: at difficulty 3 the roll must be under
            // 17.
            if (Rand.nextInt(0, 99) < 20 - Level.difficulty) {
                this.game.dropBonus(this.posX, this.posY);
            }
        }
    }

    /**
     * Moves the state machine one step: the first switch picks the next state and the second
     * starts that state's animation. Reaching the last waypoint ends the path whatever the state
     * is. For one waypoint the order runs 0, then 1 outward, 2, 3, 1 returning, and back to 0 with
     * pathIndex one higher.
     */
    private void advance() {
        if (this.pathIndex + 1 == this.path.length) {
            this.state = 5;
            this.finish();
            return;
        }
        final int currentX = this.path[this.pathIndex][0];
        final int nextX = this.path[this.pathIndex + 1][0];
        switch (this.state) {
            case 0: {
                this.speed = 10;
                this.state = 1;
                break;
            }
            case 1: {
                if (!this.returning) {
                    this.state = 2;
                    break;
                }
                // Only the return pass moves on to the next waypoint, and the new segment starts
                // from where the unit stands.
                ++this.pathIndex;
                this.returning = false;
                this.state = 0;
                this.startX = this.posX;
                this.startY = this.posY;
                break;
            }
            case 2: {
                if (!this.returning) {
                    this.state = 3;
                    break;
                }
                this.state = 1;
                break;
            }
            case 3: {
                // Faces toward the following waypoint; an equal x keeps the current direction.
                if (currentX > nextX) {
                    this.direction = -1;
                    this.facingLeft = true;
                }
                else if (currentX < nextX) {
                    this.direction = 1;
                    this.facingLeft = false;
                }
                this.returning = true;
                this.startX = this.posX;
                this.startY = this.posY;
                this.state = 1;
                break;
            }
        }
        switch (this.state) {
            case 0: {
                this.sprite.play(0, true, true);
                break;
            }
            case 1: {
                if (!this.returning) {
                    this.sprite.play(1, true, false);
                    break;
                }
                this.sprite.play(4, true, false);
                break;
            }
            case 2: {
                this.sprite.play(2, true, true);
                break;
            }
            case 3: {
                // Equals groundY whenever groundY is not above topY, so the arc starts at that
                // height rather than at the unit's own y.
                final int launchY = Level.topY + Math.abs(Level.groundY - Level.topY);
                this.frameTimer = 2;
                // Aims from the launch point at the player's x on the bottom line.
                this.targetX = MathUtil.angleBetween(this.posX, launchY, this.game.getPlayerX(), Level.bottomY);
                // 16.16 fixed-point position of the thrown arc
                this.arcX = this.posX << 16;
                this.arcY = launchY << 16;
                this.sprite.play(3, true, true);
                break;
            }
        }
    }

    /**
     * Applies one tick of motion for the current state. States 0 to 2 move x, then recompute y on
     * the straight line from (startX, startY) to the current waypoint. Heading from (0,100) toward
     * (200,50), posX 100 gives y = -50*100/200 + 100 = 75. When startX equals the waypoint's x, y
     * is left unchanged so there is no division by zero.
     */
    private void animate() throws Exception {
        final int waypointX = this.path[this.pathIndex][0];
        final int waypointY = this.path[this.pathIndex][1];
        switch (this.state) {
            case 1: {
                if (!this.returning) {
                    // Halving happens before the move, so the first outward step is 5 px.
                    this.speed /= 2;
                    if (this.speed < 1) {
                        this.speed = 1;
                    }
                    this.posX += this.speed * this.direction;
                }
                else {
                    this.posX += 2 * this.direction;
                }
                if (waypointX - this.startX != 0) {
                    this.posY = (waypointY - this.startY) * (this.posX - this.startX) / (waypointX - this.startX) + this.startY;
                }
                // State 1 ends when its animation ends, not at a position.
                if (this.sprite.finished) {
                    this.advance();
                    break;
                }
                break;
            }
            case 2: {
                this.posX += 2 * this.direction;
                if (waypointX - this.startX != 0) {
                    this.posY = (waypointY - this.startY) * (this.posX - this.startX) / (waypointX - this.startX) + this.startY;
                }
                // Ends once the waypoint is reached or passed in the direction of travel.
                if (this.direction == -1 && this.posX <= waypointX) {
                    this.advance();
                    break;
                }
                if (this.direction == 1 && this.posX >= waypointX) {
                    this.advance();
                    break;
                }
                break;
            }
            case 0: {
                this.posX += 5 * this.direction;
                if (waypointX - this.startX != 0) {
                    this.posY = (waypointY - this.startY) * (this.posX - this.startX) / (waypointX - this.startX) + this.startY;
                }
                // Hands over to state 1 about 20 px short of the waypoint, leaving the burst and
                // the slow walk to cover the rest.
                if (Math.abs(waypointX - this.posX) <= 20) {
                    this.advance();
                    break;
                }
                break;
            }
            case 3: {
                // The timer goes 2, 1, 0, -1 and then resets, so the 1 px drift happens every
                // third tick.
                --this.frameTimer;
                if (this.frameTimer < 0) {
                    this.posX += 1 * this.direction;
                    this.frameTimer = 2;
                }
                // The arc advances only while the animation sits on its last frame; >> 16 turns
                // the fixed-point arc coordinates into pixels for placeMark.
                if (this.sprite.currentFrame == this.sprite.getFrameCount() - 1) {
                    this.arcX += ArcTable.stepX(this.targetX) * 8;
                    this.arcY += ArcTable.stepY(this.targetX) * 11;
                    this.game.placeMark(this.arcX >> 16, this.arcY >> 16);
                    // Once the arc passes bottomY, the unit starts its return pass.
                    if (this.arcY >> 16 > Level.bottomY) {
                        this.advance();
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                // Marks the unit done only after the death animation has completed.
                if (this.sprite.finished) {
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
