/*
 * Restores the user's identity and game settings from private shared preferences in onCreate,
 * writes the same keys back in onStop, and switches between full-screen layouts through a
 * ContentSwitcher whose show methods take a transition direction. Online play goes through
 * MultiplayerService, which the activity both starts and binds. Properties received from the
 * server are split into server keys and "user." keys before the service is bound, and
 * onServiceConnected then reads the server's "mpf.*" keys to configure it. The service reports
 * back through the GameCallback methods. Game and chat traffic passes through the shared
 * GameConnection: callbacks fill its inbound side, and drainMessages empties its outbound side.
 * Work that may start off the main thread is posted through uiHandler.
 */
package com.melmerel.othello;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.melmerel.mpserver.MultiplayerService;

import logging.AppLog;

import ads.AdProviderFactory;

import hiscore.NameFormatter;
import hiscore.PlayerInfo;

import game.reversi.GameConnection;
import game.GameMode;
import game.reversi.GameSession;
import game.reversi.Player;

import app.core.AdProvider;
import app.core.ContentSwitcher;
import app.core.GameSettings;
import app.core.HiScores;
import app.core.NetworkMonitor;
import app.core.UrlFactory;
import app.core.UserProfile;

import app.dialogs.MessageDialogs;

import app.negotiation.GameCallback;
import app.negotiation.Negotiator;
import app.negotiation.Participant;
import negotiation.ProposalHandler;

import chat.ChatListener;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;

/**
 * Main activity: switches between the views of the app and coordinates
 * single player and multiplayer games.
 */
public class MainActivity extends Activity  implements GameCallback {

	static {
		// Runs once when the class loads and affects the whole process: every java.util.logging
		// logger that inherits the root level drops records below WARNING.
		Logger.getLogger( "" ).setLevel( Level.WARNING );
	}
	
	/* 
	 * Gameplay state
	 */
	public boolean firstRun = false;
		
	/**
	 * Replaced by startGame for each new game; reportGameOutcome reads it through getGameMode, so
	 * it must still hold the finished game's mode when the outcome is reported.
	 */
	public GameMode gameMode = GameMode.notime;

	/**
	 * Filled from preferences in onCreate and written back in onStop; the other screens reach it
	 * through getSettings.
	 */
	public GameSettings settings = new GameSettings(); // live game settings
	
    /**
     * Shared by both directions: onGameMessage and onChatMessage fill the inbound side, and
     * sendPendingMessages polls the outbound side. startGame resets it and connectMultiplayer
     * clears it.
     */
    public GameConnection messageQueue = new GameConnection(); // between activity and multiplayer
    /**
     * Null until the first startGame; each new game replaces the array rather than changing it.
     */
    public Player[] players;
    
    /**
     * Taken from the participants in onGameStart, not from the game key passed by the service.
     */
    public String gameId;

	/**
	 * Time of the last Back press on the game screen; a second press within 4000 ms of it quits
	 * the game.
	 */
	public long lastBackPressTime;	

	/*
	 * Layout and operating system environment
	 */
	
	public ContentSwitcher layoutManager;
	
	/**
	 * Filled from the default display in onCreate, before the content view is set.
	 */
	public DisplayMetrics displayMetrics;

    public static final int colorDark  = Color.rgb(96, 128, 96); // 60 80 60
    public static final int colorLight = Color.rgb(140, 160, 140); // 8C A0 8C
    public static final int colorAccent = Color.rgb(80, 140, 80); //508C50

    /**
     * Indexed by AI level; getAiLevelName guards the index.
     */
    public String[] aiLevelNames;
    
    /*
     * Durable user data (other user data is in the GameSettings class).
     */

    public String recentChanges;  // cached from server properties
    
    /**
     * Starts as HiScores.SERVER_URL on a fresh install, is replaced by the server's "secureServer"
     * property when one arrives, and persists across runs through onStop.
     */
    public String secureServerUrl; // cached from server properties
    
    /**
     * Built once in onCreate; its name is null when no valid name was stored.
     */
    public PlayerInfo userProfile;

    /**
     * Holds only the keys without the "user." prefix; onPropertiesReceived sends the prefixed keys
     * to dataStore instead.
     */
    public Properties serverProperties; // if null then not yet fetched from server

	public HiScores dataSync;
    
    public UserProfile dataStore;

    /**
     * Created first in onCreate, because the preference loop that follows configures it, and
     * released in onDestroy.
     */
    public AdManager adManager;

    /*
     * Multiplayer state and coordination
     */
    
    public MultiplayerService multiplayerService; // active network connection - if not null
    
    /**
     * A non-null value means a bind has been requested, even if onServiceConnected has not run
     * yet. The bind paths check it to avoid binding twice, and unbindMultiplayerService resets it.
     */
    public ServiceConnection serviceConnection; // network connection - if not null
    
	public NetworkMonitor networkStatus; 

    public UrlFactory linkResolver;
    
    /**
     * Created by AdProviderFactory in onCreate. isPro asks it whether "pro" is available, and its
     * init callback triggers the screen update.
     */
    public AdProvider billing;

    /*
     * Lifecycle methods
     */

 	@Override
    public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		String action = intent.getAction();
		AppLog.debug( "onNewIntent action=" + action );
			
