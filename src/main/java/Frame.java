import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * One clip: the frames of an animation with their sizes, pivots, durations and anchor points,
 * read from resource id (res/&lt;id&gt;). Format, big-endian (DataInputStream):
 * <pre>
 * u8 frame count, then per frame:
 *   s16 width, s16 height, s16 pivot x, s16 pivot y, s16 duration (ms, above 0),
 *   u8 anchor slots, then per slot: u8 1 if the frame has this anchor (0 none), and then
 *   s16 x, s16 y, s16 width, s16 height (relative to the pivot)
 * </pre>
 * The pivot is the point a sprite is painted at. Id -1 (or no resource) gives an empty clip. Art
 * ships no pixels, so every frame's image is null and draws blank.
 */
public class Frame {
    /** Frames read; 0 for an empty clip. */
    int count;
    /** Per frame: width, height, pivot x, pivot y, duration. */
    int[] info;
    /** Per frame: anchors by slot, null where the frame has none. */
    Anchor[][] anchors;
    private Image[] images;

    /** An empty clip, filled later by read (queued by AssetBank). */
    Frame() {
    }

    /** The flag is kept from the callers; every clip is read the same way. */
    public Frame(int id, boolean flag) throws IOException {
        read(id);
    }

    void read(int id) throws IOException {
        DataInputStream in = Device.openStream(id);
        // No resource leaves the clip empty, with count 0.
        if (in == null) {
            return;
        }
        int n = in.readUnsignedByte();
        // Five values per frame in header order; frame i starts at index i * 5.
        info = new int[n * 5];
        anchors = new Anchor[n][];
        // Nothing fills these, so every frame's image stays null.
        images = new Image[n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 5; k++) {
                // readShort keeps the sign, so pivots and anchor offsets may be negative.
                info[i * 5 + k] = in.readShort();
            }
            Anchor[] a = anchors[i] = new Anchor[in.readUnsignedByte()];
            for (int j = 0; j < a.length; j++) {
                // Any flag other than 1 leaves the slot null, and no coordinates are read for it.
                if (in.read() == 1) {
                    a[j] = new Anchor(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                }
            }
        }
        // Set last, so a clip that fails half way stays empty.
        count = n;
    }

    /** The image of frame i; null for blank art or a frame the clip does not have. */
    public Image getImage(int i) {
        return i < count ? images[i] : null;
    }
}
