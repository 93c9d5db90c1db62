/*
 * Robolectric tests that drive MainActivity clients through online play: a live game, the connect
 * and disconnect buttons, proposals, auto-accept, chat, resigning, quitting and recorded results.
 * Each live test loads the server settings from server.properties and gives them a lobby name of
 * its own, so only clients built with the same Properties meet. client() builds an activity bound
 * to a fresh MultiplayerService. Tests then click buttons and poll with await(), which keeps the
 * main looper and SystemClock moving. Other tests skip the network and start a game directly
 * through gameWith(). Static dialog fields and the clock sync time are reset before each test, and
 * every client in clients is stopped and unbound after it.
 */
package com.melmerel.othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import com.melmerel.mpserver.MultiplayerService;

import app.dialogs.ChatDialog;
import app.dialogs.GameInfoDialog;
import app.dialogs.NameDialog;
import app.negotiation.Negotiator.State;
import app.negotiation.Participant;
import connection.Notifier;
import game.GameMode;
import game.reversi.Player;
import game.reversi.Player.PlayerType;
import hiscore.PlayerInfo;

/**
 * Online play through the app's own classes; the live tests play against prosody on localhost
 * (stubs/prosody), each in a lobby of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Package name used for the service's ComponentName, for the launch intent and for the
	 * expected notification actions.
	 */
	static final String PKG = "com.melmerel.othello";

	/**
	 * Every activity built by client() is recorded here so that disconnect() can end its session.
	 * Activities built any other way are not torn down by it.
	 */
	final List<MainActivity> clients = new ArrayList<MainActivity>();

	@Before
	public void clearDialogs() {
		// Zero tells idle() that no sync has happened yet in this test, so the first call does not
		// jump the clock by the gap since the previous test.
		synced = 0;
		// These dialog singletons are static and outlive an activity, so clearing them keeps a
		// test from finding the last test's dialog.
		ChatDialog.chatDialog = null;
		GameInfoDialog.gameInfoDialog = null;
		NameDialog.nameDialog = null;
	}

	@After
	public void disconnect() throws Exception {
		for (MainActivity a : clients) {
			// The game view exists only if the client reached a game. surfaceDestroyed is the
			// counterpart of the surfaceCreated call in gameView(a, true).
			GameView view = a.findViewById(R.id.GameView);
			if (view != null) {
				view.surfaceDestroyed(view.getHolder());
			}
			// The session is stopped while the service is still bound, and only then unbound.
			a.stopMultiplayer();
			a.unbindMultiplayerService();
		}
		// Runs whatever the teardown posted to the main looper.
		idle();
	}

	/**
	 * Wall-clock millis at the last idle(); 0 means no sync yet.
	 */
	static long synced;

	/**
	 * Runs what was posted to the main looper. Robolectric's SystemClock stands still unless told,
	 * so first it is moved on with the real clock, as a device's goes: the game loop compares both.
	 */
	static void idle() {
		// Example: if the previous idle() ran 120 ms ago, SystemClock is moved on 120 ms. The
		// first call only records the time.
		long now = System.currentTimeMillis();
		if (synced > 0) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - synced));
		}
		synced = now;
		// Runs every task now due, including those the clock step made due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most the given seconds. */
	static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// The long multiplier keeps seconds * 1000 from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Idling comes before the check so that results posted by other threads are delivered.
			// The condition is therefore tested at least once, even when the deadline has already
			// passed.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test with "timed out: " and the description once the deadline has passed.
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			// Gives the network threads time to make progress between polls.
			Thread.sleep(50);
		}
	}

	/** The game server stand-in's settings, with a lobby of this test's own. */
	static Properties serverProperties() throws Exception {
		// A new Properties object each call, so no two tests share one mutable copy.
		Properties p = new Properties();
		try (Reader r = new FileReader("stubs/gameserver/server.properties")) {
			p.load(r);
		}
		// nanoTime makes the lobby name differ on every call. Clients that must meet are therefore
		// given the same Properties instance.
		p.setProperty("mpf.r", "othello-" + System.nanoTime());
		return p;
	}

	static void online() {
		// Gives the active network the INTERNET capability, so the app's connectivity check sees
		// the device as online.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	static void bindTo(MultiplayerService service) {
		// Makes a bind to MultiplayerService return this service's binder. A later call replaces
		// the mapping, so each activity binds to the service registered just before it is built.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(PKG, MultiplayerService.class.getName()), service.onBind(null));
	}

	/**
	 * A client started as the launcher starts it on an online device, with its own service, the
	 * server's properties received, on the online screen; it plays standard games without time.
	 */
	MainActivity client(long userId, String name, Properties properties) {
		// Going online and registering the service happen before the activity is built, because
		// setup() runs its whole lifecycle.
		online();
		bindTo(Robolectric.buildService(MultiplayerService.class).create().get());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The profile is replaced directly. A null name leaves the user without a name, which
		// connectNeedsANameAndAValidOptionSet relies on.
		a.userProfile = new PlayerInfo(userId, name, null, "GB", null);
		// Standard games without time are left as the only allowed choice, which the live test
		// checks as GameMode.notime.
		a.settings.setAllowStandard(true);
		a.settings.setAllowAnti(false);
		a.settings.setAllowBlackhole(false);
		a.settings.setAllowRow(false);
		a.settings.setNotimeEnabled(true);
		a.settings.setTimedEnabled(false);
		a.settings.setRankedEnabled(false);
		// Supplies the server settings directly, before the online screen is shown.
		a.onPropertiesReceived(properties);
		a.showPlayOnline(0);
		idle();
		clients.add(a);
		return a;
	}

	static State state(MainActivity a) {
		// Reads the negotiation state through the bound service. This fails if the activity has no
		// service.
		return a.getService().getState();
	}

	static void click(MainActivity a, int id) {
		// Idles first so that pending UI updates apply. The enabled check turns a click on a
		// disabled button into a failure rather than a silent no-op. The idle afterwards runs what
		// the click posted.
		idle();
		View b = a.findViewById(id);
		assertTrue(b.isEnabled());
		b.performClick();
		idle();
	}

	static String status(MainActivity a) {
		return ((TextView) a.findViewById(R.id.play_online_status_text)).getText().toString();
	}

	static void assertStatus(MainActivity a, int text, boolean connect, boolean disconnect) throws Exception {
		// Waits up to 10 s for the status line to read "Status: " plus the given string, then
		// checks both buttons' enabled state.
		await(a.getString(text), 10, () -> status(a).equals("Status: " + a.getString(text)));
		assertEquals(connect, a.findViewById(R.id.button_connect).isEnabled());
		assertEquals(disconnect, a.findViewById(R.id.button_disconnect).isEnabled());
	}

	static String latestAlert() {
		// Throws if no alert has been shown, so callers wait for one first.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Lays out the game view; with loop, its game loop runs (there is no surface to draw on). */
	static GameView gameView(MainActivity a, boolean loop) {
		GameView view = a.findViewById(R.id.GameView);
		// A 480 by 800 layout sets the board, square and top-bar geometry that touch helpers use.
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		if (loop) {
			view.setActivityRunning(false);
			view.surfaceCreated(view.getHolder());
		} else {
			view.game.update(); // the loop's first step
		}
		return view;
	}

	/** A game against a remote player 2 that starts as the Negotiator reports it. */
	static GameView gameWith(MainActivity a, String mode, boolean loop) {
		// The arguments after the name are stars and rating, as rankedPair in ProfileTest passes
		// them. The remote user id 9999 is what blocking records.
		Participant me = new Participant(a.userProfile.getUserId(), "Me", 2, 1500, mode, App.appVersion);
		Participant other = new Participant(9999, "Ann", 3, 1600, mode, App.appVersion);
		a.onGameStart(new Participant[] { me, other }, mode);
		return gameView(a, loop);
	}

	static void touch(View view, int x, int y) {
		// The DOWN and UP events are 50 ms apart in event time, forming a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Touches the first square where the current player may move. */
	static void touchMove(GameView v) {
		// Scans squares row by row, with column k % 8 and row k / 8. For example, k = 19 is column
		// 3, row 2, touched at that square's centre. If there is no valid move, nothing is
		// touched.
		for (int k = 0; k < 64; k++) {
			if (v.game.getBoard().isValidMove(v.game.getCurrentPlayer().getId(), k % 8, k / 8)) {
				touch(v, v.boardRect.left + (k % 8) * v.squareWidth + v.squareWidth / 2,
						v.boardRect.top + (k / 8) * v.squareHeight + v.squareHeight / 2);
				return;
			}
		}
	}

	static void gameInfoButton(GameView v, int id) {
		// A tap on the centre of the top bar opens the game info dialog, whose button is then
		// clicked.
		touch(v, v.topRect.centerX(), v.topRect.centerY());
		Button b = GameInfoDialog.gameInfoDialog.findViewById(id);
		assertTrue(b.isEnabled());
		b.performClick();
		idle();
	}

	/** The back key on a dialog, as the system hands it on. */
	static void back(Dialog d) {
		// Calls onBackPressed directly, then runs what it posted.
		d.onBackPressed();
		idle();
	}

	static void positive() {
		// Clicks the positive button of the most recently shown alert.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Alice and Bob connect; Alice, who ranks lower, picks Bob, and her Accept proposes to him. */
	MainActivity[] proposed(long id) throws Exception {
		// Both clients share one Properties, and so one lobby. Their user ids are id and id + 1.
		Properties properties = serverProperties();
		MainActivity alice = client(id, "Alice", properties);
		MainActivity bob = client(id + 1, "Bob", properties);
		click(alice, R.id.button_connect);
		click(bob, R.id.button_connect);
		// Matching may take up to 30 s. The wait also needs the Accept button enabled, because
		// click() asserts that.
		await("found", 30, () -> state(alice) == State.WAITING_FOR_USER_PROPOSE
				&& alice.findViewById(R.id.button_accept).isEnabled());
		click(alice, R.id.button_accept);
		await("proposed", 10, () -> state(bob) == State.WAITING_FOR_USER_ACCEPT
				&& bob.findViewById(R.id.button_accept).isEnabled());
		return new MainActivity[] { alice, bob };
	}

	static void awaitGames(MainActivity alice, MainActivity bob) throws Exception {
		// A game view in both activities means both have switched to the game screen.
		await("game start", 20, () -> alice.findViewById(R.id.GameView) != null
				&& bob.findViewById(R.id.GameView) != null);
	}

	@Test
	public void twoClientsFindEachOtherPlayAMoveAndChat() throws Exception {
		long start = System.currentTimeMillis();
		MainActivity[] both = proposed(1001);
		MainActivity alice = both[0];
		MainActivity bob = both[1];
		// Bob's Accept accepts; Alice's service confirms and opens the game room.
		click(bob, R.id.button_accept);
		awaitGames(alice, bob);
		assertEquals(State.PLAYING, state(alice));
		assertEquals(State.PLAYING, state(bob));
		assertEquals("Game in progress", bob.getService().notifier.text);
		assertEquals(GameMode.notime, alice.getGameMode());
		assertEquals(GameMode.notime, bob.getGameMode());
		assertEquals("Alice", Player.findLocal(alice.getPlayers()).getName());
		assertEquals("Alice", Player.findRemote(bob.getPlayers()).getName());
		// The proposing client plays as player 1 and the accepting one as player 2.
		assertEquals(1, Player.findLocal(alice.getPlayers()).getId());
		assertEquals(2, Player.findLocal(bob.getPlayers()).getId());

		GameView aliceView = gameView(alice, true);
		GameView bobView = gameView(bob, true);
		// Waits until the game reports it is not busy before the touch.
		await("alice's turn", 10, () -> !aliceView.game.isBusy());
		touchMove(aliceView);
		// One move on the remote board shows the move arrived. Comparing histories then checks it
		// is the same move.
		await("move arrives", 15, () -> bobView.game.getBoard().moveCount() == 1);
		assertEquals(aliceView.game.getBoard().formatHistory(), bobView.game.getBoard().formatHistory());

		// Bob sends a line from the chat dialog; Alice's game shows it.
		bobView.showChat();
		// Child 1 of the chat content is the input field, and button 2 sends its text.
		ViewGroup content = ChatDialog.chatDialog.findViewById(R.id.dialog_content);
		((EditText) content.getChildAt(1)).setText("good luck");
		ChatDialog.chatDialog.findViewById(R.id.dialog_button2).performClick();
		// joinTail(1, ' ') yields the last chat line followed by a space.
		await("chat arrives", 15, () -> aliceView.chat.joinTail(1, ' ').equals("Bob: good luck "));

		// Bob's app leaves the game room: Alice's game ends.
		bob.stopMultiplayer();
		// Status 1 is the same value the opponent-left and lost-contact tests expect.
		await("opponent left", 15, () -> aliceView.game.getStatus() == 1);
		System.out.println("two clients: " + (System.currentTimeMillis() - start) + " ms");
	}

	@Test
	public void connectAndDisconnectFollowTheStatus() throws Exception {
		MainActivity a = client(1101, "Carol", serverProperties());
		assertStatus(a, R.string.multiplayer_ready_to_connect, true, false);
		click(a, R.id.button_connect);
		// Connecting asks for the notification permission.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
				shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		await("lobby", 15, () -> state(a) == State.WAITING_FOR_OPPONENT);
		assertStatus(a, R.string.multiplayer_wait_available, false, true);
		View led = a.findViewById(R.id.play_online_status_img);
		// The status LED must be the green drawable while waiting in the lobby.
		assertEquals(R.drawable.led_green, shadowOf(led.getBackground()).getCreatedFromResId());
		// The service records the state before it shows the notification, on the negotiator's thread.
		await("waiting notification", 10, () -> a.getString(R.string.multiplayer_wait_available).equals(
				shadowOf(a.getService().notifier.manager).getNotification(Notifier.NOTIFICATION_ID)
						.extras.getString(Notification.EXTRA_TEXT)));
		Notification waiting = shadowOf(a.getService().notifier.manager).getNotification(Notifier.NOTIFICATION_ID);
		// Tapping the waiting notification must deliver the CONNECTED action.
		assertEquals(PKG + ".CONNECTED", shadowOf(waiting.contentIntent).getSavedIntent().getAction());
		click(a, R.id.button_disconnect);
		assertStatus(a, R.string.multiplayer_ready_to_connect, true, false);
	}

	@Test
	public void connectNeedsANameAndAValidOptionSet() throws Exception {
		// The null name makes Connect open the name dialog instead of connecting.
		MainActivity a = client(1201, null, serverProperties());
		click(a, R.id.button_connect);
		assertTrue(NameDialog.nameDialog.isShowing());
		a.userProfile.setName("Dave");
		// Unticking no-time leaves no allowed mode, so the second Connect shows the
		// invalid-settings alert and stays disconnected.
		a.findViewById(R.id.checkbox_select_notime).performClick(); // no mode left
		click(a, R.id.button_connect);
		assertEquals(a.getString(R.string.play_online_invalid_settings), latestAlert());
		assertEquals(State.DISCONNECTED, state(a));
	}

	@Test
	public void failedConnectionShowsItsError() throws Exception {
		// The socket is bound on loopback with a backlog of 5 but is never read or written. The
		// client's connection can be accepted, yet no reply ever comes.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Properties properties = serverProperties();
			// Points the client at that silent port instead of the real server.
			properties.setProperty("mpf.p", String.valueOf(silent.getLocalPort()));
			MainActivity a = client(1301, "Erin", properties);
			click(a, R.id.button_connect);
			assertStatus(a, R.string.multiplayer_connecting, false, false);
			await("error", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(a.getString(R.string.multiplayer_connection_error), latestAlert());
			assertStatus(a, R.string.multiplayer_ready_to_connect, true, false);
		}
	}

	@Test
	public void autoAcceptAndANotificationTapStartTheGame() throws Exception {
		Properties properties = serverProperties();
		MainActivity alice = client(1401, "Alice", properties);
		MainActivity bob = client(1402, "Bob", properties);
		// One client accepts challenges itself, and the other uses the device's notification
		// sound.
		click(alice, R.id.checkbox_auto_accept_challenge);
		click(bob, R.id.radio_notification_device);
		click(alice, R.id.button_connect);
		click(bob, R.id.button_connect);
		Uri sound = alice.getService().notificationUri; // the internal sound
		// The internal sound is an android.resource URI ending in a numeric resource id. The
		// digits are stripped for the prefix check, then resolved to the resource's name.
		assertEquals("android.resource://" + PKG + "/", sound.toString().replaceAll("[0-9]+$", ""));
		assertEquals("notify_opponent_found", alice.getResources().getResourceEntryName(
				Integer.parseInt(sound.getLastPathSegment())));
		// Waits until the device-sound client awaits its user's Accept and its notifier text shows
		// the found opponent.
		await("proposed", 30, () -> state(bob) == State.WAITING_FOR_USER_ACCEPT
				&& String.valueOf(bob.getService().notifier.text).startsWith("Found opponent"));
		Notification found = bob.getService().notifier.buildNotification();
		assertTrue(bob.getService().notifier.text.startsWith("Found opponent Alice. Play "));
		// Choosing the device sound means the default notification ringtone.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), found.sound);
		Intent tap = shadowOf(found.contentIntent).getSavedIntent();
		assertEquals(PKG + ".ACCEPT", tap.getAction());
		// Handing the notification's ACCEPT intent to the activity stands for the user tapping it.
		// The game must then start on both sides.
		bob.onNewIntent(tap);
		awaitGames(alice, bob);
	}

	@Test
	public void refusedProposalShowsTheFailureDialog() throws Exception {
		MainActivity[] both = proposed(1501);
		// The client that received the proposal disconnects instead of accepting. The proposer
		// must show the failure dialog and go back to waiting.
		click(both[1], R.id.button_disconnect);
		await("refused", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(both[0].getString(R.string.multiplayer_negotiation_failed), latestAlert());
		await("back in lobby", 10, () -> state(both[0]) == State.WAITING_FOR_OPPONENT);
	}

	@Test
	public void blockedOrMutedChatDoesNotArrive() throws Exception {
		MainActivity a = client(1601, "Gus", serverProperties());
		GameView v = gameWith(a, "notime", false);
		v.showChat();
		// Button 1 of the chat dialog opens a confirmation, and its positive button toggles the
		// block.
		ChatDialog.chatDialog.findViewById(R.id.dialog_button1).performClick();
		positive(); // block
		assertEquals(Arrays.asList(9999), a.settings.getBlockedUsers()); // the user, not the seat
		a.onChatMessage("hi");
		// update() handles the incoming message. The blocked sender's line must not be added.
		v.game.update();
		assertEquals(0, v.chat.size());
		v.showChat();
		ChatDialog.chatDialog.findViewById(R.id.dialog_button1).performClick();
		positive(); // unblock
		a.onChatMessage("hello");
		v.game.update();
		assertEquals("Ann: hello ", v.chat.joinTail(1, ' '));
		// Turning chat off stops every message, so the size stays at the one line already shown.
		a.settings.setBlockChat(true);
		a.onChatMessage("again");
		v.game.update();
		assertEquals(1, v.chat.size());
	}

	@Test
	public void chatAndGameInfoShowTheGameAsItIsWhenOpenedAgain() throws Exception {
		MainActivity a = client(2401, "Oli", serverProperties());
		GameView v = gameWith(a, "notime", false);
		v.showChat();
		// The message arrives while the chat dialog is closed, yet reopening must show it in the
		// transcript, child 0 of the content.
		back(ChatDialog.chatDialog);
		a.onChatMessage("hi");
		v.game.update();
		v.showChat();
		ViewGroup content = ChatDialog.chatDialog.findViewById(R.id.dialog_content);
		assertEquals("Ann: hi\n", ((TextView) content.getChildAt(0)).getText().toString());
		ChatDialog.chatDialog.findViewById(R.id.dialog_button2).performClick();

		// The chat button in the game info dialog opens the chat too.
		gameInfoButton(v, R.id.buttonChat);
		ChatDialog.chatDialog.findViewById(R.id.dialog_button2).performClick();
		touchMove(v);
		// makeMove plays the move the touch picked. The reopened game info must then list exactly
		// that move.
		v.game.makeMove(v.pendingMove);
		touch(v, v.topRect.centerX(), v.topRect.centerY());
		TextView moves = GameInfoDialog.gameInfoDialog.findViewById(R.id.textGameMoveSequence);
		assertEquals(v.game.getBoard().formatHistory(), moves.getText().toString());
		assertEquals(1, v.game.getBoard().moveCount());
	}

	@Test
	public void resignFromTheGameInfo() throws Exception {
		MainActivity a = client(1701, "Hal", serverProperties());
		GameView v = gameWith(a, "notime", false);
		gameInfoButton(v, R.id.buttonResign);
		assertEquals(Player.PlayerState.RESIGNED, v.game.localPlayer.getState());
		assertEquals(2, v.game.getStatus());
		String sent = a.messageQueue.outboundQueue.messages.toString();
		// Either a QUIT or a RESIGN message for player 1 is accepted as the resignation.
		assertTrue(sent, sent.contains("QUIT,1,1") || sent.contains("RESIGN,1,1"));
	}

	@Test
	public void quitSendsQuitAndReturnsToTheIntro() throws Exception {
		MainActivity a = client(1801, "Ida", serverProperties());
		GameView v = gameWith(a, "notime", true);
		// A clock appears once the game loop runs, so the back keys reach a started game.
		await("game loop", 5, () -> v.game.clock != null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is pressed twice. Afterwards the queue must hold the QUIT message, the game status
		// must be 2, and the intro screen must come back.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.messageQueue.outboundQueue.messages.contains("QUIT,1,1,quit"));
		assertEquals(2, v.game.getStatus());
		await("intro", 5, () -> a.findViewById(R.id.IntroView) != null);
	}

	@Test
	public void opponentLeftThenPlayOnAgainstTheComputer() throws Exception {
		MainActivity a = client(1901, "Jo", serverProperties());
		GameView v = gameWith(a, "notime", false);
		a.onOpponentLeft();
		assertEquals(1, v.game.getStatus());
		// Play On puts the computer in the remote seat and sets status back to 0.
		gameInfoButton(v, R.id.buttonPlayOn);
		assertEquals(PlayerType.COMPUTER, v.game.getPlayers()[1].getType());
		assertEquals(0, v.game.getStatus());
		// Starts the game loop so the computer can reply. One touched move plus the reply gives
		// two moves.
		gameView(a, true);
		touchMove(v);
		await("computer replies", 10, () -> v.game.getBoard().moveCount() == 2);
	}

	@Test
	public void lostContactEndsTheGame() throws Exception {
		MainActivity a = client(2001, "Kim", serverProperties());
		GameView v = gameWith(a, "notime", false);
		a.networkStatus.lastChangeTime -= 30000; // online and steady for 30 s
		// A gap of 25 s in contact is reported, with the network counted as steady for 30 s, and
		// the game must end with status 1.
		v.handleLostContact(25000);
		assertEquals(1, v.game.getStatus());
	}

	@Test
	public void notificationTapOpensTheOnlineScreenAndTakesItsStep() throws Exception {
		online();
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		// The service shows a proposal notification before any activity exists.
		service.notifier.show("Found opponent", PKG + ".PROPOSE", 0, 0, null);
		Intent tap = shadowOf(service.notifier.buildNotification().contentIntent).getSavedIntent();
		bindTo(service);
		// An activity started by the notification's intent must open the online screen, bind this
		// service and take the proposal step, which clears the notifier text.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		idle();
		assertNotNull(a.findViewById(R.id.PlayOnlineView));
		assertEquals(service, a.getService());
		assertNull(service.notifier.text); // proposeGame took the proposal step

		// A running activity that has not bound the service yet binds, then takes the step.
		service.notifier.show("Found opponent", PKG + ".PROPOSE", 0, 0, null);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		// The launcher-started activity has no service until the notification intent arrives
		// through newIntent.
		assertNull(running.get().getService());
		running.newIntent(tap);
		idle();
		assertEquals(service, running.get().getService());
		assertNull(service.notifier.text);
	}

	@Test
	public void searchingAgainAfterTheWakeLockLapsedTakesANewOne() {
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		// Reaching the lobby takes the wake lock. After 11 simulated minutes it has lapsed, and
		// leaving and re-entering the lobby must hold it again.
		service.onStateChanged(State.WAITING_FOR_OPPONENT);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // it lapses after ten minutes
		service.onStateChanged(State.DISCONNECTED);
		service.onStateChanged(State.WAITING_FOR_OPPONENT);
		assertTrue(service.wakeLock.isHeld());
	}

	@Test
	public void soundPreviewPlaysTheChosenSound() throws Exception {
		MainActivity a = client(2101, "Lee", serverProperties());
		PlayOnlineView view = a.findViewById(R.id.PlayOnlineView);
		// soundPool is private, so it is read by reflection to check which resource was played.
		Field f = PlayOnlineView.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		click(a, R.id.img_notification_listen);
		assertTrue(shadowOf((SoundPool) f.get(view)).wasResourcePlayed(R.raw.notify_opponent_found));
		click(a, R.id.radio_notification_device);
		assertTrue(!a.settings.isInternalNotification());
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer is given a 60 s duration and recorded as it is created, so the
		// preview's player can be inspected.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The ring stream volume is set to 5 before the device-sound preview.
		a.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		click(a, R.id.img_notification_listen);
		// The preview must play the default notification sound, and it must still be playing.
		assertEquals(DataSource.toDataSource(a, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void rankedGameRecordsItsResultAndUploadsIt() throws Exception {
		// The port comes from a system property set for the test run.
		int port = Integer.getInteger("gameserver.port");
		Properties properties = serverProperties();
		properties.setProperty("secureServer", "http://localhost:" + port + "/");
		// Started after the client, whose own early fetch of the properties so finds no server.
		MainActivity a = client(2201, "Max", properties);
		// The server uses the same Properties as the client, so it shares the client's lobby and
		// uploads go to the secureServer address above.
		gameserver.GameServer server = new gameserver.GameServer(port, properties);
		server.start();
		try {
			GameView v = gameWith(a, "ranked", false);
			// A ranked game keeps a temporary entry while it runs, so a premature quit can be
			// counted later.
			assertNotNull(a.dataStore.getStore().findEntry("temp.pld"));
			// The remote player resigns. After update() the temporary entry must be gone, the win
			// must be recorded and the result must reach the server for user 2201.
			a.onGameMessage("RESIGN,2,2");
			v.game.update();
			idle();
			assertNull(a.dataStore.getStore().findEntry("temp.pld"));
			assertEquals(1, a.dataStore.getStore().getInt("user.won", 0));
			await("upload", 10, () -> server.users.values().stream().anyMatch(m -> m.containsKey(2201L)));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void matchStarsRowStaysHiddenWithoutALicence() throws Exception {
		MainActivity a = client(2301, "Ned", serverProperties());
		// Without a licence the match-stars row must be GONE.
		assertEquals(View.GONE, a.findViewById(R.id.play_online_player_match_layout).getVisibility());
	}
}
