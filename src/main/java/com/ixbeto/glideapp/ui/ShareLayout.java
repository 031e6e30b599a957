/*
 * Shows a compact share control for one GlideMessage that expands into a row or column of animated
 * option icons and folds back again. setShareList must run first: it stores the layout mode, share
 * targets and message, and shows either the expand button or, for a message that is not shareable,
 * a lone send button. Clicking expand runs expand(), which builds email, send, per-target and
 * share icons. Clicks on those icons go through itemClickListener to HistoryUtils actions on the
 * message, and most of them then call collapse(), which fades the icons out and brings the expand
 * button back.
 */
package com.ixbeto.glideapp.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ShareIntentGetter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;

import java.util.List;

public class ShareLayout extends LinearLayout {

    /**
     * Created once in initViews and reused; collapse re-adds this same instance, so it is shrunk
     * and faded by hand before it is shown again.
     */
    private ImageView expandButton;
    /**
     * Shown on its own, at full size, in place of the expand button when the message is not
     * shareable.
     */
    private ImageView sendButton;

    /**
     * This is 2 dp converted to pixels; createOptionView uses a quarter of it as vertical padding
     * unless layoutMode is 2.
     */
    private int iconPadding;
    /**
     * A value of 2 lays the options out horizontally and leaves the separate share button out of
     * the expanded set.
     */
    private int layoutMode;
    /**
     * Set by expand and cleared only by collapse, so a collapse without a prior expand does
     * nothing.
     */
    private boolean expanded = false;
    private List<ShareIntentGetter.ShareInfo> shareInfos;
    public GlideMessage message = null;


    public ShareLayout(Context context) {
        super(context);
        initViews();
    }

    public ShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ShareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds the two views that setShareList chooses between; no child is added here, so the
     * layout stays empty until setShareList runs.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        expandButton = new ImageView(getContext());
        expandButton.setId(R.id.share_item_expand);
        expandButton.setOnClickListener(itemClickListener);
        expandButton.setImageResource(R.drawable.share_expand);
        expandButton.setBackgroundResource(R.drawable.share_expand_background);
        iconPadding = Utils.dpToPxInt(2);
        expandButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

