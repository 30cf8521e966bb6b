/*
 * Keeps the shared state behind a card-style betting game. It holds a credit balance with a bet
 * chosen by keys, a deck of cards packed four to an int, a five-button key panel whose buttons
 * animate when pressed or relabelled, up to five sliding message boxes, and a scrollable dialog
 * frame. Nearly all state is static, so every subclass that implements the abstract methods shares
 * one set of credits, keys and overlays. handleKey records raw key events, updateTimers advances
 * every clock by the frame's elapsed time, isBetConfirmed turns the recorded keys into bet
 * changes, and the paint methods draw from that state. init and initSprites load the texts,
 * sprites and layout that the paint methods and buildDialog read, so they must run first.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base type for the games: the only instance state is the cached text of the two credit rows, and
 * subclasses supply the abstract start, unload, update, paint and load-step methods.
 */
abstract class Game {
    protected static int centerX;
    protected static int centerY;
    protected static boolean leftHeld;
    protected static boolean rightHeld;
    protected static boolean upHeld;
    protected static boolean downHeld;
    protected static boolean inputActive;
    protected static boolean leftPressed;
    protected static boolean rightPressed;
    protected static boolean upPressed;
    protected static boolean downPressed;
    protected static boolean firePressed;
    protected static boolean actionPending;
    protected static int pendingKey;
    protected static int keyCode;
    protected static int eventType;
    protected static boolean key1Held;
    protected static boolean key7Held;
    protected static boolean key9Held;
    protected static boolean starHeld;
    /**
     * Time of the last bet step in milliseconds, or -1 when no left or right key drives repeats;
     * isBetConfirmed uses it to space repeated steps at least 500 ms apart.
     */
    private static long lastActionTime = -1L;
    /**
     * True while left or right was held at the last input, which lets isBetConfirmed keep stepping
     * on frames with no new key event.
     */
    private static boolean timerRunning;
    protected static boolean testMode;
    /**
     * The low four bits of a card byte hold the rank, and bits 4 and 5 hold the suit.
     */
    protected final static int VALUE_MASK = 0xf;
    protected static int resetCounter;
    protected static int extraCount;
    protected static boolean useSecondaryCredits;
    protected static boolean showHelp = true;
    public static Random random = new Random();

    private static int shownCredits;
    /**
     * Milliseconds since the last addWinnings, or -1 when no payout animation is running.
     */
    private static int payoutTimer = -1;
    private static int payoutStart;
    private static int payoutAmount;
    private static int secondaryCredits;
    /**
     * Credits used outside the game; getCredits and addCredits read and change it only when inGame
     * is false.
     */
    private static int balance = 1000;
    protected static int betStep = 10;
    private static Sprite labelSprite;
    private static String labelFormat;
    private static String countFormat;
    private static int gameType;
    private static String[][] messageLines;
    private static final int[] messageTextIds = { 4, -2, -2, -2 };
    private static String[] strings;
    private static final int[] textIds = { -2, -2, -2, -2, 77, 74, 48, 56 };
    private static int minValue = 1;
    private static int currentValue = 1;
    /**
     * Chooses what the bet row shows: -1 shows currentValue, -2 shows 0, and any other value is
     * shown as it is.
     */
    private static int displayOverride = -1;
    /**
     * Milliseconds that left or right has been held. Each full 500 ms doubles the bet step, and
     * any key release sets it back to 0.
     */
    private static int holdTime;
    private static boolean stepSoundPlayed;
    protected static int maxSteps = 1;
    protected static int currentIndex;
    protected static int lastIndex;
    private String topText = "";
    private String bottomText = "";
    private int lastTopValue = -1;
    private int lastBottomValue = -1;
    // Four 8-bit entries are packed into each int
    private static int packedData[] = new int [113];
    /**
     * Entry 0 of a word sits in its top byte and entry 3 in its lowest, so index 5 reads bits 16
     * to 23 of word 1; the 113 words of packedData hold 452 entries.
     */
    private static int bitShifts[] = { 8*3, 8*2, 8*1, 8*0 };
    private static int bitMasks[] = { 0xff, 0xff, 0xff, 0xff };
    /**
     * Number of cards written by initData; shufflePacked only mixes entries below this count.
     */
    protected static int entryCount;
    private static int readPosition;
    public static Sprite sprites;
    private static Sprite iconSprite;
    private static Sprite highlightSprite;
    private static boolean showDetails;
    private static final int[] labelTextIds = { 61, 62, 63, 64, 65, 66, 67, 69,
            70, 71, 72, 76, 75, 73, 90, 77, 78, 79, 80, 81, 83, 84, 82, 86, 68,
            87, 88, 89, 12, 11 };
    private static String[] labels;
    /**
     * Animation clocks for the panel buttons, in milliseconds; paintLanes treats 500 or more as a
     * finished animation.
     */
    private static int[] laneTimers = new int[5];
    /**
     * Each int packs three bytes for one panel button: bits 0-7 hold the current label, bits 8-15
     * the previous label, and bits 16-23 the state, where 0 is hidden, 1 shown, 2 changing label
     * and 3 pressed.
     */
    private static int[] laneStates = new int[5];
    private static boolean showLabels = true;
    private static final int LANE_TYPE_SHIFT = 16;
    /**
     * Equals the number of labels, so it never indexes a real label; setLanes hides a button given
     * this value, and paintLanes skips its icon.
     */
    private static final int LABEL_EMPTY = 30;
    private static int[] laneRequests = new int[5];
    /**
     * Message box clocks, kept apart from laneTimers; a box slides in over its first 200 ms and
     * out over its last 200 ms.
     */
    private static int[] laneTimer = new int[5];
    private static int[] laneY = new int[5];
    /**
     * Total shown time of each message box in milliseconds; a negative value keeps the box open
     * until setLaneDone closes it.
     */
    private static int[] laneDuration = new int[5];
    private static String[][] laneLines = new String[5][];
    private static int[] laneWidth = new int[5];
    /**
     * Amount drawn in place of a line that is a lone "$"; in this code only lane 4 gets one, from
     * the payout.
     */
    private static int laneValue[] = new int[5];
    private static boolean laneActive[] = new boolean[5];
    
