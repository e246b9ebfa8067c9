/*
 * Starts each of the other modes from the main menu through Phone, follows its chain of states
 * with Fire presses, checks the game mode and the timers or items the mode uses, and leaves
 * through the pause menu with Phone.quitStage. play waits for the serve state 22 and presses Fire
 * until play state 23. Every test begins with Phone.home, so a mode left half-way by a failed test
 * does not block the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The other modes: time attack, arcade (with its goal screen) and the catch minigame. */
public class ModesJobTest {

    @Before
    public void atTheMenu() {
        Phone.home();
    }

    private static void play() {
        // Up to 10 s, since the stage is loaded on the way to the serve.
        Phone.expect(22, 10000);
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.expect(23, 3000);
    }

    @Test
    public void timeAttackStartsAgainstTheClock() {
        Phone.choose(Phone.TIME_ATTACK);
        Phone.expect(134, 5000);
        // gameMode is already 300 at the first screen of time attack and stays 300 in play.
        assertEquals(300, GameLogic.gameMode);
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.expect(33, 5000);
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        play();
        assertEquals(300, GameLogic.gameMode);
        // The private lives counter is 0 in this mode.
        assertEquals("no spare lives", 0, Phone.getInt(GameLogic.class, "lives"));
        final int time = GameLogic.timeLimit;
        assertTrue(time > 0);
        // timeLimit must drop by more than 500 within 3 s of play.
        assertTrue("the clock runs", Phone.until(new Phone.Condition() {
            public boolean holds() {
                return GameLogic.timeLimit < time - 500;
            }
        }, 3000));
        Phone.quitStage();
    }

    @Test
    public void arcadeShowsItsGoalThenPlays() {
        Phone.choose(Phone.ARCADE);
        Phone.expect(436, 10000);
        assertEquals(200, GameLogic.gameMode);
        assertEquals("goal notice", 7, GameLogic.screenState);
        // The goal type is one of 201 to 203, the three goals LevelFileTest counts in the arcade
        // file.
        assertTrue(GameLogic.minigameType >= 201 && GameLogic.minigameType <= 203);
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.expect(36, 3000);
        play();
        assertEquals(0, Phone.getInt(GameLogic.class, "lives"));
        Phone.quitStage();
        // Quitting an arcade stage sets gameMode back to 100.
        assertEquals("back to the main game mode", 100, GameLogic.gameMode);
    }

    @Test
    public void catchMinigameRunsToItsTally() {
        Phone.newGameToServe();
        // its debug key, as with "Cheat: true" in the JAD; in play it follows five bonus lights
        Phone.debugKey(javax.microedition.lcdui.Canvas.KEY_NUM3, 205);
        assertEquals("instructions; states " + Phone.recent(), 4, GameLogic.screenState);
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.expect(201, 3000);
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.expect(202, 3000);
        assertTrue("items drop", Phone.until(new Phone.Condition() {
            public boolean holds() {
                // One byte per falling slot; any non-zero byte means an item is in the air.
                byte[] falling = (byte[]) Phone.get(GameLogic.class, "fallingActive");
                for (int i = 0; i < falling.length; i++) {
                    if (falling[i] != 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
        // Up to 20 s for the minigame to run its course and reach state 203.
        Phone.expect(203, 20000);
        Phone.expect(204, 5000);
        Phone.sleep(1000);
        // Fire is pressed at most five times, 500 ms apart, stopping as soon as the state leaves
        // 204.
        for (int i = 0; i < 5 && GameClock.currentState == 204; i++) {
            Phone.press(Phone.FIRE);
            Phone.sleep(500);
        }
        // The tally hands back to the serve, state 22, of the stage.
        Phone.expect(22, 10000);
        Phone.quitStage();
    }
}
