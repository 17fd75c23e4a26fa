/*
 * Lets the user pick a vehicle year from a list filtered by typed text, then hands off to the make
 * and model screen. Picking a year, by tap or by typing four characters that leave one match,
 * first narrows the shared make and model data through MainActivity and then starts
 * SelectMakeModelActivity with the year. When that screen returns RESULT_OK with make and model,
 * the year, make and model are passed back to this screen's caller and this screen closes. A
 * cancelled result with "go_home" set to "1" closes this screen with RESULT_CANCELED too. A
 * left-to-right fling acts as back.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.SearchArrayAdapter;

public class SelectYearActivity extends Activity{
	/**
	 * Filtered by the text field, so getItem reads from the current filtered list.
	 */
	ArrayAdapter yearAdapter;
	private GestureDetectorCompat mDetector;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.year_selection);
		
		//check for gesture
	    mDetector = new GestureDetectorCompat(this,new MyGestureListener());   
	        
		//set up list
   		ListView lvYears = (ListView)findViewById(R.id.lvYears);
   		// Shows every year from MainActivity's shared list until text is typed.
   		yearAdapter = new SearchArrayAdapter(this,R.layout.lv_child,MainActivity.listOfAllYears);
   		lvYears.setAdapter(yearAdapter);
   		lvYears.setOnItemClickListener(yearClicked);
		
   		//add filter to edittext
   		final EditText etFilter = (EditText)findViewById(R.id.etYearFilter);
   		
		etFilter.addTextChangedListener(new TextWatcher() {

	           @Override
	           public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
	               // When user changed the Text
	        	   final String searchChars = cs.toString();
	        	   // The listener runs after the asynchronous filter finishes, with the match
	        	   // count. Example: typing "2004" with only "2004" left gives count 1 and length
	        	   // 4, so it opens; "200" with one match left does not, because its length is 3.
	        	   yearAdapter.getFilter().filter(cs, new Filter.FilterListener(){
						@Override
						public void onFilterComplete(int count) {
							//if this is the last
							if(count == 1 && searchChars.length() == 4 ){
								// Item 0 is the single remaining match in the filtered list.
								yearSelected(yearAdapter.getItem(0).toString());
							}
						}
	        		   
	        	   });   
	           }

	           @Override
	           public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	                   int arg3) {
	                      
	           }

	           @Override
	           public void afterTextChanged(Editable arg0) {
	                     
	           }
	          
	      });
		
   		
	}
	
	//check to see if gesture is registered
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views get the event first, and the gesture detector's result is what gets returned.
        super.dispatchTouchEvent(ev);
     
        return mDetector.onTouchEvent(ev);
    }
	
	private AdapterView.OnItemClickListener yearClicked = new AdapterView.OnItemClickListener(){
		 @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 // position indexes the filtered list, so a tap during filtering picks the visible
			 // year.
			 yearSelected(yearAdapter.getItem(position).toString());
		 }
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("ar", "R/R - " + requestCode + "/" + resultCode);
	     
	     Log.i("ar", "codes - -1/0");
	     // requestCode 1 is the make and model screen. The three extras are copied onto a fresh
	     // intent so the caller gets year, make and model together.
	     if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
	    		 //it has m and m
	    		 if(intent.hasExtra("selected_make") && intent.hasExtra("selected_model")){
	    			 Log.i("ar", "has mm selected");
	    			 Log.i("ar", "y: " + intent.getExtras().getString("selected_year"));
	    			 Log.i("ar", "ma: " + intent.getExtras().getString("selected_make"));
	    			 Log.i("ar", "mo: " + intent.getExtras().getString("selected_model"));
	    			 //go back to main
	    			 Intent myIntent = new Intent();

	    			 // The year is read from the returned intent, not kept by this screen, so the
	    			 // make and model screen must echo it back.
	    			 myIntent.putExtra("selected_year", intent.getExtras().getString("selected_year"));
	    			 myIntent.putExtra("selected_make", intent.getExtras().getString("selected_make"));
	    			 myIntent.putExtra("selected_model", intent.getExtras().getString("selected_model"));
	    			 // RESULT_OK with all three values lets the caller fill in year, make and
	    			 // model at once.
	    			 setResult(Activity.RESULT_OK, myIntent);
	    			 
	    			 finish();
	    			 overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
	    				 
	    		 }
	    		 
	     }else if(resultCode == Activity.RESULT_CANCELED) {
	    	 //it has gone home
	    	 //check if it really has
	    	 if(intent.getExtras().getString("go_home").equals("1")){
	    		 //go back to main
	    		 Intent myIntent = new Intent();
	    		 // The cancel result carries no extras.
	    		 setResult(Activity.RESULT_CANCELED, myIntent);
	    		 finish();
	    		 overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
	    	 }
	     }
	}
	
	public void backButtonPressed(View v){
		onBackPressed();
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
		
	}
	
	/**
	 * The make and model data are narrowed by year before the next screen starts, so that screen
	 * reads the filtered data.
	 */
	private void yearSelected(String y){
		 
		Log.i("Year", "Year = " + y);
		//a year is selected. filter the list for make and models
		MainActivity.filterMakeModels(y);
				
		//go to next layout and pass the year to it
		Intent myIntent = new Intent(this, SelectMakeModelActivity.class);
		myIntent.putExtra("selected_year", y);
		// Request code 1 is the value onActivityResult checks for the make and model result.
		SelectYearActivity.this.startActivityForResult(myIntent,1);
		overridePendingTransition(R.animator.enter_from_right,R.animator.exit_out_left);
		
		
		
	}
	
	//helper class for gesture
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
       
	    /**
	     * Same thresholds as the part screen: more than 120 px rightward, faster than 100 px/s
	     * horizontally, within 250 px vertically.
	     */
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	       
	    // get fling gesture
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	       
	    	try {
	             
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                {
	                      return false;
	                }
	                //Left to right swipe
	                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	                {
	                       // A qualifying swipe goes through onBackPressed, so it gets the same
	                       // slide-out animation as the back button.
	                       onBackPressed();
	                       
	                }
	                
	        }
	        catch (Exception e) {
	               // nothing
	        }
	       
	        // Any exception above is swallowed, and the fling is still reported as handled.
	        return true;
	    }
	       
	}
}
