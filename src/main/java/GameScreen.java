/*
 * Runs the top-level screens around the game: the canvas calls `update` each frame with the
 * current screen id and acts on the returned code, calls `paint` to draw, routes keys through
 * `handleKeyPress` and menu commands through `handleCommand`, and calls `changeScreen` on every
 * transition. A pair of static message panels (`mainPanel` and `subPanel`) forms an overlay. While
 * `panelsVisible` is set, that overlay takes over the frame logic and the keys until a confirm
 * dismisses it. Link pages keep their state in static `Navigation` fields, which are built in
 * `loadNodeResource` and cleared in `update` when a page is left. Two records are stored:
 * "gamedata", written as the `Haptics` state followed by `firstRun`, and "settings", with the
 * language in byte 0 and `hintsOn` in byte 3.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level screen controller.  Responsible for menu navigation, branding,
 * dialogs, settings persistence, sound management, and overlay rendering.
 */
public final class GameScreen {

    /** The canvas, whose `restart` applies a newly chosen language. */
    private DCRich dcRich;

    /** Handles title-screen navigation. */
    private GameStateMachine menu;

    /** Title animation shown on the main menu. */
    private Sprite titleAnim;

    /** Intro animation shown at startup. */
    private Sprite introAnim;

    /** Idle timer before intro screen auto-advances. */
    private int idleTimer = 5000;

    /** True when a key was pressed to skip the intro screen. */
    private boolean backPressed;

    /** True when the message sequence on screen 36 should be left. */
    private boolean exitRequested;

    /** Currently displayed modal panel. */
    private GraphicsUtil currentPanel;

    /** Shared animation loaded at startup. */
    public static Sprite lockAnim;

    /** Shared animation loaded at startup. */
    public static Sprite bannerAnim;

    /** Current screen mode identifier. */
    private int screenMode;

    /** Step of the message sequence shown on screen 36. */
    private int subState;

    /** True when the next update should check whether the running game is to be paused. */
    private boolean pausePending;

    /** Last played music track identifier. */
    private int lastMusic = -1;

    /** True when a music transition should be suppressed. */
    private boolean suppressTransition;

    /** Settings flag stored in byte 3 of the settings record. */
    private boolean hintsOn;

    /** Previous screen identifier before the last transition. */
    private int lastScreen;

    /** Currently selected language index (-1 = auto-detect). */
    private int language = -1;

    /**
     * Stored after the `Haptics` state in the "gamedata" record and set back to true by
     * `resetSave`. `isFeatureEnabled(65537)` returns it.
     */
    private static boolean firstRun = true;
    /**
     * Matched against the eight most recent digit keys in `keyHistory` on screen 0. A full match
     * turns on `showBounds` and test mode.
     */
    private static final int[] cheatSequence = {50, 52, 52, 54, 54, 54, 51, 57}; // 2 4 4 6 6 6 3 9
    /**
     * Set only by the key sequence. While it is set, a rectangle is drawn over each frame and
     * `saveGame` writes nothing.
     */
    private static boolean showBounds;
    /**
     * Ring buffer of the last eight digit keys on screen 0. It is allocated on the first such key,
     * and slot `keyIndex % 8` receives the newest key.
     */
    private int[] keyHistory;
    private int keyIndex;
    /**
     * Notice opened when the key sequence matches. `paintPanel` draws it on screen 0 only, and
     * `update` closes it when `popupTimer` runs out.
     */
    private GraphicsUtil popup;
    private int popupTimer; // in ms
    /**
     * True when device property 23 exists. It shows main menu option 8 and lets text 253 be
     * formatted with the info text.
     */
    private boolean hasCredits;
    /**
     * True when device property 5 (the "!.!"-separated link list) exists. It gates main menu
     * options 1 and 5.
     */
    private boolean hasLinks;
    /**
     * True when the trial screen reports exit code 4. It starts from that code and is updated
     * whenever `dialog.update` finishes. It switches text id 225 in and picks which main menu
     * items are highlighted.
     */
    private boolean isFullVersion = false;
    private TrialScreen dialog;
    /**
     * Set by the screen-27 tick to `menu.isStableInGame()`, so the next frame does not force a
     * repaint.
     */
    private boolean skipRepaint;
    /**
     * Result of `dialog.handleKey(2)` at construction. It is returned for feature 40 and lets
     * `loadTypeResource(3, 0)` build the dialog pages.
     */
    private boolean canGoBack;
    /**
     * Set by `requestSkip`, and consumed by the next `update`, which then does nothing.
     */
    private boolean skipNext;
    /**
     * Built once in the static initializer and applied by `panelEvent` to panels 5 and 6. It stays
     * null if its creation throws.
     */
    private static Font2 emptyText;
    public static Font2 activeText;
    public static Font2 primaryText;
    public static Font2 secondaryText;
    private static Font defaultFont = Font.getFont(0, 0, 8);
    /**
     * Loaded in `loadTypeResource(0, 0)`, with `fallbackText` used if loading fails. It is applied
     * to highlighted main menu items.
     */
    private Font2 hintText;
    private Font2 fallbackText;
    /**
     * While true, `getTypeResourceCount(0)` reports 0. `unloadType(0)` clears it.
     */
    private boolean assetsReady;
    /**
     * The overlay frame, which never carries text. `subPanel` carries the message, and both always
     * get the same bounds.
     */
    private static GraphicsUtil mainPanel;
    private static GraphicsUtil subPanel;
    /**
     * Set by `layoutMessage` and cleared when a confirm key dismisses the overlay. While it is
     * true, `update` runs only the panels and keys go only to them.
     */
    private static boolean panelsVisible;
    private static int effectX;          // x position of the effect animation (0 = hidden)
    private static int effectY;          // y position of the effect animation
    private static Sprite effectAnim;      // animation displayed during effect
    private static Sprite listAnim;        // animation for list/menu items
    private static boolean pendingBack;    // panelsVisible was explicitly turned off
    /**
     * Slot for the next spark; it wraps at 20, so the oldest spark is overwritten.
     */
    private static int spawnIndex;
    /**
     * Milliseconds since the last spark spawned.
     */
    private static int spawnTimer;
    /**
     * Created lazily by `initParticles`. While it is null, sparks are neither moved nor drawn.
     */
    private static Sprite sparkAnim;
    /**
     * Positions are kept in thousandths of a pixel, and velocities in thousandths of a pixel per
     * ms (pixels per second). This keeps the motion in integers.
     */
    private static final int[][] particles = new int[20][6]; // 0=vx 1=vy 2=x 3=y 4=age 5=flag
    /**
     * Cleared after the first failed load, so later instances never retry the effect animation.
     */
    private static boolean assetsLoadable = true;

    static {
        // If the font throws, `emptyText` stays null and the panels for packs 5 and 6 receive null
        // fonts.
        try {
            emptyText = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException e) {
        }
    }

