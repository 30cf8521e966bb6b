import javax.microedition.lcdui.Image;

/**
 * The "more games" link pages that GameScreen pages through (screen 23): one page per link, plus
 * the error page (-1, the link could not be opened) and the no-link page (-2).
 */
public final class Navigation {
    /** Page to show: 0.. a link page, -1 the error page, -2 the no-link page. */
    static int page;
    static int shownPage;
    /** Link page to return to from the no-link page. */
    static int lastPage;
    static int pageCount;
    static GraphicsUtil[] pages;
    static GraphicsUtil errorPage;
    static GraphicsUtil noLinkPage;
    static GraphicsUtil activePanel;
    static String[] links = new String[0];
    static int selectCommand;
    static String selectedLink;
    static Image leftArrow;
    static Image rightArrow;
    static int animTime;
    /** Rows of the layout resource 65568: image id, title text id, title space, text id. */
    static int[][] layout;

    /**
     * Builds a page for each link that is not null (removed), from the layout entry of the link's
     * index: its title text, text, title image and title space. A page's item and its soft key
     * cmd open the link; back leaves.
     */
    static void setup(int[] titles, int[] texts, int[] images, int[] spaces, String[] list, int cmd, int back) {
        // The first pass counts the links that are not null, so the arrays are sized exactly.
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                n++;
            }
        }
        links = new String[n];
        pages = new GraphicsUtil[n];
        pageCount = n;
        leftArrow = Image.createImage(6, 10);
        rightArrow = Image.createImage(6, 10);
        // With more than one page, room is left for the arrows GameScreen draws at both sides.
        int o = n > 1 ? rightArrow.getWidth() + 5 : 0;
        n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                // The layout row follows the link's index in list, so a removed link still uses up
                // its row. Rows repeat when links outnumber them: with 3 titles, link 4 uses row
                // 1.
                int j = i % titles.length;
                links[n] = list[i];
                pages[n++] = build(Device.getText(titles[j]), Device.loadImage(images[j]), spaces[j], texts[j], cmd, cmd, back, o);
            }
        }
        // These pages have no first soft-key command (-1), and both their item and second key lead
        // back.
        errorPage = build(null, null, 0, 238, back, -1, back, 0);
        noLinkPage = build(null, null, 0, 239, back, -1, back, 0);
        selectCommand = cmd;
    }

    private static GraphicsUtil build(String title, Image img, int space, int text, int action, int cmd, int back, int o) {
        GraphicsUtil p = new GraphicsUtil();
        p.init(1, 1, 2);
        p.setTitle(title, img, space);
        p.setItem(0, 0, Device.getText(text), null, action);
        p.setSoftKey(cmd, 0);
        p.setSoftKey(back, 1);
        // The height leaves room for the soft key bar.
        p.setSize(Device.getWidth() - 2 * o, Device.getHeight() - Device.getSoftKeyHeight());
        return p;
    }
}
