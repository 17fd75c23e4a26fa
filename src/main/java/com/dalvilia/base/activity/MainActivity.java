package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dalvilia.base.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: shows the chosen year and make/model and opens the year, part and menu screens.
 * Its static members carry the server URLs, the downloaded lists and the current selections between
 * all the screens.
 */
public class MainActivity extends Activity {

	// set by SplashActivity from the serverUrl string
	public static String serverUrl;
	public static String interchangeUrl;
	public static String partUrl;
	public static String makeModelUrl;
	// the page LinkActivity shows, and the search ResultsActivity sends
	public static String linkUrl;
	public static String searchUrl;
	public static String postData;

	// files in the app's private storage, each holding one serialized object
	public static final String intVerFile = "intVer";
	public static final String appSettingsFile = "appSettings";
	public static final String selectionsFile = "selections";
	public static final String partFile = "parts";
	public static final String makeModelFile = "makeModels";

	// the app's version name; SplashActivity compares it with the one saved last time
	public static String app_ver = "";
	public static int firstYear;
	public static int lastYear;

	// the downloaded lines, "Group}Part" and "Make}Model}FirstYear}LastYear"
	public static String[] downloadedParts;
	public static String[] allMakeModel;

	public static ArrayList<String> listOfAllYears;
	public static ArrayList<String> listOfPartGroups;
	public static HashMap<String, List<String>> listOfPartsGrouped;
	public static ArrayList<String> listOfAllParts;
	public static ArrayList<String> listOfAllMakes;
	// the makes and models for the year picked last, as filterMakeModels leaves them
	public static ArrayList<String> listOfMakes;
	public static HashMap<String, List<String>> listOfModels;
	public static ArrayList<String> listOfAllModels;