    /**
     * Restores the saved game and settings, sets the language, then builds fonts, panels and
     * shared animations. The settings are read before the fonts, and `dcRich.restart` is called
     * with the stored language before any text is built.
     */
    public GameScreen(DCRich rich, Font2 highlightText, Font2 bodyText) {
        dcRich = rich;
        this.fallbackText = bodyText;
        hasLinks = Device.getProperty(5) != null;
        hasCredits = Device.getProperty(23) != null;
        dialog = Device.getTrialScreen();
        // Exit code 4 from the trial screen marks the full version. `saveGame` checks the same
        // code to skip saving.
        isFullVersion = (dialog.getExitCode() == 4);
        canGoBack = dialog.handleKey(2);
        // A missing record, or any exception while reading a record (a truncated one, for
        // example), wipes the save through `resetSave`.
        byte[] state = Device.loadRecord("gamedata");
        if (state == null) {
            resetSave();
        } else {
            try {
                DataInputStream input;
                Haptics.loadState((input = new DataInputStream(new ByteArrayInputStream(state))));
                firstRun = input.readBoolean();
            } catch (Exception e) {
                resetSave();
            }
        }

        lastMusic = -1;

        // Language choice order: a device default when property 7 exists, otherwise 0 when only
        // one language exists, otherwise -1. With -1, feature 39 reports that a language must be
        // picked.
        if (Device.getProperty(7) != null) {
            language = Device.getDefaultLanguage();
        } else if (Device.getLanguages().length == 1) {
            language = 0;
        }
        byte[] bytes = Device.loadRecord("settings");
        if (null != bytes) {
            // The stored byte overrides the default. An out-of-range value falls back to 0; for
            // example, a stored 5 with three languages becomes 0.
            language = bytes[0];
            if (language < 0 || language >= Device.getLanguages().length) {
                language = 0;
            }
            dcRich.restart(language);
            hintsOn = bytes[3] == 1;
        }

        // If any of the three frames throws, all three are set to null, not just the ones after
        // the failure.
        Frame[] loadFrames = new Frame[3];
        try {
            loadFrames[0] = new Frame(-1, true);
            loadFrames[1] = new Frame(-1, true);
            loadFrames[2] = new Frame(-1, true);
        } catch (IOException ie) {
            loadFrames[2] = null;
            loadFrames[1] = null;
            loadFrames[0] = null;
        }

        new Sprite(loadFrames[0]);
        new Sprite(loadFrames[1]);
        new Sprite(loadFrames[2]);
        // An IOException here leaves the fonts that were not yet built null, and those nulls are
        // what the panels below receive.
        try {
            DataInputStream primaryStream = Device.openStream(65539);
            primaryText = new Font2(Device.loadImage(65538), primaryStream, defaultFont, 0, 16777215);
            DataInputStream secondaryStream = Device.openStream(65541);
            secondaryText = new Font2(Device.loadImage(65540), secondaryStream, defaultFont, 0, -1);
            activeText = primaryText;

        } catch (IOException e) {
        }

        // Initialize UI widgets with text styles.
        GraphicsUtil.setDefaultFonts(activeText, primaryText, primaryText);

        menu = new GameStateMachine();

        // Modal panels for different UI contexts.
        mainPanel = new GraphicsUtil();
        // The overlay pair: `mainPanel` uses type 4, which `isPanelFullscreen` counts as
        // fullscreen, and `subPanel` uses type 2.
        mainPanel.init(1, 2, 3);
        mainPanel.setType(4);
        mainPanel.setFonts(primaryText, secondaryText, secondaryText);

        subPanel = new GraphicsUtil();
        subPanel.init(1, 2, 3);
        subPanel.setType(2);
        subPanel.setFonts(primaryText, secondaryText, secondaryText);

        Frame frame0 = null;
        Frame lockFrame;
        Frame frame2 = null;
        try {
            frame0 = new Frame(-1, true);
            lockFrame = new Frame(65714, true);
            frame2 = new Frame(65713, true);
        } catch (IOException e) {
            lockFrame = null;
        }
        listAnim = new Sprite(frame0, false);
        // If any resource load fails, `lockFrame` is null, while frames loaded before the failure
        // are still kept.
        lockAnim = new Sprite(lockFrame, false);
        bannerAnim = new Sprite(frame2, false);

        Game.initSprites();
        // The static flag makes the effect load happen at most once after a failure, across all
        // instances.
        if (assetsLoadable) {
            try {
                effectAnim = new Sprite(new Frame(65602, true), true);
            } catch (IOException e) {
                assetsLoadable = false;
            }
        }
    }

    /**
     * Does nothing once `sparkAnim` exists. If the frame fails to load, `sparkAnim` stays null, so
     * a later call tries again and the particle code stays off. All 20 slots are marked free with
     * flag -1.
     */
    private static final void initParticles() {
        if (sparkAnim != null) {
            return;
        }
        try {
            sparkAnim = new Sprite(new Frame(-1, true), true);
        } catch (IOException e) {
        }
        for (int i = 0; i < 20; i++) {
            particles[i][5] = -1;
        }
    }

    /**
     * Flag that the next update should check whether the running game is to be paused.
     */
    public final void stop() {
        // Resetting `lastMusic` makes the next `syncMusic` start its track even if the id is the
        // same.
        pausePending = true;
        lastMusic = -1;
    }

