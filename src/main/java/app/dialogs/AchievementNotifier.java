package app.dialogs;

import android.app.AlertDialog;

import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

import game.reversi.Achievement;

/**
 * Shows an achievement with its icon: as news when it was just earned, otherwise with the
 * details of when it was earned.
 */
public abstract class AchievementNotifier
{
	public static void show(MainActivity a, Achievement achievement, boolean isNew, String details)
	{
		final int iconId = a.getResources().getIdentifier(achievement.getIconName(), "drawable", a.getPackageName());
		new AlertDialog.Builder(a)
			.setTitle(isNew ? a.getString(R.string.achievement_new) : a.getString(R.string.achievement))
			.setIcon(iconId)
			.setMessage(details != null ? details : achievement.describe(null))
			.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
			.show();
	}
}
