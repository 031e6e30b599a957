/*
 * Turns messages flagged for indexing into Firebase App Indexing message entries, each with its
 * sender, recipients and conversation, and uploads them to the index. Work is enqueued through
 * WorkManager under one unique name, so each new schedule replaces a pending one; the broadcast
 * receiver and the worker itself both schedule through scheduleIndexWork. Each doWork run takes up
 * to 25 flagged messages, clears their flags, uploads the built entries in batches of ten and
 * waits for them. It then saves the messages and schedules another run while flagged messages
 * remain. An update-index action first flags every message before that query runs.
 */
package com.ixbeto.glideapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.appindexing.builders.MessageBuilder;
import com.google.firebase.appindexing.builders.PersonBuilder;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Worker that adds pending messages, with their senders, recipients and threads, to the
 * Firebase App Index.
 */
public class AppIndexService extends Worker {

	/**
	 * Unique work name shared by every request, which is what lets ExistingWorkPolicy.REPLACE swap
	 * a pending request for a new one.
	 */
	private static final String TAG_APP_INDEXING_JOB = "APPINDEX_JOB_TAG";

	public AppIndexService(@NonNull Context appContext, @NonNull WorkerParameters params) {
		super(appContext, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		// Null when the worker reschedules itself, because it calls scheduleIndexWork(null).
		String action = getInputData().getString("action");
		if (action != null && action.equals("com.google.firebase.appindexing.UPDATE_INDEX")) {
			// A full index update flags every message and skips the busy check below, so it runs
			// even while the async task queue is long.
			Diablo1DatabaseHelper.getInstance().markAllMessagesForIndexing();
		} else {
			//postpone while the async task queue is busy
			if (((ThreadPoolExecutor) GlideAsyncTask.executor).getQueue().size() > 10L) {
				Utils.log(AppIndexService.class.getSimpleName(), "onHandleIntent() we are busy. postponing... ", Log.DEBUG);
				// Retry makes WorkManager run the work again after the exponential backoff set in
				// scheduleIndexWork, which starts at 30 seconds.
				return new Result.Retry();
			}
		}
		long startTime = System.nanoTime();

		//index at most 25 pending messages per run
		QueryBuilder<GlideMessage> qb = Diablo1DatabaseHelper.getInstance().getMessagesToIndexQuery();
		// With a backlog of 60 flagged messages this takes three runs of 25, 25 and 10, each run
		// scheduling the next through the count check at the end.
		qb.limit(25);
		List<GlideMessage> messages = qb.list();

		if (!messages.isEmpty()) {
			final Integer numMessages = messages.size();
			// One timestamp for the whole run, used as dateReceived on every entry built in it.
			final Date indexDate = new Date(SystemInfo.getCurrentTime());
			final ArrayList<Indexable> indexables = new ArrayList<>(numMessages);
			String glideId = GlideApplication.getGlideId();
			// Without the local user's id nothing is indexed and the messages keep their flags, so
			// the count check at the end schedules another run.
			if (TextUtils.isEmpty(glideId)) {
				Utils.log(AppIndexService.class.getSimpleName(), "indexAllMessages() - glideId is empty!", Log.DEBUG);
			} else {
				for (int i = 0; i < numMessages; i++) {
					GlideMessage message = messages.get(i);
					String indexUrl = buildIndexUrl("message", message.getMessageId());
					GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(message.getThreadId());
					// Deleted messages get no entry but still have their flag cleared below, so
					// they leave the query.
					if (!message.isDeleted()) {
						GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(message.getSenderId());
						boolean isSender = sender.getGlideId().equals(glideId);
						String senderPhone = sender.getPhoneNumber();
						// When the user record has no phone, the first phone of the matching
						// address book contact is used; senderPhone can still end up empty.
						if (TextUtils.isEmpty(senderPhone)) {
							GlideAddressbookContact contact = ContactsDatabaseHelper.getInstance().getContactByGlideId(sender.getGlideId());
							if (contact != null) {
								List<AddressbookContactPhone> phones = contact.getPhones();
								if (phones != null && !phones.isEmpty()) {
									AddressbookContactPhone phoneObject = phones.get(0);
									if (phoneObject != null) {
										senderPhone = phoneObject.getPhoneNumber();
									}
								}
							}
						}

						HashSet<GlideUser> recipients = Diablo1DatabaseHelper.getInstance().getThreadUsers(thread.getThreadId());
						ArrayList<PersonBuilder> people = new ArrayList<>(recipients.size());
						for (GlideUser recipient : recipients) {
							// The sender is set on the message as its sender, so it is left out of
							// the recipients.
							if (recipient.getGlideId().equals(sender.getGlideId())) {
								continue;
							}
							String recipientPhone = recipient.getPhoneNumber();
							if (TextUtils.isEmpty(recipientPhone)) {
								GlideAddressbookContact contact = ContactsDatabaseHelper.getInstance().getContactByGlideId(recipient.getGlideId());
								if (contact != null) {
									List<AddressbookContactPhone> phones = contact.getPhones();
									if (phones != null && !phones.isEmpty()) {
										AddressbookContactPhone phoneObject = phones.get(0);
										if (phoneObject != null) {
											recipientPhone = phoneObject.getPhoneNumber();
										}
									}
								}
							}
							String recipientPic = recipient.getPicUrlForDisplay();
							if (TextUtils.isEmpty(recipientPic)) {
								// Placeholder image for a user with no display picture; the same
								// one is used for the local user and the sender below.
								recipientPic = "http://download.assets.example/DefaultAvatar.jpg";
							}
							PersonBuilder person = Indexables.personBuilder()
									.put("isSelf", recipient.getGlideId().equals(GlideApplication.getGlideId()))
									.setName(recipient.getFullName(GlideApplication.applicationContext))
									.setImage(recipientPic)
									.setUrl(buildIndexUrl("user", recipient.getGlideId()));
							// An empty string is set when no phone number was found.
							people.add(person.setTelephone(!TextUtils.isEmpty(recipientPhone) ? recipientPhone : ""));
						}
						// When someone else sent the message, the local app user is appended as a
						// recipient marked isSelf, with the phone number from SharedVariables.
						if (!sender.getGlideId().equals(GlideApplication.getGlideId())) {
							GlideUser glideUser = GlideApplication.getAppUser();
							if (glideUser != null) {
								String userPic = glideUser.getPicUrlForDisplay();
								if (TextUtils.isEmpty(userPic)) {
									userPic = "http://download.assets.example/DefaultAvatar.jpg";
								}
								PersonBuilder person = Indexables.personBuilder()
									.put("isSelf", true)
									.setUrl(buildIndexUrl("user", glideUser.getGlideId()))
									.setName(glideUser.getFullName(GlideApplication.applicationContext))
									.setImage(userPic);
								people.add(person.setTelephone(SharedVariables.getPhoneNumber()));
							} else {
								Utils.log(AppIndexService.class.getSimpleName(), "getRecipientsForThread() - app user is null!", Log.INFO);
							}
						}
						//now turn our list of People into an array using toArray(), passing in the
						//array that needs to be filled up
						PersonBuilder[] recipientArray = new PersonBuilder[people.size()];
						people.toArray(recipientArray);

						MessageBuilder messageIndexable = Indexables.messageBuilder();
						String senderPic = sender.getPicUrlForDisplay();
						if (TextUtils.isEmpty(senderPic)) {
							senderPic = "http://download.assets.example/DefaultAvatar.jpg";
						}
						Date dateSent = new Date(message.getTimestamp());
						// The entry URL, the conversation id and every person URL come from
						// buildIndexUrl, so the same user or thread gets the same address in every
						// message.
						messageIndexable
							.setUrl(indexUrl)
							.put("dateSent", dateSent.getTime())
							.put("dateReceived", indexDate.getTime())
							.setIsPartOf(Indexables.conversationBuilder()
								.put("id", buildIndexUrl("thread", thread.getThreadId()))
								.setName(thread.getDisplayTitle()))
							.setRecipient(recipientArray)
							.setSender(Indexables.personBuilder()
								.put("isSelf", isSender)
								.setName(sender.getFullName(GlideApplication.applicationContext))
								.setImage(senderPic)
								.setTelephone(!TextUtils.isEmpty(senderPhone) ? senderPhone : "")
								.setUrl(buildIndexUrl("user", sender.getGlideId())))
							.setMetadata(new Indexable.Metadata.Builder().setWorksOffline(true));
						// Photos use the default photo URL and other media the thumbnail URL; an
						// empty URL leaves the entry without an image.
						if (message.isMediaMessage()) {
							String photoUrl = "";
							if (message.isPhoto()) {
								photoUrl = message.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT);
							} else {
								photoUrl = message.getThumbnailUrl();
							}
							if (!TextUtils.isEmpty(photoUrl)) {
								messageIndexable.setImage(photoUrl);
							}
						}
						StringBuilder sb = new StringBuilder();
						// The name is the message text for text messages, a fixed phrase for other
						// non-media types, and an empty string for media messages.
						if (!message.isMediaMessage()) {
							if (message.getType().equals("text")) {
								sb.append(message.getText());
							} else {
								sb.append("sent you a ");
								sb.append("message ");
							}
						}
						messageIndexable.setName(sb.toString());
						Indexable messageToAdd = messageIndexable.build();
						indexables.add(messageToAdd);
					}
					// The flag is cleared in memory only; updateMessages saves it after the
					// uploads finish or fail.
					message.setNeedsIndexing(false);
				}

				final int batchSize = 10;
				// Ceiling division: 25 entries give 2 full batches plus a remainder of 5, so 3
				// update calls; no entries give no batches.
				int numBatches = indexables.size() / batchSize;
				if (indexables.size() % batchSize != 0) {
					numBatches++;
				}
				List<Task<Void>> tasks = new ArrayList<>(numBatches);
				int startNdx = 0;
				int endNdx;
				// startNdx takes the previous endNdx after each pass, so 25 entries are split into
				// the ranges 0 to 10, 10 to 20 and 20 to 25.
				for (int i = 0; i < numBatches; i++, startNdx = endNdx) {
					endNdx = startNdx + batchSize;
					// Clamps the last batch to the end of the list.
					endNdx = Math.min(endNdx, indexables.size());
					List<Indexable> sub = indexables.subList(startNdx, endNdx);
					Indexable[] subArray = new Indexable[sub.size()];
					subArray = sub.toArray(subArray);
					Task<Void> updTask = FirebaseAppIndex.getInstance().update(subArray);
					updTask.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							Utils.log("AppIndexService", "onFailure: " + e, 5);
						}
					});
					tasks.add(updTask);
				}
				// whenAll completes once every batch task has finished and fails if any of them
				// failed.
				Task<Void> batchTask = Tasks.whenAll(tasks);
				batchTask.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Utils.log("AppIndexService", "onFailure: " + e, 5);
					}
				});
				try {
					// Blocks the worker thread for up to two minutes; a failure, interrupt or
					// timeout is only logged, and the messages are still saved as indexed.
					Tasks.await(batchTask, 2, TimeUnit.MINUTES);
				} catch (ExecutionException e) {
					Utils.log("AppIndexService", "splitAndUpdate: " + Log.getStackTraceString(e), 5);
				} catch (InterruptedException e) {
					Utils.log("AppIndexService", "splitAndUpdate: " + Log.getStackTraceString(e), 5);
				} catch (TimeoutException e) {
					Utils.log("AppIndexService", "splitAndUpdate: " + Log.getStackTraceString(e), 5);
				}
				// Saves the cleared flags of every message taken in this run, deleted ones
				// included.
				Diablo1DatabaseHelper.getInstance().updateMessages(messages);
				Utils.logTiming(startTime, AppIndexService.class.getSimpleName() + ".indexAllMessages()");
			}
		}

		//see if we have more
		long count = Diablo1DatabaseHelper.getInstance().getMessagesToIndexQuery().count();
		// A new request with no action is enqueued under the same unique name, ten seconds out, so
		// runs keep chaining until no message is flagged.
		if (count > 0) {
			scheduleIndexWork(null);
		}

		return new Result.Success();
	}

	@Override
	public void onStopped() {

	}

	/**
	 * Joins the fixed base, the item type and the id with slashes; type "user" and id "u1" give
	 * the base followed by /user/u1.
	 */
	public static String buildIndexUrl(String itemType, String itemId) {
		return String.format("%s/%s/%s", "http://index.chat.example", itemType, itemId);
	}

	/**
	 * Schedules the indexing work, replacing any pending one.
	 */
	public static void scheduleIndexWork(@Nullable String action) {
		// A null action, as passed when the worker reschedules itself, sends doWork down the
		// busy-check path.
		Data inputData = new Data.Builder()
			.putString("action", action)
			.build();
		OneTimeWorkRequest appIndexServiceWorkRequest =
			new OneTimeWorkRequest.Builder(AppIndexService.class)
				.setInputData(inputData)
				.setInitialDelay(10L, TimeUnit.SECONDS)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
				.build();

		// REPLACE under the shared name leaves at most one pending indexing request: scheduling
		// again discards the earlier one and starts a new ten second delay.
		WorkManagerImpl.getInstance(GlideApplication.applicationContext)
			.enqueueUniqueWork(TAG_APP_INDEXING_JOB, ExistingWorkPolicy.REPLACE,
				appIndexServiceWorkRequest);

	}

	/**
	 * Schedules the indexing work when Firebase App Indexing asks for an index update.
	 */
	public static class AppIndexingUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Only the update-index action schedules work, and its action string is passed on
				// so doWork flags all messages.
				if ("com.google.firebase.appindexing.UPDATE_INDEX".equals(intent.getAction())) {
					scheduleIndexWork(intent.getAction());
				}
			}
		}
	}
}
