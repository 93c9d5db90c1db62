package game.reversi;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class GameConnection
{
	// Holds the four message queues and dispatches the inbound
	// messages to the GameSession and its GameListener.

	public MessageQueue inboundQueue = new MessageQueue();
	public MessageQueue inboundChatQueue = new MessageQueue();
	public MessageQueue outboundQueue = new MessageQueue();
	public MessageQueue outboundChatQueue = new MessageQueue();
	public static final Logger LOG = Logger.getAnonymousLogger();

	public long getOutboundAge()
	{
	// return the time since the most recent update to the outboundQueue

		return System.currentTimeMillis() - outboundQueue.getLastPutTime();
		
	}

	public boolean hasOutboundMessages()
	{
		return (! outboundQueue.checkEmpty());
	}

	public void dispatchChat(GameSession game, GameListener listener)
	{
	// check to see if there are any messages on the inbound chat queue

		String msg = inboundChatQueue.pollMessage();
		if (msg == null) return;

		listener.onPlayerMessage(Player.findRemote(game.getPlayers()), msg);

	}

	public long getOutboundIdle()
	{
	// return the time since the outboundQueue was last seen empty,
	// or 0 if it is empty now

		if (outboundQueue.checkEmpty())
		{
			return 0;
		}
		else
		{
			return System.currentTimeMillis() - outboundQueue.getLastEmptyTime();
		}
		
	}

	public long getOutboundPollAge()
	{
	// return the time since the last read of the outboundQueue

		return System.currentTimeMillis() - outboundQueue.getLastPollTime();
		
	}

	public long getInboundAge()
	{
	// return the time since the most recent update to the inboundQueue

		return System.currentTimeMillis() - inboundQueue.getLastPutTime();
		
	}

	public void sendToInboundChat(String msg)
	{
	// put a received chat message into the inbound chat queue

		inboundChatQueue.addMessage(msg);
	}

	public void sendToOutbound(String msg)
	{
	// put a message into the outbound queue.  Move data, for example.

		outboundQueue.addMessage(msg);
	}

	public void sendToOutboundChat(String msg)
	{
	// put a chat message into the outbound chat queue

		outboundChatQueue.addMessage(msg);
	}

	public void sendToInbound(String msg)
	{
	// put a message into the inbound queue.  These messages will be processed
	// by handleInbound into method calls on the game and its listener.

		inboundQueue.addMessage(msg);

	}

	public void clearQueues()
	{
		inboundQueue.clearMessages();
		inboundChatQueue.clearMessages();
		outboundQueue.clearMessages();
		outboundChatQueue.clearMessages();
	}

	public void resetAll()
	{
		inboundQueue.resetTimes();
		inboundChatQueue.resetTimes();
		outboundQueue.resetTimes();
		outboundChatQueue.resetTimes();
	}

	public void handleInbound(GameSession game, GameListener listener)
	{
	// check to see if there are any messages on the message queue

		String msg = inboundQueue.pollMessage();
		if (msg == null) return;

		StringTokenizer st = new StringTokenizer(msg, ",");

		int numTok = st.countTokens();
		if (numTok < 2)
		{
			LOG.info("Received invalid message: " + msg);
			return;
		}
		
		Player local = Player.findLocal(game.getPlayers());

		String msgType = st.nextToken();
		int fromID = 0;

		// if this message is from the local player, ignore it
		fromID = Integer.parseInt(st.nextToken());
		if (fromID == local.getId()) return;

		Player remote = Player.findById(game.getPlayers(), fromID);
		if (remote == null || remote.getType() !=   Player.PlayerType.HUMAN_REMOTE)
		{
			LOG.info("Received message '" + msg + "' from invalid player: " + remote);
			return;
		}

		// process the message

		if (msgType.equals("MOVE"))
		{
		// MOVE,<playerID>,<x>,<y>,<ElapsedMillisecondTimerTime>
		// MOVE,<playerID>,<x>,<y>

			// stop processing messages while the game is over
			if (game.getStatus() != 0) return;

			int x = Integer.parseInt(st.nextToken());
			int y = Integer.parseInt(st.nextToken());

			long remoteTime = 0;
			if (st.hasMoreTokens())
			{
				remoteTime = Long.parseLong(st.nextToken());
				remote.getClock().setElapsed(remoteTime);
			}

			// acknowledge the MOVE, allowing the clocks to be synchronized
			sendToOutbound("ACK," + local.getId() + "," + local.getClock().getElapsed());
			game.makeMove(new Move(remote, x, y));

			remote.getClock().stop();
		}
		else if(msgType.equals("ACK"))
		{
		// ACK,<playerID>,<ElapsedMillisecondTimerTime>

			if (st.hasMoreTokens())
			{
				long remoteTime = Long.parseLong(st.nextToken());
				remote.getClock().setElapsed(remoteTime);
				remote.getClock().start();
			}
		}
		else if(msgType.equals("MAXTIME"))
		{
				int remoteTime = Integer.parseInt(st.nextToken());
				game.setTimeLimit(remoteTime);
		}
		else if(msgType.equals("PLAYERINFO"))
		{
			long timeStamp = Long.parseLong(st.nextToken());
			int rating = Integer.parseInt(st.nextToken());
			int skill = Integer.parseInt(st.nextToken());

			remote.setTimestamp(timeStamp);
			remote.setRating(rating);
			remote.setSkill(skill);

			if (listener != null)
			{
				listener.onPlayersUpdated();
			}
		}
		else if(msgType.equals("BLACKHOLE"))
		{
			int hole1 = Integer.parseInt(st.nextToken());
			int hole2 = Integer.parseInt(st.nextToken());

			game.getBoard().markHole(hole1, hole2);
		}
		else if(msgType.equals("SETTINGS"))
		{
		// pick up the new GameSettings list

			List<String> strings = new ArrayList<String>();

			while (st.hasMoreTokens())
			{
				strings.add(st.nextToken());
			}
				game.setRemoteSettings(strings);
		}
		else if(msgType.equals("TIMEOUT"))
		{
			if (game.getStatus() != 0) return;

			int playerID = fromID;
			if (st.hasMoreTokens())
			{
				playerID = Integer.parseInt(st.nextToken());
			}
			Player timeoutPlayer = Player.findById(game.getPlayers(), playerID);
			if (timeoutPlayer == null)
			{
				LOG.info("Received message '" + msg + "' for unknown player: " + playerID);
				return;
			}
			timeoutPlayer.getClock().setElapsed(game.getTimeLimit());

			game.timeoutPlayer(timeoutPlayer);
		}
		else if(msgType.equals("RESIGN"))
		{
			if (game.getStatus() != 0) return;

			int playerID = Integer.parseInt(st.nextToken());
			if (playerID != fromID) return;

			Player resignPlayer = remote;

			// if this resign isn't accepted, it was because the game
			// has already ended
			if (!game.resignPlayer(resignPlayer))  return;
			// notify the game status listener of the quit
			if (listener != null)
			{
				listener.onPlayerMessage(resignPlayer, "(player resigned)");
			}

		}
		else if(msgType.equals("QUIT"))
		{
			int playerID = fromID;
			if (st.hasMoreTokens())
			{
				playerID = Integer.parseInt(st.nextToken());
			}
			Player quitPlayer = Player.findById(game.getPlayers(), playerID);
			String reason = null;

			if (playerID == fromID)
			{
				// looks like the remote player is quitting, game must be over
				game.quitRemotePlayer(false, null);
				return;
			}

			// check if reason string has been provided
			if (st.hasMoreTokens())
			{
				reason  = st.nextToken();
			}
			// a reason string was provided, pass it along to the player
			if (reason != null && listener != null)
			{
				listener.onPlayerQuit(quitPlayer, reason);
			}

		}
		else if(msgType.equals("H") || msgType.equals("GAMEOVER"))
		{
			// ignore the heartbeat message.
		}
		else
		{
			LOG.info("Received unknown message: " + msg);
		}

		return;

	}

	public String pollOutboundChat()
	{
		return outboundChatQueue.pollMessage();
	}

	public String pollOutbound()
	{
		return outboundQueue.pollMessage();
	}

}
