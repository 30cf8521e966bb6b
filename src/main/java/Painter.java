import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws translucent fills (ARGB colours blended over what is on screen) and holds the turn
 * applied to sprites.
 */
public class Painter {
    /** A quarter turn for sprites painted next (16384 = 90 degrees of 65536); 0 none. */
    int transform;
    private Graphics g;
    /** One row of the fill colour, as wide as the target. */
    private int[] row = new int[0];
    private int color;

    public void setGraphics(Graphics g) {
        this.g = g;
    }

    /** Sets the target size; a fill is at most as wide as the target. */
    public void setSize(int w, int h) {
        if (row.length != w) {
            row = new int[w];
        }
    }

    /** The fill colour as ARGB; its alpha is the share of it over the screen. */
    public void setColor(int argb) {
        this.color = argb;
    }

    /**
     * Blends the colour over the rectangle: a translucent one-row image drawn on each row (the
     * emulator's drawRGB copies pixels without blending).
     */
    public void fillRect(int x, int y, int w, int h) {
        // The fill is cut to the width given to setSize; before any setSize, w is 0.
        w = Math.min(w, row.length);
        for (int i = 0; i < w; i++) {
            // The row is refilled on every call because the colour may have changed since the last
            // fill.
            row[i] = color;
        }
        // processAlpha is true, so the alpha byte decides the blend. The one row image is then
        // drawn h times.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, 20);
        }
    }

    public void setTransform(int t) {
        this.transform = t;
    }
}
