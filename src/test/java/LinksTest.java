import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A distributor's properties: the info text, the "more games" link pages and the key sequence. */
public class LinksTest {
    /** The texts MicroEmulator reports, among them each link a platformRequest opens. */
    static final Vector MESSAGES = new Vector();

    @BeforeClass
    public static void boot() {
        Driver.boot("links.jad");
        listen();
    }

    static void listen() {
        // Each message MicroEmulator shows is kept, among them the URL a platformRequest asks it
        // to open.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                MESSAGES.addElement(text);
            }
        });
    }

    /** Waits (at most five seconds) for the device to be asked to open the link. */
    static boolean opened(String link) {
        long end = System.currentTimeMillis() + 5000;
        // The search is over the whole list, by its text, so the wanted URL may sit anywhere in
        // it.
        while (!MESSAGES.toString().contains("handle the following URL: " + link)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.yield();
        }
        return true;
    }

    static final String A = "http://games.example.com/a?aid=7&clk=0&car=acme&lng=en";

    @Test
    public void theLinkListIsSplitAndCompleted() {
        // The links come from the properties of links.jad, booted for this class.
        MenuTest.start().screen().loadNodeResource(23, 1);
        // "none", and link 5 marked with the Link-Removal value, are dropped; "" and "nolink" have no
        // link; aid, clk, car and lng are added where missing.
        assertArrayEquals(new String[] {A, "nolink", "nolink", "http://games.example.com/b?lng=fr&aid=APP_ID&clk=0&car=acme"},
                Navigation.links);
        // One page per remaining link; page 3 holds the link-less entry's texts.
        assertEquals(4, Navigation.pageCount);
        String[] page = (String[]) Driver.get(Navigation.pages[3], "texts");
        assertEquals(Device.getText(211), page[0]);
        assertEquals(Device.getText(241), page[1]);
    }

    @Test
    public void moreGamesPagesOpenLinksAndReturnToTheMainMenu() {
        // Four downs and 5 lead to node 17, the info text.
        Driver d = MenuTest.start().keys("88885").at(17);
        assertEquals("Support: help@example.com", MenuTest.text(d, 17, 1));
        d.command(13).at(0).keys("22225").at(23).key('6').run(2).key('5').run(2);
        assertEquals(-2, Navigation.shownPage);
        d.key('5').run(2).keys("44").run(2);
        assertEquals(3, Navigation.shownPage);
        // A launch that fails shows the error page, which closes on any key.
        InputHandler.midlet = null;
        d.key('5').run(2);
        InputHandler.midlet = new CasinoMIDlet();
        assertEquals(-1, Navigation.shownPage);
        d.key('5').at(0);
        // Closing the error page returns to the main menu with entry 5 selected.
        assertEquals(5, MenuTest.panel(d, 0).getSelection());
        d.key('5').at(23).run(2).command(34).at(0);
        // Opening the link goes through the device, and the URL is completed as A.
        assertTrue(opened(A));
    }

    @Test
    public void theKeySequenceShowsTheTestModeAndStopsSaving() {
        Driver d = MenuTest.start();
        byte[] saved = Device.loadRecord("gamedata");
        assertTrue(saved != null);
        // This sequence works here because links.jad sets Key-Check.
        d.keys("24466639").run(1);
        GraphicsUtil popup = (GraphicsUtil) Driver.get(d.screen(), "popup");
        assertEquals(Device.getText(226), ((String[]) Driver.get(popup, "texts"))[1]);
        Image shot = Image.createImage(176, 176);
        d.canvas.paint(shot.getGraphics());
        int[] pixel = new int[1];
        // The test mode paints pixel (2, 2) red.
        shot.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        // After 49 more frames the popup has closed.
        d.run(49);
        assertNull(Driver.get(d.screen(), "popup"));

        // In play key 0 calls Haptics.addTestCredits(), and in video poker * shows the cards to come;
        // nothing is saved any more.
        d.keys("85").at(27).keys("8885").inGame().hints();
        int value = Haptics.getBankroll();
        d.key('0');
        assertEquals(value + 1000, Haptics.getBankroll());
        d.key('*');
        assertEquals(true, Driver.get(CardGameScreen.class, "showNextCards"));
        d.hints().command(9).at(8).keys("88885").at(0);
        // The record is unchanged since the test mode began, so nothing was saved.
        assertArrayEquals(saved, Device.loadRecord("gamedata"));
    }
}
