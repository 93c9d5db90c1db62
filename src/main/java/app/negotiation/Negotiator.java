/*
 * Runs a two-player match-making handshake over XMPP. A background thread connects with required
 * TLS, logs in, joins a lobby multi-user chat room and then polls. On each pass it may pick a
 * random eligible occupant, open a one-to-one chat with it and exchange control commands (QUERY,
 * AVAILABLE, PROPOSE, ACCEPT, CONFIRM, with BUSY and REJECT ending an attempt). Smack listener
 * threads handle incoming chats and messages and share the state, chosen participant, game key and
 * timers with that loop. The caller moves the handshake forward with sendProposal, acceptProposal
 * and confirmAndJoinGame in the matching WAITING_FOR_USER_* states. The game starts once both
 * players sit in a freshly created game room.
 */
package app.negotiation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;

import org.jxmpp.util.XmppStringUtils;

public class Negotiator {

  /**
   * Lifecycle of one negotiation; the WAITING_FOR_USER_* states pause until the local caller
   * invokes the matching public method, while the other WAITING_FOR_* states wait on the peer's
   * next control command.
   */
  public enum State {
    DISCONNECTED, CONNECTING, CONNECTED, WAITING_FOR_OPPONENT, WAITING_FOR_AVAILABLE, WAITING_FOR_PROPOSE,
    WAITING_FOR_USER_PROPOSE, WAITING_FOR_ACCEPT, WAITING_FOR_USER_ACCEPT, WAITING_FOR_CONFIRM,
    WAITING_FOR_USER_CONFIRM, WAITING_FOR_START, PLAYING
  };

  private static final Logger LOGGER = Logger.getLogger(Negotiator.class.getSimpleName());

  private XMPPTCPConnection connection;

  private MultiUserChat lobby;
  private MultiUserChat gameRoom;

  /**
   * Receives every state change plus game start, failure, error, opponent-left and incoming game
   * or chat text.
   */
  private GameCallback callback;

  private String host;
  private int port;
  private String mucDomain;
  private String serviceName;
  private String roomName;

  private Participant localParticipant;
  private Participant chosenParticipant;

  /**
   * Shared key for the match; the initiating side computes it and sends it in QUERY, and the
   * answering side adopts it from there.
   */
  private String gameKey;
  /**
   * Reset on joining the lobby and on every negotiation reset; partner picking starts only 6s
   * after it and KEEP_ALIVE reports minutes elapsed since it.
   */
  private long negotiationStartTime;
  /**
   * Set on each control message sent and each one accepted from the chosen partner; the waiting
   * states time out 20s after it.
   */
  private long lastControlTime;
  /**
   * A lobby KEEP_ALIVE goes out once more than 60s have passed since this mark.
   */
  private long lastKeepAliveTime;

  /**
   * One-to-one chat with the chosen participant, either created by the polling loop or adopted
   * from an incoming chat; resetNegotiation closes and clears it.
   */
  private Chat lobbyChat;
  private State state;

  // Range of the random number appended to a game room name
  private int baseDelay = 1000; // Lowest number
  private int jitterRange = 1000; // Width of the random range

  /**
   * Participants that timed out, rejected, or failed a handshake step; pickPartner skips them
   * (matched via Participant.equals), and this class only ever appends, so duplicates can
   * accumulate.
   */
  private List<Participant> rejectedParticipants = new ArrayList<Participant>();

  /**
   * Identity of the current worker thread; the polling loop stops as soon as this no longer points
   * at itself, so starting a new background connect or disconnect makes an older loop exit at its
   * next check.
   */
  private volatile Thread thread;

  /**
   * The state field starts as null, so the closing transition to DISCONNECTED always reaches
   * callback.onChangeState once during construction.
   */
  public Negotiator(GameCallback callback, String host, int port, String serviceName, String mucDomain) {
    this.callback = callback;
    this.host = host;
    this.port = port;
    this.serviceName = serviceName;
    this.mucDomain = mucDomain;
    transitionTo(State.DISCONNECTED);
  }

  /**
   * SecurityMode.required makes Smack refuse to continue without TLS on the stream; the login
   * resource is set later from the participant name.
   */
  private XMPPTCPConnection createConnection(String user, String pwd) {
    XMPPTCPConnectionConfiguration.Builder conf_builder = XMPPTCPConnectionConfiguration.builder()
        .setHost(host).setPort(port)
        .setUsernameAndPassword(user, pwd)
        .setServiceName(serviceName)
        .setSecurityMode(ConnectionConfiguration.SecurityMode.required);

    XMPPTCPConnectionConfiguration config = conf_builder.build();

    return new XMPPTCPConnection(config);
  }

