import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws sprites from the table /sprites.txt out of the group images /i<group>.png, loads those
 * groups with the loading bar, draws text in CharMapper's fonts and keeps a ring of particles.
 */
public final class SpriteRenderer {

    // Per sprite id: {image group, srcX, srcY, width, height, offX, offY}; the offsets place the
    // image's top-left relative to the draw point. Filled here, since several static
    // initialisers read it.
    static short[][] frames = new short[840][7];
    // Line height per font slot (GameCore.fonts[0..5]), from byte 0 of each .rff file.
    static byte[] lineHeights = new byte[6];
    // Chars of the one-byte codes 0x80..0xFF (Windows-1252, '?' where it has none).
    static String charset;

    // Group loading, read by GameClock.paint while loadingActive.
    static boolean releaseUnwanted;              // release the groups not wanted on the next loadWantedGroups
    /**
     * True only while loadWantedGroups runs its load loop.
     */
    static boolean loadingActive;
    static int loadedCount;
    static int totalToLoad;
    static int loadingPaintCount;

    /**
     * Group g is the image /i<g>.png, g from 0 to 104.
     */
    private static final int GROUPS = 105;
    /**
     * Slots 4 and 5 read the same file.
     */
    private static final String[] fontFiles = {"/fnt_ark_small.rff", "/fnt_ark_big.rff",
            "/fnt_ark_bigpinknumbers.rff", "/fnt_ark_smallpinknumbers.rff", "/smallfont.rff", "/smallfont.rff"};
    private static Image[] images = new Image[GROUPS];
    /**
     * A group that failed once is never tried again; its sprites draw nothing.
     */
    private static boolean[] failed = new boolean[GROUPS];
    private static boolean[] wanted = new boolean[GROUPS];
    private static boolean[] used = new boolean[GROUPS];    // group holds sprites
    private static Graphics graphics;
    /**
     * Grows in drawTextList to a text's length + 2 and never shrinks.
     */
    private static short[] lineStarts = new short[64];
    /**
     * Empty at first, so the first drawBand builds the row.
     */
    private static int[] bandRow = new int[0];

    // Particles: position in 1/8 px, velocity in 1/8 px per step.
    private static final int POOL = 256;
    private static int[] partX = new int[POOL];
    private static int[] partY = new int[POOL];
    private static int[] partVX = new int[POOL];
    private static int[] partVY = new int[POOL];
    private static int[] partGravity = new int[POOL];
    private static int[] partW = new int[POOL];
    private static int[] partH = new int[POOL];
    private static boolean[] partShrink = new boolean[POOL];
    private static int[] partLife = new int[POOL];
    private static int[] partMaxLife = new int[POOL];
    private static int[] partColor = new int[POOL];
    private static byte[] partStyle = new byte[POOL];
    private static int nextParticle;
    private static int lastStep = -1;

    static {
        // Must run first: it fills frames and used, which needsLoad and draw read.
        loadSprites();
        loadFonts();
        // 32 chars for codes 0x80..0x9F in order, '?' where a code has none. 0xA0..0xFF follow as
        // themselves, so index i is code 128 + i.
        StringBuffer cs = new StringBuffer("\u20ac?\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039"
                + "\u0152?\u017d??\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153?\u017e\u0178");
        for (char c = 0xa0; c <= 0xff; c++) {
            cs.append(c);
        }
        charset = cs.toString();
    }

    private static byte[] readResource(String path) {
        return readAll(SpriteRenderer.class.getResourceAsStream(path));
    }

