/*
 * Base for components run through MainCanvas: activate registers the component, runs onActivate,
 * and unregisters it afterwards. Subclasses must implement onActivate, paint and handleKey; the
 * other handlers default to doing nothing, and onConfirm defaults to true.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Component implements MenuListener {
    public boolean needsRedraw;

    /**
     * needsRedraw is cleared before each run, and the finally unregisters the component even when
     * onActivate throws, while the exception still reaches the caller.
     */
    public final void activate() throws Exception {
        MainCanvas.addComponent(this);
        try {
            this.needsRedraw = false;
            this.onActivate();
        }
        catch (final Exception ex) {
            throw ex;
        }
        finally {
            MainCanvas.removeComponent();
        }
    }

    public abstract void onActivate() throws Exception;

    public void onResize() throws Exception {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public static void requestRepaint() {
        MainCanvas.flushScreen();
    }

    public abstract void paint(final Graphics graphics, final boolean fullRedraw) throws Exception;

    public abstract void handleKey(final int keyCode) throws Exception;

    public void onKeyRelease(final int keyCode) throws Exception {
    }

    public void onPress(final int x, final int y) throws Exception {
    }

    public void onRelease() throws Exception {
    }

    public void onDrag(final int x, final int y) throws Exception {
    }

    /**
     * Called once a frame by a menu that blocks while this component listens.
     */
    public void onFrame() throws Exception {
    }

    public boolean onConfirm() {
        return true;
    }
}
