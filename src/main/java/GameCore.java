/*
 * Runs the menu-side screens of the game as a state machine keyed on GameClock.currentState. For a
 * given state, init sets up the screen (loading sprite groups, laying out a Menu, resetting
 * counters or the backdrop), update reads keys each frame and picks the next state through
 * GameClock.setState, and paint draws it. The three share static fields such as scoreTableIndex,
 * helpPageIndex, aboutScroll, the typewriter fields and Menu's current selection. initResources,
 * run from state 70 and again after a language change, fills the fonts and texts that later states
 * draw with. loadSoundForState picks a looping track per state, and isMoreGamesEnabled reads
 * application properties.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static and nothing creates an instance, so all screen state lives in these
 * fields and persists between visits to a state.
 */
public final class GameCore {
    /**
     * Set from Arkanoid.instance in init for state 70. readResource calls getClass on it, so it
     * must be set before any resource is read.
     */
    private static Arkanoid midlet;
    /**
     * Nine font slots filled by initResources. Slots 0 to 5 are assigned, and paint switches
     * between fonts[0] and fonts[1] with CharMapper.setFont before drawing text.
     */
    static Object[] fonts;
    /**
     * Backing images for the fonts. They are loaded inside their own try, so an IOException leaves
     * the failing slot and every later one null while font building carries on.
     */
    private static Image[] fontImages;
    /**
     * Each row is an array of text ids handed to Menu.layout. Here each row has a single id, and
     * update for state 72 maps rows 0, 1 and 2 to states 88, 90 and 89.
     */
    private static short[][] mainMenuItems = { {0x53}, {0x54}, {0x55} };
    /**
     * Two-row list used by states 73 and 74. singleItem, its second row alone, replaces it in
     * state 73 when there is no saved progress.
     */
    private static short[][] continueMenuItems = { {0x6a}, {0x69} };
    private static short[][] singleItem = { {0x69} };
    /**
     * Source rows for the options screen. The first row carries two ids and the third is shared
     * with GameClock.pauseRowVibration. init for state 75 copies these rows into activeOptionItems
     * in a different order.
     */
    private static short[][] optionsMenuItems = { {0x62, 0x61}, {0x68}, GameClock.pauseRowVibration, {0x7d} };
    /**
     * Rebuilt on every entry to state 75, with three rows or four, depending on whether the
     * vibration row is included.
     */
    private static short[][] activeOptionItems;
    /**
     * Six rows, matching the six codes in the localeCodes array of init for state 76. The row
     * chosen becomes GameClock.languageIndex.
     */
    private static short[][] localeMenuItems = { {0x6b}, {0x6c}, {0x6d}, {0x6e}, {0x6f}, {0x70} };
    /**
     * Twelve ids, 0x71 to 0x7c. The same ids fill rows 2 to 13 of every score table built in init
     * for states 88 and 89.
     */
    static final short[][] levelMenuItems = {
        {0x71}, {0x72}, {0x73}, {0x74}, {0x75}, {0x76},
        {0x77}, {0x78}, {0x79}, {0x7a}, {0x7b}, {0x7c}
    };
    private static short[][] yesNoItems = { {0x62}, {0x61} };
    private static short[][] confirmItems = { {0x67}, {0x66} };
    /**
     * update for state 110 switches straight to whatever state is stored here.
     */
    static short nextState;
    /**
     * Set to 1 or 4 just before the code moves on to states 34 or 85.
     */
    static int actionCode;
    static int menuY;
    /**
     * Evaluated once when the class initialises, so SpriteRenderer.frames and lineHeights must
     * already hold data at that point. It is 160 minus half the height of sprite 0x1f1 plus one
     * line height. For example, a sprite 40 high with lineHeights[0] of 18 gives 160 - 20 + 18 =
     * 158.
     */
    private static int menuYOffset = 0xa0 - (SpriteRenderer.frames[0x1f1][4] >> 1) + SpriteRenderer.lineHeights[0];
    /**
     * Sprite shown above the locale list for each Menu.activeItem. Only the first six entries can
     * be reached, because the list has six rows.
     */
    private static int[] localeSpriteIds = {0x1f1, 0x1f2, 0x1f3, 0x1f7, 0x1f5, 0x1f8, 0x1f4, 0x1f6};
    /**
     * Each page is a list of text ids, one drawn row per id, with 0xa2 as the second entry on
     * every page. Paging stays within the 15 pages.
     */
    private static short[][] helpPages = {
        {0x53, 0xa2, 0xd6, 0xd7, 0xd8},
        {0x53, 0xa2, 0xd9, 0xda, 0xdb},
        {0x54, 0xa2, 0xdc},
        {0x55, 0xa2, 0xdd, 0xde},
        {0x52, 0xa2, 0xdf},
        {0xe0, 0xa2, 0xe1},
        {0xe2, 0xa2, 0xe3, 0xe4, 0xe5, 0xe6},
        {0xe2, 0xa2, 0xe7, 0xe8, 0xe9, 0xea, 0xeb},
        {0xe2, 0xa2, 0xec, 0xed},
        {0xe2, 0xa2, 0xee, 0xef},
        {0xe2, 0xa2, 0xf0, 0xf1, 0xf2, 0xf3},
        {0xf4, 0xa2, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9},
        {0xfa, 0xa2, 0xfb, 0xfc, 0xfd, 0xfe, 0xff, 0x106},
        {0xfa, 0xa2, 0x100, 0x101, 0x102},
        {0xfa, 0xa2, 0x104}
    };
    /**
     * Fixed at 15. updateHelp and paintHelp use it as the page bound.
     */
    private static int helpPageCount = helpPages.length;
    private static int helpPageIndex;
    /**
     * Top y of the first help row passed to SpriteRenderer.drawTextList.
     */
    private static int helpTextY = 15;
    /**
     * Five single-null rows hold the place until init for state 88 or 89 replaces them with five
     * 14-entry tables. paint must not index rows 1 and up before that happens.
     */
    private static TextBuffer[][] scoreTables = {
        { null },
        { null },
        { null },
        { null },
        { null }
    };
    /**
     * Copied from the placeholder length, 5, which equals the rebuilt table count. paint uses it
     * to estimate the page label width.
     */
    private static int scoreTableCount = scoreTables.length;
    private static int scoreTableIndex;
    /**
     * Top y of the current score table, recomputed whenever scoreTableIndex changes.
     */
    private static int scoreTableY;
    /**
     * Copied from GameClock.cheatEnabled during init for state 70.
     */
    static boolean cheatsEnabled = false;
    /**
     * One sprite per 100 frames of the loading screen. With four entries, update waits for 400
     * frames before leaving state 70.
     */
    private static int[] loadingFrames = { 0x25, 0xcc, 0x23a, 0x23a };
    /**
     * Background fill for each loading frame, indexed with the same clamped frame number as
     * loadingFrames.
     */
    private static int[] loadingColors = { 0xffffff, 0xffffff, 0xffffff, 0xffffff };
    /**
     * Set to true only when update for state 75 opens the locale screen or state 94. In state 76
     * it decides whether the back key works, whether the list uses 5 columns, and whether
     * confirming returns to 75 or goes on to 83.
     */
    private static boolean localePicked = false;
    /**
     * Set to true in init for state 76 when no locale screen was requested from options.
     */
    static boolean menuFinished = false;
    /**
     * paint for state 76 draws nothing until this is true.
     */
    private static boolean showLocaleMenu = false;
    /**
     * The portion of the current credits line shown so far. update rebuilds it every fifth tick.
     */
    private static TextBuffer typedLine;
    /**
     * Number of characters of the current credits line already revealed, from 0 up to the line
     * length.
     */
    private static int typewriterPos = 0;
    /**
     * The about text is drawn at y = 320 - footerOffset, which is 120 after init for state 79 sets
     * it to 200.
     */
    private static short footerOffset;
    /**
     * A single row of 65 text ids, shown three consecutive ids at a time, starting at aboutScroll.
     * The id 0xa4 gets the version string appended.
     */
    private static short[][] aboutTextIds = {
        {0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa2, 0xa8, 0xa9, 0xa2,
         0xaa, 0xab, 0xa2, 0xac, 0xad, 0xae, 0xaf, 0xb0, 0xb1,
         0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba,
         0xbb, 0xa2, 0xbc, 0xbd, 0xa2, 0xbe, 0xbf, 0xc0, 0xa2,
         0xc1, 0xc2, 0xa2, 0xc3, 0xa2, 0xc4, 0xc5, 0xc6, 0xa2,
         0xc7, 0xc8, 0xc9, 0xa2, 0xca, 0xcb, 0xa2, 0xcc, 0xcd,
         0xa2, 0xce, 0xcf, 0xd0, 0xa2, 0xd1, 0xd2, 0xa2, 0xd3,
         0xd4, 0xd5}
    };
    /**
     * Index of the first about line shown. update keeps it between 0 and 62, so aboutScroll + 2
     * stays a valid index into the 65 ids.
     */
    private static int aboutScroll = 0;
    private static byte typeState = 0;
    /**
     * Set to 60 by init for state 86. paint draws the credits at y = 180 - typeDelay, which is
     * 120. While it is below 240, update only advances when key 4 or 5 is pressed.
     */
    private static short typeDelay = 0;
    /**
     * Index into creditsTextIds[0] of the line currently being typed.
     */
    private static short typeLineIndex = 0;
    /**
     * Seven credit lines, typed out one after another in state 86.
     */
    private static short[][] creditsTextIds = {
        {0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99}
    };
    /**
     * A 10000-byte scratch area reused by every readResource call. Its contents are only
     * meaningful until the next call, which is why readResource copies the bytes out into an
     * exactly sized array.
     */
    private static final byte[] readBuffer = new byte[10000];
    /**
     * Loaded and configured in initResources. Ticked in update and painted in paint while the
     * state is 91.
     */
    public static final Panel moreGamesPanel = new MoreGamesPanel();
    /**
     * Chosen at random in init for state 87. paint shows it as text and, for ids 0xe3 and above,
     * an animation.
     */
    private static int hintTextId;
    /**
     * 28 ids. The first six are at or below 0xdb and draw no sprite. The rest fall in 0xe3 to
     * 0xf3, drawn over flame frames, or 0xf5 to 0xf9, drawn over smoke frames.
     */
    private static int[] hintTextIds = {
        0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xdb, 0xe3, 0xe4, 0xe5, 0xe6,
        0xe7, 0xe8, 0xe9, 0xea, 0xeb, 0xec, 0xed, 0xee, 0xef, 0xf0,
        0xf1, 0xf2, 0xf3, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9
    };
    /**
     * Advanced by paint on every sixth frame. Each hint's sprite takes animFrame modulo its own
     * frame count.
     */
    private static int animFrame = 0;

