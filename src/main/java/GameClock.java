/*
 * Runs the game on its own thread. run reads sprites, fonts, sounds and operator and language
 * properties from the application descriptor, queues state 70, and then loops until quitRequested
 * is set: it initializes any pending state, updates the current one, repaints and throttles to the
 * target frame rate. States are integers, and each range is sent to the score, level, core or
 * system handlers; paintFrame uses the same ranges. setState, pause, resume and notifyInput only
 * set flags, which the loop acts on during its next pass. Progress and settings are kept in the
 * RMS stores "TVR" and "SYS" as fixed big-endian layouts that saveRecord writes and loadRecord
 * reads back in the same order.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and helper is static, so an instance only supplies the run method for the game
 * thread.
 */
public final class GameClock implements Runnable {

    static int currentState;                    // active game state
    private static int pendingState;            // state queued for loading
    static int frameCount;                      // elapsed frame count in steps
    static int ticks;                           // loop ticks in current state
    private static boolean stateChangePending;  // signals state switch request
    /**
     * It starts true, so paintFrame blanks the screen until the first state has finished
     * initializing.
     */
    private static boolean loading = true;      // true while a state is initializing
    /**
     * paintFrame draws a state only while this is true. setState clears it, so a state that is
     * being replaced is not painted.
     */
    private static boolean stateReady;          // true = state fully initialized
    private static long timeBase;               // time base for elapsedTime()
    static long pausedMillis;          			// ms subtracted from getPlayedMillis(), reset per state
    public static int renderCount;              // rendered frames this session
    private static int frameSteps;              // steps this render frame
    private static long lastFrameTime;          // timestamp of last frame tick
    static int targetFps = 30;                  // target frames per second
    /**
     * Integer division gives 33 ms at 30 FPS, so 30 steps take 990 ms, not a full second.
     */
    public static int frameMillis = 1000 / targetFps; // ms per step at target FPS
    static Display display;                     // MIDP display object

    // --- Pause/menu state ---
    public static int pauseFrames;             // pause-screen paints counted from 1; 0 when not shown
    public static boolean paused;               // game loop is frozen
    private static boolean pauseRequested;      // set by pause()
    private static boolean resumeRequested;     // set to leave the pause
    private static boolean started;             // display has been shown
    static boolean quitRequested = false;       // stops the main game loop
    static byte languageIndex = -1;             // selected language index

    // --- Operator mode ---
    private static boolean languageParsed;      // true = language was parsed OK
    private static int modeOperatorA = 1;       // operator mode 1
    private static int modeOperatorB = 2;       // operator mode 2
    static int modeOperatorC = 3;               // operator mode 3

    private static String operatorUrl;          // operator URL property
    private static String operatorMessage;      // operator message text
    private static String operatorMenu;         // operator menu item label
    private static String operatorLogoPath;     // resource path to logo image
    static int operatorMode;                    // 0=none, 1-3=operator mode active

    /**
     * loadOperatorStrings picks a property suffix from this array by languageIndex; index 0 gives
     * keys ending in "-en".
     */
    private static String[] languageCodes = {"en", "fr", "it", "de", "es", "pt"}; // ISO language codes
    static final short[] pauseRowResume = {93};
    static final short[] pauseRowHelp = {88};
    static final short[] pauseRowExit = {94};
    static final short[] pauseRowMusic = {98, 97};
    static final short[] pauseRowVibration = {103, 102};
    static final short[] pauseRowReset = {92};
    public static boolean cheatEnabled = false; // cheat feature enabled

    /**
     * Read once when the class initializes, so it takes whatever lineHeights[0] holds at that
     * moment. For example, a line height of 15 gives halfHeight 7 and barHeight 14.
     */
    private static int halfHeight = SpriteRenderer.lineHeights[0] / 2;  // half line height for centering
    private static int barHeight = halfHeight << 1;             // progress bar height

    private static byte[] progressBuffer;       // serialization buffer for save data (for TVR)
    private static byte[] settingsBuffer;       // serialization buffer for save data (for SYS)

    /**
     * Shared by deleteStore, readRecord and writeRecord; each clears it and then opens the store
     * it needs.
     */
    private static RecordStore recordStore = null;              // storage file handle




