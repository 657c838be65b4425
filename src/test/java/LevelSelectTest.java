/*
 * Enters the title cheat, opens main menu item 9 and picks item 23 from the menu with id 12. This
 * starts world 2 stage 3 with 99 lives. Filling the progress bar moves on to stage 4, and the
 * saved game's first boolean stays false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest {
    /** In debug mode, level select starts the chosen stage, and a cleared stage is not saved. */
    @Test
    public void levelSelectStartsTheChosenStage() throws Exception {
        Phone.startAtTitle();
        final int[] cheat = { Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM4 };
        for (int i = 0; i < cheat.length; ++i) {
            Phone.press(cheat[i]);
        }
        Phone.waitFor("debug mode", () -> ((Boolean) Phone.field(Phone.app(), "debugMode")).booleanValue(), 10000);
        Phone.choose(Phone.openMenu(), 9);
        Phone.choose(Phone.menuOf(12), 23);
        final Level level = Phone.level(10000);
        assertEquals(2, Phone.field(Phone.app(), "world"));
        assertEquals(3, Phone.field(Phone.app(), "stage"));
        assertEquals(99, level.lives);
        level.currentProgress = level.targetProgress;
        Phone.waitFor("the next stage", () -> Phone.top() instanceof Level && Phone.top() != level, 30000);
        assertEquals(4, Phone.field(Phone.app(), "stage"));
        // The flag read first from the saved game stays false, so a cleared stage chosen here is
        // not saved.
        assertFalse(Phone.savedGame().readBoolean());
    }
}
