package hiscore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Adds the rows of a stream of score lines (see ScoreEntry) to a table; lines that are no row
 * are skipped. The table counts as loaded afterwards, or as failed when the stream breaks.
 */
public class FileScoreLoader {
	public InputStream in;
	public ScoreTable table;
	public ResponseListener listener;

	public FileScoreLoader(InputStream in, ScoreTable table, ResponseListener listener) {
		this.in = in;
		this.table = table;
		this.listener = listener;
	}

	public void read() {
		int count = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				ScoreEntry entry = ScoreEntry.parse(line);
				if (entry != null) {
					table.add(entry);
					count++;
				}
			}
			table.status = ScoreTable.LOADED;
			if (listener != null) {
				listener.onStatus("read " + count + " scores");
			}
		} catch (IOException e) {
			table.status = ScoreTable.FAILED;
			if (listener != null) {
				listener.onError(e);
			}
		}
	}
}
