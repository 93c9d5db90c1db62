package hiscore;

/**
 * The Elo rating change of one game between a player and an opponent.
 */
public class EloRating {
	public int rating;
	public int opponent;
	public int k;

	public EloRating(int rating, int opponent, int k) {
		this.rating = rating;
		this.opponent = opponent;
		this.k = k;
	}

	/**
	 * @param outcome 2 win, 1 draw, anything else a loss
	 * @return the player's rating after the game
	 */
	public int getNewRating(int outcome) {
		double score = outcome == 2 ? 1.0 : outcome == 1 ? 0.5 : 0.0;
		double expected = 1.0 / (1.0 + Math.pow(10.0, (opponent - rating) / 400.0));
		return (int) Math.round(rating + k * (score - expected));
	}
}
