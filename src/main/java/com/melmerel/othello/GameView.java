/*
 * Shows and drives one reversi game on a SurfaceView. The constructor builds a GameSession from
 * the activity's players, then either restores a saved offline game or applies a custom opening,
 * and loads icons and sounds. surfaceCreated starts a game thread whose run loop ticks about every
 * 50 ms: it calls game.update, applies moves that onTouch queued in pendingMove and pendingReplay,
 * lets the computer move, checks network health and redraws through drawGame. surfaceChanged
 * computes the layout rectangles that onTouch and drawGame read, so it must run before either uses
 * them. The session calls back through the GameListener methods for sounds, toasts, chat and
 * end-of-game scoring, and onDetachedFromWindow saves an unfinished offline game for the next
 * constructor to restore.
 */
package com.melmerel.othello;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import logging.AppLog;

import app.core.ChatLog;
import app.core.NetworkMonitor;
import app.core.TouchButton;

import app.dialogs.ChatDialog;
import app.dialogs.GameInfoDialog;

import game.reversi.GameConnection;
import game.reversi.GameListener;
import game.reversi.GameSession;
import game.reversi.GameType;
import game.reversi.Move;
import game.reversi.Player;
import game.reversi.Player.PlayerState;
import game.reversi.Player.PlayerType;

/**
 * Touch handling and the lifecycle callbacks run on the main thread while run() runs on its own
 * thread; they share state through the volatile pending moves and the public fields that
 * surfaceChanged sets.
 */
public class GameView extends SurfaceView implements GameListener, Runnable, View.OnTouchListener, View.OnKeyListener, SurfaceHolder.Callback {
	
	/**
	 * When true, run() also asks the computer to choose moves for the local human player, once
	 * getElapsedTime exceeds 750 as it does for computer turns.
	 */
	public static boolean fastComputerMoves = false;

    /**
     * Created only when the game has both a local and a remote player; otherwise it is null, which
     * makes showChat return at once and drops incoming messages.
     */
    public ChatLog chat;
    
    public GameSession game;
    public Drawable gameIcon;
    public Drawable gameTypeIcon;
    public Drawable blackCounter;
    public Drawable whiteCounter;
    public Drawable quitIcon;
    public Drawable lagIcon;
	public Drawable rightStar;
	public Drawable leftStar;
    public Drawable leftPlayerIcon;
    public Drawable rightPlayerIcon;
    
    /**
     * Its label switches between cancel, clear and done in run(); releasing a touch on it restarts
     * the game or leaves to the intro in onTouch.
     */
    public TouchButton cancelButton;
    
    public TouchButton replayButton;
    public TouchButton chatButton;
    
    /**
     * The game thread currently allowed to run; run() exits as soon as it finds it is no longer
     * this thread, which is how surfaceDestroyed stops it by setting this to null.
     */
    public volatile Thread thread;
    /**
     * Set true by surfaceCreated and false by surfaceDestroyed or a failed redraw; it ends the run
     * loop and gates drawing and sounds.
     */
    public boolean running=false;
    
    // Monitor Activity lifecycle events, so we don't put things on the screen after we release them
    public boolean activityRunning=true;
    
    public MainActivity activity;

    public SurfaceHolder surfaceHolder;

	/**
	 * Bound to the main looper so the game thread can post work, such as returning to the menu,
	 * onto the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Positions of the clock text boxes, filled in by surfaceChanged for the current orientation.
     */
    public int centerTimeX;
    public int leftTimeX;
    public int rightTimeX;
    public int statusTextY;
    
    public static final int COLOR_GREEN = Color.rgb(96, 192, 96);
    public static final int COLOR_RED = Color.rgb(0xff, 0x60, 0x60);
    
    
    public Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Layout rectangles in pixels, all recomputed by surfaceChanged; squareWidth and squareHeight
     * give the size of one of the 8x8 cells.
     */
    public Rect boardRect;
    public Rect topRect;
    public Rect bottomRect;
    public Rect turnIndicatorRect;
    public Rect leftIndicatorRect;
    public Rect rightIndicatorRect;
    public Rect chatRect;
    public int squareWidth;
    public int squareHeight;
    
    /**
     * Acquired in surfaceCreated with a ten minute timeout and released in surfaceDestroyed if it
     * is still held.
     */
    public PowerManager.WakeLock wake_lock;

	// These fields are initialized in the constructor and then they don't change
	// So they may be accessed by multiple threads without synchronization
    public SoundPool soundPool;
    public int boink1SoundId;
    public int boink2SoundId;
    public int messageSoundId;
    public int gameStartSoundId;
    
    /**
     * Formats disc counts without leading zeros, so 4 gives "4" and 12 gives "12".
     */
    public static final DecimalFormat SCORE_FORMAT = new DecimalFormat("##");
    
    /**
     * Cell under the finger from ACTION_DOWN until ACTION_UP, or -1 when nothing is touched;
     * drawGame highlights it green when touchLegal is set and red otherwise.
     */
    public int touchedRow=-1;
    public int touchedColumn=-1;
    public boolean touchLegal;
    /**
     * Set after a custom opening or after the remote opponent is replaced by the computer;
     * onGameEnded then posts no score or outcome.
     */
    public boolean customOpeningPerformed=false;
    
    /**
     * Set by quitGame; once the game status is no longer 0, run() drains messages and goes back to
     * the menu.
     */
    public boolean quitRequested=false;

    /**
     * Written by onTouch on the UI thread and consumed by run() on the game thread, which applies
     * the undo or move and resets the field to null; volatile so each thread sees the other's
     * write.
     */
    public volatile Move pendingReplay;
    public volatile Move pendingMove;

    /**
     * Pixels per layout unit, min(width, height)/320, so a 720x1280 surface gives 2.25.
     */
    public float scale;
    
    /**
     * Requires a MainActivity context. Builds the session, restores or discards a saved offline
     * game, picks icons and sounds, creates the buttons, and applies any custom opening to a fresh
     * offline game.
     */
    public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

    	AppLog.info("Create GameView");
    	
    	activity=(MainActivity)context;

        // Register for SurfaceHolder.Callback events
    	surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

    	setFocusable(true);
        setFocusableInTouchMode(true);
        
        setOnTouchListener(this);
        setOnKeyListener(this);
        
        Player[] players=activity.getPlayers();
        
        Player player_local=Player.findLocal(players);
        Player player_computer=Player.findComputer(players);
        Player player_remote=Player.findRemote(players);
        
        if (player_local!=null && player_remote!=null) {
        	// If multiplayer
        	chat=new ChatLog(player_local.getId(), (int)player_remote.getTimestamp());
        }
        
        GameConnection msg_queue=null;

        // Only a networked game gets the activity's message queue; offline, the session receives
        // null.
        if (player_remote != null) {
        	msg_queue=activity.getMessageQueue();
        	
        	playSound(gameStartSoundId);
        }
	
        // Blocking flags handed to the session: BLOCK_ALL when all chat is blocked, BLOCK_USER
        // when this remote user is blocked. showChat later checks the session's copy of these
        // flags.
        List<String> remote_settings=new ArrayList<String>();
        if (activity.getSettings().isBlockChat()) {
        	remote_settings.add("BLOCK_ALL");
        }
        if (player_remote!=null && activity.getSettings().isUserBlocked((int)player_remote.getTimestamp())) {
        	remote_settings.add("BLOCK_USER");
        }

        // Baseline difference between the monotonic clock and wall-clock time; run() compares
        // later readings against it to notice a change of the wall clock.
        localClockOffset = SystemClock.elapsedRealtime() - System.currentTimeMillis();

    	game=new GameSession(players, activity.getGameMode(), remote_settings, msg_queue, this);

    	// Offline games with a local player use one save slot for games against the computer and
    	// another for two local players; online and observed games neither save nor restore.
    	String filename="";
    	if (player_remote==null && player_local != null) {
    		if (player_computer!=null) {
    			filename="1PSavedGame";
    		} else {
    			filename="2PSavedGame";
    		}
    		
    		if (activity.getSettings().isSaveRestore()) {
    			AppLog.debug("Restore single-player game");
	    		
		    	try {
		    		// A missing file throws FileNotFoundException, which is ignored so that a new
		    		// game starts.
		    		FileInputStream in = context.openFileInput(filename);
					try {
						ObjectInputStream is = new ObjectInputStream(in);
				    	game.restoreFromStream(is);
				    	Toast.makeText(context, "Restored Previous Game", Toast.LENGTH_SHORT).show();
					} finally {
						in.close();
					}
		    	} catch (FileNotFoundException e) {
		    	} catch (Exception e) {
		    		AppLog.error(e, "Error restoring single-player game");
		    		// Make sure we didn't modify game with a partly initialized restore call
		    		game=new GameSession(players, activity.getGameMode(), remote_settings, msg_queue, this);
		    	}
    		}
    		
    		// The save is deleted whether or not restoring is enabled or succeeded, so a saved
    		// game can be resumed at most once.
    		context.deleteFile(filename);
    	}
	
