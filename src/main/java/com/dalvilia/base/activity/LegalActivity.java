/*
 * Shows the legal screen with the app version and opens the terms, EULA and privacy pages in
 * LinkActivity. Each page URL is built by putting the recycler_id string resource into the host
 * name, and is passed through the static MainActivity.linkUrl. A right swipe, seen by the gesture
 * detector, acts like the back button. A "go_home" result of "1" closes this screen as well.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvilia.base.R;

public class LegalActivity extends Activity
{
	private GestureDetectorCompat mDetector;
	
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal);
		
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());
		
		TextView tvLegalVersion = (TextView)findViewById(R.id.tvLegalVersion);
		// Unlike the About screen, the version is set on every app type and has no "v. " prefix.
		tvLegalVersion.setText(MainActivity.app_ver);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    super.dispatchTouchEvent(ev);
	    // The detector's return value replaces the one from super, so every event it handles still
	    // reaches the views first.
	    return mDetector.onTouchEvent(ev);
	}
	
	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only LinkActivity's own back button sends go_home "1", so here this screen closes as
        // well; the system back sends "0" and leaves it open.
        if (resultCode == Activity.RESULT_CANCELED && data.getExtras().getString("go_home").equals("1")) {
                Intent myIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, myIntent);
                finish();
                overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
        }
    }
	
	public void backButtonPressed(View v)
    {              
            onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
            super.onBackPressed();
            overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }
	
    public void openTerms(View v)
    {
    	Log.i("legal", "open terms");
    	Log.i("legal", "id: " + getResources().getString(R.string.recycler_id));
    	// The recycler_id resource becomes part of the host name, so it must be valid in a host
    	// name or the page will not load.
    	MainActivity.linkUrl = "http://search" + 
		    	getResources().getString(R.string.recycler_id) + 
		    	".vendor-site.example/inventory/search.htm";        
        Intent myIntent = new Intent(this, LinkActivity.class);       
        // Request code 1 is never checked; onActivityResult looks only at the result code and
        // extra.
        startActivityForResult(myIntent, 1);  
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }
    
    public void openEULA(View v)
    {
    	Log.i("legal", "open EULA");
    	MainActivity.linkUrl = "http://search" + 
		    	getResources().getString(R.string.recycler_id) + 
		    	".vendor-site.example/inventory/android_eula.htm";        
        Intent myIntent = new Intent(this, LinkActivity.class);       
        startActivityForResult(myIntent, 1); 
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }
    
    public void openPrivacyPolicy(View v)
    {
    	Log.i("legal", "open privacy");
    	MainActivity.linkUrl = "http://search" + 
		    	getResources().getString(R.string.recycler_id) + 
		    	".vendor-site.example/inventory/privacy.htm";        
        Intent myIntent = new Intent(this, LinkActivity.class);
        startActivityForResult(myIntent, 1); 
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }
    
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            // A fling that drifts more than 250 px up or down is treated as a vertical gesture
	            // and ignored.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            
	            // left to right swipe
	            if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        		// Fires when the finger moves more than 120 px to the right and the X speed is
	        		// over 100, for example from x=10 to x=150.
	        		onBackPressed();
	            }
	        } catch (Exception e) {
	        }
	        return true;
	    }

	}
}
