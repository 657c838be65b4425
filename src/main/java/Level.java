/*
 * Loads one stage file into a tile background, placed objects and a spawn schedule, reading its
 * fields in a fixed order, then onActivate runs one step per 80 ms frame until running is cleared.
 * Key and touch handlers only change the held-key mask, the crouch flag and the crosshair; each
 * frame, step reads them through steer, which moves the aim and the hero and calls fire to damage
 * everything under the crosshair. step then advances the hero, units, enemies, shots, pickups,
 * effects and scenery, drops finished ones, and ends the stage once the progress target is met or
 * the game is over. paint draws everything shifted by the static scroll offsets.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One stage. Loads its data file, then runs the hero, the crosshair and everything the stage holds
 * until the progress bar is full (result 1) or the last life is lost. Level coordinates are those
 * of a 240-pixel-wide field; every paint adds the scroll offset that centres it on the screen.
 */
public final class Level extends Component {
    /**
     * Set from the level number in the constructor; it is static, so the last Level built decides
     * it.
     */
    public static int difficulty;
    /**
     * Screen offset of the field's left edge: paint adds it to every level x, and onPress and
     * onDrag subtract it from touch x.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * The crosshair's x is clamped to 0..screenWidth-1, and onResize centres a field this wide.
     */
    public static int screenWidth = 240;
    // Units above groundY are far away; the hero walks on bottomY.
    public static int topY = 40;
    public static int groundY = 150;
    public static int bottomY = 290;
    /**
     * Used only to centre the field vertically in onResize.
     */
    private static final int FIELD_HEIGHT = 320;
    /**
     * Frame length passed to Rand.waitFrame, so each frame takes at least 80 ms unless step runs
     * longer.
     */
    private static final int FRAME_MS = 80;

    // Per weapon type: damage, frames between shots, and the crosshair's reach.
    private static final int[] DAMAGE = { 1, 1, 2, 4 };
    /**
     * All three tables are indexed by weaponType, which collect sets only from items 0 to 3. For
     * example, weapon 3 deals 4 damage, waits 8 frames between shots and widens the hit box by 20
     * pixels on each side.
     */
    private static final int[] FIRE_DELAY = { 3, 1, 4, 8 };
    private static final int[] REACH = { 6, 6, 14, 20 };

    // Held keys.
    private static final int AIM_LEFT = 1;
    /**
     * Each flag is its own power of two, so any set of keys can be held at once in the held mask
     * and tested with a bitwise and.
     */
    private static final int AIM_RIGHT = 2;
    private static final int AIM_UP = 4;
    private static final int AIM_DOWN = 8;
    private static final int FIRE = 16;
    private static final int WALK_LEFT = 32;
    private static final int WALK_RIGHT = 64;
    private static final int RUN_LEFT = 128;
    private static final int RUN_RIGHT = 256;

    /**
     * Lowered in endAnimation and raised by collecting item 4; when it reaches zero the game is
     * over.
     */
    public int lives;
    public int level;
    public int mode;
    /**
     * Used as the score: addScore adds to it, and paint draws it at the top left.
     */
    public int option;
    /**
     * Set to 1 only when the clearing pose has finished. A game over ends the loop without
     * changing it.
     */
    public int result;
    public int weaponType;
    /**
     * An empty array rather than null, so loops over it run zero times; spawnEnemy replaces it
     * with a copy that is one longer.
     */
    public Enemy[] enemies = new Enemy[0];
    /**
     * addHits raises currentProgress; once it reaches targetProgress, clearing starts, and the bar
     * in paint fills in proportion.
     */
    public int targetProgress;
    public int currentProgress;

