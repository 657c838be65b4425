import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest {
    /** After world 3 stage 4 the ending scrolls, then a score that beats an entry asks for a name. */
    @Test
    public void endingThenRecordEntry() throws Exception {
        Phone.startAtTitle();
        Phone.saveGame(3, 4, 45000, 5);
        Phone.choose(Phone.openMenu(), 1);
        final Level level = Phone.level(15000);
        level.currentProgress = level.targetProgress;
        Phone.waitForScreen(Phone.ENDING, 20000);
        // The text starts at the bottom of the screen once the ending is set up, then moves up.
        Phone.waitFor("the text to scroll", () -> {
            final int y = ((Integer) Phone.field(Phone.app(), "textY")).intValue();
            return y > 0 && y < MainCanvas.height;
        }, 10000);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitForTop(CodeEntryMenu.class, 5000);
        final CodeEntryMenu records = (CodeEntryMenu) Phone.top();
        assertEquals(1, Phone.field(records, "editIndex"));
        Phone.waitFor("the table to open", () -> ((Integer) Phone.field(records, "state")).intValue() == 3, 5000);
        for (int i = 0; i < 3; ++i) {
            Phone.press(Canvas.KEY_NUM5);
            // The table takes one key a frame.
            Phone.waitFor("the key to be taken", () -> !((Boolean) Phone.field(records, "confirming")).booleanValue(), 5000);
        }
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.waitForScreen(Phone.TITLE, 5000);
        final SaveSlot rec = new SaveSlot("rec");
        rec.load();
        final java.io.DataInputStream in = rec.openInput();
        rec.save();
        assertEquals(5, in.readByte());
        assertEquals("ACE", in.readUTF());
        assertEquals(50000, in.readInt());
        assertEquals("A  ", in.readUTF());
        assertEquals(level.option, in.readInt());
        assertEquals("BOB", in.readUTF());
    }
}
