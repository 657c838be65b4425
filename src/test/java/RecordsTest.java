import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest {
    /** Picks Records on the open menu and waits until the table takes keys. */
    private static CodeEntryMenu open(final ItemMenu menu) throws Exception {
        Phone.choose(menu, 8);
        Phone.waitForTop(CodeEntryMenu.class, 5000);
        final CodeEntryMenu records = (CodeEntryMenu) Phone.top();
        Phone.waitFor("the table to open", () -> ((Integer) Phone.field(records, "state")).intValue() == 3, 5000);
        return records;
    }

    /** The records table shows the stored names and scores and closes on the select key, or on a quick tap of the soft key. */
    @Test
    public void recordsOpenAndClose() throws Exception {
        Phone.startAtTitle();
        final CodeEntryMenu records = open(Phone.openMenu());
        assertArrayEquals(new String[] { "ACE", "BOB", "CAT", "DAN", "EVE" }, records.items);
        assertFalse(((Boolean) Phone.field(records, "editing")).booleanValue());
        Phone.press(Phone.action(Canvas.FIRE));
        open(Phone.menu());
        MainCanvas.getInstance().keyPressed(-6);
        MainCanvas.getInstance().keyReleased(-6);
        Phone.waitForTop(ItemMenu.class, 5000);
    }
}