    /**
     * Creates the canvas and reads the "Cheat" descriptor property.
     */
    public GameClock() {
        System.gc();
        paused = false;
        pauseRequested = false;
        renderCount = 0;
        started = false;
        System.gc();
        new GameCanvas();
        String value;
        // cheatEnabled changes only when the property exists: "true", "TRUE" or "True" turn it on,
        // and any other value turns it off.
        if ((value = Arkanoid.instance.getAppProperty("Cheat")) != null) {
            if (value.equals("true") || value.equals("TRUE") || value.equals("True")) {
                cheatEnabled = true;
                return;
            }
            cheatEnabled = false;
        }
    }

    public static void showDisplay() {
        System.gc();
        // The first call shows the canvas; later calls go through resume, so returning in state
        // 70 resumes the loop.
        if (!started) {
            started = true;
            Display display = Display.getDisplay(Arkanoid.instance);
            GameClock.display = display;
            display.setCurrent(GameCanvas.instance);
            System.gc();
            return;
        }
        resume();
    }

    /**
     * Any exception ends this sequence silently, so a throw from destroyApp skips the calls after
     * it.
     */
    static void quitGame() {
        try {
            Level.stopSounds();
            Arkanoid.instance.destroyApp(true);
            Arkanoid.instance.notifyDestroyed();
            Arkanoid.gameLoop = null;
        } catch (Exception e) {
        }
    }

    /**
     * pausedMillis is cleared on every state switch, so it only covers time within the current
     * state.
     */
    static long getPlayedMillis() {
        // Example: timeBase 1000, now 6000 and pausedMillis 500 give 4500 ms played.
        return System.currentTimeMillis() - timeBase - pausedMillis;
    }

    /**
     * Restarts the clock read by getPlayedMillis. Only state 97, which nothing enters, calls it.
     */
    static void resetTimer() {
        timeBase = System.currentTimeMillis();
        pausedMillis = 0L;
    }

