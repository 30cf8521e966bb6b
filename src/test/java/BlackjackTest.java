import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Blackjack, game-list entries 7-9, played through the program with stacked decks: each test
 * starts from a fresh profile (bankroll 1000, no hint seen) and enters its game from the list.
 */
public class BlackjackTest {
    /**
     * One driver per class, made once; each test starts its own game through enter, because the
     * program's state runs on from one test to the next.
     */
    static Driver d;

    @BeforeClass
    public static void boot() {
        Driver.boot(null);
        d = new Driver().startGame(7);
    }

    static int phase() {
        return (Integer) Driver.get(BlackjackScreen.class, "phase");
    }

    static int menuIndex() {
        return (Integer) Driver.get(GameStateMachine.class, "menuIndex");
    }

    /** Leaves the game (pause menu, quit) or the main menu for the game list and starts entry n. */
    static void enter(int n) {
        // Node 0 is the main menu, where 5 opens the game list; in play, the pause menu's quit
        // leads back to it.
        if (d.node() == 0) {
            d.key('5');
        } else if (d.menu().isPlaying()) {
            // Pause is not offered while a hint box is open
            d.hints().command(9).at(8).keys("885");
        }
        d.at(27);
        // The list is usable only once activeState is back to 0, so frames run until then.
        while ((Integer) Driver.get(GameStateMachine.class, "activeState") != 0) {
            d.frame();
        }
        while (menuIndex() != n) {
            // 8 moves down the list (index up) and 2 moves up, until entry n is selected.
            d.key(menuIndex() < n ? '8' : '2');
        }
        // The profile is reset just before the game starts, so every test begins with bankroll
        // 1000 and no hint seen.
        Haptics.reset();
        d.key('5').inGame();
    }

    /** Runs frame by frame to the phase, closing each hint box with 5 on the way. */
    static void to(int ph) {
        // The loop also goes on while a hint box is open at the target phase, so the game is never
        // left waiting under a box; 3000 frames is the limit.
        for (int n = 0; phase() != ph || Driver.hint(); n++) {
            assertTrue("phase " + ph + " not reached", n < 3000);
            if (Driver.hint()) {
                // Press and release go in with no frame between them; that is enough to close the
                // box.
                d.canvas.onKeyEvent('5', 0);
                d.canvas.onKeyEvent('5', 1);
            }
            d.frame();
        }
    }

    /** Stacks the shuffled deck (player, dealer, player, dealer, then the draws) and plays to ph. */
    static void deal(int ph, int... cards) {
        // The deck is written only once the round reaches phase 7, so the stacked cards are the
        // ones dealt.
        to(7);
        int[] packed = (int[]) Driver.get(Game.class, "packedData");
        for (int i = 0; i < cards.length; i++) {
            // Four cards to a packed word, the first in the top byte: card 0 at shift 24, card 5
            // in word 1 at shift 16.
            int s = 24 - 8 * (i & 3);
            packed[i >> 2] = packed[i >> 2] & ~(0xff << s) | cards[i] << s;
        }
        to(ph);
    }

    /** A key, then play on to the phase. */
    static void play(char key, int ph) {
        d.key(key);
        to(ph);
    }

    static void assertBank(int expected) {
        assertEquals(expected, Haptics.getBankroll());
    }

    @Test
    public void aRoundFromTheGameListPaysTheWinAndEachHintShowsOnce() {
        enter(7);
        assertTrue(Driver.hint());
        d.key('6');
        assertTrue("a hint box blocks the game until 5", Driver.hint());
        to(3);
        play('6', 3);
        // 6 raised the bet to 20, and 5 then stakes it: 1000 - 20 = 980.
        assertEquals(20, Game.getBet(true));
        d.key('5');
        assertBank(980);
        // Player 10 and 9 make 19, dealer 10 and 7 make 17; standing wins, and 20 staked returns
        // 40, so 980 + 40 = 1020.
        deal(11, 10, 10, 9, 7);
        play('2', 19);
        assertBank(1020);
        String[][] lines = (String[][]) Driver.get(Game.class, "laneLines");
        assertEquals("$20", lines[0][1]);
        // The same stake again: no hint box opens a second time
        d.key('5');
        for (int n = 0; phase() != 7; n++) {
            assertFalse(Driver.hint() || n > 3000);
            d.frame();
        }
        // 1020 - 20 staked = 1000.
        assertBank(1000);
    }

    @Test
    public void handValuesCountOneAceAsElevenWhenItFitsAndFiveCardsUnder21() throws Exception {
        Method value = BlackjackScreen.class.getDeclaredMethod("getHandValue", int.class);
        Method blackjack = BlackjackScreen.class.getDeclaredMethod("isBlackjack", int.class);
        Method charlie = BlackjackScreen.class.getDeclaredMethod("isCharlie", int.class);
        value.setAccessible(true);
        blackjack.setAccessible(true);
        charlie.setAccessible(true);
        int[][] counts = (int[][]) Driver.get(BlackjackScreen.class, "handCounts");
        int[][] cards = (int[][]) Driver.get(BlackjackScreen.class, "handCards");
        // cards, then value, blackjack, five-card trick
        int[][] hands = {
            {1, 5}, {16, 0, 0}, {1, 5, 10}, {16, 0, 0}, {1, 1, 9}, {21, 0, 0}, {13, 12, 11}, {30, 0, 0},
            {1, 13}, {21, 1, 0}, {10, 5, 6}, {21, 0, 0}, {2, 3, 2, 3, 4}, {14, 0, 1},
            {1, 1, 1, 1, 6}, {20, 0, 1}, {2, 3, 2, 4, 10}, {21, 0, 0}, {10, 2, 3, 4}, {19, 0, 0}};
        for (int i = 0; i < hands.length; i += 2) {
            // Only hand 1 is written: its count, then each card as its value in the low four bits
            // and its position j in the group bits, so no two cards are equal.
            counts[1][0] = hands[i].length;
            for (int j = 0; j < hands[i].length; j++) {
                cards[1][j] = hands[i][j] | j << 4;
            }
            String what = java.util.Arrays.toString(hands[i]);
            assertEquals(what, hands[i + 1][0], value.invoke(null, 1));
            assertEquals(what, hands[i + 1][1] == 1, blackjack.invoke(null, 1));
            assertEquals(what, hands[i + 1][2] == 1, charlie.invoke(null, 1));
        }
    }

