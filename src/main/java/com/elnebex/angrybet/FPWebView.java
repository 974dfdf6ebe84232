/*
 * Shows a web page in a JavaScript-enabled WebView and lets that page close this activity through
 * a bridge object it can call as "fpinterface". The page address comes from the "url" extra of the
 * launching intent. Bridge calls are posted to the UI thread, where each one finishes the
 * activity. Two of them first set a MainActivity result code for the caller to read.
 */
package com.elnebex.angrybet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FPWebView extends Activity {

    final String TAG = "Angrybet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Intent intent = getIntent();
        if( intent != null )
        {
            String urlstr=intent.getExtras().getString( "url" );
            Log.i(TAG, urlstr);
            // The view id is resolved by its resource name at runtime, so the layout must contain
            // a view with the id "webview".
            int webviewID = getResources().getIdentifier("webview", "id", getPackageName());
            WebView web = findViewById(webviewID);

            web.getSettings().setJavaScriptEnabled(true);
            // Only the methods of AndroidBridge marked @JavascriptInterface can be reached by page
            // scripts through this name.
            web.addJavascriptInterface(new AndroidBridge(), "fpinterface");

            // If you don't set this, things will be zoomed in too close.
            web.getSettings().setLoadWithOverviewMode(true);

            // If you don't set this, things will render wider than the screen you're trying to render it to.
            web.getSettings().setUseWideViewPort(true);
            web.setWebChromeClient(new WebChromeClient());

            // Don't forget the following permission:     <uses-permission android:name="android.permission.INTERNET" />

            web.loadUrl(urlstr);
        }

    }

    private class AndroidBridge {

        @JavascriptInterface
        public void onClose() {
            // Bridge methods are called on a WebView background thread, so finish() and
            // setResult() are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onClose  ");
                    FPWebView.this.finish();
                }
            });

        }

        @JavascriptInterface
        public void certificationResult(final String argv) { // must be final
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "certificationResult " + argv);

                    // The launching intent is reused as the result data, so the caller gets back
                    // the original "url" extra along with "certification".
                    Intent inext = getIntent();
                    inext.putExtra( "certification", argv );
                    setResult(MainActivity.WEBVIEW_RESULT_CERTIFICATION, inext);
                    FPWebView.this.finish();
                }

            });


        }

        @JavascriptInterface
        public void termsAgree() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "termsAgree  ");
                    // No data intent is passed, so the caller sees only the result code.
                    setResult(MainActivity.WEBVIEW_RESULT_ONTERMS);
                    FPWebView.this.finish();
                }

            });


        }
    }
}
