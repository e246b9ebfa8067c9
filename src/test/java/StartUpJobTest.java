/*
 * Starts the game from nothing and checks that the recorded state trail passes splash, loader,
 * language, sound question and main menu in that order. It then checks the 240x320 canvas and that
 * a language was chosen. Finally it returns home and checks, by colour counts, that the menu
 * draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: splash (70), loader (110), language (76), sound question (83), main menu (307). */
public class StartUpJobTest {

    @Test
    public void startsThroughSplashLanguageAndSoundToTheMainMenu() {
        Phone.start();
        // Padding with spaces makes each state match whole, e.g. 7 cannot match inside 70.
        // Searching on from at makes each step come after the previous one.
        String trail = " " + Phone.trail + " ";
        int at = 0;
        int[] steps = {70, 110, 76, 83, 307};
        for (int i = 0; i < steps.length; i++) {
            int next = trail.indexOf(" " + steps[i] + " ", at);
            assertTrue("state " + steps[i] + " in order in: " + trail, next >= 0);
            at = next;
        }
        assertEquals("full 240x320 canvas", 240, GameCanvas.instance.getWidth());
        assertEquals(320, GameCanvas.instance.getHeight());
        assertTrue("a language is chosen", GameClock.languageIndex >= 0);
        Phone.home();
        Phone.sleep(300);
        // the wheel and its label are drawn
        int[] px = Phone.screen();
        // Each region must hold more than three colours, which a blank fill would not.
        assertTrue("wheel", Phone.colours(px, 40, 80, 160, 90) > 3);
        assertTrue("label", Phone.colours(px, 0, 260, 240, 40) > 3);
    }
}
