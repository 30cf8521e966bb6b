import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved player profile: the bankroll every game bets from, the hints already shown and one
 * pending message (text 43) for the next play.
 */
public final class Haptics {
    /** The bankroll of a new profile, and of a refill after running out of money. */
    private static final int START_VALUE = 1000;

    private static int value = START_VALUE;
    /** One flag per hint id (Constants.codeTable). */
    private static boolean[] shown = new boolean[Constants.codeTable.length];
    private static boolean triggered;

    public static int getValue() {
        return value;
    }

    public static int getCeiling() {
        return value;
    }

    public static void addAmount(int amount) {
        value += amount;
    }

    /**
     * Takes a stake off the bankroll.
     */
    public static void setAmount(int stake) {
        value -= stake;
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
    public static void setUnlocked(int amount) {
        value = amount < 0 ? START_VALUE : amount;
        triggered = true;
    }

    public static boolean wasShown(int hint) {
        return shown[hint];
    }

    public static void markShown(int hint) {
        shown[hint] = true;
    }

    /**
     * The test key (0, after the key sequence): adds the starting amount to the bankroll. Saving is
     * off in such a session.
     */
    public static void vibrate(int level) {
        addAmount(START_VALUE);
    }

    public static void reset() {
        value = START_VALUE;
        shown = new boolean[Constants.codeTable.length];
        triggered = false;
    }

    public static void saveState(DataOutputStream out) throws IOException {
        out.writeInt(value);
        for (int i = 0; i < shown.length; i++) {
            out.writeBoolean(shown[i]);
        }
        out.writeBoolean(triggered);
    }

    public static void loadState(DataInputStream in) throws IOException {
        value = in.readInt();
        for (int i = 0; i < shown.length; i++) {
            shown[i] = in.readBoolean();
        }
        triggered = in.readBoolean();
    }
}
