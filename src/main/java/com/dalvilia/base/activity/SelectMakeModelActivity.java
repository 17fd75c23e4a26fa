/*
 * Lets the user pick a make and model for the year passed in the "selected_year" extra, using
 * lists held statically in MainActivity. Makes and their models appear first as an expandable
 * list; typing in the filter box swaps it for a flat list of all models that the adapter filters
 * as the text changes. Each pick, by tap or by the keyboard action on a single match, goes through
 * makeModelPicked, which returns year, make and model with RESULT_OK. Back buttons, the back key
 * and a left-to-right swipe return RESULT_CANCELED with a "go_home" extra instead.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.ExpandableListAdapter;
import com.dalvilia.base.adapter.SearchArrayAdapter;

public class SelectMakeModelActivity extends Activity {
	
	private GestureDetectorCompat mDetector; 

    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    String selectedYear;
    ListView lvMakeModel;
    ArrayAdapter mmSearchAdapter;
    private int previousGroupPosition = -1;

    
    private AdapterView.OnItemClickListener searchModelClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// A flat row reads "make model", so the make is the text before the first space and
			// the model everything after it: "Ford Focus ST" gives make "Ford" and model "Focus
			// ST".
			String[] mmString = mmSearchAdapter.getItem(position).toString().split(" ");
			String make = mmString[0];
			String model = mmSearchAdapter.getItem(position).toString().substring(mmString[0].length()+1);
			makeModelPicked(make,model);
		}
	};

    private ExpandableListView.OnGroupClickListener groupClicked = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			Log.d("elv", "on group click");
			if (previousGroupPosition != -1) {
				expListView.collapseGroup(previousGroupPosition);
				
			}
			// Returning false lets the list carry out its default expand or collapse of the tapped
			// group.
			return false;
		}
	};
    
    private ExpandableListView.OnChildClickListener modelClicked = new ExpandableListView.OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
									int childPosition, long id) {
			Log.i("MM","Inside onChildClick at groupPosition = " + groupPosition +
                    " Child clicked at position " + childPosition);

			Log.i("MM","Make: " + MainActivity.listOfMakes.get(groupPosition));
			Log.i("MM","Model: " + MainActivity.listOfModels.get(MainActivity.listOfMakes.get(groupPosition)).get(childPosition));

			// listOfModels is looked up by make name, so the group position first picks the make
			// from listOfMakes and the child position then indexes that make's model list; both
			// must follow the order the adapter was given.
			makeModelPicked(MainActivity.listOfMakes.get(groupPosition),MainActivity.listOfModels.get(MainActivity.listOfMakes.get(groupPosition)).get(childPosition));
			
			return false;
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i("smm","on create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_model_selection);
		// Instantiate the gesture detector with this activity and an
		// implementation of GestureDetector.OnGestureListener
		mDetector = new GestureDetectorCompat(this,new MyGestureListener());
		
		Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
        	selectedYear = extras.getString("selected_year");
        }
        
        // get the listview
        expListView = (ExpandableListView) findViewById(R.id.elvMakesModels);
        listAdapter = new ExpandableListAdapter(this, MainActivity.listOfMakes, MainActivity.listOfModels,expListView);
        // setting list adapter
        expListView.setAdapter(listAdapter);
        expListView.setGroupIndicator(null);
        
        
        expListView.setOnChildClickListener(modelClicked);
        expListView.setOnGroupClickListener(groupClicked);
        
        lvMakeModel = (ListView) findViewById(R.id.lvMMList);
        mmSearchAdapter = new SearchArrayAdapter(this, R.layout.lv_child, MainActivity.listOfAllModels);
        lvMakeModel.setAdapter(mmSearchAdapter);
        lvMakeModel.setOnItemClickListener(searchModelClicked);
        
        EditText etFilter = (EditText) findViewById(R.id.etMakeModelFilter);
        etFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// The first text change hides the expandable list and shows the flat list, and
				// each change refilters it; Filter.filter works in the background, so the shown
				// rows and getCount update a moment later.
				if (expListView.getVisibility() == View.VISIBLE) {
					expListView.setVisibility(View.GONE);
				}
				if (lvMakeModel.getVisibility() == View.GONE) {
					lvMakeModel.setVisibility(View.VISIBLE);
				}
				mmSearchAdapter.getFilter().filter(cs);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {		
			}
		});
        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the done and next actions are handled, yet true is returned for every
				// action, so the editor never applies its own default.
				switch(actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_NEXT:
					// a single remaining match is picked directly
					if (mmSearchAdapter.getCount() == 1) {
						String lastMM = mmSearchAdapter.getItem(0).toString();
						// allMakeModel entries are "make}model", so the sole match is found by
						// rebuilding "make model" from each entry: "Ford}Focus ST" matches "Ford
						// Focus ST" and picks make "Ford" and model "Focus ST".
						for (String mm : MainActivity.allMakeModel) {
							String[] lineArr = mm.split("\\}");
							if (lastMM.equals(lineArr[0] + " " + lineArr[1])) {
								makeModelPicked(lineArr[0],lineArr[1]);
								break;
							}
						}
					}
					// With the filter empty, the flat list gives way to the expandable list again.
					if (etFilter.length() == 0) {
						lvMakeModel.setVisibility(View.GONE);
						expListView.setVisibility(View.VISIBLE);						
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
					break;
				}				
				return true;
			}
		});
    }
    
    private void makeModelPicked(String make, String model) {
		Intent myIntent = new Intent();
		myIntent.putExtra("selected_year", selectedYear);
		myIntent.putExtra("selected_make",make);
		myIntent.putExtra("selected_model",model);
		
		setResult(RESULT_OK, myIntent);
		finish();
		overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }
    
	/**
	 * Lets the views handle the touch as usual, then feeds it to the gesture detector and returns
	 * the detector's result.
	 */
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) { 
		super.dispatchTouchEvent(ev); 
		return mDetector.onTouchEvent(ev); 
	}
    
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	    /**
	     * A fling counts as a right swipe when it drifts no more than 250 px vertically, travels
	     * over 120 px to the right and moves faster than 100 px per second horizontally; for
	     * example from x 100 to x 300 is 200 px and triggers back. Any exception is swallowed, and
	     * true is returned unless the vertical drift check fails.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;

	            // left to right swipe
	            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	onBackPressed();
	            } 
	        } catch (Exception e) {
	        }
	        return true;
	    }
	}

	public void backButtonPressed(View v) {
		Log.i("MM","double back");
		Intent myIntent = new Intent();
		myIntent.putExtra("go_home", "1");
		setResult(RESULT_CANCELED, myIntent);
		finish();
		overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
	}
	
	public void singleBackButtonPressed(View v) {
		Log.i("MM","single back");
		Intent myIntent = new Intent();
		myIntent.putExtra("go_home", "0");
		setResult(RESULT_CANCELED, myIntent);
		finish();
		overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
	}
	
	/**
	 * The back key, and so the swipe too, takes the single-back path and returns "go_home" as "0".
	 */
	@Override
	public void onBackPressed() {
		singleBackButtonPressed(null);
	}
}
