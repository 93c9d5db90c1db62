/*
 * Runs one online multiplayer session as a bound Android service and reflects its progress in
 * notifications, foreground status and wake locks. Clients bind through LocalBinder and set the
 * server details, room name, callback and notification Uri. They then call loginAndCreateGame,
 * which drops any earlier Negotiator and starts a background login. Each Negotiator.State passed
 * to onStateChanged is stored in gameState and becomes a notification, a screen wake-up or an
 * automatic confirm. The user's answers come back through proposeGame, acceptGame, confirmGame and
 * rejectOpponent, and disconnect tears the session down and resets gameState.
 */
package com.melmerel.mpserver;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.melmerel.othello.R;

import java.text.MessageFormat;

import logging.AppLog;

import app.negotiation.GameCallback;
import app.negotiation.NegotiationException;
import app.negotiation.Negotiator;
import app.negotiation.Participant;
import app.negotiation.RoomNames;

import connection.Connection;
import connection.Notifier;

import game.GameMode;
import game.reversi.GameType;

public class MultiplayerService extends Service {

	/**
	 * Returned from onBind, so components in the same process can call this service's public
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public MultiplayerService getService() {
			return MultiplayerService.this;
		}
	}

	/**
	 * Room joined at login; stays "othello" until setRoomName changes it.
	 */
	public String roomName = "othello";
	public Uri notificationUri;
	public Notifier notifier;
	public Connection connection;
	public Negotiator negotiator;
	public String serverHost;
	public int serverPort;
	public String serviceName;
	public String mucDomain;
	/**
	 * Last state seen by onStateChanged, or DISCONNECTED after disconnect; getState returns it.
	 */
	public Negotiator.State gameState = Negotiator.State.DISCONNECTED;
	public final IBinder binder = new LocalBinder();
	public PowerManager.WakeLock wakeLock;

