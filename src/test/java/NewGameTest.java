import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    private static ItemMenu question() throws Exception {
        Phone.choose(Phone.menu(), 2);
        final ItemMenu question = Phone.menuOf(2);
        assertEquals(TextRenderer.getString(34), ((String) Phone.field(question, "title")).replace('~', ' '));
        // The question stands on screen above its answers.
        assertTrue(question.y >= 0);
        return question;
    }

    /** With a saved game, New game asks first: No keeps the save; Yes wipes it, shows the briefing and starts world 1 stage 1; its last stage ends with the ending. */
    @Test
    public void newGameConfirmsWipesAndStartsWorldOne() throws Exception {
        Phone.startAtTitle();
        Phone.saveGame(2, 3, 5000, 7);
        assertEquals(1, ((int[]) Phone.field(Phone.openMenu(), "itemIds"))[0]);
        Phone.choose(question(), 1);
        Phone.menu();
        assertTrue(Phone.savedGame().readBoolean());
        Phone.choose(question(), 0);
        Phone.waitForScreen(8, 5000);
        assertFalse(Phone.savedGame().readBoolean());
        final Level level = Phone.level(10000);
        assertEquals(1, Phone.field(Phone.app(), "world"));
        assertEquals(1, Phone.field(Phone.app(), "stage"));
        assertEquals(10, level.lives);
        Phone.set(Phone.app(), "world", Integer.valueOf(3));
        Phone.set(Phone.app(), "stage", Integer.valueOf(4));
        level.currentProgress = level.targetProgress;
        Phone.waitFor("the ending to scroll", () -> Phone.screen() == Phone.ENDING
                && ((Integer) Phone.field(Phone.app(), "textY")).intValue() < MainCanvas.height, 30000);
    }
}
