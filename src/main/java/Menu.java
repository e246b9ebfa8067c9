/*
 * Drives a menu as static state shared by three calls. layout fills the rows and resets
 * everything. update runs once per frame to read keys and move the selection, and paint draws the
 * menu and sets the soft keys. Each row of items holds alternative text ids for
 * CharMapper.getText, and itemIndices holds which one each row shows. paint either slides a single
 * label sideways through a small state machine or draws all rows under a pulsing highlight bar,
 * and an intro band can be drawn with either. update ignores input while a slide runs, and
 * confirmed stays set until the next layout.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu
{
    private static short                                 itemX;
    private static short                                 baseY;
    /**
     * There is one entry per row, holding the index into that row's items of the choice shown.
     * update cycles it and setOption writes it directly.
     */
    static byte[]                                        itemIndices;
    static byte                                          itemCount;
    /**
     * This is the selected row, kept within 0 to itemCount - 1 by the wrapping arithmetic in
     * update.
     */
    static byte                                          activeItem;
    /**
     * Set by key 4 or 5 in update. Once it is true, every later update returns at once until
     * layout clears it.
     */
    static boolean                                       confirmed;
    /**
     * True only during the update call in which a row's choice moved, since each update clears it
     * first.
     */
    static boolean                                       changed;
    /**
     * This is the slide phase in single-label mode: 0 idle, 1 old label leaving right, 2 new label
     * entering from the left, 3 old label leaving left, 4 new label entering from the right.
     */
    private static int                                   state;
    /**
     * Rises by 2 per paint in phases 1 and 3 and falls by 2 in phases 2 and 4, so a slide ends
     * when frame returns to 0.
     */
    private static int                                   frame;
    private static TextBuffer                            currentLabel;
    private static int                                   labelWidth;
    private static byte                                  tick;
    private static short                                 itemAnchor;
    private static byte                                  animCounter;
    private static byte                                  phase;
    private static byte                                  idleCounter;
    private static int                                   velocity;
    private static byte                                  prevItemKey;
    private static byte                                  nextItemKey;
    private static byte                                  prevChoiceKey;
    private static byte                                  nextChoiceKey;
    /**
     * Rows packed without nulls by layout; slots from itemCount onward stay null.
     */
    static short[][]                                     items;
    public static int                                    menuRowHeight;
    private static byte                                  visibleCount;
    private static int                                   rowOverlap;
    /**
     * Second argument of the intro band, eased toward 94 by paint.
     */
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
     * intro render. keyLayout picks the key layout.
     */
    public static void layout(final short[][] allItems, final short x, final short y, final int n3, final int columns, final int anchor, final int keyLayout, final int flags)
    {
        Menu.confirmed = false;
        Menu.changed = false;
        Menu.items = new short[allItems.length][];
        // Setting -1 makes the row pitch lineHeights[0] + 1, here and in paint.
        Menu.rowOverlap = -1;
        Menu.introOffset = 0;
        Menu.state = 0;
        Menu.itemAnchor = (short) anchor;
        Menu.itemX = 120;
        Menu.activeItem = 0;
        Menu.itemCount = (byte) columns;
        Menu.animCounter = 0;
        Menu.phase = 0;
        Menu.idleCounter = 0;
        Menu.itemIndices = new byte[Menu.itemCount];
        Menu.flags = flags;
        int skipped = 0;
        // Only the first columns slots are read. For example, slots {a, null, b} become items {a,
        // b}.
        for (int i = 0; i < Menu.itemCount; ++i)
        {
            if (allItems[i] != null)
            {
                Menu.itemIndices[i] = 0;
                Menu.items[i - skipped] = allItems[i];
            }
            else
            {
                ++skipped;
            }
        }
        // Null slots don't count and the rows after them move up, so columns 4 with one null
        // slot gives 3.
        Menu.itemCount -= skipped;
        // For example, lineHeights[0] 20 and 3 rows give 20 + 2 * 21 = 62.
        Menu.menuRowHeight = SpriteRenderer.lineHeights[0] + (Menu.itemCount - 1) * (SpriteRenderer.lineHeights[0] - Menu.rowOverlap);
        if (GameClock.currentState == 76)
        {
            // State 76 ignores y. With lineHeights[0] 18 this gives 160 - 72 / 3 = 136.
            Menu.baseY = (short) (160 - (SpriteRenderer.lineHeights[0] << 2) / 3);
        }
        else if (GameClock.currentState == 38)
        {
            Menu.baseY = y;
        }
        else
        {
            // Other states centre the rows in 336 pixels. For example, 3 rows of 20 give (336 -
            // 60) / 2 = 138.
            Menu.baseY = (short) ((336 - Menu.itemCount * SpriteRenderer.lineHeights[0]) / 2);
        }
        // visibleCount equals itemCount here, so paint's Math.min draws every row.
        Menu.visibleCount = Menu.itemCount;
        // The array is reallocated after the shrink. Fresh arrays hold 0, so every row starts on
        // its first choice, and setOption calls made before layout are lost.
        Menu.itemIndices = new byte[Menu.itemCount];
        // Layouts 1 and 2 map both choice keys to key 4, which is also a stop key checked at
        // the end of update.
        if (keyLayout == 1)
        {
            Menu.prevChoiceKey = 4;
            Menu.nextChoiceKey = 4;
            Menu.prevItemKey = 2;
            Menu.nextItemKey = 3;
        }
        else if (keyLayout == 2)
        {
            Menu.prevChoiceKey = 4;
            Menu.nextChoiceKey = 4;
            Menu.prevItemKey = 3;
            Menu.nextItemKey = 2;
        }
        else
        {
            // In the default layout, keys 0 and 1 move between rows and keys 2 and 3 step through
            // a row's choices.
            Menu.prevChoiceKey = 2;
            Menu.nextChoiceKey = 3;
            Menu.prevItemKey = 0;
            Menu.nextItemKey = 1;
        }
    }
    
    public static void update()
    {
        Menu.changed = false;
        // Input is ignored while a label slide runs, so activeItem moves once per animation.
        if (Menu.confirmed || Menu.state != 0)
        {
            return;
        }
        // Only one of the branches below acts per call, so one frame can move a row or change a
        // choice but not both. The confirm check after them still runs.
        if (GameCanvas.consumeKey(Menu.prevItemKey, true))
        {
            // The old label is captured before activeItem moves, so the slide shows it leaving.
            // frame restarts at 0 so that the later steps of 2 land exactly on 0.
            if ((Menu.flags & 0x1) != 0x0)
            {
                Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null);
                Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                Menu.frame = 0;
                Menu.state = 1;
            }
            // Adding itemCount keeps the dividend non-negative, since Java's % keeps the sign.
            // For example, 3 rows at 0 wrap to 2.
            Menu.activeItem = (byte)((Menu.itemCount + Menu.activeItem - 1) % Menu.itemCount);
        }
        else if (GameCanvas.consumeKey(Menu.nextItemKey, true))
        {
            if ((Menu.flags & 0x1) != 0x0)
            {
                Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null);
                Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                Menu.frame = 0;
                Menu.state = 3;
            }
            Menu.activeItem = (byte)((Menu.itemCount + Menu.activeItem + 1) % Menu.itemCount);
        }
        else if ((Menu.flags & 0x2) != 0x0 && Menu.items[Menu.activeItem].length > 1)
        {
            if (GameCanvas.consumeKey(Menu.prevChoiceKey, true))
            {
                final byte choice;
                if ((choice = (byte)((Menu.items[Menu.activeItem].length + Menu.itemIndices[Menu.activeItem] - 1) % Menu.items[Menu.activeItem].length)) != Menu.itemIndices[Menu.activeItem])
                {
                    Menu.itemIndices[Menu.activeItem] = choice;
                    Menu.changed = true;
                }
            }
            else if (GameCanvas.consumeKey(Menu.nextChoiceKey, true))
            {
                final byte choice;
                if ((choice = (byte)((Menu.items[Menu.activeItem].length + Menu.itemIndices[Menu.activeItem] + 1) % Menu.items[Menu.activeItem].length)) != Menu.itemIndices[Menu.activeItem])
                {
                    Menu.itemIndices[Menu.activeItem] = choice;
                    Menu.changed = true;
                }
            }
        }
        // Because confirmed is checked at the top, this is the last input the menu accepts until
        // the next layout.
        if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))
        {
            Menu.confirmed = true;
        }
    }
    
    public static void paint(final Graphics g)
    {
        ++Menu.tick;
        // velocity decays to two thirds each frame; for example, 9 becomes 6 and then 4.
        Menu.velocity = (Menu.velocity << 1) / 3;
        if ((Menu.flags & 0x4) != 0x0)
        {
            // The first argument is 160 minus half of introOffset, so it moves up half as far as
            // introOffset grows.
            GameLogic.drawMessageBand(g, 160 - (Menu.introOffset >> 1), Menu.introOffset);
            if (Menu.introOffset < 94)
            {
                // The +1 keeps each step at least 1 and never past 94. From 0 the value goes 32,
                // 53, 67, 77, 83, 87, 90, 92, 93, 94.
                Menu.introOffset += (94 - Menu.introOffset) / 3 + 1;
            }
        }
        if ((Menu.flags & 0x1) != 0x0)
        {
            if (Menu.state == 0)
            {
                // The label is refetched on every idle frame, so the arrows below follow the width
                // of the text now shown.
                Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null);
                Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                CharMapper.setFont(GameCore.fonts[0]);
                SpriteRenderer.drawTextAligned(CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null), 120, Menu.baseY, Graphics.HCENTER);
                // update sets frame back to 0 before any slide starts, so this growth does not
                // carry into the slide.
                Menu.frame += 3;
                final int labelWidth = Menu.labelWidth;
                final short y = Menu.baseY;
                // wobble is a triangle wave over renderCount * 3 % 40. It runs 0 to 3 on the first
                // half, peaks at 4 at phase 20, then falls back; for example, phase 25 gives (40 -
                // 25) / 5 = 3.
                final int wobble = (GameClock.renderCount * 3 % 40 < 20) ? (GameClock.renderCount * 3 % 40 / 5) : ((40 - GameClock.renderCount * 3 % 40) / 5);
                g.setColor(255, 180, 0);
                // Tips move outward by 2 * wobble while each base edge closes by wobble. The pair is
                // mirrored about x 120.
                g.fillTriangle(120 - (labelWidth >> 1) - 15 - (wobble << 1), y, 120 - (labelWidth >> 1) - 10, y - 6 + wobble, 120 - (labelWidth >> 1) - 10, y + 6 - wobble);
                g.fillTriangle(120 + (labelWidth >> 1) + 15 + (wobble << 1), y, 120 + (labelWidth >> 1) + 10, y - 6 + wobble, 120 + (labelWidth >> 1) + 10, y + 6 - wobble);
            }
            else if (Menu.state == 1)
            {
                Menu.frame += 2;
                for (int i = 0; i < Menu.currentLabel.getLength(); ++i)
                {
                    // Later characters start first because their delay, length - i, is smaller,
                    // and the offset grows as (frame - delay) * frame. For a 5-character label at
                    // frame 6, the last character has moved (6 - 1) * 6 = 30 px and the first (6 -
                    // 5) * 6 = 6 px.
                    final int offset = Math.max(0, (Menu.frame - (-i + Menu.currentLabel.getLength())) * Menu.frame);
                    final int x = 120 - (Menu.labelWidth >> 1) + offset + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, i).toString(), 0);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(i, i + 1), x, Menu.baseY - 6, Graphics.LEFT);
                    // The switch happens once the first character passes the right edge of the
                    // 240-px screen. activeItem already points at the new item.
                    if (i == 0 && x > 240)
                    {
                        Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null);
                        Menu.labelWidth = SpriteRenderer.textWidth(0, Menu.currentLabel.toString(), 0);
                        Menu.state = 2;
                        break;
                    }
                }
            }
            else if (Menu.state == 2)
            {
                // frame counts down from where phase 1 stopped. The first character holds the
                // largest offset, frame * frame, and every offset reaches 0 when frame does.
                Menu.frame -= 2;
                for (int j = 0; j < Menu.currentLabel.getLength(); ++j)
                {
                    final int offset = Math.max(0, (Menu.frame - j) * Menu.frame);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(j, j + 1), 120 - (Menu.labelWidth >> 1) - offset + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, j).toString(), 0), Menu.baseY - 6, Graphics.LEFT);
                    // Setting state inside the loop does not end it, so the whole label is still
                    // drawn in this frame.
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
                    // This mirrors phase 1 with the offset subtracted and the first character
                    // leading, so the old label leaves to the left.
                    final int offset = Math.max(0, (Menu.frame - k) * Menu.frame);
                    final int x = 120 - (Menu.labelWidth >> 1) - offset + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, k).toString(), 0);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(k, k + 1), x, Menu.baseY - 6, Graphics.LEFT);
                    // The switch waits for the last character, the slowest to move, to pass x 0.
                    if (k == Menu.currentLabel.getLength() - 1 && x < 0)
                    {
                        Menu.currentLabel = CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null);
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
                    // The new label enters from the right with its last character furthest out.
                    // For 5 characters at frame 6, that character sits 30 px right of its resting
                    // place.
                    final int offset = Math.max(0, (Menu.frame - (-l + Menu.currentLabel.getLength())) * Menu.frame);
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(Menu.currentLabel.substring(l, l + 1), 120 - (Menu.labelWidth >> 1) + offset + SpriteRenderer.textWidth(0, Menu.currentLabel.substring(0, l).toString(), 0), Menu.baseY - 6, Graphics.LEFT);
                    if (Menu.frame == 0)
                    {
                        Menu.state = 0;
                    }
                }
            }
        }
        else if ((Menu.flags & 0x2) != 0x0)
        {
            // This is the bar centre for the active row. With lineHeights[0] 20 and rowOverlap -1,
            // row 2 sits 2 * 21 = 42 below baseY.
            int barY = Menu.baseY + Menu.activeItem * (SpriteRenderer.lineHeights[0] - Menu.rowOverlap);
            if (GameClock.currentState == 100)
            {
                // State 100 moves both the bar and the rows down 5, so they stay aligned.
                barY += 5;
            }
            final int halfRow = SpriteRenderer.lineHeights[0] >> 1;
            // Pulse the highlight bar's blend value between 0 and 255
            if (Menu.blinkDir > 0)
            {
                Menu.blinkAlpha += 10;
            }
            else if (Menu.blinkDir < 0)
            {
                Menu.blinkAlpha -= 10;
            }
            // From 0, 26 steps of 10 reach 260, where the direction flips; falling back to 0 flips
            // it again, so one cycle takes 52 frames.
            if (Menu.blinkAlpha >= 255 || Menu.blinkAlpha <= 0)
            {
                Menu.blinkDir = -Menu.blinkDir;
            }
            // Ten strips 25 wide at a 24-pixel pitch cover x 0 to 241, each overlapping the next
            // by one pixel, all in the same blended colour.
            for (int strip = 0; strip < 10; ++strip)
            {
                g.setColor(SpriteRenderer.blendColor(10902907, Menu.blinkAlpha));
                g.fillRect(strip * 24, barY - halfRow, 25, SpriteRenderer.lineHeights[0]);
            }
            int shownRows = Math.min(Menu.visibleCount, Menu.itemCount);
            int rowY = Menu.baseY;
            if (GameClock.currentState == 100)
            {
                rowY += 5;
            }
            for (int row = 0; row < shownRows; ++row)
            {
                // A null row is skipped but rowY still advances, so later rows keep their pitch.
                if (Menu.items[row] != null)
                {
                    CharMapper.setFont(GameCore.fonts[0]);
                    SpriteRenderer.drawTextAligned(CharMapper.getText(Menu.items[row][Menu.itemIndices[row]], null), Menu.itemX, rowY - 6, Menu.itemAnchor);
                    // The arrows blink: they show on three of every four renders, only on the
                    // active row, and only when that row has several choices.
                    if (row == Menu.activeItem && (GameClock.renderCount & 0x3) >= 1 && Menu.items[row].length > 1)
                    {
                        // The arrows are placed around x 120, the value layout gives itemX, using
                        // half the width of the active text.
                        final int halfWidth = SpriteRenderer.textWidth(0, CharMapper.getText(Menu.items[Menu.activeItem][Menu.itemIndices[Menu.activeItem]], null).toString(), 0) >> 1;
                        final byte lineHeight = SpriteRenderer.lineHeights[0];
                        SpriteRenderer.drawSprite(211, 120 - halfWidth - 20, rowY - (lineHeight >> 1), 0, 0);
                        SpriteRenderer.drawSprite(212, halfWidth + 120 + 15, rowY - (lineHeight >> 1), 0, 0);
                    }
                }
                rowY += SpriteRenderer.lineHeights[0] - Menu.rowOverlap;
            }
        }
        // In the listed states the soft keys are fixed. Elsewhere, the left key is -1 on rows with
        // several choices and 205 otherwise, and the right key is 206 only in state 75.
        if (GameClock.currentState != 76 && GameClock.currentState != 83 && GameClock.currentState != 84 && GameClock.currentState != 38 && GameClock.currentState != 100 && GameClock.currentState != 93)
        {
            final int rightSoftKey = (GameClock.currentState == 75) ? 206 : -1;
            if (Menu.items[Menu.activeItem].length > 1)
            {
                GameClock.setSoftKeys(-1, rightSoftKey);
            }
            else
            {
                GameClock.setSoftKeys(205, rightSoftKey);
            }
        }
        else
        {
            GameClock.setSoftKeys(205, -1);
        }
    }
    
    /**
     * item must be below itemCount as reduced in layout, and the call must come after layout
     * because layout reallocates itemIndices. choice is truncated to a byte.
     */
    public static void setOption(final int item, final int choice)
    {
        Menu.itemIndices[item] = (byte)choice;
    }
}
