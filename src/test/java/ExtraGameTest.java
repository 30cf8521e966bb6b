import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game type 3 (ExtraGame, game-list entry 6): its table, the rules overlay, and select back to the list. */
public class ExtraGameTest {
    @BeforeClass
    public static void boot() {
        Driver.boot(null);
    }

    private static int state(Driver d) {
        return (Integer) Driver.get(d.menu(), "activeState");
    }

    @Test
    public void entrySixShowsItsTitleAndRulesAndSelectGoesBackToTheList() {
        Driver d = new Driver().startGame(6);
        assertTrue(d.game() instanceof ExtraGame);
        assertEquals(Device.getText(54), Driver.get(ExtraGame.class, "title"));
        // Pause menu (node 8), item 1: the rules overlay (state 7); select returns to the pause menu.
        d.command(9).at(8).key('8').key('5').at(27);
        assertEquals(7, state(d));
        d.key('5').at(8).key('2').key('5').at(27);
        assertTrue(d.menu().isStableInGame());
        d.key('5').run(2);
        assertEquals(0, state(d));
        assertEquals(1000, Haptics.getValue());
    }
}
