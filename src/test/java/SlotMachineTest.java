import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The slot machine (DiceGame, game-list entries 0-2): rounds from the game list and the line rules. */
public class SlotMachineTest {
    /** Super Slots rows in roll order (rows 1, 2, 0, 3): row 1 three 4s side by side (x4), row 2
     *  three 3s split (nothing), the main diagonal four 4s (x6). */
    private static final int[] GRID = {5, 4, 4, 4, 3, 3, 4, 3, 4, 0, 1, 5, 1, 2, 5, 4};
    private static Driver d;

    @BeforeClass
    public static void boot() {
        Driver.boot(null);
    }

    @Test
    public void classicRoundFromTheGameListBetHoldAndPayout() {
        play(0).key('8').hints().keys("65"); // bet 20
        int bank = Haptics.getBankroll();
        script(0, 0, 4, 5, 1, 2, 3, 5, 0, 2); // middle row 1 2 3: no win
        d.key('5');
        until(6);
        assertEquals(bank - 20, Haptics.getBankroll());
        // Hold the left reel (4) and spin the others again for free: the middle row becomes 1 1 1.
        script(0, 4, 5, 1, 1, 0, 2);
        d.keys("45");
        until(0);
        // Three 1s pay 100 times the bet of 20.
        assertEquals(bank - 20 + 100 * 20, Haptics.getBankroll());
    }

    @Test
    public void multiplierStopsOnlyOnAPaidSpinAndMultipliesTheWin() {
        play(1);
        int bank = Haptics.getBankroll();
        script(1, 0, 4, 5, 5, 5, 4, 5, 0, 2); // middle row: a pair of 5s side by side, x4
        d.keys("55"); // the second 5 comes before the spin is paid: it must not stop the multiplier
        until(2);
        assertEquals(bank - 10, Haptics.getBankroll());
        d.key('5');
        until(0);
        // 40 is the pair's x4 on 10, times the multiplier plus one.
        assertEquals(bank - 10 + 40 * ((Integer) get("multiplier") + 1), Haptics.getBankroll());
    }

    @Test
    public void superSlotsGambleDoublesTheWinOrLosesIt() {
        // Five presses of 6 turn the lines up to six, so a spin costs 60.
        play(2).keys("66666"); // six lines at 10 each
        for (int round = 0; round < 2; round++) {
            int bank = Haptics.getBankroll();
            script(2, GRID);
            d.key('5');
            until(7);
            // 100 = 40 for the row (x4) + 60 for the diagonal (x6), at 10 a line.
            assertEquals(100, get("payout"));
            assertEquals(bank - 60, Haptics.getBankroll());
            d.key('2');
            // Round 0 picks the winning side and collects (8), round 1 picks the other side.
            d.key((Boolean) get("rightWins") == (round == 0) ? '6' : '4');
            if (round == 0) {
                assertEquals(200, get("payout"));
                d.key('8');
            }
            until(0);
            assertEquals(bank - 60 + (round == 0 ? 200 : 0), Haptics.getBankroll());
        }
    }

    @Test
    public void classicPaysTheMiddleRowByHandAndSymbol() throws Exception {
        assertEquals(1000, payout(0, 1, 0, 4, 5, 1, 1, 1, 5, 0, 2)); // three 1s: x100
        assertEquals(30, payout(0, 1, 0, 4, 5, 4, 4, 3, 5, 0, 2)); // a pair of 4s side by side: x3
        assertEquals(20, payout(0, 1, 0, 1, 5, 4, 3, 4, 5, 0, 2)); // a split pair of 4s: x2
        assertEquals(0, payout(0, 1, 0, 4, 5, 3, 2, 3, 5, 0, 2)); // a split pair of 3s pays nothing
        assertEquals(0, payout(0, 1, 1, 1, 1, 2, 3, 4, 5, 0, 2)); // three 1s on the top row: not played
    }

    @Test
    public void superSlotsPaysThePlayedRowsAndDiagonals() throws Exception {
        assertEquals(40, payout(2, 4, GRID)); // four lines: the rows
        assertEquals(100, payout(2, 5, GRID)); // the fifth line is the main diagonal
    }

    /** Starts a game-list entry: the first time from a fresh start, then through pause, Quit game. */
    private static Driver play(int entry) {
        if (d == null) {
            d = new Driver().startGame(entry);
        } else {
            d.command(9).at(8).keys("885").at(27).run(3).keys("22");
            for (int i = 0; i < entry; i++) {
                d.key('8');
            }
            d.key('5').inGame();
        }
        return d.hints();
    }

    private static void until(int state) {
        // 400 frames at most, then the assertion reports the state actually reached.
        for (int i = 0; i < 400 && (Integer) get("state") != state; i++) {
            d.frame();
        }
        assertEquals(state, get("state"));
    }

    private static Object get(String name) {
        return Driver.get(DiceGame.class, name);
    }

    private static void set(String name, int value) throws Exception {
        Field f = DiceGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** Lets evaluateLane roll the given symbols (through the mode's weight table), in roll order. */
    private static void script(int mode, final int... symbols) {
        final int[][] weights = (int[][]) get(new String[] {"tableB", "tableF", "tableD"}[mode]);
        // Only calls made directly by evaluateLane are scripted; every other draw, and every draw
        // after the last symbol, comes from the seeded base.
        Game.random = new Random(1) {
            int k;

            public int nextInt() {
                if (k == symbols.length
                        || !"evaluateLane".equals(new Throwable().getStackTrace()[1].getMethodName())) {
                    return super.nextInt();
                }
                // The roll is the sum of the weights before the wanted symbol's row, the lowest
                // roll that lands on it: with rows {0, 5}, {1, 3}, symbol 1 gives 5. A symbol not
                // in the table runs past its end.
                int roll = 0;
                for (int i = 0; weights[i][0] != symbols[k]; i++) {
                    roll += weights[i][1];
                }
                k++;
                return roll;
            }
        };
    }

    /** One spin of the variant on the first `lanes` lines at 10 a line, by playRound itself. */
    private static int payout(int mode, int lanes, int... symbols) throws Exception {
        Object old = get("mode");
        set("mode", mode);
        set("unit", 10);
        // Only the first `lanes` of the six lines are played.
        boolean[] active = (boolean[]) get("laneActive2");
        for (int i = 0; i < 6; i++) {
            active[i] = i < lanes;
        }
        // No reel is held, so every reel rolls.
        java.util.Arrays.fill((boolean[]) get("held"), false);
        script(mode, symbols);
        Method m = DiceGame.class.getDeclaredMethod("playRound");
        m.setAccessible(true);
        // playRound is static, so it runs with no receiver.
        m.invoke(null);
        set("mode", (Integer) old);
        return (Integer) get("payout");
    }
}
