/*
 * Keeps the level's sprites (plain targets, cannons, the boss, linked groups, power-ups) as rows
 * of one static short table and runs their life cycle. loadSprite fills a slot from the level
 * stream, refreshSprite advances a slot's per-frame state machine, hitEnemy routes a hit by type
 * to killSprite or damageSprite, and drawSpriteLayer renders every slot with the current tilt
 * offsets. The counters liveEnemies, activeTargets, bossHealth and shieldSegments are shared by
 * these paths and read by the HUD bars. The exit and shake effect needs prepareExit first, then
 * jitterPositions and applyBufferedPositions. The static initializer reads SpriteRenderer.frames,
 * so that table must be filled before this class is first touched.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so there is a single pool. sprites is not allocated in this class, so it
 * must hold at least spriteCount rows of 10 shorts before loadSprite or any accessor runs.
 */
public final class ObjectPool {

    // Per-sprite slots: [0] type, [1] animation step, [2] x, [3] y, [4] reserved,
    // [5] width, [6] height, [7]/[8] origin x/y, [9] state
    static short[][] sprites;
    /**
     * Fixed at 65 by the static block. Every loop here walks slots 0 to spriteCount - 1, including
     * empty slots, which are recognised by type 0.
     */
    static int spriteCount;               // number of sprite slots
    /**
     * Set by loadSprite for a cannon type outside a bonus stage; drawShieldBar positions the
     * shield bar from this slot.
     */
    public static int cannonIndex;      // cannon sprite slot
    /**
     * Set when loadSprite reads type 14. hitEnemy, bossX, bossY and triggerBossPhase address the
     * boss through this index rather than through the slot that was hit.
     */
    static int bossIndex;                  // boss sprite index
    /**
     * Starts at 20, one point per boss-bar segment. Only a hit on type 14 while the boss is in
     * state 110 lowers it, and this class never restores it.
     */
    static int bossHealth;               // hits remaining until boss explode
    /**
     * Raised by loadSprite and lowered by killSprite, both only for isDestructible types, so the
     * two stay balanced. The bonus-stage respawn in hitEnemy adds the count back for the revived
     * cannon.
     */
    static int liveEnemies;                // enemies counter
    static int activeTargets;              // count of sprites in state 100
    /**
     * startTilt cycles it 0 → 1 → 2 → 0. drawSpriteLayer reads it only in clock state 36.
     */
    private static int tiltAxis;                 // 0 = both, 1 = X only, 2 = Y only
    /**
     * All 100 entries are set to 2 seconds in the static block and are not changed here;
     * killSprite adds them in mode 300.
     */
    private static int[] timeBonusSeconds = new int[100];   // indexed by sprite type
    /**
     * Every entry is 10 points. killSprite and damageSprite pass these to GameLogic.addScore.
     */
    private static int[] bountyValues = new int[100];  // score awarded per type

    /**
     * drawSpriteLayer draws frameIds[type] + frame, so a per-type frame offset selects from
     * consecutive frames after the base.
     */
    private static short[] frameIds;            // base frame per sprite type (-1 = none)
    private static byte[][] frameAnimations;    // {frame count, ticks per frame} per type

    /**
     * startTilt and resetTilt set it to 255, and each shrink or grow step takes 16. It is not
     * clamped, so 16 steps from 255 leave it at -1.
     */
    private static int fadeLevel;             // drops by 16 per tilt step

    /**
     * Both strengths act as multipliers shifted right by 11. A strength of 4 << 10 (4096) adds
     * twice a sprite's distance from the pivot: x 130 with pivot 120 gives (10 * 4096) >> 11 = 20,
     * so the sprite is drawn at 150.
     */
    private static int tiltY;              // starts at 80 << 10
    static int tiltX;              // starts at 60 << 10

    /**
     * Fixed-point rest positions, one {x, y} row per slot. prepareExit allocates both buffers, and
     * the other buffer methods throw until it has run.
     */
    private static int[][] basePositions;

    /**
     * Also fixed point. applyBufferedPositions converts it back to pixels for live slots.
     */
    private static int[][] bufferedPositions;

    /**
     * Only drawFlashRects touches the flash-rect slots in this class; it draws, widens and retires
     * them.
     */
    private static int[] rectX;               // flash-rect x (5 slots)
    private static int[] rectY;
    private static int[] rectWidth;
    private static int[] rectHeight;
    private static int[] rectColor;
    private static byte[] rectInset;              // current inset depth
    private static byte[] rectGrowStep;
    private static boolean[] rectActive;             // slot occupancy
    /**
     * A style of 0 draws a square outline and a style equal to this value draws a round one. Any
     * other style draws nothing, but the inset still advances and the slot still retires.
     */
    private static byte roundRectType;           // style value that draws a round rect
    private static byte[] rectStyle;              // slot shape selector

    /**
     * Recorded on the boss's final hit. refreshSprite keeps the boss in state 118 until more than
     * 60 frames have passed since this tick.
     */
    private static int lastHitTick;           // frame of the boss's final hit
    /**
     * hitEnemy lowers it in minigame 203 when a cannon type is hit. drawShieldBar fills this many
     * segments, and a value of zero or less fills none.
     */
    static int shieldSegments;               // remaining bar segments (max 3)
    /**
     * Indexed by the sprite's counter in column 1 while in state 9. refreshSprite switches the
     * sprite to state 8 when the counter reaches the length, so a spin lasts 9 updates with table
     * A and 15 with table B.
     */
    private static int[] spinFramesA;           // frame table for state 9
    private static int[] spinFramesB;           // frame table for state 10
    /**
     * Equals targetFps * 13 because the * 30 / 30 cancels; at 30 fps the bound is 390. State 103
     * of type 84 uses it as the randomBelow argument.
     */
    private static short maxDelay;         // random delay bound for state 103

    /**
     * 40 pixels in MathUtil's fixed point. hitEnemy passes it as the blast radius when an
     * explosive type goes off.
     */
    static final int hitRadiusFixed;
    static final int smallRadiusFixed;

    /**
     * Derived from frame 39's width in the static block; drawBossHealthBar lays out 20 segments of
     * this width.
     */
    private static final int barSegmentWidth;       // boss progress-bar segment width
    /**
     * Two thirds of frame 46's width: a width of 30 gives 20-pixel segments, so the three shield
     * segments span twice that frame's width.
     */
    private static final int segmentWidth;

