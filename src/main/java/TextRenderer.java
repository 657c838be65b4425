/*
 * Keeps a registry of named fonts, a current font and the language's string table, and uses them
 * to measure, wrap and draw text of several lines. loadFont registers a name with whatever font is
 * current, setFont selects an entry, and initFont replaces the selected entry with a device font.
 * A name therefore draws in its own size only after initFont has run while it was selected.
 * splitLines cuts text at '~', and the measuring, wrapping and drawing methods all build on it.
 * drawText narrows the clip to the rectangle given to setClipRect for its own drawing. Strings are
 * read by loadStrings, installed by setStrings and fetched by index with getString.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts and the current language's strings. Fonts are the device's own, registered by name:
 * "fntb" is the bigger one that touchscreens get. '~' marks a line break in every string, and
 * anchors carry a 0xFF000000 flag over the MIDP anchor bits.
 */
public final class TextRenderer {
    /**
     * fontNames and fonts are parallel lists: the font for name i is fonts entry i. selected
     * indexes both and stays -1 until setFont finds a name.
     */
    private static final Vector fontNames = new Vector();
    private static final Vector fonts = new Vector();
    private static int selected = -1;
    private static Font font = Font.getDefaultFont();
    private static String[] strings = new String[0];
    private static int clipX;
    private static int clipY;
    /**
     * Until setClipRect is called the text clip starts at 0,0 and is very large, so clipRect in
     * drawText only cuts away negative coordinates.
     */
    private static int clipWidth = Short.MAX_VALUE;
    private static int clipHeight = Short.MAX_VALUE;

    public static void loadFont(final String name) {
        // A duplicate name is ignored, so the name keeps its first index and font.
        if (fontNames.indexOf(name) < 0) {
            fontNames.addElement(name);
            // The new entry holds the font current at this moment; initFont replaces it later.
            fonts.addElement(font);
        }
    }

    /**
     * An unknown name keeps the current font.
     */
    public static void setFont(final String name) {
        final int index = fontNames.indexOf(name);
        if (index >= 0) {
            selected = index;
            font = (Font) fonts.elementAt(index);
        }
    }

    /**
     * Makes the selected font ready to draw with.
     */
    public static void initFont() {
        // With nothing selected yet, the current font stays as it is.
        if (selected >= 0) {
            // Every font is proportional bold; only the name "fntb" gets medium size and every
            // other name gets small. Storing the font back lets later setFont or drawIndexedText
            // calls on this index use it.
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    "fntb".equals(fontNames.elementAt(selected)) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
            fonts.setElementAt(font, selected);
        }
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    public static int charWidth(final char c) {
        return font.charWidth(c);
    }

    /**
     * The width of the widest line.
     */
    public static int stringWidth(final String s) {
        // Each line is measured on its own, so "a~eleven~b" is as wide as "eleven".
        final String[] lines = splitLines(s);
        int width = 0;
        for (int i = 0; i < lines.length; ++i) {
            width = Math.max(width, font.stringWidth(lines[i]));
        }
        return width;
    }

    public static int getTextHeight(final String s) {
        // Empty lines count too: "a~" is two lines high.
        return splitLines(s).length * font.getHeight();
    }

    public static String[] splitLines(final String s) {
        final Vector lines = new Vector();
        int start = 0;
        int end;
        // Each '~' ends a line, and the text after the last one always makes a final line, so ""
        // gives one empty line and "a~~b" gives "a", "" and "b".
        while ((end = s.indexOf('~', start)) >= 0) {
            lines.addElement(s.substring(start, end));
            start = end + 1;
        }
        lines.addElement(s.substring(start));
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Breaks every line at spaces so that it fits the width; a word wider than that gets a line
     * of its own.
     */
    public static String wrapText(final String s, final int width) {
        final String[] lines = splitLines(s);
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            if (i > 0) {
                out.append('~');
            }
            // Words are the pieces between single spaces, and each original line is built up in
            // line before it is written out.
            String line = "";
            int start = 0;
            // The loop runs while start equals the length as well, so the piece after the last
            // space is taken even when it is empty; an empty line yields one empty word and stays
            // empty.
            while (start <= lines[i].length()) {
                int end = lines[i].indexOf(' ', start);
                if (end < 0) {
                    end = lines[i].length();
                }
                final String word = lines[i].substring(start, end);
                // A word moves to a new line only when the line already holds text, so a word
                // wider than width still lands on a line of its own. Example: if "one two" fits 60
                // but "one two three" does not, "one two~" is written and "three" starts the next
                // line. The joining space becomes the '~', so single-spaced text comes back
                // unchanged when breaks are turned into spaces.
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                    out.append(line).append('~');
                    line = word;
                }
                else {
                    line = (line.length() > 0) ? line + " " + word : word;
                }
                start = end + 1;
            }
            // The last line goes out without a trailing '~'; the '~' added before each later
            // original line restores the breaks the input had.
            out.append(line);
        }
        return out.toString();
    }

