import javax.microedition.lcdui.Graphics;

public final class ArrowDrawer {
	public static final RefCountedCache cache;

	static {
		final int[] x1 = { 0, 1 };
		final int[] x2 = { 7, 8 };
		cache = new RefCountedCache();
	}

	public static final void clearCache() {
		cache.clear();
	}

	public static final int identityFirst(final int a) {
		int b = a;
		return a;
	}

	public static final int identitySecond(final int a) {
		int b = a;
		return a;
	}

	/**
	 * Draws height horizontal lines, widening by one pixel on each side per line, from top - 1
	 * downward: a triangle pointing up.
	 */
	public static final void drawUpArrow(final Graphics g, final int centerX,
			final int top, final int height) {
		for (int i = 0; i < height; ++i) {
			g.drawLine(centerX - i, top + (-1) - height + i + height, centerX + i,
					top + (-1) - height + i + height);
		}
	}

	/**
	 * Same triangle mirrored: the widest line is at top + height and the lines narrow toward top +
	 * 1.
	 */
	public static final void drawDownArrow(final Graphics g, final int centerX,
			final int top, final int height) {
		for (int i = 0; i < height; ++i) {
			g.drawLine(centerX - i, top + height - i, centerX + i, top + height - i);
		}
	}
}