    private Hero hero;
    private TileMap background;
    private String music;
    /**
     * Holds four kinds of object (SpriteView, Battlefield, CollapsingBoard, CountdownIcon), and
     * step and fire pick how to treat each one with instanceof.
     */
    private final Vector scenery = new Vector();
    private final Vector units = new Vector();
    private final Vector shots = new Vector();
    private final Vector pickups = new Vector();
    private final Vector effects = new Vector();
    /**
     * Only the boards read so far; a type-5 record names its board by its index in this list.
     */
    private final Vector boards = new Vector();
    /**
     * Runs parallel to the CountdownIcons in scenery, in the same order, so the nth icon in step
     * matches the nth entry here.
     */
    private final Vector countdownBoards = new Vector();
    /**
     * The five spawn arrays are parallel and indexed alike; spawnNext is the next entry to start,
     * and clock counts frames since the schedule last restarted.
     */
    private int[] spawnTime;
    private int[] spawnKind;
    private int[] spawnAggression;
    private int[] spawnFlinch;
    private int[][][] spawnPath;
    private int spawnNext;
    private int clock;
    /**
     * Crosshair in level coordinates. It starts at x 120, the middle of the 240-pixel field, and
     * at a y equal to groundY's starting value.
     */
    private int aimX = 120;
    private int aimY = 150;
    /**
     * Bitmask of the flags above: handleKey sets them, onKeyRelease clears them, and steer reads
     * them once a frame.
     */
    private int held;
    private boolean crouched;
    /**
     * Frames left before the weapon may fire again.
     */
    private int fireDelay;
    private boolean running;
    /**
     * Becomes true once, when progress reaches the target. From then on steer and spawn no longer
     * run and hitHero has no effect.
     */
    private boolean clearing;
    private boolean gameOver;
    /**
     * Counts frames of the ending, whether the clearing pose or a game over, before the loop
     * stops.
     */
    private int endTimer;

    /**
     * The stream is read in this order: tile map, target progress, music name, a count of placed
     * objects with each object, then a count of schedule entries with each entry. Changing the
     * order here breaks every stage file.
     */
    public Level(final int world, final int stage, final int level, final int mode, final int option, final int lives) throws Exception {
        this.level = level;
        this.mode = mode;
        this.option = option;
        this.lives = lives;
        difficulty = level;
        // The scroll offsets are set before anything is loaded or drawn.
        this.onResize();
        final DataInputStream stream = Rand.openStream("stage" + world + stage + ".dat");
        this.background = new TileMap(stream);
        this.targetProgress = stream.readShort();
        this.music = stream.readUTF();
        // Counts down from the stored count, so a count of zero or less reads no objects.
        for (int i = stream.readShort(); i > 0; --i) {
            this.readObject(stream);
        }
        final int count = stream.readShort();
        this.spawnTime = new int[count];
        this.spawnKind = new int[count];
        this.spawnAggression = new int[count];
        this.spawnFlinch = new int[count];
        this.spawnPath = new int[count][][];
        for (int i = 0; i < count; ++i) {
            // Each schedule entry is a time in frames, a kind byte, aggression, flinch and a path
            // grid, read in that order.
            this.spawnTime[i] = stream.readShort();
            this.spawnKind[i] = stream.readByte();
            this.spawnAggression[i] = stream.readShort();
            this.spawnFlinch[i] = stream.readShort();
            this.spawnPath[i] = TileMap.readGrid(stream);
        }
        stream.close();
        // Created after the file is closed, standing at x 120 on the hero's line bottomY.
        this.hero = new Hero("hero.anm", false, ArrowDrawer.cache, this, 120, bottomY);
    }

