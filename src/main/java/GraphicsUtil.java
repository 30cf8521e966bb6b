import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel of every screen: a vertical list of rows inside its bounds, scrolled when taller. Row
 * 0 is the title, row i + 1 holds item i. A row of kind 0 is hidden (never set), 1 a plain item,
 * 2 a text (title and text items: header font, not selectable), 3 an item with a value (choice,
 * number range, two-text toggle). Plain and value items are selectable; their action fires on 5,
 * and a value item's also when 4 or 6 changes the value. Also holds the static drawing helpers.
 */
public final class GraphicsUtil {
    /** Fonts by role: 0 the selected item, 1 header (title and text items), 2 body. */
    private static Font2[] defaults = new Font2[3];
    /**
     * Static, so every panel shares the same arrows.
     */
    private static Sprite prev;
    private static Sprite next;

    /**
     * A null entry falls back to the default font of that role.
     */
    private Font2[] fonts = new Font2[3];
    /** Soft-key commands of slot 0 and 1, -1 none. */
    private int[] keys = {-1, -1};
    /**
     * {1, action} after an item fired, {0, command} after a soft key; update hands it out once.
     */
    private int[] result;
    private int x;
    private int y;
    private int w;
    private int h;
    private int type;
    private int align;
    private int pad;
    /** Extra pixels below the title. */
    private int gap;
    /** Selected row, 0 when none. */
    private int sel;
    /**
     * Pixels of content hidden above the panel's top, kept between 0 and contentH - h.
     */
    private int scroll;
    private int contentH;
    private int time;
    /**
     * Every change to rows, sizes or fonts sets this; layout then runs before the next use.
     */
    private boolean dirty;
    private int[] kinds;
    private int[] values;
    private int[] mins;
    private int[] maxs;
    private int[] actions;
    private int[] rowY;
    private int[] rowH;
    private String[] texts;
    /** Alternatives of a choice or the two texts of a toggle; null for a number range. */
    private String[][] alts;
    private String[][] lines;
    private Image[] images;
    private Sprite[] anims;
    private Font2[] itemFonts;
    private int[][] timings;

    public static void setDefaultFonts(Font2 highlight, Font2 header, Font2 body) {
        defaults = new Font2[] {highlight, header, body};
    }

    /** Sprites drawn left and right of a selected value item. */
    public static void setArrows(Sprite left, Sprite right) {
        prev = left;
        next = right;
    }

    /**
     * Clears the title and the items: a 1 centres the rows (else left), count items fit, c pixels
     * of spacing around and between the rows. Type, fonts and soft keys stay.
     */
    public void init(int a, int count, int c) {
        this.align = a;
        this.pad = c;
        // Row 0 is the title, so count items need count + 1 rows.
        int n = count + 1;
        this.kinds = new int[n];
        this.values = new int[n];
        this.mins = new int[n];
        this.maxs = new int[n];
        this.actions = new int[n];
        this.rowY = new int[n];
        this.rowH = new int[n];
        this.texts = new String[n];
        this.alts = new String[n][];
        this.lines = new String[n][];
        this.images = new Image[n];
        this.anims = new Sprite[n];
        this.itemFonts = new Font2[n];
        this.timings = new int[n][];
        this.dirty = true;
    }

    /** Types 4 and 5 draw a box behind the rows; the others draw no background. */
    public void setType(int t) {
        this.type = t;
    }

    public int getType() {
        return this.type;
    }

    /** A null font keeps the one set before (or the default). */
    public void setFonts(Font2 highlight, Font2 header, Font2 body) {
        Font2[] f = {highlight, header, body};
        for (int i = 0; i < 3; i++) {
            if (f[i] != null) {
                this.fonts[i] = f[i];
            }
        }
        this.dirty = true;
    }

    private Font2 font(int role) {
        return this.fonts[role] != null ? this.fonts[role] : defaults[role];
    }

