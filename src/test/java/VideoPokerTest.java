import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Video poker (CardGameScreen): a round from the game list, and the hand ranking of the pay tables. */
public class VideoPokerTest {
    // Pay-table rows (ruleTable): the rank evaluateHand gives, -1 when nothing pays.
    static final int NONE = -1, JACKS = 1, KINGS = 2, TWO_PAIR = 3, TRIPS = 4, STRAIGHT = 5, FLUSH = 6,
            FULL_HOUSE = 7, FOUR = 8, STRAIGHT_FLUSH = 9, JOKER_ROYAL = 12, FIVE = 13, ROYAL = 15;

    @BeforeClass
    public static void boot() {
        Driver.boot(null);
    }

    private static Object call(Class c, String name, Class[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int field(String name) {
        return (Integer) Driver.get(CardGameScreen.class, name);
    }

    /** "Kh": suit s, h, d, c (groups 0-3) in bits 4-5, value A=1..K=13 in the low nibble; "X" a joker. */
    private static int card(String c) {
        // Example: "Kh" is 1 << 4 | 12 + 1 = 29, and a joker is 0.
        return c.equals("X") ? 0 : "shdc".indexOf(c.charAt(1)) << 4 | "A23456789TJQK".indexOf(c.charAt(0)) + 1;
    }

    /** Puts the cards at the top of the packed deck: 0-4 the hand, 5-9 the draw, then the second draw. */
    private static void stack(String cards) {
        String[] c = cards.split(" ");
        for (int i = 0; i < c.length; i++) {
            call(Game.class, "writePacked", new Class[] {int.class, int.class}, i, card(c[i]));
        }
    }

    private static int rank(int mode, String hand) throws Exception {
        Field f = CardGameScreen.class.getDeclaredField("mode");
        f.setAccessible(true);
        // Mode is static, so each call sets the game type: 1 is bonus poker, 0 is joker poker.
        f.setInt(null, mode);
        stack(hand);
        return (Integer) call(CardGameScreen.class, "evaluateHand", new Class[] {int[].class, int[].class,
            int[].class}, null, new int[5], new int[8]);
    }

    /** Runs frames until the game rests in the phase, dismissing each hint box with 5 on the way. */
    private static void until(Driver d, int phase) {
        long end = System.currentTimeMillis() + 10000;
        // Three frames in a row must sit in the phase. A hint resets the streak, and after 10
        // seconds the test fails.
        for (int calm = 0; calm < 3;) {
            assertTrue("phase " + phase, System.currentTimeMillis() < end);
            if (Driver.hint()) {
                d.key('5');
                calm = 0;
            } else {
                d.frame();
                calm = field("phase") == phase ? calm + 1 : 0;
            }
        }
    }

    @Test
    public void jokerPokerRoundFromTheGameListPaysTheTableAndTheDoubleUp() {
        Driver d = new Driver().startGame(3);
        until(d, 2);
        assertEquals(1000, Haptics.getBankroll());
        stack("X Kh Kd Kc 9s 2h 4d 8c Ts 6h 5d");
        d.key('5');
        // Dealing takes the stake of 10 from 1000.
        assertEquals(990, Haptics.getBankroll());
        until(d, 5);
        // Bits 0 to 3 hold hand positions 0 to 3: the joker and the three kings.
        assertEquals(15, field("heldMask")); // the joker and the kings are held for the player
        d.key('5');
        until(d, 8);
        // The draw takes only 2h for the 9s. The joker then makes four kings.
        assertEquals(170, field("payout")); // four of a kind pays 17 x the stake of 10
        d.key('2');
        until(d, 10);
        // 4h, 8c, Ts and 6h were never drawn, so the double-up card is 5d at position 10.
        d.key('4'); // red: the 5 of diamonds wins
        until(d, 12);
        d.key('8');
        // The won double-up pays twice the payout: 2 x 170 = 340.
        assertEquals(990 + 340, Haptics.getBankroll());
        until(d, 2);
        // Winnings are cleared when the next round begins.
        assertEquals(0, field("winnings"));
    }

    @Test
    public void doubleDrawDealsTheDoubleUpCardPastBothDraws() {
        Driver d = new Driver().startGame(5);
        until(d, 2);
        // Jh Js are held: the first draw shows Kd 5h 7c, the second throws them away for 3h Qc As.
        stack("4c 9d Jh Js 2s Kd 5h 8c 6d 7c 3h Qc Tc 8s As Qd");
        d.key('5');
        until(d, 5);
        d.key('5');
        until(d, 5);
        d.key('5');
        until(d, 8);
        d.key('2');
        until(d, 10);
        int doubleUp = (Integer) call(Game.class, "readPacked", new Class[] {int.class}, 2);
        for (String seen : "4c 9d 2s Kd 5h 7c".split(" ")) {
            // The double-up card must not be one already dealt and thrown away.
            assertTrue(seen, card(seen) != doubleUp);
        }
    }

    @Test
    public void naturalHandsRankFromJacksOrBetterInBonusPoker() throws Exception {
        assertEquals(JACKS, rank(1, "Jh Js 3d 7c 9s"));
        // Tens are below the jacks minimum.
        assertEquals(NONE, rank(1, "Th Ts 3d 7c 9s"));
        assertEquals(TWO_PAIR, rank(1, "4h 4s 9d 9c Ks"));
        assertEquals(TRIPS, rank(1, "7h 2s 7d 7c Ks"));
        assertEquals(STRAIGHT, rank(1, "5h 2s 4d Ac 3s"));
        assertEquals(STRAIGHT, rank(1, "Th Js Qd Kc As"));
        // Straights do not wrap round from the king to the ace.
        assertEquals(NONE, rank(1, "Qh Ks Ad 2c 3s"));
        assertEquals(NONE, rank(1, "2h 3s 4d 5c 7s"));
        assertEquals(FLUSH, rank(1, "2h 7h 9h Jh Kh"));
        assertEquals(FULL_HOUSE, rank(1, "Kh 3s 3d Kc 3h"));
        assertEquals(FOUR, rank(1, "9h 9s 2s 9d 9c"));
        assertEquals(STRAIGHT_FLUSH, rank(1, "Ah 2h 3h 4h 5h"));
        assertEquals(ROYAL, rank(1, "Th Jh Qh Kh Ah"));
    }

    @Test
    public void jokersAreWildInJokerPokerWhereKingsOrBetterPay() throws Exception {
        assertEquals(NONE, rank(0, "Jh Js 3d 7c 9s"));
        assertEquals(KINGS, rank(0, "3d X Kh 7c 9s"));
        // The joker pairs the queen, which is below the kings minimum.
        assertEquals(NONE, rank(0, "X Qh 3d 7c 9s"));
        assertEquals(TRIPS, rank(0, "X X 5s 9d Kc"));
        // Two jokers with no pair still make trips.
        assertEquals(TRIPS, rank(0, "X X 9s Kd Ac"));
        assertEquals(FULL_HOUSE, rank(0, "X 5h 5s 9d 9c"));
        assertEquals(FOUR, rank(0, "X X 5s 5d Kc"));
        assertEquals(FIVE, rank(0, "X X 5s 5d 5c"));
        assertEquals(STRAIGHT, rank(0, "X 2h 3s 4d 6c"));
        // The joker fills the ace-low straight A-2-3-4-5.
        assertEquals(STRAIGHT, rank(0, "X Ah 2s 3d 4c"));
        assertEquals(FLUSH, rank(0, "X 2h 4h 6h 8h"));
        assertEquals(STRAIGHT_FLUSH, rank(0, "X 9h Th Jh Qh"));
        // A royal flush with a joker ranks below the natural royal.
        assertEquals(JOKER_ROYAL, rank(0, "X Th Jh Qh Kh"));
        assertEquals(ROYAL, rank(0, "Th Jh Qh Kh Ah"));
    }
}
