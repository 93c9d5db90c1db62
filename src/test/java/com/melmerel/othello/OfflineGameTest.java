package com.melmerel.othello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.TouchButton;
import game.GameMode;
import game.reversi.Board;
import game.reversi.GameType;
import game.reversi.Player;
import game.reversi.Player.PlayerType;
import hiscore.ScoreTable;

/** The offline games, each started from the intro's buttons and played by touches. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {
	MainActivity activity;
	GameView looping;

	@Before
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.melmerel.othello", "com.melmerel.othello.MainActivity");
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@After
	public void stopLoop() throws Exception {
		if (looping != null) {
			Thread t = looping.thread;
			looping.surfaceDestroyed(looping.getHolder());
			if (t != null) t.join(2000);
			looping = null;
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View v, Rect r) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	/** Touches a square; the first board index is the screen column. */
	static void tapCell(GameView v, int col, int row) {
		int x = v.boardRect.left + col * v.squareWidth, y = v.boardRect.top + row * v.squareHeight;
		tap(v, new Rect(x, y, x + v.squareWidth, y + v.squareHeight));
	}

	/** Lays out the intro's menu, touches one of its buttons and lays out the game it starts. */
	GameView fromIntro(String button) throws Exception {
		IntroView intro = activity.findViewById(R.id.IntroView);
		intro.surfaceChanged(intro.getHolder(), 0, 480, 800);
		java.lang.reflect.Field f = IntroView.class.getDeclaredField(button);
		f.setAccessible(true);
		tap(intro, ((TouchButton) f.get(intro)).getBounds());
		idle();
		GameView view = activity.findViewById(R.id.GameView);
		view.surfaceChanged(view.getHolder(), 0, 480, 800);
		view.game.update();
		return view;
	}

	/** Starts the view's own game loop; there is no surface to draw on here. */
	void startLoop(GameView v) {
		v.setActivityRunning(false);
		v.surfaceCreated(v.getHolder());
		looping = v;
	}

	static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		idle();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Plays to the end as the game loop does, step by step without its pauses: the computer chooses
	 * its moves, a local player touches the first legal square.
	 */
	static void playOut(GameView v) {
		for (int i = 0; i < 5000 && v.game.getStatus() == 0; i++) {
			v.game.update();
			if (v.game.isBusy()) continue;
			if (v.game.getCurrentPlayer().getType() == PlayerType.COMPUTER) {
				v.game.startTime = 0;
				v.game.makeComputerMove();
			} else {
				int id = v.game.getCurrentPlayer().getId();
				for (int k = 0; k < 64 && v.pendingMove == null; k++)
					if (v.game.getBoard().isValidMove(id, k % 8, k / 8)) tapCell(v, k % 8, k / 8);
				v.game.makeMove(v.pendingMove);
				v.pendingMove = null;
			}
		}
		idle();
	}

	static String winnerToast(GameView v) {
		return Player.findById(v.game.getPlayers(), v.game.getStatus()).getName() + " has won!";
	}

	@Test
	public void playAgainstComputer() throws Exception {
		activity.getSettings().setPreferredColor(1);
		activity.getSettings().setAiLevel(1);
		GameView view = fromIntro("playButton");
		assertEquals(PlayerType.HUMAN_LOCAL, view.game.getPlayers()[0].getType());
		assertEquals(1, view.game.getPlayers()[1].getRating());
		view.game.computer.random = new Random(7);
		startLoop(view);
		tapCell(view, 0, 0);
		Thread.sleep(700);
		assertEquals(0, view.game.getBoard().moveCount());
		tapCell(view, 2, 3);
		await(() -> view.game.getBoard().moveCount() == 2 && !view.game.isBusy());
		assertEquals(1, view.game.getBoard().cellAt(2, 3));
		assertEquals(PlayerType.COMPUTER, view.game.getBoard().lastMove().getPlayer().getType());
		stopLoop();
		playOut(view);
		assertTrue(view.game.getStatus() > 0);
		assertEquals(winnerToast(view), ShadowToast.getTextOfLatestToast());
		activity.getDataSync().loadTable(0);
		ScoreTable personal = activity.getDataSync().getTable(0);
		assertEquals(1, personal.getScoreTotal());
		Board b = view.game.getBoard();
		assertEquals(b.discCount(1) - b.discCount(2), personal.getScores(1, 1)[0].score);
		assertTrue(personal.getScores(1, 1)[0].note.startsWith(b.discCount(1) + "-" + b.discCount(2)));
	}

	@Test
	public void twoPlayers() throws Exception {
		GameView view = fromIntro("twoPlayerButton");
		assertEquals(PlayerType.HUMAN_LOCAL, view.game.getPlayers()[0].getType());
		assertEquals(PlayerType.HUMAN_LOCAL, view.game.getPlayers()[1].getType());
		playOut(view);
		assertTrue(ShadowToast.showedToast("Player 1 could not move"));
		assertEquals(winnerToast(view), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getFileStreamPath("othello_a_1").exists());
	}

	@Test
	public void computerDemo() throws Exception {
		GameView view = fromIntro("computerDemoButton");
		startLoop(view);
		await(() -> view.game.getBoard().moveCount() >= 1);
		stopLoop();
		playOut(view);
		assertNotEquals(0, view.game.getStatus());
		assertFalse(activity.getFileStreamPath("othello_a_1").exists());
	}

	@Test
	public void fourGameTypes() throws Exception {
		for (GameMode mode : new GameMode[] {GameMode.notime, GameMode.notime_anti, GameMode.notime_bh, GameMode.notime_row}) {
			activity.getSettings().setGameType(mode);
			activity.showIntro(0);
			GameView view = fromIntro("computerDemoButton");
			Board b = view.game.getBoard();
			assertEquals(mode.getGameType(), b.mode);
			int holes = 0;
			for (int k = 0; k < 64; k++) if (b.cellAt(k % 8, k / 8) < 0) holes++;
			assertEquals(mode == GameMode.notime_bh ? 1 : 0, holes);
			playOut(view);
			int winner = view.game.getStatus();
			b = view.game.getBoard();
			if (mode == GameMode.notime_row) assertTrue(winner == -1 || b.longestRun(winner) == 8);
			else assertTrue(winner == -1 || b.scoreOf(winner) > b.scoreOf(3 - winner));
		}
	}

	@Test
	public void replayAndDone() throws Exception {
		activity.getSettings().setPreferredColor(1);
		GameView view = fromIntro("playButton");
		startLoop(view);
		tapCell(view, 2, 3);
		await(() -> view.game.getBoard().moveCount() == 2 && !view.game.isBusy() && view.replayButton.isEnabled());
		String moves = view.game.getBoard().formatHistory();
		tap(view, view.replayButton.getBounds());
		await(() -> view.game.getBoard().moveCount() == 1);
		assertEquals(0, view.game.getBoard().cellAt(moves.charAt(3) - 'A', moves.charAt(4) - '1'));
		await(() -> view.game.getBoard().moveCount() == 2 && !view.game.isBusy());
		assertEquals(moves, view.game.getBoard().formatHistory());
		assertEquals(PlayerType.HUMAN_LOCAL, view.game.getCurrentPlayer().getType());
		stopLoop();
		playOut(view);
		startLoop(view);
		await(() -> view.cancelButton.isEnabled());
		assertEquals("Done", view.cancelButton.text);
		tap(view, view.cancelButton.getBounds());
		idle();
		assertNotNull(activity.findViewById(R.id.IntroView));
	}

	@Test
	public void gameInfo() throws Exception {
		GameView view = fromIntro("twoPlayerButton");
		playOut(view);
		tap(view, view.gameTypeIcon.getBounds());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Player 1 v Player 2", ((TextView) d.findViewById(R.id.textGameInfoHeader)).getText().toString());
		Board b = view.game.getBoard();
		Player black = view.game.getPlayers()[0];
		String stats = ((TextView) d.findViewById(R.id.textGameInfoStats)).getText().toString();
		assertTrue(stats, stats.startsWith("Remaining:\n    " + b.discCount(0) + " squares\nBlack: Player 1\n    "
				+ b.discCount(1) + " squares\n    " + black.getMoveCount() + " moves ("));
		assertTrue(stats, stats.contains(" s per move)\nWhite: Player 2\n") && stats.endsWith("White won\n"));
		assertEquals(b.formatHistory(), ((TextView) d.findViewById(R.id.textGameMoveSequence)).getText().toString());
		d.findViewById(R.id.buttonClose).performClick();
	}

	@Test
	public void saveAndRestore() throws Exception {
		GameView view = fromIntro("twoPlayerButton");
		tapCell(view, 2, 3);
		view.game.makeMove(view.pendingMove);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idle();
		assertTrue(activity.getFileStreamPath("2PSavedGame").exists());
		activity.getSettings().setOpening("F5D6");
		GameView restored = fromIntro("twoPlayerButton");
		assertEquals("Restored Previous Game", ShadowToast.getTextOfLatestToast());
		assertEquals("C4", restored.game.getBoard().formatHistory());
		assertFalse(activity.getFileStreamPath("2PSavedGame").exists());
		startLoop(restored);
		await(() -> restored.cancelButton.isEnabled());
		assertEquals("Clear", restored.cancelButton.text);
		stopLoop();
		tap(restored, restored.cancelButton.getBounds());
		idle();
		GameView fresh = activity.findViewById(R.id.GameView);
		assertSame(restored.game.getPlayers(), fresh.game.getPlayers());
		assertEquals("F5,D6", fresh.game.getBoard().formatHistory());
	}

	@Test
	public void customOpening() throws Exception {
		activity.showGameSettings(0);
		((CheckBox) activity.findViewById(R.id.cbCustomOpening)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tiger  F5D6C3D3C4", shadowOf(dialog).getItems()[4].toString());
		shadowOf(dialog).clickOnItem(4);
		activity.showIntro(0);
		GameView view = fromIntro("playButton");
		idle();
		assertEquals("F5,D6,C3,D3,C4", view.game.getBoard().formatHistory());
		assertEquals("Custom opening played", ShadowToast.getTextOfLatestToast());
		activity.getSettings().setGameType(GameMode.notime_bh);
		activity.showIntro(0);
		view = fromIntro("playButton");
		idle();
		assertEquals(0, view.game.getBoard().moveCount());
		assertEquals("Custom openings are for standard and anti games only", ShadowToast.getTextOfLatestToast());
	}
}
