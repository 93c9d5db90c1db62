/*
 * Builds and runs the online-play screen, which saves the player's matchmaking options into the
 * activity's settings and mirrors the multiplayer service's negotiation state in its buttons and
 * status light. onFinishInflate loads each control from the saved settings, then attaches
 * listeners that write every change straight back. updatePlayOnlineStatus maps the current
 * Negotiator state to which of connect, disconnect and accept are enabled, plus a status text and
 * LED. Service callbacks should go through scheduleStatusUpdate so that the refresh runs on the
 * main thread. The connect, disconnect and accept buttons drive the connection through the
 * activity and its service.
 */
package com.melmerel.othello;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Properties;

import app.core.ViewMarginAnimation;
import app.dialogs.MessageDialogs;
import app.dialogs.NameDialog;
import app.license.LicenseManager;
import logging.AppLog;
import app.negotiation.Negotiator;

/**
 * This class provides the view for playing an online game.
 */
public class PlayOnlineView extends LinearLayout {
	/**
	 * Stays null when the view is inflated with a context that is not a MainActivity;
	 * onFinishInflate then skips all setup.
	 */
	private MainActivity activity;

	/** Play sound when new game is found */

	private SoundPool soundPool;
	/**
	 * The sample ID returned by SoundPool.load, used later when the opponent-found sound is
	 * previewed.
	 */
	private int foundSoundId;


	/**
	 * Never read by the code shown here.
	 */
	private int viewMode = 1;
	/**
	 * The LED drawables are loaded once and compared by reference in setStatus, so callers must
	 * pass these exact fields.
	 */
	private Drawable ledRed;
	private Drawable ledOrange;
	private Drawable ledGreen;
	private Drawable ledOff;

