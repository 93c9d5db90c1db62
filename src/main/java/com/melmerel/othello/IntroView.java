/*
 * Runs an animated intro screen on a SurfaceView that shows a title strip, a grid of menu buttons
 * and a high-score board that pages and slides between the tables held by HiScores. surfaceCreated
 * loads the current table and starts a thread in run(), which every 50 ms calls tick() to advance
 * the scroll and reveal counters and then render() to lock the canvas and draw through drawFrame()
 * and drawScoreRow(). drawFrame depends on the icons, button bounds, scoreRect and rowsPerPage
 * that surfaceChanged computes. Touch, key and swipe handlers either call into MainActivity to
 * start a game or open a screen, or just set pendingMove, which the animation thread consumes.
 * menuButtons is shared between the UI thread and the drawing thread, and layout and drawing lock
 * on it.
 */
package com.melmerel.othello;

import game.GameMode;
import game.reversi.Player;

import logging.AppLog;

import app.core.HiScores;
import app.core.TouchButton;

import flags.FlagImages;

import hiscore.ScoreEntry;
import hiscore.ScoreTable;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as its own surface callback, touch listener, key listener and swipe listener,
 * and as the Runnable of its animation thread.
 */
public class IntroView extends SurfaceView implements View.OnTouchListener, View.OnKeyListener, 
	SwipeDetector.SwipeListener, Runnable, SurfaceHolder.Callback {
	
	/**
	 * While false, no ad button is created and its touch branch never matches, so the exit button
	 * always takes the last slot in the top row.
	 */
	private final static Boolean ADS_ENABLED = false;
		
	/**
	 * Layout unit used for every title and button size: the smaller display side in pixels divided
	 * by 320, set in surfaceChanged. For example, a 1080x1920 display gives 3.375.
	 */
	private float scale;
	
	/**
	 * Formats score dates as an abbreviated month and day in the score rows.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd");
	/**
	 * Very faint black (alpha 0x10 of 0xFF) that fills the inside of the scoreboard outline.
	 */
	private final static int SHADOW_COLOR = Color.argb(0x10, 0x00, 0x00, 0x00);
	/**
	 * Colour for score rows and the no-scores line. The loading and failure messages stay black.
	 */
	private final static int HIGHLIGHT_COLOR = Color.rgb(0x18, 0x18, 0xCC);
	 
	/**
	 * One Paint shared by all drawing. drawFrame and drawScoreRow change its size, colour, style
	 * and text scale as they go, so each step sets what it needs before it draws.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable backgroundIcon;
	private Drawable logoIcon;
	private Drawable soundOnIcon;
	private Drawable rowIcon;
	private Drawable titleBackground;
	
	private TouchButton startButton;
	private TouchButton computerDemoButton;
	private TouchButton previousButton;
	private TouchButton nextButton;
	private TouchButton twoPlayerButton;
	private TouchButton scoresButton;
	private TouchButton settingsButton;
	private TouchButton playButton;
	private TouchButton exitButton;
	private TouchButton adButton;
	/**
	 * Buttons in draw and hit-test order. surfaceChanged clears and refills this list on every
	 * surface change.
	 */
	private List menuButtons = new ArrayList();
	
	private SwipeDetector swipeDetector;
	private SurfaceHolder surfaceHolder;
	private HiScores gameData;
	
	/**
	 * run() stops as soon as the running thread is no longer this one. Clearing or replacing this
	 * field therefore ends an old loop after its current sleep.
	 */
	private volatile Thread gameThread;
	/**
	 * Cleared by surfaceDestroyed or by a canvas exception in render(), which ends the run() loop.
	 */
	private boolean running = false;
	// 'R' forward, 'L' backwards, 'U' up, 'D' down, 0 none
	private char pendingMove = 'R';
	/**
	 * Ticks since the current page appeared. It gates the content under the title, staggers the
	 * rows, and above rowsPerPage * 15 it starts an automatic page-down.
	 */
	private int revealFrames = 0;
    /**
     * Null until surfaceChanged runs. Until then drawFrame stops before the board and onTouch
     * never passes events to the swipe detector.
     */
    private RectF scoreRect;
	/**
	 * Scroll offsets in fifths of the board width and height, from -5 to 5. The starting value 5
	 * together with pendingMove 'R' slides the first table in from the right over five ticks.
	 */
	private int scrollX = 5; 
	private int scrollY = 0;
	/**
	 * Index into gameData's tables, wrapped at both ends by nextTable and previousTable.
	 */
	private int tableIndex = 0;
	/**
	 * Set in surfaceChanged from the board height in dp.
	 */
	private int rowsPerPage;
	/**
	 * Rank of the first row on the current page, counted from 1.
	 */
	private int pageStart = 1;
	
	private MainActivity activity;
	
	public IntroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a MainActivity. Any other context throws ClassCastException here.
		activity = (MainActivity)context;
		gameData = activity.getDataSync();
		rowIcon = getResources().getDrawable(R.drawable.intro_list_icon);
		titleBackground = getResources().getDrawable(R.drawable.logo_bg);
		
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
		// setFocusable is required to receive KeyEvents
		swipeDetector = new SwipeDetector(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setOnKeyListener(this);
	    AppLog.debug("Created IntroView");	
	}
	
	/**
	 * Draws one full frame from top to bottom: background, title strip, version text, sound icon,
	 * buttons, then the scoreboard shifted by the scroll state.
	 */
	private void drawFrame(Canvas canvas) {
		canvas.drawColor(MainActivity.colorDark);
		// Title geometry is given in 320-unit coordinates and multiplied by scale.
		titleBackground.setBounds(0, 0, (int)(160 * scale), (int)(80 * scale));
		titleBackground.draw(canvas);
		logoIcon.setBounds((int)(10 * scale), (int)(10 * scale), (int)(58 * scale), (int)(58 * scale));
		logoIcon.draw(canvas);
		int bgLeft = (int)(65 * scale);
		int bgWidth = (int)(200 * scale);
		int bgTop = (int)(10 * scale);
		int bgBottom = bgTop + (int)(32 * scale);		
		backgroundIcon.setBounds(bgLeft, bgTop, bgLeft + bgWidth, bgBottom);		
		backgroundIcon.draw(canvas);
		paint.setTextSize(9 * scale);
		paint.setColor(Color.BLACK);

		// Display Version Number
		String verText = "V" + App.appVersion;
		canvas.drawText(verText, bgLeft, bgBottom + 9 * scale, paint);
		
		// Display Sound Symbol
		int soundLeft = (int)(bgLeft + bgWidth + 5 * scale);
		// The sound icon appears only while sound is enabled; otherwise its slot stays empty.
		if(activity.getSettings().isSoundEnabled()) {
			int size = (int)(32 * scale);
			soundOnIcon.setBounds(soundLeft, bgTop, soundLeft + size, bgTop + size);
			soundOnIcon.draw(canvas);
		}	
		// Locks the same object that surfaceChanged holds while it rebuilds the list, so a frame
		// never iterates a half-built list.
		synchronized(menuButtons) {
			Iterator it = menuButtons.iterator();
			while(it.hasNext()) {
			    TouchButton button = (TouchButton) it.next();
			    if(button != null) {
			    	button.draw(canvas);
			    }
			}		
		}
		
		paint.setTextSize(12 * scale);
        if(scoreRect == null) return;
        ScoreTable table = gameData.getTable(tableIndex);
        int offsetX = 0;
        int offsetY = 0;
        // The width is truncated to int before scaling. For example, scrollX 3 on a 300 px board
        // gives 3 * 300 / 5 = 180 px to the right.
        if(scrollX != 0) {
        	offsetX = (scrollX * (int)scoreRect.width()) / 5;
		}
		// offsetY is applied only to the title and rows below, not to the box, so vertical
		// scrolling moves the content inside a fixed frame.
		if(scrollY != 0) {
			offsetY = (scrollY * (int)scoreRect.height()) / 5;
		}
        RectF rect = scoreRect;
        if(offsetX != 0) {
        	rect = new RectF(scoreRect);
        	rect.offset(offsetX, 0);
		}
        
        // Draw 3D bevelled scoreboard box
        float density = getResources().getDisplayMetrics().density;
        // Stroke width and corner radius follow screen density rather than scale.
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        float cornerRadius = 5 * density;
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setStrokeWidth(0);
        paint.setColor(SHADOW_COLOR);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        
        // Clip Canvas
        canvas.clipRect(rect);
        
        // After the clip, anything drawn outside the shifted box is cut off at its edges, which
        // hides rows as they slide in or out.
        int left = (int)rect.left;
        // A placeholder that only the landscape branch replaces and reads.
        int rightColumn = -1000; 
        int top = (int)rect.top;
        float width = rect.width();
        int height;
        boolean portraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Portrait uses one column with rowsPerPage + 2 row slots, one of them for the title. A
        // 400 px board with 10 rows gives 33 px rows. Landscape splits the rows into two columns,
        // so 12 rows use 8 slots, and the right column starts at the board's middle.
        if(portraitMode) {
        	height = (int)(scoreRect.height() / (rowsPerPage + 2));
			left += (int)rect.width() / 32;
		} 
        else {
        	height = (int)(scoreRect.height() / ((rowsPerPage / 2) + 2));
        	left += (int)rect.width() / 48;
        	rightColumn = (int)rect.left + (int)rect.width() / 2;
        	width = rect.width() / 2;
		}
        
        // Draw table title
        top += height + offsetY;
        // The icon is three quarters of a row high, and the title text starts one and a half icon
        // widths to its right.
        int size = height * 3 / 4;
        rowIcon.setBounds(left, top - size, left + size, top);
        rowIcon.draw(canvas);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextScaleX(1.0f);
        paint.setTextSize(height * 8 / 10);
        canvas.drawText(table.getTitle(), left + (size * 3 / 2), top, paint);
        int rowY = top + height;
    	paint.setTextSize(height * 7 / 10);
		// Nothing under the title is drawn for the first 10 frames of a page. A status other than
		// loaded, loading or failed draws nothing.
		if(revealFrames > 10) {
		    if(table.getStatus() == ScoreTable.LOADED) {
		    	paint.setColor(HIGHLIGHT_COLOR);
		    	// A count of zero or less shows the no-scores line instead of rows.
		    	int scoreCount = table.getScoreCount(1);
		    	if(scoreCount <= 0) {
		    		canvas.drawText("(no high-scores found)", left, rowY, paint);
				} 
		    	else {
					int beginRange = pageStart;
			        int endRange = pageStart + rowsPerPage - 1;
					// Asks for ranks pageStart through pageStart + rowsPerPage - 1, for example 11
					// to 20 for the second page of 10. Null entries are skipped but still use a
					// row slot.
					ScoreEntry[] scores = table.getScores(beginRange, endRange);
					if(portraitMode) {
						// draw single column of high-scores
						for(int idx = 0; idx < scores.length; idx++) {
							ScoreEntry score = scores[idx];
							if(score != null) {
							    // Row idx appears once revealFrames passes idx * 10 + 10, so a new
							    // row appears every 10 ticks (about half a second). Row 0 shows at
							    // frame 11 and row 3 at frame 41.
							    if(revealFrames > idx * 10 + 10) {
							    	drawScoreRow(canvas, score, left, rowY, width);
							    }
							}
							rowY = rowY + height;
						}
					}
					else {
						// draw two columns of high-scores
						for(int idx = 0; idx < scores.length / 2; idx++) {
							// The first half of the entries fills the left column and the second
							// half the right column on the same lines. A right-column entry
							// appears after idx2 * 10 + 20 frames, so with 12 rows entry 6 shows
							// at frame 81.
							int idx2 = idx + scores.length / 2;
							ScoreEntry score1 = scores[idx];
							if(score1 != null) {
								if(revealFrames > idx * 10 + 10) {
									drawScoreRow(canvas, score1, left, rowY, width);
								}
							}
							ScoreEntry score2 = scores[idx2];
							if(score2 != null) {
								if(revealFrames > idx2 * 10 + 20) {
									drawScoreRow(canvas, score2, rightColumn, rowY, width);
								}
							}
							rowY = rowY + height;
						}
					}
				}
			}
			else if(table.getStatus() == ScoreTable.LOADING) {
		    	canvas.drawText("Loading high-scores...", left, rowY, paint);
		    } 
			else if(table.getStatus() == ScoreTable.FAILED) {
		    	canvas.drawText("[Unable to load high-scores]", left, rowY, paint);
		    }
		}
	}
		
	/**
	 * Advances the animation by one step. A pending move changes scrollX or scrollY by one. When
	 * the content passes -5 or 5 (fully out of view), the value wraps to the opposite edge, the
	 * table or page changes, and counting continues to 0, where the move ends. From scrollX 0, an
	 * 'R' move takes 6 ticks out and 5 ticks back in.
	 */
	private void tick() {
		// 'R' moves the content left and goes to the next table.
		if(pendingMove == 'R') {
			scrollX = scrollX - 1;
			if(scrollX < -5) {
				scrollX = 5;
				nextTable();
				scrollY = 0;
			}
			if(scrollX == 0) {
				pendingMove = 0;
			}
		}
		else if(pendingMove == 'L') {
			// 'L' moves the content right and goes to the previous table.
			scrollX = scrollX + 1;
			if(scrollX > 5) {
				scrollX = -5;
				previousTable();
				scrollY = 0;
			}
			if(scrollX == 0) {
				pendingMove = 0;
			}
		}
		else if(pendingMove == 'U') {
			// 'U' moves the content down, then brings the first page of the same table in from
			// above.
			scrollY = scrollY + 1;
			if(scrollY > 5) {
				scrollY = -5;
				resetPaging();
				scrollX = 0;
			}
			if(scrollY == 0) {
				pendingMove = 0;
			}
		}
		else if(pendingMove == 'D') {
			// 'D' moves the content up, then brings in the next page from below.
			scrollY = scrollY - 1;
			if(scrollY < -5) {
				scrollY = 5;
				// If nextPage finds no further page, it sets pendingMove to 'R'. The board then
				// slides to the next table while scrollY stays at 5, keeping the old rows pushed
				// below the box until the wrap in 'R' resets scrollY to 0.
				nextPage();
				scrollX = 0;
			}
			if(scrollY == 0) {
				pendingMove = 0;
			}
		}
		else {
		    // When idle, frames are counted only while the window has focus and the table is not
		    // loading. Empty or failed tables therefore also move on after the same wait: 10 rows
		    // means 150 ticks, about 7.5 s.
		    ScoreTable table = gameData.getTable(tableIndex);
		    if(hasWindowFocus()) {
		    	if(table.getStatus() != ScoreTable.LOADING) {
			        revealFrames = revealFrames + 1;
			        if(revealFrames > rowsPerPage * 15) {
			        	pendingMove = 'D';
			        }
				}
			}
		}
	}
	
	/**
	 * Draws one row: the rank, a flag-sized image and the formatted text, all on the same
	 * baseline.
	 */
	private void drawScoreRow(Canvas canvas, ScoreEntry score, int left, int rowY, float width) {
		// Resets the horizontal squeeze that the previous row may have left on the shared paint.
		paint.setTextScaleX(1.0f);
		// Draw rank number
		canvas.drawText(score.getRank() + ".", left, rowY, paint);
		// The text column starts after the width of "00. " whatever the rank, so rows line up for
		// ranks of up to two digits.
		int scoreLeft = left + (int)paint.measureText("00. ");
		
		// Player image size
		int size = (int)(paint.getTextSize() * 2 / 3);
		// The image box is twice as wide as it is high, and the text starts half a box height
		// beyond it.
		int scoreRight = scoreLeft + size * 2;
		
		String text = formatScoreRow(score);
		float textWidth = paint.measureText(text);
		// Long text is squeezed to three quarters of the column. For example, a 300 px column and
		// 300 px of text give a scale of 225 / 300 = 0.75.
		if(textWidth > 3 * width / 4) {		
			paint.setTextScaleX((3 * width / 4) / textWidth);
		}
		canvas.drawText(text, scoreLeft + (size * 10 / 4), rowY, paint);
		
		// Draw player image
	    Bitmap bitmap = FlagImages.getInstance().getBitmap(score.getImageKey()); 
	    if (bitmap != null) {
	        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
    	    drawable.setBounds(scoreLeft, rowY - size, scoreRight, rowY);
	        drawable.draw(canvas);
	    }
	}
	
	/**
	 * Asks HiScores to load the current table. drawFrame and tick then follow its progress through
	 * getStatus().
	 */
	private void loadTable() {
		gameData.loadTable(tableIndex);
	}
	
	/**
	 * Chooses one of three text layouts by tableIndex: the first table, the middle tables or the
	 * last table. With a single table, index 0 counts as first, and its branch wins.
	 */
	private String formatScoreRow(ScoreEntry score) {
		String text = "";
		if(tableIndex == 0) {
			// Draw Name, Score, Date, Note, Player-ID
			String playerStr = activity.getAiLevelName(score.getPlayerId() % 5);
			text = score.getName() + "  " + score.getScore() + "  (" + DATE_FORMAT.format(score.getDate()) + ") " +
				score.getNote() + "  " + playerStr;
		} 
		else if(tableIndex < gameData.getAllTables().length - 1) {
			// Draw Name, Score, Date, Note
			text = score.getName() + "  " + score.getScore() + "  (" + DATE_FORMAT.format(score.getDate()) + ") " +
				score.getNote();
		}		
		else if(tableIndex == gameData.getAllTables().length - 1) {
			// Draw Name, Score (if it is the best score), *Note, Date  
	        String record1 = "";
			// On the last table, the score is shown only when it equals the entry's best score.
			if(score.getBestScore() == score.getScore()) {
	        	record1 = score.getScore() + "  ";
	        }
	    	String record2 = "";
	        if(score.getNote() != null && score.getNote().length() > 0) {
	        	// Adds a star character before a non-empty note.
	        	record2 = '\u2605' + score.getNote() + "  ";
	        }
            text = score.getName() + "  " + record1 + record2 + DATE_FORMAT.format(score.getDate());
        }
		return text;
	}
	
	/**
	 * Moves to the next page, or, when the table has no more rows, starts a slide to the next
	 * table.
	 */
	private void nextPage() {
		ScoreTable table = gameData.getTable(tableIndex);		
		// pageStart is 1-based. With 10 rows and 25 scores, pages start at 1, 11 and 21. From 21,
		// 31 <= 25 fails, so the last page ends the table.
		if(pageStart + rowsPerPage <= table.getScoreTotal()) {
			pageStart = pageStart + rowsPerPage;
			// Restarts the staggered reveal for the new page.
			revealFrames = 0;
		} 
		else { // Reached end
			pendingMove = 'R';
		}		
	}
	
	/**
	 * Steps back one table with wrap-around, requests its data and starts again at page 1. tick()
	 * calls this when a left move reaches the far edge.
	 */
	private void previousTable() {
		tableIndex = tableIndex - 1;
		if(tableIndex < 0) {
			tableIndex = gameData.getAllTables().length - 1;
		}
		loadTable();
		pageStart = 1;
		revealFrames = 0;
	}
	
	private void nextTable() {
		tableIndex = tableIndex + 1;
		if(tableIndex >= gameData.getAllTables().length) {
			tableIndex = 0;
		}
		loadTable();
		pageStart = 1;
		revealFrames = 0;
	}
	
	private void resetPaging() {
		pageStart = 1;
		revealFrames = 0;
	}
	
	/**
	 * Synchronized so frames never overlap. A frame is skipped when not running, when the surface
	 * is invalid or when lockCanvas returns null.
	 */
	private synchronized void render() {
		if(running && surfaceHolder.getSurface().isValid()) {
			Canvas canvas;
			try {
		        canvas = surfaceHolder.lockCanvas();
				if(canvas != null) {
				    drawFrame(canvas);
				    surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			catch(IllegalStateException e) {
				// Either exception from locking or posting clears running, which ends the run()
				// loop.
				running = false;
			}
			catch(IllegalArgumentException e) {
				running = false;
			}
		}	
	}
	
	/**
	 * Each swipe resets the detector and records a direction for tick(). Up resets paging, down
	 * goes to the next page, left to the previous table and right to the next table.
	 */
	public void onSwipeUp(int xVelocity, int yVelocity) {    
        swipeDetector.reset();
		pendingMove = 'U';
	}
	
	public void onSwipeLeft(int xVelocity, int yVelocity) {    
        swipeDetector.reset();
		pendingMove = 'L';
	}
	 
	public void onSwipeDown(int xVelocity, int yVelocity) {
        swipeDetector.reset();
		pendingMove = 'D';
	}
	
	public void onSwipeRight(int xVelocity, int yVelocity) {    
        swipeDetector.reset();
    	pendingMove = 'R';
	}
	
	/**
	 * Debug helper for the H key that prints the current table's name to standard output.
	 */
	public void printTableName() {
		ScoreTable table = gameData.getTable(tableIndex);
	    System.out.println(table.getName());
	}
	
	/**
	 * Acts only on key release: H and the four D-pad keys are consumed and any other key passes
	 * on. Key presses going down always return false.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_UP) {
		    if(keyCode == KeyEvent.KEYCODE_H) {
		    	printTableName();
		    }
		    else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
		    	pendingMove = 'U';
		    }
		    else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
		    	pendingMove = 'L';
		    }
		    else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
		    	pendingMove = 'D';
		    }
		    else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
		    	pendingMove = 'R';
		    }
		    else {
		        return false;
		    }
	        return true;		
		}
		return false;
	}
	
	public boolean onTouch(View view, MotionEvent event) {
		// Touches whose y lies inside the board's vertical band go to the swipe detector first,
		// and a consumed gesture skips the menu. Touches outside the band reset the detector so a
		// drag over the menu cannot finish as a swipe.
		if(scoreRect != null && 
		   (event.getY() > scoreRect.top && event.getY() < scoreRect.bottom)) {
	        if(swipeDetector.onTouchEvent(event)) {
	        	return true;
	        }
		}
		else {
			swipeDetector.reset();
		}

		// Returns false until surfaceChanged has built the buttons.
		if(playButton == null || computerDemoButton == null || twoPlayerButton == null 
				|| scoresButton == null || computerDemoButton == null) return false;
		
		// All buttons are released first. Presses and moves then press whichever buttons lie under
		// the finger, and a release runs the action of the first matching button in the order
		// below.
		Iterator it = menuButtons.iterator();
		while(it.hasNext()) {
		    TouchButton button = (TouchButton)it.next();
		    button.setPressed(false);
		}
		float x = event.getX();
        float y = event.getY();
        if(event.getAction() == MotionEvent.ACTION_DOWN ||
           event.getAction() == MotionEvent.ACTION_MOVE) {
      	    it = menuButtons.iterator();
      	    while(it.hasNext()) {
      	    	TouchButton button = (TouchButton)it.next();
      	    	if(button.containsPoint(x,y)) {
      	    		button.setPressed(true);
      	    	}
      	    }
        	return true;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
    	    if(startButton.containsPoint(event.getX(), event.getY())) {
    	    	activity.showPlayOnline(1);
			} 
    	    else if(playButton.containsPoint(event.getX(), event.getY())) {
    	    	// A preferred colour of 1 puts the user in seat 1 against the computer; any other
    	    	// value seats the computer first.
    	    	int firstSide = activity.getSettings().getPreferredColor();
    	    	// 0 means either side may start: pick one at random
        		if(firstSide == 0) firstSide = (int)(Math.random() * 2 + 1);
    	    	GameMode gameMode = activity.getSettings().getGameType();
    	    	Player[] players = new Player[2];
	    		if(firstSide == 1) {
	    			players[0] = new Player(1, activity.getUserProfile().getName(), 
	    					Player.PlayerType.HUMAN_LOCAL, 0, 0, activity.getUserProfile().getUserId());
	        		players[1] = new Player(2, "Android", 
	        				Player.PlayerType.COMPUTER, activity.getSettings().getAiLevel(), 0, 0);
	    		}
	    		else {
	        		players[0] = new Player(1, "Android", 
	        				Player.PlayerType.COMPUTER, activity.getSettings().getAiLevel(), 0, 0);
	    			players[1] = new Player(2, activity.getUserProfile().getName(), 
	    					Player.PlayerType.HUMAN_LOCAL, 0, 0, activity.getUserProfile().getUserId());
	    		}
	    		activity.startGame(gameMode, players, App.appVersion);
			}	    	
    	    else if(settingsButton.containsPoint(event.getX(), event.getY())) {
    	    	activity.showGameSettings(1);
			} 
    	    else if(twoPlayerButton.containsPoint(event.getX(), event.getY())) {
    	    	// Two local humans with the default names from resources and user id 0.
    	    	GameMode gameMode = activity.getSettings().getGameType();
	    		String player1Name = getResources().getString(R.string.default_player_name1);
	    		String player2Name = getResources().getString(R.string.default_player_name2);
	    		Player player1 = new Player(1, player1Name, 
	    				Player.PlayerType.HUMAN_LOCAL, 0, 0, 0);
        		Player player2 = new Player(2, player2Name, 
        				Player.PlayerType.HUMAN_LOCAL, 0, 0, 0);
	    		Player[] players = { player1, player2 };
	    		activity.startGame(gameMode, players, App.appVersion);
			}
    	    else if(scoresButton.containsPoint(event.getX(), event.getY())) {
    	    	activity.showProfile(1);
			}
    	    else if(previousButton.containsPoint(event.getX(), event.getY())) {
    	    	pendingMove = 'L';
			}
    	    else if(computerDemoButton.containsPoint(event.getX(), event.getY())) {
    	    	// Demo mode: both seats are computers at the configured AI level.
    	    	GameMode gameMode = activity.getSettings().getGameType();
	    		Player player1 = new Player(1, "Android", 
	    				Player.PlayerType.COMPUTER, activity.getSettings().getAiLevel(), 0, 0);
        		Player player2 = new Player(2, "Android", 
        				Player.PlayerType.COMPUTER, activity.getSettings().getAiLevel(), 0, 0);
	    		Player[] players = { player1, player2 };
	    		activity.startGame(gameMode, players, App.appVersion);
			}
    	    else if(nextButton.containsPoint(event.getX(), event.getY())) {
    	    	pendingMove = 'R';
			}
    	    else if(ADS_ENABLED == true && adButton != null 
    	    		&& adButton.containsPoint(event.getX(), event.getY())) {
    	    	activity.showPurchase(1);
    	    	return true;
	        }
			else if(exitButton != null && 
				exitButton.containsPoint(event.getX(), event.getY())) {
	    		activity.finish();
			} 
			// Any release returns true, even when no button was hit.
			return true;
		}
		return false;
	}

	/**
	 * Keeps a fixed 50 ms cycle by sleeping for whatever is left of it. If tick and render took 20
	 * ms, the thread sleeps 30 ms; if they took longer than 50 ms, it does not sleep. An interrupt
	 * from surfaceDestroyed ends the loop.
	 */
	public void run() {
		long target = 50;
		long cycleStart = System.currentTimeMillis();
		while(running) {
			// Frame Cycle
			long dt = target - (System.currentTimeMillis() - cycleStart);
			if(dt > 0) {
				try {
					Thread.sleep(dt);
				}
				catch (InterruptedException e) {
					AppLog.info("Exit thread : interrupted");
					break;
				}
			}
			cycleStart = System.currentTimeMillis();
			if(Thread.currentThread() != gameThread) {
				break;
			}
			// tick runs even without window focus, so pending slides keep moving, but frames are
			// drawn only while focused.
			tick();
			if(hasWindowFocus()) {
				render();
			}
		}
	}

	/**
	 * Rebuilds all layout for a new surface size. Button columns are centred at 3/16, 1/2 and
	 * 13/16 of the width, and each button is 28% of the width wide. Two rows of labelled buttons
	 * sit under a top row of icon buttons.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    AppLog.info("surfaceChanged " + width + "x" + height);
	    
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scale comes from the display metrics rather than from the surface size, so a 720x1280
		// display gives 2.25 in either orientation.
		scale = (float)Math.min(metrics.widthPixels, metrics.heightPixels) / 320;
		AppLog.info("Display Metrics " + metrics.widthPixels + "x" + metrics.heightPixels + " scale=" + scale);
		
	    boolean portraitMode = getResources().getConfiguration().orientation == 
			Configuration.ORIENTATION_PORTRAIT;
		int canvasWidth = width;
		int buttonWidth = (int)(canvasWidth * 0.28);
		int buttonHeight = (int)(38 * scale);
		int buttonHPadding = 5;
		int buttonVPadding2 = (int)(34 * scale);
		
		// Landscape moves every row up by 30 units.
		int row1Top = (int)((portraitMode ? 70f : 40f) * scale);
		int row2Top = (int)((portraitMode ? 115f : 85f) * scale);
		int row4Top = (int)((portraitMode ? 160f : 130f) * scale);
		int col1Center = canvasWidth * 3 / 16;
		int col2Center = canvasWidth / 2;
		int col3Center = canvasWidth * 13 / 16;
		
		// Load Icons
        Resources res = getResources();
		backgroundIcon = res.getDrawable(R.drawable.logo_name_apkicon);
		soundOnIcon = res.getDrawable(R.drawable.snd_icon);
		logoIcon = getResources().getDrawable(R.drawable.logo);
		Drawable buttonIcon = getResources().getDrawable(R.drawable.btn_bg_normal);
		Drawable buttonSelectedIcon = getResources().getDrawable(R.drawable.btn_bg_selected);
		Drawable startIcon = res.getDrawable(R.drawable.btn_start);
		Drawable playIcon = res.getDrawable(R.drawable.btn_play);
		Drawable settingsIcon = res.getDrawable(R.drawable.btn_settings);
		Drawable previousIcon = res.getDrawable(R.drawable.btn_previous);
		Drawable nextIcon = res.getDrawable(R.drawable.btn_next);
		Drawable scoresIcon = res.getDrawable(R.drawable.btn_high_scores);
		Drawable twoPlayersIcon = res.getDrawable(R.drawable.btn_two_player);
		Drawable computerIcon = res.getDrawable(R.drawable.btn_computer);
		Drawable exitIcon = res.getDrawable(R.drawable.btn_exit);
		
		synchronized(menuButtons) {
			menuButtons.clear();
			Rect bounds = new Rect(
			    col1Center - buttonWidth / 2, 
			    row2Top - buttonHeight / 2, 
			    col1Center + buttonWidth / 2, 
			    row2Top + buttonHeight / 2);
			startButton = new TouchButton(getResources().getString(R.string.menu_intro_start), 
					startIcon, buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(startButton);
			
			bounds = new Rect(
					col2Center - buttonWidth / 2, 
					row2Top - buttonHeight / 2, 
					col2Center + buttonWidth / 2, 
					row2Top + buttonHeight / 2);
			// Spaces become line breaks so multi-word labels wrap onto two lines inside the
			// button. The start and computer labels are left as they are.
			String name = getResources().getString(R.string.menu_intro_play).replace(' ', '\n');
			playButton = new TouchButton(name, playIcon, 
					buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(playButton);
			
			bounds = new Rect(
					col3Center - buttonWidth / 2, 
					row2Top - buttonHeight / 2, 
					col3Center + buttonWidth / 2, 
					row2Top + buttonHeight / 2);
			name = getResources().getString(R.string.menu_intro_settings).replace(' ', '\n');
			settingsButton = new TouchButton(name, settingsIcon, buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(settingsButton);
			
			bounds = new Rect(
					col2Center - buttonWidth / 2, 
					row4Top - buttonHeight / 2, 
					col2Center + buttonWidth / 2, 
					row4Top + buttonHeight / 2);
			name = getResources().getString(R.string.menu_intro_for_two_players).replace(' ', '\n');
			twoPlayerButton = new TouchButton(name, twoPlayersIcon, buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(twoPlayerButton);
			
			bounds = new Rect(
					col1Center - buttonWidth / 2, 
					row4Top - buttonHeight / 2, 
					col1Center + buttonWidth / 2, 
					row4Top + buttonHeight / 2);
			name = getResources().getString(R.string.menu_intro_high_scores).replace(' ', '\n');
			scoresButton = new TouchButton(name, scoresIcon, buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(scoresButton);
			
			bounds = new Rect(
					col3Center - buttonWidth / 2, 
					row4Top - buttonHeight / 2, 
					col3Center + buttonWidth / 2, 
					row4Top + buttonHeight / 2);
			name = getResources().getString(R.string.menu_intro_computer);
			computerDemoButton = new TouchButton(name, computerIcon, buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(computerDemoButton);
			
			// In portrait, previous takes the right half of the middle column, next the left half
			// of the right column and the last button the right half. In landscape, the three
			// share the right column in thirds, each trimmed by the padding.
			if(portraitMode) {
				bounds = new Rect(col2Center + buttonHPadding, row1Top - buttonVPadding2 / 2, 
				        col2Center + buttonWidth / 2, row1Top + buttonVPadding2 / 2);
			} 
			else {
				bounds = new Rect(
					col3Center - buttonWidth / 2, 
					row1Top - buttonVPadding2 / 2, 
					col3Center - buttonWidth / 6 - buttonHPadding, 
					row1Top + buttonVPadding2 / 2);
			}
			previousButton = new TouchButton(null, 
					previousIcon, buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(previousButton);

			if(portraitMode) {
				bounds = new Rect(
						col3Center - buttonWidth / 2, 
						row1Top - buttonVPadding2 / 2, 
						col3Center - buttonHPadding, 
						row1Top + buttonVPadding2 / 2);
			} 
			else {
				bounds = new Rect(
					col3Center - buttonWidth / 6 + buttonHPadding, 
					row1Top - buttonVPadding2 / 2, 
					col3Center + buttonWidth / 6 - buttonHPadding, 
					row1Top + buttonVPadding2 / 2);
			}
			nextButton = new TouchButton(null, nextIcon, 
					buttonIcon, buttonSelectedIcon, bounds);
			menuButtons.add(nextButton);

			if(portraitMode) {
				bounds = new Rect(
						col3Center + buttonHPadding, 
						row1Top - buttonVPadding2 / 2, 
						col3Center + buttonWidth / 2, 
						row1Top + buttonVPadding2 / 2);
			}
			else {
				bounds = new Rect(
					col3Center + buttonWidth / 6 + buttonHPadding, 
					row1Top - buttonVPadding2 / 2, 
					col3Center + buttonWidth / 2, 
					row1Top + buttonVPadding2 / 2);
			}
			
			// The bounds computed above go to whichever of the ad or exit button is created.
			if(ADS_ENABLED == true && 
			   activity.getSettings().isSoundEnabled() == false && 
			   activity.getAdManager().isAdReady()) {
				// Ad Version
				adButton = new TouchButton(null, soundOnIcon,
						buttonIcon, buttonSelectedIcon, bounds);
				menuButtons.add(adButton);
			}
			else {
				exitButton = new TouchButton(null, exitIcon,
						buttonIcon, buttonSelectedIcon, bounds);
				menuButtons.add(exitButton);
			}
		}

		// High-scores list
		int textLeft = (int)(10 * scale);
		// The board sits below the button rows, with a 10-unit margin on the sides and bottom and
		// a double margin on top. It uses the view's current size rather than the callback's
		// width.
		int textTop = (int)(portraitMode ? 180 * scale : 150 * scale); 
		int textRight = getWidth() - textLeft;
		int textBottom = getHeight() - textLeft;
		scoreRect = new RectF(textLeft, textTop + textLeft, textRight, textBottom);		
		AppLog.info("hiscoreRect " + scoreRect.width() + "x" + scoreRect.height());
		
		metrics = getResources().getDisplayMetrics();
		if(portraitMode) {
			// Rows per page are chosen from the board height in dp. For example, a 500 px board at
			// density 2 is 250 dp, which gives 12 rows in portrait.
			if(scoreRect.height() > 300 * metrics.density) {
				rowsPerPage = 15;
			}
			else if(scoreRect.height() > 240 * metrics.density) {
				rowsPerPage = 12;
			}
			else if(scoreRect.height() > 200 * metrics.density) {
				rowsPerPage = 10;
			}
			else {
				rowsPerPage = 8;
			}
		} 
		else { // landscape-mode
			if(scoreRect.height() > 180 * metrics.density) {
				rowsPerPage = 12;
			}
			else {
				rowsPerPage = 10;
			}
		}
	}

	/**
	 * Every creation starts a fresh thread. surfaceDestroyed ends the previous one by clearing
	 * running and gameThread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		AppLog.info("IntroView surfaceCreated");
		loadTable();
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
    	AppLog.info("surfaceDestroyed");
		running = false;
		if(gameThread != null) {
			// The interrupt wakes a sleeping loop. Clearing gameThread also stops a loop that is
			// not sleeping, through its identity check.
			gameThread.interrupt();
			gameThread = null;
		}
	}
}
