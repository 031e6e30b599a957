/*
 * Keeps a newest-first list of pending chat notifications in memory, saves it to an app-private
 * file, and supplies the entries, counts and summary text for an inbox-style notification.
 * Messages, threads and push events become QueuedNotification entries, and each entry builds its
 * display text once, at creation, from the local database and string resources. Before saving,
 * enqueue merges an entry into an existing one, replaces an older one, or adds it at the front,
 * depending on its type. All access to the list goes through its own lock. The file is read
 * lazily, only while the list is empty and not yet loaded, and every change posts a background job
 * that writes a snapshot of the whole list.
 */
package com.ixbeto.glideapp.model;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.GlideNotificationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class QueuedNotificationManager {
  public static final String TAG = "QueuedNotificationManager";
  /**
   * Upper bound on how many entries getNotifications returns.
   */
  public static final int MAX_INBOX_LINES = 7;
  public static final String FILE_NAME = "queued_notification_list";

  /**
   * Created eagerly, so getInstance needs no locking.
   */
  private static QueuedNotificationManager instance = new QueuedNotificationManager();
  /**
   * Index 0 is always the newest entry, because every insertion or merge places its entry at the
   * front. Compound operations such as iterating, or checking and then modifying, must hold the
   * lock on this list; the synchronized wrapper alone does not cover them.
   */
  private final List<QueuedNotification> queue = Collections.synchronizedList(new ArrayList<QueuedNotification>(70));
  /**
   * Becomes true after a successful read of the file, or once the file is found not to exist.
   * After a failed read it stays false, so the next enqueue or getNotifications on an empty list
   * tries again.
   */
  private volatile boolean loaded = false;
  /**
   * One shared Runnable, so each post of it writes whatever the list holds when the job runs, not
   * when it was posted.
   */
  private final Serializer serializer = new Serializer();

  /**
   * Writes the whole list to FILE_NAME, replacing the previous contents. Errors are logged and not
   * retried; the next scheduleSave writes again.
   */
  private class Serializer implements Runnable {
    @Override
    public void run() {
      long start = System.nanoTime();
      List<QueuedNotification> queueTooSave;
      // Copies the list under the lock so that slow file I/O runs without blocking threads that
      // enqueue or read.
      synchronized (queue) {
        queueTooSave = new ArrayList<>(queue);
      }
      Utils.log("QueuedNotificationManager.Serializer", "started serialization process", Log.VERBOSE);
      FileOutputStream os = null;
      ObjectOutputStream oos = null;
      try {
        File listFile = new File(GlideApplication.applicationContext.getFilesDir(), FILE_NAME);
        os = new FileOutputStream(listFile);
        oos = new ObjectOutputStream(os);
        // Each element is written through QueuedNotification.writeObject, so the file layout
        // follows that method's field order.
        oos.writeObject(queueTooSave);
      } catch (FileNotFoundException e) {
        Utils.log(TAG + ".Serializer", Log.getStackTraceString(e), Log.INFO);
      } catch (IOException e) {
        Utils.log(TAG + ".Serializer", Log.getStackTraceString(e), Log.INFO);
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
            Utils.log(TAG + ".Serializer", Log.getStackTraceString(e), Log.INFO);
          }
        }
        if (oos != null) {
          try {
            oos.close();
          } catch (IOException e) {
            Utils.log(TAG + ".Serializer", Log.getStackTraceString(e), Log.INFO);
          }
        }
        Utils.logTiming(start, TAG + ".Serializer");
      }
    }
  }

  /**
   * @return a boolean to indicate if the notification should be 'absorbed' into the "Pending Chat" notification.
   */
  private boolean mergeIntoPendingChat(QueuedNotification notification) {
    int length = queue.size();
    for (int i = 0; i < length; i++) {
      QueuedNotification candidate = queue.get(i);
      if (candidate.type == NotificationType.PENDING_CHAT) {
        candidate.timestamp = notification.timestamp;
        candidate.count +=1;
        candidate.notificationText = GlideApplication.applicationContext.getString(R.string.new_pending_chat_message, candidate.count); // update message and count
        queue.remove(i);
        queue.add(0, candidate);
        return true;
      }
    }
    return false;
  }

  /**
   * Removes every entry of the given type and saves only if something was removed. If the list is
   * then empty, the notification manager is asked to cancel with -1L. The emptiness check and the
   * save run outside the lock.
   */
  private void removeByType(NotificationType type) {
    boolean changed = false;

    synchronized (queue) {
      if (queue.isEmpty()) {
        return;
      }

      Iterator<QueuedNotification> iterator = queue.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().type == type) {
          iterator.remove();
          changed = true;
        }
      }
    }

    if (changed) {
      if (queue.isEmpty())
        GlideNotificationManager.getInstance(GlideApplication.applicationContext).cancelNotificationsForThread(-1L);
      scheduleSave();
    }
  }

  // Method loads the serialized queue from the file system
  //  Should only be run when the queue is empty
  private void loadFromDisk() {
    synchronized (queue) {
      queue.clear();
      FileInputStream is = null;
      ObjectInputStream ois = null;
      try {
        File listFile = new File(GlideApplication.applicationContext.getFilesDir(), FILE_NAME);
        if (listFile.exists()) {
          is = GlideApplication.applicationContext.openFileInput(FILE_NAME);
          ois = new ObjectInputStream(is);
          //noinspection unchecked
          queue.addAll((List<QueuedNotification>) ois.readObject());
          loaded = true;
        } else {
          loaded = true;
          return;
        }
      } catch (IOException e) {
        Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
      } catch (ClassNotFoundException e) {
        Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
          }
        }
        if (ois != null) {
          try {
            ois.close();
          } catch (IOException e) {
            Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
          }
        }
      }
    }
  }

  /**
   * Push payload types read under the PUSH_TYPE_KEY field. This class only tests IS_LISTENING, in
   * the push-event constructor.
   */
  public interface PushTypes {
    String PUSH_TYPE_KEY = "apnType";
    int NEW_MESSAGE = 1;
    int MISSED_MESSAGE = 2;
    int RETURNING_USER = 3;
    int USER_JOIN = 4;
    int IS_WATCHING = 5;
    int THREAD_CHANGE = 6;
    int REMOTE_ACTIVATION = 7;
    int MESSAGE_UPDATE = 8;
    int LIMBO_USER = 11;
    int READ_RECEIPT = 12;
    int TOKEN_CONFIRMATION = 14;
    int IS_LISTENING = 16;
    int PENDING_CHAT = 10;
    int MEDIA_RESTORE = 19;
    int KICKED_OUT = 20;
  }

  public static QueuedNotificationManager getInstance() {
    return instance;
  }

  private QueuedNotificationManager() {}

  /**
   * Applies the merge rules under the lock, then always schedules a save, even when the new entry
   * was absorbed into an existing one.
   */
  private void enqueue(QueuedNotification queuedNotification) {
    synchronized (queue) {
      if (queue.isEmpty() && !loaded) {
        // Load the serialized list first so the next save keeps the entries already on disk.
        loadFromDisk();
      }
      if (queue.size() == 0) {
        queue.add(queuedNotification);
      } else if (queuedNotification.type == NotificationType.PENDING_CHAT) {
        if (!mergeIntoPendingChat(queuedNotification)) {
          queue.add(0, queuedNotification);
        }
      } else if (queuedNotification.type == NotificationType.OTHER) {
        // Handle the special case - Generic notifications - eliminate all but the latest
        int length = queue.size();
        for (int i = 0; i < length; i++) {
          QueuedNotification candidate = queue.get(i);
          if (candidate.type == NotificationType.OTHER && candidate.threadId.equals(queuedNotification.threadId)) {
            queue.remove(i);
            break; // There should be only one ever
          }
        }
        queue.add(0, queuedNotification);
      } else {
        // Here the new entry is TEXT, PICTURE, VIDEO, AUDIO or NAME. Only the newest entry is
        // compared, and merging applies only to PICTURE, VIDEO and AUDIO from the same sender in
        // the same thread. For example, a third picture from sender S in thread T, arriving right
        // after two, changes the front entry's count from 2 to 3. A picture from someone else in
        // between starts a new entry.
        QueuedNotification newest = queue.get(0);
        boolean mergeThreads = (
                newest.type != NotificationType.TEXT
                && newest.type != NotificationType.OTHER
                && newest.type != NotificationType.NAME
                && newest.type == queuedNotification.type
                && newest.threadId.equals(queuedNotification.threadId)
                && newest.senderId.equals(queuedNotification.senderId));
        if (mergeThreads) {
          newest.count++;
          newest.timestamp = queuedNotification.timestamp;
          newest.refreshText();
        } else {
          queue.add(0, queuedNotification);
        }
      }
      scheduleSave();
    }
  }

  // Write the Queued Notification List to the file system
  private void scheduleSave() {
    // Only posts the job; the write happens later on the application's background handler thread.
    GlideApplication.getBackgroundHandler().post(serializer);
  }

  /**
   * The caller must hold the lock on queue. Each entry whose message is stored locally with a seen
   * state of 0 or more is reported through AppInfo and removed. The removal is not saved here.
   */
  private void removeAlreadySeen() {
    Iterator<QueuedNotification> iterator = queue.iterator();
    while (iterator.hasNext()) {
      QueuedNotification notification = iterator.next();
      GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(notification.messageId);
      if (message != null && message.getSeenState() >= 0) {
          AppInfo.reportDevInfoWithLogs(
              GlideApplication.applicationContext,
              "Showing already seen notifications - ANDROID-7685",
              false,
              null,
              notification.toString());
          iterator.remove();
      }
    }
  }
  
  /**
   * add a new notification to the queue.
   *
   * @return the new QueuedNotification instance.
   */
  public QueuedNotification addNotification(String messageId, String threadId, int apnType) {
    QueuedNotification queuedNotification = null;
    try {
      queuedNotification = new QueuedNotification(messageId, threadId, apnType);
      enqueue(queuedNotification);
    } catch (NullPointerException e) {
      Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
    }
    return queuedNotification;
  }

  public QueuedNotification addMessage(@NonNull GlideMessage message) {
    QueuedNotification queuedNotification = new QueuedNotification(message);
    enqueue(queuedNotification);
    return queuedNotification;
  }

  public QueuedNotification addThread(@NonNull GlideThread thread) {
    QueuedNotification queuedNotification = new QueuedNotification(thread);
    enqueue(queuedNotification);
    return queuedNotification;
  }

  /**
   * The emptied list is saved right away, which overwrites the file with an empty list. loaded is
   * left as it is.
   */
  public void clear() {
    synchronized (queue) {
      queue.clear();
    }
    scheduleSave();
  }

  public void removeOtherNotifications() {
    removeByType(NotificationType.OTHER);
  }

  /**
   * Removes every entry with this message id and, if the list becomes empty, cancels through the
   * notification manager the same way removeByType does.
   */
  public void removeByMessageId(@NonNull String messageId) {
    boolean changed = false;
    synchronized (queue) {
      if (queue.isEmpty()) {
        return;
      }
      Iterator<QueuedNotification> iterator = queue.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().messageId.equals(messageId)) {
          iterator.remove();
          changed = true;
        }
      }
    }

    if (changed) {
      if (queue.isEmpty())
        GlideNotificationManager.getInstance( GlideApplication.applicationContext).cancelNotificationsForThread(-1L);

      scheduleSave();
    }
  }

  /**
   * Unlike removeByMessageId, this never cancels shown notifications; it only saves when something
   * was removed.
   */
  public void removeByThreadId(@NonNull String threadId) {
    boolean changed = false;
    synchronized (queue) {
      if (queue.isEmpty()) {
        return;
      }
      Iterator<QueuedNotification> iterator = queue.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().threadId.equals(threadId)) {
          iterator.remove();
          changed = true;
        }
      }
    }
    if (changed) {
      scheduleSave();
    }
  }

  /**
   * Clears pending chats in the database as well as in the list, so a later message from that
   * thread is not tagged pending again.
   */
  public void removePendingChat() {
    removeByType(NotificationType.PENDING_CHAT);
    Diablo1DatabaseHelper.getInstance().clearPendingChats();
  }

  /**
   * Drops entries already seen before counting, and loads from disk only if the list is still
   * empty and not loaded. Then it copies the newest entries, at most seven. For example, with 10
   * entries it returns indexes 0 to 6. The returned array is separate from the list, but its
   * elements are the same live objects.
   */
  public QueuedNotification[] getNotifications() {
    QueuedNotification[] output;
    synchronized (queue) {
      removeAlreadySeen();
      int length = queue.size();
      if (length == 0 && !loaded) {
        // If the queue is empty but the serialized list hasn't been loaded then load the serialized list.
        loadFromDisk();
        length = queue.size();
      }
      // get the 7 newest notifications as an array.
      length = Math.min(MAX_INBOX_LINES, length);
      if (length == 0) {
        return new QueuedNotification[0];
      }
      output = new QueuedNotification[length];
      queue.subList(0, length).toArray(output);
    }
    return output;
  }

  /**
   * Formats the summary with the total message count and the number of distinct threads, leaving
   * OTHER entries out of both. For example, PICTURE count 3 in thread A and TEXT count 1 in thread
   * B give 4 and 2. An empty string means there is nothing to summarise.
   */
  public CharSequence getSummaryText() {
    int messageCount = getEncapsulatedCount();
    if (messageCount == 0) {
      return "";
    }
    Set<String> threads = new HashSet<>(queue.size());
    synchronized (queue) {
      for (QueuedNotification queuedNotification : queue) {
        if (queuedNotification.type != NotificationType.OTHER) {
          threads.add(queuedNotification.threadId);
        }
      }
    }
    int threadCount = threads.size();
    if (threadCount == 0) {
      return "";
    }
    return GlideApplication.applicationContext.getString(R.string.inbox_style_new_messages_summary, messageCount, threadCount);
  }

  /**
   * Returns the one thread id shared by every entry, or an empty string when the list is empty or
   * mixes threads. For example, [A, A] gives A, while [A, A, B] resets to empty at B and stops.
   */
  public String getCommonThreadId() {
    String common = "";
    synchronized (queue) {
      for (QueuedNotification notification : queue) {
        if (common.equals(notification.threadId)) {
          continue;
        } else if (!TextUtils.isEmpty(common)) {
          common = "";
          break;
        } else {
          common = notification.threadId;
        }
      }
    }
    return common;
  }

  /**
   * Sums count over all entries except OTHER. For example, PICTURE count 3 plus TEXT count 1 plus
   * one OTHER gives 4.
   */
  public int getEncapsulatedCount() {
    int result = 0;
    synchronized (queue) {
      for (QueuedNotification queuedNotification : queue) {
        if (queuedNotification.type == NotificationType.OTHER) {
          continue;
        }
        result += queuedNotification.count;
      }
    }
    return result;
  }

  public enum NotificationType {
    // code must match the ordinal: it is written to the queue file and read back through values().
    OTHER(0), VIDEO(1), TEXT(2), PICTURE(3), PENDING_CHAT(4), NAME(5), AUDIO(6);

    int code;
    NotificationType(int code) {
      this.code = code;
    }
  }

  /**
   * Serialized only through the custom writeObject and readObject below, so the format depends on
   * their field order and not on default serialization.
   */
  public static class QueuedNotification implements Serializable {
    private static final long serialVersionUID = 0L;

    String messageId;
    String threadId;
    String senderId;
    /**
     * Number of messages this entry stands for; it starts at 1 and is raised only by merges.
     */
    int count;
    long timestamp;
    NotificationType type;
    String notificationText;

    /**
     * create a new QueuedNotification from a fully populated GlideMessage instance.
     */
    public QueuedNotification(GlideMessage message) {
      messageId = message.getMessageId();
      threadId = message.getThreadId();
      senderId = message.getSenderId();
      count = 1;
      timestamp = message.getTimestamp();

      NotificationType type_n = NotificationType.OTHER;
      if (Diablo1DatabaseHelper.getInstance().getThread(threadId).hasPendingTag()) {
        type_n = NotificationType.PENDING_CHAT;
      } else {
        String messageType = message.getType();
        if (messageType != null) {
          if (messageType.equals("picture")) {
            type_n = NotificationType.PICTURE;
          } else if (message.isVideo()) {
            type_n = NotificationType.VIDEO;
          } else if (message.isAudio()) {
            type_n = NotificationType.AUDIO;
          } else if (messageType.equals("text")) {
            type_n = NotificationType.TEXT;
          } else if (messageType.equals("name")) {
            type_n = NotificationType.NAME;
          }
        }
      }
      type = type_n;
      Resources res = GlideApplication.applicationContext.getResources();
      String notification_1 = null;

      GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(senderId);
      GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(message.getThreadId());
      String samplerName = sender.getFullName(GlideApplication.applicationContext);
      // A group chat adds its title in parentheses after the sender's name, for example "Ann
      // (Team)". A one-to-one chat uses the name alone.
      String groupName = (thread.isOneToOne()) ? "" : new StringBuilder(" (").append(thread.getDisplayTitle()).append(")").toString();
      String name = samplerName + groupName;
      switch (type) {
        case OTHER:
          break;
        case TEXT:
          notification_1 = new StringBuilder(name).append(": ").append(message.getContent()).toString();
          break;
        case VIDEO:
          if (message.isAudio()) {
            notification_1 = res.getString(R.string.tsf_new_notification_audio, name);
          } else {
            notification_1 = res.getString(R.string.tsf_new_notification_video, name);
          }
          break;
        case AUDIO:
          notification_1 = res.getString(R.string.tsf_new_notification_audio, name);
          break;
        case PICTURE:
          notification_1 = res.getString(R.string.tsf_new_notification_picture, name);
          break;
        case PENDING_CHAT:
          notification_1 = res.getString(R.string.new_pending_chat_notification, name);
          break;
        case NAME:
          // A NAME message carries JSON with oldName, newName and isFirstMessage. If newName is
          // missing or the JSON is invalid, no text is set and the generic fallback below is used.
          try {
            JSONObject json = new JSONObject(message.getContent());
            String oldName = json.optString("oldName", "");
            String newName = json.optString("newName", "");
            boolean isFirstMessage = json.optBoolean("isFirstMessage");
            if (!TextUtils.isEmpty(newName)) {
              notification_1 = (isFirstMessage) ? res.getString(R.string.new_name, name, newName) : res.getString(R.string.changed_names, name, oldName, newName);
            }
          } catch (JSONException ignored) {}
          break;
        default:
          Utils.log(TAG, new StringBuilder("invalid message type: [msg: ").append(message.toString()).append(" ]").toString(), Log.DEBUG);
          break;
      }
      // Fallback for OTHER entries and for NAME entries that produced no text, so every entry ends
      // up with some display text.
      if (TextUtils.isEmpty(notification_1))
        notification_1 = res.getString(R.string.new_non_text_message, name);

      notificationText = notification_1;
    }

    /**
     * Used after a merge: the resource is formatted with the sender name and the current count.
     * Unlike the message constructor, a missing thread is tolerated here and simply gives no group
     * suffix.
     */
    private void setTextFromResource(@StringRes int resId) {
      Resources res = GlideApplication.applicationContext.getResources();
      GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(senderId);
      GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
      String samplerName = sender.getFullName(GlideApplication.applicationContext);
      String groupName = (thread == null || thread.isOneToOne()) ? "" :
              new StringBuilder(" (").append(thread.getDisplayTitle()).append(")").toString();
      String name = samplerName + groupName;
      notificationText = res.getString(resId, name, count);
    }

    /**
     * create a new QueuedNotification from a fully populated GlideThread instance.
     */
    public QueuedNotification(GlideThread thread) {
      messageId = "";
      threadId = thread.getThreadId();
      senderId = thread.getGlideIdOfInvitor();
      count = 1;
      timestamp = SystemInfo.getCurrentTime();
      type = NotificationType.OTHER; // Generic thread notifications have distinct handling from non-status thread notifications
      Resources res = GlideApplication.applicationContext.getResources();
      String notification;
      // Thread text is used only for a COMPLETE thread with a known inviter; in any other case the
      // broadcast-failed string is shown.
      if (thread.getStatus() == Diablo1DatabaseHelper.Status.COMPLETE.getValue() && !TextUtils.isEmpty(senderId)) {
        GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(senderId);
        String groupName = thread.getDisplayTitle();
        String samplerName = sender.getFullName(GlideApplication.applicationContext);
        if (TextUtils.isEmpty(groupName)) {
          notification = res.getString(R.string.new_thread_notification_no_group_name, samplerName);
        } else {
          notification = res.getString(R.string.new_thread_notification, samplerName, groupName);
        }
      } else {
        notification = res.getString(R.string.afc_broadcast_failed);
      }
      notificationText = notification;
    }

    /**
     * Uses the first user in the thread's user set as the sender; a HashSet has no defined order,
     * so which user that is depends on the set. If no user is found, sender stays null and the
     * name lookup throws NullPointerException, which addNotification catches.
     */
    public QueuedNotification(@NonNull String messageId, @NonNull String threadId, int apnType) throws NullPointerException {
      this.threadId = threadId;
      this.messageId = messageId;
      HashSet<GlideUser> senders = Diablo1DatabaseHelper.getInstance().getThreadUsers(threadId);
      GlideUser sender = null;
      if (senders.isEmpty()) {
        Utils.log(TAG, "getTargetUser() failed to find a user for threadId " + threadId,
                Log.INFO);
      } else {
        Iterator<GlideUser> iterator = senders.iterator();
        sender = (iterator.hasNext()) ? iterator.next() : null;
      }

      type = NotificationType.OTHER;
      timestamp = SystemInfo.getCurrentTime();
      count = 1;
      String senderName = sender.getFullName(GlideApplication.applicationContext);
      String notification;
      // Any push type other than IS_LISTENING gets the watching text.
      int titleResId = (apnType == PushTypes.IS_LISTENING) ? R.string.push_text_is_listening : R.string.push_text_is_watching;
      notification = GlideApplication.applicationContext.getString(titleResId, senderName);
      notificationText = notification;
      senderId = sender.getGlideId();

      if (senderId == null)
        senderId = "";
    }

    /**
     * Must read fields in exactly the order writeObject writes them. The leading long is read and
     * ignored. The type is rebuilt from its stored code used as an index into values(), so codes
     * and enum order must stay aligned.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.readLong(); // the serialVersionUID
      notificationText = (String) in.readObject();
      messageId = (String) in.readObject();
      threadId = (String) in.readObject();
      senderId = (String) in.readObject();
      count = in.readInt();
      timestamp = in.readLong();
      type = NotificationType.values()[in.readInt()];
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeLong(serialVersionUID);
      out.writeObject(notificationText);
      out.writeObject(messageId);
      out.writeObject(threadId);
      out.writeObject(senderId);
      out.writeInt(count);
      out.writeLong(timestamp);
      // Stores the numeric code rather than the enum name, so renaming a constant keeps old files
      // readable but reordering the constants does not.
      out.writeInt(type.code);
    }

    public String getSenderId() {
      return senderId;
    }

    public String getMessageId() {
      return messageId;
    }

    public String getNotificationText() {
      return notificationText;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public int getCount() {
      return count;
    }

    public String getThreadId() {
      return threadId;
    }

    public NotificationType getType() {
      return type;
    }

    /**
     * Rebuilds plural text after enqueue or mergeIntoPendingChat raises count. TEXT, NAME and
     * OTHER entries keep their original text.
     */
    public void refreshText() {
      switch (type) {
        case PICTURE:
          setTextFromResource(R.string.new_media_messages_picture);
          break;
        case PENDING_CHAT:
          notificationText = GlideApplication.applicationContext.getResources().getString(R.string.new_pending_chat_messages, count);
          break;
        case VIDEO:
          setTextFromResource(R.string.new_media_messages_video);
          break;
        case AUDIO:
          setTextFromResource(R.string.new_media_messages_audio);
        default:
          break;
      }
    }

    @Override
    public String toString() {
      return new StringBuilder("QueuedNotification [mNotificationText=")
          .append(notificationText)
          .append(", mMessageId=")
          .append(messageId)
          .append(", mThreadId=")
          .append(threadId)
          .append(", mGlideIdOfSender=")
          .append(senderId)
          .append(", mNumberOfEncapsulatedMessages=")
          .append(count)
          .append(", mNotificationTimestamp=")
          .append(timestamp)
          .append(", mType=")
          .append(type)
          .append("]").toString();
    }
  }
}
