import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Baccarat (game-list entries 10 and 11), with the deck stacked before each deal. */
public class BaccaratTest {
    /**
     * Tests share one driver and bankroll, so each test measures from the bankroll it starts with.
     */
    private static Driver d;
    private static int offers;

    @BeforeClass
    public static void boot() {
        Driver.boot(null);
        d = new Driver().startGame(10).hints();
    }

    private static Object get(String name) {
        return Driver.get(BattleScreen.class, name);
    }

    private static int phase() {
        // Private fields are read by name, so renaming them breaks these tests.
        return (Integer) get("phase");
    }

    private static int[] bets() {
        return (int[]) get("playerBets");
    }

    private static int cards(int side) {
        // Side 1 holds the Player's cards and side 0 the Banker's.
        return ((int[][]) get("cardCounts"))[side][0];
    }

    private static int state() {
        return (Integer) Driver.get(GameStateMachine.class, "activeState");
    }

    /** Runs frames until the condition holds, failing after five seconds. */
    private static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stuck in phase " + phase());
            }
            d.frame();
        }
    }

    /** New bets (multiples of 10): 2 moves from Player to Banker to Tie, 6 adds 10. */
    private static void bet(int player, int banker, int tie) {
        d.key('8');
        until(() -> phase() == 3);
        int[] v = {player, banker, tie};
        for (int i = 0; i < 3; i++) {
            for (int n = v[i]; n > 0; n -= 10) {
                d.key('6');
            }
            d.key('2');
        }
    }

    /** Deals (5) these cards in order: P, B, P, B, then the third cards; answers offers with key. */
    private static int deal(char offer, int... values) {
        d.key('5');
        // Phase 7 with no Player card dealt yet is the last point where the deck can be stacked.
        until(() -> phase() == 7 && cards(1) == 0);
        Game.initData(0, 6);
        for (int i = 0; i < values.length; i++) {
            // Card i comes from its own block of 13 at 52 and above, so no swap moves a card
            // already placed. For example, i 1 and value 10 take index 74.
            Game.swapPacked(i, 52 + 13 * i + values[i] - 1);
        }
        offers = 0;
        until(() -> {
            // Phase 9 is the draw offer; phase 19, below, ends the round.
            if (phase() == 9) {
                // one more frame: the first offer opens hint 53
                d.frame();
                if (!Driver.hint()) {
                    offers++;
                    d.key(offer);
                }
            }
            // A hint dialog is closed with 5 before play goes on.
            if (Driver.hint()) {
                d.key('5');
            }
            return phase() == 19;
        });
        return Haptics.getBankroll();
    }

    /** Quits to the game list (pause menu, item 2) and starts the entry. */
    private static void enter(int entry) {
        // The pause menu's item 2 leads to the game list, where twelve presses of 8 reach entry 11
        // and one press of 2 goes back to 10.
        d.command(9).at(8).key('8').key('8').key('5').at(27).keys("888888888888");
        if (entry == 10) {
            d.key('2');
        }
        d.key('5');
        until(() -> d.menu().isStableInGame() && phase() == 3);
    }

    @Test
    public void roundFromTheGameListPaysTheWinnerAndRebetsOnFive() {
        int bank = Haptics.getBankroll();
        bet(20, 0, 0);
        // Player 4+4 = 8 against Banker 10+9 = 9.
        assertEquals(bank - 20, deal('4', 4, 10, 4, 9));
        // 5 bets 20 again. Player 8 against 2+3 = 5: the stake comes back doubled; the message
        // shows the amount.
        assertEquals(bank, deal('4', 4, 2, 4, 3));
        assertEquals(40, ((int[]) Driver.get(Game.class, "laneValue"))[4]);
        assertEquals("$", ((String[][]) Driver.get(Game.class, "laneLines"))[4][1]);
        // Command 27 toggles the key labels; the pause menu's Rules item opens the overlay (7).
        Object labels = Driver.get(Game.class, "showDetails");
        d.command(27);
        assertTrue(!labels.equals(Driver.get(Game.class, "showDetails")));
        d.command(9).at(8).key('8').key('5').at(27);
        until(() -> state() == 7);
        d.key('5').at(8).key('5').at(27);
        until(() -> state() == 1);
    }

    @Test
    public void bankerDrawsByThePlayersThirdCard() {
        // {Player's third card, highest Banker score that draws}; one more stands.
        int[][] rule = {{2, 4}, {5, 5}, {7, 6}, {8, 2}, {1, 3}, {13, 3}};
        for (int i = 0; i < rule.length; i++) {
            for (int b = rule[i][1]; b <= rule[i][1] + 1; b++) {
                bet(10, 0, 0);
                // Player 10+10 = 0 draws the row's card. The Banker makes 1+(b-1) = b, and its
                // third card, a 10, adds nothing.
                deal('4', 10, 1, 10, b - 1, rule[i][0], 10);
                assertEquals(3, cards(1));
                assertEquals("third " + rule[i][0] + ", banker " + b, b == rule[i][1] ? 3 : 2, cards(0));
            }
        }
    }

    @Test
    public void playerDrawsOnFiveStandsOnSixAndEightOrNineStops() {
        // card counts Player, Banker
        int[][][] rounds = {
                {{1, 4, 4, 2, 2}, {3, 2}}, {{3, 2, 3, 3, 10}, {2, 3}}, {{4, 3, 3, 3}, {2, 2}},
                {{9, 1, 10, 2}, {2, 2}}, {{1, 4, 2, 4}, {2, 2}}};
        for (int i = 0; i < rounds.length; i++) {
            bet(10, 0, 0);
            deal('4', rounds[i][0]);
            assertEquals("round " + i, rounds[i][1][0], cards(1));
            assertEquals("round " + i, rounds[i][1][1], cards(0));
        }
    }

    @Test
    public void sidesPayTwiceTieEightTimesAndLosesTheSideBets() {
        int bank = Haptics.getBankroll();
        bet(0, 20, 0);
        // Banker K+7 = 7 against Player 6
        assertEquals(bank += 20, deal('4', 3, 13, 3, 7));
        bet(0, 20, 10);
        // 6 against 6
        assertEquals(bank += 80 - 30, deal('4', 3, 3, 3, 3));
        // 5 keeps the bets; Player 7 against 6
        assertEquals(bank -= 30, deal('4', 3, 3, 4, 3));
    }

    @Test
    public void doubleOfferInVariantOneDoublesTheStakeOnce() {
        enter(11);
        bet(10, 0, 0);
        int bank = Haptics.getBankroll();
        // Player 0 draws 5, then Banker 3 draws by it: one offer for both draws; 6 doubles.
        assertEquals(bank + 20, deal('6', 10, 1, 10, 2, 5, 10));
        assertEquals(1, offers);
        assertEquals(20, bets()[0]);
        // The next round bets 10 again; 4 declines.
        assertEquals(bank + 30, deal('4', 10, 1, 10, 2, 5, 10));
        enter(10);
        bet(10, 0, 0);
        deal('6', 10, 1, 10, 2, 5, 10);
        // Variant 0 (entry 10) makes no double offer.
        assertEquals(0, offers);
    }
}
