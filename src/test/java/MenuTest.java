/*
 * Runs Menu directly on the bare host: setUp loads the locale-0 texts, gives GameCore.fonts an
 * array if none is set, and puts the game in state 75. Each key call sets one held-key bit through
 * Host.keys and runs a single Menu.update, so every call is one frame with one key down. Each test
 * first builds a menu with Menu.layout and then reads activeItem, itemIndices, changed and
 * confirmed after the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Menu: moving through rows and choices, wrapping at the ends, and confirming. */
public class MenuTest {
    /**
     * Bit positions in keyState, matching Phone.bitOf: UP is bit 0 (0x1) up to SOFT_LEFT at bit 5
     * (0x20).
     */
    private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4, SOFT_LEFT = 5;

    @Before
    public void setUp() throws Exception {
        Host.texts();
        // An array already set by start-up or an earlier test is left in place.
        if (GameCore.fonts == null) {
            GameCore.fonts = new Object[6];
        }
        GameClock.currentState = 75;
    }

    private static void key(int bit) {
        Host.keys(1 << bit);
        Menu.update();
    }

    @Test
    public void listRowsWrapBothWays() {
        // The records screen list: three rows, one choice each.
        Menu.layout(new short[][] {{0x53}, {0x54}, {0x55}}, (short) 120, (short) 160, 0, 3, 1, 0, 6);
        key(DOWN);
        assertEquals(1, Menu.activeItem);
        // From row 1, two Downs pass row 2 and wrap to row 0; Up from 0 then wraps to row 2, and
        // no move confirms.
        key(DOWN);
        key(DOWN);
        assertEquals(0, Menu.activeItem);
        key(UP);
        assertEquals(2, Menu.activeItem);
        assertFalse(Menu.confirmed);
    }

    @Test
    public void emptyRowsAreSkipped() {
        Menu.layout(new short[][] {{0x53}, null, {0x55}}, (short) 120, (short) 160, 0, 3, 1, 0, 6);
        // The null row is dropped, so one Down goes straight from 0x53 to the 0x55 row.
        assertEquals(2, Menu.itemCount);
        key(DOWN);
        assertEquals(0x55, Menu.items[Menu.activeItem][0]);
        key(RIGHT);
        // Right on a one-choice row does not move rows, and Down from the last row wraps to 0.
        key(DOWN);
        assertEquals(0, Menu.activeItem);
    }

    @Test
    public void choicesInARowCycleAndReportTheChange() {
        // The options screen: sound off/on, then language (one choice).
        Menu.layout(new short[][] {{0x62, 0x61}, {0x68}}, (short) 120, (short) 160, 0, 2, 1, 0, 6);
        // With two choices Right goes 0 to 1 and sets changed, Right again wraps 1 to 0, and Left
        // wraps 0 back to 1.
        key(RIGHT);
        assertEquals(1, Menu.itemIndices[0]);
        assertTrue(Menu.changed);
        key(RIGHT);
        assertEquals(0, Menu.itemIndices[0]);
        key(LEFT);
        assertEquals(1, Menu.itemIndices[0]);
        key(DOWN);
        // changed is false again after a frame that only moves rows, so it reports just the frame
        // of a choice change.
        assertFalse(Menu.changed);
        key(RIGHT);
        // On a one-choice row Right keeps index 0 and does not report a change.
        assertEquals(0, Menu.itemIndices[1]);
        assertFalse(Menu.changed);
    }

    @Test
    public void fireOrLeftSoftKeyConfirmsAndFreezesTheMenu() {
        Menu.layout(new short[][] {{0x62}, {0x61}}, (short) 120, (short) 160, 0, 2, 1, 0, 2);
        key(DOWN);
        key(FIRE);
        assertTrue(Menu.confirmed);
        key(DOWN);
        // Two rows: a live menu would wrap from row 1 to 0, so staying on 1 shows input is ignored
        // after confirming.
        assertEquals(1, Menu.activeItem);
        // Laying the menu out again clears the confirmation before Soft Left is tried.
        Menu.layout(new short[][] {{0x62}, {0x61}}, (short) 120, (short) 160, 0, 2, 1, 0, 2);
        key(SOFT_LEFT);
        assertTrue(Menu.confirmed);
    }

    @Test
    public void languagePickerTurnsWithLeftAndRight() {
        GameClock.currentState = 76;
        short[][] locales = {{0x6b}, {0x6c}, {0x6d}, {0x6e}, {0x6f}, {0x70}};
        Menu.layout(locales, (short) 120, (short) 160, 0, 6, 17, 1, 1);
        // In state 76 Down does not move the picker; Left from entry 0 wraps to the last of the
        // six, 5.
        key(DOWN);
        assertEquals(0, Menu.activeItem);
        key(LEFT);
        assertEquals(5, Menu.activeItem);
        // the label slides out and back in (painted) before the next key is read
        Phone.setInt(Menu.class, "state", 0);
        key(RIGHT);
        assertEquals(0, Menu.activeItem);
        Phone.setInt(Menu.class, "state", 0);
        key(FIRE);
        assertTrue(Menu.confirmed);
    }
}
