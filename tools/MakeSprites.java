import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the sprite table src/main/resources/sprites.txt and the placeholder images
 * src/main/resources/i<group>.png (flat-colour rectangles, one per distinct size and colour in a
 * group). Run from the repository root: java tools/MakeSprites.java
 */
public class MakeSprites {
    /**
     * Sprite ids run from 0 to COUNT - 1, and the table has one row for each.
     */
    static final int COUNT = 840;
    // per sprite id: {group, w, h, offX, offY, rgb}
    static final int[][] spec = new int[COUNT][];

    static void r(int from, int to, int group, int w, int h, int ox, int oy, int rgb) {
        for (int id = from; id <= to; id++) {
            // The range is inclusive at both ends. Ids must stay below COUNT, and a later call for
            // the same id replaces the earlier one.
            spec[id] = new int[] {group, w, h, ox, oy, rgb};
        }
    }

    // drawn at its centre
    static void c(int from, int to, int group, int w, int h, int rgb) {
        // For an odd size the extra pixel falls right or below, e.g. w 7 gives offX -3.
        r(from, to, group, w, h, -(w >> 1), -(h >> 1), rgb);
    }

    // pool frames (ObjectPool): offsets 0, the level position is the top-left
    static void p(int from, int to, int group, int w, int h, int rgb) {
        r(from, to, group, w, h, 0, 0, rgb);
    }