    public static void setClipRect(final int x, final int y, final int width, final int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Draws the lines in white, one below the other, as one block placed by the anchor.
     */
    public static void drawText(final Graphics g, final int x, final int y, final int anchor, final String s) {
        final String[] lines = splitLines(s);
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lines.length * font.getHeight();
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            top -= lines.length * font.getHeight() / 2;
        }
        // Only the horizontal bits pass on to drawString, each joined with TOP, so the high flag
        // bits never reach MIDP. MIDP rejects TOP without a horizontal bit, hence the LEFT
        // default.
        int horizontal = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        // The caller's clip is saved because clipRect can only narrow it. It is put back after
        // drawing so that later drawing is not cut to the text rectangle.
        final int oldX = g.getClipX();
        final int oldY = g.getClipY();
        final int oldWidth = g.getClipWidth();
        final int oldHeight = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        g.setFont(font);
        // The Graphics is left set to white and to this font after the call.
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x, top + i * font.getHeight(), horizontal | Graphics.TOP);
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Draws string number index of the language in the font loaded at position fontIndex.
     */
    public static void drawIndexedText(final Graphics g, final int x, final int y, final int anchor, final int fontIndex, final int index) {
        // The font at fontIndex stands in for the current one only during this call; the index
        // must already be registered. An index past the string table draws an empty line.
        final Font current = font;
        font = (Font) fonts.elementAt(fontIndex);
        drawText(g, x, y, anchor, getString(index));
        font = current;
    }

    /**
     * A UTF-8 text resource, one string a line.
     */
    public static String[] loadStrings(final String name) throws Exception {
        final DataInputStream stream = Rand.openStream(name);
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        // The whole resource is copied into memory byte by byte before any decoding. Splitting on
        // raw bytes is possible because '\n' never occurs inside a multi-byte UTF-8 sequence.
        while ((b = stream.read()) >= 0) {
            buffer.write(b);
        }
        stream.close();
        final byte[] data = buffer.toByteArray();
        final Vector lines = new Vector();
        int start = 0;
        // Running i up to data.length adds the text after the last newline as one more entry. A
        // file ending in '\n' therefore gives a final empty string, and an empty file gives one
        // empty string.
        for (int i = 0; i <= data.length; ++i) {
            if (i == data.length || data[i] == '\n') {
                int end = i;
                // A '\r' just before the newline is dropped, so LF and CRLF files give the same
                // strings.
                if (end > start && data[end - 1] == '\r') {
                    --end;
                }
                lines.addElement(new String(data, start, end - start, "UTF-8"));
                start = i + 1;
            }
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void setStrings(final String[] table) {
        strings = table;
    }

    public static String getString(final int index) {
        // An index at or past the table's end gives "", as it does before any table is set; a
        // negative index is not caught.
        return (index < strings.length) ? strings[index] : "";
    }
}