    /**
     * Advance one frame of screen logic and return a transition code.
     */
    public final int update(int screen, int delta) {
        delta = Math.max(0, Math.min(delta, 1000));
        // A frame where the previous tick left `skipRepaint` set (in-game and stable) does not
        // force a repaint; the flag is cleared right after, so this applies to one frame only.
        if (!skipRepaint) {
            InputHandler.needsRepaint = true;
        }
        skipRepaint = false;
        // `requestSkip` makes the next call do nothing and return 0. This happens before the pause
        // check, so a pending pause waits one more frame.
        if (skipNext) {
            skipNext = false;
            return 0;
        } else {
            // The pause check runs once per `stop`. It returns 6 only on screen 27 while a game is
            // playing. A visible overlay is hidden then, and `pendingBack` is set so the overlay
            // comes back.
            if (pausePending) {
                pausePending = false;
                if (screen == 27 && menu.isPlaying()) {
                    if (panelsVisible) {
                        panelsVisible = false;
                        pendingBack = true;
                    }
                    return 6;
                }
            }
            // When the game on screen 27 is stable again, the overlay hidden by the pause is shown
            // again, with input reset and the soft key set.
            if (screen == 27 && menu.isStableInGame() && pendingBack) {
                pendingBack = false;
                panelsVisible = true;
                Device.resetInput();
                Device.setSoftKey(1, 0);
            }
            // While the overlay is up, the per-screen logic below is skipped entirely.
            // `popupTimer` still counts down.
            if (panelsVisible) {
                mainPanel.update(delta);
                subPanel.update(delta);
                if (effectX > 0) {
                    effectAnim.update(delta);
                }
            } else {
                int col;
                if (sparkAnim != null) {
                    // A spark spawns once more than 500 ms have built up. With 200 ms frames it
                    // spawns on the third frame (600 ms), and the timer drops to 0, losing the
                    // extra 100 ms.
                    if ((spawnTimer += delta) > 500) {
                        col = Math.abs(Game.random.nextInt()) % Device.getWidth();
                        particles[spawnIndex][2] = col * 1000;
                        // The spark starts one sprite height above the top edge, so it enters from
                        // off screen.
                        particles[spawnIndex][3] = sparkAnim.getHeight() * -1000;
                        // `nextInt() % 20` keeps its sign, so vx is -19..19, while vy is always
                        // 40..59, so sparks always fall.
                        particles[spawnIndex][0] = Game.random.nextInt() % 20;
                        particles[spawnIndex][1] = Math.abs(Game.random.nextInt()) % 20 + 40;
                        particles[spawnIndex][5] = 0;
                        spawnIndex = (spawnIndex + 1) % 20;
                        spawnTimer = 0;
                    }

                    for (col = 0; col < 20; col++) {
                        if (particles[col][5] != -1) {
                            particles[col][4] += delta;
                            particles[col][2] += particles[col][0] * delta;
                            particles[col][3] += particles[col][1] * delta;
                            // A spark is freed once it passes 1.2 times the screen height. For a
                            // 320 px screen that is 384000 units, or 384 px.
                            if (particles[col][3] > Device.getHeight() * 1200) {
                                particles[col][5] = -1;
                            }
                        }
                    }
                }

                switch (screen) {
                    case -1:
                    case 5:
                    case 9:
                    case 11:
                    case 17:
                    case 19:
                    case 20:
                    case 65537:
                    default:
                        break;
                    case 0:
                        menu.stopGame();
                        break;
                    // `changeScreen` sets the timer to 5000 ms, and a key sets `backPressed`.
                    // Either one returns -2. With 100 ms frames the timer reaches 0 after 50
                    // frames, and the 51st frame (-100) leaves.
                    case 21:
                    case 38:
                        idleTimer -= delta;
                        if (!backPressed && idleTimer >= 0) {
                            break;
                        }
                        backPressed = false;
                        return -2;
                    case 22:
                    case 23:
                    case 28:
                    case 31:
                        InputHandler.needsRepaint = true;
                        int result = 0;
                        Navigation.animTime += delta;
                        int transition;
                        // With no links at all, the screen is left at once with transition 2.
                        if (Navigation.links.length == 0) {
                            transition = 2;
                        } else {
                            GraphicsUtil currentMenu = null;
                            // Page index 0 and up selects a link page, -1 the error page and -2
                            // the "no link" page.
                            if (Navigation.page >= 0) {
                                currentMenu = Navigation.pages[Navigation.page];
                            } else if (Navigation.page == -1) {
                                currentMenu = Navigation.errorPage;
                            } else if (Navigation.page == -2) {
                                currentMenu = Navigation.noLinkPage;
                            }

                            // A page change (from keys 4 or 6, or from a result below) only
                            // activates the new panel in this frame. That panel is updated from
                            // the next frame on.
                            if (Navigation.activePanel == null || Navigation.activePanel != currentMenu) {
                                Navigation.shownPage = Navigation.page;
                                Navigation.activePanel = currentMenu;
                                Navigation.activePanel.activate();
                            } else {
                                int[] ms;
                                // A non-null result means the panel issued a command, and `ms[1]`
                                // holds the command id.
                                if ((ms = Navigation.activePanel.update(delta)) != null) {
                                    // On the "no link" page, any command goes back to the page
                                    // that led there. On the error page, any command leaves the
                                    // screen with result 2.
                                    if (Navigation.shownPage < 0) {
                                        if (Navigation.shownPage == -2) {
                                            Navigation.page = Navigation.lastPage;
                                        } else {
                                            result = 2;
                                        }
                                    } else if (ms[1] == Navigation.selectCommand) {
                                        Navigation.selectedLink = Navigation.links[Navigation.shownPage];
                                        if (Navigation.selectedLink.equals("nolink")) {
                                            Navigation.lastPage = Navigation.shownPage;
                                            Navigation.page = -2;
                                        } else {
                                            // A link that opens leaves with result 1. A link that
                                            // fails shows the error page instead.
                                            boolean launched = InputHandler.openLink(Navigation.selectedLink);
                                            if (launched) {
                                                result = 1;
                                            } else {
                                                Navigation.page = -1;
                                            }
                                        }
                                    } else {
                                        result = 2;
                                    }
                                }
                            }

                            // Leaving drops all `Navigation` panels, so `loadNodeResource(23, 1)`
                            // must build them again before the next visit.
                            if (result != 0) {
                                Navigation.shownPage = 0;
                                Navigation.page = 0;
                                Device.resetInput();
                                Navigation.activePanel = null;
                                Navigation.pages = null;
                                Navigation.errorPage = null;
                                Navigation.noLinkPage = null;
                                Navigation.leftArrow = null;
                                Navigation.rightArrow = null;
                            }
                            transition = result;
                        }
                        if (transition != 0) {
                            // Result 1 (a link was opened) sets `suppressTransition`, which stops
                            // `changeScreen` and `syncMusic` from changing music around screen 23.
                            suppressTransition = transition == 1;
                            return -3;
                        }
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 29:
                    case 30:
                        // Any non-zero dialog result ends the screen. Result 4 marks the full
                        // version, screen 26 returns -3, and the others return -2.
                        if ((result = dialog.update(delta)) != 0) {
                            isFullVersion = result == 4;
                            if (screen == 26) {
                                return -3;
                            }
                            return -2;
                        }
                        break;
                    case 27:
                        // Menu results 2, 4, 1 and 6 map to transition codes 4, 7, 6 and 8. Result
                        // 3 saves and stays, 5 saves and then returns 4, and 7 re-checks the
                        // music.
                        result = menu.tick(delta);
                        skipRepaint = menu.isStableInGame();
                        if (result == 2) {
                            return 4;
                        } else if (result == 4) {
                            return 7;
                        } else if (result == 1) {
                            return 6;
                        } else if (result == 3) {
                            saveGame();
                        } else if (result == 5) {
                            saveGame();
                            return 4;
                        } else if (result == 6) {
                            return 8;
                        } else if (result == 7) {
                            syncMusic(screen);
                        }
                        break;
                    // Each frame with no overlay shown handles the next message step and advances
                    // `subState`, until step 9 returns -2. Styles 0 and 1 return from
                    // `showMessageBox` before laying out a panel, so `panelsVisible` stays false
                    // and the steps advance one per frame. `exitRequested` is set by the key
                    // handler when the overlay is dismissed with press 14.
                    case 36:
                        if (exitRequested) {
                            return -2;
                        } else {
                            if (!panelsVisible) {
                                switch (subState) {
                                    case 0:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 1:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 2:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 3:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 4:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 5:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 6:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 7:
                                        showMessageBox(Device.getText(-2), 1);
                                        break;
                                    case 8:
                                        showMessageBox(Device.getText(-2), 0);
                                        break;
                                    default:
                                        return -2;
                                }

                                syncMusic(screen);
                                ++subState;
                                return -1;
                            }
                            break;
                        }
                    case 37:
                        return 17;
                }
            }

            // Only the notice from the key sequence sets `popupTimer`. The notice is closed in the
            // first frame where the timer reaches 0 or below.
            if (popupTimer > 0) {
                popupTimer -= delta;
                if (popupTimer <= 0 && popup != null) {
                    popup.close();
                    popup = null;
                }
            }

            return -1;
        }
    }

