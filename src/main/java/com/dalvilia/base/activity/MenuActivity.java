/*
 * Shows a menu list built from up to ten semicolon-separated string resources and acts on the
 * tapped row. createMenuList turns each entry into a separator, a social row or a labelled row
 * carrying an action string; onItemClick splits that action again and switches on its first field.
 * "about" and "legal" hand an "open_screen" extra back to the caller and finish, "reset" clears
 * the search through MainActivity and finishes, and the remaining actions start outside activities
 * for a web link, map, dialer or email.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.MenuArrayAdapter;

import java.util.List;

public class MenuActivity extends Activity {

	ListView lvMenu;
	MenuArrayAdapter aaMenu;
	
	/**
	 * Action strings come from addMenuRow as "type;target", so actionArr[0] picks the case and
	 * actionArr[1] holds the URL, address, number or email address; a type not listed below does
	 * nothing.
	 */
	private AdapterView.OnItemClickListener menuRowClicked = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			String action = aaMenu.getRowAction(position);
			Log.i("menu","row action: " + action);
			String actionArr[] = action.split(";");
			Intent myIntent;
			
			switch (actionArr[0]) {
			
			case "about": {
				myIntent = new Intent();
				myIntent.putExtra("open_screen", "about");
				setResult(Activity.RESULT_OK, myIntent);
				finish();
				break;
			}
			case "legal": {
				myIntent = new Intent();
				myIntent.putExtra("open_screen", "legal");
				setResult(Activity.RESULT_OK, myIntent);
				finish();
				break;			
			}
			case "link": {
				myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse(actionArr[1]));
				startActivity(myIntent);
				break;
			}
			case "address": {
				// The address is URI-encoded into a geo query, and setPackage limits the intent to
				// one maps app so the check below tells whether that app is installed; if not, the
				// same encoded address goes into a web maps URL for the browser.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(actionArr[1]));
				myIntent = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
				myIntent.setPackage("com.google.android.apps.maps");
		
				if (isIntentAvailable(myIntent,MenuActivity.this)) {
					startActivity(myIntent);
				} else {
					// google maps not installed
					Log.i("menu","no google maps intent available");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse("https://www.google.com/maps/place/" + Uri.encode(actionArr[1])));
					startActivity(browserIntent);					
				}
				break;
			}
			case "phone": {
				// ACTION_DIAL only fills in the number in the dialer and places no call; when
				// nothing handles it, the number is shown in a dialog instead.
				myIntent = new Intent(Intent.ACTION_DIAL);
				myIntent.setData(Uri.parse("tel:" + actionArr[1]));
				if (isIntentAvailable(myIntent, MenuActivity.this)) {
					startActivity(myIntent);
				} else {
					Log.i("menu","no phone intent available");
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MenuActivity.this);
					// setCancelable(false) stops the back key from closing the dialog, so the OK
					// button, whose empty handler leaves the default dismiss in place, is the only
					// way out.
					alertDialogBuilder.setMessage("Call us at: \n\n" + actionArr[1])
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				break;
			}
			case "email": {
				myIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto",actionArr[1],null));
				startActivity(Intent.createChooser(myIntent, "Send email..."));
				break;
			}
			case "reset": {
				MainActivity.resetSearch();
				finish();
				overridePendingTransition(R.animator.enter_from_bottom, R.animator.exit_out_top);
				break;
			}
			}  // end switch
		}  // end of onItemClick
	}; // end of menuRowClicked

	/**
	 * Rebuilds the adapter so the row strings are read again from resources for the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		createMenuList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("menu","on create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		createMenuList();
	}
	
	private void createMenuList() {
		lvMenu = (ListView) findViewById(R.id.lvMenu);
		aaMenu = new MenuArrayAdapter(this);

		addMenuRow(getResources().getString(R.string.menu1));
		addMenuRow(getResources().getString(R.string.menu2));
		addMenuRow(getResources().getString(R.string.menu3));
		addMenuRow(getResources().getString(R.string.menu4));
		addMenuRow(getResources().getString(R.string.menu5));
		addMenuRow(getResources().getString(R.string.menu6));
		addMenuRow(getResources().getString(R.string.menu7));
		addMenuRow(getResources().getString(R.string.menu8));
		addMenuRow(getResources().getString(R.string.menu9));
		addMenuRow(getResources().getString(R.string.menu10));
		
		lvMenu.setAdapter(aaMenu);
		lvMenu.setOnItemClickListener(menuRowClicked);			
	}
	
	public void backButtonPressed(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.enter_from_bottom, R.animator.exit_out_top);
	}
	
	/**
	 * Each resource has the form "type;label;target": "line" adds a separator, "social" adds the
	 * social row, and any other type adds a row labelled with the second field whose action joins
	 * the first and third. For example "phone;Call us;5551234" shows "Call us" with action
	 * "phone;5551234". Empty strings add nothing, so a menu resource can be left blank.
	 */
	private void addMenuRow(String s) {
		if (s.length() > 0) {
			String rowArr[] = s.split(";");
			if (rowArr[0].equals("line")) {
				aaMenu.addSeperator();
			} else if (rowArr[0].equals("social")) {
				aaMenu.addSocial();
			} else {
				aaMenu.addRow(rowArr[1], rowArr[0] + ";" + rowArr[2]);
			}			
		}
	}
	

	public void fbSocialClicked(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(this.getResources().getString(R.string.fbSocialLink)));
		startActivity(i);
	}
	public void liSocialClicked(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(this.getResources().getString(R.string.liSocialLink)));
		startActivity(i);
	}
	public void twSocialClicked(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(this.getResources().getString(R.string.twSocialLink)));
		startActivity(i);
	}
	
    /**
     * Asks the package manager for activities matching the intent; MATCH_DEFAULT_ONLY keeps only
     * those accepting the default category, which an implicit startActivity call needs. Returns
     * true when at least one matches.
     */
    public static boolean isIntentAvailable(Intent intent, Context con) {
        final PackageManager mgr = con.getPackageManager();
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
} // end MenuActivity
