/*
 * Modal picker that shows a vertical wheel of item images on a tiled bar and returns the value
 * paired with the chosen item. onActivate animates the bar in, then loops until a key, or a press
 * inside the selected item, confirms the choice. While it loops, handleKey and onPress step the
 * selection around the ring. paint draws the bar alone while animating (states 1 and 3) and the
 * wheel in state 2. Each move waits for ready, which paint sets after drawing the wheel, so the
 * selection advances at most once per drawn frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WheelPicker extends TiledBar {
    private int state;
    private SpriteSheet sprites;
    /**
     * Frame ids of the items; the frame id plus itemHalf is the image drawn for the selected item.
     */
    private int[] itemIds;
    private int[] values;
    private int itemHalf;
    private int itemCount;
    /**
     * Index into itemIds, kept in 0..itemCount-1 by wrapping.
     */
    private int selected;
    private boolean confirmed;
    private boolean ready;
    private int blankWidth;
    private int spacing;
    private int tickCount;
    private int fixedLength;

    public WheelPicker(String name, int[] itemIds, int[] values, int initial,
            int leftMarker, int centerMarker, int rightMarker, int length)
            throws Exception {
        sprites = ArrowDrawer.cache.acquire(name);
        itemHalf = sprites.frameCount / 2;
        itemCount = itemIds.length;
        if (itemCount >= 3) {
            this.itemIds = itemIds;
            this.values = values;
            for (int i = 0; i < itemCount; i++) {
                // If initial appears twice, the later index wins; if it is absent, selected stays
                // 0.
                if (this.itemIds[i] == initial)
                    selected = i;
            }
        } else if (itemCount == 2) {
            // Two items are repeated so the wheel always has four entries.
            itemCount = 4;
            this.itemIds = new int[itemCount];
            this.values = new int[itemCount];
            int shift = 0;
            // Indices 0 and 1 copy items 0 and 1, and indices 2 and 3 copy them again after the
            // shift of -2, giving a, b, a, b.
            for (int i = 0; i < itemCount; i++) {
                if (i == itemCount / 2)
                    shift = -2;
                this.itemIds[i] = itemIds[i + shift];
                this.values[i] = values[i + shift];
                if (this.itemIds[i] == initial)
                    selected = i;
            }
        }
        setLeftMarker(leftMarker);
        setCenterMarker(centerMarker);
        setRightMarker(rightMarker);
        blankWidth = sprites.getWidth(0);
        spacing = sprites.getHeight(0) / 2;
        fixedLength = length;
        layoutWheel();
    }

    private void layoutWheel() throws Exception {
        baseWidth = 0;
        baseHeight = spacing * 2;
        for (int i = 0; i < itemCount; i++) {
            int width;
            // Width is the widest item plus a blank frame's width on each side.
            if ((width = sprites.getWidth(itemIds[i]) + blankWidth * 2) > baseWidth)
                baseWidth = width;
            baseHeight += sprites.getHeight(itemIds[i]);
        }
        // A positive length overrides the measured height.
        if (fixedLength > 0)
            baseHeight = fixedLength;
        layoutTiles();
        // Centres the bar on screen; for width 240 and totalWidth 180, x is 30.
        setPosition(MainCanvas.width - totalWidth >> 1, MainCanvas.height
                - totalHeight >> 1);
        state = 0;
    }

    /**
     * Re-lays the tiles and recentres the bar without re-measuring the items.
     */
    public final void reset() throws Exception {
        layoutTiles();
        setPosition(MainCanvas.width - totalWidth >> 1, MainCanvas.height
                - totalHeight >> 1);
    }

    public final int getValue() {
        return values[selected];
    }

    /**
     * Blocks until a confirm press or key sets confirmed, redrawing every 50 ms while waiting.
     */
    public final void onActivate() throws Exception {
        state = 1;
        needsRedraw = true;
        animateIn();
        state = 2;
        confirmed = false;
        ready = false;
        tickCount = 0;
        do {
            frameTimer.start();
            advanceTick();
            requestRepaint();
            frameTimer.sleepFor(50L);
        } while (!confirmed);
        state = 3;
        animateOut();
        state = 0;
    }

    private void advanceTick() {
        tickCount++;
    }

    public final void paint(Graphics graphics, boolean z1) throws Exception {
        switch (state) {
            case 1:
            case 3:
                super.drawBar(graphics);
                return;
            case 2:
                drawWheel(graphics);
                // Allows the next selection step now that this state has been drawn.
                ready = true;
                //$FALL-THROUGH$
            default:
                break;
        }
    }

    private void drawWheel(Graphics graphics) throws Exception {
        super.drawBar(graphics);
        int x = innerX + baseWidth / 2;
        // The selected item blinks: it is hidden for two of every six ticks.
        int highlight = tickCount % 6 < 2 ? selected : -1;
        int upY;
        // downY walks upwards through the previous items and upY downwards through the next items,
        // both starting at the centre.
        int downY = upY = innerY + baseHeight / 2;
        int prev = selected;
        int next = selected;
        if (selected != highlight)
            sprites.draw(graphics, itemIds[selected] + itemHalf, x, downY,
                    -16777213, 0);
        if (--prev < 0)
            prev = itemCount - 1;
        next++;
        if (next == itemCount)
            next = 0;
        // Draws itemCount / 2 neighbours on each side, so five items show two above and two below
        // the selected one.
        for (int step = itemCount / 2; step > 0; step--) {
            downY -= sprites.getHeight(itemIds[prev]) + spacing;
            upY += sprites.getHeight(itemIds[next]) + spacing;
            // A neighbour is skipped once half its height would pass innerY at the top, or the
            // inner bottom edge below.
            if (prev != highlight
                    && downY - sprites.getHeight(itemIds[prev]) / 2 > innerY)
                sprites.draw(graphics, itemIds[prev], x, downY, -16777213, 0);
            if (next != highlight
                    && innerY + baseHeight > upY + sprites.getHeight(itemIds[next])
                            / 2)
                sprites.draw(graphics, itemIds[next], x, upY, -16777213, 0);
            if (--prev < 0)
                prev = itemCount - 1;
            next++;
            if (next == itemCount)
                next = 0;
        }
    }

    public final void onPress(int x, int y) throws Exception {
        int cx = innerX + baseWidth / 2;
        int cy = innerY + baseHeight / 2;
        // Presses outside the wheel area are ignored.
        if (Math.abs(cx - x) < baseWidth / 2
                && Math.abs(cy - y) < baseHeight / 2) {
            int hw = sprites.getWidth(itemIds[selected] + itemHalf) / 2;
            int hh = sprites.getHeight(itemIds[selected] + itemHalf) / 2;
            // A press within half the selected image's size of the centre confirms.
            if (Math.abs(cx - x) < hw && Math.abs(cy - y) < hh) {
                confirmed = true;
                return;
            }
            // A press above the centre steps back and one below steps forward; a press level with
            // the centre changes nothing.
            if (cy - y > 0) {
                if (ready) {
                    if (--selected < 0)
                        selected = itemCount - 1;
                    // Restarting tickCount restarts the blink cycle.
                    tickCount = 0;
                    ready = false;
                }
            } else if ((cy - y) < 0) {
                if (ready) {
                    if (++selected == itemCount)
                        selected = 0;
                    tickCount = 0;
                    ready = false;
                }
            }
        }
    }

    @Override
    public final void handleKey(int keyCode) {
        // Keys count only while the wheel is up (state 2).
        if (state == 2) {
            // Codes 5, KEY_NUM5 and 7 confirm; 6, KEY_NUM2, 99 and 12288 step back; KEY_NUM8 and
            // 16384 step forward.
            switch (keyCode) {
                case 5:
                case Canvas.KEY_NUM5:
                    confirmed = true;
                    return;

                case 6:
                case Canvas.KEY_NUM2:
                case 99:
                case 12288:
                    if (ready) {
                        if (--selected < 0)
                            selected = itemCount - 1;
                        tickCount = 0;
                        ready = false;
                    }
                    return;

                case 7:
                    confirmed = true;
                    return;

                case Canvas.KEY_NUM8:
                case 16384:
                    if (ready) {
                        if (++selected == itemCount)
                            selected = 0;
                        tickCount = 0;
                        ready = false;
                    }
                    return;

                default:
                    break;
            }
        }
    }
}
