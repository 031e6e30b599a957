package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.CachedVideoMessagesFiles;
import com.google.firebase.analytics.FirebaseAnalytics;

import renlario.client.MFAPlayer;
import renlario.client.application.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Removes cached video clips from the device and keeps the database rows that track them in sync.
 */
public class CacheCleanupService extends Worker {

	private static final String TAG_CACHECLEANUP_JOB = "CACHECLEANUP_JOB_TAG";
	/**
	 * 60 seconds.
	 */
	public static final int JOB_DELAY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(1);

	public CacheCleanupService(@NonNull Context appContext, @NonNull WorkerParameters params) {
		super(appContext, params);
	}

	/**
	 * Determines whether we should save video clips locally, or not.
	 */
	public static void setStoreLocallyEnabled(boolean storeLocally) {
		// A repeated value is only logged; the flag update and scheduling still run.
		if (SharedPrefsManager.getInstance().isStoreLocallyEnabled() == storeLocally) {
			Log.d("CacheCleanupService", "setIsStoreLocallyEnabled called with same value we already have? " + storeLocally);
		}
		//when local storage is turned off, the next cleanup checks the cached videos against S3
		SharedPrefsManager.getInstance().setShouldCheckCachedVideosInS3(!storeLocally);

		if (!storeLocally) {
			//local storage was turned off, so schedule a cleanup of the cache
			scheduleCleanup(GlideApplication.applicationContext);
		}

		// The new value is stored after scheduling; the worker reads it when it runs, at least
		// JOB_DELAY_SECONDS later.
		SharedPrefsManager.getInstance().setStoreLocallyEnabled(storeLocally);
	}

	/**
	 * Schedules the cleanup work to run once a network is connected, replacing any pending one.
	 */
	public synchronized static void scheduleCleanup(@NonNull final Context context) {
		Constraints constraints = new Constraints.Builder()
			.setRequiredNetworkType(NetworkType.CONNECTED)
			.build();
		OneTimeWorkRequest appIndexServiceWorkRequest =
			new OneTimeWorkRequest.Builder(CacheCleanupService.class)
				.setInitialDelay(JOB_DELAY_SECONDS, TimeUnit.SECONDS)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
				.setConstraints(constraints)
				.build();

		WorkManagerImpl.getInstance(GlideApplication.applicationContext)
			.enqueueUniqueWork(TAG_CACHECLEANUP_JOB, ExistingWorkPolicy.REPLACE,
				appIndexServiceWorkRequest);
	}

	@NonNull
	@Override
	public Result doWork() {

		// Paths are refreshed and server-stored videos removed before the S3 check and the listing
		// below.
		Diablo1DatabaseHelper.getInstance().updateCachedVideoPaths();

		Diablo1DatabaseHelper.getInstance().removeServerStoredCachedVideos();

		boolean saveLocally = SharedPrefsManager.getInstance().isStoreLocallyEnabled();
		boolean checkLocalVideosInS3 = SharedPrefsManager.getInstance().isShouldCheckCachedVideosInS3();
		if (checkLocalVideosInS3) {
			if (!saveLocally) {
				Diablo1DatabaseHelper.getInstance().checkCachedVideosInS3();
			} else {
				Log.e("CacheCleanupService", "doWork() Whoa, not supposed to happen!");
			}
			// Cleared even when local storage is on, so the S3 check runs at most once per
			// request.
			SharedPrefsManager.getInstance().setShouldCheckCachedVideosInS3(false);
		}

		if (!saveLocally) {
			ArrayList<CachedVideoMessagesFiles> clipFilesToRemove = (ArrayList<CachedVideoMessagesFiles>) Diablo1DatabaseHelper.getInstance().getCachedVideoFiles();

			for (CachedVideoMessagesFiles cachedFile : clipFilesToRemove) {
				if (Diablo1DatabaseHelper.getInstance().isCachedVideoInUse(cachedFile.getFilePath())) {
					//a clip still in use is only kept when it isn't stored on the S3 server
					if (MFAPlayer.isClipStoredOnS3Server(cachedFile.getFilePath())) {
						cachedFile.setDeleteState(3);
					} else {
						cachedFile.setDeleteState(1);
					}
				} else {
					// A clip not in use always gets state 3.
					cachedFile.setDeleteState(3);
				}
				Diablo1DatabaseHelper.getInstance().updateCachedVideoFile(cachedFile);
			}

			// Reports only files left in state 1, and only for premium users with at least one
			// cached file.
			if (PremiumManager.getInstance().isPremium() && !clipFilesToRemove.isEmpty()) {
				int numToDelete = 0;
				for (CachedVideoMessagesFiles mFile : clipFilesToRemove) {
					if (mFile.getDeleteState() == 1) {
						numToDelete++;
					}
				}
				Bundle params = new Bundle();
				params.putLong("value", numToDelete);
				FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("old_clips_cached_in_client", params);
			}

			long cachedFilesCount = Diablo1DatabaseHelper.getInstance().getCachedVideoFilesCount();
			// Trimming starts above 25 and stops below 25: with 30 cached, 6 successful deletions
			// leave 24. Exactly 25 is left as is.
			if (cachedFilesCount > 25L) {
				//too many clips cached, so delete them in the order the database returns them
				//until we are under the limit
				ArrayList<CachedVideoMessagesFiles> orderedList = (ArrayList<CachedVideoMessagesFiles>)
					Diablo1DatabaseHelper.getInstance().getCachedVideoFilesByAge();
				for (CachedVideoMessagesFiles mFile : orderedList) {
					// The database row is removed only when the file was deleted; a failed delete
					// doesn't lower the count.
					if (Utils.deleteCachedClipByMessageDataURI(mFile.getFilePath())) {
						Diablo1DatabaseHelper.getInstance().deleteCachedVideoFile(mFile);
						cachedFilesCount--;
					}
					if (cachedFilesCount < 25L) {
						break;
					}
				}
			}
		}

		// Reports success whatever was deleted.
		return new Result.Success();
	}

	@Override
	public void onStopped() {

	}
}
