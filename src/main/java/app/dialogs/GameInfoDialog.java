/*
 * Builds and shows one reusable dialog that summarizes the current game session: both players'
 * names and icons, the game type image, remaining and per-player square counts, move counts with
 * average move time, the result and the move history. The static gameInfoDialog field holds the
 * dialog. While it is non-null, showGameInfo only shows it again. Each of the four buttons and the
 * cancel listener clear the field. The Chat, Resign and Play On buttons pass control back to
 * GameView, and each is enabled only when the session state allows it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerel.othello.GameView;
import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

import game.reversi.GameType;
import game.reversi.GameSession;
import game.reversi.Player;

public abstract class GameInfoDialog
{
//-----------------------------------------------------------------------------------------------------------
//	Internals

	public static Dialog gameInfoDialog;

//-----------------------------------------------------------------------------------------------------------
	/**
	 * Use this method to show game information. 
	 * 
	 * @param a Main activity object.
	 * @param gameView The 'GameView' view.
	 * @param gameSession Current game session.
	 */
	public static void showGameInfo(MainActivity a, GameView gameView, GameSession gameSession)
	{
		// Contents are filled only when the dialog is built. Every button that closes it and the
		// back key clear the reference, so the next call shows the session as it is then.
		if(gameInfoDialog == null)
		{
// A simple dialog without any gadget.
			gameInfoDialog = new Dialog(a);
			// Without clearing the field on cancel, the back key would leave a stale dialog that
			// later calls would show again with old contents.
			gameInfoDialog.setOnCancelListener(dialog -> gameInfoDialog = null);
			// The no-title feature must be requested before setContentView; Android rejects window
			// features requested after content is added.
			gameInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gameInfoDialog.setContentView(R.layout.gameinfo_dlg);
			final Resources res = a.getResources();

			final TextView tv = gameInfoDialog.findViewById(R.id.dialog_title);
			tv.setText(R.string.game_info);
			
// Draw the names of the players with colored discs next to them. 
			final TextView gi = gameInfoDialog.findViewById(R.id.textGameInfoHeader);
			// Both lookups are dereferenced without checks, so the session's players must include
			// ids 1 and 2.
			final Player p1 = Player.findById(gameSession.getPlayers(), 1); // Black being player 1.
			final Player p2 = Player.findById(gameSession.getPlayers(), 2); // and white player 2. 
			gi.setText(p1.getName() + " v " + p2.getName());
			gi.setCompoundDrawablesWithIntrinsicBounds(gameView.playerIcon(p1.getType()), null,
									gameView.playerIcon(p2.getType()), null);

			final ImageView ivGameType = gameInfoDialog.findViewById(R.id.ivGameType);
			// A game type outside these four leaves the image the layout supplies.
			if(gameSession.getSettings().getGameType()== GameType.STANDARD)
				ivGameType.setImageResource(R.drawable.gametype_std);
			else if(gameSession.getSettings().getGameType()== GameType.ANTI)
				ivGameType.setImageResource(R.drawable.gametype_anti); 
			else if(gameSession.getSettings().getGameType()== GameType.BLACKHOLE)
				ivGameType.setImageResource(R.drawable.gametype_blackhole);
			else if(gameSession.getSettings().getGameType()== GameType.ROW)
				ivGameType.setImageResource(R.drawable.gametype_row);

// Let's write the game related information, such as move count, clock, and winner.
			final TextView tvStat = gameInfoDialog.findViewById(R.id.textGameInfoStats);

			// Board value 0 is counted here as the empty squares still left to play.
			final int remaining = gameSession.getBoard().discCount(0);
			final int p1Squares = gameSession.getBoard().discCount(1);
			final int p2Squares = gameSession.getBoard().discCount(2);
			String p1MoveAvgTime = "";	// The average move time.
			String p2MoveAvgTime = "";

			// The move count guard avoids dividing by zero; with no moves the suffix stays an
			// empty string.
			if(p1.getMoveCount() > 0)
			{
				// One second per move is added to the clock's elapsed milliseconds before
				// averaging. For example, 9000 ms elapsed over 3 moves gives 12000, and 12000 /
				// 1000 / 3 shows 4.0.
				final long total = p1.getClock().getElapsed() + p1.getMoveCount() * 1000;
				p1MoveAvgTime = " (" + String.format(res.getString(R.string.moves_average_f), total / 1000.0F / p1.getMoveCount()) + ")";
			}
			if(p2.getMoveCount() > 0)
			{
				final long total = p2.getClock().getElapsed() + p2.getMoveCount() * 1000;
				p2MoveAvgTime = " (" + String.format(res.getString(R.string.moves_average_f), total / 1000.0F / p2.getMoveCount()) + ")";
			}
			final StringBuffer s = new StringBuffer();
			s.append(res.getString(R.string.remaining) + ":\n");
			s.append("    " + remaining + " " + res.getString(R.string.squares) + "\n");
			s.append(res.getString(R.string.black) + ": " + p1.getName() + "\n");
			s.append("    " + p1Squares + " " + res.getString(R.string.squares) + "\n");
			s.append("    " + String.format(res.getString(R.string.moves_f), p1.getMoveCount()) + p1MoveAvgTime + "\n");
			s.append(res.getString(R.string.white) + ": " + p2.getName() + "\n");
			s.append("    " + p2Squares + " " + res.getString(R.string.squares) + "\n");
			s.append("    " + String.format(res.getString(R.string.moves_f), p2.getMoveCount()) + p2MoveAvgTime + "\n");

			// Status 1 and 2 name the winning colour and -1 a draw; any other status, such as 0
			// for a game in progress, adds no result line.
			if(gameSession.getStatus() == 1)
				s.append(res.getString(R.string.black_won) + '\n');
			else if(gameSession.getStatus() == 2)
				s.append(res.getString(R.string.white_won) + '\n');
			else if(gameSession.getStatus() == -1)
				s.append(res.getString(R.string.game_draw) + '\n');

			tvStat.setText(s);

// Write the move sequence.
			final TextView ms = gameInfoDialog.findViewById(R.id.textGameMoveSequence);
			ms.setText(gameSession.getBoard().formatHistory());

// Let's find if the opponent is a remote one, and set the buttons accordingly.
			final Player remote = Player.findRemote(gameSession.getPlayers());

			final Button buttonChat = gameInfoDialog.findViewById(R.id.buttonChat);

			// Chat needs a remote opponent; for a local game the button stays disabled with no
			// handler.
			if(remote == null)  
				buttonChat.setEnabled(false);
			else
				buttonChat.setOnClickListener(disregard -> 
			    {
                    // The null check makes a late second tap, after the dialog was already closed,
                    // do nothing.
                    if(gameInfoDialog != null)
                    {
                        gameInfoDialog.dismiss();
                        gameInfoDialog = null;
                        gameView.showChat();
                    }
                });

			final Button buttonResign = gameInfoDialog.findViewById(R.id.buttonResign);

			// Resigning is offered only against a remote player while the status is still 0.
			if(remote == null || gameSession.getStatus() != 0)
			{
				buttonResign.setEnabled(false);		// Local game, or game already over.
			}
			else
			{
				buttonResign.setOnClickListener(disregard -> 
                {
                    if(gameInfoDialog != null)
                    {
                        gameInfoDialog.dismiss();
                        gameInfoDialog = null;
                        gameView.resignGame(true);
                    }
                });
			}

			final Button buttonPlayOn = gameInfoDialog.findViewById(R.id.buttonPlayOn);

			// Play On starts a computer game and is enabled only when the session reports that a
			// game with a remote player is over.
			if(!gameSession.isOverWithRemote())
			{
				buttonPlayOn.setEnabled(false);
			}
			else 
			{
				buttonPlayOn.setOnClickListener(disregard -> 
                {
                    if(gameInfoDialog != null)
                    {
                        gameInfoDialog.dismiss();
                        gameInfoDialog = null;
                        gameView.startComputerGame();
                    }
                });
			}

			final Button buttonClose = gameInfoDialog.findViewById(R.id.buttonClose);

			buttonClose.setOnClickListener(disregard -> 
		    {
                if(gameInfoDialog != null)
                {
                    gameInfoDialog.dismiss();
                    gameInfoDialog = null;
                }
            });
		}
        gameInfoDialog.show();
        // This runs after show on every call, so touching outside never closes the dialog; only
        // the buttons and the back key do.
        gameInfoDialog.setCanceledOnTouchOutside(false);
	}
}
