/*
 * Checks the Device helpers the screens use: text lookup by id and by language, placeholder
 * formatting, null results for absent resources and records, key-code mapping and soft-key slots.
 * The tests read shared static state, so boot constructs a Driver first, which creates the
 * program's canvas that keysAndSoftKeys then reads through InputHandler.instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The string, format, resource, record, key and soft-key rules the screens rest on. */
public class DeviceTest {
    @BeforeClass
    public static void boot() {
        Driver.boot(null);
        new Driver();
    }

    @Test
    public void textsByLanguageAndFormat() {
        Device.selectLocale(0);
        // Ids outside the table, whether negative or far too large, give an empty string instead
        // of throwing.
        assertEquals("", Device.getText(-1));
        assertEquals("", Device.getText(-2));
        assertEquals("", Device.getText(100000));
        // Text 260 holds the language code, so it shows which language table is active.
        assertEquals("en", Device.getText(260));
        Device.setLanguage("de");
        assertEquals(1, Device.getDefaultLanguage());
        assertEquals("de", Device.getText(260));
        // Every occurrence of {n} becomes the n-th argument, so {0} is replaced twice and {1}
        // once.
        assertEquals("a 7 b 7 c x", Device.format("a {0} b {0} c {1}", new String[] {"7", "x"}));
    }

    @Test
    public void absentResourcesAndRecordsAreNull() {
        assertNull(Device.loadResource(123));
        assertNull(Device.openStream(123));
        assertNull(Device.loadImage(65538));
        assertNull(Device.loadRecord("x"));
    }

    @Test
    public void keysAndSoftKeys() {
        assertEquals(Canvas.KEY_NUM7, Device.getKeyNumber(Canvas.KEY_NUM7));
        assertEquals(Canvas.KEY_POUND, Device.getKeyNumber(Canvas.KEY_POUND));
        Canvas c = InputHandler.instance;
        assertEquals(Canvas.KEY_NUM2, Device.getKeyNumber(c.getKeyCode(Canvas.UP)));
        assertEquals(Canvas.KEY_NUM6, Device.getKeyNumber(c.getKeyCode(Canvas.RIGHT)));
        assertEquals(Canvas.KEY_NUM5, Device.getKeyNumber(c.getKeyCode(Canvas.FIRE)));
        // A code that maps to no key comes back unchanged.
        assertEquals(13, Device.getKeyNumber(13));
        Device.registerCommand(40, 230, null, 0);
        Device.registerCommand(41, 231, null, 2);
        // Every setSoftKey call passes 0, yet 40 is expected in slot 0 and 41 in slot 1; 42 was
        // never registered and leaves both slots as they were.
        Device.setSoftKey(41, 0);
        Device.setSoftKey(40, 0);
        Device.setSoftKey(42, 0);
        assertArrayEquals(new int[] {40, 41}, Device.softKeyCommands);
        Device.clearSoftKeys();
        // After clearing, -1 marks each empty slot.
        assertArrayEquals(new int[] {-1, -1}, Device.softKeyCommands);
    }
}
