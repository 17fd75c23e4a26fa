/*
 * Exercises the part screen's postal-code flow: picking a part opens a dialog whose accepted code
 * is stored in MainActivity.selectedPostalCode and sent in MainActivity.postData and searchUrl
 * when the results screen opens. The tests cover a kept code that lets later picks search without
 * asking, length rules per country, and a GPS fix turned into a postal code through the geocoder.
 * They also cover failures that leave the dialog up and the location listener's removal when the
 * dialog or screen ends. AddressGeocoder replaces Geocoder.getFromLocation so each test chooses
 * the answer, and the two static helpers are shared with ResultsActivityTest.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvilia.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = SelectPartActivityTest.AddressGeocoder.class)
public class SelectPartActivityTest extends AppTest {

	/** The device's geocoder, answering the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class AddressGeocoder {
		/**
		 * One list for every test; tests that add to it clear it after the lookup so later lookups
		 * get an empty list. The coordinates and maxResults are ignored.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	@Test
	public void partPickAsksForAPostalCodeOnceAndSearches() throws Exception {
		SelectPartActivity parts = partScreenFor2005HondaCivic();
		Dialog dialog = pickRadiator(parts);
		((EditText) dialog.findViewById(R.id.etPostalCode)).setText("12345");
		dialog.findViewById(R.id.btnPCOk).performClick();
		assertFalse(dialog.isShowing());
		next(ResultsActivity.class);
		assertEquals("year=2005&make=Honda&model=Civic&part=Radiator&zip=12345", MainActivity.postData);
		// The search URL carries the same fields as its query that postData carries as a body.
		assertEquals("http://localhost:8642/web/search?" + MainActivity.postData, MainActivity.searchUrl);

		// the code is kept, so the next pick, from the search list, searches straight away
		EditText filter = (EditText) parts.findViewById(R.id.etPartFilter);
		filter.setText("alt");
		ListAdapter found = ((ListView) parts.findViewById(R.id.lvPartsList)).getAdapter();
		// waitFor polls until the filtered list holds exactly one entry, which must be Alternator
		// for the text "alt".
		assertEquals("Alternator", waitFor(() -> found.getCount() == 1 ? found.getItem(0) : null));
		// Done on the filter field picks that single match, and since 12345 is already stored no
		// dialog is needed before the search.
		filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		next(ResultsActivity.class);
		assertTrue(MainActivity.postData.contains("&part=Alternator&zip=12345"));
	}

	@Test
	public void postalCodeIsEmptyOrLongEnoughForItsCountry() throws Exception {
		SelectPartActivity parts = partScreenFor2005HondaCivic();
		// An empty code is accepted and sent as an empty zip.
		pickRadiator(parts).findViewById(R.id.btnPCOk).performClick();
		next(ResultsActivity.class);
		assertTrue(MainActivity.postData.endsWith("&zip="));
		pickRadiator(parts).findViewById(R.id.btnPCCancel).performClick();
		next(ResultsActivity.class);

		// Each row pairs a rejected code with the alert it raises: four characters is too short,
		// six digits fits neither US length of 5 or 9, and the five-character code is held to the
		// Canadian length of 6.
		String[][] invalid = { { "1234", "Postal Code should be 5 characters or more." },
				{ "123456", "US ZIP Code should be 5 or 9 characters long." },
				{ "K1A0B", "Canadian Postal Code should be 6 characters long." } };
		for (String[] code : invalid) {
			Dialog dialog = pickRadiator(parts);
			((EditText) dialog.findViewById(R.id.etPostalCode)).setText(code[0]);
			dialog.findViewById(R.id.btnPCOk).performClick();
			assertEquals(code[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertTrue(dialog.isShowing());
			// A rejected code leaves the stored code empty and the dialog open, so it is dismissed
			// by hand before the next pick.
			assertEquals("", MainActivity.selectedPostalCode);
			dialog.dismiss();
		}
		// Nine digits pass with or without a hyphen, and the Canadian code passes with its inner
		// space.
		for (String valid : new String[] { "123456789", "12345-6789", "K1A 0B1" }) {
			// Clearing the stored code before each pick makes that pick open the dialog again.
			MainActivity.selectedPostalCode = "";
			Dialog dialog = pickRadiator(parts);
			((EditText) dialog.findViewById(R.id.etPostalCode)).setText(valid);
			dialog.findViewById(R.id.btnPCOk).performClick();
			assertEquals(valid, MainActivity.selectedPostalCode);
			next(ResultsActivity.class);
		}
	}

	@Test
	public void gpsFixFindsThePostalCodeAndSearches() throws Exception {
		SelectPartActivity parts = partScreenFor2005HondaCivic();
		Address address = new Address(Locale.ENGLISH);
		address.setPostalCode("90210");
		// Queued before the tap so the geocoder has a postal code to return when the fix arrives.
		AddressGeocoder.addresses.add(address);
		pickRadiator(parts).findViewById(R.id.ibGPS).performClick();
		// The simulated fix reaches the listener that the GPS tap registered, and idling the main
		// looper runs the work after it so selectedPostalCode is set before the asserts.
		shadowOf(locationManager()).simulateLocation(fix());
		ShadowLooper.idleMainLooper();
		AddressGeocoder.addresses.clear();
		assertEquals("90210", MainActivity.selectedPostalCode);
		next(ResultsActivity.class);
		assertTrue(MainActivity.postData.endsWith("&zip=90210"));
	}

	@Test
	public void gpsWithoutAnAddressOrAProviderKeepsTheDialog() throws Exception {
		SelectPartActivity parts = partScreenFor2005HondaCivic();
		Dialog dialog = pickRadiator(parts);
		dialog.findViewById(R.id.ibGPS).performClick();
		shadowOf(locationManager()).simulateLocation(fix());
		ShadowLooper.idleMainLooper();
		// Nothing is queued, so the geocoder returns an empty list; the screen toasts, hides the
		// progress bar and keeps the dialog.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem getting the postal code"));
		assertTrue(dialog.isShowing());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.pbGPSLookup).getVisibility());

		// an address without a postal code is no better
		AddressGeocoder.addresses.add(new Address(Locale.ENGLISH));
		dialog.findViewById(R.id.ibGPS).performClick();
		shadowOf(locationManager()).simulateLocation(fix());
		ShadowLooper.idleMainLooper();
		AddressGeocoder.addresses.clear();
		assertTrue(dialog.isShowing());

		// With both providers removed, the tap fails at once without any fix, so no looper idling
		// is needed before the asserts.
		shadowOf(locationManager()).removeProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf(locationManager()).removeProvider(LocationManager.GPS_PROVIDER);
		dialog.findViewById(R.id.ibGPS).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem getting your location from"));
		assertTrue(dialog.isShowing());
		assertEquals("", MainActivity.selectedPostalCode);
		assertNull(shadowOf(parts).getNextStartedActivity());
	}

	@Test
	public void gpsLookupEndsWithItsDialogOrScreenAndASecondTapReplacesIt() throws Exception {
		SelectPartActivity parts = partScreenFor2005HondaCivic();
		Dialog dialog = pickRadiator(parts);
		dialog.findViewById(R.id.ibGPS).performClick();
		dialog.findViewById(R.id.ibGPS).performClick();
		// A second tap replaces the first listener instead of adding another.
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
		dialog.findViewById(R.id.btnPCCancel).performClick();
		// Idling lets the cancel's follow-up run before checking that the listener was removed.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

		// A screen built on its own is destroyed mid-lookup to show that ending the activity also
		// removes the listener.
		ActivityController<SelectPartActivity> screen = Robolectric.buildActivity(SelectPartActivity.class).setup();
		pickRadiator(screen.get()).findViewById(R.id.ibGPS).performClick();
		screen.pause().stop().destroy();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	/** The part screen as the main screen opens it once 2005 Honda Civic is picked. */
	static SelectPartActivity partScreenFor2005HondaCivic() throws Exception {
		MainActivity main = startApp();
		pickVehicle(main, "2005", "Honda", "Civic");
		click(main, R.id.btnSelectPart);
		return next(SelectPartActivity.class);
	}

	/** Picks Radiator, the third part of the second group, and returns the dialog it opens. */
	static Dialog pickRadiator(SelectPartActivity parts) {
		ExpandableListView groups = (ExpandableListView) parts.findViewById(R.id.elvParts);
		groups.expandGroup(1);
		// Flat positions count headers and open children: group 0 is at 0 and group 1 at 1, and
		// with only group 1 expanded its children are at 2, 3 and 4, so 4 is its third child.
		groups.performItemClick(null, 4, 0);
		// Returns the last dialog shown, so callers rely on the pick having opened a new one.
		return ShadowDialog.getLatestDialog();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A network-provider fix stamped with the current time; its coordinates reach only the
	 * replaced geocoder, which ignores them.
	 */
	private static Location fix() {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(34.09);
		location.setLongitude(-118.41);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
