/**
 * Integer trigonometry. Angles are degrees in 8.8 fixed point (256 = 1 degree, 92160 a full
 * turn); results are 15-bit fixed point (32768 = 1.0).
 */
public class FixedMath {
    /**
     * Sine by Bhaskara's approximation, 4p / (40500 - p) with p = d(180 - d) over each half
     * turn (error under 0.2 %). Takes angles of 0 and up.
     */
    public static int sin(int a) {
        a %= 92160;
        int d = a % 46080;
        // Long, since p times 131072 overflows an int. E.g. 90 degrees (23040): p = 530841600, s =
        // 32768, that is 1.0.
        long p = (long) d * (46080 - d);
        int s = (int) (p * 131072 / (2654208000L - p));
        return a < 46080 ? s : -s;
    }
}
