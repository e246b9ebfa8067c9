import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The real MIDlet, started once per JVM in MicroEmulator's headless runner. Tests press keys
 * through GameCanvas and poll GameClock.currentState. Record stores go to target/test-home, wiped
 * at start, so every run starts with no saved progress.
 */
final class Phone {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int MENU = 307;
    /** Main-menu wheel entries (Backdrop.menuActionIds, more games on). */
    static final int ARCADE = 0, PLAY = 1, TIME_ATTACK = 2, MORE_GAMES = 3, OPTIONS = 4, HELP = 5, RECORDS = 6,
            ABOUT = 7, EXIT = 8;

    /** States seen since start, in order, without repeats in a row (read by the start-up test). */
    static final StringBuffer trail = new StringBuffer();
    private static boolean started;
    /**
     * -1 matches no state, so the first state seen is always recorded.
     */
    private static int lastSeen = -1;

    private Phone() {
    }

    /** Starts the MIDlet (once) and waits for the main menu; picks the first language and sound off. */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (Arkanoid.instance != null) {
            fail("a MIDlet already exists in this JVM (Host); job tests run in their own JVM, see pom.xml");
        }
        // user.home must point at the wiped folder before Headless starts, so the record stores
        // land there.
        File home = new File("target/test-home").getAbsoluteFile();
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        // Polls every 1 ms so even short-lived states get into the trail. As a daemon it does not
        // keep the JVM alive.
        Thread watcher = new Thread() {
            public void run() {
                while (true) {
                    see();
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        // Runs the MIDlet on the system class loader, so the static fields the tests read are the
        // running game's own.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
                "device/phone240x320.xml", "Arkanoid", "--propertiesjad", "emulator/game.jad"});
        long end = System.currentTimeMillis() + 90000;
        // Up to 90 s. Per the doc above, states 76 (language picker) and 83 are answered with the
        // left soft key, which picks the first language and sound off.
        while (GameClock.currentState != MENU && System.currentTimeMillis() < end) {
            int s = GameClock.currentState;
            if (s == 76 || s == 83) {
                press(SOFT_LEFT);
            }
            sleep(200);
        }
        if (GameClock.currentState != MENU) {
            fail("start-up stopped in state " + GameClock.currentState + ", trail " + trail);
        }
        sleep(300);
    }

    private static void see() {
        int s = GameClock.currentState;
        if (s != lastSeen) {
            lastSeen = s;
            // A single space separates entries, with none before the first.
            trail.append(trail.length() == 0 ? "" : " ").append(s);
        }
    }

    /** The last states seen, for failure messages. */
    static String recent() {
        String t = trail.toString();
        // Only the last 80 characters, with "..." marking the cut.
        return t.length() > 80 ? "..." + t.substring(t.length() - 80) : t;
    }

    /** Presses a key until the game has read it (or 1 s), then releases it. */
    static void press(int code) {
        // The game clears the key's keyState bit once it has read it, so the loop waits for that.
        // Codes with no bit only wait 20 ms. Releasing before the bit is read could lose the
        // press.
        GameCanvas.instance.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        int bit = bitOf(code);
        do {
            sleep(20);
        } while (bit != 0 && (keyState() & bit) != 0 && System.currentTimeMillis() < end);
        sleep(40);
        GameCanvas.instance.keyReleased(code);
        sleep(40);
    }

    /** Holds a key down for ms milliseconds (paddle moves, scrolling). */
    static void hold(int code, long ms) {
        GameCanvas.instance.keyPressed(code);
        sleep(ms);
        GameCanvas.instance.keyReleased(code);
        sleep(40);
    }

    private static int bitOf(int code) {
        switch (code) {
            case UP: return 0x1;
            case DOWN: return 0x2;
            case LEFT: return 0x4;
            case RIGHT: return 0x8;
            case FIRE: return 0x10;
            case SOFT_LEFT: return 0x20;
            case SOFT_RIGHT: return 0x40;
            default: return 0;
        }
    }

    static int keyState() {
        return getInt(GameCanvas.class, "keyState");
    }

