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

    public ShootBurst(final int startX, final int startY, final int endX, final int endY, final int type) throws Exception {
        super();
        int duration;
        int stepCount;
        switch (type) {
            case 0: {
                duration = 16;
                stepCount = 2;
                this.frameData = ShootBurst.smallFrames;
                break;
            }
            case 1: {
                duration = 35;
                stepCount = 1;
                this.frameData = ShootBurst.mediumFrames;
                break;
            }
            case 2: {
                duration = 31;
                stepCount = 1;
                this.frameData = ShootBurst.largeFrames;
                break;
            }
            default: {
                duration = 22;
                stepCount = 2;
                this.frameData = ShootBurst.smallFrames;
                break;
            }
        }
        this.setup(startX, startY, endX, endY, duration, stepCount);
        this.sprite = ArrowDrawer.cache.acquire("shoots.is");
    }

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

    public final void die() throws Exception {
        this.finished = true;
    }

    public final void paint(final Graphics graphics, final boolean flag) {
        this.sprite.draw(graphics, this.frameData[this.currentFrameIndex()], this.posX + Level.scrollX, this.posY + Level.scrollY, -16777213, 0);
    }
}
