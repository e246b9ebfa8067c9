import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Renders the bitmap fonts from DejaVu into src/main/resources: one PNG of glyphs (light colour on
 * transparent) and one .rff of metrics per font.
 * Run: java -Djava.awt.headless=true tools/MakeFonts.java
 *
 * .rff (big-endian): u8 lineHeight, u8 firstCode, u8 count, then count x {u16 x, u16 y, u8 w}:
 * glyph of one-byte code firstCode+i (Windows-1252) is the rect (x, y, w, lineHeight) of the PNG,
 * and w is also its advance.
 */
public class MakeFonts {
    static final String DIR = "/usr/share/fonts/truetype/dejavu/";
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        // name, ttf, size px, baseline, line height, first code, last code, colour, shadow, other PNG name
        make("fnt_ark_small", "DejaVuSans-Bold.ttf", 12, 12, 16, 32, 255, 0xFFFFFF, true, null);
        make("fnt_ark_big", "DejaVuSans-Bold.ttf", 20, 19, 24, 32, 255, 0xFFE85A, true, null);
        make("fnt_ark_smallpinknumbers", "DejaVuSans-Bold.ttf", 13, 11, 13, 32, 58, 0xFF66CC, true, null);
        make("fnt_ark_bigpinknumbers", "DejaVuSans-Bold.ttf", 16, 14, 16, 32, 58, 0xFFAAEE, true, null);
        make("smallfont", "DejaVuSans.ttf", 11, 10, 13, 32, 255, 0xFFFFFF, false, null);
        // Same layout as smallfont (it shares smallfont.rff), another colour.
        make("smallfont", "DejaVuSans.ttf", 11, 10, 13, 32, 255, 0xFFFF40, false, "smallfont_highlight");
    }

    static void make(String name, String ttf, int size, int base, int height, int first, int last,
                     int rgb, boolean shadow, String pngOnly) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(DIR + ttf)).deriveFont((float) size);
        int count = last - first + 1;
        int[] gx = new int[count], gy = new int[count], gw = new int[count], shift = new int[count];
        String[] chars = new String[count];
        // The scratch cell is four sizes wide. The glyph is drawn at x = size, so ink up to size
        // pixels left of the pen is still caught.
        BufferedImage scratch = new BufferedImage(4 * size, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D s = setup(scratch, font);
        FontMetrics fm = s.getFontMetrics();
        // Atlas rows are 256 px wide for fonts under 16 px, else 512. A glyph that would cross the
        // edge starts a new row.
        int rowW = size < 16 ? 256 : 512, x = 0, y = 0, used = 0;
        for (int i = 0; i < count; i++) {
            String c = new String(new byte[] {(byte) (first + i)}, "windows-1252");
            // Bytes that Windows-1252 leaves undefined decode to U+FFFD. These, control codes and
            // 127 become spaces, so every code keeps a cell.
            if (c.charAt(0) == 0xFFFD || c.charAt(0) < 32 || c.charAt(0) == 127) {
                c = " ";
            }
            chars[i] = c;
            int adv = fm.stringWidth(c);
            // Ink bounds: widen the cell so overhangs are not cut.
            s.setComposite(java.awt.AlphaComposite.Clear);
            s.fillRect(0, 0, scratch.getWidth(), height);
            s.setComposite(java.awt.AlphaComposite.SrcOver);
            s.setColor(Color.WHITE);
            s.drawString(c, size, base);
            // Ink columns are measured relative to the pen. With no ink, min stays at MAX_VALUE
            // and max at -1.
            int min = Integer.MAX_VALUE, max = -1;
            for (int px = 0; px < scratch.getWidth(); px++) {
                for (int py = 0; py < height; py++) {
                    if ((scratch.getRGB(px, py) >>> 24) != 0) {
                        min = Math.min(min, px - size);
                        max = Math.max(max, px - size);
                    }
                }
            }
            // Ink left of the pen moves the glyph right: a min of -2 gives a shift of 2.
            shift[i] = min < 0 && max >= 0 ? -min : 0;
            // This is the cell width and also the stored advance. For example, advance 7, ink to
            // column 8, shift 2 and a shadow give max(7, 9) + 2 + 1 = 12.
            int w = Math.max(adv, max + 1) + shift[i] + (shadow ? 1 : 0);
            if (x + w > rowW) {
                x = 0;
                y += height;
            }
            gx[i] = x;
            gy[i] = y;
            gw[i] = w;
            x += w;
            used = Math.max(used, x);
        }
        BufferedImage img = new BufferedImage(used, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = setup(img, font);
        for (int i = 0; i < count; i++) {
            // Clipping to the cell keeps overhangs out of neighbouring glyphs.
            g.setClip(gx[i], gy[i], gw[i], height);
            if (shadow) {
                g.setColor(Color.BLACK);
                g.drawString(chars[i], gx[i] + shift[i] + 1, gy[i] + base + 1);
            }
            g.setColor(new Color(rgb));
            g.drawString(chars[i], gx[i] + shift[i], gy[i] + base);
        }
        ImageIO.write(img, "png", new File(OUT + (pngOnly != null ? pngOnly : name) + ".png"));
        if (pngOnly != null) {
            return;
        }
        ByteArrayOutputStream rff = new ByteArrayOutputStream();
        // write() keeps only the low byte. Height, first, count and each width must stay under
        // 256, and x and y under 65536.
        rff.write(height);
        rff.write(first);
        rff.write(count);
        for (int i = 0; i < count; i++) {
            rff.write(gx[i] >> 8);
            rff.write(gx[i]);
            rff.write(gy[i] >> 8);
            rff.write(gy[i]);
            rff.write(gw[i]);
        }
        try (FileOutputStream out = new FileOutputStream(OUT + name + ".rff")) {
            rff.writeTo(out);
        }
    }

    static Graphics2D setup(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }
}
