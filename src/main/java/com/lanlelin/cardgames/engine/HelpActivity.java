/*
 * Shows a localized help page from the app's assets in a WebView, choosing the folder by the
 * ISOLocaleName string. Links whose address contains the developer name open in an external
 * viewer, while other links stay in the WebView.
 */
package com.lanlelin.cardgames.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tiny.lib.misc.app.ExActivity;
import tiny.lib.misc.utils.StrUtils;

public class HelpActivity extends ExActivity {
	
	WebView webView;

	String developerName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        webView = (WebView) findViewById(R.id.view);

        // Falls back to the built-in developer name when the extra is missing or empty, so the
        // link check in onResume has a name to match.
        developerName = getStringExtra("developer_name");
		if (StrUtils.isNullOrEmpty(developerName)) developerName = MoreAppsActivity.DEVELOPER_NAME_HB;
        setProgressBarIndeterminateVisibility(true);
    }
    @Override public void onResume() {
    	super.onResume();

    	// The client and page are set again on each resume, so coming back to this screen reloads
    	// the help from its start.
    	webView.setWebViewClient(new WebViewClient() {
    		
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url ) {
                boolean res = false;
                if (url.contains(developerName)) {
                    res = true; // links to the developer open in an external viewer
                    startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(url)) );
                }
                return res;
            }        
        } ); 

        webView.loadUrl("file:///android_asset/help/"+getString(R.string.ISOLocaleName)+"/index.html");
        // The spinner is turned off as soon as loadUrl returns, not when the page has finished
        // loading.
        setProgressBarIndeterminateVisibility(false);
    }
}
