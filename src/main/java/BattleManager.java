/*
 * Runs the power-up and effect layer around the paddle and balls. Falling items live in three
 * parallel-array slots. updateItems moves them down, and when one overlaps the paddle its type
 * switches on an effect held in static fields. updatePlayerActions spends one key press on
 * whichever effects are armed: a ball burst, the beam, a bonus shot, releasing orbiting blocks,
 * releasing a held ball, or launching the body. updateAll advances the timed effects each tick,
 * such as missiles, blocks, fragments, the launched body and the expiring timers. The draw methods
 * read the same shared state, but drawSparks, drawPuffs, drawEffects and drawItems also age or
 * clamp some of it, so those counters only advance when drawing runs. resetStage, resetRound and
 * clearItems each return a different subset of this state to idle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BattleManager {
    /**
     * Two colours picked by frame parity in drawJaggedLine, so every jagged line alternates
     * between them from one frame to the next.
     */
    private static int[] lineColors = new int[] { 0x99FFFF, 0xAAFF };
    /**
     * Twenty puff slots: [0] is 1 while in use, [1] and [2] are the pixel position, and [3] is the
     * age. The age starts negative for every puff after the first in a spawnPuffs call, which
     * delays that puff.
     */
    private static int[][] puffs = new int[20][4];
    /**
     * A puff shows each of animLength sprites for framesPerSprite ticks and is freed at age 2 * 5
     * = 10.
     */
    private static int framesPerSprite = 2;
    private static int animLength = 5;
    /**
     * Counts the bonus shots fired. Its parity picks the paddle edge for the next shot, and
     * reaching 4 ends the bonus.
     */
    private static int shotCount = 0;
    /**
     * Eight shot slots: [0] and [1] are the pixel x and y, [2] is 1 while flying, and [3] set to 0
     * stops the shot at its first hit.
     */
    private static int[][] shots = new int[8][5];
    /**
     * Ticks since the last bonus shot. updateItems returns fireState to 0 once this passes 4,
     * which allows the next shot.
     */
    private static int phaseTimer = 0;
    /**
     * 1 from a bonus shot until phaseTimer runs out. updatePlayerActions only fires while it is 0.
     */
    static int fireState = 0;
    private static boolean bonusActive = false;
    /**
     * Sprite ids cycled behind most item types in drawItems, stepping once every four frames and
     * running forward and then back.
     */
    static final short[] flameFrames = new short[] { 257, 258, 259, 258, 257 };
    /**
     * The same kind of cycle, drawn behind type 1 and types 18 and above instead of flameFrames.
     */
    static final short[] smokeFrames = new short[] { 260, 261, 262, 261, 260 };
    /**
     * One animation row for each item type from 0 to 21, 22 rows in all, stepped at frameCount >>
     * 2 in drawItems. Types 22 and 23 have no row and must never reach the itemFrames lookup,
     * which drawItems ensures by testing them first.
     */
    private static short[][] itemFrames = new short[][] { { 137, 137, 137, 138, 138, 138 }, { 142, 142, 142, 143, 143, 143, 144, 144, 144 }, { 135, 135, 135, 136, 136, 136 }, { 152, 152, 152, 153, 153, 153, 154, 154, 154 }, { 145, 145, 145, 146, 146, 146, 147, 147, 147 }, { 139, 139, 139, 140, 140, 140 }, { 157, 157, 157, 158, 158, 158 }, { 148, 148, 148, 149, 149, 149, 150, 150, 150, 151, 151, 151 }, { 159 }, { 160 }, { 161 }, { 179, 179, 179, 180, 180, 180 }, { 162, 162, 162, 163, 163, 163, 164, 164, 164 }, { 175, 175, 175, 176, 176, 176, 177, 177, 177, 178, 178, 178 }, { 168, 168, 168, 169, 169, 169, 170, 170, 170, 171, 171, 171, 172, 172, 172 }, { 173, 173, 173, 174, 174, 174 }, { 181, 181, 181, 182, 182, 182, 183, 183, 183, 184, 184, 184 }, { 165, 165, 165, 166, 166, 166, 167, 167, 167 }, { 123, 123, 123, 124, 124, 124 }, { 125, 125, 125, 126, 126, 126, 127, 127, 127 }, { 130, 130, 130, 131, 131, 131 }, { 128, 128, 128, 129, 129, 129 } };
    /**
     * Text id of the label shown after a catch, indexed by item type. Its 22 entries cover types 0
     * to 21, and drawItems checks the length, so types 22 and 23 show no label.
     */
    static final short[] itemTextIds = new short[] { 59, 60, 61, 62, 63, 64, 65, 66, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 67, 68, 79, 80 };
    /**
     * Top of the bonus gauge: two pixels above the first font line height, measured up from y 320.
     */
    private static int gaugeY = 320 - SpriteRenderer.lineHeights[0] - 2;
    /**
     * Fallback pool for pickItemType, also used for the weighted reroll of a caught type 8.
     */
    private static byte[] commonItems = new byte[] { 1, 2, 4, 6 };
    /**
     * The smaller pool, chosen ahead of commonItems in both branches of pickItemType.
     */
    private static byte[] weakItems = new byte[] { 18, 19, 21 };
    static final int fieldHeight;
    static final int borderWidth;
    /**
     * Radius passed to ObjectPool.spawnBurst around each ball when the armed burst is spent.
     */
    private static int ballBurstRadius;
    /**
     * The two launchers sit at y 310, 10 px in from each side of a 240 px width. All these values
     * are in MathUtil.toFixed units and are turned back into pixels with toPixel for drawing.
     */
    private static int launcherY;
    private static int leftLauncherX;
    private static int rightLauncherX;
    /**
     * Length each missile velocity is scaled to in fireMissile, 14 px per tick.
     */
    private static int missileSpeed;
    private static int[] hitSize;
    /**
     * Nine aim offsets in pixels from a launcher: row 0 holds x and row 1 holds y. fireMissile
     * picks a column by aim index and negates x for the right launcher.
     */
    private static int[][] aimTable;
    /**
     * Orbit radius of the blocks around their ball, and also the speed they leave with
     * (shieldSpeed), both 8 px.
     */
    private static int shieldRadius;
    private static int shieldSpeed;
    /**
     * Floor on the vertical speed of a released block, below which its y speed is replaced by
     * -minSpeed.
     */
    private static int minSpeed;
    private static int[] hitBox;
    /**
     * Fragments start 40 px above the top edge and fall with fragLaunchSpeed, spread by
     * fragSpread.
     */
    private static int fragStartY;
    private static int fragLaunchSpeed;
    private static int fragSpread;
    private static int fragGravity;
    /**
     * The negative tenth-unit acceleration is added to each fragment's y speed every tick, so a
     * fragment falls more and more slowly and explodes once its y speed is no longer positive.
     */
    private static int explodeSize;
    private static int missileEndY;
    /**
     * Laser anchor at x 120 (half of 240), y 0, in toFixed units.
     */
    private static int[] targetPos;
    /**
     * Initial upward speed of the launched body, -17 px per tick. With vertAccel of half a pixel
     * added each tick, it rises for 34 ticks and then falls.
     */
    private static int launchSpeedY;
    private static int vertAccel;
    private static int landingY;
    /**
     * The launched body lands on the first tick it is at or below y 140 while moving down.
     * landingBurstRadius sizes the burst it makes there.
     */
    private static int landingBurstRadius;
    private static int targetSpan;
    /**
     * One row per GameLogic.currentSet: [0] and [1] are level drops, with -1 in [1] meaning none,
     * and [2] is the rare drop tested first.
     */
    static final byte[][] dropTable;
    /**
     * The three item slots share their index across all the item arrays that follow.
     */
    private static int[] itemDrawX;
    private static int[] itemDrawY;
    private static int[] itemX;
    private static int[] itemStartY;
    private static int[] itemPhase;
    private static int[] itemTimer;
    private static int[] itemAge;
    private static int[] itemHitTimer;
    private static boolean[] itemAlive;
    private static boolean[] itemFlip;
    private static byte[] itemType;
    /**
     * Set to 80 by item 18 and counted down in updateAll.
     */
    static int reverseTimer;
    static boolean speedUpActive;
    static int speedUpTimer;
    static boolean slowActive;
    static int slowTimer;
    static boolean rapidActive;
    static int rapidTimer;
    static boolean homingActive;
    private static int homingTimer;
    /**
     * Aim column for each launcher, kept between ticks. It is only overwritten when an index
     * passes the test in updateAll.
     */
    private static byte aimIndexA;
    private static byte aimIndexB;
    /**
     * Reload counters. A missile fires when the post-decremented value was 0 or less, and the
     * counter resets to 16 only when a missile slot was found.
     */
    private static int reloadA;
    private static int reloadB;
    /**
     * Ten missile slots. missileState is 0 when free, 1 for the left launcher and 2 for the right.
     * missileDir is twice the aim index and is added to sprite id 357.
     */
    private static int[][] missilePos;
    private static int[][] missileVel;
    private static byte[] missileState;
    private static byte[] missileDir;
    /**
     * Live blocks. blocksLeft is decremented as blocks are lost, and at 0 it ends phase 2.
     */
    private static byte blocksLeft;
    /**
     * Six blocks per ball slot. blockPhase is 0 for none, 1 while they orbit their ball and 2 once
     * they are released and flying.
     */
    private static int[][][] blockPos;
    private static int[][][] blockVel;
    private static boolean[][] blockAlive;
    static int blockPhase;
    private static int blockAngle;
    /**
     * Four fragments. fragState is 0 when free, 1 while falling and 2 while exploding. fragAge
     * times the explosion, and fragCount counts the fragments not yet freed.
     */
    private static int[][] fragPos;
    private static int[][] fragVel;
    private static int[][] fragAccel;
    private static int[] fragAge;
    private static byte[] fragState;
    private static int fragCount;
    /**
     * catchActive lasts for barrierTimer ticks. releaseHeldBall gives ball heldBall the velocity
     * saved in heldVelX and heldVelY.
     */
    static boolean catchActive;
    static boolean ballHeld;
    private static int barrierTimer;
    static int heldBall;
    static int heldVelX;
    static int heldVelY;
    static boolean missilesActive;
    private static int missileTimer;
    private static boolean laserActive;
    private static boolean laserFiring;
    private static int laserTimer;
    /**
     * 0 is idle, 1 follows the paddle waiting for the key, 2 is in flight under bossVel and
     * bossAccel, and 3 is the landing effect, timed by bossTick.
     */
    static int bossPhase;
    private static int[] bossPos;
    private static int[] bossVel;
    private static int[] bossAccel;
    static int bossTick;
    /**
     * The flip effect reverses every active ball's y velocity on the key while flipTimer counts
     * down from 190. flashTimer and savedX/savedY drive the line drawn at the positions where the
     * reversal happened.
     */
    private static boolean flipActive;
    private static int flipTimer;
    /**
     * Beam timing: beamTick counts up from 0 and beamWidth is the half width in pixels.
     */
    private static int beamTick;
    private static int beamWidth;
    /**
     * 0 is off, 1 is armed and waiting for the key, and 2 is the beam running. pendingRearm sets
     * it back to 1 once after a running beam ends.
     */
    static byte stageState;
    private static boolean pendingRearm;
    static boolean shieldActive;
    static boolean shieldBounce;
    static boolean spawnBurst;
    /**
     * Sixteen spark slots: [0] is 1 while in use, [1] is the inset, [2] the colour, and [3] and
     * [4] the top-left pixel.
     */
    private static int[][] sparks;
    /**
     * Ticks until tickSpawnCountdown drops a random item. It starts at 850 and is rerolled after
     * each successful spawn.
     */
    private static int spawnCountdown;
    /**
     * Eight debris entries: [0] and [1] are the end point, [2] and [3] the step per frame, and [4]
     * the age, with -1 meaning the entry is free to reseed.
     */
    private static int[][] debrisPos;
    /**
     * Seed points at the midpoints of the left, top, right and bottom edges of a 240 by 320 area,
     * two entries per edge.
     */
    private static short[][] debrisOrigin;
    /**
     * Which coordinate gets a random offset and step when reseeding: always the one that runs
     * along the edge.
     */
    private static boolean[][] debrisRandom;
    private static int flashTimer;
    private static int[] savedX;
    private static int[] savedY;

    static {
        fieldHeight = MathUtil.toFixed(310);
        borderWidth = MathUtil.toFixed(8);
        ballBurstRadius = MathUtil.toFixed(32);
        launcherY = MathUtil.toFixed(310);
        leftLauncherX = MathUtil.toFixed(10);
        // 240 px minus the left inset, so both launchers sit 10 px from their edge.
        rightLauncherX = MathUtil.toFixed(240) - BattleManager.leftLauncherX;
        missileSpeed = MathUtil.toFixed(14);
        hitSize = new int[] { 6, 6 };
        aimTable = new int[][] { { -1, 8, 16, 25, 31, 38, 41, 43, 44 }, { -20, -20, -30, -27, -32, -27, -19, -10, -1 } };
        shieldRadius = MathUtil.toFixed(8);
        shieldSpeed = MathUtil.toFixed(8);
        minSpeed = MathUtil.toFixed(1);
        hitBox = new int[] { 8, 8 };
        fragStartY = MathUtil.toFixed(-40);
        fragLaunchSpeed = MathUtil.toFixed(5);
        fragSpread = MathUtil.toFixed(5);
        fragGravity = -MathUtil.toFixed(1) / 10;
        explodeSize = MathUtil.toFixed(20);
        missileEndY = MathUtil.toFixed(280);
        // The first element is 240 >> 1, the horizontal centre in toFixed units.
        targetPos = new int[] { MathUtil.toFixed(240) >> 1, 0 };
        launchSpeedY = MathUtil.toFixed(-17);
        vertAccel = MathUtil.toFixed(5) / 10;
        landingY = MathUtil.toFixed(140);
        landingBurstRadius = MathUtil.toFixed(80);
        targetSpan = MathUtil.toFixed(56);
        // Five rows, one per value of GameLogic.currentSet. Rows 0 to 2 hold -1 in column 1, so
        // pickItemType and spawnScripted use their single-drop branch for them.
        dropTable = new byte[][] { { 3, -1, 5 }, { 10, -1, 15 }, { 11, -1, 14 }, { 12, 13, 7 }, { 9, 17, 16 } };
        itemDrawX = new int[3];
        itemDrawY = new int[3];
        itemX = new int[3];
        itemStartY = new int[3];
        itemPhase = new int[3];
        itemTimer = new int[3];
        itemAge = new int[3];
        itemHitTimer = new int[3];
        itemAlive = new boolean[3];
        itemFlip = new boolean[3];
        itemType = new byte[3];
        speedUpActive = false;
        slowActive = false;
        rapidActive = false;
        homingActive = false;
        homingTimer = 0;
        aimIndexA = 0;
        aimIndexB = 0;
        reloadA = 16;
        reloadB = 16;
        missilePos = new int[10][2];
        missileVel = new int[10][2];
        missileState = new byte[10];
        missileDir = new byte[10];
        blocksLeft = 0;
        blockPos = new int[10][6][2];
        blockVel = new int[10][6][2];
        blockAlive = new boolean[10][6];
        blockPhase = 0;
        blockAngle = 0;
        fragPos = new int[4][2];
        fragVel = new int[4][2];
        fragAccel = new int[4][2];
        fragAge = new int[4];
        fragState = new byte[4];
        fragCount = 0;
        catchActive = false;
        ballHeld = false;
        barrierTimer = 0;
        heldBall = 0;
        heldVelX = 0;
        heldVelY = 0;
        missilesActive = false;
        missileTimer = 0;
        laserActive = false;
        laserTimer = 0;
        bossPhase = 0;
        bossPos = new int[2];
        bossVel = new int[2];
        bossAccel = new int[2];
        bossTick = 0;
        flipActive = false;
        // The flip effect lasts while flipTimer counts down from this value, so case 13 resets it
        // to the same 190.
        flipTimer = 190;
        stageState = 0;
        shieldBounce = false;
        sparks = new int[16][5];
        // First delay before a random drop. Later delays come from rollSpawnCountdown.
        spawnCountdown = 850;
        // Every debris entry starts with age -1, so the first landing effect seeds all eight.
        debrisPos = new int[][] { { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 } };
        debrisOrigin = new short[][] { { 0, 160 }, { 0, 160 }, { 120, 0 }, { 120, 0 }, { 240, 160 }, { 240, 160 }, { 120, 320 }, { 120, 320 } };
        debrisRandom = new boolean[][] { { false, true }, { false, true }, { true, false }, { true, false }, { false, true }, { false, true }, { true, false }, { true, false } };
        flashTimer = 0;
        savedX = new int[10];
        savedY = new int[10];
    }

    /**
     * shieldActive is set by item 6 and cleared only in resetStage, so the double line near the
     * bottom is drawn every frame in between.
     */
    static void drawShield(final Graphics graphics) {
        if (shieldActive) {
            drawJaggedLine(graphics, 0, 304, 280, 310, 2);
        }
    }
    
    /**
     * Draws `repeats` fresh random polylines between two points, each made of 20 points and 19
     * pieces. Both end points are exact, and every piece is drawn twice, the second copy 1 px to
     * the right, which makes the stroke two pixels wide.
     */
    static void drawJaggedLine(final Graphics graphics, final int startX, final int startY, final int endX, final int endY, final int repeats) {
        final int[] ys = new int[20];
        final int[] xs = new int[20];
        // The colour is chosen once per call, so all repeats in one frame share it.
        graphics.setColor(BattleManager.lineColors[GameClock.frameCount % 2]);
        for (int r = 0; r < repeats; ++r) {
            xs[0] = startX;
            ys[0] = startY;
            for (int seg = 1; seg < 19; ++seg) {
                // The step (end - start) / 20 is truncated before it is multiplied. For a span of
                // 280 each step is 14 px, so point 18 sits at 252 and the last piece runs on to
                // 280. Java's % keeps the sign of nextInt, so the jitter is -2 to 2 px.
                xs[seg] = startX + (endX - startX) / 20 * seg + GameCanvas.random.nextInt() % 3;
                ys[seg] = startY + (endY - startY) / 20 * seg + GameCanvas.random.nextInt() % 3;
            }
            xs[19] = endX;
            ys[19] = endY;
            for (int seg = 0; seg < 19; ++seg) {
                graphics.drawLine(xs[seg], ys[seg], xs[seg + 1], ys[seg + 1]);
                graphics.drawLine(xs[seg] + 1, ys[seg], xs[seg + 1] + 1, ys[seg + 1]);
            }
        }
    }

    /**
     * Moves each flying shot up 10 px per tick and tests it against every live ObjectPool entry. A
     * hit needs the shot's y strictly between the entry's y and y + 14, and its x within 3 px of
     * the span from the entry's x to x + 23.
     */
    static void updateShots() {
        for (int i = 0; i < BattleManager.shots.length; ++i) {
            if (BattleManager.shots[i][2] == 1) {
                BattleManager.shots[i][1] -= 10;
                // A shot that passes the top is freed, but the hit test below still runs for it
                // this tick.
                if (BattleManager.shots[i][1] < 0) {
                    BattleManager.shots[i][2] = 0;
                }
                for (int j = 0; j < ObjectPool.spriteCount; ++j) {
                    if (ObjectPool.sprites[j][0] != 0) {
                        if (BattleManager.shots[i][1] > ObjectPool.sprites[j][3]) {
                            if (BattleManager.shots[i][1] < ObjectPool.sprites[j][3] + 14) {
                                if (BattleManager.shots[i][0] + 3 > ObjectPool.sprites[j][2]) {
                                    if (BattleManager.shots[i][0] - 3 < ObjectPool.sprites[j][2] + 23) {
                                        short kind;
                                        // Kinds 28, 30, 32, 34 and 36 get true as hitEnemy's third
                                        // argument, and every other kind gets false.
                                        if ((kind = ObjectPool.sprites[j][0]) == 28 || kind == 30 || kind == 32 || kind == 36 || kind == 34) {
                                            ObjectPool.hitEnemy(j, -1, true);
                                        }
                                        else {
                                            ObjectPool.hitEnemy(j, -1, false);
                                        }
                                        // Every shot fired in updatePlayerActions has 0 here, so
                                        // it is freed by its first hit.
                                        if (BattleManager.shots[i][3] == 0) {
                                            BattleManager.shots[i][2] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void drawShots() {
        for (int i = 0; i < BattleManager.shots.length; ++i) {
            if (BattleManager.shots[i][2] == 1) {
                // Alternates sprites 191 and 192 by frame parity at the shot's pixel position.
                SpriteRenderer.drawSprite(191 + GameClock.frameCount % 2, BattleManager.shots[i][0], BattleManager.shots[i][1], 0, 0);
            }
        }
    }

    /**
     * Frees every shot slot and restarts the bonus shot count. fireState and bonusActive are left
     * as they are.
     */
    static void clearShots() {
        for (int i = 0; i < BattleManager.shots.length; ++i) {
            BattleManager.shots[i][2] = 0;
        }
        shotCount = 0;
    }

    /**
     * Ends the bonus and restarts the shot count, so the gauge and paddle overlay stop being drawn
     * unless stageState is set.
     */
    private static void endBonus() {
        bonusActive = false;
        shotCount = 0;
    }

    /**
     * Paddle overlay, drawn while the bonus or a beam state is active, followed by the shot gauge.
     * The beam states take priority: they show one of sprites 231 to 234, switching every 10 ticks
     * of a 40-tick cycle. Otherwise sprites 115 and 116 are drawn at the two paddle ends, with the
     * right one mirrored.
     */
    static void drawBonusGauge(final Graphics graphics, final int firePhase) {
        if (bonusActive || stageState != 0) {
            if (stageState == 1 || stageState == 2) {
                if (GameClock.ticks % 40 < 10) {
                    SpriteRenderer.drawSprite(231, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                }
                else if (GameClock.ticks % 40 < 20) {
                    SpriteRenderer.drawSprite(232, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                }
                else if (GameClock.ticks % 40 < 30) {
                    SpriteRenderer.drawSprite(233, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                }
                else {
                    SpriteRenderer.drawSprite(234, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                }
            }
            else if (firePhase == 0) {
                // With firePhase 0 both ends use sprite 115 without the bounce offset. Otherwise
                // the ends follow the paddle bounce, and shotCount parity decides which end shows
                // 116.
                SpriteRenderer.drawSprite(firePhase + 115, GameLogic.paddleX - (GameLogic.paddleSize >> 1) + 1, GameLogic.paddleY + 8, 0, 0);
                SpriteRenderer.drawSprite(firePhase + 115, GameLogic.paddleX + (GameLogic.paddleSize >> 1) - 1, GameLogic.paddleY + 8, 0, Sprite.TRANS_MIRROR);
            }
            else if (BattleManager.shotCount % 2 == 0) {
                SpriteRenderer.drawSprite(115, GameLogic.paddleX - (GameLogic.paddleSize >> 1) + 1, GameLogic.paddleY + 8 + GameLogic.paddleOffsets[GameLogic.paddleBounceFrame], 0, 0);
                SpriteRenderer.drawSprite(116, GameLogic.paddleX + (GameLogic.paddleSize >> 1) - 1, GameLogic.paddleY + 8 + GameLogic.paddleOffsets[GameLogic.paddleBounceFrame], 0, Sprite.TRANS_MIRROR);
            }
            else {
                SpriteRenderer.drawSprite(116, GameLogic.paddleX - (GameLogic.paddleSize >> 1) + 1, GameLogic.paddleY + 8 + GameLogic.paddleOffsets[GameLogic.paddleBounceFrame], 0, 0);
                SpriteRenderer.drawSprite(115, GameLogic.paddleX + (GameLogic.paddleSize >> 1) - 1, GameLogic.paddleY + 8 + GameLogic.paddleOffsets[GameLogic.paddleBounceFrame], 0, Sprite.TRANS_MIRROR);
            }
        }
        if (bonusActive) {
            // One 8 px cell per shot left, starting at x 63. The green channel rises by 63 per
            // cell: 0, 63, 126, 189. After one shot, three cells remain (j from 0 to 2).
            for (int j = 0; j < 4 - BattleManager.shotCount; ++j) {
                graphics.setColor(255, j * 63, 0);
                graphics.fillRect(63 + (j << 3), BattleManager.gaugeY, 8, SpriteRenderer.lineHeights[0] - 2);
            }
            graphics.setColor(255, 255, 255);
            // The white frame is 33 wide, around the 32 px of four cells, and is drawn one pixel
            // outside them. The black frame is drawn one pixel further out.
            graphics.drawRect(62, BattleManager.gaugeY - 1, 33, SpriteRenderer.lineHeights[0] - 1);
            graphics.setColor(0);
            graphics.drawRect(61, BattleManager.gaugeY - 2, 35, SpriteRenderer.lineHeights[0] + 1);
        }
    }

    /**
     * Takes the first free slot with inset 0. When all 16 slots are in use, the spark is dropped.
     */
    static void spawnSpark(final int x, final int y, final int color) {
        for (int i = 0; i < BattleManager.sparks.length; ++i) {
            if (BattleManager.sparks[i][0] == 0) {
                BattleManager.sparks[i][0] = 1;
                BattleManager.sparks[i][1] = 0;
                BattleManager.sparks[i][2] = color;
                BattleManager.sparks[i][3] = x;
                BattleManager.sparks[i][4] = y;
                return;
            }
        }
    }

    static void drawSparks(final Graphics graphics) {
        for (int i = 0; i < BattleManager.sparks.length; ++i) {
            if (BattleManager.sparks[i][0] == 1) {
                graphics.setColor(BattleManager.sparks[i][2]);
                // Each side is inset by [1], so the shape is ballSpriteSize - 2 * inset wide and
                // tall. With a size of 8, successive frames give 8, 6, 4 and 2.
                graphics.fillRoundRect(BattleManager.sparks[i][3] + BattleManager.sparks[i][1], BattleManager.sparks[i][4] + BattleManager.sparks[i][1], GameLogic.ballSpriteSize - (BattleManager.sparks[i][1] << 1), GameLogic.ballSpriteSize - (BattleManager.sparks[i][1] << 1), GameLogic.ballSpriteSize - (BattleManager.sparks[i][1] << 1), GameLogic.ballSpriteSize - (BattleManager.sparks[i][1] << 1));
                // Sparks only shrink while screenState is 0, so they freeze in other screen
                // states. Each frame trims 1 px from every side until the shrink reaches
                // ballSpriteSize.
                if (GameLogic.screenState == 0) {
                    BattleManager.sparks[i][1]++;
                    if (BattleManager.sparks[i][1] >= GameLogic.ballSpriteSize) {
                        BattleManager.sparks[i][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Frees every puff slot. Positions and ages are overwritten when a slot is reused.
     */
    static void clearPuffs() {
        for (int i = 0; i < BattleManager.puffs.length; ++i) {
            BattleManager.puffs[i][0] = 0;
        }
    }

    /**
     * The first puff is placed exactly at (x, y) with age 0. Each later puff n is offset by -15 to
     * 15 px on each axis and starts at age -2n, so it appears 2n ticks later: with count 6, the
     * last one waits 10 ticks. A puff finding no free slot is lost.
     */
    static void spawnPuffs(final int x, final int y, final int count) {
        for (int n = 0; n < count; ++n) {
            for (int slot = 0; slot < BattleManager.puffs.length; ++slot) {
                if (BattleManager.puffs[slot][0] == 0) {
                    BattleManager.puffs[slot][0] = 1;
                    BattleManager.puffs[slot][1] = x;
                    BattleManager.puffs[slot][2] = y;
                    if (n > 0) {
                        BattleManager.puffs[slot][1] = x + GameCanvas.random.nextInt() % 16;
                        BattleManager.puffs[slot][2] = y + GameCanvas.random.nextInt() % 16;
                    }
                    BattleManager.puffs[slot][3] = n * -2;
                    break;
                }
            }
        }
    }

    static void drawPuffs() {
        // In a bonus stage each visible puff gets a fresh random offset every frame. Otherwise it
        // is drawn at a fixed +11, +7 from its position.
        if (GameLogic.isBonusStage()) {
            for (int i = 0; i < BattleManager.puffs.length; ++i) {
                if (BattleManager.puffs[i][0] == 1) {
                    if (BattleManager.puffs[i][3] > -1) {
                        // The sprite is 196 + (age / 2) % 5, so age 7 shows 199. Ages below 0 are
                        // not drawn but still count up.
                        SpriteRenderer.drawSprite(196 + BattleManager.puffs[i][3] / BattleManager.framesPerSprite % BattleManager.animLength, BattleManager.puffs[i][1] + GameCanvas.randomInt(46) - 11, BattleManager.puffs[i][2] + GameCanvas.randomInt(28) - 7, 0, 0);
                    }
                    BattleManager.puffs[i][3]++;
                    if (BattleManager.puffs[i][3] >= BattleManager.framesPerSprite * BattleManager.animLength) {
                        BattleManager.puffs[i][0] = 0;
                    }
                }
            }
            return;
        }
        for (int j = 0; j < BattleManager.puffs.length; ++j) {
            if (BattleManager.puffs[j][0] == 1) {
                if (BattleManager.puffs[j][3] > -1) {
                    SpriteRenderer.drawSprite(196 + BattleManager.puffs[j][3] / BattleManager.framesPerSprite % BattleManager.animLength, BattleManager.puffs[j][1] + 11, BattleManager.puffs[j][2] + 7, 0, 0);
                }
                // Puffs age only here, so they freeze whenever drawPuffs is not called.
                BattleManager.puffs[j][3]++;
                if (BattleManager.puffs[j][3] >= BattleManager.framesPerSprite * BattleManager.animLength) {
                    BattleManager.puffs[j][0] = 0;
                }
            }
        }
    }

    private static void rollSpawnCountdown() {
        // Java's % keeps the sign, so the countdown falls between 711 and 989 ticks.
        BattleManager.spawnCountdown = 850 + GameCanvas.random.nextInt() % 140;
    }

    /**
     * When the countdown reaches 0 it stays at 0. It keeps calling the spawn each tick until a
     * spawn succeeds and rollSpawnCountdown sets a new value.
     */
    static void tickSpawnCountdown() {
        // In game mode 200 the countdown neither runs nor spawns.
        if (GameLogic.gameMode != 200) {
            if (BattleManager.spawnCountdown == 0) {
                // The item drops from x 120 at the top edge. dropRandomItem does nothing in mode
                // 200, which is already excluded here.
                dropRandomItem(120, 0);
                return;
            }
            --BattleManager.spawnCountdown;
        }
    }

    /**
     * Sets state 112 on the pool entry at ObjectPool.bossIndex.
     */
    private static void triggerAlert() {
        ObjectPool.setState(ObjectPool.bossIndex, (short)112);
    }

    /**
     * Sets state 113 on the given pool entry.
     */
    static void fireCannon(final int cannon) {
        ObjectPool.setState(cannon, (short)113);
    }

    /**
     * Fills the first free slot of three at (x, y), with a random phase and flip. When all three
     * slots are full nothing happens and the countdown is not rerolled, so tickSpawnCountdown
     * tries again on the next tick.
     */
    static void dropItem(final int x, final int y, final byte type) {
        // Spawns only in state 23 or in mode 200 sub-mode 203. From dropRandomItem mode 200
        // never gets here, so only state 23 passes.
        if (GameClock.currentState != 23 && (GameLogic.gameMode != 200 || GameLogic.minigameType != 203)) {
            return;
        }
        int slot;
        for (slot = 0; slot < 3 && BattleManager.itemAlive[slot]; ++slot) {}
        if (slot < 3) {
            BattleManager.itemX[slot] = x;
            BattleManager.itemStartY[slot] = y;
            BattleManager.itemDrawX[slot] = BattleManager.itemX[slot];
            BattleManager.itemDrawY[slot] = BattleManager.itemStartY[slot];
            BattleManager.itemPhase[slot] = GameCanvas.randomInt(512);
            BattleManager.itemTimer[slot] = 0;
            BattleManager.itemAge[slot] = 0;
            BattleManager.itemHitTimer[slot] = 0;
            BattleManager.itemFlip[slot] = (GameCanvas.randomInt(2) == 0);
            BattleManager.itemAlive[slot] = true;
            // A type of -1 asks for the unweighted cascade of pickItemType.
            if (type == -1) {
                BattleManager.itemType[slot] = pickItemType(false);
            }
            else {
                BattleManager.itemType[slot] = type;
            }
            // In game mode 300 type 0 is rerolled until the result is not 0, and this includes a 0
            // passed in explicitly.
            while (BattleManager.itemType[slot] == 0 && GameLogic.gameMode == 300) {
                BattleManager.itemType[slot] = pickItemType(false);
            }
            // Rerolled only on a successful spawn, which also lets a countdown stuck at 0 in
            // tickSpawnCountdown start again.
            rollSpawnCountdown();
        }
    }

    static void dropRandomItem(final int x, final int y) {
        if (GameLogic.gameMode != 200) {
            dropItem(x, y, (byte)(-1));
        }
    }

    /**
     * Spawns at (120, 20) in states 22 and 23 only. Unlike dropItem, the type comes only from the
     * current dropTable row, never from the general pools.
     */
    static void spawnScripted(final int n) {
        if (GameClock.currentState != 23 && GameClock.currentState != 22) {
            return;
        }
        int slot;
        for (slot = 0; slot < 3 && BattleManager.itemAlive[slot]; ++slot) {}
        if (slot < 3) {
            BattleManager.itemX[slot] = 120;
            BattleManager.itemStartY[slot] = 20;
            BattleManager.itemDrawX[slot] = BattleManager.itemX[slot];
            BattleManager.itemDrawY[slot] = BattleManager.itemStartY[slot];
            BattleManager.itemPhase[slot] = GameCanvas.randomInt(512);
            BattleManager.itemTimer[slot] = 0;
            BattleManager.itemAge[slot] = 0;
            BattleManager.itemHitTimer[slot] = 0;
            BattleManager.itemFlip[slot] = (GameCanvas.randomInt(2) == 0);
            BattleManager.itemAlive[slot] = true;
            byte type;
            // Each pass tests the rare drop [2] first. With a second drop present, [0] is taken
            // when randomInt(4) is 0 and [1] when a further randomInt(4) is 0; with -1 in [1], [0]
            // needs randomInt(8) to be 0. On any miss, continue starts a new pass, so the loop
            // keeps going until some drop is chosen.
            while (true) {
                if (GameCanvas.randomInt(16) == 0) {
                    type = BattleManager.dropTable[GameLogic.currentSet][2];
                    break;
                }
                if (BattleManager.dropTable[GameLogic.currentSet][1] != -1) {
                    if (GameCanvas.randomInt(4) == 0) {
                        type = BattleManager.dropTable[GameLogic.currentSet][0];
                    }
                    else {
                        if (GameCanvas.randomInt(4) != 0) {
                            continue;
                        }
                        type = BattleManager.dropTable[GameLogic.currentSet][1];
                    }
                }
                else {
                    if (GameCanvas.randomInt(8) != 0) {
                        continue;
                    }
                    type = BattleManager.dropTable[GameLogic.currentSet][0];
                }
                break;
            }
            BattleManager.itemType[slot] = type;
            rollSpawnCountdown();
        }
    }

    /**
     * Weighted picks give a weakItems entry one time in three and a commonItems entry otherwise.
     * The plain cascade tries, in order: the level's rare drop (1/16), type 0 (1/25), 20 (1/24), 8
     * (1/14), the level's drop entries, then weakItems (1/4), and finally commonItems. Each test
     * only runs when the earlier ones miss.
     */
    private static byte pickItemType(final boolean weighted) {
        if (weighted) {
            if (GameCanvas.randomInt(3) == 0) {
                return BattleManager.weakItems[GameCanvas.randomInt(BattleManager.weakItems.length)];
            }
            return BattleManager.commonItems[GameCanvas.randomInt(BattleManager.commonItems.length)];
        }
        else {
            if (GameCanvas.randomInt(16) == 0) {
                return BattleManager.dropTable[GameLogic.currentSet][2];
            }
            if (GameCanvas.randomInt(25) == 0) {
                return 0;
            }
            if (GameCanvas.randomInt(24) == 0) {
                return 20;
            }
            if (GameCanvas.randomInt(14) == 0) {
                return 8;
            }
            if (BattleManager.dropTable[GameLogic.currentSet][1] != -1) {
                if (GameCanvas.randomInt(4) == 0) {
                    return BattleManager.dropTable[GameLogic.currentSet][0];
                }
                if (GameCanvas.randomInt(4) == 0) {
                    return BattleManager.dropTable[GameLogic.currentSet][1];
                }
            }
            else if (GameCanvas.randomInt(8) == 0) {
                return BattleManager.dropTable[GameLogic.currentSet][0];
            }
            if (GameCanvas.randomInt(4) == 0) {
                return BattleManager.weakItems[GameCanvas.randomInt(BattleManager.weakItems.length)];
            }
            return BattleManager.commonItems[GameCanvas.randomInt(BattleManager.commonItems.length)];
        }
    }

    /**
     * Frees all four fragments and zeroes fragCount, the same as clearFragments.
     */
    static void resetFragments() {
        clearFragments();
    }

    /**
     * Moves falling items, checks each one against the paddle, applies the caught item's effect,
     * then runs the beam timing and cools down the bonus cannon. Both the beam and the cannon
     * update even when no item slot is in use.
     */
    static void updateItems() {
        for (int i = 0; i < 3; ++i) {
            if (BattleManager.itemAlive[i]) {
                // A caught item stays alive while itemHitTimer counts from 1 to 15. drawItems
                // uses that count to raise the label by one pixel per tick, then the slot frees.
                if (BattleManager.itemHitTimer[i] > 0) {
                    BattleManager.itemHitTimer[i]++;
                    if (BattleManager.itemHitTimer[i] >= 15) {
                        BattleManager.itemAlive[i] = false;
                    }
                }
                else {
                    BattleManager.itemAge[i]++;
                    if (BattleManager.itemType[i] != 22 && BattleManager.itemType[i] != 23) {
                        // Items fall 3 px per tick, and types 22 and 23 fall 9 px: at age 10 a
                        // normal item is 30 px below where it started.
                        BattleManager.itemDrawY[i] = BattleManager.itemStartY[i] + BattleManager.itemAge[i] * 3;
                    }
                    else {
                        BattleManager.itemDrawY[i] = BattleManager.itemStartY[i] + BattleManager.itemAge[i] * 9;
                    }
                    BattleManager.itemDrawX[i] = BattleManager.itemX[i];
                    // Freed once the item's top (y - 6) passes y 320. The catch test below still
                    // runs on this tick.
                    if (BattleManager.itemDrawY[i] - 6 > 320) {
                        BattleManager.itemAlive[i] = false;
                    }
                    // Items can only be caught in states 23, 41 and 40. In other states they just
                    // fall.
                    if (GameClock.currentState == 23 || GameClock.currentState == 41 || GameClock.currentState == 40) {
                        // the wide item (type 23) uses its sprite's size for the catch box
                        final int wideHalfWidth = (SpriteRenderer.frames[45][3] >> 1) - SpriteRenderer.frames[45][5];
                        final int wideHalfHeight = SpriteRenderer.frames[45][4] >> 1;
                        // The item is caught when its 12x12 box (±6 around its centre) overlaps
                        // the paddle rectangle. The rectangle is paddleSize wide and paddleHeight
                        // tall, centred on the paddle. Type 23 gets a second chance with a box
                        // from sprite 45's half width and half height, but its left edge still
                        // uses the plain -6 test. Both tests must fail for the item to be skipped.
                        if ((BattleManager.itemDrawY[i] + 6 < GameLogic.paddleY - (GameLogic.paddleHeight >> 1) || BattleManager.itemDrawY[i] - 6 > GameLogic.paddleY + (GameLogic.paddleHeight >> 1) || BattleManager.itemDrawX[i] + 6 < GameLogic.paddleX - (GameLogic.paddleSize >> 1) || BattleManager.itemDrawX[i] - 6 > GameLogic.paddleX + (GameLogic.paddleSize >> 1)) && (BattleManager.itemType[i] != 23 || BattleManager.itemDrawY[i] + wideHalfHeight < GameLogic.paddleY - (GameLogic.paddleHeight >> 1) || BattleManager.itemDrawY[i] - wideHalfHeight > GameLogic.paddleY + (GameLogic.paddleHeight >> 1) || BattleManager.itemDrawX[i] + wideHalfWidth < GameLogic.paddleX - (GameLogic.paddleSize >> 1) || BattleManager.itemDrawX[i] - 6 > GameLogic.paddleX + (GameLogic.paddleSize >> 1))) {
                            continue;
                        }
                        // Types 18 and above play sound 6. A type 2 caught while paddleSlot is
                        // already 1 plays no sound, and everything else plays sound 5.
                        if (BattleManager.itemType[i] >= 18) {
                            Level.playSound((byte) 6, false);
                        }
                        else if (BattleManager.itemType[i] != 2 || GameLogic.paddleSlot != 1) {
                            Level.playSound((byte) 5, false);
                        }
                        // Type 8 is replaced by a weighted pick before the switch, so both the
                        // effect and the label use the new type.
                        if (BattleManager.itemType[i] == 8) {
                            BattleManager.itemType[i] = pickItemType(true);
                        }
                        switch (BattleManager.itemType[i]) {
                            case 13: {
                                // When isBusy() or pendingBalls blocks an effect, the item is
                                // still consumed and its label still rises, because itemHitTimer
                                // is set after the switch either way.
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                // Starts the flip effect: the timer restarts at 190 and any
                                // leftover flash is cleared.
                                BattleManager.flashTimer = 0;
                                BattleManager.flipTimer = 190;
                                BattleManager.flipActive = true;
                                break;
                            }
                            case 12: {
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                // Orbiting blocks replace an armed beam, and the stage state drops
                                // to 0.
                                BattleManager.stageState = 0;
                                startBlockPhase();
                                break;
                            }
                            case 9: {
                                BattleManager.laserActive = true;
                                // The laser lasts 300 ticks of updateAll, and updatePlayerActions
                                // only fires it while laserActive is set.
                                BattleManager.laserTimer = 300;
                                break;
                            }
                            case 5: {
                                // Four shots are available. The cannon starts ready and the count
                                // restarts, even when a bonus is already running.
                                BattleManager.fireState = 0;
                                BattleManager.shotCount = 0;
                                BattleManager.bonusActive = true;
                                break;
                            }
                            case 17: {
                                BattleManager.speedUpActive = true;
                                // speedUpActive turns off after 500 ticks, through the countdown
                                // in updateAll.
                                BattleManager.speedUpTimer = 500;
                                break;
                            }
                            case 0: {
                                GameLogic.addLife();
                                break;
                            }
                            case 18: {
                                // Only counted down in updateAll. A second catch restarts it at
                                // 80.
                                BattleManager.reverseTimer = 80;
                                break;
                            }
                            case 10: {
                                // Passes the normal speed with 300, and catchActive then lasts 300
                                // ticks of barrierTimer.
                                GameLogic.setBallSpeed(GameLogic.ballSpeed, 300);
                                BattleManager.catchActive = true;
                                BattleManager.barrierTimer = 300;
                                break;
                            }
                            case 14: {
                                // No new fragments are launched while any of the previous four is
                                // still counted in fragCount.
                                if (fragCount > 0) {
                                    break;
                                }
                                for (int frag = 0; frag < 4; ++frag) {
                                    // Each fragment starts at a random x and 40 px above the top,
                                    // falling at about 5 ± 2.5 px per tick. A fragment starting at
                                    // exactly 5 px slows by a tenth each tick, takes about 50
                                    // ticks to stop and explodes roughly 125 px below its start.
                                    BattleManager.fragPos[frag][0] = MathUtil.toFixed(GameCanvas.randomInt(230));
                                    BattleManager.fragPos[frag][1] = BattleManager.fragStartY;
                                    BattleManager.fragVel[frag][0] = 0;
                                    BattleManager.fragVel[frag][1] = BattleManager.fragLaunchSpeed;
                                    BattleManager.fragVel[frag][1] += (int) MathUtil.scaleBy(GameCanvas.randomInt(MathUtil.toFixed(1)) - MathUtil.toFixed(5) / 10, BattleManager.fragSpread);
                                    BattleManager.fragAccel[frag][0] = 0;
                                    BattleManager.fragAccel[frag][1] = BattleManager.fragGravity;
                                    BattleManager.fragAge[frag] = 0;
                                    BattleManager.fragState[frag] = 1;
                                }
                                fragCount = 4;
                                break;
                            }
                            case 19: {
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                // Clears every ball mode and the missile flag, and drops the hold
                                // before applying trailSpeed with 300.
                                resetPlayerStates();
                                resetFlags();
                                GameLogic.setBallSpeed(GameLogic.trailSpeed, 300);
                                break;
                            }
                            case 11: {
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                // Missiles mode: the slowdown stops and every ball with ballActive
                                // 1 is given mode 4. missileTimer then keeps the flag set for at
                                // least 100 ticks before updateAll starts checking the balls.
                                GameLogic.slowdownTicks = 0;
                                GameLogic.setBallSpeed(GameLogic.ballSpeed, 0);
                                BattleManager.missilesActive = true;
                                BattleManager.missileTimer = 100;
                                activateMissiles();
                                break;
                            }
                            case 21: {
                                BattleManager.rapidActive = true;
                                // Sets paddle slot 2 for rapidTimer 500. The countdown in
                                // updateAll ends the effect once the timer drops below 468, which
                                // is 33 ticks after the catch.
                                BattleManager.rapidTimer = 500;
                                GameLogic.setPaddleSlot(2);
                                break;
                            }
                            case 15: {
                                BattleManager.homingActive = true;
                                // Turns on the two launchers for 300 ticks. drawEffects makes them
                                // blink during the first 32 of those ticks.
                                BattleManager.homingTimer = 300;
                                break;
                            }
                            case 2: {
                                // Sets paddle slot 1 and keeps the paddle inside its limits at the
                                // new size. The effect ends 33 ticks later, by the same below-468
                                // rule as rapidTimer.
                                BattleManager.slowActive = true;
                                BattleManager.slowTimer = 500;
                                GameLogic.setPaddleSlot(1);
                                GameLogic.clampPaddleX();
                                break;
                            }
                            case 16: {
                                // Arms the launch only from idle. Catching it again during flight
                                // or landing does nothing.
                                if (BattleManager.bossPhase != 0) {
                                    break;
                                }
                                BattleManager.bossPhase = 1;
                                break;
                            }
                            case 7: {
                                // Stops any orbiting or flying blocks, then arms the beam. A beam
                                // that is already running is not interrupted: the re-arm is queued
                                // in pendingRearm instead.
                                stopBlockPhase();
                                if (BattleManager.stageState == 2) {
                                    BattleManager.pendingRearm = true;
                                    break;
                                }
                                BattleManager.stageState = 1;
                                break;
                            }
                            case 3: {
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                // Arms a burst around every ball, spent on the next key press in
                                // updatePlayerActions.
                                BattleManager.spawnBurst = true;
                                break;
                            }
                            case 1: {
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                resetPlayerStates();
                                resetFlags();
                                // Like case 19, but applies slowSpeed with 300.
                                GameLogic.setBallSpeed(GameLogic.slowSpeed, 300);
                                break;
                            }
                            case 6: {
                                // Turns on the shield line drawn by drawShield, which stays until
                                // resetStage.
                                BattleManager.shieldActive = true;
                                break;
                            }
                            case 20:
                            case 22:
                            case 23: {
                                // Types 20, 22 and 23 vibrate, stop all sounds, play sound 2 and
                                // move the game to state 24.
                                GameCanvas.vibrate(300);
                                Level.stopSounds();
                                Level.playSound((byte) 2, false);
                                GameClock.setState(24);
                                break;
                            }
                            // Splits the first active ball into three new ones at its pixel
                            // position. A held ball is released first, so its saved velocity is
                            // the one the copies inherit.
                            case 4: {
                                if (GameLogic.isBusy() || GameLogic.pendingBalls > 0) {
                                    break;
                                }
                                if (GameLogic.firstBallIndex() != -1) {
                                    if (BattleManager.ballHeld) {
                                        releaseHeldBall();
                                        resetFlags();
                                    }
                                    final int ball = GameLogic.firstBallIndex();
                                    final int ballX = GameLogic.ballX[ball];
                                    final int ballY = GameLogic.ballY[ball];
                                    final int newBall = GameLogic.spawnBall(ballX, ballY);
                                    // The new y velocity is divided by the original's, and a
                                    // negative quotient flips it, so the copies keep the
                                    // original's vertical direction. Their x speeds are a third,
                                    // two thirds and the whole of ballSpeed.
                                    if (GameLogic.ballVelocity[newBall][1] / GameLogic.ballVelocity[ball][1] < 0) {
                                        GameLogic.ballVelocity[newBall][1] = -GameLogic.ballVelocity[newBall][1];
                                    }
                                    GameLogic.ballVelocity[newBall][0] = GameLogic.ballSpeed / 3;
                                    final int newBall2 = GameLogic.spawnBall(ballX, ballY);
                                    if (GameLogic.ballVelocity[newBall2][1] / GameLogic.ballVelocity[ball][1] < 0) {
                                        GameLogic.ballVelocity[newBall2][1] = -GameLogic.ballVelocity[newBall2][1];
                                    }
                                    GameLogic.ballVelocity[newBall2][0] = 2 * GameLogic.ballSpeed / 3;
                                    final int newBall3 = GameLogic.spawnBall(ballX, ballY);
                                    if (GameLogic.ballVelocity[newBall3][1] / GameLogic.ballVelocity[ball][1] < 0) {
                                        GameLogic.ballVelocity[newBall3][1] = -GameLogic.ballVelocity[newBall3][1];
                                    }
                                    GameLogic.ballVelocity[newBall3][0] = GameLogic.ballSpeed;
                                    GameLogic.removeBall(ball);
                                    // Ball slots change in a split, so orbiting blocks are rebuilt
                                    // for every active ball and missile mode is given to the new
                                    // balls.
                                    if (BattleManager.blockPhase == 1) {
                                        startBlockPhase();
                                    }
                                    if (BattleManager.missilesActive) {
                                        activateMissiles();
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Starts the label rise. From the next tick this slot only counts up to 15
                        // and then frees.
                        BattleManager.itemHitTimer[i] = 1;
                    }
                }
            }
        }
        // Beam timing, with beamTick checked before it is incremented. Ticks 0 to 9 widen the beam
        // to 10, ticks 56 to 65 narrow it back to 0, and the tick that lifts beamTick past 65 ends
        // it.
        if (BattleManager.stageState == 2) {
            if (BattleManager.beamTick < 10) {
                ++BattleManager.beamWidth;
            }
            if (BattleManager.beamTick > 55) {
                --BattleManager.beamWidth;
            }
            if (++BattleManager.beamTick > 65) {
                BattleManager.stageState = 0;
                // If item 7 was caught while the beam ran, the stage is re-armed once instead of
                // cleared.
                if (BattleManager.pendingRearm) {
                    BattleManager.stageState = 1;
                    BattleManager.pendingRearm = false;
                }
            }
            // After the increment, ticks 6 to 54 hit, on every tick, each live entry whose x span
            // from x to x + 23 contains paddleX.
            if (BattleManager.beamTick > 5 && BattleManager.beamTick < 55) {
                for (int k = 0; k < ObjectPool.spriteCount; ++k) {
                    if (ObjectPool.sprites[k][0] != 0) {
                        if (GameLogic.paddleX > ObjectPool.sprites[k][2]) {
                            if (GameLogic.paddleX < ObjectPool.sprites[k][2] + 23) {
                                ObjectPool.hitEnemy(k, -1, true);
                            }
                        }
                    }
                }
            }
        }
        // phaseTimer only counts while a shot is cooling down. On the fifth tick after the shot
        // the cannon is ready again.
        if (BattleManager.bonusActive && BattleManager.fireState == 1 && ++BattleManager.phaseTimer > 4) {
            BattleManager.fireState = 0;
        }
    }

    /**
     * Returns every effect in this class to idle except the falling items, the spark and puff
     * slots, and the flip effect. Stopping blocks before clearing fragments and flags follows the
     * order of the calls below.
     */
    static void resetStage() {
        GameLogic.setBallSpeed(GameLogic.ballSpeed, 0);
        BattleManager.spawnBurst = false;
        BattleManager.reverseTimer = 0;
        BattleManager.shieldActive = false;
        BattleManager.shieldBounce = false;
        endBonus();
        GameLogic.setPaddleSlot(0);
        BattleManager.stageState = 0;
        clearShots();
        BattleManager.homingActive = false;
        for (int i = 0; i < 10; ++i) {
            BattleManager.missileState[i] = 0;
        }
        stopBlockPhase();
        clearFragments();
        resetFlags();
        resetPlayerStates();
        resetLaser();
        BattleManager.bossPhase = 0;
    }

    /**
     * Partial reset: keeps items, timers, the bonus, the beam and the missiles, but stops blocks
     * and the flip and clears ball modes.
     */
    static void resetRound() {
        GameLogic.setBallSpeed(GameLogic.ballSpeed, 0);
        BattleManager.spawnBurst = false;
        stopBlockPhase();
        resetPlayerStates();
        BattleManager.flipActive = false;
    }

    static void makeRoom() {
        // Frees the last ball slot so that a new ball can be spawned.
        GameLogic.removeBall(9);
    }

    /**
     * Frees all three item slots and ends the slow, rapid, speed-up and flip effects. It does not
     * restore the paddle slot.
     */
    static void clearItems() {
        for (int i = 0; i < 3; ++i) {
            BattleManager.itemAlive[i] = false;
        }
        BattleManager.slowTimer = 0;
        BattleManager.slowActive = false;
        BattleManager.rapidTimer = 0;
        BattleManager.rapidActive = false;
        BattleManager.speedUpActive = false;
        BattleManager.flipActive = false;
    }

    static void updatePlayerActions() {
        // One press of key 4 spends every armed action in this order: the burst, the beam, a bonus
        // shot, releasing the blocks, releasing the held ball and the launch.
        if (GameCanvas.consumeKey((byte) 4, true)) {
            if (BattleManager.spawnBurst) {
                // Each active ball vibrates, shows 6 puffs and gets a burst. All sparks are
                // cleared inside the loop, so they are gone as soon as any ball is active.
                for (int i = 0; i < 10; ++i) {
                    if (GameLogic.ballActive[i] == 1) {
                        GameCanvas.vibrate(300);
                        spawnPuffs(GameLogic.ballX[i], GameLogic.ballY[i], 6);
                        ObjectPool.spawnBurst(GameLogic.ballPosition[i][0], GameLogic.ballPosition[i][1], BattleManager.ballBurstRadius, true);
                        for (int j = 0; j < BattleManager.sparks.length; ++j) {
                            BattleManager.sparks[j][0] = 0;
                        }
                    }
                }
                BattleManager.spawnBurst = false;
            }
            // The key fires the armed beam. The counters restart from 0 for the widen, hold and
            // shrink timing in updateItems.
            if (BattleManager.stageState == 1) {
                GameCanvas.vibrate(1000);
                BattleManager.stageState = 2;
                BattleManager.beamTick = 0;
                BattleManager.beamWidth = 0;
            }
            if (BattleManager.bonusActive) {
                Level.playSound((byte) 7, false);
                if (BattleManager.fireState == 0) {
                    BattleManager.fireState = 1;
                    BattleManager.phaseTimer = 0;
                    // An even shotCount fires from 3 px inside the left paddle end, and an odd one
                    // from 5 px inside the right end. With paddleX 120 and paddleSize 32 that is
                    // 107 or 131.
                    final int x = GameLogic.paddleX + ((BattleManager.shotCount % 2 == 0) ? (-(GameLogic.paddleSize >> 1) + 3) : ((GameLogic.paddleSize >> 1) - 5));
                    boolean fired = false;
                    for (int slot = 0; slot < BattleManager.shots.length; ++slot) {
                        if (BattleManager.shots[slot][2] == 0) {
                            BattleManager.shots[slot][2] = 1;
                            BattleManager.shots[slot][0] = x;
                            BattleManager.shots[slot][1] = GameLogic.paddleY;
                            BattleManager.shots[slot][3] = 0;
                            fired = true;
                            break;
                        }
                    }
                    // Only a shot that found a free slot counts, and the fourth counted shot ends
                    // the bonus.
                    if (fired && ++BattleManager.shotCount == 4) {
                        endBonus();
                    }
                }
            }
            if (BattleManager.blockPhase == 1) {
                // Blocks are not released while any active ball is in mode 5. The press is then
                // ignored for this effect and the blocks keep orbiting.
                boolean anyBusy = false;
                for (int k = 0; k < 10; ++k) {
                    if (GameLogic.ballActive[k] != 0 && GameLogic.ballMode[k] == 5) {
                        anyBusy = true;
                        break;
                    }
                }
                if (!anyBusy) {
                    for (int k = 0; k < 10; ++k) {
                        for (int slot = 0; slot < 6; ++slot) {
                            if (BattleManager.blockAlive[k][slot]) {
                                // Each block leaves along its current orbit angle at shieldSpeed.
                                // If its y speed is under minSpeed, it is set to -minSpeed and the
                                // vector is rescaled, which keeps an upward part in its motion.
                                final int angle = (slot << 9) / 6 + BattleManager.blockAngle;
                                BattleManager.blockVel[k][slot][0] = (int)MathUtil.scaleBy(MathUtil.cosOf(angle), BattleManager.shieldSpeed);
                                BattleManager.blockVel[k][slot][1] = (int)MathUtil.scaleBy(MathUtil.sin(angle), BattleManager.shieldSpeed);
                                if (Math.abs(BattleManager.blockVel[k][slot][1]) < BattleManager.minSpeed) {
                                    BattleManager.blockVel[k][slot][1] = -BattleManager.minSpeed;
                                    MathUtil.scaleVector(BattleManager.blockVel[k][slot], BattleManager.shieldSpeed, BattleManager.blockVel[k][slot]);
                                }
                            }
                        }
                    }
                    BattleManager.blockPhase = 2;
                }
            }
            if (BattleManager.ballHeld) {
                releaseHeldBall();
            }
            if (BattleManager.bossPhase == 1) {
                BattleManager.bossPhase = 2;
                // The body leaves the paddle for x 120: its x speed is the pixel gap divided by
                // targetSpan, so a paddle at 64 gives 1 px per tick. The upward speed and downward
                // acceleration produce the arc that updateAll follows.
                final int offset = MathUtil.toFixed(120) - MathUtil.toFixed(GameLogic.paddleX);
                BattleManager.bossVel[0] = MathUtil.divFixed(offset, BattleManager.targetSpan);
                BattleManager.bossVel[1] = BattleManager.launchSpeedY;
                BattleManager.bossAccel[0] = 0;
                BattleManager.bossAccel[1] = BattleManager.vertAccel;
            }
        }
        if (BattleManager.laserActive) {
            // While consumeKey(0, false) reports the key, every active ball is turned toward
            // targetPos. The gap is halved and then scaled to the ball's current speed, so only
            // its direction changes.
            if (GameCanvas.consumeKey((byte) 0, false)) {
                final int[] diff = new int[2];
                for (int i = 0; i < 10; ++i) {
                    if (GameLogic.ballActive[i] == 1) {
                        MathUtil.diffVector(BattleManager.targetPos, GameLogic.ballPosition[i], diff);
                        diff[0] >>= 1;
                        diff[1] >>= 1;
                        MathUtil.scaleVector(diff, GameLogic.ballSpeedNow[i], GameLogic.ballVelocity[i]);
                    }
                }
                BattleManager.laserFiring = true;
                // Returning here keeps laserFiring true for drawEffects. A frame without the key
                // clears it below.
                return;
            }
            BattleManager.laserFiring = false;
        }
    }

    /**
     * Advances every timed effect by one tick: the homing launchers and their missiles, the
     * blocks, the fragments, the catch, missile, laser and launch timers, the flip, and the
     * paddle-slot effects.
     */
    static void updateAll() {
        if (BattleManager.reverseTimer > 0) {
            --BattleManager.reverseTimer;
        }
        if (BattleManager.homingActive) {
            if (--BattleManager.homingTimer <= 0) {
                BattleManager.homingActive = false;
            }
            int ball;
            // The launchers aim at the first active ball only. With none active they neither aim
            // nor count down.
            for (ball = 0; ball < 10 && GameLogic.ballActive[ball] != 1; ++ball) {}
            if (ball < 10) {
                final int[] leftDelta = new int[2];
                final int[] rightDelta = new int[2];
                leftDelta[0] = Math.abs(GameLogic.ballPosition[ball][0] - BattleManager.leftLauncherX);
                leftDelta[1] = GameLogic.ballPosition[ball][1] - BattleManager.launcherY;
                rightDelta[0] = Math.abs(GameLogic.ballPosition[ball][0] - BattleManager.rightLauncherX);
                rightDelta[1] = leftDelta[1];
                final int leftDist = MathUtil.vectorLength(leftDelta);
                final int rightDist = MathUtil.vectorLength(rightDelta);
                // The aim index ends at the last i from 0 to 8 whose cosOf(i << 4), scaled by the
                // launcher-to-ball distance, is within the horizontal gap. If no i passes, the
                // previous tick's index stays.
                for (int i = 0; i < 9; ++i) {
                    final int cos = MathUtil.cosOf(i << 4);
                    final int leftReach = (int)MathUtil.scaleBy(cos, leftDist);
                    final int rightReach = (int)MathUtil.scaleBy(cos, rightDist);
                    if (leftReach <= leftDelta[0]) {
                        BattleManager.aimIndexA = (byte)i;
                    }
                    if (rightReach <= rightDelta[0]) {
                        BattleManager.aimIndexB = (byte)i;
                    }
                }
                // A full reload of 16 fires on the 17th tick. With every missile slot busy, the
                // counter keeps dropping below 0 and retries each tick.
                if (BattleManager.reloadA-- <= 0 && fireMissile(ball, BattleManager.aimIndexA, (byte)1)) {
                    BattleManager.reloadA = 16;
                }
                if (BattleManager.reloadB-- <= 0 && fireMissile(ball, BattleManager.aimIndexB, (byte)2)) {
                    BattleManager.reloadB = 16;
                }
            }
        }
        for (int i = 0; i < 10; ++i) {
            if (BattleManager.missileState[i] != 0) {
                BattleManager.missilePos[i][0] += BattleManager.missileVel[i][0];
                BattleManager.missilePos[i][1] += BattleManager.missileVel[i][1];
                // Missiles are freed 20 px beyond the 240 by 320 area on any side.
                if (BattleManager.missilePos[i][0] < MathUtil.toFixed(-20) || BattleManager.missilePos[i][0] > MathUtil.toFixed(260) || BattleManager.missilePos[i][1] < MathUtil.toFixed(-20) || BattleManager.missilePos[i][1] > MathUtil.toFixed(340)) {
                    BattleManager.missileState[i] = 0;
                }
            }
        }
        for (int i = 0; i < 10; ++i) {
            if (BattleManager.missileState[i] != 0) {
                for (int j = 0; j < ObjectPool.spriteCount; ++j) {
                    // Any overlap frees the missile, but hitEnemy is only called for entries that
                    // ObjectPool.isHostile accepts.
                    if (ObjectPool.overlaps(j, BattleManager.missilePos[i], BattleManager.hitSize)) {
                        if (ObjectPool.isHostile(ObjectPool.sprites[j][0])) {
                            ObjectPool.hitEnemy(j, 0, false);
                        }
                        BattleManager.missileState[i] = 0;
                    }
                }
            }
        }
        if (BattleManager.blockPhase == 1) {
            final int[][] corners = new int[6][2];
            // The orbit turns by 16 angle units per tick. The six corners are computed once and
            // shared by every ball, and are spread (i << 9) / 6 apart.
            BattleManager.blockAngle += 16;
            for (int i = 0; i < 6; ++i) {
                final int angle = (i << 9) / 6 + BattleManager.blockAngle;
                corners[i][0] = (int)MathUtil.scaleBy(MathUtil.cosOf(angle), BattleManager.shieldRadius);
                corners[i][1] = (int)MathUtil.scaleBy(MathUtil.sin(angle), BattleManager.shieldRadius);
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    if (BattleManager.blockAlive[i][j]) {
                        BattleManager.blockPos[i][j][0] = GameLogic.ballPosition[i][0] + corners[j][0];
                        BattleManager.blockPos[i][j][1] = GameLogic.ballPosition[i][1] + corners[j][1];
                    }
                }
            }
        }
        else if (BattleManager.blockPhase == 2) {
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    if (BattleManager.blockAlive[i][j]) {
                        BattleManager.blockPos[i][j][0] += BattleManager.blockVel[i][j][0];
                        BattleManager.blockPos[i][j][1] += BattleManager.blockVel[i][j][1];
                        // A block reverses x past either side and y past the top, with no position
                        // correction.
                        if (BattleManager.blockPos[i][j][0] < 0 || BattleManager.blockPos[i][j][0] > GameLogic.screenWidth) {
                            BattleManager.blockVel[i][j][0] = -BattleManager.blockVel[i][j][0];
                        }
                        if (BattleManager.blockPos[i][j][1] < 0) {
                            BattleManager.blockVel[i][j][1] = -BattleManager.blockVel[i][j][1];
                        }
                        // Blocks bounce off the side walls and the top, and are only lost past the
                        // bottom edge or on hitting a pool entry. blocksLeft tracks the
                        // survivors, and the phase ends at 0.
                        if (BattleManager.blockPos[i][j][1] > GameLogic.screenHeight) {
                            BattleManager.blockAlive[i][j] = false;
                            --BattleManager.blocksLeft;
                        }
                        // Adds a white trail particle moving opposite to the block's velocity.
                        SpriteRenderer.addParticle(MathUtil.toPixel(BattleManager.blockPos[i][j][0]), MathUtil.toPixel(BattleManager.blockPos[i][j][1]), (byte)(-MathUtil.toPixel(BattleManager.blockVel[i][j][0])), (byte)(-MathUtil.toPixel(BattleManager.blockVel[i][j][1])), (byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)4, 16777215, (byte)1);
                        // The scan stops once the block is lost, so each block counts against
                        // blocksLeft only once here.
                        for (int k = 0; k < ObjectPool.spriteCount && BattleManager.blockAlive[i][j]; ++k) {
                            if (ObjectPool.overlaps(k, BattleManager.blockPos[i][j], BattleManager.hitBox)) {
                                if (ObjectPool.isHostile(ObjectPool.sprites[k][0])) {
                                    ObjectPool.hitEnemy(k, 0, false);
                                }
                                BattleManager.blockAlive[i][j] = false;
                                --BattleManager.blocksLeft;
                            }
                        }
                    }
                }
            }
            if (BattleManager.blocksLeft == 0) {
                BattleManager.blockPhase = 0;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (BattleManager.fragState[i] != 0) {
                if (BattleManager.fragState[i] == 1) {
                    BattleManager.fragVel[i][0] += BattleManager.fragAccel[i][0];
                    BattleManager.fragVel[i][1] += BattleManager.fragAccel[i][1];
                    BattleManager.fragPos[i][0] += BattleManager.fragVel[i][0];
                    BattleManager.fragPos[i][1] += BattleManager.fragVel[i][1];
                    // The fragment explodes once gravity has used up its falling speed: a burst of
                    // explodeSize and four puffs. State 2 then lasts 17 ticks before the slot
                    // frees.
                    if (BattleManager.fragVel[i][1] <= 0) {
                        ObjectPool.spawnBurst(BattleManager.fragPos[i][0], BattleManager.fragPos[i][1], BattleManager.explodeSize, true);
                        spawnPuffs(MathUtil.toPixel(BattleManager.fragPos[i][0]), MathUtil.toPixel(BattleManager.fragPos[i][1]), 4);
                        BattleManager.fragVel[i][1] = 0;
                        BattleManager.fragState[i] = 2;
                    }
                }
                else if (BattleManager.fragState[i] == 2) {
                    BattleManager.fragAge[i]++;
                    if (BattleManager.fragAge[i] > 16) {
                        --BattleManager.fragCount;
                        BattleManager.fragState[i] = 0;
                    }
                }
            }
        }
        if (BattleManager.catchActive && --BattleManager.barrierTimer <= 0) {
            BattleManager.catchActive = false;
        }
        // missilesActive is cleared only once missileTimer has run out and no ball is in mode 4.
        if (BattleManager.missilesActive && --BattleManager.missileTimer <= 0) {
            boolean stillActive = false;
            for (int i = 0; i < 10; ++i) {
                // After the first 100 ticks this runs every tick. A ball loses type 4 once its y
                // is above missileEndY (280 px), and the effect stays on while any ball still has
                // type 4.
                if (GameLogic.ballMode[i] == 4 && GameLogic.ballPosition[i][1] < BattleManager.missileEndY) {
                    GameLogic.ballMode[i] = 0;
                }
                stillActive |= (GameLogic.ballMode[i] == 4);
            }
            BattleManager.missilesActive = stillActive;
        }
        if (BattleManager.laserActive && --BattleManager.laserTimer <= 0) {
            resetLaser();
        }
        switch (BattleManager.bossPhase) {
            case 1: {
                // Until launch the body follows the paddle's x at playfieldHeight.
                BattleManager.bossPos[0] = MathUtil.toFixed(GameLogic.paddleX);
                BattleManager.bossPos[1] = GameLogic.playfieldHeight;
                break;
            }
            case 2: {
                MathUtil.addVector(BattleManager.bossVel, BattleManager.bossAccel, BattleManager.bossVel);
                MathUtil.addVector(BattleManager.bossPos, BattleManager.bossVel, BattleManager.bossPos);
                // It lands on the first tick at or below y 140 while moving down. bossTick
                // restarts for the 60-tick effect and a burst of landingBurstRadius is made.
                if (BattleManager.bossPos[1] >= BattleManager.landingY && BattleManager.bossVel[1] > 0) {
                    BattleManager.bossPhase = 3;
                    BattleManager.bossTick = 0;
                    ObjectPool.spawnBurst(BattleManager.bossPos[0], BattleManager.bossPos[1], BattleManager.landingBurstRadius, true);
                }
                final int x = MathUtil.toPixel(BattleManager.bossPos[0]);
                final int y = MathUtil.toPixel(BattleManager.bossPos[1]);
                final int vx = MathUtil.toPixel(BattleManager.bossVel[0]);
                final int vy = MathUtil.toPixel(BattleManager.bossVel[1]);
                // Trail particle moving at twice the negated velocity.
                SpriteRenderer.addParticle(x, y, (byte)(-vx - vx), (byte)(-vy - vy), (byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)48, 57057, (byte)3);
                break;
            }
            case 3: {
                // The landing effect lasts until bossTick passes 60, which is 61 ticks after
                // touchdown.
                if (++BattleManager.bossTick > 60) {
                    BattleManager.bossPhase = 0;
                }
                break;
            }
            default:
                break;
        }
        if (BattleManager.flipActive) {
            // The flip turns off on the tick after the timer reaches 0, so the key is checked on
            // 191 ticks after a catch.
            if (BattleManager.flipTimer == 0) {
                BattleManager.flipActive = false;
            }
            if (GameCanvas.consumeKey((byte) 4, true)) {
                for (int ball = 0; ball < 10; ++ball) {
                    if (GameLogic.ballActive[ball] != 0) {
                        GameLogic.ballVelocity[ball][1] = -GameLogic.ballVelocity[ball][1];
                        // Each reversal restarts the 30-frame flash and records the ball's pixel
                        // position, where drawEffects draws the line.
                        BattleManager.flashTimer = 30;
                        BattleManager.savedX[ball] = GameLogic.ballX[ball];
                        BattleManager.savedY[ball] = GameLogic.ballY[ball];
                    }
                }
            }
            --BattleManager.flipTimer;
        }
        if (BattleManager.speedUpTimer > 0 && --BattleManager.speedUpTimer == 0) {
            BattleManager.speedUpActive = false;
        }
        // The post-decrement test ends the rapid effect 33 ticks after the timer is set to 500,
        // and it sets paddle slot 2 again on the way out.
        if (BattleManager.rapidTimer > 0 && --BattleManager.rapidTimer < 468) {
            BattleManager.rapidTimer = 0;
            BattleManager.rapidActive = false;
            GameLogic.setPaddleSlot(2);
        }
        // Ends the slow effect 33 ticks after the timer is set to 500, and sets paddle slot 1
        // again on the way out.
        if (BattleManager.slowTimer > 0 && --BattleManager.slowTimer < 468) {
            BattleManager.slowTimer = 0;
            BattleManager.slowActive = false;
            GameLogic.setPaddleSlot(1);
        }
    }

    /**
     * Cuts a running beam to the start of its 10-tick narrowing and disarms a beam that is armed
     * but not yet fired.
     */
    static void endStageTransition() {
        if (BattleManager.stageState == 2) {
            BattleManager.beamTick = 55;
            return;
        }
        if (BattleManager.stageState == 1) {
            BattleManager.stageState = 0;
        }
    }

    /**
     * Turns off both the laser and its firing flag. laserTimer is left to be reset by the next
     * catch.
     */
    private static void resetLaser() {
        BattleManager.laserActive = false;
        BattleManager.laserFiring = false;
    }

    /**
     * Gives mode 4 to each ball with ballActive 1. Balls spawned later get it only when
     * activateMissiles runs again.
     */
    private static void activateMissiles() {
        for (int i = 0; i < 10; ++i) {
            if (GameLogic.ballActive[i] == 1) {
                GameLogic.ballMode[i] = 4;
            }
        }
    }

    /**
     * Puts every one of the ten ball slots back in mode 0 and drops the missile flag.
     */
    private static void resetPlayerStates() {
        for (int i = 0; i < 10; ++i) {
            GameLogic.ballMode[i] = 0;
        }
        BattleManager.missilesActive = false;
    }

    private static void resetFlags() {
        BattleManager.ballHeld = false;
        BattleManager.catchActive = false;
    }

    /**
     * Puts the saved velocity back on ball heldBall and rebuilds its toFixed position from its
     * pixel position. It then returns the ball to mode 0 and starts the shake two entries before
     * the end of shakeTable.
     */
    private static void releaseHeldBall() {
        BattleManager.ballHeld = false;
        GameLogic.ballVelocity[BattleManager.heldBall][0] = BattleManager.heldVelX;
        GameLogic.ballVelocity[BattleManager.heldBall][1] = BattleManager.heldVelY;
        GameLogic.ballPosition[BattleManager.heldBall][0] = MathUtil.toFixed(GameLogic.ballX[BattleManager.heldBall]);
        GameLogic.ballPosition[BattleManager.heldBall][1] = MathUtil.toFixed(GameLogic.ballY[BattleManager.heldBall]);
        GameLogic.ballMode[BattleManager.heldBall] = 0;
        GameLogic.shakeLeft = GameLogic.shakeTable.length - 2;
    }

    /**
     * Frees all four fragments, so drawEffects skips them and item 14 can launch again.
     */
    private static void clearFragments() {
        for (int i = 0; i < 4; ++i) {
            BattleManager.fragState[i] = 0;
        }
        BattleManager.fragCount = 0;
    }

    static void startBlockPhase() {
        // Every active ball gets six blocks, so blocksLeft starts at six times the number of
        // active balls.
        BattleManager.blocksLeft = 0;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 6; ++j) {
                // Rebuilding also revives blocks already lost, and any blocks still flying return
                // to orbit.
                if (GameLogic.ballActive[i] == 0) {
                    BattleManager.blockAlive[i][j] = false;
                }
                else {
                    BattleManager.blockAlive[i][j] = true;
                    ++BattleManager.blocksLeft;
                }
            }
        }
        BattleManager.blockPhase = 1;
    }

    /**
     * Kills every block and resets the phase and count, so updateAll and drawEffects skip the
     * blocks at once.
     */
    static void stopBlockPhase() {
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 6; ++j) {
                BattleManager.blockAlive[i][j] = false;
            }
        }
        BattleManager.blockPhase = 0;
        BattleManager.blocksLeft = 0;
    }

    /**
     * Takes the first free missile slot and marks it with the launcher side. It returns false,
     * firing nothing, when all ten slots are in use.
     */
    private static boolean fireMissile(final int ball, final int aimIndex, final byte side) {
        int slot;
        for (slot = 0; slot < 10 && BattleManager.missileState[slot] != 0; ++slot) {}
        int index;
        if (slot < 10) {
            BattleManager.missileState[slot] = side;
            index = slot;
        }
        else {
            index = -1;
        }
        if (index != -1) {
            int tx;
            int ty;
            if (side == 1) {
                // The launch point is the launcher plus the chosen aim column, with x negated for
                // the right launcher: column 4 puts it 31 px right of and 32 px above the left
                // launcher.
                tx = BattleManager.leftLauncherX + MathUtil.toFixed(BattleManager.aimTable[0][aimIndex]);
                ty = BattleManager.launcherY + MathUtil.toFixed(BattleManager.aimTable[1][aimIndex]);
            }
            else {
                tx = BattleManager.rightLauncherX + MathUtil.toFixed(-BattleManager.aimTable[0][aimIndex]);
                ty = BattleManager.launcherY + MathUtil.toFixed(BattleManager.aimTable[1][aimIndex]);
            }
            // Subtraction binds tighter than >>, so the launch-to-ball gap is halved before it is
            // scaled to missileSpeed.
            BattleManager.missileVel[index][0] = GameLogic.ballPosition[ball][0] - tx >> 1;
            BattleManager.missileVel[index][1] = GameLogic.ballPosition[ball][1] - ty >> 1;
            MathUtil.scaleVector(BattleManager.missileVel[index], BattleManager.missileSpeed, BattleManager.missileVel[index]);
            // The start is stepped back by one velocity, so the first move in updateAll lands the
            // missile on the launch point.
            BattleManager.missilePos[index][0] = tx - BattleManager.missileVel[index][0];
            BattleManager.missilePos[index][1] = ty - BattleManager.missileVel[index][1];
            BattleManager.missileDir[index] = (byte)(aimIndex << 1);
            return true;
        }
        return false;
    }

    static void drawEffects(final Graphics graphics) {
        if (BattleManager.homingActive) {
            // homingTimer counts down from 300, so for the first 32 ticks the launchers only show
            // on every third tick, and after that they show every tick.
            if (BattleManager.homingTimer <= 268 || GameClock.ticks % 3 == 0) {
                SpriteRenderer.drawSprite(392, MathUtil.toPixel(BattleManager.leftLauncherX), MathUtil.toPixel(BattleManager.launcherY), 0, Sprite.TRANS_MIRROR);
                SpriteRenderer.drawSprite(348 + BattleManager.aimIndexA, MathUtil.toPixel(BattleManager.leftLauncherX) - 10, MathUtil.toPixel(BattleManager.launcherY) + 10, 0, Sprite.TRANS_MIRROR);
                SpriteRenderer.drawSprite(392, MathUtil.toPixel(BattleManager.rightLauncherX), MathUtil.toPixel(BattleManager.launcherY), 0, 0);
                SpriteRenderer.drawSprite(348 + BattleManager.aimIndexB, MathUtil.toPixel(BattleManager.rightLauncherX) + 10, MathUtil.toPixel(BattleManager.launcherY) + 10, 0, 0);
            }
            for (int i = 0; i < 10; ++i) {
                if (BattleManager.missileState[i] != 0) {
                    int flip = 2;
                    // 2 is the value of Sprite.TRANS_MIRROR, so left-launcher missiles are
                    // mirrored and right-launcher ones are not.
                    if (BattleManager.missileState[i] == 2) {
                        flip = 0;
                    }
                    SpriteRenderer.drawSprite(357 + BattleManager.missileDir[i], MathUtil.toPixel(BattleManager.missilePos[i][0]), MathUtil.toPixel(BattleManager.missilePos[i][1]), 0, flip);
                }
            }
        }
        if (BattleManager.fragCount > 0) {
            for (int i = 0; i < 4; ++i) {
                if (BattleManager.fragState[i] == 1) {
                    // A falling fragment cycles sprites 382, 383 and 384, ten ticks each.
                    if (GameClock.ticks % 30 < 10) {
                        SpriteRenderer.drawSprite(382, MathUtil.toPixel(BattleManager.fragPos[i][0]), MathUtil.toPixel(BattleManager.fragPos[i][1]), 0, 0);
                    }
                    else if (GameClock.ticks % 30 < 20) {
                        SpriteRenderer.drawSprite(383, MathUtil.toPixel(BattleManager.fragPos[i][0]), MathUtil.toPixel(BattleManager.fragPos[i][1]), 0, 0);
                    }
                    else {
                        SpriteRenderer.drawSprite(384, MathUtil.toPixel(BattleManager.fragPos[i][0]), MathUtil.toPixel(BattleManager.fragPos[i][1]), 0, 0);
                    }
                }
                else if (BattleManager.fragState[i] == 2) {
                    // the explosion widens and flattens as it ages
                    final int spreadX = 120 * BattleManager.fragAge[i] / 16;
                    final int shrinkY = 24 * BattleManager.fragAge[i] / 16;
                    // At age 8, spreadX is 60 and shrinkY is 12: the outer shape is 264 wide and
                    // 12 tall, and the inner one is 144 wide and 0 tall.
                    graphics.setColor(16750848);
                    graphics.fillRoundRect(MathUtil.toPixel(BattleManager.fragPos[i][0]) - (spreadX << 1), MathUtil.toPixel(BattleManager.fragPos[i][1]) + (shrinkY >> 1), 24 + (spreadX << 2), 24 - shrinkY, 24 + (spreadX << 2), 24 - shrinkY);
                    graphics.setColor(16776994);
                    graphics.fillRoundRect(MathUtil.toPixel(BattleManager.fragPos[i][0]) - spreadX, MathUtil.toPixel(BattleManager.fragPos[i][1]) + shrinkY, 24 + (spreadX << 1), 24 - (shrinkY << 1), 24 + (spreadX << 1), 24 - (shrinkY << 1));
                }
            }
        }
        if (BattleManager.blockPhase != 0) {
            // Particles are drawn here, in blockPhase 1 or 2, and in launch phases 1 and 2.
            SpriteRenderer.drawParticles(graphics, true);
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    if (BattleManager.blockAlive[i][j]) {
                        SpriteRenderer.drawSprite(381, MathUtil.toPixel(BattleManager.blockPos[i][j][0]), MathUtil.toPixel(BattleManager.blockPos[i][j][1]), 0, 0);
                    }
                }
            }
        }
        if (BattleManager.laserActive) {
            if (BattleManager.laserFiring) {
                graphics.setColor(16777215);
                for (int i = 0; i < 10; ++i) {
                    if (GameLogic.ballActive[i] == 1) {
                        drawJaggedLine(graphics, MathUtil.toPixel(BattleManager.targetPos[0]), MathUtil.toPixel(BattleManager.targetPos[1]), GameLogic.ballX[i], GameLogic.ballY[i], 1);
                    }
                }
            }
            // The anchor sprite shows for as long as the laser lasts, and the bolts to each active
            // ball only while it is firing.
            SpriteRenderer.drawSprite(391, MathUtil.toPixel(BattleManager.targetPos[0]), MathUtil.toPixel(BattleManager.targetPos[1]), 0, 0);
        }
        if (BattleManager.bossPhase != 0) {
            if (BattleManager.bossPhase != 1 && BattleManager.bossPhase != 2) {
                if (BattleManager.bossPhase == 3) {
                    // The ring grows 1 px per tick up to 50, then drops to (60 - tick) * 10: 90 at
                    // tick 51, falling to 0 at tick 60.
                    int size = BattleManager.bossTick;
                    if (BattleManager.bossTick > 50) {
                        size = (60 - BattleManager.bossTick) * 10;
                    }
                    if (GameClock.frameCount % 2 == 0) {
                        graphics.setColor(155, 155, 255);
                    }
                    else {
                        graphics.setColor(255, 155, 0);
                    }
                    graphics.fillRoundRect(MathUtil.toPixel(BattleManager.bossPos[0]) - 24 - size, MathUtil.toPixel(BattleManager.bossPos[1]) - 24 - size, 48 + (size << 1), 48 + (size << 1), 48 + (size << 1), 48 + (size << 1));
                    final int inner = size + (GameClock.frameCount % 3 << 1);
                    int pulse;
                    // The pulse goes from 0 up to 10 and back over a 20-frame cycle, raising the
                    // shade from 0 to 100.
                    if ((pulse = GameClock.frameCount % 20) > 10) {
                        pulse = 10 - (pulse - 10);
                    }
                    final int shade = pulse * 10;
                    if (GameClock.frameCount % 2 == 0) {
                        graphics.setColor(shade + 155, shade + 155, 255);
                    }
                    else {
                        graphics.setColor(255, shade + 155, shade);
                    }
                    graphics.fillRoundRect(MathUtil.toPixel(BattleManager.bossPos[0]) - 15 - (inner >> 1), MathUtil.toPixel(BattleManager.bossPos[1]) - 15 - (inner >> 1), inner + 30, inner + 30, inner + 30, inner + 30);
                    if (BattleManager.bossTick < 50) {
                        // Spawns one particle per frame. The particle goes left or right of x 120
                        // in 20 px steps, with a size twice its x step.
                        final int dx = GameCanvas.random.nextInt() % (size + 60) / 10;
                        final int px = 120 - dx * 20;
                        final int dy = GameCanvas.random.nextInt() % (size + 60) / 10;
                        final int py = MathUtil.toPixel(BattleManager.bossPos[1]) - dy * 20;
                        final int particleSize = Math.abs(dx << 1);
                        SpriteRenderer.addParticle(px, py, (byte)dx, (byte)dy, (byte)0, (byte)particleSize, (byte)particleSize, (byte)0, (byte)0, (byte)10, 268435455, (byte)1);
                        for (int k = 0; k < 8; ++k) {
                            // A free debris entry is reseeded at its edge midpoint. It gets a
                            // random offset along that edge and a step of -5 to 5 px along it, and
                            // nothing across it.
                            if (BattleManager.debrisPos[k][4] == -1) {
                                BattleManager.debrisPos[k][0] = BattleManager.debrisOrigin[k][0];
                                BattleManager.debrisPos[k][2] = 0;
                                if (BattleManager.debrisRandom[k][0]) {
                                    BattleManager.debrisPos[k][0] += GameCanvas.random.nextInt() % 120;
                                    BattleManager.debrisPos[k][2] += GameCanvas.random.nextInt() % 6;
                                }
                                BattleManager.debrisPos[k][1] = BattleManager.debrisOrigin[k][1];
                                BattleManager.debrisPos[k][3] = 0;
                                if (BattleManager.debrisRandom[k][1]) {
                                    BattleManager.debrisPos[k][1] += GameCanvas.random.nextInt() % 160;
                                    BattleManager.debrisPos[k][3] += GameCanvas.random.nextInt() % 6;
                                }
                                BattleManager.debrisPos[k][4] = 0;
                            }
                        }
                        // Debris ages and moves only here, while bossTick is under 50. Each entry
                        // gets a jagged line from the body, and it frees after an age of 9 to 23
                        // frames because the limit is redrawn every frame.
                        for (int k = 0; k < 8; ++k) {
                            BattleManager.debrisPos[k][4]++;
                            BattleManager.debrisPos[k][0] += BattleManager.debrisPos[k][2];
                            BattleManager.debrisPos[k][1] += BattleManager.debrisPos[k][3];
                            drawJaggedLine(graphics, MathUtil.toPixel(BattleManager.bossPos[0]), MathUtil.toPixel(BattleManager.bossPos[1]), BattleManager.debrisPos[k][0], BattleManager.debrisPos[k][1], 1);
                            if (BattleManager.debrisPos[k][4] > 16 + GameCanvas.random.nextInt() % 8) {
                                BattleManager.debrisPos[k][4] = -1;
                            }
                        }
                    }
                }
            }
            else {
                // During phases 1 and 2 the body shows one of sprites 385 to 387 at random each
                // frame.
                SpriteRenderer.drawSprite(385 + GameCanvas.randomInt(3), MathUtil.toPixel(BattleManager.bossPos[0]), MathUtil.toPixel(BattleManager.bossPos[1]), 0, 0);
                SpriteRenderer.drawParticles(graphics, true);
            }
        }
        if (BattleManager.flipActive) {
            for (int i = 0; i < 10; ++i) {
                if (GameLogic.ballActive[i] != 0) {
                    final int x = GameLogic.ballPosition[i][0];
                    final int y = GameLogic.ballPosition[i][1];
                    final int halfWidth = SpriteRenderer.frames[185][3] >> 1;
                    short height;
                    final int quarter = (height = SpriteRenderer.frames[185][4]) >> 2;
                    // The triangle sits on the side the ball is leaving. Its base is as wide as
                    // sprite 185 and it lies one sprite height from the ball, with the tip 4 px
                    // further out.
                    if (GameLogic.ballVelocity[i][1] < 0) {
                        graphics.setColor(16711833);
                        graphics.fillTriangle(MathUtil.toPixel(x) - halfWidth, MathUtil.toPixel(y) + height, MathUtil.toPixel(x) + halfWidth, MathUtil.toPixel(y) + height, MathUtil.toPixel(x), MathUtil.toPixel(y) + height + 4);
                        if (BattleManager.flashTimer > 0) {
                            // During the flash, a line as wide as the paddle is drawn a quarter
                            // sprite height from the position where the ball reversed.
                            drawJaggedLine(graphics, BattleManager.savedX[i] - (GameLogic.paddleSize >> 1), BattleManager.savedY[i] + quarter, BattleManager.savedX[i] + (GameLogic.paddleSize >> 1), BattleManager.savedY[i] + quarter, 1);
                        }
                    }
                    else {
                        graphics.setColor(16711833);
                        graphics.fillTriangle(MathUtil.toPixel(x) - halfWidth, MathUtil.toPixel(y) - height, MathUtil.toPixel(x) + halfWidth, MathUtil.toPixel(y) - height, MathUtil.toPixel(x), MathUtil.toPixel(y) - height - 4);
                        if (BattleManager.flashTimer > 0) {
                            drawJaggedLine(graphics, BattleManager.savedX[i] - (GameLogic.paddleSize >> 1), BattleManager.savedY[i] - quarter, BattleManager.savedX[i] + (GameLogic.paddleSize >> 1), BattleManager.savedY[i] - quarter, 1);
                        }
                    }
                }
            }
            // flashTimer counts down only here, once per frame while the flip is active, and stops
            // at 0.
            if (--BattleManager.flashTimer < 0) {
                BattleManager.flashTimer = 0;
            }
        }
    }

    static void drawBeam(final Graphics graphics) {
        if (BattleManager.stageState == 2) {
            graphics.setColor(37119);
            // Subtraction binds looser than <<, so the column is 2 * (beamWidth + parity) wide. At
            // width 10 on an even frame, it is 20 px wide from the top down to paddleY, with a 60
            // px round glow centred on the paddle.
            graphics.fillRect(GameLogic.paddleX - BattleManager.beamWidth - GameClock.frameCount % 2, 0, BattleManager.beamWidth + GameClock.frameCount % 2 << 1, GameLogic.paddleY);
            graphics.fillRoundRect(GameLogic.paddleX - BattleManager.beamWidth * 3 - GameClock.frameCount % 2, GameLogic.paddleY - BattleManager.beamWidth * 3 - GameClock.frameCount % 2, BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1, BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1, BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1, BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1);
            // The middle layer starts at width 2 and the white core at width 4. Each is inset a
            // further 1 px per side on the column and 2 px on the glow.
            if (BattleManager.beamWidth > 1) {
                graphics.setColor(65508);
                graphics.fillRect(GameLogic.paddleX - BattleManager.beamWidth - GameClock.frameCount % 2 + 1, 0, (BattleManager.beamWidth + GameClock.frameCount % 2 << 1) - 2, GameLogic.paddleY);
                graphics.fillRoundRect(GameLogic.paddleX - BattleManager.beamWidth * 3 - GameClock.frameCount % 2 + 2, GameLogic.paddleY - BattleManager.beamWidth * 3 - GameClock.frameCount % 2 + 2, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 4, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 4, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 4, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 4);
            }
            if (BattleManager.beamWidth > 3) {
                graphics.setColor(16777215);
                graphics.fillRect(GameLogic.paddleX - BattleManager.beamWidth - GameClock.frameCount % 2 + 2, 0, (BattleManager.beamWidth + GameClock.frameCount % 2 << 1) - 4, GameLogic.paddleY);
                graphics.fillRoundRect(GameLogic.paddleX - BattleManager.beamWidth * 3 - GameClock.frameCount % 2 + 4, GameLogic.paddleY - BattleManager.beamWidth * 3 - GameClock.frameCount % 2 + 4, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 8, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 8, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 8, (BattleManager.beamWidth * 3 + GameClock.frameCount % 2 << 1) - 8);
            }
        }
    }

    static void drawItems() {
        for (int i = 0; i < 3; ++i) {
            if (BattleManager.itemAlive[i]) {
                if (BattleManager.itemHitTimer[i] == 0) {
                    // Types 22 and 23 have their own sprites. Every other type indexes
                    // itemFrames, whose rows repeat each frame three times for a 12-frame cycle
                    // at frameCount >> 2.
                    if (BattleManager.itemType[i] == 22) {
                        SpriteRenderer.drawSprite(49, BattleManager.itemDrawX[i] - 8, BattleManager.itemDrawY[i], 0, 0);
                    }
                    else if (BattleManager.itemType[i] == 23) {
                        SpriteRenderer.drawSprite(45, BattleManager.itemDrawX[i] - 15 - 5, BattleManager.itemDrawY[i] - 20 - 5, 0, 0);
                    }
                    else if (BattleManager.itemType[i] < 18 && BattleManager.itemType[i] != 1) {
                        SpriteRenderer.drawSprite(BattleManager.flameFrames[(GameClock.frameCount >> 2) % BattleManager.flameFrames.length], BattleManager.itemDrawX[i], BattleManager.itemDrawY[i], 0, 0);
                        SpriteRenderer.drawSprite(BattleManager.itemFrames[BattleManager.itemType[i]][(GameClock.frameCount >> 2) % BattleManager.itemFrames[BattleManager.itemType[i]].length], BattleManager.itemDrawX[i], BattleManager.itemDrawY[i], 0, 0);
                    }
                    else if (BattleManager.itemType[i] >= 18 || BattleManager.itemType[i] == 1) {
                        SpriteRenderer.drawSprite(BattleManager.smokeFrames[(GameClock.frameCount >> 2) % BattleManager.smokeFrames.length], BattleManager.itemDrawX[i], BattleManager.itemDrawY[i], 0, 0);
                        SpriteRenderer.drawSprite(BattleManager.itemFrames[BattleManager.itemType[i]][(GameClock.frameCount >> 2) % BattleManager.itemFrames[BattleManager.itemType[i]].length], BattleManager.itemDrawX[i], BattleManager.itemDrawY[i], 0, 0);
                    }
                }
                else if (BattleManager.itemType[i] < BattleManager.itemTextIds.length) {
                    // The label x is kept between 60 and 180 and stored back into the slot.
                    // updateItems no longer moves it once it is caught, so the clamp lasts.
                    BattleManager.itemDrawX[i] = Math.max(60, BattleManager.itemDrawX[i]);
                    BattleManager.itemDrawX[i] = Math.min(BattleManager.itemDrawX[i], 180);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(BattleManager.itemTextIds[BattleManager.itemType[i]], null), BattleManager.itemDrawX[i], BattleManager.itemDrawY[i] - BattleManager.itemHitTimer[i], Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Splits evenly on randomInt(2). One side raises the alert when canTriggerAlert allows it. The
     * other side vibrates and starts the ObjectPool boss phase when no targets are active, and
     * otherwise falls back to the alert on the same condition.
     */
    static void triggerRandomEvent() {
        if (GameCanvas.randomInt(2) == 0) {
            if (GameLogic.canTriggerAlert()) {
                triggerAlert();
                return;
            }
        }
        else {
            if (!ObjectPool.hasActiveTargets()) {
                GameCanvas.vibrate(200);
                ObjectPool.triggerBossPhase();
                return;
            }
            if (GameLogic.canTriggerAlert()) {
                triggerAlert();
            }
        }
    }
}
