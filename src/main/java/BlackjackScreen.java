/*
 * Runs a blackjack table as a state machine that advances once per frame. update moves the static
 * phase field through betting, dealing, player choices, dealer draws, settlement and card
 * collection, and paintContent draws whatever state that leaves. Cards on screen live in a fixed
 * table of 33 sprite slots: allocSlot starts an animation in a slot, the loop at the end of update
 * advances it, and phase 34 holds the state machine until no slot that was marked as waited for is
 * still in use. Three modes read their stakes and payout types from the stage tables: mode 0
 * stakes the credit balance round by round, while modes 1 and 2 charge an entry fee and play from
 * a chip pool towards a prize. All nine loadStep steps must run before update or paint, because
 * they fill the sprites, the layout and the strings both of them read; unload clears these again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////////////////
// BlackJack screen
/////////////////////////////////////////////////////////////
public final class BlackjackScreen extends Game
{

    // Per mode: entry credits, base bet, bet, -, rounds, reward, -
    private static int[][] stageConfigA = new int[][]
        {
            {0, 0, 1, 10, -1, 0, -1},
        };
    /**
     * Mode 1: entry 100, a chip pool starting at 100, a stake of 50 per round, 10 rounds and a
     * prize of 500. With 100 chips, two losses in a row leave 0, which is below the 50 stake, and
     * case 19 then ends the game through case 21.
     */
    private static int[][] stageConfigB = new int[][]
        {
            {100, 100, 50, 50, 10, 500, -1},
        };
    /**
     * Mode 2: entry 50 and a starting pool of 10. Case 4 stakes (1 << round) * 10, so even-money
     * wins take the pool through 10, 20, 40 and so on. After the seventh win the pool holds 1280,
     * the same as the prize.
     */
    private static int[][] stageConfigC = new int[][]
        {
            {50, 10, 10, 655360, 7, 1280, -1},
        };
    /**
     * The stage configurations
     */
    public static final int[][][] stageConfigs;
    /**
     * Read once when the class loads. paintContent and paintHand add it to the x of cards and
     * totals in groups 4 and 5 (hands 3 and 4).
     */
    private static int initialWidth = Device.getWidth(); //device width

    // Per mode: [1] blackjack payout, [2] five card payout, [3] insurance payout, [7] deck setting
    private static int[] stageParamsA = new int[]
        {
            1, 0, 3, 3, 1, 1, 0, 4, 5
        };
    /**
     * Modes 1 and 2 pay blackjack and five card wins with type 1, which is even money, and
     * insurance with type 3, which is twice the stake. Index 7 (4) goes to initData as deckCount.
     */
    private static int[] stageParamsB = new int[]
        {
            1, 1, 1, 3, 1, 1, 0, 4, 5
        };
    /**
     * Same values as the second mode's table.
     */
    private static int[] stageParamsC = new int[]
        {
            1, 1, 1, 3, 1, 1, 0, 4, 5
        };
    /**
     * Indexed by mode. Only indices 1, 2, 3 and 7 are read, all of them in case 0 of update.
     */
    private static int[][] stageParams;

    /** Current animation phase */
    private static int phase = 0;

    /** Phase taken when the left key closes a question */
    private static int pendingPhase = 0;

    /** Phase taken when the right key closes a question */
    private static int altPhase = 0;

    /** Last animation phase */
    private static int lastPhase = 0;

    /** Next animation phase */
    private static int returnPhase = 0;

    /** Phase after a card animation */
    private static int resultPhase = 0;

    /** Duration of a timed wait */
    private static int stageTime;
    /** Time spent in the current phase */
    private static int phaseTime;

    /**
     * Set when the player splits. Hand 2 then exists, and settlement, the dealer checks and the
     * stake sums include it.
     */
    private static boolean secondSplit;
    /**
     * Set once hand 1 has doubled. Case 16 then ends the hand after its one extra card, and
     * canDouble refuses to double it again.
     */
    private static boolean firstDouble;
    /**
     * Same as firstDouble, for the split hand.
     */
    private static boolean secondDouble;
    // Hand busted
    private static boolean firstBust;
    private static boolean secondBust;
    /**
     * Results of the last settlement. Case 19 and the hint choice read them, and case 19 uses them
     * to decide which bet piles to clear.
     */
    private static boolean firstWinner;
    private static boolean secondWinner;
    // Hand pushed
    private static boolean firstStand;
    /**
     * Pushes are set by isTied in case 18. A pushed hand gets its stake back and nothing more.
     */
    private static boolean secondStand;

    /**
     * Return for hand 1 including the stake, computed in case 18. For example, an even-money win
     * on a stake of 10 gives 20.
     */
    private static int firstPayoutA;
    /**
     * Return for the split hand, computed the same way from secondTotal.
     */
    private static int secondPayoutA;
    /**
     * Chip pool of modes 1 and 2. getBankroll, payOut and removeStake use it instead of the credit
     * balance unless realCredits is true. Case 1 resets it to the second column of the mode's
     * config row.
     */
    private static int chips;
    /**
     * Fee taken from the credit balance in case 40 before a mode 1 or mode 2 game can start.
     */
    private static int entryCredits;
    /**
     * Starting chip pool. In mode 2 it is also the round 0 stake, which currentBet doubles each
     * round.
     */
    private static int firstBet;
    /**
     * Stake per round in mode 1, and the stake mode 0 falls back to when no bet is remembered.
     */
    private static int defaultBet;
    /**
     * Rounds in a mode 1 or mode 2 game. Case 19 ends the game when round reaches this value.
     */
    private static int roundCount;
    /**
     * Paid to the credit balance, not the chip pool, in case 22 after every round has been played.
     */
    private static int prize;
    /**
     * Payout types for blackjack, five card and insurance wins. Each type selects a multiplier, an
     * addend and a divisor from payoutMultiplier, payoutAddend and payoutDivisor.
     */
    private static int blackjackPayout;
    private static int charliePayout;
    /**
     * Passed to initData when the cards are prepared in case 6.
     */
    private static int deckCount;
    /** Last bet, -1 when there is none */
    private static int lastBet;
    /**
     * Stake on hand 1. Case 13 doubles it, and every hand 1 payout and the insurance price are
     * computed from it.
     */
    private static int firstTotal;
    /**
     * Stake on the split hand. It is set equal to firstTotal at the moment of the split.
     */
    private static int secondTotal;
    /**
     * Half the hand 1 stake, rounded up: a stake of 15 gives 8.
     */
    private static int insuranceBet;
    /**
     * Insurance return computed in case 18. It stays 0 unless the dealer has blackjack and
     * insurance was taken.
     */
    private static int insuranceA;
    /** Insurance was taken */
    private static boolean insured;
    private static int insurancePayout;
    /**
     * Zero-based round of the current game. Case 18 increments it, case 19 moves it back for a
     * mode 2 replay, and mode 2 uses it as the exponent that doubles the stake.
     */
    private static int round;
    /**
     * Replays left in mode 2. Case 19 spends one when a round is lost, and paintContent draws one
     * star for each.
     */
    private static int lives;
    /**
     * Set when case 17 runs. paintContent shows the dealer total only after that, and case 38 uses
     * it to place a hole card that was never turned.
     */
    private static boolean dealerPlayed;
    /**
     * Card most recently read from the deck. Case 35 picks the face frame from it, so it must be
     * set before each card animation finishes.
     */
    private static int newCard;
    /**
     * Hand that receives the player's actions: 1 first, then 2 after a split. It is set to 0 when
     * play passes to the dealer.
     */
    private static int activeHand;
    /** Packed slot type of the last card */
    private static int lastCard;
    /** Slot of the card being dealt */
    private static int pendingCard;

    /** Score Mode */
    private static int mode = 0;

    /** The popup sprite */
    private static GraphicsUtil sprite = new GraphicsUtil();

    /** Popup strings */
    private static String[][] messages;
    /** Popup identifiers */
    private final static int[] messageIds = new int[]
        {
            177, 178, 179, 191, 176, 189, 180
        };
    /** Label strings */
    private static String[] labelStrings;
    /** Label identifiers */
    private final static int[] labelIds =
        new int[]
            {
                192, 185, 112, 113, 114, 186
            };

    /** Rounds in the game */
    private static int roundsPlayed;
    /** Rounds won in the game */
    private static int roundsWon;
    /** Credits paid out in the game */
    private static int wagersMade;
    /** Busted hands in the game */
    private static int wagersWon;
    /** Blackjacks in the game */
    private static int wagersSplit;
    /** Time played */
    private static int playTime;
    /** Largest win */
    private static int biggestWin;
    /** Number of consecutive wins */
    private static int currStreak;
    /** Largest streak in current session */
    private static int bestStreak;
    /** Largest streak in the third mode */
    private static int bestStreakDouble;

    /** Show the entry popup once */
    private static boolean firstEntry;
    /** Is the dialog showing? */
    private static boolean showPopup;
    /** Does the popup close on the left or right key? */
    private static boolean popupQualifying;
    /** The button selection state */
    private static boolean buttonSelect;
    /** Popup x position */
    private static int boxx;
    /** Popup y position */
    private static int boxy;

    /**
     * Resource ids of the frames of each sprite, turned into Frame arrays by loadFrames during
     * loadStep.
     */
    private final static int[] layoutIds = new int[]
        {
            65603, -1
        };
    private final static int[] playerCardIds = new int[]
        {
            65620, 65591, 65582, 65621, 65595
        };
    private final static int[] splitCardIds = new int[]
        {
            65584, 65586, 65623, 65596, 65576
        };
    private final static int[] dealerCardIds = new int[]
        {
            65606, 65608, 65583, 65597, 65628
        };
    private final static int[] cardFaceIds = new int[]
        {
            65610
        };
    private final static int[] holeCardIds = new int[]
        {
            65581
        };
    private final static int[] collectIds = new int[]
        {
            65624
        };
    private final static int[] flipIds = new int[]
        {
            65590
        };
    private final static int[] chipIds = new int[]
        {
            65626
        };

    /**
     * Shared animation tracks. getTrack maps a slot's kind to one of these, so every slot of the
     * same kind drives the same Sprite.
     */
    private static Sprite layoutSprite;
    private static Sprite playerCardSprite;
    private static Sprite splitCardSprite;
    private static Sprite dealerCardSprite;
    private static Sprite cardFaceSprite;
    private static Sprite flipSprite;
    private static Sprite holeCardSprite;
    private static Sprite collectSprite;
    private static Sprite chipSprite;

    /**
     * Identity maps from card index to animation number, used for dealer cards, player cards and
     * split cards respectively.
     */
    private final static int[] identityOrder =
        {
            0, 1, 2, 3, 4, 5, 6
        };
    private final static int[] suitOrder =
        {
            0, 1, 2, 3, 4, 5, 6
        };
    private final static int[] rankOrder =
        {
            0, 1, 2, 3, 4, 5, 6
        };

    // Sprite slots. Columns: 0 state (5 = free), 1 animation, 2 frame, 3 x, 4 y, 5 elapsed,
    // 6 duration, 7 track, 8 direction, 9 loops, 10 timed, 11 repeating, 12 type, 13 z order, 14 start frame
    private static int[][] slots = new int[33][15];

    // Slot bit masks: slots in use, slots waited for
    private static int slotActive1;
    /**
     * The second words of the masks hold slots 32 and up: the 33 slots need one bit more than an
     * int has, so slot 32 is bit 0 of the second word.
     */
    private static int slotActive2;
    private static int slotShow1;
    private static int slotShow2;
    /**
     * Set in case 7 when the dealer's first card is one of four listed card codes. Case 36 then
     * draws the hole card at x 8 instead of 0.
     */
    private static boolean specialCard = false;
    /**
     * Cursor for findNextSlot. Callers reset it to 0 before each scan, because findNextSlot
     * resumes where its last call stopped.
     */
    private static int slotScanIndex;

    /** Sorted index of the slots */
    private static int[] slotOrder = new int[66];

    /**
     * Row h of handCounts holds the card count of hand h, and row h of handCards holds its cards:
     * 0 is the dealer, 1 the player, 2 the split hand, and 3 and 4 extra hands used when
     * useSecondaryCredits is set. Five columns cap every hand at five cards.
     */
    private static int[][] handCounts = new int[5][1];
    private static int[][] handCards = new int[5][5];

    /**
     * 36 ints forming x,y pairs. Pairs 0 to 2 are the bet piles, 3 to 7 the dealer cards, 8 to 12
     * the player cards and 13 to 17 the split cards, as getLayoutCoord reads them.
     */
    private static int[] stageLayout;
    /**
     * Maps anchor i of the layout sprite to its pair in stageLayout.
     */
    private static int[] stageSequence;

    // Current bets
    private static int[] bets = new int[3];
    /**
     * Second set of piles, written when setTotal or clearTotal is called with own false.
     * paintContent draws only bets.
     */
    private static int[] oldBets = new int[3];

    /**
     * Text box built in resetScroll, drawn by paintOverlay and advanced by scroll.
     */
    public static GraphicsUtil hintLabel;

    /**
     * Groups the per-mode tables so that stageConfigs[mode][0] and stageParams[mode] select one
     * mode's rules.
     */
    static
    {
        stageConfigs = new int[3][][];
        stageParams = new int[3][];
        stageConfigs[0] = stageConfigA;
        stageParams[0] = stageParamsA;
        stageConfigs[1] = stageConfigB;
        stageParams[1] = stageParamsB;
        stageConfigs[2] = stageConfigC;
        stageParams[2] = stageParamsC;
    }

    /**
     * Puts the state machine back at phase 0 with three lives, empty slots, clear masks and empty
     * bet piles, and sets up the popup box. Phase 0 then reads the stage tables for the mode
     * chosen through setMode.
     */
    public final void start()
    {
        phase = 0;
        returnPhase = 0;
        phaseTime = 0;

        // Starting lives
        lives = 3;

        // -1 marks that no card is in flight.
        pendingCard = -1;

        // Initialize slot bit mask
        slotActive2 = 0;
        slotActive1 = 0;
        slotShow2 = 0;
        slotShow1 = 0;

        clearSlots();
        clearTotals();

        sprite.init(1, 1, 1);
        sprite.setType(4);
        sprite.setFonts(GameScreen.primaryText, GameScreen.secondaryText, GameScreen.secondaryText);
        showPopup = false;

        // Center in the window
        centerX = Math.max((Device.getWidth() - 176) >> 1, 0);
        // With a 240-pixel-wide screen, centerX is (240 - 176) >> 1 = 32; narrower screens clamp
        // to 0. The layout is never shifted vertically.
        centerY = 0;
    }

    // Frees the loaded resources
    public final void unload()
    {
        // After this, loadStep must run again before update or paint, because both read these
        // fields directly.
        releaseSprite(layoutSprite);
        releaseSprite(dealerCardSprite);
        releaseSprite(playerCardSprite);
        releaseSprite(splitCardSprite);
        releaseSprite(cardFaceSprite);
        releaseSprite(flipSprite);
        releaseSprite(holeCardSprite);
        releaseSprite(collectSprite);
        releaseSprite(chipSprite);
        layoutSprite = null;
        dealerCardSprite = null;
        playerCardSprite = null;
        splitCardSprite = null;
        cardFaceSprite = null;
        flipSprite = null;
        holeCardSprite = null;
        collectSprite = null;
        chipSprite = null;
        stageLayout = null;
        stageSequence = null;
        messages = null;
        labelStrings = null;
    }

    /**
     * Sets the game mode
     */
    public final void setMode(int s)
    {
        // Takes effect the next time phase 0 runs, where the stage tables are indexed by s, so s
        // must be 0, 1 or 2.
        mode = s;
    }

    /**
     * Runs one update of the blackjack state machine.
     *
     * @param ms the elapsed time
     * @return 0 to stay on this screen, non-zero to leave it
     */
    public final int update(int ms)
    {
        // Mode 0 leaves the screen once the credit balance falls below betStep while a new round
        // is being set up.
        if (getCredits(true) < betStep && mode == 0 && phase == 2)
        {
            return 1;
        }
        // In modes 1 and 2 the displayed balance follows the chip pool on every frame.
        if (mode == 2 || mode == 1)
        {
            setShownCredits(chips);
        }

        int result = 0;
        // While the popup shows, the state machine is paused. A qualifying popup closes on left or
        // right, any other popup on fire, and all other keys go to the popup itself.
        if (showPopup)
        {
            if (inputActive)
            {
                if (popupQualifying && (leftPressed || rightPressed))
                {
                    // Because the popup closes here, the switch below runs in the same update and
                    // sees the same key. Case 31 therefore acts on the left or right press that
                    // closed the question.
                    showPopup = false;
                }
                else if (!popupQualifying && firePressed)
                {
                    showPopup = false;
                }
                else
                {
                    sprite.keyPressed(keyCode, eventType);
                }
            }
            sprite.update(ms);
        }

        // The normal game state
        if (!showPopup)
        {
            int exitCode = 0;
            boolean dealCard = false;

            // phaseTime grows by ms but never past stageTime, so case 33 can test for equality.
            phaseTime = Math.min(stageTime, phaseTime + ms);

            // The reset comes after the add, so the first update in a new phase sees a phaseTime
            // of 0.
            if (phase != lastPhase)
            {
                phaseTime = 0;
            }

            // Stored before the switch, so a phase changed inside the switch resets phaseTime on
            // the next update.
            lastPhase = phase;

            switch (phase)
            {
                // Start current game
                case 0:
                {
                    // Copies the mode's row of the stage tables. Mode 0, for example, reads an
                    // entry fee of 0, a starting pool of 0 and a stake of 1.
                    entryCredits = stageConfigs[mode][0][0];
                    firstBet = stageConfigs[mode][0][1];
                    defaultBet = stageConfigs[mode][0][2];
                    roundCount = stageConfigs[mode][0][4];
                    prize = stageConfigs[mode][0][5];
                    // Only mode 1 replaces betStep, setting it to its 50-chip stake before
                    // setMinBet reads it.
                    if (mode == 1)
                    {
                        betStep = stageConfigs[mode][0][2];
                    }
                    blackjackPayout = stageParams[mode][1];
                    charliePayout = stageParams[mode][2];
                    insurancePayout = stageParams[mode][3];
                    deckCount = stageParams[mode][7];
                    // Both streak counters restart each time phase 0 runs, while the best streak
                    // of the third mode is kept.
                    currStreak = 0;
                    bestStreak = 0;
                    firstEntry = true;
                    setMinBet(betStep);
                    setBet(defaultBet, true);
                    setBet(defaultBet, false);
                    phase = 1;
                    break;
                }
                // Reset for a new game
                case 1:
                {
                    // Starts a game: round 0, no remembered bet, a full chip pool and three lives.
                    round = 0;
                    lastBet = -1;
                    chips = firstBet;
                    lives = 3;
                    phase = 2;
                    clearTotals();

                    int width = Device.getWidth();
                    int height = Device.getHeight();
                    // Mode 0 has no entry fee and goes straight to phase 2.
                    if (mode != 1 && mode != 2)
                    {
                        break;
                    }
                    // The first entry with enough credits asks a question: left leaves through
                    // phase 20, right pays the fee in phase 40. Mode 1 shows the round count and
                    // the fee, mode 2 only the fee.
                    if (getBankroll(true) >= entryCredits && firstEntry)
                    {
                        // The box spans 5% to 95% of the width and 20% to 80% of the height. On a
                        // 176 x 208 screen that is x 8, y 41, with a size of 158 x 124.
                        showPopup(mode == 1 ? 105 : 111,
                            mode == 1 ? new String[]
                                {
                                    Integer.toString(roundCount), Integer.toString(entryCredits)
                                } : new String[]
                                    {
                                        Integer.toString(entryCredits)
                                    }, width * 5 / 100, height * 20 / 100, width * 90 / 100, height * 60 / 100, true, false);
                        setLanes(20, 22, 30, 30, 30);
                        setActive(true);
                        setDetailsEnabled(true);
                        phase = 31;
                        altPhase = 40;
                        pendingPhase = 20;
                        firstEntry = false;
                        break;
                    }
                    // With too few credits for the fee, a message popup appears. Fire closes it
                    // and leads to phase 20, which returns exit code 3.
                    if (getBankroll(true) < entryCredits)
                    {
                        showPopup(58, null,
                            width * 5 / 100, height * 20 / 100, width * 90 / 100, height * 60 / 100, false, false);
                        setLanes(30, 30, 30, 30, 21);
                        setActive(true);
                        setDetailsEnabled(true);
                        phase = 32;
                        returnPhase = 20;
                        Game.setVisible(false);
                        break;
                    }
                    // Later games in the same visit pay the fee without asking.
                    phase = 40;
                    break;
                }
                // Reset for a new round
                case 2:
                {
                    // Starts a round: every slot is freed and the per-round flags are cleared. The
                    // split flag is cleared later, in case 6.
                    clearSlots();

                    insured = false;
                    firstTotal = 0;
                    secondTotal = 0;
                    firstWinner = false;
                    secondWinner = false;
                    firstStand = false;
                    secondStand = false;
                    firstBust = false;
                    secondBust = false;
                    firstDouble = false;
                    secondDouble = false;
                    dealerPlayed = false;

                    showHelp = true;

                    // In mode 0, a bet larger than the balance is cut down to the balance and the
                    // remembered bet is dropped, so the player chooses again.
                    if (mode == 0)
                    {
                        int credits = getCredits(true);
                        if (getBet(true) > credits)
                        {
                            setBet(credits, true);
                            setTotal(true, 0, credits);
                            lastBet = -1;
                        }
                    }
                    // Counts each round. A split adds one more in case 12.
                    roundsPlayed++;

                    // Mode 0 with no remembered bet waits for a choice in phase 3. Otherwise the
                    // round goes straight to placing the stake in phase 4.
                    if (mode == 0 && lastBet == -1)
                    {
                        setLanes(9, 8, 3, 2, 21);
                        setActive(true);
                        setDetailsEnabled(true);
                        phase = 3;
                    }
                    else
                    {
                        setTotal(true, 0, lastBet);
                        Device.playSound(65545, 1);
                        phase = 4;
                    }

                    if (mode != 1 && mode != 2)
                    {
                        break;
                    }
                    // Modes 1 and 2 announce the round number counting from one, so round 0 shows
                    // as 1.
                    addMessage(Game.splitText(Device.format(labelStrings[0], new String[]
                    {
                        Integer.toString(round + 1)
                    })), 2500);
                    break;
                }
                // Choosing the bet
                case 3:
                {
                    // Reads the current bet on every frame, stores it as both the stake and the
                    // remembered bet, and moves on once isBetConfirmed reports true.
                    firstTotal = lastBet = getBet(true);
                    if (isBetConfirmed())
                    {
                        phase = 4;
                    }
                    setTotal(true, 0, firstTotal);
                    break;
                }
                // Place the bet
                case 4:
                {
                    setLanes(30, 30, 30, 30, 30);
                    setActive(true);
                    setDetailsEnabled(false);

                    // Stake by mode. Mode 0 uses the remembered bet, or defaultBet when there is
                    // none. Mode 1 uses defaultBet. Mode 2 uses (1 << round) * firstBet, so round
                    // 3 with a firstBet of 10 gives 80.
                    int bet = 0;
                    switch (mode)
                    {
                        case 0:
                            bet = lastBet == -1 ? defaultBet : lastBet;
                            break;
                        case 1:
                            bet = defaultBet;
                            break;
                        case 2:
                            bet = (1 << round) * firstBet;
                            // The stake comes from the chip pool: a small bankroll must not cut it
                            setMinBet(bet);
                            break;
                        default:
                            break;
                    }
                    setBet(bet, true);

                    firstTotal = getBet(true);
                    // Mode 0 already showed the pile in case 2 or case 3.
                    if (mode != 0)
                    {
                        setTotal(true, 0, firstTotal);
                        Device.playSound(65545, 1);
                    }

                    // The stake leaves the chip pool in modes 1 and 2 and the credit balance in
                    // mode 0.
                    removeStake(firstTotal, false);
                    phase = 5;
                    break;
                }
                case 5:
                {
                    phase = 6;
                    break;
                }
                // Clear the hands and shuffle
                case 6:
                {
                    // Play starts on hand 1. Every hand is emptied before initData and
                    // shufflePacked prepare the cards that readNext draws.
                    activeHand = 1;

                    secondSplit = false;
                    firstDouble = false;
                    secondDouble = false;
                    firstBust = false;
                    secondBust = false;

                    for (int i = 0; i < 5; i++)
                    {
                        for (int j = 0; j < 1; j++)
                        {
                            handCounts[i][j] = 0;
                        }
                        for (int j = 0; j < 5; j++)
                        {
                            handCards[i][j] = 0;
                        }
                    }

                    initData(0, deckCount);
                    shufflePacked();
                    Device.playSound(65546, 1);

                    phase = 7;
                    break;
                }
                // Initial deal, two cards each
                case 7:
                {
                    // Each pass deals at most one card and comes back here through resultPhase 7.
                    // Without useSecondaryCredits, the counts (player/dealer) go like this: at 0/0
                    // the player draws; at 1/0 the dealer draws face up; at 1/1 the player draws;
                    // at 2/1 the dealer draws the hole card. At 2/2 control falls through to the
                    // checks below.
                    int playerCount = handCounts[1][0];
                    int dealerCount = handCounts[0][0];
                    int otherCount = handCounts[3][0];
                    // Whoever has fewer cards than the dealer is dealt next. Without useSecondaryCredits this
                    // alternates player and dealer until both hold two.
                    boolean playerTurn = useSecondaryCredits && otherCount == dealerCount || !useSecondaryCredits && playerCount == dealerCount;
                    // Without useSecondaryCredits, firstSide is always true. With it, hand 1 draws
                    // when hands 1 and 3 hold the same number of cards, and hand 3 draws
                    // otherwise.
                    boolean firstSide = useSecondaryCredits && playerCount == otherCount || !useSecondaryCredits;

                    if (playerTurn && (otherCount < 2 && useSecondaryCredits || !useSecondaryCredits && playerCount < 2))
                    {
                        // The card's slot gets a depth of 1536 plus its index and a group 2 type
                        // (group 4 for the extra side), and it is waited for. Phase 34 then hands
                        // over to case 35, which turns the card face up.
                        addCard(firstSide ? 1 : 3, newCard = readNext());
                        lastCard = packSlot(firstSide ? 2 : 4, firstSide ? playerCount : otherCount);
                        pendingCard = allocSlot(1, 1536 + (firstSide ? playerCount : otherCount),
                            suitOrder[firstSide ? playerCount : otherCount], 0, 0, 0, 2, 1, 1, 0,
                            lastCard, 0, false, true, true);

                        phase = 34;
                        returnPhase = 35;
                        resultPhase = 7;
                        break;
                    }
                    if (!playerTurn && dealerCount < 2)
                    {
                        addCard(0, newCard = readNext());
                        // Only the dealer's first card sets specialCard.
                        if (dealerCount == 0)
                        {
                            if (newCard != 10 && newCard != 26 && newCard != 42 && newCard != 58)
                            {
                                specialCard = false;
                            }
                            else
                            {
                                specialCard = true;
                            }
                        }
                        lastCard = packSlot(1, dealerCount);
                        pendingCard = allocSlot(1, dealerCount + 1536, identityOrder[dealerCount], 0, 0, 0, 1, 1, 1, 0,
                            lastCard, 0, false, true, true);
                        phase = 34;
                        // The dealer's first card is turned over by case 35. The second, dealt
                        // when dealerCount is 1, goes to case 36 and stays face down.
                        returnPhase = dealerCount < 1 ? 35 : 36;
                        resultPhase = 7;
                        break;
                    }

                    // Check for blackjack or dealer ace
                    if (isBlackjack(1))
                    {
                        // A player blackjack settles at once: insurance is not offered and the
                        // dealer does not play.
                        phase = 18;
                    }
                    else if (isAce(handCards[0][0]))
                    {
                        boolean offer = false;
                        // Insurance costs half the stake, rounded up. It is offered only in mode
                        // 0, and only when that amount is affordable.
                        if ((firstTotal + 1) / 2 <= getBankroll(false) && mode == 0)
                        {
                            offer = true;
                        }
                        if (offer)
                        {
                            addMessage(messages[3], -1);
                            setLanes(20, 22, 30, 30, 30);
                            setActive(true);
                            setDetailsEnabled(true);
                            phase = 8;
                        }
                        else
                        {
                            phase = 10;
                        }
                    }
                    else
                    {
                        phase = 10;
                    }
                    resultPhase = -1;
                    returnPhase = -1;
                    break;
                }
                // Insurance question
                case 8:
                {
                    // Right takes insurance and left declines. Any other key leaves the question
                    // open.
                    if (inputActive)
                    {
                        if (rightPressed)
                        {
                            insured = true;
                            // For example, a stake of 15 buys insurance of (15 + 1) / 2 = 8, shown
                            // as a separate pile at index 2.
                            insuranceBet = (firstTotal + 1) / 2;
                            removeStake(insuranceBet, false);

                            setTotal(true, 2, insuranceBet);
                            Device.playSound(65545, 1);

                            phase = 9;
                            setLaneDone(0, false);
                        }
                        else if (leftPressed)
                        {
                            insured = false;
                            insuranceBet = 0;
                            phase = 10;
                            setLaneDone(0, false);
                        }
                    }
                    break;
                }
                case 9:
                {
                    phase = 10;
                    break;
                }
                // Show the player's options
                case 10:
                {
                    // Each lane gets 30 when its choice is not available, so split, double and
                    // surrender appear only when their rules allow them.
                    setLanes(canSplit(1) ? 4 : 30, canDouble(activeHand) ? 5 : 30, 24,
                        mode == 2 && canSurrender(activeHand) ? 14 : 30, 6);
                    setActive(true);
                    setDetailsEnabled(true);
                    phase = 11;
                    break;
                }
                // Wait for the player's choice
                case 11:
                {
                    showHelp = true;

                    // Only the flip slots of the active hand show frame 0; those of the other hand
                    // show frame 1.
                    markHandSlots(1, false);
                    markHandSlots(2, false);
                    markHandSlots(activeHand, true);

                    // A split hand with one card gets another one first
                    if (handCounts[activeHand][0] == 1)
                    {
                        phase = 14;
                        break;
                    }
                    if (inputActive && (firePressed || leftPressed || rightPressed || upPressed || downPressed))
                    {
                        // Keys are checked in this order, and each needs its rule to hold: right
                        // doubles, left splits, up stands, down surrenders in mode 2, and fire
                        // hits. A key whose rule fails leaves the phase unchanged.
                        if (rightPressed && canDouble(activeHand))
                        {
                            phase = 13;
                        }
                        else if (leftPressed && canSplit(1))
                        {
                            phase = 12;
                        }
                        else if (upPressed)
                        {
                            phase = 15;
                        }
                        else if (downPressed && canSurrender(activeHand))
                        {
                            phase = 41;
                        }
                        else if (firePressed)
                        {
                            phase = 14;
                        }
                    }
                    break;
                }
                // Split
                case 12:
                {
                    // When showHelp is set, the split hand gets a stake equal to hand 1's, taken
                    // from the pool or the balance, and the player's second card moves to hand 2.
                    if (showHelp)
                    {
                        secondSplit = true;
                        secondTotal = firstTotal;
                        roundsPlayed++;

                        removeStake(secondTotal, false);

                        // Move the second card to the split hand
                        addCard(2, handCards[1][--handCounts[1][0]]);
                    }

                    setTotal(showHelp, 1, showHelp ? secondTotal : 0);
                    Device.playSound(65545, 1);

                    // packSlot(2, 1) = 131073 is the player's second card. Its slots move to
                    // stageLayout[26] and [27], which getLayoutCoord gives for group 3, index 0.
                    // They are retyped to (3, 0) with depth 1548, so they draw above the player's
                    // cards.
                    int type = packSlot(showHelp ? 2 : 4, 1);
                    slotScanIndex = 0;
                    int index;
                    while ((index = findNextSlot(type)) != -1)
                    {
                        slots[index][3] = stageLayout[26];
                        slots[index][4] = stageLayout[27];
                        slots[index][12] = packSlot(showHelp ? 3 : 5, 0);
                        slots[index][13] = 1548;
                    }

                    phase = showHelp ? 10 : 53;
                    break;
                }
                // Double down, then take one card
                case 13:
                {
                    if (showHelp)
                    {
                        // Hand 1's stake is taken a second time before it doubles, so a stake of
                        // 10 becomes 20 with 20 staked in all. The pile is cleared and then set to
                        // the new total.
                        if (activeHand == 1)
                        {
                            removeStake(firstTotal, false);
                            firstDouble = true;
                            firstTotal <<= 1;
                            clearTotal(showHelp, 0);
                            setTotal(showHelp, 0, firstTotal);
                            Device.playSound(65545, 1);
                        }
                        else
                        {
                            removeStake(secondTotal, false);
                            secondDouble = true;
                            secondTotal <<= 1;
                            clearTotal(showHelp, 1);
                            setTotal(showHelp, 1, secondTotal);
                            Device.playSound(65545, 1);
                        }
                    }
                    dealCard = true;
                    break;
                }
                // Hit
                case 14:
                {
                    // The deal block after the switch draws the card for the active hand.
                    dealCard = true;
                    break;
                }
                // Stand
                case 15:
                {
                    // Standing on hand 1 after a split moves play to hand 2. Otherwise the
                    // dealer's hole card is revealed in case 37.
                    if (showHelp)
                    {
                        if (secondSplit && activeHand == 1)
                        {
                            activeHand = 2;
                            phase = 10;
                        }
                        else
                        {
                            activeHand = 0;
                            phase = 37;
                        }
                    }
                    break;
                }
                // A card reached the player's hand
                case 16:
                {
                    // Runs through resultPhase after each player card is face up. A hand that is
                    // not blackjack or charlie and is over 21 busts. Otherwise a hand that doubled
                    // or reached 21 ends, and any other hand goes back to the options in phase 10.
                    returnPhase = -1;
                    resultPhase = -1;
                    boolean split = false;
                    if (showHelp)
                    {
                        split = secondSplit;
                    }
                    if (!isBlackjack(activeHand) && !isCharlie(activeHand))
                    {
                        // A bust on the first split hand moves play to hand 2. A bust on hand 2
                        // settles at once if hand 1 also busted; otherwise the dealer plays
                        // against hand 1.
                        if (getHandValue(activeHand) > 21)
                        {
                            // Busted
                            if (split)
                            {
                                if (activeHand == 1)
                                {
                                    activeHand = 2;
                                    if (showHelp)
                                    {
                                        firstBust = true;
                                        phase = 10;
                                        addMessage(messages[2], 2500);
                                    }
                                    break;
                                }
                                if (showHelp)
                                {
                                    secondBust = true;
                                    if (firstBust && secondBust)
                                    {
                                        phase = 18;
                                    }
                                    else
                                    {
                                        activeHand = 0;
                                        phase = 37;
                                    }
                                }
                                break;
                            }
                            // A single hand that busts settles without the dealer playing.
                            if (showHelp)
                            {
                                firstBust = true;
                                phase = 18;
                            }
                            break;
                        }
                        if (split)
                        {
                            if (showHelp)
                            {
                                if (activeHand == 1 && (firstDouble || getHandValue(activeHand) == 21))
                                {
                                    activeHand = 2;
                                    phase = 10;
                                }
                                else if (activeHand == 2 && (secondDouble || getHandValue(activeHand) == 21))
                                {
                                    activeHand = 0;
                                    phase = 37;
                                }
                                else
                                {
                                    phase = 10;
                                }
                            }
                            break;
                        }
                        // Without a split, a hand that doubled or reached 21 stops taking cards.
                        // For example, 10 + 6 + 5 = 21 goes straight to the dealer.
                        if (!firstDouble && getHandValue(activeHand) != 21)
                        {
                            if (showHelp)
                            {
                                phase = 10;
                            }
                            break;
                        }
                        activeHand = 0;
                        phase = 37;
                        break;
                    }
                    // Blackjack or five card charlie
                    if (split)
                    {
                        // After a split, a blackjack or charlie on hand 1 moves play to hand 2. On
                        // hand 2, the dealer plays if either hand still has to be beaten; when
                        // both hands are already decided, the round settles at once with no
                        // message.
                        boolean showMessage = true;
                        boolean firstBusted = showHelp ? firstBust : false;
                        boolean secondBusted = showHelp ? secondBust : false;
                        boolean firstBlackjack = activeHand == 1 && isBlackjack(activeHand);
                        if (activeHand == 1)
                        {
                            activeHand = 2;
                            if (showHelp)
                            {
                                phase = 10;
                            }
                        }
                        else if (!isBlackjack(1) && !isCharlie(1) && !firstBusted
                            || !isBlackjack(2) && !isCharlie(2) && !secondBusted)
                        {
                            phase = 37;
                        }
                        else
                        {
                            phase = 18;
                            showMessage = false;
                        }
                        if (showMessage)
                        {
                            // The blackjack message is chosen over the charlie message when either
                            // the current hand or hand 1 has blackjack.
                            if (!isBlackjack(activeHand) && !firstBlackjack)
                            {
                                addMessage(messages[1], 2500);
                            }
                            else
                            {
                                addMessage(messages[0], 2500);
                            }
                        }
                        break;
                    }
                    if (!isBlackjack(activeHand) && !isCharlie(activeHand))
                    {
                        phase = 37;
                        break;
                    }
                    phase = 18;
                    break;
                }
                // Dealer draws
                case 17:
                {
                    // The dealer draws one card per pass and comes back here through resultPhase
                    // 17 once the card is face up. It stops at five cards, at 17 or more, or when
                    // no player hand needs beating. A soft total counts the ace as 11, so A + 6 =
                    // 17 and the dealer stands.
                    boolean firstBusted = showHelp ? firstBust : false;
                    boolean secondBusted = showHelp ? secondBust : false;
                    dealerPlayed = true;
                    int dealerCount = handCounts[0][0];
                    int dealerValue = getHandValue(0);
                    boolean firstDone = firstBusted || isBlackjack(1) || isCharlie(1);
                    boolean secondDone = secondBusted || isBlackjack(2) || isCharlie(2);
                    if (firstDone && (!secondSplit || secondDone) || dealerCount >= 5 || dealerValue >= 17)
                    {
                        returnPhase = -1;
                        resultPhase = -1;
                        phase = 18;
                        break;
                    }
                    addCard(0, newCard = readNext());
                    lastCard = packSlot(1, dealerCount);
                    pendingCard = allocSlot(1, dealerCount + 1536, identityOrder[dealerCount], 0, 0, 0, 1, 1, 1, 0,
                        lastCard, 0, false, true, true);
                    Device.playSound(65546, 1);
                    resultPhase = 17;
                    returnPhase = 35;
                    phase = 34;
                    break;
                }
                // Settle the round
                case 18:
                {
                    // Clears the previous results and sets every flip slot to frame 0, then works
                    // out each hand's return.
                    firstWinner = false;
                    secondWinner = false;
                    firstStand = false;
                    secondStand = false;
                    firstPayoutA = 0;
                    secondPayoutA = 0;
                    insuranceA = 0;
                    markHandSlots(1, true);
                    markHandSlots(2, true);
                    markHandSlots(0, true);

                    firstStand = isTied(1);
                    // A win pays by type. Blackjack and charlie use their payout types, other wins
                    // pay even money, and the stake is added back. Example in mode 0: blackjack on
                    // 10 gives (3 * 10 + 1) / 2 = 15, plus 10, for 25.
                    if (firstWinner = isWinner(1))
                    {
                        if (isBlackjack(1))
                        {
                            firstPayoutA = (payoutMultiplier(blackjackPayout) * firstTotal + payoutAddend(blackjackPayout))
                                / payoutDivisor(blackjackPayout);
                        }
                        else if (isCharlie(1))
                        {
                            firstPayoutA = (payoutMultiplier(charliePayout) * firstTotal + payoutAddend(charliePayout))
                                / payoutDivisor(charliePayout);
                        }
                        else
                        {
                            firstPayoutA = firstTotal;
                        }
                        firstPayoutA += firstTotal;
                    }

                    if (secondSplit)
                    {
                        secondStand = isTied(2);
                        if (secondWinner = isWinner(2))
                        {
                            if (isBlackjack(2))
                            {
                                secondPayoutA = (payoutMultiplier(blackjackPayout) * secondTotal + payoutAddend(blackjackPayout))
                                    / payoutDivisor(blackjackPayout);
                            }
                            else if (isCharlie(2))
                            {
                                secondPayoutA = (payoutMultiplier(charliePayout) * secondTotal + payoutAddend(charliePayout))
                                    / payoutDivisor(charliePayout);
                            }
                            else
                            {
                                secondPayoutA = secondTotal;
                            }
                            secondPayoutA += secondTotal;
                        }
                    }

                    // Insurance pays on a dealer blackjack
                    if (isBlackjack(0))
                    {
                        if (insured)
                        {
                            // With insurance payout type 3, an insurance stake of 8 returns 2 * 8
                            // = 16.
                            insuranceA = (payoutMultiplier(insurancePayout) * insuranceBet + payoutAddend(insurancePayout))
                                / payoutDivisor(insurancePayout);
                            setTotal(true, 5, insuranceBet);
                            Device.playSound(65545, 1);
                        }
                        else
                        {
                            clearTotal(true, 2);
                        }
                    }

                    // Winners get their full return, pushes get their stake back, and lost stakes
                    // stay taken. totalReturn also counts insurance and feeds biggestWin.
                    int totalWin = 0;
                    if (firstWinner)
                    {
                        payOut(firstPayoutA, false);
                        totalWin = firstPayoutA;
                    }
                    else if (firstStand)
                    {
                        payOut(firstTotal, false);
                        totalWin = firstTotal;
                    }
                    if (secondWinner)
                    {
                        payOut(secondPayoutA, false);
                        totalWin += secondPayoutA;
                    }
                    else if (secondStand)
                    {
                        payOut(secondTotal, false);
                        totalWin += secondTotal;
                    }
                    payOut(insuranceA, false);
                    int totalReturn = totalWin + insuranceA;

                    // Each hand, hand 1 first, adds to the win streak when it wins and resets the
                    // streak otherwise. Mode 2 also keeps its own best streak.
                    if (firstWinner)
                    {
                        if (++currStreak > bestStreak)
                        {
                            bestStreak = currStreak;
                        }
                        if (mode == 2 && currStreak > bestStreakDouble)
                        {
                            bestStreakDouble = currStreak;
                        }
                    }
                    else
                    {
                        currStreak = 0;
                    }

                    if (secondSplit)
                    {
                        if (secondWinner)
                        {
                            if (++currStreak > bestStreak)
                            {
                                bestStreak = currStreak;
                            }
                            if (mode == 2 && currStreak > bestStreakDouble)
                            {
                                bestStreakDouble = currStreak;
                            }
                        }
                        else
                        {
                            currStreak = 0;
                        }
                    }

                    // Hand 1's pile stays up when it won or pushed and is cleared when it lost.
                    // Case 19 clears the remaining piles when the player moves on.
                    if (firstWinner)
                    {
                        setTotal(true, 3, firstPayoutA - firstTotal);
                        Device.playSound(65545, 1);
                    }
                    else if (!firstStand)
                    {
                        clearTotal(true, 0);
                    }
                    clearTotal(false, 0);

                    if (secondSplit)
                    {
                        if (secondWinner)
                        {
                            setTotal(true, 4, secondPayoutA - secondTotal);
                            Device.playSound(65545, 1);
                        }
                        else if (!secondStand)
                        {
                            clearTotal(true, 1);
                        }
                    }

                    if (mode == 0)
                    {
                        setLanes(30, 30, 30, 15, 10);
                    }
                    else
                    {
                        setLanes(30, 30, 30, 30, 10);
                    }
                    setActive(true);
                    setDetailsEnabled(true);

                    // Outcome flags over both hands. The split hand counts only when secondSplit
                    // is set.
                    boolean anyBlackjack = isBlackjack(1) || secondSplit && isBlackjack(2);
                    boolean anyCharlie = isCharlie(1) || secondSplit && isCharlie(2);
                    boolean anyBust = firstBust || secondSplit && secondBust;
                    boolean anyTie = firstStand || secondSplit && secondStand;
                    boolean anyWin = firstWinner || secondSplit && secondWinner;

                    // Winnings exclude the stake: an even-money win on 10 returns 20 and shows 10.
                    int winnings = 0;
                    if (firstWinner)
                    {
                        winnings = firstPayoutA - firstTotal;
                    }
                    if (secondSplit && secondWinner)
                    {
                        winnings += secondPayoutA - secondTotal;
                    }
                    String winText = Device.format(labelStrings[1], new String[]
                    {
                        Integer.toString(winnings)
                    });

                    // Message priority is blackjack, charlie, win, push, bust, then either a lives
                    // notice in mode 2 or the loss text. The notice shows lives - 1, the number
                    // left after case 19 spends one.
                    String[] text;
                    if (anyBlackjack)
                    {
                        text = messages[0];
                    }
                    else if (anyCharlie)
                    {
                        text = messages[1];
                    }
                    else if (anyWin)
                    {
                        text = messages[6];
                    }
                    else if (anyTie)
                    {
                        text = messages[4];
                    }
                    else if (anyBust)
                    {
                        if (mode == 2 && lives >= 1)
                        {
                            text = Game.splitText(Device.format(labelStrings[5], new String[]
                            {
                                Integer.toString(lives - 1)
                            }));
                        }
                        else
                        {
                            text = messages[2];
                        }
                    }
                    else if (mode == 2 && lives >= 1)
                    {
                        text = Game.splitText(Device.format(labelStrings[5], new String[]
                        {
                            Integer.toString(lives - 1)
                        }));
                    }
                    else
                    {
                        text = messages[5];
                    }

                    // round has not been incremented yet, so roundCount - 1 is the last round.
                    // Winning it in mode 2 always shows the win text.
                    if (mode == 2 && round == roundCount - 1 && (firstWinner || secondSplit && secondWinner))
                    {
                        text = messages[6];
                    }

                    // Append the winnings line
                    if (anyWin || anyBlackjack || anyCharlie)
                    {
                        // The winnings line is added as the last line by copying the text into an
                        // array one entry longer.
                        String[] extended = new String[text.length + 1];
                        for (int i = 0; i < text.length; i++)
                        {
                            extended[i] = text[i];
                        }
                        extended[extended.length - 1] = winText;
                        text = extended;
                    }
                    if (!anyBlackjack && !anyCharlie && !anyWin)
                    {
                        addMessage(text, 2500);
                    }
                    else
                    {
                        addMessage(text, 2500);
                    }

                    // The sound depends on the outcome: one sound for a blackjack or charlie on
                    // any hand, another for any other win, a third for a push, and a fourth for a
                    // loss.
                    if (!isBlackjack(1) && (!secondSplit || !isBlackjack(2)) && !isCharlie(1) && (!secondSplit || !isCharlie(2)))
                    {
                        if (!firstWinner && (!secondSplit || !secondWinner))
                        {
                            if (!firstStand && (!secondSplit || !secondStand))
                            {
                                Device.playSound(65561, 1);
                            }
                            else
                            {
                                Device.playSound(65545, 1);
                            }
                        }
                        else
                        {
                            Device.playSound(65558, 1);
                        }
                    }
                    else
                    {
                        Device.playSound(65559, 1);
                    }

                    // round is incremented before case 19, so its limit check and replay check see
                    // the number of finished rounds.
                    round++;
                    phase = 19;

                    // Statistics
                    if (totalReturn > biggestWin)
                    {
                        biggestWin = totalReturn;
                    }
                    // Busts, wins and blackjacks are counted per hand, the split hand included.
                    if (firstBust)
                    {
                        wagersWon++;
                    }
                    if (firstWinner)
                    {
                        roundsWon++;
                    }
                    if (isBlackjack(1))
                    {
                        wagersSplit++;
                    }
                    if (secondSplit)
                    {
                        if (secondBust)
                        {
                            wagersWon++;
                        }
                        if (secondWinner)
                        {
                            roundsWon++;
                        }
                        if (isBlackjack(2))
                        {
                            wagersSplit++;
                        }
                    }
                    break;
                }
                // Round over
                case 19:
                {
                    // In modes 1 and 2, autoAdvance starts true so the checks below can move on
                    // without a key press. Setting nextRound to false keeps a timed wait that was
                    // just chosen from being replaced by phase 38.
                    boolean autoAdvance = false;
                    boolean nextRound = true;
                    showHelp = true;
                    switch (mode)
                    {
                        case 0:
                            // In mode 0, down drops the remembered bet so case 2 asks for a new
                            // one; the same press also moves on below.
                            if (inputActive && downPressed)
                            {
                                lastBet = -1;
                            }
                            break;
                        case 1:
                        case 2:
                            autoAdvance = true;
                            // Lost with a life left: replay the round
                            if (mode == 2 && (!firstWinner || secondSplit && !firstWinner && !secondWinner) && lives > 0
                                && !isTied(1))
                            {
                                // A replay moves round back to the lost index and refills the pool
                                // to that round's stake. For example, losing round 2 (a stake of
                                // 40) leaves round at 2 and 40 chips. After a 2500 ms wait, or on
                                // fire, case 38 collects the cards.
                                round--;
                                lives--;
                                chips = currentBet();
                                phase = 33;
                                returnPhase = 38;
                                phaseTime = 0;
                                stageTime = 2500;
                                nextRound = false;
                                break;
                            }
                            // A pool below the next stake ends the game through case 21.
                            if (getBankroll(false) < currentBet())
                            {
                                phase = 33;
                                returnPhase = 21;
                                phaseTime = 0;
                                stageTime = 2500;
                                nextRound = false;
                                break;
                            }
                            // The round limit is reached when round equals roundCount.
                            if (round == roundCount)
                            {
                                phase = 33;
                                returnPhase = 22;
                                phaseTime = 0;
                                stageTime = 2500;
                                nextRound = false;
                                break;
                            }
                            // With no end condition met, modes 1 and 2 wait for fire, as mode 0
                            // does.
                            autoAdvance = false;
                            break;
                        default:
                            break;
                    }
                    // Before collection, the piles of winning or pushed hands and the insurance
                    // piles are cleared.
                    if (inputActive && (firePressed || mode == 0 && downPressed) || autoAdvance)
                    {
                        setLanes(30, 30, 30, 30, 30);
                        setActive(true);
                        setDetailsEnabled(true);
                        if (firstWinner || firstStand)
                        {
                            clearTotal(true, 0);
                            clearTotal(true, 3);
                        }
                        if (secondSplit && (secondWinner || secondStand))
                        {
                            clearTotal(true, 1);
                            clearTotal(true, 4);
                        }
                        if (insured)
                        {
                            if (insuranceA > 0)
                            {
                                clearTotal(true, 2);
                                clearTotal(true, 5);
                            }
                            else
                            {
                                clearTotal(true, 2);
                            }
                        }
                        if (nextRound)
                        {
                            phase = 38;
                        }
                    }
                    break;
                }
                case 20:
                case 42:
                {
                    // Exit code 3 is returned at the end of this pass, and on every later pass
                    // while the phase stays at 20 or 42.
                    exitCode = 3;
                    break;
                }
                // Out of credits
                case 21:
                {
                    // Modes 1 and 2 only. If the fee is still affordable, left leaves (phase 20)
                    // and right starts a new game (phase 1). Otherwise a message popup leads to
                    // the exit.
                    int width = Device.getWidth();
                    int height = Device.getHeight();
                    switch (mode)
                    {
                        case 1:
                        case 2:
                            if (getBankroll(true) >= entryCredits)
                            {
                                showPopup(106, null, width * 5 / 100, height * 20 / 100, width * 90 / 100,
                                    height * 60 / 100, true, false);
                                setLanes(20, 22, 30, 30, 30);
                                setActive(true);
                                setDetailsEnabled(true);
                                phase = 31;
                                altPhase = 1;
                                pendingPhase = 20;
                            }
                            else
                            {
                                showPopup(58, null, width * 5 / 100, height * 20 / 100, width * 90 / 100,
                                    height * 60 / 100, false, false);
                                setLanes(30, 30, 30, 30, 21);
                                setActive(true);
                                setDetailsEnabled(true);
                                phase = 32;
                                returnPhase = 20;
                            }
                            clearTotal(true, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // All rounds played
                case 22:
                {
                    // The prize goes to the credit balance. The player then chooses between
                    // leaving (left) and a new game (right).
                    int width = Device.getWidth();
                    int height = Device.getHeight();
                    switch (mode)
                    {
                        case 1:
                            payOut(prize, true);
                            addMessage(Game.splitText(Device.format(labelStrings[1], new String[]
                            {
                                Integer.toString(prize)
                            })), 2500);
                            showPopup(109, new String[]
                                {
                                    Integer.toString(prize)
                                }, width * 5 / 100, height * 20 / 100, width * 90 / 100, height * 60 / 100, true, false);
                            setLanes(20, 22, 30, 30, 30);
                            setActive(true);
                            setDetailsEnabled(true);
                            phase = 31;
                            altPhase = 1;
                            pendingPhase = 20;
                            break;
                        case 2:
                            payOut(prize, true);
                            addMessage(Game.splitText(Device.format(labelStrings[1], new String[]
                            {
                                Integer.toString(prize)
                            })), 2500);
                            showPopup(108, new String[]
                                {
                                    Integer.toString(prize)
                                }, width * 5 / 100, height * 20 / 100, width * 90 / 100, height * 60 / 100, true, false);
                            setLanes(20, 22, 30, 30, 30);
                            setActive(true);
                            setDetailsEnabled(true);
                            phase = 31;
                            altPhase = 1;
                            pendingPhase = 20;
                            break;
                        default:
                            break;
                    }
                    Device.playSound(65560, 1);
                    break;
                }
                // Question popup
                case 31:
                {
                    // Left takes pendingPhase and right takes altPhase. The key that closed the
                    // popup is seen here in the same update.
                    if (inputActive && (leftPressed || rightPressed))
                    {
                        if (leftPressed)
                        {
                            phase = pendingPhase;
                        }
                        else
                        {
                            phase = altPhase;
                        }
                    }
                    break;
                }
                // Message popup
                case 32:
                {
                    if (inputActive && firePressed)
                    {
                        phase = returnPhase;
                    }
                    break;
                }
                // Timed wait
                case 33:
                {
                    // Ends on fire, or once phaseTime reaches stageTime. returnPhase is cleared
                    // after use.
                    if (inputActive && firePressed || phaseTime == stageTime)
                    {
                        phase = returnPhase;
                        returnPhase = -1;
                    }
                    break;
                }
                // Wait for the animations
                case 34:
                {
                    // Waits until no slot is both in use and waited for. Slots allocated without
                    // waitFor never hold this up.
                    if ((slotActive1 & slotShow1) == 0 && (slotActive2 & slotShow2) == 0)
                    {
                        phase = returnPhase;
                        returnPhase = -1;
                    }
                    break;
                }
                // A card arrived, turn it over
                case 35:
                {
                    // The type of the card in flight holds its group in the upper half and its
                    // index in the lower half. packSlot(3, 0), for example, gives group 3, which
                    // is row 2, and index 0, the first split position.
                    int row = 0;
                    switch (getSlotType(pendingCard) >> 16 & 0xffff)
                    {
                        case 1:
                            row = 0;
                            break;
                        case 2:
                            row = 1;
                            break;
                        case 3:
                            row = 2;
                            break;
                        case 4:
                            row = 3;
                            break;
                        case 5:
                            row = 4;
                            break;
                        default:
                            break;
                    }

                    int index = getSlotType(pendingCard) & 0xffff;
                    int x = getLayoutCoord(row, index, true);
                    int y = getLayoutCoord(row, index, false);
                    // Two slots replace the flying card at its layout place: a flip slot of kind
                    // 4, and a face slot of kind 5 whose frame is suit * 13 + rank - 1 (suit 2 and
                    // rank 5 give frame 30). Both take the flying card's depth, which must be read
                    // before freeSlot, since afterwards getSlotDepth would return 1536.
                    allocSlot(1, getSlotDepth(pendingCard), 0, 0, x, y, 4, 4, 0, 0, lastCard, 0, true, true, false);
                    allocSlot(2, getSlotDepth(pendingCard), 0, getSuit(newCard) * 13 + getRank(newCard) - 1, x, y, 5, 4, 0,
                        0, lastCard, 0, true, true, false);
                    freeSlot(pendingCard);

                    phase = resultPhase;
                    break;
                }
                // The dealer's hole card arrived
                case 36:
                {
                    // The hole card stays face down in a state 2 slot of kind 8. The animation
                    // loop skips state 2, so the card stays still until case 37 sets it to state
                    // 1.
                    allocSlot(2, getSlotDepth(pendingCard), 0, 0, specialCard ? 8 : 0, 0, 8, 1, 1, 500, lastCard, 0, true, true, false);
                    freeSlot(pendingCard);

                    phase = resultPhase;
                    break;
                }
                // Reveal the dealer's hole card
                case 37:
                {
                    // If every player hand busted, the dealer's card is not revealed and the round
                    // settles.
                    if (!useSecondaryCredits && firstBust && (!secondSplit || secondBust))
                    {
                        phase = 18;
                        break;
                    }
                    markHandSlots(1, false);
                    markHandSlots(2, false);
                    markHandSlots(0, true);

                    // The hole card becomes the card in flight: newCard gets its value for case
                    // 35, and its slots are marked as waited for and set to state 1. The animation
                    // loop then runs their 500 ms timing before phase 34 moves on.
                    newCard = handCards[0][1];
                    lastCard = packSlot(1, 1);
                    slotScanIndex = 0;
                    pendingCard = findNextSlot(lastCard);

                    int match = lastCard;
                    for (int index = 0; index < 33; index++)
                    {
                        if (!isSlotFree(index) && getSlotType(index) == match)
                        {
                            markSlotActive(index);
                        }
                    }

                    int type = lastCard;
                    for (int index = 0; index < 33; index++)
                    {
                        if (!isSlotFree(index) && getSlotType(index) == type)
                        {
                            setSlotState(index, 1);
                        }
                    }

                    setLanes(30, 30, 30, 30, 30);
                    setActive(true);
                    setDetailsEnabled(true);
                    phase = 34;
                    returnPhase = 35;
                    resultPhase = 17;
                    break;
                }
                // Collect the cards
                case 38:
                {
                    // phase is set to 1 first and becomes 34 only when some card slot is found, so
                    // with no cards on the table the game restarts from case 1. Each card's slots
                    // are freed and replaced by one 200 ms collect animation at the card's last
                    // position and depth.
                    phase = 1;
                    for (int row = 0; row < (useSecondaryCredits ? 5 : 3); row++)
                    {
                        int handIndex = 0;
                        int type = 0;
                        switch (row)
                        {
                            case 0:
                                handIndex = 1;
                                type = 2;
                                break;
                            case 1:
                                handIndex = 2;
                                type = 3;
                                break;
                            case 2:
                                handIndex = 0;
                                type = 1;
                                break;
                            case 3:
                                handIndex = 3;
                                type = 4;
                                break;
                            case 4:
                                handIndex = 4;
                                type = 5;
                                break;
                            default:
                                break;
                        }

                        for (int count = 0; count < handCounts[handIndex][0]; count++)
                        {
                            boolean found = false;
                            int color = 0;
                            int x = 0;
                            int y = 0;

                            slotScanIndex = 0;
                            int index;
                            while ((index = findNextSlot(packSlot(type, count))) != -1)
                            {
                                found = true;
                                // The unrevealed hole card uses its layout place
                                x = !dealerPlayed && row == 2 && count == 1 ? getLayoutCoord(handIndex, count, true)
                                    : slots[index][3];
                                y = !dealerPlayed && row == 2 && count == 1 ? getLayoutCoord(handIndex, count, false)
                                    : slots[index][4];
                                color = getSlotDepth(index);
                                freeSlot(index);
                            }

                            if (found)
                            {
                                allocSlot(1, color, 0, 0, x, y, 7, 2, 1, 200, packSlot(type, count), 0, true, false, true);
                                phase = 34;
                                returnPhase = 39;
                            }
                        }
                    }
                    break;
                }
                // Move the collected cards away
                case 39:
                {
                    // Each card then plays its deal animation backwards: direction 2 over 300 ms
                    // from start frame 2. The slot is freed when the animation ends because it
                    // does not repeat. Phase 34 then waits and returns to case 2 for the next
                    // round.
                    for (int row = 0; row < (useSecondaryCredits ? 5 : 3); row++)
                    {
                        int[] order;
                        int color;
                        int kind;
                        int handIndex;
                        int type;
                        switch (row)
                        {
                            case 0:
                                order = suitOrder;
                                color = 1536;
                                kind = 2;
                                handIndex = 1;
                                type = 2;
                                break;
                            case 1:
                                order = rankOrder;
                                color = 1548;
                                kind = 6;
                                handIndex = 2;
                                type = 3;
                                break;
                            case 3:
                                order = suitOrder;
                                color = 1536;
                                kind = 2;
                                handIndex = 3;
                                type = 4;
                                break;
                            case 4:
                                order = rankOrder;
                                color = 1548;
                                kind = 6;
                                handIndex = 4;
                                type = 5;
                                break;
                            default:
                                order = identityOrder;
                                color = 1536;
                                kind = 1;
                                handIndex = 0;
                                type = 1;
                                break;
                        }

                        for (int count = 0; count < handCounts[handIndex][0]; count++)
                        {
                            allocSlot(1, color + count, order[count], 0, 0, 0, kind, 2, 1, 300, packSlot(type, count), 2,
                                true, false, true);
                        }
                    }

                    phase = 34;
                    returnPhase = 2;
                    break;
                }
                // Pay the entry
                case 40:
                {
                    // The entry fee comes from the credit balance, even in modes 1 and 2.
                    removeStake(entryCredits, true);
                    phase = 2;
                    break;
                }
                // Surrender: the bets are returned and the game ends
                case 41:
                {
                    // Surrender returns the stakes of both hands to the credit balance, because
                    // realCredits is true, and the popup shows hand 1's stake. Left leaves and
                    // right starts a new game.
                    payOut(firstTotal + (secondSplit ? secondTotal : 0), true);
                    int width = Device.getWidth();
                    int height = Device.getHeight();
                    showPopup(107, new String[]
                        {
                            Integer.toString(firstTotal)
                        }, width * 5 / 100, height * 20 / 100, width * 90 / 100, height * 60 / 100, true, false);
                    setLanes(20, 22, 30, 30, 30);
                    setActive(true);
                    setDetailsEnabled(true);
                    phase = 31;
                    altPhase = 1;
                    pendingPhase = 20;
                    break;
                }
                case 58:
                {
                    // Exits with code 1 once stageTime has passed, or earlier on fire after more
                    // than 1000 ms.
                    if (phaseTime < stageTime && (phaseTime <= 1000 || !inputActive || !firePressed))
                    {
                        break;
                    }
                    exitCode = 1;
                    break;
                }
                default:
                    break;
            }

            // Deal one card to the active hand
            if (dealCard)
            {
                // Deals to the active hand while it holds fewer than five cards. Hand 1 cards get
                // a depth of 1536 plus their index and split cards 1548 plus their index, so split
                // cards draw on top. Groups 2 and 4 use the player track (kind 2), groups 3 and 5
                // the split track (kind 6). resultPhase 16 judges the hand once the card is face
                // up.
                int count = handCounts[activeHand][0];
                if (count < 5)
                {
                    int color = activeHand == 1 ? 0 : 12;
                    int type;
                    if (showHelp)
                    {
                        type = activeHand == 1 ? 2 : 3;
                    }
                    else
                    {
                        type = activeHand == 3 ? 4 : 5;
                    }

                    addCard(activeHand, newCard = readNext());
                    lastCard = packSlot(type, count);
                    pendingCard = allocSlot(1, color + 1536 + count, type != 2 && type != 4 ? rankOrder[count] : suitOrder[count],
                        0, 0, 0, type != 2 && type != 4 ? 6 : 2, 1, 1, 0, lastCard, 0, false, true, true);

                    Device.playSound(65546, 1);

                    phase = 34;
                    returnPhase = 35;
                    resultPhase = 16;
                }
            }
            result = exitCode;
        }

        // Animate the slots
        for (int index = 0; index < 33; index++)
        {
            // Only state 1 slots move. Timed slots add ms to their elapsed time, up to their
            // duration. Untimed slots advance their kind's shared Sprite, so each slot of that
            // kind updates it once per frame.
            int[] data = slots[index];

            if (slots[index][0] == 1)
            {
                if (isSlotAnimated(index))
                {
                    setSlotValue(index, Math.min(getSlotCapacity(index), slots[index][5] + ms));
                    if (slots[index][5] == getSlotCapacity(index))
                    {
                        // loops of -1 repeats forever. Otherwise one loop is used up, and at zero
                        // the slot goes to state 4: it is freed, or, if it repeats, it keeps its
                        // picture but drops its in-use bit, which lets phase 34 continue.
                        if (data[9] == -1)
                        {
                            setSlotValue(index, 0);
                            rewindSlot(index);
                        }
                        else
                        {
                            data[9] = Math.max(0, data[9] - 1);
                            if (data[9] == 0)
                            {
                                setSlotState(index, 4);

                                if (!isSlotRepeating(index))
                                {
                                    freeSlot(index);
                                }
                                else
                                {
                                    clearSlotActive(index);
                                }
                            }
                            else
                            {
                                setSlotValue(index, 0);
                                rewindSlot(index);
                            }
                        }
                    }
                }
                else
                {
                    Sprite component = getTrack(getSlotKind(index));
                    component.update(ms);

                    if (component.isFinished())
                    {
                        if (data[9] == -1)
                        {
                            rewindSlot(index);
                        }
                        else
                        {
                            setSlotState(index, 4);

                            if (!isSlotRepeating(index))
                            {
                                freeSlot(index);
                            }
                            else
                            {
                                clearSlotActive(index);
                            }
                        }
                    }
                }
            }
        }

        // Tutorial hints
        if (showHelp)
        {
            // Hints are tried by phase. In case 19 the hint depends on hand 1's outcome, checked
            // in the order win, bust, push, loss.
            switch (phase)
            {
                case 0:
                case 1:
                {
                    GameScreen.tryOpenDialog(32);
                    break;
                }
                case 2:
                {
                    GameScreen.tryOpenDialog(33);
                    break;
                }
                case 3:
                {
                    GameScreen.tryOpenDialog(34);
                    break;
                }
                case 6:
                {
                    GameScreen.tryOpenDialog(35);
                    break;
                }
                case 8:
                {
                    GameScreen.tryOpenDialog(36);
                    break;
                }
                case 11:
                {
                    if (canSplit(1))
                    {
                        GameScreen.tryOpenDialog(37);
                    }
                    if (canDouble(1))
                    {
                        GameScreen.tryOpenDialog(38);
                    }
                    GameScreen.tryOpenDialog(39);
                    GameScreen.tryOpenDialog(40);
                    break;
                }
                case 19:
                {
                    int hintId;

                    if (firstWinner)
                    {
                        hintId = 42;
                    }
                    else if (firstBust)
                    {
                        hintId = 43;
                    }
                    else if (firstStand)
                    {
                        hintId = 45;
                    }
                    else
                    {
                        hintId = 44;
                    }

                    GameScreen.tryOpenDialog(hintId);
                    break;
                }
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Adds to the play time.
     * @param ms The elapsed time
     */
    public final void onFrame(int ms)
    {
        playTime += ms;
    }

    /**
     * Gets the payout multiplier based on the win type.
     * @param type the win type.
     * @return the payout multiplier
     */
    private static int payoutMultiplier(int type)
    {
        // Together with payoutAddend and payoutDivisor, a payout type gives (multiplier * stake +
        // addend) / divisor in integer arithmetic. Type 0 gives (3b + 1) / 2, type 1 gives b, type
        // 2 gives (6b + 3) / 5, type 3 gives 2b, and any other type gives b + 1. For example, type
        // 2 on a stake of 10 gives 63 / 5 = 12.
        switch (type)
        {
            case 0:
                return 3;
            case 1:
                return 1;
            case 2:
                return 6;
            case 3:
                return 2;
        }
        return 1;
    }

    /**
     * Gets the payout divisor based on the win type.
     * @param type the win type.
     * @return the payout divisor
     */
    private static int payoutDivisor(int type)
    {
        // Every type has a divisor of at least 1, so no payout divides by zero.
        switch (type)
        {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 5;
            case 3:
                return 1;
        }
        return 1;
    }

    /**
     * Gets the payout addition based on the win type.
     * @param type the win type.
     * @return the payout addition
     */
    private static int payoutAddend(int type)
    {
        // The addend rounds halves up: type 0 on 5 gives (15 + 1) / 2 = 8 instead of 7, while on
        // 10 it still gives 15.
        switch (type)
        {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 0;
        }
        return 1;
    }

    /**
     * Sets the frame of the flip sprites of a hand.
     * @param hand The hand
     * @param on true for the first frame, false for the second
     */
    private static void markHandSlots(int hand, boolean on)
    {
        // Hands 1 and 2 map to groups 2 and 3; any other hand uses the dealer's group 1. Only flip
        // slots (kind 4) change: frame 0 when on, frame 1 otherwise, clamped by setSlotFrame.
        int count = handCounts[hand][0];
        int type;
        if (hand == 1)
        {
            type = 2;
        }
        else if (hand == 2)
        {
            type = 3;
        }
        else
        {
            type = 1;
        }
        for (int i = 0; i < count; i++)
        {
            int packed = packSlot(type, i);
            slotScanIndex = 0;
            int index;
            while ((index = findNextSlot(packed)) != -1)
            {
                if (getSlotKind(index) == 4)
                {
                    if (on)
                    {
                        setSlotFrame(index, 0);
                        continue;
                    }
                    setSlotFrame(index, 1);
                }
            }
        }
    }

    /**
     * Opens the popup with a text.
     */
    private void showPopup(int textId, String[] args, int x, int y, int width, int height, boolean qualifying, boolean selectable)
    {
        // A box that starts higher than two lines of the active font is pushed down to that line
        // and shortened by the same amount. With a font height of 12, a box at y 20 moves to 24
        // and loses 4 pixels of height.
        Font2 font = GameScreen.activeText;
        if (y < font.getHeight() << 1)
        {
            height -= (font.getHeight() << 1) - y;
            y = font.getHeight() << 1;
        }
        Device.resetInput();
        // With null args the text is shown as it is; otherwise Device.format fills it in from
        // args.
        if (args == null)
        {
            sprite.setItem(0, 1, Device.getText(textId), null, 0);
        }
        else
        {
            sprite.setItem(0, 1, Device.format(Device.getText(textId), args), null, 0);
        }
        sprite.setSize(width, height);
        sprite.layout();
        setSoftKeys();
        boxx = x;
        boxy = y;
        // popupQualifying decides which keys close the popup in update, and showPopup pauses the
        // state machine until it closes.
        popupQualifying = qualifying;
        buttonSelect = false;
        showPopup = true;
    }

    private static boolean canSplit(int hand)
    {
        // Needs a mode other than 2, no earlier split, exactly two player cards of equal rank, and
        // room for a second stake of firstTotal. That room is the credit balance when
        // useSecondaryCredits is set, and getBankroll otherwise.
        boolean result = false;
        if (mode != 2)
        {
            if (!secondSplit && (handCounts[1][0] == 2 && getRank(handCards[1][0]) == getRank(handCards[1][1]))
                && (useSecondaryCredits && firstTotal <= getCredits(true) || !useSecondaryCredits && firstTotal <= getBankroll(false)))
            {
                result = true;
            }
        }
        return result;
    }

    private static boolean canDouble(int hand)
    {
        // Needs a mode other than 2, a hand not yet doubled, exactly two cards worth 9, 10 or 11,
        // and the hand's stake affordable again. 5 + 6 = 11 qualifies; A + 9 counts as 20 and does
        // not.
        boolean result = false;
        if (mode != 2 && (hand == 1 && !firstDouble || hand == 2 && !secondDouble))
        {
            int value = getHandValue(hand);
            if (handCounts[hand][0] == 2 && (value == 9 || value == 10 || value == 11)
                && (hand == 1 ? firstTotal : secondTotal) <= getBankroll(false))
            {
                result = true;
            }
        }
        return result;
    }

    private static boolean canSurrender(int hand)
    {
        // Surrender exists only in mode 2, and only on a two-card hand.
        if (mode == 2 && handCounts[hand][0] == 2)
        {
            return true;
        }
        return false;
    }

    private static final int getBankroll(boolean realCredits)
    {
        int credits;
        // Modes 1 and 2 play from the session's chips. Only mode 0, or realCredits, uses the
        // real credit balance.
        if (mode != 0 && !realCredits)
        {
            credits = chips;
        }
        else
        {
            credits = getCredits(true);
        }
        return credits;
    }

    private static final void payOut(int amount, boolean realCredits)
    {
        // Every payout is added to wagersMade, including zero insurance returns, pushes and the
        // prize.
        if (mode != 0 && !realCredits)
        {
            chips += amount;
        }
        else
        {
            addCredits(amount, true);
        }
        wagersMade += amount;
    }

    private static final void removeStake(int amount, boolean realCredits)
    {
        // Callers check affordability first, as canSplit, canDouble and the insurance offer do.
        if (mode != 0 && !realCredits)
        {
            chips -= amount;
            return;
        }
        takeCredits(amount);
    }

    private static int currentBet()
    {
        if (mode == 2)
        {
            // Mode 2 doubles the bet each round: with firstBet 10, round 0 bets 10, round 1 bets
            // 20, round 2 bets 40. A large round value overflows the shift.
            return (1 << round) * firstBet;
        }
        // Modes 0 and 1 stake defaultBet every round.
        return defaultBet;
    }

    /**
     * Returns whether the hand beats the dealer
     * @param hand The number of the hand to check
     */
    private static boolean isWinner(int hand)
    {
        // Blackjack or 5-card-charlie
        if (isBlackjack(hand) || isCharlie(hand))
        {
            // A blackjack or charlie wins before any other test, so it wins even against a dealer
            // blackjack.
            return true;
        }

        // Dealer blackjack
        if (isBlackjack(0))
        {
            return false;
        }

        // Loser automatically
        if (getHandValue(hand) > 21)
        {
            // A player bust loses even when the dealer also busts, because this test comes before
            // the dealer bust test.
            return false;
        }

        // Dealer busted
        if (getHandValue(0) > 21)
        {
            return true;
        }
        // Player has bigger hand
        else if (getHandValue(hand) > getHandValue(0))
        {
            return true;
        }
        // Equal hands win in the third mode
        else if (isTied(hand) && mode == 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns whether the hand ties with the dealer
     */
    private static boolean isTied(int hand)
    {
        // A blackjack on either side rules out a push. Otherwise equal totals of 21 or less push,
        // such as 19 against 19. A three-card 21 does not push against a dealer blackjack.
        if (isBlackjack(hand))
        {
            return false;
        }
        if (isBlackjack(0))
        {
            return false;
        }
        if (getHandValue(hand) <= 21 && getHandValue(hand) == getHandValue(0))
        {
            return true;
        }
        return false;
    }

    /**
     * Packs a slot type.
     * @param pre		The card group
     * @param hand		The card index
     * @return the packed type
     */
    private static int packSlot(int pre, int hand)
    {
        // Group in the upper 16 bits, card index in the lower 16: packSlot(1, 1) = 65537, the
        // dealer's second card.
        return (pre << 16) | (hand & 0xffff);
    }

    /**
     * Gets the type associated with a slot
     * @param slot the slot index
     * @return the type
     */
    private static final int getSlotType(int slot)
    {
        return slots[slot][12];
    }

    /**
     * Gets the track associated with a slot
     * @param slot the slot index
     * @return the track kind
     */
    private static final int getSlotKind(int slot)
    {
        return slots[slot][7];
    }

    /**
     * Gets the animation duration of a slot
     * @param slot the slot index
     * @return the duration
     */
    private static final int getSlotCapacity(int slot)
    {
        return slots[slot][6];
    }

    /**
     * Sets the state of a slot.
     * @param slot the slot index
     * @param op the state
     */
    private static final void setSlotState(int slot, int op)
    {
        slots[slot][0] = op;
    }

    /**
     * Sets the elapsed time of a slot.
     * @param slot the slot index
     * @param value the new value
     */
    private static final void setSlotValue(int slot, int value)
    {
        // Negative times clamp to 0.
        slots[slot][5] = Math.max(0, value);
    }

    /**
     * Sets the frame of a slot.
     * @param slot the slot index
     * @param op the frame
     */
    private static final void setSlotFrame(int slot, int op)
    {
        // The frame is clamped to the range from 0 to the track's last frame, so frame 5 on a
        // two-frame track becomes 1.
        slots[slot][2] = Math.max(0, Math.min(op, getTrack(slots[slot][7]).getFrameCount() - 1));
    }

    /**
     * Determines if a slot is available to be reused
     * @param slot the slot index
     */
    private static final boolean isSlotFree(int slot)
    {
        if (slots[slot][0] == 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Determines if a slot animates by time
     * @param slot the slot index
     */
    private static final boolean isSlotAnimated(int slot)
    {
        if (slots[slot][10] == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Determines if a slot stays after its animation
     * @param slot the slot index
     */
    private static final boolean isSlotRepeating(int slot)
    {
        if (slots[slot][11] == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Gets the track for a sprite kind.
     * @param kind	The sprite kind
     * @return The sprite track, or null.
     */
    private static Sprite getTrack(int kind)
    {
        // Kind 3 and unknown kinds give null. layoutSprite and chipSprite are not slot tracks.
        Sprite component = null;
        switch (kind)
        {
            case 1:
                component = dealerCardSprite;
                break;
            case 2:
                component = playerCardSprite;
                break;
            case 4:
                component = flipSprite;
                break;
            case 5:
                component = cardFaceSprite;
                break;
            case 6:
                component = splitCardSprite;
                break;
            case 7:
                component = collectSprite;
                break;
            case 8:
                component = holeCardSprite;
                break;
            default:
                break;
        }
        return component;
    }

    /**
     * Marks a slot as waited for.
     * @param slot the slot index
     */
    private static final void markSlotActive(int slot)
    {
        // Slots 0 to 31 use bits of slotShow1; slot 32 uses bit 0 of slotShow2.
        if (slot < 32)
        {
            slotShow1 |= 1 << slot;
            return;
        }
        slotShow2 |= 1 << (slot - 32);
    }

    /**
     * Clears the in-use bit of a slot.
     * @param slot the slot index
     */
    private static final void clearSlotActive(int slot)
    {
        if (slot < 32)
        {
            slotActive1 &= ~(1 << slot);
            return;
        }
        slotActive2 &= ~(1 << (slot - 32));
    }

    /**
     * Finds the next used slot of a type, starting at slotScanIndex.
     * @param type The packed slot type
     * @return The slot index, or -1.
     */
    private static final int findNextSlot(int type)
    {
        // Resumes at slotScanIndex and leaves it just past the match, so repeated calls visit each
        // matching slot once. Once the scan returns -1, the cursor stays at 33 until a caller
        // resets it.
        int index = -1;

        while (slotScanIndex < 33)
        {
            if (!isSlotFree(slotScanIndex) && getSlotType(slotScanIndex) == type)
            {
                index = slotScanIndex++;
                break;
            }
            slotScanIndex++;
        }

        return index;
    }

    /**
     * Sets the track of a slot to its start frame.
     * @param slot the slot index
     */
    private static final void rewindSlot(int slot)
    {
        int[] data;
        // Direction 2 starts at the track's last frame; every other direction starts at frame 0.
        int type = (data = slots[slot])[7];

        if (data[8] == 2)
        {
            getTrack(type).setFrame(getTrack(type).getFrameCount() - 1);
            return;
        }
        getTrack(type).setFrame(0);
    }

    /**
     * Takes a free slot and starts its animation.
     *
     * @return the slot index, or -1 when all slots are used
     */
    private static final int allocSlot(int state, int color, int animation, int frame, int x, int y, int kind,
                                       int direction, int loops, int duration, int type, int startFrame,
                                       boolean timed, boolean repeating, boolean waitFor)
    {
        // The first free slot in index order is taken. If none is free, nothing is set and -1 is
        // returned. The taken slot always gets its in-use bit, and its waited-for bit is set or
        // cleared by waitFor, so phase 34 waits only for slots that asked for it.
        int freeSlot = -1;

        int index;
        for (index = 0; index < slots.length; index++)
        {
            if (isSlotFree(index))
            {
                freeSlot = index;
                break;
            }
        }

        if (freeSlot != -1)
        {
            slots[index][13] = color;
            slots[index][0] = state;
            slots[index][1] = animation;
            slots[index][2] = frame;
            slots[index][3] = x;
            slots[index][4] = y;
            slots[index][5] = 0;
            slots[index][6] = duration;
            slots[index][7] = kind;
            slots[index][8] = direction;
            slots[index][9] = loops;
            slots[index][10] = timed ? 1 : 0;
            slots[index][11] = repeating ? 1 : 0;
            slots[index][12] = type;
            slots[index][14] = startFrame;

            if (index < 32)
            {
                slotActive1 |= 1 << index;
            }
            else
            {
                slotActive2 |= 1 << (index - 32);
            }

            if (waitFor)
            {
                markSlotActive(index);
            }
            else
            {
                if (index < 32)
                {
                    slotShow1 &= ~(1 << index);
                }
                else
                {
                    slotShow2 &= ~(1 << (index - 32));
                }
            }

            // Timed slots start the track with 0 loops, because paintContent works out their frame
            // from the elapsed time. Untimed slots pass their loop count, with -1 passed as 1
            // while the slot itself repeats through rewindSlot.
            if (timed)
            {
                getTrack(kind).setAnimation(animation, 0, false);
            }
            else if (loops > -1)
            {
                getTrack(kind).setAnimation(animation, loops, false);
            }
            else
            {
                getTrack(kind).setAnimation(animation, 1, false);
            }

            // A zero start frame resets the track through rewindSlot. A direction of 2 then shows
            // the last frame instead of the first.
            if (frame != 0)
            {
                getTrack(kind).setFrame(Math.min(Math.max(0, frame), getTrack(kind).getFrameCount() - 1));
            }
            else
            {
                rewindSlot(index);
            }
        }
        return freeSlot;
    }

    /**
     * Frees all the slots.
     */
    private static void clearSlots()
    {
        // Freeing all 33 slots also clears their in-use bits; the waited-for masks are then
        // cleared as well.
        for (int i = 0; i < 33; i++)
        {
            freeSlot(i);
        }
        slotShow2 = 0;
        slotShow1 = 0;
    }

    /**
     * Turns off the slot and makes it available for reuse.
     * @param slot the slot index
     */
    private static final void freeSlot(int slot)
    {
        // A slot that is already free is left alone.
        if (!isSlotFree(slot))
        {
            setSlotState(slot, 5);
            clearSlotActive(slot);
        }
    }

    /**
     * Gets the z order of a slot
     */
    private static final int getSlotDepth(int slot)
    {
        // A free slot reports 1536, the base card depth.
        int mark = 1536;
        if (!isSlotFree(slot))
        {
            mark = slots[slot][13];
        }
        return mark;
    }

    /**
     * Gets the layout position of a card.
     * @param kind	The hand
     * @param index	The card index
     * @param x		true for the x coordinate, false for y
     * @return the coordinate
     */
    private static final int getLayoutCoord(int kind, int index, boolean x)
    {
        // Pairs 3, 8 and 13 start the dealer, player and split rows: row 0 uses 3, rows 2 and 4
        // use 13, and all others use 8. The x of player card 2, for example, is stageLayout[2 * (8
        // + 2)] = stageLayout[20], and its y is stageLayout[21]. index must stay below 5.
        int off;
        switch (kind)
        {
            case 0:
                off = 3;
                break;
            case 2:
            case 4:
                off = 13;
                break;
            default:
                off = 8;
                break;
        }
        int ret;
        if (x)
        {
            ret = stageLayout[2 * (off + index)];
        }
        else
        {
            ret = stageLayout[(2 * (off + index)) + 1];
        }
        return ret;
    }

    public final void paintContent(Graphics g)
    {
        // Painting order sets what covers what: felt, bet piles and their amounts, slots sorted by
        // depth, hand totals, the dealer total, then the popup or the lives.
        int width = Device.getWidth();
        int height = Device.getHeight();

        g.setColor(0x516139);
        g.fillRect(0, 0, width, height);

        // Chips
        int[] totals = bets;
        // A pile is drawn only when its total is above zero, so a total of 0 or -1 shows nothing.
        for (int i = 0; i <= 2; i++)
        {
            if (totals[i] > 0)
            {
                chipSprite.paint(g, stageLayout[2 * i] + centerX, stageLayout[2 * i + 1] + centerY);
            }
        }

        // Bet amounts
        for (int i = 0; i <= 2; i++)
        {
            if (totals[i] > 0)
            {
                // The amount sits 8 pixels below the lower of two values: the pile's layout y, and
                // panelY minus half the height of sprites minus (2 - i) chip heights. Its x is
                // kept at least half the text width from the left edge, so the centred text is not
                // cut off.
                int labelY = Math.min(stageLayout[2 * i + 1], panelY - (sprites.getHeight() >> 1) - (2 - i) * chipSprite.getHeight()) + 8 + centerY;
                GameScreen.primaryText.drawString(g, Integer.toString(totals[i]),
                    Math.max(GameScreen.primaryText.stringWidth(Integer.toString(totals[i])) >> 1, stageLayout[2 * i] + centerX), labelY,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Bubble sort of the packed [z order, index] pairs
        for (int i = 0, j = 0; i < slotOrder.length; i += 2, j++)
        {
            // Pairs of [depth, slot index] are built for all 33 slots, free ones included. The
            // strict > swap keeps equal depths in slot order, and later entries draw on top.
            slotOrder[i] = slots[j][13];
            slotOrder[i + 1] = j;
        }

        int[] order = slotOrder;
        for (int a = order.length - 2; a >= 0; a -= 2)
        {
            for (int b = 2; b <= a; b += 2)
            {
                if (order[b - 2] > order[b])
                {
                    int tmpKey = order[b - 2];
                    int tmpIndex = order[(b - 2) + 1];
                    order[b - 2] = order[b];
                    order[(b - 2) + 1] = order[b + 1];
                    order[b] = tmpKey;
                    order[b + 1] = tmpIndex;
                }
            }
        }

        for (int i = 0; i < 33; i++)
        {
            int index = slotOrder[(i << 1) + 1];
            int[] slot = slots[index];

            // Free slots are skipped after sorting.
            if (!isSlotFree(index))
            {
                Sprite component = getTrack(getSlotKind(index));
                int origin = slot[12] >> 16;
                boolean withDeal = origin == 4 || origin == 5;

                // Frames of timed animations follow the elapsed time
                if (isSlotAnimated(index))
                {
                    component.setAnimation(slot[1], 0, false);

                    int frame;
                    // Slots with direction 4 and state 2 slots keep their stored frame; others
                    // derive it from elapsed time t and duration d. With n = frame count - start,
                    // forward frames are min(n * t / d + start, n - 1), and backward frames are
                    // max(-(n - 1) * t / d + n - 1, 0). With 6 frames, start 0, d 500 and t 250,
                    // the forward frame is 3.
                    if (slot[8] != 4 && slot[0] != 2)
                    {
                        int actualTime = slots[index][5];
                        frame = component.getFrameCount() - slot[14];

                        if (getSlotCapacity(index) > 0)
                        {
                            if (slot[8] == 2)
                            {
                                frame = slot[2] = Math.max(-(frame - 1) * actualTime / getSlotCapacity(index) + frame - 1, 0);
                            }
                            else
                            {
                                frame = slot[2] = Math.min(frame * actualTime / getSlotCapacity(index) + slot[14], frame - 1);
                            }
                        }
                        else if (slot[8] == 2)
                        {
                            frame = 0;
                        }
                        else
                        {
                            frame--;
                        }
                    }
                    else
                    {
                        frame = slot[2];
                    }

                    component.setFrame(frame);
                }

                int x = slot[3] + centerX;
                int y = slot[4] + centerY;

                int kind;
                // Cards on the player and split tracks draw 10 pixels higher, and groups 4 and 5
                // shift right by initialWidth.
                if ((kind = slot[7]) == 2 || kind == 6)
                {
                    y -= 10;
                }

                if (withDeal)
                {
                    x += initialWidth;
                }

                component.paint(g, x, y);
            }
        }

        // Hand totals
        switch (phase)
        {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 35:
            case 37:
            case 53:
            {
                // Totals show only once hand 1 has two cards, and not while a card is in flight
                // (phases 34 and 35), except during dealer draws. After a split, hand 1's total
                // also stays up while hand 2 draws, though not during collection.
                for (int side = 0; side <= (useSecondaryCredits ? 1 : 0); side++)
                {
                    boolean first = side == 0;
                    int based = first ? 0 : 2;
                    boolean split = first ? secondSplit : false;

                    if (handCounts[1][0] > 1 && (phase != 35 && phase != 34 || resultPhase == 17
                        || split && activeHand != based + 1 && returnPhase != 39 && returnPhase != 2))
                    {
                        paintHand(g, based + 1, handCounts[0][0] - 1);
                    }
                    if (split && handCounts[2][0] > 1 && (phase != 35 && phase != 34 || resultPhase == 17))
                    {
                        paintHand(g, based + 2, handCounts[0][0] - 1);
                    }
                }
                break;
            }
            default:
                break;
        }

        switch (phase)
        {
            case 17:
            case 18:
            case 19:
            {
                // The dealer total appears only after case 17 has run, so the hole card's value
                // stays hidden until the card is turned.
                if (dealerPlayed)
                {
                    paintHand(g, 0, handCounts[0][0] - 1);
                }
                break;
            }
            default:
                break;
        }

        if (showPopup)
        {
            sprite.paintAt(g, boxx, boxy);
        }
        else
        {
            // Remaining lives
            if (mode == 2)
            {
                // Lives are drawn right to left from the top-right corner, 5/4 of a star's width
                // apart. With a width of 8, three lives sit at width - 10, width - 20 and width -
                // 30.
                int singleSize = GameScreen.activeText.charWidth('*') * 5 / 4;
                for (int i = 0; i < lives; i++)
                {
                    GameScreen.activeText.drawChar(g, '*', width - singleSize - i * singleSize, 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static void paintHand(Graphics g, int based, int count)
    {
        // The total is drawn 20 pixels right of the hand's last card, found through
        // getLayoutCoord. The dealer's last index comes from count; hands 3 and 4 shift right by
        // initialWidth and up by one line of text.
        int val = 0;
        int cord = 0;
        int mod = 0;
        int off = 0;

        switch (based)
        {
            case 0:
                val = getHandValue(0);
                off = count;
                break;
            case 1:
                val = getHandValue(1);
                off = handCounts[1][0] - 1;
                cord = 0;
                break;
            case 2:
                val = getHandValue(2);
                off = handCounts[2][0] - 1;
                cord = 0;
                break;
            case 3:
                val = getHandValue(3);
                off = handCounts[3][0] - 1;
                cord = 0 + initialWidth;
                mod = GameScreen.primaryText.getHeight();
                break;
            case 4:
                val = getHandValue(4);
                off = handCounts[4][0] - 1;
                cord = 0 + initialWidth;
                mod = GameScreen.primaryText.getHeight();
                break;
            default:
                break;
        }

        int x = getLayoutCoord(based, off, true) + cord + centerX;
        int y = getLayoutCoord(based, off, false) + centerY - mod;

        GameScreen.primaryText.drawString(g, Integer.toString(val), x + 20, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds a card to a hand.
     * @param pre		The hand
     * @param hand		The card
     */
    private static void addCard(int pre, int hand)
    {
        // Appends the card and increments the count. Callers keep hands at five cards or fewer:
        // the deal block checks count < 5, and case 17 stops the dealer at five.
        handCards[pre][handCounts[pre][0]++] = hand;
    }

    /**
     * Determines if the hand is a blackjack
     * @param hand The number of the hand to check
     */
    private static boolean isBlackjack(int hand)
    {
        boolean blackjack;
        // Needs exactly two cards, at least one of them an ace, worth 21 in total. A + K counts; a
        // three-card 21 does not.
        if (handCounts[hand][0] == 2)
        {
            int aces = 0;
            int base = handCounts[hand][0];
            for (int j = 0; j < base; j++)
            {
                if (isAce(handCards[hand][j]))
                {
                    aces++;
                }
            }
            blackjack = aces > 0;
        }
        else
        {
            blackjack = false;
        }
        if (blackjack && getHandValue(hand) == 21)
        {
            return true;
        }
        return false;
    }

    /**
     * Determines if the hand is a five card charlie
     * @param hand The number of the hand to check
     */
    private static boolean isCharlie(int hand)
    {
        // Five cards worth less than 21, such as 2 + 3 + 4 + 5 + 6 = 20. A five-card 21 is not a
        // charlie.
        if (handCounts[hand][0] == 5 && getHandValue(hand) < 21)
        {
            return true;
        }
        return false;
    }

    /**
     * Calculates the score of a hand
     * @param hand The number of the hand
     */
    private static int getHandValue(int hand)
    {
        // Non-ace cards count their rank, capped at 10. Every ace counts 1, and one of them counts
        // 11 when the total stays at 21 or less. So A + A + 9 gives 9 + 1 + 11 = 21, and A + K + 5
        // gives 15 + 1 = 16.
        int temp = 0;
        int aces = 0;

        int base = handCounts[hand][0];
        for (int i = 0; i < base; i++)
        {
            int card;
            if (!isAce(card = handCards[hand][i]))
            {
                temp += Math.min(getRank(card), 10);
            }
            else
            {
                aces++;
            }
        }

        // One ace counts as 11 when it fits
        if (aces != 0)
        {
            if (temp + (aces - 1) < 11)
            {
                temp = temp + (aces - 1) + 11;
            }
            else
            {
                temp += aces;
            }
        }
        return temp;
    }

    /**
     * Number of loading steps
     */
    public final int getLoadStepCount()
    {
        // Matches cases 0 to 8 of loadStep.
        return 9;
    }

    // Loads the frames of a sprite.
    private static Frame[] loadFrames(int[] ids) throws IOException
    {
        // One Frame per id, in id order.
        Frame[] frames = new Frame[ids.length];

        for (int i = 0; i < ids.length; i++)
        {
            frames[i] = new Frame(ids[i], false);
        }

        return frames;
    }

    /**
     * Runs one loading step
     */
    public final void loadStep(int index)
    {
        // Steps must run in order: step 7 reads the layoutSprite loaded in step 1 to fill
        // stageLayout, and step 8 loads the strings that update and resetScroll need. An
        // IOException ends the step, and any fields it had not yet assigned keep their previous
        // values.
        try
        {
            switch (index)
            {
                case 0:
                {
                    break;
                }
                case 1:
                {
                    layoutSprite = new Sprite(loadFrames(layoutIds), false);
                    break;
                }
                case 2:
                {
                    dealerCardSprite = new Sprite(loadFrames(dealerCardIds), false);
                    break;
                }
                case 3:
                {
                    playerCardSprite = new Sprite(loadFrames(playerCardIds), false);
                    break;
                }
                case 4:
                {
                    splitCardSprite = new Sprite(loadFrames(splitCardIds), false);
                    break;
                }
                case 5:
                {
                    cardFaceSprite = new Sprite(loadFrames(cardFaceIds), false);
                    break;
                }
                case 6:
                {
                    flipSprite = new Sprite(loadFrames(flipIds), false);
                    break;
                }
                case 7:
                {
                    holeCardSprite = new Sprite(loadFrames(holeCardIds), false);
                    collectSprite = new Sprite(loadFrames(collectIds), false);
                    chipSprite = new Sprite(loadFrames(chipIds), false);

                    // Card positions come from the layout's anchors
                    stageLayout = new int[36];
                    stageSequence = new int[]
                        {
                            0, 2, 1, 12, 3, 4, 5, 6, 7, 17, 9, 10, 11, 8, 13, 14, 15, 16
                        };
                    // Anchors are read from animation 0 of the layout sprite. Anchor i goes to
                    // pair stageSequence[i], so anchor 3 goes to pair 12, stageLayout[24] and
                    // [25], the last player card.
                    layoutSprite.setAnimation(0, 0, false);
                    Anchor[] anchors = layoutSprite.getAnchors();
                    for (int i = 0; i < 18; i++)
                    {
                        Anchor location = anchors[i];
                        stageLayout[2 * stageSequence[i]] = location.x;
                        stageLayout[2 * stageSequence[i] + 1] = location.y;
                    }
                    break;
                }
                case 8:
                {
                    // Popup texts are split into lines with Game.splitText, while labels are kept
                    // whole for Device.format.
                    messages = new String[messageIds.length][];
                    labelStrings = new String[labelIds.length];
                    for (int i = 0; i < messageIds.length; i++)
                    {
                        messages[i] = Game.splitText(Device.getText(messageIds[i]));
                    }
                    for (int i = 0; i < labelIds.length; i++)
                    {
                        labelStrings[i] = Device.getText(labelIds[i]);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // Loading errors are ignored
        }
    }

    private static final void setTotal(boolean own, int slot, int value)
    {
        // own picks bets or oldBets. Only indices 0 to 2 are stored; any larger index is ignored.
        int[] totals = own ? bets : oldBets;
        if (slot <= 2)
        {
            totals[slot] = value;
        }
    }

    private static final void clearTotal(boolean own, int slot)
    {
        int[] totals = own ? bets : oldBets;
        if (slot <= 2)
        {
            totals[slot] = 0;
        }
    }

    private static final void clearTotals()
    {
        // Only bets is cleared; oldBets keeps its values.
        bets[0] = 0;
        bets[2] = 0;
        bets[1] = 0;
    }

    public final void resetScroll()
    {
        // Needs labelStrings from load step 8. hintLabel is created once and reused on later
        // calls, and it is sized from dialogWidth and dialogHeight after buildDialog runs.
        totalScroll = 0;
        scrollOffset = 0;
        if (hintLabel == null)
        {
            hintLabel = new GraphicsUtil();
        }
        hintLabel.init(1, 1, 0);
        hintLabel.setItem(0, 1, labelStrings[2], null, 0);
        buildDialog(false);
        hintLabel.setSize(dialogWidth, dialogHeight);
        hintLabel.setType(2);
        hintLabel.setFonts(GameScreen.secondaryText, GameScreen.secondaryText, GameScreen.secondaryText);
    }

    public final void paintOverlay(Graphics g)
    {
        // The hint text is drawn at the dialog's position, over what paintDialog drew.
        paintDialog(g);
        hintLabel.paintAt(g, dialogX, dialogY);
    }

    public final void scroll(int ms)
    {
        hintLabel.update(ms);
    }
}
