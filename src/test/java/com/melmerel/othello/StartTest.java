/*
 * Launches MainActivity under Robolectric with the package's own launch intent and sizes the intro
 * surface. It then reads the intro view's menu buttons by reflection, checks that there are nine
 * and prints the app name, version, layout, view classes and button labels.
 */
package com.melmerel.othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.TouchButton;

/**
 * Starts the app as the launcher does and prints the screen it shows: the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsIntroWithItsMenu() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melmerel.othello");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		IntroView intro = activity.findViewById(R.id.IntroView);
		assertNotNull(intro);
		// The buttons are read only after this call, which gives the intro surface a 480 by 800
		// size as a device would.
		intro.surfaceChanged(intro.getHolder(), 0, 480, 800);
		Field field = IntroView.class.getDeclaredField("menuButtons");
		// setAccessible lets the test read menuButtons whatever its declared access.
		field.setAccessible(true);
		List<String> labels = new ArrayList<String>();
		for (Object button : (List<?>) field.get(intro)) {
			String text = ((TouchButton) button).text;
			// A button with null text is listed as "(icon)", and line breaks in a label become
			// spaces so the printed list stays on one line.
			labels.add(text == null ? "(icon)" : text.replace('\n', ' '));
		}
		assertEquals(9, labels.size());
		// The flipper's current child is the screen actually shown, whose class goes in the
		// printout.
		View screen = ((android.widget.ViewFlipper) activity.findViewById(R.id.viewFlipper)).getCurrentView();
		System.out.println(App.appName + " " + App.appVersion + " shows "
				+ activity.getResources().getResourceEntryName(R.layout.intro) + " screen ("
				+ intro.getClass().getSimpleName() + ", " + screen.getClass().getSimpleName() + ")");
		System.out.println("Menu buttons: " + labels);
	}
}