	public PlayOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof MainActivity)
			activity = (MainActivity) context;

		// One stream is enough because only the single notification sample is ever played.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		foundSoundId = soundPool.load(context, R.raw.notify_opponent_found, 1);

		ledRed = getResources().getDrawable(R.drawable.led_red);
		ledOrange = getResources().getDrawable(R.drawable.led_orange);
		ledGreen = getResources().getDrawable(R.drawable.led_green);
		ledOff = getResources().getDrawable(R.drawable.led_off);

	}

	/**
	 * Shared by all eight game-option checkboxes, so each change rewrites every option rather than
	 * only the one that changed.
	 */
	private void saveGameSettings(CheckBox cbStandard, CheckBox cbAnti, CheckBox cbBlackhole, CheckBox cbRow,
			CheckBox cbNotime, CheckBox cbTimed, CheckBox cbRanked, CheckBox cbMatchStars, CompoundButton c,
			boolean b) {
		activity.getSettings().setAllowStandard(cbStandard.isChecked());
		activity.getSettings().setAllowAnti(cbAnti.isChecked());
		activity.getSettings().setAllowBlackhole(cbBlackhole.isChecked());
		activity.getSettings().setAllowRow(cbRow.isChecked());
		activity.getSettings().setNotimeEnabled(cbNotime.isChecked());
		activity.getSettings().setTimedEnabled(cbTimed.isChecked());
		activity.getSettings().setRankedEnabled(cbRanked.isChecked());
		// Match stars is a pro-only option. Forcing it unchecked fires the shared listener once
		// more, and that second call changes nothing further.
		if(!activity.isPro())
			cbMatchStars.setChecked(false);
		activity.getSettings().setMatchStars(cbMatchStars.isChecked());
	}

	/**
	 * Only the internal radio button has a listener, so the stored setting follows that button's
	 * checked flag alone.
	 */
	private void onNotificationModeChanged(CompoundButton buttonView, boolean isChecked) {
		activity.getSettings().setInternalNotification(isChecked);
	}

	/** Plays the notification sound */
	private void playNotificationSound(View v) {
		// Internal mode plays the bundled sample at half volume on both channels, with no loop and
		// normal rate; otherwise the device's default notification ringtone is played.
		if(activity.getSettings().isInternalNotification())
			soundPool.play(foundSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
		else {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(activity, uri);
			r.play();
		}
	}

	private void onAutoAcceptChanged(CompoundButton buttonView, boolean isChecked) {
		activity.getSettings().setAutoAccept(isChecked);
	}

	/**
	 * Each button is looked up and null-checked separately, so a layout that lacks one of them
	 * still updates the others.
	 */
	private void setButtonsEnabled(boolean connect, boolean disconnect, boolean accept) {
		Button btn = (Button)findViewById(R.id.button_connect);
		if(btn!=null)
			btn.setEnabled(connect);
		btn = (Button)findViewById(R.id.button_disconnect);
		if(btn!=null)
			btn.setEnabled(disconnect);
		btn = (Button)findViewById(R.id.button_accept);
		if(btn!=null)
			btn.setEnabled(accept);
	}

	/**
	 * Locks all matchmaking options together so they cannot change while a connection is being set
	 * up.
	 */
	private void setGameTypeOptionsEnabled(boolean enabled) {
		((CheckBox)findViewById(R.id.checkbox_select_gametype_std)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_gametype_anti)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_gametype_blackhole)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_gametype_row)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_notime)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_timed)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_ranked)).setEnabled(enabled);
		((CheckBox)findViewById(R.id.checkbox_select_match_stars)).setEnabled(enabled);
	}

	/**
	 * The red LED is turned into a looping blink, 600 ms on and 400 ms off. Any other LED is shown
	 * as a static background.
	 */
	private void setStatus(String text, Drawable led) {
		TextView status = (TextView)findViewById(R.id.play_online_status_text);
		if(status!=null)
			status.setText(text);
		View v = findViewById(R.id.play_online_status_img);

		if(led==ledRed) {
			AnimationDrawable anim = new AnimationDrawable();
			anim.addFrame(led, 600);
			anim.addFrame(ledOff, 400);
			anim.setOneShot(false);

			v.setBackgroundDrawable(anim);

			anim.start();
		}
		else
			v.setBackgroundDrawable(led);
	}

	public void updatePlayOnlineStatus() {
		// Nothing is updated until the activity has a service to query.
		if(activity.getService()==null) return;
		Negotiator.State state = activity.getService().getState();
		AppLog.info("updatePlayOnline " + state);

		// While disconnected, the server properties decide whether connecting is allowed. A
		// non-null mpf.0 wins over mpf.1: if both are present, its text is shown and all buttons
		// stay disabled. A non-null mpf.1 only switches on the localized ready text. If the
		// properties are null or contain neither key, the view shows the plain disconnected text.
		if(state==Negotiator.State.DISCONNECTED) {
			// disconnected
			Properties mp = activity.getServerProperties();
			String ready = null;
			String notReady = null;

			if(mp!=null) {
				ready = mp.getProperty("mpf.1");
				if(ready!=null)
					ready = activity.getString(R.string.multiplayer_ready_to_connect);
				notReady = mp.getProperty("mpf.0");
			}

			if(notReady!=null) {
				setButtonsEnabled(false, false, false);
				setStatus("Status: " + notReady, ledOff);
			}
			else if(ready!=null) {
				setButtonsEnabled(true, false, false);
				setStatus("Status: " + ready, ledOff);
			}
			else {
				setButtonsEnabled(false, false, false);
				setStatus("Status: " + activity.getString(R.string.multiplayer_disconnected), ledOff);
			}

			// Options are unlocked again only here, after setGameTypeOptionsEnabled(false) in the
			// connecting state; the other states leave them as they were.
			setGameTypeOptionsEnabled(true);
		}

		else if(state==Negotiator.State.CONNECTING) {
			// connecting
			setButtonsEnabled(false, false, false);
			setStatus("Status: " + activity.getString(R.string.multiplayer_connecting), ledOrange);
			setGameTypeOptionsEnabled(false);
		}

		else if(state==Negotiator.State.CONNECTED
			||	state==Negotiator.State.WAITING_FOR_OPPONENT) {
			setButtonsEnabled(false, true, false);
			setStatus("Status: " + activity.getString(R.string.multiplayer_wait_available), ledGreen);
		}

		else if(state==Negotiator.State.WAITING_FOR_USER_PROPOSE
			||	state==Negotiator.State.WAITING_FOR_USER_ACCEPT) {
			// Accept is enabled only in the two states that onAcceptClicked can handle.
			setButtonsEnabled(false, true, true);
			setStatus("Status: " + activity.getString(R.string.multiplayer_found_notification), ledRed);
		}

		else if(state==Negotiator.State.WAITING_FOR_ACCEPT
			||	state==Negotiator.State.WAITING_FOR_CONFIRM) {
			setButtonsEnabled(false, true, false);
			setStatus("Status: " + activity.getString(R.string.multiplayer_wait_response), ledRed);
		}

		else if(state==Negotiator.State.WAITING_FOR_START) {
			setButtonsEnabled(false, false, false);
			setStatus("Status: " + activity.getString(R.string.multiplayer_wait_start), ledRed);
		}

		else if(state==Negotiator.State.PLAYING) {
			// While playing, the status text and LED keep whatever the previous state set.
			setButtonsEnabled(false, true, false);
		}
	}

	/**
	 * Lets any thread trigger a refresh, because the lambda runs on the main looper, where Android
	 * requires view changes to be made.
	 */
	public void scheduleStatusUpdate() {
		handler.post(() -> {
			PlayOnlineView.this.updatePlayOnlineStatus();
		});
	}

	/** Handler instance to update UI */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Child views exist only after inflation finishes, so all lookups and listener setup happen
	 * here rather than in the constructor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if(activity==null)
			return;

		AppLog.info("init PlayOnlineView");

		//Reduce the width if orientation is landscape.
		if(activity.getResources().getConfiguration().orientation==
				Configuration.ORIENTATION_LANDSCAPE) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			int sw = metrics.widthPixels;
			View os = findViewById(R.id.PlayOnlineScrollView);
			os.setPadding(sw / 8, 0, sw / 8, 0);
		}

		ImageView pi = (ImageView)findViewById(R.id.proImageView);
		if(activity.isPro() && pi!=null)
			pi.setVisibility(View.VISIBLE);

		// Help
		((Button)findViewById(R.id.play_online_help_button)).setOnClickListener((v) -> {
			showHelp(v);
		});
		final ImageButton optionsButton = (ImageButton)findViewById(R.id.play_online_options_button);
		optionsButton.setOnClickListener((v) -> {
			toggleOptionsPanel(optionsButton, v);
		});

		//Game type options
		final CheckBox cbStandard = (CheckBox)findViewById(R.id.checkbox_select_gametype_std);
		final CheckBox cbAnti = (CheckBox)findViewById(R.id.checkbox_select_gametype_anti);
		final CheckBox cbBlackhole = (CheckBox)findViewById(R.id.checkbox_select_gametype_blackhole);
		final CheckBox cbRow = (CheckBox)findViewById(R.id.checkbox_select_gametype_row);
		// The checkboxes are set from the settings before their listeners are attached, so
		// restoring the saved state does not write it back.
		cbStandard.setChecked(activity.getSettings().isAllowStandard());
		cbAnti.setChecked(activity.getSettings().isAllowAnti());
		cbBlackhole.setChecked(activity.getSettings().isAllowBlackhole());
		cbRow.setChecked(activity.getSettings().isAllowRow());
		((ImageView) findViewById(R.id.imageview_select_gametype_std)).setOnClickListener((v) ->
			cbStandard.toggle()
		);
		((ImageView) findViewById(R.id.imageview_select_gametype_anti)).setOnClickListener((v) ->
			cbAnti.toggle()
		);
		((ImageView) findViewById(R.id.imageview_select_gametype_blackhole)).setOnClickListener((v) ->
			cbBlackhole.toggle()
		);
		((ImageView) findViewById(R.id.imageview_select_gametype_row)).setOnClickListener((v) ->
			cbRow.toggle()
		);

		final CheckBox cbNotime = (CheckBox)findViewById(R.id.checkbox_select_notime);
		final CheckBox cbTimed = (CheckBox)findViewById(R.id.checkbox_select_timed);
		final CheckBox cbRanked = (CheckBox)findViewById(R.id.checkbox_select_ranked);
		cbNotime.setChecked(activity.getSettings().isNotimeEnabled());
		cbTimed.setChecked(activity.getSettings().isTimedEnabled());
		cbRanked.setChecked(activity.getSettings().isRankedEnabled());

		final CheckBox cbMatch = (CheckBox)findViewById(R.id.checkbox_select_match_stars);
		cbMatch.setChecked(activity.getSettings().isMatchStars());

		CompoundButton.OnCheckedChangeListener gameModeSaver =
			(CompoundButton c, boolean b) -> {
				saveGameSettings(cbStandard, cbAnti, cbBlackhole, cbRow, cbNotime, cbTimed,
					cbRanked, cbMatch, c, b);
			};

		//listen to change
		cbStandard.setOnCheckedChangeListener(gameModeSaver);
		cbAnti.setOnCheckedChangeListener(gameModeSaver);
		cbBlackhole.setOnCheckedChangeListener(gameModeSaver);
		cbRow.setOnCheckedChangeListener(gameModeSaver);

		cbNotime.setOnCheckedChangeListener(gameModeSaver);
		cbTimed.setOnCheckedChangeListener(gameModeSaver);
		cbRanked.setOnCheckedChangeListener(gameModeSaver);

		cbMatch.setOnCheckedChangeListener(gameModeSaver);

		// Licensed pro users get the match-stars option. Licensed non-pro users see it greyed out,
		// italic and disabled. Unlicensed users do not see it at all.
		View layout = (LinearLayout) findViewById(R.id.play_online_player_match_layout);
		if(LicenseManager.getInstance().isLicensed()) {
			if(activity.isPro())
				layout.setVisibility(View.VISIBLE);
			else {
				// disable the checkbox and indicate that only pro version can use this feature
				layout.setVisibility(View.VISIBLE);
				cbMatch.setEnabled(false);
				cbMatch.setTextColor(Color.DKGRAY);
				cbMatch.setTypeface(null, Typeface.ITALIC);
			}
		}
		else
			layout.setVisibility(View.GONE);

		//Notification type
		final RadioButton radioNotificationInternal = (RadioButton) findViewById(R.id.radio_notification_internal);
		final RadioButton radioNotificationDevice = (RadioButton) findViewById(R.id.radio_notification_device);
		if(activity.getSettings().isInternalNotification())
			radioNotificationInternal.setChecked(true);
		else
			radioNotificationDevice.setChecked(true);

		radioNotificationInternal.setOnCheckedChangeListener((CompoundButton c, boolean b) -> {
			onNotificationModeChanged(c, b);
		});

		// sound notification preview
		final ImageView notificationPreview = (ImageView) findViewById(R.id.img_notification_listen);
		notificationPreview.setOnClickListener((v) -> {
			playNotificationSound(v);
		});

		// Auto accept challenge
		final CheckBox cbAutoAccept = (CheckBox)findViewById(R.id.checkbox_auto_accept_challenge);
		cbAutoAccept.setChecked(activity.getSettings().isAutoAccept());
		cbAutoAccept.setOnCheckedChangeListener((CompoundButton c, boolean b) -> {
			onAutoAcceptChanged(c, b);
		});

		// Block all chat messages
		final CheckBox cbBlockChat = (CheckBox)findViewById(R.id.checkbox_block_all_chat_messages);
		cbBlockChat.setChecked(activity.getSettings().isBlockChat());
		cbBlockChat.setOnCheckedChangeListener((CompoundButton c, boolean b) -> {
			onBlockChatChanged(c, b);
		});

		//Buttons
		Button btnConnect = (Button) findViewById(R.id.button_connect);
		Button btnDisconnect = (Button) findViewById(R.id.button_disconnect);
		Button btnAccept = (Button) findViewById(R.id.button_accept);
		Button btnBack = (Button) findViewById(R.id.button_back);
		Button btnBack2 = (Button) findViewById(R.id.button_back2);
		Button btnOnlineGames = (Button) findViewById(R.id.button_online_games);

		btnConnect.setOnClickListener((v) -> { onConnectClicked(v); });
		btnDisconnect.setOnClickListener((v) -> {onDisconnectClicked(v); });
		btnAccept.setOnClickListener((v) -> {onAcceptClicked(v); });
		// Visibility is forced here, but whether the button is enabled is left to
		// updatePlayOnlineStatus.
		btnAccept.setVisibility(View.VISIBLE);

		btnOnlineGames.setOnClickListener((View v) -> {
			onOnlineGamesClicked(v);
		} );

		if(btnBack!=null) {
			btnBack.setOnClickListener((View v) -> {
				onBackClicked(v);
			} );
		}

		if(btnBack2 != null) {
			btnBack2.setOnClickListener((View v) -> {
				onBackToMenuClicked(v);
			} );
		}

		// Sets the initial button and status state once all controls are wired.
		updatePlayOnlineStatus();
	}

	private void onBackToMenuClicked(View v) {
		activity.showIntro(2);
	}

	private void showHelp(View view) {
		String title = activity.getString(R.string.multiplayer_service);
		String text = activity.getString(R.string.play_online_text_help_1);
		String hint = activity.getString(R.string.play_online_text_help_2);
		MessageDialogs.showHelpDialog(activity, title, text, R.drawable.notification_screen, hint);
	}

	private void toggleOptionsPanel(ImageButton optionsButton, View v) {
		LinearLayout optionsPanel = (LinearLayout) findViewById(R.id.play_online_options);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The panel travels 150 dp converted to pixels, for example 300 px at a density of 2.0.
		int deltaPixel = (int) (150 * metrics.density);

		// A visible panel is animated from 1 to 0 with the down arrow shown; a hidden one from 0
		// to 1 with the up arrow. The final flag differs between the two directions.
		if(optionsPanel.getVisibility() == View.VISIBLE) {
			Animation a = new ViewMarginAnimation(optionsPanel, 1.0f, 0.0f, 500, deltaPixel, true);
			optionsPanel.startAnimation(a);

			optionsButton.setImageResource(R.drawable.arrow_drop_down);
		}
		else {
			Animation a = new ViewMarginAnimation(optionsPanel, 0.0f, 1.0f, 500, deltaPixel, false);
			optionsPanel.startAnimation(a);

			optionsButton.setImageResource(R.drawable.arrow_drop_up);
		}
	}

	private void onBlockChatChanged(CompoundButton c, boolean b) {
		activity.getSettings().setBlockChat(b);
	}

	private void onConnectClicked(View v) {
		// Connecting needs a player name: without one, the name dialog is shown and nothing else
		// happens.
		if(!activity.getUserProfile().hasName()) {
			NameDialog.showNameDialog(activity);
			return;
		}
		activity.requestNotificationPermission();

		String settings = activity.getSettings().serializeModes();
		// An empty serialized mode string means no usable option combination, so an alert is shown
		// instead of connecting.
		if(settings.isEmpty()) {
			String message = getResources().getString(R.string.play_online_invalid_settings);
			MessageDialogs.showAlertDialog(activity, null, R.drawable.icon, message);
		}
		else
			activity.connectMultiplayer(settings, activity.getSettings().isMatchStars());
	}

	private void onDisconnectClicked(View v) {
		activity.stopMultiplayer();
	}

	private void onAcceptClicked(View v) {
		// In any state other than the two handled here, a click does nothing.
		if(activity.getService().getState()==
				Negotiator.State.WAITING_FOR_USER_PROPOSE) {
			activity.getService().proposeGame();
		}
		else if(activity.getService().getState()==
				Negotiator.State.WAITING_FOR_USER_ACCEPT) {
			activity.getService().acceptGame();
		}
	}

	private void onOnlineGamesClicked(View v) {
		activity.showOnlineGames(1);
	}

	private void onBackClicked(View v) {
		activity.showIntro(2);
	}

}
