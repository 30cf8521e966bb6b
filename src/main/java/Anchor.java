/**
 * A point (with a box size) marked on one frame of a clip, relative to the point the sprite is
 * painted at.
 */
public class Anchor {
    /**
     * x and y are offsets from the pivot; width and height size the box.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    Anchor(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
