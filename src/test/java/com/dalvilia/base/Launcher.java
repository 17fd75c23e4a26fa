/*
 * Runs the app once under Robolectric as a device would. It starts the local parts server if its
 * port is free, restores last run's saved files, launches the manifest's launcher activity and
 * drives the main looper until that activity starts another one. When MainActivity opens, it
 * prints the button texts and the downloaded years, part groups and makes, then draws the screen
 * to a PNG. When nothing opens, it prints the latest toast instead. The files are copied back at
 * the end, so the next run starts from them.
 */
package com.dalvilia.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.dalvilia.base.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import partsserver.PartsServer;

/**
 * The start command (mvn -q test -Dtest=Launcher): it plays the device. It starts the parts-server
 * stand-in unless one runs already, opens the manifest's launcher activity, runs the main looper
 * until MainActivity opens, prints what the main screen shows and writes target/main-screen.png.
 * The app's files stay in target/device-files between starts, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Kept outside the application's files dir, so the saved files outlast the run.
	 */
	private static final File DEVICE_FILES = new File("target/device-files");

	@Test
	public void start() throws Exception {
		HttpServer server = null;
		try {
			server = PartsServer.start(PartsServer.PORT);
		} catch (BindException e) {
			System.out.println("parts server already running on port " + PartsServer.PORT);
		}
		Application app = RuntimeEnvironment.getApplication();
		// This must come before the launch, so that the launcher activity finds last run's files.
		copyFiles(DEVICE_FILES, app.getFilesDir());
		System.out.println("saved files at start: " + String.join(", ", app.getFilesDir().list()));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup();
		Intent next = null;
		// Runs at most 200 rounds, each advancing the looper clock by 750 ms (150 s of looper time
		// in all). The 50 ms real sleep in each round gives background work time to post back. The
		// loop stops at the first started activity.
		for (int i = 0; i < 200 && next == null; i++) {
			ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
			next = shadowOf(app).getNextStartedActivity();
			Thread.sleep(50);
		}
		// Echoes what the launcher activity logged under the tag int.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("int")) {
			System.out.println("splash: " + item.msg);
		}
		if (next == null) {
			// Nothing was started within the rounds, so the latest toast is printed instead.
			System.out.println("the splash closed: " + ShadowToast.getTextOfLatestToast());
		} else {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			System.out.println("opened " + next.getComponent().getShortClassName());
			System.out.println("year button: " + ((Button) main.findViewById(R.id.btnSelectYear)).getText());
			System.out.println("make/model button: " + ((Button) main.findViewById(R.id.btnSelectMakeModel)).getText());
			System.out.println("part button: " + ((Button) main.findViewById(R.id.btnSelectPart)).getText());
			// This assumes listOfAllYears is non-empty, since both get calls throw on an empty
			// list.
			System.out.println("years: " + MainActivity.listOfAllYears.get(0) + " down to "
					+ MainActivity.listOfAllYears.get(MainActivity.listOfAllYears.size() - 1));
			System.out.println("part groups: " + MainActivity.listOfPartGroups);
			System.out.println("makes: " + MainActivity.listOfAllMakes);
			View screen = main.getWindow().getDecorView();
			// The decor view was laid out by setup(), so its width and height give the bitmap
			// size, and NATIVE graphics mode makes draw paint real pixels.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("main screen drawn to target/main-screen.png");
		}
		// The copy back runs whether or not MainActivity opened, but an exception thrown earlier
		// skips it.
		copyFiles(app.getFilesDir(), DEVICE_FILES);
		if (server != null) {
			server.stop(0);
		}
	}

	private static void copyFiles(File from, File to) throws Exception {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
