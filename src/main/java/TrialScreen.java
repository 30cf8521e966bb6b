/*
 * Runs a launch-limit screen driven by device properties. The constructor reads a link, a timeout
 * and a launch limit, and counts launches in a one-byte record named "pc". update builds three
 * message pages on first use, activates the page chosen by pageIndex, and maps that page's
 * soft-key results to quitting (returning 4) or finishing. Finishing opens the link for command 24
 * first and then calls destroyApp. handleKey lets the caller switch pages, and without a link
 * property every method reports inactive.
 */
import javax.microedition.lcdui.Image;

public final class TrialScreen
implements Runnable {
    int timeoutMillis;  
    boolean quitRequested;
    boolean linkAvailable;
    boolean finished;
    int pageIndex = 0;
    GraphicsUtil activePage;
    private GraphicsUtil[] pages;
    private String linkUrl;
    private boolean linkEnabled;
    private int launchCount;
    private int maxLaunches;
    int unusedCounter;

    public TrialScreen() {
        this.linkUrl = Device.getProperty(10);
        // With no link property the screen is inactive: update returns 2 and handleKey does
        // nothing. The value "nolink" keeps the screen but hides the link command.
        this.linkAvailable = this.linkUrl != null;
        this.linkEnabled = "nolink".equals(this.linkUrl) ? false : true;
        String timeoutStr;
        if ((timeoutStr = Device.getProperty(11)) != null) {
            // The property is in seconds, for example "30" gives 30000 ms.
            this.timeoutMillis = Integer.parseInt(timeoutStr) * 1000;
        }
        String launchesStr;
        if ((launchesStr = Device.getProperty(12)) != null) {
            this.maxLaunches = Integer.parseInt(launchesStr);
            if (this.maxLaunches != 0) {
                byte[] data;
                // On a first launch a zeroed record is created, so the count becomes 1.
                if ((data = Device.loadRecord("pc")) != null) {
                    this.launchCount = data[0];
                } else {
                    data = new byte[1];
                }
                ++this.launchCount;
                // The count is stored in one signed byte; it stops at 127, as a wrap to negative
                // would let the limit check pass again.
                data[0] = (byte) Math.min(this.launchCount, 127);
                Device.saveRecord("pc", data, 1);
                // Past the limit the screen opens on page 1, the blocking message.
                if (this.launchCount > this.maxLaunches) {
                    this.pageIndex = 1;
                }
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!this.linkAvailable) {
            return false;
        }
        // Key 2 resets the display and returns to page 0 or 1 by the launch count. Key 4 shows
        // page 2.
        if (keyCode == 2) {
            Device.resetDisplay();
            if (this.launchCount > this.maxLaunches) {
                this.pageIndex = 1;
            } else {
                this.pageIndex = 0;
            }
            return true;
        }
        if (keyCode == 4) {
            this.quitRequested = false;
            this.pageIndex = 2;
            return true;
        }
        return false;
    }

    public final int update(int delta) {
        if (!this.linkAvailable) {
            return 2;
        }
        if (this.finished) {
            return 0;
        }
        int result = 0;
        if (this.pages == null) {
            this.buildPages();
        }
        // After a page change, the first update only activates the new page. Its results are read
        // from the next call.
        if (this.activePage != null && this.activePage == this.pages[this.pageIndex]) {
            int[] key;
            if ((key = this.activePage.update(delta)) != null) {
                // Results 1 and 5 quit with 4, 24 opens the link and finishes, and 6 finishes
                // without opening anything.
                if (key[1] == 1) {
                    this.quitRequested = true;
                    result = 4;
                } else if (key[1] == 24) {
                    InputHandler.openLink(this.linkUrl);
                    this.finished = true;
                } else if (key[1] == 5) {
                    this.quitRequested = true;
                    result = 4;
                } else if (key[1] == 6) {
                    this.finished = true;
                }
            }
        } else {
            this.activePage = this.pages[this.pageIndex];
            this.activePage.activate();
        }
        // Quitting drops the pages so they are rebuilt, and resets to page 0.
        if (result != 0) {
            this.pageIndex = 0;
            Device.clearSoftKeys();
            this.activePage = null;
            this.pages = null;
        }
        // Once finished, later updates return 0 early, so destroyApp is called once from here.
        if (this.finished) {
            try {
                InputHandler.midlet.destroyApp(false);
            }
            catch (Exception exception) {
            }
        }
        return result;
    }

    public final void run() {
    }

    public final void buildPages() {
        String warning;
        String message;
        String notice;
        String info = Device.getText(263);
        if (this.maxLaunches > 0) {
            // Remaining launches include the current one. For example, a limit of 5 at launch 3
            // shows 5 - 3 + 1 = 3.
            info = new StringBuffer().append(info).append("\\n").append(Device.format(Device.getText(264), new String[]{new StringBuffer().append("").append(this.maxLaunches - this.launchCount + 1).toString()})).toString();
            warning = this.launchCount > this.maxLaunches ? Device.getText(265) : Device.getText(266);
        } else {
            warning = Device.getText(266);
        }
        if (this.linkEnabled) {
            // Command 24 is registered only when the link is enabled, matching the soft key 24 on
            // pages 1 and 2.
            Device.registerCommand(24, 267, null, 0);
            message = new StringBuffer().append(warning).append("\\n").append(Device.getText(245)).toString();
            notice = Device.getText(248);
        } else {
            notice = Device.getText(268);
            message = new StringBuffer().append(warning).append("\\n").append(notice).toString();
        }
        // Page 0 shows the info with soft key 1. Page 1 shows the warning with 6 (finish). Page 2
        // shows the notice with 6 past the limit and 5 (quit) otherwise.
        this.pages = new GraphicsUtil[3];
        String title = Device.getText(269);
        this.pages[0] = new GraphicsUtil();
        this.pages[0].init(1, 2, 0);
        this.pages[0].setTitle(title, (Image) null, 1);
        this.pages[0].setItem(1, 1, info, (Image[]) null, 0);
        this.pages[0].setSoftKey(1, 0);
        this.pages[0].setSize(Device.getWidth(), Device.getHeight());
        this.pages[1] = new GraphicsUtil();
        this.pages[1].init(1, 2, 0);
        this.pages[1].setTitle(title, (Image) null, 1);
        this.pages[1].setItem(1, 1, message, (Image[]) null, 0);
        if (this.linkEnabled) {
            this.pages[1].setSoftKey(24, 0);
        }
        this.pages[1].setSoftKey(6, 1);
        this.pages[1].setSize(Device.getWidth(), Device.getHeight());
        this.pages[2] = new GraphicsUtil();
        this.pages[2].init(1, 2, 0);
        this.pages[2].setTitle(title, (Image) null, 1);
        this.pages[2].setItem(1, 1, notice, (Image[]) null, 0);
        if (this.linkEnabled) {
            this.pages[2].setSoftKey(24, 0);
        }
        if (this.launchCount > this.maxLaunches) {
            this.pages[2].setSoftKey(6, 1);
        } else {
            this.pages[2].setSoftKey(5, 1);
        }
        this.pages[2].setSize(Device.getWidth(), Device.getHeight());
    }

    public final String getLinkText() {
        if (!this.linkAvailable) {
            return null;
        }
        return Device.getText(247);
    }

    /**
     * 4 when a link exists, otherwise 2, matching update's result when inactive.
     */
    public final int getExitCode() {
        if (this.linkAvailable) {
            return 4;
        }
        return 2;
    }
}