		// Only these three actions open the online screen; any other intent is ignored after the
		// log line.
		if( action != null
				&& ( action.equals(getPackageName() + ".CONNECTED")
						|| action.equals(getPackageName() + ".PROPOSE")
						|| action.equals(getPackageName() + ".ACCEPT") ) ) {
			
			// PROPOSE leads to proposeGame and ACCEPT leads to acceptGame, the same mapping as in
			// onServiceConnected and onChangeState. Without a service yet, the bind takes the step
			// once it connects, as in onCreate.
			showPlayOnline( 0 );

			// Binds only when no connection has been requested yet, and passes the action along so
			// onServiceConnected performs the propose or accept once the service arrives.
			if( getService() == null ) {

				if( serviceConnection == null ) {
					bindMultiplayerService( action );
				}

			} else if( action.equals( getPackageName() + ".PROPOSE" )) {

				getService().proposeGame();
				
			} else if( action.equals( getPackageName() + ".ACCEPT" )) {

				getService().acceptGame();
			}
		}
    }
 
	@Override
    public void onCreate(Bundle onSavedInstanceState) { 
		super.onCreate(onSavedInstanceState);

        aiLevelNames = getResources().getStringArray(R.array.ai_skill_levels);

		displayMetrics = new DisplayMetrics();
		// Must run before setContentView, because the metrics are captured from the display rather
		// than from a laid-out view.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowCompat.setDecorFitsSystemWindows( getWindow(), false );
		
		adManager = new AdManager( this );
		
	    linkResolver = new UrlFactory( this );

		// Must exist before any show method runs, since each one goes through showContent.
		layoutManager = new ContentSwitcher( this ); // to keep ref to current view
		
		/*
		 * Initialise game settings
		 */

		SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		String userName = preferences.getString("username", null);
					
		// When no id is stored, a random non-negative int is drawn, for example 0.5 × 2147483647
		// truncates to 1073741823. The draw repeats on every start until onStop first saves it
		// under "userid".
		int userId = preferences.getInt("userid", (int)(Math.random() * Integer.MAX_VALUE) );
		
		String countryCode = preferences.getString("countryCode", Locale.getDefault().getCountry());
		
		NameFormatter validator = new NameFormatter();
		
		// Only valid names are kept, normalized. An invalid stored name gives way to the default.
		if( userName != null && validator.isValid( userName )) {
			userName = validator.format( userName );
		} else {
			userName = null;
		}
		
		// The remaining PlayerInfo arguments are passed as null here.
		userProfile = new PlayerInfo(
			userId, userName, null, countryCode, null );
		
		// Preference keys do not always follow the setter names. Each key must equal the key written
		// in onStop, or the value falls back to the GameSettings default on the next start.
		settings.setSoundEnabled(preferences.getBoolean("soundEnabled",
				settings.isSoundEnabled()));
		
		settings.setSensorOrientation(
				preferences.getBoolean("sensorOrientationEnabled",
						settings.isSensorOrientation()));

		settings.setSaveRestore(
				preferences.getBoolean("saveRestoreEnabled",
						settings.isSaveRestore()));
		
		settings.setOpening(
				preferences.getString("customOpeningMovespec",
						settings.getOpening()));
		
		settings.setInternalNotification(
				preferences.getBoolean("mpNotificationInternal",
						settings.isInternalNotification()));
		
		settings.setAutoAccept( 
				preferences.getBoolean("autoAcceptChallenge",
						settings.isAutoAccept()));
		
		settings.setBlockChat(
				preferences.getBoolean("mpBlockAllChatMessages", 
						settings.isBlockChat()));
		
		// Blocked users are stored as one string, parsed here with parseIntList and written back
		// with joinIntegers in onStop; a missing key is read as "".
		settings.setBlockedUsers(
				GameSession.parseIntList(
						preferences.getString("mpBlockChatUsers", "")));
		
		settings.setAllowStandard(
				preferences.getBoolean("mpGameTypeStd",
						settings.isAllowStandard()));
		
		settings.setAllowAnti(
				preferences.getBoolean("mpGameTypeAnti",
						settings.isAllowAnti()));
		
		settings.setAllowBlackhole(
				preferences.getBoolean("mpGameTypeBlackHole",
						settings.isAllowBlackhole()));
		
		settings.setAllowRow(
				preferences.getBoolean("mpGameTypeRow",
						settings.isAllowRow()));
		
		settings.setNotimeEnabled(
				preferences.getBoolean("mpNoTimeMatch",
						settings.isNotimeEnabled()));
		
		settings.setTimedEnabled(
				preferences.getBoolean("mpTimedMatch", 
						settings.isTimedEnabled()));
		
		settings.setRankedEnabled(
				preferences.getBoolean("mpRankedMatch",
						settings.isRankedEnabled()));
		
		settings.setMatchStars(
				preferences.getBoolean("mpPlayerMatchSimilar",
						settings.isMatchStars()));
		
		String gameType = preferences.getString("spGameType", null);
		
		// onStop stores the enum name, so fromKey gets that name, or null when absent, with the
		// current game type as the fallback.
		settings.setGameType( GameMode.fromKey(gameType, settings.getGameType()));
		
		settings.setPreferredColor( preferences.getInt("preferredColour", settings.getPreferredColor()));
		
		settings.setAiLevel( preferences.getInt("aiLevel", settings.getAiLevel()));
		
		// Must run after the "sensorOrientationEnabled" value has been loaded, because the
		// orientation depends on isSensorOrientation.
		applyOrientation();

		// AdPriority Initialise
		for ( AdManager.AdType e: AdManager.AdType.values() )  {
			// Keys are "adType_" plus the enum name. -1 marks an absent key, so only stored
			// non-negative ids override the AdManager defaults.
			int id = preferences.getInt("adType_" + e.name(), -1 );
			if( id >= 0 ) {
				adManager.setAdType( e, id  );
			}
		}

		/*
		 * use the value from preferences if available
		 */
		String available = preferences.getString("appsAvailable", null);
		if (available != null) {
			// The cached copy from the last run applies until onPropertiesReceived supplies a
			// fresh "appsAvailable".
			adManager.setAppsAvailable(available);
		}

		recentChanges = preferences.getString("recentChanges", null);
		
		secureServerUrl = preferences.getString("secureServer", HiScores.SERVER_URL );
		
		// "version" is written only by onStop, so this stays true from a fresh install until the
		// activity has stopped once.
		firstRun = ( preferences.getString("version", null) == null );
					
		AppLog.verbose("onCreate userid=" + userId );
		
		dataStore = new UserProfile( this );
				
		/*
		 * Make the volume buttons change the media volume
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Smack must be initialised before the multiplayer service makes its first XMPP
        // connection.
        new AndroidSmackInitializer().initialize();
        
        networkStatus = new NetworkMonitor( this );
        // Paired with unregister in onDestroy.
        networkStatus.register(); 
        
		dataSync = new HiScores( this );
	
		
		billing = AdProviderFactory.create();
		// postScreenUpdate goes through uiHandler, so sendScreenUpdate runs on the main thread
		// whichever thread the provider calls back on. uiHandler is a field initialiser, so it
		// already exists here.
		billing.init( this, () -> postScreenUpdate() );
	
		// The service is started as well as bound, so it keeps running after unbindService;
		// onDestroy stops it only when it is disconnected.
		startService( new Intent( this, MultiplayerService.class ) );

		setContentView( R.layout.main );
        View viewFlipper = findViewById(R.id.viewFlipper);
        // Pads the flipper by the system bar and keyboard insets. The insets are returned, not
        // consumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(viewFlipper, (v,insets) -> {
            Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom);
            return insets;
        });

		Intent intent = getIntent();
		String action = intent.getAction();
		
		// The same three actions as onNewIntent. A new instance has no connection yet, so it binds
		// without the serviceConnection check and hands the action over.
		if( action != null && ( action.equals(getPackageName() + ".CONNECTED")
					|| action.equals(getPackageName() + ".PROPOSE")
					|| action.equals(getPackageName() + ".ACCEPT") )) {
			
			/*
			 * Go directly to online game system
			 */
			bindMultiplayerService( action );

			showPlayOnline( 0 );

			// The online screen needs the server properties, so a fetch starts here; the intro
			// path starts its own fetch in showIntro.
			if(serverProperties == null) {
				dataSync.fetchOnlineProperties();
			}
			
		} else {
			
			/*
			 * Go to other views which do not access or need online services 
			 */
			showIntro( 0 );
		}
    }
    
	@Override
    public boolean onCreateOptionsMenu( Menu menu ) {

    	super.onCreateOptionsMenu(menu);
    	// The item ids 0 to 5 given here are the cases handled in onOptionsItemSelected; changing
    	// one without the other breaks that menu entry.
    	menu.add( 0, 0, 0, getResources().getString(R.string.info) ).setIcon(
                android.R.drawable.ic_menu_info_details);
    	menu.add( 0, 1, 1, getResources().getString(R.string.options) ).setIcon(
                android.R.drawable.ic_menu_preferences);
    	menu.add( 0, 2, 2, getResources().getString(R.string.more) ).setIcon(R.drawable.menu_sp);

    	menu.add( 0, 3, 3, getResources().getString(R.string.view_website) ).setIcon(
    			android.R.drawable.ic_menu_view);

    	menu.add( 0, 4, 4, getResources().getString(R.string.reset) ).setIcon(
                android.R.drawable.ic_menu_revert);
    	menu.add( 0, 5, 5, getResources().getString(R.string.exit) ).setIcon(R.drawable.menu_exit);

    	return true;
    }

    @Override
    public void onDestroy() {

    	networkStatus.unregister();
    	
    	// Unbinding first clears the service callback, so the service no longer calls into this
    	// dying activity.
    	unbindMultiplayerService();

    	// The started service is stopped only when it is DISCONNECTED, so an active connection
    	// outlives the activity.
    	if(multiplayerService != null && multiplayerService.getState() == Negotiator.State.DISCONNECTED) {
            multiplayerService.stopSelf();
        }

    	adManager.release();
    	
    	billing.destroy();

        ((App)getApplication()).dispatchAnalytics();
    	
    	super.onDestroy();
    }

	@Override
	public boolean onKeyDown(
			int keyCode, KeyEvent event) {

		// The current flipper child decides the action: the game screen needs a double press, any
		// other screen except the intro returns to the intro, and the intro exits.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {

			// Key repeats from a held button are passed to the superclass instead of being handled
			// here.
			if( event.getRepeatCount() == 0 ) {
				
				ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
				
				View v = viewFlipper.getCurrentView();

				GameView gameView = (GameView) v.findViewById(R.id.GameView);

				if( gameView != null ) {
				
					long printTime = System.currentTimeMillis();
					// For example, a press at t=10000 with the last press at 0 only shows the
					// toast; a second press at t=12500 is 2500 ms later, under 4000, so the game
					// quits.
					if( printTime - this.lastBackPressTime < 4000 ) {
						gameView.quitGame();
					} else {
						postToast( getString( R.string.press_back_again ));
					}
					// Updated in both branches, so each press starts a fresh 4000 ms window.
					this.lastBackPressTime = printTime;
					return true;
					
				} else if( v.findViewById( R.id.IntroView ) == null ) {
					
					showIntro( 2 );
					return true;
					
				} else if( v.findViewById( R.id.IntroView ) != null ) {
					
					exitGame();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		switch( item.getItemId() ) {

		case 0: 
			showHelp( 1 );
			break;
						
		case 1:
			showGameSettings( 1 );
			break;
			
		case 2:
			showMore( 1 );
			break;
			
		case 3:
    		openUri( "/webpage", linkResolver.webpageUri() );
            break;
            
		case 4:
			// The "reset" entry only returns to the intro screen; it changes no settings.
			showIntro( 1 );
			break;

		case 5:
			exitGame();
			break;
		
		default:
			// Unhandled ids return false so the framework can still process the item.
			return false;
		}
		return true;
	}
	
 	@Override
	public void onPause() {
 		
 		super.onPause();
 		
 		billing.show();
 	}
 		
	@Override
    public void onResume() {
		
    	super.onResume();

    	billing.load();
    }

	@Override
	public void onStart() {
		super.onStart();

		billing.start();
		
		GameView gameView = (GameView) findViewById(R.id.GameView);

		if( gameView != null ) {
			// Paired with setActivityRunning(false) in onStop; both look the view up in the
			// current layout, so they do nothing when the game screen is not shown.
			gameView.setActivityRunning( true );
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		GameView gameView = (GameView) findViewById(R.id.GameView);

		if( gameView != null ) {
			gameView.setActivityRunning( false );
		}
		
		/* Preserve the persistent User Preferences.
		 */
		SharedPreferences.Editor editor = getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		
		editor.putString("username", userProfile.getName());
		
		// Narrowed to int to match the getInt read in onCreate.
		editor.putInt("userid", (int)userProfile.getUserId() );
		
		editor.putString("countryCode", userProfile.getCountry());
		
		editor.putBoolean("soundEnabled", settings.isSoundEnabled());
		
		editor.putBoolean("sensorOrientationEnabled", settings.isSensorOrientation());
		
		editor.putBoolean("saveRestoreEnabled", settings.isSaveRestore() );
		
		editor.putString("customOpeningMovespec", settings.getOpening());
		
		editor.putBoolean("mpNotificationInternal", settings.isInternalNotification());
		
		editor.putBoolean("autoAcceptChallenge", settings.isAutoAccept());
		
		editor.putBoolean("mpBlockAllChatMessages", settings.isBlockChat());
		
		editor.putString("mpBlockChatUsers", 
        		GameSession.joinIntegers( settings.getBlockedUsers() ));
		
		editor.putBoolean("mpGameTypeStd", settings.isAllowStandard());
		
		editor.putBoolean("mpGameTypeAnti", settings.isAllowAnti());
		
		editor.putBoolean("mpGameTypeBlackHole", settings.isAllowBlackhole());
		
		editor.putBoolean("mpGameTypeRow", settings.isAllowRow());
		
		editor.putBoolean("mpNoTimeMatch", settings.isNotimeEnabled());
		
		editor.putBoolean("mpTimedMatch", settings.isTimedEnabled());
		
		editor.putBoolean("mpRankedMatch", settings.isRankedEnabled());
		
		editor.putBoolean("mpPlayerMatchSimilar", settings.isMatchStars());
		
		// Stores the enum name that GameMode.fromKey reads back in onCreate.
		editor.putString("spGameType", settings.getGameType().name());
		
		editor.putInt("aiLevel", settings.getAiLevel() );
		
		editor.putInt("preferredColour", settings.getPreferredColor() );

		// AdPriority
		for ( AdManager.AdType type: AdManager.AdType.values() )  {
			editor.putInt("adType_" + type.name(), adManager.getAdType( type ));
		}
		
		editor.putString("appsAvailable", adManager.getAppsAvailable() );
		
		editor.putString("recentChanges", recentChanges);
		
		editor.putString("secureServer", secureServerUrl);
		
		// Writing "version" is what turns firstRun false on the next onCreate.
		editor.putString("version", App.appVersion );
		
		editor.apply();
		
		AppLog.verbose("onStop");
	}
	
	/*	
	 * Gameplay Methods
	 */
	
	/**
	 * Posts the outcome of a finished game to the main thread.
	 */
	public void postGameOutcome( 
			final int outcome,
			final int score,
			final int stars,
			final int opponentStars,
			final int rating,
			final int opponentRating,
			final long opponentId) {
				
		// The arguments are reordered on the way: score moves to the last parameter of
		// reportGameOutcome.
		uiHandler.post(() -> reportGameOutcome( outcome, stars, opponentStars, rating, opponentRating, opponentId, score));
	};

	/**
	 * Records the outcome of a rated game and reports it.
	 * WILL BE CALLED ON ANDROID MAIN THREAD.
	 *
	 * @param outcome negative if the game has no result
	 * @param stars
	 * @param opponentStars
	 * @param rating
	 * @param opponentRating
	 * @param opponentId
	 * @param score
	 */
	public final void reportGameOutcome(int outcome, int stars, int opponentStars, int rating, int opponentRating, long opponentId, int score) {
		// Uses the activity's current mode, set by startGame, rather than a parameter, so this
		// must run before another game starts.
		GameMode gameMode = getGameMode();

		if( gameMode.isRated() ) {
			// Drops the skill snapshot that onGameStart saved for a rated game.
			dataStore.clearTempState();
			// A negative outcome saves the store but records nothing and uploads nothing.
			if( outcome < 0 ) {
				dataStore.saveProperties();
			} else {

				dataStore.recordGameResult(outcome, stars, opponentStars, rating, opponentRating, opponentId );

				dataStore.saveProperties();
				
				// get the saved data
				Properties properties = dataStore.getProperties();
				
				// Uploads the whole saved property set, not just the new result.
				dataSync.uploadProperties( properties );
			}
		}
		// Analytics gets the score for a real result, or the negative outcome code when there is
		// no result.
		if( outcome >= 0 ) {
			((App)getApplication()).trackEvent( "PP", gameMode.name(), "score", score );
		} else {
			((App)getApplication()).trackEvent( "PP", gameMode.name(), "outcome",  outcome );
		}
	}
	
	/*
	 * Ad Methods
	 */
	
	/**
	 * Determine if this version is paid version
	 * @return True if the no ads version of this game is purchased 
	 */
	public boolean isPro() {
		
		boolean result = ( billing.isAvailable( "pro"  ));
		
		return result;
	}

	/**
	 * Updates the UI to reflect whether the pro version is available.
	 * WILL BE CALLED ON GUI THREAD
	 */
	public final void sendScreenUpdate() {

		boolean payVersion = isPro();
		
		AppLog.debug( "sendScreenUpdate payVersion=" + payVersion );
		
		if( payVersion ) {
			// A purchase that completes while the purchase screen is showing leaves it for the
			// intro; on any other screen only the ads are hidden.
			if( findViewById( R.id.PurchaseView ) != null ) {
				
				showIntro( 0 );
				
			} else {
				
				adManager.setAdsVisible( false );
			}
			
		} else {
			
			adManager.setAdsVisible( true );
		}
	}

/*
 * Property Handling 
 */
	
	/**
	 * @param properties - properties received from the server, including user data to restore
	 */
	public void onPropertiesReceived( Properties properties ) {
		
		// An empty set changes nothing. serverProperties then stays null, so showIntro asks for
		// the properties again and no bind happens from here.
		if( ! properties.isEmpty() ) {
			// generate serverProperties as a set of non-prefixed properties from the above
			final String USER = "user.";
			
			// Each call builds a new instance, so server keys from an earlier response are not
			// kept. For example, "user.stars" goes to dataStore and "mpf.h" stays here.
			serverProperties = new Properties();
			
			for ( Enumeration<Object> e = properties.keys() ; e.hasMoreElements();) {
				String key = (String)e.nextElement();
				if( key.startsWith(USER) ) {
					dataStore.storeProperty(key, properties.getProperty(key) );
					
				} else {
					serverProperties.setProperty( key, properties.getProperty(key) );
				}
			}
			
			/*
			 * Update any variables that can be changed by the server 
			 */
			String availableStr = serverProperties.getProperty("adTypePri");
			// Each of these values is overridden only when the server sends its key; otherwise the
			// cached or default value stays.
			if( availableStr != null ) {
				getAdManager().setAdTypePriority( availableStr );
			}
			
			availableStr = serverProperties.getProperty("appsAvailable");
			if( availableStr != null ) {
				getAdManager().setAppsAvailable( availableStr );
			}
			
			availableStr = serverProperties.getProperty("recentChanges");
			if( availableStr != null ) {
				recentChanges = availableStr;
			}
			
			availableStr = serverProperties.getProperty("secureServer");
			if( availableStr != null ) {
				secureServerUrl = availableStr;
			}

		    /*
	         * upload the previously saved stats of a prematurely quit game
	         */
	        if( dataStore.recoverPrematureQuit() ) {	
	        	// get the saved data
				Properties userRatings = dataStore.getProperties();
				
				dataSync.uploadProperties( userRatings );
	        }
	        
			PlayOnlineView playOnlineView = (PlayOnlineView) findViewById( R.id.PlayOnlineView );
			
			if( playOnlineView != null ) {
				playOnlineView.scheduleStatusUpdate();
			}
			
			/*
			 * Now that the serverProperties are available connect to the multiplayer service (if not done already)
			 */
			if( serviceConnection == null ) {
				
				bindMultiplayerService( null );
			}
		}
	}
	   		
	public void showPlayOnline( int direction ) {

	    // The third argument is true only for users without pro. Logging and tracking run only
	    // when showContent returns true.
	    if( layoutManager.showContent( R.layout.playonline, direction, !isPro() )) {

    		AppLog.debug("showPlayOnline");
            ((App)getApplication()).trackView("/playonline");
        }
	}
	
	public void showOnlineGames( int direction ) {
		
	    if( layoutManager.showContent( R.layout.online_games, direction, !isPro() )) {

	    	AppLog.debug("showOnlineGames");
            ((App)getApplication()).trackView("/onlinegames");

			View layout = findViewById(R.id.OnlineGamesView);

            // In landscape each side gets an eighth of the width; for example, 1600 px gives 200
            // px on each side, leaving 1200 px for the list.
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                int widthPixels = getResources().getDisplayMetrics().widthPixels;
                View v = layout.findViewById(R.id.OnlineGamesScrollView);

                int horizontalPadding = widthPixels/8;
                v.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            }

            ImageView imageView = (ImageView) layout.findViewById(R.id.proImageView);

        	// Only proImageView is null-checked. The views looked up below are dereferenced
        	// directly, so the online_games layout must contain them.
        	if( isPro() && imageView != null ) {

    	    	imageView.setVisibility( View.VISIBLE );
            }
            
        	imageView = (ImageView) layout.findViewById( R.id.online_other_quiz );

        	imageView.setOnClickListener( v -> openQuizApp(v));
        	
        	imageView = (ImageView) layout.findViewById( R.id.online_other_word );
        	imageView.setOnClickListener( v -> openWordApp(v));

			imageView = (ImageView) layout.findViewById( R.id.online_other_twins );
			imageView.setOnClickListener( v -> openTwinsApp(v));

			Button button = (Button) layout.findViewById( R.id.button_back );
			button.setOnClickListener( v -> backToPlayOnline(v));

        }
	}
	
	public final void openQuizApp( View v ) {

        openApp("com.melmerel.quiz", "com.melmerel.quiz.MainActivity");
	}
	public final void openWordApp( View v ) {

        openApp("com.melmerel.word", "com.melmerel.word.MainActivity");
    }
	public final void openTwinsApp( View v ) {

        openApp("com.melmerel.twins", "com.melmerel.twins.MainActivity");
    }
	
	public void openApp( String appPackage, String appName ) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(
        		new ComponentName( appPackage, appName ));
        // The explicit component resolves only if that app is installed, so an empty list leads to
        // its store page instead.
        List<ResolveInfo> resolveInfos =
        	getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if( resolveInfos.isEmpty() ) { // open the app's page in the market
                  	
        	Uri uri = linkResolver.marketAppUri(appPackage);
    	
        	// Falls back to the default store link when the factory has no specific link for the
        	// package.
        	if( uri == null ) {
        			uri = linkResolver.marketDefaultAppUri( appPackage );
        	}
            
        	// The tracked caption includes the package, for example
        	// "/marketapp-com.melmerel.word".
        	openUri("/marketapp-" + appPackage, uri );
            
        } else { // the app is installed - open it
        	startActivity(intent);
        }
    }

	public final void backToPlayOnline(View v) {
		
		showPlayOnline( 2 );
	}

	public void showGameSettings( int direction ) {
		
	    if( layoutManager.showContent( R.layout.gamesettings, direction, !isPro() )) {
	    	
	    	AppLog.verbose("Show game settings");
            ((App)getApplication()).trackView("/settings");
        }
	}
	
	public void showHelp( int direction ) {
		
	    if( layoutManager.showContent( R.layout.help, direction, !isPro() )) {
		    	
		    AppLog.verbose("showHelp");
            ((App)getApplication()).trackView("/help");
        }
    }
		
	/**
	 * @param direction transition direction passed to the ContentSwitcher
	 */
 	public void showIntro( int direction ) {
		
	    if( layoutManager.showContent( R.layout.intro, direction, !isPro() )) {
	    	
		    AppLog.verbose("showIntro");
            ((App)getApplication()).trackView("/intro");

		    // Each time the intro is shown without server properties, another fetch is requested.
		    if( serverProperties == null ) {
		    	
		    	dataSync.fetchOnlineProperties();
		    }
		}
	}
	
	public void showMore ( int direction ) {
 		    		
	    if( layoutManager.showContent( R.layout.more, direction, !isPro() )) {

		    AppLog.verbose("showMore");
            ((App)getApplication()).trackView("/more");
	    }
  	}

	public void showProfile( int direction ) {
		
	    // Recovered before the profile is inflated, so the screen shows the recovered statistics.
	    dataStore.recoverPrematureQuit();
	    if( layoutManager.showContent( R.layout.profile, direction, !isPro() )) {

	    	AppLog.debug("showProfile");

		    ((App)getApplication()).trackView("/profile");
	    }
	}
		
	public void showPurchase( int direction ) {
		
	    if( layoutManager.showContent( R.layout.purchase, direction, !isPro() )) {
	    	
			AppLog.verbose("ShowPurchase");
            ((App)getApplication()).trackView("/purchase");
		
			View layout = findViewById(R.id.PurchaseView);

            ImageView imageView;
			imageView = (ImageView) layout.findViewById(R.id.proImageView);
        	if( isPro() && imageView != null ) {
    	    	imageView.setVisibility( View.VISIBLE );
            }
        	
        	// The back button is hidden on this screen; the cancel button, which returns to the
        	// intro, takes its place.
        	View backButton = layout.findViewById( R.id.button_back );
        	if( backButton != null ) {
            	backButton.setVisibility(View.GONE);
        	}

			Button button = (Button) layout.findViewById( R.id.button_buy );
        	button.setOnClickListener( v -> onBuyClicked(v));
			
			button = (Button) layout.findViewById( R.id.button_cancel );
        	button.setOnClickListener( v -> onCancelPurchaseClicked(v));
		}
  	}

	public final void onCancelPurchaseClicked(View v) {

		showIntro( 2 );
	}

	public final void onBuyClicked(View v) {

		// Passes "pro" and the user id as a decimal string to the billing provider.
		billing.setTargeting( "pro", String.valueOf( userProfile.getUserId() ));
	}

	public String getSecureServerUrl() {
		return secureServerUrl;
	}


	public void exitGame() {

		AppLog.verbose("Exit Othello Game");

		finish();
	}	

    /*
     * DATA GETTERS
     */

    public AdManager getAdManager() {
		return this.adManager;
	}
	
	public AdProvider getBilling() {
		return billing;
	}
	
	public UrlFactory getLinkResolver() {
		return linkResolver;
	}
	
	public GameConnection getMessageQueue() {
		return messageQueue;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public HiScores getDataSync() {
		return dataSync;
	}

	public String getGameId() {
		return gameId;
	}

	public MultiplayerService getService() {
		return multiplayerService;
	}
	
	public NetworkMonitor getNetworkStatus() {
		return networkStatus;
	}
	
	/** return a reference to the players from the last game instantiated. 
	 */
	public Player[] getPlayers() {
		return players;
	}
	
	/** return text describing the recent changes from the server properties
	 */
	public String getRecentChanges() {
		return recentChanges;
	}

	public Properties getServerProperties() {
		return serverProperties;
	}

	public GameSettings getSettings() {
		return settings;
	}
	
	public PlayerInfo getUserProfile() {
		return userProfile;
	}
	
	public UserProfile getDataStore() {
		return dataStore;
	}
	
	/**
	 * Fetch the text string representing the give AI level
	 * @param aiLevel specifies the AI level
	 * @return String description of the AI level
	 */
	public String getAiLevelName( int aiLevel ) {
		
		// Out-of-range levels return "" instead of throwing; for example, with three names, level
		// 3 or -1 gives "".
		if( aiLevel < 0 || aiLevel >= aiLevelNames.length ) {
			return "";
		}
		
		return aiLevelNames[aiLevel];
	}

	/*
	 * Android Main Loop
	 */

	public void drainMessages() {
		
		// Keeps sending while outbound messages remain and the last send succeeded. A false result,
		// from a failed game send or from being idle for more than 4000 ms, ends the loop.
		boolean sent;
		
		// send queued messages over to other phone via multiplayer service
		do {

			sent = sendPendingMessages();

		} while( messageQueue.hasOutboundMessages() && sent );
	}
                
	public boolean sendPendingMessages() {
        // assume this called from the main Android UI thread
    	
    	boolean sent = true;
    	
    	// The time since the last outbound poll; sending waits until it exceeds 100 ms.
    	long pollAge = messageQueue.getOutboundPollAge();

    	// Messages go out only while online, with a bound service that has an active game, and
    	// only after the last outbound poll is more than 100 ms old.
    	boolean isSendDue = (networkStatus.isOnline()
    			&& multiplayerService != null
    			&& multiplayerService.isGameActive()
    			&& pollAge > 100L );
    	
    	// When no send is due, sent stays true, so the result then depends only on the idle check.
    	if( isSendDue ) { 

    		// Job 1:: send the game message
    		String message = messageQueue.pollOutbound();

    		if( message != null ) {

    			AppLog.trace( "MPF send game message ".concat( message ));
    			// This send's result also decides whether chat goes out in this pass.
    			sent = multiplayerService.sendGameMessage( message );

    		}
    	}
    	
    	// Chat is sent only after the game message went through or none was queued. The chat
    	// send's own result does not affect the return value.
    	if(isSendDue && sent ) {
    		    		
    		// Job 2:: send the chat message that has been accumulated
    		String message = messageQueue.pollOutboundChat();

    		if( message != null ) {

        		AppLog.trace( "MPF send chat message ".concat( message ));
    			multiplayerService.sendChat( message );
    			
        	}
    	}

		// More than 4000 ms idle returns false even after a good send; for example, an idle time
		// of 4500 ends drainMessages' loop.
		boolean isIdleTooLong = ( messageQueue.getOutboundIdle() > 4000L );

		return sent && ! isIdleTooLong;
    }

	@Override
	public void onGameStart( Participant[] participants, String gameKey ) {

		AppLog.verbose( "onGameStart: " + participants[0].getName()
				+ " v " + participants[1].getName() + " [" + gameKey + "]");

		// Only two-party games start; any other count is ignored after the log line.
		if( participants.length == 2 ) {
			
			// valueOf throws IllegalArgumentException when the key names no GameMode.
			GameMode gameMode = GameMode.valueOf( gameKey );
			Player[] players = new Player[participants.length];

			for (int i = 0; i < participants.length; i++) {

				// A participant whose id equals the stored user id is the local human; every other
				// participant is remote.
				Player.PlayerType type =
						( participants[i].getUserId() == userProfile.getUserId() )
							? Player.PlayerType.HUMAN_LOCAL
							: Player.PlayerType.HUMAN_REMOTE;

				// Player numbers start at 1, so participants[0] becomes player 1.
				players[i] = new Player(i + 1, participants[i].getNickname(), type,
						participants[i].getStars(), participants[i].getRating(), participants[i].getUserId());
			}

			// Settles any earlier quit before a new temp state is saved for this game.
			dataStore.recoverPrematureQuit();

			if( gameMode.isRated() ) {
				/*
				 * Save the current skill levels before the game begins.
				 */
				int oldPlrSkill = Player.findLocal( players ).getSkill();
				int oldOppSkill = Player.findRemote( players ).getSkill();

				// Saves both pre-game skills; reportGameOutcome clears this state when the rated
				// game ends.
				dataStore.saveTempState( oldPlrSkill, oldOppSkill );
				dataStore.saveProperties();

			}
			
			// The stored game id comes from the participants, while gameKey only selects the mode.
			String gameId = Participant.extractGameKey(participants);

			startGame( gameMode, players, gameId );
		}
	}

	/** 
	 * WILL BE CALLED ON ANDROID MAIN THREAD
	 */
	public void postScreenUpdate() {

		uiHandler.post( () -> sendScreenUpdate() );
	}

	/**
	 * Bound to the main looper when the activity is constructed; every post method uses it to move
	 * work onto the main thread.
	 */
	public Handler uiHandler = new Handler( Looper.getMainLooper());

	@Override
	public void onChatMessage( String message ) { // callback from MultiplayerService
		// Only queues the text; whatever reads the inbound chat side picks it up later.
		messageQueue.sendToInboundChat( message );
	}

    @Override
    public void onGameMessage(String message) { // callback from MultiplayerService

        AppLog.trace( "MPF received game message " + message );

        // Queued the same way as chat, but on the game message side.
        messageQueue.sendToInbound(message);
    }

	/**
	 * Starts a game with the given mode and players.
	 */
	public void startGame( GameMode gameMode, Player[] players, String gameKey ) {

		// Set before the layout switch, so the getters return the new game's values even while
		// showContent is running.
		this.gameMode = gameMode;
		this.players = players;
		this.gameId = gameKey;

		// Passes false as the third argument, unlike the other screens, which pass !isPro().
		if( layoutManager.showContent( R.layout.game, 0, false )) {

			AppLog.verbose("Start Othello Game");

			// The queues are reset only when the switch succeeds, so no messages from a previous
			// game remain.
			messageQueue.resetAll();

			((App)getApplication()).trackView("/game-" + gameMode.name()
					+ "-" + countHumanPlayers( players ));

			findViewById( R.id.GameView ).setVisibility( View.VISIBLE );
		}
	}

	/**
	 * count how many players are human players
	 * @param players
	 * @return the number of human players
	 */
	public final int countHumanPlayers(Player[] players) {
		// For example, one local and one remote human count as 2; any other player type is not
		// counted.
		int result = 0;
		for (Player player : players) {
			if( player.getType() == Player.PlayerType.HUMAN_LOCAL
					|| player.getType() == Player.PlayerType.HUMAN_REMOTE ) {
				++result;
			}
		}
		return result;
	}

	/**
	 * Connects to the multiplayer server if not yet connected.
	 */
	public void connectMultiplayer( String gameTypes, boolean matchStars ) {

		// Dereferences multiplayerService and later serverProperties without checks, so it needs a
		// connected service and received properties; in any state other than DISCONNECTED it does
		// nothing.
		if( multiplayerService.getState() == Negotiator.State.DISCONNECTED ) {

			int stars = dataStore.getStore().getInt( "user.stars", 0 );
			// Without stored values, the participant starts with 0 stars and a rating of 1500.
			int rating = dataStore.getStore().getInt( "user.rating", 1500 );

			Participant participant = new Participant( userProfile.getUserId(), userProfile.getName(),
					stars, rating, gameTypes, App.appVersion );
			participant.setChatListener( new ChatListener() );

			if( matchStars ) {
				// A ProposalHandler is attached only when matching by stars is requested.
				participant.setProposalHandler( new ProposalHandler( participant, 1 ));
			}

			String serverUrl = serverProperties.getProperty( "mpf.u" );

			// Cleared before login, so queued messages from an earlier session are never sent in
			// the new one.
			messageQueue.clearQueues();

			// notification sound: internal raw resource or system default
			Uri sound = settings.isInternalNotification()
					? Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.notify_opponent_found )
					: RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );

			multiplayerService.setNotificationUri( sound );
			multiplayerService.loginAndCreateGame( serverUrl, participant );
		}
	}

    public final void reportScore(int score, int points, String note, int levelId) {
        // The last argument is true when the device is offline at the time of the call.
        dataSync.saveScore(userProfile, score, points, note, levelId, !networkStatus.isOnline());
        ((App) getApplication()).trackEvent("PC", String.valueOf(levelId), "score", score);
    }

    public void postScore(int score, int points, String note, int levelId) {
        // The same report, posted through uiHandler to run on the main thread.
        uiHandler.post(() -> reportScore(score, points, note, levelId));
    }

 	public void stopMultiplayer() {

 		// Only disconnects; the binding and serviceConnection stay as they are.
 		if( multiplayerService != null ) {
 			multiplayerService.disconnect();
 		}
	}

    @Override
    public void onChangeState(Negotiator.State state) {

        AppLog.trace("onChangeState state=" + state);

        // With isAutoAccept set, each waiting state triggers the same call that the PROPOSE and
        // ACCEPT intents make.
        if (state == Negotiator.State.WAITING_FOR_USER_PROPOSE
				&& settings.isAutoAccept() ) {
            // perform automatically the user's next action for them
            multiplayerService.proposeGame();
            // postToast goes through uiHandler, so the toast is shown on the main thread whichever
            // thread reports the state.
            postToast("Auto-accepted challenge");
        } else if( state == Negotiator.State.WAITING_FOR_USER_ACCEPT
                && settings.isAutoAccept() ) {
        	multiplayerService.acceptGame();
            postToast( "Auto-accepted challenge" );
        }

        // The online screen refreshes on every state change, whether or not an auto action was
        // taken.
        PlayOnlineView playOnlineView = (PlayOnlineView) findViewById( R.id.PlayOnlineView );

        if( playOnlineView != null ) {
            playOnlineView.scheduleStatusUpdate();
        }
    }

	@Override
	public void onError( final Exception e ) {

		AppLog.error( e, "onError:" );

		final int resId;
		// The null check on the message avoids an exception from contains; only an XMPPException
		// mentioning "not-authorized" gets the maintenance text.
		if ((e instanceof XMPPException)
				&& (((XMPPException) e).getMessage() != null)
				&& ((XMPPException) e).getMessage().contains("not-authorized")) {
			resId = R.string.multiplayer_unavailable_maintenance;
		} else {
			resId = R.string.multiplayer_connection_error;
		}

		MessageDialogs.showAlertDialog(MainActivity.this, App.appName, R.drawable.icon, getString(resId));

		PlayOnlineView playOnlineView = (PlayOnlineView) findViewById( R.id.PlayOnlineView );

		if( playOnlineView != null ) {
			playOnlineView.scheduleStatusUpdate();
		}
	}

	@Override
	public void onGameFail(Negotiator.State state, boolean user) {

		AppLog.info("onGameFail: state=" + state);

		// Only failures while waiting for the opponent's accept or confirm show an alert; other
		// states are only logged.
		if( state == Negotiator.State.WAITING_FOR_ACCEPT
				|| state == Negotiator.State.WAITING_FOR_CONFIRM ) {

			MessageDialogs.showAlertDialog(this, App.appName, R.drawable.icon, getString(R.string.multiplayer_negotiation_failed));
		}
	}

	@Override
	public void onOpponentLeft() {

		AppLog.info("onOpponentLeft");

		GameView gameView = (GameView) findViewById( R.id.GameView );

		if( gameView != null ) {

			// The opponent is marked as gone before disconnecting.
			gameView.quitRemotePlayer( true, "opponent-gone" );
		}

		// Disconnects even when no game view is shown.
		if (multiplayerService != null) {
			multiplayerService.disconnect();
		}
	}

	private static final int RC_NOTIFICATIONS = 101;

	public void requestNotificationPermission() {
		// Notification permission is requested at runtime only from API 33 on, and only if not yet
		// granted; older versions do nothing here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
			// The answer comes back in onRequestPermissionsResult with request code 101.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.POST_NOTIFICATIONS},
					RC_NOTIFICATIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == RC_NOTIFICATIONS) {
			// An empty result array, which a cancelled request produces, is logged as denied.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLog.debug("onRequestPermissionsResult: notifications granted");
			} else {
				AppLog.debug("onRequestPermissionsResult: notifications denied");
			}
		}
	}

	public  void postToast( final String message ) {

		// Safe to call from any thread; showToast then runs on the main thread.
		uiHandler.post(() -> showToast( message ));
	}

	public final void showToast(String message) {
		Toast.makeText( MainActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Open the given Uri in a new task and track it as a view.
	 *
	 * @param caption the path tracked as a view
	 * @param uri the Uri to open
	 */
	public void openUri(
    		String caption,
    		Uri uri ) {

        AppLog.debug( "Show Uri " + caption + " : " + uri);

        ((App) getApplication()).trackView(caption);
        
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // The view opens in a new task, reusing an existing instance of the target activity and
        // reaching packages that are stopped.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        startActivity(i);
    }

    public void applyOrientation() {

		// Called from onCreate after the preference is loaded; choosing the sensor lets the screen
		// rotate.
		if(settings.isSensorOrientation()) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
	    super.onConfigurationChanged( newConfig );

   	    // Re-shows the current screen with direction 0 after a configuration change; the intro,
   	    // game and purchase screens are not in that list.
   	    showCurrentView();
	}

	public void showCurrentView() {

	   	// The first layout found wins, and at most one show call is made.
	   	if( findViewById( R.id.HelpView ) != null ) {
			showHelp( 0 );
			
		} else if( findViewById( R.id.MoreView ) != null ) {
			showMore( 0 );
			
		} else if( findViewById( R.id.GameSettingsView ) != null ) {
			showGameSettings( 0 );
			
		} else if( findViewById( R.id.ProfileView ) != null ) {
			showProfile( 0 );

		} else if( findViewById( R.id.PlayOnlineView ) != null ) {
			showPlayOnline( 0 );
			
		} else if( findViewById( R.id.OnlineGamesView ) != null ) {
			    	
			showOnlineGames( 0 );
		}
	}

	// binds the multiplayer service to this activity
	public void bindMultiplayerService( String action ) {
		AppLog.debug("doBindService action=" + action );
		// Each call creates a new connection and overwrites the field. The callers other than
		// onCreate check for null first, so one activity normally holds only one.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				AppLog.debug("onServiceConnected");

				// The service reference is set before setCallback(this) hands the activity to the
				// service.
				multiplayerService = ((MultiplayerService.LocalBinder) service).getService();
				// From here on the service calls back into this activity through GameCallback.
				getService().setCallback(MainActivity.this);

				if( serverProperties != null ) {

					String gameHost = serverProperties.getProperty("mpf.h");

					String str = serverProperties.getProperty("mpf.p");
					// A missing port becomes 0; a non-numeric value throws NumberFormatException
					// from parseInt.
					int gamePort = ( str == null ? 0 : Integer.parseInt(str) );

					String serviceName = serverProperties.getProperty("mpf.s");
					String mucDomain = serverProperties.getProperty("mpf.c");

					// Server details are applied only when a host is given; without one the
					// service keeps its own settings.
					if( gameHost != null ) {

						getService()
								.setServerDetails(gameHost, gamePort, serviceName, mucDomain);

					}

					String mpfR = serverProperties.getProperty("mpf.r");
					if( mpfR != null ) {
						getService().setRoomName(mpfR);
					}
				}

				// The action is null on the bind from onPropertiesReceived, so nothing is proposed
				// or accepted there.
				if( action != null
						&& action.equals( getPackageName() + ".PROPOSE" )) {

					getService().proposeGame();

				} else if( action != null
						&& action.equals( getPackageName() + ".ACCEPT" )) {

					MainActivity.this.getService().acceptGame();
				}

				PlayOnlineView playOnlineView = (PlayOnlineView) MainActivity.this.findViewById( R.id.PlayOnlineView );

				if( playOnlineView != null ) {
					playOnlineView.scheduleStatusUpdate();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				AppLog.debug("onServiceDisconnected");

				// Android calls this when the service's process is lost; the callback is removed,
				// but the multiplayerService reference is kept.
				getService().setCallback(null);
			}
		};

		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService( new Intent( MainActivity.this, MultiplayerService.class ),
				serviceConnection, Context.BIND_AUTO_CREATE );
	}

	public void unbindMultiplayerService() {
		
		AppLog.debug("doUnbindService  serviceConnection=" + serviceConnection );
		
		if( serviceConnection != null ) {
            if( multiplayerService != null ) {
                // The callback is cleared before unbinding, so the service stops calling the
                // activity.
                multiplayerService.setCallback(null);
            }

			// unbind, leaving service running
			unbindService( serviceConnection );
			// Reset so a later bind can proceed. multiplayerService is kept, and onDestroy relies
			// on that to check the state after unbinding.
			serviceConnection = null;
		}
	}		
}
