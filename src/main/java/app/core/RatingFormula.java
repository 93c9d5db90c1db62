package app.core;

public abstract class RatingFormula {

    // Below 38 games played the rating is lowered by 16 for each missing game.
    public static int modifiedRating(int played, int rating) {

        if (played < 38) {
            // For example, 36 games with rating 100 give 100 - 2*16 = 68.
            return rating - (38 - played) * 32 / 2;
        } else {
            return rating;
        }
    }

    // Maps a rating to a level in the range 0..7.
    public static int starsFor(int rating) {
        // For example, 1100 gives 2, and ratings of 2100 or more all give 7.
        int level = (rating-700)/200;
        if (level < 0) level = 0;
        if (level > 7) level = 7;
        return level;
    }

}
