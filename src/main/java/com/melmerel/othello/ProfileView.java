/*
 * Shows the player's profile: name, flag, game statistics, star rating and a grid of earned
 * achievement icons. populateProfile fills in the name and flag and can be called again after the
 * name changes. onFinishInflate reads the statistics and achievements from the activity's data
 * store. Clicking an achievement icon opens its detail dialog.
 */
package com.melmerel.othello;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.dialogs.AchievementNotifier;
import app.dialogs.NameDialog;
import flags.FlagImages;
import logging.AppLog;
import game.reversi.Achievement;
import hiscore.PlayerInfo;
import hiscore.UserProperties;

import java.text.MessageFormat;
import java.util.List;

public class ProfileView extends LinearLayout {
	private MainActivity activity;

	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the view to be inflated inside a MainActivity.
		activity = (MainActivity) context;

	}

	private void onEditNameClicked(View v) {
		NameDialog.showNameDialog(activity);
	}

	private void onBackClicked(View v) {
		activity.showIntro(2);
	}

	/**
	 * Shows the achievement dialog.
	 * @param ach the achievement that the user clicked on
	 * @param v clicked view
	 */
	private void onAchievementClicked(Achievement ach, View v) {
		showAchievement(ach);
	}

	/**
	 * Shows the {@link AchievementNotifier} dialog for an achievement.
	 * @param ach achievement to show details
	 */
	private void showAchievement(Achievement ach) {
		// get details
		String details = activity.getDataStore().describeAchievement(ach);

		// The false argument is passed to the notifier together with the details text from the
		// data store.
		AchievementNotifier.show(activity, ach, false, details);
	}

	public void populateProfile() {
		PlayerInfo profile = activity.getUserProfile();

		((TextView)findViewById(R.id.text_player_name)).setText(profile.getName());

		BitmapDrawable flag = new BitmapDrawable(getContext().getResources(),
				FlagImages.getInstance().getBitmap(profile.getCountry()));

		((ImageView)findViewById(R.id.image_player_flag)).setImageDrawable(flag);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		AppLog.info("init ProfileView");

		ImageView pi = (ImageView)findViewById(R.id.proImageView);
		if(activity.isPro() && pi!=null)
			pi.setVisibility(View.VISIBLE);

		populateProfile();

		Button btn = (Button)findViewById(R.id.button_edit_name);
		btn.setOnClickListener((v) -> { onEditNameClicked(v); });

		btn = (Button)findViewById(R.id.button_back);
		btn.setOnClickListener((v) -> { onBackClicked(v); });

		//show statistics

		UserProperties props = activity.getDataStore().getStore();

		if(props!=null) {

			// show games played
			TextView tvStats = (TextView)findViewById(R.id.profile_stats);

			// Missing counters read as 0, so a new profile shows zero played, won and drawn.
			int played = props.getInt("user.pld", 0);
			int won = props.getInt("user.won", 0);
			int drawn = props.getInt("user.drawn", 0);

			String s1 = activity.getString(R.string.played) + " " + played;
			String s2 = activity.getString(R.string.won) + " " + won;
			String s3 = activity.getString(R.string.drawn) + " " + drawn;

			tvStats.setText(s1 + "\n" + s2 + " " + s3);

			// show stars
			String stars = MessageFormat.format("achieve_star{0}", props.getInt("user.stars", 0));
			int resId = getResources().getIdentifier(stars, "drawable", activity.getPackageName());

			if( resId > 0) {
				((TextView)findViewById(R.id.profile_stars_text)).setText(R.string.current_rating);
				((ImageView)findViewById(R.id.profile_stars)).setImageResource(resId);
			}
		}

		// show achievements table
		TableLayout achievementTable = (TableLayout)findViewById(R.id.achieve_table);

		TableRow tableRow = null;
		int idx = 0;
		int rowCount = 0;

		for(final Achievement ach: (List<Achievement>) activity.getDataStore().getEarnedAchievements()) {
			String resName = ach.getIconName();
			int id = getResources().getIdentifier(resName, "drawable", activity.getPackageName());
			// Achievements without a matching drawable are skipped and do not count toward row
			// filling.
			if( id > 0) {

				ImageView img = new ImageView(activity);
				img.setImageResource(id);

				img.setPadding(3, 3, 3, 0);

				img.setClickable(true);
				img.setOnClickListener( (View v) -> {
					onAchievementClicked(ach, v);
				} );

				idx++;
				// start a new row after every 6 achievements
				if(idx > 6 * rowCount) {
					tableRow = new TableRow(activity);
					achievementTable.addView(tableRow);
					rowCount++;
				}

				if(tableRow != null)
					tableRow.addView(img);
			}
		}
	}

}
