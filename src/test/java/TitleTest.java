import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleTest {
    /** Logo frames come before the title, whose prompt blinks; a tap opens the main menu. */
    @Test
    public void logoThenBlinkingTitleThenMenuOnTap() throws Exception {
        Phone.start();
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitForScreen(9, 10000);
        Phone.waitForScreen(Phone.TITLE, 20000);
        final Object blink = Phone.field(Phone.app(), "blink");
        Phone.waitFor("the prompt to blink", () -> !Phone.field(Phone.app(), "blink").equals(blink), 2000);
        Phone.tap(120, 200);
        Phone.waitForTop(ItemMenu.class, 5000);
    }
}
