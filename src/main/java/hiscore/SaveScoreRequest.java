/*
 * Submits a score to the hiscore server's savehi endpoint on a background thread. submitScore
 * builds a signed query from the player's identity, score, level, optional info and type, copies
 * the resulting string and sends that copy from a new thread; the reply text goes to the listener.
 * Setting the public update flag beforehand adds an update parameter to every later query from
 * this instance.
 */
package hiscore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class SaveScoreRequest extends HiscoreRequest {
    public boolean update = false;

	public SaveScoreRequest(URL url, String aGame, String aVersion, ResponseListener aListener) {
		super (url, "/hiscore/savehi.php", aGame, aVersion, aListener);
	}
	
	@Override
	public void handleResponse(InputStream in) throws IOException {
		if (listener != null) {
			String result = readString(in);
			listener.onMessage("result: " + result);
		}
	}
	
	/**
	 * Builds the score query with score, level, optional info and type.
	 *
	 * @return true if the query could be built
	 */
	public final boolean buildScoreQuery(PlayerInfo playerInfo, int score, int level, String info, int type) {
		try{
			StringBuffer buf = new StringBuffer();
			buf.append("game=" + game);
			// The parameter is included only when update is true, so the server sees it missing
			// rather than set to false.
			if (update) {
                buf.append("&update=" + update);
            }
			buf.append("&version=" + version);
			buf.append("&time=" + System.currentTimeMillis()/1000L );
			String jvm = "";
			try {
				// reading system properties may throw; the value then stays empty
				jvm = System.getProperty("java.version") != null && !"0".equals(System.getProperty("java.version"))?System.getProperty("java.vendor") + " " + System.getProperty("java.version"):System.getProperty("java.vm.version");
			}
			catch (Exception sue_ignore) { }
			buf.append("&jvm=" + URLEncoder.encode(jvm, "UTF-8"));
			String country = playerInfo.getCountry();
			buf.append("&country=" + (country == null || country.length() == 0 ? Locale.getDefault().getCountry() : country));
			buf.append("&name=" + URLEncoder.encode(playerInfo.getName(), "UTF-8"));
			buf.append("&userid=" + playerInfo.getUserId());
			buf.append("&score=" + score);
			buf.append("&level=" + level);
			// A null info leaves out the parameter entirely; any other value, including an empty
			// one, is sent URL-encoded.
			if(info!=null)
				buf.append("&info=" + URLEncoder.encode(info, "UTF-8"));
			buf.append("&type=" + type);
			buf.append("&hashid=2");

			if (debug) {
				buf.append("&debug=" + debug);
			}
			
			// The digest is taken over the full query built so far, so no parameter may be
			// appended after it.
			buf.append("&digest=" + digest(buf.toString()));
			setQuery(buf.toString());
			return true;
		} catch(Exception e) {
			if (listener != null) {
				listener.onError(e);
			}
		}
		return false;
	}
	
	public synchronized boolean submitScore(PlayerInfo playerInfo, int score, int level, String info, int type) {
		if (buildScoreQuery(playerInfo, score, level, info, type)) {
			// Each thread sends the query built for its own call.
			final String sent = query;
			Thread t = new Thread(new Runnable() {
				public void run() {
					execute(sent);
				}
			});
	
			t.start ();
			return true;
		} 
		// False means the build failed; the listener has already received the exception and no
		// thread was started.
		return false;			
	}
	
}
