/*
 * Wraps the text to the inner width and shows it inside a bordered bar under the title, sizing the
 * bar from a first tile layout that measures the border. When scrolling is allowed and the text is
 * taller than the space, the bar's value fields hold the scroll: maxValue is the text height,
 * value the visible height and valueOffset the pixels scrolled. onActivate blocks, repainting
 * every 50 ms, until a key or a tap sets closed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Box of '~'-separated text under a title. When the text is taller than the box, 2/8 and the
 * arrows scroll it along its track; any other key or a tap closes the box.
 */
public final class ScrollingTextBox extends TiledBar {
    private String[] lines;
    private boolean open;
    /**
     * Set by handleKey or onPress and never cleared, so a box closes only once.
     */
    private boolean closed;

    /**
     * Sized to its text, as wide as the screen less 30 pixels.
     */
    public ScrollingTextBox(final String title, final String text) throws Exception {
        this(title, text, MainCanvas.width - 30, MainCanvas.height - 30, false);
    }

    /**
     * Fits in width by height; with scrollable set, text that does not fit scrolls.
     */
    public ScrollingTextBox(final String title, final String text, final int width, final int height, final boolean scrollable) throws Exception {
        this.label = title;
        this.labelStyle = "fnt";
        this.layoutTiles();
        // The first layout gives the size of the border alone; the inner size is worked out from
        // it.
        final int borderWidth = this.totalWidth;
        final int borderHeight = this.totalHeight;
        // Tile 9's width is kept back for a scroll bar until the text's height is known.
        this.baseWidth = width - borderWidth - (scrollable ? this.tiles.getWidth(9) : 0);
        TextRenderer.setFont("fnt");
        // Wrapped 4 pixels narrower than the inside, since each line is drawn 2 pixels in.
        this.lines = TextRenderer.splitLines(TextRenderer.wrapText(text, this.baseWidth - 4));
        final int textHeight = this.lines.length * TextRenderer.lineHeight();
        this.baseHeight = Math.min(textHeight, height - borderHeight);
        this.hasScrollBar = scrollable && textHeight > this.baseHeight;
        if (!this.hasScrollBar) {
            // Without a bar the reserved width goes back to the text area.
            this.baseWidth += scrollable ? this.tiles.getWidth(9) : 0;
        }
        this.maxValue = textHeight;
        this.value = this.baseHeight;
        this.valueOffset = 0;
        this.layoutTiles();
        this.setPosition((MainCanvas.width - this.totalWidth) / 2, (MainCanvas.height - this.totalHeight) / 2);
    }

    public final void onActivate() throws Exception {
        this.needsRedraw = true;
        this.animateIn();
        this.open = true;
        do {
            this.frameTimer.start();
            requestRepaint();
            this.frameTimer.sleepFor(50L);
        } while (!this.closed);
        this.open = false;
        this.animateOut();
    }

    public final void paint(final Graphics g, final boolean fullRedraw) throws Exception {
        this.drawBar(g);
        if (this.open) {
            TextRenderer.setFont("fnt");
            TextRenderer.setClipRect(this.innerX, this.innerY, this.baseWidth, this.baseHeight);
            for (int i = 0; i < this.lines.length; ++i) {
                TextRenderer.drawText(g, this.innerX + 2, this.innerY - this.valueOffset + i * TextRenderer.lineHeight(), -16777196, this.lines[i]);
            }
            TextRenderer.setClipRect(0, 0, MainCanvas.width, MainCanvas.height);
        }
    }

    public final void handleKey(final int key) {
        final int step = TextRenderer.lineHeight();
        if (this.hasScrollBar && (key == Canvas.KEY_NUM2 || key == 12288)) {
            this.valueOffset = Math.max(0, this.valueOffset - step);
        }
        else if (this.hasScrollBar && (key == Canvas.KEY_NUM8 || key == 16384)) {
            // Scrolling stops when the last line reaches the bottom: with text 200 high in a box
            // 120 high, valueOffset reaches at most 80.
            this.valueOffset = Math.min(this.maxValue - this.value, this.valueOffset + step);
        }
        else {
            this.closed = true;
        }
    }

    public final void onPress(final int x, final int y) {
        this.closed = true;
    }
}
