/*
 * Base for path-following enemies, holding the level, animation, state code, waypoint path and
 * combat fields that subclasses read and write. Subclasses implement setPath. updateLogic turns
 * zero health into a shotDown call on each tick, and paint draws the sprite at its scrolled
 * position, mirrored when facingLeft is set.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Unit extends Widget {
    public Level game;
    public AnimationSet sprite;
    public int state;
    public int[][] path;
    public int pathIndex;
    public int aggression;
    public int direction;
    public boolean facingLeft;
    public int done;
    public int health;
    public int attackDelay;
    public int cooldown;

    public abstract void setPath(final int[][] newPath, final int aggression, final int flinchChance) throws Exception;

    public final void finish() {
        this.done = 1;
    }

    public void takeDamage(int damage) throws Exception {
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        }
    }

    public void die() throws Exception {
        this.health = 0;
    }

    /**
     * Faces the next waypoint. When it has the same x, the unit faces right if x is at most
     * screenWidth/2 and left otherwise. pathIndex + 1 must lie inside path.
     */
    public final void chooseDirection() {
        if (this.posX > this.path[this.pathIndex + 1][0]) {
            this.direction = -1;
            this.facingLeft = true;
        }
        else if (this.posX < this.path[this.pathIndex + 1][0] || this.posX <= Level.screenWidth / 2) {
            this.direction = 1;
            this.facingLeft = false;
        }
        else {
            this.direction = -1;
            this.facingLeft = true;
        }
    }

    /**
     * Unloads the sprite, then clears the reference; paint draws through sprite, so it needs the
     * sprite set.
     */
    public void release() {
        if (this.sprite != null) {
            this.sprite.unload();
        }
        this.sprite = null;
    }

    public void shotDown() throws Exception {
    }

    public void updateLogic() throws Exception {
        // Repeats on every tick while health stays at zero, so the shotDown overrides guard
        // against repeats by state.
        if (this.health <= 0) {
            this.shotDown();
        }
    }

    public void paint(final Graphics graphics, final boolean flag) {
        this.sprite.draw(graphics, this.posX + Level.scrollX, this.posY + Level.scrollY, this.facingLeft);
    }
}
