import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    /** Losing the last life ends the stage with the hero down and returns to the title. */
    @Test
    public void lastLifeLostReturnsToTitle() throws Exception {
        Phone.startAtTitle();
        Phone.saveGame(1, 4, 0, 1);
        Phone.choose(Phone.openMenu(), 1);
        final Level level = Phone.level(15000);
        final Hero hero = (Hero) Phone.field(level, "hero");
        Phone.waitFor("a shot to bring the hero down", () -> hero.state == 6, 90000);
        Phone.waitFor("the last life to go", () -> level.lives == 0, 5000);
        Phone.waitForScreen(Phone.TITLE, 10000);
        assertEquals(11, hero.state);
    }
}
