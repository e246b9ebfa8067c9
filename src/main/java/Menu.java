import javax.microedition.lcdui.Graphics;

public final class Menu
{
    private static short                                 itemX;
    private static short                                 baseY;
    static byte[]                                        itemIndices;
    static byte                                          columnCount;
    static byte                                          activeColumn;
    static boolean                                       confirmed;
    static boolean                                       changed;
    private static int                                   state;
    private static int                                   frame;
    private static TextBuffer                            currentLabel;
    private static int                                   labelWidth;
    private static byte                                  tick;
    private static short                                 itemColor;
    private static byte                                  animCounter;
    private static byte                                  phase;
    private static byte                                  idleCounter;
    private static int                                   velocity;
    private static byte                                  leftAction;
    private static byte                                  rightAction;
    private static byte                                  upAction;
    private static byte                                  downAction;
    static short[][]                                     items;
    public static int                                    menuRowHeight;
    private static byte                                  visibleCount;
    private static int                                   lastColumn;
    private static int                                   introOffset;
    private static int                                   flags;
    private static int                                   blinkDir;
    private static int                                   blinkAlpha;
    
    static
    {
        Menu.tick = 0;
        Menu.blinkDir = 1;
        Menu.blinkAlpha = 0;
    }
    
    private Menu()
    {
    }
    
    /**
     * This resets all menu state and reads the first columns slots of allItems. In flags, bit 0
     * selects the single sliding label, bit 1 the row list with per-row choices, and bit 2 the
     * intro render. n4 picks the key layout.
     */
    public static void layout(final short[][] allItems, final short n, final short n2, final int n3, final int columns, final int color, final int n4, final int flags)
    {
        Menu.confirmed = false;
        Menu.changed = false;
        Menu.items = new short[allItems.length][];
        // Setting -1 makes the row pitch cellWidth[0] + 1, here and in draw.
        Menu.lastColumn = -1;
        Menu.introOffset = 0;
        Menu.state = 0;
        Menu.itemColor = (short) color;
        Menu.itemX = 120;
        Menu.activeColumn = 0;
        Menu.columnCount = (byte) columns;
        Menu.animCounter = 0;
        Menu.phase = 0;
        Menu.idleCounter = 0;
        Menu.itemIndices = new byte[Menu.columnCount];
        Menu.flags = flags;
        int n5 = 0;
        for (int i = 0; i < Menu.columnCount; ++i)
        {
            if (allItems[i] != null)
            {
                Menu.itemIndices[i] = 0;
                Menu.items[i - n5] = allItems[i];
            }
            else
            {
                ++n5;
            }
        }
        // Null slots don't count and the rows after them move up, so columns 4 with one null
        // slot gives 3.
        Menu.columnCount -= n5;
        // For example, cellWidth 20 and 3 rows give 20 + 2 * 21 = 62.
        Menu.menuRowHeight = SpriteRenderer.frameSizes[0] + (Menu.columnCount - 1) * (SpriteRenderer.frameSizes[0] - Menu.lastColumn);
        if (GameClock.currentState == 76)
        {
            Menu.baseY = (short) (160 - (SpriteRenderer.frameSizes[0] << 2) / 3);
        }
        else if (GameClock.currentState == 38)
        {
            Menu.baseY = n2;
        }
        else
        {
            // This centres the list. For example, 4 rows of 20 give (336 - 80) / 2 = 128.
            Menu.baseY = (short) ((336 - Menu.columnCount * SpriteRenderer.frameSizes[0]) / 2);
        }
        Menu.visibleCount = Menu.columnCount;
        // The array is reallocated after the shrink. Fresh arrays hold 0, so every row starts on
        // its first choice, and setItem calls made before start are lost.
        Menu.itemIndices = new byte[Menu.columnCount];
        // Layouts 1 and 2 map both up and down to action 4, which is also a stop key checked at
        // the end of handleInput.
        if (n4 == 1)
        {
            Menu.upAction = 4;
            Menu.downAction = 4;
            Menu.leftAction = 2;
            Menu.rightAction = 3;
        }
        else if (n4 == 2)
        {
            Menu.upAction = 4;
            Menu.downAction = 4;
            Menu.leftAction = 3;
            Menu.rightAction = 2;
        }
        else
        {
            Menu.upAction = 2;
            Menu.downAction = 3;
            Menu.leftAction = 0;
            Menu.rightAction = 1;
        }
    }
    
