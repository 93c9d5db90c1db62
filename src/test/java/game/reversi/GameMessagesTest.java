package game.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import game.GameMode;
import game.reversi.Player.PlayerType;

/**
 * The game messages two sides exchange through their GameConnection queues (what the game room
 * carries between them), without a server.
 */
public class GameMessagesTest {
	final GameConnection one = new GameConnection();
	final GameConnection two = new GameConnection();

	/** One side of a game: local is the id of the player on this device. */
	static GameSession side(GameMode mode, int local, GameConnection net) {
		Player p1 = new Player(1, "Ann", local == 1 ? PlayerType.HUMAN_LOCAL : PlayerType.HUMAN_REMOTE, 2, 1500, 1001);
		Player p2 = new Player(2, "Bob", local == 2 ? PlayerType.HUMAN_LOCAL : PlayerType.HUMAN_REMOTE, 3, 1600, 1002);
		GameSession game = new GameSession(new Player[] { p1, p2 }, mode, new ArrayList<String>(), net, null);
		game.update(); // the game loop's first step
		return game;
	}

	/** What a side sent, taken off its queue. */
	static List<String> sent(GameConnection net) {
		List<String> list = new ArrayList<String>();
		for (String m = net.pollOutbound(); m != null; m = net.pollOutbound()) {
			list.add(m);
		}
		return list;
	}

	/** Hands what one side sent to the other, as the game room does. */
	static List<String> relay(GameConnection from, GameConnection to) {
		List<String> list = sent(from);
		for (String m : list) {
			to.sendToInbound(m);
		}
		return list;
	}

	/** Takes in all that reached a side, one message a step of its game loop. */
	static void receive(GameSession game, GameConnection net) {
		while (!net.inboundQueue.checkEmpty()) {
			game.update();
		}
	}

	static int holes(GameSession game) {
		int n = 0;
		for (int k = 0; k < 64; k++) {
			n += game.getBoard().cellAt(k / 8, k % 8) == -1 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void remoteMoveIsPlayedAndAcknowledged() {
		GameSession game = side(GameMode.notime, 2, two);
		sent(two);
		two.sendToInbound("MOVE,1,2,3,4000");
		game.update();
		assertEquals(1, game.getBoard().moveCount());
		assertEquals(1, game.getBoard().cellAt(2, 3));
		assertEquals(4000, game.getPlayers()[0].getClock().getElapsed(), 100);
		assertTrue(sent(two).get(0).startsWith("ACK,2,"));
	}

	@Test
	public void playerDataIsExchanged() {
		GameSession first = side(GameMode.notime, 1, one);
		GameSession second = side(GameMode.notime, 2, two);
		second.getPlayers()[0].setRating(0);
		second.getPlayers()[0].setSkill(0);
		assertEquals("PLAYERINFO,1,1001,2,1500,Ann", relay(one, two).get(0));
		receive(second, two);
		assertEquals(2, second.getPlayers()[0].getRating());
		assertEquals(1500, second.getPlayers()[0].getSkill());
		first.getPlayers()[1].setSkill(0);
		relay(two, one);
		receive(first, one);
		assertEquals(1600, first.getPlayers()[1].getSkill());
	}

	@Test
	public void timedGameSendsItsLimitAndTimesOutThePlayer() {
		GameSession first = side(GameMode.timed, 1, one);
		GameSession second = side(GameMode.timed, 2, two);
		assertTrue(relay(one, two).contains("MAXTIME,1,150000"));
		assertFalse(sent(two).toString().contains("MAXTIME"));
		receive(second, two);
		assertEquals(150000, second.getTimeLimit());
		first.getPlayers()[0].getClock().setElapsed(150001);
		first.update();
		assertEquals(2, first.getStatus());
		assertTrue(relay(one, two).contains("TIMEOUT,1,1"));
		receive(second, two);
		assertEquals(2, second.getStatus());
		assertEquals(Player.PlayerState.TIMEOUT, second.getPlayers()[0].getState());
	}

	@Test
	public void blackHoleComesFromPlayerOne() {
		GameSession first = side(GameMode.notime_bh, 1, one);
		GameSession second = side(GameMode.notime_bh, 2, two);
		assertEquals(0, holes(second));
		String hole = relay(one, two).get(1);
		assertTrue(hole, hole.startsWith("BLACKHOLE,1,"));
		receive(second, two);
		String[] at = hole.split(",");
		assertEquals(-1, second.getBoard().cellAt(Integer.parseInt(at[2]), Integer.parseInt(at[3])));
		assertEquals(1, holes(second));
		assertEquals(1, holes(first));
	}
}
