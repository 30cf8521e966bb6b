/*
 * Wraps one StoryScene, built from a script id and a GameScreen, and forwards each call to it:
 * frame time to tick, key events, progress, restart, hide and show, and two separate paints.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One screen script run by a StoryScene, as DCRich drives it.
 */
public final class Layer {
    private final StoryScene scene;

    public Layer(int scriptId, GameScreen screen) {
        this.scene = new StoryScene(scriptId, screen);
    }

    public final void update(int delta) {
        this.scene.tick(delta);
    }

    /**
     * Draws only the scene's item; paintLayer below draws the whole scene.
     */
    public final void paint(Graphics g) {
        this.scene.paintItem(g);
    }

    public final void paintLayer(Graphics g) {
        this.scene.paint(g);
    }

    public final void onKeyEvent(int code, int type) {
        this.scene.keyEvent(code, type);
    }

    public final int getProgress() {
        return this.scene.getProgress();
    }

    public final void reload() {
        this.scene.restart();
    }

    public final void onHide() {
        this.scene.hide();
    }

    public final void onShow() {
        this.scene.show();
    }
}
