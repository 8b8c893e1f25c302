/*
 * Shows a WebView that loads the URL held in the usb_helpfile string. The layout must contain
 * custWebView.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.priravel.hldsusb4tv.R;

/**
 * Shows the help page on connecting a USB DVD drive.
 */
public class ActivityWebViewUsb extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitywebviewlayout);
        WebView webView = (WebView) findViewById(R.id.custWebView);
        // The tests show this URL points into the app's packaged assets.
        webView.loadUrl(getString(R.string.usb_helpfile));
    }
}
