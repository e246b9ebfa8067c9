import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A bare MIDP host for the rules tests (no emulator running, no canvas): JAD properties from a
 * table the test fills, record stores in memory, and the MIDlet object created without starting
 * it. It must not be used in the JVM where Phone runs the game.
 */
final class Host {
    static final Hashtable<String, String> props = new Hashtable<String, String>();
    static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    private static boolean installed;

    private Host() {
    }

    static synchronized void install() {
        if (installed) {
            return;
        }
        // Skips the test instead of failing it when the game already runs in this JVM. The flag is
        // set only after this check, so a skipped call does not mark the host as installed.
        org.junit.Assume.assumeTrue("needs a JVM without the running game (see pom.xml)", Arkanoid.instance == null);
        installed = true;
        MicroEmulator host = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return stores;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return props.get(key);
            }

            public InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext c) {
            }

            public void destroyMIDletContext(MIDletContext c) {
            }

            public int checkPermission(String p) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The bridge and the store manager get this host before the MIDlet is created, so the
        // MIDlet is built against them.
        MIDletBridge.setMicroEmulator(host);
        stores.init(host);
        // The MIDlet is only constructed, never started, so no game loop runs beside the tests.
        new Arkanoid();
    }

    /** A main-game stage in play (state 23, mode 100), with the random numbers seeded. */
    static void inPlay(long seed) {
        install();
        GameClock.currentState = 23;
        GameLogic.gameMode = 100;
        // A fixed seed makes every draw from GameCanvas.random repeat from run to run.
        GameCanvas.random.setSeed(seed);
    }

    /** Loads the texts of locale 0 and the one-byte charset, as start-up does. */
    static void texts() throws Exception {
        install();
        CharMapper.init(Arkanoid.instance);
        InputStream in = Host.class.getResourceAsStream("/hdr");
        byte[] hdr = new byte[in.available()];
        in.read(hdr);
        in.close();
        CharMapper.loadHeader(hdr);
        CharMapper.setLocale(0);
        CharMapper.loadTexts(0);
        CharMapper.setCharset(SpriteRenderer.charset);
    }

    /** Sets the held-key bits GameCanvas.consumeKey reads (bit n = consumeKey code n). */
    static void keys(int bits) {
        // Replaces all held bits at once, so one call releases whatever the previous call held.
        Phone.setInt(GameCanvas.class, "keyState", bits);
    }
}
