package app.dialogs;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerel.othello.MainActivity;

/**
 * Plain message dialogs: an alert with one OK button, and a help text with a picture and a hint.
 */
public abstract class MessageDialogs
{
	public static void showAlertDialog(MainActivity a, String title, int iconId, String message)
	{
		new AlertDialog.Builder(a)
			.setTitle(title)
			.setIcon(iconId)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
			.show();
	}

	public static void showHelpDialog(MainActivity a, String title, String text, int imageId, String hint)
	{
		final LinearLayout content = new LinearLayout(a);
		content.setOrientation(LinearLayout.VERTICAL);
		final TextView textView = new TextView(a);
		textView.setText(text);
		content.addView(textView);
		final ImageView imageView = new ImageView(a);
		imageView.setImageResource(imageId);
		content.addView(imageView);
		final TextView hintView = new TextView(a);
		hintView.setText(hint);
		content.addView(hintView);
		new AlertDialog.Builder(a)
			.setTitle(title)
			.setView(content)
			.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
			.show();
	}
}
