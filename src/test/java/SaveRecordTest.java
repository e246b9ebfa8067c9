/*
 * Round-trips the two saved records through GameClock.saveRecord and loadRecord: index 1 is the
 * progress record "TVR" and index 0 is the settings record "SYS". The progress test fills every
 * saved field with distinct values, saves, and checks the raw length and first bytes. It then
 * zeroes the fields, loads, and compares. The settings test first shows that an empty store counts
 * as missing and is removed. It then saves a 3-byte record and reads back the language and the
 * vibrate flag. Both tests delete all stores first, so neither depends on the other's order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "TVR" (progress) and "SYS" (settings) records: what saveRecord writes, loadRecord reads back. */
public class SaveRecordTest {

    /**
     * Runs once per class: level data must be loaded before levelCount and the score arrays are
     * used.
     */
    @BeforeClass
    public static void levels() throws Exception {
        Host.install();
        GameLogic.loadLevelData("ArkanoidLevels.bin");
    }

    /**
     * Opening with createIfNecessary false makes a missing store throw instead of creating an
     * empty one. The helper returns the first record the enumeration yields.
     */
    private static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return data;
    }

    /**
     * Each row is cloned, so the fills before loadRecord cannot change the expected values.
     */
    private static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }

    @Test
    public void progressRecordRoundTrip() throws Exception {
        Host.stores.deleteStores();
        assertFalse("no record on a first run", GameClock.loadRecord(1));

        // These sum to 12+3+0+7+5 = 27, which loadRecord must rebuild as progressTotal.
        short[] bests = {12, 3, 0, 7, 5};
        System.arraycopy(bests, 0, GameLogic.stageBests, 0, 5);
        GameLogic.bestMinigameScore = 123456;
        GameLogic.savedArea = 3;
        GameLogic.savedScore = 98765;
        GameLogic.bestMinigameStage = 9;
        GameLogic.savedLives = 2;
        for (int r = 0; r < GameLogic.levelCount; r++) {
            for (int c = 0; c < 12; c++) {
                // Every cell gets a distinct non-zero value, e.g. r=2, c=0 gives 2001, and targets
                // r=1, c=2 gives 70012, so a swapped or dropped cell fails the comparison.
                GameLogic.stageScores[r][c] = 1000 * r + c + 1;
            }
            for (int c = 0; c < 3; c++) {
                GameLogic.targetScores[r][c] = 70000 + 10 * r + c;
            }
        }
        GameLogic.lastStageIndex = 2;
        GameLogic.lastScore = 4321;
        GameLogic.lastTime = 65;
        int[][] scores = copy(GameLogic.stageScores);
        int[][] targets = copy(GameLogic.targetScores);
        GameClock.saveRecord(1);

        byte[] raw = record("TVR");
        // The expected length is 42 bytes plus 48 per level (the size of twelve ints) plus 12 per
        // levelCountCopy. Bests are two big-endian bytes each, so {0, 7} is 7.
        assertEquals(42 + 48 * GameLogic.levelCount + 12 * GameLogic.levelCountCopy, raw.length);
        // bests are stored in the order areas are played: 0, 1, 3, 4, then 2
        assertArrayEquals(new byte[] {0, 12, 0, 3, 0, 7, 0, 5, 0, 0}, java.util.Arrays.copyOf(raw, 10));

        java.util.Arrays.fill(GameLogic.stageBests, (short) 0);
        // progressTotal is zeroed as well, so the later 27 can only come from loadRecord.
        GameLogic.bestMinigameScore = GameLogic.savedArea = GameLogic.savedScore = 0;
        GameLogic.bestMinigameStage = GameLogic.savedLives = GameLogic.progressTotal = 0;
        GameLogic.lastStageIndex = GameLogic.lastScore = GameLogic.lastTime = 0;
        for (int r = 0; r < GameLogic.levelCount; r++) {
            java.util.Arrays.fill(GameLogic.stageScores[r], 0);
            java.util.Arrays.fill(GameLogic.targetScores[r], 0);
        }

        assertTrue(GameClock.loadRecord(1));
        assertArrayEquals(bests, GameLogic.stageBests);
        assertEquals("progress is the sum of the bests", 27, GameLogic.progressTotal);
        assertEquals(123456, GameLogic.bestMinigameScore);
        assertEquals(3, GameLogic.savedArea);
        assertEquals(98765, GameLogic.savedScore);
        assertEquals(9, GameLogic.bestMinigameStage);
        assertEquals(2, GameLogic.savedLives);
        assertEquals(2, GameLogic.lastStageIndex);
        assertEquals(4321, GameLogic.lastScore);
        assertEquals(65, GameLogic.lastTime);
        for (int r = 0; r < GameLogic.levelCount; r++) {
            assertArrayEquals(scores[r], GameLogic.stageScores[r]);
            assertArrayEquals(targets[r], GameLogic.targetScores[r]);
        }
    }

    @Test
    public void settingsRecordRoundTrip() throws Exception {
        Host.stores.deleteStores();
        // an empty store, as a write that did not fit leaves it, counts as none and is deleted
        RecordStore.openRecordStore("SYS", true).closeRecordStore();
        // Set to 3 before the load, so the -1 below shows the failed load resets it rather than
        // leaving it.
        GameClock.languageIndex = 3;
        assertFalse(GameClock.loadRecord(0));
        assertEquals("no settings yet: the language is asked for", -1, GameClock.languageIndex);
        // listRecordStores returns null when no store exists, showing the empty "SYS" was deleted.
        assertNull(RecordStore.listRecordStores());

        GameClock.languageIndex = 4;
        GameCanvas.vibrateOn = false;
        GameClock.saveRecord(0);
        assertEquals(3, record("SYS").length);
        GameClock.languageIndex = 0;
        GameCanvas.vibrateOn = true;
        assertTrue(GameClock.loadRecord(0));
        assertEquals(4, GameClock.languageIndex);
        assertFalse(GameCanvas.vibrateOn);
        // A second round trip with the flag true catches a load that always yields the same value.
        GameCanvas.vibrateOn = true;
        GameClock.saveRecord(0);
        GameCanvas.vibrateOn = false;
        GameClock.loadRecord(0);
        assertTrue(GameCanvas.vibrateOn);
    }
}
