/*
 * Checks the two ways back shared by several screens. A rightward fling finishes the screen and a
 * leftward one does not. A child result with go_home "1" finishes the screen below, while "0"
 * leaves it open.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTest {

	@Test
	public void flingRightGoesBackOnTheAboutLegalYearMakeModelAndPartScreens() throws Exception {
		startApp();
		// SelectMakeModelActivity is built from listOfMakes and listOfModels, so they are filled
		// first.
		MainActivity.filterMakeModels("2005");
		List<Class<? extends Activity>> screens = Arrays.asList(AboutActivity.class, LegalActivity.class,
				SelectYearActivity.class, SelectMakeModelActivity.class, SelectPartActivity.class);
		for (Class<? extends Activity> screen : screens) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			// A leftward swipe from 400 to 50 must leave the screen open, and only the reverse
			// swipe finishes it.
			fling(activity, 400, 50);
			assertFalse(screen.getSimpleName(), activity.isFinishing());
			fling(activity, 50, 400);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
	}

	@Test
	public void goHomeOneClosesTheScreenBelowTooAndZeroOnlyTheOneAbove() throws Exception {
		startApp();
		List<Class<? extends Activity>> screens = Arrays.asList(SelectYearActivity.class, SelectPartActivity.class,
				AboutActivity.class, LegalActivity.class);
		for (Class<? extends Activity> screen : screens) {
			Activity below = Robolectric.buildActivity(screen).setup().get();
			// The go_home extra is the only thing that differs between the two calls.
			shadowOf(below).callOnActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("go_home", "0"));
			assertFalse(screen.getSimpleName(), below.isFinishing());
			shadowOf(below).callOnActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("go_home", "1"));
			assertTrue(screen.getSimpleName(), below.isFinishing());
		}
	}

	/**
	 * Down, move and up events 20 ms apart along y = 300 make one swipe: for example, 350 px in 40
	 * ms is about 8750 px per second.
	 */
	private static void fling(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
