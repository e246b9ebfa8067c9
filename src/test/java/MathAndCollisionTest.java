/*
 * Checks MathUtil's 16.16 fixed-point helpers against exact values and small tolerances, then the
 * hit tests of ObjectPool and GameLogic on a sprite table built by hand. Before every test
 * Host.inPlay puts the bare host in play with the random numbers seeded with 7, so runs repeat.
 * bricks writes rows straight into ObjectPool.sprites, ball serves and launches through states 22
 * and 23 before overriding position and velocity, and step runs the private updateBalls once by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** 16.16 fixed-point math (MathUtil) and the hit tests built on it: shots, blasts and ball against brick. */
public class MathAndCollisionTest {
    /**
     * 65536, the fixed-point 1.0.
     */
    private static final int ONE = 1 << 16;

    @Before
    public void setUp() {
        Host.inPlay(7);
    }

    @Test
    public void fixedPointArithmetic() {
        // -1 stays -1, so toPixel floors toward negative infinity rather than rounding toward
        // zero.
        assertEquals(-1, MathUtil.toPixel(-1));
        // 37 × 65536 + 65535 still gives 37: the fraction is dropped.
        assertEquals(37, MathUtil.toPixel(MathUtil.toFixed(37) + ONE - 1));
        assertEquals(3 * ONE, MathUtil.scaleBy(3 * ONE / 2, 2 * ONE));
        // -1.5 × 0.5 = -0.75, so the sign survives the multiply.
        assertEquals(-3 * ONE / 4, MathUtil.scaleBy(-3 * ONE / 2, ONE / 2));
        assertEquals(3 * ONE / 2, MathUtil.divFixed(3L * ONE, 2 * ONE));
        assertEquals(-ONE / 4, MathUtil.divFixed(-ONE, 4 * ONE));
    }

    @Test
    public void squareRootAndVectorLength() {
        assertEquals(2 * ONE, MathUtil.sqrtFixed(4L * ONE));
        // The square root of 2.0 is about 1.41421 × 65536 = 92681.9, hence 92682 with a tolerance
        // of one unit; a negative input gives 0.
        assertEquals(92682, MathUtil.sqrtFixed(2L * ONE), 1);
        assertEquals(0, MathUtil.sqrtFixed(-ONE));
        // a blast distance across the whole screen: 300 px squared overflows an int
        assertEquals(300 * ONE, MathUtil.sqrtFixed(MathUtil.scaleBy(300 * ONE, 300 * ONE)));
        assertEquals(5 * ONE, MathUtil.vectorLength(new int[] {3 * ONE, -4 * ONE}));
        int[] v = {3 * ONE, -4 * ONE};
        // Scaling (3, -4), of length 5, to length 10 doubles it to (6, -8); the same array serves
        // as input and output, and two units of rounding are allowed.
        MathUtil.scaleVector(v, 10 * ONE, v);
        assertEquals(6 * ONE, v[0], 2);
        assertEquals(-8 * ONE, v[1], 2);
        int[] zero = {0, 0};
        // A zero vector has no direction, and scaling it leaves it at zero.
        MathUtil.scaleVector(zero, 6 * ONE, zero);
        assertEquals(0, zero[1]);
    }

    @Test
    public void sineTableOver512Steps() {
        assertEquals(0, MathUtil.sin(0));
        // A turn is 512 steps: 128 is a quarter turn (1.0), 256 a half turn, 384 three quarters
        // (-1.0).
        assertEquals(ONE, MathUtil.sin(128));
        assertEquals(0, MathUtil.sin(256), 1);
        assertEquals(-ONE, MathUtil.sin(384));
        assertEquals(ONE, MathUtil.cosOf(512));
        // -100 and 412 differ by a full 512-step turn, so they give the same sine.
        assertEquals(MathUtil.sin(-100), MathUtil.sin(412));
        for (int a = 0; a < 512; a++) {
            long s = MathUtil.sin(a), c = MathUtil.cosOf(a);
            // sin² + cos² must be about 1.0 in 32.32 form, ONE × ONE, within 4 × ONE; the products
            // are longs because 65536² already exceeds an int.
            assertEquals("angle " + a, (long) ONE * ONE, s * s + c * c, 4L * ONE);
        }
        // The expected values match a conversion from degrees to 512-step angles: 225 × 512 / 360
        // = 320; -90 gives -128, wrapped to 384; 720 gives 1024, wrapped to 0.
        assertEquals(320, MathUtil.normalizeAngle(225));
        assertEquals(384, MathUtil.normalizeAngle(-90));
        assertEquals(0, MathUtil.normalizeAngle(720));
    }

    /** Sprite table rows {type, x, y, width, height}; every row counts as a live brick. */
    static void bricks(int[][] rows) {
        // Only columns 0 (type), 2 (x), 3 (y), 5 (width) and 6 (height) are filled; all other
        // columns stay zero.
        ObjectPool.sprites = new short[rows.length][10];
        ObjectPool.spriteCount = rows.length;
        for (int i = 0; i < rows.length; i++) {
            short[] s = ObjectPool.sprites[i];
            s[0] = (short) rows[i][0];
            s[2] = (short) rows[i][1];
            s[3] = (short) rows[i][2];
            s[5] = (short) rows[i][3];
            s[6] = (short) rows[i][4];
        }
        // liveEnemies counts every row, type 0 rows included.
        ObjectPool.liveEnemies = rows.length;
    }

