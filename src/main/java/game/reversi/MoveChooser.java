/*
 * Picks a move for a bot by scoring every cell that flips at least one disc and returning the
 * highest. Each score adds a positional weight, the flip count, random noise and, from rating 2
 * up, the result of trying the move on a copied board and subtracting the best reply the opponent
 * could make. Higher ratings also weigh stable discs and look at each reply in more detail. In
 * BLACKHOLE mode the constructor first raises the weights of cells next to holes.
 */
package game.reversi;

import java.util.Random;

public class MoveChooser {

  /**
   * Higher values mark more desirable cells. The table belongs to each instance, so the BLACKHOLE
   * bonuses only change this chooser.
   */
  public final int[][] positionWeights = {
    { 9,  2, 7, 6, 6, 7,  2,  9 },
    { 2,  1, 4, 3, 3, 4,  1,  2 },
    { 7,  4, 6, 5, 5, 6,  4,  7 },
    { 6,  3, 5, 1, 1, 5,  3,  6 },
    { 6,  3, 5, 1, 1, 5,  3,  6 },
    { 7,  4, 6, 5, 5, 6,  4,  7 },
    { 2,  1, 4, 3, 3, 4,  1,  2 },
    { 9,  2, 7, 6, 6, 7,  2,  9 }
  };

  public GameType mode;
  public int scores[][] = new int[8][8];

  /**
   * Adds up to 89 points of noise to each candidate, so moves with close scores can be chosen
   * differently each time.
   */
  public Random random = new Random(System.currentTimeMillis());

  /**
   * A cell next to a hole above, below, left or right gets +3, otherwise one diagonal to a hole
   * gets +1. Only the first match counts, so a cell beside several holes gets a single bonus. The
   * board must already hold its holes.
   */
  public MoveChooser(GameType gameType, Board board) {
    mode = gameType;
    if (mode == GameType.BLACKHOLE) {
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (row > 0 && board.cellAt(row - 1, col) < 0) {
            positionWeights[row][col] += 3;
          } else if (row < board.size2() - 1 && board.cellAt(row + 1, col) < 0) {
            positionWeights[row][col] += 3;
          } else if (col > 0 && board.cellAt(row, col - 1) < 0) {
            positionWeights[row][col] += 3;
          } else if (col < board.size2() - 1 && board.cellAt(row, col + 1) < 0) {
            positionWeights[row][col] += 3;
          } else if (row > 0 && col > 0 && board.cellAt(row - 1, col - 1) < 0) {
            positionWeights[row][col] += 1;
          } else if (row < board.size2() - 1 && col > 0 && board.cellAt(row + 1, col - 1) < 0) {
            positionWeights[row][col] += 1;
          } else if (row > 0 && col < board.size2() - 1 && board.cellAt(row - 1, col + 1) < 0) {
            positionWeights[row][col] += 1;
          } else if (row < board.size2() - 1
              && col < board.size2() - 1
              && board.cellAt(row + 1, col + 1) < 0) {
            positionWeights[row][col] += 1;
          }
        }
      }
    }
  }

  /**
   * Below rating 3 the weights are always 200 per stable disc and 15 per flip. Otherwise fewer
   * empty cells shift value toward flips: with 5 empty cells, stable weighs 100 and flips 45.
   */
  public int[] chooseMove(Board board, Player bot, Player player) {
    int stableWeight;
    int flipWeight;
    if (bot.getRating() < 3) {
      flipWeight = 15;
      stableWeight = 200;
    } else if (board.discCount(0) <= 3) {
      stableWeight = 50;
      flipWeight = 90;
    } else if (board.discCount(0) <= 6) {
      stableWeight = 100;
      flipWeight = 45;
    } else {
      stableWeight = 200;
      flipWeight = 15;
    }
    // ANTI negates every weight, so the bot seeks the cells and flips that other modes avoid.
    int sign = 70;
    if (mode == GameType.ANTI) {
      sign = -70;
      flipWeight = -flipWeight;
      stableWeight = -stableWeight;
    }
    if (mode == GameType.ROW) {
      flipWeight *= 2;
    }
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        int flips = board.countFlips(bot.getId(), row, col);
        // Cells with no flips get a sentinel score that the final scan can never pick.
        if (flips < 1) {
          scores[row][col] = -1000000000;
          continue;
        }
        // Example: a corner with 2 flips in a standard game gives 9*70 + 2*15 = 660 before noise.
        int score = positionWeights[row][col] * sign + flips * flipWeight;
        score += random.nextInt(90);
        int childMax = 0;
        int childCount = 0;
        // The move is tried on a copy without highlight counters. Making the bot win adds 10000,
        // and stable discs are counted by corner spread at rating 3 or by stabilize from rating 4.
        if (bot.getRating() >= 2) {
          Board nboard = new Board(board);
          nboard.applyMove(new Move(bot, row, col), false);
          if (nboard.getWinner() == bot.getId()) {
            score += 10000;
          }
          if (bot.getRating() == 3) {
            int stable = nboard.countCornerStable(bot.getId());
            score += stable * stableWeight;
          } else if (bot.getRating() >= 4) {
            nboard.stabilize();
            int stable = nboard.countStableOf(bot.getId());
            score += stable * stableWeight;
          }
          // childMax keeps the best opponent reply but starts at 0, so replies scoring below zero
          // change nothing. From rating 4 each reply is also played out for its win bonus and
          // stable discs.
          for (int childRow = 0; childRow < 8; childRow++) {
            for (int childCol = 0; childCol < 8; childCol++) {
              int childFlips = nboard.countFlips(player.getId(), childRow, childCol);
              if (childFlips < 1) {
                continue;
              }
              childCount++;
              int cscore = positionWeights[childRow][childCol] * sign + childFlips * flipWeight;
              if (bot.getRating() >= 4) {
                Board gboard = new Board(nboard);
                gboard.applyMove(new Move(player, childRow, childCol), false);
                if (gboard.getWinner() == player.getId()) {
                  cscore += 10000;
                }
                gboard.stabilize();
                cscore += gboard.countStableOf(player.getId()) * stableWeight;
              }
              if (cscore > childMax) {
                childMax = cscore;
              }
            }
          }
        }
        // From rating 4 each possible reply also costs 90. Rating 3 subtracts the full best reply,
        // and lower ratings subtract half of it, which is 0 below rating 2.
        if (bot.getRating() >= 4) {
          scores[row][col] = score - childMax - childCount * 90;
        } else if (bot.getRating() == 3) {
          scores[row][col] = score - childMax;
        } else {
          scores[row][col] = score - childMax / 2;
        }
      }
    }
    int bestRow = -1;
    int bestCol = -1;
    // The strict comparison keeps the earliest cell in row order on ties and never picks a
    // sentinel cell, so null means the bot has no legal move.
    int bestScore = -1000000000;
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        int score = scores[row][col];
        if (score > bestScore) {
          bestRow = row;
          bestCol = col;
          bestScore = score;
        }
      }
    }
    if (bestRow >= 0 && bestCol >= 0) {
      return new int[]{bestRow, bestCol};
    }
    return null;
  }
}