		Resources resources=context.getResources();
	    gameIcon=resources.getDrawable(R.drawable.icon);
	    
	    // gameTypeIcon stays null for any other game type.
	    if (game.getSettings().getGameType()==GameType.STANDARD) {
	    	gameTypeIcon=resources.getDrawable(R.drawable.gametype_std);
	    } else if (game.getSettings().getGameType()==GameType.ANTI) {
	    	gameTypeIcon=resources.getDrawable(R.drawable.gametype_anti);
	    } else if (game.getSettings().getGameType()==GameType.BLACKHOLE) {
	    	gameTypeIcon=resources.getDrawable(R.drawable.gametype_blackhole);
	    } else if (game.getSettings().getGameType()==GameType.ROW) {
	    	gameTypeIcon=resources.getDrawable(R.drawable.gametype_row);
	    }

	    blackCounter=resources.getDrawable(R.drawable.counter_black);
	    whiteCounter=resources.getDrawable(R.drawable.counter_white);
	    quitIcon=resources.getDrawable(R.drawable.quit_indicator);
	    lagIcon=resources.getDrawable(R.drawable.lag_indicator);
	    
	    // Index 0 is drawn on the left and index 1 on the right; playerIcon returns null for an
	    // unknown type, and drawGame skips a null icon.
	    leftPlayerIcon=playerIcon(game.getPlayers()[0].getType());
	    rightPlayerIcon=playerIcon(game.getPlayers()[1].getType());
	    
	    // Up to five sounds can play at once; the ids returned by load are what playSound later
	    // passes to play.
	    soundPool=new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	    boink1SoundId=soundPool.load(context, R.raw.boink1, 1);
	    boink2SoundId=soundPool.load(context, R.raw.boink2, 1);
	    messageSoundId=soundPool.load(context, R.raw.message, 1);
	    gameStartSoundId=soundPool.load(context, R.raw.internet_game_start, 1);
	    
	    Drawable background_std=getResources().getDrawable(R.drawable.custom_button_std);
	    Drawable background_sel=getResources().getDrawable(R.drawable.custom_button_sel);
	    Drawable icon_replay=getResources().getDrawable(android.R.drawable.ic_menu_revert);
	    replayButton=new TouchButton(getResources().getString(R.string.replay_move), icon_replay, background_std, background_sel, null);

	    // Neither the cancel button nor the chat button has an icon.
	    Drawable icon_cancel=null;
	    
	    cancelButton=new TouchButton(getResources().getString(R.string.cancel), icon_cancel, background_std, background_sel, null);
	    // Starts disabled; run() enables it and sets its label on the first tick where the enabled
	    // state changes.
	    cancelButton.setEnabled(false);
	    
	    // Only networked games get a chat button, so chatButton stays null offline and every use
	    // checks for null.
	    if (player_remote != null) {
	    	Drawable icon_chat = null;
	    	
		    chatButton=new TouchButton(getResources().getString(R.string.chat), icon_chat, background_std, background_sel, null);
	    }
	    
