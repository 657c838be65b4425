/*
 * Opens Help and About from the main menu through openBox, which waits for the box to be on top
 * and open. Help's first wrapped line must begin string 26, and a 5 key closes it. A tap on About
 * brings the ItemMenu back.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAboutTest {
    private static ScrollingTextBox openBox(final int id) throws Exception {
        Phone.choose(Phone.menu(), id);
        Phone.waitForTop(ScrollingTextBox.class, 5000);
        final ScrollingTextBox box = (ScrollingTextBox) Phone.top();
        Phone.waitFor("the box to open", () -> ((Boolean) Phone.field(box, "open")).booleanValue(), 5000);
        return box;
    }

    /** Help shows its text and closes on a key; About closes on a tap. */
    @Test
    public void helpShowsItsTextAndClosesAboutClosesOnTap() throws Exception {
        Phone.startAtTitle();
        Phone.openMenu();
        final ScrollingTextBox help = openBox(11);
        assertTrue(TextRenderer.getString(26).startsWith(((String[]) Phone.field(help, "lines"))[0]));
        Phone.press(Canvas.KEY_NUM5);
        openBox(12);
        Phone.tap(10, 10);
        Phone.waitForTop(ItemMenu.class, 5000);
    }
}
