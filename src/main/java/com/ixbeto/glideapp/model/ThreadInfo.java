/*
 * Keeps the state of one chat thread as the screens see it, both before and after the server has
 * created it. Until a thread id exists, members live in local lists of users and address-book
 * phones. Once setGlideThread adopts a server thread, the id, title and timestamp come from it and
 * members are read from the local database. Group creation, one-to-one creation and renames each
 * send a server request whose reply goes to handleRenameResponse, which adopts the new thread and
 * posts callbacks queued by addOnThreadCreateListener. Type, title and pseudo one-to-one status
 * are derived on demand from whichever state holds.
 */
package com.ixbeto.glideapp.model;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SupBar;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.HistorySyncManager;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadInfo {
    /**
     * Work queued until the server creates the thread; null when nothing is queued, and set back
     * to null once the entries are posted.
     */
    private ArrayList<Runnable> onThreadCreateCallbacks;
    private long threadTimestamp;
    /**
     * Holds getDisplayName's result; the empty string marks it as not yet computed, so a name that
     * resolves to empty is looked up again on every call.
     */
    private String cachedDisplayName;

    public SupBar supBar = null;
    /**
     * Empty or null until a server thread is adopted; many methods branch on it to choose between
     * the local lists and database reads.
     */
    public String threadId = null;
    /**
     * Set from the INTENT_SOURCE extra by the intent constructor; -1 when that extra is missing
     * and for the other constructors.
     */
    private int openIntentSource = -1;

    /**
     * Filled lazily by isPseudoOneToOne; null means not yet computed. Only the one-to-one branch
     * of addUsers resets it.
     */
    private Boolean pseudoOneToOne = null;
    /**
     * Set by createGroupThread and cleared by a reply or by setGlideThread; an error reply leaves
     * it set.
     */
    public boolean isWaitingForGroupCreation = false;
    /**
     * Members of a thread not yet on the server; once threadId is set, getGlideUsers reads the
     * database instead and setGlideThread overwrites this list with that result.
     */
    private List<GlideUser> glideUsers;
    private ArrayList<AddressbookContactPhone> nabContacts;
    private GlideThread glideThread;
    /**
     * customThreadName is the settled title, while pendingThreadName holds a name sent to the
     * server and not yet applied by handleRenameResponse.
     */
    private String customThreadName;
    private String pendingThreadName;


    /**
     * Starts from a single user found by glide id and adopts that user's existing thread when the
     * database has one; an empty id is reported, but construction still goes on.
     */
    public ThreadInfo(String glideId) {
        if (TextUtils.isEmpty(glideId)) {
            AppInfo.reportDevInfoWithLogs(GlideApplication.context, "Got null glideId: " + Log.getStackTraceString(new Throwable()), false, null, null);
        }
        // The lists start empty so no later step sees null; the users list is then replaced by the
        // database lookup.
        this.glideUsers = new ArrayList<GlideUser>(0);
        this.nabContacts = new ArrayList<AddressbookContactPhone>(0);

        Utils.log("ThreadInfo", "ThreadInfo()" + glideId, 0);
        this.cachedDisplayName = "";
        ArrayList<String> glideIds = new ArrayList<String>(1);
        glideIds.add(glideId);
        this.glideUsers = Diablo1DatabaseHelper.getInstance().getUsersByGlideIds(glideIds);
        GlideThread existingThread = Diablo1DatabaseHelper.getInstance().getThreadByGlideId(glideIds.get(0));
        if (existingThread != null) {
            setGlideThread(existingThread);
        }
    }

    /**
     * Wraps a thread that is already known; a null thread is reported to developer info before
     * setGlideThread is called.
     */
    public ThreadInfo(GlideThread glideThread) {
        if (glideThread == null) {
            AppInfo.reportDevInfoWithLogs(GlideApplication.context, "Got null glideThread: " + Log.getStackTraceString(new Throwable()), false, null, null);
        }
        this.glideUsers = new ArrayList<GlideUser>(0);
        this.nabContacts = new ArrayList<AddressbookContactPhone>(0);

        Utils.log("ThreadInfo", "ThreadInfo()" + glideThread, 0);
        this.cachedDisplayName = "";
        setGlideThread(glideThread);
    }

    /**
     * Reads its members from the intent's extras. With selected_thread_id that thread is loaded.
     * Otherwise the selected friends and address-book numbers are resolved, and either a matching
     * existing thread is adopted or group creation is started on the server. Throws
     * IllegalStateException when no members resolve, or when a group with phones has no name.
     * Last, it may watch the lone user's presence, and it logs a thread-entered event.
     */
    public ThreadInfo(Intent intent) throws IllegalStateException {
        this.glideUsers = new ArrayList<GlideUser>(0);
        this.nabContacts = new ArrayList<AddressbookContactPhone>(0);
        Utils.describeIntent("ThreadInfo", "ThreadInfo()", intent, true);
        this.cachedDisplayName = "";

        String threadId = intent.getStringExtra("selected_thread_id");
        ArrayList<String> usersGlideIds = intent.getExtras().getStringArrayList("selected_friends_array");
        ArrayList<String> nabContactsIds = intent.getExtras().getStringArrayList("selected_nab_contacts_array");
        String customThreadName = intent.getStringExtra("custom_thread_name");

        if (!TextUtils.isEmpty(threadId)) {
            this.threadId = threadId;

            // Existence is checked separately from getThreadById; a thread not already in the
            // database is marked as having fetched all of its messages from the server.
            boolean alreadyExisted = Diablo1DatabaseHelper.getInstance().getThreadIfExists(threadId) != null ? true : false;
            GlideThread glideThread = Diablo1DatabaseHelper.getInstance().getThreadById(threadId);
            if(!alreadyExisted) {
                glideThread.setDidFetchAllMessagesFromServer(true);
            }
            setGlideThread(glideThread);
        }
        else {
            if (nabContactsIds != null && !nabContactsIds.isEmpty()) {
                this.nabContacts = (ArrayList<AddressbookContactPhone>) ContactsDatabaseHelper.getInstance().getPhonesByNumbers(nabContactsIds);
            }
            if (usersGlideIds != null && !usersGlideIds.isEmpty()) {
                this.glideUsers = Diablo1DatabaseHelper.getInstance().getUsersByGlideIds(usersGlideIds);
            }

            //sanity check
            if (glideUsers.isEmpty() && nabContacts.isEmpty()) {
                Utils.log("ThreadInfo", "how can I init a thread that has no users in it?!", 4);
                throw new IllegalStateException("cannot init threadInfo with no glideId or phone number");
            }

            // One friend and no phones: the existing thread with that friend is reused if there is
            // one; otherwise nothing is created and getThreadType reports "incomplete".
            if (nabContacts.isEmpty() && usersGlideIds.size() == 1) {
                GlideThread existingThread = Diablo1DatabaseHelper.getInstance().getThreadByGlideId(usersGlideIds.get(0));
                if (existingThread != null) {
                    setGlideThread(existingThread);
                }
            } else if (nabContacts.isEmpty() && !glideUsers.isEmpty()) {
                GlideThread existingThread = Diablo1DatabaseHelper.getInstance().getThreadByGlideIds(usersGlideIds);
                if (existingThread != null) {
                    setGlideThread(existingThread);
                    // No requested name keeps the existing title, a different one sends a rename
                    // through changeThreadName, and an equal one is stored without any request.
                    if (TextUtils.isEmpty(customThreadName)) {
                        this.customThreadName = existingThread.getDisplayTitle();
                    } else if (!existingThread.getDisplayTitle().equals(customThreadName)) {
                        changeThreadName(customThreadName);
                    } else {
                        this.customThreadName = customThreadName;
                    }
                } else {
                    int openIntentSource= intent.getExtras() != null?intent.getIntExtra("INTENT_CREATE_GROUP_SOURCE",-1):-1;
                    createGroupThread(customThreadName, usersGlideIds,nabContactsIds, openIntentSource);
                }
            } else {//the only remaining possibility is group thread that is created without glide-thread server id
                // Reached only with phones present. Two or more members need a name before the
                // group is requested; a lone phone sends nothing, and getThreadType reports
                // "pseudo".
                int numberOfUsers = glideUsers.size() + nabContacts.size();
                if (numberOfUsers > 1) {
                    if (TextUtils.isEmpty(customThreadName)) {
                        throw new IllegalStateException("cannot init groupchat ThreadInfo with no threadId and no group name");
                    }
                    int openIntentSource= intent.getExtras() != null?intent.getIntExtra("INTENT_CREATE_GROUP_SOURCE",-1):-1;
                    createGroupThread(customThreadName, usersGlideIds,nabContactsIds, openIntentSource);
                }
            }
        }

        // Event code for the thread-entered log: 1 for one-to-one, 2 for group, and 3 for pseudo
        // or for any thread whose pseudoOneToOne is already true. An empty type gives -1, and any
        // other type, such as "incomplete", keeps 4.
        int code = 4;
        ArrayMap<String, Object> data = new ArrayMap<>(1);
        String type=getThreadType();
        if(pseudoOneToOne==null || !pseudoOneToOne){
            if(TextUtils.isEmpty(type)) code=-1;
            else if(type.equals("group")) code=2;
            else if(type.equals("oneToOne")) code=1;
            else if(type.equals("pseudo")) code=3;
        }
        else{
            code=3;
        }
        // A non-group with one user whose last-seen time is older than the cutoff below registers
        // a presence callback. When a status arrives and the walkie-talkie fragment still shows
        // this thread id, that fragment refreshes.
        if(!isGroup() && glideUsers.size()==1) {
            // 72 hours
            long now=SystemInfo.getCurrentTimeMillis()-259200000L;
            if (glideUsers.get(0).getDateLastSeenMs() < now) {
                // Captured now, so the callback compares against the id at construction time; a
                // null id never matches, and no refresh happens.
                final String currentThreadId = ThreadInfo.this.threadId;
                PresenceManager.getInstance().addStatusCallback(glideUsers.get(0), new PresenceManager.UserStatusCallback() {
                    @Override
                    public void onUserStatus(GlideUser user) {
                        if (user != null && VideoManager.getInstance().getWalkieTalkieFragment() != null) {
                            ThreadInfo threadInfoInUse = VideoManager.getInstance().getWalkieTalkieFragment().threadInfo;
                            if (currentThreadId != null && threadInfoInUse != null && currentThreadId.equals(threadInfoInUse.threadId)) {
                                VideoManager.getInstance().getWalkieTalkieFragment().refreshCurrentThread();
                            }
                        }
                    }
                });
            }
        }
        data.put("threadId",this.threadId);

        // openIntentSource is overwritten only when the intent has extras; otherwise it stays -1
        // and no source goes into the log data.
        if(intent.getExtras()!=null){
            openIntentSource = intent.getIntExtra("INTENT_SOURCE",-1);
            data.put("source",openIntentSource);
        }
        GlideLogger.getInstance().logClientEventWithData(GlideLoggerConsts.client_events.CLIENT_EVENTS_130000_ENTERED_THREAD.getCode(), code, data);
    }

    /**
     * Requests a named group when glide ids and phone numbers together number at least two; with
     * fewer it returns at once, with no request and no state change. Until the reply, the name is
     * held as both custom and pending, so getCustomizedTitle can show it.
     */
    public void createGroupThread(String customThreadName, ArrayList<String> glideIds, ArrayList<String> nabIds, int openIntentSource) {
        int memberCount=0;
        if(glideIds!=null){
            memberCount+=glideIds.size();
        }
        if(nabIds!=null){
            memberCount+=nabIds.size();
        }
        if(memberCount<2){
            return;//group must have at LEAST two members
        }
        // Both outcomes go through the shared handlers, so creation and renames update this object
        // the same way.
        GlideListener glideListener = new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                handleRenameResponse(ThreadInfo.this,response,getRequest());
            }
        };
        GlideErrorListener error = new GlideErrorListener() {
            @Override
            public void onError(VolleyError arg0) {
               handleRenameError(ThreadInfo.this,arg0);
            }
        };
        // Set before the request goes out, so the state is in place whenever the reply arrives.
        this.isWaitingForGroupCreation = true;
        this.customThreadName = customThreadName;
        this.pendingThreadName = customThreadName;
        GlideVolleyServer.getInstance().requestCreateThread("name", customThreadName, glideIds,nabIds, openIntentSource,glideListener, error);
    }

    /**
     * A one-to-one chat opened for a friend or an address-book number that has no thread yet (a
     * video voicemail): the server makes the thread, the number's one for a person not yet a user.
     */
    public void createOneToOneThread(ArrayList<String> glideIds, ArrayList<String> nabIds, int openIntentSource) {
        GlideListener glideListener = new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                handleRenameResponse(ThreadInfo.this, response, getRequest());
            }
        };
        GlideErrorListener error = new GlideErrorListener() {
            @Override
            public void onError(VolleyError arg0) {
                handleRenameError(ThreadInfo.this, arg0);
            }
        };
        // With an empty pending name, handleRenameResponse titles the created thread with the
        // empty string.
        this.pendingThreadName = "";
        GlideVolleyServer.getInstance().requestCreateThread("name", "", glideIds, nabIds, openIntentSource, glideListener, error);
    }

    /**
     * Reply handler shared by create and rename requests. A group thread gets the pending name as
     * its title, and the sender, old name and new name are added to the request's post JSON. When
     * the reply carries a threadId, that thread is loaded, titled and adopted, the message the
     * reply names is removed, and the reply goes to handleThreadSync. Last, the waiting flag is
     * cleared and any queued callbacks are posted.
     */
    static void handleRenameResponse(ThreadInfo instance, JSONObject responseJson, GlideRequest forRequest) {

        String customThreadName = instance.pendingThreadName;
        // Read before setTitle below, so a rename records the title it replaced; with no thread
        // yet it is the empty string.
        String oldName = instance.glideThread != null ? instance.glideThread.getDisplayTitle() : "";

        if (instance.glideThread != null && instance.glideThread.getType().equals("group")) {
            instance.glideThread.setTitle(instance.pendingThreadName);
            instance.pendingThreadName = "";
        }

        try {
            // A JSON failure here is only logged, and the rest of the handling still runs.
            JSONObject postJson = forRequest.getPostJson();
            postJson.put("senderId", GlideApplication.getMyGlideId());
            postJson.put("oldName", oldName);
            postJson.put("newName", customThreadName);
        } catch (JSONException e) {
            Utils.log("ThreadInfo", Log.getStackTraceString(e), 4);
        }


        // optString gives the empty string when threadId is absent, so a reply without one skips
        // adoption and the database sync.
        String threadId = responseJson.optString("threadId");
        if (!TextUtils.isEmpty(threadId)) {
            GlideThread newThread = Diablo1DatabaseHelper.getInstance().getThreadById(threadId);
            // Uses the name captured on entry, since the group branch above may have cleared pendingThreadName.
            newThread.setTitle(customThreadName);
            instance.pendingThreadName = "";

            // setGlideThread posts and clears the queued callbacks, so after this the loop below
            // finds null.
            instance.setGlideThread(newThread);

            //mark part of this control message as "handled"
            String oldMessageId = responseJson.optString("messageId");
            Diablo1DatabaseHelper.getInstance().removeMessage(oldMessageId);
            Diablo1DatabaseHelper.getInstance().handleThreadSync(forRequest, responseJson, null, null);
        }
        instance.isWaitingForGroupCreation = false;
        if (instance.onThreadCreateCallbacks != null) {
            // Callbacks run on the main looper in queue order, the first at once and each later
            // one 400 ms after the one before: three callbacks run at 0, 400 and 800 ms.
            Handler handler = new Handler(Looper.getMainLooper());
            int delay = 0;
            for (Runnable onThreadCreateCallback : instance.onThreadCreateCallbacks) {
                handler.postDelayed(onThreadCreateCallback, delay);
                delay += 400;
            }
            instance.onThreadCreateCallbacks = null;
        }
    }

    /**
     * Logs the failure. A non-cancelable dialog is shown only when this object still has no thread
     * id, so creation failed, and a broadcast activity exists; its OK hides that activity's
     * progress. Rename failures show nothing, and the waiting flag and pending name stay as they
     * were.
     */
    static void handleRenameError(ThreadInfo instance, VolleyError arg0) {
        Utils.log("ThreadInfo", Log.getStackTraceString(arg0), 4);
        if (TextUtils.isEmpty(instance.threadId)) {   //if didn't succeed to create new thread
            if (VideoManager.getInstance().getBroadcastActivity() != null) {
                GlideDialogBuilder alertDialogBuilder = new GlideDialogBuilder(new ContextThemeWrapper(VideoManager.getInstance().getBroadcastActivity(), R.style.NonDimmingAlertDialog));
                alertDialogBuilder.setTitle(R.string.unable_to_connect_title);
                alertDialogBuilder.setMessage(R.string.unable_to_connect_create_group);
                // set positive button
                alertDialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Checked again because the activity may be gone by the time OK is tapped.
                        if (VideoManager.getInstance().getBroadcastActivity() != null) {
                            VideoManager.getInstance().getBroadcastActivity().setProgressVisible(false);
                        }
                    }
                });
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.create().show();
            }
        }
    }

    /**
     * The adopted thread's own type wins. Without one and without an id, one user and no phones
     * gives "incomplete", and no users with one phone gives "pseudo". With an id, more than one
     * member gives "group" and exactly one gives "oneToOne". Any other mix, such as two members
     * and no id, returns the empty string.
     */
    public String getThreadType() {
        String type = "";
        if (glideThread!=null) {
            type = glideThread.getType();
        } else {
            if (TextUtils.isEmpty(threadId)) {
                if (glideUsers.size() == 1 && nabContacts.size() == 0) {
                    type = "incomplete";
                } else if (glideUsers.size() == 0 && nabContacts.size() == 1) {
                    type = "pseudo";
                }
            }
            else{
                int totalUserCount = glideUsers.size() + nabContacts.size();
                if(totalUserCount>1){
                    type="group";
                }
                else if (totalUserCount==1){
                    type="oneToOne";
                }
            }
        }
        return type;
    }

    /**
     * Before an id exists this is the live local list itself, so changes to it change this object;
     * afterwards each call returns a fresh copy read from the database.
     */
    public List<GlideUser> getGlideUsers() {
        if (TextUtils.isEmpty(threadId)) {
            return this.glideUsers;
        } else {
            return new ArrayList<GlideUser>(Diablo1DatabaseHelper.getInstance().getThreadUsers(threadId));
        }
    }

    /**
     * Reads only the local lists: a lone user gives its glide id and a lone phone gives its
     * normalized number.
     */
    public String getSingleUserName() {
        if (glideUsers.size() == 1 && nabContacts.size() == 0) {
            return glideUsers.get(0).getGlideId();
        } else if (glideUsers.size() == 0 && nabContacts.size() == 1) {
            return nabContacts.get(0).getNormalizedPhoneNumber();
        }
        //it's empty or group-thread
        return "";
    }

    /**
     * Phones are kept only for unsaved threads; once an id exists a new empty list comes back, so
     * callers see no phones.
     */
    public ArrayList<AddressbookContactPhone> getNabContacts() {
        if (TextUtils.isEmpty(threadId)) {
            return this.nabContacts;
        } else {
            return new ArrayList<AddressbookContactPhone>();
        }
    }

    public int getOpenIntentSource() {
        return openIntentSource;
    }

    /**
     * Only pseudo one-to-one threads get a name: the first user's display first name, or else the
     * first phone's contact name. Other threads return the empty string, which is also the
     * not-cached marker, so the lookup runs again on each call.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(cachedDisplayName)) {
            return cachedDisplayName;
        }

        if (isPseudoOneToOne()) {
            List<GlideUser> glideUser = getGlideUsers();
            if(glideUser!=null && !glideUser.isEmpty()){
                GlideUser user=glideUser.get(0);
                if(user!=null){
                    cachedDisplayName = user.getDisplayFirstName(GlideApplication.context);
                }
            }
            else {
                ArrayList<AddressbookContactPhone> nabContacts = getNabContacts();

                if(nabContacts!=null && !nabContacts.isEmpty()){
                    GlideAddressbookContact contact = nabContacts.get(0).getContact();
                    if(contact!=null){
                        cachedDisplayName = contact.getContactName();
                    }
                }
            }
        }
        return cachedDisplayName;
    }

    /**
     * Prefers getCustomizedTitle. When that is empty, an unsaved thread lists its users' first
     * names separated by commas, stopping once the text reaches GlideThread.getMaxTitleLength(),
     * so the result can pass that length by one name. A saved thread uses the generated title,
     * wrapped in the pseudo_to string for a pseudo one-to-one.
     */
    public String getTitle(){
        String displayTitle = getCustomizedTitle();
        if(TextUtils.isEmpty(displayTitle)) {
            StringBuilder userListString = new StringBuilder();
            if (TextUtils.isEmpty(threadId)) {//thread not exist
                List<GlideUser> usersList = getGlideUsers();
                for (GlideUser glideUser : usersList) {
                    int titleLength = userListString.length();
                    if(titleLength>=GlideThread.getMaxTitleLength()) break;
                    if(titleLength>1){
                        userListString.append(", ");
                    }
                    userListString.append(glideUser.getDisplayFirstName(GlideApplication.context));
                }

                displayTitle = userListString.toString();
            } else {
                if (isPseudoOneToOne()) {
                    String contactName =glideThread.getTitleGenerated();
                    displayTitle = GlideApplication.context.getString(R.string.pseudo_to,contactName);
                } else {
                    if (glideThread != null) {
                        displayTitle = glideThread.getTitleGenerated();
                    } else {
                        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(this.threadId);
                        displayTitle = thread.getTitleGenerated();
                    }
                }
            }
        }
        return displayTitle;
    }

    /**
     * Takes the first case that applies: the adopted thread's title; for a pseudo one-to-one, the
     * pseudo_to string around the contact name or the first user's full name; the pending name;
     * the settled custom name; the database thread's title, which is then cached as the custom
     * name; then a name built from a lone phone or lone user. Any exception is reported and gives
     * null, as does running out of cases.
     */
    public String getCustomizedTitle() {
        String customTitle = null;
        try {
            if (glideThread != null) {
                return glideThread.getTitle();
            }else if(isPseudoOneToOne()){
                String contactName = glideUsers.isEmpty()?	nabContacts.get(0).getContact().getContactName():glideUsers.get(0).getFullName(GlideApplication.context);
                return GlideApplication.context.getString(R.string.pseudo_to,contactName);
            }
            else if (!TextUtils.isEmpty(pendingThreadName)) {
                customTitle = pendingThreadName;
            } else if (!TextUtils.isEmpty(customThreadName)) {
                customTitle = customThreadName;
            } else if (!TextUtils.isEmpty(threadId)) {
                GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(threadId);
                customTitle = thread.getTitle();
                customThreadName = customTitle;
            }
            else if (glideUsers.size() == 0 && nabContacts.size() == 1) {
               return GlideApplication.context.getString(R.string.pseudo_to,nabContacts.get(0).getContact().getContactName());
            }
            else if (glideUsers.size() == 1 && nabContacts.size() == 0) {
                GlideUser glideUser = glideUsers.get(0);
                if(isPseudoOneToOne()) {
                    return GlideApplication.context.getString(R.string.pseudo_to,glideUser.getFullName(GlideApplication.context));
                }
                else{
                    return glideUser.getFullName(GlideApplication.context);
                }
            }
        } catch (Exception e) {
        	AppInfo.reportDevInfoWithLogs(GlideApplication.context, "getTitleCustomized()" + Log.getStackTraceString(e), true, null, null);
            return null;
        }
        return customTitle;
    }

    /**
     * Users without a glide id are skipped; the list comes from getGlideUsers, so a saved thread
     * uses the database members.
     */
    public ArrayList<String> getUserGlideIds() {
        ArrayList<String> userIds = new ArrayList<String>();
        for (GlideUser glideUser : getGlideUsers()) {
            if (glideUser.getGlideId() == null) {
                continue;
            }

            userIds.add(glideUser.getGlideId());
        }
        return userIds;
    }

    public long getThreadTimestamp() {
        return this.threadTimestamp;
    }

    public GlideThread getGlideThread() {
        return this.glideThread;
    }

    /**
     * Without an adopted thread, two or more members across both local lists make a group, so one
     * friend plus one phone already counts.
     */
    public boolean isGroup() {
        boolean isGroup = false;
        if (glideThread!=null) {
            isGroup = glideThread.getType().equals("group");
        }
        else {
            int glideIdUsers = this.glideUsers.size();
            int nonGlideIdUsers = nabContacts.size();
            isGroup = (glideIdUsers + nonGlideIdUsers) > 1;
        }
        return isGroup;
    }

    /**
     * Computed once and cached. A group is never pseudo; any other thread is pseudo when it has
     * only phones or when its first user is not registered. Later member changes do not refresh
     * it, except for the reset in addUsers.
     */
    public boolean isPseudoOneToOne() {
        if(pseudoOneToOne==null) {
            pseudoOneToOne = false;
            if (!isGroup()) {
                if(glideUsers.isEmpty() && !nabContacts.isEmpty() ||
                        !glideUsers.isEmpty() && !glideUsers.get(0).getIsRegistered()) {
                    pseudoOneToOne = true;
                }
            }
        }
        return pseudoOneToOne;
    }

    /**
     * An unsaved thread just appends the users locally, and phones and listeners are ignored
     * there. A saved one-to-one becomes a local unsaved group of its members plus the new ones:
     * its id, thread, custom name, pseudo flag and display cache are cleared, and the
     * walkie-talkie fragment is notified. A saved group adds the members locally and sends them to
     * the server with the listeners.
     */
    public void addUsers(HashSet<String> usersGlideIds, HashSet<String> nabUserIds, GlideListener glideListener, GlideErrorListener error) {
        if(TextUtils.isEmpty(threadId)){
            for (String userId: usersGlideIds) {
                GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUserByGlideId(userId);
                glideUsers.add(glideUser);
            }
        }
        else{
            if(this.glideThread.isOneToOne()){
                // Copies the database members into the local list first, since getGlideUsers stops
                // reading the database once threadId is cleared below.
                glideUsers=getGlideUsers();
                for (String userId: usersGlideIds) {
                    GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUserByGlideId(userId);
                    glideUsers.add(glideUser);
                }
                if (nabUserIds != null && !nabUserIds.isEmpty()) {
                    ArrayList<String> nabUserIdsList = new ArrayList<String>(nabUserIds);
                    nabContacts=(ArrayList<AddressbookContactPhone>) ContactsDatabaseHelper.getInstance().getPhonesByNumbers(nabUserIdsList);
                }
                this.threadId = null;
                this.glideThread = null;
                this.customThreadName = null;
                this.pseudoOneToOne = null;
                this.cachedDisplayName = "";
                VideoManager.getInstance().getWalkieTalkieFragment().notifyThreadCreated(this);
            }
            else {
                for (String userId: usersGlideIds) {
                    GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUserByGlideId(userId);
                    glideUsers.add(glideUser);
                }
                if(nabUserIds!=null && !nabUserIds.isEmpty()) {
                    ArrayList<String> nabUserIdsList = new ArrayList<String>(nabUserIds);
                    List<AddressbookContactPhone> contacts = ContactsDatabaseHelper.getInstance().getPhonesByNumbers(nabUserIdsList);
                    nabContacts.addAll(contacts);
                }

                GlideVolleyServer.getInstance().addUsersToThread(this.threadId, usersGlideIds, nabUserIds, glideListener, error);
            }
        }
    }

    /**
     * Changes only the local lists and sends nothing to the server. Entries are matched by equals
     * against freshly looked-up objects. For a saved thread, getGlideUsers reads the database, so
     * removals made here do not show through it.
     */
    public void removeUsers(HashSet<String> usersGlideIds, HashSet<String> nabUserIds) {
        for (String userId: usersGlideIds) {
            GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUserByGlideId(userId);
            glideUsers.remove(glideUser);
        }

        if(nabUserIds!=null && !nabUserIds.isEmpty())
        {
            ArrayList<String> nabUserIdsList = new ArrayList<String>(nabUserIds);
            List<AddressbookContactPhone> contacts = ContactsDatabaseHelper.getInstance().getPhonesByNumbers(nabUserIdsList);
            nabContacts.removeAll(contacts);
		}
	}
    
    /**
     * Sends a rename for a saved thread. The new name waits in pendingThreadName until
     * handleRenameResponse writes it to a group thread's title; a failed request leaves it
     * pending.
     */
    public void changeThreadName(String customThreadName) {
        // in case thread not exits we don't need to contact the server!
        if (TextUtils.isEmpty(this.threadId)) {
            Utils.log("ThreadInfo", "changeThreadName() failed no thread id", 4);
            return;
        }

        // just a sanity check that we are not changing the name to the same one it already was
        if (customThreadName.equals(getCustomizedTitle())) {
            return;
        }
        GlideListener glideListener = new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                GlideRequest request = getRequest();
                ThreadInfo.handleRenameResponse(ThreadInfo.this,response,request);
            }
        };
        GlideErrorListener error = new GlideErrorListener() {
            @Override
            public void onError(VolleyError arg0) {
               handleRenameError(ThreadInfo.this,arg0);
            }
        };
        this.pendingThreadName = customThreadName;
        GlideVolleyServer.getInstance().updateThreadField("name", customThreadName, threadId, glideListener, error);
    }

    /**
     * Local only; the next setGlideThread overwrites it with the thread's title.
     */
    public void setCustomThreadName(String customThreadName) {
        this.customThreadName = customThreadName;
    }

    @Override
    public String toString() {
        String description =
                "ThreadInfo [mSupBar=" + supBar + ", threadId=" + threadId + ", openIntentSource=" + openIntentSource + ", mIsPseudoOneToOneThread=" + pseudoOneToOne + ", isWaitingForGroupCreation=" + isWaitingForGroupCreation + ", mGlideUsers=" + glideUsers
                        + ", mNABContacts=" + nabContacts + ", mGlideThread=" + glideThread + ", mCustomThreadName=" + customThreadName + ", mCustomThreadTempName=" + pendingThreadName + "]";
        return description;
    }

    /**
     * Adopts a server thread: the timestamp, custom name and id come from it, and the users are
     * reloaded through getGlideUsers. Queued create callbacks are then posted 400 ms apart and
     * cleared. Last, a history sync runs unless the thread has a title source and the later of its
     * last message and the last sync confirmation falls within the configured threshold, 24 hours
     * by default.
     */
    public void setGlideThread(GlideThread thread) {
        this.glideThread = thread;

        if (this.glideThread!= null) {
            threadTimestamp = thread.getDateLastUpdatedMs();
            this.customThreadName = thread.getTitle();
        }
        this.threadId = this.glideThread.getThreadId();
        // Must follow the id assignment: with the id set, getGlideUsers returns a database copy
        // rather than the current local list.
        this.glideUsers = getGlideUsers();
        this.isWaitingForGroupCreation = false;
        if(onThreadCreateCallbacks != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            int timeframe=0;
            for (Runnable onThreadCreateCallback : onThreadCreateCallbacks) {
                handler.postDelayed(onThreadCreateCallback, timeframe);
                timeframe+=400;
            }
            onThreadCreateCallbacks = null;
        }

        // A thread with no title source always syncs and passes type 2; otherwise type 0 is passed
        // when it does sync.
        boolean shouldSync=true;
        //has this thread already been synced?
        int type=0;
        if(TextUtils.isEmpty(this.glideThread.getTitleSource())){
            type=2;
        }
        else{
            long latestDate = this.glideThread.getDateLastMessageMs();
            long lastSync= SharedPrefsManager.getInstance().getLastSyncConfirmationTime();
            // Example with the default 24 hours: a last message 30 hours ago and a last
            // confirmation 5 hours ago give a delta of 5 hours, so no sync happens; if both were
            // older than 24 hours, it would sync.
            latestDate=Math.max(lastSync,latestDate);
            long tooOldThreshold=TimeUnit.HOURS.toMillis(SystemInfo.getIntConfig("sync_too_old_threshold_hours",24));
            long delta=SystemInfo.getCurrentTimeMillis()-latestDate;
            if(delta<=tooOldThreshold){
                shouldSync=false;
            }

        }
        if(shouldSync){
            HistorySyncManager.getInstance().syncThread(this.glideThread,HistorySyncManager.loggingCallback,type);
        }
    }

    /**
     * Queues work to run once the server creates this thread, through setGlideThread or
     * handleRenameResponse; once an id exists, registration is refused and only logged.
     */
    public void addOnThreadCreateListener(Runnable callback) {
        if (!TextUtils.isEmpty(threadId)) {
            Utils.log("ThreadInfo", "this is already existing thread. you can't register to onThreadCreate", 4);
            return;
        }

        if (onThreadCreateCallbacks == null) {
            this.onThreadCreateCallbacks = new ArrayList<Runnable>();
        }

        onThreadCreateCallbacks.add(callback);
    }

}
