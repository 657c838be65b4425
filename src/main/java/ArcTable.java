/**
 * Cosine and sine of a whole degree in 16.16 fixed point.
 */
public final class ArcTable {
    public static int stepX(final int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 65536.0);
    }

    public static int stepY(final int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 65536.0);
    }
}
