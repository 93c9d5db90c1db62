/*
 * Robolectric tests of the player profile: stats, rating, stars, achievements, name and country.
 * User properties are written straight into the userProperties SharedPreferences in the
 * "value,date" form before the app starts. They are read back the same way after ranked games,
 * premature quits and repeated results. The activity is started from a launcher intent, then
 * driven through ProfileView, NameDialog and FlagDialog, whose static instances are cleared before
 * each test. The tests check that awarded achievements show one dialog each, that a game left
 * before its result counts as a loss on the next start, and that the name is formatted and asked
 * for before connecting.
 */
package com.melmerel.othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.core.UserProfile;
import app.dialogs.FlagDialog;
import app.dialogs.NameDialog;
import app.negotiation.Participant;
import flags.CountryFlag;
import flags.FlagImages;
import game.GameMode;
import game.reversi.Achievement;
import game.reversi.Player;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Appended to every seeded value; value() cuts each stored string at its first comma.
	 */
	static final String AT = ",2024-01-01 10:00:00";

	@Before
	public void forgetDialogs() {
		// The dialogs are kept in static fields, which outlive one test's activity.
		NameDialog.nameDialog = null;
		FlagDialog.flagDialog = null;
	}

	static MainActivity launch() {
		// An explicit launcher intent, so the app starts as it would from the home screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.melmerel.othello", "com.melmerel.othello.MainActivity");
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	static void idle() {
		// Unlike the online tests' idle(), this does not move SystemClock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userProperties", Context.MODE_PRIVATE);
	}

	/** Stores user properties as UserProfile saves them ("value,date"), before the app starts. */
	static void seed(String... keyValues) {
		// Takes key and value pairs. For example, seed("user.won", "7") stores "7" with AT
		// appended. An odd count makes the last key read past the array.
		SharedPreferences.Editor e = stored().edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			e.putString(keyValues[i], keyValues[i + 1] + AT);
		}
		// commit writes synchronously, so the activity launched next reads these values.
		e.commit();
	}

	static String value(String key) {
		// Returns null for an absent key. A stored string without a comma would make substring
		// throw.
		String s = stored().getString(key, null);
		return s == null ? null : s.substring(0, s.indexOf(','));
	}

	static Participant[] rankedPair(MainActivity a, int myStars, int myElo, int oppStars, int oppElo) {
		long me = a.getUserProfile().getUserId();
		// The opponent's user id is the player's own id plus one. Both participants play ranked.
		return new Participant[] { new Participant(me, "Me", myStars, myElo, "ranked", App.appVersion),
				new Participant(me + 1, "Opp", oppStars, oppElo, "ranked", App.appVersion) };
	}

	static EditText nameField() {
		// Child 1 of the name dialog's content is the text field; child 0 opens the flag dialog.
		return (EditText) ((LinearLayout) NameDialog.nameDialog.findViewById(R.id.dialog_content)).getChildAt(1);
	}

	static void enterName(ProfileView pv, String name) {
		pv.findViewById(R.id.button_edit_name).performClick();
		nameField().setText(name);
		// Button 1 confirms the name.
		NameDialog.nameDialog.findViewById(R.id.dialog_button1).performClick();
		idle();
	}

	static int starShown(MainActivity a) {
		// The drawable resource id the star image was created from.
		return shadowOf(((ImageView) a.findViewById(R.id.profile_stars)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void highScoresButtonOpensProfileWithStatsStarsAndAchievements() {
		seed("user.pld", "12", "user.won", "7", "user.drawn", "2", "user.stars", "3",
				"user.ach.star_1", "2024-01-01", "user.ach.beat_2", "2024-02-03", "user.ach.wins_3", "2024-03-04");
		// Name and country live in the separate "preferences" store, not in userProperties.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
				.putString("username", "Ann").putString("countryCode", "FR").commit();
		MainActivity a = launch();
		IntroView intro = a.findViewById(R.id.IntroView);
		DisplayMetrics m = a.getResources().getDisplayMetrics();
		intro.surfaceChanged(intro.getHolder(), 0, m.widthPixels, m.heightPixels);
		// The high scores button: first column, fourth row of the portrait menu.
		float x = m.widthPixels * 3 / 16, y = 160 * Math.min(m.widthPixels, m.heightPixels) / 320f;
		// For a screen 480 pixels wide in portrait, x is 90 and y is 240.
		intro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		intro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();

		ProfileView pv = a.findViewById(R.id.ProfileView);
		assertNotNull(pv);
		assertEquals("Ann", ((TextView) pv.findViewById(R.id.text_player_name)).getText().toString());
		Bitmap flag = ((BitmapDrawable) ((ImageView) pv.findViewById(R.id.image_player_flag)).getDrawable()).getBitmap();
		assertSame(FlagImages.getInstance().getBitmap("FR"), flag);
		assertEquals(a.getString(R.string.played) + " 12\n" + a.getString(R.string.won) + " 7 "
				+ a.getString(R.string.drawn) + " 2", ((TextView) pv.findViewById(R.id.profile_stats)).getText().toString());
		assertEquals(R.drawable.achieve_star3, starShown(a));

		// The first table row holds one icon per earned achievement: three are seeded. The second
		// icon must show the description for BEAT_2.
		TableRow icons = (TableRow) ((TableLayout) pv.findViewById(R.id.achieve_table)).getChildAt(0);
		assertEquals(3, icons.getChildCount());
		icons.getChildAt(1).performClick();
		idle();
		assertEquals(Achievement.BEAT_2.describe("2024-02-03"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void editedNameIsFormattedAndBlankNameIsAskedForBeforeConnect() {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
				.putString("username", "  Ann   Lee ").commit();
		MainActivity a = launch();
		// Runs of spaces are collapsed and the ends trimmed when the name is loaded.
		assertEquals("Ann Lee", a.getUserProfile().getName());
		a.showProfile(0);
		idle();
		ProfileView pv = a.findViewById(R.id.ProfileView);

		pv.findViewById(R.id.button_edit_name).performClick();
		assertEquals("Ann Lee", nameField().getText().toString());
		nameField().setText("Bob <the> Builder of all");
		// The field keeps only 16 characters. The confirmed name then shows angle brackets as
		// question marks.
		assertEquals(16, nameField().length());
		NameDialog.nameDialog.findViewById(R.id.dialog_button1).performClick();
		idle();
		assertEquals("Bob ?the? Builde", ((TextView) pv.findViewById(R.id.text_player_name)).getText().toString());

		// A blank entry leaves the profile without a name and shows "Player". Connect must then
		// ask for a name.
		enterName(pv, "   ");
		assertEquals("Player", ((TextView) pv.findViewById(R.id.text_player_name)).getText().toString());
		assertFalse(a.getUserProfile().hasName());

		a.showPlayOnline(0);
		idle();
		a.findViewById(R.id.button_connect).performClick();
		assertTrue(NameDialog.nameDialog.isShowing());
	}

	@Test
	public void nameDialogLeftWithBackOpensOnTheRecreatedActivity() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().showProfile(0);
		c.get().findViewById(R.id.button_edit_name).performClick();
		OnlineTest.back(NameDialog.nameDialog);
		// After recreation, the dialog opened again must belong to the new activity rather than to
		// the one it was last shown on.
		c.recreate();
		c.get().showProfile(0);
		c.get().findViewById(R.id.button_edit_name).performClick();
		assertTrue(NameDialog.nameDialog.isShowing());
		assertSame(c.get(), nameField().getContext());
	}

	@Test
	public void countryChosenFromTheNameDialogsFlag() {
		MainActivity a = launch();
		a.showProfile(0);
		idle();
		ProfileView pv = a.findViewById(R.id.ProfileView);
		pv.findViewById(R.id.button_edit_name).performClick();
		nameField().setText("Cleo");
		((LinearLayout) NameDialog.nameDialog.findViewById(R.id.dialog_content)).getChildAt(0).performClick();

		Dialog fd = FlagDialog.flagDialog;
		TableLayout table = fd.findViewById(R.id.table_flag_layout);
		String local = Locale.getDefault().getCountry();
		// The device locale's country comes first, and the short list holds just COUNTRY_CODES.
		assertEquals(local, ((CountryFlag) ((TableRow) table.getChildAt(0)).getChildAt(0).getTag()).getCode());
		assertEquals(FlagDialog.COUNTRY_CODES.length, CountryFlag.getFlags().size());
		assertEquals(new Locale("", local).getDisplayCountry(),
				((TextView) fd.findViewById(R.id.flag_selected_text)).getText().toString());

		((CheckBox) fd.findViewById(R.id.flag_show_all_checkbox)).setChecked(true);
		List<CountryFlag> all = new ArrayList<CountryFlag>(CountryFlag.getFlags());
		assertEquals(Locale.getISOCountries().length, all.size());
		List<CountryFlag> sorted = new ArrayList<CountryFlag>(all);
		Collections.sort(sorted);
		assertEquals(sorted, all);
		assertSame(all.get(0), ((TableRow) table.getChildAt(0)).getChildAt(0).getTag());

		View france = table.findViewWithTag(CountryFlag.findByCode("FR"));
		france.performClick();
		// The chosen flag is disabled. OK sets the country and returns to the name dialog with the
		// typed name kept.
		assertFalse(france.isEnabled());
		assertEquals("France", ((TextView) fd.findViewById(R.id.flag_selected_text)).getText().toString());
		fd.findViewById(R.id.flag_ok_button).performClick();
		assertEquals("FR", a.getUserProfile().getCountry());
		assertTrue(NameDialog.nameDialog.isShowing());
		assertEquals("Cleo", nameField().getText().toString());

		// Confirming the name redraws the profile with the new country's flag.
		NameDialog.nameDialog.findViewById(R.id.dialog_button1).performClick();
		Bitmap shown = ((BitmapDrawable) ((ImageView) pv.findViewById(R.id.image_player_flag)).getDrawable()).getBitmap();
		assertSame(FlagImages.getInstance().getBitmap("FR"), shown);
		assertFalse(shown.sameAs(FlagImages.getInstance().getBitmap(local)));
	}

	@Test
	public void ratedGameWonUpdatesStatsEloStarsAndAchievements() {
		// The player starts with 39 games, 20 wins, a two-game winning streak and a 1500 rating.
		seed("user.pld", "39", "user.won", "20", "user.drawn", "4", "user.wonconsec", "2", "user.rating", "1500");
		MainActivity a = launch();
		// Three stars at 1500 against five stars at 1700.
		a.onGameStart(rankedPair(a, 3, 1500, 5, 1700), "ranked");
		idle();
		GameView gv = a.findViewById(R.id.GameView);
		gv.game.update(); // the game loop's first step starts the game
		// The opponent resigns, as GameConnection handles a RESIGN message.
		gv.game.resignPlayer(Player.findRemote(gv.game.getPlayers()));
		idle();

		// The won game adds one to games played and one to wins, and lengthens the streak to 3.
		// The rating must rise to 1524 and the stars to 4.
		assertEquals("40", value("user.pld"));
		assertEquals("21", value("user.won"));
		assertEquals("4", value("user.drawn"));
		assertEquals("3", value("user.wonconsec"));
		assertEquals("1524", value("user.rating")); // 1500 beats 1700: +24 with K 32
		assertEquals("4", value("user.stars"));
		// STAR_4, BEAT_5 and WINS_3 must each be stored, with one dialog shown per award.
		for (Achievement ach : new Achievement[] { Achievement.STAR_4, Achievement.BEAT_5, Achievement.WINS_3 }) {
			assertNotNull(ach.name(), value(ach.getKey()));
		}
		assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
		assertNull(value("temp.pld"));

		a.showProfile(0);
		idle();
		assertEquals(R.drawable.achieve_star4, starShown(a));
	}

	@Test
	public void ratedGameLeftBeforeItsResultCountsAsLossOnNextStart() {
		seed("user.pld", "9", "user.rating", "1500", "user.stars", "2", "user.wonconsec", "2");
		MainActivity a = launch();
		a.onGameStart(rankedPair(a, 2, 1500, 2, 1500), "ranked");
		idle();
		// The ranked game ends with no result, leaving its temporary entry behind.
		a.finish(); // the app is left during the game

		MainActivity b = launch();
		b.showProfile(0);
		idle();
		assertEquals("10", value("user.pld"));
		// On the next start the loss is counted: 10 games, a rating 16 below the even 1500, one
		// star fewer and the streak reset.
		assertEquals("1484", value("user.rating"));
		assertEquals("1", value("user.stars")); // 1484 - 28 * 16 = 1036
		assertEquals("0", value("user.wonconsec"));
		assertNull(value("temp.pld"));
		assertTrue(((TextView) b.findViewById(R.id.profile_stats)).getText().toString().contains("10"));
	}

	@Test
	public void eachAchievementIsAwardedOnce() {
		UserProfile profile = launch().getDataStore();
		// The 1 in the middle breaks the run of 2s, so a second run of three follows.
		for (int outcome : new int[] { 2, 2, 2, 1, 2, 2, 2 }) {
			profile.recordGameResult(outcome, 0, 3, 1500, 1500, 7);
		}
		// STAR_1 and BEAT_3 with the first win, WINS_3 with the third; the second run of three wins
		// earns nothing new.
		assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
		// Three achievements are earned in total, and each showed one dialog.
		assertEquals(3, profile.getEarnedAchievements().size());
		assertTrue(profile.getStore().contains(Achievement.WINS_3.getKey()));
	}

	@Test
	public void prematureQuitIsRecoveredOnceAndAFinishedGameLeavesNothing() {
		MainActivity a = launch();
		UserProfile profile = a.getDataStore();
		profile.saveTempState(1500, 1500);
		// The saved state counts as one game the first time it is recovered. A second call finds
		// nothing.
		assertTrue(profile.recoverPrematureQuit());
		assertFalse(profile.recoverPrematureQuit());
		assertEquals(1, profile.getStore().getInt("user.pld", 0));

		profile.saveTempState(1484, 1500);
		a.gameMode = GameMode.ranked;
		// Reporting the draw as a finished ranked game clears the temporary state, so a later
		// recovery finds nothing. The draw counts as the second game played.
		a.reportGameOutcome(1, 1, 1, 1484, 1500, 7, 0);
		assertFalse(profile.recoverPrematureQuit());
		assertEquals(2, profile.getStore().getInt("user.pld", 0));
		assertEquals(1, profile.getStore().getInt("user.drawn", 0));
	}
}