    public static void update()
    {
        // changed only reports a choice that moved during this call.
        Menu.changed = false;
        // Input is ignored while a label slide runs, so activeColumn moves once per animation.
        if (Menu.confirmed || Menu.state != 0)
        {
            return;
        }
        if (GameCanvas.consumeKey(Menu.leftAction, true))
        {
            // The old label is captured before activeColumn moves, so the slide shows it leaving.
            // frame restarts at 0 so that the later steps of 2 land exactly on 0.
            if ((Menu.flags & 0x1) != 0x0)
            {
                Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null);
                Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                Menu.frame = 0;
                Menu.state = 1;
            }
            // Adding columnCount keeps the dividend non-negative, since Java's % keeps the sign.
            // For example, 3 rows at 0 wrap to 2.
            Menu.activeColumn = (byte)((Menu.columnCount + Menu.activeColumn - 1) % Menu.columnCount);
        }
        else if (GameCanvas.consumeKey(Menu.rightAction, true))
        {
            if ((Menu.flags & 0x1) != 0x0)
            {
                Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null);
                Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                Menu.frame = 0;
                Menu.state = 3;
            }
            Menu.activeColumn = (byte)((Menu.columnCount + Menu.activeColumn + 1) % Menu.columnCount);
        }
        else if ((Menu.flags & 0x2) != 0x0 && Menu.items[Menu.activeColumn].length > 1)
        {
            if (GameCanvas.consumeKey(Menu.upAction, true))
            {
                final byte b;
                // This is the same wrap over the row's choices. The length above 1 was checked
                // first, so the index always moves.
                if ((b = (byte)((Menu.items[Menu.activeColumn].length + Menu.itemIndices[Menu.activeColumn] - 1) % Menu.items[Menu.activeColumn].length)) != Menu.itemIndices[Menu.activeColumn])
                {
                    Menu.itemIndices[Menu.activeColumn] = b;
                    Menu.changed = true;
                }
            }
            else if (GameCanvas.consumeKey(Menu.downAction, true))
            {
                final byte b;
                if ((b = (byte)((Menu.items[Menu.activeColumn].length + Menu.itemIndices[Menu.activeColumn] + 1) % Menu.items[Menu.activeColumn].length)) != Menu.itemIndices[Menu.activeColumn])
                {
                    Menu.itemIndices[Menu.activeColumn] = b;
                    Menu.changed = true;
                }
            }
        }
        // Stop keys are checked even after a move in the same call. Key 5 is only consumed when
        // key 4 isn't pressed.
        if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))
        {
            Menu.confirmed = true;
        }
    }
    
    public static void paint(final Graphics g)
    {
        ++Menu.tick;
        // This decays by two thirds per frame in integers, for example 3, 2, 1, 0.
        Menu.velocity = (Menu.velocity << 1) / 3;
        if ((Menu.flags & 0x4) != 0x0)
        {
            GameLogic.renderFrame(g, 160 - (Menu.introOffset >> 1), Menu.introOffset);
            if (Menu.introOffset < 94)
            {
                // The offset eases toward 94 without overshoot, and the +1 guarantees it arrives:
                // 0, 32, 53, 67, 77, 83, 87, 90, 92, 93, 94.
                Menu.introOffset += (94 - Menu.introOffset) / 3 + 1;
            }
        }
        if ((Menu.flags & 0x1) != 0x0)
        {
            // State 0 is idle. The left key runs states 1 then 2, out to the right and back in
            // from the left. The right key runs states 3 then 4, out to the left and back in from
            // the right.
            if (Menu.state == 0)
            {
                Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null);
                Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                CharMapper.setFont(GameCore.fonts[0]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null), 120, Menu.baseY, 1);
                Menu.frame += 3;
                final int width = Menu.labelWidth;
                final short baseY = Menu.baseY;
                final int labelWidth = width;
                final short n = baseY;
                final Graphics g2 = g;
                // Wobble goes 0 to 4 and back, with r = renderCount * 3 % 40. For example, r 10
                // gives 2 and r 30 gives (40 - 30) / 5 = 2.
                final int n2 = (GameClock.renderCount * 3 % 40 < 20) ? (GameClock.renderCount * 3 % 40 / 5) : ((40 - GameClock.renderCount * 3 % 40) / 5);
                final int n3 = n2;
                final Graphics g3 = g2;
                g3.setColor(255, 180, 0);
                // Tips move outward by 2 * n3 while each base edge closes by n3. The pair is
                // mirrored about x 120.
                g3.fillTriangle(120 - (labelWidth >> 1) - 15 - (n3 << 1), n, 120 - (labelWidth >> 1) - 10, n - 6 + n3, 120 - (labelWidth >> 1) - 10, n + 6 - n3);
                g3.fillTriangle(120 + (labelWidth >> 1) + 15 + (n3 << 1), n, 120 + (labelWidth >> 1) + 10, n - 6 + n3, 120 + (labelWidth >> 1) + 10, n + 6 - n3);
            }
            else if (Menu.state == 1)
            {
                Menu.frame += 2;
                for (int i = 0; i < Menu.currentLabel.getLength(); ++i)
                {
                    // Character i starts moving once frame exceeds length - i, so the last
                    // character leaves first. For example, with length 5 and frame 4 the last
                    // character moves (4 - 1) * 4 = 12 px and the second moves 0.
                    final int max = Math.max(0, (Menu.frame - (-i + Menu.currentLabel.getLength())) * Menu.frame);
                    final int x = 120 - (Menu.labelWidth >> 1) + max + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, i).toString(), 0);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(i, i + 1), x, Menu.baseY - 6, 4);
                    // The switch happens once the first character passes the right edge of the
                    // 240-px screen. activeColumn already points at the new item.
                    if (i == 0 && x > 240)
                    {
                        Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null);
                        Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                        Menu.state = 2;
                        break;
                    }
                }
            }
            else if (Menu.state == 2)
            {
                Menu.frame -= 2;
                for (int j = 0; j < Menu.currentLabel.getLength(); ++j)
                {
                    // frame counts down from where state 1 stopped. At 0 every offset is 0 and the
                    // label rests centred.
                    final int max2 = Math.max(0, (Menu.frame - j) * Menu.frame);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(j, j + 1), 120 - (Menu.labelWidth >> 1) - max2 + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, j).toString(), 0), Menu.baseY - 6, 4);
                    if (Menu.frame == 0)
                    {
                        Menu.state = 0;
                    }
                }
            }
            else if (Menu.state == 3)
            {
                Menu.frame += 2;
                for (int k = 0; k < Menu.currentLabel.getLength(); ++k)
                {
                    final int max3 = Math.max(0, (Menu.frame - k) * Menu.frame);
                    final int x2 = 120 - (Menu.labelWidth >> 1) - max3 + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, k).toString(), 0);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(k, k + 1), x2, Menu.baseY - 6, 4);
                    // The switch happens once the last character is past the left edge.
                    if (k == Menu.currentLabel.getLength() - 1 && x2 < 0)
                    {
                        Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null);
                        Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                        Menu.state = 4;
                        break;
                    }
                }
            }
            else if (Menu.state == 4)
            {
                Menu.frame -= 2;
                for (int l = 0; l < Menu.currentLabel.getLength(); ++l)
                {
                    final int max4 = Math.max(0, (Menu.frame - (-l + Menu.currentLabel.getLength())) * Menu.frame);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(l, l + 1), 120 - (Menu.labelWidth >> 1) + max4 + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, l).toString(), 0), Menu.baseY - 6, 4);
                    if (Menu.frame == 0)
                    {
                        Menu.state = 0;
                    }
                }
            }
        }
        else if ((Menu.flags & 0x2) != 0x0)
        {
            final Graphics g4 = g;
            // State 100 shifts the list 5 px down, matching the text loop below.
            int n4 = Menu.baseY + Menu.activeColumn * (SpriteRenderer.frameSizes[0] - Menu.lastColumn);
            if (GameClock.currentState == 100)
            {
                n4 += 5;
            }
            final int n5 = n4;
            final int n6 = SpriteRenderer.frameSizes[0] >> 1;
            // Pulse the highlight bar's blend value between 0 and 255
            if (Menu.blinkDir > 0)
            {
                Menu.blinkAlpha += 10;
            }
            else if (Menu.blinkDir < 0)
            {
                Menu.blinkAlpha -= 10;
            }
            // Steps of 10 from 0 overshoot to 260 before turning back, so blendColor sees values
            // from 0 to 260.
            if (Menu.blinkAlpha >= 255 || Menu.blinkAlpha <= 0)
            {
                Menu.blinkDir = -Menu.blinkDir;
            }
            // Ten 25-px strips at 24-px steps overlap by 1 px and cover the 240-px width.
            for (int n7 = 0; n7 < 10; ++n7)
            {
                g4.setColor(SpriteRenderer.blendColor(10902907, Menu.blinkAlpha));
                g4.fillRect(n7 * 24, n5 - n6, 25, SpriteRenderer.frameSizes[0]);
            }
            int n8 = Math.min(Menu.visibleCount, Menu.columnCount);
            int n9 = Menu.baseY;
            if (GameClock.currentState == 100)
            {
                n9 += 5;
            }
            for (int n10 = 0, n11 = n9; n10 < n8; ++n10)
            {
                if (Menu.items[n10] != null)
                {
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(Menu.items[n10][Menu.itemIndices[n10]], null), Menu.itemX, n11 - 6, Menu.itemColor);
                    // Arrows show on three of every four frames, and only for the active row when
                    // it has more than one choice.
                    if (n10 == Menu.activeColumn && (GameClock.renderCount & 0x3) >= 1 && Menu.items[n10].length > 1)
                    {
                        final int width2 = SpriteRenderer.textWidth(0, CharMapper.getText(Menu.items[Menu.activeColumn][Menu.itemIndices[Menu.activeColumn]], null).toString(), 0) >> 1;
                        final byte b = SpriteRenderer.frameSizes[0];
                        SpriteRenderer.drawSprite(211, 120 - width2 - 20, n11 - (b >> 1), 0, 0);
                        SpriteRenderer.drawSprite(212, width2 + 120 + 15, n11 - (b >> 1), 0, 0);
                    }
                }
                n9 = (n11 += SpriteRenderer.frameSizes[0] - Menu.lastColumn);
            }
        }
        // The listed states always pass 205, -1. Otherwise the first argument depends on whether
        // the active row has several choices, and the second is 206 only in state 75.
        if (GameClock.currentState != 76 && GameClock.currentState != 83 && GameClock.currentState != 84 && GameClock.currentState != 38 && GameClock.currentState != 100 && GameClock.currentState != 93)
        {
            final int n12 = -1;
            final int n13 = (GameClock.currentState == 75) ? 206 : -1;
            final int n14 = n12;
            final int n15 = n13;
            if (Menu.items[Menu.activeColumn].length > 1)
            {
                GameClock.setSoftKeys(n14, n15);
            }
            else
            {
                GameClock.setSoftKeys(205, n15);
            }
        }
        else
        {
            GameClock.setSoftKeys(205, -1);
        }
    }
    
    /**
     * n must be below columnCount as reduced in start, and the call must come after start because
     * start reallocates itemIndices. n2 is truncated to a byte.
     */
    public static void setOption(final int n, final int n2)
    {
        Menu.itemIndices[n] = (byte)n2;
    }
}
