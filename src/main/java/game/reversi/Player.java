/*
 * Holds one participant's id, kind, standing and personal clock, plus static helpers that search a
 * player array by id or kind and step to the next player in array order.
 */
package game.reversi;

import java.io.Serializable;

public class Player implements Serializable {

	public int id;
	public PlayerType type;
	public String name;
	public int skill;
	public int rating;
	public long timestamp;
	public int moveCount;
	public PlayerState state;
	public GameClock clock;

	/**
	 * Every new player starts PLAYING with zero moves and its own fresh clock.
	 */
	public Player(int id, String n, PlayerType type, int rating, int skill, long ts) {
		this.id = id;
		this.type = type;
		this.name = n;
		this.rating = rating;
		this.skill = skill;
		this.timestamp = ts;
		this.state = PlayerState.PLAYING;
		this.clock = new GameClock();
		this.moveCount = 0;
   }

	/**
	 * Builds one bracketed id=state pair per player with no separator, e.g. two players give
	 * "[1=PLAYING][2=QUIT]"; an empty array gives an empty string.
	 */
	public static String describePlayers(Player[] ps) {

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < ps.length; i++) {
			Player p = ps[i];
			sb.append("[" + p.getId() + "=" + p.getState() + "]");
		}

		return sb.toString();
	}

	/**
	 * Returns the first player with the id, or null if none matches.
	 */
	public static Player findById(Player[] ps, int id) {

		for (int i = 0; i < ps.length; i++) {
			Player p = ps[i];

			if (p.id == id)
				return p;
		}

		return null;
	}

	public static Player findComputer(Player[] ps) {
		for (int i = 0; i < ps.length; i++) {
			Player p = ps[i];
			if (p.getType() == PlayerType.COMPUTER)
				return p;
		}
		return null;
	}

	/**
	 * Like the other finders, returns the first match in array order or null.
	 */
	public static Player findLocal(Player[] ps) {
		for (int i = 0; i < ps.length; i++) {
			Player p = ps[i];

			if (p.getType() == PlayerType.HUMAN_LOCAL)
				return p;
		}

		return null;
	}

	/**
	 * Matches by reference, not by id, and wraps from the last entry to the first: for a
	 * two-player array, ps[1] yields ps[0]. Returns null when p0 is not in the array.
	 */
	public static Player nextPlayer(Player[] ps, Player p0) {
		for (int i = 0; i < ps.length; i++) {
			Player p = ps[i];

			if (p == p0) {
				++i;
				if (i < ps.length)
					return ps[i];
				else
					return ps[0];
			}
		}

		return null;
	}

	public static Player findRemote(Player[] ps) {
		for (int i = 0; i < ps.length; i++) {
			Player p = ps[i];
			if (p.getType() == PlayerType.HUMAN_REMOTE)
				return p;
		}

		return null;
	}

	public int getId() {
		return id;
	}

	public int getMoveCount() {
		return moveCount;
	}

	public String getName() {
		return name;
	}

	public int getSkill() {
		return skill;
	}

	public int getRating() {
		return rating;
	}

	public PlayerState getState() {
		return state;
	}

	public GameClock getClock() {
		return clock;
	}

	public PlayerType getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void incrementMoveCount() {
		moveCount++;
	}

	/**
	 * Only QUIT counts as inactive; resigned and timed-out players still count as active.
	 */
	public boolean isActive() {
		return (state == PlayerState.PLAYING || state == PlayerState.RESIGNED || state == PlayerState.TIMEOUT);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSkill(int skill) {
		this.skill = skill;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setState(PlayerState state) {
		this.state = state;
	}

	public void setType(PlayerType type) {
		this.type = type;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public enum PlayerType {
		COMPUTER,
		HUMAN_LOCAL,
		HUMAN_REMOTE;

		/**
		 * Builds a fresh array on each call, so callers may change it.
		 */
		public static PlayerType[] allTypes() {
			PlayerType[] values = {
	COMPUTER,
	HUMAN_LOCAL,
	HUMAN_REMOTE
	};
			return values;
		}
	}

	public enum PlayerState {
		PLAYING,
		TIMEOUT,
		RESIGNED,
		QUIT;

		public static PlayerState[] allStates() {
			PlayerState[] values = {
	PLAYING,
	TIMEOUT,
	RESIGNED,
	QUIT
	};
			return values;
		}

	}
}
