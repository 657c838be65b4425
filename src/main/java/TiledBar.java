/*
 * Draws a framed panel from the frames of the "ws.is" sheet, with an optional label band and
 * scroll track, and can animate the panel growing in or shrinking out. layoutTiles measures the
 * tiles and turns baseWidth and baseHeight into totals. setPosition then places the inner area.
 * drawBar draws at full size, or at a size taken from the timers while animateIn or animateOut
 * block.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TiledBar extends Component {
    /**
     * drawBarAt uses frames 0 to 3 at the corners, 4 and 5 down the sides, 6 along the top, 7
     * along the bottom, 8, 11 and 12 for the label divider, 9 for the track and 10 for the thumb.
     */
    public SpriteSheet tiles;
    public int fillColor;
    /**
     * Sizes of corner frames 0 and 3, set by layoutTiles; drawBarAt clips the edge tiles to them
     * and draws nothing while the inner area is smaller.
     */
    public int leftMargin;
    public int rightMargin;
    public int topMargin;
    public int bottomMargin;
    private int leftCapWidth;
    private int leftCapHeight;
    private int rightCapWidth;
    private int rightCapHeight;
    private int middleWidth;
    private int middleHeight;
    private int bottomTileWidth;
    private int bottomTileHeight;
    private int dividerHeight;
    private int trackWidth;
    private int trackTileHeight;
    private int thumbTileHeight;
    /**
     * When non-null, layoutTiles adds a band for it, and drawBarAt draws it in labelStyle, only at
     * full size.
     */
    public String label;
    public String labelStyle;
    private int labelY;
    private int labelHeight;
    /**
     * Inner size the caller asks for; layoutTiles adds the border sizes to get totalWidth and
     * totalHeight.
     */
    public int baseWidth;
    public int baseHeight;
    public int totalWidth;
    public int totalHeight;
    /**
     * Top-left corner of the whole bar; innerX and innerY mark where content starts inside the
     * border and the label band.
     */
    public int x;
    public int y;
    public int innerX;
    public int innerY;
    private SpriteSheet markers;
    /**
     * Sheet frames of the markers, where -1 means none; each setter repaints only when the value
     * changes and needsRedraw is set.
     */
    private int leftMarker = -1;
    public int centerMarker = -1;
    public int rightMarker = -1;
    /**
     * Adds a track column right of the inner area; value over maxValue sets the thumb's share, and
     * valueOffset sets its place.
     */
    public boolean hasScrollBar;
    public int maxValue;
    public int value;
    public int valueOffset;
    private static final int APPEARING = 1;
    private static final int VISIBLE = 2;
    private static final int DISAPPEARING = 3;
    /**
     * Zero until layoutTiles sets VISIBLE, and drawBar draws nothing while it is zero; APPEARING
     * and DISAPPEARING last only while runAnimation runs.
     */
    private int state;
    /**
     * frameTimer paces each animation step, and totalTimer times the whole animation for drawBar.
     */
    public FrameTimer frameTimer = new FrameTimer();
    private FrameTimer totalTimer = new FrameTimer();
    private int durationMs;
    
    public TiledBar() {
        fillColor = 0;
    }
    
    public final void loadTiles() throws Exception {
        this.tiles = ArrowDrawer.cache.acquire("ws.is");
        this.tiles.load();
    }
    
    /**
     * Must run after baseWidth, baseHeight, label, labelStyle and hasScrollBar are set, since the
     * totals are built from them. For example a base of 100 by 50 with 8-pixel edges gives a total
     * of 116 wide.
     */
    public final void layoutTiles() throws Exception {
        this.tiles = ArrowDrawer.cache.acquire("ws.is");
        this.tiles.load();
        this.leftCapWidth = this.tiles.getWidth(4);
        this.leftCapHeight = this.tiles.getHeight(4);
        this.rightCapWidth = this.tiles.getWidth(5);
        this.rightCapHeight = this.tiles.getHeight(5);
        this.middleWidth = this.tiles.getWidth(6);
        this.middleHeight = this.tiles.getHeight(6);
        this.bottomTileWidth = this.tiles.getWidth(7);
        this.bottomTileHeight = this.tiles.getHeight(7);
        this.leftMargin = this.tiles.getWidth(0);
        this.rightMargin = this.tiles.getWidth(3);
        this.topMargin = this.tiles.getHeight(0);
        this.bottomMargin = this.tiles.getHeight(3);
        this.totalWidth = this.baseWidth + this.leftCapWidth + this.rightCapWidth;
        // Height adds the top frame 6 and the bottom frame 7; with both 12 high, a base of 50
        // becomes 74.
        this.totalHeight = this.baseHeight + this.middleHeight + this.bottomTileHeight;
        if (this.label != null) {
            TextRenderer.setFont(this.labelStyle);
            this.dividerHeight = this.tiles.getHeight(8);
            this.labelHeight = TextRenderer.getTextHeight(this.label);
            // The label band takes the label's height plus the divider tile's height.
            this.totalHeight += this.labelHeight + this.dividerHeight;
        }
        if (this.hasScrollBar) {
            this.trackWidth = this.tiles.getWidth(9);
            this.trackTileHeight = this.tiles.getHeight(9);
            this.thumbTileHeight = this.tiles.getHeight(10);
            this.totalWidth += this.trackWidth;
        }
        // From here on drawBar draws the full bar.
        this.state = VISIBLE;
    }
    
    /**
     * Must follow layoutTiles, which supplies the cap width, top height and label band. Example:
     * at (10, 20), with an 8-wide cap and a 12-high top, the inner area starts at (18, 32).
     */
    public void setPosition(final int x, final int y) {
        this.x = x;
        this.innerX = x + this.leftCapWidth;
        this.y = y;
        this.innerY = y + this.middleHeight;
        if (this.label != null) {
            // The label is drawn at the top of the inner area, which is then pushed down past the
            // label band.
            this.labelY = this.innerY;
            this.innerY += this.labelHeight + this.dividerHeight;
        }
    }
    
    public final void setLeftMarker(final int leftMarker) {
        if (leftMarker != this.leftMarker) {
            this.leftMarker = leftMarker;
            if (this.needsRedraw) {
                requestRepaint();
            }
        }
    }
    
    public final void setCenterMarker(final int centerMarker) {
        if (centerMarker != this.centerMarker) {
            this.centerMarker = centerMarker;
            if (this.needsRedraw) {
                requestRepaint();
            }
        }
    }
    
    public final void setRightMarker(final int rightMarker) {
        if (rightMarker != this.rightMarker) {
            this.rightMarker = rightMarker;
            if (this.needsRedraw) {
                requestRepaint();
            }
        }
    }
    
    /**
     * Blocks the caller for the whole animation, and acts only from VISIBLE, so it neither nests
     * nor runs before layoutTiles.
     */
    public final void animateIn() {
        if (this.state == VISIBLE) {
            this.state = APPEARING;
            this.runAnimation();
            this.state = VISIBLE;
        }
    }
    
    public final void animateOut() {
        if (this.state == VISIBLE) {
            this.state = DISAPPEARING;
            this.runAnimation();
            this.state = VISIBLE;
        }
    }
    
    private void runAnimation() {
        // Example: a 116-wide bar with MainCanvas.centerX at 120 takes 116 * 175 / 120 = 169 ms.
        this.durationMs = this.totalWidth * 175 / MainCanvas.centerX;
        this.totalTimer.start();
        // Each step repaints through MainCanvas.flushScreen and sleeps what remains of 10 ms,
        // until durationMs has passed.
        do {
            this.frameTimer.start();
            requestRepaint();
            this.frameTimer.sleepFor(10L);
        } while (this.totalTimer.elapsed() < this.durationMs);
    }
    
    public final void drawBar(final Graphics graphics) throws Exception {
        switch (this.state) {
            case VISIBLE: {
                this.drawBarAt(graphics, this.totalWidth, this.totalHeight);
                break;
            }
            case APPEARING: {
                // Capping elapsed keeps the size from passing the total; at 84 of 169 ms a
                // 116-wide bar is 57 wide.
                final int elapsed = Math.min(this.totalTimer.elapsed(), this.durationMs);
                this.drawBarAt(graphics, this.totalWidth * elapsed / this.durationMs, this.totalHeight * elapsed / this.durationMs);
                break;
            }
            case DISAPPEARING: {
                final int elapsed = Math.min(this.totalTimer.elapsed(), this.durationMs);
                this.drawBarAt(graphics, this.totalWidth - this.totalWidth * elapsed / this.durationMs, this.totalHeight - this.totalHeight * elapsed / this.durationMs);
                break;
            }
        }
    }
    
    /**
     * Draws the bar at the given outer size, centred on the full-size rectangle, so the bar grows
     * and shrinks about its middle; the fill goes first, then the edges, track and thumb, and the
     * corners and label go on top.
     */
    private void drawBarAt(final Graphics graphics, final int width, final int height) throws Exception {
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        // Only the caps are subtracted; with a scroll bar the track column counts toward the inner
        // width.
        final int innerWidth = width - (this.totalWidth - this.baseWidth - (this.hasScrollBar ? this.trackWidth : 0));
        final int innerHeight = height - (this.totalHeight - this.baseHeight - ((this.label != null) ? (this.labelHeight + this.dividerHeight) : 0));
        // Nothing is drawn while the bar is smaller than its borders
        if (innerWidth < Math.max(this.leftMargin, this.rightMargin)) {
            return;
        }
        if (innerHeight < Math.max(this.topMargin, this.bottomMargin)) {
            return;
        }
        // Example: a 57-wide frame of a 116-wide bar starts (116 - 57) / 2 = 29 pixels right of x.
        final int x = this.x + (this.totalWidth - width) / 2;
        final int y = this.y + (this.totalHeight - height) / 2;
        final int bottomY = y + this.middleHeight + innerHeight;
        // The label and the scroll track only appear at full size
        final boolean labelShown = this.label != null && width == this.totalWidth && height == this.totalHeight;
        final boolean scrollShown = this.hasScrollBar && width == this.totalWidth && height == this.totalHeight;
        graphics.setColor(this.fillColor);
        graphics.fillRect(x + this.leftCapWidth, y + this.middleHeight, innerWidth, innerHeight);
        // Keeps the top, bottom and divider tiles between the corners; the last tile may overrun
        // and is cut here.
        graphics.setClip(x + this.leftMargin - 1, 0, width - this.leftMargin - this.rightMargin + 1, MainCanvas.height);
        int tileX = x + this.leftCapWidth;
        // Stepping by the narrower tile leaves no gaps in either row.
        final int stepX = Math.min(this.middleWidth, this.bottomTileWidth);
        final int endX = tileX + innerWidth;
        while (tileX < endX) {
            this.tiles.draw(graphics, 6, tileX, y, -16777196, 0);
            this.tiles.draw(graphics, 7, tileX, bottomY, -16777196, 0);
            if (labelShown) {
                this.tiles.draw(graphics, 8, tileX, y + this.middleHeight + this.labelHeight, -16777196, 0);
            }
            tileX += stepX;
        }
        // Keeps the side tiles between the top and bottom corners.
        graphics.setClip(0, y + this.topMargin, MainCanvas.width, height - this.topMargin - this.bottomMargin);
        int tileY = y + this.middleHeight;
        final int stepY = Math.min(this.leftCapHeight, this.rightCapHeight);
        while (tileY < bottomY) {
            this.tiles.draw(graphics, 4, x, tileY, -16777196, 0);
            this.tiles.draw(graphics, 5, x + this.leftCapWidth + innerWidth, tileY, -16777196, 0);
            tileY += stepY;
        }
        if (scrollShown) {
            final int labelSpace = labelShown ? (this.labelHeight + this.dividerHeight) : 0;
            final int trackY = y + this.middleHeight + labelSpace;
            // The track ends bottomMargin above the bottom of the bottom tile row.
            final int trackHeight = innerHeight - labelSpace + this.bottomTileHeight - this.bottomMargin;
            graphics.setClip(0, trackY, MainCanvas.width, trackHeight);
            for (int k = trackY; k < bottomY; k += this.trackTileHeight) {
                this.tiles.draw(graphics, 9, x + this.leftCapWidth + innerWidth, k, -16777192, 0);
            }
            // Thumb height is the visible share of the track, value over maxValue; with zero
            // maxValue it fills the track.
            final int thumbHeight = (this.maxValue > 0) ? this.value * trackHeight / this.maxValue : trackHeight;
            // valueOffset runs from 0 to maxValue - value, putting the thumb between the top and
            // the bottom of the track; with nothing to scroll it stays at the top.
            final int thumbY = trackY + ((this.maxValue > this.value) ? this.valueOffset * (trackHeight - thumbHeight) / (this.maxValue - this.value) : 0);
            // Example: a 100-high track with value 20 of maxValue 80 gives a 25-high thumb, and
            // valueOffset 30 puts it 30 * 75 / 60 = 37 pixels down; the clip trims the last thumb
            // tile.
            graphics.setClip(0, thumbY, MainCanvas.width, thumbHeight);
            int thumbTileY = thumbY;
            final int thumbEnd = thumbY + thumbHeight;
            while (thumbTileY < thumbEnd) {
                this.tiles.draw(graphics, 10, x + this.leftCapWidth + innerWidth, thumbTileY, -16777192, 0);
                thumbTileY += this.thumbTileHeight;
            }
        }
        // Corners are drawn last and unclipped, so they cover the ends of the edge tiles.
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        this.tiles.draw(graphics, 0, x, y, -16777196, 0);
        this.tiles.draw(graphics, 2, x, bottomY + this.bottomTileHeight, -16777180, 0);
        this.tiles.draw(graphics, 1, x + this.leftCapWidth + innerWidth + this.rightCapWidth, y, -16777192, 0);
        this.tiles.draw(graphics, 3, x + this.leftCapWidth + innerWidth + this.rightCapWidth, bottomY + this.bottomTileHeight, -16777176, 0);
        if (labelShown) {
            this.tiles.draw(graphics, 11, x, y + this.middleHeight + this.labelHeight, -16777196, 0);
            this.tiles.draw(graphics, 12, x + this.leftCapWidth + innerWidth + this.rightCapWidth, y + this.middleHeight + this.labelHeight, -16777192, 0);
            TextRenderer.setFont(this.labelStyle);
            // Centred on the full-size inner area from setPosition, whatever size is being drawn.
            TextRenderer.drawText(graphics, this.innerX + this.baseWidth / 2, this.labelY, -16777199, this.label);
        }
    }
    
    /**
     * Markers sit on the screen's bottom edge at the left, centre and right, drawn only when
     * markers is set and no animation runs.
     */
    public final void drawMarkers(final Graphics graphics) {
        if (this.state == VISIBLE && this.markers != null) {
            if (this.leftMarker != -1) {
                this.markers.draw(graphics, this.leftMarker, 0, MainCanvas.height, -16777180, 0);
            }
            if (this.centerMarker != -1) {
                this.markers.draw(graphics, this.centerMarker, MainCanvas.centerX, MainCanvas.height, -16777183, 0);
            }
            if (this.rightMarker != -1) {
                this.markers.draw(graphics, this.rightMarker, MainCanvas.width, MainCanvas.height, -16777176, 0);
            }
        }
    }
}
