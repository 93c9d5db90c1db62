/*
 * Pairs the player making a move with the row and column it targets; serializable alongside
 * Player.
 */
package game.reversi;

import java.io.Serializable;

public class Move implements Serializable {

	public Player player;
	public int row;
	public int col;

	public Move(Player player, int row, int col) {
		this.player = player;
		this.row = row;
		this.col = col;
	}

	public Player getPlayer() {
		return player;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
}
