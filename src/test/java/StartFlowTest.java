import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start flow through the screen script to the main menu, the settings, and a second start. */
public class StartFlowTest {
    @BeforeClass
    public static void boot() {
        Driver.boot(null);
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenSettingsAreKept() {
        Driver d = new Driver().at(6);
        d.key('8').key('5').at(5);
        assertEquals("Ja", Device.getText(218));
        d.key('5').at(21).key('5').at(38).key('5').at(0);
        assertEquals(3, Device.getSoundMode());
        // The main menu starts on "Play"; settings is the next visible item.
        d.key('8').key('5').at(3);
        assertEquals(13, Device.softKeyCommands[1]);
        d.key('6').at(3);
        assertEquals(0, Device.getSoundMode());
        d.command(13).at(0);
        assertNotNull(Device.loadRecord("settings"));
        assertEquals(1, Device.loadRecord("settings")[0]);

        // A second start skips the language list: straight to "enable sound?".
        Driver again = new Driver().at(5);
        assertEquals("Nein", Device.getText(219));
        assertEquals(0, Device.loadRecord("sound")[0]);
        again.key('8').key('5').at(21);
    }
}
