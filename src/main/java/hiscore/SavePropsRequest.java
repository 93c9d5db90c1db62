/*
 * Uploads a player's properties whose keys start with "user." to the hiscore server's saveprops
 * endpoint. saveProps builds a signed query from the player and properties, copies the resulting
 * string and sends that copy on a new thread; the server's reply is read as text and passed to the
 * listener. Because each thread keeps its own copy, overlapping calls each send their own query
 * even though the next build replaces the shared query field.
 */
package hiscore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class SavePropsRequest extends HiscoreRequest {
	
	
	public SavePropsRequest(URL url, String aGame, String aVersion, ResponseListener aListener) {
		super (url, "/hiscore/saveprops.php", aGame, aVersion, aListener);
	}
	
	@Override
	public void handleResponse(InputStream in) throws IOException {
		// The response body is read only when a listener exists to receive it.
		if (listener != null) {
			String result = readString(in);
			listener.onMessage("result: " + result);
		}
	}
	
	/**
	 * Builds the query with all properties whose key starts with "user."
	 *
	 * @return true if the query could be built
	 */
	public final boolean buildPropsQuery(PlayerInfo playerInfo, Properties properties) {
		try{
			StringBuffer buf = new StringBuffer();
			buf.append("game=" + game);
			buf.append("&version=" + version);
			// Time is sent in whole seconds since the epoch.
			buf.append("&time=" + System.currentTimeMillis()/1000L );

			String jvm = "";
			// When java.version is present and not "0", the value is the vendor plus the version;
			// otherwise it is the VM version.
			try {
				// reading system properties may throw; the value then stays empty
				jvm = System.getProperty("java.version") != null && !"0".equals(System.getProperty("java.version"))?System.getProperty("java.vendor") + " " + System.getProperty("java.version"):System.getProperty("java.vm.version");
			}
			catch (Exception sue_ignore) { }
			
			buf.append("&jvm=" + URLEncoder.encode(jvm, "UTF-8"));

			String country = playerInfo.getCountry();
			// A missing or empty player country falls back to the default locale's country, which
			// may itself be empty.
			buf.append("&country=" + (country == null || country.length() == 0 ? Locale.getDefault().getCountry() : country));

			buf.append("&name=" + URLEncoder.encode(playerInfo.getName(), "UTF-8"));
			buf.append("&userid=" + playerInfo.getUserId());

		    // Only keys starting with "user." are sent, each key and value URL-encoded; a
		    // non-String key makes the cast throw, and the whole build then reports the error and
		    // returns false.
		    for (Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {
		    	String key = (String) keys.nextElement();
		    	if (key.startsWith("user.")) {
		    		String value = properties.getProperty(key);
		    		buf.append("&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
		    	}
		    }

			buf.append("&hashid=2");

			if (debug) {
				buf.append("&debug=" + debug);
			}
			
			// Appended last so the digest covers every preceding parameter, including the property
			// pairs.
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
	
	public synchronized boolean saveProps(PlayerInfo playerInfo, Properties props) {
		if (buildPropsQuery(playerInfo, props)) {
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
		return false;			
	}
	
}
