import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows DCRich and runs its loop.
 */
public final class CasinoMIDlet extends MIDlet {
    private DCRich canvas;

    protected void startApp() {
        // startApp runs again after every pause; the canvas is built and started only the first
        // time.
        if (this.canvas == null) {
            // Device reads application properties through this.
            InputHandler.midlet = this;
            this.canvas = new DCRich();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.stop();
        notifyDestroyed();
    }

    /** Brings the canvas back when another screen is current; setting it again would hide it. */
    public void onResume() {
        if (!this.canvas.isShown()) {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }
}
