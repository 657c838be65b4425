/*
 * Enemy unit that walks a list of waypoints and may shoot at them. setPath resets it to the first
 * point. Each updateLogic tick runs updateState, which moves the unit, fires, or waits on the
 * sprite, then calls advanceTarget to pick the next state and animation. The states are 0
 * starting, 1 walking, 2 shooting, 3 moving on without a shot, 4 shot down, 5 leaving after the
 * last waypoint, and 6 finished.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelPlayer extends Unit {
    /**
     * Start of the segment being walked, used to interpolate posY.
     */
    private int lastX;
    private int lastY;
    private int power;
    private int delay;

    public LevelPlayer(Level level)
            throws Exception {
        sprite = new AnimationSet("buzo.anm", true, true,
                ArrowDrawer.cache);
        this.game = level;
    }

    /**
     * Aggression is clamped to 0..100 because it is compared with a roll from Rand.nextInt(1,
     * 100).
     */
    public final void setPath(int[][] path, int accuracy, int power) throws Exception {
        state = 0;
        sprite.play(0, true, false);
        this.path = path;
        pathIndex = 0;
        posX = this.path[pathIndex][0];
        posY = this.path[pathIndex][1];
        chooseDirection();
        this.aggression = accuracy;
        if (this.aggression < 0)
            this.aggression = 0;
        else if (this.aggression > 100)
            this.aggression = 100;
        this.power = power;
        health = 1;
        done = 0;
        // Random wait before the start animation hands over to walking.
        delay = Rand.nextInt(0, 20);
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
        if (state != 4) {
            state = 4;
            sprite.play(3, true, false);
            game.addScore(410);
            game.addHits(1);
            // The bonus chance falls with difficulty; at difficulty 2, a roll must be below 8.
            if (Rand.nextInt(0, 99) < 10 - Level.difficulty)
                game.dropBonus(posX, posY);
        }
    }

    private void advanceTarget() {
        // At the last waypoint the unit leaves (state 5).
        if (pathIndex + 1 == path.length)
            state = 5;
        else {
            int x = path[pathIndex][0];
            int y = path[pathIndex][1];
            int nextX = path[pathIndex + 1][0];
            int nextY = path[pathIndex + 1][1];
            switch (state) {
            case 0:
                // A two-point path leaves straight after starting.
                if (path.length == 2) {
                    state = 5;
                    break;
                }
                // A repeated waypoint means the unit stays and acts there instead of walking.
                if (x == nextX && y == nextY) {
                    if (aggression >= Rand.nextInt(1, 100))
                        state = 2;
                    else
                        state = 3;
                } else {
                    lastX = posX;
                    lastY = posY;
                    state = 1;
                }
                pathIndex++;
                break;
            case 1:
                // Snaps onto the target, which removes any overshoot from the 4-pixel steps.
                posX = x;
                posY = y;
                // Reaching a waypoint rolls against aggression: a roll at or below it shoots (state
                // 2), otherwise state 3.
                if (aggression >= Rand.nextInt(1, 100))
                    state = 2;
                else
                    state = 3;
                break;
            case 2:
            case 3:
                lastX = posX;
                lastY = posY;
                state = 1;
                pathIndex++;
                break;
            default:
                break;
            }
            // States 0, 4 and 6 keep the current animation; state 5 breaks out so that animation 4
            // plays below.
            switch (state) {
            case 1:
            case 3:
                sprite.play(1, true, true);
                return;

            case 2:
                sprite.play(2, true, false);
                return;

            case 5:
                break;

            default:
                return;
            }
        }
        sprite.play(4, true, false);
    }

    private void updateState() throws Exception {
        switch (state) {
        case 0:
            // delay is decremented only after the start animation has finished.
            if (sprite.finished && --delay <= 0) {
                delay = 10;
                advanceTarget();
            }
            break;

        case 1:
            int x = path[pathIndex][0];
            int y = path[pathIndex][1];
            posX = posX + direction * 4;
            if (x - lastX != 0)
                posY = (y - lastY) * (posX - lastX) / (x - lastX) + lastY;
            if (direction == -1 && posX <= x)
                advanceTarget();
            else if (direction == 1 && posX >= x)
                advanceTarget();
            break;

        case 2:
            // Fires on the middle frame; the shot's flag is set when power is at least a 1..100
            // roll.
            if (sprite.currentFrame == sprite.getFrameCount() / 2)
                game.spawnShot(posX, posY, power >= Rand.nextInt(1, 100), 0);
            // After the animation ends, the unit waits until delay counts down to exactly zero.
            if (sprite.finished && --delay == 0) {
                delay = 10;
                advanceTarget();
            }
            break;

        case 3:
            // Moves on at once; the fall-through also checks whether the sprite has finished.
            advanceTarget();
            //$FALL-THROUGH$
        case 4:
            if (sprite.finished)
                done = 1;
            break;

        case 5:
            // finish runs once, since state 6 has no case.
            if (sprite.finished) {
                state = 6;
                finish();
            }
            break;

        default:
            break;
        }
    }

    public final void paint(Graphics graphics, boolean z1) {
        super.paint(graphics, z1);
    }
}
