/*
 * Builds the camera preview frame shown in the chat list, sizes it either as a small corner frame
 * or full screen, animates between the two, and runs the countdown shown while a video is
 * recorded. The constructor chooses a size variant, stores it in preferences, inflates the layout
 * and wires the tap and swipe handlers. Both sizes are computed lazily and cached in a static
 * Params object, so every instance shares them. A size change goes through applyFullScreenState,
 * then animateFullScreen, then animationEndAction, which calls layoutContainer. Session state
 * callbacks start and stop the timer and force full screen while a video session is active.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideViewAnimator;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.ViewfinderAbTestManager;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.GlideLoggerUtils;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.VideoManager;

import renlario.client.RenlarioSDK;

public class ViewFinder {
    public ViewGroup rootView;
    /**
     * Padding around the video container while collapsed; animateFullScreen sets it to zero in
     * full screen and animationEndAction restores it after collapsing.
     */
    static final int framePaddingPx = (int) Utils.dpToPx(4.6f);
    /**
     * Space kept below the collapsed frame, set to 1.5 times sideMarginPx. It is added to the root
     * height and the bottom margin, and it is also used when computing the expand translation.
     */
    private final int extraHeightPx;
    /**
     * End margin of the collapsed container, read from the circle button size dimension.
     */
    private final int sideMarginPx;
    public final FiltersPager filtersPager;
    private final View overlayView;
    private final FlipCameraView flipCameraView;
    private final int bottomBarHeight;
    private final FlashImageView flashImageView;
    TextView timerText;
    /**
     * Preview dimension used the last time a default size was computed. It is static, so a
     * different variant in any instance clears the shared cached sizes.
     */
    private static int lastDimensionPx = 0;
    private final ImageView toggleImage;
    private final View photosButton;
    int variant = 0; // 0 = not chosen yet; 1..8 pick the preview size in pairs, even values center it

    CountDownTimer countDownTimer;
    /**
     * Maximum video length in milliseconds. updateTimerText compares the remaining time against
     * it.
     */
    private int timeoutMs;
    private Bitmap collapseBitmap;
    private Bitmap expandBitmap;
    private int screenWidth;
    private int screenHeight;
    /**
     * Translation applied to the preview when expanding. Collapsing negates these values, so they
     * must still hold the values from the last expand.
     */
    private float fullScreenTranslationY;
    private float fullScreenTranslationX;

    public RelativeLayout containerLayout;
    private boolean isFullScreen = false;
    /**
     * Set from the start of animateFullScreen until animationEndAction runs. While it is set,
     * state 3 does not show the timer text.
     */
    private boolean isAnimating;

    public ViewFinder(Context context) {
        // A stored variant wins. Otherwise, on first run the config value is used (default 6), and
        // 0 there means a random pick. Later runs fall back to 1. Whatever is chosen is saved, so
        // this branch runs once per install.
        int sharedPrefsManagerVfVar = SharedPrefsManager.getInstance().getVfVar();

        if (sharedPrefsManagerVfVar == 0) {

            if (AppInfo.isFirstRun()) {

                int vfVar = SystemInfo.getIntConfig("view_finder_variant", 6);

                if (vfVar == 0) {
                    //choose random view_finder_variant;
                    variant = Utils.random.nextInt(8) + 1;
                    SharedPrefsManager.getInstance().setVfVar(variant, true);
                } else {
                    variant = vfVar;
                    SharedPrefsManager.getInstance().setVfVar(variant, false);
                }

            } else {
                variant = 1;
                SharedPrefsManager.getInstance().setVfVar(variant, false);
            }
        } else {
            variant = sharedPrefsManagerVfVar;
        }

        screenWidth = Utils.getScreenSize()[0];
        screenHeight = Utils.getScreenSize()[1];
        // Inflated with no parent, so the root has no layout params until it is attached.
        // layoutContainer expects them to be AbsListView.LayoutParams and skips them while they
        // are null.
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_finder, null);
        // Runs once: the listener removes itself, applies the default layout now that the view is
        // attached, and returns false to cancel this draw so the next frame uses the new sizes.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                layoutContainer(false, getDefaultSize());
                return false;
            }
        });
        // A tap on the frame only asks to expand. Collapsing goes through the toggle button or a
        // swipe.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullScreen) {
                    expandIfAllowed(ViewFinder.this);
                }
            }
        });
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.videoContainer);
        filtersPager = (FiltersPager) rootView.findViewById(R.id.filtersPager);
        // Ignored in full screen or when the fragment cancels the click, so this toggle can only
        // expand.
        filtersPager.setOnClick(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFullScreen) return;

                if (shouldCancelClick(null))
                    return;

                toggleFullScreen();

                filtersPager.showHint(false, false);
            }
        });
        // Swipes are ignored while a session is playing. Direction 0 expands and direction 1
        // collapses; any other value does nothing.
        filtersPager.setOnSwipe(new FiltersPager.onSwipe() {
            @Override
            public void onSwiped(int direction) {
                if (!VideoManager.getInstance().getSessionController().isPlaying()) {
                    switch (direction) {
                        case 0:
                            if (!isFullScreen) {
                                applyFullScreenState(true);
                            }
                            break;
                        case 1:
                            if (isFullScreen) {
                                applyFullScreenState(false);
                            }
                            break;
                    }
                }
            }
        });


        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
        // Even variants center the frame, and odd ones pin it to the end edge. ALIGN_PARENT_END
        // exists only from API 17, so older releases use ALIGN_PARENT_RIGHT.
        boolean leftRightAligned = variant % 2 == 0;
        if (leftRightAligned) {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            if (Build.VERSION.SDK_INT >= 17) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }

        overlayView = rootView.findViewById(R.id.overlay);
        timerText = (TextView) rootView.findViewById(R.id.timerTextview);
        toggleImage = (ImageView) rootView.findViewById(R.id.toggleImageView);
        toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldCancelClick(v))
                    return;

                if (isFullScreen) {
                    toggleFullScreen();
                } else {
                    expandIfAllowed(ViewFinder.this);
                }
            }
        });
        photosButton = rootView.findViewById(R.id.photos_button);
        photosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldCancelClick(v))
                    return;

                PhotosMenuHelper.openPhotosMenu();
            }
        });
        flashImageView = (FlashImageView) rootView.findViewById(R.id.flashImageView);
        flipCameraView = (FlipCameraView) rootView.findViewById(R.id.flipCameraView);
        bottomBarHeight = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.bottombar_height);
        sideMarginPx = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.circle_button_size);
        extraHeightPx = (int) (1.5 * sideMarginPx);

        long timeoutSeconds;
        if (PremiumManager.getInstance().isPremium()) {
            timeoutSeconds = SystemInfo.getPremiumMaxVideoSeconds();
        } else {
            timeoutSeconds = SystemInfo.getMaxVideoSeconds();
        }
        // For example, 30 seconds becomes 30000 ms. The timer then runs for 30800 ms and ticks
        // every 1000 ms.
        timeoutMs = (int) (timeoutSeconds * 1000L);
        countDownTimer = new CountDownTimer(timeoutMs + 800, 1000) {
            public void onTick(long millisUntilFinished) {
                if (timerText != null) {
                    updateTimerText(millisUntilFinished);
                }
            }

            // When the countdown ends, the timer text is hidden and the session controller is told
            // the time is up.
            public void onFinish() {
                if (timerText != null) {
                    timerText.setVisibility(View.GONE);

                    VideoManager.getInstance().getSessionController().onTimerFinished();
                }
            }
        };
        // Both toggle icons are decoded once here. animateFullScreen then swaps them: the collapse
        // icon in full screen, the expand icon otherwise.
        collapseBitmap = BitmapFactory.decodeResource(GlideApplication.appContext.getResources(), R.drawable.ic_camera_size_down);
        expandBitmap = BitmapFactory.decodeResource(GlideApplication.appContext.getResources(), R.drawable.ic_camera_size_up);
        // Applies the default layout right away as well. The pre-draw listener repeats it once the
        // view is attached.
        layoutContainer(false, getDefaultSize());

        VideoManager.getInstance().getSessionController().setViewFinderFullScreen(false);
    }

    /**
     * Does not change the view itself. It asks the fragment to handle a tap, and does nothing when
     * already full screen, when the session controller blocks expanding, or when no fragment
     * exists. The expand event is reported only when the controller asks for it.
     */
    static void expandIfAllowed(ViewFinder viewFinder) {
        if (viewFinder.isFullScreen) return;

        if (VideoManager.getInstance().getSessionController().isExpandBlocked()) return;

        WalkieTalkieFragment fragment1 = VideoManager.getInstance().getWalkieTalkieFragment();
        if (fragment1 != null) {
            if (VideoManager.getInstance().getSessionController().shouldReportExpand()) {
                ViewfinderAbTestManager.reportViewFinderExpanded();
            }
            fragment1.onViewFinderTapped(true);
        }
    }

    /**
     * When shown, the overlay starts at 110 percent scale and shrinks to its normal size over 300
     * ms.
     */
    private void setOverlayVisibility(int visibility) {
        overlayView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            overlayView.setScaleX(1.1f);
            overlayView.setScaleY(1.1f);
            overlayView.animate().scaleY(1f).scaleX(1f).setDuration(300).setInterpolator(GlideViewAnimator.createInterpolator(1, 1.6f)).start();
        }
    }

    /**
     * Returns minutes and seconds, padding only the seconds. For example, 65000 gives "1:05",
     * 600000 gives "10:00", and 5999 gives "0:05" because the division truncates.
     */
    public static String formatTime(long milliseconds) {
        long rminutes = milliseconds / (60 * 1000);
        long rseconds = milliseconds % (60 * 1000) / 1000;

        String s2 = "" + rminutes + ":";
        String s3 = "" + rseconds;
        if (s3.length() == 1) {
            s3 = "0" + s3;
        }
        return s2 + s3;
    }

    /**
     * Computes the full-screen size when either cached dimension is 0. The height comes from the
     * fragment when it is missing or equals screenWidth, and the width follows the camera ratio.
     * If the width is below screenHeight, the width is raised to it and the height is recomputed,
     * cropping top and bottom. Example: height 1000, ratio 1.5 gives width 1500; with screenHeight
     * 1600 the width becomes 1600 and the height ceil(1066.7) = 1067, so the crop is 67/1067 ≈
     * 0.063.
     */
    private Point getViewFinderSize() {

        if (getParams().getFullScreenSize().y == 0 || getParams().getFullScreenSize().x == 0) {
            Point videoSize = new Point(0, 0);

            if (getParams().getFullScreenSize().y <= 0 || getParams().getFullScreenSize().y == screenWidth) {
                WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
                if (fragment != null) {
                    getParams().setFullScreenHeight(fragment.getFullScreenHeight());
                } else {
                    Utils.log("ViewFinder", "WalkieTalkieFragment == null getViewFinderSize == 0 ", Log.WARN);
                }
            }

            videoSize.y = getParams().getFullScreenSize().y;
            // An unknown height is returned without caching, so the next call tries again.
            if (videoSize.y == 0) {
                return videoSize;
            }

            videoSize.x = (int) Math.ceil(videoSize.y * SharedPrefsManager.getInstance().getCameraRatio()); // Scale to match the camera ratio.
            if (videoSize.x < screenHeight) {
                videoSize.x = screenHeight; // This is our cropping width, and height can stay the same
                int oldHeight = videoSize.y;
                videoSize.y = (int) Math.ceil(videoSize.x / SharedPrefsManager.getInstance().getCameraRatio());
                //this means we cropped from the top and the bottom
                //videoSize.y - oldHeight = the total amount of cropped height in pixels

                double croppingDimension = (videoSize.y - oldHeight) / (double) videoSize.y;
                logCropping(croppingDimension, true);

            } else if (videoSize.x > screenHeight) {
                //this means we cropping only from the sides
                double croppingDimension = (videoSize.x - screenHeight) / (double) videoSize.x;

                logCropping(croppingDimension, false);
            }
            getParams().setFullScreenSize(videoSize);
        }

        return getParams().getFullScreenSize();
    }

    /**
     * Static, so every ViewFinder shares one cache of default and full-screen sizes. getParams
     * creates it on first use.
     */
    static Params sizeParams;

    private Params getParams() {
        if (sizeParams == null) {
            sizeParams = new Params();
        }
        return sizeParams;
    }


    /**
     * Tells the fragment the collapsed state and whether the chat list can be used. It notifies
     * the preview controller only on expand and logs the event with 1 for expand and 0 for
     * collapse. These steps run even if animateFullScreen then returns early because the state is
     * unchanged.
     */
    private void applyFullScreenState(boolean isFullScreen) {


        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
        if (fragment != null) {
            fragment.setViewFinderCollapsed(!isFullScreen);
            if (!isFullScreen) {
                fragment.chatPanel.listView.computeScroll();
            }
            fragment.chatPanel.setListInteractive(!isFullScreen);
        } else {
            Utils.log("ViewFinder", "WalkieTalkieFragment == null", Log.WARN);
        }


        if (isFullScreen) {
            VideoManager.getInstance().getPreviewController().onViewFinderExpanded();
        }

        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_150020_VIEWFINDER_SIZE_TOGGLED, (isFullScreen ? 1 : 0), null);
        animateFullScreen(isFullScreen);
    }

    /**
     * Below API 19 no animation runs, and animateFullScreen calls the end action directly.
     */
    public static boolean isAnimationSupported() {
        return Build.VERSION.SDK_INT > 18;
    }

    /**
     * Turns the crop fraction into a whole percent, rounding up, so 0.063 becomes 7. The event key
     * is the event code. Once that key is stored as reported, later calls only write the local
     * log.
     */
    private void logCropping(double croppingDimension, boolean isHeightCrop) {
        int croppingDimInt = (int) Math.ceil(croppingDimension * 100);
        Utils.log("ViewFinder", "We are croping the view finder croppingDimension =  " + croppingDimension + " croppingDimensionInt =  " + croppingDimInt + "  isHeightCrop = " + isHeightCrop, Log.WARN);

        GlideLoggerConsts.client_events client_events = GlideLoggerConsts.client_events.CLIENT_EVENTS_150021_CLIENT_CROPPED_VIDEO__ONCE_PER_DEVICEID;
        String key = "" + client_events.getCode();
        if (!SharedPrefsManager.getInstance().isReportedAnalyticsEvent(key)) {

            ArrayMap<String, Object> eventDataSet = new ArrayMap<String, Object>(3);
            // num1 is 1 for a height crop and 2 for a side crop.
            int heightOrWidth = isHeightCrop ? 1 : 2;
            eventDataSet.put("num1", heightOrWidth);
            eventDataSet.put("num2", croppingDimInt);
            eventDataSet.put("var2", GlideLoggerUtils.getDeviceName());

            // logged at most once per device
            GlideLogger.getInstance().logClientEventType(client_events, -1, eventDataSet);
            SharedPrefsManager.getInstance().addReportedAnalyticsEvent(key);
        }
    }

    /**
     * The getters return the stored Point objects themselves, not copies. A later reset or setter
     * therefore changes a Point a caller is still holding.
     */
    private static class Params {
        private Point defaultSize;
        private Point viewFinderSize;

        Params() {
            defaultSize = new Point(0, 0);
            viewFinderSize = new Point(0, 0);
        }

        /**
         * Zeroing both sizes makes the next getDefaultSize or getViewFinderSize call recompute
         * them.
         */
        void reset() {
            defaultSize.y = 0;
            defaultSize.x = 0;
            viewFinderSize.y = 0;
            viewFinderSize.x = 0;
        }

        Point getFullScreenSize() {
            return viewFinderSize;
        }

        Point getDefaultSize() {
            return defaultSize;
        }

        /**
         * Sets only the height and leaves the width at 0, so getViewFinderSize still derives the
         * width from the ratio.
         */
        void setFullScreenHeight(int size) {
            viewFinderSize.y = size;
        }

        void setFullScreenSize(Point videoSize) {
            viewFinderSize.y = videoSize.y;
            viewFinderSize.x = videoSize.x;
        }

        void setDefaultSize(Point videoSize) {
            defaultSize.y = videoSize.y;
            defaultSize.x = videoSize.x;
        }
    }

    /**
     * Variants map in pairs to a preview dimension, and unknown values use the small one. The
     * height is ceil(size / camera ratio). For example, 300 with ratio 1.333 gives 226.
     */
    public Point getDefaultSize() {

        if (getParams().getDefaultSize().y == 0 || getParams().getDefaultSize().x == 0) {
            Point videoSize = new Point();

            int size = 0;
            switch (variant) {
                case 1:
                case 2:
                default:
                    size = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.preview_small);
                    break;
                case 3:
                case 4:
                    size = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.preview_medium);
                    break;
                case 5:
                case 6:
                    size = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.preview_large);
                    break;
                case 7:
                case 8:
                    size = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.preview_xlarge);
                    break;
            }

            // A different dimension from the last one seen clears both cached sizes, including the
            // full-screen one, before the default size is stored.
            if (lastDimensionPx != size) {
                getParams().reset();
            }
            lastDimensionPx = size;

            videoSize.x = size;
            videoSize.y = (int) Math.ceil(size / SharedPrefsManager.getInstance().getCameraRatio()); // Scale to match the camera ratio.

            getParams().setDefaultSize(videoSize);
        }

        return getParams().getDefaultSize();
    }

    /**
     * Returns a cached Point, so callers should not change it.
     */
    public Point getCurrentSize() {

        Point videoSize;

        if (isFullScreen) {
            videoSize = getViewFinderSize();
        } else {
            videoSize = getDefaultSize();
        }

        return videoSize;
    }

    /**
     * Returns false when the view is not attached or no fragment exists. It is true when the frame
     * bottom is above the list bottom. For example, with height 400, 150 px below the list bottom
     * gives true and 250 px gives false.
     */
    public boolean isObscured() {
        boolean isObscured = false;
        if (rootView.getParent() != null) {
            WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
            if (fragment != null) {
                final int keyBoardTop = fragment.chatPanel.listView.getBottom();
                if (rootView.getBottom() >= keyBoardTop) {
                    int myBottomHiddenHeight = rootView.getBottom() - keyBoardTop;
                    // true while less than half of the view finder height is hidden
                    if (myBottomHiddenHeight < rootView.getHeight() * 0.5)
                        isObscured = true;
                    else
                        isObscured = false;
                } else
                    isObscured = true;
            }
        }
        return isObscured;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Acts only on video sessions; other state values are ignored. State 4 stops the timer and
     * hides it. State 3 starts the timer, then falls into state 2, which hides the toggle and
     * photos buttons and expands. State 0 shows the toggle and collapses.
     */
    public void onSessionStateChanged(int state, RenlarioSDK.SessionType sessionType) {
        switch (state) {
            case 4: {
                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    countDownTimer.cancel();
                    // Recomputes the limit from the current premium status. Because the full limit
                    // is passed, updateTimerText shows the resting text rather than a time.
                    long timeoutMs = (PremiumManager.getInstance().isPremium() ? SystemInfo.getPremiumMaxVideoSeconds()
                            : SystemInfo.getMaxVideoSeconds()) * 1000;
                    updateTimerText(timeoutMs);

                    timerText.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    countDownTimer.start();
                    timerText.bringToFront();
                    if (!isAnimating) {
                        timerText.setVisibility(View.VISIBLE);
                    }
                }
                // falls through: this state also hides the buttons and goes full screen
            }
            case 2: {
                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    toggleImage.setVisibility(View.GONE);
                    photosButton.setVisibility(View.GONE);
                    animateFullScreen(true);
                }
                break;
            }
            case 0: {
                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    toggleImage.setVisibility(View.VISIBLE);
                    animateFullScreen(false);
                }
                break;
            }
        }
    }

    public void toggleFullScreen() {
        applyFullScreenState(!isFullScreen);
    }

    /**
     * Shows the resting message during roughly the first two seconds. With timeoutMs 30000, ticks
     * at 30800 and 28800 fall in that window, and the tick at 27800 passes the check (29800 <
     * 30000) and shows "0:27". The message depends on whether the device is offline.
     */
    void updateTimerText(long millisUntilFinished) {
        if (millisUntilFinished + 2000 < timeoutMs)
            timerText.setText(formatTime(millisUntilFinished));
        else {
            if (Utils.isOffline()) {
                timerText.setText(R.string.timer_resting);
            } else {
                timerText.setText(R.string.timer_resting_latest_messages);
            }
        }
    }

    @UiThread
    public void animateFullScreen(boolean isFullScreen1) {
        // Requesting the current state does nothing, so repeated calls are harmless.
        if (isFullScreen1 == this.isFullScreen)
            return;

        isAnimating = true;
        flipCameraView.setIsMidAnimation(isAnimating);
        flashImageView.setIsMidAnimation(isAnimating);

        // Set before the animation starts, so isFullScreen() and getCurrentSize() already report
        // the target state while it runs.
        this.isFullScreen = isFullScreen1;

        filtersPager.showHint(false, false);

        // Controls are hidden during the change. animationEndAction shows again only those that
        // fit the new state.
        View[] viewsToHide = {flipCameraView, toggleImage, timerText, photosButton, flashImageView};
        for (View view : viewsToHide) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
        if (fragment != null) {
            fragment.onFullScreenStateChangeBegin(this.isFullScreen);
        } else {
            Utils.log("ViewFinder", "WalkieTalkieFragment == null did not call onFullScreenStateChangeBegin()", Log.WARN);
        }

        VideoManager.getInstance().getSessionController().setViewFinderFullScreen(this.isFullScreen);

        Point viewFinderSize = getViewFinderSize();
        Point defaultSize = getDefaultSize();
        final int defaultSizeWidth = defaultSize.x;
        final int defaultSizeHeight = defaultSize.y;
        final int currentSizeWidth = viewFinderSize.x;
        final int currentSizeHeight = viewFinderSize.y;

        final float targetX;
        final float targetY;

        if (this.isFullScreen) {
            setOverlayVisibility(View.GONE);
            toggleImage.setImageBitmap(collapseBitmap);

            // The scale is relative to the preview's current laid-out size, which is the default
            // size while collapsed. For example, 300x226 growing to 1600x1067 gives about 5.33 by
            // 4.72.
            targetX = (float) currentSizeWidth / (float) defaultSizeWidth;
            targetY = (float) currentSizeHeight / (float) defaultSizeHeight;

            // Simplifies to -(currentSizeHeight/2 - defaultSizeHeight/2 - bottomBarHeight -
            // extraHeightPx), where currentSizeHeight / 2 is integer division.
            fullScreenTranslationY = -((float) currentSizeHeight - ((float) defaultSizeHeight / 2 + (bottomBarHeight + extraHeightPx)) - currentSizeHeight / 2);

            boolean leftRightAligned = variant % 2 == 0;
            if (leftRightAligned) {
                fullScreenTranslationX = 0;
            } else {
                // Frames pinned to the end edge also shift sideways. This uses screenHeight as the
                // full-screen width, the same dimension getViewFinderSize crops against.
                fullScreenTranslationX = -(screenHeight - ((float) defaultSizeWidth / 2 + sideMarginPx) - screenHeight / 2);
            }
        } else {
            setOverlayVisibility(View.VISIBLE);
            toggleImage.setImageBitmap(expandBitmap);
            targetX = (float) defaultSizeWidth / (float) currentSizeWidth;
            targetY = (float) defaultSizeHeight / (float) currentSizeHeight;

            // undo the translation applied when entering full screen
            fullScreenTranslationY = -fullScreenTranslationY;
            fullScreenTranslationX = -fullScreenTranslationX;
        }

        final View preview = GlideApplication.getPreviewProvider().getPreview(GlideApplication.appContext);

        if (preview != null && isAnimationSupported()) {
            preview.animate()
                    .withLayer()
                    .translationY(fullScreenTranslationY)
                    .translationX(fullScreenTranslationX)
                    .scaleX(targetX)
                    .scaleY(targetY)
                    .setInterpolator(GlideViewAnimator.createInterpolator(1, 1.6f))
                    .setDuration(300)
                    .withEndAction(animationEndAction)
                    .start();
        } else {
            animationEndAction.run();
        }

        filtersPager.setFullScreen(isFullScreen1);
        ((ViewFinderContainerLayout) containerLayout).setIsFullScreen(isFullScreen1);

        float scale;

        // The broadcast button grows to 110 percent in full screen and returns to normal size
        // otherwise.
        if (this.isFullScreen) {
            scale = 1.1f;

        } else {
            scale = 1.0f;
        }

        if (fragment != null) {
            View view = fragment.broadcastButton;
            if (view != null) {
                view.animate().scaleX(scale).scaleY(scale).setInterpolator(GlideViewAnimator
                        .createEaseInterpolator(1))
                        .setDuration(300)
                        .start();
            }
        } else {
            Utils.log("ViewFinder", "WalkieTalkieFragment == null did not set brodcastButton.animate()", Log.WARN);
        }
        // Padding goes to zero for full screen. animationEndAction applies the collapsed padding
        // again after collapsing.
        containerLayout.setPadding(isFullScreen1 ? 0 : framePaddingPx, isFullScreen1 ? 0 : framePaddingPx, isFullScreen1 ? 0 : framePaddingPx, isFullScreen1 ? 0 : framePaddingPx);
    }

    /**
     * Runs after the preview animation, or directly when there is none. It clears the animating
     * flag, shows flip and flash again, and shows the timer if playing, otherwise the toggle (plus
     * photos in full screen). It then lays out for the current size and tells the fragment the
     * change has finished.
     */
    Runnable animationEndAction = new Runnable() {
        @Override
        public void run() {
            isAnimating = false;
            flipCameraView.setIsMidAnimation(false);
            flashImageView.setIsMidAnimation(false);
            if (!isFullScreen) {
                containerLayout.setPadding(framePaddingPx, framePaddingPx, framePaddingPx, framePaddingPx);
                VideoManager.getInstance().getSessionController().onViewFinderCollapsed();
            }

            GlideViewAnimator.onAnimationFinished(GlideApplication.getPreviewProvider().getPreview(GlideApplication.appContext));

            View[] viewsToHide = {flipCameraView, flashImageView};
            for (View view : viewsToHide) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            if (VideoManager.getInstance().getSessionController().isPlaying()) {
                timerText.setVisibility(View.VISIBLE);
            } else {
                toggleImage.setVisibility(View.VISIBLE);
                if (isFullScreen) {
                    photosButton.setVisibility(View.VISIBLE);
                }
            }
            // Lays out for the new state, using the full-screen or default size that matches
            // isFullScreen.
            layoutContainer(isFullScreen, getCurrentSize());

            WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
            if (fragment != null) {
                if (isFullScreen) {
                    fragment.fullScreenCallbacks.onFullScreenEntered();
                } else {
                    fragment.fullScreenCallbacks.onFullScreenExited();
                }
            } else {
                Utils.log("ViewFinder", "WalkieTalkieFragment == null did not call onFullScreenStateChanged()", Log.WARN);
            }
        }
    };

    /**
     * Collapsed, the root height is the frame height plus extraHeightPx, with an end margin, a
     * bottom margin and fragment bottom padding. Full screen sets all of those to zero. For
     * example, size 300x226 with extraHeightPx 72 gives a root height of 298. The given size is
     * returned unchanged.
     */
    public Point layoutContainer(boolean isFullScreen, Point size) {

        if (rootView != null && containerLayout != null) {
            AbsListView.LayoutParams rootViewLayoutParams = (AbsListView.LayoutParams) rootView.getLayoutParams();
            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();

            rootView.setMinimumHeight(size.y);
            int height = size.y + (isFullScreen ? 0 : extraHeightPx);

            int endMargin = isFullScreen ? 0 : sideMarginPx;
            int bottomMargin = isFullScreen ? 0 : extraHeightPx;
            int padding = isFullScreen ? 0 : bottomBarHeight;

            WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
            if (fragment != null) {
                fragment.setBottomPadding(padding);
            } else {
                Utils.log("ViewFinder", "WalkieTalkieFragment == null did not set setBottomPadding()", Log.WARN);
            }
            if (rootViewLayoutParams != null) {
                rootViewLayoutParams.height = height;
            }
            if (containerLayoutParams != null) {
                containerLayoutParams.width = size.x;
                containerLayoutParams.height = size.y;
                containerLayoutParams.setMargins(0, 0, endMargin, bottomMargin);
            }
        }

        return size;
    }

    /**
     * Returns true only when a fragment exists and it cancels the click. Without a fragment, the
     * click goes ahead.
     */
    boolean shouldCancelClick(@Nullable View view) {
        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
        if (null != fragment && fragment.shouldCancelClickEvent(view)) {
            return true;
        }

        Utils.log("ViewFinder", "in shouldCancleClickEvent WalkieTalkieFragment == null", Log.WARN);

        return false;
    }
}
