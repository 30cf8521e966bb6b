import javax.microedition.midlet.MIDlet;

/** Boots the headless device for the tests; the program itself is driven by Driver. */
public final class BootMIDlet extends MIDlet {
    /**
     * Nothing starts here; Driver creates CasinoMIDlet and its canvas itself.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
