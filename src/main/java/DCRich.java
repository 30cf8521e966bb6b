/*
 * Boots the program over several update calls, then passes frame updates, painting, keys and
 * visibility events to the current layer. The first update only sets up a six-step sequence. Each
 * later update runs one step (asset bank, fonts, arrow sprites, the first layer, command records,
 * then draining pending assets), so paint can draw a progress bar between steps. After the last
 * step the first layer is queued as the next layer and onLoaded is called. Paint fills the bar's
 * first half while booting. Afterwards the layer's reported progress fills the second half until
 * that progress reads -1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCRich extends InputHandler {
    private Layer firstLayer;
    private Layer activeLayer;
    /**
     * Layer to switch to. Update copies it into activeLayer at the start of a post-boot call, so a
     * switch takes effect between frames.
     */
    private Layer nextLayer;
    private boolean initialized;
    /**
     * True only while the boot steps run. Paint, key and visibility handlers check it to show the
     * bar and drop input.
     */
    private boolean running;
    private int stepCount;
    private int stepIndex;
    /**
     * Starts at 0 and is copied from the active layer's getProgress each update. Once it reads -1
     * it is no longer polled, and paint hands drawing to the layer.
     */
    private int progressValue;
    private boolean dataLoaded;
    private Font2 headerText;
    private Font2 bodyText;
    private Font2 highlightText;

    public final void update(int delta) {
        if (!this.initialized) {
            // The first call only arms the sequence and returns, so a paint before any step runs
            // shows an empty bar.
            if (!this.running) {
                this.stepCount = 6;
                this.stepIndex = 0;
                this.running = true;
                return;
            }
            // One step per call, then return, so a progress frame can be painted between steps.
            if (this.stepIndex < this.stepCount) {
                switch (this.stepIndex) {
                    case 0:
                        AssetBank.init();
                        break;
                    case 1:
                        try {
                            Font headerFont = null;
                            Font bodyFont = null;
                            Font highlightFont = null;
                            Image headerImage = Device.loadImage(65540);
                            Image bodyImage;
                            // Body and highlight text use the same image and the same glyph stream
                            // id. Both are null together, so both fallback fonts are created
                            // together.
                            Image highlightImage = bodyImage = Device.loadImage(65538);
                            // Fall back to system fonts when a bitmap font image is missing
                            if (headerImage == null) {
                                headerFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            }
                            if (bodyImage == null) {
                                bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            }
                            if (highlightImage == null) {
                                highlightFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            }
                            this.headerText = new Font2(headerImage, Device.openStream(65541), headerFont, 0, -1);
                            this.bodyText = new Font2(bodyImage, Device.openStream(65539), bodyFont, 16777215, 0);
                            this.highlightText = new Font2(highlightImage, Device.openStream(65539), highlightFont, 16776960, 0);
                            // Passes the three Font2 objects to GraphicsUtil in the order
                            // highlight, header, body.
                            GraphicsUtil.setDefaultFonts(this.highlightText, this.headerText, this.bodyText);
                        } catch (IOException e) {
                        }
                        break;
                    case 2:
                        Frame[] prevArrow = AssetBank.loadFrames(new int[]{65712, 65714, 65712});
                        Frame[] nextArrow = AssetBank.loadFrames(new int[]{65715, 65713, 65715});
                        GraphicsUtil.setArrows(new Sprite(prevArrow, true), new Sprite(nextArrow, true));
                        break;
                    case 3:
                        this.firstLayer = new Layer(65536, new GameScreen(this, this.highlightText, this.bodyText));
                        break;
                    case 4:
                        this.loadResources();
                        break;
                    case 5:
                        // The final step loads every asset still queued in AssetBank, in one call.
                        while (AssetBank.pendingCount() > 0) {
                            AssetBank.loadNext();
                        }
                        break;
                }
                ++this.stepIndex;
                return;
            }
            this.initialized = true;
            this.running = false;
            // The first layer becomes active on the next update, not on this one.
            this.nextLayer = this.firstLayer;
            this.onLoaded();
            return;
        }
        if (this.nextLayer != this.activeLayer) {
            this.activeLayer = this.nextLayer;
        }
        if (this.activeLayer != null) {
            this.activeLayer.update(delta);
            // Once progress has been seen as -1 it stays -1, so the layer keeps painting itself.
            if (this.progressValue != -1) {
                this.progressValue = this.activeLayer.getProgress();
            }
        }
    }

    /**
     * Reads fixed-size command records from resource 262146 and registers each with Device. It
     * runs during boot and again from restart.
     */
    private void loadResources() {
        // Guard so the boot step does not register commands twice. Restart clears the flag to
        // force a re-read.
        if (this.dataLoaded) {
            return;
        }
        byte[] data = Device.loadResource(262146);
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
        int pos = 0;
        int len = data.length;
        try {
            // Each record is 11 bytes: slot, mask, asset flag, resource id, behavior
            while (pos < len) {
                int slot = inputStream.read();
                int pressMask = inputStream.readInt();
                int isAsset = inputStream.read() == 1 ? 1 : 0;
                int resId = inputStream.readInt();
                int behavior = inputStream.read();
                // The position is advanced by hand to match the 11 bytes read, since the stream
                // does not report how far it has read.
                pos += 11;
                Image image = null;
                // A resource id of -1 registers the command with no image. The asset flag chooses
                // between AssetBank's cache and a direct Device load.
                if (resId != -1) image = isAsset != 0 ? AssetBank.getImage(resId) : Device.loadImage(resId);
                Device.registerCommand(slot, pressMask, image, behavior);
            }
        } catch (IOException e) {
        }
        this.dataLoaded = true;
    }

    public final void paintLayer(Graphics g) {
        if (this.activeLayer != null) {
            this.activeLayer.paintLayer(g);
        }
    }

    public final void paint(Graphics g) {
        if (this.running) {
            // Boot fills 0 to 50 percent, for example step 3 of 6 gives 3*50/6 = 25.
            DCRich.drawProgressBar(g, this.stepIndex * 50 / this.stepCount);
            return;
        }
        if (this.activeLayer != null) {
            if (this.progressValue != -1) {
                // Layer progress is halved into the second half, for example 60 gives 50 + 30 =
                // 80.
                DCRich.drawProgressBar(g, 50 + (this.progressValue >> 1));
            } else {
                this.activeLayer.paint(g);
            }
        }
    }

    public final void onKeyEvent(int code, int type) {
        if (this.running) {
            return;
        }
        if (this.activeLayer != null) {
            this.activeLayer.onKeyEvent(code, type);
        }
    }

    public final void onVisibility(int event) {
        if (this.running) {
            return;
        }
        if (this.activeLayer != null) {
            // Only events 1 (hidden) and 5 (shown) reach the layer. Others are ignored.
            if (event == 1) {
                this.activeLayer.onHide();
            } else if (event == 5) {
                this.activeLayer.onShow();
            }
        }
    }

    /**
     * The first layer is reloaded only after boot has created it. The locale is switched before
     * the records are re-read, so their images follow the new language.
     */
    public final void restart(int language) {
        if (this.initialized) {
            this.firstLayer.reload();
        }
        Device.selectLocale(language);
        this.dataLoaded = false;
        this.loadResources();
    }

    /**
     * Clears the screen to white and draws a centred black outline, half the screen wide and 8/208
     * of the height (at least 5 px), filled with a 2 px inset. On 176x208 the bar is 88x8 at
     * (44,100), and 50 percent fills (88-4)*50/100 = 42 px.
     */
    static void drawProgressBar(Graphics g, int percent) {
        g.setColor(16777215);
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        int barW = Device.getWidth() * 88 / 176;
        int barH = (Device.getHeight() << 3) / 208;
        if (barH < 5) {
            barH = 5;
        }
        int x = Device.getWidth() - barW >> 1;
        int y = Device.getHeight() - barH >> 1;
        int fillW = (barW - 4) * percent / 100;
        g.setColor(0);
        g.drawRect(x, y, barW - 1, barH - 1);
        g.fillRect(x + 2, y + 2, fillW, barH - 4);
    }
}
