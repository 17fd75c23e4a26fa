/*
 * Shows the About screen and routes its buttons to mail, dialer and in-app web pages. The
 * legal-page buttons put a URL in the shared static MainActivity.linkUrl and then start
 * LinkActivity, which reads it. onActivityResult reads the "go_home" flag that LinkActivity
 * returns, and may close this screen too. A right swipe, caught through dispatchTouchEvent and the
 * nested listener, acts like the back button.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvilia.base.R;

import java.util.List;

public class AboutActivity extends Activity
{
	/**
	 * Built in onCreate and fed every touch event by dispatchTouchEvent, so it must exist before
	 * any touch arrives.
	 */
	private GestureDetectorCompat mDetector;
	
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());
		
		// The version label is filled for every app type except "recycler".
		if(!getResources().getString(R.string.app_type).equals("recycler"))
			((TextView)findViewById(R.id.tvLegalVersion)).setText("v. " + MainActivity.app_ver);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Views get the event first so taps and scrolling still work, but the detector's result is
	    // what gets returned.
	    super.dispatchTouchEvent(ev);
	    return mDetector.onTouchEvent(ev);
	}
	
	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // LinkActivity returns RESULT_CANCELED with go_home "1" from its own back button and "0"
        // from the system back, so only "1" closes this screen as well; the request code is not
        // checked.
        if (resultCode == Activity.RESULT_CANCELED && data.getExtras().getString("go_home").equals("1")) {
                Intent myIntent = new Intent();
                // The returned intent has no go_home extra.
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
	
    public void aboutSendFeedback(View v)
    {
    	Log.i("about", "send feedback - " + getResources().getString(R.string.about_comment_email));    
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
    			Uri.parse("mailto:" + this.getResources().getString(R.string.about_comment_email)));    
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
				this.getResources().getString(R.string.about_comment_email_subject));
		
    	// The chooser lets the user pick a mail app instead of relying on a default handler.
    	startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    
    public void aboutOpenTerms(View v)
    {
    	Log.i("about", "open terms");
    	// LinkActivity loads whatever URL is in this static field when it is created, so it must
    	// be set before the activity starts.
    	MainActivity.linkUrl = this.getResources().getString(R.string.about_terms_link);    
        Intent myIntent = new Intent(this, LinkActivity.class);       
        startActivityForResult(myIntent, 2);  
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }
    
    public void aboutOpenEULA(View v)
    {
    	Log.i("about", "open eula");
    	MainActivity.linkUrl = this.getResources().getString(R.string.about_eula_link);        
    	Intent myIntent = new Intent(this, LinkActivity.class);       
        startActivityForResult(myIntent, 2); 
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }
    
    public void aboutOpenPrivacy(View v)
    {
    	Log.i("about", "open privacy");
    	MainActivity.linkUrl = this.getResources().getString(R.string.about_privacy_link);       
    	Intent myIntent = new Intent(this, LinkActivity.class);       
        startActivityForResult(myIntent, 2); 
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }
    
    /**
     * v must be a TextView, because its text is used as the number to dial.
     */
    public void callRecyclerPhone(View v)
	{
    	Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + ((TextView)v).getText()));
        // If no dialer resolves the intent, as on devices without telephony, a dialog shows the
        // number instead.
        if(isIntentAvailable(intent,this))
        	startActivity(intent);
        else
        {
            Log.i("about","no phone intent available");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder
				.setMessage("Call us at: \n\n" + ((TextView)v).getText())
				.setCancelable(false)
				.setNeutralButton("OK",new DialogInterface.OnClickListener() {
					// Empty on purpose: a dialog button dismisses the dialog by itself, and
					// nothing else needs to happen.
					public void onClick(DialogInterface dialog,int id) {
						
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
        }
	}
	
	public void emailRecycler(View v)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
				Uri.fromParts("mailto", "" + ((TextView)v).getText(), null));        
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	public static boolean isIntentAvailable(Intent intent, Context con) 
	{
		PackageManager mgr = con.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT, which are the ones
		// startActivity can launch.
		List<ResolveInfo> list = mgr.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
    
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            // Drift of more than 250 px in Y means the gesture was not a horizontal swipe, so
	            // it is ignored.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            
	            // left to right swipe
	            if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	// For example, going from x=40 to x=200 is 160 px, more than 120, so it goes
	            	// back if the X speed is over 100.
	            	onBackPressed();
	            }
	        } catch (Exception e) {
	        }
	        return true;
	    }

	}
}
