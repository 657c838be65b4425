import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DebugModeTest {
    private static void cheat(final boolean on) throws Exception {
        final int[] keys = { Canvas.KEY_NUM2, Phone.action(Canvas.UP), Canvas.KEY_NUM8, Canvas.KEY_NUM8,
                Canvas.KEY_NUM6, Phone.action(Canvas.RIGHT), Canvas.KEY_NUM4, Canvas.KEY_NUM4 };
        for (int i = 0; i < keys.length; ++i) {
            Phone.press(keys[i]);
        }
        // The title looks for the cheat once a frame.
        Phone.waitFor("debug mode " + on, () -> ((Boolean) Phone.field(Phone.app(), "debugMode")).booleanValue() == on, 10000);
    }

    /** 2,2,8,8,6,6,4,4 on the title toggles debug mode, which shows the version from the descriptor; off, the menu has no level select. */
    @Test
    public void cheatTogglesDebugMode() throws Exception {
        Phone.startAtTitle();
        cheat(true);
        assertEquals("1.0", AppLink.midlet.getAppProperty("MIDlet-Version"));
        cheat(false);
        assertEquals(Phone.TITLE, Phone.screen());
        assertEquals(2, ((int[]) Phone.field(Phone.openMenu(), "itemIds"))[0]);
    }
}
