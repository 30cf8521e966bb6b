/*
 * Drives the menu and each game session as a state machine over shared static input state. onKey
 * turns key events into direction bits, menu moves and a pending command, which tick reads on its
 * next full step. tick first applies any state queued by setState and returns 0. Otherwise it
 * gathers elapsed time into steps of at most 333 ms and either starts the highlighted game, runs
 * that game's staged loading and play, or serves the overlay state 7 and the message panel state
 * 9. Its return value reports outcomes to the caller. Paint and enterState draw the screen and set
 * soft keys for the active state.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameStateMachine {

    private static final int STATE_MENU = 0;

    /**
     * Static, so the highlighted menu row is shared by all instances. onKey keeps it within 0 to
     * entries.length-1.
     */
    private static int menuIndex;
    private static int activeState;
    private static boolean selectPressed;

    /**
     * One flag per entry, read by menuValue to decide which entries count as visible rows.
     */
    private static final boolean[] menuEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true};
    // Each entry: label string id, game type, game variant
    private static final int[][] entries = {
            {6, 1, 0},
            {5, 1, 1},
            {7, 1, 2},
            {8, 4, 0},
            {9, 4, 1},
            {10, 4, 2},
            {54, 3, 1},
            {51, 2, 0},
            {52, 2, 1},
            {53, 2, 2},
            {19, 5, 0},
            {20, 5, 1},
    };

    /**
     * Bits kept in keyFlags, set on press and cleared on release of keypad 4, 6, 2, 8 and 5.
     */
    private static final int KEY_LEFT = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_UP = 4;
    private static final int KEY_DOWN = 8;
    private static final int KEY_SELECT = 16;

    private String title;
    private int idleTime;
    private GraphicsUtil messagePanel;
    private GraphicsUtil helpScreen;
    private String[] menuLabels = new String[entries.length];

    /**
     * Queued state, where -1 means none. Its initial value is 0, so the first tick enters the
     * menu.
     */
    private int nextState;
    /**
     * Makes the next full tick call enterState again to refresh soft keys.
     */
    private boolean stateChanged;
    /**
     * Set by setState and when a game starts. While a game runs, the next full tick returns 7 once
     * and clears it.
     */
    private boolean transitionPending;

    /**
     * Milliseconds gathered across tick calls until at least 16 have passed.
     */
    private int frameAccumulator;
    private int elapsedTime;

    private static int keyFlags;
    /**
     * The last key given with pressState 3, or -1 when none is waiting. clearInput resets it.
     */
    private static int pendingCommand = -1;

    /**
     * False while the game's own loadStep calls run, and true during the later pending-asset
     * phase. Paint uses it to pick the progress range.
     */
    private static boolean loadingDone;
    /**
     * Counts loading work done in the current phase, against tickTarget.
     */
    private int tickCounter;
    private int tickTarget;

    private Game gameScene;
    private boolean gameRunning;

    /**
     * True while the 150 ms wait between loading and game start is running. Paint shows 100
     * percent during it.
     */
    private boolean holdingStart;
    private long holdStartTime;

    static {
        new Random(System.currentTimeMillis());
        selectPressed = false;
        Device.getWidth();
        Device.getHeight();
    }

    /**
     * Both panels read GameScreen's static fonts when they are built. Only the message panel gets
     * an init call here.
     */
    public GameStateMachine() {
        if (this.messagePanel == null) {
            this.messagePanel = new GraphicsUtil();
            this.messagePanel.setFonts(GameScreen.activeText, GameScreen.secondaryText, GameScreen.secondaryText);
            this.messagePanel.init(1, 1, 1);
        }
        if (this.helpScreen == null) {
            this.helpScreen = new GraphicsUtil();
            this.helpScreen.setFonts(GameScreen.activeText, GameScreen.secondaryText, GameScreen.secondaryText);
        }
    }

    /**
     * Finds the entry at position visibleIndex among entries whose menuEnabled flag is set, and
     * returns column field of it (0 label id, 1 game type, 2 variant). The local enabled starts
     * false, so the type-2 test is skipped and the flag alone decides. A visibleIndex beyond the
     * enabled count yields entry 0. For example visibleIndex 3 and field 1 give entries[3][1] = 4.
     */
    private static int menuValue(boolean usePrevious, int visibleIndex, int field) {
        int[][] menuEntries = entries;
        int j = 0;
        int total = 0;
        int index;

        while (true) {
            if (total >= entries.length) {
                index = 0;
                break;
            }
            boolean enabled = false;
            if (enabled && entries[total][1] == 2 && (entries[total][2] == 1 || entries[total][2] == 2))
                enabled = false;
            else
                enabled = menuEnabled[total];
            if (enabled) {
                if (j == visibleIndex) {
                    index = total;
                    break;
                }
                j++;
            }
            total++;
        }

        return menuEntries[index][field];
    }

    public static void resetMenuIndex() {
        menuIndex = 0;
    }

    /**
     * Only progress 1 falls through the switch. It builds a three-frame Sprite, and an IOException
     * from loading a frame is swallowed.
     */
    public static void showIntro(int progress) {
        switch (progress) {
            default:
                return;
            case 1:
        }
        try {
            Frame frames[] = new Frame[3];
            frames[0] = new Frame(65637, false);
            frames[1] = new Frame(65641, false);
            frames[2] = new Frame(65644, false);
            new Sprite(frames, true);
        } catch (IOException ioexception) {
        }
    }

    /**
     * Queues the state for the next tick. It clears input so that keys pressed in the old state do
     * not act in the new one.
     */
    private void setState(int state) {
        this.nextState = state;
        this.stateChanged = true;
        this.transitionPending = true;
        clearInput();
    }


    public final int tick(int delta) {
        int result;
        int size;
        int command;
        int idx;
        // A queued state is applied here. This call does only entry setup and returns 0, and
        // elapsedTime restarts from 0.
        if (this.nextState != -1) {
            activeState = this.nextState;
            this.nextState = -1;
            this.elapsedTime = 0;

            switch (activeState) {
                case STATE_MENU:
                case 2:
                    // Labels go through menuValue, so row i shows the label of the i-th enabled
                    // entry.
                    this.title = Device.getText(3);
                    for (int i = 0; i < menuLabels.length; i++)
                        menuLabels[i] = Device.getText(menuValue(false, i, 0));
                    selectPressed = false;
                    break;

                case 7:
                    this.gameScene.resetScroll();
                    break;

                case 9: {
                    this.messagePanel.setFonts(GameScreen.activeText, GameScreen.primaryText, GameScreen.secondaryText);
                    this.messagePanel.setItem(0, 1, Device.getText(43), null, 0);
                    // The panel is inset by a tenth of the width and a sixth of the height on each
                    // side. On 176x208 that is px 17 and py 34, giving a 142x140 panel.
                    int py = Device.getHeight() / 6;
                    int px = Device.getWidth() / 10;
                    this.messagePanel.setBounds(px, py, Device.getWidth() - (px << 1), Device.getHeight() - (py << 1));
                    this.messagePanel.activate();
                    break;
                }

                default:
                    break;
            }
            clearInput();
            enterState();
            return 0;
        }

        this.frameAccumulator += delta;
        // Below 16 ms nothing advances. A negative delta resets the accumulator rather than
        // building a debt.
        if (this.frameAccumulator < 16) {
            if (this.frameAccumulator < 0)
                this.frameAccumulator = 0;
            return 0;
        }

        // Long gaps are capped, so a 500 ms pause advances the state by one 333 ms step.
        size = this.frameAccumulator;
        if (size > 333)
            size = 333;
        this.frameAccumulator = 0;

        if (this.stateChanged) {
            enterState();
            this.stateChanged = false;
        }

        command = pendingCommand;
        this.elapsedTime += size;
        // Commands 6 and 9 end the tick at once with 2 and 1. Any other command clears the shared
        // input, but the local copy is still seen by the state code below.
        if (pendingCommand != -1) {
            clearInput();
            if (command == 6)
                return 2;
            if (command == 9)
                return 1;
        }

        switch (activeState) {
            case -1:
                return 2;

            case STATE_MENU:
                this.idleTime += size;
                // A game starts only when select was pressed or the command is 0. Command 13
                // returns 2, and any other value, including -1, leaves the menu waiting.
                if (!selectPressed && command != 0) {
                    if (command != 13)
                        break;
                    return 2;
                }
                // Reaching here with command -1 and no select still starts the highlighted entry. Any
                // earlier game scene is reset first.
                idx = menuIndex;
                // A fresh session resets the loading counters and the Device session before the
                // old scene is unloaded.
                this.gameRunning = false;
                this.tickCounter = 0;
                loadingDone = false;
                Device.resetSession();

                if (this.gameScene != null) {
                    try {
                        this.gameScene.unload();
                    } catch (Exception generalexception) {
                    }
                    this.gameScene = null;
                }

                // The type column of the selected row picks the Game subclass. An unknown type
                // leaves gameScene null, so the state stays in the menu and 0 is returned.
                switch (menuValue(false, idx, 1)) {
                    case 1:
                        this.gameScene = new DiceGame();
                        break;
                    case 2:
                        this.gameScene = new BlackjackScreen();
                        break;
                    case 3:
                        this.gameScene = new ExtraGame();
                        break;
                    case 4:
                        this.gameScene = new CardGameScreen();
                        break;
                    case 5:
                        this.gameScene = new BattleScreen();
                        break;
                    default:
                        this.gameScene = null;
                        break;
                }
                if (this.gameScene != null) {
                    // The load step count comes from the new scene. State 1 is only queued, so
                    // loading begins two ticks later, after the state is applied.
                    this.tickTarget = this.gameScene.getLoadStepCount();
                    Game.init(false, 0, entries[idx][1]);
                    setState(1);
                    this.gameScene.setMode(menuValue(false, idx, 2));
                }
                return 0;

            case 1:
                if (this.gameScene != null) {
                    if (!this.gameRunning) {
                        // The first phase calls loadStep once per tick up to tickTarget. After
                        // that, pending assets get their own counter.
                        if (!loadingDone) {
                            this.gameScene.loadStep(this.tickCounter++);
                            if (this.tickCounter >= this.tickTarget) {
                                // When loadStep has run tickTarget times, the pending asset count
                                // becomes the new target. With none pending, the next tick goes
                                // straight to the start wait.
                                idx = AssetBank.pendingCount();
                                if (idx > 0) {
                                    this.tickCounter = 0;
                                    this.tickTarget = idx;
                                    loadingDone = true;
                                    return 0;
                                }
                                loadingDone = true;
                            }
                            break;
                        }
                        // idx is reused here as the start time of this frame's asset loading.
                        idx = (int) System.currentTimeMillis();
                        if (this.tickCounter < this.tickTarget) {
                            // Load pending assets for at most 50 ms per frame
                            int spent;
                            do {
                                AssetBank.loadNext();
                                this.tickCounter++;
                                spent = (int) (System.currentTimeMillis() - idx);
                            } while (this.tickCounter < this.tickTarget && spent < 50);
                            break;
                        }
                        // After loading, the game starts once 150 ms have passed since the first
                        // tick that reached this point.
                        long now = System.currentTimeMillis();
                        if (!this.holdingStart) {
                            this.holdingStart = true;
                            this.holdStartTime = now;
                        }
                        int elapsed = (int) (now - this.holdStartTime);
                        int ready;
                        if (elapsed < 150)
                            ready = 0;
                        else {
                            this.holdingStart = false;
                            ready = 1;
                        }

                        // transitionPending makes this same tick return 7 after the switch.
                        if (ready != 0) {
                            this.gameRunning = true;
                            this.gameScene.start();
                            this.gameScene.setSoftKeys();
                            this.transitionPending = true;
                        }
                        break;
                    }
                    // Per-step order for a running game: frame hook, shared timers, scene update,
                    // then clearing the action keys so each press is handled once.
                    this.gameScene.onFrame(size);
                    Game.updateTimers(size);
                    result = this.gameScene.update(size);
                    Game.clearActionKeys();
                    // Result 1 returns 6 when Haptics.getBankroll() is at most 50, otherwise 5.
                    if (result == 1) {
                        Device.clearSoftKeys();
                        if (Haptics.getBankroll() <= 50)
                            return 6;
                        return 5;
                    }
                    // Result 3 queues the menu. Result 2 queues state 1 again while the game stays
                    // running, so the game restarts without reloading. Result 4 only reports 3.
                    if (result == 3) {
                        setState(STATE_MENU);
                        return 3;
                    }
                    if (result == 2) {
                        setState(1);
                        this.gameScene.start();
                        return 3;
                    }
                    if (result == 4)
                        return 3;
                    // A Haptics trigger opens the message panel (state 9) and acknowledges it, so
                    // it fires once.
                    if (Haptics.isTriggered()) {
                        setState(9);
                        Haptics.acknowledge();
                    }
                }
                break;

            case 7:
                if (this.gameScene != null) {
                    Game.updateTimers(size);
                    this.gameScene.scroll(size);
                    Game.clearActionKeys();
                    // A select key or command 1 leaves the overlay.
                    if ((keyFlags & KEY_SELECT) != 0 || command == 1)
                        return 1;
                    break;
                }
                // The overlay with no scene reports 2.
                return 2;

            case 9:
                this.messagePanel.update(size);
                // The panel stays until select is held or any command arrives, then play resumes
                // in state 1.
                if ((keyFlags & KEY_SELECT) == 0 && command == -1)
                    break;
                setState(1);
                break;

            default:
                break;
        }

        if (this.gameRunning && this.transitionPending) {
            this.transitionPending = false;
            return 7;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        switch (activeState) {
            case STATE_MENU: {
                int width = Device.getWidth();
                int height = Device.getHeight();
                int moreBelow = 0;
                boolean moreAbove = false;
                GameScreen.paintBackground(g);
                GameScreen.activeText.drawString(g, this.title, width / 2, 35, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawLine(0, 40, width, 40);
                g.setColor(16672512);
                // An 18 px band marks the centre row. Rows sit 18 px apart relative to menuIndex,
                // so on a 208 px screen with menuIndex 2, row 0 is centred at 104 - 36 = 68.
                g.fillRect(0, height - 18 >> 1, width, 18);
                for (int row = 0; row < entries.length; row++) {
                    int rowY = (height >> 1) + 18 * (row - menuIndex);
                    int swayX = 0;
                    // Rows at or above y 49, or within 18 px of the bottom, are not drawn and only
                    // set the scroll indicator flags.
                    if (rowY <= 49)
                        moreAbove = true;
                    else if (rowY >= height - 18)
                        moreBelow = 1;
                    else {
                        int swayWidth;
                        // Sway the selected label when it is wider than the screen
                        if (row == menuIndex && (swayWidth = (GameScreen.primaryText.stringWidth(this.menuLabels[row]) - width) / 2) > 0) {
                            swayWidth += 5;
                            // The sway amplitude is half the overflow plus 5 px. idleTime drives
                            // the phase, and up or down moves reset idleTime, restarting the sway.
                            swayX = swayWidth * FixedMath.sin(this.idleTime / 16 << 8) >> 15;
                        }
                        GameScreen.primaryText.drawString(g, this.menuLabels[row], (width >> 1) + swayX, rowY - (GameScreen.primaryText.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // Both indicators are drawn only when GameScreen.lockAnim exists. The lower one
                // uses bannerAnim.
                if (GameScreen.lockAnim != null) {
                    if (moreAbove)
                        GameScreen.lockAnim.paint(g, width >> 1, 45);
                    if (moreBelow != 0)
                        GameScreen.bannerAnim.paint(g, width >> 1, height - 5);
                }
                return;
            }

            case 1:
                if (!this.gameRunning) {
                    // Progress runs over 0 to 25 percent during loadStep and 25 to 100 during
                    // asset loading. For example, 4 of 8 load steps show 12, and 4 of 10 assets
                    // show 25 + 30 = 55.
                    int percent = 100;
                    if (!this.holdingStart) {
                        if (loadingDone)
                            percent = 25 + this.tickCounter * 75 / this.tickTarget;
                        else
                            percent = this.tickCounter * 25 / this.tickTarget;
                    }
                    DCRich.drawProgressBar(g, percent);
                    return;
                }
                // Game content is drawn first, then lanes, then shared game messages on top.
                this.gameScene.paintContent(g);
                this.gameScene.paintLanes(g);
                Game.paintMessages(g);
                return;

            case 2:
                return;

            case 3:
                return;

            case 4:
                return;

            case 5:
                return;

            case 7:
                this.gameScene.paintOverlay(g);
                return;

            case 8:
                return;

            case 9:
                GameScreen.paintBackground(g);
                messagePanel.paint(g);
                break;

            default:
                break;
        }
    }

    /**
     * Exceptions from unload are ignored, so the scene reference is always dropped.
     */
    public final void stopGame() {
        if (this.gameScene != null) {
            try {
                this.gameScene.unload();
            } catch (Exception ex) {
            }
            this.gameScene = null;
        }
    }

    public final void onKey(int key, int pressState) {
        // Raw key events go to the game in play or overlay. In the overlay of a type 2 game they
        // go to BlackjackScreen's hint label instead.
        if (activeState == 1 || activeState == 7) {
            if (activeState == 7 && menuValue(false, menuIndex, 1) == 2)
                BlackjackScreen.hintLabel.keyPressed(key, pressState);
            else
                Game.handleKey(pressState, key);
        }

        // pressState 0 sets and 1 clears the direction bits for keypad 2, 4, 5, 6 and 8. Other
        // keys give mask 0 and leave the bits unchanged.
        if (pressState == 0 || pressState == 1) {
            int action = Device.getKeyNumber(key);
            int mask = 0;

            switch (action) {
                case Canvas.KEY_NUM2:
                    mask = KEY_UP;
                    break;
                case Canvas.KEY_NUM4:
                    mask = KEY_LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    mask = KEY_SELECT;
                    break;
                case Canvas.KEY_NUM6:
                    mask = KEY_RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    mask = KEY_DOWN;
                    break;
                default:
                    break;
            }

            if (pressState == 0) {
                keyFlags |= mask;
            } else {
                keyFlags &= ~mask;
            }

            switch (activeState) {
                case STATE_MENU:
                    // Up and down move the row, stopping at the first and last entry. Keypad 5
                    // only sets selectPressed, which the next full tick reads.
                    if (pressState == 0) {
                        if (action == Canvas.KEY_NUM2) {
                            menuIndex -= 1;
                            if (menuIndex < 0)
                                menuIndex = 0;
                            idleTime = 0;
                        } else if (action == Canvas.KEY_NUM8) {
                            int l = entries.length;
                            menuIndex++;
                            if (menuIndex == l)
                                menuIndex = l - 1;
                            idleTime = 0;
                        } else if (action == Canvas.KEY_NUM5)
                            selectPressed = true;
                    }
                    break;

                case 9:
                    messagePanel.keyPressed(key, pressState);
                    break;

                default:
                    break;
            }
        }
        // A key given with pressState 3 is stored as the command for the next full tick.
        if (pressState == 3) {
            pendingCommand = key;
        }
    }

    public final void resume() {
        clearInput();
        // Forces soft keys to be set again, because the platform may have changed them while
        // paused.
        this.stateChanged = true;
        // Resuming from the overlay goes back to play.
        if (activeState == 7) {
            setState(1);
        }
        InputHandler.midlet.onResume();
    }

    /**
     * Also resets the static menu position, so the menu reopens at the first row.
     */
    public final void reset() {
        this.stateChanged = true;
        setState(STATE_MENU);
        menuIndex = 0;
        selectPressed = false;
    }

    public final void showRules() {
        setState(7);
    }

    public final void showMenu() {
        this.stateChanged = true;
        setState(STATE_MENU);
    }

    public final void refresh() {
        enterState();
    }

    private static void clearInput() {
        Game.clearAllKeys();
        pendingCommand = -1;
        keyFlags = 0;
        selectPressed = false;
    }

    /**
     * Soft keys are cleared first, then set per state. The menu's commands 13 and 0 are the ones
     * tick handles there.
     */
    private void enterState() {
        Device.clearSoftKeys();
        switch (activeState) {
            case STATE_MENU:
                Device.setSoftKey(13, 0);
                Device.setSoftKey(0, 0);
                return;

            case 1:
                // No soft keys are set while a game is still loading.
                if (this.gameRunning) {
                    this.gameScene.setSoftKeys();
                    return;
                }
                break;

            case 2:
                return;

            case 3:
                return;

            case 5:
                return;

            case 7:
                Device.setSoftKey(1, 0);
                return;

            case 8:
                return;

            case 9:
                Device.setSoftKey(1, 0);
                break;

            default:
                break;
        }
    }

    public final int getMusicTrack() {
        // A queued state counts ahead of the active one. Play and the overlay return -1, and every
        // other state returns 65544.
        int stateCode = this.nextState == -1 ? activeState : this.nextState;
        if (stateCode == 1 || stateCode == 7)
            return -1;
        else
            return 65544;
    }

    public final boolean isPlaying() {
        return activeState == 1 && this.gameRunning;
    }

    /**
     * False during the tick gap in which a state change is queued.
     */
    public final boolean isStableInGame() {
        return activeState == 1 && this.gameRunning && this.nextState == -1;
    }

}
