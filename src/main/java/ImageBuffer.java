/*
 * Wraps an Image and, only when that image is mutable, its Graphics, plus a logical size that
 * setClip can shrink. When the clip width and height are both non-zero, getBufferWidth and
 * getBufferHeight report them and drawing is clipped to that top-left area. Otherwise the full
 * image size is used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
    Image image;
    Graphics graphics;
    int[][] rowBuffer;
    int[] pixelBuffer;
    int offsetX;
    int offsetY;
    int clipWidth;
    int clipHeight;

    public ImageBuffer(Image image) {
        this.image = image;
        if (image.isMutable()) {
            this.graphics = image.getGraphics();
        }
    }

    public ImageBuffer(int w, int h) {
        this.image = Image.createImage(w, h);
        this.graphics = this.image.getGraphics();
    }

    public ImageBuffer(int i) {
        this(Device.loadImage(i));
    }

    /**
     * Resets the offsets. Passing 0 for either size restores the full-image clip. Immutable images
     * only record the sizes.
     */
    public final void setClip(int x, int w, int h) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.clipWidth = w;
        this.clipHeight = h;
        if (this.image.isMutable()) {
            if (this.hasClip()) {
                this.graphics.setClip(0, 0, w, h);
            } else {
                this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
            }
        }
    }

    /**
     * Both sizes must be non-zero for the clip to count.
     */
    public final boolean hasClip() {
        return this.clipWidth == 0 || this.clipHeight == 0 ? false : true;
    }

    public final int getBufferHeight() {
        return this.hasClip() ? this.clipHeight : this.image.getHeight();
    }

    public final void getPixels(int[] rgbData, int offset, int scansize, int x, int y, int width, int height) {
        this.image.getRGB(rgbData, offset, scansize, x, y, width, height);
    }

    public final int getBufferWidth() {
        return this.hasClip() ? this.clipWidth : this.image.getWidth();
    }
}
