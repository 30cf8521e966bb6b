import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The canvas and its main loop: key events are queued by the host thread and handed on from the
 * loop thread, which then updates and repaints once a frame.
 */
public abstract class InputHandler extends Canvas implements Runnable, CommandListener {
    public static CasinoMIDlet midlet;
    public static InputHandler instance;
    /** Told when a screen of the script is ready. */
    public static InputHandler listener;
    public static boolean needsRepaint;

    /** Set when the program is to end; the loop then destroys the MIDlet. */
    public boolean frozen;
    private boolean running;
    private long lastTime;
    /** Queued events: key code or command id, and type (0 pressed, 1 released, 3 command, 4 hidden, 5 shown). */
    private final int[] events = new int[64];
    private int eventCount;

    protected InputHandler() {
        instance = this;
        listener = this;
        setCommandListener(this);
    }

    public abstract void update(int delta);

    public abstract void onKeyEvent(int code, int type);

    public abstract void onVisibility(int event);

    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        suspend();
        while (this.running) {
            // Dispatch holds the same lock as queue, so host key events wait until the batch has
            // been handed on.
            synchronized (this) {
                // Events are stored as pairs: code, then type.
                for (int i = 0; i < this.eventCount; i += 2) {
                    // Types 4 and 5 carry no code. Hidden (4) reaches onVisibility as 1, and shown
                    // (5) arrives as 5.
                    if (this.events[i + 1] > 3) {
                        onVisibility(this.events[i + 1] == 4 ? 1 : 5);
                    } else {
                        onKeyEvent(this.events[i], this.events[i + 1]);
                    }
                }
                this.eventCount = 0;
            }
            long now = System.currentTimeMillis();
            // The first delta after suspend counts from that call, not from the last frame.
            update((int) (now - this.lastTime));
            this.lastTime = now;
            // The flag is cleared before painting, so an onSceneReady during this frame's paint
            // still counts for the next frame.
            needsRepaint = false;
            repaint();
            // This blocks until paint has run, so a paint never overlaps the next update.
            serviceRepaints();
            if (this.frozen) {
                midlet.destroyApp(false);
            }
            try {
                // A frame aims at 40 ms. A frame that took 12 ms sleeps 28 ms. The sleep is never
                // under 5 ms, so the host thread still gets time when a frame overruns.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Restarts the frame clock, so time spent loading or hidden is not handed on as one delta.
     */
    public final void suspend() {
        this.lastTime = System.currentTimeMillis();
    }

    public final void onLoaded() {
        suspend();
    }

    public final void onSceneReady() {
        needsRepaint = true;
    }

    /**
     * Asks the host to open the link; true when it was launched.
     */
    public static boolean openLink(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final synchronized void clearKeys() {
        this.eventCount = 0;
    }

    private synchronized void queue(int code, int type) {
        // The queue holds 32 events; any further events are dropped until the loop empties it.
        if (this.eventCount < this.events.length) {
            this.events[this.eventCount++] = code;
            this.events[this.eventCount++] = type;
        }
    }

    protected final void keyPressed(int keyCode) {
        queue(keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        queue(keyCode, 1);
    }

    public final void commandAction(Command c, Displayable d) {
        for (int side = 0; side < 2; side++) {
            // Only the two soft-key commands are queued, each as its configured command id.
            if (Device.softKeys[side] == c) {
                queue(Device.softKeyCommands[side], 3);
            }
        }
    }

    protected final void hideNotify() {
        queue(0, 4);
    }

    protected final void showNotify() {
        queue(0, 5);
    }
}
