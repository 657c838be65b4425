import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class SaveAndNextStageTest {
    /** A full bar clears the stage: the hero spins to the centre and poses, the game is saved with a notice, and the next stage starts. */
    @Test
    public void clearedStageIsSavedAndTheNextStarts() throws Exception {
        Phone.startAtTitle();
        Phone.choose(Phone.openMenu(), 2);
        final Level level = Phone.level(15000);
        final Hero hero = (Hero) Phone.field(level, "hero");
        // Two steps right of the centre, he spins left to it.
        hero.posX = 122;
        level.currentProgress = level.targetProgress - 1;
        // The barrel at the left gives one hit.
        Phone.touchUntil(30 + Level.scrollX, 250 + Level.scrollY, "the bar to fill", () -> level.currentProgress >= level.targetProgress);
        Phone.waitFor("the pose", () -> hero.state == 10, 10000);
        assertEquals(120, hero.posX, 3);
        Phone.waitForScreen(13, 15000);
        final DataInputStream saved = Phone.savedGame();
        assertTrue(saved.readBoolean());
        assertEquals(1, saved.readByte());
        assertEquals(2, saved.readByte());
        saved.readShort();
        assertEquals(level.option, saved.readInt());
        assertEquals(level.lives, saved.readByte());
        Phone.level(10000);
        assertEquals(2, Phone.field(Phone.app(), "stage"));
    }
}