    /**
     * Render current screen content to the provided Graphics context.
     */
    public final void paint(int ss, Graphics g) {
        switch (ss) {
            case 21:
                g.setColor(16777215);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                titleAnim.paint(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
                break;
            case 22:
            case 23:
            case 28:
            case 31:
                paintBackground(g);
                // A negative page draws only the error or "no link" panel, without arrows.
                if (Navigation.shownPage < 0) {
                    if (Navigation.shownPage == -1) {
                        Navigation.errorPage.paintAt(g, 0, 0);
                    }
                    if (Navigation.shownPage == -2) {
                        Navigation.noLinkPage.paintAt(g, 0, 0);
                    }
                } else if (Navigation.activePanel != null) {
                    // With more than one page, the panel is shifted right by the arrow width plus
                    // 5 px to leave room for the left arrow.
                    int o = 0;
                    if (Navigation.pageCount > 1) {
                        o = Navigation.rightArrow.getWidth() + 5;
                    }

                    Navigation.activePanel.paintAt(g, o, 0);
                    if (Navigation.shownPage > -1 && Navigation.pageCount > 1) {
                        // The arrows move 0..4 px outward, one step every 120 ms. For example,
                        // `animTime` 480 gives 4 and 600 gives 0. Anchor 6 is LEFT|VCENTER and 10
                        // is RIGHT|VCENTER.
                        int fx = Navigation.animTime / 120 % 5;
                        g.drawImage(Navigation.leftArrow, 5 - fx, Device.getHeight() / 2, 6);
                        g.drawImage(Navigation.rightArrow, Device.getWidth() - 5 + fx, Device.getHeight() / 2, 10);
                    }
                }
                break;
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
                paintBackground(g);
                if (dialog.linkAvailable && dialog.activePage != null) {
                    dialog.activePage.paintAt(g, 0, 0);
                }
                break;
            case 27:
                menu.paint(g);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                break;
            case 36:
                return;
            case 38:
                GraphicsUtil.fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 723789, 1263765, 1);
                if (sparkAnim != null) {
                    for (int i = 0; i < 20; ++i) {
                        if (particles[i][5] != -1) {
                            // A spark's frame advances every 100 ms of its age and wraps at the
                            // frame count. Positions are divided by 1000 to get pixels.
                            sparkAnim.setFrame(particles[i][4] / 100 % sparkAnim.getFrameCount());
                            sparkAnim.paint(g, particles[i][2] / 1000, particles[i][3] / 1000);
                        }
                    }
                }
                introAnim.paint(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
        }

        if (panelsVisible) {
            mainPanel.paint(g);
            subPanel.paint(g);
            if (effectX > 0) {
                effectAnim.paint(g, effectX, effectY);
            }
        }

        if (showBounds) {
            drawBounds(g);
        }

    }

    /**
     * Draw debug bounds rectangle (used by cheat code).
     */
    private static void drawBounds(Graphics g) {
        // The flag is checked again here, so callers can call this without checking it first.
        if (showBounds) {
            g.setColor(16711680);
            g.drawRect(2, 2, Device.getWidth() - 4, Device.getHeight() - 4);
        }
    }

    /**
     * Called on every screen change. It saves the game first; `saveGame` itself skips this in the
     * full version or in test mode. Resetting `subState` restarts the message sequence of screen
     * 36.
     */
    public final void changeScreen(int prevPack, int newPack, GraphicsUtil newPanel) {
        saveGame();
        subState = 0;
        switch (newPack) {
            case 0:
                pendingBack = false;
                // Coming back from screen 23 to the main menu preselects item 5.
                if (prevPack == 23) {
                    newPanel.setSelection(5);
                }
                break;
            case 8:
                Device.stopSounds();
                break;
            case 21:
            case 38:
                backPressed = false;
                idleTimer = 5000;
                break;
            case 35:
                InputHandler.instance.frozen = true;
                break;
            case 37:
                // On screen 37, a message appears and `Haptics.refill(-1)` runs. `update` then
                // returns 17 for that screen.
                showMessageBox(Device.getText(57), 5);
                Haptics.refill(-1);
                break;
        }

        // Leaving screen 3 stores the language and `hintsOn`.
        if (prevPack == 3) {
            saveSettings();
        }

        lastScreen = prevPack;
        // After a link was opened, leaving screen 23 keeps the current music. `syncMusic` also
        // checks this.
        if (!suppressTransition || prevPack != 23) {
            syncMusic(newPack);
        }

        // `currentPanel` gives `handleCommand` its selections and values, and it is activated
        // again after the overlay is dismissed.
        currentPanel = newPanel;
        screenMode = newPack;
    }

    /**
     * Type 0 is a key press read through `getKeyNumber`, and type 3 is a command. When the overlay
     * is up, only the overlay sees the keys.
     */
    public final void handleKeyPress(int screen, int press, int type) {
        int key = Device.getKeyNumber(press);
        // `confirm` is 1 for digit 5 pressed (type 0), or for a command (type 3) whose key action
        // is 0.
        int confirm = type == 0 && key == Canvas.KEY_NUM5 || type == 3 && Device.getKeyAction(press) == 0 ? 1 : 0;
        if (panelsVisible) {
            // A visible message panel is dismissed only by a command (type 3) or by digit 5 pressed
            // (type 0). Every other key goes to the panels.
            if (type != 3 && (type != 0 || Device.getKeyNumber(press) != Canvas.KEY_NUM5)) {
                mainPanel.keyPressed(press, type);
                subPanel.keyPressed(press, type);
            } else {
                panelsVisible = false;
                Device.resetInput();
                // Dismissing the overlay on screen 36 with press 14 sets `exitRequested`, so the
                // next `update` returns -2.
                if (screenMode == 36 && press == 14) {
                    exitRequested = true;
                }

                // The screen below the overlay takes focus again: the game menu refreshes, or the
                // last panel is activated.
                if (screenMode == 27) {
                    menu.refresh();
                } else if (currentPanel != null) {
                    currentPanel.activate();
                }
            }
        } else {
            switch (screen) {
                case 0:
                    // The key sequence is only checked when device property 16 exists.
                    if (type == 0 && Device.getProperty(16) != null) {
                        if (keyHistory == null) {
                            keyHistory = new int[cheatSequence.length];
                        }

                        // The newest key goes into slot `keyIndex % 8`. The loop then reads the
                        // slots from the oldest, `(keyIndex + 1) % 8`, to the newest, comparing
                        // them in order with `cheatSequence`. `press` is reused as the mismatch
                        // flag.
                        keyHistory[keyIndex % cheatSequence.length] = key;
                        press = 0;

                        for (int ix = 0; ix < cheatSequence.length && press == 0; ++ix) {
                            if (keyHistory[(keyIndex + ix + 1) % cheatSequence.length] != cheatSequence[ix]) {
                                press = 1;
                            }
                        }

                        if (press == 0) {
                            showBounds = true;
                            Game.enableTestMode();
                            // The notice is three quarters of the width and three quarters of the
                            // height minus the soft key bar, then centered. On a 240x320 screen
                            // with a 20 px bar: w=180, h=220, x=30, y=50.
                            int w = Device.getWidth() - (Device.getWidth() >> 2);
                            int h = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
                            int x = Device.getWidth() - w >> 1;
                            int y = Device.getHeight() - h >> 1;
                            popupTimer = 2000;
                            popup = new GraphicsUtil();
                            popup.init(1, 1, 3);
                            popup.setItem(0, 1, Device.getText(226), null, -1);
                            popup.setSoftKey(1, 0);
                            popup.setType(4);
                            popup.setBounds(x, y, w, h);
                        }

                        ++keyIndex;
                    }
                    break;
                case 6:
                    // On the language screen, keys 2 and 8 apply the language of the selected row
                    // (column 1) and return without passing the key on.
                    if (type == 0 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
                        press = currentPanel.getSelection();
                        Device.setLanguage(Device.getLanguages()[press][1]);
                        return;
                    }
                    break;
                case 22:
                case 23:
                case 28:
                case 31:
                    // Keys 4 and 6 cycle through link pages with wrap-around, only while a real
                    // page is shown. With 3 pages, key 4 on page 0 gives page 2. The key is then
                    // also passed to the active panel.
                    int digit = 0;
                    if (Navigation.activePanel != null) {
                        if (Navigation.pages != null) {
                            if (type == 0) {
                                digit = Device.getKeyNumber(press);
                            }

                            if (Navigation.shownPage >= 0) {
                                if (digit == Canvas.KEY_NUM4) {
                                    if (--Navigation.page < 0) {
                                        Navigation.page = Navigation.pages.length - 1;
                                    }
                                } else if (digit == Canvas.KEY_NUM6 && ++Navigation.page > Navigation.pages.length - 1) {
                                    Navigation.page = 0;
                                }
                            }
                        }

                        Navigation.activePanel.keyPressed(press, type);
                        return;
                    }
                    break;
                case 21:
                case 38:
                    // On intro screens, every key is consumed, and any key press or confirm marks
                    // the screen to be skipped.
                    if (confirm != 0 || type == 0) {
                        backPressed = true;
                    }

                    return;
                case 24:
                case 25:
                case 26:
                case 29:
                case 30:
                    if (dialog.linkAvailable && !dialog.finished) {
                        if (dialog.activePage != null) {
                            dialog.activePage.keyPressed(press, type);
                        }
                        return;
                    }
                    break;
                case 32:
                case 33:
                case 34:
                case 27:
                    menu.onKey(press, type);
            }
        }

    }

    /**
     * Feature 39 is true only while no language has been chosen (-1). Features 43 and 44 are
     * answered by the trial screen.
     */
    public final boolean isFeatureEnabled(int flag) {
        switch (flag) {
            case 39:
                if (language == -1) {
                    return true;
                }
                return false;
            case 40:
                return canGoBack;
            case 41:
            case 47:
                return true;
            case 42:
                return false;
            case 43:
                return dialog.handleKey(3);
            case 44:
                return dialog.handleKey(5);
            case 45:
                return false;
            case 46:
                return false;
            case 65537:
                return firstRun;
            default:
                return false;
        }
    }

    /**
     * Types 4 and 5 get a solid fill, and other panels get the gradient background. The notice
     * from the key sequence is drawn only on screen 0.
     */
    public final void paintPanel(int screen, Graphics g, GraphicsUtil panel) {
        if (isPanelFullscreen(panel)) {
            g.setColor(16777215);
            g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        } else {
            paintBackground(g);
        }

        panel.paint(g);
        if (screen == 0 && popup != null) {
            popup.paint(g);
        }

        if (showBounds) {
            drawBounds(g);
        }

    }

    public static void paintBackground(Graphics g) {
        GraphicsUtil.fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 723789, 1263765, 2);
    }