    /**
     * Set by addLane, so the next updateTimers skips the message clocks once and the new box
     * starts at 0 ms.
     */
    private static boolean messageDirty = false;

    protected static int scrollOffset;
    protected static int maxScroll;
    protected static int totalScroll;

    public static int panelY;
    private static int panelX;
    private static boolean detailsEnabled;
    private static boolean active;
    private static boolean visible;

    protected static boolean paused;

    private static Sprite buttonSprites;

    private static int frameCounter;
    private static int textWidth;

    private static boolean dialogOpen;
    protected static int dialogWidth;
    protected static int dialogHeight;
    protected static int dialogX;
    protected static int dialogY;
    private static String[] dialogLines = null;
    private static int animTime = 0;
    
    /**
     * Outside the game the credits are the balance. In the game they are either the secondary
     * credits or the bankroll from Haptics.
     */
    protected static int getCredits(boolean inGame) {
        if (inGame == false) {
            return balance;
        } else if (useSecondaryCredits) {
            return secondaryCredits;
        } else {
            return Haptics.getBankroll();
        }

    }
    
    /**
     * Adds to the store that getCredits reads. For the two local stores, an addition that would
     * pass 1,000,000,000 is dropped whole, not clamped: a balance of 999,999,990 plus 20 stays
     * unchanged. Negative amounts pass the check and subtract.
     */
    protected static void addCredits(int amount, boolean inGame) {
        if (inGame == false) {
            if (balance + amount <= 1000000000) {
                balance += amount;
            }
        } else {
            if (useSecondaryCredits) {
                if (secondaryCredits + amount <= 1000000000) {
                    secondaryCredits += amount;
                }
            } else {
                Haptics.addAmount(amount);
            }
        }
    }

    /**
     * Stakes always go to Haptics, even when getCredits reads the secondary credits.
     */
    protected static void takeCredits(int amount) {
        Haptics.takeStake(amount);
    }