    static void spec() {
        // Scene 4 (area 4): groups 32, 33, 34, 12
        r(0, 1, 32, 160, 60, -80, -60, 0x2e3a1c);
        r(8, 9, 32, 80, 40, -40, -20, 0x26324a);
        r(22, 23, 33, 60, 30, -30, -15, 0x3c3020);
        r(2, 3, 33, 60, 30, -30, -15, 0x34284a);
        r(6, 7, 34, 40, 20, 0, 0, 0x28382a);
        r(4, 5, 34, 50, 25, 0, 0, 0x342c24);
        c(10, 18, 12, 6, 6, 0x6a6a90);
        c(19, 21, 12, 4, 4, 0x9090a0);
        // Scene 2 (area 2): groups 3, 74, 5
        r(279, 279, 3, 240, 320, 0, 0, 0x1c1626);
        r(50, 50, 3, 20, 320, 0, 0, 0x2a2238);
        r(51, 51, 3, 60, 80, 0, 0, 0x302840);
        r(52, 52, 3, 60, 80, 0, -80, 0x302840);
        // offY -80 with height 80 puts the draw point at the bottom-left corner.
        r(81, 81, 5, 40, 40, 0, 0, 0x3a2c48);
        r(53, 53, 5, 60, 80, -60, -40, 0x3a3050);
        r(59, 63, 74, 8, 8, 0, 0, 0x6a5a9a);
        r(64, 68, 74, 10, 10, 0, 0, 0x5e5090);
        r(69, 73, 74, 12, 12, 0, 0, 0x524686);
        r(74, 74, 74, 10, 20, 0, 0, 0x463c7c);
        r(75, 76, 74, 30, 20, 0, 0, 0x463c7c);
        r(77, 77, 74, 10, 11, 0, 0, 0x463c7c);
        // Scene 3 (area 3): groups 53, 54, 55
        r(243, 243, 53, 240, 320, 0, 0, 0x1a2836);
        r(241, 241, 54, 80, 60, 0, 0, 0x283848);
        r(242, 242, 54, 80, 60, -80, 0, 0x283848);
        r(240, 240, 54, 240, 30, 0, 0, 0x223242);
        r(239, 239, 54, 240, 40, 0, -40, 0x1e2e3e);
        r(235, 238, 55, 60, 24, 0, -24, 0x2c4a66);
        // Scene 1 (area 1): groups 24, 25, 26
        r(244, 244, 24, 240, 120, 0, 0, 0x1c281c);
        r(248, 248, 24, 120, 60, -120, 0, 0x243424);
        r(245, 245, 25, 60, 100, 0, -50, 0x2a3a2a);
        r(247, 247, 25, 120, 60, 0, -60, 0x243424);
        r(246, 246, 26, 100, 80, -100, -80, 0x2e402e);
        // Scene 0 (area 0): groups 20, 21, 22
        r(249, 249, 20, 240, 160, 0, 0, 0x2a1610);
        r(250, 250, 21, 240, 30, 0, 0, 0x3a1e14);
        r(251, 251, 22, 240, 40, 0, 0, 0x301a12);
        r(252, 252, 22, 240, 20, 0, 0, 0x3a2016);
        r(253, 253, 22, 100, 60, 0, 0, 0x42241a);
        r(254, 254, 22, 60, 60, 0, 0, 0x4a2a1e);
        r(255, 255, 22, 90, 40, 0, 0, 0x4a2a1e);

        // Splash frames (state 70), centred on (120,160)
        c(37, 37, 17, 160, 80, 0x2040a0);
        c(204, 204, 2, 160, 80, 0xa02040);
        c(570, 570, 30, 240, 320, 0x101830);
        // HUD frame of the about and credits pages
        r(29, 29, 0, 240, 24, 0, 0, 0x202040);
        r(30, 30, 0, 240, 24, 0, -24, 0x202040);
        r(35, 35, 4, 40, 40, 0, 0, 0x303060);
        // Soft keys (GameClock.drawSlots places their top-left), scroll and page arrows
        p(205, 205, 18, 22, 14, 0x40c040);
        p(206, 206, 18, 22, 14, 0xc04040);
        p(208, 208, 18, 22, 14, 0x4080c0);
        p(209, 209, 18, 14, 10, 0xc0c040);
        p(211, 212, 18, 6, 12, 0xffb400);
        // Backdrop ring
        c(269, 270, 18, 40, 40, 0x402060);
        // Locale flags (top-left)
        p(497, 497, 71, 40, 28, 0x203080);
        p(498, 498, 71, 40, 28, 0x3050c0);
        p(499, 499, 71, 40, 28, 0x209040);
        p(500, 500, 71, 40, 28, 0x806020);
        p(501, 501, 71, 40, 28, 0xc03020);
        p(502, 502, 71, 40, 28, 0x208060);
        p(503, 504, 71, 40, 28, 0x707070);

        // Main-menu wheel (307): groups 80, 81
        c(537, 537, 80, 240, 320, 0x0c1420);
        // wheel, selected and hues are parallel arrays of equal length.
        int[] wheel = {541, 543, 542, 569, 544, 539, 567, 538, 540};
        int[] selected = {555, 557, 556, 568, 558, 553, 566, 552, 554};
        int[] hues = {0x3060c0, 0x30a060, 0xc08030, 0x8040c0, 0xc04060, 0x40a0c0, 0xa0a030, 0x6080a0, 0xa06040};
        for (int i = 0; i < wheel.length; i++) {
            c(wheel[i], wheel[i], 81, 48, 48, hues[i]);
            // OR-ing 0x303030 only sets bits, so a selected frame is never darker than its wheel
            // frame in any channel.
            c(selected[i], selected[i], 81, 80, 80, hues[i] | 0x303030);
        }
        c(559, 562, 80, 10, 10, 0xffffff);
        c(563, 563, 80, 16, 24, 0xffb400);
        c(564, 564, 80, 16, 24, 0xffd060);
        r(565, 565, 80, 8, 12, -8, -18, 0xffb400);
        // Area map (34/134): groups 89, 91, 6
        p(573, 573, 89, 240, 320, 0x102018);
        p(574, 574, 91, 110, 100, 0x603030);
        r(575, 575, 91, 110, 120, -110, 0, 0x306030);
        p(576, 576, 91, 156, 70, 0x303060);
        p(577, 577, 91, 105, 75, 0x606030);
        r(578, 578, 91, 110, 80, -110, -80, 0x603060);
        p(583, 587, 6, 20, 20, 0xffff80);
        // Set selection scroll: groups 90, 97, 98, 99
        c(828, 828, 90, 200, 100, 0x182838);
        c(829, 829, 97, 180, 80, 0x304060);
        c(830, 830, 98, 190, 90, 0x203050);
        int[] setColors = {0x40a0ff, 0x40e0a0, 0xe0a040, 0xc060ff, 0xe0e040};
        for (int i = 0; i < 5; i++) {
            // This fills ids 831, 833, … 839, and 839 is the last id below COUNT. The even ids
            // between them take the default.
            c(831 + 2 * i, 831 + 2 * i, 99, 100, 60, setColors[i]);
        }

        // Paddles: per set {normal, long, short}, 3 frames each (rest, catch, shake); the draw
        // point is 8 px below the paddle surface, at its horizontal centre
        int[][] paddles = {{109, 112, 117}, {342, 345, 375}, {324, 327, 330}, {333, 336, 339}, {315, 318, 321}};
        int[] paddleGroups = {8, 38, 36, 37, 35};
        int[] widths = {40, 60, 28};
        // The fixed 5 must match the lengths of paddles, paddleGroups and setColors.
        for (int s = 0; s < 5; s++) {
            for (int k = 0; k < 3; k++) {
                int id = paddles[s][k];
                int w = widths[k];
                // Offsets centre the paddle on the draw point in both axes, e.g. width 40 gives
                // offX -20, offY -8 of 16.
                r(id, id, paddleGroups[s], w, 16, -(w >> 1), -8, setColors[s]);
                // Only the catch frame is lightened. The rest and shake frames are identical.
                r(id + 1, id + 1, paddleGroups[s], w, 16, -(w >> 1), -8, setColors[s] | 0x606060);
                r(id + 2, id + 2, paddleGroups[s], w, 16, -(w >> 1), -8, setColors[s]);
            }
        }
        // Gun barrels (mirrored on the right end) and beam emitter on the paddle: group 7
        r(115, 115, 7, 6, 10, 0, -16, 0xa0a0a0);
        r(116, 116, 7, 6, 10, 0, -16, 0xffffff);
        c(231, 231, 7, 16, 10, 0x00a0ff);
        c(232, 232, 7, 16, 10, 0x00d0ff);
        c(233, 233, 7, 16, 10, 0x80ffff);
        c(234, 234, 7, 16, 10, 0x00d0ff);

        // Balls, drawn at their centre: group 14
        c(185, 185, 14, 14, 14, 0xffffff);
        c(186, 186, 14, 10, 10, 0xb0b0b0);
        c(187, 187, 14, 6, 6, 0x707070);
        c(188, 188, 14, 16, 16, 0xff8040);
        // Gun shots (11) and smoke puffs (29)
        c(191, 191, 11, 4, 10, 0xffff80);
        c(192, 192, 11, 4, 10, 0xffffff);
        c(196, 196, 29, 20, 20, 0xc0c0c0);
        c(197, 197, 29, 20, 20, 0xa0a0a0);
        c(198, 198, 29, 20, 20, 0x888888);
        c(199, 199, 29, 20, 20, 0x707070);
        c(200, 200, 29, 20, 20, 0x585858);
        // Bonus lights and life icon: group 39
        c(217, 220, 39, 14, 14, 0xffe040);
        c(221, 224, 39, 14, 14, 0xff4040);
        c(226, 226, 39, 14, 14, 0x404048);

        // Capsules (BattleManager.itemFrames / GameLogic.brickTable rows), 12x12 catch box around
        // the centre, over a flame or smoke glow: group 10
        int[][] capsules = {{137, 138}, {142, 144}, {135, 136}, {152, 154}, {145, 147}, {139, 141}, {157, 158},
                {148, 151}, {159, 159}, {160, 160}, {161, 161}, {179, 180}, {162, 164}, {175, 178}, {168, 172},
                {173, 174}, {181, 184}, {165, 167}, {123, 124}, {125, 127}, {130, 131}, {128, 129}};
        int[] capsuleColors = {0x4060ff, 0x00c0c0, 0x40c040, 0xff40ff, 0x4090ff, 0xffa000, 0x20e0e0,
                0xe0e0e0, 0x9040ff, 0x80ff40, 0xff8080, 0xffff40, 0x40ffa0, 0xff6000, 0xc0a0ff, 0xa0ffff,
                0xffc080, 0x60a0a0, 0xff2020, 0xa02040, 0x804000, 0x602060};
        // capsules and capsuleColors are parallel. Each capsule pair is an inclusive id range.
        for (int i = 0; i < capsules.length; i++) {
            c(capsules[i][0], capsules[i][1], 10, 20, 12, capsuleColors[i]);
        }
        c(257, 257, 10, 28, 20, 0xc04000);
        c(258, 258, 10, 28, 20, 0xe06000);
        c(259, 259, 10, 28, 20, 0xff8000);
        c(260, 260, 10, 28, 20, 0x505050);
        c(261, 261, 10, 28, 20, 0x606060);
        c(262, 262, 10, 28, 20, 0x707070);
        // Cannon and boss shots falling like capsules (drawn by their top-left): group 15
        p(45, 45, 15, 40, 50, 0xff6060);
        p(49, 49, 15, 16, 24, 0xff8080);

        // Item effects (BattleManager.drawEffects): group 9
        c(348, 356, 9, 8, 8, 0x80ff80);
        c(357, 374, 9, 8, 8, 0xff8040);
        c(381, 381, 9, 8, 8, 0x80c0ff);
        c(382, 382, 9, 12, 12, 0x404040);
        c(383, 383, 9, 12, 12, 0xff2020);
        c(384, 384, 9, 12, 12, 0x404040);
        c(385, 387, 9, 24, 24, 0xff8000);
        c(391, 391, 9, 16, 16, 0xffffff);
        c(392, 392, 9, 20, 20, 0x8080a0);

        // Pool objects (ObjectPool: level position = top-left, offsets 0)
        // Cannon (types 9-11) with its firing overlays: group 15
        p(46, 46, 15, 30, 20, 0x607080);
        p(47, 47, 15, 10, 10, 0xff8000);
        p(48, 48, 15, 10, 10, 0xffc000);
        // Boss (types 12-14): frame 39 is 60 wide, so its bar has 6-px segments; group 40
        p(39, 39, 40, 60, 40, 0x805060);
        p(40, 40, 40, 60, 8, 0xff3030);
        p(41, 41, 40, 60, 40, 0x402030);
        p(42, 42, 40, 20, 12, 0xff8000);
        p(43, 43, 40, 12, 12, 0xffff00);
        p(44, 44, 40, 12, 12, 0xffffff);
        // Power-up objects 84-92 and their state frames: group 16
        p(78, 80, 16, 16, 16, 0xf0f0f0);
        p(394, 401, 16, 16, 16, 0x60ff60);
        p(402, 408, 16, 16, 16, 0xff6060);
        p(409, 409, 16, 16, 16, 0x6060ff);
        p(410, 411, 16, 16, 16, 0xa0a0ff);
        p(412, 415, 16, 16, 16, 0xffff60);
        p(416, 419, 16, 16, 16, 0xff60ff);
        // Bricks, 22x14 (2-px gaps on a 24x16 grid); one family per area, groups 92-96.
        // Relative frames: plain, 2 hits, 3 hits, one-way pair, indestructible, explosive, teleporter,
        // booster, closed/open gate, hard series.
        brickFamily(597, 92, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {5, 5}, {6, 9}, {10, 12}, {13, 16},
                {17, 17}, {20, 21}, {22, 24}});
        brickFamily(649, 93, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {5, 5}, {6, 9}, {10, 12}, {13, 16},
                {17, 17}, {21, 22}, {23, 25}});
        brickFamily(701, 94, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {5, 5}, {6, 8}, {9, 11}, {12, 19},
                {20, 20}, {22, 23}, {24, 26}});
        brickFamily(753, 95, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {5, 5}, {6, 10}, {11, 13}, {14, 17},
                {18, 18}, {22, 23}, {24, 26}});
        brickFamily(805, 96, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {5, 5}, {6, 8}, {9, 10}, {11, 14},
                {15, 15}, {18, 19}, {20, 22}});

        // Anything else: a small default
        for (int id = 0; id < COUNT; id++) {
            if (spec[id] == null) {
                // This fill runs after every range, so ids that no call names, such as gaps inside
                // brick families, fall back to group 18. Main then never meets a null spec.
                spec[id] = new int[] {18, 8, 8, 0, 0, 0x808080};
            }
        }
    }

    static final int[] BRICK_COLORS = {
        0xd03030, // plain (1 hit)
        0xd08020, // 2 hits left
        0xc8c020, // 3 hits left
        0x3080d0, // one-way pair
        0x8c8c8c, // indestructible
        0xff40c0, // explosive
        0x40d0d0, // teleporter
        0x40c040, // booster
        0x806040, // gate (closed)
        0xb08860, // gate (open), the frame before it is the half-open one
        0x9050d0, // hard series (1, 2, 3 hits)
    };

    static void brickFamily(int base, int group, int[][] roles) {
        for (int i = 0; i < roles.length; i++) {
            // The role index picks the colour, so roles may have at most 11 rows, in BRICK_COLORS
            // order.
            int rgb = BRICK_COLORS[i];
            for (int k = roles[i][0]; k <= roles[i][1]; k++) {
                int shade = rgb;
                if (i == 10) {
                    // The hard series steps all three channels up together. From 0x9050d0 it gives
                    // 0xa060d8, then 0xb070e0, with no carry between channels.
                    shade = rgb + 0x101008 * (k - roles[i][0]);
                } else if (i == 9 && k == roles[i][0]) {
                    // The first frame of the open-gate role gets the half-open shade. For base 597
                    // that is k 20, and k 21 is fully open.
                    shade = 0x98704c;
                }
                p(base + k, base + k, group, 22, 14, shade);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        spec();
        // one region per distinct (w, h, rgb) in each group, shelf-packed
        Map<Integer, Map<String, int[]>> groups = new LinkedHashMap<>();
        for (int id = 0; id < COUNT; id++) {
            int[] s = spec[id];
            // LinkedHashMap keeps groups and regions in first-seen id order, so repeated runs give
            // the same layout.
            Map<String, int[]> regions = groups.computeIfAbsent(s[0], k -> new LinkedHashMap<>());
            // Sprites with the same width, height and colour share one region, whatever their
            // offsets. This key string must match the one used for the lookup when writing the
            // table.
            regions.computeIfAbsent(s[1] + "x" + s[2] + "#" + s[5], k -> new int[] {s[1], s[2], s[5], 0, 0});
        }
        // The path is relative to the working directory, hence running from the repository root.
        File dir = new File("src/main/resources");
        for (Map.Entry<Integer, Map<String, int[]>> e : groups.entrySet()) {
            List<int[]> list = new ArrayList<>(e.getValue().values());
            int maxW = 0;
            for (int[] g : list) {
                maxW = Math.max(maxW, g[0]);
            }
            // A row is at least 240 wide, or as wide as the widest region, so a region wider than
            // 240 still fits alone on a row.
            int limit = Math.max(maxW, 240);
            // Tallest first, so the first region on each shelf sets that shelf's height. List.sort
            // is stable, so regions of equal height keep their first-seen order.
            list.sort((a, b) -> b[1] - a[1]);
            int x = 0, y = 0, rowH = 0, width = 0;
            for (int[] g : list) {
                // The check runs before placing, and the first region on a row never wraps,
                // because x is 0 and no region exceeds the limit.
                if (x + g[0] > limit) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                g[3] = x;
                g[4] = y;
                x += g[0];
                rowH = Math.max(rowH, g[1]);
                // The image is only as wide as the widest row, which can be less than the limit.
                width = Math.max(width, x);
            }
            // Each group holds at least one region, since groups are created only for ids that use
            // them, so both sizes are positive.
            BufferedImage img = new BufferedImage(width, y + rowH, BufferedImage.TYPE_INT_ARGB);
            for (int[] g : list) {
                for (int yy = 0; yy < g[1]; yy++) {
                    for (int xx = 0; xx < g[0]; xx++) {
                        // The colour is 24-bit, so the alpha is forced opaque.
                        img.setRGB(g[3] + xx, g[4] + yy, 0xff000000 | g[2]);
                    }
                }
            }
            ImageIO.write(img, "png", new File(dir, "i" + e.getKey() + ".png"));
        }
        // Only digits, signs, spaces and the ASCII header are written, so US-ASCII holds the whole
        // table.
        try (PrintWriter out = new PrintWriter(new File(dir, "sprites.txt"), "US-ASCII")) {
            // print with "\n" rather than println, so the file has the same line endings on every
            // platform.
            out.print("# Sprite table read by SpriteRenderer, written by tools/MakeSprites.java.\n");
            out.print("# id group srcX srcY width height offX offY (offsets: image top-left from the draw point)\n");
            for (int id = 0; id < COUNT; id++) {
                int[] s = spec[id];
                // Same key as when the regions were built, so every id finds the region its size
                // and colour produced.
                int[] g = groups.get(s[0]).get(s[1] + "x" + s[2] + "#" + s[5]);
                out.print(id + " " + s[0] + " " + g[3] + " " + g[4] + " " + s[1] + " " + s[2] + " " + s[3] + " "
                        + s[4] + "\n");
            }
        }
    }
}
