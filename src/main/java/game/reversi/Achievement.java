package game.reversi;

/**
 * Achievements of rated online games: reaching a number of rating stars, beating an opponent
 * with a number of stars, and winning a number of games in a row. Each one is stored under its
 * key with the date it was earned as value; "user." keys go to the server with the statistics.
 */
public enum Achievement {
	STAR_1(Kind.STAR, 1), STAR_2(Kind.STAR, 2), STAR_3(Kind.STAR, 3), STAR_4(Kind.STAR, 4),
	STAR_5(Kind.STAR, 5), STAR_6(Kind.STAR, 6), STAR_7(Kind.STAR, 7),
	BEAT_1(Kind.BEST_BEATEN, 1), BEAT_2(Kind.BEST_BEATEN, 2), BEAT_3(Kind.BEST_BEATEN, 3),
	BEAT_4(Kind.BEST_BEATEN, 4), BEAT_5(Kind.BEST_BEATEN, 5), BEAT_6(Kind.BEST_BEATEN, 6),
	BEAT_7(Kind.BEST_BEATEN, 7),
	WINS_3(Kind.CONSEC_WINS, 3), WINS_5(Kind.CONSEC_WINS, 5), WINS_10(Kind.CONSEC_WINS, 10);

	public enum Kind {
		STAR, BEST_BEATEN, CONSEC_WINS
	}

	public final Kind kind;
	public final int count;

	Achievement(Kind kind, int count) {
		this.kind = kind;
		this.count = count;
	}

	/**
	 * The achievement of this kind for exactly this count, or null when there is none.
	 */
	public static Achievement find(Kind kind, int count) {
		for (Achievement achievement : values()) {
			if (achievement.kind == kind && achievement.count == count) {
				return achievement;
			}
		}
		return null;
	}

	public String getKey() {
		return "user.ach." + name().toLowerCase();
	}

	public String getIconName() {
		switch (kind) {
		case STAR:
			return "achieve_star" + count;
		case BEST_BEATEN:
			return "achieve_beat" + count;
		default:
			return "achieve_wins" + count;
		}
	}

	/**
	 * Describes the achievement; value is the date it was earned.
	 */
	public String describe(String value) {
		String text;
		switch (kind) {
		case STAR:
			text = "Reached a rating of " + count + (count == 1 ? " star" : " stars");
			break;
		case BEST_BEATEN:
			text = "Beat an opponent rated " + count + (count == 1 ? " star" : " stars");
			break;
		default:
			text = "Won " + count + " rated games in a row";
			break;
		}
		return value == null ? text : text + " (" + value + ")";
	}
}
