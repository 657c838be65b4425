/**
 * Three colour indexes for a menu: text, highlight and frame.
 */
public final class ColorScheme {
    public int text;
    public int highlight;
    public int frame;

    public ColorScheme(final int text, final int highlight, final int frame) {
        this.text = text;
        this.highlight = highlight;
        this.frame = frame;
    }
}