    /**
     * Sprites and fonts load before anything else, because the later setup and the first paint
     * draw with them.
     */
    public final void run() {
        System.gc();
        SpriteRenderer.initialize();
        SpriteRenderer.loadSprites();
        SpriteRenderer.loadFonts();

        String temp;
        operatorMode = 0;
        // Only "1", "2" and "3" select a mode; any other value, or a missing property, leaves
        // operatorMode at 0.
        if ((temp = ((MIDlet) Arkanoid.instance).getAppProperty("Operator-Mode")) != null) {
            if (temp.equals("1")) {
                operatorMode = modeOperatorA;
            } else if (temp.equals("2")) {
                operatorMode = modeOperatorB;
            } else if (temp.equals("3")) {
                operatorMode = modeOperatorC;
            }
        }
        if (operatorMode != 0) {
            // Modes A and B need Operator-URL and fall back to 0 without it. Mode C stays active
            // even when the URL is null.
            if ((operatorUrl = ((MIDlet) Arkanoid.instance).getAppProperty("Operator-URL")) == null && operatorMode != modeOperatorC) {
                operatorMode = 0;
            } else {
                if ((operatorLogoPath = ((MIDlet) Arkanoid.instance).getAppProperty("Operator-Logo")) != null) {
                    // The descriptor value gets a leading slash, which is the form of an absolute
                    // resource path.
                    operatorLogoPath = "/" + operatorLogoPath;
                }
            }
        }

        // Frame timing is reset here, so the first throttle measures from the start of the loop
        // and not from class loading.
        frameSteps = 1;
        lastFrameTime = System.currentTimeMillis();
        targetFps = 30;
        frameMillis = 1000 / targetFps;
        Level.loadSounds();
        // Set before the first loadOperatorStrings so that the languageCodes lookup has a valid
        // index even before the descriptor is parsed.
        languageIndex = 0; // English
        loadOperatorStrings();
        languageParsed = false; // Try to parse language parameter
        try {
        	// A missing property makes parseInt(null) throw, and so does a non-numeric value; both
        	// fall back to 0. The cast to byte keeps only the low 8 bits.
        	languageIndex = (byte) Integer.parseInt(((MIDlet) Arkanoid.instance).getAppProperty("EAS-Language"));
            languageParsed = true;
        } catch (Exception ex) {
            languageIndex = 0; // Default to English
        }

        // GameCore's next state depends on whether the descriptor supplied a language: 76 when it
        // did not, 83 when it did.
        if (!languageParsed) {
            GameCore.nextState = 76;
        } else {
            GameCore.nextState = 83;
        }
        // Runs the operator lookups again with the language just parsed, replacing the English
        // results of the first call.
        loadOperatorStrings();
        GameLogic.showHelp();
        // Only queues state 70; the first pass of the loop initializes it.
        setState(70);
        Scene.initScene();

        // === MAIN GAME LOOP ===

        while (!quitRequested) {
            // While paused, nothing is initialized, updated or repainted. The throttle and the
            // pause and resume checks below still run, so the loop keeps its pace.
            if (!paused) {
                try {
                    // Initialize State
                    if (stateChangePending || currentState != pendingState) {
                        // The target is captured first, so a setState made during init cannot
                        // change which state is being set up in this pass.
                        int state = pendingState;

                        // Catch state init errors and keep game running
                        try {
                            System.gc();

                            StringBuffer buf = new StringBuffer();
                            buf.append("** Initializing State ");
                            buf.append(state);
                            buf.toString();
                            // While loading is true, paintFrame blanks the screen instead of
                            // drawing a half-initialized state.
                            loading = true;
                            pendingState = state;
                            currentState = pendingState;
                            // Both counters restart, so update code sees ticks and frameCount
                            // measured from entry into this state.
                            ticks = 0;
                            frameCount = 0;
                            stateChangePending = false;
                            System.gc();

                            // Ranges: 434 and everything from 300 up go to the system handler,
                            // 200–299 to score, 120–199 to level, 70–119 to GameCore, and below 70
                            // to system. For example, state 150 runs initLevelState. The update
                            // dispatch and paintFrame use the same ranges.
                            if (currentState != 434 && currentState < 300) {
                                if (currentState >= 200) {
                                    GameLogic.initScoreState();
                                } else if (currentState >= 120) {
                                    GameLogic.initLevelState();
                                } else if (currentState >= 70) {
                                    GameCore.init();
                                } else {
                                    GameLogic.initSystemState();
                                }
                            } else {
                                GameLogic.initSystemState();
                            }

                            buf = new StringBuffer();
                            buf.append("** State ");
                            buf.append(state);
                            buf.append(" initialized");
                            buf.toString();
                        } catch (Exception ex) {
                            // If anything goes wrong during state init, still continue
                        }

                        // This runs even when init threw, so the state always starts with a fresh
                        // clock and time spent loading is not counted by getPlayedMillis.
                        timeBase = System.currentTimeMillis();
                        pausedMillis = 0L;
                        loading = false;
                        // States 40 to 45 keep the keys held across the switch; every other state
                        // starts with the keys cleared.
                        if (state < 40 || state > 45) {
                            GameCanvas.resetKeys();
                        }
                        stateReady = true;
                        // Without this reset, the time spent in init would count as elapsed steps
                        // in the next throttle and push frameCount forward.
                        lastFrameTime = System.currentTimeMillis();
                    }

                    // Advance state
                    if (currentState != 434 && currentState < 300) {
                        // Exceptions from any update are swallowed by the outer catch. When that
                        // happens frameCount and ticks do not advance for the pass, but the
                        // repaint still runs.
                        if (currentState >= 200) {
                            GameLogic.updateScoreState();
                        } else if (currentState >= 120) {
                            GameLogic.updateLevelState();
                        } else if (currentState >= 70) {
                            GameCore.update();
                        } else {
                            GameLogic.updateSystemState();
                        }
                    } else {
                        GameLogic.updateSystemState();
                    }
                    // frameCount advances by the elapsed steps so game timing catches up after
                    // slow frames, while ticks counts loop passes.
                    frameCount += frameSteps;
                    ticks++;
                } catch (Exception err) {
                }

                // Update visuals
                renderCount++;
                // serviceRepaints waits for the queued paint to finish, so every update is drawn
                // before the throttle runs.
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }

            // Throttle FPS
            frameSteps = (int) ((System.currentTimeMillis() - lastFrameTime) / frameMillis);
            // Example with frameMillis 33: a pass that took 100 ms gives 3 steps. A pass that took
            // 20 ms gives 0, which becomes 1, and the loop then yields until 33 ms have passed
            // since lastFrameTime.
            if (frameSteps <= 0) {
                frameSteps = 1;
                while (System.currentTimeMillis() - lastFrameTime < frameMillis) {
                    Thread.yield();
                }
            }

            try {
                // This 5 ms sleep runs on every pass, even after the busy-wait, so other threads
                // get time to run.
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
            }
            // lastFrameTime moves forward by whole steps instead of being set to now, so leftover
            // time carries over. With 100 ms measured and 3 steps, 99 ms is added and 1 ms counts
            // toward the next pass.
            lastFrameTime += frameSteps * frameMillis;

            // Pause
            if (pauseRequested) {
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
                // Repainted before and after setting the flags so the screen shows the last frame
                // and then the paused view; state 70 pauses without setting pauseFrames.
                paused = true;
                pauseRequested = false;
                pauseFrames = 1;
                if (currentState == 70) {
                    pauseFrames = 0;
                }
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            // Unpause
            if (resumeRequested) {
            	// Handled at the end of the pass, so play resumes at the start of the next one.
            	paused = false;
            	resumeRequested = false;
            	pauseFrames = 0;
            }

        }
        // End of main loop
        quitGame();
        // Cleared again after quitGame because quitGame stops at its first exception and may not
        // reach its own clear.
        Arkanoid.gameLoop = null;
    }

    /**
     * Message and menu strings are looked up under the language-specific key first (languageIndex
     * 1 gives "Operator-Message-fr") and then under the "-gn" key. The message has a third
     * fallback to the bare key; the menu does not. Both results are upper-cased.
     */
    private static void loadOperatorStrings() {
        if (convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Prompt-" + languageCodes[languageIndex])) == null)
            if (convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Prompt-gn")) == null) {
                convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Prompt"));
            }
        if ((operatorMessage = convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Message-" + languageCodes[languageIndex]))) == null)
            if ((operatorMessage = convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Message-gn"))) == null) {
                operatorMessage = convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Message"));
            }
        if (operatorMessage != null) {
            // The stored message is the upper-cased text, a space and operatorUrl.
            operatorMessage = operatorMessage.toUpperCase() + " " + operatorUrl;
        }
        if ((operatorMenu = convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Menu-" + languageCodes[languageIndex]))) == null)
            operatorMenu = convertUnicode(((MIDlet) Arkanoid.instance).getAppProperty("Operator-Menu-gn"));
        if (operatorMenu != null) {
            operatorMenu = operatorMenu.toUpperCase();
        }
    }

    private static String convertUnicode(String str) {
        if (str == null) {
            return null;
        }
        int pos = 0;
        int len = str.length();
        StringBuffer buf = new StringBuffer();
        StringBuffer tmp;
        (tmp = new StringBuffer()).append("convertUnicodeString: ");
        tmp.append(len);
        tmp.append(" characters");
        tmp.toString();
        while (pos < len) {
            (tmp = new StringBuffer()).append("convertUnicodeString: Character ");
            tmp.append(pos);
            tmp.toString();
            char c = str.charAt(pos);
            // The bound check needs all four hex digits to be present. A backslash near the end,
            // or one not followed by 'u', is copied literally.
            if (c == '\\' && pos + 6 <= len && str.charAt(pos + 1) == 'u') {
                buf.append((char) Integer.parseInt(str.substring(pos + 2, pos + 6), 16));
                pos += 6;
            } else {
                buf.append(c);
                pos++;
            }
        }
        return buf.toString();
    }

    /**
     * The loop freezes only after finishing its current pass, when it sees pauseRequested. Sounds
     * stop and the pause menu opens right away.
     */
    static void pause() {
        pauseRequested = true;
        Level.stopSounds();
        GameLogic.openPauseMenu();
    }

    /**
     * Keys are cleared and sound is reloaded on every call, but only state 70 resumes here. Other
     * states stay paused until notifyInput sees the resume key.
     */
    static void resume() {
        GameCanvas.resetKeys();
        if (currentState == 70) {
            resumeRequested = true;
        }
        GameCore.loadSoundForState();
    }

    /**
     * Only queues the change, and the loop initializes the state on its next pass. If it is called
     * twice before then, only the last ID is used. stateChangePending forces a fresh init even
     * when the ID equals the current state.
     */
    static void setState(int stateID) {
        stateReady = false;
        pendingState = stateID;
        stateChangePending = true;
    }

    /**
     * Draws soft-key labels on a 240x320 screen: the left one at x 2 and the right one ending 2 px
     * from the right edge, using frames[id][3]. Both sit 2 px above the bottom, using
     * frames[id][4]. An ID of -1 skips that side.
     */
    static void setSoftKeys(int leftID, int rightID) {
        if (leftID != -1) {
            SpriteRenderer.drawSprite(leftID, 2, 320 - SpriteRenderer.frames[leftID][4] - 2, 0, 0);
        }
        if (rightID != -1) {
            SpriteRenderer.drawSprite(rightID, 240 - SpriteRenderer.frames[rightID][3] - 2, 320 - SpriteRenderer.frames[rightID][4] - 2, 0, 0);
        }
    }

    static void paintFrame(Graphics g) {
        if (SpriteRenderer.loadingActive) {
            // == Sprite loading draw ==
            if (++SpriteRenderer.loadingPaintCount == 1) {
                if (GameCore.menuFinished) {
                	GameLogic.drawMessageBand(g, 120, 80);
                } else {
                	GameLogic.drawMessageBand(g, 300 - halfHeight, 80);
                }
            }

            // == Draw progress bar background & loading percentage ==
            if (GameCore.menuFinished) {
                g.setColor(0x000000);
                g.fillRect(150, 160 - halfHeight, 30, barHeight + 1);
                // Example: 18 of 20 loaded gives 90, which is shown as 100 because anything above
                // 85 is.
                int percent = (SpriteRenderer.loadedCount * 100) / SpriteRenderer.totalToLoad;
                if (percent > 85) {
                    percent = 100;
                }
                TextBuffer label = new TextBuffer(percent + "%");
                CharMapper.setFont(GameCore.fonts[0]);
                SpriteRenderer.drawTextAligned(label, 180, 160 - halfHeight, Graphics.RIGHT);
            }

            // == Draw progress bar progress ==
            int filled = (SpriteRenderer.loadedCount * 10) / SpriteRenderer.totalToLoad;
            // The bar has up to 10 segments. For example, 7 of 20 loaded gives 3 segments, each 9
            // px wide and starting at x 61.
            for (int i = 0; i < filled; ++i) {
                g.setColor(0xFDA8E3);
                if (GameCore.menuFinished) {
                    g.fillRect(60 + i * 9 + 1, (160 - halfHeight) + 1, 9, barHeight - 1);
                } else {
                    g.fillRect(60 + i * 9 + 1, 300 + 1, 39, barHeight - 1);
                }
            }

        } else {
            // Blank the screen for transitions.
            if (loading) {
                // Clears the whole 240x320 screen while a state initializes.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                return;
            }

            // Draw current state
            if (stateReady) {
                // Uses the same state ranges as init and update; 434 and any state from 300 up
                // fall through to paintSystemState.
                if (currentState != 434 && currentState < 300) {
                    if (currentState >= 200) {
                        GameLogic.paintScoreState(g);
                        return;
                    }
                    if (currentState >= 120) {
                    	GameLogic.paintLevelState(g);
                        return;
                    }
                    if (currentState >= 70) {
                        GameCore.paint(g);
                        return;
                    }
                }
                GameLogic.paintSystemState(g);
            }
        }
    }

    /**
     * While paused, and only if no resume is queued yet, consuming key code 6 queues a resume and
     * reloads the state's sound.
     */
    static void notifyInput() {
        if (paused && !resumeRequested && GameCanvas.consumeKey((byte) 6, true)) {
            resumeRequested = true;
            GameCore.loadSoundForState();
        }
    }

    /**
     * Big-endian. The 0xFF mask keeps each byte in 0-255; bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset]   & 0xFF) << 24) +
               ((data[offset+1] & 0xFF) << 16) +
               ((data[offset+2] & 0xFF) << 8) +
               (data[offset+3] & 0xFF);
    }

    /**
     * The result is signed: bytes FF FF read back as -1.
     */
    private static short readShort(byte[] data, int offset) {
       return (short) (((data[offset] & 0xFF) << 8) | (data[offset+1] & 0xFF));
    }

    /**
     * Returns the number of bytes written, so callers can add it to their offset. For example, 300
     * is written as 00 00 01 2C.
     */
    private static int writeInt(int value, byte[] data, int offset){
    	data[offset++]=(byte)(value>>24);
        data[offset++]=(byte)(value>>16);
        data[offset++]=(byte)(value>>8);
        data[offset  ]=(byte) value;
    	return 4;
    }

    private static int writeShort(short value, byte[] data, int offset){
    	data[offset++]=(byte)(value>>8);
        data[offset  ]=(byte)(value);
    	return 2;
    }

    /**
     * Opening with create set to true means a missing store is created and then deleted. A
     * RecordStoreException still counts as success. Any other exception returns false, and
     * writeRecord then skips the write.
     */
    private static boolean deleteStore(String name) {
        recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)) != null) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                recordStore = null;
            }
            return true;
        } catch (RecordStoreException ex) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the first enumerated record. An empty store is deleted and null returned. On any
     * exception, including a store that does not exist, the store is deleted and whatever was read
     * so far is returned.
     */
    private static byte[] readRecord(String name) {
        byte[] record = null;
        recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore(name, false)).getNumRecords() == 0) {
                recordStore.closeRecordStore();
                deleteStore(name);
                return null;
            }
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            record = recordStore.getRecord(enumeration.nextRecordId());
            recordStore.closeRecordStore();
            return record;
        } catch (Exception exception) {
            deleteStore(name);
            return record;
        }
    }

