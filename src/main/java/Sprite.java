import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one of its clips (Frames), looping or a number of times. A null clip is an empty one.
 */
public class Sprite {
    private static final Anchor[] NONE = new Anchor[0];
    private Frame[] clips;
    private int clip;
    private int frame;
    /** Time spent on the current frame, in ms. */
    private int time;
    /** Plays of the clip before it finishes; 0 or less loops forever. */
    private int loops;
    private int played;
    private boolean finished;

    public Sprite(Frame frame) {
        this(frame, false);
    }

    public Sprite(Frame frame, boolean loop) {
        this(new Frame[] { frame }, loop);
    }

    /** Starts on clip 0; a loop plays forever, otherwise the clip plays once. */
    public Sprite(Frame[] clips, boolean loop) {
        this.clips = clips;
        // -1 never counts as a finishing play, because update only counts when loops is above 0.
        this.loops = loop ? -1 : 1;
    }

    /**
     * Switches to clip and restarts it from frame 0; loops is the number of plays (-1 or 0
     * forever). With keep, a clip that is already current goes on where it is.
     */
    public void setAnimation(int clip, int loops, boolean keep) {
        // loops takes effect even when keep leaves the current clip playing.
        this.loops = loops;
        if (!keep || clip != this.clip) {
            this.clip = clip;
            setFrame(0);
        }
    }

    /** Shows frame f and restarts the play from there. */
    public void setFrame(int f) {
        this.frame = f;
        this.time = 0;
        this.played = 0;
        this.finished = false;
    }

    /** Advances by ms; a clip played loops times stops on its last frame and is finished. */
    public void update(int ms) {
        Frame c = clips[clip];
        // An empty or missing clip never advances, so it never finishes.
        if (finished || c == null || c.count == 0) {
            return;
        }
        this.time += ms;
        int d;
        // Each frame has 5 info values: width, height, pivot x, pivot y and duration in ms. One
        // update can pass several frames: with 100 ms frames, 250 ms moves on 2 frames and keeps
        // 50.
        while (this.time >= (d = c.info[frame * 5 + 4])) {
            this.time -= d;
            if (++frame >= c.count) {
                // A play counts when the clip wraps. With loops 2, the second wrap stops on the
                // last frame.
                if (loops > 0 && ++played >= loops) {
                    frame = c.count - 1;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** Frames of the current clip; at least 1, so an empty clip still takes frame 0. */
    public int getFrameCount() {
        Frame c = clips[clip];
        return c == null || c.count == 0 ? 1 : c.count;
    }

    /** Value k (width, height, pivot x, pivot y) of the current frame; 0 when there is none. */
    private int info(int k) {
        Frame c = clips[clip];
        // The frame >= count check covers empty clips, where frame stays 0.
        return c == null || frame >= c.count ? 0 : c.info[frame * 5 + k];
    }

    public int getWidth() {
        return info(0);
    }

    public int getHeight() {
        return info(1);
    }

    /** How far the frame reaches above the point it is painted at (its pivot y). */
    public int getOffsetY() {
        return info(3);
    }

    /** The current frame's anchors by slot (null where it has none). */
    public Anchor[] getAnchors() {
        Frame c = clips[clip];
        return c == null || frame >= c.count ? NONE : c.anchors[frame];
    }

    /** Anchor i of the current frame, or null when the frame has none. */
    public Anchor getAnchor(int i) {
        Anchor[] a = getAnchors();
        return i < a.length ? a[i] : null;
    }

    public Frame getSource() {
        return clips[clip];
    }

    /** Drops the clips; the sprite is empty afterwards. */
    public void dispose() {
        // One null clip, so every accessor falls into its empty-clip case.
        clips = new Frame[1];
        clip = 0;
    }

    /**
     * Draws the current frame with its pivot at x, y, turned a quarter when the Painter's
     * transform is set.
     */
    public void paint(Graphics g, int x, int y) {
        Frame c = clips[clip];
        Image img = c == null ? null : c.getImage(frame);
        if (img != null) {
            // Transform 5 is the MIDP quarter turn (TRANS_ROT90). The pivot offset is subtracted
            // unturned, and 20 anchors top-left.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    Device.getPainter().transform != 0 ? 5 : 0, x - info(2), y - info(3), 20);
        }
    }
}