  /**
   * Replacing the thread field here also tells a running negotiation loop to stop on its next
   * identity check.
   */
  public void disconnectInBackground() {
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        disconnect();
      }
    });
    thread.start();
  }

  /**
   * rejectOpponent runs before leaving the rooms so REJECT can still travel over the live
   * connection; it does nothing outside the waiting states. The method ends in DISCONNECTED even
   * when no connection was open.
   */
  public void disconnect() {
    if (connection != null && connection.isConnected()) {
      if (this.chosenParticipant != null && this.lobby != null && this.lobby.isJoined()) {
        rejectOpponent();
      }
      if (lobby != null) {
        try {
          lobby.leave();
        } catch (NotConnectedException e) {
        }
      }
      if (this.gameRoom != null) {
        try {
          this.gameRoom.leave();
        } catch (NotConnectedException e) {
        }
      }
      LOGGER.info(connection.getUser() + ": disconnect");
      connection.disconnect();
    }
    transitionTo(State.DISCONNECTED);
  }

  public Participant getChosenParticipantValue() {
    return this.chosenParticipant;
  }

  public String getGameKeyValue() {
    return this.gameKey;
  }

  /**
   * All three conditions must hold; the send methods use this as their guard.
   */
  public boolean isInGame() {
    return state == State.PLAYING && gameRoom.isJoined() && connection.isConnected();
  }

  /**
   * WAITING_FOR_OPPONENT is deliberately outside this set: it means sitting in the lobby with no
   * partner yet.
   */
  private boolean isWaiting() {
    return state == State.WAITING_FOR_AVAILABLE || state == State.WAITING_FOR_PROPOSE
        || state == State.WAITING_FOR_USER_PROPOSE || state == State.WAITING_FOR_ACCEPT
        || state == State.WAITING_FOR_USER_ACCEPT || state == State.WAITING_FOR_CONFIRM
        || state == State.WAITING_FOR_USER_CONFIRM || state == State.WAITING_FOR_START;
  }

  /**
   * Counts only game-room occupants whose nickname parses to the local or chosen participant, so a
   * third occupant such as a stray nick is ignored; the result is sorted with
   * Participant.compareTo and becomes the player list handed to onGameStart.
   */
  private Participant[] getActivePlayers() {
    List<Participant> list = new ArrayList<Participant>();

    if (gameRoom != null) {
      for (String occupant : gameRoom.getOccupants()) {
        Participant p = Participant.fromName(XmppStringUtils.parseResource(occupant));
        if (p != null && (p.equals(localParticipant) || p.equals(chosenParticipant))) {
          list.add(p);
        }
      }
      Collections.sort(list);
    }

    return list.toArray(new Participant[list.size()]);
  }

  /**
   * A null reason skips the lobby RESET announcement. Afterwards the state returns to
   * WAITING_FOR_OPPONENT if still in the lobby, otherwise to CONNECTED, which makes the polling
   * loop rejoin the lobby; DISCONNECTED is left unchanged.
   */
  private void resetNegotiation(String reason) {
    LOGGER.info("reset negotiation to initial state: " + reason);
    if (reason != null) {
      sendLobbyMessage("RESET " + reason);
    }
    this.chosenParticipant = null;
    this.gameKey = null;
    if (this.gameRoom != null) {
      try {
        this.gameRoom.leave();
      } catch (NotConnectedException e) {
      }
    }
    this.gameRoom = null;
    if (lobbyChat != null) {
      lobbyChat.close();
      lobbyChat = null;
    }
    resetTimers();
    if (state != State.DISCONNECTED) {
      if (lobby.isJoined()) {
        transitionTo(State.WAITING_FOR_OPPONENT);
      } else {
        transitionTo(State.CONNECTED);
      }
    }
  }

  /**
   * Restarting the negotiation clock also restarts the keep-alive interval.
   */
  private void resetTimers() {
    this.negotiationStartTime = System.currentTimeMillis();
    markKeepAlive();
  }

  private void markKeepAlive() {
    this.lastKeepAliveTime = System.currentTimeMillis();
  }

  /**
   * Outside WAITING_FOR_USER_ACCEPT the call is silently ignored; if ACCEPT cannot be sent the
   * partner is marked rejected before resetting.
   */
  public void acceptProposal() {
    if (this.chosenParticipant == null) {
      resetNegotiation("missing chosenParticipant");
    } else if (state == State.WAITING_FOR_USER_ACCEPT) {
      try {
        sendControl(Command.ACCEPT.name());
        transitionTo(State.WAITING_FOR_CONFIRM);
      } catch (XMPPException e) {
        LOGGER.warning("XMPPException " + e.getMessage() + " - reset state");
        if (this.chosenParticipant != null) {
          this.rejectedParticipants.add(this.chosenParticipant);
        }
        resetNegotiation("xmpp " + e.getMessage());
      }
    }
  }

  /**
   * Replies BUSY on the given chat; a lost connection is only logged.
   */
  public void sendBusy(Chat chat) {
    ControlMessage m = new ControlMessage(ControlMessage.Kind.CONTROL, Command.BUSY.name());
    try {
      chat.sendMessage(m.toString());
    } catch (NotConnectedException e) {
      LOGGER.warning("XMPPException " + e.getMessage());
    }
  }

  /**
   * Sent as a CHAT-kind ControlMessage, which the peer's GameMessageHandler routes to
   * onChatMessage.
   */
  public void sendChatMessage(String message) throws NegotiationException {
    if (!isInGame()) {
      throw new NegotiationException(localParticipant + ": unable to send chat message, not in game");
    }
    ControlMessage cm = new ControlMessage(ControlMessage.Kind.CHAT, message);
    try {
      gameRoom.sendMessage(cm.toString());
    } catch (NotConnectedException e) {
      throw new NegotiationException(e);
    }
  }

  /**
   * Only the side that receives ACCEPT reaches WAITING_FOR_USER_CONFIRM, so this side creates the
   * game room and the peer joins it when CONFIRM arrives.
   */
  public void confirmAndJoinGame() {
    if (this.chosenParticipant == null) {
      resetNegotiation("missing chosenParticipant");
    } else if (state == State.WAITING_FOR_USER_CONFIRM) {
      // With the defaults, Math.random() = 0.25 gives 1000 + (int)(0.25 * 1000) = 1250, so the
      // suffix lies in 1000..1999.
      int delay = baseDelay + (int) (Math.random() * jitterRange); // Ensure delay is an integer
      String newRoomName = RoomNames.forRoom(this.roomName) + String.valueOf(delay);

      LOGGER.info("joining game room " + newRoomName);
      this.gameRoom = MultiUserChatManager.getInstanceFor(connection)
          .getMultiUserChat(newRoomName + "@" + mucDomain);

      // An occupied room is treated as taken; returning here leaves the state at
      // WAITING_FOR_USER_CONFIRM, so another call tries a new random suffix, or the 20s timeout
      // ends the attempt.
      int occupantCount = this.gameRoom.getOccupantsCount();

      // consider room not valid if occupantCount > 0
      if (occupantCount > 0) {
        LOGGER.warning("not joining room " + newRoomName + ", already has " + occupantCount + " occupants");
        this.gameRoom = null;
        return;
      }

      // Listeners are attached before joining so presence and messages sent during the join are
      // not missed.
      this.gameRoom.addParticipantListener(new PresenceHandler());
      this.gameRoom.addParticipantStatusListener(new ParticipantStatusHandler());
      this.gameRoom.addMessageListener(new GameMessageHandler());

      try {
        String nickname = localParticipant.getName();
        this.gameRoom.join(nickname);
      } catch (Exception e) {
        LOGGER.warning("XMPPException " + e.getMessage() + " - reset state");
        resetNegotiation("xmpp " + e.getMessage());
        return;
      }
      if (!gameRoom.isJoined()) {
        LOGGER.warning("Error failed to join room " + newRoomName + " - reset state");
        resetNegotiation("failed to join game room");
        return;
      }
      try {
        // CONFIRM goes out while still in WAITING_FOR_USER_CONFIRM, because sendControl only
        // transmits in waiting states; the peer reads the room name as the second space-separated
        // token.
        sendControl(Command.CONFIRM.name() + " " + newRoomName);
      } catch (XMPPException e) {
        LOGGER.warning("XMPPException " + e.getMessage() + " - reset state");
        resetNegotiation("xmpp " + e.getMessage());
        return;
      }
      // The GAME announcement has to precede leaving the lobby, since sendLobbyMessage needs the
      // room.
      sendLobbyMessage("GAME " + newRoomName + " " + this.chosenParticipant.getName() + " " + gameKey);
      try {
        LOGGER.info("leaving lobby");
        lobby.leave();
      } catch (NotConnectedException e) {
      }
      transitionTo(State.WAITING_FOR_START);
    }
  }

  /**
   * Sole path for handshake commands to the partner.
   */
  private void sendControl(String string) throws XMPPException {
    LOGGER.info(localParticipant + ": sending control message: " + string);
    lastControlTime = System.currentTimeMillis();
    // Control messages travel only over lobbyChat while still negotiating in the lobby; in other
    // states they are logged and dropped without an exception. A lost connection is thrown to the
    // caller. lastControlTime is updated either way.
    if (state == State.WAITING_FOR_OPPONENT || isWaiting()) {
      ControlMessage cm = new ControlMessage(ControlMessage.Kind.CONTROL, string);
      try {
        lobbyChat.sendMessage(cm.toString());
      } catch (NotConnectedException e) {
        // Wraps the lost connection in an anonymous XMPPException subclass so callers handle one
        // exception type.
        throw new XMPPException("not connected", e) {};
      }
    } else {
      LOGGER.warning(localParticipant + ": unable to send control message, not connected");
    }
  }

  public void sendGameMessage(String message) throws NegotiationException {
    if (!isInGame()) {
      throw new NegotiationException(localParticipant + ": unable to send game message, not in game");
    }
    ControlMessage cm = new ControlMessage(ControlMessage.Kind.GAME, message);
    try {
      gameRoom.sendMessage(cm.toString());
    } catch (NotConnectedException e) {
      throw new NegotiationException(e);
    }
  }

  /**
   * Skipped when there is no lobby or no message; a send failure is only logged, never thrown.
   */
  private void sendLobbyMessage(String message) {
    if (lobby != null && message != null) {
      try {
        lobby.sendMessage(message);
      } catch (NotConnectedException e) {
        LOGGER.warning("failed to send lobby message: " + message);
      }
    }
  }

  /**
   * Outside WAITING_FOR_USER_PROPOSE the call is silently ignored; a failed PROPOSE send marks the
   * partner rejected and resets.
   */
  public void sendProposal() {
    if (this.chosenParticipant == null) {
      resetNegotiation("missing chosenParticipant");
    } else if (state == State.WAITING_FOR_USER_PROPOSE) {
      try {
        sendControl(Command.PROPOSE.name());
        transitionTo(State.WAITING_FOR_ACCEPT);
      } catch (XMPPException e) {
        LOGGER.warning("XMPPException " + e.getMessage() + " - reset state");
        if (this.chosenParticipant != null) {
          this.rejectedParticipants.add(this.chosenParticipant);
        }
        resetNegotiation("xmpp " + e.getMessage());
      }
    }
  }

  /**
   * Only acts during a waiting state. REJECT is attempted before resetNegotiation closes
   * lobbyChat, and the reset happens even if the send fails.
   */
  public void rejectOpponent() {
    if (this.isWaiting()) {
      rejectedParticipants.add(this.chosenParticipant);
      try {
        sendControl(Command.REJECT.name());
      } catch (XMPPException e) {
        LOGGER.warning("XMPPException " + e.getMessage());
      }
      resetNegotiation("reject");
    }
  }

  /**
   * Affects only game rooms named by later calls to confirmAndJoinGame.
   */
  public void setJitterRange(int jitterRange) {
    this.jitterRange = jitterRange;
  }

  public void setBaseDelay(int delay) {
    this.baseDelay = delay;
  }

  /**
   * Always logs, but notifies the callback only when the state actually changes.
   */
  private void transitionTo(State newState) {
    LOGGER.info("State = " + newState);
    if (this.state != newState) {
      this.state = newState;
      this.callback.onChangeState(newState);
    }
  }

  /**
   * The checks run in order and the first match wins, so, for example, an equal-rank occupant is
   * tagged '=' even if also rejected. Because the local occupant has its own rank, it is never a
   * candidate. A lobby of p1 (self), p2 (rejected) and p3 logs "[ =p1 !p2 *p3 ]" and returns p3's
   * full occupant address, which later serves as the chat address.
   */
  private String pickPartner(Participant localParticipant) {
    // look for a list of potential partners
    List<String> partners = new ArrayList<String>();
    StringBuffer buf = new StringBuffer();
    buf.append(localParticipant + ": Occupant list: [ ");
    for (String occupant : lobby.getOccupants()) {
      // possible values:
      // '?' -> not a valid participant name
      // '=' -> same rank as the local one
      // '-' -> lower ranking
      // '!' -> rejected
      // '%' -> key computation not possible
      // '#' -> not acceptable
      // '*' -> candidate partner
      String name = XmppStringUtils.parseResource(occupant);
      Participant rp = Participant.fromName(name);
      if (rp == null) {
        buf.append('?');
      } else if (rp.getRank() == localParticipant.getRank()) {
        buf.append('=');
      } else if (rp.compareTo(localParticipant) < 0) {
        buf.append('-');
      } else if (rejectedParticipants.contains(rp)) {
        buf.append('!');
      } else if (localParticipant.computeGameKey(rp) == null) {
        buf.append('%');
      } else if (localParticipant.isAcceptable(rp) == false) {
        buf.append('#');
      } else {
        buf.append('*');
        partners.add(occupant);
      }
      buf.append(name);
      buf.append(' ');
    }
    buf.append(']');
    LOGGER.info(buf.toString());
    // return a random partner
    if (partners.size() > 0) {
      // Math.random() is below 1, so the index is always within 0..size-1, and each candidate is
      // equally likely.
      String partner = partners.get((int) (Math.random() * partners.size()));
      LOGGER.info("Chose partner: " + partner);
      return partner;
    }
    return null;
  }

  /**
   * The thread is stored before start, so the loop's identity check sees itself as current.
   */
  public void connectInBackground(final String user, final String password, final Participant participant,
      final String roomName, final int maxPlayers) {

    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        connectAndNegotiate(user, password, participant, roomName, maxPlayers);
      }
    });
    thread.start();
  }

  /**
   * Blocking driver of the whole lifecycle. It returns when the game starts, when it is
   * disconnected or superseded, or after reporting an error through the callback.
   */
  public void connectAndNegotiate(String user, String password, Participant localParticipant, String roomName,
      int maxPlayers) {
    this.localParticipant = localParticipant;
    this.roomName = roomName;
    try {
      // Clears any earlier connection and rooms so repeated calls start fresh.
      disconnect();
      transitionTo(State.CONNECTING);
      LOGGER.info(localParticipant + ": connect");
      connection = createConnection(user, password);
      connection.connect();
      try {
        // The participant name becomes the XMPP resource; peers parse it back from addresses with
        // parseResource.
        connection.login(user, password, localParticipant.getName());
        LOGGER.info(localParticipant + "[" + user + "] : login User=" + connection.getUser());
        transitionTo(State.CONNECTED);
        // create a listener for incoming chat with another peer
        ChatManager.getInstanceFor(connection).addChatListener(new ChatListener());
        // Starts at -1 so the first pass can never count as a second empty check.
        int lastOccupantCount = -1;
        while (true) {
          // CONNECTED means the lobby must be (re)joined, both at first login and after a reset
          // that happened outside the lobby.
          if (this.state == State.CONNECTED) {
            // join the lobby as a new occupant
            LOGGER.info(localParticipant + ": join room " + roomName);
            lobby = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(
                roomName + "@" + mucDomain);
            lobby.join(localParticipant.getName());
            if (lobby.isJoined()) {
              resetTimers();
              transitionTo(State.WAITING_FOR_OPPONENT);
            } else {
              disconnect();
              callback.onError(new Exception("failed to join room " + roomName));
              return;
            }
          }
          if (this.state == State.WAITING_FOR_OPPONENT) {
            int occupantCount = lobby.getOccupantsCount();
            LOGGER.info(localParticipant + ": waiting for an opponent: lobby_occupants=" + occupantCount);
            long diff = System.currentTimeMillis() - negotiationStartTime;
            // For example, 150s after the negotiation start with 5 occupants this sends
            // "KEEP_ALIVE 2 5", since 150000 / 60000 = 2.
            if (System.currentTimeMillis() - lastKeepAliveTime > 60 * 1000) {
              sendLobbyMessage("KEEP_ALIVE " + (diff / (60 * 1000)) + " " + occupantCount);
              markKeepAlive();
            }
            // an empty lobby on two consecutive checks is unexpected
            if (lastOccupantCount == 0 && occupantCount == 0) {
              disconnect();
              callback.onError(new Exception(
                  "Unexpected occupants count, please wait a short time before re-connect"));
              return;
            }
            String partnerName = null;
            // After 6s each pass picks afresh, and finding no candidate clears any previous
            // choice.
            if (diff > 3 * 2 * 1000) { // 6s
              partnerName = pickPartner(localParticipant);
              if (partnerName != null) {
                this.chosenParticipant = Participant.fromName(XmppStringUtils.parseResource(partnerName));
                sendLobbyMessage("CHOSEN " + this.chosenParticipant);
              } else {
                this.chosenParticipant = null;
              }
            }
            // Computes the key, opens the chat and sends QUERY with it, then waits for AVAILABLE.
            if (this.chosenParticipant != null) {
              // start a one-to-one chat
              gameKey = localParticipant.computeGameKey(this.chosenParticipant);
              LOGGER.info(localParticipant + ": create lobby chat with " + partnerName + " [" + gameKey + "]");
              lobbyChat = ChatManager.getInstanceFor(connection).createChat(partnerName, new ChatMessageHandler());
              sendControl(Command.QUERY.name() + " " + gameKey);
              transitionTo(State.WAITING_FOR_AVAILABLE);
            }
            // Together with the 1s sleep at the loop end, lobby passes run about 5s apart.
            Thread.sleep(4000);
            lastOccupantCount = occupantCount;
          }
          // Covers every step after partner selection until the game room is complete.
          if (isWaiting()) {
            long diff = System.currentTimeMillis() - lastControlTime;
            Participant[] list = getActivePlayers();
            LOGGER.info(localParticipant + ": waiting for start: players=" + list.length + ", time=" + diff);
            // No control traffic for 20s abandons this partner and marks them rejected.
            if (diff > 10 * 2 * 1000) { // 20s
              LOGGER.warning(localParticipant + ": unable to complete negotiation with " + this.chosenParticipant
                  + " - will restart");
              if (this.chosenParticipant != null) {
                this.rejectedParticipants.add(this.chosenParticipant);
              }
              // onGameFail is skipped for the two automatic early states, where the caller was not
              // yet involved; a local timeout passes false, while a received REJECT passes true.
              if (this.state != State.WAITING_FOR_AVAILABLE && this.state != State.WAITING_FOR_PROPOSE) {
                callback.onGameFail(this.state, false);
              }
              resetNegotiation("TIMEOUT " + this.chosenParticipant);
            } else if (list.length == maxPlayers && gameKey != null) {
              transitionTo(State.PLAYING);
              callback.onGameStart(list, gameKey);
              break;
            }
          }
          Thread.sleep(1000);
          // A dropped connection ends the loop after cleaning up local state.
          if (!connection.isConnected()) {
            LOGGER.warning("We have been unexpectedly disconnected");
            disconnect();
            break;
          }
          if (this.state == State.DISCONNECTED) {
            break;
          }
          // Another connect or disconnect call has replaced this worker, so it cleans up and
          // stops.
          if (Thread.currentThread() != thread) {
            disconnect();
            break;
          }
        }
      } catch (InterruptedException e) {
        disconnect();
        callback.onError(e);
      }
    } catch (IOException e) {
      disconnect();
      callback.onError(e);
    } catch (SmackException e) {
      disconnect();
      callback.onError(e);
    } catch (XMPPException e) {
      disconnect();
      callback.onError(e);
    }
  }

  /**
   * Handles only chats opened by peers. One is adopted only while waiting for an opponent and only
   * if the peer is acceptable; otherwise the peer gets BUSY.
   */
  class ChatListener implements ChatManagerListener {
    @Override
    public void chatCreated(Chat chat, boolean locallyCreated) {
      if (!locallyCreated) {
        if (state == State.WAITING_FOR_OPPONENT) {
          // The chat participant is a full address whose resource part is the peer's participant
          // name.
          Participant p = Participant.fromName(XmppStringUtils.parseResource(chat.getParticipant()));
          if (localParticipant.isAcceptable(p)) {
            chosenParticipant = p;
            LOGGER.info(localParticipant + ": Accepted chat from " + chat.getParticipant());
            lobbyChat = chat;
            lobbyChat.addMessageListener(new ChatMessageHandler());
          } else {
            LOGGER.info(localParticipant + ": ParticipantFilter rejected chat from " + chat.getParticipant());
            sendBusy(chat);
          }
        } else {
          LOGGER.info(localParticipant + ": Busy, rejected chat from " + chat.getParticipant());
          sendBusy(chat);
        }
      }
    }
  }

  /**
   * Processes handshake commands from the chosen partner. A control message from anyone else gets
   * BUSY on a newly created chat, and only the partner's messages refresh lastControlTime.
   */
  class ChatMessageHandler implements ChatMessageListener {
    @Override
    public void processMessage(Chat chat, Message message) {
      if (message.getType() == Message.Type.error) {
        LOGGER.warning(localParticipant + ": got error message " + message.getError());
      } else {
        ControlMessage cm = ControlMessage.parse(message.getBody());
        if (cm.getKind() != ControlMessage.Kind.CONTROL) {
          LOGGER.warning(localParticipant + ": got unexpected " + message.getType() + " message " + cm);
        } else {
          Participant sender = Participant.fromName(XmppStringUtils.parseResource(message.getFrom()));
          if (!chosenParticipant.equals(sender)) {
            LOGGER.info(localParticipant + ": got " + message.getType() + " message from wrong participant "
                + sender.getName() + " - send BUSY message");
            Chat chat2 = ChatManager.getInstanceFor(connection).createChat(message.getFrom(), null);
            sendBusy(chat2);
          } else {
            lastControlTime = System.currentTimeMillis();
            LOGGER.info(localParticipant + ": got " + message.getType() + " message from " + message.getFrom() + ": " + cm);
            if (cm.getKind() == ControlMessage.Kind.CONTROL) {
              // Commands are matched by prefix; no command name is a prefix of another, so the
              // order of these branches does not change the outcome.
              if (cm.getText().startsWith(Command.QUERY.name())) {
                String[] split = cm.getText().split(" ");
                // "QUERY <key>" supplies the key directly; a bare QUERY falls back to computing it
                // with the two roles swapped.
                if (split.length > 1) {
                  gameKey = split[1];
                } else {
                  gameKey = chosenParticipant.computeGameKey(localParticipant);
                }
                transitionTo(State.WAITING_FOR_PROPOSE);
                try {
                  // A failed AVAILABLE send is ignored here; the 20s timeout in the polling loop
                  // will then end the attempt.
                  sendControl(Command.AVAILABLE.name());
                } catch (XMPPException e) {
                }
              } else if (cm.getText().startsWith(Command.BUSY.name())) {
                resetNegotiation("busy " + chosenParticipant);
              } else if (cm.getText().startsWith(Command.REJECT.name())) {
                rejectedParticipants.add(chosenParticipant);
                if (state != State.WAITING_FOR_AVAILABLE && state != State.WAITING_FOR_PROPOSE) {
                  callback.onGameFail(state, true);
                }
                resetNegotiation("rejected " + chosenParticipant);
              } else if (cm.getText().startsWith(Command.AVAILABLE.name())) {
                // AVAILABLE, PROPOSE and ACCEPT each hand the next step to the local caller,
                // whatever state this side was in.
                transitionTo(State.WAITING_FOR_USER_PROPOSE);
              } else if (cm.getText().startsWith(Command.PROPOSE.name())) {
                transitionTo(State.WAITING_FOR_USER_ACCEPT);
              } else if (cm.getText().startsWith(Command.ACCEPT.name())) {
                transitionTo(State.WAITING_FOR_USER_CONFIRM);
              } else if (cm.getText().startsWith(Command.CONFIRM.name())) {
                String[] split = cm.getText().split(" ");
                // "CONFIRM <room>" from confirmAndJoinGame; the room name is the second token.
                String newRoomName = split[1];
                LOGGER.info("joining game room " + newRoomName);
                gameRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(
                    newRoomName + "@" + mucDomain);
                gameRoom.addParticipantListener(new PresenceHandler());
                gameRoom.addParticipantStatusListener(new ParticipantStatusHandler());
                gameRoom.addMessageListener(new GameMessageHandler());
                try {
                  String nickname = localParticipant.getName();
                  gameRoom.join(nickname);
                } catch (Exception e) {
                  LOGGER.warning("XMPPException " + e.getMessage() + " - reset state");
                  rejectedParticipants.add(chosenParticipant);
                  resetNegotiation("xmpp " + e.getMessage());
                  return;
                }
                // A join that returns without error but does not take effect sends this side back
                // to the lobby wait without marking the partner rejected, unlike the exception
                // path above.
                if (!gameRoom.isJoined()) {
                  LOGGER.warning("Error failed to join room " + newRoomName + " - reset state");
                  resetTimers();
                  transitionTo(State.WAITING_FOR_OPPONENT);
                } else {
                  sendLobbyMessage("GAME " + newRoomName + " " + chosenParticipant.getName() + " "
                      + gameKey);
                  try {
                    LOGGER.info("leaving lobby");
                    lobby.leave();
                  } catch (NotConnectedException e) {
                  }
                  transitionTo(State.WAITING_FOR_START);
                }
              } else {
                LOGGER.warning(localParticipant + ": got unknown message [" + cm.getText() + "]");
              }
            }
          }
        }
      }
    }
  }

  /**
   * The enum names are the literal command text sent inside CONTROL messages.
   */
  enum Command {
    QUERY, AVAILABLE, BUSY, PROPOSE, ACCEPT, CONFIRM, REJECT
  };

  /**
   * Only logs presence changes in the game room.
   */
  class PresenceHandler implements PresenceListener {
    @Override
    public void processPresence(Presence presence) {
      LOGGER.info(localParticipant + ": got presence " + presence.getType() + " from " + presence.getFrom());
    }
  }

  /**
   * Of all the status events, only a departure is acted on; the others are ignored.
   */
  class ParticipantStatusHandler implements ParticipantStatusListener {

    @Override
    public void adminGranted(String participant) {
    }

    @Override
    public void adminRevoked(String participant) {
    }

    @Override
    public void banned(String participant, String by, String reason) {
    }

    @Override
    public void joined(String participant) {
      LOGGER.info("status change: " + participant + " joined");
    }

    @Override
    public void kicked(String participant, String by, String reason) {
    }

    @Override
    public void left(String participant) {
      // Only the chosen partner leaving the game room raises onOpponentLeft; other occupants,
      // unparsable names included, are logged and ignored.
      Participant p = Participant.fromName(XmppStringUtils.parseResource(participant));
      if (p == null || !p.equals(chosenParticipant)) {
        LOGGER.info(localParticipant + ": ignored status left from " + participant);
      } else {
        LOGGER.info(localParticipant + ": got status left from : " + participant);
        callback.onOpponentLeft();
      }
    }

    @Override
    public void membershipGranted(String participant) {
    }

    @Override
    public void membershipRevoked(String participant) {
    }

    @Override
    public void moderatorGranted(String participant) {
    }

    @Override
    public void moderatorRevoked(String participant) {
    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {
    }

    @Override
    public void ownershipGranted(String participant) {
    }

    @Override
    public void ownershipRevoked(String participant) {
    }

    @Override
    public void voiceGranted(String participant) {
    }

    @Override
    public void voiceRevoked(String participant) {
    }
  }

  /**
   * Messages arriving outside PLAYING are dropped; during play only the chosen partner's GAME and
   * CHAT messages reach the callback, and other kinds are ignored.
   */
  class GameMessageHandler implements MessageListener {
    @Override
    public void processMessage(Message message) {
      if (state == State.PLAYING) {
        Participant sender = Participant.fromName(XmppStringUtils.parseResource(message.getFrom()));
        if (sender == null) {
          LOGGER.info(localParticipant + ": ignored message " + message.getType() + " from " + message.getFrom()
              + ": " + message.getBody());
        } else if (sender.equals(chosenParticipant)) {
          LOGGER.info(localParticipant + ": got message " + message.getType() + " from " + message.getFrom()
              + ": " + message.getBody());
          ControlMessage cm = ControlMessage.parse(message.getBody());
          if (cm.getKind() == ControlMessage.Kind.GAME) {
            callback.onGameMessage(cm.getText());
          } else if (cm.getKind() == ControlMessage.Kind.CHAT) {
            callback.onChatMessage(cm.getText());
          }
        } else {
          // A multi-user chat room reflects each message back to its sender, so the local player's
          // own messages are dropped without logging.
          if (!sender.equals(localParticipant)) {
            LOGGER.info(localParticipant + ": ignored message " + message.getType() + " from "
                + message.getFrom() + ": " + message.getBody());
          }
        }
      }
    }
  }
}