    /**
     * One placed object of the stage file: a type byte, then the fields its class takes; grids,
     * frame lists and paths are read as TileMap reads its grid.
     */
    private void readObject(final DataInputStream stream) throws Exception {
        // The first byte picks the record type; any value other than 0 to 5, including a negative
        // one, is read as an enemy.
        switch (stream.readByte()) {
            case 0: {
                // Java evaluates arguments from left to right, so the inline reads in this and the
                // following cases take the fields in stream order.
                this.scenery.addElement(new SpriteView(stream.readUTF(), stream.readShort(), stream.readShort(), stream.readShort()));
                break;
            }
            case 1: {
                this.units.addElement(new Creature(stream.readUTF(), stream.readShort(), this, stream.readShort(), stream.readShort()));
                break;
            }
            case 2: {
                final String file = stream.readUTF();
                final int health = stream.readShort();
                // Only the first row of the grid is used, as a list of frames.
                final int[] frames = TileMap.readGrid(stream)[0];
                this.units.addElement(new FrameSprite(file, health, frames, this, stream.readShort(), stream.readShort(), stream.readShort()));
                break;
            }
            case 3: {
                final String sheet = stream.readUTF();
                final int[][] tiles = TileMap.readGrid(stream);
                this.scenery.addElement(new Battlefield(this, tiles, TileMap.readGrid(stream), sheet, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort()));
                break;
            }
            case 4: {
                final String sheet = stream.readUTF();
                final int[][] tiles = TileMap.readGrid(stream);
                final int[][] damaged = TileMap.readGrid(stream);
                final CollapsingBoard board = new CollapsingBoard(this, tiles, damaged, TileMap.readGrid(stream), sheet, stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                this.scenery.addElement(board);
                // Also kept in boards so that later countdown records can name it. A countdown
                // must therefore come after its board in the file, or elementAt throws.
                this.boards.addElement(board);
                break;
            }
            case 5: {
                // A countdown brings down the board it names when it runs out.
                final SpriteSheet sheet = ArrowDrawer.cache.acquire(stream.readUTF());
                final int time = stream.readShort();
                final int[] frames = TileMap.readGrid(stream)[0];
                this.scenery.addElement(new CountdownIcon(sheet, time, frames, stream.readShort(), stream.readShort()));
                // Appended at the same time as its icon is added to scenery, which keeps the
                // pairing that step relies on.
                this.countdownBoards.addElement(this.boards.elementAt(stream.readShort()));
                break;
            }
            default: {
                // Enemy records carry a kind byte, sprite file, health and a waypoint grid. The
                // enemy goes into the enemies array, not into units.
                final int kind = stream.readByte();
                final String sprite = stream.readUTF();
                final int health = stream.readShort();
                this.spawnEnemy(kind, sprite, health, TileMap.readGrid(stream));
                break;
            }
        }
    }

    /**
     * Centres the field on the screen; also runs when the screen changes size.
     */
    public final void onResize() {
        // For example, a 320-pixel-wide screen gives scrollX 40; a screen narrower than the field
        // gives a negative offset.
        scrollX = (MainCanvas.width - screenWidth) / 2;
        scrollY = (MainCanvas.height - FIELD_HEIGHT) / 2;
    }

    /**
     * Blocks until running is cleared, either by stop or by step when the stage ends.
     */
    public final void onActivate() throws Exception {
        this.needsRedraw = true;
        // An empty music name leaves the music as it is.
        if (this.music.length() > 0) {
            Rand.playMusic(this.music);
        }
        this.running = true;
        while (this.running) {
            // Frame order: start the timer, advance the stage, ask for a repaint, then sleep for
            // whatever is left of the 80 ms.
            Rand.beginFrame();
            this.step();
            requestRepaint();
            Rand.waitFrame(FRAME_MS);
        }
    }

    public final void stop() {
        this.running = false;
        Rand.stopMusic();
    }

    public final void dispose() {
        // Units and enemies release their sprites before the lists are emptied, so nothing loaded
        // is left behind.
        for (int i = 0; i < this.units.size(); ++i) {
            ((Unit) this.units.elementAt(i)).release();
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].sprite.unload();
        }
        this.background.release();
        this.units.removeAllElements();
        this.scenery.removeAllElements();
        this.shots.removeAllElements();
        this.pickups.removeAllElements();
        this.effects.removeAllElements();
        this.enemies = new Enemy[0];
    }

