import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as the host starts and joins it: CasinoMIDlet, the canvas's loop, keys, soft keys and
 * hide/show through the canvas. From the first start through the settings into play and the pause menu.
 */
public class StartFlowTest {
    /**
     * One Driver runs the whole flow, so each step starts from the node the step before it left.
     */
    private static Driver d;

    @BeforeClass
    public static void boot() {
        d = Driver.live();
    }

    @Test
    public void firstStartSettingsThenPauseContinueAndBackReturnToPlayAndHidingPauses() {
        d.at(6).key('8').key('5').at(5);
        assertEquals("Ja", Device.getText(218));
        // The first start leaves the sound-mode screen with mode 3. Leaving the settings screen
        // then sets it to 0.
        d.key('5').at(21).key('5').at(38).key('5').at(0);
        assertEquals(3, Device.getSoundMode());
        // The main menu starts on "Play"; settings is the next visible item.
        d.key('8').key('5').at(3);
        assertEquals(13, Device.softKeyCommands[1]);
        d.key('6').at(3);
        assertEquals(0, Device.getSoundMode());
        // Command 13 leaves settings for node 0, and only then is the settings record written with
        // the new mode.
        d.command(13).at(0);
        assertNotNull(Device.loadRecord("settings"));
        assertEquals(1, Device.loadRecord("settings")[0]);

        // Classic Slots, its bet (8): 6 raises the bet only while the game is in play.
        d.key('2').key('5').at(27).key('5').inGame().hints().key('8').hints();
        int bet = Game.getBet(true);
        // From the pause menu (8), 5 returns to play (27). After 10 frames, 6 raises the bet by
        // 10.
        d.command(9).at(8).key('5').at(27).run(10).key('6');
        assertEquals(27, d.node());
        assertEquals(bet += 10, Game.getBet(true));
        // Command 13 on the pause menu also resumes play, and the bet still rises by 10.
        d.command(9).at(8).command(13).at(27).run(10).key('6');
        assertEquals(bet += 10, Game.getBet(true));

        // Hiding pauses; showing again stays on the pause menu.
        d.canvas.hideNotify();
        // hideNotify alone moves the canvas to the pause node 8.
        d.at(8);
        d.canvas.showNotify();
        d.run(10);
        assertEquals(8, d.node());
    }
}
