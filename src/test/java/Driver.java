import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the program as its loop does, frame by frame, with no window: MicroEmulator is booted
 * headless once per test JVM, with the application properties of a JAD from the test resources.
 */
final class Driver {
    final DCRich canvas;
    private final Graphics screen;

    static void boot(String jad) {
        org.microemu.app.Headless.main(jad == null ? new String[] {"BootMIDlet"}
                : new String[] {"--propertiesjad", "src/test/resources/" + jad, "BootMIDlet"});
    }

    /** A fresh start of the program; records and static state stay, as on a device. */
    Driver() {
        InputHandler.midlet = new CasinoMIDlet();
        this.canvas = new DCRich();
        this.screen = Image.createImage(176, 176).getGraphics();
    }

    void frame() {
        this.canvas.update(40);
        this.canvas.paint(this.screen);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
        }
    }

    /** Runs frames until the script rests on the node, failing after five seconds. */
    Driver at(int node) {
        long end = System.currentTimeMillis() + 5000;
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
        this.canvas.onPointer(code, 0);
        frame();
        this.canvas.onPointer(code, 1);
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
        this.canvas.onPointer(cmd, 3);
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
        at(6).key('5').at(5).key('8').key('5').at(21).key('5').at(38).key('5').at(0);
        key('5').at(27);
        for (int i = 0; i < entry; i++) {
            key('8');
        }
        key('5');
        long end = System.currentTimeMillis() + 5000;
        while (!menu().isStableInGame()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game " + entry + " did not start");
            }
            frame();
        }
        return run(5);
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
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
