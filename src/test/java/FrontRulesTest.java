/*
 * Checks helpers that the front end uses without playing a stage: inclusive random ranges, angle
 * results in degrees, text wrapping and measuring, and ScrollingTextBox key handling. The phone is
 * started once for the class. The font "fnt" is registered, selected and initialised, so text is
 * measured with a real small device font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the front end rests on: random ranges, angles, text layout and scrolling text. */
public class FrontRulesTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        TextRenderer.loadFont("fnt");
        TextRenderer.setFont("fnt");
        // Without initFont, "fnt" would still map to the font that was current when it was
        // registered.
        TextRenderer.initFont();
    }

    @Test
    public void randomRangeIncludesBothEnds() {
        final boolean[] seen = new boolean[3];
        // 300 draws from 0 to 2 must hit all three values, which shows the upper bound is
        // included. A range of 4 to 4 returns its only value.
        for (int i = 0; i < 300; ++i) {
            seen[Rand.nextInt(0, 2)] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(4, Rand.nextInt(4, 4));
    }

    @Test
    public void anglesRunFromZeroToHalfACircle() {
        assertEquals(0, MathUtil.angleBetween(0, 0, 10, 0));
        assertEquals(45, MathUtil.angleBetween(0, 0, 10, 10));
        assertEquals(90, MathUtil.angleBetween(0, 0, 0, 10));
        assertEquals(180, MathUtil.angleBetween(0, 0, -10, 0));
        // Results stay between 0 and 180: (10,-10) reads 135, the same as its opposite direction
        // (-10,10), and (-1000,1732) reads 120.
        assertEquals(135, MathUtil.angleBetween(0, 0, 10, -10));
        assertEquals(120, MathUtil.angleBetween(0, 0, -1000, 1732));
    }

    @Test
    public void textWrapsToWidthAndKeepsItsBreaks() {
        final String text = "one two three four five six seven eight nine ten~eleven";
        final String wrapped = TextRenderer.wrapText(text, 60);
        final String[] lines = TextRenderer.splitLines(wrapped);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], i == lines.length - 1 || TextRenderer.stringWidth(lines[i]) <= 60);
        }
        assertEquals("eleven", lines[lines.length - 1]);
        // Turning breaks back into spaces on both sides shows that wrapping only replaced spaces
        // and added or dropped no text.
        assertEquals(wrapped.replace('~', ' '), text.replace('~', ' '));
        assertEquals(lines.length * TextRenderer.lineHeight(), TextRenderer.getTextHeight(wrapped));
        assertEquals(TextRenderer.stringWidth("eleven"), TextRenderer.stringWidth("a~eleven~b"));
    }

    @Test
    public void longTextScrollsWithinItsTrackAndOtherKeysClose() throws Exception {
        final ScrollingTextBox box = new ScrollingTextBox("Help", "1~2~3~4~5~6~7~8~9~10~11~12", 200, 100, true);
        for (int i = 0; i < 20; ++i) {
            // Twenty presses of 8 scroll past the end, so the offset sits at its limit of maxValue
            // minus value. One press of 2 then moves back exactly one line, and 5 closes the box.
            box.handleKey(56);
        }
        assertEquals(box.maxValue - box.value, box.valueOffset);
        box.handleKey(50);
        assertEquals(box.maxValue - box.value - TextRenderer.lineHeight(), box.valueOffset);
        assertEquals(Boolean.FALSE, Phone.field(box, "closed"));
        box.handleKey(53);
        assertEquals(Boolean.TRUE, Phone.field(box, "closed"));
    }
}
