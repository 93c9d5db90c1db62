package com.melmerel.othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ads.BillingStandIn;
import gameserver.GameServer;
import hiscore.ScoreEntry;
import hiscore.ScoreTable;
import game.GameMode;
import game.reversi.Player;
import tracking.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The intro menu and its hi-score board, the options menu and Back, the help, more,
 * online games and purchase screens, house ads and a configuration change.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public int hitsBefore;

	/** Starts the app as the launcher does, with these stored preferences (key, value, ...). */
	public MainActivity launch(String... preferences) {
		android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < preferences.length; i += 2) {
			editor.putString(preferences[i], preferences[i + 1]);
		}
		editor.commit();
		hitsBefore = Analytics.getInstance(null).getHits().size();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.melmerel.othello", "com.melmerel.othello.MainActivity");
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		return activity;
	}

	/** Runs the screen's slide to its end, as a device's frames would, then what it posted. */
	public void settle() {
		Animation in = ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getInAnimation();
		if (in != null) {
			in.getTransformation(0, new Transformation());
			in.getTransformation(1000, new Transformation());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one screen the flipper holds once settled. */
	public View screen() {
		ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getChildCount());
		return flipper.getChildAt(0);
	}

	public void click(int id) {
		assertTrue(screen().findViewById(id).performClick());
		settle();
	}

	public Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	public Uri opened() {
		return started().getData();
	}

	/** True when a hit since the launch has these keys and values (key, value, ...). */
	public boolean tracked(String... pairs) {
		List<Map<String, String>> hits = Analytics.getInstance(activity).getHits();
		for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
			boolean all = true;
			for (int i = 0; i < pairs.length; i += 2) {
				all &= pairs[i + 1].equals(hit.get(pairs[i]));
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/** The intro after its surface changed to the screen's size, which lays out its buttons. */
	public static IntroView intro(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		IntroView intro = activity.findViewById(R.id.IntroView);
		intro.surfaceChanged(intro.getHolder(), 0, intro.getWidth(), intro.getHeight());
		return intro;
	}

	/** A finger going down at one point and up at another. */
	public static void touch(View view, float x0, float y0, float x1, float y1) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	public void tapIntro(float x, float y) {
		touch(intro(activity), x, y, x, y);
		settle();
	}

	public boolean back() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	public ViewGroup ads() {
		return screen().findViewById(R.id.AdLayout);
	}

	// On the 320 px wide screen: the arrows and exit in the top row, then two rows of three.

	/** Start, settings, high scores and exit (the arrows: the board tests below). */
	@Test
	public void introMenuOpensScreens() throws Exception {
		launch();
		// The sound symbol is drawn only while sound is on.
		Method draw = IntroView.class.getDeclaredMethod("drawFrame", Canvas.class);
		draw.setAccessible(true);
		IntroView view = intro(activity);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		activity.settings.setSoundEnabled(false);
		draw.invoke(view, canvas);
		assertTrue(((Drawable) field(view, "soundOnIcon")).getBounds().isEmpty());
		activity.settings.setSoundEnabled(true);
		draw.invoke(view, canvas);
		assertFalse(((Drawable) field(view, "soundOnIcon")).getBounds().isEmpty());
		tapIntro(60, 115);
		assertNotNull(screen().findViewById(R.id.PlayOnlineView));
		activity.showIntro(0);
		tapIntro(260, 115);
		assertNotNull(screen().findViewById(R.id.GameSettingsView));
		activity.showIntro(0);
		tapIntro(60, 160);
		assertNotNull(screen().findViewById(R.id.ProfileView));
		activity.showIntro(0);
		assertFalse(activity.isFinishing());
		tapIntro(285, 70);
		assertTrue(activity.isFinishing());
	}

	/** Each options menu item, and Back from another screen and from the intro. */
	@Test
	public void optionsMenuAndBack() {
		launch();
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		int[] screens = { R.id.HelpView, R.id.GameSettingsView, R.id.MoreView };
		for (int i = 0; i < screens.length; i++) {
			assertTrue(activity.onOptionsItemSelected(menu.findItem(i)));
			settle();
			assertNotNull(screen().findViewById(screens[i]));
			assertTrue(back());
			settle();
			assertNotNull(screen().findViewById(R.id.IntroView));
		}
		activity.onOptionsItemSelected(menu.findItem(3));
		assertEquals(Uri.parse("https://www.example.com/othello/"), opened());
		activity.showMore(0);
		activity.onOptionsItemSelected(menu.findItem(4));
		settle();
		assertNotNull(screen().findViewById(R.id.IntroView));
		activity.onOptionsItemSelected(menu.findItem(5));
		assertTrue(activity.isFinishing());
	}

	/** Back on the intro exits. */
	@Test
	public void backOnIntroExits() {
		launch();
		assertTrue(back());
		assertTrue(activity.isFinishing());
	}

	/** Back in a game warns first; a second press within 4 s quits, a later one warns again. */
	@Test
	public void backTwiceQuitsGameOnlyWithinFourSeconds() {
		launch();
		Player[] players = { new Player(1, "Ann", Player.PlayerType.HUMAN_LOCAL, 0, 0, 0),
				new Player(2, "Bob", Player.PlayerType.HUMAN_LOCAL, 0, 0, 0) };
		activity.startGame(GameMode.notime, players, App.appVersion);
		assertTrue(back());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Press back again to quit the game", ShadowToast.getTextOfLatestToast());
		activity.lastBackPressTime = System.currentTimeMillis() - 4500;
		back();
		assertNotNull(screen().findViewById(R.id.GameView));
		back();
		settle();
		assertNotNull(screen().findViewById(R.id.IntroView));
	}

	/** The help page, recent changes with marks, links, purchased, copyright and debug. */
	@Test
	public void helpScreen() {
		launch("recentChanges", "v0.9: older board|v9.9: coming soon|no version");
		activity.showHelp(1);
		settle();
		View help = screen();
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		assertEquals("Recent Changes:\n\u2713 v0.9: older board\n\u2717 v9.9: coming soon\nno version",
				((TextView) help.findViewById(R.id.helpRecentChanges)).getText().toString());
		assertEquals("Pro version not purchased", ((TextView) help.findViewById(R.id.helpPurchased)).getText().toString());
		assertEquals("Othello v" + App.appVersion + "-Android\n\u00a91999-2015 Acme Studio",
				((TextView) help.findViewById(R.id.helpCopyright)).getText().toString());
		click(R.id.buttonShowWebPage);
		assertEquals(Uri.parse("https://www.example.com/othello/"), opened());
		click(R.id.buttonShowThisApp);
		assertEquals(Uri.parse("market://details?id=com.melmerel.othello"), opened());
		assertTrue(tracked("screen", "/marketapp-com.melmerel.othello"));
		click(R.id.helpDebug);
		boolean fast = GameView.fastComputerMoves;
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(!fast, GameView.fastComputerMoves);
		GameView.fastComputerMoves = fast;
		click(R.id.button_back);
		assertNotNull(screen().findViewById(R.id.IntroView));
	}

	/** The more screen's links, the web ones for this user's id. */
	@Test
	public void moreScreenLinks() {
		launch();
		long id = activity.getUserProfile().getUserId();
		activity.showMore(1);
		settle();
		click(R.id.view_melmerel);
		assertEquals(Uri.parse("https://www.example.com/"), opened());
		click(R.id.button_view_web);
		assertEquals(Uri.parse("https://www.example.com/othello/"), opened());
		click(R.id.button_web_highs);
		assertEquals(Uri.parse("https://games.example/hiscores?app=YOUR_APP_ID&id=" + id), opened());
		click(R.id.button_web_rankings);
		assertEquals(Uri.parse("https://games.example/ranking?app=YOUR_APP_ID&id=" + id), opened());
		click(R.id.button_more_apps);
		assertEquals(Uri.parse("market://search?q=pub:Melmerel"), opened());
		assertTrue(tracked("screen", "/webrankings"));
		click(R.id.button_back);
		assertNotNull(screen().findViewById(R.id.IntroView));
	}

	/** An installed app opens, another its market page; back to the online screen. */
	@Test
	public void onlineGamesOpenAppsOrMarket() throws Exception {
		launch();
		tapIntro(60, 115);
		click(R.id.button_online_games);
		assertNotNull(screen().findViewById(R.id.OnlineGamesView));
		ComponentName word = new ComponentName("com.melmerel.word", "com.melmerel.word.MainActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(word);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(word, launcher);
		click(R.id.online_other_word);
		assertEquals(word, started().getComponent());
		click(R.id.online_other_quiz);
		assertEquals(Uri.parse("market://details?id=com.melmerel.quiz"), opened());
		click(R.id.button_back);
		assertNotNull(screen().findViewById(R.id.PlayOnlineView));
	}

	/** Buy is answered unpaid (ads stay, no pro image); cancel returns to the intro. */
	@Test
	public void purchaseUnpaidThenCancel() {
		launch();
		activity.showPurchase(1);
		settle();
		click(R.id.button_buy);
		assertEquals(String.valueOf(activity.getUserProfile().getUserId()),
				activity.getBilling().getInfo().get("pro"));
		assertFalse(activity.isPro());
		assertEquals(View.GONE, screen().findViewById(R.id.proImageView).getVisibility());
		assertEquals(View.VISIBLE, ads().getVisibility());
		assertEquals(1, ads().getChildCount());
		click(R.id.button_cancel);
		assertNotNull(screen().findViewById(R.id.IntroView));
	}

	/** Once "pro" is available, the purchase screen returns to the intro, without ads. */
	@Test
	public void proReturnsToIntroWithoutAds() {
		launch();
		activity.showPurchase(1);
		settle();
		((BillingStandIn) activity.getBilling()).setAvailable("pro", true);
		settle();
		assertNotNull(screen().findViewById(R.id.IntroView));
		assertEquals(View.GONE, ads().getVisibility());
		assertEquals(0, ads().getChildCount());
	}

	/** Pro elsewhere: the screen's ads hide in place; help then shows the purchase and pro image. */
	@Test
	public void proHidesAdsInPlaceAndHelpShowsPurchase() {
		launch();
		activity.showMore(0);
		assertEquals(View.VISIBLE, ads().getVisibility());
		((BillingStandIn) activity.getBilling()).setAvailable("pro", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen().findViewById(R.id.MoreView));
		assertEquals(View.GONE, ads().getVisibility());
		activity.showHelp(0);
		assertEquals("Pro version purchased. Thank you!",
				((TextView) screen().findViewById(R.id.helpPurchased)).getText().toString());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.proImageView).getVisibility());
		assertEquals(View.GONE, ads().getVisibility());
	}

	/** A house ad of the available apps, a tap opens its market page; views, events tracked. */
	@Test
	public void houseAdOpensItsAppAndHitsAreTracked() {
		launch("appsAvailable", "com.melmerel.word");
		assertTrue(tracked("type", "screenview", "screen", "/intro", "cd1", App.appVersion));
		View ad = ads().getChildAt(0);
		assertEquals("com.melmerel.word", ad.getTag());
		assertTrue(ad.performClick());
		assertEquals(Uri.parse("market://details?id=com.melmerel.word"), opened());
		assertTrue(tracked("screen", "/marketapp-com.melmerel.word"));
		activity.reportScore(5, -1, "", 4);
		assertTrue(tracked("type", "event", "category", "PC", "action", "4", "value", "5"));
	}

	/** Turning the device re-shows the current screen. */
	@Test
	public void configurationChangeReshowsScreen() {
		launch();
		activity.showMore(1);
		settle();
		View more = screen();
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertNotSame(more, screen());
		assertNotNull(screen().findViewById(R.id.MoreView));
	}

	// The hi-score board. Its loop runs once the surface exists; a move is an 11-step slide.

	public static Object field(Object o, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The intro once its surface exists and the first table has slid in. */
	public IntroView startBoard() throws Exception {
		IntroView intro = intro(activity);
		intro.surfaceCreated(intro.getHolder());
		assertBoard(intro, 0, 1);
		return intro;
	}

	/** Waits (bounded) for the board's slide to end, then checks the table and page shown. */
	public static void assertBoard(IntroView intro, int table, int pageStart) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (((Character) field(intro, "pendingMove")) != 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(table, field(intro, "tableIndex"));
		assertEquals(pageStart, field(intro, "pageStart"));
	}

	public static void key(IntroView intro, int code) {
		assertTrue(intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
	}

	/** The table's status once it is the given one, or after a bounded wait. */
	public static int status(ScoreTable table, int expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (table.getStatus() != expected && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		return table.getStatus();
	}

	/** Saved scores listed in the personal table, paged by swipes and keys, tables stepped. */
	@Test
	public void boardListsSavedScoresPagedAndStepped() throws Exception {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
		launch();
		GameServer server = new GameServer(Integer.getInteger("gameserver.port"), new Properties());
		server.start();
		IntroView intro = null;
		try {
			for (int i = 1; i <= 24; i++) {
				activity.reportScore(i, -i, "33-31", 4);
			}
			activity.reportScore(40, -1, "64-0 0:42", 14);
			intro = startBoard();
			ScoreTable personal = activity.getDataSync().getTable(0);
			assertEquals(2, personal.getStatus());
			assertEquals(25, personal.getScoreTotal());
			ScoreEntry top = personal.getScores(1, 10)[0];
			assertEquals(1, top.getRank());
			Method format = IntroView.class.getDeclaredMethod("formatScoreRow", ScoreEntry.class);
			format.setAccessible(true);
			assertEquals(activity.getUserProfile().getName() + "  40  (" + new SimpleDateFormat("MMM dd").format(top.getDate())
					+ ") 64-0 0:42  Expert", format.invoke(intro, top));
			touch(intro, 160, 250, 160, 400);
			assertBoard(intro, 0, 11);
			key(intro, KeyEvent.KEYCODE_DPAD_DOWN);
			assertBoard(intro, 0, 21);
			touch(intro, 160, 400, 160, 250);
			assertBoard(intro, 0, 1);
			long deadline = System.currentTimeMillis() + 10000;
			while (server.scores.size() < 25 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			touch(intro, 235, 70, 235, 70);
			assertBoard(intro, 1, 1);
			ScoreTable level = activity.getDataSync().getTable(1);
			assertEquals(2, status(level, 2));
			assertEquals(24, level.getScoreTotal());
			assertEquals(24, level.getScores(1, 1)[0].getScore());
			touch(intro, 185, 70, 185, 70);
			assertBoard(intro, 0, 1);
			key(intro, KeyEvent.KEYCODE_DPAD_LEFT);
			assertBoard(intro, 7, 1);
			assertEquals(2, status(activity.getDataSync().getTable(7), 2));
			touch(intro, 100, 300, 250, 300);
			assertBoard(intro, 0, 1);
		} finally {
			if (intro != null) {
				intro.surfaceDestroyed(intro.getHolder());
			}
			server.stop();
		}
	}

	/** Paging shows the last row on a page of its own; past the last page the next table comes. */
	@Test
	public void pagingReachesLastRowThenNextTable() throws Exception {
		launch();
		for (int i = 1; i <= 11; i++) {
			activity.reportScore(i, -i, "", 4);
		}
		IntroView intro = startBoard();
		try {
			key(intro, KeyEvent.KEYCODE_DPAD_DOWN);
			assertBoard(intro, 0, 11);
			key(intro, KeyEvent.KEYCODE_DPAD_DOWN);
			assertBoard(intro, 1, 1);
		} finally {
			intro.surfaceDestroyed(intro.getHolder());
		}
	}

	/** No saved scores: "no high-scores"; a server that does not answer: "loading", then "unable". */
	@Test
	public void boardStatuses() throws Exception {
		launch();
		IntroView intro = startBoard();
		ScoreTable personal = activity.getDataSync().getTable(0);
		ScoreTable level = activity.getDataSync().getTable(1);
		try {
			assertEquals(2, personal.getStatus());
			assertEquals(0, personal.getScoreCount(1));
			try (ServerSocket silent = new ServerSocket(Integer.getInteger("gameserver.port"), 5,
					InetAddress.getLoopbackAddress())) {
				key(intro, KeyEvent.KEYCODE_DPAD_RIGHT);
				assertBoard(intro, 1, 1);
				assertEquals(1, level.getStatus());
			}
			assertEquals(3, status(level, 3));
		} finally {
			intro.surfaceDestroyed(intro.getHolder());
		}
	}
}
