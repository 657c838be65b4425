import javax.microedition.lcdui.Graphics;

public final class Creature extends Unit {
    private int hitCount;
    private boolean flashing;

    public Creature(final String path, final int animationIndex, final Level level, final int x, final int y) throws Exception {
        this.sprite = new AnimationSet(path, false, true, ArrowDrawer.cache);
        this.game = level;
        this.posX = x;
        this.posY = y;
        this.sprite.play(animationIndex, true, true);
    }
    
    public final void setPath(final int[][] grid, final int col, final int row) {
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
    
    /**
     * flashing is set on every hit and cleared after a paint, so each paint that follows a hit
     * is nudged one pixel up and to the right.
     */
    public final void takeDamage(final int damage) throws Exception {
        this.flashing = true;
        ++this.hitCount;
        if (this.hitCount > 5) {
            this.hitCount = 0;
            // Checked every sixth hit; the roll succeeds for 6 of 0..100, as nextInt's range is
            // inclusive.
            if (Rand.nextInt(0, 100) <= 5) {
                this.game.spawnEffect(this.posX, this.posY, Rand.nextInt(11, 13));
            }
        }
    }
    
    public final void updateLogic() throws Exception {
        super.updateLogic();
    }

    public final void paint(final Graphics graphics, final boolean fullRedraw) {
        this.sprite.draw(graphics, this.posX + Level.scrollX + (this.flashing ? 1 : 0), this.posY + Level.scrollY - (this.flashing ? 1 : 0), false);
        this.flashing = false;
    }
}