    /** The font a row is laid out with. */
    private Font2 rowFont(int row) {
        // Text rows use the header font and all others the body font, even the selected row, which
        // is drawn in font 0.
        return font(this.kinds[row] == 2 ? 1 : 2);
    }

    private static Image first(Image[] images) {
        return images == null ? null : images[0];
    }

    /** Sets item i (-1 the title); its value starts at min. */
    private void put(int i, int kind, String text, String[] alt, Image img, Sprite anim, int min, int max, int action) {
        // ++i turns an item index into its row; -1 gives row 0, the title.
        this.kinds[++i] = kind;
        this.texts[i] = text;
        this.alts[i] = alt;
        this.images[i] = img;
        this.anims[i] = anim;
        this.values[i] = this.mins[i] = min;
        this.maxs[i] = max;
        this.actions[i] = action;
        // Setting any row scrolls back to the top.
        this.scroll = 0;
        this.dirty = true;
    }

    /** The title, text or image, and the extra space below it. */
    public void setTitle(String text, Image img, int space) {
        put(-1, 2, text, null, img, null, 0, 0, -1);
        this.gap = space;
    }

    public void setAnimatedTitle(String text, Sprite anim, int space) {
        put(-1, 2, text, null, null, anim, 0, 0, -1);
        this.gap = space;
    }

    /** Kind 0 a plain item, 1 a text. An image or sprite is drawn under the item's text. */
    public void setItem(int i, int kind, String text, Image[] imgs, int action) {
        // kind + 1: 0 becomes 1 (plain item), 1 becomes 2 (text).
        put(i, kind + 1, text, null, first(imgs), null, 0, 0, action);
    }

    public void setAnimatedItem(int i, int kind, String text, Sprite anim, int action) {
        put(i, kind + 1, text, null, null, anim, 0, 0, action);
    }

    /** Shows the text and the alternative chosen by the value (0 first). */
    public void setChoice(int i, String text, Image[] imgs, String[] alt, Image[] altImgs, int action) {
        // The value indexes the alternatives, 0 to alt.length - 1.
        put(i, 3, text, alt, first(imgs), null, 0, alt.length - 1, action);
    }

    public void setAnimatedChoice(int i, String text, Sprite anim, String[] alt, Sprite altAnim, int action) {
        put(i, 3, text, alt, null, anim, 0, alt.length - 1, action);
    }

    /** Shows the text and the value, from..to. */
    public void setNumber(int i, String text, Image[] imgs, int from, int to, int action) {
        put(i, 3, text, null, first(imgs), null, from, to, action);
    }

    public void setAnimatedNumber(int i, String text, Sprite anim, int from, int to, int action) {
        put(i, 3, text, null, null, anim, from, to, action);
    }

    /** Shows text1 at value 0 and text2 at value 1; bit 0 of flags is the value to start with. */
    public void setDualText(int i, int flags, String text1, String text2, Image[] imgs, int extra, int action) {
        put(i, 3, null, new String[] {text1, text2}, first(imgs), null, 0, 1, action);
        // Set after put, which resets the value to min (0).
        this.values[i + 1] = flags & 1;
    }

    public void setAnimatedDualText(int i, int flags, String text1, String text2, Sprite anim, int extra, int action) {
        put(i, 3, null, new String[] {text1, text2}, null, anim, 0, 1, action);
        this.values[i + 1] = flags & 1;
    }

    /** Hides item i. */
    public void clearItem(int i) {
        // Kind 0 is skipped by layout, paint and selection; the row's other fields stay.
        this.kinds[i + 1] = 0;
        this.dirty = true;
    }

    /** Draws the item in this font while not selected. */
    public void setItemFont(int i, Font2 f) {
        this.itemFonts[i + 1] = f;
    }

    /**
     * Makes the item's own font blink: the durations (ms) take turns, the item font during the
     * even ones and the body font during the odd ones.
     */
    public void setTimings(int i, int[] t) {
        this.timings[i + 1] = t;
    }

