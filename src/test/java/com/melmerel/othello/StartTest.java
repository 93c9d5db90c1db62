package com.melmerel.othello;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsIntro() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.melmerel.othello", "com.melmerel.othello.MainActivity");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.IntroView));
	}
}
