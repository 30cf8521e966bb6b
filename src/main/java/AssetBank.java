import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Loads clips and images. Clips asked for later use are queued, so that pendingCount and
 * loadNext drive the loading bars.
 */
public class AssetBank {
    /** Queued clips, each followed by its resource id (an Integer). */
    private static final Vector queue = new Vector();

    /** Forgets loads still queued from before. */
    public static void init() {
        // Clips dropped here stay empty, since loadNext never reaches them.
        queue.removeAllElements();
    }

    /** One queued clip per id. */
    public static Frame[] loadFrames(int[] ids) {
        Frame[] frames = new Frame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            frames[i] = loadFrames(ids[i], false);
        }
        return frames;
    }

    /**
     * The clip of id, read at once with now, else queued for loadNext (empty until then); an
     * unreadable clip stays empty.
     */
    public static Frame loadFrames(int id, boolean now) {
        Frame f = new Frame();
        if (now) {
            read(f, id);
        } else {
            // Clip and id go in as a pair, so the queue length is always even.
            queue.addElement(f);
            queue.addElement(new Integer(id));
        }
        return f;
    }

    private static void read(Frame f, int id) {
        // A failed read leaves the clip empty, as Frame.read sets count only after the whole clip
        // is read.
        try {
            f.read(id);
        } catch (IOException e) {
        }
    }

    /** Asset images are resources like any other (null when absent; art ships none). */
    public static Image getImage(int id) {
        return Device.loadImage(id);
    }

    public static int pendingCount() {
        // Halved because each queued clip takes two entries.
        return queue.size() >> 1;
    }

    /** Reads the oldest queued clip. */
    public static void loadNext() {
        if (queue.isEmpty()) {
            return;
        }
        Frame f = (Frame) queue.elementAt(0);
        int id = ((Integer) queue.elementAt(1)).intValue();
        queue.removeElementAt(0);
        // Index 0 again: the first removal shifted the id to the head.
        queue.removeElementAt(0);
        read(f, id);
    }
}
