/*
 * Starts at the title, picks item 4 of the main menu, waits until the emulator's current MIDlet
 * changes, then checks that the app's screen field holds Phone.EXIT.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** Exit ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startAtTitle();
        final Component app = Phone.app();
        Phone.choose(Phone.openMenu(), 4);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppLink.midlet, 10000);
        assertEquals(Integer.valueOf(Phone.EXIT), Phone.field(app, "screen"));
    }
}