    /** Soft key slot 0 or 1 gives the command cmd (-1 none). */
    public void setSoftKey(int cmd, int slot) {
        this.keys[slot] = cmd;
    }

    /** Selects item n, or the nearest selectable item after it, else before it. */
    public void setSelection(int n) {
        // Clamped and moved onto a selectable row only when layout runs.
        this.sel = n + 1;
        this.dirty = true;
    }

    /** The selected item, -1 when none. */
    public int getSelection() {
        if (this.dirty) {
            layout();
        }
        return this.sel - 1;
    }

    public void setValue(int i, int v) {
        this.values[i + 1] = v;
        this.dirty = true;
    }

    public int getValue(int i) {
        return this.values[i + 1];
    }

    public int getPreferredWidth(int max) {
        int m = 0;
        for (int i = 0; i < this.kinds.length; i++) {
            if (this.kinds[i] != 0) {
                // 1 << 20 is a width no line reaches, so only backslash-n pairs break the text.
                String[] l = rowLines(i, 1 << 20);
                for (int j = 0; j < l.length; j++) {
                    m = Math.max(m, rowFont(i).stringWidth(l[j]) + (this.kinds[i] == 3 ? 2 * arrowWidth() : 0));
                }
            }
        }
        return Math.min(m + 2 * this.pad, max);
    }

    public int getPreferredHeight(int width, int max) {
        this.w = width;
        layout();
        return Math.min(this.contentH, max);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.w = width;
        this.h = height;
        this.dirty = true;
    }

    private static int arrowWidth() {
        return prev == null ? 0 : prev.getWidth();
    }

    private String[] rowLines(int row, int width) {
        String s = this.texts[row];
        if (this.kinds[row] == 3) {
            // A number range shows the value itself: text "Bet" at value 5 gives "Bet 5".
            String v = this.alts[row] != null ? this.alts[row][this.values[row]] : "" + this.values[row];
            s = s == null ? v : s + " " + v;
        }
        return s == null ? new String[0] : wrapText(s, rowFont(row), width);
    }

    /** Wraps the rows to the width, places them and settles the selection and the scroll. */
    public void layout() {
        this.dirty = false;
        int yy = this.pad;
        for (int i = 0; i < this.kinds.length; i++) {
            this.rowY[i] = yy;
            if (this.kinds[i] != 0) {
                // Value rows lose an arrow's width on each side.
                String[] l = this.lines[i] = rowLines(i, this.w - 2 * this.pad - (this.kinds[i] == 3 ? 2 * arrowWidth() : 0));
                // A sprite's height counts before an image's; the row is as tall as the taller of
                // picture and text.
                int ih = this.anims[i] != null ? this.anims[i].getHeight() : this.images[i] != null ? this.images[i].getHeight() : 0;
                // With pad 4, a title of two 12-pixel lines and gap 6 is 30 tall; the next row
                // starts at 4 + 30 + 4 = 38.
                yy += (this.rowH[i] = Math.max(ih, l.length * rowFont(i).getHeight()) + (i == 0 ? this.gap : 0)) + this.pad;
            }
        }
        this.contentH = yy;
        // Clamped into 1..rows - 1; a panel with no items gives 0, and find then gives 0.
        this.sel = Math.min(Math.max(this.sel, 1), this.kinds.length - 1);
        int s = find(this.sel, 1);
        // Prefers the selectable row at or after it, else the nearest one before.
        this.sel = s > 0 ? s : find(this.sel, -1);
        // Content shorter than the panel gives scroll 0.
        this.scroll = Math.max(0, Math.min(this.scroll, yy - this.h));
        show();
    }

    /** The first selectable row from row i on in direction d, 0 when none. */
    private int find(int i, int d) {
        for (; i > 0 && i < this.kinds.length; i += d) {
            // Odd kinds (1 plain, 3 value) are selectable; 0 and 2 are not.
            if ((this.kinds[i] & 1) != 0) {
                return i;
            }
        }
        return 0;
    }

