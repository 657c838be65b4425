/**
 * Cosine and sine of a whole degree in 16.16 fixed point, rounded to the nearest.
 */
public final class ArcTable {
    public static int stepX(final int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 65536.0 + 0.5);
    }

    public static int stepY(final int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 65536.0 + 0.5);
    }
}
