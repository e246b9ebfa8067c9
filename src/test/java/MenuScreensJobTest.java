/*
 * Drives the running game through Phone: each test starts at the main-menu wheel, opens one entry,
 * checks that the new screen is drawn and that its fields answer the keys, then returns to the
 * wheel. The wheel's pixels are captured before every test and serve as the baseline opens
 * compares against. Phone.expect waits not only for the state number but for the game to finish
 * that state's set-up, so fields read right after it are already initialised.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Each screen of the main menu, entered from the wheel and left back to it. */
public class MenuScreensJobTest {
    private int[] wheel;

    @Before
    public void atTheMenu() {
        // Phone.home starts the game once and brings it back to the menu from wherever an earlier,
        // possibly failed, test left it.
        Phone.home();
        wheel = Phone.screen();
    }

    private void opens(int entry, int state) {
        Phone.choose(entry);
        Phone.expect(state, 5000);
        // The sleep lets the new screen be painted; more than 2000 of the 76800 pixels must then
        // differ from the wheel.
        Phone.sleep(800);
        assertTrue("screen " + state + " is drawn", Phone.diff(wheel, Phone.screen()) > 2000);
    }

    private static void slideDone() {
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                // While Menu's private state is non-zero the label is still sliding, and a key
                // pressed then is not read.
                return Phone.getInt(Menu.class, "state") == 0;
            }
        }, 3000);
        Phone.sleep(100);
    }

    /** From options, opens the language picker, turns it steps to the right and confirms. */
    private static void pickLanguage(int steps) {
        // Down moves from the sound row (0) to the language row (1).
        Phone.press(Phone.DOWN);
        assertEquals(1, Menu.activeItem);
        Phone.press(Phone.FIRE);
        Phone.expect(76, 3000);
        Phone.sleep(500);
        for (int i = 0; i < steps; i++) {
            slideDone();
            Phone.press(Phone.RIGHT);
        }
        slideDone();
        Phone.press(Phone.FIRE);
        Phone.expect(75, 3000);
        Phone.sleep(500);
    }

    @Test
    public void optionsToggleSoundAndChangeLanguage() {
        opens(Phone.OPTIONS, 75);
        // Copied to a final local so the anonymous conditions below can read it.
        final boolean sound = Level.soundEnabled;
        assertEquals("sound row shows the setting", sound ? 1 : 0, Menu.itemIndices[0]);
        Phone.press(Phone.RIGHT);
        // The toggle is applied by the game thread, so the field is polled instead of read once.
        assertTrue("sound toggled", Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Level.soundEnabled != sound;
            }
        }, 2000));
        Phone.press(Phone.LEFT);
        assertTrue("sound back", Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Level.soundEnabled == sound;
            }
        }, 2000));

        int old = GameClock.languageIndex;
        // The text with id 0x58 is read before and after each change to show that the texts are
        // reloaded for the new language.
        String label = CharMapper.getText(0x58, null).toString();
        // Picks 1 unless the language already is 1, then 2, so the chosen language always differs
        // from the old one.
        int other = old == 1 ? 2 : 1;
        pickLanguage(other);
        assertEquals(other, GameClock.languageIndex);
        assertNotEquals("texts follow the language", label, CharMapper.getText(0x58, null).toString());
        pickLanguage(old);
        assertEquals(old, GameClock.languageIndex);
        assertEquals(label, CharMapper.getText(0x58, null).toString());
        Phone.backToMenu(Phone.SOFT_RIGHT);
    }

    @Test
    public void helpPagesTurnWithinTheirRange() {
        opens(Phone.HELP, 80);
        // The count of pure white pixels in the top 240 × 200 region must exceed 500.
        assertTrue("help text", Phone.count(Phone.screen(), 0, 0, 240, 200, 0xFFFFFF) > 500);
        assertEquals(0, Phone.getInt(GameCore.class, "helpPageIndex"));
        int[] first = Phone.screen();
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt(GameCore.class, "helpPageIndex"));
        Phone.sleep(300);
        assertTrue("next page drawn", Phone.diff(first, Phone.screen()) > 1000);
        Phone.press(Phone.LEFT);
        // Two Lefts from page 1 end on page 0, not -1: the page index stops at the first page.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt(GameCore.class, "helpPageIndex"));
        Phone.backToMenu(Phone.SOFT_RIGHT);
    }

    @Test
    public void recordsShowEachMode() {
        opens(Phone.RECORDS, 72);
        // Rows 0, 1 and 2 open states 88, 90 and 89; Down is pressed row times before Fire.
        int[] rows = {88, 90, 89};
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < row; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.expect(rows[row], 3000);
            Phone.sleep(300);
            if (row == 0) {
                // Only the first mode's table is paged, from area page 0 to 1.
                Phone.press(Phone.RIGHT);
                assertEquals("second area page", 1, Phone.getInt(GameCore.class, "scoreTableIndex"));
            }
            Phone.press(Phone.SOFT_RIGHT);
            Phone.expect(72, 3000);
            Phone.sleep(500);
        }
        Phone.backToMenu(Phone.SOFT_RIGHT);
    }

    @Test
    public void aboutScrollsAndReturns() {
        opens(Phone.ABOUT, 79);
        // The panel region is 180 × 90 px at (30, 107) and needs over 200 white pixels.
        assertTrue("about text (with the MIDlet-Version) in its panel",
                Phone.count(Phone.screen(), 30, 107, 180, 90, 0xFFFFFF) > 200);
        Phone.hold(Phone.DOWN, 1500);
        assertTrue("scrolled", Phone.getInt(GameCore.class, "aboutScroll") > 0);
        // Holding Up twice as long as Down brings aboutScroll back to 0 and no further.
        Phone.hold(Phone.UP, 3000);
        assertEquals(0, Phone.getInt(GameCore.class, "aboutScroll"));
        Phone.backToMenu(Phone.SOFT_RIGHT);
    }

    @Test
    public void exitAnsweredNoKeepsTheGameRunning() {
        opens(Phone.EXIT, 82);
        // No is the default row, so the next Fire answers No.
        assertEquals("No comes first", 0, Menu.activeItem);
        Phone.press(Phone.FIRE);
        Phone.expect(Phone.MENU, 3000);
        assertFalse(GameClock.quitRequested);
        // The game loop thread must still be alive after the No.
        assertTrue(Arkanoid.gameLoop.isAlive());
    }

    @Test
    public void moreGamesPageOpensAndCloses() {
        opens(Phone.MORE_GAMES, 91);
        assertTrue(GameCore.moreGamesPanel.isActive());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.expect(Phone.MENU, 3000);
        assertFalse(GameCore.moreGamesPanel.isActive());
    }
}
