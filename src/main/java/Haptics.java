import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved player profile: the bankroll every game bets from, the hints already shown and one
 * pending message (text 43) for the next play.
 */
public final class Haptics {
    /** The bankroll of a new profile, and of a refill after running out of money. */
    private static final int START_BANKROLL = 1000;

    /**
     * Every game bets from this one static value, so a game sees stakes taken by earlier games of
     * the session.
     */
    private static int bankroll = START_BANKROLL;
    /** One flag per hint id (Constants.hintTextIds). */
    private static boolean[] shown = new boolean[Constants.hintTextIds.length];
    private static boolean triggered;

    public static int getBankroll() {
        return bankroll;
    }

    public static void addAmount(int amount) {
        bankroll += amount;
    }

    /**
     * Takes a stake off the bankroll.
     */
    public static void takeStake(int stake) {
        bankroll -= stake;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static void acknowledge() {
        triggered = false;
    }

    /**
     * Gives a new bankroll (-1: the starting one) and queues message 43 for the next play.
     */
    public static void refill(int amount) {
        // A negative amount means the starting bankroll: refill(-1) gives 1000, while refill(0)
        // gives 0.
        bankroll = amount < 0 ? START_BANKROLL : amount;
        triggered = true;
    }

    public static boolean wasShown(int hint) {
        // The argument is an index into Constants.hintTextIds, not a text id.
        return shown[hint];
    }

    public static void markShown(int hint) {
        shown[hint] = true;
    }

    /**
     * The test key (0, after the key sequence): adds the starting amount to the bankroll. Saving is
     * off in such a session.
     */
    public static void addTestCredits() {
        addAmount(START_BANKROLL);
    }

    public static void reset() {
        bankroll = START_BANKROLL;
        // A new array sized from the hint table, so every hint counts as unshown again.
        shown = new boolean[Constants.hintTextIds.length];
        triggered = false;
    }

    public static void saveState(DataOutputStream out) throws IOException {
        out.writeInt(bankroll);
        // loadState reads these fields in the same order and takes the hint count from the same
        // table, so both methods must change together.
        for (int i = 0; i < shown.length; i++) {
            out.writeBoolean(shown[i]);
        }
        out.writeBoolean(triggered);
    }

    public static void loadState(DataInputStream in) throws IOException {
        bankroll = in.readInt();
        for (int i = 0; i < shown.length; i++) {
            shown[i] = in.readBoolean();
        }
        triggered = in.readBoolean();
    }
}
