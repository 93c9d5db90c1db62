package game;

import game.reversi.GameType;

/**
 * A game mode: a board type (standard, anti, black hole, 8-in-a-row) played without time limit,
 * timed, or timed and ranked. The constant names are the keys serializeModes and the online
 * negotiation exchange.
 */
public enum GameMode {
	notime(GameType.STANDARD, false, false),
	timed(GameType.STANDARD, true, false),
	ranked(GameType.STANDARD, true, true),
	notime_anti(GameType.ANTI, false, false),
	timed_anti(GameType.ANTI, true, false),
	ranked_anti(GameType.ANTI, true, true),
	notime_bh(GameType.BLACKHOLE, false, false),
	timed_bh(GameType.BLACKHOLE, true, false),
	ranked_bh(GameType.BLACKHOLE, true, true),
	notime_row(GameType.ROW, false, false),
	timed_row(GameType.ROW, true, false),
	ranked_row(GameType.ROW, true, true);

	public final GameType gameType;
	public final boolean clocked;
	public final boolean rated;

	GameMode(GameType gameType, boolean clocked, boolean rated) {
		this.gameType = gameType;
		this.clocked = clocked;
		this.rated = rated;
	}

	public GameType getGameType() {
		return gameType;
	}

	public boolean isTimed() {
		return clocked;
	}

	public boolean isRated() {
		return rated;
	}

	/**
	 * The mode named by key, or defaultMode when key is null or names no mode.
	 */
	public static GameMode fromKey(String key, GameMode defaultMode) {
		for (GameMode mode : values()) {
			if (mode.name().equals(key)) {
				return mode;
			}
		}
		return defaultMode;
	}
}