    @Test
    public void shotHitsWhenCentresAreCloserThanHalfTheSizes() {
        bricks(new int[][] {{4, 100, 50, 20, 10}, {0, 100, 50, 20, 10}});
        // Reach across is 20 / 2 + 6 / 2 = 13 and down 10 / 2 + 12 / 2 = 11; a distance equal to
        // the reach misses, so 122 and 45 hit while 123 and 44 do not.
        int[] size = {6, 12};
        // brick centre (110, 55); reach is 13 across and 11 down
        assertTrue(ObjectPool.overlaps(0, new int[] {MathUtil.toFixed(122), MathUtil.toFixed(55)}, size));
        assertFalse(ObjectPool.overlaps(0, new int[] {MathUtil.toFixed(123), MathUtil.toFixed(55)}, size));
        assertTrue(ObjectPool.overlaps(0, new int[] {MathUtil.toFixed(110), MathUtil.toFixed(45)}, size));
        assertFalse(ObjectPool.overlaps(0, new int[] {MathUtil.toFixed(110), MathUtil.toFixed(44)}, size));
        assertFalse("an empty slot is never hit", ObjectPool.overlaps(1, new int[] {MathUtil.toFixed(110), MathUtil.toFixed(55)}, size));
    }

    @Test
    public void blastHitsEveryBrickWithinItsRadius() {
        bricks(new int[][] {{4, 100, 100, 20, 10}, {4, 130, 100, 20, 10}, {4, 141, 100, 20, 10}, {4, 100, 139, 20, 10}});
        // centred on brick 0 (110, 105): brick 1 is 30 px away, brick 3 39 px, brick 2 41 px
        ObjectPool.spawnBurst(MathUtil.toFixed(110), MathUtil.toFixed(105), ObjectPool.hitRadiusFixed, true);
        // Bricks 30 and 39 px from the centre drop from type 4 to 0 while the one 41 px away
        // stays, so hitRadiusFixed lies between 39 and 41 px; liveEnemies falls from 4 to 1.
        assertEquals(0, ObjectPool.typeOf(0));
        assertEquals(0, ObjectPool.typeOf(1));
        assertEquals(0, ObjectPool.typeOf(3));
        assertEquals(4, ObjectPool.typeOf(2));
        assertEquals(1, ObjectPool.liveEnemies);
    }

    /** Serves and launches a ball as states 22 and 23 do, then places it. */
    static void ball(int x, int y, int vx, int vy) throws Exception {
        // Running the init of state 22 and then of 23 sets the ball up as a real serve and launch;
        // position and velocity are written afterwards so the inits cannot overwrite them.
        GameClock.currentState = 22;
        GameLogic.initSystemState();
        GameClock.currentState = 23;
        GameLogic.initSystemState();
        GameLogic.setBallPosition(0, x, y);
        GameLogic.ballVelocity[0][0] = vx;
        GameLogic.ballVelocity[0][1] = vy;
    }

    static void step() throws Exception {
        Method m = GameLogic.class.getDeclaredMethod("updateBalls");
        m.setAccessible(true);
        // One updateBalls call is one frame of ball movement.
        m.invoke(null);
    }

    @Test
    public void ballHitsBrickFromBelowAndBouncesDown() throws Exception {
        bricks(new int[][] {{4, 100, 100, 20, 10}});
        // The brick spans x 100 to 120 and y 100 to 110; the ball starts centred under it and
        // moves up 6 px per step.
        ball(110, 122, 0, -6 * ONE);
        step();
        assertEquals("brick broken", 0, ObjectPool.typeOf(0));
        assertTrue("ball sent down", GameLogic.ballVelocity[0][1] > 0);
    }

    @Test
    public void ballHitsBrickSideAndBouncesBack() throws Exception {
        bricks(new int[][] {{6, 100, 100, 20, 40}});
        // The ball starts 7 px left of the brick's left edge at x 100, inside its 100 to 140
        // height, moving right and down.
        ball(93, 120, 5 * ONE, 4 * ONE);
        step();
        // One hit takes type 6 to 5 here, where type 4 in the test above went straight to 0.
        assertEquals("brick damaged", 5, ObjectPool.typeOf(0));
        assertTrue("ball sent left", GameLogic.ballVelocity[0][0] < 0);
        assertTrue("still falling", GameLogic.ballVelocity[0][1] > 0);
    }

    @Test
    public void ballPassesBesideABrick() throws Exception {
        bricks(new int[][] {{4, 100, 100, 20, 10}});
        // At x 140 the ball is 20 px right of the brick's right edge and moves straight up, so
        // five steps never touch it and neither the brick type nor the upward velocity changes.
        ball(140, 140, 0, -6 * ONE);
        for (int i = 0; i < 5; i++) {
            step();
        }
        assertEquals(4, ObjectPool.typeOf(0));
        assertTrue(GameLogic.ballVelocity[0][1] < 0);
    }
}
