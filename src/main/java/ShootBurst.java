/*
 * A short-lived sprite that travels from a start point to an end point. Its type picks a step
 * count, a gravity value and a frame list, which are passed to setup before the shared shoots.is
 * image is acquired. Width, height and painting all use the frame chosen from progress through the
 * steps, so the image changes as the motion advances.
 */
import javax.microedition.lcdui.Graphics;

public final class ShootBurst extends PathMover {
    private static final int[] smallFrames;
    private static final int[] mediumFrames;
    private static final int[] largeFrames;

    static {
        smallFrames = new int[] { 2, 3, 4 };
        mediumFrames = new int[] { 9, 10, 11, 12, 13, 14, 15, 16 };
        largeFrames = new int[] { 32, 33, 34, 35, 38 };
    }

    /**
     * Any unknown type falls back to the small frames with 22 steps and gravity 2.
     */
    public ShootBurst(final int startX, final int startY, final int endX, final int endY, final int type) throws Exception {
        super();
        int stepCount;
        int gravity;
        switch (type) {
            case 0: {
                stepCount = 16;
                gravity = 2;
                this.frameData = ShootBurst.smallFrames;
                break;
            }
            case 1: {
                stepCount = 35;
                gravity = 1;
                this.frameData = ShootBurst.mediumFrames;
                break;
            }
            case 2: {
                stepCount = 31;
                gravity = 1;
                this.frameData = ShootBurst.largeFrames;
                break;
            }
            default: {
                stepCount = 22;
                gravity = 2;
                this.frameData = ShootBurst.smallFrames;
                break;
            }
        }
        this.setup(startX, startY, endX, endY, stepCount, gravity);
        this.sprite = ArrowDrawer.cache.acquire("shoots.is");
    }

    /**
     * Maps step progress to a frame in proportion. Type 1 has 8 frames over 35 steps, so step 20
     * gives 160/35 = 4, which is frame 13. The clamp keeps the last frame shown at or past the
     * final step.
     */
    private int currentFrameIndex() {
        int index = this.stepIndex * this.frameData.length / this.stepCount;
        if (index >= this.frameData.length) {
            index = this.frameData.length - 1;
        }
        return index;
    }

    public final int getWidth() {
        return this.sprite.getWidth(this.frameData[this.currentFrameIndex()]);
    }

    public final int getHeight() {
        return this.sprite.getHeight(this.frameData[this.currentFrameIndex()]);
    }

    /**
     * Only sets the finished flag; health and position are left as they are.
     */
    public final void die() throws Exception {
        this.finished = true;
    }

    public final void paint(final Graphics graphics, final boolean flag) {
        this.sprite.draw(graphics, this.frameData[this.currentFrameIndex()], this.posX + Level.scrollX, this.posY + Level.scrollY, -16777213, 0);
    }
}