    /**
     * One frame of the stage.
     */
    private void step() throws Exception {
        // Once clearing or a game over starts, input and new spawns stop, but everything already
        // on the field keeps moving.
        if (!this.clearing && !this.gameOver) {
            this.steer();
            this.spawn();
        }
        this.hero.update();
        this.hero.tick();
        for (int i = 0; i < this.units.size(); ++i) {
            final Unit unit = (Unit) this.units.elementAt(i);
            unit.update();
            unit.updateLogic();
        }
        // Goes backwards so that removing an element does not shift the ones still to be checked.
        for (int i = this.units.size() - 1; i >= 0; --i) {
            final Unit unit = (Unit) this.units.elementAt(i);
            if (unit.done != 0) {
                unit.release();
                this.units.removeElementAt(i);
            }
        }
        // Enemies are never removed; one with done equal to 1 is skipped by fire and paint
        // instead.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].update();
            this.enemies[i].updateAI();
        }
        for (int i = this.shots.size() - 1; i >= 0; --i) {
            final ShootBurst shot = (ShootBurst) this.shots.elementAt(i);
            shot.step();
            // A landed shot makes an effect where it lands and hurts the hero if that point is
            // within half his width. With a hero 20 pixels wide at x 100, a landing at 95 hits and
            // one at 110 misses.
            if (shot.finished) {
                this.shots.removeElementAt(i);
                this.spawnEffect(shot.targetX, shot.targetY, 0);
                this.hitHero(shot.targetX);
            }
        }
        for (int i = this.pickups.size() - 1; i >= 0; --i) {
            final Pickup pickup = (Pickup) this.pickups.elementAt(i);
            pickup.step();
            if (pickup.expired != 0) {
                this.pickups.removeElementAt(i);
            }
        }
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            final Explosion effect = (Explosion) this.effects.elementAt(i);
            effect.animate();
            if (effect.finished) {
                this.effects.removeElementAt(i);
            }
        }
        // Counts the CountdownIcons seen so far, giving the index of each icon's board in
        // countdownBoards.
        int countdown = 0;
        for (int i = 0; i < this.scenery.size(); ++i) {
            final Object item = this.scenery.elementAt(i);
            if (item instanceof SpriteView) {
                ((SpriteView) item).update();
            }
            else if (item instanceof Battlefield) {
                ((Battlefield) item).advance();
            }
            else if (item instanceof CollapsingBoard) {
                ((CollapsingBoard) item).update();
                ((CollapsingBoard) item).sway();
            }
            else if (item instanceof CountdownIcon) {
                final CountdownIcon icon = (CountdownIcon) item;
                // Fed the measured length of the last frame.
                icon.onTick(Rand.getFrameTime());
                icon.updateFrame();
                // While the icon shows zero, its board's step runs on every frame.
                if (icon.remaining == 0) {
                    ((CollapsingBoard) this.countdownBoards.elementAt(countdown)).step();
                }
                ++countdown;
            }
        }
        // Runs once: the flag is set and the shots still in flight are cleared.
        if (!this.clearing && this.currentProgress >= this.targetProgress) {
            this.clearing = true;
            this.clearWave();
        }
        if (this.clearing && !this.gameOver) {
            // Spins to the centre, then poses with the weapon before the stage ends.
            if (this.hero.state != 9 && this.hero.state != 10) {
                this.hero.setState(9, this.hero.direction);
            }
            // endTimer counts only after state 10's animation has finished, and the loop ends when
            // it reaches 21.
            if (this.hero.state == 10 && this.hero.isAnimDone() && ++this.endTimer > 20) {
                this.result = 1;
                this.running = false;
            }
        }
        // After a game over, the loop stops when endTimer reaches 31, with result unchanged.
        if (this.gameOver && ++this.endTimer > 30) {
            this.running = false;
        }
    }

    /**
     * Moves the crosshair and the hero by the held keys, turns the hero toward the crosshair and
     * fires.
     */
    private void steer() throws Exception {
        // The crosshair moves 6 pixels a frame per held direction, kept within x 0 to 239 and y
        // from topY to bottomY.
        if ((this.held & AIM_LEFT) != 0) {
            this.aimX = Math.max(0, this.aimX - 6);
        }
        if ((this.held & AIM_RIGHT) != 0) {
            this.aimX = Math.min(screenWidth - 1, this.aimX + 6);
        }
        if ((this.held & AIM_UP) != 0) {
            this.aimY = Math.max(topY, this.aimY - 6);
        }
        if ((this.held & AIM_DOWN) != 0) {
            this.aimY = Math.min(bottomY, this.aimY + 6);
        }
        // Walking wins over running when both are held; direction 1 is left and 0 is right.
        if ((this.held & (WALK_LEFT | WALK_RIGHT)) != 0) {
            this.hero.setState(1, ((this.held & WALK_LEFT) != 0) ? 1 : 0);
        }
        else if ((this.held & (RUN_LEFT | RUN_RIGHT)) != 0) {
            this.hero.setState(2, ((this.held & RUN_LEFT) != 0) ? 1 : 0);
        }
        else if (this.crouched && this.hero.state == 3) {
            this.hero.setState(7, this.hero.direction);
        }
        else if (!this.crouched && this.hero.state == 7) {
            this.hero.setState(3, this.hero.direction);
        }
        // 0 is far left and 180 far right of the hero; four facings cover the half circle.
        this.hero.setFacing(Math.min(3, MathUtil.angleBetween(this.hero.posX, bottomY, this.aimX, Math.min(this.aimY, bottomY - 1)) / 45));
        // Firing is checked only on frames when the delay is already zero. With a delay of 1, a
        // shot sets it to 1, the next frame counts it down, and the frame after fires again: one
        // shot every 2 frames. A delay of 8 gives one every 9.
        if (this.fireDelay > 0) {
            --this.fireDelay;
        }
        else if ((this.held & FIRE) != 0 && this.hero.canAct) {
            this.fireDelay = FIRE_DELAY[this.weaponType];
            this.fire();
        }
    }

    /**
     * Damages whatever lies under the crosshair: units, bosses, buildings, incoming shots, and
     * pickups, which are collected.
     */
    private void fire() throws Exception {
        final int damage = DAMAGE[this.weaponType];
        final int reach = REACH[this.weaponType];
        // A crouched shot uses state 8; a standing one uses state 0.
        this.hero.setState(this.crouched ? 8 : 0, this.hero.direction);
        Rand.playSound(72);
        this.spawnEffect(this.aimX, this.aimY, 0);
        for (int i = 0; i < this.units.size(); ++i) {
            final Unit unit = (Unit) this.units.elementAt(i);
            // Units, enemies, boards and pickups are tested as boxes whose x is their centre and
            // whose y is their bottom.
            if (this.aimed(unit.posX, unit.posY, unit.getWidth(), unit.getHeight(), reach)) {
                unit.takeDamage(damage);
            }
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            final Enemy enemy = this.enemies[i];
            if (enemy.done != 1 && this.aimed(enemy.posX, enemy.posY, enemy.getWidth(), enemy.getHeight(), reach)) {
                enemy.takeDamage(damage, this.aimX);
            }
        }
        for (int i = 0; i < this.scenery.size(); ++i) {
            final Object item = this.scenery.elementAt(i);
            if (item instanceof Battlefield) {
                ((Battlefield) item).damageArea(damage, this.aimX - reach, this.aimY - reach, reach * 2, reach * 2);
            }
            else if (item instanceof CollapsingBoard) {
                final CollapsingBoard board = (CollapsingBoard) item;
                // A board's wobble value is used as its bottom edge.
                if (this.aimed(board.posX, board.wobble, board.pixelWidth(), board.pixelHeight(), reach)) {
                    board.applyDamage(damage);
                }
            }
        }
        for (int i = this.shots.size() - 1; i >= 0; --i) {
            final ShootBurst shot = (ShootBurst) this.shots.elementAt(i);
            // A shot's posY is taken as its vertical centre, so half its height is added to get
            // its bottom. A shot removed here never lands, so it makes no effect and does not hit
            // the hero.
            if (this.aimed(shot.posX, shot.posY + shot.getHeight() / 2, shot.getWidth(), shot.getHeight(), reach)) {
                shot.die();
                this.shots.removeElementAt(i);
            }
        }
        for (int i = this.pickups.size() - 1; i >= 0; --i) {
            final Pickup pickup = (Pickup) this.pickups.elementAt(i);
            if (this.aimed(pickup.posX, pickup.posY, pickup.getWidth(), pickup.getHeight(), reach)) {
                this.pickups.removeElementAt(i);
                // Only pickups under the crosshair are collected; collect places its effect at the
                // crosshair.
                this.collect(pickup.itemId);
            }
        }
    }

    /**
     * Whether the crosshair, widened by reach, touches a box standing on (x, bottom).
     */
    private boolean aimed(final int x, final int bottom, final int width, final int height, final int reach) {
        // For example, with the crosshair at (100, 200), a box at x 110 that is 20 wide, with
        // bottom 210, height 30 and reach 6: 10 <= 16, 200 <= 216 and 200 >= 174, so it is hit.
        return Math.abs(this.aimX - x) <= width / 2 + reach && this.aimY <= bottom + reach && this.aimY >= bottom - height - reach;
    }

    /**
     * Items 0 to 3 are weapons, 4 is a life, and any other is worth a hundred points a number.
     */
    private void collect(final int item) throws Exception {
        // Picking up a weapon replaces the current one, which changes damage, delay and reach from
        // the next shot on.
        if (item < 4) {
            this.weaponType = item;
        }
        else if (item == 4) {
            ++this.lives;
        }
        else {
            // For example, item 7 adds 700 to the score.
            this.addScore(item * 100);
        }
        this.spawnEffect(this.aimX, this.aimY, 2);
    }

    /**
     * Starts every schedule entry whose time has come; the schedule repeats until the stage ends.
     */
    private void spawn() throws Exception {
        // The clock advances only on frames where steer and spawn run.
        ++this.clock;
        // Entries start in stored order: several can start in one frame, and an entry whose time
        // has passed waits until every entry before it has started.
        while (this.spawnNext < this.spawnTime.length && this.spawnTime[this.spawnNext] <= this.clock) {
            final Unit unit;
            switch (this.spawnKind[this.spawnNext]) {
                case 0: {
                    unit = new Soldier2(this);
                    break;
                }
                case 1: {
                    unit = new Leaper(this);
                    break;
                }
                case 2: {
                    unit = new Truck(this);
                    break;
                }
                case 3: {
                    unit = new SideWalker(this);
                    break;
                }
                // A kind of 4 or more spawns a LevelPlayer.
                default: {
                    unit = new LevelPlayer(this);
                    break;
                }
            }
            unit.setPath(this.spawnPath[this.spawnNext], this.spawnAggression[this.spawnNext], this.spawnFlinch[this.spawnNext]);
            this.units.addElement(unit);
            ++this.spawnNext;
        }
        // After the last entry the clock and index reset, so with times 10 and 20 the entries
        // start on frames 10 and 20, then again at 30 and 40. An empty schedule resets on every
        // frame.
        if (this.spawnNext == this.spawnTime.length) {
            this.spawnNext = 0;
            this.clock = 0;
        }
    }

    private void hitHero(final int x) {
        // The hero is hit only when x is strictly less than half his width from his centre, and
        // never while clearing.
        if (!this.clearing && Math.abs(this.hero.posX - x) < this.hero.getWidth() / 2) {
            this.hero.takeHit();
        }
    }

    public final void addScore(final int points) {
        this.option += points;
    }

    public final void addHits(final int hits) {
        this.currentProgress += hits;
    }

    public final void spawnEffect(final int x, final int y, final int type) throws Exception {
        this.effects.addElement(new Explosion(x, y, type, ArrowDrawer.cache));
    }

    /**
     * A shot flying at the hero, or past him when it does not hit; it lands where it was aimed.
     */
    public final void spawnShot(final int x, final int y, final boolean hits, final int type) throws Exception {
        // nextInt(0, 1) gives 0 or 1 with equal chance, so a miss lands 40 pixels to one side of
        // the hero.
        final int targetX = this.hero.posX + (hits ? 0 : ((Rand.nextInt(0, 1) == 0) ? -40 : 40));
        // Every shot lands at the height of the hero's middle.
        this.shots.addElement(new ShootBurst(x, y, targetX, bottomY - this.hero.getHeight() / 2, type));
    }

    public final void spawnDust(final int x, final int y, final int targetX) throws Exception {
        // A dust shot is type 2 and lands at the given x, whatever the hero's position.
        this.shots.addElement(new ShootBurst(x, y, targetX, bottomY - this.hero.getHeight() / 2, 2));
    }

    public final void placeMark(final int x, final int y) throws Exception {
        this.spawnEffect(x, y, 0);
        // Only marks at or below the top of the hero's height can hit him.
        if (y >= bottomY - this.hero.getHeight()) {
            this.hitHero(x);
        }
    }

    public final void clearWave() {
        this.shots.removeAllElements();
    }

    public final void dropItem(final int x, final int y, final int item) throws Exception {
        // The pickup is given a second point straight below it on the hero's line bottomY.
        this.pickups.addElement(new Pickup(x, y, x, bottomY, item));
    }

    public final void dropBonus(final int x, final int y) throws Exception {
        // Inclusive of both ends, so the bonus is weapon 1, 2 or 3, or a life.
        this.dropItem(x, y, Rand.nextInt(1, 4));
    }

    /**
     * A soldier who walks the path, as a truck drops them.
     */
    public final void spawnUnit(final int[][] path) throws Exception {
        final Soldier2 soldier = new Soldier2(this);
        // Unlike schedule entries, these soldiers always take aggression 50 and flinch 30.
        soldier.setPath(path, 50, 30);
        this.units.addElement(soldier);
    }

    /**
     * A downed soldier is carried off.
     */
    public final void registerSoldier(final Unit soldier) throws Exception {
        final CameraScene carrier = new CameraScene(this);
        carrier.enterStage(soldier);
        this.units.addElement(carrier);
    }

    public final Enemy spawnEnemy(final int kind, final String sprite, final int health, final int[][] waypoints) throws Exception {
        // Each new enemy copies the whole array into one a slot longer.
        final Enemy[] grown = new Enemy[this.enemies.length + 1];
        System.arraycopy(this.enemies, 0, grown, 0, this.enemies.length);
        final Enemy enemy = new Enemy(this, waypoints, kind, health, sprite);
        grown[this.enemies.length] = enemy;
        this.enemies = grown;
        return enemy;
    }

    public final int getPlayerX() {
        return this.hero.posX;
    }

    /**
     * The hero's fall has ended: a life is lost, and with none left the stage ends.
     */
    public final void endAnimation() {
        // The hero is reset after every lost life; with none left the game is over and state 11 is
        // set for the ending.
        --this.lives;
        this.hero.reset();
        if (this.lives <= 0) {
            this.gameOver = true;
            this.hero.setState(11, this.hero.direction);
        }
    }

    public final void paint(final Graphics g, final boolean fullRedraw) throws Exception {
        // Clears the whole screen to black, then paints from back to front: background, scenery,
        // units, live enemies, pickups, shots, effects, hero, crosshair and status.
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        this.background.draw(g, scrollX, scrollY);
        paintAll(g, this.scenery);
        paintAll(g, this.units);
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].done != 1) {
                this.enemies[i].paint(g, fullRedraw);
            }
        }
        paintAll(g, this.pickups);
        paintAll(g, this.shots);
        paintAll(g, this.effects);
        this.hero.paint(g, fullRedraw);
        // The crosshair is drawn in screen coordinates: a circle of radius 5 and two 16-pixel
        // lines through its centre.
        final int x = this.aimX + scrollX;
        final int y = this.aimY + scrollY;
        g.setColor(0xFFFF00);
        g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
        g.drawLine(x - 8, y, x + 8, y);
        g.drawLine(x, y - 8, x, y + 8);
        TextRenderer.setFont("fnt");
        // The score goes at the top left of the field and the lives at the top right.
        TextRenderer.drawText(g, scrollX + 2, scrollY + 2, 0xFF000000 | Graphics.LEFT | Graphics.TOP, String.valueOf(this.option));
        TextRenderer.drawText(g, scrollX + screenWidth - 2, scrollY + 2, 0xFF000000 | Graphics.RIGHT | Graphics.TOP, "x" + this.lives);
        g.setColor(0x404040);
        // The bar is 200 pixels wide, 12 pixels below the hero's line.
        g.fillRect(scrollX + 20, scrollY + bottomY + 12, 200, 6);
        g.setColor(0x00C000);
        // Progress is capped at the target, so the fill never exceeds 200. For example, 30 of 120
        // fills 50 pixels.
        g.fillRect(scrollX + 20, scrollY + bottomY + 12, 200 * Math.min(this.currentProgress, this.targetProgress) / this.targetProgress, 6);
    }

    private static void paintAll(final Graphics g, final Vector widgets) {
        for (int i = 0; i < widgets.size(); ++i) {
            ((Widget) widgets.elementAt(i)).paint(g, false);
        }
    }

    public final void handleKey(final int key) {
        // Rolls, with 7 to the left and 9 to the right, and crouch, on 0, act once per press and
        // are never kept in held.
        if (key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9) {
            this.roll((key == Canvas.KEY_NUM7) ? 1 : 0);
        }
        else if (key == Canvas.KEY_NUM0) {
            this.crouched = !this.crouched;
        }
        else {
            // A key with no flag gives 0 and leaves held unchanged.
            this.held |= heldBit(key);
        }
    }

    public final void onKeyRelease(final int key) {
        final int bit = heldBit(key);
        // Releasing 7, 9, 0 or an unmapped key clears nothing.
        this.held &= ~bit;
        if ((bit & (WALK_LEFT | WALK_RIGHT | RUN_LEFT | RUN_RIGHT)) != 0) {
            // Releasing a walk or run key lets the hero settle out of moving.
            this.hero.settle();
        }
    }

    /**
     * Keypad and arrows aim, 5 or fire shoots, 1/3 walk, * and # run, 7/9 roll, 0 crouches.
     */
    private static int heldBit(final int key) {
        switch (key) {
            case Canvas.KEY_NUM4:
            // Each of these extra codes maps to the same flag as the keypad digit above it.
            case 4096:
                return AIM_LEFT;
            case Canvas.KEY_NUM6:
            case 8192:
                return AIM_RIGHT;
            case Canvas.KEY_NUM2:
            case 12288:
                return AIM_UP;
            case Canvas.KEY_NUM8:
            case 16384:
                return AIM_DOWN;
            // Key code 5 fires as well as KEY_NUM5.
            case 5:
            case Canvas.KEY_NUM5:
                return FIRE;
            case Canvas.KEY_NUM1:
                return WALK_LEFT;
            case Canvas.KEY_NUM3:
                return WALK_RIGHT;
            case Canvas.KEY_STAR:
                return RUN_LEFT;
            case Canvas.KEY_POUND:
                return RUN_RIGHT;
            default:
                return 0;
        }
    }

    /**
     * Rolls out of the way; out of a run it is the longer roll.
     */
    private void roll(final int direction) {
        if (!this.clearing && !this.gameOver) {
            // A roll out of the run state (2) uses state 5; any other state rolls with state 4.
            this.hero.setState((this.hero.state == 2) ? 5 : 4, direction);
        }
    }

    /**
     * A tap on the hero's line rolls him toward it; anywhere else it aims there and fires until
     * released.
     */
    public final void onPress(final int x, final int y) {
        // A touch less than 30 pixels above the hero's line, or below it, rolls toward the side of
        // the hero it is on; left of him gives direction 1.
        if (y - scrollY > bottomY - 30) {
            this.roll((x - scrollX < this.hero.posX) ? 1 : 0);
        }
        else {
            // Any other touch moves the crosshair there and holds fire until onRelease.
            this.onDrag(x, y);
            this.held |= FIRE;
        }
    }

    public final void onDrag(final int x, final int y) {
        // Touch coordinates become level coordinates and get the same clamps as key aiming.
        this.aimX = Math.max(0, Math.min(screenWidth - 1, x - scrollX));
        this.aimY = Math.max(topY, Math.min(bottomY, y - scrollY));
    }

    public final void onRelease() {
        this.held &= ~FIRE;
    }
}
