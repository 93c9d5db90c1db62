/*
 * Builds and shows a dialog where the player types a name next to a button showing their current
 * country flag. Tapping the flag saves the typed name, closes this dialog and opens FlagDialog
 * with the common flag set. FlagDialog's OK handler calls showNameDialog again, so the dialog is
 * rebuilt with the newly chosen flag. The OK button saves the name and refreshes the ProfileView
 * when one is on screen.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerel.othello.MainActivity;
import com.melmerel.othello.ProfileView;
import com.melmerel.othello.R;

import flags.FlagImages;

import hiscore.PlayerInfo;

/*
 * Show the dialog that lets the player enter player's name.
 */
public abstract class NameDialog 
{
//-----------------------------------------------------------------------------------------------------------
// 	Internals

	public static Dialog nameDialog;

//-----------------------------------------------------------------------------------------------------------
	/**
	 * Show the dialog that lets the player enter player's name.
	 * 
	 * @param a Calling activity.
	 */
	public static void showNameDialog(MainActivity a)
    {
        // Built once and reused while referenced. Both click handlers and the back key clear the
        // reference, so the next call rebuilds the dialog from the current profile and activity.
        if(nameDialog == null)
		{
            final View v = a.getLayoutInflater().inflate(R.layout.message_dlg, null);// A view of all componets of the dialog.
            final TextView titleView = v.findViewById(R.id.dialog_title);
	        titleView.setText(R.string.enter_name);

			final PlayerInfo player = a.getUserProfile();
  		 
			final LinearLayout vg = v.findViewById(R.id.dialog_content);
			vg.setOrientation(LinearLayout.HORIZONTAL);

			final int flagSize = a.getResources().getDimensionPixelSize(R.dimen.country_flag_size);

			final ImageView iv = new ImageView(a);
			final int mg = a.getResources().getDimensionPixelSize(R.dimen.general_small_margin);
			iv.setPadding(mg, mg, mg, mg);
			iv.setBackgroundResource(R.drawable.custom_button_flag);

			final BitmapDrawable d = new BitmapDrawable(a.getResources(), FlagImages.getInstance().getBitmap(player.getCountry()));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageDrawable(d);
			// The flag view is square: the flag size plus padding on both sides, e.g. 48 px with a
			// 4 px margin gives 56 px.
			vg.addView(iv, flagSize + mg * 2, flagSize + mg * 2);
			
			final EditText name = new EditText(a);
			name.setBackgroundResource(R.drawable.custom_textfield);
			name.setSingleLine(true);
			// The length filter caps the name at 16 characters, whether typed or pasted.
			name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
			name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); 
			name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); 
			vg.addView(name, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if(player.hasName())
            {
                name.setText(player.getName());
				// Placing the cursor at the end of the existing name lets the player append to it
				// or erase it directly.
				name.setSelection(player.getName().length());
            }

			iv.setOnClickListener(disregard -> 
			{
			    // Clearing the field before FlagDialog opens makes the return from FlagDialog
			    // build a new dialog rather than reshow this one.
			    nameDialog.dismiss();
			    nameDialog = null;
			    
			    final String s = name.getText().toString();
			    // The typed name is saved before leaving, so it is not lost while the flag is
			    // being chosen.
			    player.setNameFormatted(s, true);
			    
			    FlagDialog.showFlagDialog(a, false);	// Allow the user to refresh the flag if he desires.
			});
			
			final Button btn1 = v.findViewById(R.id.dialog_button1);	// OK button.
			btn1.setText(android.R.string.ok);
			btn1.setVisibility(android.view.View.VISIBLE);
			btn1.setOnClickListener(btnView -> 
            {
                if(nameDialog != null)		
                {
					nameDialog.dismiss();
					nameDialog = null;

					final String s = name.getText().toString();
					player.setNameFormatted(s, true);
					
					// ProfileView may be absent from the current layout; in that case no refresh
					// is needed.
					final ProfileView pv = a.findViewById(R.id.ProfileView);
					if(pv != null)
					   pv.populateProfile();
				}
            });

			final AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setView(v);			
			nameDialog = builder.create();
			nameDialog.setOnCancelListener(dialog -> nameDialog = null);
			nameDialog.setCanceledOnTouchOutside(false);
			nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        nameDialog.show();
    }
}
