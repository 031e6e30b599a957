/*
 * Shows a native ad overlaid on a conversation screen, together with a preview image and a
 * generated one-line caption about the conversation. The owner calls setListener and loadAd, then
 * calls showAd with a container. showAd attaches the inflated view once, starts an image download
 * through the shared Volley ImageLoader, and runs FactStringTask to build the caption off the UI
 * thread. The ad is rendered into adContainer either in showAd, if it has already loaded, or later
 * in onAdLoaded while the view is attached. updateProgress writes a duration or percentage over
 * the image, and hideAd detaches the view and destroys the ad.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.BroadcasterManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.ContactFrequencyFact;
import com.ixbeto.glideapp.model.FunFact;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.LastContactedFact;
import com.ixbeto.glideapp.model.MessageViewingFact;
import com.ixbeto.glideapp.model.RandomChatFact;
import com.ixbeto.glideapp.model.RandomFact;

import app.log.StringHelper;

import java.util.Locale;

/**
 * class to contain everything for the custom in thread ad view
 */
public class InThreadAdLayer implements NativeAdListener {

    /**
     * Implemented by the owner and registered through setListener; called when the close button is
     * clicked.
     */
    public interface InThreadAdListener {
        void onCloseClicked();
    }

    /**
     * Set by loadAd and cleared by hideAd and onError. While it is non-null, either a request is
     * pending or an ad is loaded, and loadAd then refuses to start another.
     */
    private NativeAd nativeAd;

    /**
     * Root of the inflated layout. Whether it has a parent is the only thing isAttached checks to
     * decide if the layer is on screen.
     */
    private ViewGroup adView;
    private TextView messageView;
    private ImageView imageView;
    private View closeButton;
    private LinearLayout adContainer;
    private TextView timeText;
    /**
     * Both are set by showAd. message is read by updateProgress, and user is read by
     * getRandomMessage on the background thread.
     */
    private GlideMessage message;
    private GlideUser user;

    private InThreadAdListener listener;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * A progress report kept back by updateProgress because no image was showing yet; loadImage
     * replays it once a bitmap is set.
     */
    private BroadcasterManager.RecordMetaData metaData;

