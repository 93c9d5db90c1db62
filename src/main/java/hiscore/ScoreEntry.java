package hiscore;

import java.util.Date;

/**
 * One row of a hi-score table. The local files and the server's tables carry rows as one line of
 * tab-separated fields: score, points, best score, date (ms), player id, image key, name, note.
 */
public class ScoreEntry {
	public int rank;
	public int score;
	public int points;
	public int bestScore;
	public Date date;
	public int playerId;
	public String imageKey;
	public String name;
	public String note;

	public ScoreEntry(int score, int points, int bestScore, Date date, int playerId, String imageKey,
			String name, String note) {
		this.score = score;
		this.points = points;
		this.bestScore = bestScore;
		this.date = date;
		this.playerId = playerId;
		this.imageKey = imageKey;
		this.name = name;
		this.note = note;
	}

	/**
	 * The row in a line, or null when the line is not one.
	 */
	public static ScoreEntry parse(String line) {
		String[] f = line.split("\t", -1);
		if (f.length != 8) {
			return null;
		}
		try {
			return new ScoreEntry(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					new Date(Long.parseLong(f[3])), Integer.parseInt(f[4]), f[5], f[6], f[7]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String toLine() {
		return score + "\t" + points + "\t" + bestScore + "\t" + date.getTime() + "\t" + playerId + "\t"
				+ clean(imageKey) + "\t" + clean(name) + "\t" + clean(note);
	}

	public static String clean(String text) {
		return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
	}

	public int getRank() {
		return rank;
	}

	public String getName() {
		return name;
	}

	public int getScore() {
		return score;
	}

	public Date getDate() {
		return date;
	}

	public String getNote() {
		return note;
	}

	public int getBestScore() {
		return bestScore;
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getImageKey() {
		return imageKey;
	}
}
