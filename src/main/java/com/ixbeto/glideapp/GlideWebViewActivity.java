/*
 * Loads one url, passed as EXTRA_URL_TO_LOAD, in a WebView with JavaScript enabled and extra
 * request headers, and closes itself on any load, auth, login or SSL error. A progress bar stays
 * up until the page has finished loading and the activity is resumed; whichever of onPageFinished
 * and onResume happens second shows the WebView. The url is loaded in onStart, so every return
 * from the stopped state loads it again. cleanupAndFinish tears the WebView down both after errors
 * and in onDestroy.
 */
package com.ixbeto.glideapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import app.log.StringHelper;

import java.util.Map;

public class GlideWebViewActivity extends AppCompatActivity {

    /**
     * resumed and pageFinished together decide when showWebView may run; either one alone is not
     * enough.
     */
    boolean resumed;
    boolean pageFinished;
    WebView webView;

    /**
     * Sent with every loadUrl call: glideId, cookie-sid and, for any url other than about:blank,
     * whatever GlideRequest.addTardisHeaders adds.
     */
    private Map<String, String> headers;

    ProgressBar progressBar;

    WebChromeClient chromeClient;

    WebViewClient viewClient;

    /**
     * Static, so the url set by the most recent onCreate is what any instance loads in onStart.
     */
    static String url;

    public GlideWebViewActivity() {

        resumed = false;
        pageFinished = false;
        webView = null;

        progressBar = null;

        chromeClient = null;

        viewClient = null;
    }

    /**
     * Stops and destroys the WebView, then finishes unless the activity is already finishing. When
     * called from onDestroy the activity is already finishing, so only the teardown happens.
     */
    void cleanupAndFinish() {

        if (webView != null) {

            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView.setVisibility(View.GONE);
        }
        if(isFinishing()){

            Utils.log("GlideWebViewActivity", "cleanupAndFinish() Activity is finishing, Exit.", Log.WARN);
        }
        else {

            this.finish();
        }

        Utils.log("GlideWebViewActivity", "cleanupAndFinish() done :)", 1);
    }

    protected void createViewClient() {

        // Every failure callback goes to cleanupAndFinish, so an error page or an auth prompt is
        // never left on screen; each superclass call runs first.
        viewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                StringHelper.logConcatTwo("finished loading ", url, "GlideWebViewActivity", 5);

                // Recorded even when the activity is not resumed, so that onResume can show the
                // page later.
                pageFinished = true;

                if(isFinishing()){

                    Utils.log("GlideWebViewActivity", "onPageFinished() Activity is finishing, Exit.", Log.WARN);
                }
                else {

                    if (resumed) {

                        Utils.log("GlideWebViewActivity", "onPageFinished() showing webview since onResume Happened",
                                Log.INFO);
                        showWebView();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Utils.log("GlideWebViewActivity", "onReceivedError()", Log.WARN);

                cleanupAndFinish();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);

                Utils.log("GlideWebViewActivity", "onReceivedHttpAuthRequest()", Log.WARN);

                cleanupAndFinish();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            public void onReceivedLoginRequest(WebView view, String realm, String account,
                                               String args) {
                super.onReceivedLoginRequest(view, realm, account, args);

                Utils.log("GlideWebViewActivity", "onReceivedLoginRequest()", Log.WARN);

                cleanupAndFinish();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                Utils.log("GlideWebViewActivity", "onReceivedSslError()", Log.WARN);

                cleanupAndFinish();
            }
        };
    }

    /**
     * Hides the progress bar and reveals the WebView; callers first check that the page has
     * finished and the activity is resumed.
     */
    void showWebView(){

        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        Utils.describeIntent("GlideWebViewActivity", "onCreate", intent, true);

        setContentView(2131492896);

        webView = (WebView) this.findViewById(R.id.web_view);

        progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

        final Bundle extras = intent.getExtras();

        GlideWebViewActivity.url = extras.getString("EXTRA_URL_TO_LOAD");

        // An empty or missing url closes the activity before any client or header setup.
        if (TextUtils.isEmpty(GlideWebViewActivity.url)) {

            Utils.log("GlideWebViewActivity",
                    "onCreate() we got a null/empty url to load", Log.INFO);

            this.finish();

            return;
        }

        chromeClient = new WebChromeClient();

        createViewClient();

        // Sized for the two fixed headers; addTardisHeaders may add more.
        headers = new ArrayMap<>(2);

        headers.put("glideId", GlideApplication.getGlideId());
        headers.put("cookie-sid", SharedPrefsManager.getInstance().getMyGlideSid());

        if(!GlideWebViewActivity.url.equals("about:blank")) {

            GlideRequest.addTardisHeaders(GlideWebViewActivity.url, headers);
        }

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(viewClient);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Utils.log("GlideWebViewActivity", "onDestroy()", 0);

        cleanupAndFinish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared so that a page finishing while paused waits for onResume before it is shown.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Covers the case where the page finished before the activity was resumed.
        if (pageFinished) {

            Utils.log("GlideWebViewActivity", "onResume() showing webview since it was too early to show before",
                    Log.INFO);

            showWebView();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        GlideApplication.setActivityVisible(this,true);

        // Loading here rather than in onCreate means each restart after onStop reloads the page
        // with the same headers.
        webView.loadUrl(GlideWebViewActivity.url, headers);
    }

    @Override
    protected void onStop() {

        super.onStop();

        GlideApplication.setActivityVisible(this,false);
    }
}