    static {
        // Every type gets the same bounty and time bonus; nothing else in this class changes these
        // tables.
        for (int i = 0; i < 100; i++) {
            bountyValues[i] = 10;
            timeBonusSeconds[i] = 2;
        }
        // loadSprite indexes SpriteRenderer.frames with these values, so a type whose entry is -1 cannot be
        // loaded.
        frameIds = new short[]{-1, -1, -1, -1, 597, 598, 599, 603, 602, 46, 46, 46, 39, 39, 39, -1, -1, -1, 701, 702,
                703, 707, 706, 649, 650, 651, 655, 654, 600, 601, 704, 705, 652, 653, 756, 757, 808, 809, 607, 710, 659,
                764, 814, 753, 754, 755, 759, 758, 805, 806, 807, 811, 810, 619, 620, 621, 725, 726, 727, 672, 673, 674,
                777, 778, 779, 825, 826, 827, 610, 713, 662, 767, 816, 614, 618, 721, 724, 666, 671, 771, 776, 820, 824,
                -1, 409, -1, 394, -1, 416, -1, 412, -1, 402, -1, -1, -1, -1, -1, -1, -1, -1};
        // Entries are {frame count, renders per frame}: {4, 6} steps the frame every 6 renders and
        // repeats every 24. A non-null entry makes drawSpriteLayer skip its per-type switch for that
        // type.
        frameAnimations = new byte[][]{null, null, null, null, {1, 6}, {1, 6}, {1, 6}, {4, 6}, {1, 6}, null, null,
                null, null, null, null, null, null, null, {1, 6}, {1, 6}, {1, 6}, {3, 6}, {1, 6}, {1, 6}, {1, 6},
                {1, 6}, {4, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6},
                {1, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {2, 6}, {1, 6}, {1, 6}, {1, 6}, {5, 6}, {1, 6}, {1, 6},
                {1, 6}, {1, 6}, {3, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6},
                {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 6}, {4, 6}, {8, 6}, {4, 6}, {4, 6}, {4, 6},
                null, null, null, null, null, null, null, null, null, null, null, {1, 6}, null, {8, 6}, null, {4, 6},
                null, {4, 6}, null, {7, 6}, null, null, null, null, null, null, null, null};
        rectX = new int[5];
        rectY = new int[5];
        rectWidth = new int[5];
        rectHeight = new int[5];
        rectColor = new int[5];
        rectInset = new byte[5];
        rectGrowStep = new byte[5];
        rectActive = new boolean[5];
        // Style value 1 selects drawRoundRect in drawFlashRects.
        roundRectType = 1;
        rectStyle = new byte[5];
        // Matches the 20 segments that barSegmentWidth divides the bar into, so a full-health boss
        // fills the bar.
        bossHealth = 20;
        activeTargets = 0;
        lastHitTick = 0;
        // Matches the divisor 3 used for segmentWidth, so the full shield fills its outline.
        shieldSegments = 3;
        cannonIndex = 0;
        // The 30 / 30 leaves targetFps * 13, so the random delay for a held ball is bounded by
        // about 13 seconds' worth of frames.
        maxDelay = (short) (GameClock.targetFps * 13 * 30 / 30);
        spinFramesA = new int[]{1, 1, 1, 2, 2, 2, 1, 1, 1};
        spinFramesB = new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};
        hitRadiusFixed = MathUtil.toFixed(40);
        smallRadiusFixed = MathUtil.toFixed(15);
        // Must be set before the sprites table is used, because every loop and lookup stops at
        // this count.
        spriteCount = 65;
        // SpriteRenderer.frames[f][3] is the frame width (loadSprite stores it as the sprite width). The boss
        // bar spans twice frame 39's width over 20 segments, one per starting bossHealth point:
        // width 60 gives 6-pixel segments. SpriteRenderer.frames must be filled before
        // ObjectPool is first used, because this static block reads it.
        barSegmentWidth = (SpriteRenderer.frames[39][3] << 1) / 20;
        // Integer division truncates: a frame 46 width of 31 gives 62 / 3 = 20, so the bar can be
        // slightly narrower than twice the frame.
        segmentWidth = (SpriteRenderer.frames[46][3] << 1) / 3;
    }

    /** Starts a tilt on the next axis with full strength. */
    static void startTilt() {
        // The full strength set here is what shrinkTilt starts decaying from.
        fadeLevel = 255;
        tiltAxis = (4 + tiltAxis) % 3; // 0,1,2 → Mod3(tiltAxis + 1)
        // Both axes start at full strength. shrinkTilt then decays them until tiltX reaches
        // exactly zero.
        tiltX = 61440; // 60 << 10
        tiltY = 81920; // 80 << 10
    }

    /**
     * Shrinks both tilt strengths by an eighth plus one. Returns true while
     * tiltX is not yet zero.
     */
    static boolean shrinkTilt() {
        // Each step keeps about seven eighths and subtracts one: 61440 becomes 61440 - 7680 - 1 =
        // 53759. Once tiltX is below 8 the shift gives 0, so the value drops by 1 per step and
        // lands exactly on 0. Stop calling once this returns false: from 0 the next step gives -1,
        // which then stays at -1 because -1 >> 3 is -1, so the method keeps returning true.
        tiltX = tiltX - (tiltX >> 3) - 1;
        tiltY = tiltY - (tiltY >> 3) - 1;
        fadeLevel -= 16;
        return tiltX != 0;
    }

    /** Reset fadeLevel to 255 and zero out both tilt strengths. */
    static void resetTilt() {
        fadeLevel = 255;
        tiltAxis = 0;
        tiltX = 0;
        tiltY = 0;
    }

    /**
     * Grows both tilt strengths by an eighth minus one. Returns true while
     * tiltX has not passed 61440.
     */
    static boolean growTilt() {
        // Rewritten, the step is tiltX + (tiltX >> 3) - 1. From 53759 it gives 53759 + 6719 - 1 =
        // 60477, then 60477 + 7559 - 1 = 68035, which passes 61440 and returns false, so the last
        // step overshoots. Growth needs tiltX of at least 16: from 8 to 15 the value stays put,
        // and below 8 it falls.
        tiltX -= 1 - (tiltX >> 3);
        tiltY -= 1 - (tiltY >> 3);
        fadeLevel -= 16;
        // This returns true up to and including 61440, so the caller keeps stepping until the
        // strength has passed the value startTilt uses.
        return tiltX <= 61440;
    }

    /** True when no live enemies remain. */
    static boolean isDone() {
        // A count that has gone negative also reads as no enemies left.
        return liveEnemies <= 0;
    }

    /* ---- slot accessors ---- */
    static short typeOf(int i) {
        return sprites[i][0];
    }

    static short spriteX(int i) {
        return sprites[i][2];
    }

    static short spriteY(int i) {
        return sprites[i][3];
    }

    static short spriteW(int i) {
        return sprites[i][5];
    }

    static short getHeight(int i) {
        return sprites[i][6];
    }

    static short getState(int i) {
        return sprites[i][9];
    }

    private static void setType(int i, short v) {
        sprites[i][0] = v;
    }

    static void setState(int i, short v) {
        sprites[i][9] = v;
    }

