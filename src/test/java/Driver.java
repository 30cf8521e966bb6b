import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the program as its loop does, frame by frame, with no window: MicroEmulator is booted
 * headless once per test JVM, with the application properties of a JAD from the test resources.
 * A live driver instead watches the program that the host started, with its own loop thread.
 */
final class Driver {
    final DCRich canvas;
    private final Graphics screen;

    static void boot(String jad) {
        // With no JAD the device boots with default properties; a JAD adds application properties
        // such as Key-Check and the links.
        org.microemu.app.Headless.main(jad == null ? new String[] {"BootMIDlet"}
                : new String[] {"--propertiesjad", "src/test/resources/" + jad, "BootMIDlet"});
    }

    /** The program as the host runs it: CasinoMIDlet started by MicroEmulator; keys go through the canvas. */
    static Driver live() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CasinoMIDlet"});
        // This waits with no timeout until the program has made its canvas.
        while (InputHandler.instance == null) {
            Thread.yield();
        }
        return new Driver((DCRich) InputHandler.instance);
    }

    private Driver(DCRich canvas) {
        this.canvas = canvas;
        // A null screen marks the live driver; frame, key and command branch on it.
        this.screen = null;
    }

    /** A fresh start of the program; records and static state stay, as on a device. */
    Driver() {
        // The program is built by hand: the MIDlet is set where InputHandler looks for it, and the
        // canvas is put into its private field, since nothing runs startApp here.
        InputHandler.midlet = new CasinoMIDlet();
        this.canvas = new DCRich();
        try {
            Field f = CasinoMIDlet.class.getDeclaredField("canvas");
            f.setAccessible(true);
            f.set(InputHandler.midlet, this.canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // An off-screen 176 x 176 image stands for the display.
        this.screen = Image.createImage(176, 176).getGraphics();
    }

    /** One frame; a live driver waits for one of the loop's. */
    void frame() {
        if (this.screen != null) {
            // Each headless frame advances the program by 40 ms; the 2 ms sleep only lets other
            // threads run, while a live driver sleeps 40 ms so the loop's own frame passes.
            this.canvas.update(40);
            this.canvas.paint(this.screen);
        }
        try {
            Thread.sleep(this.screen == null ? 40 : 2);
        } catch (InterruptedException e) {
        }
    }

    /** Runs frames until the script rests on the node, failing after five seconds. */
    Driver at(int node) {
        long end = System.currentTimeMillis() + 5000;
        // The script rests only when the node is current, the transition state is 0 and no next
        // node is pending.
        while (get(this.canvas, "firstLayer") == null || node() != node || (Integer) get(scene(), "state") != 0
                || (Integer) get(scene(), "nextNode") != -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected node " + node);
            }
            frame();
        }
        return this;
    }

    /** A key press and release: code as the canvas gets it, e.g. '5'. */
    Driver key(int code) {
        if (this.screen == null) {
            this.canvas.keyPressed(code);
            frame();
            this.canvas.keyReleased(code);
        } else {
            // Event type 0 is the press and 1 the release; the frame between keeps the key down
            // for one frame, and the frame after lets the release be handled.
            this.canvas.onKeyEvent(code, 0);
            frame();
            this.canvas.onKeyEvent(code, 1);
        }
        frame();
        return this;
    }

    Driver keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
        return this;
    }

    /** A soft key: the command shown on it. */
    Driver command(int cmd) {
        if (this.screen == null) {
            // The live canvas gets the command of the soft key that shows it: slot 0 if it
            // matches, otherwise slot 1.
            this.canvas.commandAction(Device.softKeys[Device.softKeyCommands[0] == cmd ? 0 : 1], this.canvas);
        } else {
            this.canvas.onKeyEvent(cmd, 3);
        }
        frame();
        return this;
    }

    Driver run(int frames) {
        for (int i = 0; i < frames; i++) {
            frame();
        }
        return this;
    }

    /** From a first start (English, sound off) through the game list into entry n (0-11), loaded. */
    Driver startGame(int entry) {
        // An empty settings record makes this a first start, with the language and sound screens
        // first.
        Device.saveRecord("settings", null, 0);
        at(6).key('5').at(5).key('8').key('5').at(21).key('5').at(38).key('5').at(0);
        key('5').at(27);
        for (int i = 0; i < entry; i++) {
            key('8');
        }
        return key('5').inGame();
    }

    /** Runs frames until the chosen game is loaded and in play, failing after five seconds. */
    Driver inGame() {
        long end = System.currentTimeMillis() + 5000;
        while (!menu().isStableInGame()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            frame();
        }
        // Five more frames let the first frame of play settle before the test acts.
        return run(5);
    }

    /** True while a hint box is open over the game. */
    static boolean hint() {
        return (Boolean) get(GameScreen.class, "panelsVisible");
    }

    /** Closes the hint boxes a game opens, each with 5. */
    Driver hints() {
        while (hint()) {
            key('5').run(5);
        }
        return this;
    }

    GameStateMachine menu() {
        return (GameStateMachine) get(screen(), "menu");
    }

    Game game() {
        return (Game) get(menu(), "gameScene");
    }

    Object scene() {
        return get(get(this.canvas, "firstLayer"), "scene");
    }

    int node() {
        return (Integer) get(scene(), "currentNode");
    }

    GameScreen screen() {
        return (GameScreen) get(scene(), "renderer");
    }

    static Object get(Object o, String name) {
        try {
            // A Class argument reads a static field, with a null receiver; any other object reads
            // its own field.
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
