/*
 * Keeps an 8x8 reversi position and the state derived from it: disc counts, scores, which side can
 * move, the winner, stability flags, flip-highlight counters and the move history. A move goes
 * through applyMove, which gathers flips with collectFlips and collectLine before placing the
 * disc, appends the move and then calls updateWinner. updateWinner calls updateScores, which calls
 * countDiscs and hasLegalMove, so every derived field is refreshed after each move. Direct edits
 * such as markHole are not reflected until updateWinner runs again. Scoring depends on the mode:
 * disc counts for STANDARD and BLACKHOLE, swapped counts for ANTI, and longest line for ROW.
 * stabilize and countCornerStable give two separate estimates of discs that can no longer be
 * flipped.
 */
package game.reversi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 游戏的核心逻辑实现类，同时游戏的历史信息也存储在这里
 */
public class Board implements Serializable {

  public int[][] cells = new int[8][8]; // 当前棋子位置，-1黑洞，0空位，1先手，2后手
  public boolean[][] stable = new boolean[8][8]; // 当前棋子位置是否处于稳定状态
  /**
   * applyMove sets the placed cell to 2 and each flipped cell to 12, and tickFlipCounts lowers
   * them by one per call.
   */
  public int[][] flipCounts = new int[8][8]; // 最近一次落子及其翻转位置的计数，逐次递减
  public int[] discCounts = new int[3]; // 下标0为空位个数，1为先手棋子个数，2为后手棋子个数
  public int[] scores = new int[3]; // 得分，根据游戏模式不同，竞争方式不同。下标1表示先手，下标2表示后手
  /**
   * Holds Move objects in play order, and lastMove reads the newest one for end-of-game scoring.
   */
  public Vector history; // 落子历史
  public boolean[] movesAvailable = new boolean[3]; // 下标1、2表示先手、后手是否可落子，下标0表示任一方可落子
  public GameType mode; // 游戏模式
  /**
   * Stays at 0 while play can continue, because updateWinner only assigns it on a win or when
   * neither side can move.
   */
  public int winner; // 胜利方，-1平局，1先手胜利，2后手胜利

  /**
   * Sets up the central cross, so the first updateWinner sees 60 empty cells and 2 discs for each
   * side.
   */
  public Board(GameType mode) {
    this.mode = mode; // 游戏类型
    this.history = new Vector(); // 落子历史
    this.cells[3][3] = 2;  // 修改4个位置为黑白子
    this.cells[4][4] = 2;  // 修改4个位置为黑白子
    this.cells[3][4] = 1;  // 修改4个位置为黑白子
    this.cells[4][3] = 1;  // 修改4个位置为黑白子
    this.updateWinner(); // 查询赢者
  }

