/*
 * Tests Board, GameSession and MoveChooser directly, with no connection or storage. board() builds
 * positions from row strings, lastMover records who moved last so updateWinner can award the empty
 * squares, and settle runs a session's update loop until it is no longer busy. Every makeMove,
 * undo or restore is followed by settle before state is checked. Several tests write
 * package-visible fields (cells, history, pendingMoveTime, startTime, positionWeights) to set up
 * positions or skip waiting.
 */
package game.reversi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import game.GameMode;
import game.reversi.Player.PlayerType;

/** The rules the offline games rest on: moves, skips, winners, replay, saving and the computer. */
public class BoardRulesTest {
	/**
	 * Ids 1 and 2 match the cell values board() writes for X and O.
	 */
	final Player black = new Player(1, "B", PlayerType.HUMAN_LOCAL, 0, 0, 0);
	final Player white = new Player(2, "W", PlayerType.HUMAN_LOCAL, 0, 0, 0);

	/** One string a screen row, X black, O white, # a hole; the first board index is the column. */
	static Board board(GameType type, String... rows) {
		Board b = new Board(type);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				b.cells[x][y] = "#.XO".indexOf(rows[y].charAt(x)) - 1;
		// Needed because cells were written directly, bypassing any move.
		b.updateWinner();
		return b;
	}

	static Board lastMover(Board b, Player p) {
		// The move at 0,0 only gives history a last mover; the cells stay as they are.
		b.history.add(new Move(p, 0, 0));
		b.updateWinner();
		return b;
	}

	static void settle(GameSession s) {
		// do-while runs at least one update even when the session is not busy.
		do s.update(); while (s.isBusy());
	}

	/**
	 * Black on A1 and A5, white on B1 and B5: white can never flank a disc on the edge column, so
	 * only black has moves, and C1 then C5 take both white discs.
	 */
	static final String[] SKIP = {"XO......", "........", "........", "........", "XO......", "........", "........", "........"};

	@Test
	public void legalMovesFlipTheFlankedDiscs() {
		Board b = new Board(GameType.STANDARD);
		int legal = 0;
		// k % 8 is the column and k / 8 the row; the opening position gives black exactly four
		// moves.
		for (int k = 0; k < 64; k++) if (b.isValidMove(1, k % 8, k / 8)) legal++;
		assertEquals(4, legal);
		assertTrue(b.isValidMove(1, 2, 3));
		assertFalse(b.isValidMove(1, 3, 3));
		assertFalse(b.isValidMove(1, -1, 3));
		// C4 flanks D4, so black ends with 4 discs against white's 1.
		b.applyMove(new Move(black, 2, 3), true);
		assertEquals(1, b.cellAt(3, 3));
		assertEquals(4, b.discCount(1));
		assertEquals(1, b.discCount(2));
		// Hole on A1, white on B1, black on C1: the hole is not playable, while white on D1 flanks
		// C1.
		Board hole = board(GameType.BLACKHOLE, "#OX.....", "........", "........", "........", "........", "........", "........", "........");
		assertFalse(hole.isValidMove(1, 0, 0));
		assertTrue(hole.isValidMove(2, 3, 0));
	}

	@Test
	public void aPlayerWithNoMoveIsSkipped() {
		GameSession s = new GameSession(new Player[] {black, white}, GameMode.notime, null, null, null);
		settle(s);
		s.board = board(GameType.STANDARD, SKIP);
		// C1 takes B1, and white is left with no move, so black stays current and the game goes
		// on.
		s.makeMove(new Move(black, 2, 0));
		settle(s);
		assertSame(black, s.getCurrentPlayer());
		assertEquals(0, s.getStatus());
		// C5 takes white's last disc, which ends the game.
		s.makeMove(new Move(black, 2, 4));
		settle(s);
		assertEquals(1, s.getStatus());
		assertFalse(s.canUndo());
	}

	@Test
	public void eachTypeHasItsWinner() {
		String[] split = {"XXXXXXXX", "XXXXXXXX", "........", "........", "........", "OOOOOOOO", "OOOOOOOO", "OOOOOOOO"};
		// Discs decide, the empty squares going to the last mover: 16 + 24 against 24.
		assertEquals(1, lastMover(board(GameType.STANDARD, split), black).getWinner());
		assertEquals(2, lastMover(board(GameType.STANDARD, split), white).getWinner());
		split[3] = "...#....";
		// D4 becomes a hole, so last-mover black scores 16 + 23 = 39 against white's 24.
		Board hole = lastMover(board(GameType.BLACKHOLE, split), black);
		assertEquals(39, hole.scoreOf(1));
		assertEquals(1, hole.getWinner());
		// Anti: fewer discs win; 16 black against 40 white and 8 empty to white.
		String[] anti = {"XXXXXXXX", "XXXXXXXX", "........", "OOOOOOOO", "OOOOOOOO", "OOOOOOOO", "OOOOOOOO", "OOOOOOOO"};
		assertEquals(1, lastMover(board(GameType.ANTI, anti), white).getWinner());
		// Row: a line of 8 wins at once while moves remain.
		String[] row = {"OOOOOOO.", "........", "........", "...OX...", "...XO...", "........", "........", "........"};
		Board r = board(GameType.ROW, row);
		assertEquals(0, r.getWinner());
		// cells[7][0] is H1, which completes white's top row.
		r.cells[7][0] = 2;
		r.updateWinner();
		assertTrue(r.hasMoves(0));
		assertEquals(2, r.getWinner());
	}

