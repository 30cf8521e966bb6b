/*
 * Checks Sprite playback on clip resource 65668 and on an empty clip, AssetBank's queue of pending
 * loads, and that a new Driver's first seven updates empty that queue; setup boots the Driver once
 * for all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Clip timing, anchors and queued loads, as the games and loading bars use them. */
public class AssetTest {
    @BeforeClass
    public static void boot() {
        Driver.boot(null);
        new Driver();
    }

    @Test
    public void playOnceFinishesOnItsLastFrameAndLoopsNever() throws IOException {
        Sprite once = new Sprite(new Frame(65668, false), false);
        Sprite loop = new Sprite(new Frame(65668, false), true);
        // Steps both sprites 50 ms at a time, for at most 100 steps, until the one-shot clip
        // finishes.
        for (int i = 0; i < 100 && !once.isFinished(); i++) {
            once.update(50);
            loop.update(50);
        }
        assertTrue(once.isFinished());
        // The next test shows frame f holding only anchor f, so anchor 2 here means the play
        // stopped on frame 2.
        assertNotNull(once.getAnchor(2));
        // A looping sprite wraps back to frame 0 however much time passes, so it never finishes.
        loop.update(100000);
        assertFalse(loop.isFinished());
        // Without keep, even the current clip restarts from frame 0 and is no longer finished.
        once.setAnimation(0, 2, false);
        assertFalse(once.isFinished());
    }

    @Test
    public void framesCycleThroughTheirAnchors() throws IOException {
        Sprite s = new Sprite(new Frame(65668, false), true);
        for (int f = 0; f < 3; f++) {
            s.setFrame(f);
            for (int a = 0; a < 3; a++) {
                assertEquals(a == f, s.getAnchor(a) != null);
            }
        }
        assertNull(s.getAnchor(9));
        // Id -1 gives an empty clip: it counts one frame, has no anchors, and update returns
        // without finishing it.
        Sprite empty = new Sprite(new Frame(-1, false));
        assertEquals(1, empty.getFrameCount());
        assertEquals(0, empty.getAnchors().length);
        empty.update(1000);
        assertFalse(empty.isFinished());
    }

    @Test
    public void queuedLoadsCountDown() {
        AssetBank.init();
        Frame[] f = AssetBank.loadFrames(new int[] {65585, 65601});
        assertEquals(2, AssetBank.pendingCount());
        assertEquals(1, new Sprite(f[0]).getFrameCount());
        // Each loadNext takes one queued load, so two calls empty the queue of two.
        AssetBank.loadNext();
        AssetBank.loadNext();
        assertEquals(0, AssetBank.pendingCount());
    }

    @Test
    public void theStartLoadsEveryQueuedClipBeforeTheFirstScreen() {
        Driver d = new Driver();
        // One call arms the loading, six run its steps: step 2 queues the arrows, step 5 loads them.
        for (int i = 0; i < 7; i++) {
            d.canvas.update(40);
        }
        assertEquals(0, AssetBank.pendingCount());
    }
}
