/*
 * Drives the program to check the profile Haptics keeps, meaning the bankroll and the shown-hint
 * flags. It survives an exit and a restart, returns to the starting profile after the settings
 * reset or a record too short to read, and is refilled once the bankroll runs out. savedValue
 * reads the first four bytes of the "gamedata" record as a big-endian int, which the tests compare
 * with the bankroll.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved profile (Haptics): the bankroll and the hints in play, saved, reset and refilled. */
public class ProfileTest {
    @BeforeClass
    public static void boot() {
        Driver.boot(null);
    }

    static int savedValue() {
        byte[] b = Device.loadRecord("gamedata");
        // Only the low bytes are masked with 255 so they cannot sign-extend; bytes 0, 0, 3, -24
        // give 1000.
        return b[0] << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    @Test
    public void exitSavesTheProfileAndARestartLoadsTheBankrollAndTheHints() {
        Driver d = new Driver().startGame(0).hints();
        Haptics.addAmount(123);
        // Pause, main menu, exit: the program ends with the profile saved.
        int value = Haptics.getBankroll();
        // Copied so the snapshot stays apart from the live field across the reset below.
        boolean[] shown = (boolean[]) ((boolean[]) Driver.get(Haptics.class, "shown")).clone();
        // Command 9 opens the pause menu (node 8), its last entry leads to the main menu (0), and
        // that menu's last entry ends at node 35 with the canvas frozen.
        d.command(9).at(8).keys("88885").at(0).keys("88885").at(35);
        assertTrue(d.canvas.frozen);
        assertEquals(value, savedValue());
        // A new run starts with the class's defaults and loads the record.
        Haptics.reset();
        // By node 5 the new run has loaded the record.
        new Driver().at(5);
        assertEquals(value, Haptics.getBankroll());
        assertArrayEquals(shown, (boolean[]) Driver.get(Haptics.class, "shown"));
    }

    @Test
    public void resetProgressAndADamagedRecordGiveTheStartingProfile() {
        // With no settings stored, start-up takes the first-start path through the language
        // choice.
        Device.saveRecord("settings", null, 0);
        Driver d = new Driver().at(6).key('5').at(5).key('8').key('5').at(21).key('5').at(38).key('5').at(0);
        Haptics.addAmount(123);
        Haptics.markShown(3);
        // Settings, reset progress, yes.
        d.keys("85").at(3).keys("885").at(4).key('5').at(3);
        assertEquals(1000, Haptics.getBankroll());
        assertFalse(Haptics.wasShown(3));
        assertEquals(1000, savedValue());

        Haptics.addAmount(77);
        Haptics.markShown(5);
        // A three-byte record is too short for the bankroll, and loading it gives the starting
        // profile.
        Device.saveRecord("gamedata", new byte[] {0, 0, 4}, 0);
        new Driver().at(5);
        assertEquals(1000, Haptics.getBankroll());
        assertFalse(Haptics.wasShown(5));
    }

    @Test
    public void runningOutOfMoneyLeadsThroughScreens36And37BackToPlay() {
        Driver d = new Driver().startGame(0).hints();
        Haptics.takeStake(Haptics.getBankroll());
        d.at(37);
        assertEquals(Device.getText(57), ((String[]) Driver.get(Driver.get(GameScreen.class, "subPanel"), "texts"))[1]);
        // The bankroll is already refilled by the time screen 37 shows.
        assertEquals(1000, Haptics.getBankroll());
        d.key('5').at(0).key('5').at(27).key('5');
        // Message 43 (the refill) shows once, before the game goes on.
        for (int i = 0; i < 200 && (Integer) Driver.get(GameStateMachine.class, "activeState") != 9; i++) {
            d.frame();
        }
        assertEquals(9, Driver.get(GameStateMachine.class, "activeState"));
        d.key('5').run(5);
        // After message 43 closes, no further refill message is pending.
        assertFalse(Haptics.isTriggered());
        assertTrue(d.menu().isStableInGame());
    }
}
