import javax.microedition.lcdui.Graphics;

public final class LevelPlayer extends Unit {
    private int lastX;
    private int lastY;
    private int power;
    private int delay;

    public LevelPlayer(Level level)
            throws Exception {
        animation = new AnimationSet("buzo.anm", true, true,
                ArrowDrawer.cache);
        this.level = level;
    }

    /**
     * Starts at the first waypoint with accuracy clamped to 0..100 and a random start delay of 0
     * to 20 ticks.
     */
    public final void begin(int[][] path, int accuracy, int power) throws Exception {
        state = 0;
        animation.play(0, true, false);
        this.path = path;
        waypoint = 0;
        posX = this.path[waypoint][0];
        posY = this.path[waypoint][1];
        positionChanged();
        this.accuracy = accuracy;
        if (this.accuracy < 0)
            this.accuracy = 0;
        else if (this.accuracy > 100)
            this.accuracy = 100;
        this.power = power;
        active = 1;
        finished = 0;
        delay = Rand.between(0, 20);
    }

    public final void onUpdate() throws Exception {
        super.onUpdate();
        updateState();
    }

    public final void update() {
        animation.advanceFrame();
    }

    public final int getWidth() {
        return animation.getFrameWidth();
    }

    public final int getHeight() {
        return animation.getFrameHeight();
    }

    public final void showHit() throws Exception {
        if (state != 4) {
            state = 4;
            animation.play(3, true, false);
            level.addScore(410);
            level.addHits(1);
            // The chance of a spawn is (10 - difficulty) percent; for example, difficulty 3 gives
            // 7%.
            if (Rand.between(0, 99) < 10 - Level.difficulty)
                level.spawnAt(posX, posY);
        }
    }

    /**
     * States: 0 start, 1 walking, 2 shooting, 3 missed, 4 hit, 5 leaving, 6 gone. The last
     * waypoint or a two-point path leads to leaving.
     */
    private void advanceTarget() {
        if (waypoint + 1 == path.length)
            state = 5;
        else {
            int x = path[waypoint][0];
            int y = path[waypoint][1];
            int nextX = path[waypoint + 1][0];
            int nextY = path[waypoint + 1][1];
            switch (state) {
            case 0:
                if (path.length == 2) {
                    state = 5;
                    break;
                }
                // A repeated waypoint means stand and shoot here rather than walk.
                if (x == nextX && y == nextY) {
                    if (accuracy >= Rand.between(1, 100))
                        state = 2;
                    else
                        state = 3;
                } else {
                    lastX = posX;
                    lastY = posY;
                    state = 1;
                }
                waypoint++;
                break;
            case 1:
                posX = x;
                posY = y;
                // Reaching a waypoint rolls against accuracy: a roll at or below it shoots (state
                // 2), otherwise state 3.
                if (accuracy >= Rand.between(1, 100))
                    state = 2;
                else
                    state = 3;
                break;
            case 2:
            case 3:
                lastX = posX;
                lastY = posY;
                state = 1;
                waypoint++;
                break;
            default:
                break;
            }
            switch (state) {
            case 1:
            case 3:
                animation.play(1, true, true);
                return;

            case 2:
                animation.play(2, true, false);
                return;

            case 5:
                break;

            default:
                return;
            }
        }
        animation.play(4, true, false);
    }

    private void updateState() throws Exception {
        switch (state) {
        case 0:
            if (animation.finished && --delay <= 0) {
                delay = 10;
                advanceTarget();
            }
            break;

        case 1:
            int x = path[waypoint][0];
            int y = path[waypoint][1];
            // Moves 4 pixels horizontally and interpolates y along the line from the last point;
            // vertical segments keep y.
            posX = posX + direction * 4;
            if (x - lastX != 0)
                posY = (y - lastY) * (posX - lastX) / (x - lastX) + lastY;
            if (direction == -1 && posX <= x)
                advanceTarget();
            else if (direction == 1 && posX >= x)
                advanceTarget();
            break;

        case 2:
            // Fires once the shot animation reaches its middle frame; power decides the flag
            // passed to the shot.
            if (animation.currentFrame == animation.getFrameCount() / 2)
                level.shoot(posX, posY, power >= Rand.between(1, 100), 0);
            // Only exactly zero triggers, so any delay that starts at 0 or less would never count
            // down to it.
            if (animation.finished && --delay == 0) {
                delay = 10;
                advanceTarget();
            }
            break;

        case 3:
            advanceTarget();
            //$FALL-THROUGH$
        case 4:
            if (animation.finished)
                finished = 1;
            break;

        case 5:
            if (animation.finished) {
                state = 6;
                leave();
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
