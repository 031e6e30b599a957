/*
 * Shows a picked image full-screen with send and dismiss buttons and hands it on to the image
 * sender when confirmed. onCreate reads the "image_uri" argument, onCreateView wires the buttons
 * and starts loadImage, and BitmapWorker decodes the bitmap on GlideAsyncTask's executor, then
 * either stores and shows it or calls dismissWithError. Send does nothing until that decode has
 * filled bitmap. A static field tracks the latest instance: the constructor replaces it and
 * onDestroy clears it under instanceLock.
 */
package com.ixbeto.glideapp.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.ui.Snackbar;

import java.lang.ref.WeakReference;

public class ImageConfirmationFragment extends Fragment {

    /**
     * Latest created fragment, shared by the static helpers; written by the constructor and
     * getInstance, and set to null in onDestroy.
     */
    private static ImageConfirmationFragment instance;
    private static final Object instanceLock = new Object();

    private Uri imageUri;
    private Bitmap bitmap;
    private ImageView imageView;

    /**
     * Stays null until a decode succeeds and the bitmap is shown, then holds its pixel width and
     * height.
     */
    public Point imageSize;

    /**
     * Set on the first send tap that has a bitmap and never cleared here, so later taps on the
     * same instance are ignored.
     */
    protected boolean sendInProgress = false;
    /**
     * Makes the dismiss listener fire at most once per loaded image; loadImage resets it.
     */
    protected boolean videoDismissed = false;

    /**
     * Creates an instance only when none exists, checking again inside the lock; notifyAll wakes
     * any thread waiting on instanceLock.
     */
    public static ImageConfirmationFragment getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ImageConfirmationFragment();
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    /**
     * Returns the current instance without creating one, so the result may be null.
     */
    public static ImageConfirmationFragment peekInstance() {
        return instance;
    }

    /**
     * Any fragment built here becomes the shared instance, and the previous one's image view lets
     * go of its bitmap first.
     */
    public ImageConfirmationFragment() {
        // release previous view
        if (instance != null && instance.imageView != null) {
            instance.imageView.setImageBitmap(null);
        }
        instance = this;
    }

    public static boolean isInstanceVisible() {
        // Reads the static field once into a local so the null check and isVisible use the same
        // object even if onDestroy clears the field in between.
        Fragment instance = ImageConfirmationFragment.instance;
        return instance == null ? false : instance.isVisible();
    }

    public void dismissWithError() {
        // show an error snackbar, while the fragment is still attached
        if (isAdded()) {
            Snackbar.makeWithText(getActivity(), getString(R.string.couldnt_send), 3500L)
                    .show();
        }

        PresenceManager.getInstance().setPresence(-1, null);

        // dismiss self
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Popping is skipped when there is no activity or it is already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Clears videoDismissed so the dismiss button works again for the new image. The decode runs
     * off the UI thread, and bitmap stays null until it finishes, so send waits for the new image.
     */
    public void loadImage(Uri uri) {
        videoDismissed = false;
        imageUri = uri;
        bitmap = null;
        new BitmapWorker(imageView).executeOnExecutor(GlideAsyncTask.DEFAULT_EXECUTOR, uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must not be null here; a missing key parses the empty default into an empty
        // Uri.
        imageUri = Uri.parse(args.getString("image_uri", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image_confirmation, container, false);
        // Returning true consumes every touch, so taps don't reach views under this full-screen
        // overlay.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        imageView = (ImageView) view.findViewById(R.id.image);
        // Must run after imageView is found, because BitmapWorker captures the view when it is
        // built.
        loadImage(imageUri);

        FrameLayout dismiss = view.findViewById(R.id.button_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoDismissed) {
                    videoDismissed = true;

                    if (VideoManager.getInstance().getImagePreviewListener() != null) {
                        VideoManager.getInstance().getImagePreviewListener().onImageDismissed();
                    }
                }
            }
        });

        FrameLayout send = view.findViewById(R.id.button_send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns before sendInProgress is set, so a tap during the decode can be repeated
                // once the bitmap arrives.
                if (bitmap==null){
                    Utils.log("ImageConfirmationFragment","can't send the image, bitmap is null",Log.DEBUG);
                    return;
                }

                if (!sendInProgress) {
                    sendInProgress = true;

                    if (getActivity() != null) {
                        // The fragment leaves the back stack before the send, so the preview
                        // closes whether the send succeeds or not.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    Utils.log("ImageConfirmationFragment", "pick photo from gallery " + imageUri, Log.VERBOSE);
                    // sendImage returning false means the send was refused, which shows the same
                    // error snackbar as a failed decode.
                    if (!VideoManager.getInstance().getImageSender().sendImage(imageUri, bitmap)) {
                        Snackbar.makeWithText(getActivity(), getString(R.string.couldnt_send), 3500L)
                                .show();
                    }
                    if (BroadcastActivity.isActive()) {
                        PresenceManager.getInstance().setPresence(-1, null);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the bitmap from the view before the shared instance is released.
        imageView.setImageBitmap(null);

        synchronized (instanceLock) {
            instance = null;
            instanceLock.notifyAll();
        }

        super.onDestroy();
    }

    /**
     * Inner class, so onPostExecute can write the fragment's bitmap and imageSize and call
     * dismissWithError.
     */
    private class BitmapWorker extends GlideAsyncTask<Uri, Integer, Bitmap> {

        WeakReference<ImageView> imageViewRef;

        public BitmapWorker(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            // Runs off the UI thread; params[0] is the Uri given to executeOnExecutor.
            return ImageCacheManager.getInstance().loadBitmapFromUri(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Utils.log("ImageConfirmationFragment",
                    "failed to get a Bitmap, see logs", Log.INFO);

                dismissWithError();

            } else {
                // Stored before the view check, but a dead view still leads to dismissWithError.
                bitmap = result;

                if (imageViewRef.get() == null) {
                    Utils.log("ImageConfirmationFragment",
                            "got result but target imageview is not alive", Log.INFO);

                    dismissWithError();

                } else {
                    // For example, a 1080 by 1920 decode gives Point(1080, 1920).
                    imageSize = new Point(result.getWidth(), result.getHeight());
                    imageViewRef.get().setImageBitmap(result);
                }
            }

        }
    }
}
