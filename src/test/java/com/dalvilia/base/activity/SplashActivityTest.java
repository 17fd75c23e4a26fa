/*
 * Checks the splash screen's start-up download: the version, part and model lists are fetched from
 * a server, saved to app files and turned into MainActivity's year, make, model and part lists.
 * Later starts keep the saved lists until the saved app version differs, and a new version also
 * clears the saved selections. A start without a network toasts and finishes without opening
 * another screen. download() runs SplashActivity.prepYMMP against an HttpServer on a free local
 * port, so each test chooses the answers, including a dropped connection.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;

import com.dalvilia.base.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTest {

	@Test
	public void startDownloadsTheListsFromTheServerAndOpensTheMainScreen() throws Exception {
		startApp();
		List<String> years = MainActivity.listOfAllYears;
		// Years start at the default lastYear, next calendar year, and end at the earliest first
		// year among the served models.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1), years.get(0));
		assertEquals("1971", years.get(years.size() - 1));
		assertEquals(Arrays.asList("Body", "Engine", "Suspension"), MainActivity.listOfPartGroups);
		assertEquals(Arrays.asList("Chevrolet", "Ford", "Honda", "Toyota"), MainActivity.listOfAllMakes);
		// Saved make-model lines hold make, model, first year and last year joined by '}'; index 7
		// is the eighth line.
		assertEquals("Honda}Civic}1973}2026", ((String[]) readFile(MainActivity.makeModelFile))[7]);
		// the first start saves the app version too, so the next one keeps the saved lists
		assertEquals("1.0", readFile(MainActivity.appSettingsFile));
	}

	@Test
	public void startKeepsSavedListsUntilTheAppVersionChangesAndNeedsANetwork() throws Exception {
		startApp();
		// a second start in the same process lists each part group and make once
		MainActivity main = startApp();
		click(main, R.id.btnSelectPart);
		ExpandableListView groups = (ExpandableListView) next(SelectPartActivity.class).findViewById(R.id.elvParts);
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(Arrays.asList("Chevrolet", "Ford", "Honda", "Toyota"), MainActivity.listOfAllMakes);

		// After the part file is overwritten and the process restarted, the lists come from the
		// saved file while the saved version still matches.
		writeFile(MainActivity.partFile, new String[] { "Saved}Part" });
		freshProcess();
		startApp();
		assertEquals(Arrays.asList("Saved"), MainActivity.listOfPartGroups);

		// An older saved version forces a download, empties the selections file and saves the
		// current version.
		writeFile(MainActivity.appSettingsFile, "0.9");
		writeFile(MainActivity.selectionsFile, "2005}Honda}Civic}12345");
		freshProcess();
		startApp();
		assertEquals("", readFile(MainActivity.selectionsFile));
		assertEquals(Arrays.asList("Body", "Engine", "Suspension"), MainActivity.listOfPartGroups);
		assertEquals("1.0", readFile(MainActivity.appSettingsFile));

		Context app = RuntimeEnvironment.getApplication();
		// With no active network, waitFor polls until the splash finishes on its own, and no other
		// screen is started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(waitFor(() -> splash.isFinishing() ? true : null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem connecting to the server."));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void shiftedModelsDecodeAndFilterByYear() throws Exception {
		// The model lines are served shifted, and allMakeModel must hold the decoded lines in the
		// asserted order.
		download("Engine}Starter", "Oy}p+Fufeuk%:9:<*?149\nNx|o*Spexw#8789(=<>2\nPz~q~Orhjr'\\';D<E~3<6<\nOwwnl*Sjv!656>&;:=<");
		assertArrayEquals(new String[] { "Ford}Escape}2001}2026", "Ford}Focus}2000}2011", "Ford}Model T}1908}1927",
				"Honda}Fit}2007}2020" }, MainActivity.allMakeModel);

		// A model is kept when the year lies in its first-to-last range: for 2011, Escape
		// 2001–2026, Focus 2000–2011 and Fit 2007–2020 stay, while Model T 1908–1927 goes, and
		// 2027 is past every last year.
		MainActivity.filterMakeModels("2011");
		assertEquals(Arrays.asList("Ford", "Honda"), MainActivity.listOfMakes);
		assertEquals(Arrays.asList("Escape", "Focus"), MainActivity.listOfModels.get("Ford"));
		assertEquals(Arrays.asList("Ford Escape", "Ford Focus", "Honda Fit"), MainActivity.listOfAllModels);
		MainActivity.filterMakeModels("1908");
		assertEquals(Arrays.asList("Ford Model T"), MainActivity.listOfAllModels);
		MainActivity.filterMakeModels("2027");
		assertTrue(MainActivity.listOfMakes.isEmpty());
	}

	@Test
	public void partsGroupWhileAdjacentAndYearsRunFromNextYearToTheFirst() throws Exception {
		MainActivity.lastYear = 2027;
		// Lines of one group are gathered while adjacent, so Engine is listed once; listOfAllParts
		// is sorted with each name once, though Alternator is in both groups.
		download("Engine}Starter\nEngine}Alternator\nBody}Hood\nBody}Alternator", "Nx|o*Spexw#8789(=<>2");
		assertEquals(Arrays.asList("Engine", "Body"), MainActivity.listOfPartGroups);
		assertEquals(Arrays.asList("Starter", "Alternator"), MainActivity.listOfPartsGrouped.get("Engine"));
		assertEquals(Arrays.asList("Alternator", "Hood", "Starter"), MainActivity.listOfAllParts);
		assertEquals("2027", MainActivity.listOfAllYears.get(0));
		// From 2027 down to 2000 is 2027 − 2000 + 1 = 28 entries.
		assertEquals("2000", MainActivity.listOfAllYears.get(27));
		assertEquals(28, MainActivity.listOfAllYears.size());

		// a first year after the last one leaves the last year alone in the list
		freshProcess();
		// Without a saved version the download runs again although the server answers v1 as
		// before.
		RuntimeEnvironment.getApplication().deleteFile(MainActivity.intVerFile);
		download("Engine}Starter", "Oy}p+Fufeuk%:9>;*?173");
		assertEquals(Arrays.asList("2027"), MainActivity.listOfAllYears);
	}

	@Test
	public void aFailedDownloadLeavesTheOldVersionSoTheNextStartDownloadsAgain() throws Exception {
		download("Engine}Starter", "Nx|o*Spexw#8789(=<>2");
		// An old saved version makes the next download run; its models request is dropped, and the
		// version file must stay v0.
		writeFile(MainActivity.intVerFile, "v0");
		download("Body}Hood", null);
		assertEquals("v0", readFile(MainActivity.intVerFile));
		download("Body}Hood", "Nx|o*Spexw#8789(=<>2");
		// The retry succeeds, so both the server's version and the new parts are saved.
		assertEquals("v1", readFile(MainActivity.intVerFile));
		assertEquals(Arrays.asList("Body"), MainActivity.listOfPartGroups);
	}

	/**
	 * Runs the splash's download against a server of this test's own, serving these lists. A null
	 * list is one the server closes the connection on without an answer.
	 */
	private static void download(String parts, String shiftedModels) throws Exception {
		// Port 0 takes a free port, read back after start to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Every path other than /parts and /models, such as /version, answers v1.
			String answer = path.equals("/parts") ? parts : path.equals("/models") ? shiftedModels : "v1";
			if (answer == null) {
				// Closing without response headers ends the exchange with no answer, so the
				// client's request fails.
				ex.close();
				return;
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		MainActivity.interchangeUrl = base + "/version";
		MainActivity.partUrl = base + "/parts";
		MainActivity.makeModelUrl = base + "/models";
		SplashActivity.prepYMMP(RuntimeEnvironment.getApplication());
		server.stop(0);
	}
}
