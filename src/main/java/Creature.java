import javax.microedition.lcdui.Graphics;

public final class Creature extends Unit {
    private int idleTicks;
    private boolean flashing;

    public Creature(final String path, final int animationIndex, final Level level, final int x, final int y) throws Exception {
        this.animation = new AnimationSet(path, false, true, ArrowDrawer.cache);
        this.level = level;
        this.posX = x;
        this.posY = y;
        this.animation.play(animationIndex, true, true);
    }
    
    public final void applyTiles(final int[][] grid, final int col, final int row) {
    }
    
    public final int getWidth() {
        return this.animation.getFrameWidth();
    }
    
    public final int getHeight() {
        return this.animation.getFrameHeight();
    }
    
    /**
     * flashing is set on every tick and cleared after a paint, so each paint that follows a tick
     * is nudged one pixel up and to the right.
     */
    public final void onTick(final int elapsed) throws Exception {
        this.flashing = true;
        ++this.idleTicks;
        if (this.idleTicks > 5) {
            this.idleTicks = 0;
            // Checked every sixth tick; the roll succeeds for 6 of 0..100, if nextInt's range is
            // inclusive.
            if (Rand.nextInt(0, 100) <= 5) {
                this.level.spawnEffect(this.posX, this.posY, Rand.nextInt(11, 13));
            }
        }
    }
    
    public final void refresh() throws Exception {
        super.refresh();
    }

    public final void paint(final Graphics graphics, final boolean fullRedraw) {
        this.animation.draw(graphics, ArrowDrawer.identityFirst(this.posX) + Level.scrollX + (this.flashing ? 1 : 0), ArrowDrawer.identityFirst(this.posY) + Level.scrollY - (this.flashing ? 1 : 0), false);
        this.flashing = false;
    }
}
