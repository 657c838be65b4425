import java.util.Vector;

/**
 * A stage built from its data file and stepped frame by frame by the test, with an empty schedule
 * so that only the units a test adds come in. The phone must be started first.
 */
final class Stage {
    final Level level;
    final Hero hero;

    Stage(final int world, final int stage) throws Exception {
        this.level = new Level(world, stage, 3, 2, 0, 10);
        this.hero = (Hero) Phone.field(this.level, "hero");
        Phone.set(this.level, "spawnTime", new int[0]);
    }

    void step(final int frames) throws Exception {
        for (int i = 0; i < frames; ++i) {
            Phone.call(this.level, "step");
        }
    }

    /** Steps until the check holds, at most the given number of frames. */
    boolean stepUntil(final Phone.Check check, final int frames) throws Exception {
        for (int i = 0; i < frames && !check.ok(); ++i) {
            this.step(1);
        }
        return check.ok();
    }

    Vector list(final String name) throws Exception {
        return (Vector) Phone.field(this.level, name);
    }

    Unit add(final Unit unit, final int[][] path, final int aggression, final int flinch) throws Exception {
        unit.setPath(path, aggression, flinch);
        this.list("units").addElement(unit);
        return unit;
    }

    /** Aims at the middle of a thing standing on (x, bottom) and holds fire until the weapon has fired once. */
    void shoot(final int x, final int bottom, final int height) throws Exception {
        this.level.onDrag(x + Level.scrollX, bottom - height / 2 + Level.scrollY);
        this.level.handleKey(53);
        this.step(1 + ((Integer) Phone.field(this.level, "fireDelay")).intValue());
        this.level.onKeyRelease(53);
    }

    void aim(final Widget target) {
        this.level.onDrag(target.posX + Level.scrollX, target.posY - target.getHeight() / 2 + Level.scrollY);
    }

    /** Holds fire on the target, following it, until the check holds, at most the given number of frames. */
    boolean shootUntil(final Widget target, final Phone.Check check, final int frames) throws Exception {
        this.level.handleKey(53);
        for (int i = 0; i < frames && !check.ok(); ++i) {
            this.aim(target);
            this.step(1);
        }
        this.level.onKeyRelease(53);
        return check.ok();
    }
}