    /** Types that count towards liveEnemies. */
    private static boolean isDestructible(int t) {
        // The excluded set differs from isHostile. Types 8, 22, 27, 47, 52 and 100 are hostile but
        // never counted, so isDone can report completion while they remain on screen. Odd types
        // 85, 87, 89 and 91 are counted although isHostile treats them as power-ups.
        return t > 3 && t != 8 && t != 22 && t != 27 && t != 47 && t != 52 && t != 100
                && t != 38 && t != 39 && t != 40
                && t != 41 && t != 42
                && t != 74 && t != 76 && t != 78 && t != 80 && t != 82
                && t != 73 && t != 75 && t != 77 && t != 79 && t != 81
                && t != 68 && t != 69 && t != 70 && t != 71 && t != 72
                && t != 84 && t != 88 && t != 92 && t != 86 && t != 90;
    }

    /** Plain bricks: any type above 3 that is not a special group or power-up. */
    static boolean isHostile(int t) {
        // finishExit keeps only these types. hitEnemy, during clock states 40 and 41, kills only
        // these types. drawSpriteLayer, in clock state 40, applies the tilt only to the other
        // types.
        return t > 3 && t != 38 && t != 39 && t != 40 && t != 41 && t != 42
                && t != 74 && t != 76 && t != 78 && t != 80 && t != 82
                && t != 73 && t != 75 && t != 77 && t != 79 && t != 81
                && t != 68 && t != 69 && t != 70 && t != 71 && t != 72
                && !isPowerUp(t);
    }

