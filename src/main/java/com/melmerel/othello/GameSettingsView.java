/*
 * Settings screen that reads MainActivity's settings into its widgets when inflated and writes
 * each change straight back through listeners. Radio buttons carry their value in the tag: a
 * GameMode constant name for game type and an integer for preferred color. The AI seek bar maps
 * positions 0, 1 and 2 to levels 1, 2 and 4. The custom-opening checkbox opens OpeningDialog,
 * whose pick sets or clears the opening. Outside a MainActivity the activity field stays null and
 * nothing is wired.
 */
package com.melmerel.othello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import game.GameMode;
import game.reversi.GameType;
import game.reversi.KeyValue;

public class GameSettingsView extends LinearLayout {

	/**
	 * Null when the view is inflated in any other context, in which case onFinishInflate skips all
	 * setup.
	 */
	public MainActivity activity;

	/**
	 * Instantiates a new game settings view.
	 */
	public GameSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof MainActivity) {
			this.activity = (MainActivity) context;
		}
	}

	/**
	 * Level 1 gives 0, level 4 gives 2, and level 2 or any other value gives 1, so an unexpected
	 * stored level shows as the middle position.
	 */
	public final int aiLevelToProgress(int aiLevel) {
		int progress;
		switch (aiLevel) {
		case 1:
			progress = 0;
			break;
		default:
		case 2:
			progress = 1;
			break;
		case 4:
			progress = 2;
			break;
		}
		return progress;
	}

	// when the game type is changed
	public final void onGameTypeChanged(final CheckBox cbBoxCustomOpening, RadioGroup rgGameType, int checkedId) {
		RadioButton radioButton = (RadioButton) findViewById(checkedId);
		// Each game type radio button's tag must be a GameMode constant name, or valueOf
		// throws IllegalArgumentException.
		String gameModeName = radioButton.getTag().toString();
		GameMode gameMode = GameMode.valueOf(gameModeName);
		activity.getSettings().setGameType(gameMode);
		// Only STANDARD and ANTI keep a custom opening and other types clear it; unchecking the
		// box also fires onCustomOpeningToggled if it was checked, which clears the opening again.
		if (gameMode.getGameType() != GameType.STANDARD && gameMode.getGameType() != GameType.ANTI) {
			activity.getSettings().setOpening(null);
			cbBoxCustomOpening.setChecked(false);
		}
	}

	/**
	 * On opening selected.
	 * 
	 * @param keyValue
	 *            the opening
	 */
	public final void onOpeningSelected(CheckBox cbBoxCustomOpening, KeyValue keyValue) {
		// A null or empty value means no opening, so the box is unchecked. A real value keeps the
		// box checked, and since the box is already checked when the dialog opens,
		// setChecked(true) changes nothing and does not reopen the dialog.
		if (keyValue.getValue() != null && keyValue.getValue().length() > 0) {
			activity.getSettings().setOpening(keyValue.getValue());
			cbBoxCustomOpening.setChecked(true);
		} else {
			activity.getSettings().setOpening(null);
			cbBoxCustomOpening.setChecked(false);

		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		// Without a MainActivity none of the settings below can be read.
		if (activity == null) {
			return;
		}
			
		ImageView iv = (ImageView) findViewById(R.id.proImageView);
		if (activity.isPro() && iv != null) {
			iv.setVisibility(View.VISIBLE);
		}

		// game type
		RadioGroup rgGameType = (RadioGroup) findViewById(R.id.rgGameType);
		final CheckBox cbBoxCustomOpening = (CheckBox) findViewById(R.id.cbCustomOpening);

		// Radio states are restored before the listener is attached below, so setting the saved
		// type does not write it back or clear the opening.
		for (int i = 0; i < rgGameType.getChildCount(); i++) {
			RadioButton radioButton = (RadioButton) rgGameType.getChildAt(i);
			GameMode gameMode = GameMode.valueOf(radioButton.getTag().toString());
			radioButton.setChecked(activity.getSettings().getGameType() == gameMode);
		}
		rgGameType.setOnCheckedChangeListener((radioGroup, checkedId) -> onGameTypeChanged(cbBoxCustomOpening, radioGroup, checkedId));

		// The checked state is restored before the listener is attached, so an existing opening
		// does not open the dialog when the screen appears.
		cbBoxCustomOpening.setChecked(activity.getSettings().getOpening() != null);
		cbBoxCustomOpening.setOnCheckedChangeListener((compoundButton, isChecked) -> onCustomOpeningToggled(cbBoxCustomOpening, compoundButton, isChecked));

		// AI level
		int aiLevel = activity.getSettings().getAiLevel();
		final TextView aiLevelText = (TextView) findViewById(R.id.tvAiLevel);
		aiLevelText.setText(activity.getAiLevelName(aiLevel));
		SeekBar aiProgress = (SeekBar) findViewById(R.id.sbAiLevel);
		// Three positions, 0 to 2, match the three levels that progressToAiLevel returns.
		aiProgress.setMax(2);
		// setProgress runs before the listener exists, so the initial position is not written
		// back.
		aiProgress.setProgress(aiLevelToProgress(aiLevel));
		aiProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, whether from the user or not, stores the level and updates the
				// label; e.g. progress 2 stores level 4.
				int progressLevel = progressToAiLevel(progress);
				activity.getSettings().setAiLevel(progressLevel);
				aiLevelText.setText(activity.getAiLevelName(progressLevel));
			}
		});

		// preferred color
		RadioGroup rgPreferredColor = (RadioGroup) findViewById(R.id.rgPreferredColor);
		for (int i = 0; i < rgPreferredColor.getChildCount(); i++) {
			RadioButton radioButton = (RadioButton) rgPreferredColor.getChildAt(i);
			// Each color tag must parse as an int, or Integer.parseInt throws
			// NumberFormatException.
			int colorValue = Integer.parseInt(radioButton.getTag().toString());
			radioButton.setChecked(activity.getSettings().getPreferredColor() == colorValue);
		}
		rgPreferredColor.setOnCheckedChangeListener((radioGroup, checkedId) -> onPreferredColorChanged(radioGroup, checkedId));

		// enable sounds
		CheckBox cbEnableSounds = (CheckBox) findViewById(R.id.cbEnableSounds);
		cbEnableSounds.setChecked(activity.getSettings().isSoundEnabled());
		cbEnableSounds.setOnCheckedChangeListener((buttonView, checked) -> onSoundsToggled(buttonView, checked));

		// sensor orientation
		CheckBox cbSensorOrientation = (CheckBox) findViewById(R.id.cbEnableSensorOrientation);
		cbSensorOrientation.setChecked(activity.getSettings().isSensorOrientation());
		cbSensorOrientation.setOnCheckedChangeListener((buttonView, checked) -> onSensorOrientationToggled(buttonView, checked));

		// saved games
		CheckBox cbSavedGames = (CheckBox) findViewById(R.id.cbEnableSaveRestoreGames);
		cbSavedGames.setChecked(activity.getSettings().isSaveRestore());
		cbSavedGames.setOnCheckedChangeListener((buttonView, checked) -> onSaveRestoreToggled(buttonView, checked));

		// clear scores button
		Button button = (Button) findViewById(R.id.buttonClearSavedScores);
		// Clearing scores asks for confirmation first, and only the positive button calls
		// onClearScoresConfirmed.
		button.setOnClickListener(view -> onClearScoresClicked(view));

		// "Ok" button
		button = (Button) findViewById(R.id.button_back);
		button.setOnClickListener(view -> onBackClicked(view));
	}

	// when custom opening is checked or unchecked
	public final void onCustomOpeningToggled(final CheckBox cbBoxCustomOpening, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			OpeningDialog.Listener callback = keyValue -> onOpeningSelected(cbBoxCustomOpening, keyValue);
			// The opening is stored only when the dialog reports a choice through
			// onOpeningSelected.
			new OpeningDialog(activity, callback).show();
		} else {
			// Unchecking the box clears the opening in settings.
			activity.getSettings().setOpening(null);
		}
	}

	// when the preferred color is changed
	public final void onPreferredColorChanged(RadioGroup rgPreferredColor, int checkedId) {
		RadioButton radioButton = (RadioButton) findViewById(checkedId);
		int colorValue = Integer.parseInt(radioButton.getTag().toString());
		activity.getSettings().setPreferredColor(colorValue);
	}

	// when the enable sounds checkbox is toggled
	public final void onSoundsToggled(CompoundButton buttonView, boolean checked) {
		activity.getSettings().setSoundEnabled(checked);
	}

	// when the sensor orientation checkbox is toggled
	public final void onSensorOrientationToggled(CompoundButton buttonView, boolean checked) {
		activity.getSettings().setSensorOrientation(checked);
		// Orientation is applied again at once, so the change takes effect without leaving the
		// screen.
		activity.applyOrientation();
	}

	// when the save/restore game checkbox is toggled
	public final void onSaveRestoreToggled(CompoundButton buttonView, boolean checked) {
		activity.getSettings().setSaveRestore(checked);
	}

	// when the clear scores button is tapped
	public final void onClearScoresClicked(View view) {
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.clear_local_scores))
				.setMessage(getResources().getString(R.string.clear_local_scores_sure))
				.setPositiveButton(getResources().getString(R.string.yes_delete), (dialog, which) -> onClearScoresConfirmed(dialog, which))
				.setNegativeButton(getResources().getString(R.string.no_keep), null).show();
	}

	public final void onClearScoresConfirmed(DialogInterface dialog, int which) {
		// Scores are reset by having the data sync write empty files, and then the intro screen is
		// shown.
		activity.getDataSync().createEmptyFiles(activity);
		activity.showIntro(2);
	}

	// when the back button is tapped
	public final void onBackClicked(View view) {
		activity.showIntro(2);
	}

	/**
	 * Convert the seek bar progress to an AI level.
	 * 
	 * @param progress
	 *            the progress
	 * @return the AI level
	 */
	public final int progressToAiLevel(int progress) {
		// Inverse of aiLevelToProgress: 0 gives 1, 2 gives 4, and 1 or any out-of-range value
		// gives 2.
		int aiLevel;
		switch (progress) {
		case 0:
			aiLevel = 1;
			break;
		default:
		case 1:
			aiLevel = 2;
			break;
		case 2:
			aiLevel = 4;
			break;
		}

		return aiLevel;
	}

}
