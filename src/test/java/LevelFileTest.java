/*
 * Loads each of the three level files and, for every stage of areas 0 to 4, drives the stage
 * loader the way the game does on entering state 21, then checks the result. load points the area
 * and stage globals at one stage, clears pendingState and reads back the state initSystemState
 * queued. loadAll walks the stage-id table read by reflection, asserts the queued state, bricks
 * and time, runs the private group mover for 300 frames, and collects the goal types it sees.
 * Every test relies on setUp having installed the bare Host and loaded the adventure file first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The three level files: every stage id of every area loads the way state 21 loads it, has bricks
 * to clear, and its formation can move along its paths.
 */
public class LevelFileTest {

    @Before
    public void setUp() throws Exception {
        // Host.install returns at once after its first call, so only the first test creates the
        // MIDlet; the test is skipped by assumption when the full game already runs in this JVM.
        Host.install();
        // the first file loaded sizes the score tables, as at start-up
        GameLogic.loadLevelData("ArkanoidLevels.bin");
    }

    private static int[][] stageIds() throws Exception {
        // The first index of levelStageIds is the area and the second the stage, as loadAll walks
        // it.
        Field f = GameLogic.class.getDeclaredField("levelStageIds");
        f.setAccessible(true);
        return (int[][]) f.get(null);
    }

    private static void moveFormation(int frames) throws Exception {
        Method m = GameLogic.class.getDeclaredMethod("moveGroup", short.class, short.class, short.class);
        m.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            // Each call runs one frame of the private moveGroup with all three arguments zero; an
            // exception inside it comes back wrapped in InvocationTargetException and fails the
            // test.
            m.invoke(null, (short) 0, (short) 0, (short) 0);
        }
    }

    /** Loads stage (area, stage) through state 21; returns the state it queues next. */
    private static int load(int mode, int area, int stage) throws Exception {
        GameLogic.gameMode = mode;
        Backdrop.menuIndex = area;
        Phone.setInt(GameLogic.class, "currentLevel", area);
        GameLogic.stageIndex = stage;
        GameLogic.stageBests[area] = (short) stage;
        GameLogic.retryStage = true;
        GameClock.currentState = 21;
        // Clearing pendingState first means the value read back can only have been queued by this
        // initSystemState call, not left over from the stage loaded before.
        Phone.setInt(GameClock.class, "pendingState", 0);
        GameLogic.initSystemState();
        return Phone.getInt(GameClock.class, "pendingState");
    }

    private static HashSet<Integer> loadAll(String file, int mode, int minAreas, int minStages, int next)
            throws Exception {
        GameLogic.loadLevelData(file);
        int[][] ids = stageIds();
        // A file may hold more than minAreas areas, but the loop below visits only areas 0 to 4.
        assertTrue(file + ": areas", ids.length >= minAreas);
        HashSet<Integer> goals = new HashSet<Integer>();
        for (int area = 0; area < 5; area++) {
            assertTrue(file + " area " + area + ": stages", ids[area].length >= minStages);
            for (int stage = 0; stage < ids[area].length; stage++) {
                String where = file + " area " + area + " stage " + stage;
                // Adventure and time-attack stages queue state 36, arcade stages 436, as the three
                // tests pass.
                assertEquals(where + " loads", next, load(mode, area, stage));
                assertTrue(where + " has bricks to clear", ObjectPool.liveEnemies > 0);
                assertTrue(where + " has time", GameLogic.timeLimit >= 10000);
                moveFormation(300);
                // The HashSet drops repeats, so its size is the number of distinct goal types in
                // the file.
                goals.add(GameLogic.minigameType);
            }
        }
        // load writes stageBests on every stage, so they are zeroed here to keep them out of the
        // next test.
        java.util.Arrays.fill(GameLogic.stageBests, (short) 0);
        return goals;
    }

    @Test
    public void adventureStagesAllLoad() throws Exception {
        loadAll("ArkanoidLevels.bin", 100, 5, 12, 36);
        assertEquals("five areas in the save record", 5, GameLogic.levelCount);
    }

    @Test
    public void timeAttackStagesAllLoad() throws Exception {
        loadAll("TimeAttack.bin", 300, 5, 3, 36);
    }

    @Test
    public void arcadeStagesAllLoadWithEveryGoal() throws Exception {
        HashSet<Integer> goals = loadAll("minigames.bin", 200, 5, 6, 436);
        // Arcade stages must between them use exactly three distinct goal types.
        assertEquals("goals: explosives, clear all, cannons", 3, goals.size());
    }
}