    @Test
    public void blackjackPaysThreeToTwoAFiveCardTrickTwoToOneAPushReturnsTheBet() {
        enter(7);
        to(3);
        d.key('5');
        // Ace and king against 9 and 7: the blackjack pays 15 on 10, 3 to 2.
        deal(19, 1, 9, 13, 7);
        assertBank(1015);
        d.key('5');
        // 2 and 3, then three hits of 2, 3 and 4, make 14 in five cards; 20 on 10 is 2 to 1.
        deal(11, 2, 10, 3, 7, 2, 3, 4);
        play('5', 11);
        play('5', 11);
        play('5', 19);
        assertBank(1035);
        d.key('5');
        // 17 against 17 pushes, and the bankroll stays at 1035; in the next hand 17 loses to 19,
        // which leaves 1025.
        deal(11, 10, 10, 7, 7);
        play('2', 19);
        assertBank(1035);
        d.key('5');
        deal(11, 10, 10, 7, 9);
        play('2', 19);
        assertBank(1025);
    }

    @Test
    public void doubleSplitAndInsuranceStakeAgainFromTheBankroll() {
        enter(7);
        to(3);
        d.key('5');
        // double 11 -> 21 against 17: stake 20 wins 20
        deal(11, 5, 10, 6, 7, 10);
        play('6', 19);
        assertBank(1020);
        d.key('5');
        // split 8s: 18 wins, 17 pushes against 17
        deal(11, 8, 10, 8, 7, 10, 9);
        // each split hand first gets its second card (phase 14)
        play('4', 14);
        // Both split stakes, 10 each, are already taken from the 1020.
        assertBank(1000);
        to(11);
        play('2', 14);
        to(11);
        play('2', 19);
        // 1000 + 20 for the winning 18 + 10 returned by the push = 1030.
        assertBank(1030);
        d.key('5');
        // insurance (half the bet) pays 1 to 1 on the dealer's blackjack
        deal(8, 10, 1, 7, 10);
        play('6', 11);
        assertBank(1015);
        play('2', 19);
        // The insurance returns 5 + 5 and the main bet is lost: 1015 + 10 = 1025.
        assertBank(1025);
        d.key('5');
        // and pays when the hand busts before the dealer shows the blackjack
        deal(8, 10, 1, 6, 10, 10);
        play('6', 11);
        play('5', 19);
        assertBank(1020);
    }

    @Test
    public void tournamentChargesTheEntryAndPaysTheBankrollAfterTenHands() {
        enter(8);
        to(31);
        d.key('6');
        // Here 6 takes the entry, which costs 100 of the 1000.
        assertBank(900);
        // the first hand lost, nine won: 500 chips
        for (int hand = 1; hand <= 10; hand++) {
            if (hand > 1) {
                d.key('5');
            }
            // Hand 1 is 17 against 19 and loses; each later hand is 19 against 17 and wins.
            deal(11, 10, 10, hand == 1 ? 7 : 9, hand == 1 ? 9 : 7);
            play('2', hand == 10 ? 31 : 19);
        }
        assertEquals(500, Driver.get(BlackjackScreen.class, "chips"));
        // The chips are added to the bankroll: 900 + 500 = 1400.
        assertBank(1400);
        d.key('4').run(2);
        assertEquals(0, Driver.get(GameStateMachine.class, "activeState"));
    }

    @Test
    public void ladderDoublesTheStakeReplaysALossAndPaysASurrender() {
        enter(9);
        // 60 leaves 10 after the entry: the stakes still come from the chips
        Haptics.takeStake(940);
        to(31);
        d.key('6');
        assertBank(10);
        // A win doubles the stake (10 to 20), the lost hand 1 is replayed at 20, and its win
        // doubles it to 40.
        int[] stakes = {10, 20, 20, 40};
        for (int hand = 0; hand < 4; hand++) {
            // after a win 5 deals on; a lost hand (1) is replayed by itself
            if (hand == 1 || hand == 3) {
                d.key('5');
            }
            deal(11, 10, 10, hand == 1 ? 7 : 9, hand == 1 ? 9 : 7);
            assertEquals(stakes[hand], Game.getBet(true));
            if (hand < 3) {
                // Hand 1 is the loss, which ends at phase 33 rather than 19; hand 3 is not
                // finished here.
                play('2', hand == 1 ? 33 : 19);
            }
        }
        assertEquals(2, Driver.get(BlackjackScreen.class, "lives"));
        play('8', 31);
        assertBank(50);
        play('6', 2);
        assertBank(0);
    }

    @Test
    public void losingTheWholeBankrollLeadsToScreen36() {
        enter(7);
        to(3);
        // Only 10 is left, so one lost hand takes the bankroll to 0.
        Haptics.takeStake(990);
        d.key('5');
        deal(11, 10, 10, 7, 9);
        play('2', 19);
        assertBank(0);
        // 37 then leads to the main menu, where the next test starts its game
        d.key('5').at(36).at(37).key('5').at(0);
    }
}
