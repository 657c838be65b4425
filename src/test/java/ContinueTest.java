import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class ContinueTest {
    /** Continue resumes the saved stage with its score and lives; clearing a world's fourth stage saves the next world and shows its briefing. */
    @Test
    public void continueResumesTheSavedStage() throws Exception {
        Phone.startAtTitle();
        Phone.saveGame(2, 4, 5000, 7);
        Phone.choose(Phone.openMenu(), 1);
        final Level level = Phone.level(10000);
        assertEquals(2, Phone.field(Phone.app(), "world"));
        assertEquals(4, Phone.field(Phone.app(), "stage"));
        assertEquals(5000, level.option);
        assertEquals(7, level.lives);
        level.currentProgress = level.targetProgress;
        Phone.waitForScreen(8, 30000);
        final DataInputStream saved = Phone.savedGame();
        assertTrue(saved.readBoolean());
        assertEquals(3, saved.readByte());
        assertEquals(1, saved.readByte());
        Phone.level(15000);
    }
}
