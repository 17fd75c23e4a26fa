/*
 * Lets the user pick a part, from a grouped expandable list or from a flat list filtered by typed
 * text, then makes sure a postal code is known before opening the results screen. The part and
 * year lists, the stored postal code and the search URL all live as static members of
 * MainActivity, which this screen reads and writes. Every way of choosing a part goes through
 * partSelected. If a code is already stored, it goes straight to startSearch. Otherwise it shows a
 * dialog to type, skip or look up a code by location. The location lookup keeps the dialog and
 * part in fields so its later callback can finish the flow, and its updates are removed on the
 * first fix, on dialog dismiss, on a second tap and in onDestroy. A left-to-right fling acts as
 * the back button.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.ExpandableListAdapter;
import com.dalvilia.base.adapter.SearchArrayAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SelectPartActivity extends Activity {

	/**
	 * Shown by default. It is hidden as soon as filter text changes, and shown again when Done or
	 * Next is pressed with an empty filter.
	 */
	ExpandableListView expListView;
	/**
	 * Flat search results; its visibility is the reverse of expListView's.
	 */
	ListView lvParts;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Set from the GPS button so the location callback, which runs later, can dismiss the right
	 * dialog and reach its progress bar.
	 */
	private Dialog pcDialog;
	/**
	 * The part chosen when the GPS lookup was started; startSearch uses it once a postal code is
	 * found.
	 */
	private String selectedPart;
	ExpandableListAdapter listAdapter;
	/**
	 * -1 until a group header is clicked. It holds the last clicked group so a cancelled results
	 * screen can collapse it again.
	 */
	private int lastExpandedGroup = -1;
	/**
	 * Fed every touch from dispatchTouchEvent so flings are seen even over the lists.
	 */
	private GestureDetectorCompat mDetector;
	ArrayAdapter partSearchAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.part_selection);
				
		//check for gesture
	    mDetector = new GestureDetectorCompat(this,new MyGestureListener());   
		
		// get the listview
		expListView = (ExpandableListView) findViewById(R.id.elvParts);
 
		// The adapter reads MainActivity's shared group and part lists and is also handed the list
		// view itself.
		listAdapter = new ExpandableListAdapter(this, MainActivity.listOfPartGroups, MainActivity.listOfPartsGrouped,expListView);
		// setting list adapter
		expListView.setAdapter(listAdapter);
		// Removes the default expand/collapse arrow from group rows.
		expListView.setGroupIndicator(null);
		
		expListView.setOnChildClickListener(partClicked);
		expListView.setOnGroupClickListener(groupClicked);
		
		//set up part search list
   		lvParts = (ListView)findViewById(R.id.lvPartsList);
   		// Covers all parts ungrouped; its filter is what the search list shows, so positions refer
   		// to the filtered list.
   		partSearchAdapter = new SearchArrayAdapter(this,R.layout.lv_child,MainActivity.listOfAllParts);
   		lvParts.setAdapter(partSearchAdapter);
   		lvParts.setOnItemClickListener(searchPartClicked);
   		

   		//add filter to edittext
   		final EditText etFilter = (EditText)findViewById(R.id.etPartFilter);
		// Each change switches to the flat list and refilters it with the whole current text. The
		// filter runs asynchronously, so the adapter's count catches up shortly after the
		// keystroke.
		etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            	if(expListView.getVisibility()== View.VISIBLE)
            		expListView.setVisibility(View.GONE);
            	if(lvParts.getVisibility() == View.GONE )
            		lvParts.setVisibility(View.VISIBLE);
                // When user changed the Text
            	partSearchAdapter.getFilter().filter(cs);   
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                       
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                      
            }
           
       });
		
		//handle enter press from edittext
		etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    
		        // Masks actionId so only the action bits are compared and extra flags do not stop
		        // Done or Next from matching.
		        switch (actionId & EditorInfo.IME_MASK_ACTION) {
		            case EditorInfo.IME_ACTION_DONE:
		            case EditorInfo.IME_ACTION_NEXT:
		            	//goto part if only one left
		            	if(partSearchAdapter.getCount() == 1){
		            		partSelected(partSearchAdapter.getItem(0).toString());
		            	}
		            	//if list is empty go back to regular part list
		            	if(etFilter.length() == 0){
		            		lvParts.setVisibility(View.GONE);
		            		expListView.setVisibility(View.VISIBLE);
		            	}
		                
		            	//hide keyboard
		            	InputMethodManager imm = (InputMethodManager)getSystemService(
			            	      Context.INPUT_METHOD_SERVICE);
		            	imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
		            	
		            	break;
		            // Other editor actions do nothing, but the method still returns true, so every
		            // action is consumed.
		            default:
		                
		        }
		        // Return true if you have consumed the action, else false.
		        return true;
		    }
		});
   		
	}
	
	//helper class for gesture
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
       
	    /**
	     * Thresholds are in pixels, and pixels per second for velocity. Example: a fling from
	     * (100,300) to (260,340) at 500 px/s moves 160 right and 40 vertically, so it counts as a
	     * back swipe.
	     */
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	       
	    // get fling gesture
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	       
	    	// Any exception inside is swallowed and the fling is still reported as handled.
	    	try {
	             
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                {
	                      // A path that drifts more than 250 vertically is not treated as a
	                      // horizontal swipe.
	                      return false;
	                }
	                //Left to right swipe
	                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	                {
	                       onBackPressed();
	                       
	                }
	                
	        }
	        catch (Exception e) {
	               // nothing
	        }
	       
	        return true;
	    }
	       
	}
	
	//check to see if gesture is registered
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event goes to the views first so taps and scrolling work normally. The detector's
        // result, not the views', is what gets returned.
        super.dispatchTouchEvent(ev);
     
        return mDetector.onTouchEvent(ev);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	 // It assumes the returned intent is not null and carries a "go_home" extra, so a plain
	    	 // back from the results screen with no data would throw here.
	    	 if(resultCode == RESULT_CANCELED){
	    		 // A "go_home" of "1" means the user chose to return home from results, so this
	    		 // screen finishes too. Any other value keeps this screen open with the last
	    		 // clicked group collapsed.
	    		 if(intent.getExtras().getString("go_home").equals("1")){
	    			 //go home
	    			 finish();
	    			 overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
	    		 }else{ 
	    			 //collapse group
	    			 expListView.collapseGroup(lastExpandedGroup);
	    		 }
	        }
	}
	
	/**
	 * position indexes the filtered search list, so the item is read from the same adapter.
	 */
	private AdapterView.OnItemClickListener searchPartClicked = new AdapterView.OnItemClickListener(){
		 @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 	partSelected(partSearchAdapter.getItem(position).toString());
		 }
	};
	
	private ExpandableListView.OnChildClickListener partClicked = new ExpandableListView.OnChildClickListener(){
		
		@Override
		 public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Returning false lets the list carry on with its own child click handling after the
			// part is opened.
			partSelected(listAdapter.getChild(groupPosition, childPosition).toString());
			
			return false;
		}
	};
	
	private ExpandableListView.OnGroupClickListener groupClicked = new ExpandableListView.OnGroupClickListener(){
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
			Log.i("elv","on group clicked");
			// The group is recorded before the list expands it; returning false keeps the default
			// expand and collapse.
			lastExpandedGroup = groupPosition;
			return false;
		}
	};
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A GPS lookup still waiting for a fix ends with the screen.
		stopLocationUpdates();
	}

	/**
	 * locationManager is assigned before locationListener in postalCodeGPSLookup, so a non-null
	 * listener means the manager is set too.
	 */
	private void stopLocationUpdates(){
		if(locationListener != null){
			locationManager.removeUpdates(locationListener);
		}
	}

	public void backButtonPressed(View v){
		onBackPressed();
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// The slide-out animation must follow super.onBackPressed so it applies to the finishing
		// screen.
		overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
		
	}
	
	private void partSelected(final String part){
		
		// A stored non-empty postal code skips the dialog for every later part choice.
		if(MainActivity.selectedPostalCode.length() > 0){
			startSearch(part);
		}else{
			//prompt for postal code
			
			Log.i("part", "pc not set yet");
			
			// The dialog is a local captured by its button handlers; the GPS handler also copies
			// it into pcDialog.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			dialog.setContentView(R.layout.postal_code);
			
			// However the dialog closes, a GPS lookup still waiting for a fix stops with it.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					stopLocationUpdates();
				}

			});

			final TextView txtManualPC = (TextView)dialog.findViewById(R.id.etPostalCode);
			Button okButton = (Button)dialog.findViewById(R.id.btnPCOk);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.i("part", "ok clicked - " + txtManualPC.getText() );
					//check postal code
					if(txtManualPC.getText().length() == 0){
						//dont set the postal code
						dialog.dismiss();
						startSearch(part);
						
					}else{
						//pc len > 0 : check it
						if( validatePostalCode(txtManualPC.getText().toString(), part )){
							Log.i("part", "pc valid");
							MainActivity.selectedPostalCode = txtManualPC.getText().toString();
							dialog.dismiss();
							startSearch(part);
						}else{
							Log.i("part", "pc NOT valid");
						}
							
					}
					
				}
				
			});
			Button cancelButton = (Button)dialog.findViewById(R.id.btnPCCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.i("part", "cancel clicked");
					//go to search without pc
					dialog.dismiss();
					// Cancel behaves like OK with an empty field: no code is stored and the search
					// still starts.
					startSearch(part);
				}
				
			});
			
			ImageButton gpsButton = (ImageButton)dialog.findViewById(R.id.ibGPS);
			gpsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.i("part", "gps clicked");
					// Each tap overwrites both fields, so the callback acts on the most recent
					// dialog and part.
					pcDialog = dialog;
					selectedPart = part;
					postalCodeGPSLookup();
				}
				
			});
			
				dialog.show();
			
		}
		
	}
	
	private void startSearch(String part){
		// MainActivity builds the search from the part before the results screen starts. Request
		// code 1 brings its outcome back to onActivityResult.
		MainActivity.createSearchURL(part);
		
		Intent myIntent = new Intent(this, ResultsActivity.class);
		SelectPartActivity.this.startActivityForResult(myIntent,1);
		overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
		
	}
	
	/**
	 * Rules by example: "" is valid; "1234" fails as under 5 characters; "12345" and "123456789"
	 * pass, "1234567" fails; "K1A0B1" and "K1A 0B1" pass, "K1A0" fails. A code of 5 or more
	 * characters starting with neither a digit nor a letter passes.
	 */
	private boolean validatePostalCode(String pc, String part){
		Log.i("vpc", "checking pc - " + pc);
		boolean pcValid = true;
		if(pc.equals("")){
			//empty pc is valid.
			return true;
		}else{
			
			char[] postalCharArray = pc.toCharArray();
			if(pc.length() < 5){
				//all postal codes have 5 or more chars
				pcValid = false;
				// Each error alert cannot be dismissed by tapping outside; its OK button only
				// closes it, leaving the postal code dialog open beneath.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("Postal Code Error");
				alertDialogBuilder.setMessage("Postal Code should be 5 characters or more.")
				.setCancelable(false)
				.setNeutralButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					
					}
				});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show alert
				alertDialog.show();
				
			}else{
			
				//is numeric?
				if(Character.isDigit(postalCharArray[0] )){
					//zip: accept 5, 9 or 10 char long 
					if(pc.length() == 5 || pc.length() == 9 || pc.length() == 10){
						//valid..
						
					}else{
						//error
						pcValid = false;
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setTitle("Postal Code Error");
						alertDialogBuilder.setMessage("US ZIP Code should be 5 or 9 characters long.")
						.setCancelable(false)
						.setNeutralButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							
							}
						});
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						// show alert
						alertDialog.show();
					}
					
				}else if(Character.isLetter(postalCharArray[0]) ){
					//canadian: accept 6 or 7 char only
					if(pc.length() == 6 || pc.length() == 7){
						//valid..
					}else{
						//error
						pcValid = false;
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setTitle("Postal Code Error");
						alertDialogBuilder.setMessage("Canadian Postal Code should be 6 characters long.")
						.setCancelable(false)
						.setNeutralButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							
							}
						});
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						// show alert
						alertDialog.show();
					}
				}
			}
			
			
		}
		// false only when one of the three error alerts has been shown.
		return pcValid;
		
	}
	
	/**
	 * Needs pcDialog set beforehand, since it reads the progress bar from that dialog.
	 */
	public void postalCodeGPSLookup(){
		Log.i("gps", "Start looking for location");
		// The progress bar is hidden again after a fix is geocoded, or at once when no provider is
		// available.
		ProgressBar pb = (ProgressBar)pcDialog.findViewById(R.id.pbGPSLookup);
		pb.setVisibility(View.VISIBLE);
		
		
	    // Acquire a reference to the system Location Manager
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // A second tap replaces the lookup of the first.
	    stopLocationUpdates();

	    // Define a listener that responds to location updates
	    locationListener = new LocationListener() {
	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        }

	        @Override
	        public void onProviderEnabled(String provider) {
	        }

	        @Override
	        public void onProviderDisabled(String provider) {
	        }
	    	
	    	@Override
	    	public void onLocationChanged(Location location) {
	            // Logs accuracy, speed, latitude and longitude of the fix.
	            Log.i("gps", "Found: "+ location.getAccuracy() + " - " + location.getSpeed() + " - " + location.getLatitude() + " - " + location.getLongitude());
	            // The listener removes itself on the first fix, so only one postal code lookup
	            // runs for each tap.
	            locationManager.removeUpdates(locationListener);
	            
	            //look up postal code
	            Geocoder geocoder = new Geocoder(SelectPartActivity.this,
	                    Locale.ENGLISH);
	            
	            try {
	                // Asks for at most one address at the fix's coordinates. An IOException goes
	                // to the catch below, which shows a toast and keeps the dialog open.
	                List<Address> addresses = geocoder.getFromLocation(
	                        location.getLatitude(), location.getLongitude(), 1);

	                // An empty result, or an address without a postal code, leaves the dialog open,
	                // so the user can type a code or try again.
	                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getPostalCode() != null) {
	                    Address fetchedAddress = addresses.get(0);
	                    Log.i("gps", "Postal: "+ fetchedAddress.getPostalCode());
	                    
	                    //store postal code, then go to search with part name
	                    MainActivity.selectedPostalCode = fetchedAddress.getPostalCode();
	                    
	                    //dismiss dialog
	                    pcDialog.dismiss();
	                    
	                    // Uses the selectedPart field, because this callback runs outside the
	                    // partSelected call that chose the part.
	                    startSearch(selectedPart);
	                    	                    
	                } else {
	                	Log.i("gps", "No location found..!");
	                    Toast.makeText(getBaseContext(),
	                            "There was a problem getting the postal code for your location. Please try again later or enter your postal code manually.",
	                            Toast.LENGTH_LONG).show();
	                }
	            } catch (IOException e) {
	                // The failure is logged and the user is told to retry or type a code, so the
	                // dialog stays usable.
	                e.printStackTrace();
	                
	                Log.i("gps", "Could not get address..!");
                    Toast.makeText(getBaseContext(),
                            "There was a problem getting your location. Please try again later or enter your postal code manually.",
                            Toast.LENGTH_LONG).show();
	            }
	            
	            //dismiss progressbar
	            ProgressBar progressBar = (ProgressBar)pcDialog.findViewById(R.id.pbGPSLookup);
	            // Runs after success and after failure; the dismissed dialog's views can still be
	            // looked up here.
	            progressBar.setVisibility(View.INVISIBLE);
	        }
	    };

	    //register listener
	    if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER )){
	    	Log.i("gps", "Using network for location");
	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);   
	    }else if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER )){
	    	Log.i("gps", "Using gps for location");
	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	    }else{
	    	// With neither provider listed, no listener is registered, so the progress bar is
	    	// hidden here instead.
	    	Toast.makeText(getBaseContext(),
                    "There was a problem getting your location from your device. Please try again later or enter your postal code manually.",
                    Toast.LENGTH_LONG).show();
	    	ProgressBar ppb = (ProgressBar)pcDialog.findViewById(R.id.pbGPSLookup);
	    	ppb.setVisibility(View.INVISIBLE);
	    }
		
	}
	 

}
