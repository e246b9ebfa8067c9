/**
 * 16.16 fixed-point helpers. Angles use 512 units per turn.
 */
public final class MathUtil {

    // sin of 0..128 (a quarter turn) in 16.16
    private static final int[] quarterSine = new int[129];

    static {
        for (int i = 0; i <= 128; ++i) {
            // the angle in radians in 2.30 fixed point; pi/2 is 1686629713 in 2.30
            long x = 1686629713L * i >> 7;
            // x squared, kept in 2.30.
            long x2 = x * x >> 30;
            long term = x;
            long sum = x;
            // Taylor series up to x^13/13!. Each term is the previous times -x^2/(n(n+1)), so n =
            // 2 gives -x^3/6.
            for (int n = 2; n <= 12; n += 2) {
                term = -term * x2 >> 30;
                term /= n * (n + 1);
                sum += term;
            }
            // 2.30 to 16.16 is a shift of 14; adding 1 << 13 rounds to nearest. Entry 128 is
            // 65536, i.e. 1.0.
            quarterSine[i] = (int) (sum + (1 << 13) >> 14);
        }
    }

    private MathUtil() {
    }

    static int toFixed(int pixels) {
        return pixels << 16;
    }

    // Keeps the sign (rounds toward minus infinity).
    static int toPixel(int fixed) {
        return fixed >> 16;
    }

    static long scaleBy(int a, int b) {
        // Multiplied as long, so two 16.16 values can't overflow; the result stays long.
        return (long) a * b >> 16;
    }

    static int divFixed(long a, int b) {
        // A zero b throws ArithmeticException.
        return (int) ((a << 16) / b);
    }

    // Square root of a 16.16 value held in a long.
    static int sqrtFixed(long value) {
        if (value <= 0) {
            return 0;
        }
        // sqrt(v / 2^16) * 2^16 = sqrt(v * 2^16). Example: 4 << 16 becomes 4 << 32, whose root is
        // 2 << 16, i.e. 2.0.
        long n = value << 16;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    static int sin(int angle) {
        // One turn. Negative angles wrap: -1 becomes 511.
        angle &= 511;
        if (angle >= 256) {
            return -sin(angle - 256);
        }
        // The second quarter mirrors the first: 200 reads entry 56.
        return quarterSine[angle <= 128 ? angle : 256 - angle];
    }

    static int cosOf(int angle) {
        return sin(angle + 128);
    }

    // Degrees (any int) to 0..511.
    static int normalizeAngle(int degrees) {
        // Example: -90 becomes 270, then 384. Results truncate, so 1 degree gives 1.
        return (degrees % 360 + 360) % 360 * 512 / 360;
    }

    static int vectorLength(int[] v) {
        return sqrtFixed(scaleBy(v[0], v[0]) + scaleBy(v[1], v[1]));
    }

    // Rescales v to the given length into out (out may be v); a zero vector is copied.
    static void scaleVector(int[] v, int length, int[] out) {
        int current = vectorLength(v);
        if (current == 0) {
            out[0] = v[0];
            out[1] = v[1];
            return;
        }
        // Long products avoid overflow; the result has the length passed in, in the same units as
        // v.
        out[0] = (int) ((long) v[0] * length / current);
        out[1] = (int) ((long) v[1] * length / current);
    }

    static void addVector(int[] a, int[] b, int[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    static void diffVector(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }
}
