/*
 * Drives the main screen and the year and make/model pickers through AppTest, which starts the
 * app, builds each started activity and hands results back by hand. It checks which picker each
 * button opens and that results with or without extras leave the selections right. It also checks
 * that a reset followed by a fresh screen restores the selections from the selections file.
 * Finally, it checks that a typed year and a chosen row become the year and make/model the main
 * screen shows.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.base.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void mainScreenOpensThePickersAndTheMenuAndKeepsTheSelections() throws Exception {
		MainActivity main = startApp();
		assertEquals("Select Year", text(main, R.id.btnSelectYear));
		// The make/model button also opens the year picker, so a model is only ever chosen after a
		// year.
		click(main, R.id.btnSelectMakeModel);
		SelectYearActivity years = next(SelectYearActivity.class);
		click(main, R.id.btnSelectPart);
		SelectPartActivity parts = next(SelectPartActivity.class);
		// The menu control has no id, so it is found by its text.
		clickText(main, "Menu");
		assertEquals(R.animator.enter_from_top, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.animator.exit_out_bottom, shadowOf(main).getPendingTransitionExitAnimationResourceId());
		MenuActivity menu = next(MenuActivity.class);

		// A vehicle is set before the results below, so the test can see that they keep it.
		pickVehicle(main, "2005", "Honda", "Civic");
		// cancels come back with no intent, or with one without extras, as from the part screen
		// after it stored a postal code
		shadowOf(main).receiveResult(years.getIntent(), Activity.RESULT_CANCELED, null);
		// The postal code is set directly; since saveSelections runs on every result, the next
		// result writes it to the file.
		MainActivity.selectedPostalCode = "12345";
		shadowOf(main).receiveResult(parts.getIntent(), Activity.RESULT_CANCELED, new Intent());
		// An OK result with no open_screen and no selected_year starts nothing and changes no
		// selection.
		shadowOf(main).receiveResult(menu.getIntent(), Activity.RESULT_OK, new Intent());
		assertEquals("Honda Civic", text(main, R.id.btnSelectMakeModel));

		// Clearing the statics leaves the restarted screen only one source for the vehicle: the
		// selections file it reads in onCreate.
		MainActivity.resetSearch();
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("2005", text(restarted, R.id.btnSelectYear));
		assertEquals("Honda Civic", text(restarted, R.id.btnSelectMakeModel));
		assertEquals("12345", MainActivity.selectedPostalCode);
	}

	@Test
	public void yearPickerFiltersPicksAFourDigitYearAndReturnsTheVehicle() throws Exception {
		MainActivity main = startApp();
		click(main, R.id.btnSelectYear);
		SelectYearActivity years = next(SelectYearActivity.class);
		ListAdapter yearList = ((ListView) years.findViewById(R.id.lvYears)).getAdapter();
		assertEquals(MainActivity.listOfAllYears.get(0), yearList.getItem(0));
		((EditText) years.findViewById(R.id.etYearFilter)).setText("201");
		// The text 201 leaves ten years, with 2019 as the first row. The filter finishes on the
		// looper, so waitFor polls until the count reaches 10.
		assertEquals("2019", waitFor(() -> yearList.getCount() == 10 ? yearList.getItem(0) : null));
		((EditText) years.findViewById(R.id.etYearFilter)).setText("2012");
		// A full four-digit year opens the make/model picker without a tap.
		SelectMakeModelActivity makeModels = next(SelectMakeModelActivity.class);
		assertEquals(Arrays.asList("Malibu", "Silverado 1500"), MainActivity.listOfModels.get("Chevrolet"));

		ExpandableListView groups = (ExpandableListView) makeModels.findViewById(R.id.elvMakesModels);
		// With only group 1 expanded, the flat positions run group 0, group 1 and then group 1's
		// children, so position 3 is the second child of group 1.
		groups.expandGroup(1);
		groups.performItemClick(null, 3, 0);
		// The make/model result goes to the year picker, which finishes; its own result then
		// carries the vehicle to the main screen.
		returnResult(makeModels, years);
		assertTrue(years.isFinishing());
		returnResult(years, main);
		assertEquals("2012", text(main, R.id.btnSelectYear));
		assertEquals("Ford F-150", text(main, R.id.btnSelectMakeModel));
	}

	@Test
	public void makeModelPickerSearchesAndGoesBackOneOrAllTheWay() throws Exception {
		startApp();
		// Fills listOfMakes and listOfModels for 2012 before the picker is built from them.
		MainActivity.filterMakeModels("2012");
		Intent forYear = new Intent().putExtra("selected_year", "2012");
		SelectMakeModelActivity makeModels = Robolectric.buildActivity(SelectMakeModelActivity.class, forYear)
				.setup().get();
		EditText filter = (EditText) makeModels.findViewById(R.id.etMakeModelFilter);
		filter.setText("ci");
		// Typing swaps the grouped list for the flat search list.
		assertEquals(View.GONE, makeModels.findViewById(R.id.elvMakesModels).getVisibility());
		ListAdapter found = ((ListView) makeModels.findViewById(R.id.lvMMList)).getAdapter();
		assertEquals("Honda Civic", waitFor(() -> found.getCount() == 1 ? found.getItem(0) : null));
		// Pressing done on the keyboard picks the one row left and returns it with the year from
		// the intent.
		filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent result = shadowOf(makeModels).getResultIntent();
		assertEquals(Arrays.asList("2012", "Honda", "Civic"), Arrays.asList(result.getStringExtra("selected_year"),
				result.getStringExtra("selected_make"), result.getStringExtra("selected_model")));

		SelectMakeModelActivity again = Robolectric.buildActivity(SelectMakeModelActivity.class, forYear).setup().get();
		again.onBackPressed();
		assertEquals("0", shadowOf(again).getResultIntent().getStringExtra("go_home"));
		SelectMakeModelActivity home = Robolectric.buildActivity(SelectMakeModelActivity.class, forYear).setup().get();
		click(home, R.id.ibDblBack);
		assertEquals("1", shadowOf(home).getResultIntent().getStringExtra("go_home"));
	}

	/**
	 * Shared with InfoScreensTest and MenuActivityTest.
	 */
	static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
