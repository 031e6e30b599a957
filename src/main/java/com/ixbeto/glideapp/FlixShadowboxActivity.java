/*
 * Shows one video or still image in a shadowbox screen that is driven entirely by intent extras.
 * onCreate reads the ui mode, the requested size, the thumbnail source and a video key. It loads
 * the thumbnail from a local uri, from the image cache, or asynchronously through Volley. It then
 * calls setupViews to lay the container out for the chosen mode and starts playback through the
 * shared VideoManager player. Tapping the container toggles pause and play, and the video's stop
 * listener either closes the screen or shows the placeholder again. Every exit goes through the
 * overridden finish, which may launch an invite, a url target or the login screen before it stops
 * the player.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.BasicVideoItem;

public class FlixShadowboxActivity extends AppCompatActivity {

    /**
     * Set when an incoming intent carries an ACTION_IS_ONBOARDING extra key; it is static, so
     * every instance in the process shares it.
     */
    private static volatile boolean onboarding;
    
    /**
     * Taken from the ACTION_ADD_IN_APP_EXTRA extra. An empty key means no BasicVideoItem is
     * created, so only the thumbnail shows and container taps do nothing.
     */
    public String videoKey;
    
    private BasicVideoItem videoItem;
    
    /**
     * From fallback_to_login; when true and the user is not logged in, finish also opens the login
     * screen with CLEAR_TOP.
     */
    private boolean fallbackToLogin;
    
    /**
     * Optional PUSH_DATA_WEBVIEW_URL extra. When it is non-empty, finish turns it into an intent
     * with Utils.parseIntentUri, and opens the login screen instead when that returns null.
     */
    private String webViewUrl;
    
    private String inAppExtra;
    
    /**
     * Bitmap shown in thumbnailView; its width and height also replace any requested size that is
     * zero or less.
     */
    private Bitmap thumbnail;
    
    private boolean showExitButton;
    
    /**
     * Decides what happens when the video stops: true closes the activity, false shows the
     * placeholder again; defaults to true.
     */
    private boolean closeOnFinish;
    
    private RelativeLayout container;
    
    private ImageView thumbnailView;
    
    private ImageView placeholderView;
    
    private ImageView exitButton;
    
    /**
     * Layout mode from extra_ui_mode. 0 sizes the container directly, 1 centres a capped container
     * with a button below it, and 2 keeps a tappable close area on top; any other value skips the
     * mode-specific layout.
     */
    private int uiMode;
    
    /**
     * Requested container size in pixels. The default of -1 matches the framework's MATCH_PARENT
     * when mode 0 copies it into layout params.
     */
    private int requestedWidth;
    
    private int requestedHeight;

    /**
     * Toggles playback on container taps: it pauses this item when the shared player reports
     * playing, and otherwise starts it through play. Taps are ignored until a video item exists.
     */
    private View.OnClickListener containerClickListener;
    
    public FlixShadowboxActivity() {
        this.videoKey = null;
        this.thumbnail = null;
        this.showExitButton = false;
        this.closeOnFinish = true;
        this.inAppExtra = "";
        this.container = null;
        this.thumbnailView = null;
        this.placeholderView = null;
        this.uiMode = 0;
        this.requestedWidth = -1;
        this.requestedHeight = -1;
        this.containerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Utils.log("FlixShadowboxActivity", "mFlixView got clicked!", 2);
                if (FlixShadowboxActivity.this.videoItem == null) {
                    return;
                }
                if (VideoManager.getInstance().getPlayer().isPlaying()) {
                    VideoManager.getInstance().getPlayer().pauseVideo(FlixShadowboxActivity.this.videoItem);
                }
                else {
                    FlixShadowboxActivity.this.play();
                }
            }
        };
        new Handler();
    }

    /**
     * Applies the layout for uiMode and wires the buttons. It can run several times: directly from
     * onCreate, once more when a uri thumbnail fixes the size, and again when an async thumbnail
     * arrives. For that reason views are looked up only while still null, and the method does
     * nothing once the activity is finishing.
     */
    private void setupViews() {
        if (this.isFinishing()) {
            return;
        }
        if (this.container == null) {
            this.container = (RelativeLayout) this.findViewById(2131296634);
        }
        if (this.placeholderView == null) {
            this.placeholderView = (ImageView) this.findViewById(2131296636);
        }
        if (this.thumbnailView == null) {
            this.thumbnailView = (ImageView) this.findViewById(2131297311);
        }
        // The close area is tappable only in mode 2; every other mode shrinks it to one pixel high
        // further down.
        final View closeArea = this.findViewById(2131296633);
        Label_0203: {
            switch (this.uiMode) {
                case 2: {
                    this.findViewById(2131296637).setVisibility(View.GONE);
                    // Each child added to the container triggers bringToFront on the close area,
                    // so it stays drawn above later additions and keeps receiving taps.
                    this.container.setOnHierarchyChangeListener((ViewGroup.OnHierarchyChangeListener)new ViewGroup.OnHierarchyChangeListener() {
                        public void onChildViewAdded(final View view, final View view2) {
                            Utils.log("FlixShadowboxActivity", "onChildViewAdded", 5);
                            closeArea.bringToFront();
                        }
                        
                        public void onChildViewRemoved(final View view, final View view2) {
                        }
                    });
                    closeArea.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                        public void onClick(final View view) {
                            FlixShadowboxActivity.this.finish();
                        }
                    });
                    break;
                }
                case 1: {
                    // Mode 1 scales and centres the container first, then anchors the button below
                    // it. The first rule takes the container's id as its anchor, and passing
                    // anchor 0 for the second rule clears it.
                    this.updatePlayerSize();
                    final View view2 = this.findViewById(2131296637);
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view2.getLayoutParams();
                    layoutParams.addRule(3, 2131296634);
                    layoutParams.addRule(12, 0);
                    view2.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
                    view2.setVisibility(View.VISIBLE);
                    view2.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                        public void onClick(final View view) {
                            // Result code 101 lets the caller tell this button apart from the exit
                            // button, which returns RESULT_OK.
                            FlixShadowboxActivity.this.setResult(101);
                            FlixShadowboxActivity.this.finish();
                        }
                    });
                    break;
                }
                case 0: {
                    this.findViewById(2131296637).setVisibility(View.GONE);
                    final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)this.container.getLayoutParams();
                    // Mode 0 copies the requested size unchanged, so the -1 defaults make the
                    // container fill its parent in both directions.
                    layoutParams2.width = this.requestedWidth;
                    layoutParams2.height = this.requestedHeight;
                    this.container.setLayoutParams((ViewGroup.LayoutParams)layoutParams2);
                    break;
                }
                default:
                    break Label_0203;
            }
        }
        if (this.uiMode != 2) {
            final ViewGroup.LayoutParams layoutParams3 = closeArea.getLayoutParams();
            layoutParams3.height = 1;
            closeArea.setLayoutParams(layoutParams3);
        }
        this.exitButton = (ImageView) this.findViewById(2131296635);
        if (this.showExitButton) {
            this.exitButton.setVisibility(View.VISIBLE);
            this.exitButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View view) {
                    FlixShadowboxActivity.this.setResult(RESULT_OK);
                    FlixShadowboxActivity.this.finish();
                }
            });
        }
        else {
            this.exitButton.setVisibility(View.GONE);
        }
        // Shows a thumbnail that was set before the view existed or before this pass ran.
        if (this.thumbnail != null) {
            this.thumbnailView.setImageBitmap(this.thumbnail);
        }
        // With no video key there is nothing to play, so the placeholder stays hidden.
        if (TextUtils.isEmpty((CharSequence)this.videoKey)) {
            this.placeholderView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts this item through the shared VideoManager. It needs both a video item and the
     * container, and afterwards clears the container's background resource.
     */
    private void play() {
        if (this.videoItem == null) {
            return;
        }
        Utils.log("FlixShadowboxActivity", "play() ", 3);
        if (this.container == null) {
            Utils.log("FlixShadowboxActivity", "mContainer == null", 5);
            return;
        }
        VideoManager.getInstance().play(this.videoItem);
        this.container.setBackgroundResource(0);
    }
    
    /**
     * Only mode 1 resizes. It caps the height at 85% of Utils.getScreenSize()[0] and scales the
     * width by the same factor. Example: a 1200x1000 request with screenSize[0] = 1000 gives a cap
     * of 850, so the height becomes 850 and the width 1200 / 1000 * 850 = 1020; a request under
     * the cap is used unchanged.
     */
    private void updatePlayerSize() {
        if (this.uiMode != 1) {
            Utils.log("FlixShadowboxActivity", "updatePlayerSize() we only update player size when in customized player mode", 0);
            return;
        }
        final int[] screenSize = Utils.getScreenSize();
        int requestedWidth = this.requestedWidth;
        int requestedHeight = this.requestedHeight;
        // limit the height to 85% of the screen, keeping the aspect ratio
        if (this.requestedHeight > 0.85f * screenSize[0]) {
            requestedHeight = (int)(0.85f * screenSize[0]);
            // The ratio is computed in float; integer division would turn 1200 / 1000 into 1 and
            // distort the width.
            requestedWidth = (int)(this.requestedWidth / (float) this.requestedHeight * requestedHeight);
        }
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.container.getLayoutParams();
        layoutParams.width = requestedWidth;
        layoutParams.height = requestedHeight;
        // Anchor 0 clears the first rule, and the single-argument addRule switches on centring
        // within the parent.
        layoutParams.addRule(2, 0);
        layoutParams.addRule(13);
        this.container.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
    }
    
    /**
     * Every exit path runs this override, so it launches follow-up screens before closing. It
     * opens an invite screen when go_to_invite is set, the target of webViewUrl when there is one,
     * and the login screen when logged out with fallbackToLogin; more than one of these can start.
     */
    @Override
    public void finish() {
        final Intent intent = this.getIntent();
        if (intent != null && intent.getBooleanExtra("go_to_invite", false)) {
            // A target of -1 means none was given, and that case is passed to createInviteIntent
            // as its boolean argument.
            final int targetApp = intent.getIntExtra("SOCIAL_INVITE_TARGET_APP", -1);
            final Intent inviteIntent = GlideApplication.createInviteIntent(this, false, targetApp == -1);
            inviteIntent.putExtra("SOCIAL_INVITE_TARGET_APP", targetApp);
            inviteIntent.putExtra("SOCIAL_INVITE_TARGET_OVERRIDE_TEXT", intent.getStringExtra("SOCIAL_INVITE_TARGET_OVERRIDE_TEXT"));
            this.startActivity(inviteIntent);
        }
        if (!TextUtils.isEmpty((CharSequence)this.webViewUrl)) {
            final Intent parseIntentUri = Utils.parseIntentUri(this.webViewUrl);
            if (parseIntentUri != null) {
                this.startActivity(parseIntentUri);
            }
            else {
                final Intent intent2 = new Intent(this, GlideLoginActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent2);
            }
        }
        if (!GlideApplication.isLoggedIn() && this.fallbackToLogin) {
            final Intent intent3 = new Intent(this, GlideLoginActivity.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent3);
        }
        // Stops the shared player so playback does not outlive this screen.
        VideoManager.getInstance().getPlayer().stopIfPlaying();
        super.finish();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.log("FlixShadowboxActivity", "onBackPressed()", 1);
        this.finish();
    }
    
    /**
     * Reapplies the mode 1 height cap after a configuration change such as rotation; other modes
     * return early inside updatePlayerSize.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.updatePlayerSize();
    }
    
    /**
     * Order matters here. The content view must be set before any findViewById, the extras must be
     * read before setupViews so the mode and size are known, and play comes last, once the video
     * item and its stop listener exist.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Utils.log("FlixShadowboxActivity", "onCreate()", 1);
        this.setContentView(2131492893);
        final Bundle extras = this.getIntent().getExtras();
        this.uiMode = extras.getInt("extra_ui_mode", 0);
        this.webViewUrl = extras.getString("PUSH_DATA_WEBVIEW_URL");
        final Intent intent = this.getIntent();
        if (intent == null) {
            Utils.log("FlixShadowboxActivity", "got null intent :/", 3);
            this.finish();
        }
        else {
            final Bundle extras2 = intent.getExtras();
            this.fallbackToLogin = extras2.getBoolean("fallback_to_login");
            final String action = intent.getAction();
            Utils.log("FlixShadowboxActivity", "action: " + (TextUtils.isEmpty((CharSequence)action) ? "_ _" : action), 0);
            String s = "";
            // Scans every extra. ACTION_ADD_IN_APP_EXTRA supplies the video key, and
            // ACTION_IS_ONBOARDING marks onboarding and sets RESULT_OK with is_onboarding = true
            // for the caller.
            for (final Object next : extras2.keySet()) {
                Utils.log("FlixShadowboxActivity", next + " = \"" + extras2.get((String) next) + "\"", 0);
                if (((String)next).contentEquals("ACTION_ADD_IN_APP_EXTRA")) {
                    s = (String) extras2.get((String) next);
                }
                if (!((String)next).contentEquals("ACTION_IS_ONBOARDING")) {
                    continue;
                }
                FlixShadowboxActivity.onboarding = true;
                if (!FlixShadowboxActivity.onboarding) {
                    continue;
                }
                final Intent intent2 = new Intent();
                intent2.putExtra("is_onboarding", true);
                this.setResult(RESULT_OK, intent2);
            }
            // An intent without an action is rejected before any view setup or thumbnail loading.
            if (TextUtils.isEmpty((CharSequence)action)) {
                Utils.log("FlixShadowboxActivity", "got bad extra/action intent :/", 3);
                this.finish();
                return;
            }
            else {
                this.videoKey = s;
                if (this.container == null) {
                    this.container = (RelativeLayout) this.findViewById(2131296634);
                }
                if (this.placeholderView == null) {
                    this.placeholderView = (ImageView) this.findViewById(2131296636);
                }
                if (this.thumbnailView == null) {
                    this.thumbnailView = (ImageView) this.findViewById(2131297311);
                }
                this.container.setOnClickListener(this.containerClickListener);
            }
        }
        this.requestedWidth = extras.getInt("requested_width", -1);
        this.requestedHeight = extras.getInt("requested_height", -1);
        this.showExitButton = extras.getBoolean("show_exit_btn", false);
        this.closeOnFinish = extras.getBoolean("extra_close_on_finish", true);
        final String string = extras.getString("thumbnail_uri", "");
        final String string2 = extras.getString("thumbnail_url", "");
        final String string3 = extras.getString("message_type", "");
        // Tries thumbnail sources in order: a local uri loaded synchronously, then the image cache
        // for thumbnail_url, then an async Volley download. Each later source is tried only while
        // thumbnail is still null.
        if (!TextUtils.isEmpty((CharSequence)string)) {
            final Uri parse = Uri.parse(string);
            this.thumbnail = ImageCacheManager.getInstance().loadBitmapFromUri(parse);
            // Only a missing size (zero or less) is replaced by the bitmap's own dimensions, so an
            // explicit requested size always takes precedence.
            if (this.thumbnail != null && (this.requestedWidth <= 0 || this.requestedHeight <= 0)) {
                this.requestedHeight = this.thumbnail.getHeight();
                this.requestedWidth = this.thumbnail.getWidth();
                this.setupViews();
            }
        }
        if (this.thumbnail == null && !TextUtils.isEmpty((CharSequence)string2)) {
            int dimensionPixelSize;
            int dimensionPixelSize2;
            // Picture messages are decoded at 1024x768 and other types at two dimension resources;
            // the same limits are passed to the Volley request.
            if ("picture".equals(string3)) {
                dimensionPixelSize = 1024;
                dimensionPixelSize2 = 768;
            }
            else {
                dimensionPixelSize = this.getResources().getDimensionPixelSize(2131165512);
                dimensionPixelSize2 = this.getResources().getDimensionPixelSize(2131165509);
            }
            this.thumbnail = ImageCacheManager.getInstance().getResizedBitmap(string2, dimensionPixelSize, dimensionPixelSize2, 1);
            if (this.thumbnail == null) {
                GlideVolleyServer.getInstance().getImageLoader().get(string2, (ImageLoader.ImageListener)new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        Utils.log("FlixShadowboxActivity", "loading thumbnail image failed ", 4);
                        if (FlixShadowboxActivity.this.videoItem == null) {
                            if (FlixShadowboxActivity.this != null && 2 != FlixShadowboxActivity.this.uiMode) {
                                Utils.showSnackbar();
                                FlixShadowboxActivity.this.finish();
                            }
                        }
                    }
                    
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer imageContainer, final boolean b) {
                        if (imageContainer.getBitmap() != null) {
                            FlixShadowboxActivity.this.thumbnail = imageContainer.getBitmap();
                            if (FlixShadowboxActivity.this.requestedWidth <= 0 || FlixShadowboxActivity.this.requestedHeight <= 0) {
                                FlixShadowboxActivity.this.requestedHeight = FlixShadowboxActivity.this.thumbnail.getHeight();
                                FlixShadowboxActivity.this.requestedWidth = FlixShadowboxActivity.this.thumbnail.getWidth();
                            }
                            FlixShadowboxActivity.this.thumbnailView.setImageBitmap(FlixShadowboxActivity.this.thumbnail);
                            FlixShadowboxActivity.this.setupViews();
                        }
                    }
                }, dimensionPixelSize, dimensionPixelSize2);
            }
            else {
                if (this.requestedWidth <= 0 || this.requestedHeight <= 0) {
                    this.requestedHeight = this.thumbnail.getHeight();
                    this.requestedWidth = this.thumbnail.getWidth();
                }
            }
        }
        this.setupViews();
        if (this.thumbnail != null) {
            this.thumbnailView.setImageBitmap(this.thumbnail);
        }
        if (this.container == null) {
            this.container = (RelativeLayout) this.findViewById(2131296634);
        }
        if (this.placeholderView == null) {
            this.placeholderView = (ImageView) this.findViewById(2131296636);
        }
        // The placeholder starts hidden; the stop listener shows it again when closeOnFinish is
        // false.
        this.placeholderView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty((CharSequence)this.videoKey)) {
            this.videoItem = new BasicVideoItem(this.videoKey, this.container);
            this.videoItem.addStopListener(new BasicVideoItem.onVideoStopedListener() {
                @Override
                public void onStopped(final BasicVideoItem basicVideoItem) {
                    if (FlixShadowboxActivity.this.closeOnFinish) {
                        FlixShadowboxActivity.this.finish();
                    }
                    else {
                        FlixShadowboxActivity.this.placeholderView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // Closes when there is no video key, no thumbnail url and no loaded thumbnail. Otherwise
        // it calls play, which returns at once when no video item was made and leaves just the
        // image.
        if (TextUtils.isEmpty((CharSequence)this.videoKey) && TextUtils.isEmpty((CharSequence)string2) && this.thumbnail == null) {
            this.finish();
        }
        else {
            this.play();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.log("FlixShadowboxActivity", "onDestroy()", 1);
        if (!TextUtils.isEmpty((CharSequence)this.inAppExtra)) {
            final Intent intent = new Intent(this, FlixShadowboxActivity.class);
            intent.setAction("ACTION_ADD_IN_APP");
            final Bundle bundle = new Bundle();
            bundle.putString("ACTION_ADD_IN_APP_EXTRA", this.inAppExtra);
            intent.putExtras(bundle);
            this.startActivity(intent);
        }
    }
    
    /**
     * A finishing activity stops the shared player outright. One that is only paused pauses this
     * item instead, so a later container tap can resume it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.log("FlixShadowboxActivity", "onPause()", 1);
        if (VideoManager.getInstance().getPlayer().isPlaying()) {
            if (this.isFinishing()) {
                VideoManager.getInstance().getPlayer().stopIfPlaying();
            }
            else if (this.videoItem != null) {
                VideoManager.getInstance().getPlayer().pauseVideo(this.videoItem);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Utils.log("FlixShadowboxActivity", "onResume()", 1);
    }
    
    /**
     * Writes the current layout settings under the same keys that onCreate reads from the intent
     * extras, with the video key under ACTION_ADD_IN_APP_EXTRA.
     */
    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        bundle.putInt("extra_ui_mode", this.uiMode);
        bundle.putInt("requested_width", this.requestedWidth);
        bundle.putInt("requested_height", this.requestedHeight);
        bundle.putBoolean("show_exit_btn", this.showExitButton);
        bundle.putString("ACTION_ADD_IN_APP_EXTRA", this.videoKey);
        bundle.putBoolean("extra_close_on_finish", this.closeOnFinish);
        super.onSaveInstanceState(bundle);
    }
    
    /**
     * Marks this screen visible in GlideApplication; onStop clears the mark again, so the calls
     * stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utils.log("FlixShadowboxActivity", "onStart()", 1);
        GlideApplication.setActivityVisible(this, true);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Utils.log("FlixShadowboxActivity", "onStop()", 1);
        GlideApplication.setActivityVisible(this, false);
    }
}
