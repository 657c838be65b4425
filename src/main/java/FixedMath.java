/**
 * 16.16 fixed-point helpers; angles are whole degrees.
 */
public class FixedMath {
    /**
     * The nearest whole angle from 0 to 180 degrees whose cosine is the given 16.16 value.
     */
    public static int acos(final long cosine) {
        int angle = 0;
        while (angle < 180 && Math.cos(Math.toRadians(angle + 0.5)) * 65536.0 > cosine) {
            ++angle;
        }
        return angle;
    }

    /**
     * Integer square root; the root of a 32.32 value is its 16.16 root.
     */
    public static long sqrt(final long value) {
        return (long) Math.sqrt((double) value);
    }
}
