import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules in Game that every game rests on: the packed deck, the shuffle, the bet value, money. */
public class GameRulesTest {
    @Before
    public void fresh() {
        // Game and Haptics keep static state, so each test starts from the reset profile and the
        // main balance.
        Haptics.reset();
        Game.useSecondaryCredits = false;
    }

    /** Each entry as group * 16 + value, in deck order. */
    private static int[] deck() {
        int[] d = new int[Game.entryCount];
        for (int i = 0; i < d.length; i++) {
            // The same encoding as the expected values: group * 16 + value.
            d[i] = Game.getSuit(Game.readPacked(i)) * 16 + Game.getRank(Game.readPacked(i));
        }
        return d;
    }

    @Test
    public void packedDeckHoldsFiftyTwoDistinctCardsPerDeckThenTheExtras() {
        Game.initData(2, 3);
        // initData(2, 3) gives three decks of 54 entries: 52 cards and two extras each.
        assertEquals(3 * 54, Game.entryCount);
        int[] d = deck();
        for (int k = 0; k < 3; k++) {
            boolean[] seen = new boolean[64];
            for (int i = 0; i < 52; i++) {
                int c = d[k * 54 + i];
                assertFalse(seen[c]);
                seen[c] = true;
                // In deck order, entry i holds group i / 13 and value i % 13 + 1: i = 14 gives 16
                // + 2 = 18.
                assertEquals(i / 13 * 16 + i % 13 + 1, c);
            }
            // the extras: value 0, groups 0 and 1
            assertEquals(0, d[k * 54 + 52]);
            assertEquals(16, d[k * 54 + 53]);
        }
        // A swap exchanges just the two entries, even within one packed word; -1 leaves the deck.
        Game.swapPacked(1, 2);
        Game.swapPacked(-1, 5);
        // Entries 1 and 2 held 2 and 3; after the swap they hold 3 and 2.
        d[1] = 3;
        d[2] = 2;
        assertEquals(java.util.Arrays.toString(d), java.util.Arrays.toString(deck()));
        // readNext starts at entry 0, and swapPacked does not move it: 1, then the swapped 3.
        assertEquals(1, Game.readNext());
        assertEquals(3, Game.readNext());
    }

    @Test
    public void shuffleIsAPermutationOfTheDeck() {
        Game.initData(0, 2);
        int[] before = deck();
        // A fixed seed makes the shuffle, and this assertion, the same on every run.
        Game.random = new Random(7);
        Game.shufflePacked();
        int[] after = deck();
        assertFalse(java.util.Arrays.equals(before, after));
        java.util.Arrays.sort(before);
        java.util.Arrays.sort(after);
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));
    }

    @Test
    public void betValueStaysBetweenMinimumAndBankrollRoundedToTheStep() {
        Game.betStep = 10;
        Game.setMinBet(10);
        Haptics.addAmount(234);
        // 1000 + 234 = 1234, rounded down to the step of 10: 1230.
        assertEquals(1230, Game.getMaxBet(true));
        assertEquals(1230, Game.setBet(5000, true));
        assertEquals(10, Game.setBet(3, true));
        assertEquals(40, Game.setBet(40, true));
        assertEquals(40, Game.getBet(true));
        // Below one step the maximum is 1, and the minimum still wins.
        Haptics.addAmount(-1228);
        // 1234 - 1228 = 6, which is below one step.
        assertEquals(1, Game.getMaxBet(true));
        assertEquals(10, Game.setBet(0, true));
        Game.setMinBet(0);
        assertEquals(0, Game.setBet(0, true));
    }

    @Test
    public void stakesLeaveTheBankrollAndWinningsComeBack() {
        Game.takeCredits(30);
        // 1000 - 30 = 970, then 970 + 60 = 1030.
        assertEquals(970, Haptics.getBankroll());
        Game.addWinnings(60, true, false);
        assertEquals(1030, Haptics.getBankroll());
        // Out of the game, amounts go to the other balance; past 10^9 they are dropped.
        int other = Game.getCredits(false);
        Game.addCredits(50, false);
        Game.addCredits(1000000000, false);
        // Only the 50 arrives; the amount past 10^9 is dropped, and the bankroll does not move.
        assertEquals(other + 50, Game.getCredits(false));
        assertEquals(1030, Haptics.getBankroll());
    }
}
