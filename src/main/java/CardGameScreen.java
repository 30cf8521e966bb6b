/*
 * Runs a five-card draw game in three modes, with all state kept in static fields. A phase number
 * drives update, paintContent and drawCards and changes only through changeState, while per-slot
 * states drive the deal and flip animations. The hand is the first five entries of the packed card
 * data, and replacement cards are swapped in from later five-entry blocks. After each deal
 * evaluateHand fills handAnalysis and picks a ruleTable row, whose multiplier sets the payout. A
 * win can be settled or put into a double-up on one extra card, and in mode 1 wins build a
 * multiplier streak.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CardGameScreen extends Game
{
  /**
   * Current phase. start sets 0 and changeState sets every later value. Values used: 0 opening
   * animation, 2 waiting for the bet, 3 waiting for isBetConfirmed, 4 first deal, 5 hold
   * selection, 6 transition, 7 and 16 first and second draw, 8 result, 9 to 12 double-up, 13 and
   * 14 end.
   */
  private static int phase;
  /**
   * Mode 0, 1 or 2. It is the column of ruleTable and the index into frames, spriteIds,
   * jokerCounts, playTime and playCounts. start enables bonusMode only for mode 1, and only mode 2
   * reaches a second draw.
   */
  private static int mode;
  private static String[][] messageLines2;
  private static final int[] messageIds = {
    -2, 194, 193, 136
  };
  private static String[] labels2;
  private static final int[] labelIds = {
    22, 190
  };
  

  /**
   * Payout multiplier per hand rank (row 0 to 15) and mode (column). evaluateHand tests only rows
   * that are nonzero for the mode, computePayout multiplies the bet by the entry, and loadStep
   * turns each entry into a label, so row 8 in mode 1 shows x25.
   */
  private static int[][] ruleTable = {
    { 0, 0, 0 }, { 0, 1, 1 }, { 1, 0, 0 }, { 1, 2, 1 }, 
    { 2, 3, 2 }, { 3, 4, 3 }, { 5, 6, 5 }, { 7, 9, 7 }, 
    { 17, 25, 17 }, { 50, 50, 50 }, { 0, 0, 0 }, 
    { 0, 0, 0 }, { 100, 0, 0 }, { 500, 0, 0 }, 
    { 0, 0, 0 }, { 750, 250, 750 } };
  


  /**
   * First argument to initData when phase 0 builds a new hand, one entry per mode.
   */
  private static int[][] jokerCounts = {
    { 2 }, { 0 }, { 0 } };
  


  private static String[][] ruleTexts;
  

  /**
   * Text ids of the rule descriptions, in the same order as the ruleTable rows. paintOverlay shows
   * only the rows with a positive multiplier.
   */
  private static int[] ruleTextIds = {
    117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 130, 131, 
    127, 128, 129, 132 };
  

  /**
   * Bit j belongs to slot j. Phases 0 and 8 clear it, phase 5 pre-sets it from the scored hand,
   * and the player toggles bits in phase 5.
   */
  private static int heldMask;
  
  /**
   * Slot under the hold cursor, 0 to 4, wrapping at both ends.
   */
  private static int cursor;
  
  /**
   * ruleTable row of the last evaluated hand, or -1 when no row matched or a double-up was lost.
   */
  private static int handRank;
  
  /**
   * Amount won by the current hand or double-up. settleWin pays it and then sets it back to 0.
   */
  private static int payout;
  
  /**
   * Running total shown in mode 1. Wins add to it and a won double-up doubles it. A lost double-up
   * or a collect sets it to 0.
   */
  private static int winnings;
  
  /**
   * Set when a bonus streak ends: the multiplier was already 8, a hand lost, or the winnings were
   * collected. Once it is set, phases 8 and 12 show and pay winnings rather than payout.
   */
  private static boolean doubled;
  
  /**
   * Double-up pick from phase 10: 0 for left, 1 for right.
   */
  private static int choice;
  
  /**
   * Double-up deals in the current run. Phase 2 resets it and a won double-up compares it with
   * maxDoubles.
   */
  private static int handCount;
  
  private static int dealIndex;
  
  /**
   * Test-mode toggle, flipped with the star key, that paints upcoming packed cards over the table.
   */
  private static boolean showNextCards;
  
  /**
   * Countdown in ticks. update lowers it by dt and stops at 0, and changeState clears it. Result
   * phases wait for it to reach 0, and fire in those phases can cut it to 0.
   */
  private static int delayTicks;
  
  private static int tickCount;
  
  /**
   * Bonus multiplier 1, 2, 4 or 8. It scales computePayout, and mode 1 shows it as payTable frame
   * 0 to 3.
   */
  private static int multiplier = 1;
  
  private static boolean bonusMode;
  
  /**
   * Lets deal and flip animations finish at once and stops paintContent from drawing. Fire sets it
   * during deals when showHelp is false. settleWin, a losing hand and a lost double-up clear it.
   */
  private static boolean fastForward;
  
  /**
   * Chooses phase 7 or 16 after hold selection. Phase 4 sets it and phase 7 clears it in mode 2,
   * so the second hold leads to the second draw.
   */
  private static boolean firstDraw = true;
  /**
   * Cache key for winningsText. -1 forces the first build.
   */
  private static int lastWinnings = -1;
  private static String winningsText;
  /**
   * On the first update after start, only pendingPhase is set to 0. changeState(0) then runs on
   * the following call.
   */
  private boolean firstFrame = true;
  private int pendingPhase = -1;
  
  private static Sprite backgroundSprite;
  private static Sprite buttonSprite;
  private static Sprite payTable = null;
  
  /**
   * Frame ids per mode. Entry 0 is painted over the cards and entry 1 behind them.
   */
  private static int[][] spriteIds = {
    { 65717, 65704 }, { 65718, 65704 }, { 65716, 65704 } };
  


  private static Sprite[][] frames = new Sprite[3][2];
  
  private static Sprite banner;
  private static Sprite cardFaces;
  /**
   * Index 0 is the card back, 1 the cursor marker and 2 the held marker in phase 5.
   */
  private static Sprite[] overlays = new Sprite[3];
  
  private static final int[] overlayIds = {
    65655, 65721, 65720 };
  

  private static Sprite selector;
  /**
   * Slots 0 to 4 hold each slot's deal animation, 5 and 6 the flip animations, 7 the phase 0
   * animation and 8 the table painted in every other phase.
   */
  private static Sprite[] cardSprites = new Sprite[9];
  
  // card image ids
  private static int[] cardIds = {
    65659, 65652, 65657, 65654, 65658, 65651, 65651, 65650, 65656 };
  
  /**
   * Per-slot animation state: 0 empty, 1 dealing, 7 face down, 2 flipping, 6 face up.
   */
  private static int[] slotStates;
  
  /**
   * Ticks since the last changeState or the last card dealt. It paces deals at 300 ticks and the
   * phase 6 slide at 500.
   */
  private static int idleTicks;
  
  private static int nextPhase;
  
  /**
   * Which of cardSprites 5 or 6 the flip in progress uses. setSlotState chooses it.
   */
  private static int flipIndex;
  
  /**
   * Filled by evaluateHand: the five hand cards sorted by ascending ace-high value.
   */
  private static int[] handCards = new int[5];
  /**
   * Written by evaluateHand. [0],[1] hold the count and value of the largest run of equal values
   * and [2],[3] the second run, with count 0 and value -1 when absent. [4] is the shared suit or
   * -1, [5] the number of value-0 cards (mode 0 only, else 0), [6] the straight top or 0, and [7]
   * the highest value.
   */
  private static int[] handAnalysis = new int[8];
  /**
   * Statistics kept across rounds. settleWin updates the win figures when showHelp is set, and
   * phases 10 and 12 count double-up deals and wins.
   */
  private static int totalWinnings;
  private static int maxWin;
  private static int doubleCount;
  private static int dealCount;
  private static int maxDoubles;
  private static int winCount;
  
  /**
   * Per-mode elapsed time added by onFrame, and per-mode deal counts added in phase 4.
   */
  private static int[] playTime = new int[3];
  private static int[] playCounts = new int[3];
  private static String[] rankLabels;
  

  /**
   * Resets the round money, the multiplier and the timer, then sets bonusMode from mode. The bet
   * is capped at the current balance. The opening phase really starts on the second update,
   * through pendingPhase.
   */
  public final void start()
  {
    if (resetCounter == 0) {
      resetCounter = 1;
    }
    winnings = 0;
    multiplier = 1;
    payout = 0;
    tickCount = 0;
    firstFrame = true;
    if (mode == 1) {
      bonusMode = true;
    } else {
      bonusMode = false;
    }
    // centerX and centerY are the origin for every sprite and card drawn here. centerY sits 8
    // pixels below the middle of the screen.
    centerY = (Device.getHeight() >> 1) + 8;
    setActive(true);
    setDetailsEnabled(true);
    setBet(Math.min(Game.getCredits(true), Game.getBet(true)), true);
    resetAnimations(false);
    phase = 0;
  }
  

  public final void paintContent(Graphics g)
  {
    // Nothing is drawn while animations are being skipped.
    if (fastForward) {
      return;
    }
    GraphicsUtil.fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 8786092, 0, 4);
    
    frames[mode][1].paint(g, centerX, centerY);
    if (mode == 1) {
      // i2 becomes log2 of multiplier: 1 gives frame 0, 2 frame 1, 4 frame 2 and 8 frame 3.
      int i2 = 0;
      for (int i = multiplier; i >= 2; i /= 2) {
        i2++;
      }
      payTable.setAnimation(0, 0, false);
      payTable.paint(g, centerX, centerY);
      Anchor l = payTable.getAnchor(0);
      GameScreen.primaryText.drawString(g, labels2[0], 
        l.x + centerX, 
        l.y + centerY, 
        20);
      // The string is rebuilt only when winnings has changed since the last paint.
      if (lastWinnings != winnings) {
        winningsText = ("$" + winnings);
        lastWinnings = winnings;
      }
      // Winnings go at the pay table's second anchor if it has one, otherwise 13 pixels below the
      // label.
      if (payTable.getAnchors().length >= 2) {
        Anchor k = payTable.getAnchor(1);
        GameScreen.activeText.drawString(g, winningsText, k.x + centerX, 
          k.y + centerY, 20);
      } else {
        GameScreen.activeText.drawString(g, winningsText, l.x + centerX, 
          l.y + centerY + 13, 20);
      }
      payTable.setAnimation(1, 0, false);
      payTable.setFrame(i2);
      payTable.paint(g, centerX, centerY);
    }
    
    // Sprite 7 plays only in phase 0. Sprite 8 is the table in every other phase.
    cardSprites[(phase == 0 ? 7 : 8)].paint(g, centerX, centerY);
    drawCards(g);
    if (phase == 5) {
      // Slot x is -37 + 15 * index from centerX, so slot 0 sits at -37 and slot 4 at +23. Held
      // slots get overlays[2] and the cursor slot gets overlays[1].
      for (int i1 = 0; i1 < 5; i1++) {
        if (!isReplaced(i1)) {
          overlays[2].paint(g, -37 + i1 * 15 + centerX, 
            6 + centerY);
        }
      }
      overlays[1].paint(g, -37 + cursor * 15 + centerX, 
        6 + centerY);
    }
    frames[mode][0].paint(g, centerX, centerY);
    backgroundSprite.paint(g, centerX, centerY);
    buttonSprite.paint(g, centerX, centerY);
    banner.paint(g, centerX, centerY);
    // In phase 5 the test view draws entries 5 to 9 of the packed data over the hand. In phase 10
    // it draws entry 2, which by then holds the double-up card.
    if (testMode && showNextCards) {
      if (phase == 5) {
        for (int j = 5; j < 10; j++) {
          int i = readPacked(j);
          drawCard(g, -37 + (j - 5) * 15 + centerX, 5 + centerY, i, true, false);
        }
      }
      if (phase == 10) {
        drawCard(g, -7 + centerX, 5 + centerY, readPacked(2), true, false);
      }
    }
  }
  


  public final int update(int dt)
  {
    // Returns 1, meaning there are not enough funds, when the balance is below betStep on the
    // clocks in use and no round is in progress. A bonus streak with a multiplier above 1 is
    // exempt, so the run can continue.
    boolean flag = !((getCredits(true) >= betStep) && (!useSecondaryCredits || (getCredits(false) >= betStep)) || (phase != 0));
    if ((bonusMode) && (multiplier > 1)) {
      flag = false;
    }
    if (flag) {
      return 1;
    }
    // Input is read only when inputActive is set, except in phase 3, which is always polled for
    // isBetConfirmed.
    if (inputActive || (phase == 3)) {
      switch (phase)
      {
      case 2: 
        // Fire takes the bet and deals. Down opens the bet step, but only outside a bonus streak.
        if (firePressed) {
          takeCredits(getBet(showHelp));
          changeState(4);
        } else if (downPressed) {
          if ((showHelp) && (multiplier <= 1)) {
            changeState(3);
          }
        }
        break;
      case 3: 
        if (isBetConfirmed()) {
          changeState(2);
        }
        
        break;
      case 4: 
      case 7: 
        // Fire during a deal skips the animation only when showHelp is false.
        if ((firePressed) && (!showHelp)) {
          fastForward = true;
        }
        break;
      case 5: 
        if ((firePressed) || (fastForward)) {
          // With fastForward already set, this branch runs without a key press and moves straight
          // to the next draw.
          nextPhase = (firstDraw ? 7 : 16);
          changeState(6);
          if (!showHelp) {
            fastForward = true;
          }
        }
        if (showHelp) {
          if (upPressed) {
            heldMask ^= 1 << cursor;
            upPressed = false;
            Device.playSound(65551, 1);
          }
          if (rightPressed) {
            cursor += 1;
            if (cursor >= 5) {
              cursor = 0;
            }
          }
          if (leftPressed) {
            cursor -= 1;
            if (cursor < 0) {
              cursor = 4;
            }
          }
          // Both keys work on the card under the cursor. key1Held steps its low nibble by one,
          // wrapping 13 to 1. Otherwise the key group rotates modulo 4. The matching card is then
          // swapped in from the packed data.
          if ((testMode) && ((key1Held) || (key7Held))) { int l;
            int k = getRank(l = readPacked(cursor));
            int m = getSuit(l);
            int n = k;
            int i1 = m;
            if (key1Held) {
              if (++n > 13) {
                n = 1;
              }
            } else {
              i1 = (m + 1) % 4;
            }
            for (int j = 0; j < entryCount; j++) { int i;
              if ((getRank(i = readPacked(j)) == n) && (getSuit(i) == i1))
              {

                swapPacked(cursor, j);
                break;
              }
            }
            heldMask = 0;
            changeState(5);
            key7Held = false;
            key1Held = false;
          }
        }
        
        break;
      case 8: 
      case 12: 
        // When there is a win to act on and showHelp is set, down settles it (or collects a
        // finished streak), and up starts a double-up through the phase 6 transition into phase 9.
        // Otherwise fire only cuts the remaining result delay.
        if ((((payout > 0) && (!bonusMode)) || ((winnings > 0) && (doubled))) && (showHelp)) {
          if (downPressed) {
            if (doubled) {
              collectWinnings();
            } else {
              settleWin();
            }
          } else if (upPressed) {
            nextPhase = 9;
            changeState(6);
          }
        } else if (firePressed) {
          delayTicks = 0;
        }
        
        break;
      case 10: 
        // Left or right stores the pick and starts the flip of slot 2.
        if (showHelp) {
          if (leftPressed) {
            setLaneDone(0, false);
            choice = 0;
            changeState(11);
          } else if (rightPressed) {
            setLaneDone(0, false);
            choice = 1;
            changeState(11);
          }
        }
        break;
      }
      
      if (testMode) {
        if (starHeld) {
          showNextCards = (!showNextCards);
          starHeld = false;
        }
        if (key9Held) {
          addCredits(1000, true);
          key9Held = false;
        }
      }
    }
    boolean flag1 = false;
    // Help dialogs. If one opens this frame, update returns 0 before any timer or animation
    // advances.
    if (showHelp) {
      switch (phase)
      {
      case 0: 
        if (GameScreen.tryOpenDialog(3))
          flag1 = true;
        if (mode == 0) {
          if (GameScreen.tryOpenDialog(0))
            flag1 = true;
        } else if (mode == 1) {
          if (GameScreen.tryOpenDialog(1))
            flag1 = true;
        } else if (mode == 2)
        {
          if (GameScreen.tryOpenDialog(2))
            flag1 = true;
        }
        if (GameScreen.tryOpenDialog(4))
          flag1 = true;
        break;
      case 2: 
        if (showHint(5, 0, 0))
          flag1 = true;
        break;
      case 3: 
        if (GameScreen.tryOpenDialog(6))
          flag1 = true;
        break;
      // There is no break, so phase 5 continues into the phase 8 checks. The phase != 5 test below
      // keeps the payout hint out of phase 5.
      case 5: 
        if (showHint(7, 0, 0))
          flag1 = true;
      case 8: 
        // When the sorted hand starts with a value-0 card, the mode 0 hint points at the first
        // slot holding one. Slot 2 gives an offset of -37 + 30 = -7.
        if ((mode == 0) && (getRank(handCards[0]) == 0)) {
          int k = 0;
          int i = 0;
          while (i < 5) {
            if (getRank(readPacked(i)) != 0) {
              i++;
            } else {
              k = -37 + i * 15;
              break;
            }
          }
          if (showHint(11, 5 + k + centerX, 11 + 
            centerY)) {
            flag1 = true;
          }
        } else if ((phase == 8) && (mode == 1) && (winnings > 0) && 
          (showHint(10, 0, 0))) {
          flag1 = true;
        }
        if ((phase != 5) && (payout > 0) && (showHint(8, 0, 0))) {
          flag1 = true;
        }
        break;
      case 10: 
        if (showHint(9, 0, 0))
          flag1 = true;
        break;
      }
    }
    if (flag1)
      return 0;
    if (firstFrame) {
      pendingPhase = 0;
      firstFrame = false;
      return 0;
    }
    // Applies the phase scheduled by the first call.
    if (pendingPhase != -1) {
      changeState(pendingPhase);
      pendingPhase = -1;
    }
    overlays[1].update(dt);
    for (int l = 0; l < 2; l++) {
      frames[mode][l].update(dt);
    }
    // Timers advance only after input and hints have been handled.
    idleTicks += dt;
    tickCount += dt;
    delayTicks = Math.max(0, delayTicks - dt);
    // When a deal finishes (state 1), the slot is left face down. Once no later slot still needs a
    // card, flipping starts from the first replaced slot. When a flip finishes (state 2), the card
    // is face up and the next replaced slot flips, or the deal ends.
    for (int k1 = 0; k1 < slotStates.length; k1++) {
      switch (slotStates[k1])
      {
      case 1: 
        cardSprites[k1].update(dt);
        if ((cardSprites[k1].isFinished()) || (fastForward)) {
          slotStates[k1] = 7;
          if (phase == 9) {
            changeState(10);
          } else if (allRemainingHeld(k1)) {
            setSlotState(2, nextReplacedSlot(0));
          }
        }
        break;
      
      case 2: 
        cardSprites[flipIndex].update(dt);
        if ((cardSprites[flipIndex].isFinished()) || (fastForward)) {
          slotStates[k1] = 6;
          if (phase == 11) {
            changeState(12);
          } else if (allRemainingHeld(k1)) {
            // After phase 4, or after the first draw in mode 2, play returns to hold selection.
            // Every other deal leads to the result.
            if ((phase == 4) || ((phase == 7) && (mode == 2))) {
              changeState(5);
            } else {
              changeState(8);
            }
          } else {
            setSlotState(2, nextReplacedSlot(k1 + 1));
          }
        }
        break;
      }
      
    }
    buttonSprite.update(dt);
    switch (phase)
    {
    case 0: 
      cardSprites[7].update(dt);
      if (cardSprites[7].isFinished()) {
        changeState(2);
      }
      break;
    case 2: 
      if ((bonusMode) && (multiplier > 1)) {
        changeState(4);
      }
      break;
    case 4: 
    case 7: 
    case 16: 
      // One empty slot is dealt every 300 idle ticks, or all of them in the same tick with
      // fastForward. When every card is held, nothing is dealt and the phase ends at once.
      if (!isAllHeld()) {
        for (int j1 = 0; j1 < 5; j1++) {
          if ((slotStates[j1] == 0) && 
            ((idleTicks > 300) || (fastForward))) {
            setSlotState(1, j1);
            idleTicks = 0;
          }
        }
      } else if ((phase == 4) || ((phase == 7) && (mode == 2))) {
        changeState(5);
      } else {
        changeState(8);
      }
      break;
    
    // Replaced cards get 500 ticks to slide down (see drawCards). Their slots are then emptied for
    // the next deal.
    case 6: 
      if (!isAllHeld()) {
        if (idleTicks > 500) {
          unlockCards();
          changeState(nextPhase);
        }
      } else {
        changeState(nextPhase);
      }
      break;
    case 8: 
    case 12: 
      // In bonus mode the result waits for delayTicks. A finished streak with nothing won goes to
      // phase 13, and one with winnings is collected automatically when showHelp is false. A
      // running streak deals a new hand through phase 0 and keeps its multiplier. Outside bonus
      // mode a losing or settled hand ends after its delay.
      if (bonusMode) {
        if (delayTicks == 0) {
          setLaneDone(0, false);
          if (doubled) {
            if (winnings <= 0) {
              doubled = false;
              nextPhase = 13;
              changeState(6);
            } else if (!showHelp) {
              collectWinnings();
            }
          } else {
            nextPhase = 0;
            changeState(6);
          }
        }
      } else if ((payout <= 0) && 
        (delayTicks == 0)) {
        setLaneDone(0, false);
        nextPhase = 13;
        changeState(6);
      }
      break;
    // Deals the double-up card face down into slot 2. When its animation ends, the slot loop moves
    // to phase 10.
    case 9: 
      if (slotStates[2] == 0) {
        setSlotState(1, 2);
      }
      break;
    // Flips slot 2 after the pick. When the flip ends, the slot loop moves to phase 12.
    case 11: 
      if (slotStates[2] == 7) {
        setSlotState(2, 2);
      }
      break;
    case 13: 
      return 2;
    // Returns 0 while the delay is running and either exceeds 4000 or fire is not pressed during
    // active input. Returns 1 once the delay is 0, or when fire is pressed with 4000 or fewer
    // ticks left.
    case 14: 
      if ((delayTicks > 0) && (
        (delayTicks > 4000) || (!inputActive) || 
        (!firePressed))) return 0;
      return 1;
    }
    
    
    return 0;
  }
  

  public final void setMode(int gameMode)
  {
    mode = gameMode;
  }
  

  public final int getLoadStepCount()
  {
    return 6;
  }
  
  /**
   * Runs one of the six load steps counted by getLoadStepCount. Steps 1 to 3 read mode, so it must
   * be set first. Step 5 creates slotStates, which update, drawCards and changeState index.
   */
  public final void loadStep(int i) {
    switch (i) {
    case 0: 
      return;
    case 1: 
      if (mode == 1) {
        try {
          payTable = new Sprite(new Frame[] { new Frame(65676, false),
            new Frame(65680, false) }, false);
        } catch (IOException e1) {
          payTable = null;
        }
      }
      multiplier = 1;
      return;
    
    case 2: 
      try {
        Frame[] aframe2;
        switch (mode) {
        case 1: 
          aframe2 = new Frame[] { new Frame(65674, false),
            new Frame(65653, false) };
          break;
        case 2: 
          aframe2 = new Frame[] { new Frame(65706, false),
            new Frame(65705, false) };
          break;
        default: 
          aframe2 = new Frame[] { new Frame(65674, false),
            new Frame(65653, false) };
        }
        
        
        buttonSprite = new Sprite(aframe2, true);
      }
      catch (IOException ioexception1) {
        buttonSprite = null;
      }
      return;
    case 3: 
      try {
        for (int j = 0; j < 2; j++) {
          frames[mode][j] = new Sprite(
            new Frame(spriteIds[mode][j], false), true);
        }
      } catch (IOException e1) {}
      messageLines2 = new String[messageIds.length][];
      labels2 = new String[labelIds.length];
      ruleTexts = new String[ruleTextIds.length][];
      rankLabels = new String[16];
      int k = 0;
      while (k < 16) {
        // Builds labels such as x25 from this mode's column of ruleTable.
        rankLabels[k] = ("x" + ruleTable[k][mode]);
        k++;
      }
      for (int i1 = 0; i1 < messageIds.length; i1++) {
        messageLines2[i1] = Game.splitText(Device.getText(messageIds[i1]));
      }
      for (int j1 = 0; j1 < labelIds.length; j1++) {
        labels2[j1] = Device.getText(labelIds[j1]);
      }
      int l = 0;
      while (l < 16) {
        // Wraps each rule text to the screen width less twice (dialogX + 3). With a width of 176
        // and dialogX of 10, that is 150 pixels.
        ruleTexts[l] = GraphicsUtil.wrapText(Device.getText(ruleTextIds[l]), 
          GameScreen.secondaryText, 
          Device.getWidth() - (dialogX + 3 << 1));
        l++;
      }
      return;
    
    case 4: 
      try
      {
        backgroundSprite = new Sprite(new Frame(65719, false), false);
        banner = new Sprite(new Frame(65689, false), false);
      } catch (IOException e1) {}
      loadOverlays();
      return;
    
    case 5: 
      initCardSlots();
    }
  }
  

  /**
   * Releases the sprites and drops the texts built by loadStep. slotStates is set to null, so
   * loadStep 5 has to run again before the next update or paint.
   */
  public final void unload()
  {
    releaseSprite(backgroundSprite);
    backgroundSprite = null;
    ruleTexts = null;
    rankLabels = null;
    messageLines2 = null;
    labels2 = null;
    releaseSprite(banner);
    banner = null;
    releaseSprite(buttonSprite);
    buttonSprite = null;
    for (int i = 0; i < 2; i++) {
      releaseSprite(frames[mode][i]);
      frames[mode][i] = null;
    }
    releaseSprite(payTable);
    releaseSprite(cardFaces);
    cardFaces = null;
    releaseSprite(selector);
    selector = null;
    for (int j = 0; j < 3; j++) {
      if (overlayIds[j] != -1) {
        releaseSprite(overlays[j]);
        overlays[j] = null;
      }
    }
    for (int l = 0; l < 9; l++) {
      releaseSprite(cardSprites[l]);
      cardSprites[l] = null;
    }
    
    slotStates = null;
  }
  
  private static void loadOverlays()
  {
    try {
      cardFaces = new Sprite(new Frame(65610, false), false);
      selector = new Sprite(new Frame[] {
      
        new Frame(65575, false), new Frame(65622, false) }, false);
      
      for (int i = 0; i < 3; i++) {
        if (overlayIds[i] != -1) {
          overlays[i] = new Sprite(new Frame(overlayIds[i], false), true);
        }
      }
    }
    catch (IOException ioexception) {
      cardFaces = null;
      selector = null;
    }
  }
  

  /**
   * Returns replaced slots to state 0, so the deal loop of phases 4, 7, 9 and 16 refills them.
   * Held slots keep their face-up state.
   */
  private static void unlockCards()
  {
    for (int j = 0; j < 5; j++) {
      if (isReplaced(j)) {
        slotStates[j] = 0;
      }
    }
  }
  
  private static void initCardSlots() {
    slotStates = new int[5];
    try {
      int i = 0;
      while (i < 9) {
        cardSprites[i] = new Sprite(new Frame(cardIds[i], false), false);
        
        i++;
      }
    }
    catch (IOException ex) {}
  }
  


  private static void drawCards(Graphics g)
  {
    for (int i = 0; i < slotStates.length; i++) { int k;
      switch (slotStates[i]) {
      case 1: 
        cardSprites[i].paint(g, centerX, centerY);
        break;
      case 7: 
        drawCard(g, -37 + i * 15 + centerX, 
          6 + centerY, 0, false, false);
        
        break;
      case 2: 
        int j = -37 + i * 15 + centerX;
        int l = 6 + centerY;
        cardSprites[flipIndex].paint(g, j, l);
        break;
      case 6: 
        // Face-up cards read their value from the packed data at paint time, so a swap shows at
        // once.
        k = readPacked(i);
        
        int i1 = 0;
        if ((phase == 6) && (isReplaced(i))) {
          // Replaced cards slide down by up to 50 pixels over the 500 tick transition. For example, at
          // 250 idle ticks the offset is 25.
          i1 = idleTicks * 50 / 500;
        }
        int j1 = -37 + i * 15 + centerX;
        int k1 = i1 + 6 + centerY;
        
        // highlight the cards that make up the scored hand
        boolean flag1 = false;
        if (phase == 8) {
          // In phase 8 this lights the cards behind the matched rank. For group ranks it lights
          // value-0 cards and the cards of either group. Rank 4 with two value-0 cards, or rank 8
          // with three, lights only the first slot with a nonzero value. Ranks 1 and 2 with one
          // value-0 card light the card equal to the highest value. The remaining listed ranks
          // light all five cards.
          switch (handRank)
          {
          case 1: 
          case 2: 
          case 3: 
          case 4: 
          case 8: 
          case 10: 
          case 11: 
          case 14: 
            {
              int d1 = getRankAceHigh(readPacked(i));
              if ((d1 == 0) || ((handAnalysis[0] > 0) && (d1 == handAnalysis[1])) || 
                ((handAnalysis[2] > 0) && (d1 == handAnalysis[3]))) {
                flag1 = true;
              } else if (((handRank == 4) && (handAnalysis[5] == 2)) || 
                ((handRank == 8) && (handAnalysis[5] == 3))) {
                for (int i2 = 0; i2 < 5; i2++) {
                  if (getRankAceHigh(readPacked(i2)) != 0) {
                    flag1 = i2 == i;
                    break;
                  }
                }
              } else {
                flag1 = ((handRank == 1) || (handRank == 2)) && (handAnalysis[5] == 1) && 
                  (d1 == handAnalysis[7]);
              }
              break;
            }
          case 5: 
          case 6: 
          case 7: 
          case 9: 
          case 12: 
          case 13: 
          case 15: 
            flag1 = true;
            break;
          default: 
            flag1 = false;
          }
          

        }
        
        drawCard(g, j1, k1, k, true, flag1);
      }
    }
  }
  

  /**
   * Puts slot j into state i. State 1 rewinds that slot's deal sprite. State 2 picks flip sprite 6
   * for the double-up card or the last flip of a first draw, otherwise sprite 5, and rewinds it.
   */
  private static void setSlotState(int i, int j)
  {
    switch (i) {
    case 1: 
      cardSprites[j].setFrame(0);
      break;
    case 2: 
      flipIndex = (((phase == 7) && (allRemainingHeld(j))) || 
        (phase == 11) ? 6 : 5);
      cardSprites[flipIndex].setFrame(0);
    }
    
    slotStates[j] = i;
  }
  
  /**
   * Rewinds both mode frames and loops the button animation: animation 1 after a win, 0 otherwise.
   */
  private static final void resetAnimations(boolean winning) {
    for (int i = 0; i < 2; i++) {
      frames[mode][i].setFrame(0);
    }
    buttonSprite.setAnimation(winning ? 1 : 0, -1, true);
  }
  
  /**
   * A face-up card is drawn as the selector (animation 1 when highlighted) with the face on top.
   * Faces use frame suit * 13 + value - 1, so suit 2 value 1 is frame 26. Jokers use frame 52. A
   * face-down card shows overlays[0].
   */
  private static void drawCard(Graphics g, int x, int y, int card, boolean faceUp, boolean highlighted) {
    if (faceUp) {
      selector.setAnimation(highlighted ? 1 : 0, -1, true);
      selector.paint(g, x, y);
      if (isJoker(card)) {
        cardFaces.setFrame(52);
        cardFaces.paint(g, x, y);
      } else {
        cardFaces.setFrame(
          getSuit(card) * 13 + (getRank(card) - 1));
        
        cardFaces.paint(g, x, y);
      }
    } else {
      overlays[0].paint(g, x, y);
    }
  }
  
  /**
   * doubled is set before settleWin, because in mode 1 settleWin pays only when doubled is set.
   */
  private static void collectWinnings() {
    doubled = true;
    // The accumulated winnings are paid out at once, then everything is cleared so the next
    // round starts at multiplier 1.
    payout = winnings;
    settleWin();
    winnings = 0;
    payout = 0;
    multiplier = 1;
  }
  
  private static void settleWin() {
    setLaneDone(0, false);
    // A zero payout only ends the amount lane.
    if (payout <= 0) {
      return;
    }
    fastForward = false;
    // Mode 1 adds money only at the end of a streak. The other modes add every settled payout.
    if ((mode != 1) || (doubled)) {
      addWinnings(payout, showHelp, true);
      if (showHelp) {
        totalWinnings += payout;
        if (payout > maxWin) {
          maxWin = payout;
        }
        winCount += 1;
      }
    }
    resetAnimations(true);
    // The sound tier compares payout with the balance read after addWinnings. With a balance of
    // 100, a payout of 1100 or more gets the 6000-tick tier and one of 600 or more gets the middle
    // sound.
    int i = Game.getCredits(showHelp);
    if (payout >= 11 * i) {
      delayTicks = 6000;
      Device.playSound(65560, 1);
    } else if (payout >= 6 * i) {
      delayTicks = 4000;
      Device.playSound(65559, 1);
    } else {
      delayTicks = 4000;
      Device.playSound(65558, 1);
    }
    setLanes(30, 30, 30, 30, 21);
    payout = 0;
  }
  

  /**
   * Scores the five hand entries. It copies and sorts them into ai1, fills ai2 as laid out at
   * handAnalysis and returns the highest ruleTable row that passes its test and is nonzero for
   * this mode, or -1 when none does.
   */
  private static int evaluateHand(int[] ai, int[] ai1, int[] ai2)
  {
    int j = -1;
    for (int i = 0; i < 5; i++) {
      int card = readPacked(i);
      int i1;
      if ((i1 = getRankAceHigh(card)) > j) {
        j = i1;
      }
      ai1[i] = card;
    }
    
    ai2[7] = j;
    
    int[] ai3 = ai1;
    // Bubble sort by ascending ace-high value. Value-0 cards come first and equal values end up
    // next to each other.
    for (int l = 0; l < ai3.length - 1; l++) {
      for (int j1 = ai3.length - 1; j1 > l; j1--) {
        if (getRankAceHigh(ai3[(j1 - 1)]) > 
          getRankAceHigh(ai3[j1])) {
          int i2 = ai3[(j1 - 1)];
          
          ai3[(j1 - 1)] = ai3[j1];
          ai3[j1] = i2;
        }
      }
    }
    
    int[] ai4 = ai2;
    int[] ai5 = ai1;
    

    // Collects up to two runs of equal values as (count, value) pairs. For 3,3,7,7,9 the run of 3
    // closes at k=1, giving [2,3]. The run of 7 closes at k=3, giving [2,7], and j2 reaching 4
    // stops the scan.
    int j2 = 0;
    int k1 = getRankAceHigh(ai5[0]);
    ai4[0] = 0;
    ai4[1] = -1;
    ai4[2] = 0;
    ai4[3] = -1;
    
    for (int k = 1; k < 5; k++) {
      int l2;
      if ((l2 = getRankAceHigh(ai5[k])) == k1) {
        ai4[j2] += 1;
      } else {
        k1 = l2;
      }
      if ((ai4[j2] > 0) && ((k == 4) || 
        (getRankAceHigh(ai5[(k + 1)]) != l2)))
      {

        ai4[j2] += 1;
        ai4[(j2 + 1)] = k1;
        if ((j2 += 2) == 4) {
          break;
        }
      }
    }
    // In mode 0, value-0 cards leave the groups. A run of them becomes the count in [5] and frees
    // [0]. A single one cannot form a run, so it sets [5] to 1.
    if (mode == 0) {
      if (ai4[1] == 0) {
        ai4[5] = ai4[0];
        ai4[0] = 0;
      } else if (getRank(ai5[0]) == 0) {
        ai4[5] = 1;
      } else {
        ai4[5] = 0;
      }
    } else {
      ai4[5] = 0;
    }
    // The larger run goes first. For 5,5,9,9,9 the pairs [2,5,3,9] become [3,9,2,5].
    if (ai4[2] > ai4[0]) {
      int l1 = ai4[0];
      
      ai4[0] = ai4[2];
      ai4[2] = l1;
      int i2 = ai4[1];
      
      ai4[1] = ai4[3];
      ai4[3] = i2;
    }
    
    // ai1[4] is the highest card after sorting. Every card except value-0 ones must share its
    // suit, or the suit becomes -1.
    int[] ai6 = ai1;
    int k2 = getSuit(ai1[4]);
    for (int i3 = 0; i3 < 4; i3++) {
      if ((getRank(ai6[i3]) != 0) && (getSuit(ai6[i3]) != k2))
      {

        k2 = -1;
        break;
      }
    }
    ai2[4] = k2;
    int[] ai7 = ai2;
    int[] ai8 = ai1;
    int j3;
    // Five value-0 cards count as a straight topping at 14. Otherwise the check runs only without
    // a natural run. j1 is the lowest natural value, found at index [5] just past the value-0
    // cards, and l2 is the highest. An ace counts low when the next card is 2 to 5, so 2,3,4,5,14
    // gives a top of 5. A spread under 5 is a straight, its top raised by the value-0 cards up to
    // 14: 0,10,11,12,13 gives 14.
    if (ai7[5] == 5) {
      j3 = 14;
    } else {
      if (ai7[0] <= 0) {
        int j1 = getRankAceHigh(ai8[ai7[5]]);
        int l2 = getRankAceHigh(ai8[4]);
        int k3;
        if ((l2 == 14) && ((k3 = getRankAceHigh(ai8[3])) <= 5) && (k3 > 1))
        {
          l2 = k3;
          j1 = 1;
        }
        
        if (l2 - j1 < 5) {
          j3 = Math.min(j1 + 4, 14);
        } else
          j3 = 0;
      } else { j3 = 0;
      } }
    ai2[6] = j3;
    

    // Later rows overwrite earlier ones, so the highest matching row is returned.
    int l3 = -1;
    for (int k = 0; k < 16; k++) {
      int[] ai9 = ai2;
      int i4 = k;
      boolean flag1;
      if (ruleTable[i4][mode] != 0) {
        switch (i4)
        {
        case 5: 
          flag1 = ai9[6] > 0;
          break;
        case 9: 
          flag1 = (ai9[6] > 0) && (ai9[4] != -1);
          break;
        case 12: 
          flag1 = (ai9[6] == 14) && (ai9[4] != -1);
          break;
        case 15: 
          flag1 = (ai9[6] == 14) && (ai9[4] != -1) && (ai9[5] == 0);
          break;
        
        case 6: 
          flag1 = ai9[4] != -1;
          break;
        
        // Rows 0 to 2 accept a pair or one value-0 card. Rows 1 and 2 also need the pair, or the
        // highest card, at 11 or at 13 and above.
        case 0: 
          flag1 = (ai9[0] == 2) || (ai9[5] == 1);
          break;
        case 1: 
          flag1 = ((ai9[0] == 2) && (ai9[1] >= 11)) || (
            (ai9[5] == 1) && (ai9[7] >= 11));
          break;
        case 2: 
          flag1 = ((ai9[0] == 2) && (ai9[1] >= 13)) || (
            (ai9[5] == 1) && (ai9[7] >= 13));
          break;
        
        // Row 13 counts five equal values including value-0 cards. Row 14 needs exactly four
        // value-0 cards.
        case 13: 
          flag1 = (ai9[5] + ai9[0] == 5) || (ai9[5] >= 4);
          break;
        case 14: 
          flag1 = ai9[5] == 4;
          break;
        case 3: 
          flag1 = (ai9[0] == 2) && (ai9[2] == 2);
          break;
        // The runs plus value-0 cards cover all five cards, or a single run plus value-0 cards
        // reaches four, for example a pair and two value-0 cards.
        case 7: 
          flag1 = (ai9[0] + ai9[2] + ai9[5] == 5) || 
            ((ai9[2] == 0) && (ai9[0] + ai9[5] == 4));
          break;
        // Rows 4 and 8 count three and four equal values, value-0 cards included.
        case 4: 
          flag1 = (ai9[5] == 2) || (ai9[5] + ai9[0] == 3);
          break;
        case 8: 
          flag1 = (ai9[5] == 3) || (ai9[5] + ai9[0] == 4);
          break;
        case 11: 
          flag1 = (ai9[0] == 4) && (ai9[1] >= 11);
          break;
        case 10: 
          flag1 = (ai9[0] == 4) && (ai9[1] < 11);
          break;
        
        default: 
          flag1 = false;
        }
        
      } else {
        flag1 = false;
      }
      if (flag1) {
        l3 = k;
      }
    }
    return l3;
  }
  


  /**
   * Swaps each replaced slot j with entry j + 5 * i. Block 1 (entries 5 to 9) feeds the first draw
   * and block 2 (10 to 14) the second, so slot 3 in the first draw takes entry 8.
   */
  private static final void dealReplacements(int i)
  {
    for (int j = 0; j < 5; j++) {
      if (isReplaced(j)) {
        swapPacked(j, j + i * 5);
      }
    }
  }
  

  private static final boolean isReplaced(int j)
  {
    // A set bit in heldMask means the card at slot j is kept, a clear bit means it will be dealt
    // or replaced. So heldMask 0 replaces all five cards and 31 keeps every card.
    return (heldMask & 1 << j) == 0;
  }
  

  private static final boolean isAllHeld()
  {
    // True only when all five bits are set, which means every card is kept.
    // Callers use it to skip the deal animation when nothing is dealt.
    return heldMask == 31;
  }
  

  /**
   * True when no slot after j is marked for replacement, and always true for j = 4. Used to spot
   * the last card of a deal.
   */
  private static final boolean allRemainingHeld(int j)
  {
    for (int i = j + 1; i < 5; i++) {
      if (isReplaced(i)) {
        return false;
      }
    }
    return true;
  }
  

  /**
   * Returns the first replaced slot at or after from, or -1 if there is none.
   */
  private static final int nextReplacedSlot(int from)
  {
    for (int j = from; j < 5; j++) {
      if (isReplaced(j)) {
        return j;
      }
    }
    
    return -1;
  }
  

  private static final int computePayout()
  {
    if (handRank == -1) {
      return 0;
    }
    // With a bet of 5, row 8 in mode 1 (x25) and a multiplier of 2, the payout is 250.
    return Game.getBet(showHelp) * ruleTable[handRank][mode] * multiplier;
  }
  
  /**
   * Moves to phase next. It resets both timers, leaves the win animation of phases 8 and 12, runs
   * the setup for next and assigns phase last, so the setup code can still read the old phase.
   */
  private static void changeState(int next)
  {
    idleTicks = 0;
    delayTicks = 0;
    if ((phase == 8) || (phase == 12)) {
      resetAnimations(false);
    }
    // setDetailsEnabled is false for the automatic phases 0, 4, 6, 7, 9, 11, 13 and 16.
    setDetailsEnabled(!(next == 0) && (!(next == 4)) && (!(next == 6)) && (!(next == 7)) && (!(next == 9)) && (!(next == 11)) && (!(next == 13)) && (!(next == 16)));
    switch (next)
    {
    case 0: 
      // New hand: holds are cleared, the packed data is built and shuffled, and every slot is
      // emptied.
      heldMask = 0;
      payout = 0;
      dealIndex = mode == 2 ? 15 : 10;
      initData(jokerCounts[mode][0], 1);
      shufflePacked();
      for (int k = 0; k < slotStates.length; k++) {
        slotStates[k] = 0;
      }
      cardSprites[7].setFrame(0);
      Device.playSound(65547, 1);
      break;
    
    case 2: 
      setLanes(30, 30, 30, 
      

        multiplier <= 1 ? 15 : 30, 10);
      cursor = 0;
      handCount = 0;
      if ((!useSecondaryCredits) && (!bonusMode)) {
        break;
      }
      delayTicks = 1000;
      break;
    
    case 3: 
      setDefaultLanes();
      break;
    
    case 4: 
      playCounts[mode] += 1;
      firstDraw = true;
      break;
    case 5: 
      // The hand is scored here and the cards behind the matched rank are pre-held before the
      // player edits the mask.
      handRank = evaluateHand(null, handCards, handAnalysis);
      setLanes(12, 11, 16, 30, 10);
      int l;
      switch (handRank)
      {
      
      case -1: 
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 8: 
      case 10: 
      case 11: 
      case 14: 
        for (l = 0; l < 5; l++) { int k1 = getRankAceHigh(readPacked(l)); boolean flag1 = (handRank == 1) && (handAnalysis[5] == 1) && (k1 == handAnalysis[7]);

          boolean flag = (handRank == 2) && (handAnalysis[5] == 1) && (k1 == handAnalysis[7]);
          
          if ((k1 == 0) || ((handRank != -1) && (handAnalysis[0] > 0) && (k1 == handAnalysis[1])) || ((handRank != -1) && (handAnalysis[2] > 0) && (k1 == handAnalysis[3])) || (flag1) || (flag))
          {
            // Setting the bit holds the card in this slot. Cards of the scored group, such as
            // value-0 cards and the pair or trips ranks, get that bit, and every other card keeps
            // its clear bit.
            heldMask |= 1 << l;
          }
        }
        break;
      case 5: 
      case 6: 
      case 7: 
      case 9: 
      case 12: 
      case 13: 
      case 15: 
        // Every card belongs to the scored hand, so all five bits are set. That keeps every card,
        // and isAllHeld is then true.
        heldMask = 31;
      }
      
      break;
    
    case 7: 
      // When every card is held nothing is unlocked, so no slot is dealt again.
      if (!isAllHeld()) {
        unlockCards();
      }
      dealReplacements(1);
      handRank = evaluateHand(null, handCards, handAnalysis);
      if (mode == 2) {
        firstDraw = false;
      }
      break;
    
    case 8: 
      // Clearing the holds lets a later double-up empty every slot in phase 6.
      heldMask = 0;
      payout = computePayout();
      winnings += payout;
      // In bonus mode a win doubles the multiplier. A loss ends any streak by setting doubled,
      // with the win animation when there are winnings to collect.
      if (payout > 0) {
        increaseMultiplier();
      } else {
        if (bonusMode) {
          if (winnings > 0) {
            doubled = true;
            resetAnimations(true);
          } else {
            doubled = true;
          }
        }
        fastForward = false;
      }
      // Shows the amount: payout for a normal win, or the streak winnings once doubled.
      if (((payout > 0) && (!bonusMode)) || ((doubled) && (winnings > 0))) {
        int k = payout;
        if (doubled) {
          k = winnings;
        }
        addLane(Game.splitText(Device.format(labels2[1], 
          new String[] { Integer.toString(k) })), 
          0, -1, 
          centerY + 6 >> 1, false);
      }
      break;
    
    case 10: 
      Device.playSound(65562, -1);
      handCount += 1;
      dealCount += 1;
      // Value-0 entries are skipped so the doubling card is never one of them. dealIndex starts at
      // 10, or 15 in mode 2 (two draws), past the five-card blocks used for the hand and draws.
      while (isJoker(readPacked(dealIndex))) {
        dealIndex += 1;
      }
      swapPacked(dealIndex++, 2);
      setLanes(17, 18, 30, 30, 30);
      addMessage(messageLines2[3], -1);
      break;
    
    case 12: 
      {
        int suit = getSuit(readPacked(2));
        // A choice of 0 wins on groups 1 or 2, and a choice of 1 wins on groups 3 or 0. A win
        // doubles payout and winnings with a left shift.
        if (((choice == 0) && ((suit == 1) || (suit == 2))) || ((choice == 1) && ((suit == 3) || (suit == 0))))
        {

          payout <<= 1;
          winnings <<= 1;
          if (handCount > maxDoubles) {
            maxDoubles += 1;
          }
          doubleCount += 1;
          increaseMultiplier();
        } else {
          // A lost double-up scores rank -1, so computePayout returns 0 and the streak winnings
          // are lost.
          handRank = -1;
          payout = computePayout();
          winnings = 0;
          fastForward = false;
        }
        
        if (((payout > 0) && (!bonusMode)) || ((doubled) && (winnings > 0))) {
          int m = payout;
          if (doubled) {
            m = winnings;
          }
          addLane(Game.splitText(Device.format(labels2[1], 
            new String[] { Integer.toString(m) })), 
            0, -1, 
            centerY + 6 >> 1, false);
        }
        break;
      }
    
    case 13: 
      Device.stopSounds();
      setLaneDone(0, false);
      // From phase 14 the return skips the assignment below, so phase stays 14.
      if (phase == 14) {
        return;
      }
      break;
    
    case 16: 
      if (!isAllHeld()) {
        unlockCards();
      }
      dealReplacements(2);
      handRank = evaluateHand(null, handCards, handAnalysis);
    }
    
    
    if ((next == 4) || (next == 7) || (next == 16)) {
      setLanes(30, 30, 30, 30, 10);
    }
    // m counts cards about to be dealt: 5 on a new deal, or the replaced slots on a draw. The deal
    // sound plays only if at least one card is dealt.
    int m = 0;
    switch (next) {
    case 4: 
      m = 5;
      break;
    
    case 7: 
    case 16: 
      for (int i1 = 0; i1 < 5; i1++) {
        if (isReplaced(i1)) {
          m++;
        }
      }
    }
    
    
    if (m > 0) {
      Device.playSound(65546, 1);
    }
    if ((next == 8) || (next == 12)) {
      if (((payout > 0) && (!bonusMode)) || 
        ((winnings > 0) && (doubled))) {
        Device.playSound(65559, 1);
        setLanes(30, 30, 22, 20, 30);
      } else {
        Device.playSound((mode == 1) && (!doubled) ? 65558 : next == 8 ? 65561 : 
          65563, 1);
        delayTicks = 2000;
        setLanes(30, 30, 30, 30, 21);
      }
    }
    phase = next;
  }
  

  private static final boolean showHint(int hintId, int pointerX, int pointerY)
  {
    // A positive pointerX opens the large dialog, passing width/12, width*5/6 and centerY - 18
    // along with the pointer position. Otherwise the plain dialog opens.
    if (pointerX > 0) {
      int screenWidth = Device.getWidth();
      return GameScreen.tryOpenLargeDialog(hintId, screenWidth / 12, screenWidth * 
        5 / 6, -18 + centerY, pointerX, pointerY);
    }
    return GameScreen.tryOpenDialog(hintId);
  }
  

  private static final void increaseMultiplier()
  {
    // In bonus mode the multiplier steps 1, 2, 4, 8 and stays at 8. A win that finds it already at
    // 8 ends the streak through doubled.
    if (bonusMode) {
      if (multiplier >= 8) {
        doubled = true;
      }
      multiplier = Math.min(multiplier << 1, 8);
    } else {
      multiplier = 1;
    }
    resetAnimations(true);
  }
  
  public final void onFrame(int elapsed) {
    playTime[mode] += elapsed;
  }
  

  public final void resetScroll()
  {
    super.resetScroll();
  }
  
  /**
   * A line drawn with its bottom at j and height k is visible when its top j - k is not below i1
   * and its bottom is not above l. With a top edge of 40 and a bottom edge of 140, a 12-pixel line
   * at 45 is drawn.
   */
  private static boolean isInRange(int j, int k, int l, int i1) {
    if (j - k > i1) {
      return false;
    }
    if (j < l) {
      return false;
    }
    return true;
  }
  
  /**
   * Draws the scrollable rule list inside the dialog clip, bottom-anchored with a line height of
   * k2, starting one line below dialogY and shifted up by scrollOffset. k1 counts every line laid
   * out, including hidden ones, so maxScroll is right.
   */
  public final void paintOverlay(Graphics g)
  {
    int j3 = Device.getWidth();
    int l3 = Device.getHeight();
    paintDialog(g);
    int k1 = 0;
    int k2 = GameScreen.activeText.getHeight();
    int l = dialogY + k2 - scrollOffset;
    g.setClip(dialogX, dialogY, dialogWidth, dialogHeight);
    for (int i3 = 0; i3 < 16; i3++) {
      int i4 = ruleTable[i3][mode];
      if (i4 > 0) {
        k1++;
        // All wrapped lines but the last are drawn left-aligned (LEFT | BOTTOM), one line each.
        String[] as = ruleTexts[i3];
        for (int l1 = 0; l1 < as.length - 1; l1++) {
          if (isInRange(l, k2, dialogY, dialogY + dialogHeight))
          {
            GameScreen.secondaryText.drawString(g, as[l1], dialogX + 3, l, 36);
          }
          
          k1++;
          l += k2;
        }
        String s = as[(as.length - 1)];
        int l2 = GameScreen.secondaryText.stringWidth(s);
        if (isInRange(l, k2, dialogY, dialogY + dialogHeight))
        {
          GameScreen.secondaryText.drawString(g, s, dialogX + 3, l, 36);
        }
        String s1 = rankLabels[i3];
        // The x-label is right-aligned on the last text line. If the two would overlap within the
        // wrapped width, the label moves to a line of its own.
        if (l2 + GameScreen.activeText.stringWidth(s1) > j3 - (dialogX + 3 << 1))
        {
          k1++;
          l += k2;
        }
        if (isInRange(l, k2, dialogY, dialogY + dialogHeight))
        {
          GameScreen.activeText.drawString(g, s1, j3 - dialogX - 3, l, 8 | 0x20);
        }
        l += k2;
      }
    }
    // With 20 lines of 12 pixels and a dialog 100 high, maxScroll is 240 - 100 + 2 = 142.
    maxScroll = Math.max(0, k1 * k2 - dialogHeight + 2);
    g.setClip(0, 0, j3, l3);
  }
}