	@Test
	public void replayGoesBackAMoveAndPlaysItAgain() {
		GameSession s = new GameSession(new Player[] {black, white}, GameMode.notime, null, null, null);
		settle(s);
		assertFalse(s.canUndo());
		s.makeMove(new Move(black, 2, 3));
		// The move counts for undo only once settle has processed it.
		assertFalse(s.canUndo());
		settle(s);
		assertTrue(s.canUndo());
		s.undoMove();
		assertEquals(0, s.getBoard().moveCount());
		// The undo flips D4 back to white.
		assertEquals(2, s.getBoard().cellAt(3, 3));
		assertSame(black, s.getCurrentPlayer());
		// After half a second the move is played again, and the game goes on from it.
		s.pendingMoveTime = 0;
		settle(s);
		// The history names the square as column letter and 1-based row: (2, 3) is C4.
		assertEquals("C4", s.getBoard().formatHistory());
		assertEquals(1, s.getBoard().cellAt(3, 3));
		assertSame(white, s.getCurrentPlayer());
	}

	@Test
	public void aSavedGameIsRestoredAndPlaysOn() throws Exception {
		Player computer = new Player(1, "Android", PlayerType.COMPUTER, 2, 0, 0);
		GameSession s = new GameSession(new Player[] {computer, white}, GameMode.notime_bh, null, null, null);
		settle(s);
		s.startTime = 0;
		s.makeComputerMove();
		settle(s);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		long played = s.getClockTime();
		s.saveToStream(out);
		out.close();
		// The session stays saved for 400 ms; the 300 ms margin checks that time spent saved is
		// not added to the restored clock.
		Thread.sleep(400);
		// The restored session's own players and mode must give way to the saved ones.
		GameSession r = new GameSession(new Player[] {black, new Player(2, "P", PlayerType.COMPUTER, 1, 0, 0)},
				GameMode.notime, null, null, null);
		r.restoreFromStream(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(r.getClockTime() < played + 300);
		assertEquals(GameMode.notime_bh, r.getSettings());
		assertTrue(Arrays.deepEquals(s.getBoard().cells, r.getBoard().cells));
		assertEquals("W", r.getCurrentPlayer().getName());
		assertSame(r.localPlayer, r.getCurrentPlayer());
		assertSame(r.getPlayers()[0], r.getBoard().lastMove().getPlayer());
		settle(r);
		// Squares are tried in index order until one is accepted and the move count leaves 1.
		for (int k = 0; r.getBoard().moveCount() == 1; k++)
			r.makeMove(new Move(r.getCurrentPlayer(), k % 8, k / 8));
		settle(r);
		r.startTime = 0;
		r.makeComputerMove();
		assertEquals(3, r.getBoard().moveCount());
		// The black hole survives the save, the restore and the further moves.
		assertTrue(Arrays.deepToString(r.getBoard().cells).contains("-1"));
	}

	static int weights(MoveChooser m) {
		return Arrays.stream(m.positionWeights).flatMapToInt(Arrays::stream).sum();
	}

	@Test
	public void theComputerPlaysToItsLevel() {
		// Two squares left: level 1 prefers the corner, levels 2 and 4 see that G7 wins at once.
		Board b = board(GameType.STANDARD, "XXXXXXXX", "XXOOOXOX", "OXXOXXXX", "OXXXXXXX", "OXXXXOXO", "OXOOXXOO",
				"OOOOOXO.", "OOOOOOO.");
		for (int level : new int[] {1, 2, 4}) {
			MoveChooser chooser = new MoveChooser(GameType.STANDARD, b);
			// A fixed seed per level keeps the choice repeatable.
			chooser.random = new Random(level);
			int[] move = chooser.chooseMove(b, new Player(1, "A", PlayerType.COMPUTER, level, 0, 0), white);
			assertArrayEquals(level == 1 ? new int[] {7, 7} : new int[] {7, 6}, move);
		}
		Board none = board(GameType.STANDARD, SKIP);
		// White has no move on the SKIP board, so no move is chosen.
		assertNull(new MoveChooser(GameType.STANDARD, none).chooseMove(none, white, black));
		// A black hole game's computer weighs the squares beside its own hole, and no other game's.
		GameSession s = new GameSession(new Player[] {black, white}, GameMode.notime_bh, null, null, null);
		settle(s);
		assertTrue(weights(s.computer) > 284);
		// 284 is the weight total of a fresh standard board, the baseline the black hole computer
		// must exceed.
		assertEquals(284, weights(new MoveChooser(GameType.STANDARD, new Board(GameType.STANDARD))));
	}
}
