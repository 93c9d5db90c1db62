package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

import app.core.ChatLog;

/*
 * Show the dialog that lets player enter chat messages.
 * 
 */
public abstract class ChatDialog 
{
//-----------------------------------------------------------------------------------------------------------
// 	Internals

	public static Dialog chatDialog;

//-----------------------------------------------------------------------------------------------------------
    /* 
     * Chat dialog to show the latest chat messages and send a new one.
     */
    public static void showChatDialog(MainActivity a, ChatLog chatLog, boolean isGameActive, boolean isBlockedUser)
    {
        // Arguments take effect only when the dialog is built. Both buttons and the back key clear
        // the reference, so the next call rebuilds it with fresh messages and state.
        if(chatDialog == null)
		{
            final View v = a.getLayoutInflater().inflate(R.layout.message_dlg, null);	// A view of all componets of the dialog.
	
	        final TextView tv = v.findViewById(R.id.dialog_title);
	        tv.setText(R.string.enter_chat_message);
	        
 // Initialize the content view of the dialog with a text view, to include the latest chat messages. 
			final ViewGroup vg = v.findViewById(R.id.dialog_content);
			final TextView lbl = new TextView(a);
			if(isBlockedUser)
				lbl.setText(R.string.user_is_blocked);
			else
				lbl.setText(chatLog.joinTail(3, '\n'));
			vg.addView(lbl, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			final EditText input = new EditText(a);
			input.setBackgroundResource(R.drawable.custom_textfield);
			input.setSingleLine(true);
			input.setEnabled(isGameActive);
			if(!isGameActive)
				input.setText(R.string.chat_is_disabled);
			vg.addView(input, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
 
 // Block or unblock button, with wrap width, on the left. 
			final Button btn1 = v.findViewById(R.id.dialog_button1);
			((LinearLayout.LayoutParams) btn1.getLayoutParams()).weight = 0;
			btn1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			btn1.setText(isBlockedUser ? R.string.unblock : R.string.block);
			btn1.setVisibility(View.VISIBLE);
			btn1.setOnClickListener(btnView -> 
            {
                if(chatDialog != null)		
                {
                    chatDialog.dismiss();
                    chatDialog = null;
                    // The blocked state captured at build time picks which confirmation opens, and
                    // the log's limit is passed on as the user id.
                    if(isBlockedUser)
                        showUnblockDialog(a, chatLog.getRemoteUserId());
                    else
                        showBlockDialog(a, chatLog.getRemoteUserId());
                }
            });

// Send button.       
			final Button btn2 = v.findViewById(R.id.dialog_button2);
			// When the game is inactive, the button only closes the dialog.
			btn2.setText(isGameActive ? R.string.send : android.R.string.ok);
			btn2.setVisibility(View.VISIBLE);
		
			 btn2.setOnClickListener(btnView -> 
            {
                if(chatDialog != null)		
                {
                    chatDialog.dismiss();
                    chatDialog = null;
                    // The field can still be read after dismiss. Trimming means input made only of
                    // whitespace sends nothing.
                    final String s = input.getText().toString().trim();
                    if(isGameActive && !s.isEmpty())
                    {
                        a.getMessageQueue().sendToOutboundChat(s);
                        // The message is queued for sending first, then logged locally under the
                        // user's own name.
                        chatLog.add(a.getUserProfile().getName(), s);
                    }
                }
            });
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setView(v);			
			chatDialog = builder.create();
			chatDialog.setOnCancelListener(dialog -> chatDialog = null);
			chatDialog.setCanceledOnTouchOutside(false);
			chatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        chatDialog.show();
	}
//---------------------------------------------------------------------------------------------------
    /*
     * Request user confirmation to block a player.
     */
	public static void showBlockDialog(MainActivity a, int id) 
    {
        // Nothing changes unless the block button is pressed; cancel only closes.
        new AlertDialog.Builder(a)
    	.setTitle(R.string.block)
    	.setMessage(R.string.block_user)
    	.setNeutralButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
    	.setPositiveButton(R.string.block, (dialogInterface, i) -> 
        {
            dialogInterface.dismiss();
		    a.getSettings().blockUser(id);
        }).show();
	}
//---------------------------------------------------------------------------------------------------
    /*
     * Request user confirmation to unblock a player.
     */
	public static void showUnblockDialog(MainActivity a, int id)
    {
        // Nothing changes unless the unblock button is pressed; cancel only closes.
        new AlertDialog.Builder(a)
    	.setTitle(R.string.unblock)
    	.setMessage(R.string.unblock_user)
    	.setNeutralButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
    	.setPositiveButton(R.string.unblock, (dialogInterface, i) -> 
        {
            dialogInterface.dismiss();
		    a.getSettings().unblockUser(id);
        }).show();
	}
}