    /**
     * The store is deleted first so it is rewritten from scratch. Type 1 writes progressBuffer and
     * type 0 settingsBuffer; other types write nothing. A write larger than the free space is
     * dropped.
     */
    private static void writeRecord(String name, int length, int type) {
        if (!deleteStore(name)) {
            return;
        }
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // Checked before writing, so a write that does not fit leaves an empty store.
            if (length > recordStore.getSizeAvailable()) {
                recordStore.closeRecordStore();
                return;
            }
            if (type == 1) {
                // After a successful delete the store is new and empty, so the addRecord branch is
                // the one that runs.
                if (recordStore.getNumRecords() > 0) {
                    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                    recordStore.setRecord(enumeration.nextRecordId(), progressBuffer, 0, length);
                } else {
                    recordStore.addRecord(progressBuffer, 0, length);
                }
            } else if (type == 0) {
                if (recordStore.getNumRecords() > 0) {
                    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                    recordStore.setRecord(enumeration.nextRecordId(), settingsBuffer, 0, length);
                } else {
                    recordStore.addRecord(settingsBuffer, 0, length);
                }
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception exception) {
            deleteStore(name);
            return;
        }
    }

    /**
     * Slot 1 reads progress from "TVR" and slot 0 reads settings from "SYS". Each returns false
     * when its record is missing. Any other slot reads nothing and returns true.
     */
    static boolean loadRecord(int slot) {
        int offset = 0;

        // LOAD Data
        if (slot == 1) {
            byte[] data;
            if ((data = readRecord("TVR")) == null) {
                return false;
            }

            // Field order must match saveRecord exactly; the bests are stored in the order 0, 1, 3,
            // 4, 2.
            GameLogic.stageBests[0] = readShort(data, offset);
            offset += 2; // short
            GameLogic.stageBests[1] = readShort(data, offset); 
            offset += 2; // short
            GameLogic.stageBests[3] = readShort(data, offset); 
            offset += 2; // short
            GameLogic.stageBests[4] = readShort(data, offset); 
            offset += 2; // short
            GameLogic.stageBests[2] = readShort(data, offset); 
            offset += 2; // short
            // The five bests are summed into progressTotal on load.
            GameLogic.progressTotal = GameLogic.stageBests[0] + GameLogic.stageBests[1] + GameLogic.stageBests[3] + GameLogic.stageBests[4] + GameLogic.stageBests[2];

            GameLogic.bestMinigameScore = readInt(data, offset); 
            offset += 4; // int
            GameLogic.savedArea = readInt(data, offset); 
            offset += 4; // int
            GameLogic.savedScore = readInt(data, offset); 
            offset += 4; // int
            GameLogic.bestMinigameStage = readInt(data, offset); 
            offset += 4; // int
            GameLogic.savedLives = readInt(data, offset);
            offset += 4; // int
            
            // The grid sizes come from the current levelCount and levelCountCopy, so they must
            // match the values used when the record was saved.
            for (int row = 0; row < GameLogic.levelCount; row++) {
                for (int col = 0; col < 12; col++) {
	                GameLogic.stageScores[row][col] = readInt(data, offset); 
					offset += 4; // int
                }
            }
            GameLogic.lastStageIndex = readInt(data, offset); 
            offset += 4; // int
            GameLogic.lastScore = readInt(data, offset); 
            offset += 4; // int
            GameLogic.lastTime = readInt(data, offset); 
            offset += 4; // int
            for (int row = 0; row < GameLogic.levelCountCopy; row++) {
                for (int col = 0; col < 3; col++) {
                	GameLogic.targetScores[row][col] = readInt(data, offset); 
                	offset += 4; // int
                }
            }
        }
        if (slot == 0) {
            byte[] data;
            if ((data = readRecord("SYS")) == null) {
                // -1 marks that no settings were stored.
                languageIndex = -1;
                return false;
            }

            // Byte 0 holds vibration, where 1 means on; byte 1 holds the language index.
            if (data[offset] == 1) {
                GameCanvas.vibrateOn = true;
            } else {
                GameCanvas.vibrateOn = false;
            }
            offset++; // Advance past byte
            languageIndex = data[offset];
        }
        return true;
    }

