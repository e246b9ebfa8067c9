/*
 * Tests game rules through the game's own static state: each case sets up bricks with
 * MathAndCollisionTest.bricks, then either calls ObjectPool.hitEnemy directly or places a ball and
 * advances one step with MathAndCollisionTest.step. Results are read back from ObjectPool,
 * GameLogic and GameClock, with private fields read or written by name through Phone. Each brick
 * row starts with the type that typeOf later reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What a hit does to each kind of brick, and how the ball moves: walls, paddle, speed, loss. */
public class BrickAndBallTest {
    /**
     * 1.0 in MathUtil's 16.16 fixed point, so 4 * ONE is 262144 and ONE / 2 is 32768.
     */
    private static final int ONE = 1 << 16;

    @Before
    public void setUp() {
        // Runs before every test, so each case starts from the same in-play setup built with
        // argument 11.
        Host.inPlay(11);
    }

    private static int score() {
        return Phone.getInt(GameLogic.class, "totalScore");
    }

    @Test
    public void plainBrickBreaksAtOnceAndScores() {
        // Type 4 needs one plain hit, which also adds 10 to totalScore.
        MathAndCollisionTest.bricks(new int[][] {{4, 100, 100, 20, 10}});
        int before = score();
        ObjectPool.hitEnemy(0, 0, false);
        assertEquals(0, ObjectPool.typeOf(0));
        assertEquals(0, ObjectPool.liveEnemies);
        assertTrue(ObjectPool.isDone());
        assertEquals(before + 10, score());
    }

    @Test
    public void strongBrickLosesOneLevelPerHit() {
        // Type 6 steps down one per plain hit, 6 to 5 to 4, and the third hit removes it; the
        // second brick waits for the blast.
        MathAndCollisionTest.bricks(new int[][] {{6, 100, 100, 20, 10}, {6, 10, 10, 20, 10}});
        ObjectPool.hitEnemy(0, 0, false);
        assertEquals(5, ObjectPool.typeOf(0));
        ObjectPool.hitEnemy(0, 0, false);
        assertEquals(4, ObjectPool.typeOf(0));
        // Damaged bricks still count as live.
        assertEquals(2, ObjectPool.liveEnemies);
        ObjectPool.hitEnemy(0, 0, false);
        assertEquals(0, ObjectPool.typeOf(0));
        ObjectPool.hitEnemy(1, -1, true);
        assertEquals("a blast breaks it at once", 0, ObjectPool.typeOf(1));
        assertEquals(0, ObjectPool.liveEnemies);
    }

    @Test
    public void hardBrickOnlyBreaksToBlastsAndIsNotNeededToClear() {
        MathAndCollisionTest.bricks(new int[][] {{8, 100, 100, 20, 10}});
        // liveEnemies is zeroed first, so ending at 0 after the blast shows that breaking type 8
        // does not lower the count.
        ObjectPool.liveEnemies = 0;
        ObjectPool.hitEnemy(0, 0, false);
        assertEquals(8, ObjectPool.typeOf(0));
        ObjectPool.hitEnemy(0, -1, true);
        assertEquals(0, ObjectPool.typeOf(0));
        assertEquals(0, ObjectPool.liveEnemies);
    }

    @Test
    public void explosiveBrickTakesItsNeighboursWithIt() {
        // Brick 3 is 65 below brick 0 but 35 below brick 2, so it falls only through the chain.
        MathAndCollisionTest.bricks(new int[][] {{7, 100, 100, 20, 10}, {6, 120, 100, 20, 10},
                {7, 100, 130, 20, 10}, {4, 100, 165, 20, 10}, {4, 200, 300, 20, 10}});
        ObjectPool.hitEnemy(0, 0, false);
        // 1 and 2 are in the blast; 2 explodes in turn and reaches 3; 4 is far away
        assertEquals(0, ObjectPool.typeOf(0));
        assertEquals(0, ObjectPool.typeOf(1));
        assertEquals(0, ObjectPool.typeOf(2));
        assertEquals(0, ObjectPool.typeOf(3));
        assertEquals(4, ObjectPool.typeOf(4));
        // Only the far brick is left.
        assertEquals(1, ObjectPool.liveEnemies);
    }