    /**
     * Advances one slot by one frame. Most transitions are gated on GameClock.frameCount being a
     * multiple of a fixed period or of a random divisor. Types and states without a branch do
     * nothing.
     */
    static void refreshSprite(int idx) {
        switch (sprites[idx][0]) {
            // Cannon states: 113 fires and moves to 114, and 114 returns to 100. Any other state
            // except hidden 101 may trigger fireCannon every 160 frames. Transitions wait for the
            // next multiple of 20 frames, so such a state lasts up to 20 frames.
            case 9, 10, 11 -> {
                switch (getState(idx)) {
                    default -> {
                        // A hidden cannon (state 101) never fires, and GameLogic.canTriggerAlert
                        // must also agree on the 160-frame beat.
                        if (getState(idx) != 101 && GameClock.frameCount % 160 == 0
                                && GameLogic.canTriggerAlert()) {
                            BattleManager.fireCannon(idx);
                        }
                    }
                    case 113 -> {
                        if (GameClock.frameCount % 20 == 0) {
                            Level.stopSounds();
                            Level.playSound((byte) 7, false);
                            // The item of type 22 is dropped 10 pixels right and 5 pixels below
                            // the cannon's top-left corner.
                            BattleManager.dropItem(sprites[idx][2] + 10, sprites[idx][3] + 5,
                                    (byte) 22);
                            setState(idx, (short) 114);
                        }
                    }
                    case 114 -> {
                        if (GameClock.frameCount % 20 == 0) {
                            setState(idx, (short) 100);
                        }
                    }
                }
            }
            case 12, 13, 14 -> {
                switch (getState(idx)) {
                    case 110 -> {
                        // In idle state 110 the boss triggers a random event only while the clock
                        // is in state 23, once per 100 frames.
                        if (GameClock.frameCount % 100 == 0 && GameClock.currentState == 23) {
                            BattleManager.triggerRandomEvent();
                        }
                    }
                    case 112 -> {
                        // Attack sequence: 112 → 113, where item 23 is dropped at the boss's
                        // corner, → 114 → back to idle 110. drawSpriteLayer draws overlays 42 to
                        // 44 for these states.
                        if (GameClock.frameCount % 40 == 0) {
                            setState(idx, (short) 113);
                        }
                    }
                    case 113 -> {
                        if (GameClock.frameCount % 20 == 0) {
                            Level.stopSounds();
                            Level.playSound((byte) 7, false);
                            BattleManager.dropItem(sprites[idx][2], sprites[idx][3], (byte) 23);
                            setState(idx, (short) 114);
                        }
                    }
                    case 114 -> {
                        if (GameClock.frameCount % 20 == 0) {
                            setState(idx, (short) 110);
                        }
                    }
                    case 115 -> {
                        // Reveal sequence started by triggerBossPhase: 115 → 116 → 117, which
                        // unhides all hidden slots and returns to 110.
                        if (GameClock.frameCount % 40 == 0) {
                            setState(idx, (short) 116);
                        }
                    }
                    case 116 -> {
                        if (GameClock.frameCount % 20 == 0) {
                            setState(idx, (short) 117);
                        }
                    }
                    case 117 -> {
                        if (GameClock.frameCount % 20 == 0) {
                            // Each revealed sprite raises activeTargets, which tracks state-100
                            // sprites. resetTargets and the respawn branch of hitEnemy lower it.
                            for (int other = 0; other < spriteCount; ++other) {
                                // This unhides every slot in state 101, whatever its type,
                                // including hidden power-ups and bonus-stage cannons.
                                if (getState(other) == 101) {
                                    setState(other, (short) 100);
                                    ++activeTargets;
                                }
                            }
                            setState(idx, (short) 110);
                        }
                    }
                    case 118 -> {
                        // While dying, any revealed target is hidden again on every frame. After
                        // 60 frames the slot is cleared and the clock moves to state 26.
                        resetTargets();
                        if (GameClock.frameCount - lastHitTick > 60) {
                            killSprite(idx);
                            GameClock.setState(26);
                        }
                    }
                }
            }
            case 38, 39, 40, 41, 42 -> {
                // The counter in column 1 indexes spinFramesA or spinFramesB in drawSpriteLayer.
                // The state becomes 8 in the same update in which the counter reaches the table
                // length, so the draw never indexes past the end of either table.
                if (sprites[idx][9] == 9) {
                    sprites[idx][1]++;
                    if (sprites[idx][1] >= spinFramesA.length) {
                        sprites[idx][9] = 8;
                    }
                } else {
                    if (sprites[idx][9] == 10) {
                        sprites[idx][1]++;
                        if (sprites[idx][1] >= spinFramesB.length) {
                            sprites[idx][9] = 8;
                        }
                    }
                }
            }
            case 74, 76, 78, 80, 82 -> {
                // Cycle shared with hitEnemy: a hit in state 0 starts a countdown (state 6), then 2 →
                // 1 → 3, and 1 → 3 lowers the type to its odd partner (74 → 73). A hit on the odd
                // type raises it back in state 5, which runs 5 → 4 → 0.
                if (sprites[idx][9] == 1) {
                    sprites[idx][9] = 3;
                    // Lowering the type switches to the odd partner, for example 74 to 73. The
                    // even-type branch of refreshSprite then stops running for this slot.
                    sprites[idx][0]--;
                } else if (sprites[idx][9] == 2) {
                    sprites[idx][9] = 1;
                } else if (sprites[idx][9] == 5) {
                    sprites[idx][9] = 4;
                } else if (sprites[idx][9] == 4) {
                    sprites[idx][9] = 0;
                } else if (sprites[idx][9] == 6) {
                    // hitEnemy sets the counter to 9, so state 6 lasts 9 updates.
                    sprites[idx][1]--;
                    if (sprites[idx][1] <= 0) {
                        sprites[idx][9] = 2;
                        damageSprite(idx, false);
                    }
                }
            }
            case 84 -> {
                switch (getState(idx)) {
                    case 100 -> {
                        // A new random divisor is drawn every frame, so the moment of the switch
                        // is irregular. Whenever randomBelow returns 0 the divisor is 1 and the
                        // test passes at once.
                        if (GameClock.frameCount % (1 + GameCanvas.randomBelow(1000)) == 0) {
                            setState(idx, (short) 103);
                        }
                    }
                    case 101 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(5000)) == 0) {
                            setState(idx, (short) 102);
                        }
                    }
                    case 102 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(300)) == 0) {
                            setState(idx, (short) 100);
                        }
                    }
                    case 103 -> {
                        // While holding, GameLogic.trackSprite runs every frame. When the delay
                        // expires, the sprite returns to 100 and is killed if releaseHeldBalls
                        // reports true.
                        GameLogic.trackSprite(idx);
                        if (GameClock.frameCount % (1 + GameCanvas.randomBelow(maxDelay)) == 0) {
                            setState(idx, (short) 100);
                            if (GameLogic.releaseHeldBalls(idx)) {
                                killSprite(idx);
                            }
                        }
                    }
                }
            }
            // These power-ups only cycle from hidden 101 through 102 to visible 100; their hit
            // handling is in hitEnemy.
            case 86, 88, 92 -> {
                switch (getState(idx)) {
                    case 101 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(5000)) == 0) {
                            setState(idx, (short) 102);
                        }
                    }
                    case 102 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(300)) == 0) {
                            setState(idx, (short) 100);
                        }
                    }
                }
            }
            case 90 -> {
                switch (getState(idx)) {
                    // pendingBalls rises when the sprite enters 107 and falls when 105 spawns its
                    // ball, so each release is counted once.
                    case 100, 104 -> {
                        // A capture moves the sprite to 107, then 105, where it releases a ball. A
                        // failed capture goes to 106 and then back to hidden 101.
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(1000)) == 0) {
                            if (GameLogic.captureBall(idx)) {
                                GameLogic.pendingBalls++;
                                setState(idx, (short) 107);
                            } else {
                                setState(idx, (short) 106);
                            }
                        }
                    }
                    case 101 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(5000)) == 0) {
                            setState(idx, (short) 102);
                        }
                    }
                    case 102 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(300)) == 0) {
                            setState(idx, (short) 100);
                        }
                    }
                    case 105 -> {
                        if (GameClock.frameCount % 300 == 0) {
                            // A slot is freed first when none is available, so spawnBall has room.
                            // The returned index is then passed to boostBall.
                            if (!GameLogic.isSlotAvailable()) {
                                BattleManager.makeRoom();
                            }
                            int ballIndex = GameLogic.spawnBall(sprites[idx][2],
                                    sprites[idx][3] + (getHeight(idx) >> 1));
                            GameLogic.pendingBalls--;
                            setState(idx, (short) 101);
                            GameLogic.boostBall(ballIndex);
                        }
                    }
                    case 106 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(300)) == 0) {
                            setState(idx, (short) 101);
                        }
                    }
                    case 107 -> {
                        if ((1 + GameClock.frameCount) % (1 + GameCanvas.randomBelow(300)) == 0) {
                            setState(idx, (short) 105);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles a hit on sprite idx. sourceBall is the hitting object's index
     * (-1 for none); strongHit kills sprites that would otherwise only be damaged.
     */
    static void hitEnemy(int idx, int sourceBall, boolean strongHit) {
        // Dispatches on the hit slot's type. Killing, damaging, linking and ball capture all go
        // through this method. sourceBall is used as an index into GameLogic.ballMode, so it must
        // be a valid ball index whenever it is not -1.
        short type = sprites[idx][0];

        // Outside mode 200, clock states 40 and 41 remove hostile types only and ignore hits on
        // everything else; the type switch below is skipped.
        if (GameLogic.gameMode != 200 && (GameClock.currentState == 40 || GameClock.currentState == 41)) {
            if (isHostile(type)) {
                killSprite(idx);

                System.err.println("(Handled frantic brick) type: " + type);
            }
            return;
        }

        switch (type) {
            // One-hit types. In minigame 202 a ball is spawned at the sprite's center. An item
            // drops when randomBelow(13) returns 0, at the slot's stored position, which
            // killSprite leaves in place.
            case 4, 12, 18, 23, 43, 48, 53, 56, 59, 62, 65, 86 -> {
                if (GameLogic.gameMode == 200 && GameLogic.minigameType == 202) {
                    GameLogic.spawnBall(sprites[idx][2] + (sprites[idx][5] >> 1),
                            sprites[idx][3] + (getHeight(idx) >> 1));
                }

                killSprite(idx);
                if (GameCanvas.randomBelow(13) == 0) {
                    BattleManager.dropRandomItem(sprites[idx][2] + 11, sprites[idx][3] + 7);
                }
            }
            // Multi-hit types. A normal hit lowers the type by one through damageSprite until it
            // reaches a one-hit type: 6 goes to 5, then 4, and the third hit kills. Cannon types
            // 11 and 10 step down to 9 the same way.
            case 5, 6, 10, 11, 13, 19, 20, 24, 25, 44, 45, 49, 50, 54, 55, 57, 58, 60, 61, 63, 64, 66, 67 -> {
                if (strongHit) {
                    killSprite(idx);
                } else {
                    if ((type == 11 || type == 10) && GameLogic.gameMode == 200
                            && GameLogic.minigameType == 203) {
                        shieldSegments--;
                    }
                    damageSprite(idx, true);
                }
            }
            case 7, 21, 26, 46, 51, 92 -> {
                // 0x66 is state 102; an explosive in that state ignores the hit.
                if (getState(idx) != 0x66) {

                    short spriteX = sprites[idx][2];
                    short spriteY = sprites[idx][3];
                    // Killing first sets this slot's type to 0, so the spawnBurst call below skips
                    // it and a chain of explosive neighbours cannot re-enter this sprite.
                    killSprite(idx);
                    BattleManager.spawnPuffs(spriteX, spriteY, 1);

                    // The blast is centered on the sprite's middle with a 40-pixel radius. Every
                    // slot it reaches gets a strong hit, so neighbouring explosives set off
                    // further blasts.
                    spawnBurst(MathUtil.toFixed(spriteX + (sprites[idx][5] >> 1)),
                            MathUtil.toFixed(spriteY + (sprites[idx][6] >> 1)),
                            hitRadiusFixed, true);

                    if (GameLogic.gameMode == 200 && GameLogic.minigameType == 201) {
                        GameLogic.bonusHitCount += 1;
                    }
                }
            }
            // damageSprite with false only returns 0, so these types survive normal hits. In this
            // class only spawnBurst passes strongHit true, so only blasts remove them.
            case 8, 22, 27, 47, 52 -> {
                if (strongHit) {
                    killSprite(idx);
                } else {
                    damageSprite(idx, false);
                }
            }
            // The same rule applies: only a strong hit, such as a blast, removes these types.
            case 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 -> {
                if (strongHit) {
                    killSprite(idx);
                } else {
                    damageSprite(idx, false);
                }
            }
            // Type 9 is the last cannon step. In mode 200 the hit counts as a bonus hit and moves
            // the clock to state 437.
            case 9 -> {
                if (GameLogic.gameMode == 200 && GameLogic.minigameType == 203) {
                    shieldSegments--;
                }

                killSprite(idx);

                if (GameLogic.gameMode == 200) {
                    GameLogic.bonusHitCount++;
                    GameClock.setState(437);
                } else {
                    if (GameCanvas.randomBelow(13) == 0) {
                        BattleManager.dropRandomItem(sprites[idx][2] + 11, sprites[idx][3] + 7);
                    }

                    // In a bonus stage the cannon is revived as a hidden type 11 while the boss
                    // still has health. The liveEnemies increment offsets the decrement killSprite
                    // just made.
                    if (GameLogic.isBonusStage()) {
                        activeTargets--;
                        if (bossHealth > 0) {
                            setType(idx, (short) 11);
                            setState(idx, (short) 101);
                            liveEnemies++;
                        }
                    }
                }
            }
            case 14 -> {
                // Hits count only while the boss is idle in 110; during attack, reveal or dying
                // states they are ignored. From 20 health the 20th counted hit starts the death
                // sequence.
                if (getState(bossIndex) == 110) {
                    if (--bossHealth <= 0) {
                        lastHitTick = GameClock.frameCount;
                        resetTargets();
                        BattleManager.spawnPuffs(bossX(), bossY(), 500);
                        setState(bossIndex, (short) 118);
                    } else {
                        damageSprite(bossIndex, false);
                    }
                }
            }

            case 38, 39, 40, 41, 42 -> {
                // find another sprite of this group to pair with
                int partner = 0;
                while (partner < spriteCount) {
                    if ((sprites[partner][0] != 38) && (sprites[partner][0] != 39)
                            && (sprites[partner][0] != 40)
                            && (sprites[partner][0] != 41)
                            && (sprites[partner][0] != 42)
                            || partner == idx) {
                        ++partner;
                    } else {
                        break;
                    }
                }

                if (partner >= spriteCount) {
                    partner = idx;
                }

                // On a successful link the hit sprite spins with table A (state 9) and the partner
                // with table B (state 10). When partner equals idx, the second assignment wins, so
                // the sprite ends up in state 10.
                if (GameLogic.tryLink(sourceBall, idx, partner)) {
                    sprites[idx][1] = 0;
                    sprites[idx][9] = 9;

                    sprites[partner][1] = 0;
                    sprites[partner][9] = 10;
                }
            }
            case 68, 69, 70, 71, 72 -> {
                // Needs a source object; blast hits from spawnBurst pass -1 and do nothing here.
                if (sourceBall != -1) {
                    GameLogic.boostBall(sourceBall);
                    damageSprite(idx, false);
                }
            }
            case 73, 75, 77, 79, 81 -> {
                // The odd type rises to its even partner in state 5. refreshSprite then steps it 5
                // → 4 → 0, after which a new hit starts the countdown again.
                sprites[idx][9] = 5;
                sprites[idx][0]++;
                damageSprite(idx, false);
            }
            case 74, 76, 78, 80, 82 -> {
                // Even type: state 0 starts the 9-update countdown. State 1 is pushed back to 2,
                // and state 4 back to 5. Hits in any other state are ignored.
                if (sprites[idx][9] == 0) {
                    sprites[idx][1] = 9;
                    sprites[idx][9] = 6;
                } else if (sprites[idx][9] == 1) {
                    sprites[idx][9] = 2;
                } else if (sprites[idx][9] == 4) {
                    sprites[idx][9] = 5;
                }
            }
            case 84 -> {
                if (getState(idx) == 103 && sourceBall != -1) {
                    // Only a ball is grabbed; a shot or blast (-1) kills the sprite.
                    GameLogic.ballMode[sourceBall] = 6;
                } else {
                    killSprite(idx);
                }
            }
            case 88 -> {
                // Balls are spawned at the sprite's top-left corner before the slot is cleared.
                GameLogic.spawnShortLivedBalls(sprites[idx][2], sprites[idx][3]);
                killSprite(idx);

            }
            case 90 -> {
                // A ball that hits the sprite while it is visible (state 100) is swallowed. Mode 5
                // is set, the ball is moved to the sprite's left edge at half its height, and the
                // sprite goes to 104. refreshSprite then attempts the capture.
                if (getState(idx) == 100 && sourceBall != -1) {
                    if (!GameLogic.isSlotAvailable()) {
                        BattleManager.makeRoom();
                    }

                    // Only a ball is swallowed; shots and blasts (-1) do nothing.
                    GameLogic.ballMode[sourceBall] = 5;

                    GameLogic.setBallPosition(sourceBall, sprites[idx][2],
                            sprites[idx][3] + (getHeight(idx) >> 1));
                    setState(idx, (short) 104);
                }
            }
        }

    }

    /** Sprite-vs-missile AABB intersect with absolute (fixed-point) bounds. */
    static boolean overlaps(int idx, int[] position, int[] size) {
        // Empty slots never collide.
        if (sprites[idx][0] == 0) {
            return false;
        } else {
            // The fixed-point position is converted to pixels and compared with the sprite's
            // center, so position is treated as the missile's center, while size is in pixels.
            // Because + binds tighter than >>, halfWidth is (size[0] + width) >> 1. For a sprite
            // at x 100 with width 20 and size 4, the center is 110 and halfWidth is 12, so a pixel
            // x of 121 overlaps and 122 does not.
            int dx = Math.abs(MathUtil.toPixel(position[0]) - sprites[idx][2] - (sprites[idx][5] >> 1));
            int dy = Math.abs(MathUtil.toPixel(position[1]) - sprites[idx][3] - (sprites[idx][6] >> 1));
            int halfWidth = size[0] + sprites[idx][5] >> 1;
            int halfHeight = size[1] + sprites[idx][6] >> 1;
            return dx < halfWidth && dy < halfHeight;
        }
    }

    /**
     * Full kill of sprite #idx: emit 10 particles, set type to 0 (empty), add
     * bounty to score; return bounty.
     */
    private static int killSprite(int idx) {
        // This test must run before the type is cleared below, because isDestructible reads the
        // current type.
        if (isDestructible(sprites[idx][0])) {
            liveEnemies--;
        }

        int centerX = sprites[idx][2] + (sprites[idx][5] >> 1);
        int centerY = sprites[idx][3] + (sprites[idx][6] >> 1);

        for (int particle = 0; particle < 10; ++particle) {

            // For an int, nextInt() % 8 lies in -7 to 7, so the ten particles scatter in both
            // directions from the center.
            SpriteRenderer.addParticle(centerX, centerY, (byte) (GameCanvas.random.nextInt() % 8),
                    (byte) (GameCanvas.random.nextInt() % 8),
                    (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280,
                    (byte) 3);
        }

        // Only the type is cleared. x, y, width and height stay in the slot, so callers in hitEnemy
        // still read the position after the kill.
        setType(idx, (short) 0); // remove from the alive set
        // In mode 300 each kill extends the clock. timeLimit is kept in thousandths, so a 2-second
        // bonus adds 2000 to it.
        if (GameLogic.gameMode == 300) {
            short type = sprites[idx][0];
            GameLogic.timeBonusTotal += timeBonusSeconds[type];
            GameLogic.lastTimeSeconds += timeBonusSeconds[type];
            GameLogic.stageSeconds += timeBonusSeconds[type];
            GameLogic.timeLimit += timeBonusSeconds[type] * 1000;
        }

        // The same bounty that is added to the score is returned to the caller.
        GameLogic.addScore(bountyValues[sprites[idx][0]]);

        return bountyValues[sprites[idx][0]];
    }

    /**
     * When lowerType is set, drops the sprite's type by one and adds its bounty;
     * otherwise does nothing.
     */
    private static int damageSprite(int idx, boolean lowerType) {
        // With lowerType set, type 6 becomes 5 and scores the bounty of type 6. Without it,
        // nothing changes and 0 is returned.
        short type = sprites[idx][0];
        if (lowerType) {
            setType(idx, (short) (type - 1));
            GameLogic.addScore(bountyValues[type]);
            return bountyValues[type];
        } else {
            return 0;
        }
    }

    /** Hits every live sprite whose center lies within radius of (fx, fy). */
    static void spawnBurst(int fx, int fy, int radius, boolean kill) {
        // Hits every slot whose center lies within radius, comparing the fixed-point Euclidean
        // distance. The recursion through hitEnemy can clear further slots during this same loop;
        // slots already cleared read type 0 and are skipped.
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i][0] != 0) {
                int centerX = MathUtil.toFixed(sprites[i][2] + (sprites[i][5] >> 1));
                int centerY = MathUtil.toFixed(sprites[i][3] + (sprites[i][6] >> 1));
                int dx = fx - centerX;
                int dy = fy - centerY;
                // scaleBy squares each difference in MathUtil's fixed point, and sqrtFixed returns
                // a distance in the same units as radius.
                if (MathUtil.sqrtFixed(MathUtil.scaleBy(dx, dx) + MathUtil.scaleBy(dy, dy)) <= radius) {
                    hitEnemy(i, -1, true); // -1 = no source ball
                }
            }
        }
    }

    /*
     * Position buffers: basePositions holds the rest positions (snapshot),
     * bufferedPositions is the working buffer that jitterPositions writes into.
     * applyBufferedPositions writes the buffer back to sprites.
     */

    static void prepareExit() {
        // Both buffers are reallocated, so slots that are empty at this moment stay {0, 0}. Both
        // hold the rest positions after this call.
        bufferedPositions = new int[spriteCount][2];
        basePositions = new int[spriteCount][2];
        captureBasePositions();
        storeBufferedPositions();
    }

    /** basePositions[i] = live sprite[i][2..3] for alive sprites only. */
    static void captureBasePositions() {
        // Empty slots keep whatever value they held before, so a later pass skips them
        // consistently.
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i][0] != 0) {
                basePositions[i][0] = MathUtil.toFixed(sprites[i][2]);
                basePositions[i][1] = MathUtil.toFixed(sprites[i][3]);
            }
        }
    }

    /** bufferedPositions = basePositions (buffer = rest position for next pass). */
    static void storeBufferedPositions() {
        // Resets the working buffer to the rest positions; this is done between shake passes.
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i][0] != 0) {
                bufferedPositions[i][0] = basePositions[i][0];
                bufferedPositions[i][1] = basePositions[i][1];
            }
        }
    }

    /** sprites[i][2..3] = trunc(bufferedPositions); writes back the computed offsets. */
    static void applyBufferedPositions() {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i][0] != 0) {
                // MathUtil.toPixel drops the fraction. Calling this after storeBufferedPositions
                // puts sprites back on their captured positions.
                sprites[i][2] = (short) MathUtil.toPixel(bufferedPositions[i][0]);
                sprites[i][3] = (short) MathUtil.toPixel(bufferedPositions[i][1]);
            }
        }
    }

    /** Clears every slot whose type is not a plain brick. */
    static void finishExit() {
        // Type 0 is not hostile, so empty slots are written too. Only the type is cleared; other
        // columns stay in place.
        for (int i = 0; i < spriteCount; ++i) {
            if (!isHostile(sprites[i][0])) {
                sprites[i][0] = 0;
            }
        }
    }

    /** Moves every live sprite down by dy. */
    static void moveSprites(int dx, int dy) {
        // Only y changes, by dy pixels, and only for live slots; dx has no effect.
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i][0] != 0) {
                sprites[i][3] += dy;
            }
        }
    }

    /**
     * bufferedPositions[i] = base + random offset in (-maxOffset, maxOffset) per
     * axis. Used by the "shake all bricks" effect.
     */
    static void jitterPositions(int maxOffsetX, int maxOffsetY) {
        // The offsets use the same fixed-point units as basePositions, and % keeps each one
        // strictly between -max and max. A zero maxOffsetX or maxOffsetY throws
        // ArithmeticException.
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i][0] != 0) {
                bufferedPositions[i][0] = basePositions[i][0]
                        + GameCanvas.random.nextInt() % maxOffsetX;
                bufferedPositions[i][1] = basePositions[i][1]
                        + GameCanvas.random.nextInt() % maxOffsetY;
            }
        }
    }

    /** max(y + height) across alive sprites. */
    static int getBottomY() {
        // With no live slot the result stays Integer.MIN_VALUE, so callers must handle that value.
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; ++i) {
            int spriteBottom = sprites[i][3] + sprites[i][6];
            // Every slot's bottom is computed, but only live slots can raise the maximum.
            if (sprites[i][0] != 0 && spriteBottom > bottom) {
                bottom = spriteBottom;
            }
        }
        return bottom;
    }

    /**
     * Draws the 5 flash-rect slots. Each active slot is outlined as a square or
     * round rect, grows by its step each frame, and retires after 5 steps.
     */
    static void drawFlashRects(Graphics g) {
        // Each drawn outline covers exactly width + 2 * inset pixels, which is why 1 is
        // subtracted. With step 2 and a start at 0, the insets 0, 2, 4, 6 and 8 are drawn and the
        // slot retires at 10, giving five frames. A step of 0 retires the slot after one draw.
        for (int slot = 0; slot < 5; ++slot) {
            if (rectActive[slot]) {
                byte inset = rectInset[slot];
                g.setColor(rectColor[slot]);
                if (rectStyle[slot] == 0) {
                    g.drawRect(rectX[slot] - inset, rectY[slot] - inset,
                            rectWidth[slot] + (inset << 1) - 1,
                            rectHeight[slot] + (inset << 1) - 1);
                } else if (rectStyle[slot] == roundRectType) {
                    // Arc sizes equal to the full width and height make the round outline an
                    // ellipse.
                    g.drawRoundRect(rectX[slot] - inset, rectY[slot] - inset,
                            rectWidth[slot] + (inset << 1) - 1, rectHeight[slot]
                                    + (inset << 1) - 1,
                            rectWidth[slot] + (inset << 1) - 1,
                            rectHeight[slot] + (inset << 1) - 1);
                }

                rectInset[slot] = (byte) (rectInset[slot] + rectGrowStep[slot]);

                if (rectInset[slot] >= 5 * rectGrowStep[slot]) {
                    rectActive[slot] = false;
                }
            }
        }

    }


    /** Render all visible sprites. */
    static void drawSpriteLayer() {

        // Hidden slots are skipped before any offset is computed. Empty slots reach the type-0
        // check below and are skipped there.
        for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
            if (getState(spriteIndex) == 101) {
                continue; // state 101 sprites are hidden
            }

            short type = sprites[spriteIndex][0];
            int offsetX = 0;
            int offsetY = 0;
            int frame = 0;

            if (GameClock.currentState == 36) {
                // Tilt: offset sprite position around the pivot by the tilt strength.

                if (tiltAxis == 0 || tiltAxis == 1) {
                    // In clock state 36 the tilt pulls sprites away from the pivot at 120 on the
                    // axis or axes that tiltAxis selects. In state 40 only non-hostile types move,
                    // on both axes.
                    offsetX = (sprites[spriteIndex][2] - 120) * tiltX >> 11;
                }
                if (tiltAxis == 0 || tiltAxis == 2) {
                    offsetY = (sprites[spriteIndex][3] - 120) * tiltY >> 11;
                }

            } else if (GameClock.currentState == 40 && !isHostile(type)) {
                offsetX = (sprites[spriteIndex][2] - 120) * tiltX >> 11;
                offsetY = (sprites[spriteIndex][3] - 120) * tiltY >> 11;
            }

            if (type == 0) {
                continue;
            }

            if (frameAnimations[type] != null) {
                // With {4, 6} and renderCount 13, the offset is (13 / 6) % 4 = 2, so the third
                // frame after the base is drawn.
                frame = (GameClock.renderCount / frameAnimations[type][1]) % frameAnimations[type][0];
            } else
                switch (type) {
                    case 9, 10, 11 -> {
                        // Cannons draw frame 46 with an overlay for firing (113) or recoil (114).
                        // They are handled completely here, because the check after this switch
                        // stops them before the generic draw.
                        SpriteRenderer.drawFrame(46, sprites[spriteIndex][2] + offsetX, sprites[spriteIndex][3] + offsetY, 0, 0);

                        switch (getState(spriteIndex)) {
                            case 113 -> {
                                SpriteRenderer.drawFrame(47, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                            }

                            case 114 -> {
                                SpriteRenderer.drawFrame(48, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                            }
                        }

                    }
                    case 12, 13, 14 -> {
                        // The body is drawn unless the boss is dying, and a damage overlay (frame
                        // 40) is added once health falls below 5. Types 12 and 13 also reach the
                        // generic draw below, with frame 0, while 14 stops at the check after this
                        // switch.
                        if (!(getState(spriteIndex) == 118)) {
                            SpriteRenderer.drawFrame(39, sprites[spriteIndex][2] + offsetX, sprites[spriteIndex][3] + offsetY,
                                    0, 0);
                        }
                        if (bossHealth < 5) {
                            SpriteRenderer.drawFrame(40, sprites[spriteIndex][2] + offsetX, sprites[spriteIndex][3] + offsetY,
                                    0, 0);
                        }

                        switch (getState(spriteIndex)) {
                            case 112, 115 -> {
                                SpriteRenderer.drawFrame(42, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                            }
                            case 113, 116 -> {
                                SpriteRenderer.drawFrame(42, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                                SpriteRenderer.drawFrame(43, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                            }

                            case 114, 117 -> {
                                SpriteRenderer.drawFrame(42, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                                SpriteRenderer.drawFrame(44, sprites[spriteIndex][2] + offsetX,
                                        sprites[spriteIndex][3] + offsetY, 0, 0);
                            }

                            case 118 -> {
                                // While dying, the boss is drawn at bossX and bossY, which apply
                                // the tilt around their own pivots instead of this method's
                                // offsets.
                                SpriteRenderer.drawFrame(39, bossX(), bossY(), 0, 0);
                                SpriteRenderer.drawFrame(41, bossX(), bossY(), 0, 0);
                                BattleManager.drawPuffs();
                            }
                        }
                    }
                    case 38, 39, 40, 41, 42 -> {
                        if (sprites[spriteIndex][9] == 9) {
                            frame = spinFramesA[sprites[spriteIndex][1]];
                        } else if (sprites[spriteIndex][9] == 10) {
                            frame = spinFramesB[sprites[spriteIndex][1]];
                        }
                    }

                    case 74, 76, 78, 80, 82 -> {
                        if ((sprites[spriteIndex][9] == 4) || sprites[spriteIndex][9] == 5
                                || sprites[spriteIndex][9] == 1 || sprites[spriteIndex][9] == 2) {
                            // A frame of -1 draws the frame just before the type's base frame
                            // while the sprite is mid-transition (states 1, 2, 4 and 5).
                            frame = -1;
                        }
                    }
                }

            // Cannons and the boss never reach the generic draw. Power-ups are drawn by state, and
            // states other than those listed, such as 100, fall through to the generic draw.
            if (type == 14 || type == 9 || type == 10 || type == 11 || isPowerUp(type)) {

                if (!isPowerUp(type)) {
                    continue;
                }

                switch (getState(spriteIndex)) {
                    case 102, 105, 106 -> {
                        // Frames 78, 79 and 80 cycle with frameCount % 3.
                        SpriteRenderer.drawFrame(78 + GameClock.frameCount % 3, sprites[spriteIndex][2] + offsetX,
                                sprites[spriteIndex][3] + offsetY, 0, 0);
                        continue;
                    }

                    case 103 -> {
                        // When frameCount is even, 1 % 1 = 0 and frame 410 is drawn; when it is
                        // odd, 1 % 2 = 1 and frame 411 is drawn, so the held state alternates two
                        // frames.
                        SpriteRenderer.drawFrame(410 + 1 % (1 + GameClock.frameCount % 2), sprites[spriteIndex][2] + offsetX,
                                sprites[spriteIndex][3] + offsetY, 0, 0);
                        continue;
                    }

                    case 104 -> {
                        SpriteRenderer.drawFrame(412, sprites[spriteIndex][2] + offsetX, sprites[spriteIndex][3] + offsetY, 0,
                                0);
                        continue;
                    }

                    // State 107, after a ball is captured, is drawn as nothing.
                    case 107 -> {
                        continue;
                    }
                }
            }

            // frameIds[type] must not be -1 for a live type, or the frame index is invalid.
            SpriteRenderer.drawFrame(frameIds[type] + frame, sprites[spriteIndex][2] + offsetX,
                    sprites[spriteIndex][3] + offsetY, 0, 0);

        }

    }

    /** Reads one sprite record (type byte, x and y shorts) into the given slot. */
    static void loadSprite(DataInputStream in, int slot) throws IOException {
        // The type byte indexes frameIds directly, so it must be 0 to 100 and have an entry other
        // than -1.
        byte type = in.readByte();
        sprites[slot][0] = type;
        // The stored x and y are the stream coordinates shifted by columns 5 and 6 of the type's
        // first frame record. Columns 7 and 8 keep copies of the shifted values.
        sprites[slot][2] = (short) (in.readShort() + SpriteRenderer.frames[frameIds[sprites[slot][0]]][5]);
        sprites[slot][3] = (short) (in.readShort() + SpriteRenderer.frames[frameIds[sprites[slot][0]]][6]);
        sprites[slot][7] = sprites[slot][2];
        sprites[slot][8] = sprites[slot][3];
        sprites[slot][4] = 0;
        sprites[slot][1] = 0;
        // Width and height come from columns 3 and 4 of the frame record, which overlaps,
        // spawnBurst and killSprite use for centers.
        sprites[slot][5] = SpriteRenderer.frames[frameIds[sprites[slot][0]]][3];
        sprites[slot][6] = SpriteRenderer.frames[frameIds[sprites[slot][0]]][4];

        if (type == 73 || type == 75 || type == 77 || type == 79 || type == 81) {
            sprites[slot][9] = 3;
        } else if (type == 74 || type == 76 || type == 78 || type == 80 || type == 82) {
            sprites[slot][9] = 0;
        } else if (isPowerUp(type) || isCannon(type) && GameLogic.isBonusStage()) {
            setState(slot, (short) 101);
        } else if (type == 14) {
            bossIndex = slot;
            setState(slot, (short) 110);
        } else if (isCannon(type)) {
            cannonIndex = slot;
        }

        if (isDestructible(type)) {
            ++liveEnemies;
        }
    }

    static void triggerBossPhase() {
        // The state is set regardless of the boss's current state. refreshSprite then runs 115 →
        // 116 → 117 and reveals hidden slots.
        setState(bossIndex, (short) 115);

    }

    static boolean hasActiveTargets() {
        // The count can go below zero, because resetTargets lowers it for every state-100 slot
        // whether or not that slot was counted.
        return activeTargets > 0;
    }

    /** Set all state-100 slots back to state 101. */
    private static void resetTargets() {
        // Every slot in state 100 is hidden, whatever its type, and each one lowers activeTargets
        // by one.
        for (int i = 0; i < spriteCount; ++i) {
            if (getState(i) == 100) {
                setState(i, (short) 101);
                --activeTargets;
            }
        }

    }

    /** HUD boss health bar. */
    static void drawBossHealthBar(Graphics g) {
        // The bar is centered on x 120 and then shifted 5 pixels left. With 6-pixel segments: 120
        // - 60 - 5 = 55.
        int left = 120 - barSegmentWidth * 20 / 2;
        left -= 5;
        for (int segment = 0; segment < bossHealth; ++segment) {
            // Below 6 health the segments ramp from red toward yellow; otherwise they ramp from
            // green toward yellow. segment * 12 peaks at 228 for segment 19.
            if (bossHealth < 6) {
                g.setColor(255, segment * 12, 0);
            } else {
                g.setColor(segment * 12, 255, 0);
            }
            g.fillRect(left + segment * barSegmentWidth, 10, barSegmentWidth,
                    (SpriteRenderer.lineHeights[0] >> 1) - 2);
        }
        g.setColor(255, 255, 255);
        // The white and black outlines are always sized for all 20 segments, so lost health shows
        // as an empty gap inside the frame.
        g.drawRect(left - 1, 9, barSegmentWidth * 20 + 1,
                (SpriteRenderer.lineHeights[0] >> 1) - 1);
        g.setColor(0);
        g.drawRect(left - 2, 8, barSegmentWidth * 20 + 3,
                (SpriteRenderer.lineHeights[0] >> 1) + 1);
    }

    /** Shield bar drawn above the cannon sprite. */
    static void drawShieldBar(Graphics g) {
        int cannon = cannonIndex;
        // The bar starts half a segment plus 5 pixels left of the cannon's x and sits a third of
        // the cannon's height above its top.
        int left = sprites[cannon][2] - segmentWidth / 2 - 5;
        cannon = cannonIndex;
        int top = (sprites[cannon][3] - getHeight(cannonIndex) / 3);
        for (int segment = 0; segment < shieldSegments; ++segment) {

            if (shieldSegments < 1) {
                g.setColor(255, segment * 85, 0);
            } else {
                // Green ramps with segment * 85, giving 0, 85 and 170 for the three segments.
                g.setColor(segment * 85, 255, 0);
            }
            g.fillRect(left + segment * segmentWidth, top, segmentWidth,
                    (SpriteRenderer.lineHeights[0] >> 2) - 2);

        }

        g.setColor(255, 255, 255);
        // The outline always covers three segments, so lost segments show as gaps.
        g.drawRect(left - 1, top - 1, segmentWidth * 3 + 1,
                (SpriteRenderer.lineHeights[0] >> 2) - 1);
        g.setColor(0);
        g.drawRect(left - 2, top - 2, segmentWidth * 3 + 3,
                (SpriteRenderer.lineHeights[0] >> 2) + 1);

    }

    static int bossX() {
        // The same pivot, x 120, that drawSpriteLayer uses; bossY pivots on 160 instead.
        int offset = (sprites[bossIndex][2] - 120) * tiltX >> 11;
        return sprites[bossIndex][2] + offset;
    }

    static int bossY() {
        // Pivot 160 with the same >> 11 scaling: y 170 with tiltY 4096 gives (10 * 4096) >> 11 =
        // 20, so the boss is drawn at 190.
        int offset = (sprites[bossIndex][3] - 160) * tiltY >> 11;
        return sprites[bossIndex][3] + offset;
    }

    static boolean isCannon(int type) {
        // Types 9 to 11 step down through hitEnemy's multi-hit case, from 11 to 10 to 9.
        return (type >= 9) && (type <= 11);
    }

    private static boolean isPowerUp(int type) {
        // The range includes the odd types 85 to 91, which have no frame (frameIds -1) and so
        // cannot be loaded.
        return (type >= 84) && (type <= 92);
    }

    /** Types 7, 21, 26, 46 and 51. */
    static boolean isExplosive(int type) {
        return (type == 7) || (type == 21) || (type == 26) || (type == 46) || (type == 51);
    }
}
