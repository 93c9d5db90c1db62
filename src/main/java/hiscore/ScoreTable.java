package hiscore;

import java.util.ArrayList;
import java.util.List;

/**
 * A hi-score table: the personal one read from local files, a per-level table of recent best
 * scores or the online ranking, both read from the server. Rows are kept best first, ranked from 1.
 */
public class ScoreTable {
	public static final int NOT_LOADED = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	public static final int FAILED = 3;

	public String title;
	public String name;
	public String version;
	public boolean local;
	public int days;
	public int levelId;
	public int limit = 30;
	public boolean persistent;
	public boolean stale;
	public volatile int status = NOT_LOADED;
	public final List<ScoreEntry> entries = new ArrayList<ScoreEntry>();

	public ScoreTable(String title, String name, String version, boolean local, int days, int levelId) {
		this.title = title;
		this.name = name;
		this.version = version;
		this.local = local;
		this.days = days;
		this.levelId = levelId;
	}

	public static ScoreTable createPersonal(String title, String name, String version) {
		return new ScoreTable(title, name, version, true, 0, 0);
	}

	public static ScoreTable createLevel(String title, String name, String version, int days, int levelId) {
		return new ScoreTable(title, name, version, false, days, levelId);
	}

	public static ScoreTable createOnline(String title, String name, String version, int limit) {
		ScoreTable table = new ScoreTable(title, name, version, false, 0, 0);
		table.setLimit(limit);
		return table;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * A persistent table, once loaded, is loaded again only after a new score was added.
	 */
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * A new score went to the table's source: the next load shows it.
	 */
	public synchronized void addScore(int score) {
		stale = true;
	}

	public synchronized boolean isAvailable() {
		return status != LOADING && (!persistent || status != LOADED || stale);
	}

	public synchronized void beginLoad() {
		entries.clear();
		stale = false;
		status = LOADING;
	}

	/**
	 * Empties the table, which then counts as loaded.
	 */
	public synchronized void clearEntries() {
		entries.clear();
		status = LOADED;
	}

	public synchronized void add(ScoreEntry entry) {
		int i = 0;
		while (i < entries.size() && (entries.get(i).score > entry.score
				|| (entries.get(i).score == entry.score && entries.get(i).points >= entry.points))) {
			i++;
		}
		entries.add(i, entry);
		if (entries.size() > limit) {
			entries.remove(entries.size() - 1);
		}
		for (int rank = 0; rank < entries.size(); rank++) {
			entries.get(rank).rank = rank + 1;
		}
	}

	public boolean isLocal() {
		return local;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return 1 loading, 2 loaded, 3 failed (0 before the first load)
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * The number of rows from rank from onwards.
	 */
	public synchronized int getScoreCount(int from) {
		return Math.max(0, entries.size() - from + 1);
	}

	public synchronized int getScoreTotal() {
		return entries.size();
	}

	/**
	 * Rows of ranks from..to; a rank past the end gives null.
	 */
	public synchronized ScoreEntry[] getScores(int from, int to) {
		ScoreEntry[] result = new ScoreEntry[to - from + 1];
		for (int rank = from; rank <= to; rank++) {
			if (rank >= 1 && rank <= entries.size()) {
				result[rank - from] = entries.get(rank - 1);
			}
		}
		return result;
	}
}