    /** Scrolls the selected row into view, its top first. */
    private void show() {
        if (this.sel > 0) {
            // Scrolls just enough to show the row's bottom; when the row is taller than the panel,
            // its top wins.
            this.scroll = Math.min(Math.max(this.scroll, this.rowY[this.sel] + this.rowH[this.sel] - this.h), this.rowY[this.sel]);
        }
    }

    /** Puts the panel's soft keys on the device. */
    public void activate() {
        Device.clearSoftKeys();
        Device.setSoftKey(this.keys[0], 0);
        // Both pass flags 0; Device.setSoftKey chooses the side from each command's behaviour, not
        // the slot.
        Device.setSoftKey(this.keys[1], 0);
    }

    /** Drops a result not yet taken. */
    public void close() {
        this.result = null;
    }

    /**
     * Type 0 key presses: 2 and 8 move the selection, or scroll when no selectable item lies that
     * way; 4 and 6 change a value item; 5 fires. Type 3: one of the soft-key commands.
     */
    public void keyPressed(int code, int type) {
        if (type == 3) {
            if (code == this.keys[0] || code == this.keys[1]) {
                // A positive command (select) fires the selected item as 5 does.
                boolean fires = Device.getKeyAction(code) == 0 && this.sel > 0 && this.actions[this.sel] >= 0;
                this.result = fires ? new int[] {1, this.actions[this.sel]} : new int[] {0, code};
            }
        } else if (type == 0) {
            if (this.dirty) {
                layout();
            }
            int k = Device.getKeyNumber(code);
            if (k == '2' || k == '8') {
                // '2' gives -1 (up), '8' gives +1 (down).
                int d = (k - '5') / 3;
                // With nothing selected, the keys only scroll.
                int n = this.sel > 0 ? find(this.sel + d, d) : 0;
                if (n > 0) {
                    this.sel = n;
                    show();
                } else {
                    // One header-font line per press, clamped as in layout.
                    this.scroll = Math.max(0, Math.min(this.scroll + d * font(1).getHeight(), this.contentH - this.h));
                }
            } else if (this.sel > 0) {
                if (this.kinds[this.sel] == 3 && (k == '4' || k == '6')) {
                    // '4' subtracts 1 and '6' adds 1.
                    int v = this.values[this.sel] + k - '5';
                    // Wraps around: past max goes to min, below min to max.
                    this.values[this.sel] = v > this.maxs[this.sel] ? this.mins[this.sel] : v < this.mins[this.sel] ? this.maxs[this.sel] : v;
                    this.dirty = true;
                    // Changing a value also fires the item's action.
                    k = '5';
                }
                // A negative action means the item does nothing when fired.
                if (k == '5' && this.actions[this.sel] >= 0) {
                    this.result = new int[] {1, this.actions[this.sel]};
                }
            }
        }
    }

    /** Runs the animations; returns {1, action} after an item fired, {0, cmd} after a soft key, once. */
    public int[] update(int dt) {
        this.time += dt;
        for (int i = 0; i < this.anims.length; i++) {
            if (this.anims[i] != null) {
                this.anims[i].update(dt);
            }
        }
        int[] r = this.result;
        // Cleared so each result is reported only once.
        this.result = null;
        return r;
    }

    public void paintAt(Graphics g, int x, int y) {
        this.x = x;
        this.y = y;
        paint(g);
    }

