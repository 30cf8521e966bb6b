import javax.microedition.lcdui.Graphics;

/**
 * Game type 3 (game list entry 6, label text 54). It has no rules of play: the table shows the
 * game's name, and select (the centre lane) goes back to the game list.
 */
public final class ExtraGame extends Game {

    /**
     * Static, so all instances share it; set by loadStep and cleared by unload.
     */
    private static String title;

    public final void start() {
        // Only the centre lane is shown, labelled as in the other games' "OK" prompts.
        setEmptyLanes();
        setActive(true);
        setDetailsEnabled(true);
    }

    public final void unload() {
        title = null;
    }

    public final int update(int elapsed) {
        // 3 leaves for the game list.
        return inputActive && firePressed ? 3 : 0;
    }

    public final void paintContent(Graphics g) {
        g.setColor(0x007000);
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        // Moved up by half the font height, so the line is centred on centerY.
        GameScreen.primaryText.drawString(g, title, centerX,
                centerY - (GameScreen.primaryText.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Only one entry starts this game, so its variant is not kept.
     */
    public final void setMode(int selection) {
    }

    /**
     * One loading step: the title is all the game loads.
     */
    public final int getLoadStepCount() {
        return 1;
    }

    public final void loadStep(int idx) {
        title = Device.getText(54);
    }

    /**
     * The rules dialog holds only the game's name, so there is nothing to scroll.
     */
    public final void paintOverlay(Graphics g) {
        maxScroll = 0;
        paintDialog(g);
        // Centred on the screen width, starting at the dialog's top.
        GameScreen.activeText.drawString(g, title, Device.getWidth() >> 1, dialogY,
                Graphics.TOP | Graphics.HCENTER);
    }
}
