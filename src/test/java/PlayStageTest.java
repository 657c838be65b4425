/*
 * Plays the first stage from the main menu with real key and touch input. It holds a key or touch
 * until a field of Level or Hero, read by reflection, reaches the wanted value. It then checks
 * that a roll leaves the hero further left than where it began. It also checks that a touch held
 * on a soldier downs him and raises the score and the bar.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayStageTest {
    /**
     * Returns the first Soldier2 whose state is below 3 and whose posX is strictly between 20 and
     * 220, or null when there is none; the test takes state 3 and above as fallen.
     */
    private static Soldier2 soldier(final Level level) throws Exception {
        final Vector units = (Vector) Phone.field(level, "units");
        for (int i = 0; i < units.size(); ++i) {
            final Object unit = units.elementAt(i);
            if (unit instanceof Soldier2 && ((Unit) unit).state < 3 && ((Unit) unit).posX > 20 && ((Unit) unit).posX < 220) {
                return (Soldier2) unit;
            }
        }
        return null;
    }

    /** Keys move the crosshair and the hero and roll him; shooting a soldier down scores and fills the bar. */
    @Test
    public void playerMovesAimsRollsAndShoots() throws Exception {
        Phone.startAtTitle();
        Phone.choose(Phone.openMenu(), 2);
        final Level level = Phone.level(15000);
        final Hero hero = (Hero) Phone.field(level, "hero");
        final int aimX = ((Integer) Phone.field(level, "aimX")).intValue();
        // aimX is sampled before the hold, so the check waits for any increase rather than a fixed
        // value; holdUntil releases the key even when it times out.
        Phone.holdUntil(Canvas.KEY_NUM6, "the crosshair to move right", () -> ((Integer) Phone.field(level, "aimX")).intValue() > aimX);
        Phone.holdUntil(Canvas.KEY_NUM3, "the hero to walk right", () -> hero.posX > 120);
        // The position before the roll is kept so the roll can be shown to end further left.
        final int x = hero.posX;
        Phone.holdUntil(Canvas.KEY_NUM7, "a roll", () -> hero.state == 4);
        Phone.waitFor("the roll to end", () -> hero.state != 4, 10000);
        assertTrue(hero.posX < x);

        Phone.waitFor("a soldier", () -> soldier(level) != null, 20000);
        final Soldier2 target = soldier(level);
        // The touch follows the soldier until he falls.
        Phone.touchUntil(target.posX + Level.scrollX, target.posY - target.getHeight() / 2 + Level.scrollY, "the soldier to fall", () -> {
            MainCanvas.getInstance().pointerDragged(target.posX + Level.scrollX, target.posY - target.getHeight() / 2 + Level.scrollY);
            return target.state >= 3;
        });
        // Alone on a stage, one downed soldier gives exactly 410 and 1 in UnitsTest; here the
        // checks are lower limits only.
        assertTrue(level.option >= 410);
        assertTrue(level.currentProgress >= 1);
    }
}