    static void saveRecord(int slot) {
        // SAVE Data
        if (slot == 1) {
            int offset = 0;
            // Only the first offset bytes are stored: 42 fixed bytes plus 48 per levelCount row
            // and 12 per levelCountCopy row.
            progressBuffer = new byte[343];
            offset += writeShort(GameLogic.stageBests[0], progressBuffer, offset);
            offset += writeShort(GameLogic.stageBests[1], progressBuffer, offset);
            offset += writeShort(GameLogic.stageBests[3], progressBuffer, offset);
            offset += writeShort(GameLogic.stageBests[4], progressBuffer, offset);
            offset += writeShort(GameLogic.stageBests[2], progressBuffer, offset);
            
            offset += writeInt(GameLogic.bestMinigameScore, progressBuffer, offset);
            offset += writeInt(GameLogic.savedArea, progressBuffer, offset);
            offset += writeInt(GameLogic.savedScore, progressBuffer, offset);
            offset += writeInt(GameLogic.bestMinigameStage, progressBuffer, offset);
            offset += writeInt(GameLogic.savedLives, progressBuffer, offset);
            
            for (int row = 0; row < GameLogic.levelCount; row++) {
                for (int col = 0; col < 12; col++) {
                    offset += writeInt(GameLogic.stageScores[row][col], progressBuffer, offset);
                }
            }
            
            offset += writeInt(GameLogic.lastStageIndex, progressBuffer, offset);
            offset += writeInt(GameLogic.lastScore, progressBuffer, offset);
            offset += writeInt(GameLogic.lastTime, progressBuffer, offset);
            
            for (int row = 0; row < GameLogic.levelCountCopy; row++) {
                for (int col = 0; col < 3; col++) {
                    offset += writeInt(GameLogic.targetScores[row][col], progressBuffer, offset);
                }
            } 
            // slot doubles as the writeRecord type, so 1 selects progressBuffer.
            writeRecord("TVR", offset, slot);
        }
        if (slot == 0) {
            // Three bytes are written; the third is never set and stays 0.
            settingsBuffer = new byte[3];
            if (GameCanvas.vibrateOn) {
                settingsBuffer[0] = 1;
            } else {
                settingsBuffer[0] = 0;
            }
            // The index is stored as a byte, so -1 is written as FF and reads back as -1 through
            // loadRecord's byte array.
            settingsBuffer[1] = languageIndex;
            writeRecord("SYS", 3, slot);
        }
    }
}