	/**
	 * Blocks the calling thread for four seconds, ends the session, then leaves an auto-cancelling
	 * notice with the count, e.g. 3 gives "Ignored 3 challenges, disconnected".
	 */
	public void reportIgnoredChallenges(int ignoredChallengeCount) {
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
		}
		disconnect();
		String msg = "Ignored " + ignoredChallengeCount + " challenges, disconnected";
		notifier.show(msg, null, 0, Notification.FLAG_AUTO_CANCEL, null);
	}

	/**
	 * Acquire a partial wakelock, held for at most ten minutes.
	 */
	public final void acquireWakeLock() {
		PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
		// Only one partial lock is kept, so calls while one is stored do nothing and do not
		// restart its timeout; releaseWakeLock nulls the field so the next search gets a fresh
		// lock.
		if (wakeLock == null) {
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reversi:PartialWakeLock");
			wakeLock.acquire(1000 * 60 * 10);
		}
	}

	public final void wakeScreen() {
		PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
		int flags = PowerManager.FULL_WAKE_LOCK;
		flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		// A new full lock with ACQUIRE_CAUSES_WAKEUP is made on every call so the screen turns on;
		// it is not stored and lapses after 20 seconds (1000 * 20 ms).
		PowerManager.WakeLock wake = mgr.newWakeLock(flags, "reversi:WakeLock");
		wake.acquire(1000 * 20);
	}

	public Negotiator.State getState() {
		return gameState;
	}

	public boolean isGameActive() {
		// False when no session exists; otherwise the negotiator decides.
		return negotiator != null && negotiator.isInGame();
	}

	/**
	 * Generate a username for the player and start searching for an opponent.
	 */
	public synchronized void loginAndCreateGame(String nameFormat, Participant participant) {
		// Any earlier session is ended first, so only one Negotiator exists and old notices are
		// cleared.
		disconnect();
		AppLog.info("Create multiplayerGame " + serverHost + ":" + serverPort + ":" + mucDomain);
		negotiator = new Negotiator(connection, serverHost, serverPort, serviceName, mucDomain);
		negotiator.setBaseDelay(1000);
		negotiator.setJitterRange(1000);
		try {
			// MessageFormat replaces {0} in the format with "othello", e.g. "guest_{0}" becomes
			// "guest_othello"; the password is then derived from that same name.
			String username = MessageFormat.format(nameFormat, "othello");
			String password = RoomNames.derivePassword(username, "othello");
			AppLog.info("Attempt login as " + username + " room " + roomName);
			negotiator.connectInBackground(username, password, participant, roomName, 2);
			Resources resources = getResources();
			String msg = resources.getString(R.string.multiplayer_connecting);
			// The connecting notice is ongoing and cannot be cleared by the user, and the service
			// then enters the foreground with the notification the notifier builds.
			notifier.show(msg, null, 0, Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONGOING_EVENT, null);
			startForeground(R.string.multiplayer_service, notifier.buildNotification());
		} catch (Exception e) {
			// A failure anywhere in the login setup is undone with the same teardown, then logged.
			disconnect();
			AppLog.error(e, "Unable to attempt login ");
		}
	}

	public void disconnect() {
		// Notices and foreground status are cleared even when no negotiator exists, so the call
		// also works as a plain reset.
		notifier.cancelAll();
		stopForeground(true);
		if (negotiator != null) {
			// The field is nulled right after the background disconnect is requested, so the
			// action methods then see no session and do nothing.
			negotiator.disconnectInBackground();
			negotiator = null;
		}
		// The state is set directly and onStateChanged is not called, so disconnect itself leaves
		// the wake lock as it is.
		gameState = Negotiator.State.DISCONNECTED;
	}

	public void onStateChanged(Negotiator.State state) {
		Notification n;
		gameState = state;
		// While waiting for an opponent the device is kept awake by the partial lock, and the
		// notice is tagged with the package name plus ".CONNECTED".
		if (state == Negotiator.State.WAITING_FOR_OPPONENT) {
			Resources resources = getResources();
			String msg = resources.getString(R.string.multiplayer_wait_available);
			notifier.show(msg, getPackageName() + ".CONNECTED", 0,
					Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT, null);
			acquireWakeLock();
		} else if (state == Negotiator.State.WAITING_FOR_USER_PROPOSE) {
			// The screen is woken and an auto-cancelling notice asks the user; its tag ends in
			// ".PROPOSE", unlike the ".ACCEPT" branch below.
			wakeScreen();
			// These branches read the chosen participant and game key from the negotiator, so one
			// must exist while in these states.
			Participant participant = negotiator.getChosenParticipantValue();
			GameMode gameMode = GameMode.fromKey(negotiator.getGameKeyValue(), null);
			GameType gameType = gameMode.getGameType();
			String msg = "Found opponent " + participant.getNickname() + ". Play " + gameType.getDisplayName() + "?";
			notifier.show(msg, getPackageName() + ".PROPOSE", Notification.DEFAULT_LIGHTS, Notification.FLAG_AUTO_CANCEL,
					notificationUri);
		} else if (state == Negotiator.State.WAITING_FOR_USER_ACCEPT) {
			wakeScreen();
			Participant participant = negotiator.getChosenParticipantValue();
			GameMode gameMode = GameMode.fromKey(negotiator.getGameKeyValue(), null);
			GameType gameType = gameMode.getGameType();
			String msg = "Found opponent " + participant.getNickname() + ". Play " + gameType.getDisplayName() + "?";
			notifier.show(msg, getPackageName() + ".ACCEPT", Notification.DEFAULT_LIGHTS, Notification.FLAG_AUTO_CANCEL,
					notificationUri);
		} else if (state == Negotiator.State.WAITING_FOR_USER_CONFIRM) {
			// The proposer already agreed when proposing: confirm and open the game room.
			confirmGame();
		} else if (state == Negotiator.State.PLAYING) {
			String msg = "Game in progress";
			notifier.show(msg, null, 0, Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONGOING_EVENT, null);
		} else if (state == Negotiator.State.DISCONNECTED) {
			// The "Disconnected" notice is posted only when notifier.buildNotification() returns a
			// notification; the partial lock is released in either case.
			n = notifier.buildNotification();
			if (n != null) {
				String msg = "Disconnected";
				notifier.show(msg, null, 0, Notification.FLAG_AUTO_CANCEL, null);
			}
			releaseWakeLock();
		}
	}

	/**
	 * Release the partial wakelock when disconnecting.
	 */
	public final void releaseWakeLock() {
		// A lock that lapsed on its timeout is dropped too, so the next search takes a new one.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}

	public void acceptGame() {
		// Each user answer first dismisses the prompt notice; without a session the answer is
		// dropped.
		notifier.dismiss();
		if (negotiator != null) {
			negotiator.acceptProposal();
		}
	}

	public boolean sendChat(String message) {
		// Returns true only when a session exists and sendChatMessage threw no
		// NegotiationException; failures are logged, not rethrown.
		boolean sent = false;
		if (negotiator != null) {
			try {
				negotiator.sendChatMessage(message);
				sent = true;
			} catch (NegotiationException e) {
				AppLog.warn(e, "Unable to send chat message");
			}
		}
		return sent;
	}

	public void confirmGame() {
		notifier.dismiss();
		if (negotiator != null) {
			negotiator.confirmAndJoinGame();
		}
	}

	/**
	 * Same contract as sendChat, applied to game messages.
	 */
	public boolean sendGameMessage(String string) {
		boolean sent = false;
		if (negotiator != null) {
			try {
				negotiator.sendGameMessage(string);
				sent = true;
			} catch (NegotiationException e) {
				AppLog.warn(e, "Unable to send game message");
			}
		}
		return sent;
	}

	public void proposeGame() {
		notifier.dismiss();
		if (negotiator != null) {
			negotiator.sendProposal();
		}
	}

	/**
	 * Unlike the other answers, this one leaves the current notice in place.
	 */
	public void rejectOpponent() {
		if (negotiator != null) {
			negotiator.rejectOpponent();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		AppLog.debug("onCreate");
		// connection and notifier are created here, so every other method depends on onCreate
		// having run.
		connection = new Connection(this);
		notifier = new Notifier(this);
	}

	@Override
	public void onDestroy() {
		AppLog.debug("onDestroy");
		// connection is dropped before disconnect, and because disconnect does not release the
		// wake lock, it is released explicitly afterwards.
		connection = null;
		disconnect();
		releaseWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.debug("onStartCommand " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	/**
	 * Read only by loginAndCreateGame, so changes take effect at the next login.
	 */
	public void setServerDetails(String host, int port, String serviceName, String mucDomain) {
		serverHost = host;
		serverPort = port;
		this.serviceName = serviceName;
		this.mucDomain = mucDomain;
	}

	public void setRoomName(String name) {
		roomName = name;
	}

	public void setCallback(GameCallback gameCallback) {
		// Forwards to the connection made in onCreate, which is null after onDestroy.
		connection.setCallback(gameCallback);
	}

	public void setNotificationUri(Uri uri) {
		this.notificationUri = uri;
	}

}