    /** Waits up to ms for the state to be entered and set up; false on timeout. */
    static boolean await(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (in(state)) {
                return true;
            }
            sleep(10);
        }
        return in(state);
    }

    private static boolean in(int state) {
        // "loading" is set before currentState and cleared after the state's init
        return GameClock.currentState == state && !((Boolean) get(GameClock.class, "loading")).booleanValue();
    }

    /** Asserts the game reaches state within ms. */
    /**
     * Holds one of the game's debug keys, as "Cheat: true" in the JAD allows, until the game
     * reaches state.
     */
    static void debugKey(int keyCode, int state) {
        // Reset in finally, so cheats are never left on for later tests, even when expect fails.
        GameCore.cheatsEnabled = true;
        try {
            GameCanvas.instance.keyPressed(keyCode);
            expect(state, 5000);
            GameCanvas.instance.keyReleased(keyCode);
        } finally {
            GameCore.cheatsEnabled = false;
        }
    }

    static void expect(int state, long ms) {
        if (!await(state, ms)) {
            fail("expected state " + state + " but it is " + GameClock.currentState + "; states: " + recent());
        }
    }

    /** Waits until the condition holds (checked every 10 ms) or ms pass. */
    static boolean until(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            sleep(10);
        }
        // Checked once more after the deadline, so a condition that became true at the last moment
        // still counts.
        return c.holds();
    }

    interface Condition {
        boolean holds();
    }

    /** Turns the wheel at 307 to entry idx and selects it. */
    static void choose(int idx) {
        expect(MENU, 5000);
        sleep(300);
        // At most 12 RIGHT presses, more than the nine entries, then checked.
        for (int i = 0; i < 12 && wheel() != idx; i++) {
            press(RIGHT);
        }
        assertEquals("wheel entry", idx, wheel());
        press(FIRE);
    }

    /**
     * From the main menu: Play, a new game (confirming over a saved one), first area, tip, paddle
     * set, up to the serve (22).
     */
    static void newGameToServe() {
        choose(PLAY);
        expect(73, 5000);
        sleep(200);
        // Two items mean a saved game exists. The second row starts a new game, and state 92 asks
        // for confirmation, answered by DOWN and then the FIRE below.
        if (Menu.itemCount == 2) {
            press(DOWN);
            press(FIRE);
            expect(92, 3000);
            sleep(200);
            press(DOWN);
        }
        press(FIRE);
        expect(34, 8000);
        sleep(300);
        press(FIRE);
        expect(87, 8000);
        sleep(300);
        press(FIRE);
        expect(33, 8000);
        sleep(300);
        press(FIRE);
        expect(22, 15000);
    }

    /** In a stage: pause, pick exit, confirm; back at the main menu. */
    static void quitStage() {
        press(SOFT_RIGHT);
        if (!until(new Condition() {
            public boolean holds() {
                return GameLogic.screenState == 1;
            }
        }, 3000)) {
            fail("no pause menu in state " + GameClock.currentState);
        }
        sleep(100);
        // Up to 8 DOWN presses to reach the row whose text id is 94 (exit).
        for (int i = 0; i < 8 && Menu.items[Menu.activeItem][0] != 94; i++) {
            press(DOWN);
        }
        assertEquals("exit row", 94, Menu.items[Menu.activeItem][0]);
        press(FIRE);
        if (!until(new Condition() {
            public boolean holds() {
                return GameLogic.screenState == 2;
            }
        }, 3000)) {
            fail("no exit question");
        }
        sleep(100);
        // The exit question lists No first, so DOWN selects the other answer.
        press(DOWN);
        press(FIRE);
        expect(MENU, 5000);
    }

    /** Index of the first ball in play, or -1. */
    static int ball() {
        // Ten ball slots; a nonzero ballActive entry is a ball in play.
        for (int i = 0; i < 10; i++) {
            if (GameLogic.ballActive[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steers the paddle for up to ms while the condition is false: under the ball (keep) or away
     * from it (dodge). Returns whether the condition came true.
     */
    static boolean steer(boolean keep, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        int held = 0;
        try {
            while (!c.holds() && System.currentTimeMillis() < end) {
                int b = ball();
                int want = 0;
                // Steers only in state 23; otherwise want stays 0 and any held key is released.
                if (b >= 0 && GameClock.currentState == 23) {
                    int dx = GameLogic.ballX[b] - GameLogic.paddleX;
                    if (keep) {
                        // A dead zone of ±6 px keeps the paddle from swapping keys every poll.
                        want = dx > 6 ? RIGHT : dx < -6 ? LEFT : 0;
                    } else {
                        want = dx > 0 ? LEFT : RIGHT;
                    }
                }
                // Key events are sent only when the wanted key changes. The finally below releases
                // it, so no key stays held after a return or an exception.
                if (want != held) {
                    if (held != 0) {
                        GameCanvas.instance.keyReleased(held);
                    }
                    if (want != 0) {
                        GameCanvas.instance.keyPressed(want);
                    }
                    held = want;
                }
                sleep(10);
            }
        } finally {
            if (held != 0) {
                GameCanvas.instance.keyReleased(held);
            }
        }
        return c.holds();
    }

    /** Bytes of the first record of a record store of the running game. */
    static byte[] record(String name) {
        try {
            // With false, a store that does not exist throws, and that becomes the AssertionError
            // below.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError("record store " + name + ": " + e);
        }
    }

    /** Number of pixels that differ between two screens. */
    static int diff(int[] a, int[] b) {
        int n = 0;
        // Both arrays come from screen(), so they have the same length.
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                n++;
            }
        }
        return n;
    }

    static int wheel() {
        return getInt(Backdrop.class, "selectedIndex");
    }

    /**
     * Starts the game if needed and brings it back to the main menu from wherever an earlier test
     * left it: leaves a stage through the pause menu, else presses back; as a last resort sets the
     * state, so one failed test does not fail the next ones.
     */
    static void home() {
        start();
        int s = GameClock.currentState;
        // In the listed stage states, leave through the pause menu. A failure is swallowed so the
        // back-key steps still run.
        if (s != MENU && (s >= 20 && s <= 24 || s >= 40 && s <= 42 || s >= 200 && s <= 203)) {
            try {
                GameLogic.screenState = 0;
                quitStage();
            } catch (Throwable t) {
                // falls through to the steps below
            }
        }
        for (int i = 0; i < 4 && !await(MENU, 1000); i++) {
            press(SOFT_RIGHT);
        }
        if (!await(MENU, 1000)) {
            GameLogic.screenState = 0;
            // Last resort: force the menu state so one broken test does not block the next ones.
            GameClock.setState(MENU);
            await(MENU, 3000);
        }
        expect(MENU, 1000);
        sleep(300);
    }

    /** Presses back until the main menu is reached (fails after a few tries). */
    static void backToMenu(int key) {
        for (int i = 0; i < 6 && !await(MENU, 1500); i++) {
            press(key);
        }
        expect(MENU, 2000);
    }

    /** A copy of the phone screen as it was last painted (0xRRGGBB values). */
    static int[] screen() {
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // The screen is 240 × 320. The alpha byte is masked off so values compare as 0xRRGGBB.
        int[] px = img.getRGB(0, 0, 240, 320, null, 0, 240);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** Number of distinct colours in a screen region. */
    static int colours(int[] px, int x, int y, int w, int h) {
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Row-major with a stride of 240: pixel (x, y) is at y × 240 + x.
                set.add(px[j * 240 + i]);
            }
        }
        return set.size();
    }

    /** Number of pixels of one colour in a screen region. */
    static int count(int[] px, int x, int y, int w, int h, int rgb) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (px[j * 240 + i] == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    static int getInt(Class<?> c, String name) {
        return ((Number) get(c, name)).intValue();
    }

    /** A static field, private or not. */
    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setInt(Class<?> c, String name, int v) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Field.setInt does not narrow to byte or short fields, so the value is cast to the
            // field's own type.
            if (f.getType() == byte.class) {
                f.setByte(null, (byte) v);
            } else if (f.getType() == short.class) {
                f.setShort(null, (short) v);
            } else {
                f.setInt(null, v);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        // Children are deleted first, because a folder must be empty before it can be deleted.
        // listFiles gives null for a file or a missing path.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (int i = 0; i < kids.length; i++) {
                delete(kids[i]);
            }
        }
        f.delete();
    }
}
