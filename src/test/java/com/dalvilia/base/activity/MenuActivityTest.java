/*
 * Walks the menu rows. It checks the labels and view types the adapter gives the rows, which
 * outside intent each row starts, and how the menu asks the main screen to open about or legal
 * through the open_screen extra. It also checks that the reset row brings back the main screen's
 * default button texts.
 */
package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.MenuArrayAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuActivityTest extends AppTest {

	@Test
	public void menuAboutRowHasTheMainScreenOpenAbout() throws Exception {
		MainActivity main = startApp();
		clickText(main, "Menu");
		MenuActivity menu = next(MenuActivity.class);
		ListView rows = (ListView) menu.findViewById(R.id.lvMenu);
		assertEquals("About", rows.getAdapter().getItem(0));
		// Tapping About only finishes the menu; the main screen starts AboutActivity when it
		// receives the result.
		rows.performItemClick(null, 0, 0);
		returnResult(menu, main);
		next(AboutActivity.class);
	}

	@Test
	public void menuRowsFollowTheirStringsAndStartTheirActions() throws Exception {
		MainActivity main = startApp();
		pickVehicle(main, "2005", "Honda", "Civic");
		clickText(main, "Menu");
		MenuActivity menu = next(MenuActivity.class);
		ListView rows = (ListView) menu.findViewById(R.id.lvMenu);
		MenuArrayAdapter adapter = (MenuArrayAdapter) rows.getAdapter();
		// menu1 to menu9 give a row each, menu10 is empty and gives none
		assertEquals(9, adapter.getCount());
		assertEquals("Legal", adapter.getItem(1));
		// Rows 2 and 8 use view types other than the plain rows, and the social row in row 8 hides
		// some of its buttons.
		assertEquals(1, adapter.getItemViewType(2));
		assertEquals(2, adapter.getItemViewType(8));
		View social = adapter.getView(8, null, rows);
		assertEquals(View.GONE, social.findViewById(R.id.ibLI).getVisibility());
		assertEquals(View.VISIBLE, social.findViewById(R.id.ibTW).getVisibility());
		social.findViewById(R.id.ibFB).performClick();
		assertEquals("http://www.facebook.com/recycler.example", shadowOf(menu).getNextStartedActivity().getDataString());

		// Rows 3 to 6 start, in this order, the web page, the address, the call and the mail.
		rows.performItemClick(null, 3, 0);
		assertEquals("http://www.recycler.example/", shadowOf(menu).getNextStartedActivity().getDataString());
		// with no maps app the address opens in the browser, and with no dialer the number is shown
		rows.performItemClick(null, 4, 0);
		// The spaces in the address reach the URL as %20.
		assertEquals("https://www.google.com/maps/place/123%20Main%20Street%20Springfield",
				shadowOf(menu).getNextStartedActivity().getDataString());
		rows.performItemClick(null, 5, 0);
		assertEquals("Call us at: \n\n5550100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		rows.performItemClick(null, 6, 0);
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:parts@recycler.example", Uri.decode(mail.getDataString()));

		// A separate menu is used here so the first menu's result is left for the reset row below.
		MenuActivity another = Robolectric.buildActivity(MenuActivity.class).setup().get();
		((ListView) another.findViewById(R.id.lvMenu)).performItemClick(null, 1, 0);
		assertEquals("legal", shadowOf(another).getResultIntent().getStringExtra("open_screen"));

		// After the result comes back, showSelections finds an empty year and shows the default
		// texts.
		rows.performItemClick(null, 7, 0);
		returnResult(menu, main);
		assertEquals("Select Year", MainActivityTest.text(main, R.id.btnSelectYear));
		assertEquals("Select Make / Model", MainActivityTest.text(main, R.id.btnSelectMakeModel));
	}
}
