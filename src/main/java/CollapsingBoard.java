/*
 * Tile structure that damage gradually fills in, then sinks row by row before it swaps to a final
 * layout. applyDamage scores each hit and calls shrink, which copies random cells from targetGrid
 * into tiles in proportion to lost health. When remaining falls below decay, or when step is
 * called, the board enters phase 1. In phase 1, sway must be called repeatedly: it bobs the drawn
 * offset wobble downwards and clears the next row each time the offset passes targetY, and at row
 * 0 it installs finalGrid. paint draws the tiles at wobble and, during phase 1, draws the
 * animation loaded from xplosion.anm over every column.
 */
import javax.microedition.lcdui.Graphics;

public final class CollapsingBoard extends TileMap2 {
    /**
     * Negative collapse threshold of two percent of the starting duration; for example, duration
     * 100 gives -2, so remaining must drop to -3 before the board collapses.
     */
    public int decay;
    /**
     * 0 while standing, 1 while sinking, and 2 once finalGrid is shown.
     */
    public int phase;
    public int[][] targetGrid;
    public int[][] finalGrid;
    /**
     * True for cells that already hold their target tile and for empty (-1) cells, so random
     * filling skips both.
     */
    public boolean[][] filled;
    public int filledCount;
    public int revealed;
    public int points;
    public int duration;
    public int remaining;
    public int baseY;
    public int targetY;
    public int row;
    public boolean flip;
    /**
     * Vertical draw offset; it starts at posY and grows by a net 3 pixels over each two sway
     * calls.
     */
    public int wobble;
    public Level game;
    public AnimationSet animation;

    public CollapsingBoard(Level game, int[][] tiles,
            int[][] targetGrid, int[][] finalGrid, String s, int posX, int posY,
            int duration, int points) throws Exception {
        this.game = game;
        tileset = ArrowDrawer.cache.acquire(s);
        tileset.load();
        this.tiles = tiles;
        firstGroupEnd = tileset.frameCount;
        secondGroupEnd = firstGroupEnd + firstGroupEnd;
        thirdGroupEnd = secondGroupEnd + firstGroupEnd;
        tileWidth = tileset.getWidth(0);
        tileHeight = tileset.getHeight(0);
        this.targetGrid = targetGrid;
        this.finalGrid = finalGrid;

        filled = new boolean[this.tiles.length][];
        filledCount = 0;
        revealed = 0;
        for (int i = 0; i < this.tiles.length; i++) {
            filled[i] = new boolean[this.tiles[i].length];
            for (int k = 0; k < this.tiles[i].length; k++) {
                if (this.tiles[i][k] != -1) {
                    filled[i][k] = false;
                    filledCount++;
                } else
                    filled[i][k] = true;
            }
        }
        this.posX = posX;
        this.posY = posY;
        this.duration = duration;
        decay = -(this.duration << 1) / 100;
        remaining = this.duration;
        this.points = points;
        phase = 0;
        baseY = this.posY;
        wobble = this.posY;
        // Sinking starts from the bottom row.
        row = this.tiles.length - 1;
        flip = true;
        animation = new AnimationSet("xplosion.anm", true, true, ArrowDrawer.cache);
    }

    /**
     * Forces the collapse at once, without the score effect that shrink spawns.
     */
    public final void step() {
        if (phase == 0) {
            duration = 0;
            phase = 1;
            animation.play(4, true, true);
            targetY = pixelHeight() - row * tileHeight;
            clearRow(row);
        }
    }

    public final void applyDamage(int amount) throws Exception {
        // duration is zeroed on collapse, so later hits add nothing.
        if (duration > 0) {
            game.addScore(amount * 10);
            game.addHits(amount);
            shrink(amount);
        }
    }

    private void shrink(int amount) throws Exception {
        remaining -= amount;
        if (remaining > 0) {
            // Fills tiles in proportion to damage taken, less those already revealed; for example,
            // 20 cells with duration 100 and 75 remaining reveal 5 in all.
            int i1 = filledCount - remaining * filledCount / duration - revealed;
            revealed += i1;
            // Clamps so the loop below never asks for more unfilled cells than exist.
            if (revealed > filledCount) {
                i1 -= revealed - filledCount;
                remaining = 0;
            }
            // k counts only draws that land on an unfilled cell; repeated picks are retried.
            for (int k = 0; k < i1;) {
                int r = Rand.nextInt(0, tiles.length - 1);
                int c = Rand.nextInt(0, tiles[0].length - 1);
                if (!filled[r][c]) {
                    tiles[r][c] = targetGrid[r][c];
                    filled[r][c] = true;
                    k++;
                }
            }

        } else if (remaining < decay) {
            duration = 0;
            phase = 1;
            animation.play(4, true, true);
            targetY = pixelHeight() - row * tileHeight;
            clearRow(row);
            // A negative points value suppresses the effect.
            if (points >= 0)
                game.spawnEffect(posX, posY - pixelHeight(), points);
        }
    }

    private void clearRow(int r) {
        for (int i1 = 0; i1 < tiles[r].length; i1++)
            tiles[r][i1] = -1;
    }

    public final void sway() throws Exception {
        if (duration == 0 && phase == 1) {
            if (flip)
                wobble = wobble + 4;
            else
                wobble--;
            flip = !flip;
            // True once the offset has sunk targetY pixels below baseY; targetY grows as row
            // falls, because row * tileHeight shrinks.
            if (wobble - targetY >= baseY) {
                if (--row <= 0) {
                    // Row 0 is never cleared; finalGrid replaces the whole grid instead.
                    tiles = finalGrid;
                    phase = 2;
                    wobble = baseY;
                } else {
                    clearRow(row);
                    targetY = pixelHeight() - row * tileHeight;
                }
            }
        }
    }

    public final void update() {
        animation.advanceFrame();
    }

    public final void paint(Graphics graphics, boolean z1) {
        super.paintTiles(graphics, wobble);
        if (phase == 1) {
            // Left edge of the centred board, in screen coordinates.
            int startX = posX - tileWidth
                    * tiles[0].length / 2
                    + Level.scrollX;
            int startY = baseY
                    - animation.getFrameHeight() / 3
                    + Level.scrollY;
            for (int i2 = 0; i2 < tiles[0].length; i2++)
                animation.draw(graphics, startX + i2 * tileWidth, startY,
                        false);

        }
    }
}
