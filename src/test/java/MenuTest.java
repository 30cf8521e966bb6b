import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of the screen script: main menu entries, settings, pause menu, and the history. */
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Driver.boot(null);
    }

    /** A first start (no language stored) up to the main menu: English, sound off. */
    static Driver start() {
        // A null settings record is a first start: no language is stored yet.
        Device.saveRecord("settings", null, 0);
        // First start: node 6, then 5, then 8 and 5 at node 5, then 21 and 38 before the main
        // menu.
        return new Driver().at(6).key('5').at(5).key('8').key('5').at(21).key('5').at(38).key('5').at(0);
    }

    static GraphicsUtil panel(Driver d, int node) {
        return ((GraphicsUtil[]) Driver.get(d.scene(), "states"))[node];
    }

    static String text(Driver d, int node, int row) {
        return ((String[]) Driver.get(panel(d, node), "texts"))[row];
    }

    static int history(Driver d) {
        return (Integer) Driver.get(d.scene(), "historySize");
    }

    @Test
    public void mainMenuEntriesLeadWhereTheScriptSaysAndBackReturnsThroughTheHistory() {
        Driver d = start();
        // No back key where the history is empty.
        assertEquals(0, history(d));
        // Soft key slot 1 holds the back command, and -1 means no command.
        assertEquals(-1, Device.softKeyCommands[1]);
        assertEquals(2, panel(d, 0).getSelection());
        // Without Key-Check the key sequence does nothing.
        d.keys("24466639");
        assertFalse((Boolean) Driver.get(GameScreen.class, "showBounds"));

        // Settings, language: the texts change at once.
        d.keys("85").at(3).keys("85").at(7);
        // Each node entered adds one to the history, and back removes one.
        assertEquals(2, history(d));
        d.keys("85").at(3);
        assertEquals(1, history(d));
        assertEquals("Einstellungen", text(d, 3, 0));
        assertEquals(4, panel(d, 3).getSelection());
        d.keys("5").at(7).keys("25").at(3);
        assertEquals("Settings", text(d, 3, 0));

        // Help: the index and each page, back to the entry it came from.
        d.command(13).at(0).keys("85").at(1);
        for (int page = 12; page <= 16; page++) {
            d.key('5').at(page);
            assertEquals(2, history(d));
            // Back returns to the help index; 8 moves on to the next page.
            d.command(13).at(1).key('8');
        }
        d.command(13).at(0);
        assertEquals(7, panel(d, 0).getSelection());
        d.keys("85").at(2);
        assertEquals(Device.getText(240), text(d, 2, 1));
        d.command(13).at(0).keys("85").at(35);
        // Exit leaves the canvas frozen.
        assertTrue(d.canvas.frozen);
    }

    @Test
    public void pauseMenuRulesSoundAndQuitGame() {
        Driver d = new Driver().startGame(3).hints();
        // Rules: the game's rules overlay; OK returns to the pause menu.
        d.command(9).at(8).keys("85").at(27);
        assertEquals(7, Driver.get(GameStateMachine.class, "activeState"));
        d.command(1).at(8).keys("8886");
        // The sound mode is saved at once, in byte 0 of the record "sound".
        assertEquals(3, Device.getSoundMode());
        assertEquals(3, Device.loadRecord("sound")[0]);
        // Quit game: the game list.
        d.keys("25").at(27);
        assertEquals(0, Driver.get(GameStateMachine.class, "activeState"));
        d.command(13).at(0);
    }
}
