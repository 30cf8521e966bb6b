/*
 * Runs one round of a card-betting table as a phase-driven state machine. update() advances the
 * static phase field by one step per call and then ticks every running animation slot, while
 * paintContent() draws the board, bet chips, hand scores and all occupied slots in depth order.
 * Bets live in playerBets and dealerBets, cards in cardCounts and cardValues, and animations in
 * the 100-row slotData table with its bit masks. Dealing a card allocates a blocking slot and
 * waits in phase 34 until it ends; phase 35 then records the card, and phase 7 decides the next
 * draw. loadStep has to fill the sprites and layoutPos before start(), and start() has to run
 * before any slot is allocated.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Game {

	/**
	 * Current state-machine step; only the cases in update() change it, and phase 34 jumps to
	 * returnPhase once the blocking slots finish.
	 */
	private static int phase = 0;
	/**
	 * Where phase 9 goes on a left press; acceptPhase below is used on a right press.
	 */
	private static int declinePhase = 0;
	private static int acceptPhase = 0;
	/**
	 * Target of phases 10, 33 and 34, reset to -1 after use; paintContent hides hand scores while
	 * it is 2 or 39.
	 */
	private static int returnPhase = 0;
	/**
	 * Phase that 35 continues to after recording a dealt card; dealCard sets it to 7.
	 */
	private static int resumePhase = 0;
	private static int timer = 0;
	private static boolean tie = false;
	private static int winIndex = 0;
	private static int winBet = 0;
	private static int dealerWin = 0;
	private static int deckCount = 6;
	/**
	 * Set once the extra-bet offer has been made, so tryDoubleDown offers it at most once per
	 * round; phase 2 clears it.
	 */
	private static boolean doubleTaken = false;
	private static boolean halveBets = false;
	/**
	 * Index 0 pays when side 1 scores higher, index 1 when side 0 scores higher, and index 2 when
	 * the scores tie; dealerBets uses the same layout.
	 */
	private static int[] playerBets = new int[3];
	private static int[] dealerBets = new int[3];
	/**
	 * The card drawn by dealCard, its packed key and the index of its deal animation slot, all
	 * consumed by phase 35.
	 */
	private static int pendingValue = 0;
	private static int pendingSlot = 0;
	private static int pendingIndex = 0;
	private static int mode = 0;
	private static GraphicsUtil utils = new GraphicsUtil();
	private static int cardWidth = 0;
	private static String[][] labelLines;
	private static final int[] labelIds = {115, 198, 197, 199};
	private static String[] labelTexts;
	private static final int[] stringIds = {16};
	private static final int[] boardIds = {65632, -1, 65649};
	private static final int[] playerCardIds = {65620, 65591, 65582};
	private static final int[] cardIds = {65673, 65672, 65671};
	private static final int[] cardFaceIds = {65610};
	private static final int[] markerIds = {65581};
	private static final int[] digitIds = {65624};
	private static final int[] frameIds = {65590};
	private static final int[] chipIds = {65626};
	private static Sprite boardSprite;
	private static Sprite cardSprite;
	private static Sprite playerCardSprite;
	private static Sprite cardFaceSprite;
	private static Sprite buttonSprite;
	private static Sprite markerSprite;
	private static Sprite digitSprite;
	private static Sprite chipSprite;
	/**
	 * Map a card's place in a hand to the animation index used for its deal and clear slots; both
	 * orders are identities.
	 */
	private static final int [] orderA = {0, 1, 2, 3, 4, 5, 6};
	private static final int [] orderB = {0, 1, 2, 3, 4, 5, 6};
	// per slot: [0] state (1 running, 2 fixed frame, 4 finished, 5 free), [1] animation, [2] frame,
	// [3] x, [4] y, [5] elapsed, [6] duration, [7] sprite kind, [8] play mode, [9] loops,
	// [10] timed, [11] repeating, [12] key, [13] image/depth, [14] first frame, [15] effect
	private static int[][] slotData = new int[100][16];
	// bit masks of active slots
	private static int activeLow = 0;
	private static int activeHigh = 0;
	// bit masks of slots that have to finish before the state machine goes on
	private static int flagLow = 0;
	private static int flagHigh = 0;
	/**
	 * Cursor shared by findSlot calls; set to 0 before starting a new search.
	 */
	private static int scanIndex;
	/**
	 * Holds 100 (depth, slot index) pairs, rebuilt on every paint.
	 */
	private static int[] sortBuffer = new int[200];
	private static int laneCount = 4;
	private static int cardsPerLane = 3;
	/**
	 * cardCounts[side][0] is the number of cards in that hand, and cardValues[side] holds up to
	 * three card values; only sides 0 and 1 are used.
	 */
	private static int[][] cardCounts = new int[laneCount][1];
	private static int[][] cardValues = new int[laneCount][cardsPerLane];
	/**
	 * Filled in loadStep 7 with 14 board anchors as x,y pairs: anchors 0 to 5 are bet spots, 6 to
	 * 8 and 9 to 11 the card places of side 1 and side 0, and 12 and 13 the score places of side 0
	 * and side 1.
	 */
	private static int[] layoutPos;
	/**
	 * Amounts shown beside the six bet spots: 0 to 2 are player bets and 3 to 5 dealer bets; a
	 * value of zero hides the spot.
	 */
	private static int[] previewValues = new int[6];
	private static GraphicsUtil dialogPanel;
	
	/**
	 * Resets all round state and frees every slot. buttonSprite must already be loaded by loadStep
	 * 6, since its height sets cardWidth. centerX centres a 176-pixel layout and is clamped at 0
	 * on narrower screens.
	 */
	public final void start() {
		phase = 0; returnPhase = 0;
		timer = 0; pendingIndex = -1;
		activeHigh = 0; activeLow = 0;
		flagHigh = 0; flagLow = 0;
		resetSlots();
		clearPreviews();
		utils.init(1, 1, 1); utils.setType(1);
		utils.setFonts(GameScreen.primaryText, GameScreen.secondaryText, GameScreen.secondaryText);
		cardWidth = buttonSprite.getHeight();
		centerX = Math.max((Device.getWidth() - 176) >> 1, 0);
		centerY = 0;
	}

	/**
	 * Releases each sprite and drops the layout and text tables; loadStep has to run again before
	 * start() or any painting.
	 */
	public final void unload() {
		releaseSprite(boardSprite);
		releaseSprite(cardSprite);
		releaseSprite(playerCardSprite);
		releaseSprite(cardFaceSprite);
		releaseSprite(buttonSprite);
		releaseSprite(markerSprite);
		releaseSprite(digitSprite);
		releaseSprite(chipSprite);
		boardSprite = null;
		cardSprite = null;
		playerCardSprite = null;
		cardFaceSprite = null;
		buttonSprite = null;
		markerSprite = null;
		digitSprite = null;
		chipSprite = null;
		layoutPos = null;
		labelLines = null;
		labelTexts = null;
	}

	/**
	 * A mode of 1 enables the extra-bet offer in tryDoubleDown; any other value disables it.
	 */
	public final void setMode(int value) {
		mode = value;
	}
	
	private static void clearBets() { 
		for (int i = 0; i < 3; ++i) {
			playerBets[i] = 0;
			dealerBets[i] = 0;
		}
	}
	
	/**
	 * Indices 6 and above are ignored.
	 */
	private static final void setPreview(int index, int value) {
		if (index < 6) {
			previewValues[index] = value;
		}
	}
	
	private static final void clearPreview(int index) {
		if (index < 6) {
			previewValues[index] = 0;
		}
	}

	private static final void clearPreviews() {
		for (int i = 0; i < 6; ++i) {
			previewValues[i] = 0;
		}
	}
	
	/**
	 * Executes one step of the phase machine, then advances the slot animations by elapsed
	 * milliseconds. Returns 1 at once in phase 2 when credits are below betStep; phase 8 sets its
	 * result from timer and input; every other path returns 0.
	 */
	public final int update(int elapsed) {
		if (phase == 2) {
			if (getCredits(true) < betStep) {
				return 1;
			}
		}

		// While help is on, phases 1, 2 and 9 each try to open their own help dialog before the
		// step runs.
		if (showHelp) {
			switch (phase) {
			case 1:
				GameScreen.tryOpenDialog(52);
				break;
			case 2:
				GameScreen.tryOpenDialog(54);
				break;
			case 9:
				GameScreen.tryOpenDialog(53);
				break;
			default:
				break;
			}
		}

		timer = Math.min(0, timer + elapsed);
		int result = 0;
		switch (phase) {
		case 0:
			// Phase 0 resets the minimum bet and loads betStep into the bet control, then goes on
			// to phase 1.
			setMinBet(0);
			setBet(betStep, true);
			phase = 1;
			break;
		case 1:
			// Phase 1 starts a fresh round with no bets and no previews.
			clearBets();
			phase = 2;
			clearPreviews();
			break;
		case 2: {
			// Phase 2 keeps the previous round's player bets as a repeat, and drops them only when
			// the balance cannot cover them.
			for (int i = 0; i < 3; ++i) {
				dealerBets[i] = 0;
			}

			resetSlots();
			doubleTaken = false;
			int balance = getCredits(true);
			if (totalPlayerBet() > balance) {
				setBet(0, true);
				clearBets();
			}

			// With no bets the player picks new ones in phase 3; otherwise the kept bets are shown
			// and staked at once in phase 4.
			if (totalPlayerBet() == 0) {
				setLanes(9, 8, 13, 14, 21);
				setActive(true);
				setDetailsEnabled(true);
				phase = 3;
				maxSteps = 3;
				currentIndex = 0;
				setBet(0, true);
			} else {
				for (int i = 0; i < 3; ++i) {
					if (playerBets[i] > 0) {
						setPreview(i, playerBets[i]);
					}
				}

				Device.playSound(65545, 1);
				phase = 4;
			}
			break;
		}
		case 3: {
			// previous is the bet control before this pass; it undoes edits to a locked bet and
			// detects a change that needs the previews redrawn.
			int previous = getBet(true);
			if (isBetConfirmed() && totalPlayerBet() > 0) {
				phase = 4;
			}

			// the first two bets exclude each other
			boolean editable;
			switch (currentIndex) {
			case 0:
				editable = playerBets[1] == 0;
				break;
			case 1:
				editable = playerBets[0] == 0;
				break;
			case 2:
				editable = true;
				break;
			default:
				editable = true;
				break;
			}

			if (editable) {
				// When the cursor has moved to another bet, the control is loaded from that bet;
				// while the cursor stays, the control's value is copied into the bet.
				if (currentIndex != lastIndex) {
					setBet(playerBets[currentIndex], true);
				} else {
					playerBets[currentIndex] = getBet(true);
				}
			} else {
				setBet(previous, true);
			}

			// Caps the total at getMaxBet by lowering the control by the excess. With a maximum of
			// 100 and bets of 60, 0 and 50, the control drops by 10, and the lowered value reaches
			// playerBets on the next pass if the cursor stays.
			if (totalPlayerBet() > getMaxBet(true)) {
				setBet(getBet(true) - (totalPlayerBet() - getMaxBet(true)), true);
			}

			if (previous != getBet(true)) {
				for (int i = 0; i <= 2; ++i) {
					setPreview(i, playerBets[i]);
				}
			}
			break;
		}
		case 4:
			setLanes(30, 30, 30, 30, 30);
			setActive(true);
			setDetailsEnabled(false);
			setBet(totalPlayerBet(), true);
			// Phase 4 takes both stakes from credits before any card is dealt.
			takeCredits(totalPlayerBet());
			takeCredits(totalDealerBet());
			phase = 5;
			break;
		case 5:
			phase = 6;
			break;
		case 6:
			// Phase 6 clears every lane's hand, then calls initData with deckCount and
			// shufflePacked before dealing starts.
			for (int lane = 0; lane < laneCount; ++lane) {
				for (int i = 0; i < 1; ++i) {
					cardCounts[lane][i] = 0;
				}

				for (int i = 0; i < cardsPerLane; ++i) {
					cardValues[lane][i] = 0;
				}
			}

			initData(0, deckCount);
			shufflePacked();
			Device.playSound(65546, 1);
			phase = 7;
			break;
		case 7: {
			// Deals alternately, side 1 first, while either side has fewer than two cards: equal
			// counts give side 1 the next card, otherwise side 0 catches up. Each dealCard call
			// leaves phase 7 and returns here through 34 and 35.
			int playerCount = cardCounts[1][0];
			int bankerCount = cardCounts[0][0];
			boolean sameCount = playerCount == bankerCount;
			if (sameCount && playerCount < 2) {
				dealCard(true, playerCount);
				break;
			}

			if (!sameCount && bankerCount < 2) {
				dealCard(false, bankerCount);
				break;
			}

			int playerScore = handScore(1);
			int bankerScore = handScore(0);
			// With side 1 on two cards, a score of 8 or 9 on either side ends the deal in phase
			// 18.
			if (playerCount == 2) {
				if (playerScore >= 8 || bankerScore >= 8) {
					phase = 18;
					break;
				}

				// Side 1 draws a third card on 0 to 5. tryDoubleDown may open the offer first; its
				// answer leads back to 7, so the draw happens on the next pass.
				if (playerScore <= 5) {
					if (!tryDoubleDown()) {
						dealCard(true, playerCount);
					}
					break;
				}

				// Side 1 stands on 6 or 7; side 0 then draws only on 0 to 5 while it holds two
				// cards.
				if (bankerScore > 5 || bankerCount != 2) {
					phase = 18;
					break;
				}

				if (!tryDoubleDown()) {
					dealCard(false, bankerCount);
				}
				break;
			}

			if (bankerCount == 2) {
				// whether side 0 draws depends on the third card of side 1
				int third = Math.min(getRank(cardValues[1][2]), 10);
				// The condition holds when side 0 stands. With a third card of 4 and a side-0
				// score of 5, the second clause fails, so side 0 draws; with a third card of 8 and
				// a score of 3, every clause passes, so it stands. Ranks above 10 count as 10, and
				// 1, 9 and 10 share one rule.
				if ((third != 2 && third != 3 || bankerScore > 4)
						&& (third != 4 && third != 5 || bankerScore > 5)
						&& (third != 6 && third != 7 || bankerScore > 6)
						&& (third != 8 || bankerScore > 2)
						&& (third != 9 && third != 10 && third != 1 || bankerScore > 3)) {
					phase = 18;
					break;
				}

				if (!tryDoubleDown()) {
					dealCard(false, bankerCount);
				}
				break;
			}

			// Any other combination of counts, such as both sides holding three cards, ends the
			// deal.
			phase = 18;
			break;
		}
		case 8:
			result = timer < 0 && (timer <= 1000 || !inputActive || !firePressed) ? 0 : 1;
			break;
		case 9:
			// Phase 9 waits for a left or right press answering the offer made by tryDoubleDown.
			if (inputActive && (leftPressed || rightPressed)) {
				if (leftPressed) {
					phase = declinePhase;
				} else {
					phase = acceptPhase;
				}

				setLaneDone(0, false);
				// The dealer bets are doubled as well when the comparison of dealer bets 0 and 1
				// matches the comparison of the two scores and the dealer credits cover
				// totalDealerBet. For example, dealer bets of 20 and 0 with side 1 ahead on score
				// are doubled.
				if ((dealerBets[0] > dealerBets[1]) == (handScore(1) > handScore(0))
						&& getCredits(false) >= totalDealerBet()) {
					doubleBets(2);
				}
			}
			break;
		case 10:
			doubleBets(1);
			// Sets a flag so that phase 38 halves the player bets after the round, undoing the
			// doubling done by doubleBets(1).
			halveBets = true;
			phase = returnPhase;
			returnPhase = -1;
			break;
		// Phase 18 settles the round: it resets the card frames, picks the winning bet by
		// comparing the scores, and credits its payout.
		case 18:
			resetCardFrames(1, true);
			resetCardFrames(0, true);
			tie = handScore(1) == handScore(0);
			if (handScore(1) > handScore(0)) {
				winIndex = 0;
				// The payout includes the stake: a winning side bet of 10 returns 20, and a tie
				// bet of 10 returns 80.
				winBet = playerBets[winIndex] << 1;
				dealerWin = dealerBets[winIndex] << 1;
			} else if (tie) {
				winIndex = 2;
				winBet = playerBets[winIndex] << 3;
				dealerWin = dealerBets[winIndex] << 3;
			} else {
				winIndex = 1;
				winBet = playerBets[winIndex] << 1;
				dealerWin = dealerBets[winIndex] << 1;
			}

			// Player winnings are credited first; the dealer credit passes true as its third
			// argument only when the player won nothing.
			if (winBet > 0) {
				int index = 0 + winIndex + 6;
				addWinnings(winBet, true, true);
				setPreview(index, winBet - playerBets[winIndex]);
				Device.playSound(65545, 1);
			}

			if (dealerWin > 0) {
				int index = 3 + winIndex + 6;
				addWinnings(dealerWin, false, winBet <= 0);
				setPreview(index, dealerWin - dealerBets[winIndex]);
			}

			setLanes(30, 30, 30, 15, 10);
			setActive(true);
			setDetailsEnabled(true);
			if (winBet > 0) {
				Device.playSound(65558, 1);
			} else {
				Device.playSound(65561, 1);
			}

			phase = 19;
			break;
		case 19:
			// Phase 19 waits for input: fire keeps the bets so phase 2 repeats them, and down
			// clears them so phase 2 asks for new ones. Both clear all six previews and go on to
			// phase 38.
			if (inputActive && downPressed) {
				clearBets();
			}

			if (inputActive && (firePressed || downPressed)) {
				setLanes(30, 30, 30, 30, 30);
				setActive(true);
				setDetailsEnabled(true);

				for (int i = 0; i <= 2; ++i) {
					clearPreview(i);
				}

				for (int i = 3; i <= 5; ++i) {
					clearPreview(i);
				}

				phase = 38;
			}
			break;
		case 33:
			if (inputActive && firePressed || timer == 0) {
				phase = returnPhase;
				returnPhase = -1;
			}
			break;
		case 34:
			// wait until all blocking slots have finished
			if ((activeLow & flagLow) == 0 && (activeHigh & flagHigh) == 0) {
				phase = returnPhase;
				returnPhase = -1;
			}
			break;
		case 35: {
			int side = 0;
			int effect = 0;
			// The upper half of the pending key is the lane, where 1 maps to side 0 and 2 to side
			// 1; the lower half is the card's place in the hand.
			switch (getLaneY(pendingIndex) >> 16 & 0xffff) {
			case 1:
				side = 0;
				break;
			case 2:
				side = 1;
				break;
			default:
				break;
			}

			int value = pendingValue;
			// Appends the card to its side. The third card gets transform 16384, which
			// paintContent applies together with a shift of cardWidth.
			cardValues[side][cardCounts[side][0]++] = value;
			if (cardCounts[side][0] == 3) {
				effect = 16384;
			}

			int lane = getLaneY(pendingIndex) & 0xffff;
			int x = getOffset(side, lane, true);
			int y = getOffset(side, lane, false);
			// Lays two non-blocking slots at the card's place: kind 4 from the frame sprite and
			// kind 5 showing the face, whose frame is suit*13 + rank - 1 (suit 2 and rank 1 give
			// frame 26). Both carry the pending key so that phase 38 can find them.
			allocSlot(1, getSlotDepth(pendingIndex), 0, 0, x, y, 4, 4, 0, 0, pendingSlot, 0, true, true,
					false, effect);
			allocSlot(2, getSlotDepth(pendingIndex), 0, getSuit(value) * 13 + getRank(value) - 1, x, y,
					5, 4, 0, 0, pendingSlot, 0, true, true, false, effect);
			// Frees the deal animation so that its blocking bit no longer holds up phase 34.
			freeSlot(pendingIndex);
			phase = resumePhase;
			break;
		}
		case 38:
			// Phase 38 clears the table. It defaults to phase 1, and any card it finds switches it
			// to wait in phase 34 before going to 39.
			phase = 1;
			if (halveBets) {
				for (int i = 0; i <= 2; ++i) {
					playerBets[i] /= 2;
				}

				halveBets = false;
			}

			for (int pass = 0; pass < 2; ++pass) {
				int side = pass == 0 ? 1 : 0;
				int lane = pass == 0 ? 2 : 1;

				// For each card, every slot with its key is freed, and one 200 ms blocking slot of
				// kind 7 replaces them at the last slot's position and depth.
				for (int card = 0; card < cardCounts[side][0]; ++card) {
					boolean found = false;
					int image = 0;
					int x = 0;
					int y = 0;
					scanIndex = 0;

					int slot;
					while ((slot = findSlot(packSlot(lane, card))) != -1) {
						found = true;
						x = pass == 2 && card == 1 ? getOffset(side, card, true) : slotData[slot][3];
						y = pass == 2 && card == 1 ? getOffset(side, card, false) : slotData[slot][4];
						image = getSlotDepth(slot);
						freeSlot(slot);
					}

					if (found) {
						allocSlot(1, image, 0, 0, x, y, 7, 2, 1, 200, packSlot(lane, card), 0, true, false,
								true, 0);
						phase = 34;
						returnPhase = 39;
					}
				}
			}
			break;
		case 39:
			// Phase 39 plays a 300 ms blocking clear animation for each card, side 1 with kind 2
			// and then side 0 with kind 1, and returns through phase 34 to phase 2 for the next
			// round.
			for (int pass = 0; pass < 2; ++pass) {
				int[] order;
				int kind;
				int side;
				int lane;
				switch (pass) {
				case 0:
					order = orderB;
					kind = 2;
					side = 1;
					lane = 2;
					break;
				default:
					order = orderA;
					kind = 1;
					side = 0;
					lane = 1;
					break;
				}

				for (int card = 0; card < cardCounts[side][0]; ++card) {
					allocSlot(1, card + 1536, order[card], 0, 0, 0, kind, 2, 1, 300, packSlot(lane, card), 2,
							true, false, true, 0);
				}
			}
			phase = 34;
			returnPhase = 2;
			break;
		default:
			break;
		}

		// Ticks only slots in state 1. A finished slot becomes state 4 and is freed, unless it is
		// repeating; a repeating slot stays drawn but drops out of the active mask, so it stops
		// blocking phase 34.
		for (int index = 0; index < 100; ++index) {
			int[] slot = slotData[index];
			if (slotData[index][0] == 1) {
				// Timed slots count elapsed time up to their duration, and paintContent turns that
				// count into a frame. A loop count of -1 restarts forever; other counts are
				// decremented and stop at 0.
				if (isSlotTimed(index)) {
					setSlotValue(index, Math.min(getSlotMax(index), slotData[index][5] + elapsed));
					if (slotData[index][5] == getSlotMax(index)) {
						if (slot[9] == -1) {
							setSlotValue(index, 0);
							rewindSlot(index);
						} else {
							slot[9] = Math.max(0, slot[9] - 1);
							if (slot[9] == 0) {
								setSlotState(index, 4);
								if (!isSlotRepeating(index)) {
									freeSlot(index);
								} else {
									clearSlotActive(index);
								}
							} else {
								setSlotValue(index, 0);
								rewindSlot(index);
							}
						}
					}
				} else {
					// Untimed slots advance the single shared Sprite of their kind, so all slots
					// of one kind step the same animation.
					Sprite sprite = getPanel(getSlotType(index));
					sprite.update(elapsed);
					if (sprite.isFinished()) {
						if (slot[9] == -1) {
							rewindSlot(index);
						} else {
							setSlotState(index, 4);
							if (!isSlotRepeating(index)) {
								freeSlot(index);
							} else {
								clearSlotActive(index);
							}
						}
					}
				}
			}
		}

		return result;
	}

	public final void onFrame(int delta) {
	}

	private static final int totalPlayerBet() {
		int total = 0;
		for (int i = 0; i < 3; ++i) {
			total += playerBets[i];
		}
		return total;
	}

	private static final int totalDealerBet() {
		int total = 0;
		for (int i = 0; i < 3; ++i) {
			total += dealerBets[i];
		}
		return total;
	}

	/**
	 * Draws the next card value with readNext, keys it by lane and hand place, and starts an
	 * untimed, blocking deal animation. The card itself is recorded later by phase 35, and the
	 * phase runs 34, then 35, then back to 7.
	 */
	private static void dealCard(boolean player, int index) {
		int layoutIndex;
		int kind;
		int laneId;
		int handIndex;

		if (player) {
			layoutIndex = orderB[index];
			kind = 2;
			laneId = 2;
			handIndex = index + 1536;
		} else {
			layoutIndex = orderA[index];
			kind = 1;
			laneId = 1;
			handIndex = index + 1536;
		}

		pendingValue = readNext();
		pendingSlot = packSlot(laneId, index);
		pendingIndex = allocSlot(1, handIndex, layoutIndex, 0, 0, 0, kind,
				1, 1, 0, pendingSlot, 0, false, true, true, 0);
		phase = 34;
		returnPhase = 35;
		resumePhase = 7;
	}

	/**
	 * Offers the extra bet at most once per round, only in mode 1, and only when credits cover the
	 * player bet total. A true result means no card was dealt: the answer leads to phase 7, or to
	 * phase 10, which then returns to 7.
	 */
	private static boolean tryDoubleDown() {
		if (mode == 1 && !doubleTaken && getCredits(true) >= totalPlayerBet()) {
			doubleTaken = true;
			setLanes(20, 22, 30, 30, 30);
			setActive(true);
			setDetailsEnabled(true);
			phase = 9;
			acceptPhase = 10;
			declinePhase = 7;
			returnPhase = 7;
			addLane(labelLines[0], 0, -1, Device.getHeight() / 6, false);
			return true;
		}

		return false;
	}

	/**
	 * Side 1 selects the player bets and any other value the dealer bets. A bet of 10 takes 10
	 * more credits and becomes 20.
	 */
	private static void doubleBets(int side) {
		int[] betArray = side == 1 ? playerBets : dealerBets;
		int offset = side == 1 ? 0 : 3;
		for (int i = 0; i <= 2; ++i) {
			takeCredits(betArray[i]);
			// Doubles each bet in place after taking the old amount, then refreshes its
			// preview; player previews use indices 0 to 2 and dealer previews 3 to 5.
			betArray[i] <<= 1;
			clearPreview(offset + i);
			setPreview(offset + i, betArray[i]);
		}
		if (side == 1) {
			setBet(totalPlayerBet(), true);
		} else {
			setBet(totalDealerBet(), false);
		}
	}

	/**
	 * Looks up every slot of each dealt card on that side by its key; only slots of kind 4 get
	 * their stored frame field rewritten.
	 */
	private static void resetCardFrames(int side, boolean keep) {
		int count = cardCounts[side][0];
		int hand = (side == 1) ? 2 : 1;
		for (int i = 0; i < count; ++i) {
			int key = packSlot(hand, i);
			scanIndex = 0;
			int slot;
			while ((slot = findSlot(key)) != -1) {
				if (getSlotType(slot) == 4) {
					slotData[slot][2] = Math.max(0, Math.min(0, getPanel(slotData[slot][7]).getFrameCount() - 1));
				}
			}
		}
	}

	/**
	 * The upper 16 bits hold high and the lower 16 bits hold low, so packSlot(2, 1) is 0x20001,
	 * which is 131073.
	 */
	private static int packSlot(int high, int low) {
		return high << 16 & -65536 | low & '\uffff';
	}

	/**
	 * Returns the packed key stored in column 12.
	 */
	private static final int getLaneY(int idx) {
		return slotData[idx][12];
	}

	private static final int getSlotType(int idx) {
		return slotData[idx][7];
	}

	private static final int getSlotMax(int idx) {
		return slotData[idx][6];
	}

	private static final void setSlotState(int idx, int value) {
		slotData[idx][0] = value;
	}

	private static final void setSlotValue(int idx, int value) {
		// Negative values are clamped to 0.
		slotData[idx][5] = Math.max(0, value);
	}

	/**
	 * State 5 marks a free slot; the zero-filled table has no free slots until resetSlots runs.
	 */
	private static final boolean isSlotEmpty(int idx) {
		return slotData[idx][0] == 5;
	}

	private static final boolean isSlotTimed(int idx) {
		return slotData[idx][10] == 1;
	}

	private static final boolean isSlotRepeating(int idx) {
		return slotData[idx][11] == 1;
	}

	/**
	 * Maps a slot kind to its shared sprite; kind 3 and any unlisted kind give null.
	 */
	private static Sprite getPanel(int kind) {
		Sprite sprite = null;
		switch (kind) {
		case 1:
			sprite = cardSprite;
			break;
		case 2:
			sprite = playerCardSprite;
			break;
		case 4:
			sprite = buttonSprite;
			break;
		case 5:
			sprite = cardFaceSprite;
			break;
		case 7:
			sprite = digitSprite;
			break;
		case 8:
			sprite = markerSprite;
			break;
		default:
			break;
		}

		return sprite;
	}

	/**
	 * Slots 32 and above use the high mask.
	 */
	private static final void clearSlotActive(int idx) {
		if (idx < 32) {
			activeLow &= ~(1 << idx);
		} else {
			activeHigh &= ~(1 << idx - 32);
		}
	}

	// continues the search at scanIndex
	private static final int findSlot(int key) {
		int foundIndex = -1;
		while (scanIndex < 100) {
			if (!isSlotEmpty(scanIndex) && getLaneY(scanIndex) == key) {
				foundIndex = scanIndex;
				scanIndex++;
				return foundIndex;
			}
			scanIndex++;
		}
		return foundIndex;
	}

	/**
	 * Play mode 2 runs backward, so it starts on the last frame; every other mode starts on frame
	 * 0.
	 */
	private static final void rewindSlot(int idx) {
		int kind = slotData[idx][7];
		if (slotData[idx][8] == 2) {
			getPanel(kind).setFrame(getPanel(kind).getFrameCount() - 1);
		} else {
			getPanel(kind).setFrame(0);
		}
	}

	/**
	 * Takes the lowest free slot and returns its index, or returns -1 with nothing changed when
	 * all 100 are in use. It sets the slot's active bit, sets or clears its blocking bit, and
	 * primes the shared sprite: timed slots pass 0 to setAnimation, and untimed ones pass their
	 * loop count, or 1 when that count is negative. A nonzero frame is clamped into the sprite's
	 * range, while frame 0 rewinds according to the play mode.
	 */
	private static final int allocSlot(int state, int image, int animation, int frame, int x, int y, int kind,
			int playMode, int loops, int duration, int key, int firstFrame, boolean timed, boolean repeating,
			boolean blocking, int effect) {
		int emptyIndex = -1;
		for (int i = 0; i < slotData.length; i++) {
			if (isSlotEmpty(i)) {
				emptyIndex = i;
				break;
			}
		}
		if (emptyIndex != -1) {
			int idx = emptyIndex;
			slotData[idx][13] = image;
			slotData[idx][0] = state;
			slotData[idx][1] = animation;
			slotData[idx][2] = frame;
			slotData[idx][3] = x;
			slotData[idx][4] = y;
			slotData[idx][5] = 0;
			slotData[idx][6] = duration;
			slotData[idx][7] = kind;
			slotData[idx][8] = playMode;
			slotData[idx][9] = loops;
			slotData[idx][10] = timed ? 1 : 0;
			slotData[idx][11] = repeating ? 1 : 0;
			slotData[idx][12] = key;
			slotData[idx][14] = firstFrame;
			slotData[idx][15] = effect;

			if (idx < 32) {
				activeLow |= (1 << idx);
			} else {
				activeHigh |= (1 << (idx - 32));
			}
			if (blocking) {
				if (idx < 32) {
					flagLow |= (1 << idx);
				} else {
					flagHigh |= (1 << (idx - 32));
				}
			} else {
				if (idx < 32) {
					flagLow &= ~(1 << idx);
				} else {
					flagHigh &= ~(1 << (idx - 32));
				}
			}

			if (timed) {
				getPanel(kind).setAnimation(animation, 0, false);
			} else if (loops > -1) {
				getPanel(kind).setAnimation(animation, loops, false);
			} else {
				getPanel(kind).setAnimation(animation, 1, false);
			}

			if (frame != 0) {
				getPanel(kind).setFrame(Math.min(Math.max(0, frame), getPanel(kind).getFrameCount() - 1));
			} else {
				rewindSlot(idx);
			}
		}

		return emptyIndex;
	}

	/**
	 * Frees all 100 slots and clears both blocking masks.
	 */
	private static void resetSlots() {
		for (int i = 0; i < 100; i++) {
			freeSlot(i);
		}
		flagHigh = 0;
		flagLow = 0;
	}

	private static final void freeSlot(int idx) {
		if (!isSlotEmpty(idx)) {
			setSlotState(idx, 5);
			clearSlotActive(idx);
		}
	}

	/**
	 * Empty slots report depth 1536, the base depth used for dealt cards.
	 */
	private static final int getSlotDepth(int idx) {
		int value = 1536;
		if (!isSlotEmpty(idx)) {
			value = slotData[idx][13];
		}
		return value;
	}

	/**
	 * Side 0 reads anchors 9 to 11 and any other side anchors 6 to 8; for example, side 1, card 2
	 * reads layoutPos[16] and layoutPos[17].
	 */
	private static final int getOffset(int side, int index, boolean x) {
		int value = 0;
		int border = 0;
		switch (side) {
		case 0:
			border = 9;
			break;
		default:
			border = 6;
		}

		if (x) {
			value = layoutPos[2 * (border + index)];
		} else {
			value = layoutPos[2 * (border + index) + 1];
		}

		return value;
	}

	/**
	 * Fills the background, then centres the board horizontally and places it no lower than panelY
	 * minus the heights of sprites and the board.
	 */
	public final void paintContent(Graphics g) {
		g.setColor(8136734);
		final int width = Device.getWidth();
		final int height = Device.getHeight();
		g.fillRect(0, 0, width, height);

		boardSprite.setAnimation(0, 0, false);
		centerX = width - boardSprite.getWidth() >> 1;
		centerY = Math.min(height - boardSprite.getHeight() >> 1,
				panelY - sprites.getHeight() - boardSprite.getHeight());
		boardSprite.paint(g, centerX, centerY);

		switch (phase) {
		// In phase 3, the board's animation 2 marks the bet spot under the cursor.
		case 3: {
			final int index = 0 + currentIndex;
			boardSprite.setAnimation(2, 0, false);
			boardSprite.paint(g, layoutPos[index << 1] + centerX,
					layoutPos[(index << 1) + 1] + centerY);
			break;
		}
		case 7:
		case 9:
		case 18:
		case 19:
		case 34:
		case 35:
		case 37:
			// Scores show while cards are on the table, but not during the clear phases 38 and 39,
			// which set returnPhase to 39 and 2.
			if (returnPhase != 2 && returnPhase != 39) {
				if (cardCounts[1][0] >= 1) {
					paintHand(g, 1, cardCounts[0][0] - 1);
				}

				if (cardCounts[0][0] >= 1) {
					paintHand(g, 0, cardCounts[0][0] - 1);
				}
			}
			break;
		default:
			break;
		}

		// Chips are drawn first so that the amounts print on top of them.
		for (int i = 0; i < 6; ++i) {
			if (previewValues[i] > 0) {
				chipSprite.paint(g, layoutPos[2 * i] + centerX, layoutPos[2 * i + 1] + centerY);
			}
		}

		for (int i = 0; i < 6; ++i) {
			if (previewValues[i] > 0) {
				int x;
				// Player amounts end at their anchor, clamped to the left edge; dealer amounts
				// start at it, clamped so they fit within the right edge. Anchor 20 is TOP|LEFT.
				if (i < 3) {
					x = Math.max(0, layoutPos[i << 1]
							- GameScreen.primaryText.stringWidth(Integer.toString(previewValues[i])) + centerX);
				} else {
					x = Math.min(Device.getWidth()
							- GameScreen.primaryText.stringWidth(Integer.toString(previewValues[i])),
							layoutPos[i << 1] + centerX);
				}

				GameScreen.primaryText.drawString(g, Integer.toString(previewValues[i]), x,
						layoutPos[(i << 1) + 1] - (GameScreen.primaryText.getHeight() >> 1) + centerY, 20);
			}
		}

		// pairs of (depth, slot index), sorted by depth
		int pos = 0;
		int slotIndex = 0;
		while (pos < sortBuffer.length) {
			sortBuffer[pos] = slotData[slotIndex][13];
			sortBuffer[pos + 1] = slotIndex;
			pos += 2;
			slotIndex++;
		}

		int[] array = sortBuffer;
		// Bubble sort over the pairs. The strict compare keeps equal depths in slot-index order,
		// and lower depths are drawn first, beneath the rest.
		for (int end = array.length - 2; end >= 0; end -= 2) {
			for (int j = 2; j <= end; j += 2) {
				if (array[j - 2] > array[j]) {
					int key = array[j - 2];
					int value = array[j - 2 + 1];
					array[j - 2] = array[j];
					array[j - 2 + 1] = array[j + 1];
					array[j] = key;
					array[j + 1] = value;
				}
			}
		}

		for (int n = 0; n < 100; ++n) {
			int index = sortBuffer[(n << 1) + 1];
			int[] slot = slotData[index];
			if (!isSlotEmpty(index)) {
				Sprite sprite = getPanel(getSlotType(index));
				// Timed slots pick their frame from their progress. With first frame 0, 5 frames,
				// duration 200 and 100 ms elapsed, forward play gives min(5*100/200, 4) = 2 and
				// reverse play (mode 2) gives max(-4*100/200 + 4, 0) = 2. Mode 4 or state 2 keeps
				// the stored frame, and a zero duration jumps straight to the end frame.
				if (isSlotTimed(index)) {
					sprite.setAnimation(slot[1], 0, false);
					int frame;
					if (slot[8] != 4 && slot[0] != 2) {
						int elapsed = slotData[index][5];
						int count = sprite.getFrameCount() - slot[14];
						if (getSlotMax(index) > 0) {
							if (slot[8] == 2) {
								frame = slot[2] = Math.max(-(count - 1) * elapsed / getSlotMax(index) + count - 1, 0);
							} else {
								frame = slot[2] = Math.min(count * elapsed / getSlotMax(index) + slot[14], count - 1);
							}
						} else if (slot[8] == 2) {
							frame = 0;
						} else {
							frame = count - 1;
						}
					} else {
						frame = slot[2];
					}

					sprite.setFrame(frame);
				}

				int x = slot[3] + centerX;
				int y = slot[4] + centerY;
				// Kind 2 slots are drawn 10 pixels higher.
				if (slot[7] == 2) {
					y -= 10;
				}
				int effect;
				// A slot with an effect is shifted right by cardWidth and drawn with that
				// transform, which is reset to 0 straight after so that later slots are
				// unaffected.
				if ((effect = slot[15]) != 0) {
					x += cardWidth;
					Device.getPainter().setTransform(effect);
				}

				sprite.paint(g, x, y);
				if (effect != 0) {
					Device.getPainter().setTransform(0);
				}
			}
		}
	}

	/**
	 * Draws the side's score at anchor 12 for side 0 or anchor 13 for side 1.
	 */
	private static void paintHand(Graphics g, int side, int index) {
		int score = 0;
		int lane = 0;
		switch (side) {
		case 0:
			score = handScore(0);
			lane = 12;
			break;
		case 1:
			score = handScore(1);
			lane = 13;
			break;
		default:
			break;
		}

		int x = layoutPos[lane << 1];
		int y = layoutPos[(lane << 1) + 1];
		GameScreen.primaryText.drawString(g, Integer.toString(score), x + centerX, y + centerY, 20);
	}

	/**
	 * Sums the card ranks, counting ranks above 10 as 10, and keeps the last digit: ranks 7 and 13
	 * give 17, so the score is 7.
	 */
	private static int handScore(int side) {
		int temp = 0;
		int count = cardCounts[side][0];
		for (int i = 0; i < count; i++) {
			temp += Math.min(getRank(cardValues[side][i]), 10);
		}

		return temp % 10;
	}

	/**
	 * Matches loadStep's steps 0 to 8; steps 0 and 4 load nothing.
	 */
	public final int getLoadStepCount() {
		return 9;
	}

	/**
	 * Each step builds some sprites or tables; step 7 needs boardSprite from step 1 to read its 14
	 * anchors. An IOException is swallowed and leaves that step's fields unassigned.
	 */
	public final void loadStep(int i) {
		try {
			switch (i) {
			case 0:
				return;
			case 1:
				boardSprite = new Sprite(loadFrames(boardIds), false);
				return;
			case 2:
				cardSprite = new Sprite(loadFrames(cardIds), false);
				return;
			case 3:
				playerCardSprite = new Sprite(loadFrames(playerCardIds), false);
				return;
			case 5:
				cardFaceSprite = new Sprite(loadFrames(cardFaceIds), false);
				return;
			case 6:
				buttonSprite = new Sprite(loadFrames(frameIds), false);
				return;
			case 7:
				markerSprite = new Sprite(loadFrames(markerIds), false);
				digitSprite = new Sprite(loadFrames(digitIds), false);
				chipSprite = new Sprite(loadFrames(chipIds), false);
				layoutPos = new int[28];
				boardSprite.setAnimation(0, 0, false);
				for (int i2 = 0; i2 < 14; i2++) {
					Anchor anchor = boardSprite.getAnchor(i2);
					layoutPos[i2 << 1] = anchor.x;
					layoutPos[(i2 << 1) + 1] = anchor.y;
				}
				return;
			case 8:
				labelLines = new String[labelIds.length][];
				labelTexts = new String[stringIds.length];
				for (int i2 = 0; i2 < labelIds.length; i2++)
					labelLines[i2] = splitText(Device.getText(labelIds[i2]));
				for (int i2 = 0; i2 < stringIds.length; i2++)
					labelTexts[i2] = Device.getText(stringIds[i2]);
				break;
			default:
				break;
			}
		} catch (IOException ex) {
		}
	}
	
	/**
	 * Rebuilds the overlay dialog with the first text from stringIds, reusing the panel once it
	 * has been created.
	 */
	public final void resetScroll() {
		totalScroll = 0;
		scrollOffset = 0;
		if (dialogPanel == null) {
			dialogPanel = new GraphicsUtil();
		}
		// Needs step 8 of loadStep to have run first, since labelTexts is filled there.
		String msg = labelTexts[0];
		dialogPanel.init(1, 1, 0);
		dialogPanel.setItem(0, 1, msg, null, 0);
		buildDialog(false);
		dialogPanel.setSize(dialogWidth, dialogHeight);
		dialogPanel.setType(2);
		dialogPanel.setFonts(GameScreen.secondaryText, GameScreen.secondaryText, GameScreen.secondaryText);
	}
	
	/**
	 * Draws the dialog frame and then the panel at dialogX, dialogY; resetScroll must have created
	 * dialogPanel first.
	 */
	public final void paintOverlay(Graphics g) {
		paintDialog(g);
		dialogPanel.paintAt(g, dialogX, dialogY);
	}
	
	public final void scroll(int delta) {
	}

	/**
	 * Builds one Frame per resource id, in the order of ids.
	 */
	private static Frame[] loadFrames(int[] ids) throws IOException {
		Frame[] frames = new Frame[ids.length];

		for (int i = 0; i < ids.length; ++i) {
			frames[i] = new Frame(ids[i], false);
		}

		return frames;
	}
}
