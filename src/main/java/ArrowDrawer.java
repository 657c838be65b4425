/*
 * Draws solid triangular arrows one horizontal line per row, and holds a shared RefCountedCache
 * that clearCache empties.
 */
import javax.microedition.lcdui.Graphics;

public final class ArrowDrawer {
	public static final RefCountedCache cache;

	static {
		cache = new RefCountedCache();
	}

	public static final void clearCache() {
		cache.clear();
	}

	public static final void drawUpArrow(final Graphics g, final int centerX,
			final int top, final int height) {
		for (int i = 0; i < height; ++i) {
			// Row i is 2*i+1 pixels wide at y = top-1+i, so the apex sits at top-1 and the widest
			// row is lowest.
			g.drawLine(centerX - i, top + (-1) - height + i + height, centerX + i,
					top + (-1) - height + i + height);
		}
	}

	public static final void drawDownArrow(final Graphics g, final int centerX,
			final int top, final int height) {
		for (int i = 0; i < height; ++i) {
			g.drawLine(centerX - i, top + height - i, centerX + i, top + height - i);
		}
	}
}