    /**
     * The layout is inflated without a parent so that showAd can add it to any container later.
     * The two dimension resources give the target size used for picture and video previews.
     */
    public InThreadAdLayer(@NonNull Context context) {
        imageHeight = context.getResources().getDimensionPixelSize(2131165509);
        imageWidth = context.getResources().getDimensionPixelSize(2131165512);
        adView = (ViewGroup) LayoutInflater.from(context).inflate(2131493098, null, false);
        messageView = (TextView) adView.findViewById(R.id.message);
        imageView = (ImageView) adView.findViewById(R.id.image);
        closeButton = adView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is dereferenced without a check, so setListener must have been called
                // before the user can press close.
                listener.onCloseClicked();
            }
        });
        timeText = (TextView) adView.findViewById(R.id.image_overlay_timestamp);
        adContainer = (LinearLayout) adView.findViewById(R.id.ad_container);
    }

    private boolean isAttached() {
        return adView.getParent() != null;
    }

    /**
     * Requests the bitmap scaled to desiredWidth by desiredHeight. Volley can first call
     * onResponse immediately with a null bitmap while the request is still in flight, so that call
     * is skipped and the next one sets the image.
     */
    private void loadImage(String url, int desiredWidth, int desiredHeight, int imageScale) {
        GlideVolleyServer.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap rotatedBitmap = response.getBitmap();
                if (rotatedBitmap == null) {
                    return;
                }

                imageView.setImageBitmap(rotatedBitmap);
                // Replays a progress report that arrived before the image did, because
                // updateProgress only writes text once imageView has a drawable.
                if (metaData != null) {
                    updateProgress(metaData);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("InThreadAdLayer", "onErrorResponse: ", error);
            }
        }, desiredWidth, desiredHeight);
    }

    /**
     * removes the ad from screen and cleans up any references that are stored about the state
     * @return true if removed correctly. false if was not attached
     */
    public boolean hideAd() {
        // A second call after the view is removed returns false and changes nothing.
        if (!isAttached()) {
            return false;
        }

        // Clearing the timestamp, the image and the rendered ad views stops a later showAd from
        // briefly showing stale content. Destroying nativeAd means loadAd must run again before
        // another ad can render.
        timeText.setText("");
        imageView.setImageResource(android.R.color.transparent);
        adContainer.removeAllViews();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        ViewGroup parent = (ViewGroup) adView.getParent();
        // The parent must contain a view with this id, otherwise findViewById returns null here.
        // That view is brought back in front before the overlay is removed.
        View contentContainer = parent.findViewById(2131296593);
        contentContainer.bringToFront();
        parent.removeView(adView);

        return true;
    }

    public void showAd(@NonNull ViewGroup container, RelativeLayout.LayoutParams adParams, String threadId, GlideMessage lastMessage, GlideUser friend) {
        user = friend;
        message = lastMessage;
        // An undeleted picture or video message shows its own media at the fixed resource size.
        // Anything else shows the friend's picture at imageView's current size, which is 0 by 0
        // before its first layout.
        String msgType = message.getType();
        if (!message.isDeleted() && (msgType.equals("picture") || msgType.equals("video"))) {
            loadImage(message.getMediaUrl(), imageWidth, imageHeight, 1);
        } else {
            loadImage(user.getPicUrlForDisplay(), imageView.getWidth(), imageView.getHeight(), 0);
        }
        // The thread id travels in TaskVariable.text, and doInBackground passes it to
        // getRandomMessage as its userName argument.
        TaskVariable task = new TaskVariable(lastMessage, threadId, container.getContext());
        new FactStringTask().execute(task);

        // sync just to make about 100% sure we only add the view once
        synchronized (this) {
            // Repeated showAd calls still reload the image and caption, but they add the view only
            // the first time.
            if (!isAttached()) { // attach to root view
                container.addView(adView, adParams);
                View frontView = container.findViewById(2131297262);
                frontView.bringToFront();
                // Renders now if the ad is already loaded; otherwise onAdLoaded renders it when
                // the load completes while the view is attached.
                if (nativeAd != null && nativeAd.isAdLoaded()) {
                    NativeAdView.Type adType = NativeAdView.Type.HEIGHT_300;
                    View adView = NativeAdView.render(adContainer.getContext(), nativeAd, adType);
                    adContainer.addView(adView);
                }
                // Any touch on the overlay hides it. The touch is consumed only when hideAd
                // actually removed something.
                adView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return hideAd();
                    }
                });
            }
        }

        // The show time is stored on every call, including calls where the view was already
        // attached.
        long lastFullAdDisplayTime = System.currentTimeMillis();
        SharedPrefsManager.getInstance().setLastFullAdDisplayTime(lastFullAdDisplayTime);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A successful load resets the stored error time to 0.
        SharedPrefsManager.getInstance().setLastFullAdErrorTime(0);
        // When not attached, the loaded ad stays in nativeAd, and showAd renders it once the view
        // is attached.
        if (isAttached()) { // attach to root view
            NativeAdView.Type adType = NativeAdView.Type.HEIGHT_300;
            View adView = NativeAdView.render(adContainer.getContext(), nativeAd, adType);
            adContainer.addView(adView);
        }
    }

    public boolean isAdLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    /**
     * Uses the context the layer was constructed with and registers this object as the ad
     * listener, so either onAdLoaded or onError follows the request.
     */
    public void loadAd() {
        if (nativeAd != null) {
            Utils.log("InThreadAdLayer", "loadAd: called when we already have an ad?",
                    Log.VERBOSE);
            return;
        }
        Context context = adView.getContext();
        nativeAd = new NativeAd(context, "YOUR_FACEBOOK_PLACEMENT_ID");
        NativeAdBase.NativeLoadAdConfig config = nativeAd.buildLoadAdConfig().withAdListener(this).build();
        nativeAd.loadAd(config);
    }

    public void setListener(InThreadAdListener inThreadAdListener) {
        listener = inThreadAdListener;
    }

    /**
     * Ignored when the layer is hidden, when the message is complete, or when the report is for a
     * different message id. A duration takes priority over progress: 75.4 rounds to 75 seconds and
     * shows as 1:15.
     */
    public void updateProgress(BroadcasterManager.RecordMetaData meta) {
        if (!isAttached()) {
            return;
        }

        if (message.isComplete()) {
            return;
        }

        if (!meta.messageId.equals(message.getMessageId())) {
            return;
        }

        // Kept in metaData so that loadImage can reapply it after the bitmap arrives.
        if (imageView.getDrawable() == null) { // must wait for image to load
            this.metaData = meta;
            return;
        }

        if (meta.duration != -1) {
            int seconds = (int) Math.round(meta.duration);
            int mins = seconds / 60;
            seconds %= 60;
            timeText.setText(String.format("%01d:%02d", mins, seconds));
        } else {
            // Progress values of 1 and -1 leave the text unchanged. Otherwise the fraction becomes
            // a whole percent, for example 0.375 rounds to 38, which is inserted into the string
            // resource.
            if (meta.progress != 1 && meta.progress != -1) {
                int percent = Math.round(meta.progress * 100);
                String percentString = GlideApplication.appContext.getString(2131821295, percent);
                timeText.setText(percentString);
            }
        }
    }

    /**
     * Static and handed the instance explicitly, so it runs on FactStringTask's background thread.
     * It returns the empty string when userName is empty or no user has been set, and a fixed
     * string in any non-English locale.
     */
    static String getRandomMessage(InThreadAdLayer me, Context context, String userName, GlideMessage message) {
        String s = "";
        if (TextUtils.isEmpty(userName) || me.user == null) {
            Log.w("InThreadAdLayer", "getRandomMessageForThreadId: empty user or threadId");
        } else {
            boolean english = Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
            if (!english) {
                s = context.getString(2131821207);
            } else {
                // The counter is persisted and only advances while the stored value is below 3.
                // For a stored 0 it saves 1 and a fact follows; for a stored 2 it saves 3 and the
                // fixed string is returned instead. From then on, stored 3 plus 1 is 4, which is
                // not below 4, so nothing changes and a fact is returned.
                int messageNotGlideBotCounter = SharedPrefsManager.getInstance().getSendMessageNotGlideBotCounter() + 1;
                if (messageNotGlideBotCounter < 4) {
                    SharedPrefsManager.getInstance().setSendMessageNotGlideBotCounter(messageNotGlideBotCounter);
                    if (messageNotGlideBotCounter == 3) {
                        return context.getString(2131821794);
                    }
                }

                // nextInt(5) yields 0 to 4, so each of the five fact types is picked with equal
                // chance.
                int randomFact = Utils.random.nextInt(5);
                FunFact fact;
                switch (randomFact) {
                    case 0:
                        fact = new LastContactedFact(userName, message.getThreadId());
                        break;
                    case 1:
                        fact = new ContactFrequencyFact(userName);
                        break;
                    case 2:
                        fact = new MessageViewingFact(userName, me.user);
                        break;
                    case 3:
                        fact = new RandomChatFact(userName, me.user);
                        break;
                    case 4:
                    default:
                        fact = new RandomFact(userName);
                }
                s = fact.describe();
                // A fact that has nothing to say falls back to a RandomFact.
                if (TextUtils.isEmpty(s)) {
                    s = new RandomFact(userName).describe();
                }
            }
        }

        return s;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Utils.log("InThreadAdLayer", StringHelper.startBuilder("onError: error: ")
                .append(adError.getErrorMessage()).toString(), Log.DEBUG);
        long error = System.currentTimeMillis();
        SharedPrefsManager.getInstance().setLastFullAdErrorTime(error);
        nativeAd.destroy();
        nativeAd = null;
    }

    @Override
    public void onAdClicked(Ad ad) { }

    @Override
    public void onLoggingImpression(Ad ad) { }

    @Override
    public void onMediaDownloaded(Ad ad) { }

    /**
     * Bundles the three inputs for FactStringTask, which receives a single parameter type.
     */
    private static class TaskVariable {
        private final GlideMessage message;
        private final Context context;
        private final String text;

        TaskVariable(GlideMessage message, String text, Context context) {
            this.message = message;
            this.text = text;
            this.context = context;
        }
    }

    private class FactStringTask extends GlideAsyncTask<TaskVariable, String, String> {

        @Override
        protected String doInBackground(TaskVariable[] params) {
            TaskVariable variable = params[0];
            return getRandomMessage(InThreadAdLayer.this, variable.context, variable.text, variable.message);
        }

        @Override
        protected void onPostExecute(String message) {
            // The result is dropped if the layer was hidden in the meantime or the string is
            // empty, so the previous caption stays.
            if (isAttached() && !TextUtils.isEmpty(message)) {
                messageView.setText(message);
            }
        }
    }
}
