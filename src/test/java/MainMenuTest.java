/*
 * Moves through the main menu with number keys and arrow actions and picks rows with 5 or a tap.
 * It reads the menu's private selectedIndex through selected.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    private static int selected(final ItemMenu menu) throws Exception {
        return ((Integer) Phone.field(menu, "selectedIndex")).intValue();
    }

    /** 2/8 and the arrows move through the main menu, wrapping at the ends; 5 or a tap picks. */
    @Test
    public void menuMovesAndPicks() throws Exception {
        Phone.startAtTitle();
        ItemMenu menu = Phone.openMenu();
        Phone.move(menu, Canvas.KEY_NUM8);
        assertEquals(1, selected(menu));
        Phone.move(menu, Phone.action(Canvas.UP));
        assertEquals(0, selected(menu));
        // Up from row 0 wraps to row 5, so this menu has six rows; down from row 5 wraps back to
        // 0.
        Phone.move(menu, Phone.action(Canvas.UP));
        assertEquals(5, selected(menu));
        Phone.move(menu, Phone.action(Canvas.DOWN));
        assertEquals(0, selected(menu));
        Phone.move(menu, Canvas.KEY_NUM8);
        Phone.move(menu, Canvas.KEY_NUM8);
        // Picking row 2 with 5 opens a CodeEntryMenu, and a tap at 120,160 returns to an ItemMenu.
        Phone.move(menu, Canvas.KEY_NUM5);
        Phone.waitForTop(CodeEntryMenu.class, 5000);
        Phone.tap(120, 160);
        Phone.waitForTop(ItemMenu.class, 5000);

        // A tap on the fourth row, Help, picks it.
        menu = Phone.menu();
        final int rowHeight = TextRenderer.getTextHeight("Help");
        // Aims at innerY plus a quarter line of top margin, three rows down, plus half a row,
        // which is the middle of the fourth row.
        Phone.tap(menu.innerX + menu.baseWidth / 2, menu.innerY + TextRenderer.lineHeight() / 4 + rowHeight * 3 + rowHeight / 2);
        Phone.waitForTop(ScrollingTextBox.class, 5000);
    }
}
