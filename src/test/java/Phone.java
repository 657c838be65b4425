import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the MIDlet on MicroEmulator's headless 240x320 phone and presses its keys and screen as a
 * user does. Each test class runs in a JVM of its own, so each starts the MIDlet afresh.
 */
final class Phone {
    static final int TITLE = 1;
    static final int MENU = 2;
    static final int EXIT = 4;
    static final int ENDING = 6;

    private Phone() {
    }

    /** Starts the MIDlet, which installs its storage and asks for a language. */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "AppLink", "--propertiesjad", "AppLink.jad" });
        waitFor("the language wheel", () -> top() instanceof WheelPicker && ((Boolean) field(top(), "ready")).booleanValue(), 30000);
    }

    /** Starts the MIDlet, picks English and waits for the title. */
    static void startAtTitle() throws Exception {
        start();
        press(Canvas.KEY_NUM5);
        waitForScreen(TITLE, 30000);
    }

    static Component top() throws Exception {
        final int count = ((Integer) get(MainCanvas.class, null, "componentCount")).intValue();
        return (count == 0) ? null : ((Component[]) get(MainCanvas.class, null, "components"))[count - 1];
    }

    /** The anonymous component that runs the title, menus and stages. */
    static Component app() throws Exception {
        return ((Component[]) get(MainCanvas.class, null, "components"))[0];
    }

    static int screen() throws Exception {
        return ((Integer) field(app(), "screen")).intValue();
    }

    static Object field(final Object target, final String name) throws Exception {
        return get(target.getClass(), target, name);
    }

    static void set(final Object target, final String name, final Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }

    private static Object get(final Class type, final Object target, final String name) throws Exception {
        return find(type, name).get(target);
    }

    private static Field find(Class type, final String name) throws Exception {
        while (true) {
            try {
                final Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static Object call(final Object target, final String name) throws Exception {
        final Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Writes "sav" as the game saves it after a cleared stage. */
    static void saveGame(final int world, final int stage, final int score, final int lives) throws Exception {
        final SaveSlot slot = new SaveSlot("sav");
        slot.load();
        final java.io.DataOutputStream out = slot.openOutput();
        out.writeBoolean(true);
        out.writeByte(world);
        out.writeByte(stage);
        out.writeByte(3);
        out.writeByte(2);
        out.writeInt(score);
        out.writeByte(lives);
        out.close();
        slot.save();
    }

    /** The "sav" record: the saved flag, then world, stage, level and mode, score and lives. */
    static java.io.DataInputStream savedGame() throws Exception {
        final SaveSlot slot = new SaveSlot("sav");
        slot.load();
        final java.io.DataInputStream in = slot.openInput();
        slot.save();
        return in;
    }

    /** Waits for a stage to run and returns it. */
    static Level level(final long millis) throws Exception {
        waitForTop(Level.class, millis);
        return (Level) top();
    }

    /** Presses and releases a key, as the canvas receives it from the phone. */
    static void press(final int keyCode) throws Exception {
        hold(keyCode, 120);
        Thread.sleep(250);
    }

    static void hold(final int keyCode, final long millis) throws Exception {
        MainCanvas.getInstance().keyPressed(keyCode);
        Thread.sleep(millis);
        MainCanvas.getInstance().keyReleased(keyCode);
    }

    /** Holds a key until the check holds, as a frame can come late. */
    static void holdUntil(final int keyCode, final String what, final Check check) throws Exception {
        MainCanvas.getInstance().keyPressed(keyCode);
        try {
            waitFor(what, check, 20000);
        }
        finally {
            MainCanvas.getInstance().keyReleased(keyCode);
        }
    }

    /** Holds a touch until the check holds; the check may drag it. */
    static void touchUntil(final int x, final int y, final String what, final Check check) throws Exception {
        MainCanvas.getInstance().pointerPressed(x, y);
        try {
            waitFor(what, check, 20000);
        }
        finally {
            MainCanvas.getInstance().pointerReleased(x, y);
        }
    }

    static void tap(final int x, final int y) throws Exception {
        touch(x, y, 120);
        Thread.sleep(250);
    }

    static void touch(final int x, final int y, final long millis) throws Exception {
        MainCanvas.getInstance().pointerPressed(x, y);
        Thread.sleep(millis);
        MainCanvas.getInstance().pointerReleased(x, y);
    }

    /** The code the phone sends for a game action such as Canvas.UP. */
    static int action(final int gameAction) {
        return MainCanvas.getInstance().getKeyCode(gameAction);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(final String what, final Check check, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitForScreen(final int screen, final long millis) throws Exception {
        waitFor("screen " + screen, () -> screen() == screen, millis);
    }

    static void waitForTop(final Class type, final long millis) throws Exception {
        waitFor(type.getName(), () -> type.isInstance(top()), millis);
    }

    /** Opens the main menu from the title. */
    static ItemMenu openMenu() throws Exception {
        press(Canvas.KEY_NUM5);
        return menu();
    }

    /** Waits until the main menu takes keys. */
    static ItemMenu menu() throws Exception {
        waitFor("the main menu", () -> screen() == MENU && openMenuOf(6, 7) != null, 10000);
        return (ItemMenu) top();
    }

    /** Waits until a menu of that many rows takes keys. */
    static ItemMenu menuOf(final int rows) throws Exception {
        waitFor("a menu of " + rows + " rows", () -> openMenuOf(rows, rows) != null, 10000);
        return (ItemMenu) top();
    }

    private static ItemMenu openMenuOf(final int least, final int most) throws Exception {
        final Component top = top();
        final int rows = (top instanceof ItemMenu) ? ((int[]) field(top, "itemIds")).length : 0;
        return (rows >= least && rows <= most
                && ((Integer) field(top, "state")).intValue() == 4) ? (ItemMenu) top : null;
    }

    /** Moves down the open menu to the row whose id is wanted and picks it. */
    static void choose(final ItemMenu menu, final int id) throws Exception {
        final int[] ids = (int[]) field(menu, "itemIds");
        int row = 0;
        while (ids[row] != id) {
            ++row;
        }
        for (int i = 0; i <= row; ++i) {
            move(menu, (i < row) ? Canvas.KEY_NUM8 : Canvas.KEY_NUM5);
        }
    }

    /** Presses a key on the menu once it has drawn a frame: it takes one move for each frame. */
    static void move(final ItemMenu menu, final int keyCode) throws Exception {
        waitFor("the menu to draw", () -> ((Boolean) field(menu, "scrolling")).booleanValue(), 10000);
        press(keyCode);
    }
}