        // createOptionView reads layoutMode, which is still 0 during construction, so this button
        // gets the reduced vertical padding; its hidden starting state is undone below because it
        // is never animated in.
        sendButton = createOptionView(R.drawable.share_send, "", R.id.share_item_send);
        sendButton.setAlpha(1f);
        sendButton.setScaleX(1f);
        sendButton.setScaleY(1f);
    }

    /**
     * A null selectedSystem comes from the generic share button. Nothing happens when the activity
     * is gone or finishing, and a missing message is only reported.
     */
    protected void shareMessage( String selectedSystem ){
        Activity activity = GlideApplication.getCurrentActivity();
        if ( activity == null || activity.isFinishing() ) {
            // don't do any of that if the activity is no more
        } else if ( message !=null) {
                HistoryUtils.shareMessage(activity, message, selectedSystem);
        } else {
            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ShareLayout - On Share Click Listener - mGlideMessage is null !", false, null, null);
        }

    }

    /**
     * message must be non-null because isShareable is called on it. Old children are removed first
     * so repeated calls do not stack buttons, and the orientation is switched to horizontal for
     * mode 2 but never set back to vertical here.
     */
    public void setShareList(int layoutMode, List<ShareIntentGetter.ShareInfo> shareList, GlideMessage message) {
        this.layoutMode = layoutMode;
        this.shareInfos = shareList;
        this.message = message;

        removeAllViews();

        if ( this.message.isShareable() ) {
          addView(expandButton);
        } else {
          addView(sendButton);
        }


        if (this.layoutMode == 2) {
            setOrientation(LinearLayout.HORIZONTAL);
        }
    }


    /**
     * The first and last children fade out at once, while the inner ones follow with a stagger.
     */
    public void collapse() {
        if (!expanded)
            return;

        expanded = false;

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        int childrenCount = getChildCount();
        View firstOption = getChildAt(0);
        View cancelOption = getChildAt(childrenCount - 1);

        if (firstOption != null)
            firstOption.animate().withLayer().scaleX(0.6f).scaleY(0.6f).alpha(0f).setDuration(360).setInterpolator(interpolator).start();

        if (cancelOption != null)
            cancelOption.animate().withLayer().scaleX(0.6f).scaleY(0.6f).alpha(0f).setDuration(360).setInterpolator(interpolator).start();

        for (int i = 0; i < childrenCount; i++) {
            View v = getChildAt(i);

            // For example, with five children, index 1 waits 80 ms, index 2 waits 160 ms and index
            // 3 waits 80 ms.
            if (i > 0 && i < childrenCount - 1) { // the inner options fade out with a delay
                long d = 80;

                if (i == 2)
                    d = 160;

                if (v != null)
                    v.animate().withLayer().setStartDelay(d).scaleX(0.6f).scaleY(0.6f).alpha(0f).setDuration(360).setInterpolator(interpolator).start();
            }
        }

        // After 460 ms the faded options are dropped, and the expand button grows back from a
        // small transparent state to the look setShareList gave a shareable message.
        GlideApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                removeAllViews();

                expandButton.setScaleX(0.4f);
                expandButton.setScaleY(0.4f);
                expandButton.setAlpha(0f);
                addView(expandButton);

                expandButton.animate().withLayer().setStartDelay(0).scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).setInterpolator(interpolator).start();

            }
        }, 460);
    }

    /**
     * Resets to the collapsed look without animation and leaves the expanded flag unchanged.
     */
    public void showExpandButtonOnly() {
        removeAllViews();
        addView(expandButton);

    }

    /**
     * Each option starts at 40% scale and fully transparent so the expand animation can grow it
     * and fade it in. The tag holds the target package name that the click listener reads, and it
     * is empty for the built-in buttons. The padding follows layoutMode as it stands when the view
     * is created.
     */
    protected ImageView createOptionView(int icon, String pkgName, int id) {
        ImageView iconView = new ImageView(getContext());
        iconView.setId(id);
        iconView.setOnClickListener(itemClickListener);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconView.setImageResource(icon);
        iconView.setTag(pkgName);

        iconView.setScaleX(0.4f);
        iconView.setScaleY(0.4f);
        iconView.setAlpha(0f);

        if (layoutMode == 2)
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        else
            iconView.setPadding(iconPadding, iconPadding / 4, iconPadding, iconPadding / 4);

        return iconView;
    }

    /**
     * The whole layout first shrinks and fades over 100 ms; only when that ends are the option
     * views created.
     */
    protected void expand() {
        expanded = true;

        animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(100).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {

                OvershootInterpolator interpolator = new OvershootInterpolator(2.5f);
                long delay = 0;

                int targetSystemsToRefer;
                // A limited share offers only the first share target; otherwise every entry in
                // shareInfos gets an icon, so setShareList must have supplied that list.
                if (message !=null && message.isLimitedShare()) {
                    targetSystemsToRefer = 1 ;
                } else {
                    targetSystemsToRefer = shareInfos.size() ;
                }



                // Hidden at once so it takes no space while the options animate in, then made
                // visible again after its removal so that later reuse shows it.
                expandButton.setVisibility(View.GONE);
                GlideApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // detach the expand button on a later pass of the message loop
                        removeView(expandButton);
                        expandButton.setVisibility(View.VISIBLE);
                    }
                });

                // The layout itself returns to full size and opacity before the children are
                // added, because each option carries its own animation.
                setAlpha(1f);
                setScaleX(1f);
                setScaleY(1f);


                // Added first but animated last, with the same delay as the share button.
                ImageView buttonEmail = createOptionView(R.drawable.share_email, "", R.id.share_item_email);
                addView(buttonEmail);

                ImageView buttonSend = createOptionView(R.drawable.share_send, "", R.id.share_item_send);
                addView(buttonSend);

                buttonSend.animate().withLayer().setStartDelay(delay).scaleX(1f).scaleY(1f).alpha(1f).setDuration(360).setInterpolator(interpolator).start();

                // With more than two targets, icons 0 and 2 start 80 ms late, and delay keeps the
                // last icon's value; for three targets the delays are 80, 0 and 80.
                for (int i = 0; i < targetSystemsToRefer; i++) {

                    ImageView iconView = createOptionView(shareInfos.get(i).getIcon(), shareInfos.get(i).getPackageName(), R.id.share_item);
                    addView(iconView);

                    long d = 0;

                    if (targetSystemsToRefer > 2 && (i == 0 || i == 2))
                        d = 80;

                    iconView.animate().withLayer().setStartDelay(d).scaleX(1f).scaleY(1f).alpha(1f).setDuration(360).setInterpolator(interpolator).start();
                    delay = d;
                }


                // the remaining buttons wait longer when the last share icon was delayed
                if ( delay != 0 ) {
                    // With three targets the last delay was 80, so the share and email buttons
                    // start at 160 ms; with two or four targets it is 0 and they start at 80 ms.
                    delay = 160 ;
                } else {
                    delay = 80 ;
                }

                if (layoutMode != 2) {
                    // BUTTON SHARE
                    ImageView buttonShare = createOptionView(R.drawable.share_share, "", R.id.share_item_share);
                    addView(buttonShare);

                    buttonShare.animate().withLayer().setStartDelay(delay).scaleX(1f).scaleY(1f).alpha(1f).setDuration(360).setInterpolator(interpolator).start();
                }

                buttonEmail.animate().withLayer().setStartDelay(delay).scaleX(1f).scaleY(1f).alpha(1f).setDuration(360).setInterpolator(interpolator).start();
            }
        }).start();
    }

    /**
     * Shared by the expand button and every option view. Each click is first passed on to the
     * parent, which must be a View, and is then dispatched by view id.
     */
    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            View parentVIew = (View)v.getParent() ;
            parentVIew.performClick();


            switch (v.getId()) {
                case R.id.share_item_expand:
                    expand();
                    break;

                // An empty package tag skips sharing but still collapses the options.
                case R.id.share_item:
                    String systemName = (String) v.getTag();
                    if (!TextUtils.isEmpty(systemName)) {
                        shareMessage(systemName);
                    }
                    collapse();
                    break;

                case R.id.share_item_share:
                    shareMessage(null);
                    collapse();
                    break;


                // Unlike the other actions, sending leaves the options expanded.
                case R.id.share_item_send:
                    Activity currentActivity = GlideApplication.getCurrentActivity();
                    if ( currentActivity == null || currentActivity.isFinishing() ) {
                        // don't do any of that if the activity is no more
                    } else if ( message !=null) {
                            HistoryUtils.sendMessage(currentActivity, message);
                    } else {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ShareLayout - On Share Click Listener - mGlideMessage is null !", false, null, null);
                    }
                    break;

                case R.id.share_item_email:
                    Activity currentActivity1 = GlideApplication.getCurrentActivity();
                    if ( currentActivity1 == null || currentActivity1.isFinishing() ) {
                        // don't do any of that if the activity is no more
                    } else if ( message !=null) {
                            HistoryUtils.emailMessage(currentActivity1, message);
                    } else {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ShareLayout - On Share Click Listener - mGlideMessage is null !", false, null, null);
                    }
                    collapse();
                    break;


                // Any other id only collapses the options.
                default:
                    collapse();
            }
        }
    };


}