    @Test
    public void blastsOnBallCatchersNeedNoBall() {
        MathAndCollisionTest.bricks(new int[][] {{90, 100, 100, 20, 10}, {84, 140, 100, 20, 10}});
        // States are set by hand so that each blast reaches a catcher that holds no ball.
        ObjectPool.setState(0, (short) 100);
        ObjectPool.setState(1, (short) 103);
        ObjectPool.hitEnemy(0, -1, true);
        ObjectPool.hitEnemy(1, -1, true);
        assertEquals("nothing swallowed", 100, ObjectPool.getState(0));
        assertEquals("nothing grabbed: the catcher dies", 0, ObjectPool.typeOf(1));
    }

    @Test
    public void timeAttackBreakAddsTime() {
        GameLogic.gameMode = 300;
        MathAndCollisionTest.bricks(new int[][] {{4, 100, 100, 20, 10}});
        // Set after bricks, so the break alone must raise it above 30000 in mode 300.
        GameLogic.timeLimit = 30000;
        ObjectPool.hitEnemy(0, 0, false);
        assertTrue(GameLogic.timeLimit > 30000);
    }

    @Test
    public void ballBouncesOffWallsAndCeiling() throws Exception {
        MathAndCollisionTest.bricks(new int[][] {{0, 0, 0, 1, 1}});
        // At x 230, moving 4 right and 4 up per step, one step must turn the x velocity round.
        MathAndCollisionTest.ball(230, 150, 4 * ONE, -4 * ONE);
        MathAndCollisionTest.step();
        assertTrue("right wall", GameLogic.ballVelocity[0][0] < 0);
        MathAndCollisionTest.ball(10, 150, -4 * ONE, -4 * ONE);
        MathAndCollisionTest.step();
        assertTrue("left wall", GameLogic.ballVelocity[0][0] > 0);
        MathAndCollisionTest.ball(120, 9, 2 * ONE, -5 * ONE);
        MathAndCollisionTest.step();
        assertTrue("ceiling", GameLogic.ballVelocity[0][1] > 0);
        int[] v = GameLogic.ballVelocity[0];
        // Tolerance 64 is 1/1024 in 16.16, so three bounces must keep the speed almost exactly.
        assertEquals("speed is kept", GameLogic.ballSpeed, MathUtil.vectorLength(v), 64);
    }

    @Test
    public void ballNeverTravelsFlat() throws Exception {
        MathAndCollisionTest.bricks(new int[][] {{0, 0, 0, 1, 1}});
        // Velocity (6, -0.5) is nearly level; after one step x may be at most 1.5 times y plus 64,
        // with both signs and the speed kept.
        MathAndCollisionTest.ball(120, 150, 6 * ONE, -ONE / 2);
        MathAndCollisionTest.step();
        int[] v = GameLogic.ballVelocity[0];
        assertTrue("at most 1.5 across per 1 down", Math.abs(v[0]) <= Math.abs(v[1]) * 3 / 2 + 64);
        assertTrue(v[0] > 0 && v[1] < 0);
        assertEquals(GameLogic.ballSpeed, MathUtil.vectorLength(v), 64);
    }

    @Test
    public void paddleSendsTheBallUpAndSteersIt() throws Exception {
        MathAndCollisionTest.bricks(new int[][] {{0, 0, 0, 1, 1}});
        // The ball falls 6 per step at x 135, which is 15 right of paddleX 120.
        MathAndCollisionTest.ball(135, 268, 0, 6 * ONE);
        GameLogic.paddleX = 120;
        Phone.setInt(GameLogic.class, "paddleDirection", 112);
        MathAndCollisionTest.step();
        assertTrue("up", GameLogic.ballVelocity[0][1] < 0);
        assertTrue("right of centre goes right", GameLogic.ballVelocity[0][0] > 0);
    }

    @Test
    public void missedBallIsLostAndCostsALife() throws Exception {
        MathAndCollisionTest.bricks(new int[][] {{0, 0, 0, 1, 1}});
        MathAndCollisionTest.ball(30, 300, 0, 6 * ONE);
        GameLogic.paddleX = 200;
        // Steps at most ten times, stopping as soon as the ball is inactive; the paddle at 200 is
        // far from x 30.
        for (int i = 0; i < 10 && GameLogic.ballActive[0] != 0; i++) {
            MathAndCollisionTest.step();
        }
        assertEquals(0, GameLogic.ballActive[0]);
        assertEquals("life-lost state queued", 24, Phone.getInt(GameClock.class, "pendingState"));
    }
}
