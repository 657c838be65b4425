/*
 * Tests each unit kind alone on a Stage, which builds world 1 stage 1 with an empty spawn schedule
 * and calls Level's step on the test thread, so limits are counted in frames. Each test adds units
 * with a path of points, steps until a check holds or the frame limit runs out, and fires with
 * shootUntil. It then compares the score in level.option and the bar in currentProgress with exact
 * numbers. The phone is started once for the whole class, because Stage needs it running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each unit kind in a stage: it walks its path, fires, goes down when shot, scores and leaves. */
public class UnitsTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /**
     * A unit is gone once Level removes it from its units vector.
     */
    private static boolean gone(final Stage stage, final Unit unit) throws Exception {
        return !stage.list("units").contains(unit);
    }

    @Test
    public void soldierWalksFiresFallsAndIsCarriedOffOrDrops() throws Exception {
        final Stage stage = new Stage(1, 1);
        // The path is flat at y 230; with aggression 100 a shot must reach shots within 300
        // frames, and posX past 20 shows the soldier left his first point.
        final Unit soldier = stage.add(new Soldier2(stage.level), new int[][] { { 20, 230 }, { 100, 230 }, { 160, 230 }, { 250, 230 } }, 100, 0);
        assertTrue(stage.stepUntil(() -> stage.list("shots").size() > 0, 300));
        assertTrue(soldier.posX > 20);
        assertTrue(stage.shootUntil(soldier, () -> soldier.state >= 3, 300));
        // Nothing else has scored on this stage, so one downed soldier gives exactly 410 and 1.
        assertEquals(410, stage.level.option);
        assertEquals(1, stage.level.currentProgress);
        assertTrue(stage.stepUntil(() -> gone(stage, soldier), 300));
        // After he leaves, either the newest unit is a CameraScene, which must then leave too, or
        // the newest pickup is item 11; both outcomes pass.
        final Object left = stage.list("units").lastElement();
        assertTrue(left instanceof CameraScene || ((Pickup) stage.list("pickups").lastElement()).itemId == 11);
        if (left instanceof CameraScene) {
            assertTrue(stage.stepUntil(() -> gone(stage, (Unit) left), 300));
        }
    }

    @Test
    public void everyKindLeavesAtTheEndOfItsPath() throws Exception {
        final Stage stage = new Stage(1, 1);
        // All five step together, so each one must be gone within 400 frames of the loop reaching
        // it, and frames spent on earlier units count for the later ones too.
        final Unit[] units = {
            stage.add(new Soldier2(stage.level), new int[][] { { 200, 230 }, { 250, 230 } }, 1, 0),
            stage.add(new Leaper(stage.level), new int[][] { { 200, 80 }, { 260, 80 } }, 0, 0),
            stage.add(new Truck(stage.level), new int[][] { { 200, 250 }, { 290, 250 } }, 0, 0),
            stage.add(new SideWalker(stage.level), new int[][] { { 200, 200 }, { 260, 200 } }, 0, 0),
            stage.add(new LevelPlayer(stage.level), new int[][] { { 200, 140 }, { 240, 140 } }, 0, 0) };
        for (int i = 0; i < units.length; ++i) {
            final Unit unit = units[i];
            assertTrue(unit.getClass().getName(), stage.stepUntil(() -> gone(stage, unit), 400));
        }
        // No unit was shot, so leaving at the end of a path adds nothing to the bar.
        assertEquals(0, stage.level.currentProgress);
    }

    @Test
    public void helicopterFiresItsStreamAndIsShotDown() throws Exception {
        final Stage stage = new Stage(1, 1);
        final Unit leaper = stage.add(new Leaper(stage.level), new int[][] { { 260, 80 }, { 180, 80 }, { 60, 90 }, { -60, 80 } }, 0, 0);
        // Once the Leaper reaches state 3, ten more frames must add entries to effects, where its
        // stream appears, rather than to shots.
        assertTrue(stage.stepUntil(() -> leaper.state == 3, 300));
        final int effects = stage.list("effects").size();
        stage.step(10);
        assertTrue(stage.list("effects").size() > effects);
        assertTrue(stage.shootUntil(leaper, () -> leaper.state == 4, 300));
        // Shooting it down until state 4 gives 7000 to the score and 5 to the bar.
        assertEquals(7000, stage.level.option);
        assertEquals(5, stage.level.currentProgress);
        assertTrue(stage.stepUntil(() -> gone(stage, leaper), 100));
    }

    @Test
    public void truckDropsSoldiersAndIsDestroyed() throws Exception {
        final Stage stage = new Stage(1, 1);
        final Unit truck = stage.add(new Truck(stage.level), new int[][] { { -40, 250 }, { 90, 250 }, { 290, 250 } }, 0, 0);
        // The truck has dropped a soldier once the newest unit is a Soldier2.
        assertTrue(stage.stepUntil(() -> stage.list("units").lastElement() instanceof Soldier2, 300));
        assertTrue(stage.shootUntil(truck, () -> truck.state == 2, 100));
        // Only lower limits are checked for the truck.
        assertTrue(stage.level.option >= 3000);
        assertTrue(stage.level.currentProgress >= 5);
        assertTrue(stage.stepUntil(() -> gone(stage, truck), 100));
    }

    @Test
    public void sideWalkerFiresOnItsTurnsAndFalls() throws Exception {
        final Stage stage = new Stage(1, 1);
        // Shots must appear within 300 frames as the walker crosses its four points.
        final Unit walker = stage.add(new SideWalker(stage.level), new int[][] { { 250, 200 }, { 160, 200 }, { 70, 200 }, { -30, 200 } }, 0, 0);
        assertTrue(stage.stepUntil(() -> stage.list("shots").size() > 0, 300));
        assertTrue(stage.shootUntil(walker, () -> walker.state == 2, 100));
        assertEquals(1000, stage.level.option);
        assertEquals(2, stage.level.currentProgress);
        assertTrue(stage.stepUntil(() -> gone(stage, walker), 100));
    }

    @Test
    public void diverStandsShootsAndFalls() throws Exception {
        final Stage stage = new Stage(1, 1);
        // The path repeats 140 and 180; with aggression and flinch at 100, the diver must shoot
        // within 300 frames and fall under fire within 100.
        final Unit diver = stage.add(new LevelPlayer(stage.level), new int[][] { { 140, 140 }, { 140, 140 }, { 180, 140 }, { 180, 140 }, { 220, 140 } }, 100, 100);
        assertTrue(stage.stepUntil(() -> stage.list("shots").size() > 0, 300));
        assertTrue(stage.shootUntil(diver, () -> diver.state == 4, 100));
        assertEquals(410, stage.level.option);
        assertEquals(1, stage.level.currentProgress);
        assertTrue(stage.stepUntil(() -> gone(stage, diver), 100));
    }

    /** Shoots the barrel until it breaks; the shot that breaks it collects what it drops. */
    private static void breakAndCollect(final Stage stage, final FrameSprite barrel) throws Exception {
        // Fire stays held and aimed at the barrel until its health reaches 0; an empty pickups
        // list afterwards shows that whatever dropped was collected during the same hold.
        assertTrue(stage.shootUntil(barrel, () -> barrel.health == 0, 60));
        assertEquals(0, stage.list("pickups").size());
    }

    @Test
    public void barrelsBreakAndDropWhatIsShotToCollect() throws Exception {
        final Stage stage = new Stage(1, 1);
        // Elements 1 and 2 of units are the stage's own barrels from its data file, which are
        // present even with the empty schedule.
        breakAndCollect(stage, (FrameSprite) stage.list("units").elementAt(1));
        assertEquals(6, stage.level.option);
        assertEquals(6, stage.level.currentProgress);
        assertEquals(3, stage.level.weaponType);
        breakAndCollect(stage, (FrameSprite) stage.list("units").elementAt(2));
        // The second barrel's drop lifts lives to 11, one above the 10 that Stage passes to Level.
        assertEquals(11, stage.level.lives);
    }

    @Test
    public void aSingleFrameSpriteBreaksAndStays() throws Exception {
        final Stage stage = new Stage(1, 1);
        // Borrows the first frame of a stage barrel, so a FrameSprite with a single frame can be
        // built at (160, 250).
        final int[] frames = (int[]) Phone.field(stage.list("units").elementAt(1), "frames");
        final FrameSprite post = (FrameSprite) stage.add(new FrameSprite("scen.anm", 1, new int[] { frames[0] }, stage.level, 160, 250, -1), null, 0, 0);
        assertTrue(stage.shootUntil(post, () -> post.health == 0, 60));
        // Two more frames after it breaks, the one-frame sprite is still in units.
        stage.step(2);
        assertTrue(stage.list("units").contains(post));
    }

    @Test
    public void dropsFallToTheHerosLineWhereTheyAreShotToCollect() throws Exception {
        final Stage stage = new Stage(1, 1);
        // Drops item 5 at (100, 80); within 30 frames it must finish falling and rest at
        // Level.bottomY.
        stage.level.dropItem(100, 80, 5);
        final Pickup pickup = (Pickup) stage.list("pickups").lastElement();
        assertTrue(stage.stepUntil(() -> pickup.finished, 30));
        assertEquals(Level.bottomY, pickup.posY);
        // stage.shoot aims at the middle of the pickup, using its height, and a single shot must
        // collect it for 500.
        stage.shoot(pickup.posX, pickup.posY, pickup.getHeight());
        assertEquals(0, stage.list("pickups").size());
        assertEquals(500, stage.level.option);
    }
}