    /**
     * Commands -256 and 3 reset the menu, and 13–15, 19–21 and 23 wipe the save. Command 2 sets
     * `hintsOn` in memory only; it is written at the next `saveSettings`.
     */
    public final void handleCommand(int cmd) {
        switch (cmd) {
            case -257:
                return;
            case -256:
                menu.reset();
                return;
            case 0:
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 17:
            case 65536:
            default:
                break;
            case 2:
                hintsOn = true;
                break;
            case 3:
                menu.reset();
                return;
            case 9:
                menu.resume();
                return;
            case 10:
                menu.showRules();
                return;
            case 12:
            case 18:
                // The sound toggle is value 0 on panel 3 and value 3 on panel 8, matching the
                // indices set in `panelEvent`.
                int bi = cmd == 18 ? 0 : 3;
                // A non-zero value turns sound on (mode 3). The settings are saved right after the
                // sound plays.
                setSound(currentPanel.getValue(bi) != 0);
                Device.playSound(65565, 1);
                saveSettings();
                return;
            case 13:
            case 14:
            case 15:
            case 19:
            case 20:
            case 21:
            case 23:
                resetSave();
                return;
            case 16:
                // Clearing `pendingBack` stops a later pause from bringing the overlay back after
                // the menu is shown.
                pendingBack = false;
                panelsVisible = false;
                menu.showMenu();
                return;
            case 22:
                // Language rows built for panel 7 use this command. The canvas restarts only when
                // the choice differs from the device default; otherwise nothing is saved.
                language = currentPanel.getSelection();
                if (language != Device.getDefaultLanguage()) {
                    dcRich.restart(language);
                    saveSettings();
                    return;
                }
                break;
            case 24:
                setSound(true);
                return;
            case 25:
                setSound(false);
                return;
            case 26:
                // Language rows built for panel 6 use this command. It always restarts and saves.
                language = currentPanel.getSelection();
                dcRich.restart(language);
                saveSettings();
                return;
        }

    }

    /**
     * Special cases swap in or format texts before the plain lookup. In group 2, item 0 becomes
     * text 225 in the full version, and in group 0, item 0 is the dialog's link text. Text -2 at
     * group 3 item 3 or group 8 item 6 goes straight to the plain lookup.
     */
    public final String getText(int group, int id, int index) {
        if (group == 2) {
            if (index == 0 && isFullVersion) {
                id = 225;
            }
        } else if (group == 0) {
            if (index == 0) {
                return dialog.getLinkText();
            }
        } else if (id != -2 || (group != 3 || index != 3) && (group != 8 || index != 6)) {
            // Text 253 is formatted with the device info text only when `hasCredits` is set.
            // Otherwise the plain lookup is used.
            if (id == 253) {
                if (hasCredits) {
                    return Device.format(Device.getText(id), new String[]{Device.getInfoText()});
                }
            } else {
                // Texts 111 and 105 are built from templates 110 and 104, filled with values from
                // `BlackjackScreen.stageConfigs`.
                if (id == 111) {
                    return Device.format(Device.getText(110),
                            new String[]{Integer.toString(BlackjackScreen.stageConfigs[2][0][0])});
                }

                if (id == 105) {
                    return Device.format(Device.getText(104),
                            new String[]{Integer.toString(BlackjackScreen.stageConfigs[1][0][4]), Integer.toString(BlackjackScreen.stageConfigs[1][0][0])});
                }
            }
        }

        String translated;
        // An empty string comes back as null, so empty texts count as absent. A null lookup is
        // also returned as null.
        return (translated = Device.getText(id)) != null && translated.length() == 0 ? null : translated;
    }

    /**
     * Apply fonts or values to a panel depending on the setup step.
     */
    public final void panelEvent(int pack, GraphicsUtil object, int type) {
        if (type != 0) {
            if (type == 1) {
                switch (pack) {
                    case 5:
                        object.setFonts(null, emptyText, emptyText);
                        break;
                    case 6:
                        object.setFonts(null, emptyText, emptyText);
                        return;
                }
                return;
            }

            if (type == 2) {
                byte sel = 0;
                sel = Device.getSoundMode() == 0 ? (byte) 0 : 1;

                switch (pack) {
                    case 3:
                        object.setValue(0, sel);
                        break;
                    case 8:
                        object.setValue(3, sel);
                        return;
                }

            }
        }

    }

    public static boolean needsPanel(int i) {
        // The language panel 7 is skipped when only one language exists.
        return i != 7 || Device.getLanguages().length != 1;
    }