  /**
   * Copies cells, stable flags and the history list, but flipCounts start at zero. The winner is
   * recomputed from the copied cells, so it stays 0 while moves remain.
   */
  public Board(Board other) {
    this.mode = other.mode; // 游戏类型
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        this.cells[row][col] = other.cells[row][col]; // 根据上一棋盘同步当前各个位置的棋子
        this.stable[row][col] = other.stable[row][col]; // 根据上一棋盘同步当前各个位置是否稳定
      }
    }
    this.history = new Vector(other.history); // 落子历史
    this.updateWinner(); // 查询赢者
  }

  /**
   * Reads the flags from the last updateScores call, so they are stale after a direct edit such as
   * markHole.
   */
  public boolean hasMoves(int whoMove) {
    return this.movesAvailable[whoMove]; // 0任一方，1先手，2后手
  }

  /**
   * Used by stabilize: a cell counts as a wall if it is off the board, a hole, or a stable disc of
   * the same player, because no flanking line can pass through it.
   */
  public boolean isBlocked(int player, int row, int col) {
    if (row >= 0 && col >= 0 && row < 8 && col < 8) {
      int piece = this.cells[row][col];
      if (piece < 0) { // 当前位置是黑洞
        return true;
      } else {
        return this.stable[row][col] && piece == player; // 是否为稳定状态的己方棋子
      }
    } else { // 当前位置在棋盘外
      return true;
    }
  }

  /**
   * The bounds test comes first so that countFlips is never indexed outside the array.
   */
  public boolean isValidMove(int player, int row, int col) {
    return row >= 0 && col >= 0 && row < 8 && col < 8 && this.countFlips(player, row, col) > 0; // 可以完成翻转
  }

  // 清零所有位置的翻转计数
  public final void clearFlipCounts() {
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        this.flipCounts[row][col] = 0;
      }
    }
  }

  /**
   * In ROW mode a full line of 8 wins at once, even while moves remain; player 1 is checked first,
   * so if both have 8, player 1 wins. Otherwise a winner is set only when neither side can move,
   * for example 33 against 31 gives 1.
   */
  public final void updateWinner() {
    this.updateScores();
    if (this.mode == GameType.ROW) {
      for (int player = 1; player <= 2; ++player) {
        if (this.scores[player] == this.cells.length) { // 连子数达到棋盘边长即胜利
          this.winner = player; // 1表示先手，2表示后手
          return;
        }
      }
    }
    // 双方都已无棋可下
    if (!this.movesAvailable[0]) {
      if (this.mode == GameType.ROW) {
        this.winner = -1; // 连子模式无人连满，只能平局
        return;
      }
      int firstScore = this.scores[1];
      int secondScore = this.scores[2];
      if (firstScore > secondScore) { // 先手得分大于后手，先手赢
        this.winner = 1;
        return;
      }
      if (secondScore > firstScore) { // 后手得分大于先手，后手赢
        this.winner = 2;
        return;
      }
      if (firstScore == secondScore) { // 得分相同就是平局
        this.winner = -1;
        return;
      }
    }
  }

  /**
   * Stops at the first legal cell, so the worst case tests all 64 cells.
   */
  public final boolean hasLegalMove(int player) {
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        if (this.isValidMove(player, row, col)) {
          return true; // 存在可落子位置
        }
      }
    }
    // 不存在可落子位置
    return false;
  }

  // 反复标记在四条线上都无法再被翻转的稳定棋子，直到没有新的变化
  public void stabilize() {
    // A disc becomes stable when, on each of its four lines, a neighbour is a wall or the whole
    // line has no empty cell. New stable discs can turn neighbours into walls, so passes repeat
    // until one changes nothing. This method only sets flags and never clears them.
    boolean changed; // 记录本轮遍历是否存在改变
    do {
      changed = false;
      for (int row = 0; row < 8; ++row) {
        for (int col = 0; col < 8; ++col) {
          int piece = this.cells[row][col]; // 当前位置
          if (piece != 0 && !this.stable[row][col]) { // 这里0表示空位
            int up = row - 1, down = row + 1; // 上下的位置
            int left = col - 1, right = col + 1; // 左右的位置
            // 纵向一侧被边界、黑洞或稳定的己方棋子挡住
            boolean verticalBlocked = this.isBlocked(piece, up, col) || this.isBlocked(piece, down, col);
            // 纵向整条线上没有空位
            boolean verticalFull = this.isContiguous(row, col, -1, 0) && this.isContiguous(row, col, 1, 0);
            // 横向一侧被挡住
            boolean horizontalBlocked = this.isBlocked(piece, row, left) || this.isBlocked(piece, row, right);
            // 横向整条线上没有空位
            boolean horizontalFull = this.isContiguous(row, col, 0, -1) && this.isContiguous(row, col, 0, 1);
            // 右上角、左下角一侧被挡住
            boolean antiDiagonalBlocked = this.isBlocked(piece, up, right) || this.isBlocked(piece, down, left);
            // 右上到左下整条线上没有空位
            boolean antiDiagonalFull = this.isContiguous(row, col, -1, 1) && this.isContiguous(row, col, 1, -1);
            // 左上角、右下角一侧被挡住
            boolean diagonalBlocked = this.isBlocked(piece, up, left) || this.isBlocked(piece, down, right);
            // 左上到右下整条线上没有空位
            boolean diagonalFull = this.isContiguous(row, col, -1, -1) && this.isContiguous(row, col, 1, 1);
            // 四条线上都无法被翻转，标记为稳定棋子
            if ((verticalBlocked || verticalFull) && (horizontalBlocked || horizontalFull)
                && (antiDiagonalBlocked || antiDiagonalFull) && (diagonalBlocked || diagonalFull)) {
              this.stable[row][col] = true;
              changed = true; // 存在更改
            }
          }
        }
      }
      // 未修改任何位置，结束循环
    } while (changed);
  }

  // 计算在当前位置落子，一共可以完成的翻转个数
  public int countFlips(int player, int row, int col) {
    // row and col must already be on the board, since there is no bounds check here. On the
    // opening board, player 1 at (2,3) flips (3,3) downward and nothing else, so the result is 1.
    int piece = this.cells[row][col]; // 当前位置棋子
    int total = 0;
    if (piece != 0) { // 这里0表示空位
      return 0; // 当前位置不是空位，不能落子
    } else {
      // 从当前位置的8个方向考虑落子影响
      for (int dir = -1; dir <= 1; ++dir) {
        for (int edir = -1; edir <= 1; ++edir) {
          if (dir != 0 || edir != 0) {
            total += this.collectLine(player, row, col, dir, edir).size(); // 有多少个棋子可以完成翻转
          }
        }
      }
      return total;
    }
  }

  /**
   * Holes are skipped, so the three counts add up to 64 minus the number of holes.
   */
  public final void countDiscs() {
    this.discCounts[0] = 0; // 空位
    this.discCounts[1] = 0; // 先手
    this.discCounts[2] = 0; // 后手
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        int piece = this.cells[row][col]; // 当前位置
        if (piece >= 0) { // 跳过黑洞
          ++this.discCounts[piece];
        }
      }
    }
  }

  /**
   * movesAvailable must be filled before scoring, because the end-of-game bonus depends on
   * movesAvailable[0]. With an empty history lastPlayer stays 0 and no bonus is added.
   */
  public final void updateScores() {
    this.countDiscs(); // 更新discCounts里面0空位元素、1先手元素、2后手元素
    this.movesAvailable[1] = this.hasLegalMove(1); // 1先手
    this.movesAvailable[2] = this.hasLegalMove(2); // 2后手
    this.movesAvailable[0] = this.movesAvailable[1] || this.movesAvailable[2]; // 任一方可落子
    int lastPlayer = 0;
    if (this.lastMove() != null) {
      lastPlayer = this.lastMove().getPlayer().getId();
    }
    this.scores[0] = this.discCounts[0];
    if (this.mode != GameType.STANDARD && this.mode != GameType.BLACKHOLE) { // 普通模式和黑洞模式以外
      if (this.mode == GameType.ANTI) { // 反向模式，双方得分互换
        this.scores[1] = this.discCounts[2];
        this.scores[2] = this.discCounts[1];
        // Example: with 40 discs for player 1, 20 for player 2, 4 empty cells and player 2 moving
        // last, the scores become 20 and 44.
        if (!this.movesAvailable[0] && lastPlayer > 0) { // 游戏结束时空位计入最后落子方
          this.scores[lastPlayer] += this.discCounts[0];
        }
      } else if (this.mode == GameType.ROW) { // 连子模式
        // ROW scores are line lengths, not disc counts, and updateWinner compares them with the
        // side length 8.
        this.scores[1] = this.longestRun(1);
        this.scores[2] = this.longestRun(2);
      }
    } else {
      this.scores[1] = this.discCounts[1]; // 先手棋子数量
      this.scores[2] = this.discCounts[2]; // 后手棋子数量
      // Example: at 30 against 30 with 4 empty cells and player 1 moving last, the scores become
      // 34 and 30.
      if (!this.movesAvailable[0] && lastPlayer > 0) { // 游戏结束时空位计入最后落子方
        this.scores[lastPlayer] += this.discCounts[0];
      }
    }
  }

  /**
   * A negative whoMove counts every stable flag whatever its owner. The result is only as current
   * as the last stabilize call.
   */
  public int countStableOf(int whoMove) {
    int count = 0;
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        if (whoMove < 0 ? this.stable[row][col] : this.stable[row][col] && this.cells[row][col] == whoMove) {
          ++count;
        }
      }
    }
    return count;
  }

  // 从四个角出发向外扩展，统计与角相连且无法被翻转的棋子数
  public int countCornerStable(int whoMove) {
    // settled keeps the cells treated as fixed. It starts from the four corners, and since it
    // defaults to 0, every empty cell already matches it and is never counted as newly settled.
    int[][] settled = new int[8][8];
    settled[0][0] = this.cells[0][0];
    settled[0][7] = this.cells[0][7];
    settled[7][0] = this.cells[7][0];
    settled[7][7] = this.cells[7][7];
    int count;
    // count is borrowed here as a row index, to copy every hole into settled.
    for (count = 0; count < 8; ++count) {
      for (int col = 0; col < 8; ++col) {
        int piece = this.cells[count][col];
        if (piece < 0) {
          settled[count][col] = piece;
        }
      }
    }
    boolean downRight;
    // A cell settles when, on each of its four axes, at least one side is the board edge or a
    // settled neighbour of the same value. Passes repeat until one settles nothing, with count
    // holding the number of cells settled in that pass.
    do {
      count = 0;
      for (int row = 0; row < 8; ++row) {
        for (int col = 0; col < 8; ++col) {
          boolean left = col == 0 || this.cells[row][col - 1] == this.cells[row][col] && this.cells[row][col - 1] == settled[row][col - 1];
          boolean upLeft = row == 0 || col == 0 || this.cells[row - 1][col - 1] == this.cells[row][col] && this.cells[row - 1][col - 1] == settled[row - 1][col - 1];
          boolean up = row == 0 || this.cells[row - 1][col] == this.cells[row][col] && this.cells[row - 1][col] == settled[row - 1][col];
          boolean upRight = row == 0 || col == 7 || this.cells[row - 1][col + 1] == this.cells[row][col] && this.cells[row - 1][col + 1] == settled[row - 1][col + 1];
          boolean downLeft = row == 7 || col == 0 || this.cells[row + 1][col - 1] == this.cells[row][col] && this.cells[row + 1][col - 1] == settled[row + 1][col - 1];
          boolean down = row == 7 || this.cells[row + 1][col] == this.cells[row][col] && this.cells[row + 1][col] == settled[row + 1][col];
          downRight = row == 7 || col == 7 || this.cells[row + 1][col + 1] == this.cells[row][col] && this.cells[row + 1][col + 1] == settled[row + 1][col + 1];
          boolean right = col == 7 || this.cells[row][col + 1] == this.cells[row][col] && this.cells[row][col + 1] == settled[row][col + 1];
          if (settled[row][col] != this.cells[row][col] && (left || right) && (up || down) && (upRight || downLeft) && (downRight || upLeft)) {
            ++count;
            settled[row][col] = this.cells[row][col];
          }
        }
      }
    } while (count > 0);
    // Corners holding whoMove count too, because settled started as a copy of them.
    count = 0;
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        if (settled[row][col] == whoMove) {
          ++count;
        }
      }
    }
    return count;
  }

  /**
   * Disc counts, scores and move flags are not refreshed here; call updateWinner afterwards.
   */
  public void markHole(int row, int col) {
    this.cells[row][col] = -1;
  }

  // 在一个随机空位放置黑洞，并返回其位置
  public int[] placeRandomHole() {
    int row;
    int col;
    do {
      // 随机空位
      row = (int) (Math.random() * (double) this.cells.length);
      col = (int) (Math.random() * (double) this.cells[0].length);
    } while (this.cells[row][col] != 0); // 0空位，1先手，2后手，随机未被占领空地
    markHole(row, col);
    return new int[]{row, col};
  }

  /**
   * Returns true while any counter was still positive, so a caller can keep ticking until false.
   * Flipped cells take 12 ticks and the placed cell takes 2.
   */
  public boolean tickFlipCounts() {
    boolean changed = false;
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        if (this.flipCounts[row][col] > 0) {
          --this.flipCounts[row][col];
          changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * Flips must be collected before the disc is placed, because collectFlips returns nothing once
   * the target cell is occupied. Legality is not checked here, so a move with no flips still
   * places its disc and is recorded.
   */
  public void applyMove(Move move, boolean markFlips) {
    this.clearFlipCounts();
    int player = move.getPlayer().getId(); // 先后手
    int row = move.getRow();
    int col = move.getCol();
    List flips = this.collectFlips(player, row, col); // 需要翻转的棋子位置集合
    this.cells[row][col] = player; // 修改落子位置
    this.fillCells(this.cells, flips, player); // 翻转对应的棋子
    if (markFlips) { // 是否设置翻转计数
      this.flipCounts[row][col] = 2;
      this.fillCells(this.flipCounts, flips, 12);
    }
    this.history.add(move); // 存储当前移动
    this.updateWinner(); // 更新得分与胜利方
  }

  /**
   * Each element of positions is an int[]{row, col}, and every listed cell of target gets the same
   * value.
   */
  public final void fillCells(int[][] target, List positions, int value) {
    for (int[] position : (List<int[]>) positions) {
      target[position[0]][position[1]] = value;
    }
  }

  /**
   * Returns an empty list for an occupied cell; otherwise it joins the lines from all eight
   * directions.
   */
  public final List collectFlips(int player, int row, int col) {
    ArrayList flips = new ArrayList();
    if (this.cells[row][col] == 0) { // 当前位置必须是空位
      for (int rowStep = -1; rowStep <= 1; ++rowStep) {
        for (int colStep = -1; colStep <= 1; ++colStep) {
          if (rowStep != 0 || colStep != 0) {
            // 落子位置 落子方向 可以完成翻转的位置
            flips.addAll(this.collectLine(player, row, col, rowStep, colStep));
          }
        }
      }
    }
    return flips;
  }

  // 沿一个方向收集被对方棋子连续占据、并以己方棋子结尾的位置，即这个方向上可翻转的棋子
  public final List collectLine(int player, int row, int col, int rowStep, int colStep) {
    ArrayList line = new ArrayList(); // 储存敌方棋子

    // player: 1和2表示当前落子方
    // opponent: 先手时是2，后手时是1，也即敌方
    int opponent = player == 1 ? 2 : 0;
    if (player == 2) {
      opponent = 1;
    }

    // The walk collects opponent discs until it meets one of the player's own discs. An empty
    // cell, a hole or the edge clears the list, so an unflanked run gives nothing. From (2,3)
    // stepping (1,0) on the opening board, it adds (3,3) and returns at (4,3).
    while (true) {
      // row、col在移动，rowStep、colStep是被处理的方向
      row += rowStep;
      col += colStep;
      if (row >= 0 && col >= 0 && row < 8 && col < 8) {
        // 当前位置的棋子
        int piece = this.cells[row][col];
        if (piece == opponent) { // 是敌方棋子，记录为可能翻转的位置
          line.add(new int[]{row, col});
        } else if (piece == player) { // 遇到己方棋子，之前记录的敌方棋子都可以翻转
          return line;
        } else { // 遇到空位或黑洞，这个方向不能翻转
          line.clear();
          return line;
        }
      } else { // 超出边界，那么就不能执行翻转行为
        line.clear();
        return line;
      }
    }
  }

  /**
   * Rows and columns give the longest unbroken run, for example 3 for 1,1,0,1,1,1. Only the two
   * main diagonals are checked, and for them the count is the total number of discs, breaks
   * included.
   */
  public int longestRun(int whoMove) {
    int longest = 0;

    int run;
    int index;
    for (int row = 0; row < this.cells.length; ++row) {
      run = 0;

      for (index = 0; index < this.cells.length; ++index) {
        if (this.cells[row][index] == whoMove) { // 横线遍历，对应位置是这一方的棋子
          ++run; // 连续棋子数增多
        } else { // 记录目前最大连续棋子数，重置连续棋子数
          longest = Math.max(longest, run);
          run = 0;
        }
      }
      longest = Math.max(longest, run);
    }

    for (int col = 0; col < this.cells.length; ++col) {
      run = 0;
      for (index = 0; index < this.cells.length; ++index) {
        if (this.cells[index][col] == whoMove) { // 纵线遍历，对应位置是这一方的棋子
          ++run; // 连续棋子数增多
        } else { // 记录目前最大连续棋子数，重置连续棋子数
          longest = Math.max(longest, run);
          run = 0;
        }
      }
      longest = Math.max(longest, run);
    }

    // 两条主对角线只统计这一方的棋子总数
    run = 0;
    for (index = 0; index < this.cells.length; ++index) {
      if (this.cells[index][index] == whoMove) {
        ++run;
      }
    }
    longest = Math.max(longest, run);

    run = 0;
    for (index = 0; index < this.cells.length; ++index) {
      if (this.cells[index][this.cells.length - 1 - index] == whoMove) {
        ++run;
      }
    }
    longest = Math.max(longest, run);
    return longest;
  }

  /**
   * Writes each move as a row letter starting at 'A' and a column digit starting at '1', joined by
   * commas. Moves at (2,3) then (3,2) give "C4,D3".
   */
  public String formatHistory() {
    StringBuilder builder = new StringBuilder();
    Iterator iterator = this.history.iterator();
    while (iterator.hasNext()) {
      Move move = (Move) iterator.next();
      if (builder.length() > 0) {
        builder.append(',');
      }

      builder.append((char) (move.getRow() + 65));
      builder.append((char) (move.getCol() + 49));
    }
    return builder.toString();
  }

  public int cellAt(int row, int col) {
    return this.cells[row][col];
  }

  public int discCount(int index) {
    return this.discCounts[index];
  }

  /**
   * Returns null before the first move, which updateScores turns into lastPlayer 0.
   */
  public Move lastMove() {
    return this.history.isEmpty() ? null : (Move) this.history.lastElement();
  }

  public int moveCount() {
    return this.history.size();
  }

  public int scoreOf(int index) {
    return this.scores[index];
  }

  public int size2() {
    return this.cells.length;
  }

  public int flipCountAt(int row, int col) {
    return this.flipCounts[row][col];
  }

  public int getWinner() {
    return this.winner;
  }

  // 从当前位置沿一个方向到棋盘边缘是否没有空位
  public boolean isContiguous(int row, int col, int rowStep, int colStep) {
    for (int step = 0; step < 8; ++step) {
      row += rowStep;
      col += colStep;
      if (row >= 0 && col >= 0 && row < 8 && col < 8 && this.cells[row][col] == 0) {
        return false;
      }
    }

    return true;
  }
}
