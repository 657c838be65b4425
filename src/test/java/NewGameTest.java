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
        final ItemMenu question = Phone.menuOf(2);
        assertEquals(TextRenderer.getString(34), ((String) Phone.field(question, "title")).replace('~', ' '));
        Phone.choose(question, 0);
        Phone.waitForScreen(8, 5000);
        assertFalse(Phone.savedGame().readBoolean());
        final Level level = Phone.level(10000);
        assertEquals(1, Phone.field(Phone.app(), "world"));
        assertEquals(1, Phone.field(Phone.app(), "stage"));
        assertEquals(10, level.lives);
    }
}
