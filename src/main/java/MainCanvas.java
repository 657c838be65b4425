/*
 * Runs the single full-screen canvas that hosts a stack of components. showCanvas creates it once
 * and makes it current, addComponent and removeComponent push and pop, and paint draws the back
 * buffer if there is one, then every component whose needsRedraw is set, from the bottom up. Key
 * and pointer events go only to the top component, and only while its needsRedraw is true; key
 * codes are first passed through mapKeyCode. Pause, resume and resize notices reach every
 * component from the top down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
	private static MainCanvas instance;
	/**
	 * screenWidth/Height hold the size last read from the canvas; width, height and the centres
	 * come from setSize and can run ahead of them after sizeChanged.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	/**
	 * Only canvases at least 176 px wide check for size changes in paint.
	 */
	private static boolean largeScreen;
	/**
	 * Stack held in a 10-slot array; componentCount is the next free slot and componentCount-1 is
	 * the top.
	 */
	private static Component[] components;
	private static int componentCount;
	/**
	 * Passed to each component's paint as fullRedraw; set at creation and by hideNotify, and
	 * cleared after a paint that throws nothing.
	 */
	private static boolean needsFullRepaint;
	private static Image backBuffer;
	private static int offsetX;
	private static int offsetY;
	/**
	 * bufferPending marks a back-buffer flush in progress; bufferReady is set once the buffer has
	 * been created.
	 */
	private static boolean bufferPending;
	private static boolean bufferReady;
	private static boolean hasOverlay;
	private static Image overlay;
	private static Graphics offscreenGraphics;
	private static int bufferHeight;
	private static int bufferWidth;
	private static String debugText;

	public static void showCanvas() {
		if (MainCanvas.instance == null) {
			MainCanvas.instance = new MainCanvas();
			MainCanvas.instance.setFullScreenMode(true);
			// The chained assignments store the real size in screenWidth/Height and pass the same
			// values to setSize.
			setSize(MainCanvas.screenWidth = MainCanvas.instance.getWidth(),
					MainCanvas.screenHeight = MainCanvas.instance.getHeight());
			MainCanvas.largeScreen = (MainCanvas.screenWidth >= 176);
			MainCanvas.components = new Component[10];
			MainCanvas.componentCount = 0;
			MainCanvas.needsFullRepaint = true;
			MainCanvas.backBuffer = null;
			MainCanvas.offsetX = 0;
			MainCanvas.offsetY = 0;
			MainCanvas.bufferPending = false;
			MainCanvas.bufferReady = false;
			MainCanvas.hasOverlay = false;
			MainCanvas.overlay = null;
			MainCanvas.offscreenGraphics = null;
		}
		// Every call makes the canvas current again, but setup runs only on the first call.
		Display.getDisplay(AppLink.midlet).setCurrent(MainCanvas.instance);
	}

	public static MainCanvas getInstance() {
		return MainCanvas.instance;
	}

	private static void setSize(final int width, final int height) {
		MainCanvas.width = width;
		MainCanvas.centerX = width / 2;
		MainCanvas.height = height;
		MainCanvas.centerY = height / 2;
	}

	/**
	 * On a size change, the back buffer is rebuilt and every component gets onResize from the top of
	 * the stack down; a failure in one does not stop the others.
	 */
	private static void checkResize() {
		if (MainCanvas.screenWidth != MainCanvas.instance.getWidth()
				|| MainCanvas.screenHeight != MainCanvas.instance.getHeight()) {
			setSize(MainCanvas.screenWidth = MainCanvas.instance.getWidth(),
					MainCanvas.screenHeight = MainCanvas.instance.getHeight());
			recreateBackBufferIfNeeded();
			int i = MainCanvas.componentCount;
			while (--i >= 0) {
				try {
					MainCanvas.components[i].onResize();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void addComponent(final Component c) {
		MainCanvas.components[MainCanvas.componentCount++] = c;
	}

	public static void removeComponent() {
		MainCanvas.components[--MainCanvas.componentCount] = null;
	}

	public static void flushScreen() {
		MainCanvas.instance.repaint();
		MainCanvas.instance.serviceRepaints();
	}

	private static void createBackBuffer() {
		if (MainCanvas.backBuffer == null) {
			// Runs the collector and calls Rand.sleep(250L) before allocating an image the size of
			// the screen.
			System.gc();
			Rand.sleep(250L);
			MainCanvas.backBuffer = Image.createImage(MainCanvas.width,
					MainCanvas.height);
			MainCanvas.backBuffer.getGraphics();
			setBufferReady(true);
		}
	}

	private static void releaseBackBuffer() {
		// Clears any pending flush before dropping the image.
		endFlush();
		MainCanvas.backBuffer = null;
		System.gc();
	}

	private static void recreateBackBufferIfNeeded() {
		// Only a buffer that already exists is rebuilt, at the new width and height.
		if (hasBackBuffer()) {
			releaseBackBuffer();
			createBackBuffer();
		}
	}

	private static boolean hasBackBuffer() {
		return MainCanvas.backBuffer != null;
	}

	private static boolean tryBeginFlush() {
		if (hasBackBuffer() && !MainCanvas.bufferPending) {
			MainCanvas.bufferPending = true;
			return true;
		}
		return false;
	}

	private static void endFlush() {
		MainCanvas.bufferPending = false;
	}

	private static void setBufferReady(final boolean ready) {
		MainCanvas.bufferReady = ready;
	}

	private MainCanvas() {
		super(false);
	}

	/**
	 * Updates only width, height and the centres; screenWidth/Height keep the old size, so on
	 * large screens the next paint's checkResize sees the mismatch, rebuilds the buffer and calls
	 * onResize.
	 */
	public final void sizeChanged(final int width, final int height) {
		setSize(width, height);
	}

	public final void hideNotify() {
		int i = MainCanvas.componentCount;
		while (--i >= 0) {
			MainCanvas.components[i].onPause();
		}
		MainCanvas.needsFullRepaint = true;
	}

	public final void showNotify() {
		int i = MainCanvas.componentCount;
		while (--i >= 0) {
			MainCanvas.components[i].onResume();
		}
	}

	public final synchronized void paint(Graphics screen) {
		try {
			if (MainCanvas.largeScreen) {
				checkResize();
			}
			final Graphics realScreen = screen;
			// When there is an overlay whose buffer matches the screen size, components draw into
			// offscreenGraphics, and the overlay is then drawn to the real screen.
			if (MainCanvas.hasOverlay && MainCanvas.bufferHeight == MainCanvas.screenHeight
					&& MainCanvas.bufferWidth == MainCanvas.screenWidth) {
				screen = MainCanvas.offscreenGraphics;
			}
			// The back buffer is drawn at most once per paint, at offsetX/offsetY, which are then
			// reset to 0.
			if (MainCanvas.backBuffer != null && MainCanvas.bufferReady && tryBeginFlush()) {
				screen.drawImage(MainCanvas.backBuffer, MainCanvas.offsetX,
						MainCanvas.offsetY, Graphics.TOP | Graphics.LEFT);
				MainCanvas.offsetX = 0;
				MainCanvas.offsetY = 0;
				endFlush();
			}
			// Index 0 paints first, so the top of the stack is drawn last, over the rest.
			for (int i = 0; i < MainCanvas.componentCount; ++i) {
				if (MainCanvas.components[i].needsRedraw) {
					MainCanvas.components[i].paint(screen, MainCanvas.needsFullRepaint);
				}
			}
			if (MainCanvas.hasOverlay) {
				realScreen.drawRegion(MainCanvas.overlay, 0, 0,
						MainCanvas.overlay.getWidth(), MainCanvas.overlay.getHeight(),
						5, 0, 0, 0);
			}
			// Reached only when nothing threw, so a failed paint keeps the full-repaint request
			// for the next one.
			MainCanvas.needsFullRepaint = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drawn outside the try, so it still shows when painting fails; it goes to screen, which
		// may be the offscreen graphics.
		if (MainCanvas.debugText != null) {
			screen.setColor(0);
			screen.fillRect(0, 0, MainCanvas.screenWidth, 25);
			screen.setColor(255);
			screen.drawString(MainCanvas.debugText, 5, 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final synchronized void keyPressed(final int keyCode) {
		try {
			// Only the top component gets keys; if its needsRedraw is false, the key is dropped.
			if (MainCanvas.componentCount > 0
					&& MainCanvas.components[MainCanvas.componentCount - 1].needsRedraw) {
				MainCanvas.components[MainCanvas.componentCount - 1]
						.handleKey(mapKeyCode(keyCode));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void keyReleased(final int keyCode) {
		try {
			if (MainCanvas.componentCount > 0
					&& MainCanvas.components[MainCanvas.componentCount - 1].needsRedraw) {
				MainCanvas.components[MainCanvas.componentCount - 1]
						.onKeyRelease(mapKeyCode(keyCode));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Maps raw key codes to the codes the components understand.
	private int mapKeyCode(final int keyCode) {
		// Negative codes are folded to positive, so -6 returns as 6 from the first switch before
		// any game-action lookup.
		final int absKey = keyCode < 0 ? -keyCode : keyCode;
		switch (absKey) {
		case 5:
		case 6:
		case 7:
		case 8:
		case KEY_POUND:
		case KEY_STAR:
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
		// Listed codes pass through unchanged, so number keys are never turned into direction
		// codes.
		case 99: {
			return absKey;
		}
		default: {
			// Other codes go through getGameAction to the direction codes the components expect;
			// an unmatched key returns 0, which CodeEntryMenu ignores.
			switch (this.getGameAction(keyCode)) {
			case RIGHT: {
				return 8192;
			}
			case DOWN: {
				return 16384;
			}
			case LEFT: {
				return 4096;
			}
			case UP: {
				return 12288;
			}
			default: {
				if (keyCode == -5) {
					return 5;
				}
				if (keyCode == -6) {
					return 6;
				}
				if (keyCode == -7) {
					return 7;
				}
				return 0;
			}
			}
		}
		}
	}

	public final void pointerPressed(final int x, final int y) {
		try {
			if (MainCanvas.componentCount > 0
					&& MainCanvas.components[MainCanvas.componentCount - 1].needsRedraw) {
				// Pointer events follow the same top-only rule; pointerReleased passes no
				// coordinates.
				MainCanvas.components[MainCanvas.componentCount - 1].onPress(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pointerReleased(final int x, final int y) {
		try {
			if (MainCanvas.componentCount > 0
					&& MainCanvas.components[MainCanvas.componentCount - 1].needsRedraw) {
				MainCanvas.components[MainCanvas.componentCount - 1].onRelease();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pointerDragged(final int x, final int y) {
		try {
			if (MainCanvas.componentCount > 0
					&& MainCanvas.components[MainCanvas.componentCount - 1].needsRedraw) {
				MainCanvas.components[MainCanvas.componentCount - 1].onDrag(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