    public static boolean sharesResources(int fromMode, int toMode) {
        return toMode == 1 || fromMode == 1;
    }

    /**
     * Type 0 reports 1 until `loadTypeResource(0, 0)` sets `assetsReady`, and 0 after that, until
     * `unloadType(0)` clears it.
     */
    public final int getTypeResourceCount(int type) {
        switch (type) {
            case 0:
                return this.assetsReady ? 0 : 1;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Pack 0 phase 0 sets up the sparks and the hint font, which falls back to `fallbackText` if
     * loading fails. Pack 3 phase 0 builds the dialog pages when `canGoBack` is set. Pack 4 loads
     * the title animation in phase 0 and the intro animation and sparks in phase 1.
     */
    public final void loadTypeResource(int pack, int phase) {
        switch (pack) {
            case 0:
                if (phase == 0) {
                    initParticles();

                    // Load and initialize hint text font from resources.
                    this.hintText = this.fallbackText;
                    try {
                        this.hintText = new Font2(Device.loadImage(65542), Device.openStream(65543), null, 16711680, 0);
                    } catch (IOException e) {
                    }

                    this.assetsReady = true;
                }
                break;
            case 3:
                if (phase == 0 && this.canGoBack) {
                    this.dialog.buildPages();
                }
                if (phase != 1 && phase == 2) {
                    return;
                }
                break;
            case 4:
                if (phase == 0) {
                    titleAnim = new Sprite(AssetBank.loadFrames(65710, false), false);
                } else if (phase == 1) {
                    introAnim = new Sprite(AssetBank.loadFrames(65707, false), false);
                    initParticles();
                } else if (phase == 2) {
                    return;
                }
        }

    }

    /**
     * Type 0 disposes the intro animation that pack 4 loaded. Type 4 calls `dispose` on
     * `titleAnim` without a null check, so `loadTypeResource(4, 0)` must have run first.
     */
    public final void unloadType(int type) {
        switch (type) {
            case 0:
                if (this.introAnim != null) {
                    this.introAnim.dispose();
                    this.introAnim = null;
                }
                this.hintText = null;
                this.assetsReady = false;
                break;
            case 4:
                this.titleAnim.dispose();
                this.titleAnim = null;
                break;
        }

    }

    public static int getNodeResourceCount(int node) {
        switch (node) {
            case 22:
            case 23:
            case 26:
            case 34:
                return 100;
            case 27:
                return 106;
            default:
                return 0;
        }
    }

    /**
     * Starting a load stops all audio and forgets the track, so the next `syncMusic` plays again.
     * Ending it suspends the input handler.
     */
    public final void setLoading(boolean starting) {
        if (starting) {
            Device.stopMusic();
            Device.stopSounds();
            lastMusic = -1;
        } else {
            InputHandler.instance.suspend();
        }

    }

    public final void loadNodeResource(int menuId, int itemId) {
        switch (menuId) {
            case 23:
                if (itemId == 1) {
                    // The layout resource holds one count byte, then `count` groups of four ints
                    // stored column-wise into `layout[i][ix]`. With count 2, it reads
                    // `layout[0..3][0]` and then `layout[0..3][1]`. An IOException leaves the
                    // table partly filled.
                    byte[] data = Device.loadResource(65568);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    DataInputStream dataStream = new DataInputStream(byteStream);

                    try {
                        byte count = dataStream.readByte();
                        Navigation.layout = new int[4][count];

                        for (int ix = 0; ix < count; ++ix) {
                            for (int i = 0; i < 4; ++i) {
                                Navigation.layout[i][ix] = dataStream.readInt();
                            }
                        }

                        dataStream.close();
                        byteStream.close();
                    } catch (IOException e) {
                    }

                    Device.registerCommand(34, 259, null, 0);
                    String linkList;
                    String[] s;
                    if ((linkList = Device.getProperty(5)) != null) {
                        // Count the links separated by "!.!".
                        int linkCount = 0;
                        int itr;
                        // Each pass counts one segment and jumps past the next separator. "a!.!b"
                        // counts 2, "a!.!" counts 1 because the loop ends at the length, and
                        // "!.!b" counts 2.
                        for (int ix = 0; ix < linkList.length(); ix = itr + "!.!".length()) {
                            linkCount++;
                            if ((itr = linkList.indexOf("!.!", ix)) == -1) {
                                break;
                            }
                        }

                        s = new String[linkCount];
                        int pos = 0;
                        String llr = Device.getText(260);

                        for (int i = 0; i < linkCount; ++i) {
                            int end;
                            if ((end = linkList.indexOf("!.!", pos)) == -1) {
                                end = linkList.length();
                            }

                            // An empty segment becomes "nolink", "none" becomes null, and "nolink"
                            // is kept. Any other entry gets its missing aid, clk, car and lng
                            // query values appended. The lng check looks for "lng" without "=".
                            if (pos < end) {
                                String num = linkList.substring(pos, end);
                                if ("none".equals(num)) {
                                    s[i] = null;
                                } else if ("nolink".equals(num)) {
                                    s[i] = "nolink";
                                } else {
                                    if (num.indexOf("aid=") == -1) {
                                        num = num + "&aid=APP_ID";
                                    }

                                    if (num.indexOf("clk=") == -1) {
                                        num = num + "&clk=0";
                                    }

                                    if (num.indexOf("car=") == -1) {
                                        num = num + "&car=" + Device.getProperty(2);
                                    }

                                    if (num.indexOf("lng") == -1) {
                                        num = num + "&lng=" + llr;
                                    }

                                    s[i] = num;
                                }
                            } else {
                                s[i] = "nolink";
                            }

                            String mMed;
                            // An app property named with the index replaces the entry when it is
                            // non-empty. A value of "none", or one equal to device property 25,
                            // replaces it with null.
                            if ((mMed = Device.getAppProperty("DCHOC-GMG-" + i)) != null && !mMed.equals("")) {
                                if ((mMed = mMed.trim()).equals("none") || mMed.equals(Device.getProperty(25))) {
                                    mMed = null;
                                }

                                s[i] = mMed;
                            }

                            pos = end + "!.!".length();
                        }
                    } else {
                        // Without the link property, a single "none" entry is used.
                        s = new String[]{"none"};
                    }

                    Navigation.setup(Navigation.layout[1], Navigation.layout[3], Navigation.layout[0], Navigation.layout[2], s, 34, 5);
                } else if (itemId == 2) {
                    this.saveSettings();
                }
                break;
            case 26:
                // On screen 26, the trial screen is sent key 4 before its pages are built.
                if (itemId == 1) {
                    dialog.handleKey(4);
                    this.dialog.buildPages();
                }
                break;
            case 27:
            case 34:
                GameStateMachine.showIntro(itemId);
                break;
        }

    }

    /**
     * True stores sound mode 3 and false stores 0. `panelEvent` reads any non-zero mode as on.
     */
    private static void setSound(boolean index) {
        byte index1 = 0;

        index1 = index ? (byte) 3 : (byte) 0;

        Device.setSoundMode(index1);
        Device.storeSoundMode(index1);
    }

    /**
     * Picks the track for a screen and starts it only when it differs from `lastMusic`. Track -1
     * stops music and sounds. After a link launch, transitions to or from screen 23 leave the
     * audio as it is.
     */
    private void syncMusic(int action) {
        if (suppressTransition && (action == 23 || lastScreen == 23)) {
            return;
        }
        int si = -1;
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 65536:
                si = 65544;
                break;
            case 8:
            case 11:
            case 18:
            case 24:
            case 25:
            case 36:
            default:
                break;
            case 27:
                si = menu.getMusicTrack();
                break;
        }

        // Screen 36, or a visible overlay when the first image of `listAnim`'s source is null,
        // forces track 65564 over the screen's own choice.
        if (action == 36 || panelsVisible && null == listAnim.getSource().getImage(0)) {
            si = 65564;
        }

        if (si == -1) {
            Device.stopMusic();
            Device.stopSounds();
        } else if (si != lastMusic) {
            Device.playSound(si, -1);
        }

        // Updated even when music was stopped, so a later request for the same track starts it
        // again only after `stop` or `setLoading` sets -1.
        lastMusic = si;
    }

    /**
     * Save settings record (language and settings flag).
     */
    private void saveSettings() {
        byte[] bm;
        (bm = new byte[4])[0] = (byte) this.language;
        bm[3] = this.hintsOn ? (byte) 1 : (byte) 0;
        Device.saveRecord("settings", bm, 1);
    }

    /**
     * Clears the `Haptics` state and the menu index, then writes a null "gamedata" record, so the
     * next start runs `resetSave` again.
     */
    private static void resetSave() {
        Haptics.reset();
        GameStateMachine.resetMenuIndex();
        firstRun = true;
        Device.saveRecord("gamedata", null, 1);
    }

    /**
     * Writes the `Haptics` state and then `firstRun`, the same order the constructor reads them.
     * An IOException drops the save without notice.
     */
    private static void saveGame() {
        if (Device.getTrialScreen().getExitCode() == 4) {
            return;
        }
        if (showBounds) {
            return;
        }
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ba);
        try {
            Haptics.saveState(d);
            d.writeBoolean(firstRun);
            d.close();
            Device.saveRecord("gamedata", ba.toByteArray(), 0);
        } catch (IOException e) {
        }
    }


