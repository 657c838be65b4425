import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DebugModeTest {
    private static boolean cheat() throws Exception {
        final int[] keys = { Canvas.KEY_NUM2, Phone.action(Canvas.UP), Canvas.KEY_NUM8, Canvas.KEY_NUM8,
                Canvas.KEY_NUM6, Phone.action(Canvas.RIGHT), Canvas.KEY_NUM4, Canvas.KEY_NUM4 };
        for (int i = 0; i < keys.length; ++i) {
            Phone.press(keys[i]);
        }
        Thread.sleep(300);
        return ((Boolean) Phone.field(Phone.app(), "debugMode")).booleanValue();
    }

    /** 2,2,8,8,6,6,4,4 on the title toggles debug mode, which puts level select atop the menu. */
    @Test
    public void cheatTogglesDebugModeAndLevelSelect() throws Exception {
        Phone.startAtTitle();
        assertTrue(cheat());
        assertFalse(cheat());
        assertTrue(cheat());
        assertEquals(Phone.TITLE, Phone.screen());
        assertEquals(9, ((int[]) Phone.field(Phone.openMenu(), "itemIds"))[0]);
    }
}
