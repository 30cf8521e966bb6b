/*
 * Checks GraphicsUtil as a menu panel. menu builds a panel with a plain item, an unset slot, a
 * two-value choice, a text item and a soft key. Key presses then move the selection or change
 * values, and update(0) hands out each result once as a pair such as {1, 18} for a choice or {0,
 * 13} for a command, and returns null when nothing is pending. boot sets up Device and one default
 * Font2 for all three panel fonts, so that wrapping and layout have a font to measure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The panel's selection, value and result rules that every menu rests on. */
public class WidgetTest {
    @BeforeClass
    public static void boot() throws java.io.IOException {
        Driver.boot(null);
        new Driver();
        font = new Font2(null, null, Font.getDefaultFont(), 0, -1);
        GraphicsUtil.setDefaultFonts(font, font, font);
    }

    private static Font2 font;

    private static GraphicsUtil menu() {
        GraphicsUtil p = new GraphicsUtil();
        // Four item slots; slot 1 is never set, so moving down from Play skips it.
        p.init(1, 4, 3);
        p.setItem(0, 0, "Play", null, 7);
        p.setChoice(2, "Sound", null, new String[] {"Off", "On"}, null, 18);
        p.setItem(3, 1, "a text", null, 9);
        p.setSoftKey(13, 1);
        p.setBounds(0, 0, 176, 176);
        p.setSelection(0);
        return p;
    }

    @Test
    public void movingSkipsHiddenAndTextItems() {
        GraphicsUtil p = menu();
        assertEquals(0, p.getSelection());
        p.keyPressed('8', 0);
        assertEquals(2, p.getSelection());
        p.keyPressed('8', 0);
        assertEquals(2, p.getSelection());
        p.keyPressed('2', 0);
        p.keyPressed('2', 0);
        assertEquals(0, p.getSelection());
    }

    @Test
    public void valuesChangeWithFourAndSixAndFire() {
        GraphicsUtil p = menu();
        p.setSelection(2);
        p.keyPressed('6', 0);
        assertEquals(1, p.getValue(2));
        assertArrayEquals(new int[] {1, 18}, p.update(0));
        assertNull(p.update(0));
        p.keyPressed('6', 0);
        assertEquals(0, p.getValue(2));
        p.keyPressed('6', 1);
        p.update(0);
        // A 4 pressed with the second argument 1 after the 6 leaves nothing pending for update.
        p.keyPressed('4', 1);
        assertNull(p.update(0));
    }

    @Test
    public void softKeysGiveCommandsOrFireTheSelection() {
        GraphicsUtil p = menu();
        p.keyPressed(13, 3);
        assertArrayEquals(new int[] {0, 13}, p.update(0));
        p.keyPressed(27, 3);
        assertNull(p.update(0));
        Device.registerCommand(0, 229, null, 0);
        p.setSoftKey(0, 0);
        p.keyPressed(0, 3);
        assertArrayEquals(new int[] {1, 7}, p.update(0));
        p.keyPressed('5', 0);
        p.close();
        assertNull(p.update(0));
    }

    @Test
    public void wrapTextBreaksAtMarksAndWidth() {
        String[] lines = GraphicsUtil.wrapText("one two three\\nfour", font, 2000);
        assertArrayEquals(new String[] {"one two three", "four"}, lines);
        // Width 1 holds no word, so each of the three words lands on its own line.
        assertEquals(3, GraphicsUtil.wrapText("one two three", font, 1).length);
    }
}
