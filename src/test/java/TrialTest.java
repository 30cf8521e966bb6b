/*
 * Tests a trial build booted from trial.jad, where each new TrialScreen raises the launch count
 * kept in the pc record. The count decides which page the screen opens on, which soft keys it
 * shows and when the buy link opens. launch resets the pc and settings records and the cached
 * trial screen through reflection before each run, so tests do not see each other's counts. page
 * reads the texts of the active page in the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** A trial build (Trial-Buy-Link, Trial-Launches 2): launch count, trial pages, buy link. */
public class TrialTest {
    @BeforeClass
    public static void boot() {
        Driver.boot("trial.jad");
        LinksTest.listen();
    }

    /** A new run after count-1 launches: the run counts itself in the pc record. */
    static Driver launch(int count) throws Exception {
        // Stores count-1 so that this run's own increment lands on count; for count 1 it saves
        // null instead of a byte.
        Device.saveRecord("pc", count > 1 ? new byte[] {(byte) (count - 1)} : null, 0);
        Device.saveRecord("settings", null, 0);
        // Clears Device's static trialScreen so this launch is not served the screen left over
        // from an earlier test.
        Field f = Device.class.getDeclaredField("trialScreen");
        f.setAccessible(true);
        f.set(null, null);
        return new Driver().at(6).key('5').at(5).key('8').key('5').at(24);
    }

    static String[] page() {
        return (String[]) Driver.get(Device.getTrialScreen().activePage, "texts");
    }

    @Test
    public void eachStartCountsUpAndPastTheLimitTheExpiredPageComesFirst() {
        Device.saveRecord("pc", new byte[] {1}, 0);
        TrialScreen second = new TrialScreen();
        assertEquals(2, Device.loadRecord("pc")[0]);
        assertEquals(0, second.pageIndex);
        second.buildPages();
        // With pc at 2, the third line of the info page ends with ": 1", one launch left under
        // Trial-Launches 2.
        assertTrue(((String[]) Driver.get(((GraphicsUtil[]) Driver.get(second, "pages"))[0], "texts"))[2].endsWith(": 1"));
        assertEquals(1, new TrialScreen().pageIndex);
        assertEquals(3, Device.loadRecord("pc")[0]);
        // The count stops at the largest value its byte holds.
        Device.saveRecord("pc", new byte[] {127}, 0);
        // 127 is the largest value a byte holds, so the count stays there, and past the limit the
        // screen opens on page 1, the expired page.
        assertEquals(1, new TrialScreen().pageIndex);
        assertEquals(127, Device.loadRecord("pc")[0]);
    }

    @Test
    public void aTrialStartsWithTheInfoPageOffersBuyingAndSavesNoGameData() throws Exception {
        Driver d = launch(1);
        assertTrue(page()[2].endsWith(": 2"));
        d.command(1).at(21).key('5').at(38).key('5').at(0);
        assertEquals(0, MenuTest.panel(d, 0).getSelection());
        assertEquals(Device.getText(247), MenuTest.text(d, 0, 1));
        d.keys("88885").at(2);
        assertEquals(Device.getText(225), MenuTest.text(d, 2, 1));
        d.command(13).at(0).keys("22225").at(26);
        assertEquals(Device.getText(248), page()[2]);
        assertEquals(24, Device.softKeyCommands[0]);
        d.command(5).at(0);
        assertNull(Device.loadRecord("gamedata"));
    }

    @Test
    public void pastTheLimitOnlyBuyOrExitLeaveTheExpiredPage() throws Exception {
        Driver d = launch(3);
        assertEquals(24, Device.softKeyCommands[0]);
        assertEquals(6, Device.softKeyCommands[1]);
        d.keys("58").command(13).command(1).run(5);
        assertEquals(24, d.node());
        assertTrue(!Device.getTrialScreen().finished);
        d.command(24).run(1);
        assertTrue(Device.getTrialScreen().finished);
        assertTrue(LinksTest.opened("http://shop.example.com/buy"));
    }
}
