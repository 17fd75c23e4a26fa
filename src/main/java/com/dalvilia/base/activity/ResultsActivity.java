package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvilia.base.R;

import org.apache.http.util.EncodingUtils;

public class ResultsActivity extends Activity {
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);
		
		WebView resultsWebView = (WebView) findViewById(R.id.wvResults);
	    WebViewClient resultsWebViewClient = new WebViewClient() {
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            Log.i("web","finish");
	        }
	        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("WEB","override - " + url);
	            if (url.startsWith("cpnative://")) {
	            	String newUrl = url.replace("cpnative://", "");
					Log.i("WEB","cpnative url - " + newUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(newUrl));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.i("WEB","no app for - " + newUrl);
					}
	                return true;
	            } else {
	                return false;
	            }
	        }
	    };
	    
	    resultsWebView.setWebViewClient(resultsWebViewClient);
	    // With no cache, each visit fetches the results again rather than showing a stored page.
	    resultsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		resultsWebView.getSettings().setJavaScriptEnabled(true);
	    resultsWebView.getSettings().setBuiltInZoomControls(true);
	    if (this.getResources().getString(R.string.app_type).equals("pro")) {
	    	resultsWebView.loadUrl(MainActivity.searchUrl);
	    } else {
	    	resultsWebView.postUrl(MainActivity.searchUrl, EncodingUtils.getBytes(MainActivity.postData, "base64"));
	    }
	    resultsWebView.getSettings().setLoadWithOverviewMode(true);
	    resultsWebView.getSettings().setUseWideViewPort(true);
	}
	
	public void forwardButtonPressed(View v) {
		Log.i("RS","forward button");
		Intent myIntent = new Intent();
		myIntent.putExtra("go_home", "0");
		setResult(RESULT_CANCELED, myIntent);
		finish();
		overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
	}

	public void backButtonPressed(View v) {
		Log.i("RS","double back");
		Intent myIntent = new Intent();
		myIntent.putExtra("go_home", "1");
		setResult(RESULT_CANCELED, myIntent);
		finish();
		overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
	}
	/**
	 * Steps back through the WebView's page history first and closes the screen only once no page
	 * is left to go back to; singleBackButtonPressed repeats this for the on-screen button.
	 */
	@Override
	public void onBackPressed() {
		WebView resultsWebView = (WebView) findViewById(R.id.wvResults);
		if (resultsWebView.canGoBack()) {
			resultsWebView.goBack();
		}
		else {
			Intent myIntent = new Intent();
			myIntent.putExtra("go_home", "0");
			setResult(RESULT_CANCELED, myIntent);
			finish();
			overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);			
		}
	}

	public void singleBackButtonPressed(View v) {
		Log.i("MM","single back");
		WebView resultsWebView = (WebView) findViewById(R.id.wvResults);
		if (resultsWebView.canGoBack()) {
			resultsWebView.goBack();
		}
		else {
			Intent myIntent = new Intent();
			myIntent.putExtra("go_home", "0");
			setResult(RESULT_CANCELED, myIntent);
			finish();
			overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);			
		}
	}
}
