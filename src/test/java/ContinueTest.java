import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    /** Continue resumes the saved world and stage with its score and lives. */
    @Test
    public void continueResumesTheSavedStage() throws Exception {
        Phone.startAtTitle();
        Phone.saveGame(2, 3, 5000, 7);
        Phone.choose(Phone.openMenu(), 1);
        final Level level = Phone.level(10000);
        assertEquals(2, Phone.field(Phone.app(), "world"));
        assertEquals(3, Phone.field(Phone.app(), "stage"));
        assertEquals(5000, level.option);
        assertEquals(7, level.lives);
    }
}