    /** All bytes of a stream, or null for a missing resource or a read error. */
    static byte[] readAll(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads /sprites.txt: lines "id group srcX srcY w h offX offY"; '#' starts a comment line. */
    static void loadSprites() {
        byte[] data = readResource("/sprites.txt");
        if (data == null) {
            return;
        }
        int[] v = new int[8];
        int i = 0;
        while (i < data.length) {
            int count = 0;
            // Only a '#' as the first char of a line makes the line a comment.
            boolean comment = data[i] == '#';
            while (i < data.length && data[i] != '\n') {
                // Any other char separates numbers. Numbers past the eighth are ignored, and a
                // lone '-' reads as 0.
                if (!comment && count < 8 && (data[i] == '-' || (data[i] >= '0' && data[i] <= '9'))) {
                    int sign = 1;
                    if (data[i] == '-') {
                        sign = -1;
                        i++;
                    }
                    int n = 0;
                    while (i < data.length && data[i] >= '0' && data[i] <= '9') {
                        n = n * 10 + data[i++] - '0';
                    }
                    v[count++] = sign * n;
                } else {
                    i++;
                }
            }
            // Skips the '\n'. A '\r' is just another separator.
            i++;
            // Lines with fewer than eight numbers, or with an id or group out of range, are
            // dropped. A later line with the same id wins.
            if (count == 8 && v[0] >= 0 && v[0] < frames.length && v[1] >= 0 && v[1] < GROUPS) {
                for (int k = 0; k < 7; k++) {
                    frames[v[0]][k] = (short) v[k + 1];
                }
                // Only groups with sprites are loaded by loadWantedGroups.
                used[v[1]] = true;
            }
        }
    }

    static void loadFonts() {
        for (int i = 0; i < lineHeights.length; i++) {
            byte[] data = readResource(fontFiles[i]);
            // A missing or empty file falls back to 13.
            lineHeights[i] = data != null && data.length > 0 ? data[0] : 13;
        }
    }

    /** Called once the fonts are built: line heights from the fonts themselves. */
    static void readLineHeights() {
        // Switches the current font per slot, so slot 0 is made current again at the end.
        for (int i = 0; i < lineHeights.length && i < GameCore.fonts.length; i++) {
            if (GameCore.fonts[i] != null) {
                CharMapper.setFont(GameCore.fonts[i]);
                lineHeights[i] = (byte) CharMapper.getLineHeight();
            }
        }
        CharMapper.setFont(GameCore.fonts[0]);
    }

    static void initialize() {
        clearWantedGroups();
        clearParticles();
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    // ---- image groups ----

    static void clearWantedGroups() {
        for (int g = 0; g < GROUPS; g++) {
            wanted[g] = false;
        }
    }

    static void wantGroup(int group) {
        wanted[group] = true;
    }

    static void wantGroup(short[] groups) {
        for (int i = 0; i < groups.length; i++) {
            wantGroup(groups[i]);
        }
    }

    static void setWantedGroups(short[] groups) {
        clearWantedGroups();
        wantGroup(groups);
    }

    private static boolean needsLoad(int g) {
        return wanted[g] && used[g] && images[g] == null && !failed[g];
    }

    /** Loads the wanted groups, repainting after each image so the loading bar advances. */
    static void loadWantedGroups() {
        // Applies to one call only. Released groups are reloaded on demand by draw.
        if (releaseUnwanted) {
            for (int g = 0; g < GROUPS; g++) {
                if (!wanted[g]) {
                    images[g] = null;
                }
            }
            releaseUnwanted = false;
        }
        // Counted first so totalToLoad is fixed before the first repaint of the bar.
        int n = 0;
        for (int g = 0; g < GROUPS; g++) {
            if (needsLoad(g)) {
                n++;
            }
        }
        // Nothing to load: no loading state and no repaints.
        if (n == 0) {
            return;
        }
        loadedCount = 0;
        totalToLoad = n;
        loadingPaintCount = 0;
        loadingActive = true;
        for (int g = 0; g < GROUPS; g++) {
            if (needsLoad(g)) {
                loadGroup(g);
                loadedCount++;
                // serviceRepaints returns only once paint has run, so every step of the bar is
                // drawn although this thread is busy loading.
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }
        // A failed group counts as loaded for the bar.
        loadingActive = false;
    }

    private static void loadGroup(int g) {
        try {
            images[g] = Image.createImage("/i" + g + ".png");
        } catch (IOException e) {
            failed[g] = true;
        }
    }

    // ---- sprites ----

    static void drawSprite(int id, int x, int y, int frame, int transform) {
        draw(id, x, y, transform, true);
    }

    /** As drawSprite, for positions that already hold the offsets (ObjectPool). */
    static void drawFrame(int id, int x, int y, int frame, int transform) {
        draw(id, x, y, transform, false);
    }

    // transform is a Sprite.TRANS_* value: 0 as is, 2 mirrored about x, 1 flipped vertically in place
    private static void draw(int id, int x, int y, int transform, boolean offsets) {
        short[] f = frames[id];
        int g = f[0];
        // A group never loaded, or released, is loaded here on first use.
        if (images[g] == null && !failed[g]) {
            loadGroup(g);
        }
        if (images[g] == null) {
            return;
        }
        int offX = offsets ? f[5] : 0;
        int offY = offsets ? f[6] : 0;
        // Mirroring flips the image about the draw point, so offset and width move left. x 100,
        // offX 4, width 20 gives left 104, mirrored 76. A vertical flip keeps y + offY.
        int left = transform == Sprite.TRANS_MIRROR ? x - offX - f[3] : x + offX;
        graphics.drawRegion(images[g], f[1], f[2], f[3], f[4], transform, left, y + offY,
                Graphics.TOP | Graphics.LEFT);
    }

    // ---- text ----

    /** Draws t in CharMapper's current font at a MIDP anchor; BASELINE and BOTTOM put the cell bottom at y. */
    static void drawTextAligned(TextBuffer t, int x, int y, int anchor) {
        drawAnchored(graphics, t, 0, t.getLength(), x, y, anchor);
    }

    private static void drawAnchored(Graphics g, TextBuffer t, int from, int to, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int w = CharMapper.textWidth(CharMapper.font, t, from, to);
            // RIGHT moves left by the whole width, HCENTER by half.
            x -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
        }
        int h = CharMapper.getLineHeight();
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // The font has no separate baseline, so BASELINE is handled as BOTTOM.
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        CharMapper.drawChars(g, t, from, to, x, y);
    }

    /** Width of s in font slot fontSlot, plus extra pixels per char. */
    static int textWidth(int fontSlot, String s, int extra) {
        TextBuffer t = new TextBuffer(s.length(), 0).appendString(s);
        // extra is added once per char of s, '|' included.
        return CharMapper.textWidth(GameCore.fonts[fontSlot], t, 0, t.getLength()) + extra * s.length();
    }

    /**
     * Draws texts[order[i]] one after another from y, each wrapped to width in font fontSlot
     * (every caller passes 0, the font the message boxes are sized for); only the horizontal part
     * of anchor is used.
     */
    static void drawTextList(Graphics g, short[] order, TextBuffer[] texts, int x, int y, int width, int fontSlot,
            int anchor) {
        // Leaves this font current afterwards.
        CharMapper.setFont(GameCore.fonts[fontSlot]);
        int h = CharMapper.getLineHeight();
        for (int i = 0; i < order.length; i++) {
            TextBuffer t = texts[order[i]];
            // wrapLines needs length + 2 slots so that no line is cut short.
            if (lineStarts.length < t.getLength() + 2) {
                lineStarts = new short[t.getLength() + 2];
            }
            int lines = CharMapper.wrapLines(t, lineStarts, width, (short) '|');
            if (lines == 0) {
                y += h;   // an empty text still takes its line
            }
            for (int j = 0; j < lines; j++) {
                int from = lineStarts[j];
                int to = lineStarts[j + 1];
                // Trailing spaces and the '|' that ended the line are not drawn, so centred and
                // right-aligned lines sit by their visible chars.
                while (to > from && (t.charAt(to - 1) == ' ' || t.charAt(to - 1) == '|')) {
                    to--;
                }
                // Vertical anchor bits are dropped, so y is always the line top.
                drawAnchored(g, t, from, to, x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
                y += h;
            }
        }
    }

    /** Framed box behind text. */
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x101038);
        g.fillRect(x, y, w, h);
        g.setColor(0xa0a0e0);
        // MIDP drawRect covers width + 1 pixels, so w - 1 and h - 1 make the frame exactly w x h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Translucent dark band behind menus and messages. */
    static void drawBand(Graphics g, int x, int y, int w, int h) {
        // The row only grows. 0xc0 alpha over black darkens what lies beneath, since drawRGB is
        // called with alpha on.
        if (bandRow.length < w) {
            bandRow = new int[w];
            for (int i = 0; i < w; i++) {
                bandRow[i] = 0xc0000000;
            }
        }
        // drawRGB refuses rows outside the screen
        for (int i = Math.max(0, -y); i < h && y + i < 320; i++) {
            g.drawRGB(bandRow, 0, w, x, y + i, w, 1, true);
        }
    }

    /** rgb scaled per channel by a/255, a clamped to 0..255. */
    static int blendColor(int rgb, int a) {
        if (a < 0) {
            a = 0;
        } else if (a > 255) {
            a = 255;
        }
        // Example: 0x80ff40 at a = 128 gives 0x408020.
        return (((rgb >> 16) & 0xff) * a / 255) << 16 | (((rgb >> 8) & 0xff) * a / 255) << 8 | (rgb & 0xff) * a / 255;
    }

    // ---- particles ----

    /**
     * Adds a particle, replacing the oldest when the ring is full: velocity in 1/8 px per step,
     * gravity added to vy each step, size w x h, shrink flags fade size and colour with its life,
     * style 1 a streak from the point along the velocity (px), any other style a filled box.
     */
    static void addParticle(int x, int y, byte vx, byte vy, byte gravity, byte w, byte h, byte shrinkW,
            byte shrinkH, byte life, int rgb, byte style) {
        // The ring overwrites the oldest slot whether or not it is still alive.
        int i = nextParticle;
        nextParticle = (i + 1) % POOL;
        // Positions in 1/8 px, so a velocity of 8 moves one pixel per step.
        partX[i] = x << 3;
        partY[i] = y << 3;
        partVX[i] = vx;
        partVY[i] = vy;
        partGravity[i] = gravity;
        partW[i] = w;
        partH[i] = h;
        // Either flag turns on shrinking of both size and colour.
        partShrink[i] = shrinkW != 0 || shrinkH != 0;
        partLife[i] = life;
        partMaxLife[i] = life;
        partColor[i] = rgb & 0xffffff;
        partStyle[i] = style;
    }

    /** Draws the live particles; with step they move and age, once per rendered frame. */
    static void drawParticles(Graphics g, boolean step) {
        // Several stepping calls in one rendered frame advance the particles once.
        boolean advance = step && lastStep != GameClock.renderCount;
        if (advance) {
            lastStep = GameClock.renderCount;
        }
        for (int i = 0; i < POOL; i++) {
            if (partLife[i] <= 0) {
                continue;
            }
            int x = partX[i] >> 3;
            int y = partY[i] >> 3;
            int w = partW[i];
            int h = partH[i];
            int rgb = partColor[i];
            if (partShrink[i]) {
                int life = partLife[i];
                int max = partMaxLife[i];
                // Rounds up, so a shrinking particle of size 1 or more keeps at least 1 px while
                // alive: w 6 at life 1 of 10 gives 1.
                w = (w * life + max - 1) / max;
                h = (h * life + max - 1) / max;
                // The colour fades toward black as life runs out.
                rgb = blendColor(rgb, 255 * life / max);
            }
            g.setColor(rgb);
            if (partStyle[i] == 1) {
                // The streak uses the velocity's raw units as pixels.
                g.drawLine(x, y, x + partVX[i], y + partVY[i]);
            } else {
                g.fillRect(x, y, w, h);
            }
            // Moves after drawing. Position takes the velocity from before gravity is added. At
            // life 0 the particle is skipped from the next draw.
            if (advance) {
                partX[i] += partVX[i];
                partY[i] += partVY[i];
                partVY[i] += partGravity[i];
                partLife[i]--;
            }
        }
    }

    static void clearParticles() {
        for (int i = 0; i < POOL; i++) {
            // Only life is cleared. The other data and nextParticle stay, but dead slots are never
            // drawn.
            partLife[i] = 0;
        }
    }
}
