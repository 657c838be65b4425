import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class SaveAndNextStageTest {
    /** A full bar clears the stage: the hero poses, the game is saved with a notice, and the next stage starts. */
    @Test
    public void clearedStageIsSavedAndTheNextStarts() throws Exception {
        Phone.startAtTitle();
        Phone.choose(Phone.openMenu(), 2);
        final Level level = Phone.level(15000);
        level.currentProgress = level.targetProgress - 1;
        // The barrel at the left gives one hit.
        Phone.touch(30 + Level.scrollX, 250 + Level.scrollY, 300);
        final Hero hero = (Hero) Phone.field(level, "hero");
        Phone.waitFor("the pose", () -> hero.state == 10, 10000);
        Phone.waitForScreen(13, 15000);
        final DataInputStream saved = Phone.savedGame();
        assertTrue(saved.readBoolean());
        assertEquals(1, saved.readByte());
        assertEquals(2, saved.readByte());
        saved.readShort();
        assertEquals(level.option, saved.readInt());
        assertEquals(level.lives, saved.readByte());
        final Level next = Phone.level(10000);
        assertTrue(next != level);
        assertEquals(2, Phone.field(Phone.app(), "stage"));
    }
}
