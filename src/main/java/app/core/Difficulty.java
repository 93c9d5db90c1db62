package app.core;

public abstract class Difficulty {

    // Below level 38 the offset is shifted up by 16 for each missing level.
    public static int offsetY(int level, int offset) {

        if (level < 38) {
            // For example, level 36 with offset 100 gives 100 - 2*16 = 68.
            return offset - (38 - level) * 32 / 2;
        } else {
            return offset;
        }
    }

    // Maps a rating to a level in the range 0..7.
    public static int ratingToLevel(int rating) {
        // For example, 1100 gives 2, and ratings of 2100 or more all give 7.
        int level = (rating-700)/200;
        if (level < 0) level = 0;
        if (level > 7) level = 7;
        return level;
    }

}
