/*
 * Runs a three-mode symbol-matching game screen: a grid of symbols is scored along lanes, the
 * winnings are paid, and wins can be staked on a left/right double-or-nothing pick. setMode picks
 * a row of modeConfig, and each per-mode table or sprite is indexed by it, so setMode must come
 * before the loadStep calls and before start. update drives a numeric state machine through
 * setState, and playRound (via evaluateLane) rerolls and scores the grid. paintContent and
 * paintOverlay only read the shared static state. When showHelp is false, timers and random picks
 * stand in for player input.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class DiceGame extends Game
{
	public static final int STAGE_WAIT = 0;
	public static final int STAGE_GAME = 1;
	/**
	 * STAGE_GAME makes a resolving spin charge the bet. The value 2 is set for re-spins of unheld
	 * cells, and such a spin resolves without charging.
	 */
	private static int stage = STAGE_WAIT;

	/**
	 * States as used below: 0 idle/betting, 1 spin wind-up, 2 columns stopping and payout, 3 timed
	 * return to 0, 4 short pause, 5 bet adjustment, 6 hold selection, 7 win shown with a gamble
	 * offer, 8 gamble, 9 waiting to leave.
	 */
	private static int state = 0;

	// time limits
	private static int timeout_delay = 200;
	/**
	 * Reassigned on each entry to state 0: 3500 ms after a win, 1000 ms otherwise. It is the idle
	 * wait before an automatic spin when showHelp is false.
	 */
	private static int timeout_game = 3000;
	/**
	 * Zeroed by every setState and advanced by elapsed in update, so every state timeout counts
	 * from that state's entry.
	 */
	private static int timer;

	/**
	 * Index 0..2 into modeConfig rows and into every per-mode table and sprite array.
	 */
	private static int mode;
	/**
	 * Stake per active lane. Lane payouts are multiplied by it, and it is recomputed as bet /
	 * activeLanes whenever the bet or the lane count changes.
	 */
	private static int unit;
	/**
	 * Counted only by mode 2 in playRound.
	 */
	private static int hitCount;
	private static boolean hasWin;
	private static int winCount;
	/**
	 * After playRound this is the sum of the winning lanes' table payouts times unit. In mode 1 it
	 * is also times (multiplier + 1). Each gamble win doubles it.
	 */
	private static int payout;
	/**
	 * Cleared by every selectButton call and set by resolveRound. In mode 1 it gates the
	 * multiplier pick and whether the columns spin in state 2.
	 */
	private static boolean resultShown;
	/**
	 * Index returned by findPickedIndex. Mode 1 payouts are scaled by multiplier + 1, so index 2
	 * triples the payout and -1 zeroes it.
	 */
	private static int multiplier = 1;
	/**
	 * Automatic mode 1 play: the wait before the pick is 1000 to 2999 ms. choice is 0 with
	 * probability 3/10, 1 with 4/10 and 2 with 3/10.
	 */
	private static int delay;
	private static int choice;
	/**
	 * Set by fire presses during automatic play to cut the waits in states 1, 2 and 6 short.
	 * Cleared on entry to state 4.
	 */
	private static boolean pendingInput;

	/**
	 * False only in mode 1. It gates drawReels and the reel sprite updates.
	 */
	private static boolean showOverlay = true;
	/**
	 * Decided on entry to state 8, before any pick is made.
	 */
	private static boolean rightWins;
	/**
	 * True from entering the gamble until the next state 0. While it is set, the grid, frame, tags
	 * and reels are not drawn, and the picker animates.
	 */
	private static boolean tableHidden;
	/**
	 * Set once a gamble pick starts the picker animation. State 8 then holds timer at 0 each frame
	 * after that animation finishes, until the state changes.
	 */
	private static boolean gambleStarted;

	/**
	 * Milliseconds accumulated by update. It drives the mode 2 blink in drawColumn.
	 */
	private static int tick;

	/**
	 * Entries 0..activeLanes-1 are true and the rest false, as written by setActiveLanes. Only
	 * true lanes score in evaluateLane.
	 */
	static private boolean[] laneActive2 = new boolean[6];
	private static int activeLanes = 0;
	private static String[][] textLines;
	private static final int[] textIds = { 17, 13, 21 };
	private static String[] labels3;
	private static final int[] labelIds = { 190, 171, 21 };
	private static String[] cellLabels;

	/**
	 * One row per mode. Mode 2 has a 4x4 grid with 6 lanes: laneRow maps lanes 0..3 to rows and
	 * lanes 4 and 5 to the two diagonals. Modes 0 and 1 have 3x3 grids with one lane.
	 */
	private static int[][] modeConfig = {
		// cells, symbols, rows, lanes, bounce, hold, ...
		{ 3, 6, 3, 1, 1, 1, 6, 300 },
		{ 3, 6, 3, 1, 0, 0, 5, 500 },
		{ 4, 6, 4, 6, 0, 0, 7, 200 }
	};

	// <editor-fold defaultstate="collapsed" desc=" Resources ">
	private static int[] symbolCounts = new int[6]; // symbol counts over the whole grid

	/**
	 * Indexed grid[column][row]. The 4x4 size fits the largest mode.
	 */
	private static int[][] grid = new int[4][4];
	private static boolean[][] marked = new boolean[4][4];
	/**
	 * One flag per column. A held column keeps its symbols when a re-spin rerolls the grid.
	 */
	private static boolean[] held = new boolean[4];

	private static Sprite activeSprite;

	private static Sprite leftTag;

	private static Sprite rightTag;
	private static Sprite tableSprite;
	private static Sprite pickerSprite;
	private static Sprite dealerSprite;
	private static Sprite panelSprite;
	/**
	 * Reset to 2 by each playRound pass and raised to the highest rank column of any scored lane,
	 * so it ends in 2..5. It is later passed to selectButton as a button index.
	 */
	private static int topRank = 2;
	private static Sprite[] modeSprites;
	private static Sprite[] frameSprites;
	private static Sprite backgroundSprite;
	private static Sprite chipSprite;

	private static final int[] cardIds =
	{ 65640, 65666, 65703 };
	private static final int[] pickIds =
	{ -1, -1, 65684 };


	private static final int[][] reelIds =
	{
		{ 65633 },
		{ -1 },
		{
			65693,
			65686,
			65687,
			65692,
			65685,
			65691
		}
	};

	private static final int[] spinIds =
	{ 65634, 65660, 65690 };

	/**
	 * Seven buttons per mode, chosen by index in selectButton: 0 idle, 1 spinning, 2 to 5 for
	 * results (the last choice is topRank), 6 the hold prompt.
	 */
	private static final int[][] buttonIds =
	{
		{ 65643, 65645, 65643, 65646, 65646, 65646, 65647 },
		{ 65668, 65668, 65670, 65665, 65665, 65665, 65665 },
		{ 65700, 65700, 65697, 65702, 65702, 65702, 65702 }
	};

	private static final int[] frameIds =
	{ 65639, 65662, 65696 };
	private static final int[] panelIds =
	{ -1, 65664, -1 };
	private static final int[] laneIds =
	{ 65636, 65669, 65698 };

	private static Sprite[] symbolSprites;
	private static Sprite[] highlightSprites;
	private static Sprite[] spinSprites;
	private static Sprite[][] reelSprites;
	private static Sprite[][] buttonSprites2;

	// </editor-fold>

	// lookup tables
	private static int[][] tableA = {
		// hand, symbol, payout, rank
		{ 2, 1, 100, 5 },
		{ 2, 5, 50, 4 },
		{ 2, 0, 40, 4 },
		{ 2, 4, 30, 4 },
		{ 2, 3, 20, 3 },
		{ 2, 2, 10, 3 },

		{ 4, 1, 20, 5 },
		{ 4, 5, 8, 4 },
		{ 4, 0, 5, 4 },
		{ 4, 4, 3, 4 },
		{ 4, 3, 2, 3 },
		{ 4, 2, 1, 3 },

		{ 5, 1, 8, 5 },
		{ 5, 5, 5, 4 },
		{ 5, 0, 3, 4 },
		{ 5, 4, 2, 4 },
	};

	/**
	 * A mode 0 roll is 0..164 (the weight sum). The symbol is the first entry whose running weight
	 * exceeds the roll. For example, roll 30 passes 10 and 25, stops at 45, and gives symbol 0.
	 */
	private static int[][] tableB = {
		// symbol, weight
		{ 1, 10 },
		{ 5, 15 },
		{ 0, 20 },
		{ 4, 30 },
		{ 3, 40 },
		{ 2, 50 },
	};

	/**
	 * Mode 2 pays only hand 1 (four of a kind) and hand 2 (three in a row), each at rank 5.
	 */
	private static int[][] tableC = {
		// hand, symbol, payout, rank
		{ 1, 0, 30, 5 },
		{ 1, 1, 20, 5 },
		{ 1, 2, 10, 5 },
		{ 1, 3, 8, 5 },
		{ 1, 4, 6, 5 },
		{ 1, 5, 5, 5 },

		{ 2, 0, 10, 5 },
		{ 2, 1, 8, 5 },
		{ 2, 2, 6, 5 },
		{ 2, 3, 5, 5 },
		{ 2, 4, 4, 5 },
		{ 2, 5, 3, 5 },
	};

	/**
	 * Weights sum to 135, so symbol 5 is the most likely draw in mode 2.
	 */
	private static int[][] tableD = {
		// symbol, weight
		{ 0, 10 },
		{ 1, 15 },
		{ 2, 20 },
		{ 3, 25 },
		{ 4, 30 },
		{ 5, 35 }
	};

	private static int[][] tableE = {
		// hand, symbol, payout, rank
		{ 2, 1, 200, 5 },
		{ 2, 2, 100, 4 },
		{ 2, 0, 50, 4 },
		{ 2, 5, 30, 4 },
		{ 2, 4, 20, 3 },
		{ 2, 3, 10, 3 },

		{ 4, 1, 20, 5 },
		{ 4, 2, 15, 4 },
		{ 4, 0, 8, 4 },
		{ 4, 5, 4, 4 },
		{ 4, 4, 2, 3 },
		{ 4, 3, 1, 3 },

		{ 5, 1, 10, 5 },
		{ 5, 2, 7, 4 },
		{ 5, 0, 4, 4 },
		{ 5, 5, 2, 4 },
	};

	/**
	 * Weights sum to 155. Symbol 1 comes up 5 times in 155 on average.
	 */
	private static int[][] tableF = {
		// symbol, weight
		{ 1, 5 },
		{ 2, 10 },
		{ 0, 20 },
		{ 5, 30 },
		{ 4, 40 },
		{ 3, 50 }
	};

	/**
	 * wins, losses, bestPayout and totalPayout change only in playRound while showHelp is true.
	 * playTime grows in onFrame.
	 */
	private static int wins, losses, bestPayout, totalPayout, playTime;


	/**
	 * Spins started per mode, counted in startSpin.
	 */
	private static int[] playCounts = new int[3];
	/**
	 * Table payout of each lane from the last evaluation, before the unit scaling. It is 0 for
	 * lanes that did not score.
	 */
	private static int[] laneValues = new int[6];

	// lane index to row mapping
	private static final int[] orderA =
	{ 1, 2, 0, 3, 4, 5 };
	/**
	 * Order in which playRound scores rows in modes 0 and 1. With three rows, lanes 2, 0, 1 map
	 * through orderA to rows 0, 1, 2, so the top row goes first.
	 */
	private static final int[] orderB =
	{ 2, 0, 1, 3, 4, 5 };
	/**
	 * Scratch count of each symbol along the lane being scored.
	 */
	private static int[] cellCounts = new int[6];
	/**
	 * [hand code, winning symbol] of the last lane scored.
	 */
	private static int[] matchResult = new int[2];

	private static final void clearMarks()
	{
		for( int i = 0; i < 4; i++ ) {
			for( int j = 0; j < 4; j++ ) {
				marked[i][j] = false;
			}
		}
	}

	/**
	 * Resets the round to one lane at one betStep and fills the grid uniformly from the symbol
	 * count. Fills are redrawn until validGrid accepts them, so no symbol starts too common.
	 * centerY puts the bottom of the mode sprite's visible area at the screen's bottom edge.
	 */
	@Override
	public final void start()
	{
		tick = 0;
		setState( 0 );
		resetCounter = 1;

		activeLanes = 1;


		setActiveLanes( 1 );

		unit = betStep;

		setBet( activeLanes * unit, false );
		setBet( activeLanes * unit, true );

		hasWin = false;


		showOverlay = (mode != 1);

		// Column 1 sets the range of this uniform start-up fill. Later rerolls use the weighted
		// tables in evaluateLane instead.
		int cellCount = modeConfig[mode][0];
		int maxRows = modeConfig[mode][2];
		int weightCount = modeConfig[mode][1];

		do {
			for( int j = 0; j < maxRows; j++ ) {
				for( int i = 0; i < cellCount; i++ ) {
					grid[i][j] = Math.abs( random.nextInt() % weightCount );
				}
			}
		} while( !validGrid() );

		selectButton( 0 );

		clearMarks();

		setActive( true );
		setDetailsEnabled( true );


		centerY = ( Device.getHeight() - ( modeSprites[mode].getHeight() - modeSprites[mode].getOffsetY() ) );

		if( mode == 1 ) {
		}

		// Enables the player-input branches of update and the statistics in playRound.
		showHelp = true;
	}

	/**
	 * Rerolls one lane's row, then scores it if the lane is active. Row [3,3,5] in mode 0 gives
	 * maxCount 2 and symbol 3, and the run reaches 2 unbroken, so the hand is 4. Its tableA row
	 * pays 2 at rank 3. Row [3,5,3] has its run broken, so the hand is 5, which has no tableA row
	 * and pays nothing. A true result means laneValues holds the table payout.
	 */
	private static final boolean evaluateLane( int laneIndex, int[][] symbolTable, int[][] payoutTable )
	{
		int cellCount = modeConfig[mode][0];
		boolean holdMode = modeConfig[mode][5] == 1; // hold mechanic: only reroll cells not held by the player
		int matchIndex = -1;
		int totalWeight = 0;
		int rowCount = modeConfig[mode][2];

		laneValues[laneIndex] = 0; // clear any previous value for the lane

		// only lanes that map straight onto a row get fresh symbols
		if( laneIndex < rowCount ) {
			// The weight total sets the roll range. Tables with different weight sums therefore
			// need no normalising.
			for( int i = 0; i < symbolTable.length; i++ ) {
				totalWeight += symbolTable[i][1];
			}

			for( int i = 0; i < cellCount; i++ ) {
				if( !holdMode || !isHeld( i ) ) // skip cells the player holds when holds apply
				{
					int roll = Math.abs( random.nextInt() % totalWeight );
					int threshold = 0;
					// The loop below always assigns a symbol, because the final running sum equals
					// totalWeight, which is greater than any roll.
					grid[i][orderA[laneIndex]] = 0;

					for( int j = 0; j < symbolTable.length; j++ ) {
						threshold += symbolTable[j][1];

						if( threshold > roll ) {
							grid[i][orderA[laneIndex]] = symbolTable[j][0];

							break;
						}
					}
				}
			}
		}

		// Inactive lanes still have their row rerolled above, so the grid changes under them
		// without any scoring.
		if( !laneActive2[laneIndex] ) {
			return false;
		}


		// Same value as cellCount: each lane has one cell per column.
		int symbolCount = modeConfig[mode][0];

		for( int i = 0; i < cellCounts.length; i++ ) {
			cellCounts[i] = 0;
		}

		for( int i = 0; i < symbolCount; i++ ) {
			// Cells are read as grid[cell][row]. laneRow maps a lane to a row, or to a
			// diagonal when the lane index reaches the row count. Lanes 0..rows-1 map to rows,
			// lane == rows reads the main diagonal and lane rows+1 the anti-diagonal.
			int symbolIdx = grid[i][laneRow( laneIndex, i )];
			cellCounts[symbolIdx]++;
		}

		int maxCount = 0;
		int maxIndex = 0;

		// The strict > keeps the lowest symbol index on ties. For example, [2,2,4,4] scores symbol
		// 2 with maxCount 2.
		for( int i = 0; i < cellCounts.length; i++ ) {
			if( cellCounts[i] > maxCount ) {
				maxCount = cellCounts[i];
				maxIndex = i;
			}
		}

		// Walks the lane until the run of the winning symbol reaches maxCount. A different symbol
		// after the run has started sets broke, which splits the hand.
		int consecutiveRun = 0;
		boolean broke = false;

		for( int i = 0; i < symbolCount; i++ ) {
			if( grid[i][laneRow( laneIndex, i )] == maxIndex ) {
				if( ++consecutiveRun >= maxCount ) {
					break;
				}
			}
			else if( consecutiveRun > 0 ) {
				broke = true;

				break;
			}
		}

		// hand: 1 four of a kind, 2/3 three in a row/split, 4/5 pair in a row/split
		int resultType = 0;

		// A maxCount of 1 leaves resultType 0, which matches no table row, so the lane scores
		// nothing.
		switch( maxCount ) {
			case 4:
				resultType = 1;

				break;

			case 3:
				resultType = broke ? 3 : 2;

				break;

			case 2:
				resultType = broke ? 5 : 4;

				break;
		}

		matchResult[0] = resultType;
		matchResult[1] = maxIndex;

		// Table rows have unique (hand, symbol) pairs, so at most one row matches.
		for( int i = 0; i < payoutTable.length; i++ ) {
			if( matchResult[0] == payoutTable[i][0] && matchResult[1] == payoutTable[i][1] ) {
				matchIndex = i;
			}
		}

		if( matchIndex == -1 ) {
			return false;
		}

		int payoutValue = payoutTable[matchIndex][2];
		int rankIndex = payoutTable[matchIndex][3];
		boolean highlight = false;

		if( laneActive2[laneIndex] ) {
			highlight = true;

			if( rankIndex > topRank ) {
				topRank = rankIndex;
			}
		}

		// Marks are only set here. clearMarks in playRound resets them before each scoring pass.
		for( int i = 0; i < cellCount; i++ ) {
			int symbol = grid[i][laneRow( laneIndex, i )];

			if( symbol == matchResult[1] ) {
				// Only cells of the scored symbol are marked. drawColumn later blinks them in mode
				// 2.
				marked[i][laneRow( laneIndex, i )] = highlight;
			}
		}

		laneValues[laneIndex] = payoutValue;


		return true;
	}

	/**
	 * Counts each symbol over the whole grid. It rejects a grid where any symbol appears more than
	 * 4 times in the 9 cells of modes 0 and 1, or more than 7 times in the 16 cells of mode 2.
	 * start and playRound redraw until this passes.
	 */
	private static final boolean validGrid()
	{
		int cellCount = modeConfig[mode][0];
		int maxRows = modeConfig[mode][2];

		for( int i = 0; i < symbolCounts.length; i++ ) {
			symbolCounts[i] = 0;
		}

		for( int i = 0; i < maxRows; i++ ) {
			for( int j = 0; j < cellCount; j++ ) {
				symbolCounts[grid[j][i]]++;
			}
		}

		for( int i = 0; i < symbolCounts.length; i++ ) {
			if( mode == 0 ) {
				if( symbolCounts[i] > 4 ) {
					return false;
				}
			}

			if( mode == 1 ) {
				if( symbolCounts[i] > 4 ) {
					return false;
				}
			}

			if( mode == 2 ) {
				if( symbolCounts[i] > 7 ) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Repeats full scoring passes until validGrid accepts the grid. Each pass resets the totals
	 * and marks first, so only the accepted pass counts. For example, mode 0 with one winning lane
	 * paying 2 and unit 5 gives payout 10. Mode 1 then multiplies by multiplier + 1, and a
	 * multiplier of -1 zeroes the payout and clears hasWin. Always returns true.
	 */
	private static final boolean playRound()
	{
		for( ;; )
		{
			topRank = 2;

			payout = 0;
			winCount = 0;
			hasWin = false;
			hitCount = 0;
			clearMarks();

			int laneCount = modeConfig[mode][3];
			int activeRows = modeConfig[mode][2];

			switch( mode ) {
				case 0:  // slots

				{
					for( int i = 0; i < activeRows; i++ ) {
						int laneIdx = orderB[i];

						if( evaluateLane( laneIdx, tableB, tableA ) ) {
							if( laneActive2[laneIdx] ) {
								hasWin = true;
								winCount++;
								payout += laneValues[laneIdx];
							}
						}
					}
				}
				break;

				case 1:  // pokies

				{
					int localLaneIdx = 0;

					for( int i = 0; i < activeRows; i++ ) {
						localLaneIdx = orderB[i];

						if( evaluateLane( localLaneIdx, tableF, tableE ) ) {
							if( laneActive2[localLaneIdx] ) {
								hasWin = true;
								winCount++;
								payout += laneValues[localLaneIdx];
							}
						}
					}
				}
				break;

				case 2:  // sweet 8

				{
					// Mode 2 scores lanes in index order. Lanes 4 and 5 are never rerolled
					// themselves, so they read the diagonals of the rows just rerolled by lanes 0
					// to 3.
					for( int i = 0; i < laneCount; i++ ) {
						if( evaluateLane( i, tableD, tableC ) ) {
							if( laneActive2[i] ) {
								hasWin = true;
								winCount++;
								payout += laneValues[i];
								hitCount++;
							}
						}
					}
				}
				break;
			}

			if( validGrid() ) {
				break;
			}
		}

		if( payout > 0 ) {
			payout *= unit;
		}

		if( mode == 1 ) // apply multiplier to payout
		{
			payout = payout * ( multiplier + 1 );

			if( payout == 0 ) {
				hasWin = false;
			}
		}

		// Rounds played while showHelp is false skip the statistics.
		if( !showHelp ) {
			return true;
		}

		if( payout > bestPayout ) {
			bestPayout = payout;
		}

		if( hasWin ) {
			wins++;

		} else {
			losses++;
		}

		totalPayout += payout;

		return true;
	}


	/**
	 * Mode 2 has 4 rows, so lane 4 reads cell i at row i, and lane 5 reads cell i at row 3 - i.
	 * For example, cell 0 is at row 3 and cell 3 is at row 0.
	 */
	private static int laneRow( int laneIndex, int cell )
	{
		int maxRows = modeConfig[mode][2];

		if( laneIndex < maxRows ) {
			return orderA[laneIndex];
		}

		return ( laneIndex == maxRows ) ? cell : ( ( maxRows - 1 ) - cell );
	}

	/**
	 * Column positions come from anchors 0..cells-1 of the mode sprite, relative to centerX.
	 */
	private static final int getColumnX( int column )
	{
		Anchor a = modeSprites[mode].getAnchor( column );


		return a.x;
	}

	/**
	 * Anchor 0's y is the vertical centre of the grid.
	 */
	private static final int baseY()
	{
		Anchor a;
		a = modeSprites[mode].getAnchor( 0 );

		return a.y;
	}

	/**
	 * Draws one column centred on baseY. For example, 3 rows with spacing 21 start 21 pixels above
	 * it. bounceY shifts the whole column. Marked winning cells switch to the highlight sprite
	 * only in mode 2, and only in states 0, 3, 4 and 7 while payout is positive.
	 */
	private static final void drawColumn( Graphics g, int column, int bounceY )
	{
		int cellSpacing = ( symbolSprites[mode].getHeight() + 1 );

		if( mode == 2 )
		{
			cellSpacing--;
		}

		int maxRows = modeConfig[mode][2];

		boolean spinning = state == 1 && timer > 250;

		// During a spin (state 1 after 250 ms), columns that are not held are lifted 4 pixels. This
		// gives a jiggle before the reveal.
		int topY = ( baseY() - ( ( ( ( maxRows - 1 ) * cellSpacing ) / 2 ) ) ) - ( ( spinning && !isHeld( column ) ) ? 4 : 0 );

		int	x = getColumnX( column );
		int y = topY + bounceY;

		for( int row = 0; row < maxRows; row++ ) {
			int symbolIdx = grid[column][row];

			boolean markingBlink = false;

			if( mode == 2 ) {
				// tick >> 2 counts 4 ms units, so 250 units are about one second. Cells are
				// highlighted in the second half of each second (units 126 to 249).
				markingBlink = ( ( tick >> 2 ) % 250 ) > 125;
			}

			if( markingBlink && marked[column][row] && payout > 0 && ( state == 4 || state == 7 || state == 0 || state == 3 ) ) {
				highlightSprites[mode].setFrame( symbolIdx );
				highlightSprites[mode].paint( g, x + centerX + 1, y + centerY );
			}
			else {
				symbolSprites[mode].setFrame( symbolIdx );
				symbolSprites[mode].paint( g, x + centerX + 1, y + centerY );
			}

			y += cellSpacing;
		}
	}

	/**
	 * Draws the lane indicators for active lanes. An indicator keeps animating only for a winning
	 * lane in states 0, 5 and 7. Otherwise it is reset to frame 0. Mode 2 draws every active lane,
	 * and the other modes draw only revealed ones. When lane 4 paid in mode 2, lanes 4 and 5 are
	 * drawn in swapped order, so lane 4 ends up on top.
	 */
	private static final void drawReels( Graphics g )
	{
		int laneCount = modeConfig[mode][3];

		if( reelSprites[mode][0] == null ) {
			return;
		}

		for( int i = 0; i < laneCount; i++ ) {
			int laneIdx = i;

			if( mode == 2 && laneValues[laneCount - 2] > 0 ) {
				if( i == laneCount - 1 ) {
					laneIdx = laneCount - 2;
				}

				if( i == laneCount - 2 ) {
					laneIdx = laneCount - 1;
				}
			}

			boolean showReel = false;
			boolean revealed = false;

			int frameIndex = 0;

			// With more than one lane, the sprite slot follows orderA. For example, lane 0 uses
			// slot 1. Single-lane modes use slot 0.
			if( laneCount > 1 ) {
				frameIndex = orderA[laneIdx];
			}

			if( laneActive2[laneIdx] ) {
				if( mode == 2 ) {
					showReel = true;
				}

				if( hasWin && laneValues[laneIdx] > 0 ) {
					if( state == 0 || state == 5 || state == 7 ) {
						revealed = true;
					}
				}
			}

			if( !revealed ) {
				reelSprites[mode][frameIndex].setFrame( 0 );
			}

			if( showReel || revealed ) {
				reelSprites[mode][frameIndex].paint( g, centerX, centerY );
			}
		}
	}

	/**
	 * resultShown is cleared even when the button does not change. The animation restarts only on
	 * a switch, so reselecting the shown button keeps its frame.
	 */
	private static final void selectButton( int button )
	{
		resultShown = false;

		if( activeSprite != buttonSprites2[mode][button] ) {
			activeSprite = buttonSprites2[mode][button];


			activeSprite.setFrame( 0 );
		}
	}

	private static final void drawActive( Graphics g )
	{

		activeSprite.paint( g, centerX, centerY );
	}

	/**
	 * Clearing holds makes the first spin of a round reroll every column. Only the re-spin from
	 * state 6 keeps holds.
	 */
	private static final void startSpin()
	{
		stage = STAGE_GAME;

		clearHeld();

		setState( 1 );

		selectButton( 1 );
		setLaneDone( 0, false );

		if( !useSecondaryCredits || showHelp ) {
			unit = ( getBet( true ) / activeLanes );
		}

		playCounts[mode]++;
	}

	private static boolean isHeld( int cell )
	{
		if( cell >= 0 && cell < held.length ) {
			return held[cell];

		}

		return false;
	}

	private static void clearHeld()
	{
		for( int i = 0; i < held.length; i++ ) {
			held[i] = false;
		}
	}

	/**
	 * Returns the first of anchors 0..2 found on the active button's current frame, or -1 when
	 * none is found. In mode 1 this reads the multiplier the animation is showing when the pick
	 * happens.
	 */
	private static final int findPickedIndex()
	{
		for( int i = 0; i <= 2; i++ ) {
			if( activeSprite.getAnchor( i ) != null ) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The multiplier must be read before playRound, because playRound scales the payout by it.
	 * setState(2) restarts the timer so the columns spin from zero, and setting resultShown
	 * afterwards lets them animate in paintContent.
	 */
	private static final void resolveRound()
	{
		multiplier = findPickedIndex();

		playRound();

		setLaneDone( 0, false );

		if( showHelp ) {
			addMessage( Game.splitText( "x" + ( multiplier + 1 ) ), 800 );
		}

		setState( 2 );

		resultShown = true;

		Device.playSound( 65557, 1 );
	}

	/**
	 * timer is zeroed first, so every state starts its timeouts from zero. state is assigned only
	 * at the end, so the case code still sees the previous state.
	 */
	private static final void setState( int value )
	{
		timer = 0;

		switch( value ) {
			case 0:
				tableHidden = false;

				setLaneDone( 0, false );

				clearHeld();

				if( hasWin ) {
					timeout_game = 3500;

				} else {
					timeout_game = 1000;
				}

				if( modeConfig[mode][3] <= 1 ) {
					setLanes( 30, 30, 30, 15, 19 );

				} else {
					setLanes( 9, 8, 30, 15, 19 );
				}

				break;

			case 1:
			case 2:
			case 3:
			case 4:
				if( ( value == 1 ) ) {
					// Automatic play picks 1 to laneCount lanes at random. setActiveLanes may
					// lower that count to what the credits cover, and unit is then derived from
					// the bet actually set.
					if( useSecondaryCredits && !showHelp && stage == STAGE_GAME ) {
						int laneCount = modeConfig[mode][3];
						int stake = betStep;

						if( useSecondaryCredits ) {
							if( getCredits( true ) > getCredits( false ) ) {
								// resetCounter is at most 0 here after the check above, so limit is
								// at least 1. For example, resetCounter -3 gives limit 3, and stake =
								// betStep*8/3, rounded down to a multiple of betStep.
								int limit = Math.max( 0 - resetCounter, 1 );
								int maxVal = getMaxBet( false );
								int scaled = ( stake << 3 ) / limit;

								scaled = Math.min( maxVal, scaled );
								stake = scaled - scaled % betStep;
							}
						}

						setActiveLanes( activeLanes = random.nextInt( laneCount ) + 1 );

						setBet( activeLanes * stake, false );
						unit = ( ( getBet( false ) / activeLanes ) );
					}
				}

				setLanes( 30, 30, 30, 30, 19 );

				if( value == 4 ) {
					pendingInput = false;
				}

				break;

			case 5:
				setDefaultLanes();

				break;

			case 6:
				setLanes( 12, 11, 13, 30, 19 );

				if( showHelp ) {
					addLane( textLines[0], 0, -1, ( Device.getHeight() / 8 ), false );
				}

				break;

			case 7:
				addMessage( Game.splitText(
					Device.format( labels3[0], new String[]
					{
						new Integer( payout ).toString()
					} ) ), -1 );

				setLanes( 30, 30, 22, 20, 30 );


				break;

			case 8:
				Device.playSound( 65562, -1 );

				tableHidden = true;

				// Restarts the picker at its first animation, so the previous gamble's result is
				// not shown.
				pickerSprite.setAnimation( 0, -1, false );

				// The winning side of the gamble is fixed when state 8 is entered, before the
				// player picks. testMode forces it to the left side.
				rightWins = random.nextInt( 2 ) == 1; // randomly assign the direction for the gambling round

				if( testMode ) {
					rightWins = false;
				}

				gambleStarted = false;

				setLaneDone( 0, false );

				addLane( textLines[1], 0, -1, ( Device.getHeight() / 4 ), false );
				setLanes( 29, 28, 30, 30, 30 );



				break;
		}

		state = value;
	}

	/**
	 * Does nothing unless useSecondaryCredits is set. In automatic play it only can enter state 9,
	 * when resetCounter is at least 0 or the credits are below betStep. In player play it restores
	 * the lane count, recomputes unit, and drops to one lane when the credits cannot cover the
	 * bet. resetCounter counts up toward 0, once per call.
	 */
	private static final void advanceLevel()
	{
		int savedLanes = 0;

		if( useSecondaryCredits ) {
			if( showHelp ) {
				savedLanes = activeLanes;
			}

			if( !showHelp && ( resetCounter >= 0 || getCredits( ( false ) ) < betStep ) ) {
				if( getCredits( ( false ) ) >= betStep ) {
					setState( 9 );
				}

				return;
			}

			if( showHelp ) {
				activeLanes = savedLanes;
			}

			unit = ( getBet( ( showHelp ) ) / activeLanes );

			if( showHelp ) {
				if( getCredits( true ) < getBet( true ) ) {
					activeLanes = ( 1 );
				}


				setActiveLanes( activeLanes );
				setBet( activeLanes * unit, true );
			}

			if( ( showHelp && resetCounter < 0 ) ) {
				resetCounter++;
			}
		}


		return;
	}

	/**
	 * Drops the loaded text and sprites. loadStep rebuilds any entry that is null, so loading can
	 * run again after this.
	 */
	public final void unload()
	{
		textLines = null;
		labels3 = null;
		cellLabels = null;

		// Only the current mode's spinSprites entry is released below. Entries loaded for other
		// modes are dropped without release.
		for( int i = 0; i < 3; i++ ) {
			releaseSprite( modeSprites[i] );
			releaseSprite( symbolSprites[i] );
			releaseSprite( highlightSprites[i] );
		}

		modeSprites = null;
		symbolSprites = null;
		highlightSprites = null;
		chipSprite = null;

		leftTag = null;
		rightTag = null;
		tableSprite = null;
		dealerSprite = null;
		panelSprite = null;
		pickerSprite = null;

		releaseSprite( backgroundSprite );

		backgroundSprite = null;

		for( int i = 0; i < laneIds.length; i++ ) {
			releaseSprite( frameSprites[i] );
		}

		frameSprites = null;

		releaseSprite( spinSprites[mode] );

		spinSprites = null;

		if( reelSprites != null ) {
			for( int i = 0; i < 3; i++ ) {
				for( int j = 0; j < reelSprites[i].length; j++ ) {
					releaseSprite( reelSprites[i][j] );
				}
			}
		}


		reelSprites = null;

		if( buttonSprites2 != null ) {
			for( int i = 0; i < 3; i++ ) {
				for( int j = 0; j < 7; j++ ) {
					releaseSprite( buttonSprites2[i][j] );
				}
			}
		}


		buttonSprites2 = null;
	}

	/**
	 * Draws the pay table for the current mode inside the dialog's clip rectangle, one row per
	 * table entry. Row spacing is 120% of the symbol height. For example, height 20 gives 24
	 * pixels, so 16 rows scroll up to 17 * 24 minus the dialog height. Split hands leave an empty
	 * icon slot after the first icon.
	 */
	public final void paintOverlay( Graphics g )
	{
		int w = Device.getWidth();
		int h = Device.getHeight();

		paintDialog( g );

		int px = dialogX;
		int py = dialogY;

		int[][] rewardData = null;

		// select the hand-to-payout lookup table for the active mode
		switch( mode ) {
			case 0:
				rewardData = tableA;

				break;

			case 1:
				rewardData = tableE;

				break;

			case 2:
				rewardData = tableC;

				break;
		}

		int rows = rewardData.length;
		int iconSpacing = symbolSprites[mode].getHeight();
		int scale = 120;

		int gap = ( iconSpacing * scale ) / 100;

		// Shifting left by 2 and then dividing by 4 gives the symbol width.
		int iconStep = ( symbolSprites[mode].getWidth() << 2 ) / 4;
		int h2 = symbolSprites[mode].getOffsetY();

		int spacingExtra = ( gap - GameScreen.activeText.getHeight() ) >> 1; // half the leftover height for vertical centering of the label

		maxScroll = Math.max( 0, ( rows + 1 ) * gap - dialogHeight );

		py += gap;

		int rowY = py - scrollOffset;

		g.setClip( dialogX, dialogY, dialogWidth, dialogHeight );

		for( int row = 0; row < rows; row++ ) {
			int[] rowData = rewardData[row];

			int hand = rowData[0];
			int symbolIdx = rowData[1];
			String label = cellLabels[row];

			int iconCount = 0;
			boolean split = false;

			// determine how many symbol icons to draw for this hand type
			switch( hand ) {
				case 1:
					iconCount = 4;

					break;

				case 2:
				case 3:
					iconCount = 3;
					split = hand == 3;

					break;

				case 4:
				case 5:
					iconCount = 2;
					split = hand == 5;

					break;
			}

			int iconX = px + iconStep;

			// draw the symbol icons across the row, leaving a gap after the first icon for split hands
			for( int i = 0; i < iconCount; i++ ) {
				symbolSprites[mode].setFrame( symbolIdx );
				symbolSprites[mode].paint( g, iconX, rowY );

				if( i == 0 && split ) {
					iconX += iconStep;
				}

				iconX += iconStep;
			}

			GameScreen.activeText.drawString( g, label,
				( w - ( ( px * 5 ) ) ) - 30,
				( rowY - h2 ) + spacingExtra,
				Graphics.TOP | Graphics.LEFT );

			rowY += gap;
		}

		g.setClip( 0, 0, w, h );
	}

	/**
	 * Draws back to front: the background or table base, the panel or the white anchor-13 box, the
	 * mode 1 tags, then the grid as the state needs. After that come the frame, the mode 2 dealer
	 * or picker and its reels, the table top layer, the button and the mode sprite, the hold
	 * chips, and the other modes' reels. In mode 1 the button is drawn under the mode sprite, and
	 * in the other modes over it.
	 */
	public final void paintContent( Graphics g )
	{
		int w = Device.getWidth();
		int h = Device.getHeight();

		g.setColor( 0x000000 );
		g.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );

		if( mode == 2 ) {
			tableSprite.setAnimation( 0, 0, false );
			tableSprite.paint( g, centerX, centerY );

		} else if( backgroundSprite != null ) {
			backgroundSprite.paint( g, centerX, centerY );

		} else {
			GraphicsUtil.fillGradient( g, 0, centerY, w,
				h - centerY,
				0xEFE300,
				0xB87C00, 2 );
		}

		if( mode == 2 ) {
			if( !tableHidden ) {
				panelSprite.paint( g, centerX, centerY );
			}

		} else {
			Anchor anchor;
			anchor = modeSprites[mode].getAnchor( 13 );

			if( anchor != null ) {
				g.setColor( 0xFFFFFF );
				g.fillRect( anchor.x + centerX, anchor.y + centerY, anchor.width, anchor.height );
			}
		}

		if( mode == 1 ) {
			if( !tableHidden ) {
				leftTag.paint( g, centerX, centerY );
				rightTag.paint( g, centerX, centerY );
			}
		}


		Graphics g2 = g;

		int laneCount = modeConfig[mode][0];
		boolean bounce = modeConfig[mode][4] != 0; // the last column bounces when it stops

		switch( state ) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
				if( !tableHidden ) {
					int offset = 0;

					for( int i = 0; i < laneCount; i++ ) {
						// In states 4 and 6 of bouncing modes, the last column's offset follows
						// the timer for its first timeout_delay ms, unless that column is held.
						// Other columns draw with offset 0.
						if( bounce && ( state == 4 || state == 6 ) && ( i == laneCount - 1 ) ) {
							if( timer < timeout_delay ) {
								if( !held[i] ) {
									offset = timer;
								}
							}
						}

						int cellOffset = FixedMath.sin( ( ( ( ( offset << 8 ) / 1000 ) * 18 ) ) ) >> 12;
						drawColumn( g2, i, cellOffset );
					}
				}

				break;

			// Column i stops at 2000 * (i + 1) / cells ms. With 3 cells that is 666, 1333 and 2000
			// ms. Held columns never spin. In mode 1 the columns show as stopped until
			// resolveRound sets resultShown.
			case 2:
				for( int i = 0; i < laneCount; i++ ) {
					int hover = 2000;
					int index = ( i + 1 );
					int spinStop = hover * index / laneCount;
					boolean spinning = timer < spinStop && !isHeld( i ) && ( mode != 1 || resultShown );

					if( !spinning ) {
						int laneOffset = 0;

						// After stopping, a column bounces for timeout_delay ms, with its offset
						// running from 0 up to that value.
						if( bounce ) {
							if( timer < spinStop + timeout_delay ) {
								if( !held[i] ) {
									laneOffset = timer - ( spinStop );
								}
							}
						}

						int offset = 0;
						offset = laneOffset;
						offset = FixedMath.sin( ( ( ( ( offset << 8 ) / 1000 ) * 18 ) ) ) >> 12;

						drawColumn( g2, i, offset );

					} else {


						int columnX = getColumnX( i );
						int laneY = baseY();

						spinSprites[mode].paint( ( g2 ), columnX + centerX, laneY + centerY );
					}
				}

				break;

			case 8:
				break;
		}

		if( !tableHidden ) {
			frameSprites[mode].paint( g, centerX, centerY );
		}

		if( mode == 2 ) {
			if( tableHidden ) {
				pickerSprite.paint( g, centerX, centerY );

			} else {
				dealerSprite.paint( g, centerX, centerY );
			}

			if( showOverlay && !tableHidden ) {
				drawReels( g );
			}


			tableSprite.setAnimation( 1, 0, false );
			tableSprite.paint( g, centerX, centerY );
		}

		if( mode == 1 ) {
			drawActive( g );
		}

		modeSprites[mode].paint( g, centerX, centerY );

		if( mode != 1 ) {
			drawActive( g );
		}

		g2 = g;


		// At most three hold chips are drawn, and only in modes with holds. Frame i marks column
		// i.
		if( modeConfig[mode][5] == 1 ) {
			int chipCount = Math.min( 3, modeConfig[mode][0] );
			int chipW = chipCount;

			for( int i = 0; i < chipW; i++ ) {
				if( held[i] ) {
					chipSprite.setFrame( i );
					chipSprite.paint( g2, centerX, centerY );
				}
			}
		}


		if( showOverlay && mode != 2 && !tableHidden ) {
			drawReels( g );
		}
	}

	/**
	 * Rebuilds the lane flags from scratch on every call. For example, credits 25 with betStep 10
	 * turn a request for 3 lanes into 2.
	 */
	private static final void setActiveLanes( int laneCount )
	{
		// Drops one lane at a time until laneCount stakes of betStep fit in the available value.
		// The minimum is 1 lane, even when that does not fit.
		if( getCredits( showHelp ) < laneCount * betStep && laneCount > 1 ) {
			setActiveLanes( laneCount - 1 );

			return;
		}

		for( int i = 0; i < laneCount; i++ ) {
			laneActive2[i] = true;
		}

		for( int i = laneCount; i < 6; i++ ) {
			laneActive2[i] = false;
		}

		activeLanes = laneCount;
	}

	/**
	 * Returns 0 when holds are disabled for the mode, whatever the held flags contain.
	 */
	private static int countHeld()
	{
		if( modeConfig[mode][5] == 0 ) {
			return 0;
		}

		int count = 0;
		int cellCount = modeConfig[mode][0];

		for( int i = 0; i < cellCount; i++ ) {
			if( held[i] ) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Advances one frame. It returns 0 to continue, 4 after a round ends without a gamble, or 1
	 * when state 9 times out or the credits run out without secondary credits. An open help dialog
	 * returns 0 early, before timer advances, so nothing moves while it is shown.
	 */
	public final int update( int elapsed )
	{
		tick += elapsed;
		boolean paused = false;

		if( ( ( showHelp ) ) ) {
			switch( state ) {
				case 0:
					paused = GameScreen.tryOpenDialog( 12 ) || ( GameScreen.tryOpenDialog( 13 ) );

					if( !paused ) {
						switch( mode ) {
							case 0:
								paused = GameScreen.tryOpenDialog( 14 ) || GameScreen.tryOpenDialog( 57 );

								break;

							case 1:
								paused = GameScreen.tryOpenDialog( 16 ) || GameScreen.tryOpenDialog( 57 );

								break;

							case 2:
								paused = GameScreen.tryOpenDialog( 15 ) || GameScreen.tryOpenDialog( 17 );

								break;
						}
					}

					break;

				case 5:
					paused = GameScreen.tryOpenDialog( 18 );

					break;
			}

			if( paused ) {
				return 0;
			}
		}

		if( tableHidden ) {
			pickerSprite.update( elapsed );
		}

		if( inputActive || state == 5 ) {
			switch( state ) {
				case 5:
					int savedStep = betStep;

					// betStep is temporarily multiplied by the lane count, so the bet snaps to
					// whole multiples of all lanes. It is restored below. Any early return between
					// these lines would leave it scaled.
					betStep *= activeLanes;

					// The bet is still snapped and stored below, even when the state returns to 0.
					// For example, betStep 10 with 3 lanes makes the step 30, and a bet of 70
					// becomes 60.
					if( isBetConfirmed() ) {
						setState( 0 );
					}

					int bet = getBet( true );

					bet -= bet % betStep;
					setBet( Math.max( bet, betStep ), true );

					betStep = savedStep;


					unit = ( getBet( true ) / activeLanes );


					break;

				case 6:
					int laneCount = ( modeConfig[mode][0] );

					if( laneCount < 4 ) {
						if( !showHelp && firePressed ) {
							pendingInput = true;

						} else if( firePressed ) {
							if( activeLanes > 0 ) {
								setLaneDone( 0, false );
								Game.setLaneDone( 2, false );

								stage = 2; // re-spin of the cells that are not held
								setState( 1 );

								selectButton( 1 );
							}

						} else {
							// Each toggle is undone when it would hold every column, so at least
							// one column is always rerolled.
							if( leftPressed ) {
								held[0] = !held[0];

								if( countHeld() >= laneCount ) {
									held[0] = false;
								}

								if( held[0] ) {
									Device.playSound( 65554, 1 );

								} else {
									Device.playSound( 65551, 1 );
								}
							}

							if( upPressed ) {
								held[1] = !held[1];

								if( countHeld() >= laneCount ) {
									held[1] = false;
								}

								if( held[1] ) {
									Device.playSound( 65554, 1 );

								} else {
									Device.playSound( 65551, 1 );
								}
							}

							if( rightPressed ) {
								held[2] = !held[2];

								if( countHeld() >= laneCount ) {
									held[2] = false;
								}

								if( held[2] ) {
									Device.playSound( 65554, 1 );

								} else {
									Device.playSound( 65551, 1 );
								}
							}
						}
					}

					break;

				case 7:
					if( showHelp ) {
						// Up starts the gamble with the current payout. Down collects it, which in
						// mode 2 is where the credits are added.
						if( upPressed ) {
							tableHidden = true;

							setState( 8 );

						} else if( downPressed ) {
							if( payout > 0 && mode == 2 ) {
								Game.addWinnings( payout, ( ( showHelp ) ), true );

								Device.playSound( 65558, 1 );
							}

							if( useSecondaryCredits ) {
								advanceLevel();
							}

							setState( 0 );
						}
					}

					break;

				case 1:
				case 2:
					if( !( ( showHelp ) ) ) {
						if( firePressed ) {
							pendingInput = true;
						}
					}

					// The multiplier is stopped only once the spin is paid (state 2).
					if( mode == 1 && state == 2 ) {
						if( firePressed && !resultShown ) {
							if( showHelp ) {
								resolveRound();
							}
						}
					}

					break;

				case 8:
					if( firePressed && payout <= 0 ) {
						timer = 2000;
					}

					// A pick doubles the payout when it matches rightWins. The 1000000000 limit
					// keeps the doubled value below 2^31. A wrong pick zeroes the payout, and the
					// state 8 timer then returns to state 0.
					if( showHelp ) {
						if( ( rightPressed || leftPressed ) ) {
							if( payout > 0 ) {
								pickerSprite.setAnimation( ( rightWins ? 2 : 1 ), 1, false );
								gambleStarted = true;

								timer = 0;
								setLaneDone( 0, false );


								if( payout < 1000000000 && ( ( rightPressed && rightWins ) || ( leftPressed && !rightWins ) ) ) {
									payout = payout << 1;

									setState( 7 );

									Device.playSound( 65558, 1 );

								} else {
									payout = 0;
									hasWin = false;

									setLanes( 30, 30, 30, 30, 21 );

									Device.playSound( 65563, 1 );
								}
							}
						}
					}

					break;

				case 0:
					int NUM_OPTIONS_gridSize = modeConfig[mode][3];

					if( firePressed ) {
						if( activeLanes > 0 ) {
							startSpin();
						}

					} else {
						if( showHelp ) {
							if( leftPressed ) {
								// In multi-lane modes, dropping a lane lowers the total bet by one
								// unit. For example, 3 lanes at unit 10 go to 2 lanes with a bet
								// of 20.
								activeLanes--;

								if( activeLanes < 1 ) {
									activeLanes = 1;
								}

								if( NUM_OPTIONS_gridSize > 1 ) {
									Device.playSound( 65550, 1 );

									setBet( activeLanes * unit, true );


									// If the total bet no longer divides evenly across the lanes,
									// the bet falls back to a single lane at one betStep.
									if( ( getBet( true ) / activeLanes ) != unit ) // fall back to one lane at the base unit when the bet does not split evenly
									{
										activeLanes = 1;

										unit = betStep;
										setBet( unit, true );

									} else {
										unit = ( getBet( true ) / activeLanes );
									}
								}
							}

							if( rightPressed ) {
								boolean allowIncrement = false;

								// A lane is added only when the credits cover the bet plus one
								// more stake. Single-lane modes test with betStep, multi-lane
								// modes with unit.
								if( NUM_OPTIONS_gridSize == 1 && getCredits( ( true ) ) >= getBet( true ) + betStep ) {
									allowIncrement = true;

								}

								if( NUM_OPTIONS_gridSize > 1 ) {
									if( getCredits( ( true ) ) >= getBet( true ) + ( unit ) ) {
										allowIncrement = true;
									}
								}

								if( allowIncrement ) {
									activeLanes++;

									if( activeLanes >= NUM_OPTIONS_gridSize ) {
										activeLanes = NUM_OPTIONS_gridSize;
									}

									if( NUM_OPTIONS_gridSize > 1 ) {
										Device.playSound( 65552, 1 );

										setBet( activeLanes * unit, true );

										unit = ( getBet( true ) / activeLanes );
									}

								}
							}

							// Rechecks the lane count against the credits after each adjustment.
							setActiveLanes( activeLanes );

							if( downPressed ) {
								setState( 5 );
							}
						}
					}

					break;
			}
		}

		int d = elapsed;

		timer += d;

		int def = 0;

		switch( state ) {
			case 0:
				if( !( ( showHelp ) ) ) {
					if( ( ( timer >= timeout_game ) ) ) {
						startSpin();

					}
				}

				break;

			case 1:
				// The spin resolves 500 ms after entering state 1, or sooner when automatic play
				// has a pending press. Mode 1 defers scoring to resolveRound.
				if( timer > 500 || ( pendingInput && !( ( showHelp ) ) ) ) {
					int bet = getBet( ( showHelp ) );
					int credits = getCredits( ( showHelp ) );

					boolean reveal = false;

					// 'reveal' is always false at this point. The spin resolves only when a game
					// stage has enough value for the bet, and then takeCredits is called. Stage 2
					// (a re-spin) takes the else branch, so it resolves without charging again.
					if( !reveal && stage == STAGE_GAME ) {
						if( credits < bet ) {
							reveal = false;

						} else {
							takeCredits( bet );
							reveal = true;
						}

					} else {
						reveal = !reveal;
					}


					if( reveal ) {
						if( mode != 1 ) {
							playRound();
						}

						setState( 2 );

						if( mode == 1 ) {
							resultShown = false;
							multiplier = 1;

							// Automatic mode 1 schedules its own pick. Player mode shows the
							// prompt for the pick instead.
							if( useSecondaryCredits && !( ( showHelp ) ) ) {
								int activation = random.nextInt( 10 );
								delay = 1000 + random.nextInt( 2000 );

								if( activation <= 2 ) {
									choice = 0;

								} else if( activation <= 6 ) {
									choice = 1;

								} else {
									choice = 2;
								}

							} else {
								addLane( textLines[2], 0, -1, ( ( Device.getHeight() << 1 ) / 5 ), false );
							}

						} else {
							Device.playSound( 65557, 1 );
						}

					} else {
						// Without enough credits, automatic play moves to state 9, and player play
						// shows a message and goes back to idle.
						if( !( ( showHelp ) ) ) {
							setState( 9 );

						} else {
							GameScreen.showMessage( labels3[1], 5 );
							setState( 0 );
						}
					}
				}

				break;

			case 2:
				if( mode == 1 && !resultShown ) {
					if( useSecondaryCredits ) {
						// Automatic play resolves only once the button's frame shows the anchor
						// matching choice, so the multiplier applied always equals choice.
						if( ( ( timer >= delay ) || pendingInput ) && !( ( showHelp ) ) ) {
							int pickedIndex = findPickedIndex();

							if( pickedIndex == choice ) {
								resolveRound();
							}
						}
					}

					break;
				}

				if( timer < 2000 && ( !pendingInput || ( ( showHelp ) ) ) ) {
					break;
				}

				// A first spin with no win in a hold mode goes to hold selection. The re-spin runs
				// with stage 2, so it does not come back here.
				if( modeConfig[mode][5] == 1 && stage == STAGE_GAME ) {
					if( payout == 0 ) {
						selectButton( 6 );

						setState( 6 );

						break;
					}
				}

				// Modes 0 and 1 pay here. Mode 2 pays when the win is collected in state 7.
				if( payout > 0 && mode != 2 ) {
					Game.addWinnings( payout, ( ( showHelp ) ), true );
				}

				if( mode != 1 || hasWin ) {
					if( payout == 0 ) {
						selectButton( 2 );

					} else if( payout <= 4 ) {
						selectButton( 3 );

					} else if( payout <= 10 ) {
						selectButton( 4 );

					} else {
						selectButton( 5 );
					}

					selectButton( topRank );
				}

				// Chooses the sound by the payout-to-maximum-bet ratio. For example, payout 60
				// with maximum bet 10 gives ratio 6, in the middle band.
				int ratio = payout / getMaxBet( ( ( showHelp ) ) );

				if( payout == 0 ) {
					Device.playSound( 65561, 1 );

				} else if( ratio <= 5 ) {
					Device.playSound( 65558, 1 );

				} else if( ratio <= 25 ) {
					Device.playSound( 65559, 1 );

				} else {
					Device.playSound( 65560, 1 );
				}

				setState( 4 );

				break;

			case 3:
				if( timer >= 8000 ) {
					setState( 0 );
				}

				break;

			case 4:
				if( timer >= timeout_delay ) {
					// Only mode 2 wins go on to the gamble offer. The same payout limit as the
					// gamble itself applies.
					if( hasWin && mode == 2 && payout < 1000000000 ) {
						setState( 7 );

					} else {
						setState( 0 );
						def = 4;
					}
				}

				break;

			case 7:
				if( !( ( showHelp ) ) && ( ( timer >= 2000 ) ) ) {
					// After 2000 ms, automatic play gambles when getCredits(true) exceeds
					// getCredits(false). Otherwise it credits the payout and goes idle.
					if( getCredits( ( true ) ) > getCredits( false ) && !tableHidden ) {

						setState( 8 );

					} else {
						Game.addWinnings( payout, ( ( showHelp ) ), true );

						setState( 0 );
					}

				}

				break;

			case 8:
				if( payout > 0 && gambleStarted && pickerSprite.isFinished() ) {
					timer = 0;
				}

				// After a lost gamble and its animation, the state waits 2000 ms, then adjusts the
				// level and goes idle.
				if( payout <= 0 && timer >= 2000 && pickerSprite.isFinished() ) {
					advanceLevel();

					setState( 0 );
				}


				if( !( ( showHelp ) ) ) {
					if( payout > 0 && timer >= 1500 ) {
						// The automatic side pick is made 1500 ms after entering or re-entering
						// state 8. It is scored the same way as the player pick above.
						boolean right = random.nextInt( 2 ) == 1; // simulated pick of the right or left side

						pickerSprite.setAnimation( ( rightWins ? 2 : 1 ), 1, false );
						gambleStarted = true;

						timer = 0;

						if( payout < 1000000000 && ( ( right && rightWins ) || ( !right && !rightWins ) ) ) {
							payout = payout << 1;

							setState( 7 );
							Device.playSound( 65558, 1 );

						} else {
							payout = 0;
							hasWin = false;

							setLanes( 30, 30, 30, 30, 21 );

							Device.playSound( 65563, 1 );
						}
					}
				}

				break;

			case 6:
				if( !( ( showHelp ) ) && ( timer >= 1000 || pendingInput ) ) {
					// The held column in automatic play comes from elapsed modulo 3. For example,
					// an elapsed time of 40 holds column 1.
					int key = d % 3;

					held[key] = true;

					setLaneDone( 0, false );

					stage = 2; // re-spin of the cells that are not held
					setState( 1 );

					selectButton( 1 );
				}

				break;

			case 9:
				if( timer >= 5000 || ( timer >= 1000 && inputActive && firePressed ) ) {
					def = 1;
				}

				break;
		}

		d = elapsed;

		// In mode 1 the button freezes once a result is shown, so the chosen multiplier frame
		// stays visible.
		if( mode != 1 || !resultShown ) {
			activeSprite.update( d );

			// back to the idle button (0) once its animation ends
			if( activeSprite.isFinished() ) {
				selectButton( 0 );
			}
		}

		backgroundSprite.update( elapsed );

		switch( state ) {
			case 2:

				spinSprites[mode].update( elapsed );

				break;
		}

		if( showOverlay ) {
			for( int i = 0; i < modeConfig[mode][3]; i++ ) {
				reelSprites[mode][i].update( elapsed );
			}
		}

		// Checked after all transitions. Being idle without a betStep of credits ends play, or
		// enters state 9 when secondary credits are used.
		if( getCredits( ( true ) ) < betStep && state == 0 ) {
			if( useSecondaryCredits ) {
				setState( 9 );

				return 0;
			}

			return 1;
		}

		return def;
	}

	public final void onFrame( int d )
	{

		playTime += d;
	}

	/**
	 * Must be called before loadStep and start, because both index per-mode data by mode.
	 */
	public final void setMode( int index )
	{

		mode = index;
	}

	/**
	 * loadStep is expected to be called with each index from 0 to 7.
	 */
	public final int getLoadStepCount()
	{

		return 8;
	}


	/**
	 * Builds the current mode's resources lazily, skipping entries that already exist. An
	 * IOException ends the step quietly, leaving any sprite not yet built as it was.
	 */
	public final void loadStep( int index )
	{
		try {
			switch( index ) {
				case 0:
					break;

				case 1:
					if( modeSprites == null ) {
						modeSprites = new Sprite[frameIds.length];
					}

					if( modeSprites[mode] == null ) {
						modeSprites[mode] = new Sprite( new Frame( frameIds[mode], false ), false );
					}

					if( backgroundSprite == null ) {
						backgroundSprite = new Sprite( new Frame( panelIds[mode], false ), true );
					}

					if( frameSprites == null ) {
						frameSprites = new Sprite[laneIds.length];

						for( int i = 0; i < laneIds.length; i++ ) {
							frameSprites[i] = new Sprite( new Frame( laneIds[i], false ), false );
						}
					}

					chipSprite = new Sprite( new Frame( 65638, false ), false );

					if( mode == 1 ) {
						leftTag = new Sprite( new Frame( 65661, false ), false );
						rightTag = new Sprite( new Frame( 65667, false ), false );
					}

					break;

				case 2:
					if( symbolSprites == null ) {
						symbolSprites = new Sprite[3];
					}

					if( symbolSprites[mode] == null ) {
						symbolSprites[mode] = new Sprite( new Frame( cardIds[mode], false ), true );
					}

					if( highlightSprites == null ) {
						highlightSprites = new Sprite[3];
					}

					if( highlightSprites[mode] == null ) {
						highlightSprites[mode] = new Sprite( new Frame( pickIds[mode], false ), true );
					}

					if( mode == 2 ) {
						panelSprite = new Sprite( new Frame( 65701, false ), false );
						tableSprite = new Sprite( new Frame[]
						{
							new Frame( 65699, false ),
							new Frame( 65688, false )
						}, false );

						dealerSprite = new Sprite( new Frame( 65694, false ), false );
						pickerSprite = new Sprite( new Frame[]
						{
							new Frame( 65637, false ),
							new Frame( 65641, false ),
							new Frame( 65644, false )
						}, true );
					}

					break;

				case 3:
					if( spinSprites == null ) {
						spinSprites = new Sprite[3];
					}

					if( spinSprites[mode] == null ) {
						spinSprites[mode] = new Sprite( new Frame( spinIds[mode], false ), true );
					}

					break;

				// Pay labels follow the row order of the mode's pay table, so paintOverlay can
				// index them by row. For example, tableA's first row gives "x100". tableE is the
				// fallback for mode 1.
				case 4:
					textLines = new String[textIds.length][];
					labels3 = new String[labelIds.length];

					int[][] lookupTable = tableE;

					switch( mode ) {
						case 0:
							lookupTable = tableA;

							break;

						case 2:
							lookupTable = tableC;

							break;
					}

					int altImageSource = lookupTable.length;
					cellLabels = new String[altImageSource];

					for( int i = 0; i < altImageSource; i++ ) {
						cellLabels[i] = ( new StringBuffer() ).append( "x" ).append( lookupTable[i][2] ).toString();
					}

					for( int i = 0; i < textIds.length; i++ ) {
						textLines[i] = Game.splitText( Device.getText( textIds[i] ) );
					}

					for( int i = 0; i < labelIds.length; i++ ) {
						labels3[i] = Device.getText( labelIds[i] );
					}

					break;

				case 5:
					if( reelSprites == null ) {
						reelSprites = new Sprite[3][6];
					}

					// Builds only as many reel sprites as the mode has lanes. The null check on
					// slot 0 keeps a reload from rebuilding them.
					if( reelSprites[mode][0] == null ) {
						for( int i = 0; i < modeConfig[mode][3]; i++ ) {
							reelSprites[mode][i] = new Sprite( new Frame( reelIds[mode][i], false ), true );
						}
					}

					break;

				case 6:
					break;

				case 7:
					if( buttonSprites2 == null ) {
						buttonSprites2 = new Sprite[3][7];
					}

					// All seven buttons are built together, because selectButton can ask for any
					// of them.
					if( buttonSprites2[mode][0] == null ) {
						for( int i = 0; i < 7; i++ ) {
							buttonSprites2[mode][i] = new Sprite( new Frame( buttonIds[mode][i], false ), true );
						}
					}

					break;
			}
		} catch( IOException e ) {}
	}
}
