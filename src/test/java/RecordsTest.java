import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest {
    /** The records table shows the stored names and scores and closes on the select key, or on a quick tap of the soft key. */
    @Test
    public void recordsOpenAndClose() throws Exception {
        Phone.startAtTitle();
        Phone.choose(Phone.openMenu(), 8);
        Phone.waitForTop(CodeEntryMenu.class, 5000);
        final CodeEntryMenu records = (CodeEntryMenu) Phone.top();
        assertArrayEquals(new String[] { "ACE", "BOB", "CAT", "DAN", "EVE" }, records.items);
        assertFalse(((Boolean) Phone.field(records, "editing")).booleanValue());
        Phone.waitFor("the table to open", () -> ((Integer) Phone.field(records, "state")).intValue() == 3, 5000);
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.choose(Phone.menu(), 8);
        Phone.waitForTop(CodeEntryMenu.class, 5000);
        final CodeEntryMenu again = (CodeEntryMenu) Phone.top();
        Phone.waitFor("the table to open", () -> ((Integer) Phone.field(again, "state")).intValue() == 3, 5000);
        MainCanvas.getInstance().keyPressed(-6);
        MainCanvas.getInstance().keyReleased(-6);
        Phone.waitForTop(ItemMenu.class, 5000);
    }
}
