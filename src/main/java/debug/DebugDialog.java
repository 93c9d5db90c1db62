package debug;

import android.app.AlertDialog;

import com.melmerel.othello.GameView;
import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

/**
 * The debug switches: fast computer moves (the computer also plays for the local player).
 */
public abstract class DebugDialog
{
	public static void show(MainActivity a)
	{
		new AlertDialog.Builder(a)
			.setTitle(R.string.debug)
			.setMultiChoiceItems(new CharSequence[] { a.getString(R.string.debug_fast_computer_moves) },
					new boolean[] { GameView.fastComputerMoves },
					(dialogInterface, which, isChecked) -> GameView.fastComputerMoves = isChecked)
			.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
			.show();
	}
}
