/*
 * Fetches the clip behind a video or voice message through an MFAPlayer and then exports it as an
 * MP4 or M4A file the device gallery can see. fetchFvmFile runs on the UI thread, shows a progress
 * dialog and starts the player. Either a fully cached clip or the player's "fully fetched" event
 * leads to exportToGallery, whose background task converts the clip and writes it to MediaStore on
 * Android Q and later, or to a numbered file plus a media scan on older versions. The dialog,
 * player, timer and the two flags are shared instance state. stopPlayer and abortExport release
 * that state, and each outcome is logged as a client event.
 */
package com.ixbeto.glideapp.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.UiThread;
import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;

import com.ixbeto.glideapp.FavoritesActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.ui.Snackbar;

import app.log.StringHelper;

import renlario.client.RenlarioSDK;
import renlario.client.MFAPlayer;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FVMExportManager {

    /**
     * Created by fetchFvmFile and set back to null by its own dismiss listener, so the other
     * methods test it for null before use.
     */
    ProgressDialog progressDialog = null;
    /**
     * Set by fetchFvmFile and cleared only by stopPlayer, which also removes it from the SDK
     * player map.
     */
    MFAPlayer player = null;
    /**
     * Created again each time the "fetch in progress" event arrives. stopPlayer cancels the
     * instance the field currently holds.
     */
    Timer timer;
    /**
     * Becomes true once exportToGallery begins. abortExport then skips its snackbar and its fetch
     * report, because the export task reports the outcome itself. It is reset when a new fetch
     * gets a valid token.
     */
    private boolean exportStarted = false;
    /**
     * Selects the "source" value in both reports: 2 when the call came from FavoritesActivity, 1
     * otherwise.
     */
    boolean fromFavorites = false;

    /**
     * Called when the clip is fully available, either from the player's event 100 or straight from
     * fetchFvmFile when the clip is already cached.
     */
    final void exportToGallery(final Activity activity, final GlideMessage message) {
        exportStarted = true;
        // An empty error string adds no "var2" entry, so the fetch is logged as a success.
        reportFetchedFvm(message, "");
        // The player and its progress timer are no longer needed once the data is available, so
        // they are released before the conversion starts.
        stopPlayer(message);
        if(progressDialog != null) {
            // Cancel is disabled for the write stage. Progress jumps to 90 because the fetch stage
            // fills only 0 to 90 of the bar.
            progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            progressDialog.setMessage(activity.getString(R.string.dialog_exporting_message));
            progressDialog.setProgress(90);
        }
        //trigger async task to export
        new GlideAsyncTask<GlideMessage, Void, Uri>() {

            // Assigned in doInBackground and read in onPostExecute, so onPostExecute depends on
            // the background step having run first.
            GlideMessage exportMessage;

            @Override
            protected Uri doInBackground(GlideMessage... params) {
                Uri fileUri = null;
                exportMessage = params[0];
                File file = null;
                // On Q and later the converted file is only a temporary in the cache directory. It
                // is copied into MediaStore below and then deleted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    String fileName = Utils.formatTimestamp(exportMessage.getTimestamp()) + (exportMessage.isVoiceMessage() ? ".m4a" : ".mp4");
                    file = new File(activity.getCacheDir(), fileName);
                } else {
                    String extension = exportMessage.isVoiceMessage() ? ".m4a" : ".mp4";
                    File baseDir = Utils.getGlideDirectory(exportMessage);
                    String msgToken = exportMessage.getMsgToken();

                    // If the directory is missing or the token is empty, file stays null and the
                    // task returns a null URI, which shows the failure snackbar.
                    if (baseDir.exists() && !TextUtils.isEmpty(msgToken)) {
                        String rawFileName = Utils.formatTimestamp(exportMessage.getTimestamp());
                        String fileName = StringHelper.concatStringPair(rawFileName,extension); //must be (non) final for name counter
                        file = new File(baseDir, fileName);
                        int fileNameCounter = 0;
                        // pick a file name that is not taken yet
                        while (file.exists()){
                            fileName = rawFileName+"("+(++fileNameCounter)+")"+extension;
                            file = new File(baseDir, fileName);
                        }
                    }
                }

                if(file != null) {
                    // The SDK takes the target directory and the file name separately. If it
                    // returns false, any partial file is deleted and the result is null.
                    if (RenlarioSDK.getInstance().convertFVM2MP4(exportMessage.getMsgToken(), file.getParent(), file.getName(), exportMessage.isVoiceMessage())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentResolver contentResolver = activity.getContentResolver();
                            Uri insert = null;
                            ContentValues contentValues;
                            // Voice messages go into the audio collection under Music with
                            // audio/mp4. Videos go into the video collection under Movies,
                            // together with their width and height.
                            if (exportMessage.isVoiceMessage()){
                                String rawFileName = Utils.formatTimestamp(exportMessage.getTimestamp());
                                String fileName = rawFileName + ".m4a";
                                contentValues = new ContentValues();
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                                contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, new File(Environment.DIRECTORY_MUSIC, "Streamly Voice Messages").getPath());
                                // IS_PENDING set to 1 keeps the new entry hidden from other apps
                                // until it is cleared once the copy has succeeded.
                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                                Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                insert = contentResolver.insert(collection, contentValues);
                            } else {
                                String rawFileName = Utils.formatTimestamp(exportMessage.getTimestamp());
                                String fileName = rawFileName + ".mp4";
                                contentValues = new ContentValues();
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                                contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, new File(Environment.DIRECTORY_MOVIES, "Streamly Videos").getPath());
                                contentValues.put(MediaStore.MediaColumns.WIDTH, exportMessage.getVideoSize().x);
                                contentValues.put(MediaStore.MediaColumns.HEIGHT, exportMessage.getVideoSize().y);
                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                                Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                insert = contentResolver.insert(collection, contentValues);
                            }
                            // A null insert skips the copy. The temporary file is still deleted
                            // further down.
                            if(insert != null){
                                boolean writeOk = false;
                                ParcelFileDescriptor srcFile = null;
                                ParcelFileDescriptor writeFile = null;
                                try {
                                    srcFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                    // Mode "rwt" opens the MediaStore entry for writing and
                                    // truncates it before the copy.
                                    writeFile = contentResolver.openFileDescriptor(insert, "rwt");
                                    if(writeFile!=null) {
                                        FileUtils.copy(srcFile.getFileDescriptor(), writeFile.getFileDescriptor());
                                        writeOk = true;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Both descriptors are closed whether or not the copy
                                    // succeeded, and each close failure is only printed.
                                    if(srcFile!=null){
                                        try {
                                            srcFile.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(writeFile!=null){
                                        try {
                                            writeFile.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // After a successful copy the pending flag is cleared to publish
                                // the entry. Otherwise the entry is deleted so no empty pending
                                // row remains.
                                if(writeOk){
                                    ContentValues updateValues = new ContentValues();
                                    updateValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                                    contentResolver.update(insert, updateValues, null, null);
                                } else {
                                    contentResolver.delete(insert, null,null);
                                }
                            }
                            // Once the conversion has succeeded, the cache copy is deleted on this
                            // path whatever happened with MediaStore.
                            file.delete();
                            fileUri = insert;
                        } else {
                            // Before Q the file stays where it was written. A FileProvider URI is
                            // returned for it, and a scan broadcast lets the media index pick it
                            // up.
                            fileUri = FileProvider.getUriForFile(activity,
                                    activity.getString(R.string.provider_authority), file);
                            //trigger MediaStore (gallery) to find the new file
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                            GlideApplication.appContext.sendBroadcast(mediaScanIntent);
                        }
                    } else {
                        file.delete();
                        fileUri = null;
                    }
                } else {
                    fileUri = null;
                }
                return fileUri;
            }

            @Override
            protected void onPostExecute(Uri fileUri) {
                // Dismissing also runs the dismiss listener set in fetchFvmFile, which clears the
                // field and calls stopPlayer again; the player is already null at that point.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A non-null URI is handed to HistoryUtils and logged with no error. A null URI
                // shows the video or audio failure text, chosen by isVideo.
                if (fileUri != null) {
                    // successfully converted the mp4 file.
                    HistoryUtils.onMediaExported(activity, exportMessage, fileUri);
                    reportExportMedia(FVMExportManager.this, exportMessage, "");
                } else {
                    Snackbar.make(null, exportMessage.isVideo() ? R.string.failed_save_video : R.string.failed_save_audio,
                                        2000L).show();
                    reportExportMedia(FVMExportManager.this, exportMessage, "Export to gallery failed!");
                }
            }

        }.execute(message);
    }

    /**
     * Must run on the UI thread because it builds and shows the dialog. Only the fetch is started
     * here; the export follows later through the player callback or the cached path.
     */
    @UiThread
    public void fetchFvmFile(final Activity activity, final GlideMessage message) {

        // Recorded on every call, so the source reported later matches the caller of the most
        // recent fetch.
        fromFavorites = (activity instanceof FavoritesActivity);

        // Becomes true only when a cached export starts or player.prepare succeeds. If it is still
        // false at the end, the fetch is reported as failed and the dialog is dismissed.
        boolean playStarted = false;

        // Only video or voice messages with a non-empty token can be exported. Anything else is
        // reported as a failure without creating a dialog.
        if(!(message.isVideo() || message.isVoiceMessage()) || TextUtils.isEmpty(message.getMsgToken())) {
            reportFetchedFvm(message, "Export to gallery failed - bad glide message?");
            Snackbar.make(null, message.isVideo() ? R.string.failed_save_video : R.string.failed_save_audio,
                                2000L).show();
            return;
        }

        // A determinate horizontal bar. The timer below fills it up to 90 during the fetch, and
        // exportToGallery sets it to 90.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        int resId = message.isVoiceMessage() ?
                R.string.dialog_downloading_voicemessage_message : R.string.dialog_downloading_message;
        progressDialog.setMessage(activity.getString(resId));
        // The Cancel button and a back-press cancel both lead to abortExport with the same
        // "aborted by user" text.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.log("FVMExportManager", "ExportFvmProgressDialog USER ABORTED!", 1);
                        abortExport(FVMExportManager.this, activity.getString(R.string.aborted_by_user), message);
                    }
                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Utils.log("FVMExportManager", "ExportFvmProgressDialog CANCELED!", 1);
                abortExport(FVMExportManager.this, activity.getString(R.string.aborted_by_user), message);
            }
        });
        // Runs on every dismissal, whether from abort, failure or completion, so the player and
        // timer are always released together with the dialog.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressDialog = null;
                stopPlayer(message);
            }
        });
        progressDialog.setCancelable(true);
        progressDialog.show();
        String msgToken = message.getMsgToken();
        // If the SDK already has a player for this token, the app's playback is stopped first. The
        // mismatch log is only a warning, and playback is stopped in either case.
        if(RenlarioSDK.getInstance().isPlayerActive(msgToken)) {
            Utils.log("FVMExportManager",
                    "fetchFvmFile: Clip is active on Player list - stopping", 0);
            GlidePlayerManager pl = VideoManager.getInstance().getPlayerManager();
            if(!msgToken.equals(pl.getCurrentMsgToken())) {
                Utils.log("FVMExportManager",
                        "fetchFvmFile: Clip is active on Player list but not equal to currently playing?!", 3);
            }

            pl.stopPlayback();
        }
        try {
            // The callback turns SDK clip events into export or abort. Event codes not listed in
            // the switch are ignored.
            player = new MFAPlayer(activity.getApplicationContext()) {
                @Override
                public void onIncomingClipEvent(int status, ResponseObject_IncomingClipInfo response) {
                    switch (response.mEvent) {
                        case 100: // clip fully fetched
                            exportToGallery(activity, message);
                            break;
                        case 2: // fetch in progress
                            // Polls every 500 ms after a first delay of 500 ms. It scales the
                            // ratio of the seekable position to the clip duration by 90 and only
                            // ever moves the bar forward.
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if(player != null && progressDialog.isShowing()){
                                        int streamDuration = (int)(player.getMaxSeekPosition() / player.getVideoClipDuration()* 90);
                                        if(streamDuration > progressDialog.getProgress()){
                                            progressDialog.setProgress(streamDuration);
                                        }
                                    }
                                }
                            };
                            timer = new Timer();
                            timer.schedule(timerTask, 500,500);
                            break;

                        case 113:
                            Utils.log("FVMExportManager", "INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_STORED_FILE_UNAVAILABLE", 0);
                            // For old messages the file is also marked unavailable, and a
                            // different text is shown than for newer messages.
                            if (message.isOld()) {
                                message.markFileUnavailable();
                                abortExport(FVMExportManager.this, activity.getString(R.string.file_not_available), message);
                            } else {
                                abortExport(FVMExportManager.this, activity.getString(R.string.file_not_found), message);
                            }
                            break;

                        case 106:
                            Utils.log("FVMExportManager", "INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_STORED_FILE_NOT_FOUND", 0);
                            abortExport(FVMExportManager.this, activity.getString(R.string.file_not_found), message);
                            break;

                        case 101:
                            Utils.log("FVMExportManager", "INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_BROKENSTREAM", 0);
                            abortExport(FVMExportManager.this, activity.getString(R.string.file_is_corrupted), message);
                            break;

                        case 102:
                            Utils.log("FVMExportManager", "INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_NETWORK_ERROR", 0);
                            abortExport(FVMExportManager.this, activity.getString(R.string.err_network_glide_not_available), message);
                            break;
                    }
                }
            };

            try {
                // Archived wins over old, and old wins over the live or stored choice made first.
                MFAPlayer.StreamType type = message.isLive() ? MFAPlayer.StreamType.LIVE : MFAPlayer.StreamType.STORED;

                if (message.isArchived()) {
                    type = MFAPlayer.StreamType.ARCHIVED;
                } else if (message.isOld()) {
                    type = MFAPlayer.StreamType.OLD;
                }

                MFAPlayer.StreamSource src = MFAPlayer.StreamSource.StreamSource_TCP;
                // A rejected token releases the player, and playStarted stays false, so the
                // failure report at the end fires.
                if(!player.setMsgToken(msgToken, type, src, false, false, false, false)) {
                    stopPlayer(message);
                } else {
                    // Cleared here so that an abort during this new fetch again shows its snackbar
                    // and report, even if this manager finished an earlier export.
                    exportStarted = false;
                    if (TextUtils.isEmpty(player.getComputedFileFullPath())){
                        Utils.log("FVMExportManager", "exportToGallery - file full path is empty!", 3);
                        stopPlayer(message);
                    } else {
                        RenlarioSDK.eCacheState cacheState = player.getCacheState();
                        Utils.log("FVMExportManager", "exportToGallery - mExportPlayer.getCacheState() = " + cacheState, 0);

                        // A fully cached clip needs no network, so the export starts right away on
                        // this thread without waiting for event 100.
                        if (cacheState == RenlarioSDK.eCacheState.FullCached) {
                            Utils.log("FVMExportManager", "exportToGallery - file available locally, no need to access network!", 1);
                            exportToGallery(activity, message);
                            playStarted = true;
                        } else {
                            playStarted = player.prepare();
                            if(!playStarted) {
                                stopPlayer(message);
                            } else {
                                GlidePlayerManager.getInstance();
                                // Registers the token as being fetched once prepare has succeeded.
                                GlidePlayerManager.registerFetchingClip(msgToken);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure during setup is logged and sent as a developer report. playStarted
                // keeps whatever value it had reached.
                StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("play video encounter error\n"), "FVMExportManager", 4);
                AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "Export to Gallery player crashed", true, null, Log.getStackTraceString(e));
            }
        } catch (Exception e) {
            // Catches failures while constructing the player itself. The check below then reports
            // the failure.
            StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("fetchFvmFile() - failed to initiate MFAPlayer  - "), "FVMExportManager", 5);
        }
        // Dismissing here triggers the dismiss listener, which releases any player still held.
        if(!playStarted) {
            reportFetchedFvm(message, "Fetching FVM failed!");
            Snackbar.make(null, message.isVideo() ? R.string.failed_save_video : R.string.failed_save_audio,
                                2000L).show();
            progressDialog.dismiss();
        }
    }

    /**
     * Cancels the timer and tears down the player, then nulls the field. A second call only
     * cancels the timer again.
     */
    private synchronized void stopPlayer(GlideMessage message) {
        if(timer != null){
            timer.cancel();
        }
        if (player != null) {
            RenlarioSDK.getInstance().removePlayerFromMap(message.getMsgToken(), player);
            player.stop();
            player.destroyPlayerEngine();
            player = null;
        }
    }

    private void reportFetchedFvm(GlideMessage message, String errorMessage) {
        // Media type 1 is used for video or for a null message, and 3 for everything else. A null
        // message is logged with the id "null".
        int mediaType = (message == null || message.isVideo()) ? 1 : 3;
        String messageId = message == null ? "null" : message.getMessageId();
        Utils.log("FVMExportManager", "reportClientEventFetchedFVM messageId = " + messageId +
                ", mediaType = " + mediaType + " (errorMessage = ["+ errorMessage +"])", 0);
        ArrayMap<String, Object> hashMap = new ArrayMap<>(2);
        hashMap.put("messageId", messageId);
        hashMap.put("source", fromFavorites ? 2 : 1);
        hashMap.put("options", mediaType);
        if(!TextUtils.isEmpty(errorMessage)) {
            hashMap.put("var2", errorMessage);
        }
        // Logs the fetch outcome as event 152019. The "var2" entry is present only when an error
        // text was given.
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_152019_FETCHED_FVM, -1, hashMap);
    }

    /**
     * Static helper that takes the manager explicitly, as the dialog listeners and player
     * callbacks do. A back-press during the export stage still reaches this method; it dismisses
     * the dialog, while the export task keeps running and reports its own result.
     */
    static void abortExport(FVMExportManager manager, String message, GlideMessage glideMessage) {
        manager.stopPlayer(glideMessage);
        if(manager.progressDialog != null){
            manager.progressDialog.dismiss();
        }
        if(!manager.exportStarted) {
            Snackbar.makeText(null, message, 2000L).show();
            manager.reportFetchedFvm(glideMessage, "Export to gallery aborted: " + message);
        }
    }

    /**
     * Logs the export outcome as event 152020 with the same fields and media-type rule as
     * reportFetchedFvm. An empty error means success.
     */
    static void reportExportMedia(FVMExportManager manager, final GlideMessage message, final String errorMessage) {
        final int mediaType = (message == null || message.isVideo()) ? 1 : 3;
        final String messageId = message == null ? "null" : message.getMessageId();
        Utils.log("FVMExportManager", "reportClientEventExportMedia messageId = " + messageId +
                ", mediaType = " + mediaType + " (errorMessage = ["+ errorMessage +"])", 0);
        ArrayMap<String, Object> hashMap = new ArrayMap<>(2);
        hashMap.put("messageId", messageId);
        hashMap.put("source", manager.fromFavorites ? 2 : 1);
        hashMap.put("options", mediaType);
        if(!TextUtils.isEmpty(errorMessage)) {
            hashMap.put("var2", errorMessage);
        }
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_152020_EXPORT_MEDIA, -1, hashMap);
    }
}
