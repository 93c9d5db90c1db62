package hiscore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes one score as a line (see ScoreEntry) to a stream, which it closes.
 */
public class FileScoreSaver {
	public OutputStream out;
	public ResponseListener listener;

	public FileScoreSaver(OutputStream out, ResponseListener listener) {
		this.out = out;
		this.listener = listener;
	}

	/**
	 * @param levelId the level the score was made at, kept as the row's player id
	 */
	public void save(PlayerInfo user, int score, int points, String note, int levelId) {
		ScoreEntry entry = new ScoreEntry(score, points, score, new Date(), levelId, user.getCountry(),
				user.getName(), note);
		try {
			out.write((entry.toLine() + "\n").getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			if (listener != null) {
				listener.onError(e);
			}
		}
	}
}