    /**
     * Sets up the screen for the current state once, before update and paint handle it. States
     * with no case here, and cases 77, 91 and 98, need no setup.
     */
    static void init() throws IOException {
        switch (GameClock.currentState) {
            case 70: {
                // Vibration is marked unavailable before anything loads. Unless it is set again
                // elsewhere, state 75 then builds its options without the vibration row.
                GameCanvas.vibrateAvailable = false;
                GameLogic.loadLevelData("ArkanoidLevels.bin");
                // The progress record (1) is loaded and then the settings (0), before any resources load.
                GameClock.loadRecord(1);
                GameClock.loadRecord(0);
                // midlet is assigned before initResources because readResource, called inside it,
                // uses midlet.getClass().
                Arkanoid app = midlet = Arkanoid.instance;
                // The charset is set before initResources, so texts loaded there are mapped with
                // it.
                CharMapper.setCharset(SpriteRenderer.charset);
                initResources(app);
                if (GameClock.cheatEnabled) {
                    cheatsEnabled = true;
                } else {
                    cheatsEnabled = false;
                }
                // Clearing the wanted groups first means only the three groups listed next are
                // requested by loadWantedGroups.
                actionCode = 1;
                SpriteRenderer.clearWantedGroups();
                SpriteRenderer.wantGroup(0x11);
                SpriteRenderer.wantGroup(0x02);
                SpriteRenderer.wantGroup(0x1e);
                SpriteRenderer.loadWantedGroups();
                break;
            }
            case 72:
                // The second argument is not used by showMenuCentered, so every caller gets the
                // same vertical centring.
                showMenuCentered(mainMenuItems, -1);
                return;
            case 73:
                // A progress total of zero means there is nothing to continue, so only the second
                // row is offered. update for state 73 then treats a confirm as starting a new
                // game.
                if (GameLogic.progressTotal == 0) {
                    showMenuCentered(singleItem, -1);
                    return;
                }
                showMenuCentered(continueMenuItems, -1);
                return;
            case 74:
                showMenuCentered(continueMenuItems, 58);
                return;
            // The vibration row appears only when vibrateAvailable is true, and it is placed first.
            // That shifts the sound row from index 0 to index 1, which is what selectable tracks.
            case 75: {
                // The row count is one for vibration, if available, plus three fixed rows: four
                // rows with vibration, three without.
                int count = 0;
                if (GameCanvas.vibrateAvailable) {
                    count++;
                }
                count++;
                count++;
                count++;
                activeOptionItems = new short[count][];
                int pos = 0;
                if (GameCanvas.vibrateAvailable) {
                    activeOptionItems[pos++] = optionsMenuItems[2];
                }
                activeOptionItems[pos++] = optionsMenuItems[0];
                activeOptionItems[pos++] = optionsMenuItems[1];
                activeOptionItems[pos++] = optionsMenuItems[3];
                showMenuCentered(activeOptionItems, 52);
                int selectable = 1;
                if (!GameCanvas.vibrateAvailable) {
                    selectable = 0;
                }
                // The sound row starts on value 1 only when sound is enabled and the volume is
                // above zero. Otherwise it starts on 0.
                if (Level.soundEnabled && Level.soundVolume > 0) {
                    Menu.setOption(selectable, 1);
                } else {
                    Menu.setOption(selectable, 0);
                }
                if (GameCanvas.vibrateAvailable) {
                    if (GameCanvas.vibrateOn) {
                        Menu.setOption(0, 1);
                    } else {
                        Menu.setOption(0, 0);
                    }
                }
                break;
            }
            case 76: {
                GameLogic.showHelp();
                // These six codes line up with the six rows of localeMenuItems. The index
                // LocaleSelector returns is later used as GameClock.languageIndex.
                String[] localeCodes = {"en", "fr", "it", "de", "es", "pt"};
                int selected = -1;
                String[] forcedLocales = {null, "", "menu", "en", "fr", "it", "de", "es", "pt",
                                      "auto-en", "auto-fr", "auto-it", "auto-de", "auto-es", "auto-pt"};
                String[] systemLocales = {null, "", "en", "fr", "it", "de", "es", "pt",
                                    "en-en", "fr-fr", "it-it", "de-de", "pt-pt"};
                // Logs the selected locale for every forced/system locale pair
                System.out.println("forceLocale, langOS");
                // Every pass calls selectLocale with the same arguments, so selected ends up
                // holding the result of the final call, and that is the value used below.
                for (int i = 0; i < forcedLocales.length; i++) {
                    for (int j = 0; j < systemLocales.length; j++) {
                        String loc = forcedLocales[i];
                        String os = systemLocales[j];
                        selected = LocaleSelector.selectLocale(localeCodes, -1);
                        System.out.println(loc + ", " + os + " = " + selected);
                    }
                }
                System.out.println("Unit test complete");
                // On this path the locale screen was not opened from options. A found locale (0 or
                // above) is stored only if no language was saved yet, the texts are reloaded, and
                // the state moves on without drawing the list. A result of -1 shows the list
                // instead.
                if (!localePicked) {
                    menuFinished = true;
                    if (selected >= 0) {
                        if (GameClock.languageIndex == -1) {
                            GameClock.languageIndex = (byte) selected;
                        }
                        initResources(midlet);
                        Menu.confirmed = false;
                        if (localePicked) {
                            GameClock.setState(75);
                        } else {
                            GameClock.setState(83);
                        }
                    } else {
                        showLocaleMenu = true;
                    }
                } else {
                    showLocaleMenu = true;
                }
                // The list normally sits at y 160 in one column. When opened from options, it
                // starts at menuYOffset in 5 columns.
                menuY = 160;
                int cols = 1;
                if (localePicked) {
                    menuY = menuYOffset;
                    cols = 5;
                }
                // The list starts one large line height below menuY, which leaves room for the
                // locale sprite that paint draws above it.
                Menu.layout(localeMenuItems, (short) 120,
                    (short) (menuY + SpriteRenderer.lineHeights[1]),
                    0, localeMenuItems.length, Graphics.TOP | Graphics.HCENTER, 1, cols);
                return;
            }
            case 77:
                return;
            case 79:
                // Loads the sprite groups the about screen draws, restarts the backdrop, and
                // scrolls the text back to its first line.
                SpriteRenderer.clearWantedGroups();
                SpriteRenderer.wantGroup(0x00);
                SpriteRenderer.wantGroup(0x04);
                SpriteRenderer.wantGroup(0x1d);
                SpriteRenderer.wantGroup(0x12);
                SpriteRenderer.loadWantedGroups();
                Backdrop.resetBackgroundRing();
                Backdrop.initParticles();
                aboutScroll = 0;
                footerOffset = 0xc8;
                return;
            case 80:
                showHelp();
                return;
            case 82:
                // screenState is set before showMessage, so the message opens with the right mode.
                // The same pattern repeats in states 92, 93, 94 and 100.
                GameLogic.screenState = 2;
                GameLogic.showMessage(0x85, 0xa0);
                return;
            case 83:
                showMenu(yesNoItems);
                return;
            case 84:
                showMenu(confirmItems);
                return;
            // State 85 does no work of its own and forwards at once to state 34.
            case 85:
                GameClock.setState(34);
                return;
            case 86:
                SpriteRenderer.clearWantedGroups();
                SpriteRenderer.wantGroup(0x00);
                SpriteRenderer.wantGroup(0x04);
                SpriteRenderer.wantGroup(0x12);
                SpriteRenderer.loadWantedGroups();
                Backdrop.resetBackgroundRing();
                Backdrop.initParticles();
                typewriterPos = 0;
                // The buffer takes the encoding of text 0xa2, so characters appended from other
                // texts match it. It is sized for 400 characters.
                typedLine = new TextBuffer(400,
                    CharMapper.getText(0xa2, null).getEncoding());
                typeState = 0;
                typeDelay = 60;
                typeLineIndex = 0;
                // Whatever is playing is stopped only if player slot 0 is in use. Track 10 is then
                // started in loop mode.
                if (Level.players[0] != null) {
                    Level.stopSounds();
                }
                Level.playSound((byte) 10, true);
                return;
            case 87:
                SpriteRenderer.clearWantedGroups();
                SpriteRenderer.wantGroup(0x1d);
                SpriteRenderer.wantGroup(0x12);
                SpriteRenderer.wantGroup(0x0a);
                SpriteRenderer.wantGroup(0x27);
                SpriteRenderer.wantGroup(0x09);
                SpriteRenderer.loadWantedGroups();
                Backdrop.resetBackgroundRing();
                Backdrop.initParticles();
                // A hint text is picked at random from hintTextIds. paint animates entries
                // 0xe3 and above.
                hintTextId = hintTextIds[GameCanvas.randomBelow(
                    hintTextIds.length)];
                // As in state 86, the track in slot 0 is stopped before looping track 10.
                if (Level.players[0] != null) {
                    Level.stopSounds();
                }
                Level.playSound((byte) 10, true);
                break;
            case 88:
            case 89:
                Backdrop.resetBackgroundRing();
                Backdrop.initParticles();
                // Built on each entry, so the titles and level names come from the currently
                // loaded language. Each table holds 14 entries: a title id, 0xa2, then the twelve
                // ids 0x71 to 0x7c, one per level.
                scoreTables = new TextBuffer[][] {
                    {
                        CharMapper.getText(0x8a, null),
                        CharMapper.getText(0xa2, null),
                        CharMapper.getText(0x71, null),
                        CharMapper.getText(0x72, null),
                        CharMapper.getText(0x73, null),
                        CharMapper.getText(0x74, null),
                        CharMapper.getText(0x75, null),
                        CharMapper.getText(0x76, null),
                        CharMapper.getText(0x77, null),
                        CharMapper.getText(0x78, null),
                        CharMapper.getText(0x79, null),
                        CharMapper.getText(0x7a, null),
                        CharMapper.getText(0x7b, null),
                        CharMapper.getText(0x7c, null)
                    },
                    {
                        CharMapper.getText(0x8b, null),
                        CharMapper.getText(0xa2, null),
                        CharMapper.getText(0x71, null),
                        CharMapper.getText(0x72, null),
                        CharMapper.getText(0x73, null),
                        CharMapper.getText(0x74, null),
                        CharMapper.getText(0x75, null),
                        CharMapper.getText(0x76, null),
                        CharMapper.getText(0x77, null),
                        CharMapper.getText(0x78, null),
                        CharMapper.getText(0x79, null),
                        CharMapper.getText(0x7a, null),
                        CharMapper.getText(0x7b, null),
                        CharMapper.getText(0x7c, null)
                    },
                    {
                        CharMapper.getText(0x8d, null),
                        CharMapper.getText(0xa2, null),
                        CharMapper.getText(0x71, null),
                        CharMapper.getText(0x72, null),
                        CharMapper.getText(0x73, null),
                        CharMapper.getText(0x74, null),
                        CharMapper.getText(0x75, null),
                        CharMapper.getText(0x76, null),
                        CharMapper.getText(0x77, null),
                        CharMapper.getText(0x78, null),
                        CharMapper.getText(0x79, null),
                        CharMapper.getText(0x7a, null),
                        CharMapper.getText(0x7b, null),
                        CharMapper.getText(0x7c, null)
                    },
                    {
                        CharMapper.getText(0x8e, null),
                        CharMapper.getText(0xa2, null),
                        CharMapper.getText(0x71, null),
                        CharMapper.getText(0x72, null),
                        CharMapper.getText(0x73, null),
                        CharMapper.getText(0x74, null),
                        CharMapper.getText(0x75, null),
                        CharMapper.getText(0x76, null),
                        CharMapper.getText(0x77, null),
                        CharMapper.getText(0x78, null),
                        CharMapper.getText(0x79, null),
                        CharMapper.getText(0x7a, null),
                        CharMapper.getText(0x7b, null),
                        CharMapper.getText(0x7c, null)
                    },
                    {
                        CharMapper.getText(0x8c, null),
                        CharMapper.getText(0xa2, null),
                        CharMapper.getText(0x71, null),
                        CharMapper.getText(0x72, null),
                        CharMapper.getText(0x73, null),
                        CharMapper.getText(0x74, null),
                        CharMapper.getText(0x75, null),
                        CharMapper.getText(0x76, null),
                        CharMapper.getText(0x77, null),
                        CharMapper.getText(0x78, null),
                        CharMapper.getText(0x79, null),
                        CharMapper.getText(0x7a, null),
                        CharMapper.getText(0x7b, null),
                        CharMapper.getText(0x7c, null)
                    }
                };
                // Worked example for the centring formula: with lineHeights[1] = 24 and
                // lineHeights[0] = 18, a 14-row table takes 24 + 14 × 16 = 248 pixels, and (320 -
                // 248 + 2) >> 1 gives a top of 37.
                scoreTableIndex = 0;
                // Centres the table vertically on the 320-pixel screen
                scoreTableY = (0x140 - (SpriteRenderer.lineHeights[1]
                    + scoreTables[scoreTableIndex].length * (SpriteRenderer.lineHeights[0] - 2)) + 2) >> 1;
                return;
            case 90:
                Backdrop.resetBackgroundRing();
                Backdrop.initParticles();
                return;
            case 91:
                return;
            case 92:
                GameLogic.screenState = 1;
                GameLogic.showMessage(0x87, 0xa0);
                return;
            case 93:
                GameLogic.screenState = 6;
                GameLogic.showMessage(0x25, 0xa0);
                return;
            case 94:
                GameLogic.screenState = 1;
                GameLogic.showMessage(0x7d, 0xa0);
                return;
            case 97:
                // State 97 only resets the game timer on entry. Its update returns at once.
                GameClock.resetTimer();
                return;
            case 98:
                return;
            case 100:
                Backdrop.resetBackgroundRing();
                Backdrop.initParticles();
                GameLogic.screenState = 9;
                GameLogic.showMessage(0x26, 0xa5);
                return;
            case 110:
                Level.stopSounds();
                // releaseUnwanted is set after the new groups are listed and before
                // loadWantedGroups runs, so that call sees both. Sounds are stopped first.
                SpriteRenderer.wantGroup(new short[] {0x12, 0x47, 0x0b});
                SpriteRenderer.releaseUnwanted = true;
                SpriteRenderer.loadWantedGroups();
        }
    }

