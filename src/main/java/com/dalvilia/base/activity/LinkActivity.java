/*
 * Shows the URL stored in MainActivity.linkUrl in a WebView, with no caching and with JavaScript
 * on. When it closes it always returns RESULT_CANCELED with a "go_home" extra: "1" from its back
 * button, which tells the caller to close too, and "0" from the system back.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvilia.base.R;

public class LinkActivity extends Activity
{
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.links);

        WebView linkWebView = (WebView) findViewById(R.id.wvLinks);
        linkWebView.setWebViewClient(new WebViewClient() 
        {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.i("web", "finish");
            }
        });
        // LOAD_NO_CACHE makes each page load come from the network, not from stored copies.
        linkWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        linkWebView.getSettings().setJavaScriptEnabled(true);
        linkWebView.getSettings().setBuiltInZoomControls(true);
        // This encoding is used only for pages that do not declare their own charset.
        linkWebView.getSettings().setDefaultTextEncodingName("windows-1252");
        // The URL is read once here, so a later change to linkUrl does not affect a page that is
        // already open.
        linkWebView.loadUrl(MainActivity.linkUrl);    
        linkWebView.getSettings().setLoadWithOverviewMode(true);
        linkWebView.getSettings().setUseWideViewPort(true);
	}
	
	public void backButtonPressed(View v)
    {  
            Intent myIntent = new Intent();
            // "1" tells the calling screen to finish too, which skips back past it.
            myIntent.putExtra("go_home", "1"); 
            setResult(Activity.RESULT_CANCELED, myIntent);
            finish();
            overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }
	
	public void singleBackButtonPressed(View v)
    {              
            onBackPressed();
    }
    
    @Override
    public void onBackPressed()
    {
            Intent myIntent = new Intent();
            // "0" makes the caller stay open, so only this page closes.
            myIntent.putExtra("go_home", "0"); 
            setResult(Activity.RESULT_CANCELED, myIntent);
            finish();
            overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }
}
