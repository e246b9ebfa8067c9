import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Panel, the base class of the publisher's cross-promotion ("more games") library,
 * which no registry serves. It has only the members the game calls: it shows a plain page listing
 * the lines of the data given to load(), and the right soft key (-7) closes it.
 */
public abstract class Panel {

    private final int width;
    private final int height;
    private String[] lines = new String[0];
    private boolean active;

    public Panel(int w, int h) {
        width = w;
        height = h;
    }

    /** Returns the image for a product name, or null. The stand-in never asks for one. */
    public abstract Image loadImage(String name);

    /** Asks the game to close. The stand-in never calls it. */
    public abstract void markLoaded();

    /** Takes the product list as text, one entry a line; null leaves the page empty. */
    public void load(byte[] data) {
        Vector found = new Vector();
        if (data != null) {
            String text = new String(data);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0) {
                    found.addElement(line);
                }
                start = end + 1;
            }
        }
        lines = new String[found.size()];
        found.copyInto(lines);
    }

    /** The game's fonts; the stand-in draws with the system font instead. */
    public void setItems(Object[] fonts) {
    }

    public void reset() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    /** Nothing moves on the page. */
    public void tick() {
    }

    public void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        int y = 10;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 2;
        }
        g.drawString("Back", width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Raw key codes; the right soft key (-7) closes the page. */
    public void handleKey(int keyCode) {
        if (active && keyCode == -7) {
            active = false;
        }
    }
}