    public final void requestSkip() {
        skipNext = true;
    }

    private static boolean isPanelFullscreen(GraphicsUtil panel) {
        return panel.getType() == 4 || panel.getType() == 5;
    }

    /**
     * Check whether a menu item is shown in the given menu.
     */
    private boolean isOptionVisible(int menuId, int optionId) {
        switch (menuId) {
            case 0:
                if (optionId == 6) {
                    return false;
                } else if (optionId == 1) {
                    if (this.hasLinks && !this.hintsOn) {
                        return true;
                    }

                    return false;
                } else if (optionId == 5) {
                    if (this.hasLinks && this.hintsOn) {
                        return true;
                    }

                    return false;
                } else if (optionId == 0) {
                    if (dialog.getLinkText() != null) {
                        return true;
                    }

                    return false;
                } else if (optionId == 10) {
                    return false;
                } else if (optionId == 3) {
                    return false;
                } else if (optionId == 8) {
                    return this.hasCredits;
                }
                break;
            case 1:
                if (optionId == 1) {
                    return false;
                }
                break;
            case 3:
                if (optionId == 1) {
                    return false;
                }

                if (optionId == 2) {
                    return false;
                }

                if (optionId == 4) {
                    if (Device.getLanguages().length > 1) {
                        return true;
                    }

                    return false;
                }

                if (optionId == 3) {
                    return false;
                }
                break;
            case 8:
                if (optionId == 3) {
                    return true;
                } else if (optionId == 4) {
                    return false;
                } else if (optionId == 5) {
                    return false;
                } else if (optionId == 6) {
                    return false;
                }
        }

        return true;
    }

    /**
     * Populate a list of options for a menu screen.
     */
    public final void setupPanel(int id, GraphicsUtil page, int choiceArrayId, int fontIdx, int clipH) {
        if (id != 6 && id != 7) {
            page.init(choiceArrayId, fontIdx, clipH);
        } else {
            String[][] ss = Device.getLanguages();
            byte index = 0;
            page.init(choiceArrayId, ss.length, clipH);

            index = id == 6 ? (byte) 26 : (byte) 22;

            for (int i = 0; i < ss.length; ++i) {
                page.setItem(i, 0, ss[i][0], null, index);
            }
        }

    }

    public static void addCaption(GraphicsUtil las, String id, Sprite listAnim, int defaultIndex) {
        // Text is used only when there is no animation; otherwise the title is passed a null text.
        las.setAnimatedTitle(listAnim == null ? id : null, listAnim, defaultIndex);
    }

    public static void addCaptionImage(GraphicsUtil las, String id, Image numBlankImage, int defaultIndex) {
        // Text is used only when there is no image.
        las.setTitle(numBlankImage == null ? id : null, numBlankImage, defaultIndex);
    }

    public static void setSoftKey(GraphicsUtil panel, int cmd, int slot) {
        panel.setSoftKey(cmd, slot);
    }

    /**
     * Hidden options are skipped entirely. Items after the first in menus 12–16 get a literal
     * backslash-n prefix. On the main menu, item 1 is highlighted with `hintText` and a blinking
     * timing unless it is visible in the full version, and item 0 is highlighted only in the full
     * version.
     */
    public final void addItem(int menuId, GraphicsUtil panel, int index, int kind, String text, Sprite animation, Image[] iconImage, int action) {
        if (isOptionVisible(menuId, index)) {
            if (index > 0) {
                switch (menuId) {
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        text = "\\n" + text;
                }
            }

            if (animation != null) {
                panel.setAnimatedItem(index, kind, text, animation, action);
            } else {
                panel.setItem(index, kind, text, iconImage, action);
            }

            if (menuId == 0) {
                int highlight = 0;
                if (index == 1) {
                    highlight = !isOptionVisible(0, 1) || !this.isFullVersion ? 1 : 0;
                } else if (index == 0 && this.isFullVersion) {
                    highlight = 1;
                }

                if (highlight != 0) {
                    panel.setTimings(index, new int[]{300, 300, 300, 300, 1000, 300});
                    panel.setItemFont(index, this.hintText);
                }
            }

        }
    }

    public final void addChoice(int menuId, GraphicsUtil panel, int index, String text, Sprite anim, Image[] imgs, String[] altTexts, Sprite altAnim, Image[] altImgs, int action) {
        // Hidden options are skipped. An animation on either side selects the animated choice, and
        // in that case the image arrays are not passed.
        if (isOptionVisible(menuId, index)) {
            if (anim != null || altAnim != null) {
                panel.setAnimatedChoice(index, text, anim, altTexts, altAnim, action);
            } else {
                panel.setChoice(index, text, imgs, altTexts, altImgs, action);
            }

        }
    }

    public final void addNumbered(int menuId, GraphicsUtil list, int index, String menuTitle, Sprite iAnim, Image[] iMenu, int n, int tail, int sizeMargin) {
        // Hidden options are skipped, and an animation is used in place of the images when one is
        // given.
        if (isOptionVisible(menuId, index)) {
            if (iAnim != null) {
                list.setAnimatedNumber(index, menuTitle, iAnim, n, tail, sizeMargin);
            } else {
                list.setNumber(index, menuTitle, iMenu, n, tail, sizeMargin);
            }

        }
    }

