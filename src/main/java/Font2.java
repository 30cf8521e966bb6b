import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text in one colour, with an optional one-pixel outline. Font art (glyph image and table)
 * ships none, so the text is drawn with the given system font (the default one when null).
 */
public class Font2 {
    private final Font font;
    private final int color;
    /** Outline colour; -1 none. */
    private final int outline;

    /**
     * image and table are not read; the system font draws the text.
     */
    public Font2(Image image, DataInputStream table, Font font, int color, int outline) throws IOException {
        this.font = font != null ? font : Font.getDefaultFont();
        this.color = color;
        this.outline = outline;
    }

    /** Draws s; anchor as Graphics takes it (a missing side counts as TOP or LEFT). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER is checked before RIGHT, so centring wins when both are set.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        // Four copies one pixel off in each direction, then the text on top, so the outline shows
        // only around the glyphs.
        if (outline != -1) {
            g.setColor(outline);
            // 20 is TOP | LEFT: x and y were already moved to the top-left corner above.
            g.drawString(s, x - 1, y, 20);
            g.drawString(s, x + 1, y, 20);
            g.drawString(s, x, y - 1, 20);
            g.drawString(s, x, y + 1, 20);
        }
        g.setColor(color);
        g.drawString(s, x, y, 20);
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
