import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FirstStartTest {
    /** The first start installs storage and asks for a language; the choice is kept, and a later start skips the wheel. */
    @Test
    public void firstStartAsksForTheLanguageAndKeepsIt() throws Exception {
        Phone.start();
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitForScreen(Phone.TITLE, 30000);
        assertEquals("Nueva partida", TextRenderer.getString(5));
        final SaveSlot cfg = new SaveSlot("cfg");
        cfg.load();
        assertEquals(3, cfg.openInput().readByte());
        cfg.save();

        // A later start runs the same start-up state, now with the stored language.
        Phone.set(Phone.app(), "screen", 11);
        Phone.waitFor("the logo", () -> {
            assertFalse(Phone.top() instanceof WheelPicker);
            return Phone.screen() == 9;
        }, 10000);
        Phone.waitForScreen(Phone.TITLE, 20000);
        assertEquals("Nueva partida", TextRenderer.getString(5));
    }
}
