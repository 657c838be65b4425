import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NewGameTest {
    /** With a saved game, New game asks first, wipes the save, shows the briefing and starts world 1 stage 1. */
    @Test
    public void newGameConfirmsWipesAndStartsWorldOne() throws Exception {
        Phone.startAtTitle();
        Phone.saveGame(2, 3, 5000, 7);
        final ItemMenu menu = Phone.openMenu();
        assertEquals(1, ((int[]) Phone.field(menu, "itemIds"))[0]);
        Phone.choose(menu, 2);
        Phone.waitFor("the question", () -> Phone.top() instanceof ItemMenu && ((int[]) Phone.field(Phone.top(), "itemIds")).length == 2
                && ((Integer) Phone.field(Phone.top(), "state")).intValue() == 4, 5000);
        assertEquals(TextRenderer.getString(34), ((String) Phone.field(Phone.top(), "title")).replace('~', ' '));
        Phone.choose((ItemMenu) Phone.top(), 0);
        Phone.waitForScreen(8, 5000);
        assertFalse(Phone.savedGame().readBoolean());
        final Level level = Phone.level(10000);
        assertEquals(1, Phone.field(Phone.app(), "world"));
        assertEquals(1, Phone.field(Phone.app(), "stage"));
        assertEquals(10, level.lives);
    }
}
