/**
 * Integer helpers over FixedMath: the angle of the vector between two points, found by passing a
 * 16.16 cosine to acos; a projectile's point on a gravity arc; and a power by repeated
 * multiplication.
 */
public final class MathUtil extends FixedMath {
  
  /*--statics--------------------------------------------------------------------------------------------------------*/
  public static int angleBetween(int x1, int y1, int x2, int y2) {
    long fx1 = x1 << 16;
    long fy1 = y1 << 16;
    long fx2 = x2 << 16;
    long fy2 = y2 << 16;
    long dx = fx2 - fx1;
    long dy = fy2 - fy1;
    int angle = acos((dx << 16) / sqrt(dx * dx + dy * dy));
    if (dy < 0) angle = 180 - angle;
    return angle;
  }
  
  public static final int[] projectilePosition(int sx, int sy, int ex, int ey, int lifeTime, int time, int gravity) {
    int x = sx + (time * (ex - sx)) / lifeTime;
    // The gravity term inside the straight-line part cancels the parabola at time lifeTime, so the
    // arc starts at (sx, sy) and ends at (ex, ey).
    int y = sy + (time * (ey - sy - ((gravity * lifeTime * lifeTime) / 2))) / lifeTime + ((gravity * time * time) / 2);
    return new int[] { x, y };
  }
  
  public static final int power(int base, int exponent) {
    int result = (exponent > 0) ? base : 0;
    for (int i = 1; i < exponent; i++) {
      result *= base;
    }
    return result;
  }
}
