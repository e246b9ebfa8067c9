/*
 * Plays the real game through the Phone helper, starting each test from the main menu. A new game
 * reaches state 22 with the ball on the paddle, and FIRE moves to state 23. The first test moves
 * the paddle, launches, and steers until a brick breaks, then checks the score and that bricks are
 * drawn. The second uses missBall to lose a life (state 24 back to 22). It then forces lives to 0
 * and misses again to reach game over (25), and returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main game: a stage served, played and left; lives lost down to game over. */
public class StageJobTest {

    @Before
    public void atTheMenu() {
        Phone.home();
    }

    /**
     * lives is read by reflection through Phone.
     */
    private static int lives() {
        return Phone.getInt(GameLogic.class, "lives");
    }

    @Test
    public void stageIsServedPlayedAndScored() {
        Phone.newGameToServe();
        assertEquals(100, GameLogic.gameMode);
        assertEquals(3, lives());
        Phone.sleep(300);
        // Before launch the ball follows the paddle, so their x values match, before and after the
        // move.
        assertEquals("ball waits on the paddle", GameLogic.paddleX, GameLogic.ballX[0]);
        int x = GameLogic.paddleX;
        Phone.hold(Phone.LEFT, 400);
        assertTrue("paddle moves", GameLogic.paddleX < x);
        assertEquals("ball goes with it", GameLogic.paddleX, GameLogic.ballX[0]);
        final int bricks = ObjectPool.liveEnemies;
        assertTrue(bricks > 0);
        Phone.press(Phone.FIRE);
        Phone.expect(23, 3000);
        assertEquals("ball launched", 1, GameLogic.ballActive[0]);
        final int y = GameLogic.ballY[0];
        assertTrue("ball flies up", Phone.until(new Phone.Condition() {
            public boolean holds() {
                return GameLogic.ballY[0] < y - 20;
            }
        }, 2000));
        // steer is called with true here and with false in missBall, where the ball must be lost.
        // The test waits up to 20 s for liveEnemies to fall below its count at launch.
        assertTrue("a brick is broken", Phone.steer(true, new Phone.Condition() {
            public boolean holds() {
                return ObjectPool.liveEnemies < bricks;
            }
        }, 20000));
        assertTrue("score rises", Phone.getInt(GameLogic.class, "totalScore") > 0);
        // More than three colours in the band from y 20 to 140 means more than a plain background
        // was drawn.
        assertTrue("bricks drawn", Phone.colours(Phone.screen(), 0, 20, 240, 120) > 3);
        Phone.quitStage();
    }

    @Test
    public void lifeIsLostThenTheGameIsOver() {
        Phone.newGameToServe();
        missBall();
        Phone.expect(22, 5000);
        assertEquals("a life is lost", 2, lives());
        // Read as a Number and bounded at 60000, which only checks that some time was counted and
        // that it was reset for the life.
        long played = ((Number) Phone.get(GameLogic.class, "elapsedTicks")).longValue();
        assertTrue("time played in that life: " + played, played > 0 && played < 60000);
        // the last spare life (skipping two more misses of the same kind)
        Phone.setInt(GameLogic.class, "lives", 0);
        missBall();
        Phone.expect(25, 5000);
        Phone.sleep(500);
        // Game over resets the saved run: score 0 and 3 lives.
        assertEquals("game over clears the run to resume", 0, GameLogic.savedScore);
        assertEquals(3, GameLogic.savedLives);
        Phone.record("TVR");
        Phone.press(Phone.FIRE);
        Phone.expect(Phone.MENU, 5000);
        assertEquals(3, lives());
    }

    /**
     * Waits for serve (22), launches (23), and steers to miss until the state becomes 24.
     */
    private static void missBall() {
        Phone.expect(22, 8000);
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.expect(23, 3000);
        assertTrue("ball missed", Phone.steer(false, new Phone.Condition() {
            public boolean holds() {
                return GameClock.currentState == 24;
            }
        }, 30000));
    }
}
