/*
 * Takes incoming GlideMessage and GlideThread objects and decides how to surface each one. A map
 * keyed by message id or thread id drops repeats seen in the last 37 minutes. New items are
 * forwarded to registered MessagesObserver instances. A message with no observers and status -1,
 * or a thread with no observers, becomes a system notification through GlideNotificationService,
 * except that pending chats are logged and not shown. Notifications and matching wear
 * notifications are cancelled with a request code of threadId + 2000.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.MessagesObserver;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.wear.WearDataIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlideNotificationManager {

    private static volatile GlideNotificationManager instance = null;
    private static final Object instanceLock = new Object();
    private final Context context;
    /**
     * Registering any observer switches delivery from system notifications to observer callbacks.
     */
    private final ArrayList<MessagesObserver> observers = new ArrayList<>();

    /**
     * Keeps the timestamp that pruneOldMessages compares against.
     */
    private class GlideMessageHolder {
        private final long timestamp;

        public GlideMessageHolder(String glideMessageId, long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Message ids and thread ids share this map, keyed by the id string.
     */
    private final ConcurrentHashMap<String, GlideMessageHolder> messageHolders = new ConcurrentHashMap<>();

    private GlideNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * Drops entries older than 37 minutes. With now = 10,000,000 ms the cutoff is 7,780,000, so an
     * entry stamped 7,000,000 is removed and one stamped 8,000,000 is kept.
     */
    private void pruneOldMessages() {
        long thirtySevenMinutesAgo = System.currentTimeMillis() - 2220000L; // 37 minutes in milliseconds
        Iterator it = messageHolders.entrySet().iterator();

        while( it.hasNext() ) {
            Map.Entry<String, GlideMessageHolder> pair = (Map.Entry<String, GlideMessageHolder>) it.next();
            if( pair.getValue().timestamp - thirtySevenMinutesAgo < 0 ) {
                it.remove();
            }
        }
    }

    /**
     * Stores the application context rather than the caller's context. The double-checked lock
     * builds the instance only once.
     */
    public static GlideNotificationManager getInstance( Context context ) {
        if( instance == null ) {
            synchronized( instanceLock ) {
                if( instance == null ) {
                    instance = new GlideNotificationManager( context.getApplicationContext() );
                }

                instanceLock.notifyAll();
            }
        }

        return instance;
    }

    /**
     * Cancels the notifications shown for the given thread.
     */
    public void cancelNotificationsForThread( long threadId ) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from( this.context );

        // The id is cast to int before 2000 is added, so thread 5 maps to 2005. This matches
        // getRequestCode, and the same code dismisses the wear copy.
        int notifyCode = (int) threadId + 2000;
        notificationManager.cancel( notifyCode );

        String log = "cancelled notifications for thread in DB row: " + threadId + " (requestCode=" + notifyCode + ")";
        Utils.log( "GlideNotificationManager", log, 2 );

        // Dismiss the notification on the wear device
        WearDataIntentService.startDismissNotification( notifyCode );
    }

    public void cancelAllNotifications() {
        // With -1 this cancels the single notification with code 1999.
        cancelNotificationsForThread( -1 );
    }

    public void handleNotification( Object notification ) {
        // Returns early when there is no auth token and a context exists.
        if( (SharedVariables.getAuthToken( this.context ) == null) && (this.context != null) ) {
            Utils.log( "GlideNotificationManager",
                       "We got a notification before we finished " +
                               "setting up an account, no way we won't process " +
                               "it because it's fat and we're on a diet.",
                       3 );
            return;
        }

        // Pruning on every call keeps the duplicate check limited to the last 37 minutes.
        pruneOldMessages();

        // While either flag is set, every incoming item is dropped.
        if( SharedPrefsManager.getInstance().isLimbo() || SharedPrefsManager.getInstance().isShouldLogoutAfterNumberChange() ) {
            Utils.log( "GlideNotificationManager",
                       "not notifying user about anything until re-login since number has changed",
                       2 );
            return;
        }

        if( notification instanceof GlideMessage ) {
            GlideMessage glideMessage = (GlideMessage) notification;

            if( TextUtils.isEmpty( glideMessage.getThreadId() ) ) {
                Utils.log( "GlideNotificationManager",
                           "notifyAllObservers() not notifying about this message:" + glideMessage.toString(),
                           5 );
                return;
            }

            // Clears the cached entry for this thread id before the message is handled.
            Diablo1DatabaseHelper.getInstance().threadIdCache.remove( glideMessage.getThreadId() );

            Utils.log( "GlideNotificationManager",
                       "handleMessage with messageId: " + glideMessage.getMessageId(),
                       2 );

            final String glideMessageId = glideMessage.getMessageId();

            // If observers is empty, we should trigger a notification & not waste too much time
            if( !messageHolders.containsKey( glideMessageId ) || glideMessage.shouldForceNotify() ) {
                messageHolders.put( glideMessageId, new GlideMessageHolder( glideMessageId, glideMessage.getTimestamp() ) );

                // Clean up the hashmap when it gets too big
                if( messageHolders.size() > 100 ) {
                    pruneOldMessages();
                }

                // When observers are empty and the status is not -1, the else loop runs over
                // nothing, so no notification is shown.
                if( this.observers.isEmpty() &&
                        glideMessage.getStatus().intValue() == -1 ) {
                    // System messages and messages sent by this user never produce a notification.
                    if( !glideMessage.getMessageType().equals( "system" ) &&
                            !glideMessage.getSenderGlideId().equals( GlideApplication.getMyGlideId() ) ) {
                        Boolean isThreadAccepted =
                                Diablo1DatabaseHelper.getInstance().isThreadAccepted( glideMessage.getThreadId() );

                        // Only an explicit false (a pending chat) suppresses the notification. A
                        // null result from the database still notifies.
                        if( isThreadAccepted != null && !isThreadAccepted ) {
                            GlideLogger.getInstance().logNotificationEvent(
                                    GlideLoggerConsts.
                                            kinesis_message_transactions
                                            .KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                                    glideMessage.getMessageId(),
                                    glideMessage.getContentType(),
                                    0.0,
                                    glideMessage.getThreadId(),
                                    glideMessage.getSenderGlideId(),
                                    KinesisMessageTransactions409NotificationDisplayType.IGNORED_PENDING );

                            Utils.log( "GlideNotificationManager",
                                       "createNotification() not showing notification for pending chat",
                                       5 );
                        } else {

                            GlideNotificationService.notifyNewMessage( glideMessage );

                        }
                    }
                } else {
                    for( MessagesObserver observer : observers ) {
                        observer.onMessagesChanged( glideMessage );
                    }
                }

                if( GlideApplication.hasWearPackage ) {
                    Utils.log( "GlideNotificationManager",
                               "Found wear package! sending message update",
                               0 );
                    // The wear update skips system and silent messages, and messages in a thread
                    // marked not accepted.
                    if( !glideMessage.getMessageType().equals( "system" ) &&
                            !glideMessage.isSilent() ) {
                        Boolean isThreadAccepted =
                                Diablo1DatabaseHelper.getInstance().isThreadAccepted( glideMessage.getThreadId() );
                        // The wear update is sent unless the thread is pending.
                        if( isThreadAccepted == null || isThreadAccepted ) {
                            WearDataIntentService.startSendNewMsgUpdate( glideMessage.toWearMessage( null ) );
                        }
                    }
                }
            }
        } else if( notification instanceof GlideThread ) {
            GlideThread glideThread = (GlideThread) notification;

            Utils.log( "GlideNotificationManager",
                       "handleThread with thread id: " + glideThread.getThreadId(),
                       2 );

            // Threads use their thread id as the map key and their last-update time as the holder
            // timestamp. There is no forced path for threads.
            final String glideMessageId = glideThread.getThreadId();

            // If observers is empty, we should trigger a notification & not waste too much time
            if( !messageHolders.containsKey( glideMessageId ) ) {
                // The id is recorded even when the invitation is ignored below, so a repeat within
                // 37 minutes is skipped too.
                messageHolders.put( glideMessageId, new GlideMessageHolder(
                        glideMessageId, glideThread.getDateLastUpdatedMs() ) );

                if( TextUtils.isEmpty( glideThread.getGlideIdOfInvitor() ) ) {
                    Utils.log( "GlideNotificationManager",
                               "ignoring notification since GlideIdOfInvitor is empty " +
                                       glideThread.toString(),
                               4 );
                } else if( this.observers.isEmpty() ) {
                    GlideNotificationService.notifyThreadInvitation( glideThread, glideThread.getGlideIdOfInvitor() );
                } else {
                    for( MessagesObserver observer : observers ) {
                        observer.onMessagesChanged( glideThread );
                    }
                }
            }
        }
    }

    /**
     * Duplicates are not added, so each observer receives each item once.
     */
    public void addObserver( MessagesObserver observer ) {
        if( !observers.contains( observer ) ) {
            observers.add( observer );
        }
    }

    public void removeObserver( MessagesObserver observer ) {
        if( observers.contains( observer ) ) {
            observers.remove( observer );
        }
    }

    /**
     * Same formula as cancelNotificationsForThread. For example, thread 12 maps to 2012.
     */
    public static int getRequestCode( long threadId ) {
        return (int) threadId + 2000;
    }
}
