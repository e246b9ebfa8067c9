/*
 * Drives BattleManager's item and block updates directly, without the game loop. setUp puts the
 * game in play and places one ball moving up. Each test writes BattleManager's private arrays
 * through Phone's reflection helpers, calls updateItems or updateAll, and reads stageState or
 * blockPhase back. The first test checks that a beam item caught while a beam runs re-arms the
 * beam only once. The second checks that a block lost over two overlapping bricks is counted once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Caught items that run for a while: the beam (item 7) and the blocks thrown off the balls. */
public class PowerUpTest {

    @Before
    public void setUp() throws Exception {
        Host.inPlay(5);
        MathAndCollisionTest.ball(120, 150, 0, -4 << 16);
    }

    /**
     * Starts a beam (stageState 2, beamTick 0) and runs 70 item updates. The second call in the
     * beam test expects stageState 0 afterwards, so 70 updates are enough for an unrenewed beam to
     * end.
     */
    private static void beam() {
        BattleManager.stageState = 2;
        Phone.setInt(BattleManager.class, "beamTick", 0);
        for (int i = 0; i < 70; i++) {
            BattleManager.updateItems();
        }
    }

    @Test
    public void beamItemCaughtDuringTheBeamRearmsItOnce() {
        // Item slot 0 is set up as a live type-7 item at the paddle position, with age and hit
        // timer at zero, so it is caught during the first beam.
        MathAndCollisionTest.bricks(new int[][] {{0, 0, 0, 1, 1}});
        ((boolean[]) Phone.get(BattleManager.class, "itemAlive"))[0] = true;
        ((byte[]) Phone.get(BattleManager.class, "itemType"))[0] = 7;
        ((int[]) Phone.get(BattleManager.class, "itemX"))[0] = GameLogic.paddleX;
        ((int[]) Phone.get(BattleManager.class, "itemStartY"))[0] = GameLogic.paddleY;
        ((int[]) Phone.get(BattleManager.class, "itemAge"))[0] = 0;
        ((int[]) Phone.get(BattleManager.class, "itemHitTimer"))[0] = 0;
        beam();
        assertEquals("re-armed", 1, BattleManager.stageState);
        // The item was used up by the first beam, so nothing renews this one.
        beam();
        assertEquals("the next beam runs out", 0, BattleManager.stageState);
    }

    @Test
    public void aBlockLostOnTwoBricksAtOnceCountsOnce() {
        // Both bricks cover the same rectangle (100,100, 20x10). Block 0 at (110,105) lies inside
        // both of them, and block 1 at (50,200) lies clear of them.
        MathAndCollisionTest.bricks(new int[][] {{4, 100, 100, 20, 10}, {4, 100, 100, 20, 10}});
        boolean[][] alive = (boolean[][]) Phone.get(BattleManager.class, "blockAlive");
        int[][][] pos = (int[][][]) Phone.get(BattleManager.class, "blockPos");
        int[][][] vel = (int[][][]) Phone.get(BattleManager.class, "blockVel");
        // Clears all ten rows so only the two blocks set below are alive.
        for (int i = 0; i < 10; i++) {
            java.util.Arrays.fill(alive[i], false);
        }
        alive[0][0] = alive[0][1] = true;
        pos[0][0] = new int[] {MathUtil.toFixed(110), MathUtil.toFixed(105)};
        pos[0][1] = new int[] {MathUtil.toFixed(50), MathUtil.toFixed(200)};
        // Zero velocity keeps both blocks where they were placed during the single update.
        vel[0][0] = new int[2];
        vel[0][1] = new int[2];
        // blocksLeft starts at 2, so one loss counted twice would use up both blocks. blockPhase
        // staying at 2 shows the loss was counted once.
        Phone.setInt(BattleManager.class, "blocksLeft", 2);
        BattleManager.blockPhase = 2;
        BattleManager.updateAll();
        assertFalse(alive[0][0]);
        assertTrue(alive[0][1]);
        assertEquals("the other block keeps flying", 2, BattleManager.blockPhase);
    }
}
