package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalvilia.base.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import partsserver.PartsServer;

/** Starts the app as a user would and passes the screens' intents and results on as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startPartsServer() throws IOException {
		try {
			// The server is static and stays up for the whole JVM; a later class gets a
			// BindException and uses the one already running.
			PartsServer.start(PartsServer.PORT);
		} catch (BindException e) {
			// started for an earlier test class
		}
	}

	@Before
	public void freshProcess() {
		// a new process starts with nothing selected
		MainActivity.resetSearch();
	}

	/** Runs the main looper, on a moving clock, until the supplier gives something. */
	static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
		T value = supplier.get();
		// The 20 ms real sleep lets background threads finish, and the 750 ms step runs posted and
		// delayed work. The method gives up with null after 200 tries.
		for (int i = 0; i < 200 && value == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
			value = supplier.get();
		}
		return value;
	}

	/** Builds the activity that the app started last, which must be of the given class. */
	static <T extends Activity> T next(Class<T> type) throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each intent is handed out once.
		Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull("nothing was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static MainActivity startApp() throws InterruptedException {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return next(MainActivity.class);
	}

	/** Opens the year picker and hands the main screen a vehicle as that picker returns it. */
	static void pickVehicle(MainActivity main, String year, String make, String model) throws InterruptedException {
		click(main, R.id.btnSelectYear);
		// These are the extras the pickers return. The picker's own starting intent lets the main
		// screen's shadow find the request code.
		Intent picked = new Intent().putExtra("selected_year", year).putExtra("selected_make", make)
				.putExtra("selected_model", model);
		shadowOf(main).receiveResult(next(SelectYearActivity.class).getIntent(), Activity.RESULT_OK, picked);
	}

	/** Hands the finished child's result to the activity that started it. */
	static void returnResult(Activity child, Activity parent) {
		// The child's starting intent tells the parent's shadow which request this result answers.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** Clicks the one view showing this text, for controls with no id. */
	static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one match is required, so a click cannot land on the wrong view.
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	static Object readFile(String name) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput(name))) {
			return in.readObject();
		}
	}

	static void writeFile(String name, Object value) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput(name, 0))) {
			out.writeObject(value);
		}
	}
}