    /**
     * Places the list at a fixed point, x 120 and y 160, with no centring on the list height,
     * unlike showMenuCentered.
     */
    private static void showMenu(short[][] items) {
        Menu.layout(items, (short) 120, (short) 160, 0, items.length, Graphics.HCENTER, 0, 2);
    }

    /**
     * Centres the list vertically: halfHeight is half the total list height, taking each row as
     * metrics[0] - 1 pixels. For example, 3 items at metrics[0] = 18 give 25, so the top is at 9 +
     * 160 - 25 = 144.
     */
    private static void showMenuCentered(short[][] items, int count) {
        int halfHeight = (SpriteRenderer.lineHeights[0] - 1) * items.length;
        halfHeight >>= 1;
        Menu.layout(items, (short) 120,
            (short) (((SpriteRenderer.lineHeights[0] >> 1) + 0xa0) - halfHeight),
            0, items.length, Graphics.HCENTER, 0, 6);
    }

    /**
     * Per-frame input and logic for the menu-side states; state changes go through
     * GameClock.setState.
     */
    static void update() {
        switch (GameClock.currentState) {
            case 70: {
                // With four loading frames, the splash lasts 400 frames. After that, operator mode
                // C goes to state 96 and every other mode goes to state 110.
                if (GameClock.frameCount >= 100 * loadingFrames.length) {
                    if (GameClock.operatorMode == GameClock.modeOperatorC) {
                        GameClock.setState(96);
                        return;
                    }
                    GameClock.setState(110);
                    return;
                }
                break;
            }
            case 72:
                actionCode = 1;
                // Key 6 requests state 307, but Menu.update still runs in the same frame, so a
                // confirm can override that request.
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(307);
                }
                Menu.update();
                if (Menu.confirmed) {
                    switch (Menu.activeItem) {
                        case 0:
                            GameClock.setState(88);
                            break;
                        case 1:
                            GameClock.setState(90);
                            break;
                        case 2:
                            GameClock.setState(89);
                            break;
                    }
                    return;
                }
                break;
            case 73:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(307);
                }
                Menu.update();
                if (Menu.confirmed) {
                    // When there is saved progress, row 0 sets actionCode to 4 and continues at
                    // state 34. The other row goes to the confirmation state 92, with confirmed
                    // cleared first so state 92 does not act on the same press.
                    if (GameLogic.progressTotal != 0) {
                        if (Menu.activeItem == 0) {
                            actionCode = 4;
                            GameClock.setState(34);
                            return;
                        }
                        Menu.confirmed = false;
                        GameClock.setState(92);
                        return;
                    }
                    // With no progress, the only row starts a level at once and goes through state
                    // 85.
                    GameLogic.loadLevel();
                    actionCode = 1;
                    GameClock.setState(85);
                    return;
                }
                break;
            case 75:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(307);
                    // Leaving the options screen saves the settings record.
                    GameClock.saveRecord(0);
                } else {
                    Menu.update();
                    if (Menu.confirmed) {
                        // The rows below the vibration row, when it is shown, sit one lower.
                        switch (Menu.activeItem - (GameCanvas.vibrateAvailable ? 1 : 0)) {
                            // After the shift, 0 is the sound row and falls to default, which only
                            // clears the confirm. 1 opens the locale screen, and 2 goes to state
                            // 94. For example, with vibration shown, activeItem 2 becomes 1 and
                            // opens state 76.
                            case 1:
                                localePicked = true;
                                GameClock.setState(76);
                                break;
                            case 2:
                                localePicked = true;
                                GameClock.setState(94);
                                break;
                            default:
                                Menu.confirmed = false;
                                break;
                        }
                    }
                    if (Menu.changed) {
                        if (Menu.activeItem == (GameCanvas.vibrateAvailable ? 1 : 0)) {
                            // A value of 0 turns sound off. Any other value turns it on and
                            // becomes the volume, so row values map directly onto
                            // Level.soundVolume. Track 0 is then restarted so the new setting is
                            // heard.
                            if (Menu.itemIndices[Menu.activeItem] == 0) {
                                Level.soundEnabled = false;
                                Level.soundVolume = Menu.itemIndices[Menu.activeItem];
                            } else {
                                Level.soundEnabled = true;
                                Level.soundVolume = Menu.itemIndices[Menu.activeItem];
                            }
                            Level.stopSounds();
                            Level.playSound((byte) 0, true);
                        } else if (Menu.activeItem == 0) {
                            // Any non-zero value turns vibration on, with a short vibrate call to
                            // confirm it.
                            boolean active = Menu.itemIndices[Menu.activeItem] != 0;
                            GameCanvas.vibrateOn = active;
                            if (active) {
                                GameCanvas.vibrate(100);
                            }
                        }
                        // Each change is saved to record 0 straight away, not only when the screen
                        // is left.
                        GameClock.saveRecord(0);
                        return;
                    }
                }
                return;
            case 76: {
                // The back key only works when the locale screen was opened from options. On first
                // run a language must be chosen.
                if (localePicked) {
                    if (GameCanvas.consumeKey((byte) 6, true)) {
                        GameClock.setState(75);
                        return;
                    }
                }
                Menu.update();
                if (Menu.confirmed) {
                    // The chosen row becomes the language index. It is saved, and the texts and
                    // fonts are reloaded so following screens use that language.
                    GameClock.languageIndex = Menu.activeItem;
                    GameClock.saveRecord(0);
                    initResources(midlet);
                    Menu.confirmed = false;
                    if (localePicked) {
                        GameClock.setState(75);
                    } else {
                        GameClock.setState(83);
                    }
                    return;
                }
                break;
            }
            case 78:
                return;
            case 79:
                Backdrop.updateBackgroundRing();
                Backdrop.moveParticles();
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(307);
                }
                if (GameClock.frameCount % 3 == 0) {
                    // Scrolling is checked only on every third frame. Key 1 moves forward and key
                    // 0 moves back. With 65 ids, aboutScroll stays between 0 and 62.
                    if (GameCanvas.consumeKey((byte) 1, false)) {
                        aboutScroll++;
                        // About shows three lines starting at aboutScroll, so the scroll stops
                        // once aboutScroll + 2, the last line shown, would pass the last index.
                        if (aboutScroll + 2 > aboutTextIds[0].length - 1) {
                            aboutScroll--;
                        }
                    } else if (GameCanvas.consumeKey((byte) 0, false)) {
                        aboutScroll--;
                        if (aboutScroll < 0) {
                            aboutScroll = 0;
                        }
                    }
                }
                return;
            case 80:
                updateHelp();
                return;
            case 82:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(307);
                    GameLogic.screenState = 0;
                }
                Menu.update();
                if (Menu.confirmed) {
                    // Row 0 goes back to state 307. Any other row ends the application, calling
                    // destroyApp(true) and then notifyDestroyed.
                    if (Menu.activeItem == 0) {
                        GameClock.setState(307);
                        GameLogic.screenState = 0;
                        return;
                    }
                    Arkanoid.instance.destroyApp(true);
                    Arkanoid.instance.notifyDestroyed();
                    return;
                }
                break;
            case 83:
                Menu.update();
                if (Menu.confirmed) {
                    // Row 0 turns sound off. Any other row turns it on, and the screen moves on to
                    // state 307.
                    Level.soundEnabled = Menu.activeItem != 0;
                    GameClock.setState(307);
                    return;
                }
                break;
            case 84:
                Menu.update();
                if (Menu.confirmed) {
                    // Row 0 turns vibration off. Any other row turns it on.
                    if (Menu.activeItem == 0) {
                        GameCanvas.vibrateOn = false;
                    } else {
                        GameCanvas.vibrateOn = true;
                    }
                    GameClock.setState(307);
                    return;
                }
                break;
            case 85:
                return;
            case 86: {
                // The current line is fetched again every frame, so its length reflects the loaded
                // language.
                TextBuffer lineText = CharMapper.getText(creditsTextIds[0][typeLineIndex], null);
                int lineLen = lineText.getLength();
                Backdrop.updateBackgroundRing();
                Backdrop.moveParticles();
                // Every fifth tick, the shown text is rebuilt from the first typewriterPos
                // characters, and one more character is revealed. While characters remain, ticks
                // that are also divisible by 3 add an underscore cursor; for example, tick 15 both
                // reveals and shows the cursor, while tick 10 does not show it.
                if (GameClock.ticks % 5 == 0) {
                    typedLine = new TextBuffer(400,
                        CharMapper.getText(0xa2, null).getEncoding());
                    typedLine.append(lineText.substring(0, typewriterPos));
                    if (typewriterPos < lineLen) {
                        typewriterPos++;
                        if (GameClock.ticks % 3 == 0) {
                            typedLine.appendString("_");
                        }
                    }
                }
                boolean left = GameCanvas.consumeKey((byte) 4, true);
                boolean right = GameCanvas.consumeKey((byte) 5, true);
                // The credits end only when key 4 or 5 is pressed on the last line after it has
                // been fully typed. The screen then moves to state 34.
                if ((left || right) && typeLineIndex == creditsTextIds[0].length - 1 && typewriterPos == lineLen) {
                    GameClock.setState(34);
                    return;
                }
                // While typeDelay is below 240, nothing happens without a key. A key press first
                // finishes the current line, and the next press moves on to the following line.
                if (typeDelay < 240) {
                    if (!left && !right) {
                        return;
                    }
                }
                if (typewriterPos < lineLen) {
                    typewriterPos = lineLen;
                    return;
                }
                typewriterPos = 0;
                // The modulo keeps the index within the seven credit lines.
                typeLineIndex = (byte) ((typeLineIndex + 1) % creditsTextIds[0].length);
                return;
            }
            case 87: {
                Backdrop.updateBackgroundRing();
                Backdrop.moveParticles();
                boolean left = GameCanvas.consumeKey((byte) 4, true);
                boolean right = GameCanvas.consumeKey((byte) 5, true);
                // Either key leaves this screen for state 33.
                if (left || right) {
                    GameClock.setState(33);
                    return;
                }
                break;
            }
            case 88:
            case 89:
                Backdrop.updateBackgroundRing();
                Backdrop.moveParticles();
                // Key 6 returns to the main menu. Key 3 moves to the next table and key 2 to the
                // previous one, within 0 to 4. The top y is recomputed from the new table's
                // length.
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(72);
                    return;
                }
                if (GameCanvas.consumeKey((byte) 3, true)) {
                    if (scoreTableIndex + 1 < scoreTables.length) {
                        scoreTableIndex++;
                        scoreTableY = (0x140 - (SpriteRenderer.lineHeights[1]
                            + scoreTables[scoreTableIndex].length * (SpriteRenderer.lineHeights[0] - 2)) + 2) >> 1;
                    }
                } else if (GameCanvas.consumeKey((byte) 2, true)) {
                    if (scoreTableIndex - 1 >= 0) {
                        scoreTableIndex--;
                        scoreTableY = (0x140 - (SpriteRenderer.lineHeights[1]
                            + scoreTables[scoreTableIndex].length * (SpriteRenderer.lineHeights[0] - 2)) + 2) >> 1;
                    }
                }
                return;
            case 90:
                Backdrop.updateBackgroundRing();
                Backdrop.moveParticles();
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(72);
                    return;
                }
                break;
            case 91:
                // The panel is ticked while it reports itself active. Once it is inactive, the
                // screen returns to state 307.
                if (moreGamesPanel.isActive()) {
                    moreGamesPanel.tick();
                    return;
                } else {
                    GameClock.setState(307);
                    return;
                }
            case 92:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(307);
                    GameLogic.screenState = 0;
                }
                Menu.update();
                if (Menu.confirmed) {
                    // Row 0 goes back to state 307. The other row starts a fresh level, clears
                    // screenState and goes through state 85.
                    if (Menu.activeItem == 0) {
                        GameClock.setState(307);
                        GameLogic.screenState = 0;
                    } else {
                        GameLogic.loadLevel();
                        actionCode = 1;
                        GameLogic.screenState = 0;
                        GameClock.setState(85);
                    }
                    return;
                }
                break;
            case 93:
                Menu.update();
                if (Menu.confirmed) {
                    // Row 1 returns to state 307, turning game mode 200 into 100 on the way. Any
                    // other row sets retryStage and goes to state 21.
                    if (Menu.activeItem == 1) {
                        if (GameLogic.gameMode == 200) {
                            GameLogic.gameMode = 100;
                        }
                        GameClock.setState(307);
                        GameLogic.screenState = 0;
                    } else {
                        GameLogic.retryStage = true;
                        GameLogic.screenState = 0;
                        GameClock.setState(21);
                    }
                    return;
                }
                break;
            case 94:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLogic.screenState = 0;
                    GameClock.setState(75);
                }
                Menu.update();
                if (Menu.confirmed) {
                    // Both rows return to the options screen, and any row but 0 calls
                    // GameLogic.resetGame first.
                    if (Menu.activeItem == 0) {
                        GameLogic.screenState = 0;
                        GameClock.setState(75);
                    } else {
                        GameLogic.resetGame();
                        GameLogic.screenState = 0;
                        GameClock.setState(75);
                    }
                    return;
                }
                break;
            case 95:
                // Key 6 is consumed here either way. Both outcomes leave the state unchanged.
                if (GameCanvas.consumeKey((byte) 6, true) && GameClock.operatorMode != GameClock.modeOperatorC) {
                    return;
                }
                break;
            case 96: {
                // Either key 4 or key 5 moves on to state 110.
                if (GameCanvas.consumeKey((byte) 4, true)) {
                    GameClock.setState(110);
                    return;
                }
                if (GameCanvas.consumeKey((byte) 5, true)) {
                    GameClock.setState(110);
                    return;
                }
                break;
            }
            case 97:
                return;
            case 100:
                Backdrop.updateBackgroundRing();
                Backdrop.moveParticles();
                Menu.update();
                if (Menu.confirmed) {
                    // Row 1 behaves as in state 93. Any other row goes to state 435 (0x1b3).
                    if (Menu.activeItem == 1) {
                        if (GameLogic.gameMode == 200) {
                            GameLogic.gameMode = 100;
                        }
                        GameClock.setState(307);
                        GameLogic.screenState = 0;
                    } else {
                        GameClock.setState(0x1b3);
                        GameLogic.screenState = 0;
                    }
                    return;
                }
                break;
            case 110:
                // State 110 lasts one update and hands over to the state stored in nextState.
                GameClock.setState(nextState);
                return;
        }
    }

    /**
     * Draws the current state. Cases that break fall through to the shared soft-key call at the
     * end, while cases that return set their own soft keys or none.
     */
    static void paint(Graphics g) {
        switch (GameClock.currentState) {
            case 70: {
                // The frame advances every 100 frames and is clamped to the last entry, so the
                // final colour and sprite stay on screen until update leaves the state.
                int frame = GameClock.frameCount / 100;
                if (frame >= loadingColors.length) {
                    frame = loadingColors.length - 1;
                }
                g.setColor(loadingColors[frame]);
                // Every full-screen clear in this class assumes a 240×320 screen.
                g.fillRect(0, 0, 240, 320);
                SpriteRenderer.drawSprite(loadingFrames[frame], 120, 160, 0, 0);
                return;
            }
            case 72:
            case 73:
            case 74:
                Backdrop.drawMainMenu(g);
                Menu.paint(g);
                GameClock.setSoftKeys(205, 206);
                return;
            case 75:
                Backdrop.drawMainMenu(g);
                Menu.paint(g);
                return;
            case 76: {
                if (showLocaleMenu) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    Menu.paint(g);
                    // localeSpriteIds has 8 entries but the locale menu has 6, so Menu.activeItem stays
                    // within it.
                    int imgId = localeSpriteIds[Menu.activeItem];
                    // The sprite is centred at x 120 using frames[id][3] as its width, and placed
                    // half a line above the centre using frames[id][4] as its height. A sprite 40
                    // wide gets x = 100.
                    int centerY = 0xa0 + SpriteRenderer.lineHeights[0];
                    int imgX = 120 - ((SpriteRenderer.frames[imgId][3]) >> 1);
                    int imgY = centerY - ((SpriteRenderer.frames[imgId][4]) >> 1);
                    imgY -= (SpriteRenderer.lineHeights[0]) >> 1;
                    SpriteRenderer.drawSprite(imgId, imgX, imgY, 0, 0);
                    if (localePicked) {
                        GameClock.setSoftKeys(205, 206);
                    } else {
                        GameClock.setSoftKeys(205, -1);
                    }
                }
                return;
            }
            case 79: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                paintBackdrop(g);
                SpriteRenderer.drawPanel(g, 20, 97, 200, 110);
                SpriteRenderer.drawPanel(g, 25, 102, 190, 100);
                // The version is appended to whichever of the first two rows shows id 0xa4.
                // Because 0xa4 is the second id in the row, that happens only when aboutScroll is
                // 0 or 1. Each buffer is sized for its line plus the version plus 2.
                String version = Arkanoid.instance.getAppProperty("MIDlet-Version");
                TextBuffer line1 = CharMapper.getText(aboutTextIds[0][aboutScroll], null);
                TextBuffer line2 = CharMapper.getText(aboutTextIds[0][aboutScroll + 1], null);
                TextBuffer line1WithVersion = new TextBuffer(line1.getLength() + version.length() + 2, line1.getEncoding());
                TextBuffer line2WithVersion = new TextBuffer(line2.getLength() + version.length() + 2, line2.getEncoding());
                line1WithVersion.append(line1);
                line2WithVersion.append(line2);
                TextBuffer line3 = CharMapper.getText(aboutTextIds[0][aboutScroll + 2], null);
                if (aboutTextIds[0][aboutScroll] == 0xa4) {
                    line1WithVersion.appendString(version);
                } else if (aboutTextIds[0][aboutScroll + 1] == 0xa4) {
                    line2WithVersion.appendString(version);
                }
                // The three rows are drawn centred on x 120 from y 120 (320 - 200), wrapped to 180
                // pixels.
                SpriteRenderer.drawTextList(g,
                    new short[] {0, 1, 2},
                    new TextBuffer[] {line1WithVersion, line2WithVersion, line3},
                    120, 320 - footerOffset, 180, 0, Graphics.HCENTER);
                CharMapper.setFont(fonts[0]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(0x5a, null), 26, 104, Graphics.TOP | Graphics.LEFT);
                // Both arrows blink, visible for 10 of every 20 frames. The down arrow appears
                // while more lines remain below. A mirrored and rotated copy appears at y 102 once
                // the text has scrolled.
                if (aboutScroll + 2 != aboutTextIds[0].length - 1 && GameClock.frameCount % 20 < 10) {
                    SpriteRenderer.drawSprite(0xd1, 0xb6, 0xc0, 0, 0);
                }
                if (aboutScroll != 0 && GameClock.frameCount % 20 < 10) {
                    SpriteRenderer.drawSprite(0xd1, 0xb6, 0x66, 0, Sprite.TRANS_MIRROR_ROT180);
                }
                drawHudSprites();
                GameClock.setSoftKeys(-1, 206);
                return;
            }
            case 80:
                paintHelp(g);
                return;
            case 82:
                Backdrop.drawMainMenu(g);
                GameLogic.drawOverlay(g);
                GameClock.setSoftKeys(205, 206);
                return;
            case 83:
            case 84:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                Menu.paint(g);
                break;
            case 85:
                return;
            case 86: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                paintBackdrop(g);
                SpriteRenderer.drawPanel(g, 40, 107, 160, 90);
                SpriteRenderer.drawPanel(g, 45, 112, 150, 80);
                // The typed line is drawn left-aligned from x 60, 120 pixels wide, at y 180 -
                // typeDelay.
                SpriteRenderer.drawTextList(g,
                    new short[] {0},
                    new TextBuffer[] {typedLine},
                    60, 180 - typeDelay, 120, 0, Graphics.LEFT);
                drawHudSprites();
                GameClock.setSoftKeys(208, -1);
                return;
            }
            case 87: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                paintBackdrop(g);
                CharMapper.setFont(fonts[1]);
                // The title uses fonts[1], and the hint text is wrapped to 210 pixels starting at
                // (15, 120).
                SpriteRenderer.drawTextAligned(CharMapper.getText(0x1f, null), 120, 40, Graphics.HCENTER);
                SpriteRenderer.drawTextList(g,
                    new short[] {0},
                    new TextBuffer[] {CharMapper.getText(hintTextId, null)},
                    15, 120, 210, 0, 0);
                // animFrame advances inside paint, so the animation rate follows how often paint
                // runs.
                if (GameClock.frameCount % 6 == 0) {
                    animFrame++;
                }
                if (hintTextId >= 0xe3) {
                    int sx = 0x78;
                    int sy = 0xf0;
                    // Both background loops change frame every 4 ticks.
                    int loopTick = GameClock.ticks >> 2;
                    // Ids up to 0xf3 draw over flame frames, and higher ids over smoke frames. The
                    // switch then picks a base sprite and adds animFrame modulo that hint's frame
                    // count. Ids 0xe7, 0xe9 and 0xf3 use a single fixed sprite.
                    if (hintTextId < 0xf5) {
                        SpriteRenderer.drawSprite(
                            BattleManager.flameFrames[loopTick % BattleManager.flameFrames.length], sx, sy, 0, 0);
                    } else {
                        SpriteRenderer.drawSprite(
                            BattleManager.smokeFrames[loopTick % BattleManager.smokeFrames.length], sx, sy, 0, 0);
                    }
                    switch (hintTextId) {
                        case 0xe3:
                            SpriteRenderer.drawSprite(0x87 + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xe4:
                            SpriteRenderer.drawSprite(0x91 + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xe5:
                            SpriteRenderer.drawSprite(0x89 + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xe6:
                            SpriteRenderer.drawSprite(0x9d + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xe7:
                            SpriteRenderer.drawSprite(0x9f, sx, sy, 0, 0);
                            break;
                        case 0xe8:
                            SpriteRenderer.drawSprite(0x98 + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xe9:
                            SpriteRenderer.drawSprite(0xa1, sx, sy, 0, 0);
                            break;
                        case 0xea:
                            SpriteRenderer.drawSprite(0xb3 + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xeb:
                            SpriteRenderer.drawSprite(0xa2 + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xec:
                            SpriteRenderer.drawSprite(0xaf + (animFrame % 4), sx, sy, 0, 0);
                            break;
                        case 0xed:
                            SpriteRenderer.drawSprite(0x8b + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xee:
                            SpriteRenderer.drawSprite(0xb5 + (animFrame % 4), sx, sy, 0, 0);
                            break;
                        case 0xef:
                            SpriteRenderer.drawSprite(0xad + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xf0:
                            SpriteRenderer.drawSprite(0x94 + (animFrame % 4), sx, sy, 0, 0);
                            break;
                        case 0xf1:
                            SpriteRenderer.drawSprite(0xa8 + (animFrame % 5), sx, sy, 0, 0);
                            break;
                        case 0xf2:
                            SpriteRenderer.drawSprite(0xa5 + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xf3:
                            SpriteRenderer.drawSprite(0xa0, sx, sy, 0, 0);
                            break;
                        case 0xf5:
                            SpriteRenderer.drawSprite(0x82 + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xf6:
                            SpriteRenderer.drawSprite(0x80 + (animFrame % 2), sx, sy, 0, 0);
                            break;
                        case 0xf7:
                            SpriteRenderer.drawSprite(0x8e + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xf8:
                            SpriteRenderer.drawSprite(0x7d + (animFrame % 3), sx, sy, 0, 0);
                            break;
                        case 0xf9:
                            SpriteRenderer.drawSprite(0x7b + (animFrame % 2), sx, sy, 0, 0);
                            break;
                    }
                }
                break;
            }
            case 88:
            case 89: {
                paintBackdrop(g);
                // The table title sits 12 pixels above scoreTableY. Text 0x53 is used in state 88
                // and 0x55 in state 89.
                int y = scoreTableY;
                if (GameClock.currentState == 88) {
                    CharMapper.setFont(fonts[1]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(0x53, null), 120, y - 12, Graphics.TOP | Graphics.HCENTER);
                } else if (GameClock.currentState == 89) {
                    CharMapper.setFont(fonts[1]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(0x55, null), 120, y - 12, Graphics.TOP | Graphics.HCENTER);
                }
                y += SpriteRenderer.lineHeights[1] - 2;
                int n = scoreTables[scoreTableIndex].length;
                int statIdx = 0;
                // Maps the table's page order to the row of the score arrays it shows. For
                // example, the third page (index 2) reads row 3.
                switch (scoreTableIndex) {
                    case 0: statIdx = 0; break;
                    case 1: statIdx = 1; break;
                    case 2: statIdx = 3; break;
                    case 3: statIdx = 4; break;
                    case 4: statIdx = 2; break;
                }
                // Rows 0 and 1 (the title id and 0xa2) are centred. Rows 2 and up draw a level
                // name at x 30 and its value right-aligned at x 210, from column i - 2. For
                // example, i = 2 reads column 0. State 89 draws only rows 2 to 4, but y advances
                // for every row either way.
                for (int i = 0; i < n; i++) {
                    int posIdx = i - 1;
                    if (i >= 2 && i <= n) {
                        if (GameClock.currentState == 88 || posIdx <= 3) {
                            CharMapper.setFont(fonts[0]);
                            SpriteRenderer.drawTextAligned(scoreTables[scoreTableIndex][i], 30, y, Graphics.TOP | Graphics.LEFT);
                            if (GameClock.currentState == 88) {
                                CharMapper.setFont(fonts[0]);
                                SpriteRenderer.drawTextAligned(
                                    new TextBuffer(String.valueOf(
                                        GameLogic.stageScores[statIdx][posIdx - 1])),
                                    210, y, Graphics.TOP | Graphics.RIGHT);
                            } else if (GameClock.currentState == 89) {
                                CharMapper.setFont(fonts[0]);
                                SpriteRenderer.drawTextAligned(
                                    new TextBuffer(String.valueOf(
                                        GameLogic.targetScores[statIdx][posIdx - 1])),
                                    210, y, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    } else if (i < 2) {
                        CharMapper.setFont(fonts[0]);
                        SpriteRenderer.drawTextAligned(scoreTables[scoreTableIndex][i], 120, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    y += SpriteRenderer.lineHeights[0] - 2;
                }
                // The buffer is sized exactly for the "page/total" label. For example, "3/5" needs
                // 1 + 1 + 1 = 3 characters.
                TextBuffer pageText = new TextBuffer(
                    String.valueOf(scoreTableIndex + 1).length() + 1
                    + String.valueOf(scoreTables.length).length(),
                    CharMapper.getText(0xa2, null).getEncoding());
                pageText.appendString(String.valueOf(scoreTableIndex + 1));
                pageText.appendString("/");
                pageText.appendString(String.valueOf(scoreTables.length));
                CharMapper.setFont(fonts[0]);
                SpriteRenderer.drawTextAligned(pageText, 120, 325, Graphics.BASELINE | Graphics.HCENTER);
                // The label width is estimated at 9 pixels per character: "3/5" gives 27. The left
                // arrow then sits at 120 - 13 minus twice the sprite width, and the right arrow at
                // 120 + 13 plus one sprite width.
                int textW = 9 * ((scoreTableIndex + 1) + "/" + scoreTableCount).length();
                if (scoreTableIndex > 0 && GameClock.frameCount % 20 < 10) {
                    SpriteRenderer.drawSprite(0xd3,
                        120 - textW / 2 - (SpriteRenderer.frames[0xd3][3] << 1),
                        320 - SpriteRenderer.frames[0xd3][4], 0, 0);
                }
                if (scoreTableIndex < scoreTables.length - 1 && GameClock.frameCount % 20 < 10) {
                    SpriteRenderer.drawSprite(0xd4,
                        120 + textW / 2 + SpriteRenderer.frames[0xd4][3],
                        320 - SpriteRenderer.frames[0xd4][4], 0, 0);
                }
                GameClock.setSoftKeys(-1, 206);
                return;
            }
            case 90: {
                paintBackdrop(g);
                CharMapper.setFont(fonts[1]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(0x54, null), 120, 80, Graphics.TOP | Graphics.HCENTER);
                CharMapper.setFont(fonts[0]);
                TextBuffer scoreLabel = CharMapper.getText(0x21, null);
                // The stage line is label and value with no gap. The second line adds a space,
                // which is why its capacity is one character larger.
                TextBuffer scoreVal = new TextBuffer(String.valueOf(GameLogic.bestMinigameStage));
                TextBuffer line = new TextBuffer(
                    scoreLabel.getLength() + scoreVal.getLength(),
                    scoreLabel.getEncoding());
                line.append(scoreLabel).append(scoreVal);
                SpriteRenderer.drawTextAligned(line, 60, 160, Graphics.TOP | Graphics.LEFT);
                TextBuffer timeLabel = CharMapper.getText(0x82, null);
                TextBuffer timeVal = new TextBuffer(String.valueOf(GameLogic.bestMinigameScore));
                TextBuffer timeLine = new TextBuffer(
                    timeLabel.getLength() + timeVal.getLength() + 1,
                    timeLabel.getEncoding());
                timeLine.append(timeLabel).appendString(" ").append(timeVal);
                SpriteRenderer.drawTextAligned(timeLine, 60, 200, Graphics.TOP | Graphics.LEFT);
                GameClock.setSoftKeys(-1, 206);
                return;
            }
            case 91:
                // The more-games screen draws its own background and then the panel over it.
                CharMapper.drawMoreGamesBackground(g);
                moreGamesPanel.paint(g);
                return;
            case 92:
            case 94:
                Backdrop.drawMainMenu(g);
                GameLogic.drawMessage(g, true);
                GameClock.setSoftKeys(205, 206);
                return;
            case 93:
                // The game scene is drawn behind the overlay, so the message appears over the
                // board it refers to.
                GameLogic.drawGameScene(g, true, true, true);
                GameLogic.drawOverlay(g);
                break;
            case 100:
                paintBackdrop(g);
                GameLogic.drawOverlay(g);
                break;
            default:
                return;
        }
        // Reached only by cases that break: 83, 84, 87, 93 and 100.
        GameClock.setSoftKeys(205, -1);
    }

    /**
     * Restarts the backdrop, the same pair of calls that several init cases make inline.
     */
    static void prepareScreen() {
        Backdrop.resetBackgroundRing();
        Backdrop.initParticles();
    }

    /**
     * Advances the backdrop by one step, the same pair of calls that the animated update cases
     * make each frame.
     */
    static void finishScreen() {
        Backdrop.updateBackgroundRing();
        Backdrop.moveParticles();
    }

    /**
     * The screen is cleared to black first, then the ring is drawn, then the particles over it.
     */
    static void paintBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Backdrop.paintBackgroundRing(g);
        Backdrop.paintParticles(g);
    }

    /**
     * Draws three fixed sprites, at the top-left, at y 320 on the left edge, and at (180, 40).
     */
    private static void drawHudSprites() {
        SpriteRenderer.drawSprite(0x1d, 0, 0, 0, 0);
        SpriteRenderer.drawSprite(0x1e, 0, 0x140, 0, 0);
        SpriteRenderer.drawSprite(0x23, 0xb4, 0x28, 0, 0);
    }

    /**
     * Reads a bundled resource through the midlet's class and returns an array exactly as long as
     * the data read. It returns null if the resource is not found or if an IOException happens
     * before the copy.
     */
    private static byte[] readResource(String path) {
        byte[] resultData = null;
        try {
            InputStream stream;
            stream = midlet.getClass().getResourceAsStream(path);
            if (stream != null) {
                // Reading continues while read returns more than zero, so end of stream (-1) or a
                // zero-length read stops the loop. Each read appends after the bytes already in
                // readBuffer.
                int got = stream.read(readBuffer);
                int total = 0;
                int capacity = 0x2710;
                while (got > 0) {
                    total += got;
                    capacity -= got;
                    got = stream.read(readBuffer, total, capacity);
                }
                // Only the filled part of the shared buffer is copied, so callers get their own
                // array that later reads will not overwrite.
                resultData = new byte[total];
                System.arraycopy(readBuffer, 0, resultData, 0, total);
                stream.close();
            }
        } catch (IOException e) {
        }
        return resultData;
    }

    /**
     * Loads the text header, selects the language, loads text banks 2, 1, 3 and 4, then builds the
     * fonts and the more-games panel, and finally reads line heights. Any exception ends the
     * sequence silently, leaving later steps undone.
     */
    private static void initResources(Arkanoid arkanoid) {
        try {
            CharMapper.init(arkanoid);
            CharMapper.init(midlet);
            CharMapper.loadHeader(readResource("/hdr"));
            // The locale is set before the text banks load, so each bank comes in for
            // GameClock.languageIndex.
            CharMapper.setLocale(GameClock.languageIndex);
            // A bank is loaded only if CharMapper does not already hold it, so repeated calls skip
            // banks that are already present.
            if (!CharMapper.hasTexts(0x02)) {
                CharMapper.loadTexts(0x02);
            }
            if (!CharMapper.hasTexts(0x01)) {
                CharMapper.loadTexts(0x01);
            }
            if (!CharMapper.hasTexts(0x03)) {
                CharMapper.loadTexts(0x03);
            }
            if (!CharMapper.hasTexts(0x04)) {
                CharMapper.loadTexts(0x04);
            }
            // Nine slots are created and six are used. Image indices match the font indices built
            // from them below.
            fontImages = new Image[9];
            try {
                fontImages[4] = Image.createImage("/smallfont.png");
                fontImages[5] = Image.createImage("/smallfont_highlight.png");
                fontImages[0] = Image.createImage("/fnt_ark_small.png");
                fontImages[1] = Image.createImage("/fnt_ark_big.png");
                fontImages[3] = Image.createImage("/fnt_ark_smallpinknumbers.png");
                fontImages[2] = Image.createImage("/fnt_ark_bigpinknumbers.png");
            } catch (IOException e) {
            }
            fonts = new Object[9];
            byte[] rffSmall = null;
            rffSmall = readResource("/smallfont.rff");
            // Most fonts combine an image with its .rff data from readResource. fonts[5] is built
            // from its image alone.
            fonts[4] = CharMapper.buildFont(fontImages[4], rffSmall);
            // fonts[4] is made current here, so text drawn before any later setFont call uses it.
            CharMapper.setFont(fonts[4]);
            fonts[5] = CharMapper.buildFont(fontImages[5]);
            byte[] rffArkSmall = null;
            rffArkSmall = readResource("/fnt_ark_small.rff");
            fonts[0] = CharMapper.buildFont(fontImages[0], rffArkSmall);
            byte[] rffArkBig = null;
            rffArkBig = readResource("/fnt_ark_big.rff");
            fonts[1] = CharMapper.buildFont(fontImages[1], rffArkBig);
            byte[] rffSmallPink = null;
            rffSmallPink = readResource("/fnt_ark_smallpinknumbers.rff");
            fonts[3] = CharMapper.buildFont(fontImages[3], rffSmallPink);
            byte[] rffBigPink = null;
            rffBigPink = readResource("/fnt_ark_bigpinknumbers.rff");
            fonts[2] = CharMapper.buildFont(fontImages[2], rffBigPink);
            byte[] moreGamesData = null;
            moreGamesData = readResource("/moregames");
            moreGamesPanel.load(moreGamesData);
            // The panel receives five font entries. Slot 2 uses the highlight font and every other
            // slot uses fonts[4].
            Object[] widgets = new Object[5];
            widgets[0] = fonts[4];
            widgets[2] = fonts[5];
            widgets[3] = fonts[4];
            widgets[4] = fonts[4];
            widgets[1] = fonts[4];
            moreGamesPanel.setItems(widgets);
            // Line heights are read after every font has been built. Menu layout and the score
            // table positions use lineHeights.
            SpriteRenderer.readLineHeights();
            moreGamesPanel.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the help screen on page 0. It joins that page's texts with "|" between them and passes
     * the result to CharMapper.wrapLines with a fresh 40-entry array, width 233 and 124.
     */
    static void showHelp() {
        CharMapper.setFont(fonts[0]);
        Backdrop.resetBackgroundRing();
        Backdrop.initParticles();
        helpPageIndex = 0;
        TextBuffer allText = new TextBuffer(400,
            CharMapper.getText(0xa2, null).getEncoding());
        for (int i = 0; i < helpPages[helpPageIndex].length; i++) {
            allText.append(CharMapper.getText(helpPages[helpPageIndex][i], null)).appendString("|");
        }
        CharMapper.wrapLines(allText, new short[40], 233, (short) 124);
    }

    /**
     * Key 6 leaves help: it goes to state 307 unless screenState is 5. In that case it clears
     * screenState, adds the time since GameLogic.lastStateMillis to GameClock.pausedMillis, and
     * reopens the pause menu. Keys 3 and 2 page forward and back within 0 to 14, rebuilding the
     * wrapped text for the new page.
     */
    static void updateHelp() {
        Backdrop.updateBackgroundRing();
        Backdrop.moveParticles();
        if (GameCanvas.consumeKey((byte) 6, true)) {
            if (GameLogic.screenState != 5) {
                GameClock.setState(307);
            } else {
                GameLogic.screenState = 0;
                GameClock.pausedMillis += System.currentTimeMillis()
                    - GameLogic.lastStateMillis;
                GameLogic.openPauseMenu();
            }
        } else if (GameCanvas.consumeKey((byte) 3, true)) {
            if (helpPageIndex + 1 < helpPageCount) {
                helpPageIndex++;
                TextBuffer allText = new TextBuffer(400,
                    CharMapper.getText(0xa2, null).getEncoding());
                for (int i = 0; i < helpPages[helpPageIndex].length; i++) {
                    allText.append(CharMapper.getText(helpPages[helpPageIndex][i], null))
                        .appendString("|");
                }
                CharMapper.wrapLines(allText, new short[40], 233, (short) 124);
            }
        } else if (GameCanvas.consumeKey((byte) 2, true)) {
            if (helpPageIndex - 1 >= 0) {
                helpPageIndex--;
                TextBuffer allText = new TextBuffer(400,
                    CharMapper.getText(0xa2, null).getEncoding());
                for (int i = 0; i < helpPages[helpPageIndex].length; i++) {
                    allText.append(CharMapper.getText(helpPages[helpPageIndex][i], null))
                        .appendString("|");
                }
                CharMapper.wrapLines(allText, new short[40], 233, (short) 124);
            }
        }
    }

    /**
     * Draws one row per id of the current page from (5, 15), 233 pixels wide, then the page label
     * and blinking arrows placed as on the score tables. For example, page 12 gives "12/15", 5
     * characters, so textW is 45.
     */
    static void paintHelp(Graphics g) {
        paintBackdrop(g);
        short[] lineNums = new short[helpPages[helpPageIndex].length];
        TextBuffer[] lines = new TextBuffer[helpPages[helpPageIndex].length];
        for (short i = 0; i < helpPages[helpPageIndex].length; i++) {
            lineNums[i] = i;
            lines[i] = CharMapper.getText(helpPages[helpPageIndex][i], null);
        }
        SpriteRenderer.drawTextList(g, lineNums, lines, 5, helpTextY, 233, 0, Graphics.TOP | Graphics.LEFT);
        TextBuffer pageText = new TextBuffer(
            String.valueOf(helpPageIndex + 1).length() + 1
            + String.valueOf(helpPages.length).length(),
            CharMapper.getText(0xa2, null).getEncoding());
        pageText.appendString(String.valueOf(helpPageIndex + 1));
        pageText.appendString("/");
        pageText.appendString(String.valueOf(helpPages.length));
        CharMapper.setFont(fonts[0]);
        SpriteRenderer.drawTextAligned(pageText, 120, 325, Graphics.BASELINE | Graphics.HCENTER);
        int textW = 9 * ((helpPageIndex + 1) + "/" + helpPages.length).length();
        if (helpPageIndex > 0 && GameClock.frameCount % 20 < 10) {
            SpriteRenderer.drawSprite(0xd3,
                120 - textW / 2 - (SpriteRenderer.frames[0xd3][3] << 1),
                320 - SpriteRenderer.frames[0xd3][4], 0, 0);
        }
        if (helpPageIndex < helpPageCount - 1 && GameClock.frameCount % 20 < 10) {
            SpriteRenderer.drawSprite(0xd4,
                120 + textW / 2 + SpriteRenderer.frames[0xd4][3],
                320 - SpriteRenderer.frames[0xd4][4], 0, 0);
        }
        GameClock.setSoftKeys(-1, 206);
    }

    /**
     * Chooses a looping track for the current state: track 9 for state 25, track 10 for the group
     * that includes the credits and hint screens, and track 0 for the menu screens. A track is
     * restarted only when its player slot is empty, so moving between states in the same group
     * keeps the music playing. Unlisted states leave sound as it is.
     */
    static void loadSoundForState() {
        switch (GameClock.currentState) {
            case 25:
                if (Level.players[9] == null) {
                    Level.stopSounds();
                    Level.playSound((byte) 9, true);
                }
                break;
            case 33:
            case 34:
            case 85:
            case 86:
            case 87:
            case 134:
            case 435:
                if (Level.players[10] == null) {
                    Level.stopSounds();
                    Level.playSound((byte) 10, true);
                    return;
                }
                break;
            case 72:
            case 73:
            case 75:
            case 76:
            case 79:
            case 80:
            case 82:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 94:
            case 99:
            case 307:
                if (Level.players[0] == null) {
                    Level.stopSounds();
                    Level.playSound((byte) 0, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when both MG_Impl and MG_PRODUCTS are present, MG_Impl in lower case is
     * "wap", "static" or "wapstatic", and MG_PRODUCTS is not empty. For example, MG_Impl "WAP"
     * with a non-empty product list gives true, while "off" or any other value gives false.
     */
    static boolean isMoreGamesEnabled() {
        String mgImpl = Arkanoid.instance.getAppProperty("MG_Impl");
        if (mgImpl != null) {
            String prods = Arkanoid.instance.getAppProperty("MG_PRODUCTS");
            if (prods != null) {
                String mgImplLower = mgImpl.toLowerCase();
                if (mgImplLower.compareTo("off") == 0) {
                    return false;
                }
                if (mgImplLower.compareTo("wap") == 0
                    || mgImplLower.compareTo("static") == 0
                    || mgImplLower.compareTo("wapstatic") == 0) {
                    prods = Arkanoid.instance.getAppProperty("MG_PRODUCTS");
                    if (prods.compareTo("") == 0) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
