package game.reversi;

import game.GameMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameSession {

	// This class manages all the main game functions, like
	// storing the Board, making a Move, keep track of the currentPlayer,
	// etc.  It also controls most of the "playing" aspects of the game,
	// such as undo, wins, losses, etc.

	public Board board;
	public Player currentPlayer;
	public Player localPlayer;
	public Player remotePlayer;
	public Player[] players;
	public Move pendingMove;
	public MoveChooser computer;
	public boolean moveMade = false;

	public GameConnection network;
	public GameListener listener;
	public GameMode settings;
	public List settingsList;
	public List remoteSettings;

	public GameClock clock;

	public boolean timed;
	public long timeLimit;
	public int status;

	public long startTime;
	public long pendingMoveTime;
	public boolean busy = true;

	public Board savedBoard;

	public GameSession(Player[] ps, GameMode settings, List oSettings, GameConnection network,
			GameListener gl) {

		this.players = ps;
		this.settings = settings;
		this.settingsList = oSettings;
		this.remoteSettings = new ArrayList();
		this.network = network;
		this.listener = gl;
		this.timed = settings.isTimed();
		board = new Board(settings.getGameType());
		computer = new MoveChooser(settings.getGameType(), board);
		status = board.getWinner();
		startTime = System.currentTimeMillis();

		localPlayer = Player.findLocal(ps);
		remotePlayer = Player.findRemote(ps);

		advancePlayer();

		return;
	}

	public static String joinStrings(List lst) {

		StringBuilder sb = new StringBuilder();

		for (Iterator it = lst.iterator(); it.hasNext();) {
            String token = (String) it.next();
            if (sb.length() > 0) sb.append(',');
            sb.append(token);
        }

		return sb.toString();
	}

	public static String joinIntegers(List lst) {

		StringBuilder sb = new StringBuilder();

		for (Iterator it = lst.iterator(); it.hasNext();) {
			Integer token = (Integer) it.next();
			if (sb.length() > 0)
				sb.append(',');
			sb.append(token.toString());
		}

		return sb.toString();
	}

	public static List parseIntList(String s) {
		List ls = new ArrayList();
		for (String token : s.split(",")) {
			try {
				ls.add(Integer.parseInt(token));
			} catch (NumberFormatException ex) {
				// skip entries that are not numbers
			}
		}

		return ls;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isOverWithRemote() {
		return (remotePlayer != null && status != 0 && board.hasMoves(
				currentPlayer.getId()));
	}

	public boolean canUndo() {
		// undo is possible when the game isn't busy, a board position
		// has been saved and the game isn't over yet.

		return (!busy && savedBoard != null && status == 0);

	}

	public boolean isTimed() {
		return this.timed;
	}

	public void advancePlayer() {
		// advance to the next player in the queue

		Player cp = currentPlayer;
		Player[] ps = players;

		if (cp == null) {
			currentPlayer = Player.findById(ps, 1);
		} else {
			currentPlayer = Player.nextPlayer(ps, cp);
		}

		// if the new currentPlayer has no valid moves, skip them
		if (!board.hasMoves(currentPlayer.getId())) {
			if (listener != null) {
				listener.onPlayerSkipped(currentPlayer);
			}
			currentPlayer = Player.nextPlayer(players, currentPlayer);
		}

		currentPlayer.getClock().startWithOffset(-1000L);

	}

	public void applyMoveString(String moveString) {
		// add moves given as letter/digit pairs, e.g. "C4"

		int len = moveString.length();

		for (int i = 0; i < len; i += 2) {

			int x = moveString.charAt(i) - 'A';
			int y = moveString.charAt(i + 1) - '1';
			if (x < 0 || y < 0 || x >= board.size2() || y >= board.size2())
				continue;

			Move m = new Move(currentPlayer, x, y);

			saveBoard();
			synchronized (board) {
				board.applyMove(m, false);
				if ((status = board.getWinner()) != 0) {
					endGame();
				}
			}
			advancePlayer();
		}
	}

	public final void revertPendingMove() {

		synchronized (board)
		// lock the Board so that it won't be asynchronously modified
		{
			if (listener != null) // update gui to show the undone move
			{
				listener.onMoveApplied(pendingMove, false);
			}

			board.applyMove(pendingMove, true);
			pendingMove = null;
		}

	}

	public void undoMove() {
		// If the game isn't busy, make it busy and go back
		// to the savedBoard.

		if (busy)
			return;

		busy = true;

		pendingMove = board.lastMove();
		board = new Board(savedBoard);

		pendingMoveTime = System.currentTimeMillis();

		// The player who made the last move is to move again.
		currentPlayer = pendingMove.getPlayer();

		// The rest of this is up to update().
	}

	public void restoreFromStream(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {

		this.players = (Player[]) ois.readObject();
		this.currentPlayer = Player.findById(players, ois.readInt());
		this.board = (Board) ois.readObject();
		this.settings = (GameMode) ois.readObject();
		this.clock = (GameClock) ois.readObject();

		this.computer = new MoveChooser(settings.getGameType(), board);
		this.status = board.getWinner();
		this.startTime = System.currentTimeMillis();

		this.localPlayer = Player.findLocal(players);
		this.remotePlayer = Player.findRemote(players);

		currentPlayer.getClock().startWithOffset(-1000L);
		clock.start();

		this.moveMade = false;
		this.busy = false;

		return;
	}

	public void saveToStream(ObjectOutputStream oos) throws IOException {

		// Save the Player array.

		oos.writeObject(players);

		// Who's turn is it next?
		oos.writeInt(this.currentPlayer.getId());

		// Need to save the board position.
		oos.writeObject(this.board);

		// Record the game settings
		oos.writeObject(this.settings);

		// Save the GameClock object with all the timer states
		oos.writeObject(this.clock);

		return;
	}

	public void reportLostContact(long msTime, long msDelta) {

		if (network == null)
			return;

		network.sendToOutbound("LOST_CONTACT," + localPlayer.getId() + "," + msTime
				+ "," + msDelta);

	}

	public void setTimeLimit(long l) {
		timeLimit = l;
		timed = (l > 0);
	}

	public void setRemoteSettings(List rs) {
		remoteSettings = rs;
	}

	public void saveBoard() {
		savedBoard = new Board(board);
	}

	public void makeComputerMove() {
		if (busy || status != 0)
			return;

		busy = true;

		Player nextPlayer = Player.nextPlayer(players, currentPlayer);

		int[] bestMove = computer.chooseMove(board, currentPlayer,
				nextPlayer);

		if (bestMove == null) {
			System.out.println("Error: computer can't find move");
			busy = false;
			return;
		}

		Move move = new Move(currentPlayer, bestMove[0], bestMove[1]);

		currentPlayer.getClock().stop();

		saveBoard();

		synchronized (board) // lock the Board so that it won't be asynchronously
						// modified
		{
			if (status == 0) {
				if (listener != null) {
					listener.onMoveApplied(move, true);
					if (network != null
							&& move.getPlayer().getId() == localPlayer.getId()) {
						network.sendToOutbound("MOVE,"
								+ localPlayer.getId()
								+ ","
								+ move.getRow()
								+ ","
								+ move.getCol()
								+ ","
								+ move.getPlayer().getClock().getElapsed());
					}
				}
				move.getPlayer().incrementMoveCount();
				board.applyMove(move, true);
				status = board.getWinner();
				if (status != 0) {
					// game over
					endGame();
				}
			}
		}
	}

	public void makeMove(Move move)
	// takes Move m and updates board.  also updates
	// listeners.
	{
		if (busy)
			return;

		if (status != 0)
			return; // the game has ended, ignore it

		busy = true;
		int pid = move.getPlayer().getId();
		int row = move.getRow();
		int col = move.getCol();

		if (!board.isValidMove(pid, row, col)) {
			busy = false;
			return;
		}

		currentPlayer.getClock().stop();
		moveMade = true;

		saveBoard();

		synchronized (board) // lock the Board so that it won't be asynchronously
						// modified
		{
			if (status == 0) {
				if (listener != null) {
					listener.onMoveApplied(move, true);
					if (network != null && pid == localPlayer.getId()) {
						network.sendToOutbound("MOVE,"
								+ localPlayer.getId()
								+ ","
								+ move.getRow()
								+ ","
								+ move.getCol()
								+ ","
								+ move.getPlayer().getClock().getElapsed());
					}
				}
				move.getPlayer().incrementMoveCount();
				board.applyMove(move, true);
				status = board.getWinner();
				if (status != 0) {
					endGame();
					return;
				}
			}
		}
		// advancePlayer() is not called here; update() calls it once
		// the board has finished the move.
	}

	public final boolean quitPlayer(Player p)
	// Mark a player as having left the game; the next player wins.
	{

		p.setState(Player.PlayerState.QUIT);

		synchronized (board) {
			if (status != 0)
				return false;

			status = Player.nextPlayer(players, p).getId();
			endGame();
		}

		return true;
	}

	public boolean resignPlayer(Player p)
	// Like quitPlayer() except the player is marked as resigned.
	{
		synchronized (board) {
			if (status != 0)
				return false;

			p.setState(Player.PlayerState.RESIGNED);

			status = Player.nextPlayer(players, p).getId();
			endGame();
		}

		return true;
	}

	public void update() {

		// state one:  initialization
		if (clock == null) {
			initializeGame();
		}

		// state three: processing a Move
		if (busy) {
			if (pendingMove != null) // an undo is in progress
			{
				if ((System.currentTimeMillis() - pendingMoveTime) > 500L) {
					revertPendingMove();
				}

				return;
			}

			// stay busy until the board has finished with the move
			busy = board.tickFlipCounts();
			if (!busy) {
				startTime = System.currentTimeMillis();
				if (listener != null && board.moveCount() > 0) {
					listener.onMoveCompleted(board.lastMove(), false);
				}
				if (status == 0) {
					advancePlayer();
				}

			}
		}

		// state two:  looking for events
		// (but only if we are not currently busy!)
		if (network != null) {
			if (!busy) {
				network.handleInbound(this, listener);
				network.dispatchChat(this, listener);
			}
			if (network.getOutboundAge() > 6666) {
				network.sendToOutbound("H," + localPlayer.getId());
			}
		}

		if (isTimed() && getStatus() == 0) {
			if (getCurrentPlayer().getType() == Player.PlayerType.HUMAN_LOCAL) {
				// the local player's time has expired
				if (getRemainingTime(getCurrentPlayer()) <= 0) {
					Player p1 = getCurrentPlayer();
					timeoutPlayer(p1);
					if (network != null) {
						network.sendToOutbound("TIMEOUT," + localPlayer.getId() + ","
								+ p1.getId());
					}
				}
			} else if (getCurrentPlayer().getType() == Player.PlayerType.HUMAN_REMOTE) {
				// the remote player gets 20 seconds of grace before timing out
				if (getRemainingTime(getCurrentPlayer()) <= -20000) {
					Player p1 = getCurrentPlayer();
					timeoutPlayer(p1);
					if (network != null) {
						network.sendToOutbound("TIMEOUT," + localPlayer.getId() + ","
								+ p1.getId());
					}
				}
			}
		}

		return;
	}

	public void timeoutPlayer(Player p)
	// Mark a player as timed out; the next player wins.
	{
		synchronized (board) {
			if (status != 0)
				return;

			p.setState(Player.PlayerState.TIMEOUT);
			status = Player.nextPlayer(players, p).getId();
			endGame();
		}
	}

	public boolean quitLocalPlayer(boolean doNotify, String reason)
	// Like quitPlayer() except the local human player asked for it.
	{

		// Times when it's ok to quit.
		if (status != 0)
			return false;
		if (localPlayer == null)
			return false;
		if (localPlayer.getState() != Player.PlayerState.PLAYING)
			return false; // already quit
		if ((remotePlayer == null) || remotePlayer.getState() != Player.PlayerState.PLAYING)
			return false; // they already quit, nothing for us to say

		boolean result = quitPlayer(localPlayer);
		if (result) {
			if (listener != null) {
				listener.onPlayerMessage(localPlayer, "(player left)");
			}
			if (doNotify) {
				if (network != null) {
					network.sendToOutbound("QUIT," + localPlayer.getId() + ","
							+ localPlayer.getId() + "," + reason);
				}
			}
		}

		return result;
	}

	public boolean resignLocalPlayer(boolean doNotify, boolean isFullResign)
	// Like quitLocalPlayer() except the local player is marked as resigned.
	{
		// A Player is allowed to resign when:
		// 1.  When the game isn't over
		// 2.  When there is a remote player.
		// 3.  When the local player is still playing.
		if (status != 0)
			return false;
		if (remotePlayer == null || localPlayer == null)
			return false;
		if (localPlayer.getState() != Player.PlayerState.PLAYING)
			return false;

		boolean result = resignPlayer(localPlayer);
		if (result) {
			if (listener != null) {
				listener.onPlayerMessage(localPlayer, "(player resigned)");
			}
			if (doNotify) {
				if (network != null) {
					if (isFullResign) {
						network.sendToOutbound("RESIGN," + localPlayer.getId() + ","
								+ localPlayer.getId());
					} else {
						network.sendToOutbound("QUIT," + localPlayer.getId() + ","
								+ localPlayer.getId());
					}
				}
			}
		}

		return result;

	}

	public boolean quitRemotePlayer(boolean doNotify, String reason)
	// Like quitLocalPlayer() except that the remote player is the one who quit.
	{

		// Times when it's ok to quit.
		if (status != 0)
			return false;
		if (localPlayer == null)
			return false;
		if (localPlayer.getState() != Player.PlayerState.PLAYING)
			return false; // already quit
		if ((remotePlayer == null) || remotePlayer.getState() != Player.PlayerState.PLAYING)
			return false; // they already quit, nothing for us to say

		boolean result = quitPlayer(remotePlayer);

		if (result) {
			if (listener != null) {
				listener.onPlayerMessage(remotePlayer, "(player left)");
			}

			if (doNotify) {
				if (network != null) {
					network.sendToOutbound("QUIT," + localPlayer.getId() + ","
							+ remotePlayer.getId() + "," + reason);
				}
			}
		}

		return result;
	}

	public final void endGame() {
		// Time stops when the game ends.
		clock.stop();

		for (int i = 0; i < players.length; i++) {
			players[i].getClock().stop();
		}

		if (listener != null) {
			// Send the GAMEOVER message before notifying the listener.
			if (localPlayer != null && network != null) {
				String msg = "GAMEOVER," + localPlayer.getId() + ","
						+ Player.describePlayers(players) + "," + status;

				network.sendToOutbound(msg);
			}

			listener.onGameEnded();
		}
	}

	public void replaceRemoteWithComputer(String name, int rating) {
		// Turns the remote player into a computer player and
		// restarts the game clocks.

		remotePlayer.setType(Player.PlayerType.COMPUTER);
		remotePlayer.setName(name);
		remotePlayer.setRating(rating);
		remotePlayer = null;

		currentPlayer.getClock().start();
		clock.start();

		timed = false;
		status = 0;
	}

	// Methods to return (const) internal values.

	public Board getBoard() {
		return board;
	}

	public GameMode getSettings() {
		return settings;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	public List getRemoteSettings() {
		return remoteSettings;
	}

	public long getRemainingTime(Player p) {
		if (!timed)
			return 0;

		return timeLimit - p.getClock().getElapsed();
	}

	public Player getCurrentPlayer() {
		return currentPlayer;
	}

	public Player[] getPlayers() {
		return players;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public int getStatus() {
		return status;
	}

	public long getClockTime() {
		if (clock != null) {
			return clock.getElapsed();
		} else {
			return 0;
		}
	}

	public boolean isMoveMade() {
		return moveMade;
	}

	public boolean canCancel() {
		return (!busy && savedBoard == null && status == 0 && board
				.moveCount() > 0);
	}

	public final void initializeGame() {

		busy = true;

		clock = new GameClock();
		clock.start();

		if (network != null) {
			network.sendToOutbound("PLAYERINFO," + localPlayer.getId() + ","
					+ localPlayer.getTimestamp() + "," + localPlayer.getRating()
					+ "," + localPlayer.getSkill() + "," + localPlayer.getName());
		}

		if (settings.isTimed()) {
			setTimeLimit(150000L);

			if (localPlayer != null && localPlayer.getId() == 1) {
				// send the maximum time to the other side.
				// it's the first player's responsibility to do this.
				if (network != null)
					network.sendToOutbound("MAXTIME," + players[0].getId() + ","
							+ timeLimit);
			}
		}

		if (settings.getGameType() == GameType.BLACKHOLE) {
			// the holes are chosen here unless the remote player is
			// player 1; player 1 sends them to the other side.

			if ((remotePlayer == null || remotePlayer.getId() != 1)) {
				int[] holes = board.placeRandomHole();
				computer = new MoveChooser(settings.getGameType(), board);
				if (localPlayer != null && localPlayer.getId() == 1) {
					if (network != null) {
						network.sendToOutbound("BLACKHOLE," + localPlayer.getId() + ","
								+ holes[0] + "," + holes[1]);
					}
				}
			}
		}

		if (settingsList != null && settingsList.size() > 0) {
			if (network != null) {
				String sl = joinStrings(settingsList);
				if (network != null)
					network.sendToOutbound("SETTINGS," + localPlayer.getId() + "," + sl);
			}
		}

		busy = false;
	}

}