    public static void addDualText(GraphicsUtil panel, int index, int flags, String text1, String text2, Sprite anim, Image[] imgs, int extra, int action) {
        // Used for every index, with no visibility check.
        if (anim != null) {
            panel.setAnimatedDualText(index, flags, text1, text2, anim, extra, action);
        } else {
            panel.setDualText(index, flags, text1, text2, imgs, extra, action);
        }

    }

    public static void setPanelStyle(GraphicsUtil panel, int menuType) {
        panel.setType(menuType);
    }

    /**
     * Fullscreen panel types are sized to their preferred size and centered above the soft key
     * bar. For example, on a 240x320 screen with a 20 px bar and a 200x150 preference, the panel
     * goes at (20, 75). Other panels cover the whole screen from (0, 0).
     */
    public final void layoutPanel(GraphicsUtil page) {
        int y = 0;
        int phase = Device.getWidth();
        int cur = Device.getHeight();
        int x = 0;
        int n;
        int availableWidth;
        if (isPanelFullscreen(page)) {
            availableWidth = Device.getWidth();
            n = Device.getHeight() - Device.getSoftKeyHeight();
            phase = page.getPreferredWidth(availableWidth);
            cur = page.getPreferredHeight(phase, n);
            x = availableWidth - phase >> 1;
            y = n - cur >> 1;
        }

        page.setBounds(x, y, phase, cur);
    }

    /**
     * Screens 5, 6, 21 and 38 report false and every other screen true.
     */
    public static boolean keepsHistory(int node) {
        boolean berIn;
        switch (node) {
            case 5:
            case 6:
            case 21:
            case 38:
                berIn = false;
                break;
            default:
                berIn = true;
        }

        return berIn;
    }

    private static void fillPattern(int color, int alpha, int type, Graphics dest) {
        int w = Device.getWidth();
        int h = Device.getHeight();
        Painter p;
        (p = Device.getPainter()).setGraphics(dest);
        p.setSize(w, h);
        // alpha is a percentage, as progress is elsewhere: 100 is opaque.
        p.setColor(alpha * 255 / 100 << 24 | color & 0xffffff);

        int tw;
        // Tiles are a quarter of the size plus the remainder. For a width of 240 that is 60 px and
        // four columns. For 250 it is 62 + 2 = 64 px, still four columns, and the last one runs 6
        // px past the edge.
        int xstep = (tw = w >> 2) + w % tw;
        int th;
        int ystep = (th = h >> 2) + h % th;

        for (int y = 0; y < h; y += ystep) {
            for (int x = 0; x < w; x += xstep) {
                p.fillRect(x, y, xstep, ystep);
            }
        }

        // The painter's color is left opaque for later users.
        p.setColor(0xff000000 | color & 0xffffff);
    }

    /**
     * Bit 0 of `colorIdx` passes `progress` negated. Color value 35 switches the fill from
     * 16777215 to 0.
     */
    public final void drawOverlay(int colorIdx, int direction, int color, int progress, Graphics g) {
        int wipeL = (colorIdx & 1) != 0 ? 1 : 0;
        int wipeR = (colorIdx & 2) != 0 ? 1 : 0;
        int wipeColor = 16777215;
        if (wipeR != 0) {
            wipeColor = 16777215;
        }

        if (color == 35) {
            wipeColor = 0;
        }

        if (wipeL != 0) {
            fillPattern(wipeColor, 0 - progress, 0, g);
        } else {
            fillPattern(wipeColor, progress, 0, g);
        }

    }

    /**
     * Bit 0 of `colorIdx` passes `progress` negated. Otherwise `direction` makes no difference.
     */
    public final void drawFlash(int colorIdx, int direction, int progress, Graphics g) {
        int reverse = (colorIdx & 1) != 0 ? 1 : 0;
        if (reverse != 0) {
            fillPattern(16777215, 0 - progress, 0, g);
        } else if (direction == -1) {
            fillPattern(16777215, progress, 0, g);
        } else {
            fillPattern(16777215, progress, 0, g);
        }

    }

    public static void showMessage(String text, int mode) {
        // The `mode` argument is not used; every message goes to style 5, the centered default
        // branch.
        showMessageBox(text, 5);
    }

    /**
     * Does nothing while the overlay is up. Otherwise it clears input and hides the effect
     * animation. Styles 0–3 stop there. Style 4 places the overlay 20 px from the top at 5/6 width
     * and 2/3 height; other styles center it at 5/6 width and 4/5 height. On 240x320 that is
     * 200x213 at (20, 20), or 200x256 at (20, 32).
     */
    private static void showMessageBox(String text, int style) {
        if (panelsVisible) {
            return;
        }
        Device.resetInput();
        Game.clearActionKeys();
        effectX = 0;
        effectY = 0;
        switch (style) {
            case 0:
            case 1:
                return;
            case 2:
            case 3:
                return;
            case 4:
                int panelW = Device.getWidth();
                int panelH = Device.getHeight();
                int w = panelW * 5 / 6;
                int h = (panelH << 1) / 3;
                int x = panelW - w >> 1;
                Game.resetLaneTimers();
                Game.clearActionKeys();
                layoutMessage(mainPanel, null, x, 20, w, h);
                layoutMessage(subPanel, text, x, 20, w, h);
                Device.setSoftKey(1, 0);
            break;
            default:
                panelW = Device.getWidth();
                panelH = Device.getHeight();
                w = panelW * 5 / 6;
                h = (panelH << 2) / 5;
                x = panelW - w >> 1;
                int y = panelH - h >> 1;
                layoutMessage(mainPanel, null, x, y, w, h);
                layoutMessage(subPanel, text, x, y, w, h);
                Device.setSoftKey(1, 0);
        }

    }

    /**
     * Setting `panelsVisible` here is what gives the overlay the frame logic and the keys.
     */
    private static void layoutMessage(GraphicsUtil page, String text, int x, int y, int w, int h) {
        if (text != null) {
            page.setItem(0, 1, text, null, 0);
        } else {
            page.clearItem(0);
        }

        page.setBounds(x, y, w, h);
        page.activate();
        panelsVisible = true;
    }

    /**
     * Each hint is shown at most once, which `Haptics` records. Returns false when the overlay is
     * already up or the hint was seen before.
     */
    public static boolean tryOpenDialog(int id) {
        if (!panelsVisible) {
            if (Haptics.wasShown(id)) {
                return false;
            }

            Game.clearActionKeys();
            Game.clearDirectionKeys();
            String message = Device.getText(Constants.hintTextIds[id]);
            showMessageBox(message, 4);
            Haptics.markShown(id);
            return true;
        }

        return false;
    }

    /**
     * Like `tryOpenDialog`, but the caller gives the box's x position and size and the effect
     * animation's position. The box is placed 18 px from the top. An `animX` of 0 leaves the
     * effect hidden.
     */
    public static boolean tryOpenLargeDialog(int id, int x, int w, int h, int animX, int animY) {
        if (!panelsVisible) {
            if (Haptics.wasShown(id)) {
                return false;
            }

            Game.resetLaneTimers();
            Game.clearActionKeys();
            layoutMessage(mainPanel, null, x, 18, w, h);
            layoutMessage(subPanel, Device.getText(Constants.hintTextIds[id]), x, 18, w, h);
            Device.setSoftKey(1, 0);
            effectX = animX;
            effectY = animY;
            Haptics.markShown(id);
            return true;
        }

        return false;
    }
}
