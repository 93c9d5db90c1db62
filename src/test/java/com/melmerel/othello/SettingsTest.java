/*
 * Robolectric tests that launch MainActivity from a launcher intent, open its settings screen and
 * check that each control writes through to activity.settings, the requested orientation or the
 * stored score files. start builds a fresh activity each time, idle lets posted and delayed work
 * run, and openSettings reuses an activity a test has already started, so settings preset before
 * it are kept. The last two tests tear the activity down or pre-write shared preferences, then
 * start again to check what the stored values load back as.
 */
package com.melmerel.othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.GameSettings;
import game.GameMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * start wraps this in a new Intent, so each launched activity gets its own copy.
	 */
	static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("com.melmerel.othello", "com.melmerel.othello.MainActivity");

	ActivityController<MainActivity> controller;
	MainActivity activity;

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(LAUNCH)).setup();
		return activity = controller.get();
	}

	/**
	 * idleFor also advances the paused looper's clock by two seconds, so delayed posts such as
	 * screen switches run; a plain idle would run only what is already due.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	// Opens the settings screen through the options menu's "Options" item (id 1).
	void openSettings() {
		// Starts the activity only if the test has not already done so; starting again would lose
		// any settings the test set beforehand.
		if (activity == null) {
			start();
		}
		// The menu item with id 1 opens the settings screen; the view lookup below confirms it is
		// shown.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		idle();
		assertNotNull(activity.findViewById(R.id.GameSettingsView));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * After Anti, the preset opening F5D6 is still stored; Blackhole clears it and also unchecks
	 * the custom-opening box.
	 */
	@Test
	public void gameTypeSetsModeAndOnlyStandardOrAntiKeepOpening() {
		start().settings.setOpening("F5D6");
		openSettings();
		click(R.id.rbGameTypeAnti);
		assertEquals(GameMode.notime_anti, activity.settings.getGameType());
		assertEquals("F5D6", activity.settings.getOpening());
		click(R.id.rbGameTypeBlackhole);
		assertEquals(GameMode.notime_bh, activity.settings.getGameType());
		assertNull(activity.settings.getOpening());
		assertFalse(((CheckBox) activity.findViewById(R.id.cbCustomOpening)).isChecked());
	}

	/**
	 * Levels map to bar positions 1→0, 2→1 and 4→2, so stored level 4 shows as progress 2; the
	 * name array is indexed by level, not by progress, so moving to 0 shows names[1].
	 */
	@Test
	public void aiLevelSeekBarShowsStoredLevelAndSetsLevelWithItsName() {
		start().settings.setAiLevel(4);
		openSettings();
		SeekBar bar = activity.findViewById(R.id.sbAiLevel);
		TextView name = activity.findViewById(R.id.tvAiLevel);
		String[] names = activity.getResources().getStringArray(R.array.ai_skill_levels);
		assertEquals(2, bar.getProgress());
		assertEquals(names[4], name.getText().toString());
		bar.setProgress(0);
		assertEquals(1, activity.settings.getAiLevel());
		assertEquals(names[1], name.getText().toString());
	}

	@Test
	public void progressAndLevelMapBothWays() {
		openSettings();
		GameSettingsView view = activity.findViewById(R.id.GameSettingsView);
		int[] levels = { 1, 2, 4 };
		for (int progress = 0; progress < 3; progress++) {
			assertEquals(levels[progress], view.progressToAiLevel(progress));
			assertEquals(progress, view.aiLevelToProgress(levels[progress]));
		}
		// A level outside 1, 2 and 4, such as 0, maps to the middle position, 1.
		assertEquals(1, view.aiLevelToProgress(0));
	}

	@Test
	public void preferredColourRadioSetsColour() {
		openSettings();
		click(R.id.rbColorWhite);
		assertEquals(2, activity.settings.getPreferredColor());
		click(R.id.rbColorBlack);
		assertEquals(1, activity.settings.getPreferredColor());
	}

	@Test
	public void checkboxesSetSoundsOrientationAndSaveRestore() {
		openSettings();
		// All three boxes start checked, so one click each turns them all off; turning sensor
		// orientation off requests NOSENSOR and turning it back on requests SENSOR.
		click(R.id.cbEnableSounds);
		click(R.id.cbEnableSensorOrientation);
		click(R.id.cbEnableSaveRestoreGames);
		GameSettings s = activity.settings;
		assertFalse(s.isSoundEnabled() || s.isSensorOrientation() || s.isSaveRestore());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
		click(R.id.cbEnableSensorOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	@Test
	public void customOpeningDialogStoresPickedMovesAndNoneClears() {
		openSettings();
		CheckBox box = activity.findViewById(R.id.cbCustomOpening);
		// Checking the box opens a list dialog whose item 0 is the "none" entry; item 4 stores
		// F5D6C3D3C4 and checks the box, while unchecking the box or choosing item 0 leaves no
		// opening.
		box.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getListView().getAdapter().getItem(0).toString().startsWith(activity.getString(R.string.opening_none)));
		shadowOf(dialog).clickOnItem(4);
		assertEquals("F5D6C3D3C4", activity.settings.getOpening());
		assertTrue(box.isChecked());
		box.performClick();
		assertNull(activity.settings.getOpening());
		box.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(activity.settings.getOpening());
		assertFalse(box.isChecked());
	}

	@Test
	public void clearScoresEmptiesLocalFilesAndShowsIntro() throws Exception {
		openSettings();
		// Writes one tab-separated score row to each file; after the confirm dialog's positive
		// button, both files report length 0 and the intro screen is shown.
		for (String f : new String[] { "othello_a_0", "othello_a_1" }) {
			try (FileOutputStream out = activity.openFileOutput(f, Context.MODE_PRIVATE)) {
				out.write("100\t1\t100\t0\t1\tFR\tAnn\t\n".getBytes("UTF-8"));
			}
		}
		click(R.id.buttonClearSavedScores);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, new File(activity.getFilesDir(), "othello_a_0").length());
		assertEquals(0, new File(activity.getFilesDir(), "othello_a_1").length());
		assertNotNull(activity.findViewById(R.id.IntroView));
	}

	/**
	 * A snapshot of every persisted preference in a fixed order; index 19 is the profile name,
	 * which preferencesSurviveRestart replaces by position.
	 */
	static List<Object> describe(MainActivity a) {
		GameSettings s = a.settings;
		return Arrays.asList(s.isAutoAccept(), s.getOpening(), s.getGameType(), s.getAiLevel(),
				s.getPreferredColor(), s.isAllowStandard(), s.isAllowAnti(), s.isAllowBlackhole(), s.isAllowRow(),
				s.isNotimeEnabled(), s.isTimedEnabled(), s.isRankedEnabled(), s.isInternalNotification(), s.isMatchStars(),
				s.isBlockChat(), s.isSoundEnabled(), s.isSensorOrientation(), s.isSaveRestore(),
				s.getBlockedUsers().toString(), a.getUserProfile().getName(), a.getUserProfile().getCountry(),
				a.getRequestedOrientation());
	}

	@Test
	public void preferencesSurviveRestart() {
		start();
		List<Object> defaults = describe(activity);
		long userId = activity.getUserProfile().getUserId();
		GameSettings s = activity.settings;
		s.setAutoAccept(true);
		s.setOpening("F5D6");
		s.setGameType(GameMode.notime_row);
		s.setAiLevel(4);
		s.setPreferredColor(2);
		s.setAllowStandard(false);
		s.setAllowAnti(true);
		s.setAllowBlackhole(true);
		s.setAllowRow(true);
		s.setNotimeEnabled(true);
		s.setTimedEnabled(false);
		s.setRankedEnabled(false);
		s.setInternalNotification(false);
		s.setMatchStars(true);
		s.setBlockChat(true);
		s.setSoundEnabled(false);
		s.setSensorOrientation(false);
		// Applies the orientation setting now, so the snapshot's last entry reflects it before the
		// restart.
		activity.applyOrientation();
		s.setSaveRestore(false);
		s.blockUser(7);
		s.blockUser(42);
		activity.getUserProfile().setName(" Ann  Lee");
		activity.getUserProfile().setCountry("FR");
		List<Object> set = describe(activity);
		// Each value must differ from its default; otherwise a value that was not saved could
		// still pass after the restart by matching its default.
		for (int i = 0; i < set.size(); i++) {
			assertNotEquals(defaults.get(i), set.get(i));
		}
		// Destroys the activity, then builds a new one that reads the same shared preferences; the
		// user id must also come back unchanged.
		controller.pause().stop().destroy();
		start();
		set.set(19, "Ann Lee"); // a valid stored name comes back formatted
		assertEquals(set, describe(activity));
		assertEquals(userId, activity.getUserProfile().getUserId());
	}

	@Test
	public void storedValuesThatDoNotParseKeepDefaults() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// An unknown game type, a block list with a non-numeric entry and a name containing an
		// asterisk load as notime, the list [3, 5] and "Player".
		context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("spGameType", "bogus")
				.putString("mpBlockChatUsers", "3,x,5").putString("username", "bad*name").commit();
		start();
		assertEquals(GameMode.notime, activity.settings.getGameType());
		assertEquals(Arrays.asList(3, 5), activity.settings.getBlockedUsers());
		assertEquals("Player", activity.getUserProfile().getName());
	}
}