    /**
     * Advances all timers by delta. It is called once per frame with the elapsed time.
     */
    public static void updateTimers(int delta) {
        // Read once, so both payout formulas below use the same total.
        int credits = getCredits(true);
        // During a payout, the shown credits stay at their start for 2 s, then move linearly to
        // the current credits over the next second. At 3 s the payout ends and lane 4 closes.
        if (payoutTimer >= 0) {
            payoutTimer += delta;
            if (payoutTimer >= 3000) {
                // Ending the payout also closes the amount box that addWinnings opened, which has
                // no timeout of its own.
                payoutTimer = -1;
                setLaneDone(4, true);
            } else if (payoutTimer >= 2000) {
                // The long arithmetic keeps the product from overflowing int. For example, start
                // 100, credits 500 and payoutTimer 2500 give 100 + 400 * 500 / 1000 = 300.
                shownCredits = payoutStart
                        + (int) ((long) (credits - payoutStart)
                                * (payoutTimer - 2000) / 1000);
                // The amount on lane 4 counts down from payoutAmount to 0 during the same second.
                laneValue[4] = payoutAmount - payoutAmount * (payoutTimer - 2000)
                        / 1000;
            }
        }
        // Outside a payout, the shown credits simply follow the credits.
        if (payoutTimer < 0) {
            shownCredits = getCredits(true);
        }
        // Draws one value per frame, so later random draws also depend on how many frames have
        // run.
        random.nextInt();
        frameCounter += delta;
        for (int idx = 0; idx < 5; idx++) {
            laneTimers[idx] += delta;
        }
        // Feeds the bet step doubling in isBetConfirmed.
        if (leftHeld || rightHeld) {
            holdTime += delta;
        }
        // The message clocks are not advanced on the frame right after addLane, so a new box is
        // first painted at 0 ms.
        if (messageDirty) {
            messageDirty = false;

            return;
        } else {
            for (int j = 0; j < 5; j++) {
                if (laneActive[j]) {
                    laneTimer[j] += delta;
                    // Negative durations never expire here; only setLaneDone ends them.
                    if (laneTimer[j] > laneDuration[j] && laneDuration[j] >= 0) {
                        laneActive[j] = false;
                    }
                }
            }
        }
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    public void onFrame(int i) {
    }

    abstract void start();

    abstract void unload();

    abstract int update(int i);

    abstract void paintContent(Graphics g);

    abstract void setMode(int selection);

    abstract int getLoadStepCount();

    abstract void loadStep(int idx);

    /**
     * Accepts null, so sprites that were never loaded can be passed.
     */
    protected final static void releaseSprite(Sprite s) {
        if (s != null) {
            s.dispose();
        }
    }
    
    /**
     * Soft key 27 is offered only while showHelp is set; separately, an action event with value 27
     * toggles the label popup in handleKey.
     */
    public void setSoftKeys() {
        Device.setSoftKey(9, 0);
        if (showHelp) {
            Device.setSoftKey(27, 0);
        }
    }

    /**
     * Outside the game nothing is staked, so the bet reads as 0.
     */
    protected static int getBet(boolean inGame) {
        if (inGame) {
            return currentValue;
        }
        return 0;
    }

    /**
     * The rounding uses the store that getCredits picks, and credits below one step still allow 1:
     * credits 5 with step 10 give max(0, 1) = 1.
     */
    protected static int getMaxBet(boolean inGame) {
        // Rounds the credits down to a multiple of betStep, with a minimum of 1. For example,
        // credits 1234 and step 10 give 1230.
        return Math.max(getCredits(inGame) - (getCredits(inGame) % betStep), 1);
    }

    /**
     * minValue is applied last, so it wins when the credits allow less: with minValue 10 and
     * credits 5, getMaxBet gives 1 and the bet still becomes 10.
     */
    public static int setBet(int value, boolean inGame) {
        currentValue = Math.max(minValue, Math.min(getMaxBet(inGame), value));
        return currentValue;
    }

    /**
     * Rank 0 marks the extra cards that initData adds after each deck.
     */
    protected static boolean isJoker(int idx)
    {
        return ((idx & VALUE_MASK) == 0); 
    }

    /**
     * Rank 1 is the ace; getRankAceHigh maps it to 14.
     */
    protected static boolean isAce(int idx)
    {
        return ((idx & VALUE_MASK) == 1); 
    }

    /**
     * The suit comes from bits 4 and 5: card 44 gives suit 2.
     */
    protected static int getSuit(int k)
    {
        return (k >> 4) & 3;
    }

    protected static int getRank(int idx)
    {
        return idx & VALUE_MASK;
    }

    /**
     * Lets the ace rank above the king (13) in comparisons; every other rank passes through
     * unchanged.
     */
    protected static int getRankAceHigh(int idx)
    {
        int nibble = idx & VALUE_MASK;
        if (nibble == 1) {
            nibble = 14;
        }
        return nibble;
    }

    /**
     * Suit 2 and rank 12 give (2 << 4) | 12 = 44. Both parts are masked, so an out-of-range part
     * cannot spill into the other field.
     */
    private static int packNibbles(int suit, int rank)
    {
        return ((suit & 0x3) << 4) | (rank & VALUE_MASK);
    }

    /**
     * Reads one 8-bit entry: word idx / 4, byte idx % 4 counted from the top. The shift is signed,
     * but the 0xff mask removes any copied sign bits.
     */
    protected static int readPacked(int idx)
    {
        int word = idx / 4;
        int off = idx % 4;
        int shift = bitShifts[off];
        int mask = bitMasks[off];
        int out = packedData[word];
        out >>= shift; 
        out &= mask;
        return out;
    }

    /**
     * Returns the next entry and advances readPosition, which initData resets to 0.
     */
    protected static int readNext()
    {
        return readPacked(readPosition++);
    }

    /**
     * Clears the target byte before OR-ing in the new value, so the other three entries in the
     * word stay untouched.
     */
    private static void writePacked(int idx, int value)
    {
        int word = idx / 4;
        int off = idx % 4;
        int shift = bitShifts[off];
        int mask = bitMasks[off];

        int n = packedData[word];
        n &= ~(mask<<shift);
        n |= (value & mask)<<shift;
        packedData[word] = n;
    } 

    protected static void swapPacked(int idx1, int idx2)
    {
        // An index of -1 makes the swap a no-op.
        if (idx1 == -1 || idx2 == -1) {
            return;
        }
        int n1 = readPacked(idx1);
        int n2 = readPacked(idx2);
        writePacked(idx2, n1);
        writePacked(idx1, n2);
    } 

    /**
     * Each deck adds 52 cards, suits 0-3 times ranks 1-13, followed by extras rank-0 cards with
     * suits counting up from 0. Two decks with 2 extras give 2 * (52 + 2) = 108 entries. The cards
     * are left in order and readPosition starts again at 0, so shufflePacked is called separately.
     */
    protected static void initData(int extras, int numDecks)
    {
        int suit,val;

        entryCount = 0;
        readPosition = 0;

        for (int i = 0; i < numDecks; i++) {
            for (suit = 0; suit <= 3; suit++) {
                for (val=1; val <= 13; val++) {
                    writePacked(entryCount, packNibbles(suit, val));
                    entryCount++;
                }
            }
            for (suit = 0 ; suit < extras; suit++) {
                writePacked(entryCount, packNibbles(suit, 0));
                entryCount++;
            }
        }
    } 

    /**
     * At step i, k equals entryCount - i, so the swap partner falls in i to entryCount - 1 and
     * earlier slots stay fixed. With 3 entries, step 0 picks from slots 0-2, step 1 from slots
     * 1-2, and step 2 only from slot 2.
     */
    protected static void shufflePacked()
    {
        for (int i=0, k=entryCount; i < entryCount; i++, k--) {
            swapPacked(i, i+Math.abs(random.nextInt()) % k);
        } 
    }
    /**
     * Replaces one byte of a button's state word; the callers pass 0, 8 or LANE_TYPE_SHIFT as
     * startBit.
     */
    private static void setLaneField(int lane, int startBit, int val) {
        laneStates[lane] = (laneStates[lane] & (~(0xff << startBit)))
                | ((val & 0xff) << startBit);
    }

    private static int getLaneField(int lane, int startBit) {
        return (laneStates[lane] >> startBit) & 0xff;
    }

    /**
     * Maps keys 4, 6, 2, 8 and 5 to buttons 0 to 4. A press marks the button pressed and restarts
     * its clock. A release returns only a pressed button to shown, with its clock at 500 so it
     * paints already settled.
     */
    private final static void setKeyLane(int keycode, boolean released) {
        /* Get the lane associated to this key */
        int keyID = 0;
        switch (keycode) {
        case Canvas.KEY_NUM2:
            keyID = 2;
            break;
        case Canvas.KEY_NUM8:
            keyID = 3;
            break;
        case Canvas.KEY_NUM4:
            keyID = 0;
            break;
        case Canvas.KEY_NUM6:
            keyID = 1;
            break;
        case Canvas.KEY_NUM5:
            keyID = 4;
            break;
        default:
            return;
        }
        // Hidden buttons ignore both presses and releases.
        if (getLaneField(keyID, LANE_TYPE_SHIFT) == 0) {
            return;
        }
        if (released) {
            if (getLaneField(keyID, LANE_TYPE_SHIFT) == 3) {
                setLaneField(keyID, LANE_TYPE_SHIFT, 1);
                laneTimers[keyID] = 500;
            }
        } else {
            setLaneField(keyID, LANE_TYPE_SHIFT, 3);
            laneTimers[keyID] = 0;
        }
    }

    protected final static void setDetailsEnabled(boolean enabled) {
        detailsEnabled = enabled;
    }

    /**
     * Turning the panel off also closes the label popup; in both cases frameCounter restarts and
     * the pending action flags are cleared.
     */
    public final static void setActive(boolean b) {
        frameCounter = 0;
        active = b;
        if (b == false) {
            showDetails = false;
        }
        clearActionKeys();
    }
    
    public final static void setVisible(boolean b) {
        visible = b;
    }

    /**
     * Hides a button and restarts its clock, so paintLanes moves it from 0 to 12 pixels of offset
     * over 500 ms.
     */
    private static void clearLane(int lane) {
        if (getLaneField(lane, LANE_TYPE_SHIFT) == 0) {
            return;
        }
        setLaneField(lane, LANE_TYPE_SHIFT, 0);
        laneTimers[lane] = 0;
    }

    /**
     * The argument order left, right, up, down, center maps to buttons 0 to 4, the same order
     * setKeyLane uses for keys 4, 6, 2, 8 and 5.
     */
    protected final static void setLanes(int left, int right, int up, int down,
            int center) {
        laneRequests[2] = up;
        laneRequests[3] = down;
        laneRequests[0] = left;
        laneRequests[1] = right;
        laneRequests[4] = center;

        for (int i = 0; i < 5; i++) {
            if (laneRequests[i] == LABEL_EMPTY) {
                clearLane(i);
                continue;
            } else {
                setLaneText(laneRequests[i], i);
            }
        }
    }

    /**
     * A shown button that already has this label is left alone, so its animation does not restart.
     * A shown button that gets a new label goes to state 2 and keeps the old label in bits 8-15;
     * paintLanes draws the old label for 250 ms and then the new one. A hidden button simply
     * becomes shown.
     */
    private static void setLaneText(int label, int lane) {
        frameCounter = 0;

        if (getLaneField(lane, LANE_TYPE_SHIFT) != 0) {
            if (getLaneField(lane, 0) == label) {
                return;
            }
            setLaneField(lane, LANE_TYPE_SHIFT, 2);
            setLaneField(lane, 8, getLaneField(lane, 0));
        } else {
            setLaneField(lane, LANE_TYPE_SHIFT, 1);
        }
        setLaneField(lane, 0, label);
        laneTimers[lane] = 0;
    }

    /**
     * With each clock set to 500 the hide animation counts as finished, so the buttons vanish at
     * once.
     */
    public final static void clearAllLanes() {
        for (int lane = 0; lane < 5; lane++) {
            clearLane(lane);
            laneTimers[lane] = 500;
        }
    }
    
    /**
     * Setting every clock to 500 cuts running animations short; then every pressed button is
     * released.
     */
    public final static void resetLaneTimers() {
        for(int lane = 0; lane < 5; lane++) {
            laneTimers[lane] = 500;
        }
        clearAllKeys();
    }
    
    public final static void clearAllKeys() {
        setKeyLane(Canvas.KEY_NUM8, true);
        setKeyLane(Canvas.KEY_NUM2, true);
        setKeyLane(Canvas.KEY_NUM4, true);
        setKeyLane(Canvas.KEY_NUM6, true);
        setKeyLane(Canvas.KEY_NUM5, true);

        holdTime = 0;
        stepSoundPlayed = false;
    }

    /**
     * Default labels are 9, 8, 3 and 2 for left, right, up and down, with 21 in the center.
     */
    protected final static void setDefaultLanes() {
        setLanes(9, 8, 3, 2, 21);
    }

    /**
     * Hides the four direction buttons and keeps label 21 in the center.
     */
    protected final static void setEmptyLanes() {
        setLanes(LABEL_EMPTY, LABEL_EMPTY, LABEL_EMPTY, LABEL_EMPTY, 21);
    }

    /**
     * With nowait the box closes now. Otherwise its clock jumps to 200 ms before its end, so it
     * plays its exit slide; an open-ended box first gets a 1000 ms duration so that point exists.
     */
    protected final static void setLaneDone(int laneIdx, boolean nowait) {

        if (laneIdx < 5) {
            if (nowait) {
                laneActive[laneIdx] = false;
            } else {
                if (laneDuration[laneIdx] < 0) {
                    laneDuration[laneIdx] = 1000;
                }
                laneTimer[laneIdx] = laneDuration[laneIdx] - 200;
            }
        }
    }
    
    /**
     * Slots sit at eighths of the screen height: on a 320-pixel screen, slots 0-4 are at 40, 80,
     * 120, 160 and 200. Out-of-range indexes use slot 0.
     */
    private final static int getLaneY(int laneIndex) {
        if (laneIndex < 0 || laneIndex >= 5) {
            laneIndex = 0;
        }
        return (laneIndex + 1) * Device.getHeight() / 8;
    }
    
    /**
     * duration is the time the box is fully shown; 400 ms are added for the slide in and out, and
     * a negative duration keeps the box until it is closed.
     */
    protected final static void addLane(String[] lines, int laneIdx,
            int duration, int position, boolean fullWidth) {
        // Pick a free line
        if (laneIdx < 0 || laneIdx >= 5) {
            // If all five lanes are busy, lane 0 is reused and its box replaced.
            laneIdx = 0;
            for (int i = 0; i < 5; i++) {
                if (laneActive[i] == false) {
                    laneIdx = i;
                    break;
                }
            }
        }
        
        // Pick a free position
        if (position < 0) {
            // Keeps the lane's own slot when no open box sits at that height. Otherwise it takes
            // the highest-index free slot, and if every slot is taken it stays at the lane's own
            // slot.
            position = getLaneY(laneIdx);
            for (int i = 0; i < 5; i++) {
                boolean hasPosition = true;
                for (int j = 0; j < 5; j++) {
                    if (laneActive[j] && getLaneY(i) == laneY[j]) {
                        hasPosition = false;
                    }
                }
                if (hasPosition) {
                    position = getLaneY(i);
                    if (i == laneIdx) {
                        break;
                    }
                }
            }
        }

        laneLines[laneIdx] = lines;
        laneActive[laneIdx] = true;
        if (duration >= 0) {
            laneDuration[laneIdx] = duration + 400;
        } else {
            laneDuration[laneIdx] = duration;
        }
        laneTimer[laneIdx] = 0;
        laneY[laneIdx] = position;
        laneWidth[laneIdx] = 0;
        // Full-width boxes span the screen; the others fit the widest line measured with
        // activeText, plus 10 pixels.
        if (fullWidth) {
            laneWidth[laneIdx] = Device.getWidth();
        } else {
            int lineW;
            for (int v = 0; v < laneLines[laneIdx].length; v++) {
                lineW = GameScreen.activeText.stringWidth(laneLines[laneIdx][v]);
                if (lineW > laneWidth[laneIdx]) {
                    laneWidth[laneIdx] = lineW;
                }
            }
            laneWidth[laneIdx] += 10;
        }
        messageDirty = true;
    }

    /**
     * Messages always use lane 0 at a third of the screen height, so each new message replaces the
     * previous one.
     */
    protected final static void addMessage(String[] lines, int duration) {
        addLane(lines, 0, duration, Device.getHeight() / 3, true);
    }

    public final static void paintMessages(Graphics g) {
        for (int i = 0; i < 5; i++) {
            // Only open boxes with a non-negative clock are drawn.
            if (laneActive[i] && laneTimer[i] >= 0) {
                int width = Device.getWidth();
                int lineHeight = GameScreen.primaryText.getHeight();
                int boxHeight = laneLines[i].length * lineHeight + 4;
                int maxLineWidth = 0;
                for (int line = 0; line < laneLines[i].length; line++) {
                    Font2 font = GameScreen.primaryText;
                    String text = laneLines[i][line];
                    // A lone "$" stands for the lane's amount
                    if (text.charAt(0) == '$' && text.length() == 1) {
                        text = Device.format(countFormat, new String[] { Integer
                                .toString(laneValue[i]) });
                        font = GameScreen.activeText;
                    }
                    maxLineWidth = Math.max(font.stringWidth(text), maxLineWidth);
                }
                int boxCenterX;
                // Lane 3 crosses the screen over its duration, from -width/2 at 0 ms to 3 * width
                // / 2 at the end; width 240 and halfway gives -120 + 480 / 2 = 120.
                if (i == 3) {
                    boxCenterX = -(width >> 1) + (width << 1) * laneTimer[i]
                            / laneDuration[i];
                } else if (laneTimer[i] < 200 && i != 3) {
                    boxCenterX = (width / 2 + maxLineWidth) * laneTimer[i] / 200 - maxLineWidth;
                } else if (laneTimer[i] > laneDuration[i] - 200
                        && laneDuration[i] >= 0 && i != 3) {
                    // Slide out to the right, up to 3/4 width over the last 200 ms: width 240,
                    // duration 1400 and clock 1300 give 120 + 180 * 100 / 200 = 210.
                    boxCenterX = (width >> 1) + 3 * (width >> 2)
                            * (laneTimer[i] - (laneDuration[i] - 200)) / 200;
                } else {
                    boxCenterX = width >> 1;
                }
                // Text is centered on width minus the box position; the two match at mid-screen,
                // where the box rests.
                int textX = Device.getWidth() - boxCenterX;
                // Lane 3 gets no box, only its text.
                if (i != 3) {
                    int boxX = boxCenterX - (laneWidth[i] >> 1);
                    int boxY = laneY[i] - (boxHeight >> 1);
                    GraphicsUtil.fillGradient(g, boxX, boxY, laneWidth[i], boxHeight,
                            0x800000, 0x400000, 2);
                    g.setColor(0);
                    g.drawRect(boxX, boxY, laneWidth[i], boxHeight);
                }
                // Text starts at the top of the box, and the 4 extra pixels of box height fall
                // below it.
                int y = laneY[i] - (boxHeight >> 1);
                for (int line = 0; line < laneLines[i].length; line++) {
                    Font2 font = GameScreen.primaryText;
                    String text = laneLines[i][line];
                    if (text.charAt(0) == '$' && text.length() == 1) {
                        text = Device.format(countFormat, new String[] { Integer
                                .toString(laneValue[i]) });
                        font = GameScreen.activeText;
                    }
                    font.drawString(g, text, textX - (font.stringWidth(text) >> 1),
                            y, Graphics.TOP);
                    y += lineHeight;
                }
            }
        }
    }

    /**
     * Draws the five-button panel with its animated offsets, label icons and name popup, then the
     * credit and bet rows at the top-left. The panel is skipped when inactive or when Device
     * reports type 1.
     */
    public final void paintLanes(Graphics g) {
        int width;
        if (active && Device.getDeviceType() != 1) {
            width = Device.getWidth();
            int halfHigh = 12;
            int offX;
            int offY;
            for (int i = 0; i < 5; i++) {
                offX = 0;
                offY = 0;
                int offset = 0;
                int state = getLaneField(i, LANE_TYPE_SHIFT);
                // Offset in pixels from 0 to 12. State 1 falls into case 0 starting at 12, giving
                // |12 - 12 * t / 500|, which is 6 at 250 ms and 0 from 500 ms. State 0 starts at 0
                // and grows to 12. State 2 rises to 12 over 250 ms and returns to 0 by 500 ms.
                // State 3 keeps 0.
                switch (state) {
                case 1:
                    offset = halfHigh;
                case 0:
                    offset = Math.abs(offset
                            - halfHigh
                            * Math.min(laneTimers[i], 500) / 500);
                    break;
                case 2:
                    if (laneTimers[i] < 250) {
                        offset = halfHigh * laneTimers[i] / 250;
                    } else {
                        offset = halfHigh
                                - halfHigh * (laneTimers[i] - 250) / 250;
                        offset = Math.max(offset, 0);
                    }
                    break;
                }
                // Left and right shift horizontally and up and down vertically, each pair in
                // opposite directions; the center button never shifts.
                switch (i) {
                case 0:
                    offX = offset;
                    break;
                case 1:
                    offX = -offset;
                    break;
                case 2:
                    offY = offset;
                    break;
                case 3:
                    offY = -offset;
                    break;
                }
                // Each button has two frames: 2i when normal and 2i + 1 when pressed.
                int frame = i << 1;
                if (state == 3) {
                    frame++;
                }
                sprites.setFrame(frame);
                sprites.paint(g, panelX + offX, panelY + offY);
                
                if (getLaneField(i, 0) == LABEL_EMPTY) {
                    continue;
                }
                // A hidden center button shows no icon; the other hidden buttons keep theirs until
                // their hide animation reaches 500 ms.
                if (i == 4 && state == 0 || laneTimers[i] >= 500 && state == 0) {
                    continue;
                }
                int labelIdx;

                // During the first half of a label change, the old label is still drawn.
                if (state == 2 && laneTimers[i] < 250) {
                    labelIdx = getLaneField(i, 8);
                } else {
                    labelIdx = getLaneField(i, 0);
                }
                iconSprite.setFrame(labelIdx);
                int iconX = panelX + sprites.getAnchor(0).x + offX;
                iconSprite.paint(g, iconX, panelY
                        + sprites.getAnchor(0).y + offY);
                // The popup needs the toggle from handleKey, setDetailsEnabled, and a button that
                // is pressed or at least 250 ms into its animation.
                if (showDetails && detailsEnabled && (state == 3 || laneTimers[i] >= 250)
                        && state != 0) {
                    String str;
                    highlightSprite.setFrame(i);
                    highlightSprite.paint(g, panelX + offX, panelY + offY);
                    str = labels[labelIdx];
                    // Label 14 uses a different text in game type 5.
                    if (gameType == 5 && labelIdx == 14) {
                        str = strings[5];
                    }
                    int boxW = GameScreen.secondaryText.stringWidth(str) + textWidth;
                    int boxH  = GameScreen.secondaryText.getHeight();
                    int boxX = panelX
                            + offX
                            + highlightSprite.getAnchor(0).x
                            - 5;
                    int boxY = panelY + offY
                            + highlightSprite.getAnchor(0).y;
                    // Keeps the popup at least 2 pixels inside the right edge.
                    boxW = Math.min(boxW, width - boxX - 2);
                    g.setColor(0xceba9c);
                    g.fillRect(boxX, boxY - boxH, boxW, boxH);
                    g.setColor(0);
                    g.drawRect(boxX, boxY - boxH, boxW, boxH);
                    GameScreen.secondaryText.drawString(g, str, boxX
                            + GameScreen.secondaryText.stringWidth("W"), boxY,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        if (visible || paused) {
            int trimY;
            // The row texts are rebuilt only when their numbers change, so formatting does not run
            // every frame.
            if (shownCredits != lastTopValue) {
                topText = Device.format(labelFormat, new String[] { Integer
                        .toString(shownCredits) });
                lastTopValue = shownCredits;
            }
            int bottomValue = displayOverride == -2 ? 0
                    : displayOverride == -1 ? currentValue
                            : displayOverride;
            if (bottomValue != lastBottomValue) {
                bottomText = new StringBuffer().append("$").append(bottomValue)
                        .toString();
                lastBottomValue = bottomValue;
            }
            int textHeight = GameScreen.activeText.getHeight();
            if (showLabels) {
                if (!paused) {
                    labelSprite.setFrame(0);
                    labelSprite.paint(g,
                            GameScreen.activeText.stringWidth(topText) + 3, 0);
                }
                labelSprite.setFrame(1);
                labelSprite.paint(g, GameScreen.activeText
                        .stringWidth(bottomText) + 3, 0);
            }
            // While paused only the bet row is drawn.
            if (!paused) {
                // Rows are 14 pixels tall and the text is centered in each: a text height of 10
                // gives trimY 2, so the bet row text starts at y 16.
                trimY = (14 - textHeight) / 2;
                GameScreen.activeText.drawString(g, topText, 1, trimY,
                        Graphics.TOP | Graphics.LEFT);
            }
            trimY = (14 - textHeight) / 2;
            GameScreen.activeText.drawString(g, bottomText, 1, 14 + trimY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the panel, icon, popup, label and arrow sprites by resource number. An IOException is
     * caught with no action, and the panel anchor is set 27 pixels in from the left and bottom
     * edges either way.
     */
    public static void initSprites() {
        try {
            labelSprite = new Sprite(new Frame(65708, false), false);
            buttonSprites = new Sprite(new Frame[] { new Frame(65630, false),
                    new Frame(65592, false), new Frame(65714, false),
                    new Frame(65713, false), new Frame(65712, false),
                    new Frame(65715, false) }, false);
            sprites = new Sprite(new Frame(65585, false), false);
            iconSprite = new Sprite(new Frame(65601, false), false);
            highlightSprite = new Sprite(new Frame(65605, false), false);
        } catch (IOException e) {
        }
        int h = Device.getHeight();
        panelX = 25 + 2;
        panelY = h - (25 + 2);
    }

    /**
     * Event 0 is a press and event 1 a release; both map the raw code through Device.getKeyNumber.
     * Event 3 stores keyVal as pendingKey. inputActive is set for every event and cleared only by
     * clearActionKeys.
     */
    public static void handleKey(int keyEvent, int keyVal) {
        int key;
        keyCode = keyVal;
        eventType = keyEvent;
        inputActive = true;
        if (keyEvent == 0) {
            key = Device.getKeyNumber(keyVal);
            // Only one direction counts as held: a press clears the other three first.
            leftHeld = rightHeld = upHeld = downHeld = false;
            switch (key) {
            case Canvas.KEY_NUM4:
                leftHeld = true;
                break;
            case Canvas.KEY_NUM6:
                rightHeld = true;
                break;
            case Canvas.KEY_NUM2:
                upHeld = true;
                break;
            case Canvas.KEY_NUM8:
                downHeld = true;
                break;
            }
            // The pressed flags latch until clearActionKeys, and a direction press clears only the
            // opposite direction.
            switch (key) {
            case Canvas.KEY_NUM2:
                upPressed = true;
                downPressed = false;
                break;
            case Canvas.KEY_NUM4:
                leftPressed = true;
                rightPressed = false;
                break;
            case Canvas.KEY_NUM6:
                rightPressed = true;
                leftPressed = false;
                break;
            case Canvas.KEY_NUM8:
                downPressed = true;
                upPressed = false;
                break;
            case Canvas.KEY_NUM5:
                firePressed = true;
                break;
            }
            switch (key) {
            case Canvas.KEY_STAR:
                starHeld = true;
                break;
            case Canvas.KEY_NUM1:
                key1Held = true;
                break;
            case Canvas.KEY_NUM7:
                key7Held = true;
                break;
            case Canvas.KEY_NUM9:
                key9Held = true;
                break;
            }
            // Presses animate the panel buttons only while details are enabled, yet every release
            // still reaches setKeyLane below.
            if (detailsEnabled) {
                setKeyLane(key, false);
            }
            // Key 0 triggers the Haptics call only after enableTestMode.
            if (testMode && key == Canvas.KEY_NUM0) {
                Haptics.addTestCredits();
            }
            return;
        } else if (keyEvent == 1) {
            key = Device.getKeyNumber(keyVal);
            switch (key) {
            case Canvas.KEY_NUM1:
                key1Held = false;
                break;
            case Canvas.KEY_STAR:
                starHeld = false;
                break;
            case Canvas.KEY_NUM7:
                key7Held = false;
                break;
            case Canvas.KEY_NUM9:
                key9Held = false;
                break;
            }
            switch (key) {
            case Canvas.KEY_NUM2:
                upHeld = false;
                break;
            case Canvas.KEY_NUM4:
                leftHeld = false;
                break;
            case Canvas.KEY_NUM6:
                rightHeld = false;
                break;
            case Canvas.KEY_NUM8:
                downHeld = false;
                break;
            }
            // Every release resets the hold time, so the step size in isBetConfirmed starts again
            // from betStep.
            setKeyLane(key, true);
            holdTime = 0;
            stepSoundPlayed = false;
        }
        // Event 0 has already returned and event 1 fails this test, so only event 3 gets here.
        if (keyEvent == 3) {
            actionPending = true;
            pendingKey = keyVal;
            // Value 27 toggles the name popup in paintLanes and restarts frameCounter.
            if (keyVal == 27) {
                showDetails = !showDetails;
                frameCounter = 0;
            }
        }
    }

    public static void clearDirectionKeys() {
        leftHeld = rightHeld = upHeld = downHeld = false;
    }
    
    /**
     * Resets the pressed flags and the pending action. The held flags stay, so isBetConfirmed can
     * keep repeating steps while a key is down.
     */
    public static void clearActionKeys() {
        inputActive = actionPending = firePressed = leftPressed = rightPressed 
            = upPressed = downPressed = false;
    }
    
    /**
     * Resolves every text through Device.getText and wraps the message lines with GameScreen
     * fonts, so those fonts must be ready. minValue is set before setBet, so the first bet is 10.
     */
    public static void init(boolean mute, int clockMode, int type) {
        labelFormat = Device.getText(48);
        countFormat = Device.getText(185);
        textWidth = GameScreen.secondaryText.stringWidth("WW");
        messageLines = new String[messageTextIds.length][];
        strings = new String[textIds.length];
        labels = new String[labelTextIds.length];
        for (int idx = 0; idx < messageTextIds.length; idx++) {
            messageLines[idx] = splitText(Device.getText(messageTextIds[idx]));
        }
        for (int idx = 0; idx < textIds.length; idx++) {
            strings[idx] = Device.getText(textIds[idx]);
        }
        for (int idx = 0; idx < labels.length; idx++) {
            labels[idx] = Device.getText(labelTextIds[idx]);
        }
        paused = false;
        resetCounter = 0;
        useSecondaryCredits = false;
        showHelp = true;
        gameType = type;
        betStep = 10;
        minValue = 10;
        setBet(betStep, true);
        setActive(false);
        visible = true;
        showLabels = true;
        clearAllLanes();
        displayOverride = -1;
        payoutTimer = -1;
        // Closes any open message box at once.
        for (int idx = 0; idx < 5; idx++) {
            setLaneDone(idx, true);
        }
        // Snaps the shown credits to the current total, so no earlier payout keeps animating.
        shownCredits = getCredits(true);
        centerX = Device.getWidth() >> 1;
        centerY = Device.getHeight() >> 1;
    }
    
    /**
     * Returns true only when fire is pressed, playing a sound when the bet is positive. Otherwise
     * it applies bet and index changes: a frame with input acts at once, and a frame without input
     * repeats only while left or right stays held and 500 ms have passed since the last step.
     * lastIndex keeps the index from before this call.
     */
    public static boolean isBetConfirmed() {
        int step;
        lastIndex = currentIndex;
        // A frame with input starts the repeat clock if left or right is held, and stops it
        // otherwise.
        if (inputActive) {
            if (!leftHeld && !rightHeld) {
                lastActionTime = -1;
                timerRunning = false;
            } else {
                lastActionTime = System.currentTimeMillis();
                timerRunning = true;
            }
        } else {
            if (!timerRunning) {
                return false;
            }
            if (lastActionTime != -1) {
                if (System.currentTimeMillis() - lastActionTime < 500) {
                    return false;
                }
            }
            lastActionTime = System.currentTimeMillis();
        }
        if (firePressed) {
            if (currentValue > 0) {
                Device.playSound(65545, 1);
            }
            return true;
        }
        if (leftHeld || rightHeld) {
            // The step doubles for every half second the key is held
            step = betStep;
            // holdTime 1200 gives 2 doublings, so the step goes 10, 20, 40. Doubling stops once
            // the step passes 100,000,000, which keeps it within int range.
            for (int doublings = 0; doublings < holdTime / 500
                    && step <= 100000000; doublings++) {
                step <<= 1;
            }
            if (leftHeld) {
                currentValue -= step;
                currentValue = Math.max(currentValue, minValue);
                // The step sound plays once per hold, because releases reset stepSoundPlayed.
                if (!stepSoundPlayed) {
                    Device.playSound(65550, 1);
                    stepSoundPlayed = true;
                }
            }
            if (rightHeld) {
                currentValue += step;
                currentValue = Math.min(currentValue, getMaxBet(true));
                if (!stepSoundPlayed) {
                    Device.playSound(65552, 1);
                    stepSoundPlayed = true;
                }
            }
        }
        if (upPressed) {
            // When the up button shows label 13, up raises currentIndex to at most maxSteps - 1;
            // otherwise up jumps the bet to the maximum.
            if (laneRequests[2] == 13) {
                currentIndex++;
                if (currentIndex >= maxSteps) {
                    currentIndex = maxSteps - 1;
                }
            } else {
                currentValue = getMaxBet(true);
                currentValue = Math.min(currentValue, getCredits(true));
                if (!stepSoundPlayed) {
                    Device.playSound(65552, 1);
                    stepSoundPlayed = true;
                }
            }
        }
        if (downPressed) {
            // When the down button shows label 14, down lowers currentIndex to no less than 0;
            // otherwise down drops the bet to minValue.
            if (laneRequests[3] == 14) {
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
            } else {
                currentValue = minValue;
                if (!stepSoundPlayed) {
                    Device.playSound(65550, 1);
                    stepSoundPlayed = true;
                }
            }
        }
        return false;
    }
    
    /**
     * Takes effect on the next bet change; the current bet is not clamped again.
     */
    public static final void setMinBet(int val) {
        minValue = val;
    }

    /**
     * buildDialog reads the arrow sprites and strings[7], so initSprites and init must have run
     * first.
     */
    public void resetScroll() {
        totalScroll = 0;
        scrollOffset = 0;
        buildDialog(true);
    }

    /**
     * Each held up or down key moves the offset 2 pixels per call, kept between 0 and maxScroll;
     * animTime also drives the header line in paintDialog.
     */
    public void scroll(int delta) {
        animTime += delta;
        totalScroll += delta;
        if (downHeld) {
            scrollOffset += 2;
        }
        if (upHeld) {
            scrollOffset -= 2;
        }
        scrollOffset = Math.max(0, scrollOffset);
        scrollOffset = Math.min(maxScroll, scrollOffset);
    }

    /**
     * Lets key 0 reach Haptics.addTestCredits in handleKey; nothing in this code turns it off
     * again.
     */
    public static void enableTestMode() {
        testMode = true;
    }

    protected static void setShownCredits(int val) {
        shownCredits = val;
    }

    /**
     * Credits are added first, so the payout animation in updateTimers counts from the old shown
     * credits up to the new total. With showMsg, lane 4 shows messageLines[0] with the amount, and
     * its duration of -1 keeps it open until the payout ends at 3 s.
     */
    public static void addWinnings(int amount, boolean inGame, boolean showMsg) {
        addCredits(amount, inGame);
        payoutAmount = amount;
        if (showMsg) {
            addLane(messageLines[0], 4, -1, Device.getHeight() / 6, true);
            laneValue[4] = payoutAmount;
        }
        payoutTimer = 0;
        // The shown credits are the start of the later interpolation, so they are read
        // here.
        payoutStart = shownCredits;
    }

    /**
     * Lays out the dialog frame with its top edge below a text row plus 2 pixels, and, when
     * expanded, below room for an arrow sprite; the height leaves the same margin at the bottom.
     * The header lines are strings[7] wrapped to the screen width.
     */
    public static void buildDialog(boolean expanded) {
        animTime = 0;
        int w = Device.getWidth();
        int h = Device.getHeight();
        dialogX = w >> 16;
        dialogOpen = expanded;
        buttonSprites.setAnimation(2, 0, false);
        dialogY = GameScreen.activeText.getHeight() + 2
                + (expanded ? buttonSprites.getHeight() : 0);
        dialogWidth = w - 2 * dialogX;
        dialogHeight = h - 2 * dialogY;
        dialogLines = GraphicsUtil.wrapText(strings[7], GameScreen.activeText, w);
    }

    /**
     * Wraps the text to the screen width less 6 pixels.
     */
    public static String[] splitText(String n) {
        return (GraphicsUtil.wrapText(n, GameScreen.activeText, Device.getWidth() - 6));
    }

    public static void paintDialog(Graphics g) {
        boolean hasScroll = maxScroll > 0;
        // An expanded frame grows by the arrow height plus 4 pixels above and below.
        int extra = dialogOpen ? buttonSprites.getHeight() + 4 : 0;
        GameScreen.paintBackground(g);
        GraphicsUtil.fillGradient(g, dialogX, dialogY - extra, dialogWidth, dialogHeight
                + (extra << 1), 0xffffff, 0xca70e7, 1);
        g.setColor(0);
        g.drawRect(dialogX, dialogY - extra, dialogWidth, dialogHeight + (extra << 1));
        int idx = (animTime >> 11) % dialogLines.length;

        GameScreen.activeText.drawString(g, dialogLines[idx], Device.getWidth() / 2,
                GameScreen.activeText.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        if (dialogOpen && hasScroll) {
            int w = Device.getWidth();
            int h = Device.getHeight();
            // Each arrow shows only when scrolling that way is possible, and uses its pressed
            // animation while that key is held.
            if (scrollOffset > 0) {
                buttonSprites.setAnimation(upHeld ? 4 : 2, 0, false);
                buttonSprites.paint(g, w >> 1, dialogY
                        - (buttonSprites.getHeight() >> 1) - 1);
            }
            if (scrollOffset < maxScroll) {
                buttonSprites.setAnimation(downHeld ? 5 : 3, 0, false);
                buttonSprites.paint(g, w >> 1, h - dialogY
                        + (buttonSprites.getHeight() >> 1) + 1);
            }
        }
    }

    /**
     * Draws nothing here; subclasses can override it.
     */
    public void paintOverlay(Graphics g) {

    }

}
