/*
 * Fetches a player's stored properties from the hiscore server's getprops endpoint and loads the
 * reply into a Properties object supplied by the caller. fetchProps first builds the signed query
 * through buildQuery, then starts a thread that runs the inherited execute, which passes the
 * response stream to handleResponse. The caller's Properties instance is filled in place on that
 * thread, so results appear only after the thread finishes.
 */
package hiscore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class GetPropsRequest extends HiscoreRequest {
	public PlayerInfo player;
    public Properties properties;
    public String marketName;
    public ResponseListener listener = null;
	public GetPropsRequest(URL url, String aGame, String aVersion, String marketName, PlayerInfo playerInfo, Properties props, ResponseListener aListener) {
		super (url, "/hiscore/getprops.php", aGame, aVersion, aListener);
		this.marketName = marketName;
		this.player = playerInfo;
		this.properties = props;
		this.listener = aListener;
	}
	
	/**
	 * Builds the query for the stored properties of the player.
	 * 
	 * @return true if the query could be built
	 */
	private boolean buildQuery() {
		try{
            StringBuffer buf = new StringBuffer();
            buf.append("game=" + game);
            buf.append("&version=" + version);
            
            if (marketName != null) {
            	buf.append("&marketName=" + marketName);
            }

            if (player != null) {
            	buf.append("&userid=" + player.getUserId());
            }
						
            buf.append("&hashid=2");

            if (HiscoreRequest.debug) {
            	buf.append("&debug=" + HiscoreRequest.debug);
            }
            // The digest covers everything appended so far, so it must come last; any parameter
            // added after it would not be covered.
            buf.append("&digest=" + digest(buf.toString()));
            
            if (listener != null) {
            	listener.onMessage("query=" + buf);
            }

			setQuery(buf.toString());
			return true;
		} catch(Exception e) {
			if (listener != null) {
				listener.onError(e);
			}
		}
		return false;
	}
    
    @Override
    public void  handleResponse(InputStream in) throws IOException {
    	// Properties.load adds to what is already there: keys in the response overwrite matching
    	// entries, and other entries are kept.
    	properties.load(in);

    	if (listener != null) {
           	listener.onMessage("Read properties_size=" + properties.size());
		}
    }
	
	public synchronized boolean fetchProps() {
		// When the query cannot be built, no thread is started, the error has already gone to the
		// listener, and false is returned.
		if (buildQuery()) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					execute();
				}
			});
	
			t.start ();
			return true;
		}
		return false;
	}
}
