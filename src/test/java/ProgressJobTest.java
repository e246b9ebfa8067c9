import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Progress kept across runs: a cleared stage is saved to "TVR" and read back as the next run starts. */
public class ProgressJobTest {

    @Before
    public void atTheMenu() {
        Phone.home();
    }

    @Test
    public void clearedStageIsSavedAndLoadedBack() {
        Phone.newGameToServe();
        assertEquals(0, GameLogic.stageBests[0]);
        Phone.press(Phone.FIRE);
        // State 23 is reached once FIRE has launched the ball.
        Phone.expect(23, 3000);
        // the stage-clear debug key, as with "Cheat: true" in the JAD
        Phone.debugKey(javax.microedition.lcdui.Canvas.KEY_POUND, 26);
        // Gives the stage-clear screen (state 26) time to show, then presses FIRE up to five times
        // to leave it.
        Phone.sleep(1700);
        for (int i = 0; i < 5 && GameClock.currentState == 26; i++) {
            Phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        Phone.expect(22, 10000);
        assertEquals("stage 2 of the area is next", 1, GameLogic.stageIndex);
        final int score = GameLogic.stageScores[0][0];
        assertTrue(score > 0);
        Phone.quitStage();

        byte[] saved = Phone.record("TVR");
        // The first two bytes hold area 0's best, big-endian.
        assertEquals("area 0 best in the record", 1, saved[0] << 8 | saved[1] & 0xFF);

        // a new run: nothing in memory, then what state 70 does at start-up
        GameLogic.stageBests[0] = 0;
        GameLogic.stageScores[0][0] = 0;
        GameLogic.progressTotal = 0;
        assertTrue(GameClock.loadRecord(1));
        assertEquals(1, GameLogic.stageBests[0]);
        assertEquals(score, GameLogic.stageScores[0][0]);
        assertEquals(1, GameLogic.progressTotal);

        Phone.choose(Phone.PLAY);
        Phone.expect(73, 5000);
        Phone.sleep(300);
        assertEquals("continue is offered", 2, Menu.itemCount);
        Phone.backToMenu(Phone.SOFT_RIGHT);

        // settings: leaving options writes "SYS" with the language
        Phone.choose(Phone.OPTIONS);
        Phone.expect(75, 5000);
        Phone.sleep(300);
        Phone.backToMenu(Phone.SOFT_RIGHT);
        // Byte 1 of "SYS" holds the language index.
        assertEquals(GameClock.languageIndex, Phone.record("SYS")[1]);
    }
}