    public void paint(Graphics g) {
        if (this.dirty) {
            layout();
        }
        int x = this.x;
        int w = this.w;
        if (this.type > 3) {
            fillGradient(g, x, this.y, w, this.h, 0xffffff, 0xca70e7, 1);
            g.setColor(0);
            g.drawRect(x, this.y, w - 1, this.h - 1);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, which is restored after the rows are drawn.
        g.clipRect(x, this.y, w, this.h);
        int anchor = this.align == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        for (int i = 0; i < this.kinds.length; i++) {
            int k = this.kinds[i];
            if (k != 0) {
                int aw = k == 3 ? arrowWidth() : 0;
                // Left-aligned rows start after the arrow's space, so the text clears the left
                // arrow.
                int ax = this.align == 1 ? x + w / 2 : x + this.pad + aw;
                int ry = this.y + this.rowY[i] - this.scroll;
                // The fonts may all be the same, so a bar marks the selected row.
                if (i == this.sel && k != 2) {
                    g.setColor(16672512);
                    g.fillRect(x, ry, w, this.rowH[i]);
                }
                if (this.anims[i] != null) {
                    this.anims[i].paint(g, ax, ry);
                } else if (this.images[i] != null) {
                    g.drawImage(this.images[i], ax, ry, anchor);
                }
                boolean on = true;
                int[] t = this.timings[i];
                if (t != null) {
                    int sum = 0;
                    for (int j = 0; j < t.length; j++) {
                        sum += t[j];
                    }
                    // With t = {300, 200}: time 650 gives m 150 in slot 0 (item font); time 420
                    // gives m 120 in slot 1 (body font).
                    int m = this.time % sum;
                    int j = 0;
                    while (m >= t[j]) {
                        m -= t[j++];
                    }
                    on = (j & 1) == 0;
                }
                // The selected row always uses font 0, so blinking shows only while the row is
                // unselected.
                Font2 f = k == 2 ? font(1) : i == this.sel ? font(0) : this.itemFonts[i] != null && on ? this.itemFonts[i] : font(2);
                String[] l = this.lines[i];
                for (int j = 0; j < l.length; j++) {
                    // Lines are spaced by the layout font, so rows keep the heights layout gave
                    // them.
                    f.drawString(g, l[j], ax, ry + j * rowFont(i).getHeight(), anchor);
                }
                if (i == this.sel && aw > 0) {
                    // The arrows sit inside the padding at each edge of the selected value row.
                    prev.paint(g, x + this.pad, ry);
                    next.paint(g, x + w - this.pad - aw, ry);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Fills the rectangle from color1 to color2: mode 1 left to right, mode 4 from color1 in the
     * middle out to color2 at the top and bottom, any other mode top to bottom.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int mode) {
        int n = mode == 1 ? w : h;
        for (int i = 0; i < n; i++) {
            // Mode 4: t is n at both edges and 0 in the middle.
            int t = mode == 4 ? Math.abs(2 * i - n) : i;
            int c = 0;
            for (int s = 0; s < 24; s += 8) {
                int a = color1 >> s & 255;
                // Each 8-bit channel is mixed on its own; a channel going 0 to 255 over n = 4
                // gives 0, 63, 127, 191.
                c |= a + ((color2 >> s & 255) - a) * t / n << s;
            }
            g.setColor(c);
            if (mode == 1) {
                g.drawLine(x + i, y, x + i, y + h - 1);
            } else {
                g.drawLine(x, y + i, x + w - 1, y + i);
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width, at spaces and at each backslash-n pair. A
     * word wider than width keeps a line of its own. Gives at least one line.
     */
    public static String[] wrapText(String text, Font2 font, int width) {
        Vector v = new Vector();
        // Appended so the last paragraph ends like the others; the break is the two characters
        // backslash and n, not a newline.
        text += "\\n";
        int p;
        while ((p = text.indexOf("\\n")) >= 0) {
            // The trailing space lets the loop take the last word.
            String para = text.substring(0, p) + " ";
            text = text.substring(p + 2);
            String line = null;
            int q;
            while ((q = para.indexOf(' ')) >= 0) {
                String word = para.substring(0, q);
                para = para.substring(q + 1);
                // Repeated spaces give empty words, which keep the extra spaces.
                String s = line == null ? word : line + " " + word;
                // A word starts a new line only when the line already holds text, so an overwide
                // word stays whole.
                if (line != null && font.stringWidth(s) > width) {
                    v.addElement(line);
                    s = word;
                }
                line = s;
            }
            // An empty paragraph adds "", so empty text still gives one line.
            v.addElement(line);
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
}
