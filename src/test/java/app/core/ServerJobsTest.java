package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.othello.AdManager.AdType;
import com.melmerel.othello.App;
import com.melmerel.othello.IntroView;
import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

import com.sun.net.httpserver.HttpServer;

import game.GameMode;
import gameserver.GameServer;
import hiscore.SaveScoreRequest;
import hiscore.ScoreEntry;
import hiscore.ScoreTable;
import logging.AppLog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game server jobs of HiScores and MainActivity against the stand-in server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	static final int USER = 4242;
	static final int PORT = Integer.getInteger("gameserver.port");
	static final int RANKING = HiScores.LEVELS.length;

	Properties settings = new Properties();
	GameServer server;
	HttpServer failing;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		try (InputStream in = new FileInputStream("stubs/gameserver/server.properties")) {
			settings.load(in);
		}
		settings.setProperty("secureServer", HiScores.SERVER_URL);
		settings.setProperty("mpf.r", "testroom");
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("userid", USER).commit();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, MultiplayerService.class),
				Robolectric.setupService(MultiplayerService.class).onBind(null));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		if (failing != null) {
			failing.stop(0);
		}
	}

	void startServer() throws Exception {
		server = new GameServer(PORT, settings);
		server.start();
	}

	MainActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melmerel.othello");
		return activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static boolean logged(String start) {
		return ShadowLog.getLogsForTag(AppLog.TAG).stream().anyMatch(l -> l.msg.startsWith(start));
	}

	ScoreTable load(int index) throws InterruptedException {
		ScoreTable table = activity.getDataSync().getTable(index);
		activity.getDataSync().loadTable(index);
		await(() -> table.getStatus() != ScoreTable.LOADING);
		return table;
	}

	static ScoreEntry rowOf(ScoreTable table, long playerId) {
		for (ScoreEntry e : table.getScores(1, table.getScoreTotal())) {
			if (e.getPlayerId() == playerId) {
				return e;
			}
		}
		return null;
	}

	void setOnline(boolean online) {
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			if (online) {
				callback.onAvailable(cm.getActiveNetwork());
			} else {
				callback.onLost(cm.getActiveNetwork());
			}
		}
	}

	/** Presses a key on the intro board once its slide is over, as a user waits for it. */
	static void press(IntroView intro, int key) throws Exception {
		Field move = IntroView.class.getDeclaredField("pendingMove");
		move.setAccessible(true);
		await(() -> {
			try {
				return move.getChar(intro) == 0;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	@Test
	public void propertiesAtStartMergeUserValuesAndReachAdsHelpUploadAndService() throws Exception {
		GameServer.User stored = new GameServer.User();
		stored.props.put("user.ratingmod", new GameServer.Prop("1620", System.currentTimeMillis()));
		startServer();
		server.users.computeIfAbsent("othello_a", g -> new ConcurrentHashMap<>()).put((long) USER, stored);
		launch();
		await(() -> activity.getServerProperties() != null && activity.getService() != null);

		assertTrue(logged("message:Read properties_size=")); // the listener hears the request
		assertEquals("1620", activity.getDataStore().getStore().getValue("user.ratingmod"));
		assertNull(activity.getServerProperties().getProperty("user.ratingmod"));
		assertEquals(-1, activity.getAdManager().getAdType(AdType.PROVIDER));
		assertEquals(settings.getProperty("appsAvailable"), activity.getAdManager().getAppsAvailable());
		assertEquals(HiScores.SERVER_URL, activity.getSecureServerUrl());
		activity.showHelp(1);
		assertTrue(((TextView) activity.findViewById(R.id.helpRecentChanges)).getText().toString().contains("v1.1: online play"));
		MultiplayerService service = activity.getService();
		assertEquals("localhost", service.serverHost);
		assertEquals(15222, service.serverPort);
		assertEquals("conference.localhost", service.mucDomain);
		assertEquals("testroom", service.roomName);
	}

	@Test
	public void ratedGameUploadsDirtyPropertiesAndRankingShowsNewRating() throws Exception {
		startServer();
		launch();
		await(() -> activity.getServerProperties() != null);
		activity.gameMode = GameMode.ranked;
		activity.reportGameOutcome(2, 0, 1, 1500, 1500, 0L, 10);
		String rating = activity.getDataStore().getStore().getValue("user.ratingmod");
		assertNotNull(rating);
		await(() -> logged("saveComplete"));
		GameServer.User user = server.users.get("othello_a").get((long) USER);
		assertEquals(rating, user.props.get("user.ratingmod").value());
		assertTrue(activity.getDataStore().getProperties().isEmpty());
		assertTrue(activity.getDataSync().getTable(RANKING).stale);
		ScoreTable ranking = load(RANKING);
		assertEquals(ScoreTable.LOADED, ranking.getStatus());
		assertEquals(Integer.parseInt(rating), rowOf(ranking, USER).getScore());
	}

	@Test
	public void finishedGameSavesLocallyAndSendsScoreOnlyWhileOnline() throws Exception {
		startServer();
		launch();
		setOnline(false);
		activity.reportScore(12, -40000, "38-26 0:40", 4);
		setOnline(true);
		activity.reportScore(20, -50000, "42-22 0:50", 4);
		await(() -> activity.getDataSync().getTable(1).stale);
		Thread.sleep(300);
		assertEquals(1, server.scores.size());
		assertEquals(20, server.scores.get(0).score());
		assertEquals(4, server.scores.get(0).type());
		ScoreTable personal = load(0);
		assertEquals(2, personal.getScoreTotal());
		ScoreTable level = load(1);
		assertEquals(1, level.getScoreTotal());
		assertEquals(USER, level.getScores(1, 1)[0].getPlayerId());

		// Not offline: sent. Two scores sent at once on one request both arrive.
		activity.getDataSync().saveScore(activity.getUserProfile(), 25, -45000, "40-24 0:45", 4, false);
		SaveScoreRequest request = new SaveScoreRequest(new URL(HiScores.SERVER_URL), "othello_a", App.appVersion, null);
		request.submitScore(activity.getUserProfile(), 31, -1, "a", 4);
		request.submitScore(activity.getUserProfile(), 32, -1, "b", 4);
		await(() -> server.scores.size() == 4);
		assertEquals(Set.of(20, 25, 31, 32), server.scores.stream().map(s -> s.score()).collect(Collectors.toSet()));
	}

	@Test
	public void introBoardLoadsLevelAndRankingTablesFromServer() throws Exception {
		startServer();
		long now = System.currentTimeMillis();
		server.scores.add(new GameServer.Score("othello_a", 4, 30, -20000, now, 77, "NL", "Anna", "47-17"));
		server.scores.add(new GameServer.Score("othello_a", 2, 25, -20000, now, 78, "DE", "Bert", "44-20"));
		GameServer.User rated = new GameServer.User();
		rated.name = "Cleo";
		rated.bestRating = 1700;
		rated.props.put("user.ratingmod", new GameServer.Prop("1700", now));
		server.users.computeIfAbsent("othello_a", g -> new ConcurrentHashMap<>()).put(79L, rated);
		launch();
		IntroView intro = activity.findViewById(R.id.IntroView);
		intro.surfaceChanged(intro.getHolder(), 0, 480, 800);
		intro.surfaceCreated(intro.getHolder());
		try {
			press(intro, KeyEvent.KEYCODE_DPAD_RIGHT);
			ScoreTable level = activity.getDataSync().getTable(1);
			await(() -> level.getStatus() == ScoreTable.LOADED);
			assertEquals(1, level.getScoreTotal());
			assertEquals("Anna", level.getScores(1, 1)[0].getName());
			press(intro, KeyEvent.KEYCODE_DPAD_LEFT);
			press(intro, KeyEvent.KEYCODE_DPAD_LEFT);
			ScoreTable ranking = activity.getDataSync().getTable(RANKING);
			await(() -> ranking.getStatus() == ScoreTable.LOADED);
			assertEquals("Cleo", rowOf(ranking, 79).getName());
			assertEquals(1700, rowOf(ranking, 79).getScore());
		} finally {
			intro.surfaceDestroyed(intro.getHolder());
		}
	}

	@Test
	public void serverErrorOrUnreachableLeavesAppAsItWas() throws Exception {
		for (int run = 0; run < 2; run++) {
			if (run == 1) { // a server that answers every request with an error
				failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				failing.createContext("/", exchange -> {
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
				});
				failing.start();
			}
			ShadowLog.clear();
			launch();
			await(() -> logged("Error loading properties"));
			assertNull(activity.getServerProperties());
			assertEquals(ScoreTable.FAILED, load(RANKING).getStatus());
			activity.gameMode = GameMode.ranked;
			activity.reportGameOutcome(2, 0, 1, 1500, 1500, 0L, 10);
			await(() -> logged("Error saving properties"));
			assertFalse(activity.getDataStore().getProperties().isEmpty());
			setOnline(true);
			activity.reportScore(20, -50000, "42-22 0:50", 4);
			await(() -> logged("Error saving hi-score"));
			assertFalse(activity.getDataSync().getTable(1).stale);
			assertNull(activity.getService());
		}
	}

	@Test
	public void emptyAnswerChangesNothing() throws Exception {
		settings.clear();
		startServer();
		launch();
		await(() -> logged("PropertiesURLReader readComplete"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getServerProperties());
		assertNull(activity.getRecentChanges());
		assertNull(activity.serviceConnection);
	}
}