	private static String selectedYear = "";
	private static String selectedMake = "";
	private static String selectedModel = "";
	public static String selectedPostalCode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		loadSelections();
		showSelections();
	}

	/**
	 * Every screen this one opens comes back here, and a pick, a postal code or a menu reset may
	 * have changed the selections meanwhile. A cancel may come with no intent or no extras.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancel still reaches the redisplay and save below, so a postal code stored on the part
		// screen before it cancelled is kept too.
		if (resultCode == RESULT_OK && intent != null) {
			// Only the year and make/model pickers send selected_year, so a result without it
			// leaves year, make and model as they are.
			if (intent.hasExtra("selected_year")) {
				selectedYear = intent.getStringExtra("selected_year");
				selectedMake = intent.getStringExtra("selected_make");
				selectedModel = intent.getStringExtra("selected_model");
			}
			// The menu closes first and asks for the screen it was opened for.
			String screen = intent.getStringExtra("open_screen");
			if ("about".equals(screen)) {
				startActivity(new Intent(this, AboutActivity.class));
				overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
			} else if ("legal".equals(screen)) {
				startActivity(new Intent(this, LegalActivity.class));
				overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
			}
		}
		// This runs for every request code and result, also cancels, because a menu reset or a
		// stored postal code changes the statics without any extras.
		showSelections();
		saveSelections();
	}

	public void selectYearPressed(View v) {
		// The request codes 1, 2 and 3 are not checked on return; every result is handled alike.
		startActivityForResult(new Intent(this, SelectYearActivity.class), 1);
		overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
	}

	public void selectPartPressed(View v) {
		startActivityForResult(new Intent(this, SelectPartActivity.class), 2);
		overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
	}

	public void menuButtonPressed(View v) {
		startActivityForResult(new Intent(this, MenuActivity.class), 3);
		// the reverse of the way the menu closes
		overridePendingTransition(R.animator.enter_from_top, R.animator.exit_out_bottom);
	}

	/**
	 * Keeps only the makes and models sold in the given year (FirstYear <= year <= LastYear),
	 * grouped by make while the lines of a make are adjacent, as SplashActivity groups them.
	 */
	public static void filterMakeModels(String year) {
		// The year must be a decimal number, or parseInt throws NumberFormatException, and
		// allMakeModel must be loaded before this runs.
		int y = Integer.parseInt(year);
		listOfMakes = new ArrayList<>();
		listOfModels = new HashMap<>();
		listOfAllModels = new ArrayList<>();
		String curMake = "";
		List<String> models = null;
		for (String curMakeModel : allMakeModel) {
			String[] lineArr = curMakeModel.split("\\}");
			if (Integer.parseInt(lineArr[2]) <= y && y <= Integer.parseInt(lineArr[3])) {
				// A make starts a new group only when it differs from the line before. A make
				// whose lines were split by another make would be listed twice, and the map would
				// keep only its last run.
				if (!lineArr[0].equals(curMake)) {
					curMake = lineArr[0];
					models = new ArrayList<>();
					listOfMakes.add(curMake);
					listOfModels.put(curMake, models);
				}
				models.add(lineArr[1]);
				// For "Honda}Civic}2001}2005" and year 2005, Civic goes under Honda and "Honda
				// Civic" goes into the flat list.
				listOfAllModels.add(lineArr[0] + " " + lineArr[1]);
			}
		}
	}

	/**
	 * The search goes to serverUrl/web/search with the year, make, model, part and postal code
	 * both in the query (searchUrl) and as the form body (postData).
	 */
	public static void createSearchURL(String part) {
		// Each value is percent-encoded so that spaces, "&" or "=" in it cannot split the pairs;
		// "Silverado 1500" becomes "Silverado%201500".
		postData = "year=" + Uri.encode(selectedYear) + "&make=" + Uri.encode(selectedMake) + "&model="
				+ Uri.encode(selectedModel) + "&part=" + Uri.encode(part) + "&zip=" + Uri.encode(selectedPostalCode);
		// serverUrl must be set first, or the URL starts with "null".
		searchUrl = serverUrl + "/web/search?" + postData;
	}

	/**
	 * This clears the selections in memory only; the file keeps the old ones until the next save.
	 */
	public static void resetSearch() {
		selectedYear = "";
		selectedMake = "";
		selectedModel = "";
		selectedPostalCode = "";
	}

	private void showSelections() {
		Button btnYear = (Button) findViewById(R.id.btnSelectYear);
		Button btnMakeModel = (Button) findViewById(R.id.btnSelectMakeModel);
		// An empty year means nothing is chosen, and then both buttons show their placeholder
		// text.
		if (selectedYear.length() > 0) {
			btnYear.setText(selectedYear);
			btnMakeModel.setText(selectedMake + " " + selectedModel);
		} else {
			btnYear.setText(R.string.mainYear);
			btnMakeModel.setText(R.string.mainMakeModel);
		}
	}

	/**
	 * The selections are one String, "year}make}model}postal code", or "" when nothing is chosen,
	 * which is also what SplashActivity writes to erase them.
	 */
	private void saveSelections() {
		// "}" separates the fields, so a value that contains "}" would shift the fields when they
		// are loaded.
		String selections = selectedYear + "}" + selectedMake + "}" + selectedModel + "}" + selectedPostalCode;
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(selectionsFile, Context.MODE_PRIVATE));
			// With all four fields empty the joined string is "}}}", which is saved as "" to match
			// the nothing-chosen form.
			out.writeObject(selections.equals("}}}") ? "" : selections);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadSelections() {
		try {
			// On a first start there is no file, and the exception is caught below; the selections
			// keep their empty defaults.
			ObjectInputStream in = new ObjectInputStream(openFileInput(selectionsFile));
			String saved = (String) in.readObject();
			in.close();
			if (saved.length() > 0) {
				// Limit -1 keeps trailing empty fields, so "2005}Honda}Civic}" still gives four
				// fields with an empty postal code, and sel[3] exists.
				String[] sel = saved.split("\\}", -1);
				selectedYear = sel[0];
				selectedMake = sel[1];
				selectedModel = sel[2];
				selectedPostalCode = sel[3];
			}
		} catch (Exception e) {
			// This also catches a file holding something other than a String, or a line with fewer
			// than four fields.
			Log.i("main", "no saved selections");
		}
	}
}
