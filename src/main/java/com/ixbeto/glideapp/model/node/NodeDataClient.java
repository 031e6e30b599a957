/*
 * Reads the thread list and thread avatars that the phone publishes through the Wear OS data
 * layer. parseThreadList turns one data item's DataMap into GlideThread objects by index.
 * loadThreadList fetches the stored "/threadList" item and hands it to parseThreadList, and
 * storeThreadItem decodes an avatar asset into ThumbnailCache. Both fetching methods block on
 * Tasks.await for up to TIMEOUT_SECONDS, so they must not run on the main thread, and they log
 * failures instead of throwing.
 */
package com.ixbeto.glideapp.model.node;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.ixbeto.common.GlideThread;
import com.ixbeto.glideapp.model.ThumbnailCache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads what the phone put in the watch's data layer: the thread list ("/threadList") and the
 * thread avatar that comes with a notification. The blocking calls run on the listener service's
 * or the intent service's worker thread.
 */
public class NodeDataClient {

    private static final String TAG = NodeDataClient.class.getSimpleName();

    private static final String THREAD_LIST_PATH = "/threadList";
    /**
     * Each blocking await waits at most this many seconds. A timeout surfaces as an exception,
     * which the callers catch and log.
     */
    private static final long TIMEOUT_SECONDS = 5;

    private final Context context;

    public NodeDataClient(Context context) {
        // Only the application context is kept, so holding this client keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /** The threads of a "/threadList" data item, newest data first as the phone sorted them. */
    public List<GlideThread> parseThreadList(DataItem dataItem) {
        DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
        // A map without the count reads as 0 and gives an empty list.
        int size = map.getInt("threadListSize");
        List<GlideThread> threads = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // the phone leaves out threads without an id, so an index may be missing
            GlideThread thread = GlideThread.fromDataMap(map, i);
            if (thread != null) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * The thread list the data layer holds from the phone's last sync (it stays on the watch
     * while the phone is away); lastModified is set to that list's date. Null when there is none.
     */
    public List<GlideThread> loadThreadList(Date lastModified) {
        // FILTER_LITERAL matches this path exactly rather than as a prefix.
        Uri uri = new Uri.Builder().scheme("wear").path(THREAD_LIST_PATH).build();
        try {
            DataItemBuffer items = Tasks.await(Wearable.getDataClient(context).getDataItems(uri, DataClient.FILTER_LITERAL),
                    TIMEOUT_SECONDS, TimeUnit.SECONDS);
            try {
                // Only the first item is used, since the loop returns on its first pass. The
                // finally block still releases the buffer.
                for (DataItem item : items) {
                    DataMap map = DataMapItem.fromDataItem(item).getDataMap();
                    // The caller's current time is passed as the default, so a map without
                    // "threadListDate" leaves the caller's Date unchanged.
                    lastModified.setTime(map.getLong("threadListDate", lastModified.getTime()));
                    return parseThreadList(item);
                }
            } finally {
                // Runs on both the return and the exception path, freeing the data-layer buffer
                // either way.
                items.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "loadThreadList() - " + e);
        }
        // Reached both when the buffer was empty and after a logged failure, so null means no list
        // could be read.
        return null;
    }

    /**
     * Keeps the thread's avatar that a notification item carries (an asset under the thread id)
     * in the thumbnail cache as the thread's avatar.
     */
    public void storeThreadItem(DataItem dataItem, String threadId) {
        DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
        // With a null threadId, or no asset stored under that key, nothing is fetched or cached.
        Asset asset = threadId != null ? map.getAsset(threadId) : null;
        if (asset == null) {
            return;
        }
        try {
            DataClient.GetFdForAssetResponse response = Tasks.await(Wearable.getDataClient(context).getFdForAsset(asset),
                    TIMEOUT_SECONDS, TimeUnit.SECONDS);
            InputStream in = response.getInputStream();
            // decodeStream gives null for data that is not an image, and in that case nothing is
            // cached.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                ThumbnailCache.getInstance().putBitmap(threadId, bitmap, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "storeThreadItem() - can't read the avatar of " + threadId + ": " + e);
        }
    }
}