	    // An opening is applied only to an offline game with no moves yet, so a restored game that
	    // already has moves is left as it is.
	    if (activity.getSettings().getOpening()!=null && player_remote==null && game.getBoard().moveCount()==0) {
	    	if (game.getSettings().getGameType()==GameType.STANDARD || game.getSettings().getGameType()==GameType.ANTI) {
	    		game.applyMoveString(activity.getSettings().getOpening());
	    		activity.postToast(getResources().getString(R.string.custom_opening_performed));
	    		
	    		// Marks the game so that onGameEnded posts no score for it.
	    		this.customOpeningPerformed=true;
	    	} else {
				activity.postToast(getResources().getString(R.string.custom_opening_unavailable));
	    	}
	    }
	}
    
    /**
     * Opens the chat dialog for a networked game. Sending is allowed only while both players are
     * active, the remote user is not blocked, and no blocking flag is set locally or in the
     * session.
     */
    public void showChat() {
		if (chat==null) {
			return;
		}
    	Player player_local=Player.findLocal(game.getPlayers());
    	Player player_remote=Player.findRemote(game.getPlayers());

    	boolean can_send=false;
		if (player_local!=null && player_remote!=null && player_local.isActive() && player_remote.isActive()) {
			can_send=true;
		}
		boolean remote_blocked = activity.getSettings().isUserBlocked(chat.getRemoteUserId());
		if (remote_blocked) {
			can_send=false;
		}
		// BLOCK_ALL or BLOCK_USER in the session's remote settings disables sending just as the
		// local chat setting does.
		if (activity.getSettings().isBlockChat() || game.getRemoteSettings().contains("BLOCK_ALL") || game.getRemoteSettings().contains("BLOCK_USER")) {
			can_send=false;
		}
	
		ChatDialog.showChatDialog(activity, chat, can_send, remote_blocked);
    }
    
    // This may be called during onPause by the dialog
    public void disconnect(boolean send_message, String reason) {
    	// Called for user quits, detaching, lost contact, timer failures and send failures, each
    	// with its own reason string.
    	game.quitLocalPlayer(send_message, reason);
    }
    
    public void resignGame(boolean send_message) {
    	boolean full_resign=false;
		// The comparison is on strings, so "1.41" and "1.50" qualify while "1.40" does not.
		if (activity.getGameId().compareTo("1.41")>=0) {
			// From 1.41 the opponent understands RESIGN; older versions are sent QUIT
			full_resign=true;
		}
    	game.resignLocalPlayer(send_message, full_resign);
    }
    
    public void quitRemotePlayer(boolean send_message, String reason) {
    	game.quitRemotePlayer(send_message, reason);
    }
    
    /**
     * Acts only after a game against a remote player is over: it stops multiplayer and continues
     * against the computer at the configured level, and marks the game so no score is posted.
     */
    public void startComputerGame() {
		if (game.isOverWithRemote()) {
			activity.stopMultiplayer();

			AppLog.debug("Game play on vs computer");
            game.replaceRemoteWithComputer("Android", activity.getSettings().getAiLevel());
            customOpeningPerformed = true;
		}
    }
    
    /**
     * Offline games, and games whose status is not 0, go straight to the intro. A running online
     * game instead sends a quit and sets quitRequested, and run() returns to the menu once the
     * status changes.
     */
    public void quitGame() {
    	if (Player.findRemote(game.getPlayers())==null) {
    		activity.showIntro(0);
    		return;
    	}
    	if (game.getStatus()!=0) {
    		activity.showIntro(0);
    		return;
    	}
    	disconnect(true, "quit");
    	quitRequested=true;
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
		AppLog.debug("GameView onAttachedToWindow");
    }
    
    @Override
    public void onDetachedFromWindow() {
    	// Only an online game is quit here (quitLocalPlayer needs a remote player), so an offline
    	// game in progress is saved as it stands.
    	disconnect(true, "detached");
    	Player player_local=Player.findLocal(game.getPlayers());
    	Player player_computer=Player.findComputer(game.getPlayers());
    	Player player_remote=Player.findRemote(game.getPlayers());
    	
    	// Online games stop multiplayer and are never saved.
    	if (player_remote != null) {
    		activity.stopMultiplayer();    		
    	} else {
    		// Saving needs a local player, the save setting turned on, a move made, status 0 and a
    		// nonzero move count; the next constructor reads the file back and then deletes it.
    		if (player_local != null && activity.getSettings().isSaveRestore() && game.isMoveMade() && game.getStatus()==0
    				&& game.getBoard().moveCount()>0) {
    			AppLog.debug("Saving single-player game");
    		
    			String filename;
    			if (player_computer!=null) {
    				filename="1PSavedGame";
    			} else {
    				filename="2PSavedGame";
    			}
    			
    			try {
    				ObjectOutputStream os = new ObjectOutputStream(
    						activity.openFileOutput(filename, Context.MODE_PRIVATE));
    				try {
    					game.saveToStream(os);
    				} finally {
    					os.close();
    				}
    			} catch (Exception e) {
    				AppLog.error(e, "Unable to save game");
    			}
    		}
    	}
    	
    	// After release the loaded sound ids can no longer be played.
    	soundPool.release();
    	AppLog.debug("GameView onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
    
	/**
	 * Key events are not consumed here, so they pass on to other handlers.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Buttons and the top info areas are checked first on every event. Only if none of them claims
	 * the touch and a local human is to move is the touch mapped to a board cell. ACTION_DOWN
	 * records the cell and whether the move there is legal, and ACTION_UP on the same cell queues
	 * pendingMove for run(). It returns false when it is not a local human's turn, so the event is
	 * not consumed.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
    	int px = (int)event.getX();
    	int py = (int)event.getY();
		    
    	// Any pressed button is released first, so a finger that slides off a button leaves it
    	// unpressed; ACTION_MOVE presses it again while the finger stays on it.
    	if (cancelButton!=null && cancelButton.isPressed()) {
    		cancelButton.setPressed(false);
    	} else if (replayButton!=null && replayButton.isPressed()) {
    		replayButton.setPressed(false);
    	} else if (chatButton!=null && chatButton.isPressed()) {
    		chatButton.setPressed(false);
    	}
    	
    	// Down and move events only highlight a button and consume the touch; the action itself
    	// happens on ACTION_UP.
    	if (event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE) {
        	if (cancelButton!=null && cancelButton.containsPoint(px, py)) {
        		cancelButton.setPressed(true);
				return true;
        	} else if (replayButton!=null && replayButton.containsPoint(px, py)) {
        		replayButton.setPressed(true);
				return true;
        	} else if (chatButton!=null && chatButton.containsPoint(px, py)) {
        		chatButton.setPressed(true);
				return true;
			} else if (topRect.contains(px, py)) {
				return true;
			} else if (gameIcon.getBounds().contains(px, py)) {
				return true;
			} else if (gameTypeIcon.getBounds().contains(px, py)) {
				return true;
        	}
        } else if (event.getAction()==MotionEvent.ACTION_UP) {
        	if (cancelButton!=null && cancelButton.containsPoint(px, py)) {
        		Player player_remote=Player.findRemote(game.getPlayers());
        		Player player_local=Player.findLocal(game.getPlayers());
        		
        		// Before any move in an offline game the button reads clear and starts the same
        		// game afresh; otherwise it leaves to the intro.
        		if (player_remote==null && player_local!=null && !game.isMoveMade()) {
        			// Restart game rather than display intro
        			activity.startGame(game.getSettings(), game.getPlayers(), activity.getGameId());
        		} else {
					activity.showIntro(0);
        		}
				return true;
        	} else if (replayButton!=null && replayButton.containsPoint(px, py)) {
        		// A row and column of -1 mark this as an undo request; run() acts on it only while
        		// a local human has the turn.
        		pendingReplay=new Move(game.getCurrentPlayer(), -1, -1);
				return true;
        	} else if (chatButton!=null && chatButton.containsPoint(px, py)) {
        		showChat();
				return true;
			} else if (topRect.contains(px, py)) {
		        GameInfoDialog.showGameInfo(activity, this, game);

				return true;
			} else if (gameIcon.getBounds().contains(px, py)) {
		        GameInfoDialog.showGameInfo(activity, this, game);

				return true;
			} else if (gameTypeIcon.getBounds().contains(px, py)) {
		        GameInfoDialog.showGameInfo(activity, this, game);

				return true;
        	}
        }
    	
    	if (game.getCurrentPlayer().getType()==PlayerType.HUMAN_LOCAL) {
		    // Division rounding down maps pixels to cells, so a touch left of or above the board
		    // gives -1. Cells outside 0..7 are rejected below.
		    int col = Math.floorDiv(px-boardRect.left, squareWidth);
		    int row = Math.floorDiv(py-boardRect.top, squareHeight);
		    
		    if (event.getAction()==MotionEvent.ACTION_DOWN) {
		    	touchLegal = false;
		    	// Touches are ignored while the session is busy. touchLegal only colours the
		    	// highlight; a release on an illegal cell still queues the move.
		    	if (col>=0 && row>=0 && col<8 && row<8 && !game.isBusy()) {
		    		touchedColumn=col;
		    		touchedRow=row;
		    			
		    		touchLegal = game.getBoard().isValidMove(game.getCurrentPlayer().getId(), col, row);
		    	}
		    } else if (event.getAction()==MotionEvent.ACTION_UP) {
		    	// A release on a different cell from the press queues nothing; for example, down
		    	// on column 2 row 3 and up on column 2 row 4.
		    	if (col==touchedColumn && row==touchedRow) {
		    		// The move is queued here and applied by the game thread
		    		if (!game.isBusy()) {
		    			pendingMove=new Move(game.getCurrentPlayer(), col, row);
		    		}
		    	}
		    	// Resetting to -1 removes the highlight in drawGame.
		    	touchedColumn=-1;
		    	touchedRow=-1;
		    }
		    
		    return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Formats milliseconds as minutes and zero-padded seconds, dropping the fraction: 125400 gives
     * 125 seconds and "2:05". Minutes are not capped, so 3600000 gives "60:00".
     */
    public String formatTime(long t) {
		NumberFormat minute_formatter = new DecimalFormat("00");
		
		int remaining = (int)(t/1000);
		return Integer.toString(remaining/60) + ":" + minute_formatter.format(remaining%60);
    }
    
    /**
     * Draws s at baseline y with text 14 units high, over a rounded box that spans from 15 units
     * above to 3 units below the baseline with 3 units of padding on each side. x is the left
     * edge, the right edge or the centre according to align. A color of 0 draws the text with no
     * box, which drawGame uses for a paused clock.
     */
    public final void drawTextBox(Canvas c, String s, int x, int y, Paint.Align align, int color) {
		paint.setTextSize(14.f*this.scale);
		paint.setTextAlign(align);
		
		int width=(int)paint.measureText(s);
		
		RectF r;
        float text_x;

		if (align==Paint.Align.LEFT) {
			r = new RectF(x, y-15.f*scale, x+width+6.f*scale, y+3.f*scale);
            text_x=x + 3.f*this.scale;
		} else if (align==Paint.Align.RIGHT) {
			r = new RectF(x-width-6.f*scale, y-15.f*scale, x, y+3.f*scale);
            text_x=x - 3.f*this.scale;
		} else {
			r = new RectF(x-width/2.f-3.f*scale, y-15.f*scale, x+width/2.f+3.f*scale, y+3.f*scale);
            text_x=x;
		}
		paint.setStyle(Paint.Style.FILL);
		if (color!=0) {
			paint.setColor(color);
			c.drawRoundRect(r, 4.f, 3.f, paint);
		}
		
		paint.setColor(Color.BLACK);
		
		c.drawText(s, text_x, y, paint);
    }

    /**
     * Maps a player type to its icon; any other type gives null.
     */
    public Drawable playerIcon(PlayerType ptype) {
    	if (ptype==PlayerType.HUMAN_LOCAL) {
        	return getResources().getDrawable(R.drawable.player_local);
    	} else if (ptype==PlayerType.HUMAN_REMOTE) {
        	return getResources().getDrawable(R.drawable.player_remote);
    	} else if (ptype==PlayerType.COMPUTER) {
        	return getResources().getDrawable(R.drawable.player_android);
    	} else {
    		return null;
    	}
    }
    
    /**
     * While false, run() keeps updating the game but skips redraws.
     */
    public void setActivityRunning(boolean running) {
		activityRunning=running;
	}
    
    /**
     * Called from run() when no message has arrived for over 20 seconds. If the device is online
     * and its network state has been unchanged for at least 20 seconds, the remote player is
     * treated as gone; otherwise the local player is disconnected, with a message sent only when
     * online.
     */
    public void handleLostContact(long since_last_received) {
    	NetworkMonitor monitor = activity.getNetworkStatus();
    	boolean online=monitor.isOnline();
    	long time_since_off_line = monitor.timeSinceChange();
    	
		if (online) {
			// Reported only while online, with both the length of the silence and how long the
			// network has been in its current state.
			game.reportLostContact(since_last_received, time_since_off_line);
		}
		
		if (online && time_since_off_line>=20000L) {
			AppLog.debug("Lost contact - assuming remote player has quit");
			// The quit message is sent only when the game id string compares at least "1.39".
			quitRemotePlayer(activity.getGameId().compareTo("1.39")>=0, "lost-contact");
		} else {
    		AppLog.debug("Lost contact - local player has no network or recently lost network");
    		disconnect(online, "no-network");
		}
    }
    
    /**
     * Paints one full frame from the session state and the rectangles set by surfaceChanged:
     * icons, clocks, the score bar, rating stars, the board with its flip animation and touch
     * highlight, the status bar, the buttons and the chat preview. It is called from redraw with a
     * locked canvas.
     */
    public void drawGame(Canvas c) {
        c.drawColor(MainActivity.colorDark);
        
		// These are the players with ids 1 (black, left side) and 2 (white, right side), whichever
		// of them is local or remote.
		Player player_local = Player.findById(game.getPlayers(), 1);
		Player player_remote = Player.findById(game.getPlayers(), 2);
		
        int scaled5 = (int)(5.f*this.scale);
        int scaled10 = (int)(10.f*this.scale);
        
        if (gameIcon!=null) {
        	gameIcon.draw(c);
        }
        if (gameTypeIcon!=null) {
        	gameTypeIcon.draw(c);
        }

        if (leftPlayerIcon!=null) {
        	leftPlayerIcon.draw(c);
        }
        if (rightPlayerIcon!=null) {
        	rightPlayerIcon.draw(c);
        }

		boolean portrait_orientation=c.getHeight() > c.getWidth();

        // Untimed games show the running game clock; timed games show each player's remaining
        // time, clamped at 0.
        if (!game.isTimed()) {
        	String counter_text=MessageFormat.format(getResources().getString(R.string.time_mf), formatTime(game.getClockTime()));
        	if (portrait_orientation) {
            	drawTextBox(c, counter_text, centerTimeX, statusTextY, Paint.Align.RIGHT, MainActivity.colorAccent);
        	} else {
            	drawTextBox(c, counter_text, centerTimeX, statusTextY, Paint.Align.CENTER, MainActivity.colorAccent);
        	}
        } else {
        	long remaining_time;
        	int local_color;
        	
        	remaining_time=Math.max(0, game.getRemainingTime(player_local));
        	if (game.getStatus()!=0 || game.getCurrentPlayer()==player_local) {
        		// With under 10 seconds left, for example 9500 ms, the box turns red.
        		if (remaining_time<10000) {
        			local_color=Color.RED;
        		} else {
        			local_color=MainActivity.colorAccent;
        		}
        	} else {
        		// clock is paused while the other player has the turn
        		local_color=0;
        	}
            drawTextBox(c, formatTime(remaining_time), leftTimeX, statusTextY, Paint.Align.LEFT, local_color);

        	remaining_time=Math.max(0, game.getRemainingTime(player_remote));
        	if (game.getStatus()!=0 || game.getCurrentPlayer()==player_remote) {
        		if (remaining_time<10000) {
        			local_color=Color.RED;
        		} else {
        			local_color=MainActivity.colorAccent;
        		}
        	} else {
        		// clock is paused while the other player has the turn
        		local_color=0;
        	}
            drawTextBox(c, formatTime(remaining_time), rightTimeX, statusTextY, Paint.Align.RIGHT, local_color);
        }
			
		paint.setTextAlign(Paint.Align.LEFT);
		
		// Age in milliseconds of the last inbound message; over 10000 shows the lag icon beside a
		// remote human who is still playing.
		long since_last_msg=activity.getMessageQueue().getInboundAge();
		
		paint.setTextSize(14.f*this.scale);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MainActivity.colorLight);
        c.drawRect(topRect, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		c.drawLine(topRect.left, topRect.top, topRect.right, topRect.top, paint);
		paint.setColor(Color.DKGRAY);
		c.drawLine(topRect.left, topRect.bottom, topRect.right, topRect.bottom, paint);
		
    	paint.setColor(Color.BLACK);
		blackCounter.setBounds(leftIndicatorRect);
		blackCounter.draw(c);
    	// A quit takes precedence over the lag icon, and either one is drawn on top of the
    	// counter.
    	if (player_local.getState()==PlayerState.QUIT) {
    		quitIcon.setBounds(leftIndicatorRect);
    		quitIcon.draw(c);
    	} else if (player_local.getState()==PlayerState.PLAYING && player_local.getType()==PlayerType.HUMAN_REMOTE 
    			&& since_last_msg>10000L) {
        	
			lagIcon.setBounds(leftIndicatorRect);
			lagIcon.draw(c);
    	}   
		whiteCounter.setBounds(rightIndicatorRect);
		whiteCounter.draw(c);
    	if (player_remote.getState()==PlayerState.QUIT) {
    		quitIcon.setBounds(rightIndicatorRect);
    		quitIcon.draw(c);
    	} else if (player_remote.getState()==PlayerState.PLAYING && player_remote.getType()==PlayerType.HUMAN_REMOTE 
    			&& since_last_msg>10000L) {
        	
			lagIcon.setBounds(rightIndicatorRect);
			lagIcon.draw(c);
    	}   
        
		paint.setStyle(Paint.Style.FILL);
		String blackCount=SCORE_FORMAT.format(game.getBoard().discCount(1));
		String whiteCount=SCORE_FORMAT.format(game.getBoard().discCount(2));
		
		String leftName=player_local.getName() + " " + formatPlayerSuffix(player_local);
		String rightName=player_remote.getName() + " " + formatPlayerSuffix(player_remote);
		
		Rect bounds=topRect;
		
		if (portrait_orientation) {
			int baseline=bounds.bottom - bounds.height()/3;
			
			// Align the score that is next to each player's counter next to their name
			String combined=blackCount + " " + leftName;
			
			// Each name-and-score string is squeezed horizontally to fit a third of the bar: a 300
			// px string in a 720 px bar gets scale 240/300 = 0.8, and shorter strings keep scale
			// 1.
			float scale_factor=Math.min(1.f, bounds.width()/3.f/paint.measureText(combined));
			
			paint.setTextScaleX(scale_factor);
			c.drawText(combined, leftIndicatorRect.right + scaled5, baseline, paint);
			
			combined=rightName + " " + whiteCount;
			
			scale_factor=Math.min(1.f, bounds.width()/3.f/paint.measureText(combined));

			paint.setTextScaleX(scale_factor);
			// Measured after setTextScaleX, so the right-hand string ends scaled5 pixels before
			// the right counter.
			c.drawText(combined, rightIndicatorRect.left - scaled5 - paint.measureText(combined), baseline, paint);

		} else {
			// In landscape the names sit on a lower line, each allowed half the bar width, and the
			// scores sit on a line a third of the way down, beside the counters.
			int baseline=bounds.bottom - bounds.height()/6;
			
			float scale_factor=Math.min(1.f, bounds.width()/2.f/paint.measureText(leftName));
			
			paint.setTextScaleX(scale_factor);
			c.drawText(leftName, bounds.left + scaled5, baseline,  paint);
			
			scale_factor=Math.min(1.f, bounds.width()/2.f/paint.measureText(rightName));
			
			paint.setTextScaleX(scale_factor);
			float text_width=paint.measureText(rightName);
			c.drawText(rightName, bounds.right - scaled5 - text_width,  baseline, paint);
			
			baseline=bounds.top + bounds.height()/3;
			text_width=paint.measureText(whiteCount);
			c.drawText(whiteCount, rightIndicatorRect.left  - scaled5 - text_width, baseline, paint);
			c.drawText(blackCount, leftIndicatorRect.right + scaled5, baseline, paint);

		}
		
		// Resetting the stretch keeps later text at normal width.
		paint.setTextScaleX(1.f);
		
		// Stars or the not-ranked note appear only when either player is a remote human.
		if (player_local.getType()==PlayerType.HUMAN_REMOTE || player_remote.getType()==PlayerType.HUMAN_REMOTE) {
			if (game.getSettings().isRated()) {
				if (leftStar!=null) {
					leftStar.draw(c);
				}
				if (rightStar!=null) {
					rightStar.draw(c);
				}
			} else {
				String not_ranked= getResources().getString(R.string.not_ranked);
				// Centred above the board, 13 units over its top edge.
				c.drawText(not_ranked, (getWidth()-paint.measureText(not_ranked))/2, boardRect.top - (int)(13.f*this.scale), paint);
			}
		}
         
        // Draw the grid lines
        paint.setStyle(Paint.Style.FILL);
    	paint.setColor(MainActivity.colorAccent);
    	// Board background fill; the lines are drawn afterwards for n = 0 to 8, nine in each
    	// direction, so the outer edges are included.
    	c.drawRect(boardRect.left, boardRect.top, boardRect.right, boardRect.bottom, paint);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        for (int n=0; n<=8; n++) {
    		c.drawLine(boardRect.left+squareWidth*n, boardRect.top, boardRect.left+squareWidth*n, boardRect.bottom, paint);
    		c.drawLine(boardRect.left, boardRect.top+squareHeight*n, boardRect.right, boardRect.top+squareHeight*n, paint);
        }

        // Discs take three quarters of a cell, for example 62x62 in an 83x83 cell, and are centred
        // in it.
        int counterWidth=squareWidth*3/4;
        int counterHeight=squareHeight*3/4;
        
        int tab;
        int animation;
        
		for (int row=0; row<8; row++) {
			for (int col=0; col<8; col++) {
				tab = game.getBoard().cellAt(col, row);
				animation = game.getBoard().flipCountAt(col, row);

				// While flipping, the counter shrinks and then grows again showing the new colour
				int width=counterWidth;
				// Flip counts above 3 draw the colour opposite to the stored cell value, growing
				// back: 4 gives a third of full width, 5 gives two thirds, and 6 or more full
				// width. Counts 1 to 3 shrink the stored colour: 1 gives two thirds, 2 one third,
				// and 3 zero.
				if (animation>3) {
                    if (tab==1) {
                        tab=2;
                    } else if (tab==2) {
                        tab=1;
                    }
					if (animation<6) {
					    width=(int)(counterWidth*((animation-3.f)/3.f));
					}
				} else if (animation > 0) {
					width*=(3.f-animation)/3.f;
				}
				// x centres the narrowed disc in its cell so it shrinks toward the middle; the
				// height stays fixed.
				int x = boardRect.left + col*squareWidth+(squareWidth-width)/2;
				int y = boardRect.top + row*squareHeight+(squareHeight-counterHeight)/2;
				int right=x+width;
				int bottom=y+counterHeight;
				
				// A negative cell value fills the whole square with the paint's current colour,
				// which is black from the grid lines.
				if (tab<0) {
                    paint.setStyle(Paint.Style.FILL);
                    
                    c.drawRect(boardRect.left+col*squareWidth,boardRect.top+row*squareHeight,boardRect.left+(col+1)*squareWidth,boardRect.top+(row+1)*squareHeight,paint);
				} else if (tab==1) {
					blackCounter.setBounds(x, y, right, bottom);
	                blackCounter.draw(c);
				} else if (tab==2) {
					whiteCounter.setBounds(x, y, right, bottom);
	                whiteCounter.draw(c);
				}
			}
		}
        
		// The touch highlight shows only while the game runs and a local human is to move; it is
		// drawn 1 pixel inside the grid lines.
		if (game.getStatus()==0 && game.getCurrentPlayer().getType()==PlayerType.HUMAN_LOCAL) {
            if (touchedColumn>=0 && touchedRow>=0 && touchedColumn<8 && touchedRow<8) {
                int x = boardRect.left+touchedColumn*squareWidth;
                int y = boardRect.top+touchedRow*squareHeight;
            
                paint.setStyle(Paint.Style.FILL);
                if (touchLegal) {
                    paint.setColor(COLOR_GREEN);
                } else {
                    paint.setColor(COLOR_RED);
                }
                c.drawRect(x+1, y+1, x+squareWidth-1, y+squareHeight-1, paint);
            }
        }
		
        paint.setStyle(Paint.Style.FILL);
		paint.setColor(MainActivity.colorLight);
        c.drawRect(bottomRect, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		c.drawLine(bottomRect.left, bottomRect.top, bottomRect.right, bottomRect.top, paint);
		paint.setColor(Color.DKGRAY);
		c.drawLine(bottomRect.left, bottomRect.bottom, bottomRect.right, bottomRect.bottom, paint);		
		
        paint.setStyle(Paint.Style.FILL);
    	paint.setColor(Color.BLACK);
    	paint.setTextSize(15.f*this.scale);
    	int baseline=bottomRect.bottom - bottomRect.height()/3;
		// Status 0 shows whose turn it is unless the session is busy; 1 and 2 show the winner by
		// disc colour, -1 a draw, -2 a void game, and any other value an unknown winner.
		if (game.getStatus()==0) {
	    	if (!game.isBusy() && game.getCurrentPlayer().getId()==1) {
				blackCounter.setBounds(turnIndicatorRect);
				blackCounter.draw(c);
				c.drawText(getResources().getString(R.string.black_to_play), bottomRect.left+scaled10+turnIndicatorRect.width(), baseline, paint);
	    	} else if (!game.isBusy() && game.getCurrentPlayer().getId()==2) {
				whiteCounter.setBounds(turnIndicatorRect);
				whiteCounter.draw(c);
				c.drawText(getResources().getString(R.string.white_to_play), bottomRect.left+scaled10+turnIndicatorRect.width(), baseline, paint);
	    	}
		}	else if (game.getStatus()==1) {
			blackCounter.setBounds(turnIndicatorRect);
			blackCounter.draw(c);
			c.drawText(getResources().getString(R.string.black_won), bottomRect.left+scaled10+turnIndicatorRect.width(), baseline, paint);
		}	else if (game.getStatus()==2) {
			whiteCounter.setBounds(turnIndicatorRect);
			whiteCounter.draw(c);
			c.drawText(getResources().getString(R.string.white_won), bottomRect.left+scaled10+turnIndicatorRect.width(), baseline, paint);
		}	else if (game.getStatus()==-1) {
			c.drawText(getResources().getString(R.string.game_draw), bottomRect.left+scaled5, baseline, paint);
		}	else if (game.getStatus()==-2) {
			c.drawText(getResources().getString(R.string.game_void), bottomRect.left+scaled5, baseline, paint);
		}	else {
			c.drawText(getResources().getString(R.string.winner_unknown), bottomRect.left+scaled5, baseline, paint);
		}
        
        if (cancelButton!=null) {
        	cancelButton.draw(c);
        }
        if (replayButton!=null) {
        	replayButton.draw(c);
        }
        // The chat strip exists only in networked games, after surfaceChanged has sized it.
        if (chatButton!=null && chatRect!=null) {
    		paint.setStyle(Paint.Style.FILL);
    		paint.setColor(MainActivity.colorLight);
            c.drawRect(chatRect, paint);

    		paint.setStyle(Paint.Style.STROKE);
    		paint.setColor(Color.DKGRAY);
    		c.drawRect(chatRect, paint);
    		
            paint.setStyle(Paint.Style.FILL);
        	paint.setColor(Color.BLACK);
        	
			if (chat!=null && chat.size()>0) {
				// Shows the newest message, cut to 24 characters plus an ellipsis.
				String chatMessage = chat.joinTail(1, ' ');
				if (chatMessage.length() > 24) {
					chatMessage = chatMessage.substring(0, 24) + "...";
				}
	        	c.drawText(chatMessage, chatRect.left+5.f*this.scale, chatRect.bottom-(chatRect.height()/4.f), paint);
			}
			
			chatButton.draw(c);
        }
	}

	/**
	 * Reacts to the session reporting a quit; the player and reason arguments are not used.
	 */
	@Override
	public void onPlayerQuit(Player player, String reason) {
		NetworkMonitor monitor = activity.getNetworkStatus();
		// Only quit locally when offline or the network changed recently
		if (monitor.isOnline() && monitor.timeSinceChange() > 20000L) {
			return;
		}
		game.quitLocalPlayer(false, null);
	}

	/**
	 * Refreshes the rating stars; stars already loaded are kept, so only missing ones are looked
	 * up.
	 */
	@Override
	public void onPlayersUpdated() {
		updateRatingStars();
	}

	/**
	 * Runs when the session reports the end of the game. It requests a screen update, toasts the
	 * winner, then posts a score against the computer or an outcome against a remote player,
	 * unless customOpeningPerformed is set.
	 */
	@Override
	public void onGameEnded() {
    	Player player_local = Player.findLocal(game.getPlayers());
    	Player player_remote = Player.findRemote(game.getPlayers());
    	Player player_computer = Player.findComputer(game.getPlayers());
    	
		activity.postScreenUpdate();
		
		// Outcome codes passed to postGameOutcome are 2 for a local win, 1 for a draw, 0 for a
		// loss and -2 for a void game; a positive status is the winner's player id.
		int outcome=0;
		if (game.getStatus()>0) {
			Player player_winner=Player.findById(game.getPlayers(), game.getStatus());
			if (player_winner!=null) {
				MessageFormat format = new MessageFormat(getResources().getString(R.string.player_has_won));
				String text = format.format(new Object[]{player_winner.getName()});

				activity.postToast(text);
				
				if (player_winner.getType()==PlayerType.HUMAN_LOCAL) { 
					outcome=2;
				} else {
					outcome=0;
				}
			}
		} else if (game.getStatus()==-1) {
			outcome=1;
		} else if (game.getStatus()==-2) {
			outcome=-2;	
		}
		
		if (!customOpeningPerformed) {
			if (player_local != null && player_computer != null) {
				// A game against the computer that the local player resigned or quit posts
				// nothing.
				if (player_local.getState()==PlayerState.RESIGNED || player_local.getState()==PlayerState.QUIT) {
					return;
				}
	
				long elapsed_time = game.getClockTime();
				
				// Disc margin from the local side: for example, 40 to 24 gives 16, and it is
				// negative when the computer won.
				int difference = game.getBoard().discCount(player_local.getId()) - game.getBoard().discCount(player_computer.getId());
				
				// It stays -1 for the row type, so nothing is posted. For example, an anti game
				// against level 3 has level id 13.
				int level_id = -1;
				// Set game-specific level ids here
				if (game.getSettings().getGameType()==GameType.STANDARD) {
					level_id = player_computer.getRating();
				} else if (game.getSettings().getGameType()==GameType.ANTI) {
					level_id = player_computer.getRating() + 10;
				} else if (game.getSettings().getGameType()==GameType.BLACKHOLE) {
					// A rating of 3 gives id 3 for standard and 8 for black hole.
					level_id = player_computer.getRating() + 5;
				}
				
				// Negated so that a shorter game scores higher: 90000 ms gives -90000, which beats
				// -120000.
				int time_score=(int)-elapsed_time;
				
				// The description reads black discs, white discs, then the clock, for example
				// "40-24 3:15".
				String game_description=game.getBoard().discCount(1)+"-"+game.getBoard().discCount(2);

				game_description+=" "+formatTime(elapsed_time);

				if (level_id>=0) {
					activity.postScore(difference, time_score, game_description, level_id);
				}
			} else if (player_local != null && player_remote!= null) {
				int difference = game.getBoard().discCount(player_local.getId()) - game.getBoard().discCount(player_remote.getId());

				// Sends the outcome, the disc margin, both ratings and skills, and the remote
				// player's timestamp, the same value that is cast to int for chat and blocking
				// checks.
				activity.postGameOutcome(outcome, difference, player_local.getRating(), player_remote.getRating(), player_local.getSkill(), player_remote.getSkill(), player_remote.getTimestamp());
			}
		}
		AppLog.debug("game over: winner=" + game.getStatus() + " outcome=" + outcome);
	}

	/**
	 * Only logs the finished move.
	 */
	@Override
	public void onMoveCompleted(Move move, boolean multi) {
		AppLog.debug("Player " + move.getPlayer().getName() + " move " + move.getCol() + "," + move.getRow() + " complete");
	}

	/**
	 * Plays one sound for player 1's moves and another for player 2's, when sound is enabled.
	 */
	@Override
	public void onMoveApplied(Move move, boolean multi) {

		if (activity.getSettings().isSoundEnabled()) {
			if (move.getPlayer().getId()==1) {
    			playSound(boink1SoundId);
			} else if (move.getPlayer().getId()==2) {
    			playSound(boink2SoundId);
			}
		}
	}

	/**
	 * Toasts that the named player had no legal move.
	 */
	@Override
	public void onPlayerSkipped(Player player) {
		MessageFormat format = new MessageFormat(getResources().getString(R.string.player_could_not_move));
		String text = format.format(new Object[]{player.getName()});

		activity.postToast(text);
	}
	
	/**
	 * Returns the computer's level name in parentheses only when a local player is in the game,
	 * and an empty string otherwise, which leaves a trailing space after the name in drawGame.
	 */
	public final String formatPlayerSuffix(Player player) {
		if (Player.findLocal(game.getPlayers())!=null && player.getType()==PlayerType.COMPUTER) {
			String s = "(";
			int skill=player.getRating();
			s+=activity.getAiLevelName(skill);
			s+=")";
			return s;
		} else {
			return "";
		}
	}

	/**
	 * Adds an incoming chat line and plays the message sound, unless chat is null in a
	 * non-networked game, all chat is blocked, or the sender is blocked.
	 */
	@Override
	public void onPlayerMessage(Player p, String message) {
		if (chat != null) {
			if (activity.getSettings().isBlockChat()) {
				AppLog.debug("messaging is blocked, ignore");
				return;
			}
			
			if (activity.getSettings().isUserBlocked((int)p.getTimestamp())) {
				AppLog.debug("messaging is from a blocked user, ignore");
				return;
			}
			
			chat.add(p.getName(), message);
			playSound(messageSoundId);
		}
	}
	
	/**
	 * Shows the intro screen; scheduleReturnToMenu posts this call from the game thread.
	 */
	public final void returnToMenu() {
    	activity.showIntro(0);
	}
	
	// Returns to the menu on the UI thread
	public final void scheduleReturnToMenu() {
		handler.post(()-> this.returnToMenu());
	}

	/**
	 * Game thread body. After a half-second pause it loops about every 50 ms until running is
	 * false, the thread is interrupted, or this thread is no longer the current one. Each tick
	 * updates the session, refreshes button states, redraws, and applies at most one queued move,
	 * undo or computer move. For online games it also checks the send and receive timers, clock
	 * changes and outgoing messages.
	 */
	@Override
	public void run() {
    	Player player_local=Player.findLocal(game.getPlayers());
    	Player player_remote=Player.findRemote(game.getPlayers());

		// With no local player the game is only watched, and the cancel button stays enabled.
		boolean observing=player_local==null;
		
		try {
			// surfaceCreated sets running only after start(), so the loop condition is checked
			// after this pause; an interrupt during it is ignored.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
        long realtime_last=System.currentTimeMillis();
        int sleep_time=0;
        int iteration=0;
        long step_start=realtime_last;
		while (running) {
			// Run the loop roughly every 50ms
			long delay=50-(System.currentTimeMillis()-realtime_last);
			// For example, a tick that started 20 ms ago sleeps 30 ms, and a tick already past 50
			// ms runs again at once.
			if (delay>0) {
				try {
					Thread.sleep(delay);
					sleep_time+=delay;
				} catch (InterruptedException e) {
					AppLog.debug("Exit thread : interrupted");
					return;
				}
			}
			realtime_last=System.currentTimeMillis();
			
			// Every 128 ticks it logs the average tick length and sleep, then restarts the counts.
			if (++iteration>=128) {
				AppLog.debug("Thread step_time=" + (int)(realtime_last-step_start)/iteration + " sleep_time=" + sleep_time/iteration);
				sleep_time=0;
				iteration=0;
				step_start=realtime_last;
			}
			
			// surfaceDestroyed clears thread and a later surfaceCreated replaces it, so an old
			// thread stops here.
			if (Thread.currentThread() != thread) {
				AppLog.debug("Exit thread : destroyed");
				return;
			}
			
			game.update();
			
			// Undo is offered only on a local human's turn when the session allows it.
			replayButton.setEnabled(game.getCurrentPlayer().getType()==PlayerType.HUMAN_LOCAL && game.canUndo());
			
			boolean cancel_enabled=observing || game.getStatus()!=0 || game.canCancel();
			// The label is set only when the enabled state flips: cancel after a move, clear
			// before any move, and done once the game is over.
			if (cancelButton.isEnabled()!=cancel_enabled) {
				cancelButton.setEnabled(cancel_enabled);
				if (game.getStatus()==0) {
					if (game.isMoveMade()) {
						cancelButton.setText(getResources().getString(R.string.cancel));
					} else {
						cancelButton.setText(getResources().getString(R.string.clear));
					}
				} else {
					cancelButton.setText(getResources().getString(R.string.done));
				}
			}
			
			// While the activity is not running the game still advances but nothing is drawn.
			if (activityRunning) {
				redraw();
			}
			
			if (game.getStatus()!=0 && quitRequested) {
				activity.drainMessages();
				
				scheduleReturnToMenu();
				
				return;
			}
			
			// At most one action per tick, tried in this order; a queued move or undo waits while
			// it is not a local human's turn.
			if (game.getCurrentPlayer().getType()==PlayerType.HUMAN_LOCAL && pendingMove!=null) {
				game.makeMove(pendingMove);
				pendingMove=null;
			} else if (game.getCurrentPlayer().getType()==PlayerType.HUMAN_LOCAL && pendingReplay!=null) {
				replayButton.setEnabled(false);
				game.undoMove();
				pendingReplay=null;
			} else if (game.getCurrentPlayer().getType()==PlayerType.COMPUTER) {
				// The computer moves only once getElapsedTime exceeds 750 and the session is not
				// busy.
				if (game.getElapsedTime()>750 && !game.isBusy()) {
					game.makeComputerMove();
				}
			} else if (game.getCurrentPlayer().getType()==PlayerType.HUMAN_LOCAL && fastComputerMoves
					&& game.getElapsedTime()>750 && !game.isBusy()) {
				// The computer plays for the local player as well
				game.makeComputerMove();
			}
				
			if (player_remote != null && game.getStatus()==0) {
    			GameConnection msg_queue = activity.getMessageQueue();
    			long outbound_idle=msg_queue.getOutboundIdle();
				// More than 13333 ms since the last send disconnects, sending a message.
				if (outbound_idle>13333L) {
					AppLog.debug("Too long since last sent message " + outbound_idle);
			  		disconnect(true, "message-timer");
				}
				
				// Detect changes of the local clock
				long current_offset = SystemClock.elapsedRealtime() - System.currentTimeMillis();
    			// A jump of over one second in the wall clock relative to the monotonic clock,
    			// such as a change of the device time, disconnects.
    			long offset_difference = Math.abs(current_offset-localClockOffset);
    			localClockOffset=current_offset;
    				
    			if (offset_difference>1000) {
    				AppLog.debug("Possible modification of local time " + offset_difference);
			  		disconnect(true, "local-time-mod");
    			}

				long since_last_received=msg_queue.getInboundAge();
    			// Silence of over 20 seconds goes to handleLostContact, which decides which side
    			// quits.
    			if (since_last_received>20000L) {
    				AppLog.debug("Too long since last received message " + since_last_received);
    				handleLostContact(since_last_received);
    			}
			}
			
			// A failed send quits locally without trying to send another message.
			if (player_remote != null && !activity.sendPendingMessages()) {
				AppLog.debug("Could not send outgoing message");
				disconnect(false, "send-error");
			}
		}
	}
	
	/**
	 * Last measured elapsedRealtime minus currentTimeMillis; written by the constructor and by
	 * each online tick of run().
	 */
	public long localClockOffset;
	
	public final void playSound(int soundId) {
		// Don't play sounds while no surface is available
		if (activity.getSettings().isSoundEnabled() && running) {
			// Plays at half volume on both channels, with priority 0, no loop and normal rate.
			soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
		}
	}
	
	/**
	 * Synchronized so that only one thread draws at a time. It skips drawing when not running or
	 * when the surface is invalid, and posts the canvas only if lockCanvas returned one.
	 */
	public final synchronized void redraw() {
		if (!running || !surfaceHolder.getSurface().isValid()) {
			return;
		}
		
		try {
	        Canvas c;
	        c = surfaceHolder.lockCanvas();
	        if (c != null) {
	        	drawGame(c);
	        	surfaceHolder.unlockCanvasAndPost(c);
	        }
		} catch (IllegalStateException e) {
			// The surface was destroyed, so stop drawing
			running=false;
		} catch (IllegalArgumentException e) {
			// The surface was already released
			running=false;
		}
	}
	
	/**
	 * Recomputes the scale and every rectangle from the new size. Portrait stacks the icons, score
	 * bar, board, status bar, buttons and chat vertically; landscape puts the board on the left
	 * and a side panel to its right.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	AppLog.info("surfaceChanged " + w + "x" + h);

		// For example, 1280x720 or 720x1280 both give 720/320 = 2.25.
		this.scale=Math.min(w, h)/320.0f;
    	
    	int small_width=(int)(12*scale);
    	int big_width=(int)(120*scale);
    	int small_height=(int)(36*scale);
    	int zoom_height=(int)(2*scale);
        int menu_margin=(int)(5*scale);
        int margin=(int)(10*scale);
        
        int orientation=getResources().getConfiguration().orientation;

        if (orientation==Configuration.ORIENTATION_PORTRAIT) {
	        int dialogMargin=(int)(75.f*this.scale);
	        int buttonHeight=(int)(30.f*this.scale);

	        // Space kept below the board for the status bar, plus one more button row in online
	        // games.
	        int boardMargin=margin+buttonHeight;
	        if (Player.findRemote(game.getPlayers()) != null) {
	        	boardMargin += menu_margin+buttonHeight;
	        }
	        
	        int right = w-small_width;
	        // Worked example at 720x1280: scale 2.25 and small_width 27, so cells are at most
	        // (720-54)/8 = 83 px wide.
	        int maxSquareEdge=(w-small_width*2)/8;
	        
	        squareWidth=maxSquareEdge;
	        
        	// Height fits what is left after the 168 px top margin and the 89 px bottom margin
        	// (167 online): (1280-168-89)/8 = 127, capped to 83.
        	squareHeight=(h-dialogMargin-boardMargin)/8;
	        if (squareHeight>maxSquareEdge) {
	        	squareHeight=maxSquareEdge;
	        }
	        // Cells are never wider than 5/4 of their height; at 83 high the limit is 103, so the
	        // width stays 83.
	        if (maxSquareEdge>squareHeight*5/4) {
   	        	squareWidth=squareHeight*5/4;
	        }

	        // Centres the board: 360 - 4*83 = 28, giving boardRect from (28,168) to (692,832).
	        int indent=w/2 - squareWidth*4;
	        
	        boardRect=new Rect(indent, dialogMargin, indent+squareWidth*8, squareHeight * 8 + dialogMargin);
	        
	        int gametype_indent;
	        // Untimed games show the game icon at top left with the type icon after it; timed
	        // games give the icon empty bounds, so onTouch never hits it, and centre the type
	        // icon.
	        if (!game.isTimed()) {
		        gameIcon.setBounds(small_width, zoom_height, small_width+small_height, zoom_height+small_height);
		        gametype_indent=gameIcon.getBounds().width()+menu_margin+small_width; 
	        } else {
		        gameIcon.setBounds(new Rect());
		        gametype_indent=(getWidth()-big_width)/2;
	        }
	        gameTypeIcon.setBounds(gametype_indent, zoom_height, gametype_indent+big_width, zoom_height+small_height);
	        
        	// The score bar sits one button height above the board, with menu_margin between them.
        	topRect= new Rect(0, boardRect.top - buttonHeight - menu_margin, 
        			w, boardRect.top - menu_margin);
        	
        	// Counter squares are two thirds of a button height, for example 44 px for a 67 px
        	// button, centred vertically in their bar.
        	int indicatorEdge=(buttonHeight*2)/3;
        	
        	leftIndicatorRect=new Rect(topRect.left + menu_margin, topRect.centerY()-indicatorEdge/2, topRect.left + menu_margin + indicatorEdge, topRect.centerY()+indicatorEdge/2);
        	rightIndicatorRect=new Rect(topRect.right - menu_margin - indicatorEdge, topRect.centerY()-indicatorEdge/2, topRect.right - menu_margin, topRect.centerY()+indicatorEdge/2);

        	leftPlayerIcon.setBounds(leftIndicatorRect);
        	rightPlayerIcon.setBounds(rightIndicatorRect);
        	
        	int top=boardRect.bottom + menu_margin;
        	int bottom=top + buttonHeight;
        	bottomRect=new Rect(0, top, getWidth(), bottom);
        	turnIndicatorRect=new Rect(bottomRect.left + menu_margin, bottomRect.centerY()-indicatorEdge/2, 
        			bottomRect.left + menu_margin + indicatorEdge, bottomRect.centerY() + indicatorEdge/2);

        	// Clock boxes sit 15 units above the score bar.
        	statusTextY=topRect.top - (int)(15*scale);
        	centerTimeX=topRect.right - (int)(40*scale);
        	leftTimeX=topRect.left + (int)(30*scale);
        	rightTimeX=topRect.right - (int)(30*scale);

	        int tts_top = top + zoom_height;
	        int tts_bottom = bottom - zoom_height;
	        
        	// Replay and cancel share the same bounds at the right of the status bar, three cells
        	// wide.
        	replayButton.setBounds(new Rect(bottomRect.right - 3*squareWidth - menu_margin, tts_top, 
        			bottomRect.right - menu_margin, tts_bottom));
        	// Button text is half the button height.
        	replayButton.setTextSize(replayButton.getBounds().height()/2.f);
            
            if (cancelButton!=null) {
            	cancelButton.setBounds(new Rect(bottomRect.right - 3*squareWidth - menu_margin, tts_top, 
            			bottomRect.right - menu_margin, tts_bottom));
            	cancelButton.setTextSize(cancelButton.getBounds().height()/2.f);
            }
            
            if (chatButton!=null) {
	            // The chat button and strip form one more row below the status bar, with the
	            // button two cells wide.
	            tts_top = bottom + menu_margin;
	            tts_bottom = tts_top+buttonHeight;
	        	chatButton.setBounds(new Rect(small_width, tts_top,
	        			small_width + 2*squareWidth, tts_bottom));
	        	chatButton.setTextSize(chatButton.getBounds().height()/2.f);
	        	
	        	chatRect=new Rect(small_width+2*squareWidth + menu_margin, tts_top, 
    					right, tts_bottom);
            }
        } else {
	        int buttonHeight=(int)(30.f*this.scale);

        	// Landscape at 1280x720 gives (720-54)/8 = 83 px square cells, with the board from
        	// (27,27) to (691,691).
        	squareHeight=(h-small_width*2)/8;
        	squareWidth=squareHeight;
        	
	        int indent=small_width;
        	
        	boardRect=new Rect(indent, indent, indent+squareWidth*8, squareHeight * 8 + indent);

        	// The panel to the right of the board
        	int panel_left=small_width*2+boardRect.width();
        	int panel_right=w-small_width;
        	// Starts below the icon row plus another 40 units.
        	int panel_top=(int)(boardRect.top + small_height + 40*scale);
        	
        	topRect=new Rect(panel_left, panel_top, panel_right, panel_top + buttonHeight*2);
			
        	int indicatorEdge=(buttonHeight*2)/3;
        	// The counter row is centred half a button down in a bar two buttons high.
        	int yOffset=topRect.top+buttonHeight/2;
        	
        	leftIndicatorRect=new Rect(topRect.left + menu_margin, yOffset-indicatorEdge/2, topRect.left + menu_margin + indicatorEdge, yOffset+indicatorEdge/2);
        	rightIndicatorRect=new Rect(topRect.right - menu_margin - indicatorEdge, yOffset-indicatorEdge/2, topRect.right - menu_margin, yOffset+indicatorEdge/2);

        	leftPlayerIcon.setBounds(leftIndicatorRect);
        	rightPlayerIcon.setBounds(rightIndicatorRect);

        	int fit_left=topRect.left;
			int top=boardRect.top;
        	gameTypeIcon.setBounds(fit_left, top, fit_left + big_width, top + small_height);
	        gameIcon.setBounds(panel_right-small_height, top, panel_right, top + small_height);
        	
        	// The status bar ends at the board's bottom edge; the replay and cancel buttons sit
        	// one row above it.
        	bottomRect=new Rect(panel_left, boardRect.bottom-buttonHeight, panel_right, boardRect.bottom);
        	turnIndicatorRect=new Rect(bottomRect.left + menu_margin, bottomRect.centerY()-indicatorEdge/2, 
        			bottomRect.left + menu_margin + indicatorEdge, bottomRect.centerY() + indicatorEdge/2);
        	
        	statusTextY=topRect.top - margin;
        	centerTimeX=topRect.centerX();
        	leftTimeX=topRect.left + (int)(30*scale);
        	rightTimeX=topRect.right - (int)(30*scale);
        	
	        int tts_top = bottomRect.top - buttonHeight + zoom_height;
	        int tts_bottom = bottomRect.top - zoom_height;
	        
        	replayButton.setBounds(new Rect(bottomRect.right - 3*squareWidth, tts_top, 
        			bottomRect.right, tts_bottom));
        	replayButton.setTextSize(replayButton.getBounds().height()/2.f);
            
            if (cancelButton!=null) {
            	cancelButton.setBounds(new Rect(bottomRect.right - 3*squareWidth, tts_top, 
            			bottomRect.right, tts_bottom));
            	cancelButton.setTextSize(cancelButton.getBounds().height()/2.f);
            }

            if (chatButton!=null) {
            	// The chat strip sits one button height plus margin below the score bar, and its
            	// button is placed in the row just above it at the right.
            	int fit_top=topRect.bottom + buttonHeight + margin;
	        	chatRect=new Rect(panel_left, fit_top,
    					panel_right, fit_top + buttonHeight);

	            tts_top = fit_top - buttonHeight + zoom_height;
	            tts_bottom = fit_top - zoom_height;
	        	chatButton.setBounds(new Rect(panel_right-squareWidth*2, tts_top, panel_right, tts_bottom));
	        	chatButton.setTextSize(chatButton.getBounds().height()/2.f);
            }
        }
        
		// Called last because it needs topRect and bottomRect from this layout.
		updateRatingStars();
        
        AppLog.debug("scalepx=" + scale + ", square_size="+squareWidth+"x"+squareHeight);
	}

	/**
	 * Shows ads when the game is over or only watched, takes a wake lock, and starts the game
	 * thread; running is set only after start.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLog.debug("GameView surfaceCreated");

		if (game.getStatus()!=0 || Player.findLocal(game.getPlayers())==null) {
			activity.getAdManager().showAds(!activity.isPro());
		}

		PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);

		this.wake_lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "reversi:ScreenDimWakeLock");
		// The timeout releases the lock after ten minutes even if surfaceDestroyed is never
		// called.
		this.wake_lock.acquire(10*60000L /*10 minutes*/);

		thread = new Thread(this);
		thread.start();
		
		running = true;
	}

	/**
	 * Interrupts and forgets the thread so that run() exits from its sleep or at its thread check,
	 * releases the wake lock if it is held, and stops drawing and sound.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.info("surfaceDestroyed");

		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		if (wake_lock != null && wake_lock.isHeld()) {
			wake_lock.release();
		}
		running = false;
	}
	
	// Returns null when there is no star image for the player's rating
    public final Drawable achievementStar(Player player) {
		// Looks up a drawable named achieve_star followed by the rating, for example
		// achieve_star3; getIdentifier gives 0 when there is none.
		int image_id=getResources().getIdentifier("achieve_star" + player.getRating(), "drawable", activity.getPackageName());
		Drawable star_drawable=null;
		if (image_id>0) {
    		AppLog.debug("lookup star image player " + player.getId() + " skill " + player.getRating() + " rating " + player.getSkill());
			star_drawable = getResources().getDrawable(image_id);
		}
		return star_drawable;
    }
	
	/**
	 * Stars for players 0 and 1 are looked up once and then kept. Each is a square as tall as the
	 * status bar, placed on either side of the score bar's centre with a 5 unit gap.
	 */
	public final void updateRatingStars() {
		int horizontal_margin=(int)(5*scale);
        int star_width=bottomRect.height();
        
		if (leftStar==null) {
			leftStar = achievementStar(game.getPlayers()[0]);
		}
		if (leftStar!=null) {
	    	leftStar.setBounds(new Rect(topRect.centerX()-horizontal_margin-star_width, topRect.top, 
	    			topRect.centerX()-horizontal_margin, topRect.top+star_width));
		}
		if (rightStar==null) {
			rightStar = achievementStar(game.getPlayers()[1]);
		}
		if (rightStar!=null) {
			rightStar.setBounds(new Rect(topRect.centerX()+horizontal_margin, topRect.top, 
	    			topRect.centerX()+horizontal_margin+star_width, topRect.top+star_width));
		}
	}
}
