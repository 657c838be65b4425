/*
 * Drives the options menu from the title through Phone. Music and sound each open a two-row
 * question, and its answer sets a static flag on Rand that the test reads back by reflection. The
 * language entry opens a wheel, and picking from it changes both TextRenderer's strings and the
 * labels of the options menu that is drawn again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    /**
     * getBoolean(null) reads the field without an instance, so only a static field of Rand works
     * here.
     */
    private static boolean setting(final String name) throws Exception {
        final java.lang.reflect.Field f = Rand.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    private static ItemMenu options() throws Exception {
        return Phone.menuOf(4);
    }

    /** Music and sound switch off and on, a new language reloads the strings at once, and back returns. */
    @Test
    public void optionsChangeMusicSoundAndLanguage() throws Exception {
        Phone.startAtTitle();
        Phone.choose(Phone.openMenu(), 3);
        assertEquals(1, ((int[]) Phone.field(options(), "itemIds"))[1]);

        Phone.choose(options(), 0);
        Phone.choose(Phone.menuOf(2), 1);
        Phone.choose(options(), 1);
        Phone.choose(Phone.menuOf(2), 1);
        // options() only waits for the four-row menu to come back, so the flags are read after the
        // answer has been taken.
        options();
        assertFalse(setting("musicEnabled"));
        assertFalse(setting("soundEnabled"));
        Phone.choose(options(), 0);
        Phone.choose(Phone.menuOf(2), 0);
        options();
        assertTrue(setting("musicEnabled"));

        Phone.choose(options(), 2);
        Phone.waitFor("the language wheel", () -> Phone.top() instanceof WheelPicker && ((Boolean) Phone.field(Phone.top(), "ready")).booleanValue(), 5000);
        // start takes the wheel's first choice with KEY_NUM5 alone; here KEY_NUM2 first turns the
        // wheel, and the French strings checked below follow from that pick.
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM5);
        options();
        assertEquals("Retour", TextRenderer.getString(33));
        assertEquals("Musique", ((String[]) Phone.field(Phone.top(), "labels"))[0]);

        // Choosing id 3 must bring back the main menu, which menu() waits for.
        Phone.choose(options(), 3);
        Phone.menu();
    }
}
