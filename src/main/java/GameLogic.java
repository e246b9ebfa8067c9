/*
 * Runs the game's session logic and drawing for a set of GameClock states, with all data held in
 * static fields: score, lives, area and stage position, ten parallel ball-slot arrays, the paddle,
 * falling items, dialogs and the stage's sprite-group tree. Each group of states has an init
 * method that sets up data for the GameClock.currentState just entered, an update method and a
 * paint method. The update methods first pass input to updateOverlay (pause menu, dialogs, help)
 * and do nothing more while screenState is not 0. Otherwise they advance play and move on with
 * GameClock.setState. The paint methods draw the state and end with drawOverlay. Stage layouts are
 * read from binary resources: loadLevelData reads the area index tables, and entering state 21
 * reads one stage's sprite groups and movement paths.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameLogic {
    /**
     * Lives left; decrementLives takes one on each lost ball-out or drop sequence, and addLife
     * stops adding at 99. Modes 200 and 300 set it to 0, so the first loss ends the run there.
     */
    private static int lives;
    /**
     * Area index used for stageBests, levelStageIds and Scene drawing; state 20 and state 21 copy
     * it from Backdrop.menuIndex, and -1 marks that no area has been chosen yet.
     */
    private static int currentLevel = -1;
    /**
     * Position within the current area's stage list; advanceStage steps it, and at 12 the area
     * counts as finished.
     */
    static int stageIndex = -1;
    /**
     * Milliseconds of stage time left; state 23 subtracts GameClock.frameMillis each frame, and at
     * or below 0 the stage times out; the stage-clear screens pay 300 points for each whole second
     * still left.
     */
    static int timeLimit;
    /**
     * Stage time read from the stage header in state 21; outside time attack it is whole seconds
     * (timeLimit is stageSeconds * 1000), in time attack the carried seconds are added to it times
     * ten.
     */
    static int stageSeconds;
    /**
     * Holds carried time: state 26 and 126 store the whole seconds left, advanceStage stores
     * stageSeconds at the end of an area, and state 21 in time attack adds it (times ten) to the
     * next stage's time before clearing it.
     */
    private static long elapsedTicks;
    /**
     * Per-entry level numbers read by loadLevelData; advanceStage picks currentLevel from it using
     * levelIndex.
     */
    private static short[] levelOrder;
    /**
     * Stage count of each entry read by loadLevelData; it sizes the score tables on the first load
     * and bounds the loops in resetGame and loadLevel.
     */
    private static short[] levelStageCount;
    /**
     * Highest stage index reached in each of the five areas; a value of 12 means the area is
     * finished, which is what isLevelDone tests.
     */
    static short[] stageBests = new short[5];
    /**
     * Index into levelOrder; state 26 and 126 set it from Backdrop.menuIndex, and it also indexes
     * stageScores and targetScores on the score panels.
     */
    private static int levelIndex;
    /**
     * Sum of all stage counts, computed once on the first loadLevelData call.
     */
    private static int totalStages;
    /**
     * Number of entries in levelStageCount at the first load; it sizes stageScores and bounds the
     * reset loops.
     */
    static int levelCount;
    static int levelCountCopy;
    /**
     * Best round score per area and stage in mode 100, raised in state 26 when a round beats the
     * stored value.
     */
    static int[][] stageScores;
    /**
     * Best round score per area and stage in time attack (mode 300), raised in state 126;
     * resetGame clears it.
     */
    static int[][] targetScores;
    /**
     * Rows of item codes handed to Menu; openPauseMenu replaces it with a six-row table each time
     * the pause menu opens.
     */
    private static short[][] menuItems = {{93}, {98, 99, 100, 101}, {94}};
    /**
     * Two single-item rows laid out under a dialog; showMessage uses this order unless screenState
     * is 6 or 9, when it uses the swapped copy below.
     */
    private static short[][] dialogRows;
    private static short[][] dialogRowsSwapped;
    /**
     * Counts up towards 322 on each panel draw; until it gets there the score panels draw nothing,
     * which delays their slide-in.
     */
    private static int slideDelay;
    /**
     * Horizontal offset of the score panel rows; it starts at 480 and shrinks to 0, with alternate
     * rows shifted left or right by it.
     */
    private static int slideOffset;
    /**
     * Pixels the paddle moves this frame, derived from paddleSpeedCounter in updatePaddleMovement.
     */
    private static int paddleStep;
    /**
     * Column chosen in paddleSpriteSets for the current set; setPaddleSlot keeps paddleSprite,
     * paddleSize and paddleHeight in step with it.
     */
    static int paddleSlot;
    static int paddleHeight;
    /**
     * Paddle width in pixels, read from the paddle sprite's frame data; every paddle hit test and
     * the x clamp use half of it.
     */
    static int paddleSize;
    private static int paddleSprite;
    /**
     * Frames of paddle shake left; drawPaddleSprites reads shakeTable from its start as this
     * counts down, and a paddle hit resets it to the table length.
     */
    static int shakeLeft;
    private static int upperShakeLeft;
    /**
     * Cleared by the loss sequences so drawPaddleSprites stops drawing the paddle; initSystemState
     * sets it again on every state entry.
     */
    private static boolean drawEnabled;
    /**
     * Frame counter of the loss sequences in states 24, 42 and 203; puffs spawn on every third
     * frame and the sequence ends once it passes 36.
     */
    private static int dropFrames;
    /**
     * Width of sprite 188 in pixels; ballSpriteHalf is half of it and centres trails and the flash
     * rings drawn around balls.
     */
    static final int ballSpriteSize;
    private static int ballSpriteHalf;
    /**
     * Ball centre x in whole pixels per slot, copied from ballPosition after each move; drawing
     * and proximity tests read it.
     */
    static int[] ballX;
    static int[] ballY;
    /**
     * Frames each ball stays frozen after spawning; isBallWaiting counts it down, and while it is
     * odd the ball is not drawn, so it blinks.
     */
    private static byte[] ballSpawnTimer;
    /**
     * Second freeze counter per ball, counted down by isBallWaiting only after ballSpawnTimer
     * reaches 0.
     */
    private static byte[] ballPauseTimer;
    private static int[] ballSpeedFactor;
    private static int speedFactor;
    /**
     * Number of occupied ball slots; spawn functions raise it, removeBall lowers it, and when it
     * and pendingBalls are both 0 at the end of updateBalls, the loss state 24 begins.
     */
    private static byte ballCount;
    /**
     * Balls owed to the player; state 41 spawns one ball at the screen centre when this is above 0
     * and then zeroes it.
     */
    static byte pendingBalls;
    private static int[] ballAngle;
    private static byte[] ballType;
    /**
     * Per-ball mode: 0 free, 1 pinned to a target sprite for a few frames (tryLink), 3 held on the
     * paddle, 5 skipped by updateBalls and replaced in state 40, 6 pulled along by trackSprite.
     */
    static byte[] ballMode;
    /**
     * Draw counter for mode 1, advanced in drawGameScene; the ball stays on its target for the
     * first nine counts and returns to mode 0 after 30.
     */
    private static int[] ballModeTimer;
    private static short[] ballAttachSource;
    private static short[] ballAttachTarget;
    static int paddleX;
    static int paddleY;
    /**
     * Paddle acceleration from 0 to 100; it gains 18 per frame while a direction key is held and
     * loses 15 per frame after release.
     */
    private static int paddleSpeedCounter;
    private static int upperPaddleY;
    /**
     * 0 moves the paddle towards larger x, 1 towards smaller x, and 112 means no direction key
     * this frame; bounce steering reads the same value.
     */
    private static byte paddleDirection;
    /**
     * Overlay state: 0 none, 1 pause menu, 2 and 3 confirmation dialogs, 4, 7 and 8 messages
     * waiting for a key, 5 help, 6 a retry dialog; play updates stop while it is not 0.
     */
    static int screenState;
    /**
     * Wall-clock time when the pause menu opened; closing the menu adds the time since then to
     * GameClock.pausedMillis.
     */
    static long lastStateMillis;
    /**
     * Score of the whole run, shown on the HUD; addScore and the time bonuses raise it together
     * with roundScore.
     */
    private static int totalScore;
    /**
     * Score earned in the current stage; the clear panels count it up first and subtract it from
     * totalScore to find where the total count starts.
     */
    private static int roundScore;
    /**
     * Count of minigame rounds entered, raised in state 434; advanceStage stores it as
     * bestMinigameStage with a new best minigame score.
     */
    static int clearCount;
    /**
     * Sum of stageBests over the five areas, from 0 to 60.
     */
    static int progressTotal;
    /**
     * Snapshot taken in mode 100 by advanceStage and restored by state 20 when GameCore.actionCode
     * has bit 4, so a run can resume with the same area, lives and score.
     */
    static int savedArea;
    static int savedScore;
    static int savedLives;
    /**
     * Best progressTotal reached at the area held in bestProgress; it resets to 0 whenever a
     * higher area index is saved.
     */
    private static int bestScore;
    private static int bestProgress;
    static int bestMinigameStage;
    static int bestMinigameScore;
    static int lastStageIndex;
    static int lastScore;
    static int lastTime;
    /**
     * Number of characters of the intro text shown so far; state 30 adds one every fifth tick,
     * giving a typewriter effect.
     */
    private static int titleCharIndex;
    private static TextBuffer titleText;
    /**
     * Pages of text ids for the state 30 screen; on each page, entries 1 and 4 are replaced by
     * area-specific texts when drawn.
     */
    private static short[][] titleLines;
    private static int titleLineCount;
    private static int titleLine;
    private static int titleY;
    /**
     * Message box geometry worked out by showMessage and read by drawMessage and the dialog menu
     * layout.
     */
    private static int messageScroll;
    private static int messageFont;
    private static int messageY;
    private static int messageBottom;
    private static int messageBoxY;
    private static int messageBoxHeight;
    /**
     * Text id of the message on screen, kept in a one-element array because drawMessage passes it
     * to SpriteRenderer as a list.
     */
    private static short[] messageText;
    private static boolean secondOptionChosen;
    private static boolean firstOptionChosen;
    private static boolean showMessageBox;
    /**
     * Paddle sprite numbers indexed [set][slot]; slot 0 is the plain paddle, slot 1 is used while
     * BattleManager.slowActive and slot 2 while rapidActive, and drawing also adds small offsets
     * to these numbers for shake and held-ball frames.
     */
    private static int[][] paddleSpriteSets;
    static final byte paddleSetCount;
    /**
     * Paddle set in use; state 20 loads sprite groups for it and state 435 picks one at random for
     * the minigame.
     */
    static byte currentSet;
    private static boolean ballLaunched;
    /**
     * Game mode: 100, 200 and 300 select different rules throughout this class (lives, stage
     * loading, score tables and the next state after a clear).
     */
    static int gameMode;
    /**
     * Minigame kind, 201, 202 or 203, fixed while state 21 loads the stage from the first cannon
     * or explosive sprite it finds.
     */
    static int minigameType;
    /**
     * When set, state 21 reloads the current stage instead of picking a new one and, in mode 200,
     * takes the round score back off the total.
     */
    public static boolean retryStage;
    /**
     * Pixel offset of the pause band's slide-in, grown by 10 per frame in drawOverlay and reset
     * whenever the pause menu is not showing.
     */
    private static int transitionOffset;
    /**
     * Frames until the next bonus light drops in mode 100, set to a random 200 to 399 on launch
     * and on state 36.
     */
    private static int bonusCountdown;
    private static byte[] stageDone;
    /**
     * Frame number at which the round count finished, from which the total count on the score
     * panels advances.
     */
    private static int countStartFrame;
    /**
     * Blink counter: on the clear panels it counts blink frames up to scoreBlinkLimit; in the HUD,
     * addLife sets it to the limit and drawGameScene counts it down while the lives figure blinks.
     */
    private static int scoreBlinkCount;
    private static int scoreBlinkLimit;
    /**
     * Values the score panels show this frame; the update code compares them with the real scores
     * to decide whether a key press only finishes the counting.
     */
    private static int displayedRoundScore;
    private static int displayedScore;
    /**
     * Index into GameCore.fonts for the blinking figure; fonts 3 and 2 alternate on the main
     * panels.
     */
    private static short scoreColorIndex;
    /**
     * Set by a key press to jump the round count, and then the total count, to their final values.
     */
    private static boolean skipRoundCount;
    private static boolean skipTotalCount;
    private static boolean roundCountDone;
    static int timeBonusTotal;
    static int lastTimeSeconds;
    /**
     * Horizontal step between bonus light icons, also used as their y position.
     */
    private static int lightIconStep;
    private static int lightsY;
    /**
     * Text drawn after the bonus light count on the stage-clear panel, built from the five-light
     * maximum.
     */
    private static String bonusCountSuffix;
    /**
     * Frames between minigame item drops is this plus a random part below fallDelayRange; it falls
     * by one every 400 frames.
     */
    private static int fallBaseDelay;
    private static int fallDelayRange;
    /**
     * Counts every updateScoreState call, including those while an overlay is open.
     */
    private static int minigameTicks;
    /**
     * Countdown to the next minigame drop; an item spawns once it reaches 0 and a free slot
     * exists.
     */
    private static int fallTimer;
    /**
     * Minigame drop point, swept back and forth between x 10 and 206 by dropSpeed pixels per
     * frame.
     */
    private static int dropX;
    private static int dropSpeed;
    private static int dropDirection;
    /**
     * Falling item slots (32), shared by the minigame and, in slot 0 only, the main game's bonus
     * light; positions are whole pixels of the sprite's top-left, drawn 12 pixels further in.
     */
    private static int[][] fallingPositions;
    private static int[] fallingAge;
    private static byte[] fallingActive;
    /**
     * 1 marks a minigame item that ends the run when caught; 0 items score when caught and end the
     * run when missed.
     */
    private static byte[] fallingIsHazard;
    private static int[] fallingSpeed;
    /**
     * Bonus light position in the MathUtil.toFixed scale; each frame it is copied to
     * fallingPositions[0] in pixels for drawing and the catch test.
     */
    private static int[] bonusPos;
    private static int bonusAngle;
    private static int bonusWave;
    private static int bonusFlashTimer;
    /**
     * Bonus lights collected, at most 5; a stage clear with all five resets it and goes to state
     * 200.
     */
    private static int bonusCount;
    /**
     * Frames of the current minigame run; every 400th frame makes drops faster and more frequent.
     */
    private static int minigameFrames;
    /**
     * Points from the minigame run, 25 per caught item; each time it reaches a multiple of 500 a
     * life is added.
     */
    private static int minigameScore;
    /**
     * Extra hits counted in mode 200, paid at 100 points each when the stage clears.
     */
    static int bonusHitCount;
    private static int bonusFallSpeed;
    private static int lightsRowWidth;
    private static int lightsBaseX;
    /**
     * Frame counter of the exit animation in states 40 and 41; it wraps to 0 after the last frame.
     */
    private static int levelAnimTimer;
    /**
     * Sprite group tree read in state 21: per group, its ObjectPool sprite indexes, the paths it
     * plays in turn, its position and its children.
     */
    private static short[][] groupSprites;
    private static short[][] groupFrames;
    private static short[][] groupPos;
    private static short[] groupFrameIndex;
    private static short[] groupSeqIndex;
    private static short[][] groupChildren;
    /**
     * Movement paths of the stage: per path, a list of (x step, y step) byte pairs that moveGroup
     * adds to a group's position one per frame.
     */
    private static byte[][][] stageFrames;
    /**
     * Stage numbers per area, read by loadLevelData; state 21 maps (currentLevel, stageIndex)
     * through it to the stage record in the resource.
     */
    private static int[][] levelStageIds;
    /**
     * Resource that openLevelStream opens; loadLevelData sets it, so it must run before any stage
     * is read.
     */
    private static String levelResourceName;
    /**
     * True until the first loadLevelData call has sized the score tables; later loads keep those
     * sizes.
     */
    private static boolean firstLoad;
    /**
     * Half of the 14-pixel ball in the MathUtil.toFixed scale; every paddle, wall and object test
     * measures the ball's edges with it.
     */
    private static int ballHalfSize;
    /**
     * Normal ball speed (6 pixels per update); ballSpeedNow returns to it when boosts and
     * slowdowns run out.
     */
    static final int ballSpeed;
    static final int trailSpeed;
    static final int slowSpeed;
    private static int boostSpeed;
    private static int speedDecay;
    private static int smashSpeed;
    static final int screenWidth;
    static final int screenHeight;
    static final int playfieldHeight;
    /**
     * Bottom of the paddle's catch band, 12 pixels below playfieldHeight (y 280), so a falling
     * ball counts as hitting the paddle between y 280 and 292.
     */
    private static int paddleBottomY;
    private static int catchBottomY;
    private static int upperPaddleTopY;
    private static int upperPaddleBottomY;
    /**
     * Largest ratio of horizontal to vertical speed, 1.5, that clampBallSlope allows after each
     * move.
     */
    private static int maxSlope;
    /**
     * Extra y offset of the paddle in pixels for each frame of the bounce animation; frame 0 is
     * the rest position.
     */
    static final int[] paddleOffsets;
    /**
     * Ball position and velocity per slot in the MathUtil.toFixed scale; ballX and ballY are the
     * whole-pixel copies.
     */
    static int[][] ballPosition;
    static int[][] ballVelocity;
    static int[] ballSpeedNow;
    /**
     * Slot state per ball: 0 free, 1 normal, 2 short-lived (removed at its first hit in
     * updateBalls).
     */
    static byte[] ballActive;
    /**
     * Updates left before setBallSpeed's temporary speed ends; updateBalls restores the normal
     * speed at 0.
     */
    static int slowdownTicks;
    /**
     * Updates left on a ball's boosted speed; for the last 24 it decays back towards ballSpeed.
     */
    private static int[] boostTimer;
    /**
     * Paddle bounce frame, 0 when idle and 1 to 8 while bouncing; hits during frames 1 to 8 turn
     * into smashes.
     */
    static int paddleBounceFrame;
    private static int timeBlinkFont;
    static final short[][] brickTable;
    static final short[][] bonusTable;
    /**
     * Offsets added to the paddle sprite number while it shakes, read from the start as shakeLeft
     * counts down.
     */
    static final byte[] shakeTable;

    static {
        dialogRows = new short[][]{{96}, {95}};
        dialogRowsSwapped = new short[][]{{95}, {96}};
        drawEnabled = true;
        // Frame 188 column 3 gives the sprite's width; the half is kept for centring effects on
        // the ball.
        ballSpriteHalf = (ballSpriteSize = SpriteRenderer.frames[188][3]) >> 1;
        ballX = new int[10];
        ballY = new int[10];
        ballSpawnTimer = new byte[10];
        ballPauseTimer = new byte[10];
        ballSpeedFactor = new int[10];
        ballAngle = new int[10];
        ballType = new byte[10];
        ballMode = new byte[10];
        ballModeTimer = new int[10];
        ballAttachSource = new short[10];
        ballAttachTarget = new short[10];
        // The paddle rests at y 280, the same line as playfieldHeight, which the hit tests use as
        // the paddle top.
        paddleY = 280;
        // The upper paddle is drawn at a y equal to the height of sprite 342, the plain paddle of
        // set 1.
        upperPaddleY = SpriteRenderer.frames[342][4];
        paddleDirection = 0;
        bestScore = 0;
        bestProgress = 0;
        bestMinigameStage = 0;
        bestMinigameScore = 0;
        titleCharIndex = 0;
        // titleLineCount comes from the array itself, so adding a row to titleLines is enough for
        // the title pager in updateSystemState to reach it.
        titleLineCount = (titleLines = new short[][]{{154, 0, 155, 156, 0, 157, 158, 159, 160, 161}}).length;
        messageText = new short[1];
        paddleSpriteSets = new int[][]{{109, 112, 117, 414}, {342, 345, 375, 418}, {324, 327, 330, 416},
                {333, 336, 339, 417}, {315, 318, 321, 415}};
        // paddleSetCount follows the table, so state 435's random pick covers every row added
        // here.
        paddleSetCount = (byte) paddleSpriteSets.length;
        currentSet = 0;
        ballLaunched = false;
        gameMode = 0;
        retryStage = false;
        transitionOffset = 0;
        bonusCountdown = 0;
        stageDone = new byte[5];
        countStartFrame = 0;
        scoreBlinkCount = 0;
        scoreBlinkLimit = 20;
        displayedRoundScore = 0;
        // totalScore and roundScore are still 0 here, so this starts displayedScore at 0; drawScorePanel
        // resets it on every frame anyway.
        displayedScore = totalScore - roundScore;
        scoreColorIndex = 3;
        skipRoundCount = false;
        skipTotalCount = false;
        roundCountDone = false;
        timeBonusTotal = 0;
        lastTimeSeconds = 0;
        // One light icon plus a 2-pixel gap sets both the horizontal step between bonus lights and
        // their row height.
        lightsY = lightIconStep = SpriteRenderer.frames[226][3] + 2;
        bonusCountSuffix = new StringBuffer().append("/").append(String.valueOf(5)).toString();
        fallingPositions = new int[32][2];
        fallingAge = new int[32];
        fallingActive = new byte[32];
        fallingIsHazard = new byte[32];
        fallingSpeed = new int[32];
        bonusPos = new int[2];
        bonusAngle = 0;
        bonusWave = 0;
        bonusFlashTimer = 0;
        bonusCount = 0;
        minigameFrames = 0;
        bonusHitCount = 0;
        // Half a pixel per frame in the MathUtil.toFixed scale, the steady part of the bonus
        // light's fall.
        bonusFallSpeed = MathUtil.toFixed(5) / 10;
        lightsRowWidth = lightIconStep * 5;
        // Centres the five-light row on x 120: with a 20-pixel step the row is 100 wide and the
        // base is 120 - 50 + 10 = 80, giving icons at 80, 100, 120, 140 and 160.
        lightsBaseX = 120 - (lightsRowWidth >> 1) + (lightIconStep >> 1);
        levelAnimTimer = 0;
        firstLoad = true;
        ballHalfSize = MathUtil.toFixed(14) >> 1;
        // Each "* 30 / 30" leaves its value unchanged, so the speeds are 6, 8, 4, 8, 0.3 and 14
        // pixels per update in the MathUtil.toFixed scale.
        ballSpeed = MathUtil.toFixed(6) * 30 / 30;
        trailSpeed = MathUtil.toFixed(8) * 30 / 30;
        slowSpeed = MathUtil.toFixed(4) * 30 / 30;
        boostSpeed = MathUtil.toFixed(8) * 30 / 30;
        speedDecay = MathUtil.toFixed(3) / 10 * 30 / 30;
        smashSpeed = MathUtil.toFixed(14) * 30 / 30;
        screenWidth = MathUtil.toFixed(240);
        screenHeight = MathUtil.toFixed(320);
        paddleBottomY = (playfieldHeight = MathUtil.toFixed(280)) + MathUtil.toFixed(12);
        // catchBottomY sets the lowest point at which a falling item still counts as caught.
        catchBottomY = playfieldHeight + MathUtil.toFixed(8);
        // The upper paddle's hit band runs from y 0 down to four thirds of the height of sprite
        // 342.
        upperPaddleBottomY = (upperPaddleTopY = MathUtil.toFixed(0))
                + MathUtil.toFixed((SpriteRenderer.frames[342][4] << 2) / 3);
        maxSlope = MathUtil.toFixed(15) / 10;
        // During a bounce the paddle dips up to 10 pixels higher and then settles back over eight
        // frames.
        paddleOffsets = new int[]{0, -6, -10, -10, -6, -5, -3, -2, -1};
        ballPosition = new int[10][2];
        ballVelocity = new int[10][2];
        ballSpeedNow = new int[10];
        ballActive = new byte[10];
        slowdownTicks = 0;
        boostTimer = new int[10];
        paddleBounceFrame = 0;
        timeBlinkFont = 2;
        brickTable = new short[][]{{137, 2}, {142, 3}, {135, 2}, {152, 3}, {145, 3}, {139, 3}, {157, 2}, {148, 4},
                {159, 1}, {160, 1}, {161, 1}, {179, 2}, {162, 3}, {175, 4}, {168, 5}, {173, 2}, {181, 4}, {165, 3}};
        bonusTable = new short[][]{{257, 257}, {258, 258}, {259, 259}, {258, 258}};
        shakeTable = new byte[]{1, 1, 1, 2, 0, 1, 0};
    }

    // Handles input for the pause menu, confirmation dialogs and the help overlay.
    private static void updateOverlay() {
        // States 34 and 134 run the area map update here and states 33 and 435 take no overlay
        // input; the other states go through the screenState cases.
        if (GameClock.currentState != 34 && GameClock.currentState != 134) {
            if (GameClock.currentState != 33 && GameClock.currentState != 435) {
                if (screenState == 5) {
                    GameCore.updateHelp();
                    return;
                }
                // The extra tests cannot fail once screenState is 0, so key 6 opens the pause menu
                // whenever no overlay is open; the keys are reset so the press does not also reach
                // play.
                if (screenState == 0 && screenState != 4 && screenState != 7 && screenState != 8) {
                    if (GameCanvas.consumeKey((byte) 6, false)) {
                        openPauseMenu();
                        GameCanvas.resetKeys();
                        return;
                    }
                } else if (screenState == 1) {
                    Menu.update();
                    if (Menu.confirmed) {
                        // Menu.itemIndices holds the chosen option within each row, so the pair picks
                        // one item code out of a multi-option row.
                        byte selected = Menu.itemIndices[Menu.activeItem];
                        switch (Menu.items[Menu.activeItem][selected]) {
                            case 88:
                                screenState = 5;
                                return;
                            case 92:
                                screenState = 3;
                                showMessage(134, 160);
                                return;
                            case 93:
                                screenState = 0;
                                // The time since the menu opened goes into GameClock.pausedMillis
                                // before play resumes.
                                GameClock.pausedMillis += System.currentTimeMillis() - lastStateMillis;
                                return;
                            case 94:
                                screenState = 2;
                                // These ranges are the play states; from there the exit question
                                // uses text 261 and a yes goes back to the main menu, while
                                // elsewhere it uses text 133 and a yes ends the application.
                                if (GameClock.currentState >= 20 && GameClock.currentState <= 24
                                        || GameClock.currentState >= 120 && GameClock.currentState <= 124
                                        || GameClock.currentState >= 200 && GameClock.currentState <= 203
                                        || GameClock.currentState >= 40 && GameClock.currentState <= 42) {
                                    showMessage(261, 160);
                                    return;
                                }
                                showMessage(133, 160);
                                return;
                            default:
                                Menu.confirmed = false;
                                return;
                        }
                    }
                    // A changed option applies at once: the sound rows set Level.soundVolume to
                    // the option index and play a test sound, and the vibration rows switch
                    // GameCanvas.vibrateOn, vibrating for 100 ms when turned on.
                    if (Menu.changed) {
                        byte selected = Menu.itemIndices[Menu.activeItem];
                        switch (Menu.items[Menu.activeItem][selected]) {
                            case 97:
                            case 99:
                            case 100:
                            case 101:
                                Level.soundEnabled = true;
                                Level.soundVolume = Menu.itemIndices[Menu.activeItem];
                                Level.stopSounds();
                                Level.playSound((byte) 3, false);
                                return;
                            case 98:
                                Level.soundEnabled = false;
                                return;
                            case 102:
                                GameCanvas.vibrateOn = true;
                                GameCanvas.vibrate(100);
                                break;
                            case 103:
                                GameCanvas.vibrateOn = false;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (screenState == 2) {
                    readMenuInput();
                    // In the exit dialog the first option returns to the pause menu; the second
                    // leaves play for state 307, turning mode 200 back into 100, or ends the
                    // application outside play.
                    if (firstOptionChosen) {
                        screenState = 0;
                        GameClock.pausedMillis += System.currentTimeMillis() - lastStateMillis;
                        openPauseMenu();
                        return;
                    }
                    if (secondOptionChosen) {
                        if (GameClock.currentState >= 20 && GameClock.currentState <= 24
                                || GameClock.currentState >= 120 && GameClock.currentState <= 124
                                || GameClock.currentState >= 200 && GameClock.currentState <= 203
                                || GameClock.currentState >= 40 && GameClock.currentState <= 42) {
                            if (gameMode == 200) {
                                gameMode = 100;
                            }
                            screenState = 0;
                            GameClock.setState(307);
                            return;
                        }
                        Arkanoid.instance.destroyApp(true);
                        Arkanoid.instance.notifyDestroyed();
                        return;
                    }
                } else {
                    // In the dialog opened by item 92 the first option returns to the pause menu
                    // and the second falls through to the shared exit below, which goes to state
                    // 34.
                    if (screenState == 3) {
                        readMenuInput();
                        if (firstOptionChosen) {
                            screenState = 0;
                            GameClock.pausedMillis += System.currentTimeMillis() - lastStateMillis;
                            openPauseMenu();
                            return;
                        }
                        if (!secondOptionChosen) {
                            return;
                        }
                    } else {
                        // The retry dialog: the second option goes to the main menu, the first
                        // reloads the same stage through state 21 with retryStage set.
                        if (screenState == 6) {
                            readMenuInput();
                            if (secondOptionChosen) {
                                screenState = 0;
                                GameClock.setState(307);
                                return;
                            }
                            if (firstOptionChosen) {
                                screenState = 0;
                                retryStage = true;
                                GameClock.setState(21);
                                return;
                            }
                            return;
                        }
                        if (screenState == 6) {
                            readMenuInput();
                            if (secondOptionChosen) {
                                screenState = 0;
                                GameClock.setState(307);
                                return;
                            }
                            if (firstOptionChosen) {
                                screenState = 0;
                                retryStage = true;
                                GameClock.setState(21);
                                return;
                            }
                            return;
                        }
                        // Messages that wait for key 5 or 4: screenState 4 continues to state 201,
                        // 7 to state 36 and 8 to state 34.
                        if (screenState == 4) {
                            if (!GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)) {
                                return;
                            }
                            screenState = 0;
                            GameClock.setState(201);
                            return;
                        }
                        if (screenState == 7) {
                            if (!GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)) {
                                return;
                            }
                            screenState = 0;
                            GameClock.setState(36);
                            return;
                        }
                        if (screenState != 8
                                || !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)) {
                            return;
                        }
                    }
                    // Shared by screenState 3's second option and screenState 8's key press.
                    screenState = 0;
                    GameClock.setState(34);
                }
                return;
            }
            return;
        }
        Backdrop.updateAreaMap();
    }

    static void drawOverlay(Graphics graphics) {
        // Shift binds after subtraction, so this centres the band: with a 40-pixel row height the
        // band is 56 high and menuTop is (320 - 56) >> 1 = 132.
        int menuTop = 320 - (Menu.menuRowHeight + 16) >> 1;
        int menuBottom = menuTop + Menu.menuRowHeight + 16;
        int leftX = transitionOffset;
        int rightX = 240 - transitionOffset;
        if (screenState == 1) {
            // The edge lines grow by 10 pixels per frame; once the offset passes 240 it is pinned
            // at 270 and Menu.paint starts drawing the items, so the menu only appears after the
            // slide.
            transitionOffset += 10;
            int bandHeight = Menu.menuRowHeight + 16;
            int lineWidth = leftX;
            // On the first frame the offset is 0, so full-width lines are drawn instead of empty
            // ones.
            if (leftX == 0) {
                lineWidth = 240;
            }
            SpriteRenderer.drawBand(graphics, 0, menuTop, 240, bandHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, menuTop, lineWidth, 1);
            graphics.fillRect(240 - lineWidth, menuTop + bandHeight, lineWidth, 1);
            if (transitionOffset > 240) {
                transitionOffset = 270;
                Menu.paint(graphics);
            }
            // Sprite 185 marks the growing end of each line, moving right along the top and left
            // along the bottom.
            SpriteRenderer.drawSprite(185, leftX, menuTop, 0, 0);
            SpriteRenderer.drawSprite(185, rightX, menuBottom, 0, 0);
            return;
        }
        // Any other overlay resets the offset, so the next pause menu slides in again from the
        // edge.
        if (screenState != 2 && screenState != 3 && screenState != 6 && screenState != 9) {
            if (screenState == 5) {
                transitionOffset = 0;
                GameCore.paintHelp(graphics);
                return;
            }
            transitionOffset = 0;
            return;
        }
        transitionOffset = 0;
        drawMessage(graphics, true);
    }

    static void resetGame() {
        // loadLevel resets lives, position and stage tables; this method also clears the time
        // attack bests and minigame records, then saves record 1.
        loadLevel();
        GameCore.actionCode = 1;
        progressTotal = 0;
        for (int level = 0; level < levelCount; level++) {
            for (int stage = 0; stage < levelStageCount[level]; stage++) {
                targetScores[level][stage] = 0;
            }
        }
        bestMinigameStage = 0;
        bestMinigameScore = 0;
        GameClock.saveRecord(1);
    }

    static void loadLevel() {
        // A new run: three lives, the first stage and paddle set 0, with no bonus lights
        // collected.
        lives = 3;
        levelIndex = 0;
        stageIndex = 0;
        totalScore = 0;
        currentSet = 0;
        bonusCount = 0;
        try {
            loadLevelData("ArkanoidLevels.bin");
        } catch (IOException e) {
            // keeps the previously loaded level data
        }
        // Stage progress and per-stage scores of every area are wiped before the record is saved.
        for (int i = 0; i < 5; i++) {
            stageBests[i] = 0;
            stageDone[i] = 0;
        }
        for (int level = 0; level < levelCount; level++) {
            for (int stage = 0; stage < levelStageCount[level]; stage++) {
                stageScores[level][stage] = 0;
            }
        }
        GameClock.saveRecord(1);
    }

    /**
     * Moves on after a cleared stage: the minigame records its best run, and the other modes
     * advance stageIndex through the 12 stages of an area.
     */
    private static void advanceStage() {
        // Mode 200 keeps the best minigame score with the clearCount it was reached at, then
        // returns to state 100.
        if (gameMode == 200) {
            if (totalScore > bestMinigameScore) {
                bestMinigameScore = totalScore;
                bestMinigameStage = clearCount;
            }
            GameClock.saveRecord(1);
            GameClock.setState(100);
            return;
        }
        // After the twelfth stage the area is finished; if stageBests already showed 12 before
        // this clear, play goes back to the area map in state 34.
        if (++stageIndex >= 12) {
            levelIndex++;
            if (stageBests[currentLevel] == 12) {
                GameClock.setState(34);
            } else {
                // A first finish stores 12 as the best and carries stageSeconds in elapsedTicks
                // before choosing the next state: 134 in time attack, 86 after the bonus stage, 30
                // otherwise.
                stageBests[currentLevel] = (short) Math.max(stageIndex, stageBests[currentLevel]);
                elapsedTicks = stageSeconds;
                if (gameMode == 300) {
                    GameClock.setState(134);
                } else if (isBonusStage()) {
                    GameClock.setState(86);
                } else {
                    GameClock.setState(30);
                }
            }
        } else {
            // Mid-area, mode 100 records how far the area has got, so a later resume in state 21
            // starts from this stage.
            if (gameMode == 100) {
                stageBests[currentLevel] = (short) Math.max(stageIndex, stageBests[currentLevel]);
            }
            currentLevel = levelOrder[levelIndex];
            GameClock.setState(21);
        }
        if (gameMode == 100) {
            // Mode 100 stores a resume snapshot and best progress: for example with bestProgress 1
            // and bestScore 20, saving at area 3 with progressTotal 25 moves bestProgress to 3,
            // resets bestScore to 0 and then raises it to 25.
            progressTotal = stageBests[0] + stageBests[1] + stageBests[3] + stageBests[4] + stageBests[2];
            savedArea = Backdrop.menuIndex;
            savedLives = lives;
            savedScore = totalScore;
            if (savedArea > bestProgress) {
                bestProgress = savedArea;
                bestScore = 0;
            }
            if (savedArea == bestProgress && progressTotal > bestScore) {
                bestScore = progressTotal;
            }
        }
        GameClock.saveRecord(1);
    }

    static void initSystemState() throws IOException {
        drawEnabled = true;
        switch (GameClock.currentState) {
            case 20:
                screenState = 0;
                // The minigame starts in a random area from GameCanvas.randomBelow(5) with no
                // spare lives and three shield segments.
                if (gameMode == 200) {
                    ObjectPool.shieldSegments = 3;
                    int area = GameCanvas.randomBelow(5);
                    lives = 0;
                    currentLevel = area;
                    Backdrop.menuIndex = area;
                    bonusHitCount = 0;
                } else if (gameMode == 100) {
                    currentLevel = Backdrop.menuIndex;
                    // actionCode bit 4 resumes the saved snapshot; bit 1 starts fresh from stage 0
                    // with three lives and switches actionCode to 4 for later entries.
                    if ((GameCore.actionCode & 4) != 0) {
                        // A completed area keeps its stageIndex so that replaying it does not
                        // start from stage 0 here; state 21 resets it when it reaches 12.
                        if (!isLevelDone(currentLevel)) {
                            stageIndex = 0;
                        }
                        levelIndex = savedArea;
                        lives = savedLives;
                        totalScore = savedScore;
                    } else if ((GameCore.actionCode & 1) != 0) {
                        GameCore.actionCode = 4;
                        stageIndex = 0;
                        levelIndex = 0;
                        lives = 3;
                    }
                }
                // Each mode reads its own stage resource, which replaces levelStageIds and
                // levelOrder.
                if (gameMode == 300) {
                    loadLevelData("TimeAttack.bin");
                } else if (gameMode == 100) {
                    loadLevelData("ArkanoidLevels.bin");
                } else {
                    loadLevelData("minigames.bin");
                }
                currentLevel = Backdrop.menuIndex;
                // Each area needs its own list of sprite groups; the switch replaces the wanted
                // list, and the paddle set's groups are added after it.
                switch (Backdrop.menuIndex) {
                    case 0:
                        SpriteRenderer.setWantedGroups(new short[]{29, 18, 92, 15, 40, 22, 21, 20, 10, 9, 39, 11, 14, 16, 48});
                        break;
                    case 1:
                        SpriteRenderer.setWantedGroups(new short[]{29, 18, 94, 15, 40, 24, 25, 26, 10, 9, 39, 11, 14, 16, 49});
                        break;
                    case 2:
                        SpriteRenderer.setWantedGroups(new short[]{29, 18, 93, 15, 40, 3, 74, 10, 9, 39, 11, 14, 13, 16, 50, 5});
                        break;
                    case 3:
                        SpriteRenderer.setWantedGroups(new short[]{29, 18, 95, 15, 40, 53, 54, 55, 10, 9, 39, 11, 14, 16, 52});
                        break;
                    case 4:
                        SpriteRenderer.setWantedGroups(new short[]{29, 18, 96, 15, 40, 32, 33, 34, 10, 9, 39, 11, 14, 16, 51, 12});
                        break;
                    default:
                        break;
                }
                switch (currentSet) {
                    case 0:
                        SpriteRenderer.wantGroup(8);
                        break;
                    case 1:
                        SpriteRenderer.wantGroup(38);
                        SpriteRenderer.wantGroup(35);
                        break;
                    case 2:
                        SpriteRenderer.wantGroup(36);
                        break;
                    case 3:
                        SpriteRenderer.wantGroup(37);
                        SpriteRenderer.wantGroup(42);
                        break;
                    case 4:
                        SpriteRenderer.wantGroup(35);
                        SpriteRenderer.wantGroup(46);
                        SpriteRenderer.wantGroup(44);
                        break;
                    default:
                        break;
                }
                SpriteRenderer.wantGroup(7);
                // Groups left off the wanted list are released as the new ones load, then state 21
                // reads the stage.
                SpriteRenderer.releaseUnwanted = true;
                SpriteRenderer.loadWantedGroups();
                GameClock.setState(21);
                return;
            case 21:
                BattleManager.clearPuffs();
                ballLaunched = false;
                SpriteRenderer.clearParticles();
                // The minigame picks one of its first six stages at random unless it is retrying,
                // in which case the failed round's score is taken back off the total.
                if (gameMode == 200) {
                    if (!retryStage) {
                        stageIndex = GameCanvas.randomBelow(6);
                    } else {
                        ObjectPool.shieldSegments = 3;
                        retryStage = false;
                        totalScore -= roundScore;
                    }
                } else if (gameMode == 300 && stageIndex >= levelStageIds[currentLevel].length) {
                    stageIndex = 0;
                }
                // If stageIndex is past the area's stage list, nothing is loaded and the state
                // does not change.
                if (stageIndex < levelStageIds[currentLevel].length) {
                    pendingBalls = 0;
                    ObjectPool.activeTargets = 0;
                    ObjectPool.bossHealth = 20;
                    currentLevel = Backdrop.menuIndex;
                    // Mode 100 resumes an unfinished area from its best stage; a finished area
                    // keeps its stageIndex, wrapped to 0 once it reaches 12.
                    if (gameMode == 100) {
                        if (!isLevelDone(currentLevel)) {
                            stageIndex = stageBests[currentLevel];
                        }
                        if (stageIndex >= 12) {
                            stageIndex = 0;
                        }
                    }
                    int stageId = levelStageIds[currentLevel][stageIndex];
                    // The resource starts with a table of stage offsets and a table of path
                    // offsets, each as an int count followed by int offsets.
                    DataInputStream stream = openLevelStream();
                    int stageCount = stream.readInt();
                    int[] stageOffsets = new int[stageCount];
                    for (int entry = 0; entry < stageCount; entry++) {
                        stageOffsets[entry] = stream.readInt();
                    }
                    int pathCount = stream.readInt();
                    int[] pathOffsets = new int[pathCount];
                    for (int entry = 0; entry < pathCount; entry++) {
                        pathOffsets[entry] = stream.readInt();
                    }
                    // reopenAt opens the resource again from its start, so these offsets count
                    // from the first byte of the file.
                    DataInputStream stageStream = reopenAt(stream, stageOffsets[stageId]);
                    DataInputStream pathStream = stageStream;
                    DataInputStream groupStream = stageStream;
                    // Stage record: short time, short sprite count, short group count, then for
                    // each group its child count, parent, sprites and path list.
                    stageSeconds = stageStream.readShort();
                    ObjectPool.sprites = new short[ObjectPool.spriteCount = groupStream.readShort()][10];
                    short objectIndex = 0;
                    short groupCount = groupStream.readShort();
                    groupSprites = new short[groupCount][];
                    groupFrames = new short[groupCount][];
                    groupPos = new short[groupCount][2];
                    groupFrameIndex = new short[groupCount];
                    groupSeqIndex = new short[groupCount];
                    groupChildren = new short[groupCount][];
                    short[] childCounts = new short[groupCount];
                    ObjectPool.liveEnemies = 0;
                    int typeFound = 0;
                    // Sprites are numbered in file order across all groups, and objectIndex ends
                    // equal to the total sprite count, which is expected to match ObjectPool.spriteCount.
                    for (short group = 0; group < groupCount; group++) {
                        short childCount = groupStream.readShort();
                        groupChildren[group] = new short[childCount];
                        short parent;
                        if ((parent = groupStream.readShort()) != -1) {
                            // A child is filed under its parent at once, so each parent's record
                            // must come before its children's, or groupChildren[parent] is not yet
                            // allocated.
                            groupChildren[parent][childCounts[parent]++] = group;
                        }
                        short spriteCount = groupStream.readShort();
                        groupSprites[group] = new short[spriteCount];
                        for (int entry = 0; entry < spriteCount; entry++) {
                            ObjectPool.loadSprite(groupStream, objectIndex);
                            // The minigame's type is set by the first cannon or explosive sprite found;
                            // if neither appears, the type stays 202.
                            if (gameMode == 200 && typeFound == 0) {
                                if (ObjectPool.isCannon(ObjectPool.typeOf(objectIndex))) {
                                    minigameType = 203;
                                    typeFound = 1;
                                } else if (ObjectPool.isExplosive(ObjectPool.typeOf(objectIndex))) {
                                    minigameType = 201;
                                    typeFound = 1;
                                }
                            }
                            groupSprites[group][entry] = objectIndex++;
                        }
                        short frameCount = groupStream.readShort();
                        groupFrames[group] = new short[frameCount];
                        for (int entry = 0; entry < frameCount; entry++) {
                            groupFrames[group][entry] = groupStream.readShort();
                        }
                    }
                    if (typeFound == 0) {
                        minigameType = 202;
                    }
                    // After the groups come the ids of the paths the stage uses; each path is then
                    // read from its own offset into stageFrames.
                    short pathIdCount = pathStream.readShort();
                    short[] pathIds = new short[pathIdCount];
                    for (int entry = 0; entry < pathIdCount; entry++) {
                        pathIds[entry] = pathStream.readShort();
                    }
                    stageFrames = new byte[pathIdCount][][];
                    for (int path = 0; path < pathIdCount; path++) {
                        // Each path reopens the resource, and pathStream follows the newest stream
                        // so the single close after the loop closes the last one.
                        DataInputStream pathData = reopenAt(pathStream, pathOffsets[pathIds[path]]);
                        pathStream = pathData;
                        short frameCount = pathData.readShort();
                        stageFrames[path] = new byte[frameCount][2];
                        for (int frame = 0; frame < frameCount; frame++) {
                            byte stepX = pathData.readByte();
                            byte stepY = pathData.readByte();
                            stageFrames[path][frame][0] = stepX;
                            stageFrames[path][frame][1] = stepY;
                        }
                    }
                    pathStream.close();
                    if (gameMode == 300) {
                        // In time attack, the stage time gets the carried seconds times ten added
                        // to it, then the limit is made whole seconds in milliseconds; for example
                        // 600 (tenths) plus 3 carried gives 630, so the limit is 63000.
                        timeLimit = (stageSeconds += (int) elapsedTicks * 10) / 10 * 1000;
                        lives = 0;
                    } else {
                        if (gameMode == 200) {
                            lives = 0;
                        }
                        // Outside time attack the limit is simply stageSeconds whole seconds in
                        // milliseconds.
                        timeLimit = stageSeconds * 1000;
                    }
                    roundScore = 0;
                    BattleManager.resetStage();
                    BattleManager.clearItems();
                    elapsedTicks = 0L;
                    // The minigame shows its goal message (state 436) first; other modes go
                    // straight to state 36.
                    if (gameMode == 200) {
                        GameClock.setState(436);
                    } else {
                        GameClock.setState(36);
                    }
                    Level.stopSounds();
                    Level.playSound((byte) 1, false);
                    return;
                }
                break;
            case 22:
                // Every slot is reset to a ball moving straight up at normal speed and marked
                // free, so ballCount ends at 0 and state 23 launches a fresh ball.
                speedFactor = 100;
                resetPaddle();
                for (int ball = 0; ball < 10; ball++) {
                    ballVelocity[ball][0] = MathUtil.toFixed(0);
                    ballVelocity[ball][1] = -ballSpeed;
                    ballPosition[ball][0] = MathUtil.toFixed(100);
                    ballPosition[ball][1] = MathUtil.toFixed(260);
                    ballSpeedNow[ball] = ballSpeed;
                    clampBallSlope(ball, maxSlope);
                    MathUtil.scaleVector(ballVelocity[ball], ballSpeedNow[ball], ballVelocity[ball]);
                    ballActive[ball] = 0;
                    ballCount = 0;
                }
                BattleManager.clearItems();
                BattleManager.resetStage();
                paddleBounceFrame = 0;
                return;
            case 23: {
                // After state 22 every slot is free, so the first free slot is slot 0, whose fixed
                // position is copied here from the ball drawn on the paddle.
                ballPosition[0][0] = MathUtil.toFixed(ballX[0]);
                ballPosition[0][1] = MathUtil.toFixed(ballY[0]);
                int ball = 0;
                while (ball < 10) {
                    while (ball < 10 && ballActive[ball] >= 1) {
                        ball++;
                    }
                    // With all slots full the extra increment ends the loop without taking a slot.
                    if (ball >= 10) {
                        ball++;
                        continue;
                    }
                    ballActive[ball] = 1;
                    ballType[ball] = 4;
                    ballCount++;
                    ballAngle[ball] = MathUtil.normalizeAngle(225);
                    break;
                }
                // The first bonus light of the stage drops after 200 to 399 frames of play.
                bonusCountdown = GameCanvas.randomBelow(200) + 200;
                fallingActive[0] = 0;
                if (!ballLaunched) {
                    ballLaunched = true;
                }
                BattleManager.resetRound();
                return;
            }
            case 24:
                // Adds the milliseconds played in the previous state to the carried time before
                // the loss sequence.
                elapsedTicks += GameClock.getPlayedMillis();
                dropFrames = 0;
                BattleManager.clearShots();
                BattleManager.endStageTransition();
                paddleBounceFrame = 0;
                bonusFlashTimer = 0;
                return;
            case 25:
                ballLaunched = false;
                Level.stopSounds();
                Level.playSound((byte) 9, true);
                // Game over clears the scores and sets the snapshot to three lives and no score,
                // then recomputes progressTotal and saves.
                totalScore = 0;
                roundScore = 0;
                progressTotal = 0;
                savedLives = 3;
                savedScore = 0;
                progressTotal = stageBests[0] + stageBests[1] + stageBests[3] + stageBests[4] + stageBests[2];
                GameClock.saveRecord(1);
                return;
            case 26:
                GameCore.prepareScreen();
                skipRoundCount = false;
                skipTotalCount = false;
                roundCountDone = false;
                scoreBlinkCount = 0;
                // The score panel slides in from 480 pixels to the side, and slideDelay delays
                // the sliding first.
                slideOffset = 480;
                slideDelay = 0;
                ballLaunched = false;
                for (int ball = 0; ball < 10; ball++) {
                    // In minigame 202 each ball still in play when the stage clears counts as one
                    // hit.
                    if (gameMode == 200 && minigameType == 202 && ballActive[ball] == 1) {
                        bonusHitCount++;
                    }
                    ballActive[ball] = 0;
                }
                elapsedTicks = timeLimit / 1000;
                // Time bonus of 300 points per whole second left: with 37 800 ms left that is 37 *
                // 300 = 11 100 points.
                roundScore += timeLimit / 1000 * 300;
                totalScore += timeLimit / 1000 * 300;
                if (gameMode == 200) {
                    roundScore += bonusHitCount * 100;
                    totalScore += bonusHitCount * 100;
                }
                levelIndex = Backdrop.menuIndex;
                // Mode 100 keeps the best round score for this area and stage; drawScorePanel
                // compares against it to choose its label.
                if (gameMode == 100 && roundScore > stageScores[levelIndex][stageIndex]) {
                    stageScores[levelIndex][stageIndex] = roundScore;
                }
                paddleBounceFrame = 0;
                return;
            case 30: {
                byte lineHeight = SpriteRenderer.lineHeights[0];
                SpriteRenderer.wantGroup(18);
                SpriteRenderer.wantGroup(35);
                SpriteRenderer.wantGroup(36);
                SpriteRenderer.wantGroup(37);
                SpriteRenderer.wantGroup(38);
                SpriteRenderer.loadWantedGroups();
                GameCore.prepareScreen();
                titleCharIndex = 0;
                titleLine = 0;
                // Centres the page vertically; shifting binds last, so with a line height of 16
                // and ten rows this gives (320 - 32 - 140 + 2) >> 1 = 75.
                titleY = 320 - (lineHeight << 1) - titleLines[titleLine].length * (SpriteRenderer.lineHeights[0] - 2) + 2 >> 1;
                progressTotal = stageBests[0] + stageBests[1] + stageBests[3] + stageBests[4] + stageBests[2];
                return;
            }
            case 33:
                GameCanvas.resetKeys();
                Backdrop.enterSplash();
                return;
            case 34:
                gameMode = 100;
                totalScore = 0;
                roundScore = 0;
                Backdrop.enterAreaMap();
                break;
            case 36:
                bonusCountdown = GameCanvas.randomBelow(200) + 200;
                ObjectPool.startTilt();
                resetPaddle();
                return;
            case 37:
                screenState = 8;
                showMessage(136, 160);
                return;
            case 38:
                Backdrop.enterInfoScreen();
                return;
            case 40: {
                timeLimit = 0;
                levelAnimTimer = 0;
                ObjectPool.resetTilt();
                ObjectPool.prepareExit();
                boolean anyActive = false;
                // Balls in mode 5 are replaced by fresh boosted balls; removeBall frees a slot
                // first, so spawnBall finds one and boostBall never gets -1.
                for (int ball = 0; ball < 10; ball++) {
                    if (ballActive[ball] >= 1) {
                        anyActive = true;
                        if (ballMode[ball] == 5) {
                            int x = ballX[ball];
                            int y = ballY[ball];
                            removeBall(ball);
                            boostBall(spawnBall(x, y));
                        }
                    }
                }
                // With no ball in play, one is spawned at the screen centre so the exit phase has
                // a ball.
                if (!anyActive) {
                    spawnBall(120, 160);
                }
                return;
            }
            case 41:
                ObjectPool.finishExit();
                timeLimit = 0;
                // A pending ball is spawned at the centre on entering state 41 and the debt is
                // cleared.
                if (pendingBalls > 0) {
                    spawnBall(120, 160);
                    pendingBalls = 0;
                    return;
                }
                break;
            case 42:
                dropFrames = 0;
                BattleManager.clearShots();
                BattleManager.endStageTransition();
                return;
            case 307:
                Backdrop.enterMainMenu();
                return;
            case 434:
                roundScore = 0;
                // Each minigame round entered through state 434 counts towards clearCount.
                clearCount++;
                return;
            case 435:
                GameCanvas.resetKeys();
                if (gameMode != 200) {
                    gameMode = 200;
                    totalScore = 0;
                }
                // The minigame plays with a random paddle set.
                currentSet = (byte) GameCanvas.randomBelow(paddleSetCount);
                return;
            case 436: {
                int messageId;
                // Minigame 201 shows text 43, 202 text 44 and 203 text 45, in a message box that
                // continues to state 36 on a key.
                if (minigameType == 201) {
                    messageId = 43;
                } else if (minigameType == 202) {
                    messageId = 44;
                } else {
                    messageId = 45;
                }
                screenState = 7;
                showMessage(messageId, 160);
                return;
            }
            case 437:
                return;
            default:
                break;
        }
    }

    static void updateSystemState() {
        updateOverlay();
        // While an overlay is open no play or scene update runs.
        if (screenState != 0) {
            return;
        }
        switch (GameClock.currentState) {
            case 21:
                // Clears the bonus light so none carries into the next stage.
                fallingActive[0] = 0;
                // A stage index of 1000 or more moves straight to state 30.
                if (stageIndex >= 1000) {
                    GameClock.setState(30);
                }
                break;
            case 22:
                updatePaddleMovement();
                moveGroup((short) 0, (short) 0, (short) 0);
                latchFire();
                updatePaddleDirection();
                // Before launch the ball rides on the paddle, its bottom resting on the playfield
                // line.
                ballX[0] = paddleX;
                ballY[0] = MathUtil.toPixel(playfieldHeight - ballHalfSize);
                break;
            case 23:
                // After the bonus stage's boss is beaten only the group animation runs; the timer
                // and balls stop.
                if (isBonusStage() && ObjectPool.bossHealth <= 0) {
                    moveGroup((short) 0, (short) 0, (short) 0);
                    break;
                }
                if (timeLimit <= 0) {
                    // Running out of time is a loss (state 24) in minigame 202 and on the bonus
                    // stage; elsewhere it starts the exit phase in state 40.
                    if (gameMode == 200 && minigameType == 202 || isBonusStage()) {
                        GameClock.setState(24);
                    } else {
                        GameClock.setState(40);
                    }
                }
                timeLimit -= GameClock.frameMillis;
                if (gameMode == 200) {
                    startPaddleBounce();
                    updatePaddleBounce();
                }
                BattleManager.updateShots();
                updatePaddleMovement();
                moveGroup((short) 0, (short) 0, (short) 0);
                updateBalls();
                BattleManager.updateItems();
                BattleManager.updateAll();
                BattleManager.tickSpawnCountdown();
                latchFire();
                BattleManager.updatePlayerActions();
                updatePaddleDirection();
                if (gameMode == 100) {
                    // Once it passes zero the countdown keeps going below zero, so only one light
                    // drops until state 23 or 36 sets a new countdown.
                    if (bonusCountdown != 0) {
                        bonusCountdown--;
                    } else {
                        // The light appears 30 pixels above the screen at a random x from 60 to
                        // 179.
                        bonusPos[0] = MathUtil.toFixed(60 + GameCanvas.randomBelow(120));
                        bonusPos[1] = MathUtil.toFixed(-30);
                        bonusWave = 5 + GameCanvas.randomBelow(3);
                        fallingActive[0] = 1;
                        bonusCountdown--;
                    }
                }
                if (fallingActive[0] != 0) {
                    // the bonus light sways sideways while it falls
                    int wavePhase = ++bonusAngle * bonusWave;
                    int driftPhase = bonusAngle * 3;
                    int baseX = MathUtil.toFixed(120) + MathUtil.sin(wavePhase) * 30;
                    int drift = MathUtil.sin(driftPhase) * 75;
                    bonusPos[0] = baseX + drift;
                    int fall = (MathUtil.sin(wavePhase) << 1) + bonusFallSpeed;
                    bonusPos[1] += fall;
                    fallingPositions[0][0] = MathUtil.toPixel(bonusPos[0]);
                    fallingPositions[0][1] = MathUtil.toPixel(bonusPos[1]);
                    // A catch uses a 14-pixel margin, adds a light (at most 5), flashes the light
                    // row for 40 frames and scores through collectFalling.
                    if (fallingHitsPaddle(0, 14)) {
                        fallingActive[0] = 0;
                        bonusFlashTimer = 40;
                        if (++bonusCount > 5) {
                            bonusCount = 5;
                        }
                        collectFalling(0);
                    } else if (fallingPositions[0][1] >= 340) {
                        fallingActive[0] = 0;
                    }
                }
                if (bonusFlashTimer > 0) {
                    bonusFlashTimer--;
                }
                if (ObjectPool.isDone()) {
                    if (gameMode == 300) {
                        GameClock.setState(126);
                        break;
                    }
                    GameClock.setState(26);
                }
                break;
            case 24:
                moveGroup((short) 0, (short) 0, (short) 0);
                BattleManager.updateItems();
                // The loss sequence puffs smoke around the paddle every third frame and hides the
                // paddle from the first puff on.
                if (++dropFrames % 3 == 0) {
                    int offsetX = paddleSize >> 2;
                    int offsetY = paddleSize >> 2;
                    BattleManager.spawnPuffs(paddleX - offsetX + GameCanvas.random.nextInt() % 12,
                            paddleY - offsetY + GameCanvas.random.nextInt() % 12, 1);
                    drawEnabled = false;
                }
                // After 36 frames a spare life replays from state 22, refilling the timer on the
                // bonus stage if it ran out; without one the minigame goes to state 93 and other
                // modes to game over.
                if (dropFrames > 36) {
                    if (lives > 0) {
                        decrementLives();
                        if (isBonusStage() && timeLimit <= 0) {
                            timeLimit = stageSeconds * 1000;
                        }
                        GameClock.setState(22);
                        break;
                    }
                    if (gameMode == 200) {
                        GameClock.setState(93);
                        break;
                    }
                    GameClock.setState(25);
                }
                break;
            case 25:
                moveGroup((short) 0, (short) 0, (short) 0);
                BattleManager.updateItems();
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 5, true)) {
                    break;
                }
                // On the game over screen a key with actionCode bit 2 goes to the retry dialog in
                // state 28; otherwise lives are reset for the mode and the main menu opens.
                if ((GameCore.actionCode & 2) != 0) {
                    GameClock.setState(28);
                    break;
                }
                totalScore = 0;
                if (gameMode == 200) {
                    lives = 0;
                } else if (gameMode == 300) {
                    lives = 0;
                } else {
                    lives = 3;
                }
                GameClock.setState(307);
                break;
            case 26:
                GameCore.finishScreen();
                BattleManager.updateItems();
                // Keys count only after 1.5 seconds; the first press finishes the round count, the
                // next finishes the total, and only then does play move on.
                if (GameClock.getPlayedMillis() > 1500L
                        && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))) {
                    if (displayedRoundScore != roundScore) {
                        skipRoundCount = true;
                        break;
                    }
                    if (displayedScore != totalScore) {
                        skipTotalCount = true;
                        break;
                    }
                    if ((GameCore.actionCode & 2) != 0) {
                        GameClock.setState(28);
                        break;
                    }
                    // Five collected lights send the player to the minigame in state 200 instead
                    // of the next stage.
                    if (bonusCount >= 5) {
                        bonusCount = 0;
                        GameClock.setState(200);
                        break;
                    }
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(30, null), 120, 280, Graphics.HCENTER);
                    advanceStage();
                }
                break;
            case 28:
                if (GameClock.getPlayedMillis() > 500L) {
                    readMenuInput();
                }
                // In the retry dialog the second option reloads the stage and the first leaves
                // through state 110 with state 307 queued next.
                if (secondOptionChosen) {
                    GameClock.setState(21);
                    break;
                }
                if (firstOptionChosen) {
                    GameCore.nextState = 307;
                    GameClock.setState(110);
                }
                break;
            case 30: {
                byte lineHeight = SpriteRenderer.lineHeights[0];
                GameCore.finishScreen();
                // Every fifth tick the shown text is rebuilt from the first titleCharIndex
                // characters of text 39, and on ticks divisible by 15 a "_" cursor is added while
                // characters remain.
                if (GameClock.ticks % 5 == 0) {
                    TextBuffer intro = CharMapper.getText(39, null);
                    (titleText = new TextBuffer(400, CharMapper.getText(162, null).getEncoding()))
                            .append(intro.substring(0, titleCharIndex));
                    if (titleCharIndex < intro.getLength()) {
                        titleCharIndex++;
                    }
                    if (GameClock.ticks % 3 == 0 && titleCharIndex != intro.getLength()) {
                        titleText.appendString("_");
                    }
                }
                // Key 6 skips the screen; keys 4 and 5 turn to the next page, or end the screen
                // after the last one.
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameClock.setState(34);
                    break;
                }
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 5, true)) {
                    break;
                }
                if (titleLine + 1 < titleLineCount) {
                    titleLine++;
                    titleY = 320 - (lineHeight << 1) - titleLines[titleLine].length * (SpriteRenderer.lineHeights[0] - 2) + 2 >> 1;
                    break;
                }
                GameClock.setState(34);
                break;
            }
            case 31:
                if (GameClock.getPlayedMillis() > 500L) {
                    readMenuInput();
                }
                // In this dialog the second option opens the state 32 offer and the first ends at
                // the game over screen.
                if (secondOptionChosen) {
                    GameClock.setState(32);
                    break;
                }
                if (firstOptionChosen) {
                    GameClock.setState(25);
                }
                break;
            case 32:
                if (GameClock.getPlayedMillis() > 500L) {
                    readMenuInput();
                }
                // Accepting the offer halves the score (12 345 becomes 6 172), restores three
                // lives and replays the stage.
                if (secondOptionChosen) {
                    totalScore >>= 1;
                    lives = 3;
                    GameClock.setState(21);
                    break;
                }
                if (firstOptionChosen) {
                    GameClock.setState(31);
                }
                break;
            case 33:
                Backdrop.updateSplash();
                break;
            case 36:
                // State 36 waits for the tilt to shrink away before placing the ball on the
                // paddle.
                if (!ObjectPool.shrinkTilt()) {
                    GameClock.setState(22);
                }
                break;
            case 37:
                Backdrop.updateAreaMap();
                break;
            case 38:
                Backdrop.updateInfoScreen();
                break;
            case 40:
                startPaddleBounce();
                BattleManager.updateShots();
                updatePaddleMovement();
                updatePaddleFrame();
                // Sprites of the listed types are refreshed each frame so their drawing follows
                // their data during the exit phase.
                for (int row = 0; row < ObjectPool.sprites.length; row++) {
                    short type;
                    if ((type = ObjectPool.sprites[row][0]) == 90 || type == 89 || type == 86 || type == 85
                            || type == 84 || type == 89 || type == 92 || type == 89 || type == 88 || type == 87
                            || type == 9 || type == 11 || type == 10 || type == 12 || type == 13 || type == 14) {
                        ObjectPool.refreshSprite(row);
                    }
                }
                // State 41 takes over once the tilt has grown past its limit.
                if (!ObjectPool.growTilt()) {
                    GameClock.setState(41);
                }
                updateExitAnimation();
                updatePaddleBounce();
                updateBalls();
                BattleManager.updateItems();
                BattleManager.updateAll();
                BattleManager.tickSpawnCountdown();
                if (ObjectPool.isDone()) {
                    if (gameMode == 300) {
                        GameClock.setState(126);
                        break;
                    }
                    GameClock.setState(26);
                }
                break;
            case 41:
                startPaddleBounce();
                BattleManager.updateShots();
                BattleManager.updateItems();
                BattleManager.updateAll();
                updatePaddleFrame();
                for (int row = 0; row < ObjectPool.sprites.length; row++) {
                    short type;
                    if ((type = ObjectPool.sprites[row][0]) == 90 || type == 89 || type == 86 || type == 85
                            || type == 84 || type == 89 || type == 92 || type == 89 || type == 88 || type == 87
                            || type == 9 || type == 11 || type == 10 || type == 12 || type == 13 || type == 14) {
                        ObjectPool.refreshSprite(row);
                    }
                }
                updatePaddleMovement();
                updateExitAnimation();
                updatePaddleBounce();
                updateBalls();
                if (ObjectPool.isDone()) {
                    // In minigame 203 clearing the stage counts as a hit and plays the explosion
                    // state 437 before the clear panel.
                    if (gameMode == 200 && minigameType == 203) {
                        bonusHitCount++;
                        GameClock.setState(437);
                        break;
                    }
                    if (gameMode == 300) {
                        GameClock.setState(126);
                        break;
                    }
                    GameClock.setState(26);
                }
                break;
            case 42:
                // Same sequence as state 24, but a spare life reloads the whole stage through
                // state 21 with retryStage set.
                if (++dropFrames % 3 == 0) {
                    int offsetX = paddleSize >> 2;
                    int offsetY = paddleSize >> 2;
                    BattleManager.spawnPuffs(paddleX - offsetX + GameCanvas.random.nextInt() % 12,
                            paddleY - offsetY + GameCanvas.random.nextInt() % 12, 1);
                    drawEnabled = false;
                }
                if (dropFrames > 36) {
                    if (lives > 0) {
                        decrementLives();
                        retryStage = true;
                        GameClock.setState(21);
                        break;
                    }
                    if (gameMode == 200) {
                        GameClock.setState(93);
                        break;
                    }
                    GameClock.setState(25);
                }
                break;
            case 307:
                Backdrop.updateMainMenu();
                break;
            case 434:
                // The minigame enters through 435 (mode and paddle set), 434 (round count) and 20
                // (stage loading), one state per frame.
                GameClock.setState(20);
                break;
            case 435:
                GameClock.setState(434);
                break;
            case 437: {
                int corner;
                // Puffs appear on the cannon sprite itself or at a random point 60 to 119 pixels
                // away in one of four diagonal directions, for 50 frames before the clear panel.
                if ((corner = GameCanvas.randomBelow(5)) == 0) {
                    BattleManager.spawnPuffs(ObjectPool.spriteX(ObjectPool.cannonIndex), ObjectPool.spriteY(ObjectPool.cannonIndex), 1);
                } else if (corner == 1) {
                    BattleManager.spawnPuffs(ObjectPool.spriteX(ObjectPool.cannonIndex) + 60 + GameCanvas.randomBelow(60),
                            ObjectPool.spriteY(ObjectPool.cannonIndex) + 60 + GameCanvas.randomBelow(60), 1);
                } else if (corner == 2) {
                    BattleManager.spawnPuffs(ObjectPool.spriteX(ObjectPool.cannonIndex) - 60 + GameCanvas.randomBelow(60),
                            ObjectPool.spriteY(ObjectPool.cannonIndex) - 60 + GameCanvas.randomBelow(60), 1);
                } else if (corner == 3) {
                    BattleManager.spawnPuffs(ObjectPool.spriteX(ObjectPool.cannonIndex) + 60 + GameCanvas.randomBelow(60),
                            ObjectPool.spriteY(ObjectPool.cannonIndex) - 60 + GameCanvas.randomBelow(60), 1);
                } else {
                    BattleManager.spawnPuffs(ObjectPool.spriteX(ObjectPool.cannonIndex) - 60 + GameCanvas.randomBelow(60),
                            ObjectPool.spriteY(ObjectPool.cannonIndex) + 60 + GameCanvas.randomBelow(60), 1);
                }
                if (GameClock.frameCount >= 50) {
                    GameClock.setState(26);
                }
                break;
            }
            default:
                break;
        }
        // The scene update runs every frame without an overlay, whatever the state.
        Scene.updateScene(currentLevel);
    }

    // Hit flags: 1/2 side hits, 4/8 top and bottom hits, 16 solid block, 32 paddle, 64 upper paddle.
    private static void updateBalls() {
        for (int ball = 0; ball < 10; ball++) {
            // Mode 5 balls are not moved or tested here.
            if (ballActive[ball] >= 1 && ballMode[ball] != 5) {
                // isBallWaiting counts a timer down on every call, and it is called here, again
                // before the move and once more for every slot in drawGameScene, so a spawn timer
                // can tick more than once per frame.
                if (!isBallWaiting(ball) && !BattleManager.spawnBurst) {
                    // Slow balls leave two white trail particles behind them; waiting balls and
                    // balls during a spawn burst throw three yellow sparks instead.
                    if (ballSpeedNow[ball] <= slowSpeed) {
                        int trailX = ballVelocity[ball][0] >> 16;
                        int trailY = ballVelocity[ball][1] >> 16;
                        SpriteRenderer.addParticle(
                                ballX[ball] + ballSpriteHalf - trailX + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                ballY[ball] + ballSpriteHalf - trailY + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                (byte) (trailX + trailX), (byte) (trailY + trailY), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
                                (byte) 1, (byte) 48, 16777215, (byte) 3);
                        SpriteRenderer.addParticle(
                                ballX[ball] + ballSpriteHalf - trailX + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                ballY[ball] + ballSpriteHalf - trailY + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                (byte) (trailX + trailX), (byte) (trailY + trailY), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
                                (byte) 1, (byte) 48, 16777215, (byte) 3);
                    }
                } else {
                    int sparkX = MathUtil.toPixel(ballPosition[ball][0]);
                    int sparkY = MathUtil.toPixel(ballPosition[ball][1]);
                    SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12 << 1),
                            (byte) (GameCanvas.random.nextInt() % 12 << 1), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
                            (byte) 1, (byte) 48, 16773280, (byte) 3);
                    SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12 << 1),
                            (byte) (GameCanvas.random.nextInt() % 12 << 1), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
                            (byte) 1, (byte) 48, 16773280, (byte) 3);
                    SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12 << 1),
                            (byte) (GameCanvas.random.nextInt() % 12 << 1), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
                            (byte) 1, (byte) 48, 16773280, (byte) 3);
                }
                // A boost holds for 25 updates, then sheds speedDecay per update down to
                // ballSpeed: a 14-pixel smash loses 0.3 per update for 24 updates (about 7.2)
                // before the timer ends and resets it to 6.
                if (boostTimer[ball] > 0) {
                    boostTimer[ball]--;
                    if (boostTimer[ball] == 0) {
                        ballSpeedNow[ball] = ballSpeed;
                    } else if (boostTimer[ball] < 25) {
                        ballSpeedNow[ball] -= speedDecay;
                        if (ballSpeedNow[ball] < ballSpeed) {
                            ballSpeedNow[ball] = ballSpeed;
                        }
                    }
                }
                // slowdownTicks is shared by all balls but decremented inside the per-ball loop,
                // so it runs down once for each active ball every frame.
                if (slowdownTicks > 0 && --slowdownTicks == 0) {
                    setBallSpeed(ballSpeed, 0);
                }
                boolean held;
                if (ballMode[ball] == 3) {
                    // A held ball sits on the paddle 2 pixels lower than the pre-launch ball and
                    // is neither moved nor tested.
                    setBallPosition(ball, paddleX, MathUtil.toPixel(playfieldHeight - ballHalfSize) + 2);
                    held = true;
                } else {
                    held = false;
                }
                if (!held) {
                    boolean lost;
                    // A ball whose top edge leaves the bottom of the screen is removed, and a
                    // pending block phase starts.
                    if (ballY[ball] - ballSpriteHalf > 320) {
                        removeBall(ball);
                        if (BattleManager.blockPhase == 1) {
                            BattleManager.startBlockPhase();
                        }
                        lost = true;
                    } else {
                        lost = false;
                    }
                    if (!lost && !isBallWaiting(ball)) {
                        ballPosition[ball][0] += ballVelocity[ball][0];
                        ballPosition[ball][1] += ballVelocity[ball][1];
                        int paddleHit;
                        // Paddle test: the ball must be moving down and lie between the paddle top
                        // (shifted by the bounce offset) and paddleBottomY, and overlap the paddle
                        // span horizontally.
                        if (ballVelocity[ball][1] >= 0
                                && ballPosition[ball][1] + ballHalfSize >= playfieldHeight + MathUtil.toFixed(paddleOffsets[paddleBounceFrame])
                                && ballPosition[ball][1] - ballHalfSize <= paddleBottomY) {
                            int halfWidth = MathUtil.toFixed(paddleSize >> 1);
                            int center = MathUtil.toFixed(paddleX);
                            if (ballPosition[ball][0] + ballHalfSize < center - halfWidth) {
                                paddleHit = 0;
                            } else if (ballPosition[ball][0] - ballHalfSize > center + halfWidth) {
                                paddleHit = 0;
                            } else if (BattleManager.catchActive && !BattleManager.ballHeld) {
                                BattleManager.ballHeld = true;
                                ballMode[ball] = 3;
                                BattleManager.heldBall = ball;
                                paddleHit = 32;
                            } else {
                                shakeLeft = shakeTable.length;
                                // The offset from the paddle centre divided by half its width,
                                // times 4, gives the push: at the right edge it is 4 units; a
                                // moving paddle uses (4 * deflect + 6 * steer) / 10 instead, so a
                                // centre hit while moving still gains 2.4 units in the move
                                // direction.
                                int deflect = MathUtil.divFixed(ballPosition[ball][0] - center, halfWidth) << 2;
                                int steer = MathUtil.toFixed(4);
                                int push;
                                if (paddleDirection == 112) {
                                    push = deflect;
                                } else {
                                    if (paddleDirection == 1) {
                                        steer = -steer;
                                    }
                                    push = ((deflect << 2) + steer * 6) / 10;
                                }
                                ballVelocity[ball][0] += push;
                                // A hit during bounce frames 1 to 8 is a smash: the slope limit
                                // drops to 0.1 so the ball leaves almost straight, at smash speed
                                // for 50 updates.
                                if (paddleBounceFrame > 0 && paddleBounceFrame <= 12) {
                                    clampBallSlope(ball, MathUtil.toFixed(1) / 10);
                                    ballSpeedNow[ball] = smashSpeed;
                                    boostTimer[ball] = 50;
                                }
                                // The ball is put back on the paddle surface so the same contact
                                // is not counted on the next update.
                                ballPosition[ball][1] = playfieldHeight - ballHalfSize + MathUtil.toFixed(paddleOffsets[paddleBounceFrame]);
                                paddleHit = 32;
                            }
                        } else {
                            paddleHit = 0;
                        }
                        int hits = paddleHit;
                        int wallHit = 0;
                        // Wall flags: 1 right wall, 2 left wall, 4 ceiling.
                        if (ballPosition[ball][0] + ballHalfSize > screenWidth) {
                            wallHit = 1;
                        } else if (ballPosition[ball][0] - ballHalfSize < 0) {
                            wallHit = 2;
                        }
                        if (ballPosition[ball][1] - ballHalfSize < 0) {
                            wallHit |= 4;
                        }
                        // The shield bounces one downward ball, then turns off; the bounce itself
                        // is applied below from BattleManager.shieldBounce.
                        if (BattleManager.shieldActive && ballPosition[ball][1] + ballHalfSize > BattleManager.fieldHeight - BattleManager.borderWidth
                                && ballVelocity[ball][1] > 0) {
                            wallHit |= 8;
                            BattleManager.shieldActive = false;
                            BattleManager.shieldBounce = true;
                        }
                        hits |= wallHit;
                        // The upper paddle works like the lower one for balls moving up through
                        // its band, but with no catch, smash or repositioning.
                        if (BattleManager.speedUpActive) {
                            int upperHit;
                            if (ballVelocity[ball][1] <= 0 && ballPosition[ball][1] - ballHalfSize <= upperPaddleBottomY
                                    && ballPosition[ball][1] + ballHalfSize >= upperPaddleTopY) {
                                int halfWidth = MathUtil.toFixed(paddleSize >> 1);
                                int center = MathUtil.toFixed(paddleX);
                                if (ballPosition[ball][0] + ballHalfSize < center - halfWidth) {
                                    upperHit = 0;
                                } else if (ballPosition[ball][0] - ballHalfSize > center + halfWidth) {
                                    upperHit = 0;
                                } else {
                                    upperShakeLeft = shakeTable.length;
                                    int deflect = MathUtil.divFixed(ballPosition[ball][0] - center, halfWidth) << 2;
                                    int steer = MathUtil.toFixed(4);
                                    int push;
                                    if (paddleDirection == 112) {
                                        push = deflect;
                                    } else {
                                        if (paddleDirection == 1) {
                                            steer = -steer;
                                        }
                                        push = ((deflect << 2) + steer * 6) / 10;
                                    }
                                    ballVelocity[ball][0] += push;
                                    upperHit = 64;
                                }
                            } else {
                                upperHit = 0;
                            }
                            hits |= upperHit;
                        }
                        int objectHit = 0;
                        int fromLeft = 0;
                        int fromRight = 0;
                        int fromBelow = 0;
                        int fromAbove = 0;
                        // The ball's per-update travel in pixels, plus one; an overlap no larger
                        // than this means the ball entered the object this update from that side.
                        int stepX = Math.abs(MathUtil.toPixel(ballVelocity[ball][0])) + 1;
                        int stepY = Math.abs(MathUtil.toPixel(ballVelocity[ball][1])) + 1;
                        int left = MathUtil.toPixel(ballPosition[ball][0] - ballHalfSize);
                        int top = MathUtil.toPixel(ballPosition[ball][1] - ballHalfSize);
                        for (int objectIndex = 0; objectIndex < ObjectPool.spriteCount; objectIndex++) {
                            short objState = ObjectPool.sprites[objectIndex][9];
                            // Empty slots and objects in states 101 and 102 are skipped; during
                            // state 40 only hostile types can be hit.
                            if (ObjectPool.sprites[objectIndex][0] != 0 && objState != 101 && objState != 102) {
                                short type = ObjectPool.typeOf(objectIndex);
                                if (GameClock.currentState != 40 || ObjectPool.isHostile(type)) {
                                    int distX;
                                    int distY;
                                    if (type != 72) {
                                        distX = Math.abs(left - (ObjectPool.sprites[objectIndex][2] + ObjectPool.sprites[objectIndex][5] / 3));
                                        distY = Math.abs(top - ObjectPool.sprites[objectIndex][3]);
                                    } else {
                                        distX = Math.abs(left - (ObjectPool.sprites[objectIndex][2] + ObjectPool.sprites[objectIndex][5] / 3
                                                - SpriteRenderer.frames[816][5]));
                                        distY = Math.abs(top - (ObjectPool.sprites[objectIndex][3] - SpriteRenderer.frames[816][6] + 4));
                                    }
                                    // Contact distance is half of the ball's 14 pixels plus the
                                    // object size, plus one: a 30 by 10 object gives 23 and 13;
                                    // type 39 needs the ball within half these distances.
                                    int reachX = (14 + ObjectPool.sprites[objectIndex][5] >> 1) + 1;
                                    int reachY = (14 + ObjectPool.sprites[objectIndex][6] >> 1) + 1;
                                    if (distX < reachX && distY < reachY && type != 39
                                            || distX < reachX >> 1 && distY < reachY >> 1 && type == 39) {
                                        short objX = ObjectPool.sprites[objectIndex][2];
                                        short objY = ObjectPool.sprites[objectIndex][3];
                                        // The side counters add up over all objects hit this
                                        // update and decide one bounce direction; with missiles
                                        // active, or for types 74 to 82, the object is hit without
                                        // any bounce flags.
                                        if (!BattleManager.missilesActive && type != 74 && type != 76 && type != 78 && type != 80
                                                && type != 82) {
                                            int overlapX = reachX - distX;
                                            int overlapY = reachY - distY;
                                            if (left < objX && overlapX <= stepX) {
                                                fromLeft++;
                                            } else if (left > objX && overlapX <= stepX) {
                                                fromRight++;
                                            }
                                            if (top < objY && overlapY <= stepY) {
                                                fromAbove++;
                                            } else if (top > objY && overlapY <= stepY) {
                                                fromBelow++;
                                            }
                                            if (fromLeft + fromRight > fromAbove + fromBelow) {
                                                if (fromLeft > fromRight) {
                                                    objectHit |= 1;
                                                } else {
                                                    objectHit |= 2;
                                                }
                                            } else if (fromAbove > fromBelow) {
                                                objectHit |= 8;
                                            } else {
                                                objectHit |= 4;
                                            }
                                        }
                                        boolean breakThrough = BattleManager.missilesActive;
                                        // The first type group breaks through only when hit from
                                        // below while the ball rises, the second only when hit
                                        // from above while it falls; types 38 to 42 replace the
                                        // object flags gathered so far with 16, which none of the
                                        // reflection tests read.
                                        if (type != 28 && type != 30 && type != 32 && type != 34 && type != 36 && type != 98) {
                                            if (type != 29 && type != 31 && type != 33 && type != 35 && type != 37 && type != 99) {
                                                if (type == 38 || type == 39 || type == 40 || type == 41 || type == 42) {
                                                    objectHit = 16;
                                                }
                                            } else {
                                                breakThrough |= (objectHit & 8) != 0 && ballVelocity[ball][1] > 0;
                                            }
                                        } else {
                                            breakThrough |= (objectHit & 4) != 0 && ballVelocity[ball][1] < 0;
                                        }
                                        ObjectPool.hitEnemy(objectIndex, ball, breakThrough);
                                        if (GameClock.currentState == 41) {
                                            ballSpeedNow[ball] = ballSpeed;
                                        }
                                    }
                                }
                            }
                        }
                        int allHits = hits | objectHit;
                        if (allHits != 0) {
                            int oldVelX = ballVelocity[ball][0];
                            int oldVelY = ballVelocity[ball][1];
                            int hitX = MathUtil.toPixel(ballPosition[ball][0]);
                            int hitY = MathUtil.toPixel(ballPosition[ball][1]);
                            // Jitter is skipped for paddle hits; a near-vertical ball (vertical
                            // speed over ten times the horizontal) gets the larger jitter mask,
                            // which nudges it off straight up-and-down paths.
                            if ((allHits & 0x20) == 0 && (allHits & 0x40) == 0) {
                                // small random jitter keeps the ball out of endless loops
                                int jitterMask = 32767;
                                if (Math.abs(ballVelocity[ball][1]) > Math.abs(ballVelocity[ball][0] * 10)) {
                                    jitterMask = 65535;
                                }
                                int jitterX;
                                if (((jitterX = GameCanvas.random.nextInt() & jitterMask) & 1) > 0) {
                                    jitterX = -jitterX;
                                }
                                int jitterY;
                                if (((jitterY = GameCanvas.random.nextInt() & jitterMask) & 1) > 0) {
                                    jitterY = -jitterY;
                                }
                                ballVelocity[ball][0] += jitterX;
                                ballVelocity[ball][1] += jitterY;
                            }
                            int bounceAxis = 0;
                            // Only one axis flips per update, tested in this order: shield, right,
                            // left, moving-down hits (bottom flag 8 or paddle 32), moving-up hits
                            // (top 4 or upper paddle 64).
                            if (BattleManager.shieldBounce) {
                                BattleManager.shieldBounce = false;
                                ballVelocity[ball][1] = -oldVelY;
                                bounceAxis = 1;
                            } else if (oldVelX > 0 && (allHits & 1) != 0) {
                                ballVelocity[ball][0] = -oldVelX;
                                bounceAxis = 2;
                            } else if (oldVelX < 0 && (allHits & 2) != 0) {
                                ballVelocity[ball][0] = -oldVelX;
                                bounceAxis = 2;
                            } else if (oldVelY > 0 && (allHits & 0x28) != 0) {
                                ballVelocity[ball][1] = -oldVelY;
                                bounceAxis = 1;
                            } else if (oldVelY < 0 && (allHits & 0x44) != 0) {
                                ballVelocity[ball][1] = -oldVelY;
                                bounceAxis = 1;
                            }
                            if (bounceAxis != 0) {
                                for (int spark = 0; spark < 3; spark++) {
                                    if ((bounceAxis & 2) != 0) {
                                        SpriteRenderer.addParticle(hitX, hitY,
                                                (byte) (-MathUtil.toPixel(oldVelX) * 3 + GameCanvas.random.nextInt() % 2),
                                                (byte) (GameCanvas.random.nextInt() % 5), (byte) 0, (byte) 1, (byte) 1,
                                                (byte) 1, (byte) 1, (byte) 48, 16777215, (byte) 3);
                                    }
                                    if ((bounceAxis & 1) != 0) {
                                        SpriteRenderer.addParticle(hitX, hitY, (byte) (GameCanvas.random.nextInt() % 5),
                                                (byte) (-MathUtil.toPixel(oldVelY) * 3 + GameCanvas.random.nextInt() % 2),
                                                (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16777215,
                                                (byte) 3);
                                    }
                                }
                            }
                        }
                        // Every update ends by limiting the slope and rescaling the velocity to
                        // ballSpeedNow, so pushes and jitter change direction but not speed.
                        clampBallSlope(ball, maxSlope);
                        MathUtil.scaleVector(ballVelocity[ball], ballSpeedNow[ball], ballVelocity[ball]);
                        ballX[ball] = MathUtil.toPixel(ballPosition[ball][0]);
                        ballY[ball] = MathUtil.toPixel(ballPosition[ball][1]);
                        // Balls from spawnShortLivedBalls (active state 2) are removed at their first
                        // hit of any kind.
                        if (allHits != 0 && ballActive[ball] == 2) {
                            removeBall(ball);
                        }
                        // While a ball is held, each ball processed overwrites BattleManager's
                        // held velocity, so the last slot processed in the frame decides it.
                        if (BattleManager.ballHeld) {
                            BattleManager.heldVelX = ballVelocity[ball][0];
                            BattleManager.heldVelY = ballVelocity[ball][1];
                        }
                    }
                }
            }
        }
        // With no ball left and none pending, the frame ends with a vibration, a sound and the
        // loss state 24.
        if (ballCount <= 0 && pendingBalls <= 0) {
            GameCanvas.vibrate(300);
            Level.stopSounds();
            Level.playSound((byte) 2, false);
            GameClock.setState(24);
        }
    }

    static void openPauseMenu() {
        // The pause menu only opens in the play states; elsewhere key 6 only sets screenState
        // through other paths.
        if (GameClock.currentState >= 20 && GameClock.currentState <= 24
                || GameClock.currentState >= 120 && GameClock.currentState <= 124
                || GameClock.currentState >= 200 && GameClock.currentState <= 203
                || GameClock.currentState >= 40 && GameClock.currentState <= 42) {
            int count = 0;
            // The array always has 6 rows; Menu is told how many are filled through Menu.itemCount.
            menuItems = new short[6][4];
            // Rows are filled in order: resume, then music if available, vibration if available,
            // help and exit, and reset only in mode 100; without music, vibration takes row 1.
            count++;
            menuItems[0] = GameClock.pauseRowResume;
            if (Level.isMusicAvailable()) {
                count++;
                menuItems[1] = GameClock.pauseRowMusic;
            }
            if (GameCanvas.vibrateAvailable) {
                menuItems[count++] = GameClock.pauseRowVibration;
            }
            menuItems[count++] = GameClock.pauseRowHelp;
            menuItems[count++] = GameClock.pauseRowExit;
            if (gameMode == 100) {
                menuItems[count++] = GameClock.pauseRowReset;
            }
            Menu.itemCount = (byte) count;
            screenState = 1;
            short[][] openItems = menuItems;
            GameCore.showHelp();
            // The vertical position is computed from all six rows, not the filled count: with a
            // 16-pixel line it is (336 - 96) >> 1 = 120.
            Menu.layout(openItems, (short) 120, (short) (336 - openItems.length * SpriteRenderer.lineHeights[0] >> 1), 0,
                    Menu.itemCount, Graphics.HCENTER, 0, 2);
            if (openItems == menuItems) {
                for (int row = 0; row < Menu.itemCount; row++) {
                    byte cursor = Menu.itemIndices[row];
                    int itemState;
                    // Option rows are set to match the current settings: sound rows show 1 only
                    // when sound is on with a volume above 0, vibration rows 1 when vibrateOn.
                    switch (Menu.items[row][cursor]) {
                        case 97:
                        case 98:
                        case 99:
                        case 100:
                        case 101:
                            if (!Level.soundEnabled) {
                                itemState = 0;
                                break;
                            }
                            if (Level.soundVolume > 0) {
                                itemState = 1;
                                break;
                            }
                            itemState = 0;
                            break;
                        case 102:
                        case 103:
                            if (GameCanvas.vibrateOn) {
                                itemState = 1;
                                break;
                            }
                            itemState = 0;
                            break;
                        default:
                            continue;
                    }
                    Menu.setOption(row, itemState);
                }
            }
            // Records when the menu opened, so resuming can add the paused time to
            // GameClock.pausedMillis.
            lastStateMillis = System.currentTimeMillis();
        }
    }

    static void showHelp() {
        // Replaces the wanted sprite groups with the help screen's groups and releases the rest.
        SpriteRenderer.setWantedGroups(new short[]{18, 10, 81, 71, 80});
        SpriteRenderer.releaseUnwanted = true;
        SpriteRenderer.loadWantedGroups();
    }

    static void paintLevelState(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (GameClock.currentState) {
            // State 126 is the time attack clear panel, drawn the same way as state 26.
            case 126:
                GameCore.paintBackdrop(graphics);
                drawScorePanel();
                if (screenState != 0) {
                    GameClock.setSoftKeys(205, 206);
                    break;
                }
                GameClock.setSoftKeys(205, -1);
                break;
            case 134:
                Backdrop.drawAreaMap(graphics);
                break;
            default:
                break;
        }
        drawOverlay(graphics);
    }

    /**
     * Draws the stage-clear panel, counting the round score and then the total up by 100 per
     * frame; the panel first waits for slideDelay and then slides in.
     */
    private static void drawScorePanel() {
        TextBuffer label = new TextBuffer();
        // Five rows with actionCode bit 2 (no total row) and six otherwise, used only to centre
        // the panel on y 160.
        int rows = (GameCore.actionCode & 2) != 0 ? 5 : 6;
        CharMapper.setFont(GameCore.fonts[0]);
        int lineHeight = CharMapper.getLineHeight();
        int top = 160 - ((rows + 2) * lineHeight >> 1);
        // The displayed values are recomputed every frame from GameClock.frameCount rather than
        // kept between frames.
        displayedRoundScore = 0;
        displayedScore = totalScore - roundScore;
        scoreColorIndex = 3;
        // slideDelay climbs 0, 108, 180, 228, 260, 281 and so on, reaching 322 after 13 frames;
        // the panel stays blank until then.
        if (slideDelay < 322) {
            slideDelay += (322 - slideDelay) / 3 + 1;
            return;
        }
        if (slideOffset > 0) {
            // Shrinks by a third plus one (480, 319, 212, 141 and on) and lands exactly on 0,
            // since x / 3 + 1 never exceeds x for x of 1 or more.
            slideOffset -= slideOffset / 3 + 1;
        }
        int y = top + lineHeight;
        CharMapper.setFont(GameCore.fonts[1]);
        SpriteRenderer.drawTextAligned(CharMapper.getText(51, null), 120 + slideOffset, y - 9, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight << 1;
        CharMapper.setFont(GameCore.fonts[0]);
        SpriteRenderer.drawTextAligned(CharMapper.getText(52, null), 120 + slideOffset, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight;
        CharMapper.setFont(GameCore.fonts[0]);
        CharMapper.getText(32, label);
        SpriteRenderer.drawTextAligned(CharMapper.getText(32, null), 24 - slideOffset, y, Graphics.LEFT);
        CharMapper.setFont(GameCore.fonts[3]);
        // The time row shows the whole seconds left and the 300 points paid for each, the bonus
        // state 26 added.
        SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(timeLimit / 1000)), 162 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
        CharMapper.setFont(GameCore.fonts[0]);
        SpriteRenderer.drawTextAligned(new TextBuffer("X      "), 216 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
        CharMapper.setFont(GameCore.fonts[3]);
        TextBuffer value;
        SpriteRenderer.drawTextAligned(value = new TextBuffer(String.valueOf(300)), 216 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
        if (gameMode == 200 && (GameCore.actionCode & 2) == 0) {
            y += lineHeight;
            CharMapper.setFont(GameCore.fonts[0]);
            CharMapper.getText(132, value);
            SpriteRenderer.drawTextAligned(value, 24 - slideOffset, y, Graphics.TOP | Graphics.LEFT);
            CharMapper.setFont(GameCore.fonts[3]);
            SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(bonusHitCount)), 162 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
            CharMapper.setFont(GameCore.fonts[0]);
            SpriteRenderer.drawTextAligned(new TextBuffer("X      "), 216 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
            CharMapper.setFont(GameCore.fonts[3]);
            SpriteRenderer.drawTextAligned(value = new TextBuffer(String.valueOf(100)), 216 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
        }
        y += lineHeight;
        if (skipRoundCount) {
            displayedRoundScore = roundScore;
            if (!roundCountDone) {
                countStartFrame = GameClock.frameCount;
            }
        } else {
            // The round score counts up 100 per frame: a round of 2 350 shows 2 300 on frame 23
            // and the full value from frame 24.
            displayedRoundScore = Math.min(roundScore, GameClock.frameCount * 100);
        }
        // countStartFrame follows the frame count while the round is still counting, so it ends on
        // the last counting frame; a skip fixes it once and marks the round done.
        if (displayedRoundScore < roundScore || skipRoundCount) {
            if (skipRoundCount) {
                roundCountDone = true;
            } else if (!roundCountDone) {
                countStartFrame = GameClock.frameCount;
            }
        }
        // State 26 already raised the stored best to this round's score if it was higher, so this
        // test is true when the round set or tied the best, choosing text 131 over 129.
        if (gameMode == 100 && roundScore >= stageScores[levelIndex][stageIndex]
                || gameMode == 300 && roundScore >= targetScores[levelIndex][stageIndex]) {
            CharMapper.setFont(GameCore.fonts[0]);
            CharMapper.getText(131, value);
            SpriteRenderer.drawTextAligned(value, 24 + slideOffset, y, Graphics.TOP | Graphics.LEFT);
        } else {
            CharMapper.setFont(GameCore.fonts[0]);
            CharMapper.getText(129, value);
            SpriteRenderer.drawTextAligned(value, 24 + slideOffset, y, Graphics.TOP | Graphics.LEFT);
        }
        CharMapper.setFont(GameCore.fonts[3]);
        TextBuffer scoreText;
        SpriteRenderer.drawTextAligned(scoreText = new TextBuffer(String.valueOf(displayedRoundScore)), 216 + slideOffset, y, Graphics.TOP | Graphics.RIGHT);
        if ((displayedRoundScore == roundScore || roundCountDone) && !skipTotalCount) {
            // The total counts up from the score before this round by 100 per frame after the
            // round count ended, never past totalScore.
            displayedScore = Math.max(0, Math.min(totalScore,
                    totalScore - roundScore + (GameClock.frameCount - countStartFrame) * 100));
        }
        // Once the total is reached or skipped it blinks between fonts 3 and 2; scoreBlinkCount
        // rises on six frames of every ten, and after it passes the limit of 20 the figure stays
        // steady in font 3.
        if (displayedScore != totalScore && !skipTotalCount || scoreBlinkCount > scoreBlinkLimit) {
            if (scoreBlinkCount > scoreBlinkLimit) {
                displayedScore = totalScore;
            }
        } else {
            displayedScore = totalScore;
            if (GameClock.frameCount % 10 > 5) {
                scoreColorIndex = 3;
            } else {
                scoreColorIndex = 2;
                scoreBlinkCount++;
            }
        }
        if ((GameCore.actionCode & 2) == 0) {
            y += lineHeight;
            CharMapper.setFont(GameCore.fonts[0]);
            CharMapper.getText(130, scoreText);
            SpriteRenderer.drawTextAligned(scoreText, 24 - slideOffset, y, Graphics.TOP | Graphics.LEFT);
            CharMapper.setFont(GameCore.fonts[scoreColorIndex]);
            SpriteRenderer.drawTextAligned(scoreText = new TextBuffer(String.valueOf(displayedScore)), 216 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (gameMode == 100 && (GameCore.actionCode & 2) == 0) {
            int bonusY = y + lineHeight;
            CharMapper.setFont(GameCore.fonts[0]);
            CharMapper.getText(41, scoreText);
            SpriteRenderer.drawTextAligned(scoreText, 24 - slideOffset, bonusY, Graphics.TOP | Graphics.LEFT);
            CharMapper.setFont(GameCore.fonts[3]);
            // The count is right-aligned 9 pixels per suffix character to the left of "/5", giving
            // a figure like "3/5".
            SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(bonusCount)),
                    216 - 9 * bonusCountSuffix.length() - slideOffset, bonusY, Graphics.TOP | Graphics.RIGHT);
            CharMapper.setFont(GameCore.fonts[0]);
            SpriteRenderer.drawTextAligned(new TextBuffer(bonusCountSuffix), 216 - slideOffset, bonusY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    static void initLevelState() {
        switch (GameClock.currentState) {
            case 126:
                GameCore.prepareScreen();
                skipRoundCount = false;
                skipTotalCount = false;
                roundCountDone = false;
                scoreBlinkCount = 0;
                slideOffset = 480;
                slideDelay = 0;
                ballLaunched = false;
                for (int ball = 0; ball < 10; ball++) {
                    ballActive[ball] = 0;
                }
                // Time attack pays the same 300 points per second and records this stage's number,
                // total and seconds for later display, then saves the best round in targetScores.
                roundScore += timeLimit / 1000 * 300;
                totalScore += timeLimit / 1000 * 300;
                lastTimeSeconds = timeLimit / 1000;
                elapsedTicks = timeLimit / 1000;
                lastStageIndex = stageIndex + 1;
                lastScore = totalScore;
                lastTime = timeLimit / 1000;
                levelIndex = Backdrop.menuIndex;
                if (roundScore > targetScores[levelIndex][stageIndex]) {
                    targetScores[levelIndex][stageIndex] = roundScore;
                }
                GameClock.saveRecord(1);
                paddleBounceFrame = 0;
                return;
            case 134:
                // Entering time attack starts at stage 0 with no score and shows the area map.
                gameMode = 300;
                totalScore = 0;
                roundScore = 0;
                stageIndex = 0;
                Backdrop.enterAreaMap();
                break;
            default:
                break;
        }
    }

    static void updateLevelState() {
        updateOverlay();
        if (screenState != 0) {
            return;
        }
        switch (GameClock.currentState) {
            case 126:
                GameCore.finishScreen();
                BattleManager.updateItems();
                if (GameClock.getPlayedMillis() > 1500L
                        && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))) {
                    if (displayedRoundScore != roundScore) {
                        skipRoundCount = true;
                        return;
                    }
                    if (displayedScore != totalScore) {
                        skipTotalCount = true;
                        return;
                    }
                    if ((GameCore.actionCode & 2) != 0) {
                        GameClock.setState(93);
                        return;
                    }
                    // Time attack plays three stages per area: after the third clear it returns to
                    // the area map instead of advancing.
                    if (stageIndex + 1 >= 3) {
                        GameClock.setState(134);
                        return;
                    }
                    advanceStage();
                }
                break;
            case 134:
                // Clearing the carried time here means each time attack area starts with no
                // carried seconds.
                elapsedTicks = 0L;
                Backdrop.updateAreaMap();
                return;
            default:
                break;
        }
    }

    static void paintSystemState(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (GameClock.currentState) {
            case 22: {
                drawGameScene(graphics, true, true, true);
                graphics.setColor(16776960);
                int textY = 240 - SpriteRenderer.lineHeights[1];
                if (gameMode != 200) {
                    CharMapper.setFont(GameCore.fonts[1]);
                    // The stage name (text 113 plus stageIndex) slides in from the right and text
                    // 81 from the left: their offset is 240 / min(frame + 1, 120), so 240 pixels
                    // on frame 0, 24 on frame 9 and 2 from frame 119.
                    SpriteRenderer.drawTextAligned(CharMapper.getText(113 + stageIndex, null),
                            120 + 240 / Math.min(GameClock.frameCount + 1, 120), textY, Graphics.BASELINE | Graphics.HCENTER);
                } else {
                    TextBuffer goal;
                    // The minigame shows its goal instead of a stage name: text 34, 35 or 36 for
                    // types 201, 202 and 203.
                    if (minigameType == 201) {
                        goal = CharMapper.getText(34, null);
                    } else if (minigameType == 202) {
                        goal = CharMapper.getText(35, null);
                    } else {
                        goal = CharMapper.getText(36, null);
                    }
                    CharMapper.setFont(GameCore.fonts[1]);
                    SpriteRenderer.drawTextAligned(goal, 120 + 240 / Math.min(GameClock.frameCount + 1, 120), textY, Graphics.BASELINE | Graphics.HCENTER);
                }
                CharMapper.setFont(GameCore.fonts[1]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(81, null),
                        120 - 240 / Math.min(GameClock.frameCount + 1, 120), textY, Graphics.TOP | Graphics.HCENTER);
                if (screenState == 0) {
                    GameClock.setSoftKeys(-1, 209);
                }
                SpriteRenderer.drawSprite(185, ballX[0], ballY[0], 0, 0);
                break;
            }
            case 23:
            case 437: {
                // After the bonus stage's boss is beaten the bonus light and light row are not
                // drawn.
                boolean bonusWaiting = isBonusStage() && ObjectPool.bossHealth <= 0;
                drawGameScene(graphics, true, true, true);
                if (!bonusWaiting) {
                    if (fallingActive[0] != 0) {
                        SpriteRenderer.drawSprite(217 + GameClock.frameCount % 4, fallingPositions[0][0] + 12,
                                fallingPositions[0][1] + 12, 0, 0);
                    }
                    drawBonusLights();
                }
                break;
            }
            case 24:
            case 40:
            case 41:
            case 42:
                drawGameScene(graphics, true, true, true);
                drawBonusLights();
                break;
            case 25:
                drawGameScene(graphics, false, false, true);
                CharMapper.setFont(GameCore.fonts[1]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(53, null), 120, 160, Graphics.HCENTER);
                GameClock.setSoftKeys(205, -1);
                break;
            case 26:
                GameCore.paintBackdrop(graphics);
                drawScorePanel();
                if (screenState != 0) {
                    GameClock.setSoftKeys(205, 206);
                    break;
                }
                GameClock.setSoftKeys(205, -1);
                break;
            case 28:
                drawGameScene(graphics, true, false, true);
                drawMessage(graphics, true);
                GameClock.setSoftKeys(205, -1);
                break;
            case 30: {
                GameCore.paintBackdrop(graphics);
                byte lineHeight = SpriteRenderer.lineHeights[0];
                int y = titleY;
                CharMapper.setFont(GameCore.fonts[1]);
                SpriteRenderer.drawTextAligned(titleText, 120 + slideOffset, y, Graphics.TOP | Graphics.HCENTER);
                int lineY = y + (lineHeight << 1);
                for (int row = 0; row < titleLines[titleLine].length; row++) {
                    TextBuffer line;
                    // Row 1 becomes text 138 plus the area; row 4 uses 47 to 49 for areas 0 to 2
                    // and 49 and 50 for areas 3 and 4.
                    switch (row) {
                        case 1:
                            line = CharMapper.getText(138 + Backdrop.menuIndex, null);
                            break;
                        case 4:
                            if (Backdrop.menuIndex > 2) {
                                line = CharMapper.getText(46 + Backdrop.menuIndex, null);
                                break;
                            }
                            line = CharMapper.getText(46 + Backdrop.menuIndex + 1, null);
                            break;
                        default:
                            line = CharMapper.getText(titleLines[titleLine][row], null);
                            break;
                    }
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(line, 120, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += SpriteRenderer.lineHeights[0] - 2;
                }
                boolean paint = true;
                // The preview shows the plain paddle of the set that isSetUnlocked ties to this
                // area: area 0 shows set 1, areas 1, 3 and 4 sets 2, 3 and 4, and area 2 shows
                // none.
                int spriteNumber = paddleSpriteSets[1][0];
                if (Backdrop.menuIndex == 1) {
                    spriteNumber = paddleSpriteSets[2][0];
                }
                if (Backdrop.menuIndex == 2) {
                    paint = false;
                }
                if (Backdrop.menuIndex == 3) {
                    spriteNumber = paddleSpriteSets[3][0];
                }
                if (Backdrop.menuIndex == 4) {
                    spriteNumber = paddleSpriteSets[4][0];
                }
                // Writes the area and chosen sprite to the error stream on every draw of this
                // screen.
                System.err.println(new StringBuffer().append("selected area : ").append(Backdrop.menuIndex)
                        .append(", sprite: ").append(spriteNumber).toString());
                if (paint) {
                    BattleManager.drawJaggedLine(graphics, 90, paddleY - 20, 150, paddleY - 20, 2);
                    BattleManager.drawJaggedLine(graphics, 90, paddleY + 10 + 3, 150, paddleY + 10 + 3, 2);
                    SpriteRenderer.drawSprite(spriteNumber, 120, paddleY, 0, 0);
                }
                GameClock.setSoftKeys(208, -1);
                break;
            }
            case 31:
                drawGameScene(graphics, true, true, true);
                drawMessage(graphics, true);
                GameClock.setSoftKeys(205, -1);
                break;
            case 32:
                drawGameScene(graphics, true, true, true);
                drawMessage(graphics, true);
                GameClock.setSoftKeys(205, -1);
                break;
            case 33:
                Backdrop.drawSplash(graphics);
                break;
            case 34:
                Backdrop.drawAreaMap(graphics);
                break;
            case 36:
                Scene.paintScene(graphics, currentLevel);
                ObjectPool.drawSpriteLayer();
                // During state 36 the paddle is shifted sideways by a scaled copy of
                // ObjectPool.tiltX.
                SpriteRenderer.drawSprite(paddleSprite, paddleX - (ObjectPool.tiltX << 4 >> 11), paddleY + 8, 0, 0);
                break;
            case 37:
                Backdrop.drawAreaMap(graphics);
                drawMessage(graphics, false);
                GameClock.setSoftKeys(205, -1);
                break;
            case 38:
                Backdrop.drawInfoScreen(graphics);
                break;
            case 307:
                Backdrop.drawMainMenu(graphics);
                break;
            case 436:
                drawBackground(graphics);
                drawMessage(graphics, false);
                GameClock.setSoftKeys(205, -1);
                break;
            default:
                break;
        }
        drawOverlay(graphics);
    }

    static void initScoreState() {
        switch (GameClock.currentState) {
            // Minigame setup: scene and battle state are reset, drops start every 20 to 27 frames
            // at speed 6 from the left edge, and the goal message in state 205 follows.
            case 200:
                Scene.initScene();
                BattleManager.resetStage();
                BattleManager.clearItems();
                fallBaseDelay = 20;
                fallDelayRange = 8;
                dropX = 0;
                dropSpeed = 6;
                dropDirection = 1;
                resetFalling();
                GameClock.setState(205);
                return;
            case 201:
                // On entering state 201 the paddle is centred and the minigame score cleared; key
                // 4 then starts the drops in state 202.
                resetPaddle();
                minigameScore = 0;
                resetFalling();
                return;
            case 202:
                return;
            case 203:
                dropFrames = 0;
                return;
            case 204:
                GameCore.prepareScreen();
                skipRoundCount = false;
                skipTotalCount = false;
                roundCountDone = false;
                scoreBlinkCount = 0;
                break;
            case 205:
                // screenState 4 makes updateOverlay wait for key 5 or 4 and then go to state 201.
                screenState = 4;
                showMessage(42, 160);
                return;
            default:
                break;
        }
    }

    static void paintScoreState(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (GameClock.currentState) {
            case 200:
                drawBackground(graphics);
                drawPaddleSprites(graphics);
                drawMinigameHud(graphics);
                break;
            case 201:
                drawBackground(graphics);
                drawPaddleSprites(graphics);
                graphics.setColor(16776960);
                CharMapper.setFont(GameCore.fonts[1]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(82, null), 120, 160, Graphics.BASELINE | Graphics.HCENTER);
                SpriteRenderer.drawTextAligned(CharMapper.getText(81, null), 120, 160, Graphics.TOP | Graphics.HCENTER);
                drawMinigameHud(graphics);
                break;
            case 202:
                drawBackground(graphics);
                drawPaddleSprites(graphics);
                for (int slot = 0; slot < 32; slot++) {
                    if (fallingActive[slot] != 0) {
                        // Items are drawn with a four-frame animation, sprites 217 to 220 for
                        // normal items and 221 to 224 for hazards, each shedding two sparks per
                        // frame.
                        if (fallingIsHazard[slot] == 0) {
                            SpriteRenderer.drawSprite(217 + GameClock.frameCount % 4, fallingPositions[slot][0] + 12,
                                    fallingPositions[slot][1] + 12, 0, 0);
                        } else {
                            SpriteRenderer.drawSprite(221 + GameClock.frameCount % 4, fallingPositions[slot][0] + 12,
                                    fallingPositions[slot][1] + 12, 0, 0);
                        }
                        for (int spark = 0; spark < 2; spark++) {
                            SpriteRenderer.addParticle(fallingPositions[slot][0] + 12, fallingPositions[slot][1] + 12,
                                    (byte) (GameCanvas.random.nextInt() % 12), (byte) (GameCanvas.random.nextInt() % 12),
                                    (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
                        }
                    }
                }
                drawMinigameHud(graphics);
                break;
            case 203:
                drawBackground(graphics);
                drawPaddleSprites(graphics);
                drawMinigameHud(graphics);
                BattleManager.drawItems();
                BattleManager.drawPuffs();   // the puffs the update spawns where the paddle was
                break;
            case 204: {
                GameCore.paintBackdrop(graphics);
                TextBuffer label = new TextBuffer();
                int rows = (GameCore.actionCode & 2) != 0 ? 5 : 6;
                int lineHeight = CharMapper.getLineHeight();
                int top = 160 - ((rows + 2) * lineHeight >> 1);
                int blinkShift = 0;
                displayedRoundScore = 0;
                displayedScore = totalScore - minigameScore;
                scoreColorIndex = 0;
                // Same panel timing as drawScorePanel, but here the counting runs on minigameScore.
                if (slideDelay < 322) {
                    slideDelay += (322 - slideDelay) / 3 + 1;
                    GameClock.setSoftKeys(205, -1);
                    break;
                }
                if (slideOffset > 0) {
                    slideOffset -= slideOffset / 3 + 1;
                }
                int y = top + lineHeight;
                CharMapper.setFont(GameCore.fonts[1]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(58, null), 120 + slideOffset, y - 9, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight << 1;
                CharMapper.setFont(GameCore.fonts[0]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(52, null), 120 + slideOffset, y, Graphics.TOP | Graphics.HCENTER);
                if ((GameCore.actionCode & 2) == 0) {
                    y += lineHeight;
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(41, null), 24 - slideOffset, y, Graphics.TOP | Graphics.LEFT);
                    // The row shows caught items, the minigame score divided by 25 points each.
                    SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(minigameScore / 25)), 216 - slideOffset, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += lineHeight;
                if (skipRoundCount) {
                    displayedRoundScore = minigameScore;
                    if (!roundCountDone) {
                        countStartFrame = GameClock.frameCount;
                    }
                } else {
                    displayedRoundScore = Math.min(minigameScore, GameClock.frameCount * 100);
                }
                if (displayedRoundScore < minigameScore || skipRoundCount) {
                    if (skipRoundCount) {
                        roundCountDone = true;
                    } else if (!roundCountDone) {
                        countStartFrame = GameClock.frameCount;
                    }
                }
                CharMapper.setFont(GameCore.fonts[0]);
                CharMapper.getText(129, label);
                SpriteRenderer.drawTextAligned(label, 24 + slideOffset, y, Graphics.TOP | Graphics.LEFT);
                TextBuffer value;
                SpriteRenderer.drawTextAligned(value = new TextBuffer(String.valueOf(displayedRoundScore)), 216 + slideOffset, y, Graphics.TOP | Graphics.RIGHT);
                if ((displayedRoundScore == minigameScore || roundCountDone) && !skipTotalCount) {
                    displayedScore = Math.min(totalScore,
                            totalScore - minigameScore + (GameClock.frameCount - countStartFrame) * 100);
                }
                if (displayedScore != totalScore && !skipTotalCount || scoreBlinkCount > scoreBlinkLimit) {
                    if (scoreBlinkCount > scoreBlinkLimit) {
                        displayedScore = totalScore;
                    }
                } else {
                    displayedScore = totalScore;
                    if (GameClock.frameCount % 10 > 5) {
                        scoreColorIndex = 0;
                    } else {
                        scoreColorIndex = 1;
                        scoreBlinkCount++;
                        // On blink frames the total is also drawn 12 pixels higher.
                        blinkShift -= 12;
                    }
                }
                if ((GameCore.actionCode & 2) == 0) {
                    y += lineHeight;
                    int shiftedY = blinkShift + y;
                    CharMapper.setFont(GameCore.fonts[0]);
                    CharMapper.getText(130, value);
                    SpriteRenderer.drawTextAligned(value, 24 - slideOffset, y, Graphics.TOP | Graphics.LEFT);
                    CharMapper.setFont(GameCore.fonts[scoreColorIndex]);
                    SpriteRenderer.drawTextAligned(value = new TextBuffer(String.valueOf(displayedScore)), 216 - slideOffset, shiftedY, Graphics.TOP | Graphics.RIGHT);
                }
                if ((GameCore.actionCode & 2) == 0) {
                    int livesRowY = y + lineHeight;
                    CharMapper.setFont(GameCore.fonts[0]);
                    CharMapper.getText(40, value);
                    SpriteRenderer.drawTextAligned(value, 24 - slideOffset, livesRowY, Graphics.TOP | Graphics.LEFT);
                    // Lives earned in the run: one per 500 minigame points.
                    SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(minigameScore / 500)), 216 - slideOffset, livesRowY, Graphics.TOP | Graphics.RIGHT);
                }
                GameClock.setSoftKeys(205, -1);
                break;
            }
            case 205:
                drawBackground(graphics);
                drawMessage(graphics, false);
                // The goal message shows one normal and one hazard sprite beside each other, both
                // animated.
                SpriteRenderer.drawSprite(217 + GameClock.frameCount % 4, 60, 166, 0, 0);
                SpriteRenderer.drawSprite(221 + GameClock.frameCount % 4, 180, 166, 0, 0);
                GameClock.setSoftKeys(205, -1);
                break;
            default:
                break;
        }
        drawOverlay(graphics);
    }

    static void updateScoreState() {
        minigameTicks++;
        updateOverlay();
        if (screenState != 0) {
            return;
        }
        switch (GameClock.currentState) {
            case 200:
                Scene.updateScene(Backdrop.menuIndex);
                return;
            case 201:
                Scene.updateScene(Backdrop.menuIndex);
                latchFire();
                updatePaddleDirection();
                updatePaddleMovement();
                return;
            case 202:
                Scene.updateScene(Backdrop.menuIndex);
                updatePaddleDirection();
                updatePaddleMovement();
                if (dropDirection == 1) {
                    // The drop point sweeps right to x 206, then left to x 10, then right again.
                    if ((dropX += dropSpeed) >= 206) {
                        dropX = 206;
                        dropDirection = 0;
                    }
                } else if (dropDirection == 0 && (dropX -= dropSpeed) <= 10) {
                    dropX = 10;
                    dropDirection = 1;
                }
                if (--fallTimer <= 0) {
                    int slot = 0;
                    while (slot < 32 && fallingActive[slot] != 0) {
                        slot++;
                    }
                    // A drop needs a free slot; if all 32 are busy the timer stays at or below 0
                    // and a drop is tried again next frame.
                    if (slot < 32) {
                        fallingActive[slot] = 1;
                        fallingPositions[slot][0] = dropX;
                        fallingPositions[slot][1] = -20;
                        fallingAge[slot] = 0;
                        // Values from GameCanvas.randomInt(100) above 80 make a hazard with speed
                        // 6, 12 or 18, an 18 being rolled once more; normal items keep whatever
                        // speed their slot last had.
                        if (GameCanvas.randomInt(100) > 80) {
                            fallingIsHazard[slot] = 1;
                            fallingSpeed[slot] = 6 * (GameCanvas.randomInt(3) + 1);
                            if (fallingSpeed[slot] == 18) {
                                fallingSpeed[slot] = 6 * (GameCanvas.randomInt(3) + 1);
                            }
                        } else {
                            fallingIsHazard[slot] = 0;
                        }
                        fallTimer = fallBaseDelay + GameCanvas.randomBelow(fallDelayRange);
                    }
                }
                for (int slot = 0; slot < 32; slot++) {
                    if (fallingActive[slot] != 0) {
                        fallingAge[slot]++;
                        // A caught normal item scores and skips its move; a caught hazard ends the
                        // run through state 203.
                        if (fallingHitsPaddle(slot, 24)) {
                            if (isNormalFalling(slot)) {
                                SpriteRenderer.clearParticles();
                                collectFalling(slot);
                                continue;
                            }
                            GameClock.setState(203);
                        }
                        fallingPositions[slot][1] += fallingSpeed[slot];
                        // Only a normal item reaching y 340 ends the run; hazards may fall past
                        // it.
                        if (fallingPositions[slot][1] > 340 && isNormalFalling(slot)) {
                            SpriteRenderer.clearParticles();
                            GameClock.setState(203);
                        }
                    }
                }
                // Every 400 frames the sweep speeds up by a pixel, every slot falls a pixel faster
                // and the base drop delay shrinks by one frame.
                if (++minigameFrames % 400 == 0) {
                    dropSpeed++;
                    for (int slot = 0; slot < 32; slot++) {
                        fallingSpeed[slot]++;
                    }
                }
                if (minigameFrames % 400 == 0) {
                    fallBaseDelay--;
                }
                return;
            case 203:
                Scene.updateScene(Backdrop.menuIndex);
                // The minigame's end sequence vibrates, plays a sound and puffs smoke at the
                // paddle every third frame, then opens the panel after 36 frames.
                if (++dropFrames % 3 == 0) {
                    GameCanvas.vibrate(300);
                    Level.stopSounds();
                    Level.playSound((byte) 2, false);
                    BattleManager.spawnPuffs(paddleX + GameCanvas.random.nextInt() % 12, paddleY + GameCanvas.random.nextInt() % 12, 1);
                    drawEnabled = false;
                }
                if (dropFrames > 36) {
                    GameClock.setState(204);
                    return;
                }
                break;
            case 204:
                GameCore.finishScreen();
                // As on the other panels, keys first finish the counts; after that actionCode bit
                // 2 goes to state 28 and otherwise advanceStage moves on.
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 5, true)) {
                    break;
                }
                if (displayedRoundScore != minigameScore) {
                    skipRoundCount = true;
                    return;
                }
                if (displayedScore != totalScore) {
                    skipTotalCount = true;
                    return;
                }
                if ((GameCore.actionCode & 2) != 0) {
                    GameClock.setState(28);
                    return;
                }
                advanceStage();
                break;
            case 205:
                return;
            default:
                break;
        }
    }

    private static void resetFalling() {
        // Every slot is freed with speed 6, and a zero timer makes the first drop happen on the
        // first frame of state 202.
        for (int slot = 0; slot < 32; slot++) {
            fallingActive[slot] = 0;
            fallingIsHazard[slot] = 0;
            fallingSpeed[slot] = 6;
        }
        fallTimer = 0;
    }

    private static boolean isNormalFalling(int slot) {
        if (fallingIsHazard[slot] == 0) {
            return true;
        }
        return false;
    }

    private static void collectFalling(int slot) {
        // Frees the slot, vibrates and adds 25 points to both scores and the minigame score; every
        // 500 minigame points (20 catches) add a life.
        fallingActive[slot] = 0;
        GameCanvas.vibrate(100);
        addScore(25);
        if ((minigameScore += 25) % 500 == 0) {
            addLife();
        }
        int centerX = fallingPositions[slot][0] + 12;
        int centerY = fallingPositions[slot][1] + 12;
        for (int spark = 0; spark < 12; spark++) {
            SpriteRenderer.addParticle(centerX, centerY, (byte) (GameCanvas.random.nextInt() % 12),
                    (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                    (byte) 48, 16773280, (byte) 3);
        }
    }

    private static boolean fallingHitsPaddle(int slot, int size) {
        // An item counts as caught when its top lies between the paddle top minus size and
        // catchBottomY, and its x lies within the paddle span widened by size on both sides; a
        // paddle of width 40 at x 120 with size 24 accepts x from 76 to 164.
        if (fallingPositions[slot][1] + size < MathUtil.toPixel(playfieldHeight)) {
            return false;
        }
        if (fallingPositions[slot][1] > MathUtil.toPixel(catchBottomY)) {
            return false;
        }
        int halfWidth = MathUtil.toFixed(paddleSize >> 1);
        int center = MathUtil.toFixed(paddleX);
        if (fallingPositions[slot][0] + size < MathUtil.toPixel(center - halfWidth)) {
            return false;
        }
        if (fallingPositions[slot][0] - size > MathUtil.toPixel(center + halfWidth)) {
            return false;
        }
        return true;
    }

    private static void drawBonusLights() {
        // The row shows only while a light has just been caught; unlit lights show sprite 226,
        // earlier lights the animated sprites, and the newest one blinks in two-frame steps.
        if (bonusFlashTimer > 0) {
            int iconX = lightsBaseX;
            for (int light = 0; light < 5; light++) {
                if (light > bonusCount - 1) {
                    SpriteRenderer.drawSprite(226, iconX, lightsY, 0, 0);
                } else if (light == bonusCount - 1) {
                    if ((bonusFlashTimer & 2) != 0) {
                        SpriteRenderer.drawSprite(226, iconX, lightsY, 0, 0);
                        SpriteRenderer.drawSprite(217 + GameClock.frameCount % 4, iconX, lightsY, 0, 0);
                    }
                } else {
                    SpriteRenderer.drawSprite(217 + GameClock.frameCount % 4, iconX, lightsY, 0, 0);
                }
                iconX += lightIconStep;
            }
        }
    }

    private static void resetPaddle() {
        // Centres the paddle at rest height with no speed or shake, using the plain slot of the
        // current set.
        paddleX = 120;
        paddleY = 280;
        paddleStep = 0;
        paddleSpeedCounter = 0;
        shakeLeft = 0;
        setPaddleSlot(0);
    }

    static void setPaddleSlot(int slot) {
        paddleSlot = slot;
        // Width and height come from the chosen sprite's frame data, so a set or slot change also
        // changes the hit tests.
        paddleSprite = paddleSpriteSets[currentSet][paddleSlot];
        paddleSize = SpriteRenderer.frames[paddleSprite][3];
        paddleHeight = SpriteRenderer.frames[paddleSprite][4];
    }

    static int spawnBall(int spawnX, int spawnY) {
        // Takes the first free slot; it returns -1 when all ten are busy, and callers passing the
        // result on must know a slot was free.
        for (int ball = 0; ball < 10; ball++) {
            while (ball < 10 && ballActive[ball] >= 1) {
                ball++;
            }
            if (ball < 10) {
                ballActive[ball] = 1;
                ballType[ball] = 4;
                ballCount++;
                setBallPosition(ball, spawnX, spawnY);
                // Horizontal speed is a random remainder below ballSpeed in either direction;
                // randomInt(2) gives 0 for an upward start and 1 for a product of 0, which is
                // replaced by a downward start.
                ballVelocity[ball][0] = GameCanvas.random.nextInt() % ballSpeed;
                ballVelocity[ball][1] = ballSpeed * (-1 + GameCanvas.randomInt(2));
                if (ballVelocity[ball][1] == 0) {
                    ballVelocity[ball][1] = ballSpeed;
                }
                ballAngle[ball] = MathUtil.normalizeAngle(Math.abs(GameCanvas.random.nextInt() % 359));
                ballSpeedFactor[ball] = speedFactor;
                // New balls freeze and blink for their spawn time before moving.
                ballSpawnTimer[ball] = 50;
                ballPauseTimer[ball] = 0;
                return ball;
            }
        }
        return -1;
    }

    static void spawnShortLivedBalls(int spawnX, int spawnY) {
        // Fills up to three free slots with short-lived balls (active state 2) using the same
        // random start as spawnBall.
        int created = 0;
        for (int ball = 0; ball < 10; ball++) {
            while (ball < 10 && ballActive[ball] >= 1) {
                ball++;
            }
            if (ball < 10 && created < 3) {
                created++;
                ballActive[ball] = 2;
                ballType[ball] = 4;
                ballCount++;
                setBallPosition(ball, spawnX, spawnY);
                ballVelocity[ball][0] = GameCanvas.random.nextInt() % ballSpeed;
                ballVelocity[ball][1] = ballSpeed * (GameCanvas.randomInt(2) - 1);
                if (ballVelocity[ball][1] == 0) {
                    ballVelocity[ball][1] = ballSpeed;
                }
                ballAngle[ball] = MathUtil.normalizeAngle(Math.abs(GameCanvas.random.nextInt() % 359));
                ballSpeedFactor[ball] = speedFactor;
                ballSpawnTimer[ball] = 50;
                ballPauseTimer[ball] = 0;
            }
        }
    }

    /**
     * Key 4 launches the held ball or starts the minigame drop; the rest only applies while
     * cheatsEnabled is set.
     */
    private static void latchFire() {
        // Key 4 launches the ball from state 22 and starts the minigame drops from state 201.
        if (GameCanvas.consumeKey((byte) 4, false)) {
            if (GameClock.currentState == 22) {
                GameClock.setState(23);
            } else if (GameClock.currentState == 201) {
                GameClock.setState(202);
            }
        }
        // debug shortcuts
        if (GameCore.cheatsEnabled) {
            // Key 7 clears the stage at once, 15 runs the clock out, 11 jumps to the minigame, 13
            // jumps to stage index 10 and clears, and 14 spawns a scripted event.
            if (GameCanvas.consumeKey((byte) 7, true)) {
                if (GameClock.currentState <= 46) {
                    if (gameMode == 300) {
                        GameClock.setState(126);
                        return;
                    }
                    GameClock.setState(26);
                    return;
                }
                if (GameClock.currentState >= 120) {
                    GameClock.setState(126);
                    return;
                }
            } else {
                if (GameCanvas.consumeKey((byte) 15, true)) {
                    timeLimit = 0;
                    return;
                }
                if (GameCanvas.consumeKey((byte) 11, true)) {
                    screenState = 0;
                    GameClock.setState(200);
                    return;
                }
                if (GameCanvas.consumeKey((byte) 13, true)) {
                    stageIndex = 10;
                    if (gameMode == 300) {
                        GameClock.setState(126);
                        return;
                    }
                    GameClock.setState(26);
                    return;
                }
                if (GameCanvas.consumeKey((byte) 14, true)) {
                    BattleManager.spawnScripted(120);
                }
            }
        }
    }

    private static void updatePaddleFrame() {
        // Input order each frame: launch or debug keys, battle actions, direction, then the bounce
        // key.
        latchFire();
        BattleManager.updatePlayerActions();
        updatePaddleDirection();
        startPaddleBounce();
    }

    private static void updateExitAnimation() {
        // The exit animation runs 24 frames later in the minigame; the frame numbers below use the
        // normal-mode values.
        int startFrame = 16;
        if (gameMode == 200) {
            startFrame = 40;
        }
        int settleFrame = 46;
        if (gameMode == 200) {
            settleFrame = 70;
        }
        int endFrame = 54;
        if (gameMode == 200) {
            endFrame = 78;
        }
        // Frames 16 to 45 jitter the sprites by an amount that grows with the frames since 16,
        // frame 46 stores and applies the settled positions, and frames 47 to 53 move everything
        // down.
        if (++levelAnimTimer >= startFrame) {
            if (levelAnimTimer < settleFrame) {
                int base = 16;
                if (gameMode == 200) {
                    base = 40;
                }
                ObjectPool.jitterPositions((MathUtil.toFixed(levelAnimTimer - base) >> 4) + 1,
                        (MathUtil.toFixed(levelAnimTimer - base) >> 9) + 1);
                ObjectPool.applyBufferedPositions();
                return;
            }
            if (levelAnimTimer == settleFrame) {
                ObjectPool.storeBufferedPositions();
                ObjectPool.applyBufferedPositions();
                return;
            }
            if (levelAnimTimer < endFrame) {
                int base = 54;
                if (gameMode == 200) {
                    base = 78;
                }
                // The drop shrinks each frame: frames 47 to 53 move 4, 3, 3, 2, 2, 1 and 1 pixels,
                // 16 in all; if the lowest sprite passes y 320 the loss state 24 begins.
                ObjectPool.moveSprites(0, -(levelAnimTimer - base >> 1));
                ObjectPool.captureBasePositions();
                ObjectPool.storeBufferedPositions();
                if (ObjectPool.getBottomY() > 320) {
                    GameCanvas.vibrate(300);
                    Level.stopSounds();
                    Level.playSound((byte) 2, false);
                    GameClock.setState(24);
                }
                return;
            }
            // After frame 53 the timer wraps to 0 and the whole sequence repeats.
            levelAnimTimer = 0;
        }
    }

    private static void skipFully(DataInputStream stream, long offset) throws IOException {
        // InputStream.skip may skip fewer bytes than asked, so it is repeated until the whole
        // offset is consumed.
        for (long remaining = offset; remaining > 0L; remaining -= stream.skip(remaining)) {
        }
    }

    private static DataInputStream reopenAt(DataInputStream stream, long offset) throws IOException {
        // Resource streams only read forward, so a jump closes the stream and skips from the start
        // of a new one.
        stream.close();
        DataInputStream reopened = openLevelStream();
        skipFully(reopened, offset);
        return reopened;
    }

    private static DataInputStream openLevelStream() {
        return new DataInputStream(Arkanoid.instance.getClass().getResourceAsStream(levelResourceName));
    }

    // Reads the stage index tables; the first call also sizes the score tables.
    static void loadLevelData(String resourceName) throws IOException {
        // Layout: the stage offset table and the path offset table are skipped (each an int count
        // of int entries, hence the shift by 2), then the area count, each area's stage count, all
        // stage numbers, and int pairs for levelOrder and levelStageCount.
        levelResourceName = resourceName;
        DataInputStream stream = openLevelStream();
        skipFully(stream, stream.readInt() << 2);
        skipFully(stream, stream.readInt() << 2);
        int levels = stream.readInt();
        levelStageIds = new int[levels][];
        for (int level = 0; level < levels; level++) {
            levelStageIds[level] = new int[stream.readInt()];
        }
        for (int level = 0; level < levels; level++) {
            for (int stage = 0; stage < levelStageIds[level].length; stage++) {
                levelStageIds[level][stage] = stream.readInt();
            }
        }
        int entries = stream.readInt();
        levelOrder = new short[entries];
        levelStageCount = new short[entries];
        for (int entry = 0; entry < entries; entry++) {
            levelOrder[entry] = (short) stream.readInt();
            levelStageCount[entry] = (short) stream.readInt();
        }
        stream.close();
        // The score tables are sized once, from the first file read; later loads from other
        // resources keep those sizes.
        if (firstLoad) {
            levelCount = levelStageCount.length;
            totalStages = 0;
            for (int level = 0; level < levelCount; level++) {
                totalStages += levelStageCount[level];
            }
            levelCountCopy = levelStageCount.length;
            stageScores = new int[levelCount][];
            targetScores = new int[levelCount][];
            for (int level = 0; level < levelCount; level++) {
                stageScores[level] = new int[levelStageCount[level]];
            }
            for (int level = 0; level < levelCountCopy; level++) {
                targetScores[level] = new int[levelStageCount[level]];
            }
            firstLoad = false;
        }
    }

    private static void moveGroup(short groupId, short deltaX, short deltaY) {
        // A group without paths only takes its parent's movement; otherwise it adds the current
        // frame's step and advances through its paths.
        if (groupFrames[groupId].length == 0) {
            groupPos[groupId][0] += deltaX;
            groupPos[groupId][1] += deltaY;
            moveGroupSprites(groupId);
        } else {
            short sequenceIndex = groupSeqIndex[groupId];
            short frameSetIndex = groupFrames[groupId][sequenceIndex];
            short frameIndex = groupFrameIndex[groupId];
            deltaX += stageFrames[frameSetIndex][frameIndex][0];
            deltaY += stageFrames[frameSetIndex][frameIndex][1];
            groupPos[groupId][0] += deltaX;
            groupPos[groupId][1] += deltaY;
            moveGroupSprites(groupId);
            groupFrameIndex[groupId]++;
            // At the end of a path play continues from frame 1 of the next one, so frame 0 only
            // plays on the first pass; after the last path the list starts over.
            if (groupFrameIndex[groupId] >= stageFrames[frameSetIndex].length) {
                groupFrameIndex[groupId] = 1;
                groupSeqIndex[groupId]++;
                if (groupSeqIndex[groupId] >= groupFrames[groupId].length) {
                    groupSeqIndex[groupId] = 0;
                }
            }
        }
        // Children receive the whole movement of this group, so they travel with their parent plus
        // their own paths; callers start at group 0.
        for (int i = 0; i < groupChildren[groupId].length; i++) {
            moveGroup(groupChildren[groupId][i], deltaX, deltaY);
        }
    }

    private static void moveGroupSprites(short groupId) {
        for (int i = 0; i < groupSprites[groupId].length; i++) {
            short spriteId = groupSprites[groupId][i];
            // Sprites of type 90 only move in states 101 and 107, and each axis only while the
            // sprite stays inside the screen; other sprites always follow their group.
            if (ObjectPool.typeOf(spriteId) != 90 || ObjectPool.getState(spriteId) == 101
                    || ObjectPool.getState(spriteId) == 107) {
                if (ObjectPool.typeOf(spriteId) == 90) {
                    // A sprite's position is its base position plus its group's position divided
                    // by 16.
                    short newX = (short) (ObjectPool.sprites[spriteId][7] + (groupPos[groupId][0] >> 4));
                    short newY = (short) (ObjectPool.sprites[spriteId][8] + (groupPos[groupId][1] >> 4));
                    if (newX >= ObjectPool.sprites[spriteId][5] >> 1
                            && newX <= 240 - (ObjectPool.sprites[spriteId][5] >> 1)) {
                        ObjectPool.sprites[spriteId][2] = newX;
                    }
                    if (newY >= ObjectPool.sprites[spriteId][6] >> 1
                            && newY <= 320 - (ObjectPool.sprites[spriteId][6] >> 1)) {
                        ObjectPool.sprites[spriteId][3] = newY;
                    }
                } else {
                    short newX = (short) (ObjectPool.sprites[spriteId][7] + (groupPos[groupId][0] >> 4));
                    short newY = (short) (ObjectPool.sprites[spriteId][8] + (groupPos[groupId][1] >> 4));
                    ObjectPool.sprites[spriteId][2] = newX;
                    ObjectPool.sprites[spriteId][3] = newY;
                }
            }
            ObjectPool.refreshSprite(spriteId);
        }
    }

    static void addLife() {
        if (lives < 99) {
            lives++;
            // Setting the blink counter to its limit makes the lives figure blink: drawGameScene
            // lowers it four times in every ten frames, so from 20 it blinks for about 50 frames.
            scoreBlinkCount = scoreBlinkLimit;
            Level.stopSounds();
            Level.playSound((byte) 8, false);
        }
    }

    private static void decrementLives() {
        lives--;
    }

    static void setBallSpeed(int speed, int duration) {
        // Applies to all ten slots, free ones too; a speed other than ballSpeed starts the
        // slowdown timer, which updateBalls ends by restoring ballSpeed.
        for (int ball = 0; ball < 10; ball++) {
            ballSpeedNow[ball] = speed;
            clampBallSlope(ball, maxSlope);
            MathUtil.scaleVector(ballVelocity[ball], ballSpeedNow[ball], ballVelocity[ball]);
        }
        if (speed != ballSpeed) {
            slowdownTicks = duration;
        }
    }

    static void boostBall(int ball) {
        ballSpeedNow[ball] = boostSpeed;
        boostTimer[ball] = 50;
    }

    // Limits the horizontal speed relative to the vertical one.
    private static void clampBallSlope(int ball, int slope) {
        // The limit has the vertical speed's sign, and the horizontal speed keeps its own: with
        // vertical -6 and slope 1.5 the limit is -9, so a horizontal 12 becomes 9.
        int limit = (int) MathUtil.scaleBy(ballVelocity[ball][1], slope);
        if (Math.abs(ballVelocity[ball][0]) > Math.abs(limit)) {
            if (MathUtil.toPixel(ballVelocity[ball][0]) * MathUtil.toPixel(limit) < 0) {
                ballVelocity[ball][0] = -limit;
                return;
            }
            ballVelocity[ball][0] = limit;
        }
    }

    static void removeBall(int ball) {
        // Clears the mode too and lowers ballCount, which updateBalls tests to detect losing every
        // ball.
        ballActive[ball] = 0;
        ballMode[ball] = 0;
        ballCount--;
    }

    static int firstBallIndex() {
        for (int ball = 0; ball < 10; ball++) {
            // Only normal balls (active state 1) count, not short-lived ones.
            if (ballActive[ball] == 1) {
                return ball;
            }
        }
        return -1;
    }

    private static boolean isBallWaiting(int ball) {
        // Each call ticks one timer down, spawn first and then pause, and reports whether the ball
        // is still frozen.
        if (ballSpawnTimer[ball] > 0) {
            ballSpawnTimer[ball]--;
            return true;
        }
        if (ballPauseTimer[ball] > 0) {
            ballPauseTimer[ball]--;
            return true;
        }
        return false;
    }

    static boolean tryLink(int ball, int source, int target) {
        boolean attached = false;
        // Only a ball in mode 0 can be linked; drawGameScene then pins it to the target sprite's
        // centre for nine draws.
        if (ball != -1 && ballMode[ball] == 0) {
            ballMode[ball] = 1;
            ballModeTimer[ball] = 0;
            ballAttachSource[ball] = (short) source;
            ballAttachTarget[ball] = (short) source;
            ballAttachTarget[ball] = (short) target;
            attached = true;
        }
        return attached;
    }

    private static void startPaddleBounce() {
        // A bounce only starts from rest, so holding the key cannot restart it mid-animation.
        if (GameCanvas.consumeKey((byte) 4, false) && paddleBounceFrame <= 0) {
            paddleBounceFrame = 1;
        }
    }

    private static void updatePaddleBounce() {
        if (paddleBounceFrame == 0) {
            return;
        }
        // Frames run 1 to 8 and then return to rest, nine draws counting frame 0.
        if (++paddleBounceFrame >= paddleOffsets.length) {
            paddleBounceFrame = 0;
        }
    }

    static boolean trackSprite(int spriteIndex) {
        for (int ball = 0; ball < 10; ball++) {
            // Balls in mode 6 near the sprite are moved onto the sprite's position; the method
            // always returns false.
            if (ballActive[ball] >= 1 && ballNear(ball, spriteIndex, ObjectPool.hitRadiusFixed) && ballMode[ball] == 6) {
                setBallPosition(ball, ObjectPool.spriteX(spriteIndex), ObjectPool.spriteY(spriteIndex));
            }
        }
        return false;
    }

    static boolean releaseHeldBalls(int spriteIndex) {
        boolean released = false;
        for (int ball = 0; ball < 10; ball++) {
            // Each mode 6 ball near the sprite is replaced by a fresh boosted ball at the same
            // spot; removeBall frees the slot first, so spawnBall always finds one.
            if (ballActive[ball] >= 1 && ballNear(ball, spriteIndex, ObjectPool.hitRadiusFixed) && ballMode[ball] == 6) {
                released = true;
                int x = ballX[ball];
                int y = ballY[ball];
                removeBall(ball);
                boostBall(spawnBall(x, y));
            }
        }
        return released;
    }

    static boolean isBusy() {
        for (int ball = 0; ball < 10; ball++) {
            if (ballActive[ball] >= 1 && ballMode[ball] == 5) {
                return true;
            }
        }
        return false;
    }

    // True while one of the ten ball slots is free.
    static boolean isSlotAvailable() {
        for (int ball = 0; ball < 10; ball++) {
            if (ballActive[ball] == 0) {
                return true;
            }
        }
        return false;
    }

    static boolean captureBall(int spriteIndex) {
        boolean result = false;
        for (int ball = 0; ball < 10; ball++) {
            // Only the first mode 5 ball within the small radius is captured, which also stops the
            // block phase.
            if (ballActive[ball] >= 1 && ballNear(ball, spriteIndex, ObjectPool.smallRadiusFixed) && ballMode[ball] == 5) {
                result = true;
                removeBall(ball);
                BattleManager.stopBlockPhase();
                break;
            }
        }
        return result;
    }

    private static boolean ballNear(int ball, int spriteIndex, int radius) {
        // Distance from the sprite's centre to the ball's pixel position, computed in the
        // MathUtil.toFixed scale with its square root.
        int centerX = MathUtil.toFixed(ObjectPool.spriteX(spriteIndex) + (ObjectPool.spriteW(spriteIndex) >> 1));
        int centerY = MathUtil.toFixed(ObjectPool.spriteY(spriteIndex) + (ObjectPool.getHeight(spriteIndex) >> 1));
        int dx = MathUtil.toFixed(ballX[ball]) - centerX;
        int dy = MathUtil.toFixed(ballY[ball]) - centerY;
        if (MathUtil.sqrtFixed(MathUtil.scaleBy(dx, dx) + MathUtil.scaleBy(dy, dy)) <= radius) {
            return true;
        }
        return false;
    }

    private static void updatePaddleDirection() {
        // Key 3 gives direction 0 and key 2 direction 1, swapped while BattleManager.reverseTimer
        // runs; with neither held the direction is 112.
        if (GameCanvas.consumeKey((byte) 3, false)) {
            if (BattleManager.reverseTimer > 0) {
                paddleDirection = 1;
                return;
            }
            paddleDirection = 0;
            return;
        }
        if (GameCanvas.consumeKey((byte) 2, false)) {
            if (BattleManager.reverseTimer > 0) {
                paddleDirection = 0;
                return;
            }
            paddleDirection = 1;
            return;
        }
        paddleDirection = 112;
    }

    private static void updatePaddleMovement() {
        // While reversed, the paddle throws sparks at its trailing edge.
        if (BattleManager.reverseTimer > 0) {
            if (paddleDirection == 1) {
                int sparkX = paddleX + (paddleSize >> 1);
                int sparkY = paddleY;
                SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12),
                        (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                        (byte) 48, 16773280, (byte) 3);
                SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12),
                        (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                        (byte) 48, 16773280, (byte) 3);
                SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12),
                        (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                        (byte) 48, 16773280, (byte) 3);
            } else if (paddleDirection == 0) {
                int sparkX = paddleX - (paddleSize >> 1);
                int sparkY = paddleY;
                SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12),
                        (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                        (byte) 48, 16773280, (byte) 3);
                SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12),
                        (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                        (byte) 48, 16773280, (byte) 3);
                SpriteRenderer.addParticle(sparkX, sparkY, (byte) (GameCanvas.random.nextInt() % 12),
                        (byte) (GameCanvas.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                        (byte) 48, 16773280, (byte) 3);
            }
        }
        // Speed counter 18, 36, 54, 72, 90 and 100 gives steps of 1, 3, 5, 7, 9 and 10 pixels;
        // when stageState is 2 the step is the counter over 50, at most 2.
        if (paddleDirection == 112) {
            if (paddleSpeedCounter > 0) {
                paddleSpeedCounter -= 15;
            }
            if (paddleSpeedCounter < 0) {
                paddleSpeedCounter = 0;
            }
        } else if ((paddleSpeedCounter += 18) > 100) {
            paddleSpeedCounter = 100;
        }
        paddleStep = paddleSpeedCounter / 10;
        if (BattleManager.stageState == 2) {
            paddleStep = paddleSpeedCounter / 50;
        }
        clampPaddleX();
    }

    static void clampPaddleX() {
        // Moves by paddleStep in the set direction and keeps the paddle's centre at least half its
        // width from either screen edge.
        if (paddleDirection == 0) {
            if ((paddleX += paddleStep) > 240 - (paddleSize >> 1)) {
                paddleX = 240 - (paddleSize >> 1);
                return;
            }
        } else if (paddleDirection == 1) {
            if ((paddleX -= paddleStep) < paddleSize >> 1) {
                paddleX = paddleSize >> 1;
                return;
            }
        } else {
            if (paddleX < paddleSize >> 1) {
                paddleX = paddleSize >> 1;
            }
            if (paddleX > 240 - (paddleSize >> 1)) {
                paddleX = 240 - (paddleSize >> 1);
            }
        }
    }

    private static void drawBackground(Graphics graphics) {
        // During boss phase 3 the screen flashes white in place of the scene on alternating pairs
        // of ticks.
        if (BattleManager.bossPhase == 3 && (BattleManager.bossTick & 2) != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        Scene.paintScene(graphics, currentLevel);
    }

    /**
     * Draws the play field in back-to-front order: scene, objects, paddle, balls, effects and
     * finally the HUD; withBackEffects adds the back effects and withHud the HUD.
     */
    static void drawGameScene(Graphics graphics, boolean withBackEffects, boolean withHud, boolean groundBar) {
        drawBackground(graphics);
        // The sprite layer is hidden only for minigame 203 in states 437 and 26.
        if (gameMode != 200 || minigameType != 203 || GameClock.currentState != 437 && GameClock.currentState != 26) {
            ObjectPool.drawSpriteLayer();
        }
        boolean bonusWaiting = isBonusStage() && ObjectPool.bossHealth <= 0;
        if (withBackEffects) {
            BattleManager.drawBeam(graphics);
        }
        if (!bonusWaiting && GameClock.currentState != 25) {
            drawPaddleSprites(graphics);
        }
        BattleManager.drawEffects(graphics);
        if (!bonusWaiting) {
            for (int ball = 0; ball < 10; ball++) {
                // Particles are drawn once for each slot that is still frozen, and isBallWaiting
                // counts that slot's timer down here as well.
                if (isBallWaiting(ball) || slowdownTicks > 0) {
                    SpriteRenderer.drawParticles(graphics, true);
                }
                if (ballActive[ball] >= 1 && (ballSpawnTimer[ball] & 1) == 0) {
                    // Fast balls get two trailing copies one and two velocity steps behind, except
                    // when held or in mode 5.
                    if ((ballSpeedNow[ball] >= trailSpeed || ballSpeedNow[ball] >= boostSpeed) && ballMode[ball] != 5
                            && ballMode[ball] != 3) {
                        int stepX = MathUtil.toPixel(ballVelocity[ball][0]);
                        int stepY = MathUtil.toPixel(ballVelocity[ball][1]);
                        SpriteRenderer.drawSprite(185, ballX[ball], ballY[ball], 0, 0);
                        SpriteRenderer.drawSprite(186, ballX[ball] - stepX, ballY[ball] - stepY, 0, 0);
                        SpriteRenderer.drawSprite(187, ballX[ball] - (stepX << 1), ballY[ball] - (stepY << 1), 0, 0);
                    }
                    if (ballMode[ball] == 1) {
                        ballModeTimer[ball]++;
                        if (ballModeTimer[ball] < 10) {
                            setBallPosition(ball,
                                    ObjectPool.spriteX(ballAttachTarget[ball]) + (ObjectPool.sprites[ballAttachTarget[ball]][5] >> 1),
                                    ObjectPool.spriteY(ballAttachTarget[ball]) + (ObjectPool.sprites[ballAttachTarget[ball]][6] >> 1));
                            continue;
                        }
                        // A linked ball is free to move again once its draw counter passes 30.
                        if (ballModeTimer[ball] > 30) {
                            ballMode[ball] = 0;
                        }
                    }
                    // A spawn burst draws the ball with pulsing white rings and a spark every
                    // sixth tick; active missiles give it a green trail and sprite 188.
                    if (BattleManager.spawnBurst) {
                        SpriteRenderer.drawParticles(graphics, true);
                        BattleManager.drawSparks(graphics);
                        if (GameClock.ticks % 6 >= 3) {
                            graphics.setColor(16777215);
                            graphics.fillRoundRect(ballX[ball] - ballSpriteHalf - 1, ballY[ball] - ballSpriteHalf - 1,
                                    ballSpriteSize + 2, ballSpriteSize + 2, ballSpriteSize + 2, ballSpriteSize + 2);
                        }
                        SpriteRenderer.drawSprite(188, ballX[ball], ballY[ball], 0, 0);
                        if (GameClock.ticks % 6 < 3) {
                            graphics.setColor(16777215);
                            graphics.fillRoundRect(ballX[ball] - ballSpriteHalf + 2, ballY[ball] - ballSpriteHalf + 2,
                                    ballSpriteSize - 4, ballSpriteSize - 4, ballSpriteSize - 4, ballSpriteSize - 4);
                        }
                        if (GameClock.ticks % 6 == 0) {
                            BattleManager.spawnSpark(ballX[ball] - ballSpriteHalf, ballY[ball] - ballSpriteHalf, 16777215);
                        }
                    } else if (BattleManager.missilesActive) {
                        int trailX = ballVelocity[ball][0] >> 16;
                        int trailY = ballVelocity[ball][1] >> 16;
                        SpriteRenderer.addParticle(
                                ballX[ball] + ballSpriteHalf - trailX + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                ballY[ball] + ballSpriteHalf - trailY + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                (byte) (-trailX - trailX), (byte) (-trailY - trailY), (byte) 0, (byte) 1, (byte) 1,
                                (byte) 1, (byte) 1, (byte) 48, 57057, (byte) 3);
                        SpriteRenderer.addParticle(
                                ballX[ball] + ballSpriteHalf - trailX + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                ballY[ball] + ballSpriteHalf - trailY + GameCanvas.random.nextInt() % ballSpriteHalf - ballSpriteHalf,
                                (byte) (-trailX - trailX), (byte) (-trailY - trailY), (byte) 0, (byte) 1, (byte) 1,
                                (byte) 1, (byte) 1, (byte) 48, 57057, (byte) 3);
                        SpriteRenderer.drawSprite(188, ballX[ball], ballY[ball], 0, 0);
                    } else {
                        SpriteRenderer.drawSprite(185, ballX[ball], ballY[ball], 0, 0);
                    }
                }
            }
        }
        BattleManager.drawShots();
        BattleManager.drawShield(graphics);
        BattleManager.drawPuffs();
        BattleManager.drawItems();
        if (withHud && !bonusWaiting && !BattleManager.homingActive) {
            ObjectPool.drawFlashRects(graphics);
            SpriteRenderer.drawParticles(graphics, true);
            if (isBonusStage() && GameClock.currentState != 41 && GameClock.currentState != 40) {
                ObjectPool.drawBossHealthBar(graphics);
            }
            if (gameMode == 200 && minigameType == 203 && ObjectPool.shieldSegments > 0) {
                ObjectPool.drawShieldBar(graphics);
            }
            // Above 20 seconds the timer uses font 2 on each tenth second and font 3 otherwise;
            // from 20 down it alternates every second; at 0 it uses timeBlinkFont.
            if (timeLimit / 1000 > 20) {
                if (timeLimit / 1000 % 10 == 0) {
                    CharMapper.setFont(GameCore.fonts[2]);
                } else {
                    CharMapper.setFont(GameCore.fonts[3]);
                }
                SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(timeLimit / 1000)), 222, 317, Graphics.BASELINE | Graphics.RIGHT);
            } else if (timeLimit / 1000 > 0) {
                int textY = 317;
                if (timeLimit / 1000 % 2 == 0) {
                    CharMapper.setFont(GameCore.fonts[2]);
                } else {
                    CharMapper.setFont(GameCore.fonts[0]);
                    textY += 6;
                }
                SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(timeLimit / 1000)), 222, textY, Graphics.BASELINE | Graphics.RIGHT);
            } else {
                int textY = 317;
                if (GameClock.frameCount % GameClock.targetFps == 0) {
                    if (timeBlinkFont == 0) {
                        timeBlinkFont = 2;
                    } else {
                        timeBlinkFont = 0;
                    }
                    timeBlinkFont = 0;
                }
                if (timeBlinkFont == 0) {
                    textY += 6;
                }
                CharMapper.setFont(GameCore.fonts[timeBlinkFont]);
                SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(timeLimit / 1000)), 222, textY, Graphics.BASELINE | Graphics.RIGHT);
            }
            CharMapper.setFont(GameCore.fonts[3]);
            // The HUD shows the round score with actionCode bit 2 and the run total otherwise;
            // outside the minigame it also shows the lives, blinking after addLife.
            if ((GameCore.actionCode & 2) != 0) {
                SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(roundScore)), 120, 317, Graphics.BASELINE | Graphics.HCENTER);
            } else {
                SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(totalScore)), 120, 317, Graphics.BASELINE | Graphics.HCENTER);
            }
            if (gameMode != 200) {
                SpriteRenderer.drawSprite(186, 8, 312, 0, 0);
                CharMapper.setFont(GameCore.fonts[0]);
                SpriteRenderer.drawTextAligned(new TextBuffer("x"), 18, 323, Graphics.BASELINE | Graphics.LEFT);
                scoreColorIndex = 3;
                if (scoreBlinkCount > 0) {
                    if (GameClock.frameCount % 10 > 5) {
                        scoreColorIndex = 3;
                    } else {
                        scoreColorIndex = 2;
                        scoreBlinkCount++;
                    }
                    scoreBlinkCount--;
                }
                CharMapper.setFont(GameCore.fonts[scoreColorIndex]);
                SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(lives)), 32, 317, Graphics.BASELINE | Graphics.LEFT);
            }
            if (GameClock.currentState != 31 && GameClock.currentState != 32 && screenState == 0
                    && GameClock.currentState != 93) {
                GameClock.setSoftKeys(-1, 209);
            }
            return;
        }
        // With the HUD hidden, the bonus stage still shows the boss health bar.
        if (isBonusStage()) {
            ObjectPool.drawBossHealthBar(graphics);
        }
    }

    private static void drawMinigameHud(Graphics graphics) {
        SpriteRenderer.drawParticles(graphics, true);
        CharMapper.setFont(GameCore.fonts[3]);
        // Shows the round score with actionCode bit 2 and the minigame score otherwise.
        if ((GameCore.actionCode & 2) != 0) {
            SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(roundScore)), 120, 317, Graphics.BASELINE | Graphics.HCENTER);
        } else {
            SpriteRenderer.drawTextAligned(new TextBuffer(String.valueOf(minigameScore)), 120, 317, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (GameClock.currentState != 31 && GameClock.currentState != 32 && screenState == 0) {
            GameClock.setSoftKeys(-1, 209);
        }
    }

    /**
     * Draws the paddle with its shake, bounce and power-up appearance; it may change paddleSlot,
     * and so the paddle width used by the hit tests.
     */
    private static void drawPaddleSprites(Graphics graphics) {
        if (!drawEnabled) {
            return;
        }
        byte shakeOffset = 0;
        byte upperShakeOffset = 0;
        if (shakeLeft > 0) {
            // The shake reads shakeTable from its start, so a full shake adds 1, 1, 1, 2, 0, 1 and
            // 0 to the sprite number over seven draws.
            shakeOffset = shakeTable[shakeTable.length - shakeLeft];
            shakeLeft--;
        }
        if (upperShakeLeft > 0) {
            upperShakeOffset = shakeTable[shakeTable.length - upperShakeLeft];
            upperShakeLeft--;
        }
        // A held ball uses the next sprite in the set once the shake is over, drawn without the
        // bounce offset.
        if (BattleManager.ballHeld && shakeLeft == 0) {
            SpriteRenderer.drawSprite(paddleSprite + 1, paddleX, paddleY + 8, 0, 0);
        } else {
            SpriteRenderer.drawSprite(paddleSprite + shakeOffset, paddleX, paddleY + 8 + paddleOffsets[paddleBounceFrame], 0, 0);
        }
        BattleManager.drawBonusGauge(graphics, BattleManager.fireState);
        if (BattleManager.speedUpActive) {
            // Power-up parts stay steady in the middle of their 500-tick timers; in the first and
            // last 32 ticks they show on one tick in four and a jagged line otherwise.
            if (500 - BattleManager.speedUpTimer > 32 && BattleManager.speedUpTimer > 32
                    || (BattleManager.speedUpTimer & 3) == 0) {
                SpriteRenderer.drawSprite(paddleSprite + upperShakeOffset, paddleX, upperPaddleY, 0, Sprite.TRANS_MIRROR_ROT180);
            } else {
                BattleManager.drawJaggedLine(graphics, paddleX - (paddleSize >> 1), upperPaddleY, paddleX + (paddleSize >> 1),
                        upperPaddleY, 1);
            }
        }
        if (BattleManager.slowActive) {
            if (500 - BattleManager.slowTimer > 32 && BattleManager.slowTimer > 32 || (BattleManager.slowTimer & 3) == 0) {
                // The slow and rapid power-ups switch the paddle to slots 1 and 2, and back to
                // slot 0 on their off ticks, which changes the width used by the hit tests.
                setPaddleSlot(1);
            } else {
                BattleManager.drawJaggedLine(graphics, paddleX - (paddleSize >> 1), paddleY + (paddleHeight >> 3),
                        paddleX + (paddleSize >> 1), paddleY + (paddleHeight >> 3), 1);
                setPaddleSlot(0);
            }
        }
        if (BattleManager.rapidActive) {
            if (500 - BattleManager.rapidTimer > 32 && BattleManager.rapidTimer > 32 || (BattleManager.rapidTimer & 3) == 0) {
                setPaddleSlot(2);
            } else {
                BattleManager.drawJaggedLine(graphics, paddleX - (paddleSize >> 1), paddleY + (paddleHeight >> 3),
                        paddleX + (paddleSize >> 1), paddleY + (paddleHeight >> 3), 1);
                setPaddleSlot(0);
            }
        }
        if (BattleManager.reverseTimer > 0) {
            SpriteRenderer.drawParticles(graphics, true);
        }
    }

    static void showMessage(int textId, int centerY) {
        secondOptionChosen = false;
        firstOptionChosen = false;
        messageScroll = 0;
        messageFont = 1;
        messageText[0] = (short) textId;
        int lines;
        // The line count is estimated at 18 characters per line, at least one.
        if ((lines = CharMapper.getText(messageText[0], null).getLength() / 18) <= 0) {
            lines = 1;
        }
        CharMapper.setFont(GameCore.fonts[0]);
        int textHeight = lines * (CharMapper.getLineHeight() - 1) + 1;
        // In states 436 and 37 the box only holds the text; elsewhere it is 32 pixels taller to
        // make room for the two option rows.
        if (GameClock.currentState == 436) {
            messageBoxY = (messageY = centerY - (textHeight + CharMapper.getLineHeight() >> 1)) - 8;
            messageBoxHeight = textHeight + 16;
            messageBottom = messageY + textHeight;
        } else if (GameClock.currentState == 37) {
            messageBoxY = (messageY = centerY - (textHeight + CharMapper.getLineHeight() >> 1)) - 8;
            messageBoxHeight = textHeight + 16;
            messageBottom = messageY + textHeight;
        } else {
            messageBoxY = (messageY = centerY - (textHeight + 32 + SpriteRenderer.lineHeights[messageFont] >> 1)) - 8;
            messageBoxHeight = textHeight + 16 + 32;
            messageBottom = messageY + textHeight + 64;
        }
        showMessageBox = true;
        // The option rows are centred between the box top and messageBottom; screenState 6 and 9
        // use the swapped row order.
        if (screenState != 6 && screenState != 9) {
            Menu.layout(dialogRows, (short) 120,
                    (short) (messageBoxY + messageBottom + dialogRows.length * SpriteRenderer.lineHeights[0] >> 1), 0,
                    dialogRows.length, Graphics.VCENTER | Graphics.HCENTER, 0, 2);
            return;
        }
        Menu.layout(dialogRowsSwapped, (short) 120,
                (short) (messageBoxY + messageBottom + dialogRowsSwapped.length * SpriteRenderer.lineHeights[0] >> 1), 0,
                dialogRowsSwapped.length, Graphics.VCENTER | Graphics.HCENTER, 0, 2);
    }

    /**
     * Option 0 sets firstOptionChosen and option 1 secondOptionChosen; neither is cleared here, so
     * showMessage clears both when a dialog opens.
     */
    private static void readMenuInput() {
        Menu.update();
        if (Menu.confirmed) {
            switch (Menu.activeItem) {
                case 0:
                    firstOptionChosen = true;
                    return;
                case 1:
                    secondOptionChosen = true;
                    break;
                default:
                    break;
            }
        }
    }

    static void drawMessage(Graphics graphics, boolean withMenu) {
        // Text is drawn 6 pixels above messageY, except in state 37, and wraps at 220 pixels.
        int textY = messageY - 6;
        if (showMessageBox) {
            drawMessageBand(graphics, messageBoxY, messageBoxHeight);
        }
        if (GameClock.currentState == 37) {
            textY = messageY;
        }
        SpriteRenderer.drawTextList(graphics, new short[]{0}, new TextBuffer[]{CharMapper.getText(messageText[0], null)},
                120, textY, 220, 0, Graphics.TOP | Graphics.HCENTER);
        if (withMenu) {
            Menu.paint(graphics);
        }
    }

    /**
     * Draws the band with white edge lines only when GameCore.menuFinished is set.
     */
    static void drawMessageBand(Graphics graphics, int y, int height) {
        SpriteRenderer.drawBand(graphics, 0, y, 240, height);
        if (GameCore.menuFinished) {
            graphics.setColor(16777215);
            graphics.fillRect(0, y, 240, 1);
            graphics.fillRect(0, y + height, 240, 1);
        }
    }

    /**
     * Paddle set 0 is always open and sets 1 to 4 open with areas 0, 1, 3 and 4, the areas the
     * map offers from the start; with cheatsEnabled, sets 0 to 4 are all open.
     */
    static boolean isSetUnlocked(int index) {
        if (GameCore.cheatsEnabled && index < 5) {
            return true;
        }
        switch (index) {
            case 0:
                return true;
            case 1:
                return isLevelDone(0);
            case 2:
                return isLevelDone(1);
            case 3:
                return isLevelDone(3);
            case 4:
                return isLevelDone(4);
            default:
                return true;
        }
    }

    static boolean isBonusStage() {
        // Only stage index 11 or more in area 2 counts as the bonus stage.
        if (Backdrop.menuIndex == 2 && stageIndex >= 11) {
            return true;
        }
        return false;
    }

    static boolean isLevelDone(int level) {
        // An area is done when its best stage reached 12, the count advanceStage stores at the end
        // of an area.
        if (stageBests[level] == 12) {
            return true;
        }
        return false;
    }

    static boolean isStage2Unlocked() {
        if (GameCore.cheatsEnabled) {
            return true;
        }
        // Needs every area except area 2 finished, unless cheats are on.
        if (isLevelDone(0) && isLevelDone(1) && isLevelDone(3) && isLevelDone(4)) {
            return true;
        }
        return false;
    }

    static boolean canTriggerAlert() {
        for (int ball = 0; ball < 10; ball++) {
            // True when any occupied slot's ball is above y 106.
            if (ballY[ball] < 106 && ballActive[ball] != 0) {
                return true;
            }
        }
        return false;
    }

    static void addScore(int score) {
        // Both scores rise together, so the panels can count the total up from totalScore minus
        // roundScore.
        roundScore += score;
        totalScore += score;
    }

    static void setBallPosition(int ball, int x, int y) {
        // Keeps the pixel and fixed-point copies of a ball's position in step; callers move balls
        // through this rather than one array.
        ballX[ball] = x;
        ballY[ball] = y;
        ballPosition[ball][0] = MathUtil.toFixed(ballX[ball]);
        ballPosition[ball][1] = MathUtil.toFixed(ballY[ball]);
    }
}
