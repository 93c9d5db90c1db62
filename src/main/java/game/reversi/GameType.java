/*
 * Lists the supported game variants, each with a readable display name.
 */
package game.reversi;

public enum GameType {
	STANDARD("Reversi"),
	ANTI("Anti-Reversi"),
	BLACKHOLE("BlackHole-Reversi"),
	ROW("8-in-a-row-Reversi");

	public String displayName;

	GameType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Builds a new array on each call, in declaration order.
	 */
	public static GameType[] allTypes() {
		GameType[] values = {
	STANDARD,
	ANTI,
	BLACKHOLE,
	ROW
	};
		return values;
	}

	public String getDisplayName() {
		return displayName;
	}

}
