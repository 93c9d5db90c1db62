package hiscore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads a server table (/hiscore/gethi.php) into a ScoreTable on its own thread; the answer is
 * score lines as in the local files. An unreachable server or an error answer fails the table.
 */
public class HttpScoreLoader {
	public URL url;
	public ScoreTable table;
	public ResponseListener listener;

	public HttpScoreLoader(URL url, ScoreTable table, ResponseListener listener) {
		this.url = url;
		this.table = table;
		this.listener = listener;
	}

	public void start() {
		new Thread(() -> load()).start();
	}

	public final void load() {
		HttpURLConnection conn = null;
		try {
			String query = "game=" + URLEncoder.encode(table.getName(), "UTF-8")
					+ "&version=" + URLEncoder.encode(String.valueOf(table.version), "UTF-8")
					+ "&type=" + table.levelId + "&days=" + table.days + "&limit=" + table.limit;
			conn = (HttpURLConnection) new URL(url, "/hiscore/gethi.php?" + query).openConnection();
			conn.setConnectTimeout(HiscoreRequest.TIMEOUT);
			conn.setReadTimeout(HiscoreRequest.TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("server answered " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				new FileScoreLoader(in, table, listener).read();
			}
		} catch (Exception e) {
			table.status = ScoreTable.FAILED;
			if (listener != null) {
				listener.onError(e);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
