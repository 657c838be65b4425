/*
 * Checks combat and scenery rules by running single stages frame by frame through the Stage
 * helper, without menus. Each test builds a fresh Stage for a world and stage number. It then
 * spawns shots, presses keys, aims or places marks, and steps until a condition holds or a frame
 * limit runs out. defeatBosses fires at leaders until the progress bar is full, while count,
 * attacking and hitCell pick enemies out or turn a building cell into the point that damageArea
 * takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a stage rests on: shots and the hero, the end of a stage, bosses and buildings. */
public class LevelRulesTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /**
     * Shots that hit, miss or are shot down all leave the list, so landed only says the air is
     * clear.
     */
    private static boolean landed(final Stage stage) throws Exception {
        return stage.list("shots").size() == 0;
    }

    @Test
    public void shotsFellTheHeroUnlessTheyMissHeRollsOrTheyAreShotDown() throws Exception {
        final Stage stage = new Stage(1, 1);
        // The hero blinks at the start, and shots do not fell him then.
        stage.step(31);
        // This shot is left to run its course and leaves the hero in state 3.
        stage.level.spawnShot(60, 100, false, 0);
        assertTrue(stage.stepUntil(() -> landed(stage), 100));
        assertEquals(3, stage.hero.state);

        // This second shot is shot down once it has taken more than 20 steps. Aiming at its centre
        // over its own height clears it at once, and 40 frames later the hero is still in state 3.
        stage.level.spawnShot(60, 100, true, 1);
        final ShootBurst shot = (ShootBurst) stage.list("shots").elementAt(0);
        assertTrue(stage.stepUntil(() -> shot.stepIndex > 20, 30));
        stage.shoot(shot.posX, shot.posY + shot.getHeight() / 2, shot.getHeight());
        assertTrue(landed(stage));
        stage.step(40);
        assertEquals(3, stage.hero.state);

        stage.level.spawnShot(60, 100, true, 0);
        // Key 9 with a shot in the air puts the hero in state 4, and a mark at his feet then
        // leaves him in state 4.
        stage.level.handleKey(57);
        assertEquals(4, stage.hero.state);
        stage.level.placeMark(stage.hero.posX, Level.bottomY);
        assertEquals(4, stage.hero.state);

        // Back in state 3, the same mark drops him to state 6. When he leaves 6, lives reads 9.
        assertTrue(stage.stepUntil(() -> stage.hero.state == 3, 100));
        stage.level.placeMark(stage.hero.posX, Level.bottomY);
        assertEquals(6, stage.hero.state);
        assertTrue(stage.stepUntil(() -> stage.hero.state != 6, 100));
        assertEquals(9, stage.level.lives);
        // He blinks for a while after getting up, and shots do not fell him then.
        stage.level.placeMark(stage.hero.posX, Level.bottomY);
        assertEquals(3, stage.hero.state);
    }

    /** Shoots every living leader until the wave is over; followers are shot too when in the way. */
    private static void defeatBosses(final Stage stage) throws Exception {
        // Weapon type 3, with key 5 held from here until onKeyRelease, fires every frame. The loop
        // stops at 3000 frames or when the bar is full.
        stage.level.weaponType = 3;
        stage.level.handleKey(53);
        for (int frame = 0; frame < 3000 && stage.level.currentProgress < stage.level.targetProgress; ++frame) {
            // The target is the last enemy in the array that is a leader, not done and not in
            // state 99. Only that one is aimed at each frame, so followers are hit only when in
            // the way.
            Enemy target = null;
            for (int i = 0; i < stage.level.enemies.length; ++i) {
                final Enemy enemy = stage.level.enemies[i];
                if (enemy.forward && enemy.done != 1 && enemy.state != 99) {
                    target = enemy;
                }
            }
            if (target != null) {
                stage.aim(target);
            }
            stage.step(1);
        }
        stage.level.onKeyRelease(53);
        assertEquals(stage.level.targetProgress, stage.level.currentProgress);
        // With the bar full, the shots in the air go.
        assertTrue(landed(stage));
    }

    /**
     * Counts the enemies of one kind. After the first frame the boss tests expect 5 of kind 8, 2
     * of kind 7 or 6 of kind 6.
     */
    private static int count(final Stage stage, final int kind) {
        int n = 0;
        for (int i = 0; i < stage.level.enemies.length; ++i) {
            n += (stage.level.enemies[i].kind == kind) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void worldOneBossesFireAndFallWithTheirSections() throws Exception {
        final Stage stage = new Stage(1, 4);
        stage.step(1);
        assertEquals(5, count(stage, 8));
        // A shot appearing within 600 frames shows that the bosses fire before the wave is beaten.
        assertTrue(stage.stepUntil(() -> stage.list("shots").size() > 0, 600));
        defeatBosses(stage);
    }

    @Test
    public void worldTwoBossesFireAndFallWithTheirThrowers() throws Exception {
        final Stage stage = new Stage(2, 4);
        stage.step(1);
        assertEquals(2, count(stage, 7));
        assertTrue(stage.stepUntil(() -> stage.list("shots").size() > 0, 600));
        defeatBosses(stage);
    }

    /**
     * Returns the first non-leader in state 3, or null when none is in that state.
     */
    private static Enemy attacking(final Stage stage) {
        for (int i = 0; i < stage.level.enemies.length; ++i) {
            if (!stage.level.enemies[i].forward && stage.level.enemies[i].state == 3) {
                return stage.level.enemies[i];
            }
        }
        return null;
    }

    @Test
    public void walkerFollowsASteepPath() throws Exception {
        final Stage stage = new Stage(1, 1);
        // The path drops 60 px while moving only 10 across, then returns. Reaching waypoint 2
        // within 30 frames shows that such a steep leg is followed.
        final Enemy walker = stage.level.spawnEnemy(1, "boss.anm", 100, new int[][] { { 100, 100 }, { 110, 160 }, { 100, 100 } });
        assertTrue(stage.stepUntil(() -> walker.waypointIndex == 2, 30));
    }

    @Test
    public void worldThreeBossLaunchesFollowersAndTakesThemDown() throws Exception {
        final Stage stage = new Stage(3, 4);
        stage.step(1);
        assertEquals(6, count(stage, 6));
        assertTrue(stage.stepUntil(() -> stage.list("shots").size() > 0, 600));
        // A follower shot down while it attacks is launched again and attacks again.
        final Enemy[] follower = new Enemy[1];
        assertTrue(stage.stepUntil(() -> (follower[0] = attacking(stage)) != null, 600));
        // Damage equal to its whole health sends the follower to state 99; it must reach state 3
        // again within 1500 frames.
        follower[0].takeDamage(follower[0].health, follower[0].posX);
        assertTrue(stage.stepUntil(() -> follower[0].state == 99, 100));
        assertTrue(stage.stepUntil(() -> follower[0].state == 3, 1500));
        defeatBosses(stage);
        stage.step(1);
        // Once the wave is over, every enemy, including the followers, has done set to 1.
        for (int i = 0; i < stage.level.enemies.length; ++i) {
            assertEquals(1, stage.level.enemies[i].done);
        }
    }

    /** Shoots out one cell of the building as the crosshair does. */
    private static void hitCell(final Battlefield field, final int row, final int col) {
        // Column centres run from the building's left edge at posX minus half its width, and rows
        // are counted up from posY as its bottom. Example: 4 columns 12 px wide at posX 100,
        // column 1 gives 100 - 24 + 12 + 6 = 94. Damage equal to initialHealth empties the cell in
        // one call.
        field.damageArea(field.initialHealth, field.posX - field.tiles[0].length * field.tileWidth / 2 + col * field.tileWidth + field.tileWidth / 2,
                field.posY - (field.tiles.length - row) * field.tileHeight + field.tileHeight / 2, 0, 0);
    }

    @Test
    public void buildingsCrumbleAndFall() throws Exception {
        final Stage stage = new Stage(1, 3);
        Battlefield building = null;
        CollapsingBoard tower = null;
        final Vector scenery = stage.list("scenery");
        for (int i = 0; i < scenery.size(); ++i) {
            if (scenery.elementAt(i) instanceof Battlefield) {
                building = (Battlefield) scenery.elementAt(i);
            }
            if (scenery.elementAt(i) instanceof CollapsingBoard) {
                tower = (CollapsingBoard) scenery.elementAt(i);
            }
        }
        final Battlefield field = building;
        // A tile whose cell below is shot out falls; its emptied cell scores no more.
        int row = -1;
        int col = 0;
        // Scans rows from the top for the first live cell whose cell below, one row index higher,
        // is also live.
        for (int r = 0; r + 1 < field.tiles.length && row < 0; ++r) {
            for (int c = 0; c < field.tiles[r].length && row < 0; ++c) {
                if (field.cellHealth[r][c] > 0 && field.cellHealth[r + 1][c] > 0) {
                    row = r;
                    col = c;
                }
            }
        }
        hitCell(field, row + 1, col);
        stage.step(1);
        // -1 in tiles marks the cell whose tile has fallen, and a hit on it leaves the score at
        // fallen.
        assertEquals(-1, field.tiles[row][col]);
        final int fallen = stage.level.option;
        hitCell(field, row, col);
        assertEquals(fallen, stage.level.option);
        stage.level.weaponType = 2;
        // Up to 400 shots sweep a 5 by 6 pattern until the building's state turns 1. x moves 12 px
        // across five spots from posX - 24 every three shots, and the height argument steps by 12
        // through six values every fifteen shots.
        for (int i = 0; i < 400 && field.state == 0; ++i) {
            stage.shoot(field.posX - 24 + 12 * ((i / 3) % 5), field.posY - 6, 12 * ((i / 15) % 6));
        }
        assertEquals(1, field.state);
        assertTrue(stage.level.option > 0);

        final CollapsingBoard board = tower;
        // The bar starts again, so that the hero fires on until the tower falls.
        stage.level.currentProgress = 0;
        final int score = stage.level.option;
        stage.shoot(board.posX, board.posY, board.pixelHeight());
        assertTrue(stage.level.option > score);
        assertTrue(board.revealed > 0);
        // Each hit fills the share of the cells that its damage adds.
        stage.shoot(board.posX, board.posY, board.pixelHeight());
        // revealed is filledCount less the share still remaining. Example: filledCount 20,
        // duration 10, remaining 4 gives 20 - 8 = 12, with the division rounding down.
        assertEquals(board.filledCount - board.remaining * board.filledCount / board.duration, board.revealed);
        // Under fire the tower reaches phase 1, then goes on to phase 2 by itself.
        assertTrue(stage.shootUntil(board, () -> board.phase == 1, 200));
        assertTrue(stage.stepUntil(() -> board.phase == 2, 300));
    }

    @Test
    public void countdownBringsDownItsTower() throws Exception {
        final Stage stage = new Stage(1, 2);
        final Vector scenery = stage.list("scenery");
        // Entries 1 and 2 of this stage's scenery are the tower and its clock.
        final CollapsingBoard board = (CollapsingBoard) scenery.elementAt(1);
        final CountdownIcon clock = (CountdownIcon) scenery.elementAt(2);
        stage.step(5);
        assertEquals(0, board.phase);
        // With one unit left on the clock, a single step starts the tower's fall at phase 1.
        clock.remaining = 1;
        Rand.beginFrame();
        Rand.waitFrame(10);
        stage.step(1);
        assertEquals(1, board.phase);
    }
}
