/*
 * Runs a phone-number change flow inside a web view, in one of three modes read from the launch
 * intent: home, failed and external. launch builds the page URL for the mode and starts the
 * activity. onCreate wires the views and installs a WebViewClient that watches for a page whose
 * last path segment is phoneNumberChangeSuccess, then stores the new number through
 * saveStoredNumber. In failed and external modes the back arrow and back key are disabled, and
 * external mode shows a blocking dialog whose only button logs out. A load error on the limbo page
 * reveals a retry button, while other errors close the activity.
 */
package com.ixbeto.glideapp;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ixbeto.glideapp.Utils.GlideLogoutUtils;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.UiUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class ChangeNumberActivity extends GlideWebViewActivity {
  private static final String TAG = "ChangeNumberActivity";

  /**
   * Mode values travel as the "MODE" intent extra, and buildUrl switches on the literal numbers 0,
   * 1 and 2, so these constants must keep those values.
   */
  private static final int MODE_HOME = 1;
  private static final int MODE_FAILED = 0;
  private static final int MODE_EXTERNAL = 2;

  /**
   * Stays at home mode until onCreate reads the intent; the view client callbacks, onBackPressed
   * and onStart all read it afterwards.
   */
  private int mode = MODE_HOME;

  /**
   * Builds the start URL for a mode by appending a path, with query parameters added by
   * GlideRequest.buildUrl, to a fixed base address.
   */
  private static String buildUrl(int mode) {
    GlideVolleyServer.getInstance().ensureInitialized();

    StringBuilder urlAppendBuilder = new StringBuilder("https://cdn.service.example");
    String buildUri = "";
    switch (mode) {
      // Modes 0 and 1 differ only in their path; both get the default parameters and the stored
      // session id before being appended to the base.
      case 0:
        buildUri = "/login/LimboUser";
        buildUri = GlideRequest.buildUrl(buildUri, GlideRequest.getDefaultParams(), null,
            SharedPrefsManager.getInstance().getMyGlideSid());
        break;
      case 1:
        buildUri = "/login/PhoneNumberChange";
        buildUri = GlideRequest.buildUrl(buildUri, GlideRequest.getDefaultParams(), null,
            SharedPrefsManager.getInstance().getMyGlideSid());
        break;
      case 2:
        // External mode replaces the base with about:blank and leaves buildUri empty, so the
        // result is exactly "about:blank"; any other mode value returns the base address alone.
        urlAppendBuilder = new StringBuilder("about:blank");
    }

    return urlAppendBuilder.append(buildUri).toString();
  }

  /**
   * Returns true once the number is parsed and stored, and false if it cannot be parsed against
   * the registered region.
   */
  public static boolean saveStoredNumber(String attemptedLoginNumber) {
    boolean status = false;
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber parsedPhoneNumber;
    try {
      // Parsing comes first, so a number that fails to parse leaves the account data and both
      // preference flags untouched.
      parsedPhoneNumber = phoneUtil.parse(attemptedLoginNumber, SharedPrefsManager.getInstance().getRegisteredPhoneNumberRegion());
      SharedPrefsManager.getInstance().setShouldLogoutAfterNumberChange(false);
      SharedPrefsManager.getInstance().setLimbo(false);
      AccountManager mAccountManager = (AccountManager) GlideApplication.appContext.getSystemService(Context.ACCOUNT_SERVICE);
      // The account keeps the number as it was passed in, while the preferences get the national
      // number and region from the parsed result; a parse with national number 2025550123 saves
      // "2025550123" plus the region code phoneUtil reports.
      mAccountManager.setUserData(SharedVariables.getAccount(GlideApplication.appContext), "STORED_NUMBER", attemptedLoginNumber);
      SharedVariables.savePhoneAndRegion(String.valueOf(parsedPhoneNumber.getNationalNumber()), phoneUtil.getRegionCodeForNumber(parsedPhoneNumber));
      status = true;
    } catch (NumberParseException e) {
      Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
      status = false;
    }
    return status;
  }

  private Button confirmButton;
  private TextView limboMessageView;
  private Toolbar toolbar;

  /**
   * Adds the tinted back arrow that finishes the activity only outside failed and external modes,
   * matching onBackPressed.
   */
  private void setupToolbar() {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setVisibility(View.VISIBLE);
    toolbar.setTitle(R.string.change_number);
    if (mode != MODE_FAILED && mode != MODE_EXTERNAL) {
      Drawable upArrow = UiUtils.getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      upArrow.setColorFilter(getResources().getColor(R.color.glide_dark_blue), PorterDuff.Mode.SRC_IN);
      toolbar.setNavigationIcon(upArrow);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ChangeNumberActivity.this.finish();
        }
      });
    }
  }

  /**
   * Starts from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed;
   * REORDER_TO_FRONT brings a running instance forward instead of stacking another. The URL is
   * built here and carried in the intent next to the mode.
   */
  public static void launch(int mode) {
    Intent changeNumberIntent = new Intent(GlideApplication.appContext, ChangeNumberActivity.class);
    changeNumberIntent.putExtra("MODE", mode);
    changeNumberIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
    changeNumberIntent.putExtra("EXTRA_URL_TO_LOAD", ChangeNumberActivity.buildUrl(mode));
    GlideApplication.appContext.startActivity(changeNumberIntent);
  }

  /**
   * Replaces the inherited viewClient with one that detects the success page, reacts to load
   * failures and logs request traffic.
   */
  @Override
  protected void createViewClient() {
    viewClient = new android.webkit.WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Utils.log(TAG, "finished loading " + url, Log.WARN);

        // if we succeeded in loading the new page, save new phone number and region
        Uri u = Uri.parse(url);
        // Only the last path segment identifies the success page, and the new number comes from
        // its phoneNumber query parameter; a URL ending in
        // phoneNumberChangeSuccess?phoneNumber=... triggers the save.
        String lastPathSegment = u.getLastPathSegment();
        if ( lastPathSegment!= null && lastPathSegment.equals("phoneNumberChangeSuccess")) {
          String newPhoneNumber = u.getQueryParameter("phoneNumber");
          if (saveStoredNumber(newPhoneNumber)) {
            // In failed mode the activity closes at once and the snackbar is deferred because this
            // screen is going away; other modes show it immediately.
            if (mode == 0)
              finish();
            Snackbar snackbar = Snackbar.make(ChangeNumberActivity.this, R.string.success_change_phone, 3500L);
            if (mode == MODE_FAILED)
              snackbar.showDeferred();
            else
              snackbar.show();
          }
        }
        // The flag is set for every finished page, success or not; the web view is shown from here
        // only if onResume has already happened.
        pageFinished = true;
        if (isFinishing()) {
          Utils.log(TAG, "onPageFinished() Activity is finishing, Exit.", Log.WARN);
        } else {

          if (resumed)  {
            Utils.log(TAG, "onPageFinished() showing webview since onResume Happened", Log.INFO);
            showWebView();
          }
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Utils.log(TAG, "started loading " + url, Log.INFO);
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // A failed limbo page keeps the activity open: the web view shrinks to zero size and the
        // confirm button and limbo message appear, so the user can retry through the confirm
        // handler set in onCreate.
        if (!TextUtils.isEmpty(failingUrl) && failingUrl.contains("LimboUser")) {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webView.getLayoutParams());
          params.height = 0;
          params.width = 0;
          webView.setLayoutParams(params);

          confirmButton.setVisibility(View.VISIBLE);
          limboMessageView.setVisibility(View.VISIBLE);

        } else {
          // Any other load failure ends the flow through the inherited cleanupAndFinish.
          Utils.log(TAG, "onReceivedError()", Log.WARN);
          cleanupAndFinish();
        }
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // HTTP auth, login and SSL problems all end the flow in the same way as a general load
        // error.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
        Utils.log(TAG, "onReceivedHttpAuthRequest()", Log.WARN);
        cleanupAndFinish();
      }

      @Override
      public void onReceivedLoginRequest(WebView view, String realm, String one, String two) {
        super.onReceivedLoginRequest(view, realm, one, two);
        Utils.log(TAG, "onReceivedLoginRequest()", Log.WARN);
        cleanupAndFinish();
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default SSL handling cancels the request before the activity closes.
        super.onReceivedSslError(view, handler, error);
        Utils.log(TAG, "onReceivedSslError()", Log.WARN);
        cleanupAndFinish();
      }

      @Override
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Both intercept overloads only log and defer to the default, which lets the resource load
        // normally.
        Utils.log(TAG, "shouldInterceptRequest() " + request.toString(), Log.DEBUG);
        return super.shouldInterceptRequest(view, request);
      }

      @Override
      @Deprecated
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Utils.log(TAG, "shouldInterceptRequest() " + url, Log.DEBUG);
        return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading() " + url);
        return super.shouldOverrideUrlLoading(view, url);
      }
    };
  }

  @Override
  public void onBackPressed() {
    // In failed and external modes the back key does nothing, so the user cannot leave the flow
    // this way.
    if (mode == MODE_FAILED || mode == MODE_EXTERNAL) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = getIntent();
    // Mode must be known before setupToolbar and createViewClient, which both depend on it; a
    // missing extra means home mode.
    mode = i.getIntExtra("MODE", MODE_HOME);

    confirmButton = (Button) findViewById(R.id.button_confirm_logout);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Retry closes this instance and launches a fresh one in the same mode, which rebuilds the
        // URL and reloads the page.
        ChangeNumberActivity.this.finish();
        ChangeNumberActivity.launch(mode);
      }
    });
    limboMessageView = (TextView) findViewById(R.id.textview_limbo);

    setupToolbar();

    // Places the web view directly under the toolbar with no margins, replacing its earlier layout
    // rules.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webView.getLayoutParams());
    params.setMargins(0, 0, 0, 0);
    params.addRule(RelativeLayout.BELOW, R.id.toolbar);
    webView.setLayoutParams(params);

    // The client is created last, after confirmButton and limboMessageView are assigned, because
    // its error handler uses them.
    createViewClient();
  }

  @Override
  protected void onStart() {
    // External mode loads a blank page and shows a non-cancelable dialog; pressing its single
    // button, which logs out, is the only way past it.
    if (mode == MODE_EXTERNAL) {
      url = "about:blank";
      AlertDialog.Builder builder = new GlideDialogBuilder(new ContextThemeWrapper(this, R.style.Theme_Base_AppCompat_Dialog_Alert));
      LayoutInflater inflater = LayoutInflater.from(this);
      @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_confirm_text, (ViewGroup) getWindow().getDecorView()
          .findViewById(android.R.id.content), false);
      ((TextView) view.findViewById(R.id.title)).setText(R.string.external_change_number_title);
      ((TextView) view.findViewById(R.id.message)).setText(R.string.external_change_number_message);
      builder.setView(view);
      builder.setPositiveButton(R.string.change_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          GlideLogoutUtils.logout(ChangeNumberActivity.this, true, 999999992);
        }
      });
      builder.setCancelable(false);
      builder.show();
    }
    super.onStart();
  }
}
