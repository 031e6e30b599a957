/*
 * Runs a friend search screen with three modes: a contacts directory, a local search over stored
 * threads and contacts, and a global user search sent to the server. Text typed into the toolbar
 * search field is trimmed, lowercased and passed through applySearchTerm to setActivityMode,
 * searchLocal or a debounced performGlobalSearch. Local results reach the shared
 * SearchFriendsAdapter through cursor loaders and thread lists. Each loader is stamped with the
 * mode it was built for, so onLoadFinished drops cursors from an earlier mode. Mode, search term
 * and last completed global query survive recreation, and onResume reloads the current mode's
 * data. Presence callbacks, registered only between onStart and onStop, start background thread
 * lookups that can refresh the list.
 */
package com.ixbeto.glideapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NABCursorLoader;
import com.ixbeto.glideapp.Utils.SearchFriendsAdapter;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.FriendsListFragment;
import com.ixbeto.glideapp.interfaces.PresenceObserver;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.GlobalAdsManager;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.VideoVoicemailManager;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, PresenceObserver {
    /**
     * Per instance, so each instance of this activity tracks its own lookup. It is set in
     * onPreExecute and cleared in onPostExecute of the contact id lookup, which keeps two lookups
     * of one instance from running at once.
     */
    private volatile boolean contactsLoading = false;

    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private View emptyView;
    private RecyclerView recyclerView;


    /**
     * Takes focus when the keyboard is hidden, so focus leaves the search field.
     */
    private View focusView;

    private SearchFriendsAdapter adapter;

    /**
     * Null until onCreateOptionsMenu runs, which is after onCreate, so onCreate checks it before
     * use.
     */
    EditText searchEditText;
    TextView statusText;

    /**
     * The current normalized query. The text watcher trims and lowercases it and stores an empty
     * string when the field is cleared. The debounced global search reads it when it fires.
     */
    private String searchTerm;

    // 1: contacts directory, 2: local search, 3: global search
    private int activityMode = 1;
    /**
     * The in-flight global search, tagged with its query. It is cleared on response or error so
     * the same text can be sent again later.
     */
    private GlideRequest globalRequest;

    /**
     * Main-looper handler used to debounce global searches. applySearchTerm removes all its
     * pending callbacks before posting a new one.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The last query whose global response arrived. performGlobalSearch skips a query equal to it,
     * so it is reset to empty whenever results are cleared or must be fetched again.
     */
    private String globalSearchTerm = "";

    /**
     * Joined contact ids from the background lookup. It is null before the first lookup and empty
     * when there are no contacts; in both cases loadContactIds runs the lookup again.
     */
    String contactIds = null;

    /**
     * True while scrolling the list should hide the keyboard. hideKeyboard clears it, and touching
     * or focusing the search field sets it again.
     */
    protected boolean shouldRefocus = true;
    /**
     * Holds the ad view, which is filled in onResume and emptied in onPause.
     */
    private ViewGroup adContainer;

    /**
     * Called from both onCreate and onRestoreInstanceState, and calling it twice with one bundle
     * gives the same state. The keys exist only when onSaveInstanceState saw a non-empty term, so
     * an absent key leaves the defaults: mode 1 and no term.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey("ACTIVITY_MODE")) {
            activityMode = savedInstanceState.getInt("ACTIVITY_MODE");
        }

        if (savedInstanceState.containsKey("SEARCH_TERM")) {
            this.searchTerm = savedInstanceState.getString("SEARCH_TERM");

            // restore global search term if we were in global mode.
            if (activityMode == 3) {
                // In global mode the saved term is the last completed global query. It stays in
                // searchTerm and globalSearchTerm is cleared, so onResume sends it again for the
                // new adapter.
                this.globalSearchTerm = "";
            }
        }
    }


    /**
     * Showing progress also hides the empty view so the two never overlap. Hiding progress does
     * not touch the empty view. emptyView must already be set by initAdapter.
     */
    private void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
        if (visibility == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showBannedDialog() {
        Handler handler = GlideApplication.getMainHandler();
        // Posted to the main handler because the background parse in performGlobalSearch calls
        // this method, and dialog and view work must run on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                GlideDialogBuilder dialogBuilder = new GlideDialogBuilder(SearchFriendsActivity.this);
                @SuppressLint("InflateParams") View view = LayoutInflater.from(SearchFriendsActivity.this).inflate(R.layout.dialog_simple_with_links, null, false);
                view.findViewById(R.id.title).setVisibility(View.GONE);
                TextView messageTextView = (TextView) view.findViewById(R.id.message);
                dialogBuilder.setView(view);

                SpannableStringBuilder sb = new SpannableStringBuilder();
                String messageText = getString(R.string.operation_blocked_contact_support_html);
                sb.append(messageText);

                // The bold span runs from where the support contact text begins to the end of the
                // message. When that text is not found, the start equals the length and the span
                // covers nothing.
                int contactTitleStartIndex = messageText.indexOf("bans@chatapp.example");
                if (contactTitleStartIndex < 0) {
                    contactTitleStartIndex = messageText.length();
                }

                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                sb.setSpan(styleSpan, contactTitleStartIndex, messageText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sb.append("\n");

                messageTextView.setText(sb);
                dialogBuilder.setPositiveButton(R.string.ok, null);
                // Not cancelable, so back and outside taps do not dismiss it; only the OK button
                // does.
                dialogBuilder.setCancelable(false);
                Dialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Besides closing the soft keyboard, moves focus to focusView and clears shouldRefocus.
     * Further scrolling then stops calling this until the user touches or focuses the search field
     * again.
     */
    private void hideKeyboard() {
        Utils.toggleSoftInput(this, searchEditText, false, 0);

        if (searchEditText != null) {
            searchEditText.clearFocus();
        }
        if (focusView != null) {
            focusView.requestFocus();
        }

        shouldRefocus = false;
    }

    private void initViews() {

        statusText = (TextView) findViewById(R.id.status_text);
        initToolbar();
        initRecyclerView();

        progressBar = ((ProgressBar) findViewById(R.id.progress_bar));
        // SRC_IN tints only the spinner's opaque pixels white.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.glide_white), PorterDuff.Mode.SRC_IN);

        adContainer = (ViewGroup) findViewById(R.id.ad_container);
    }

    private void initRecyclerView() {

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        focusView = findViewById(R.id.focus_view);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter must exist before it is attached. initAdapter also looks up emptyView, which
        // setProgressVisibility dereferences.
        initAdapter();

        recyclerView.setAdapter(this.adapter);

        // hide keyboard when scrolling down to see results.
        int dyThreshold = 20;
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll of more than 20 pixels in one callback hides the
                // keyboard, and only while shouldRefocus is true. For example, dy 25 hides it
                // once; shouldRefocus is then false and later scrolls do nothing.
                if (dy > dyThreshold && shouldRefocus) {
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * Makes the toolbar the action bar with an empty title and a white back arrow that acts like
     * the back button.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.bringToFront();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        VectorDrawableCompat backArrowDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_black_24dp, null);
        backArrowDrawable.setColorFilter(getResources().getColor(R.color.glide_white), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(backArrowDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Starts the contacts cursor loader (id 4) only in directory mode, or in local mode with an
     * empty term, so a late contact lookup does not replace live search results. The args carry
     * the contactIds field, and onCreateLoader also reads that field directly for mode 1.
     */
    private void loadContactResults(String pContactIds) {

        if (TextUtils.isEmpty(pContactIds)) {
            return;
        }

        if (activityMode == 1 ||
                (activityMode == 2 && TextUtils.isEmpty(searchTerm))) {
            Bundle args = new Bundle();
            if (!contactIds.isEmpty()) {
                args.putString("CONTACT_IDS_TO_SEARCH", contactIds);
            }
            getSupportLoaderManager().restartLoader(4, args, this);
        }
    }


    /**
     * The thread list only decides whether to refresh. A non-empty result redraws the adapter's
     * existing data; an empty one changes nothing.
     */
    private void showThreadResults(List<GlideThread> pResults) {
        if (pResults.isEmpty()) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when the mode is unchanged, so repeated calls neither reload nor resend. The
     * adapter learns the new mode first. Mode 1 then reloads contacts and clears highlighting.
     * Mode 3 empties local threads and the cursor and starts the server search with the current
     * term. Mode 2 only updates the adapter here.
     */
    protected void setActivityMode(int pActivityMode) {
        if (pActivityMode == activityMode) {
            return;
        }

        activityMode = pActivityMode;

        adapter.setActivityMode(activityMode);

        if (activityMode == 1) {
            emptyView.setVisibility(View.GONE);
            loadContactIds();
            if (adapter != null) {
                adapter.setSearchTerm(null);
            }
        } else if (activityMode == 3) {
            adapter.setThreads(null);
            adapter.swapCursor(null);
            adapter.setSearchTerm(searchTerm);

            // Without a network no global search is sent, and the stored mode falls back to 2,
            // local search.
            if (SystemInfo.isNetworkAvailable()) {
                performGlobalSearch(searchTerm);
                hideKeyboard();

                // Logs a search event that carries the term as its value.
                ArrayMap<String, Object> searchParams = new ArrayMap<>(1);
                searchParams.put("value", searchTerm);
                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_160101_SEARCH_GLIDE, -1, searchParams);
            } else {
                activityMode = 2;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the soft keyboard after the finish request.
        Utils.toggleSoftInput(getApplicationContext(), searchEditText, false, 0);
    }

    /**
     * Looks up threads for the users whose avatars changed in a background task, then refreshes
     * the list only if any were found.
     */
    @Override
    public void onPresenceUpdated(final HashSet<String> updatedAvatars) {
        if (adapter == null) {
            return;
        }

        GlideAsyncTask<Set<String>, Void, List<GlideThread>> task = new GlideAsyncTask<Set<String>, Void, List<GlideThread>>() {
            @Override
            protected List<GlideThread> doInBackground(Set<String>[] params) {
                Set<String> avatars = params[0];
                List<GlideThread> results = Diablo1DatabaseHelper.getInstance().getThreadsForUsers(avatars);
                return results;
            }

            @Override
            protected void onPostExecute(List<GlideThread> pResults) {
                showThreadResults(pResults);
            }
        };

        Set<String> presenceMap = updatedAvatars;
        task.execute(presenceMap);

    }

    /**
     * Creates the adapter once; later calls do nothing, which lets afterTextChanged and
     * onLoadFinished call it as a guard. Item clicks are routed by account type: 1 and 2 go to
     * handleItemClick without and with video, and 3 sends an invite for a contact entry.
     */
    void initAdapter() {
        if (adapter == null) {
            emptyView = findViewById(R.id.empty_view);

            adapter = new SearchFriendsAdapter(emptyView, new SearchFriendsAdapter.onClickListener() {
                @Override
                public void onClick(View v, final Object itemData, int accountType) {
                    switch (accountType) {
                        case 1:
                            handleItemClick(itemData, false);
                            break;
                        case 2:
                            handleItemClick(itemData, true);
                            break;
                        case 3:
                            // Only contact entries can be invited. The contact row is fetched by
                            // id and converted first. When a phone is selected, its id is added to
                            // FriendsListFragment.invitedContactIds.
                            if (itemData instanceof VideoVoicemailManager.VideoVoicemailContact) {
                                final VideoVoicemailManager.VideoVoicemailContact vvmContactToInvite = (VideoVoicemailManager.VideoVoicemailContact) itemData;
                                ContactGrouped groupedContact = InviteActivity.toContactGrouped(ContactsDatabaseHelper.getInstance().getContactByContactId(vvmContactToInvite.getContactId()));
                                Utils.inviteContact(v, groupedContact, "", "LocalSearchCherryPick", false, new Utils.OnPhoneSelectionDialogListener() {
                                    @Override
                                    public void onPhoneSelected(int selectedPhoneIndex) {
                                        FriendsListFragment.invitedContactIds.add(groupedContact.getContactId());
                                    }

                                    @Override
                                    public void onSelectionCancelled() {

                                    }
                                });
                            } else {
                                Utils.log("SearchFriendsActivity", "BUG: can't invite this contact ", 4);
                            }
                            break;
                    }
                }
            });

            adapter.setOnFooterClickListener(new SearchFriendsAdapter.onFooterClickListener() {
                @Override
                public void onFooterClick(int mode) {
                    // Footer mode 11 passes the current term to IntentListenerActivity as an add
                    // request and closes this screen. Any other footer starts a global search,
                    // which needs at least 3 characters: 'an' shows a snackbar, while 'ann'
                    // switches to mode 3.
                    if (mode == 11) {
                        Intent actionAddIntent = new Intent(SearchFriendsActivity.this, IntentListenerActivity.class);
                        actionAddIntent.putExtra("ACTION_ADD_IN_APP_EXTRA", searchTerm);
                        actionAddIntent.putExtra("ACTION_ADD_MODE", 1);
                        startActivity(actionAddIntent);
                        SearchFriendsActivity.this.finish();
                    } else {
                        if (!TextUtils.isEmpty(searchTerm) && searchTerm.length() >= 3) {
                            setActivityMode(3);
                        } else {
                            Snackbar.make(null, R.string.add_friends_search_no_user_in_suffix_title, 2000L).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!GlideApplication.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_search_friends);

        // Restored before initViews so the mode and term are in place when onResume and
        // onCreateOptionsMenu read them.
        restoreState(savedInstanceState);

        initViews();

        if (getIntent() != null && getIntent().getExtras() != null) {
            // A query extra of 3 or more characters after trimming opens straight into global
            // mode. For example, ' ab ' trims to 'ab' and is ignored.
            String incomingSearchText = getIntent().getExtras().getString("SEARCH_QUERY", "").trim();
            if (incomingSearchText.length() > 2) {
                // text is there, we have to do a global mode lookup.
                this.searchTerm = incomingSearchText;

                // Usually null at this point because the menu has not been created yet;
                // onCreateOptionsMenu later copies searchTerm into the field.
                if (searchEditText != null) {
                    searchEditText.setText(searchTerm);
                }
                setActivityMode(3);
            }
        }
    }

    /**
     * The loader id is not consulted; the current mode picks the query. Mode 1 loads the cached
     * contact ids, mode 2 searches text_to_search from the args, and mode 3 gets no loader. Each
     * loader stores the mode it was built for so onLoadFinished can drop it if the mode changes
     * first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (isFinishing()) {
            Utils.log("SearchFriendsActivity", "onCreateLoader()... activity is finishing", 3);
            return null;
        }
        String message = "onCreateLoader mActivityMode = " + activityMode;
        Utils.log("SearchFriendsActivity", message, 0);

        NABCursorLoader cl = null;
        String textToSearch = null;

        if (args != null) {
            textToSearch = args.getString("text_to_search");
        }

        switch (activityMode) {
            case 1:
                cl = new NABCursorLoader(this, contactIds, 26);
                break;
            case 2:
                cl = new NABCursorLoader(this, null,
                        textToSearch, false);
                break;
            default:
                break;
        }

        if (cl != null) {
            cl.setContentId(activityMode);
        }

        return cl;
    }

    /**
     * Builds the always-expanded toolbar search field and installs the text watcher that drives
     * searches as the user types.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_friends, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();

        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.sf_find_friend_hint));

        searchEditText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Shifts the text 8 dp to the left. The magnifier width is set to zero below, so the text
        // starts near the toolbar edge.
        searchEditText.setX(-Utils.dpToPx(8));
        searchEditText.setHintTextColor(Color.parseColor("#D7D7D7"));
        searchEditText.setCursorVisible(true);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        View v = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (v != null) {
            // Makes the search plate background transparent.
            v.setBackgroundColor(0);
        }

        View magGlassIcon = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);

        if (magGlassIcon != null) {
            ViewGroup.LayoutParams layoutParams = magGlassIcon.getLayoutParams();
            layoutParams.width = 0;
            magGlassIcon.setLayoutParams(layoutParams);
        }

        // The saved or incoming term is set before the text watcher is added, so restoring it does
        // not trigger applySearchTerm.
        if (!TextUtils.isEmpty(searchTerm)) {
            searchEditText.setText(searchTerm);
        }
        Utils.tintSelectionHandles(searchEditText);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus sets shouldRefocus; losing focus leaves it unchanged.
                shouldRefocus = shouldRefocus || b;
            }
        });

        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                shouldRefocus = true;
                // Returns false so the touch still reaches the field for normal editing.
                return false;
            }
        });

        if (GlideApplication.isTablet()) {
            // On tablets this flag stops the full-screen extract editor from replacing the field.
            searchEditText.setImeOptions(searchEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Normalizes before comparing: the text is trimmed and lowercased in the default
            // locale, so ' Ann' becomes 'ann'. Only a change from the stored term calls
            // applySearchTerm, so adding a trailing space to 'ann' does nothing.
            @Override
            public void afterTextChanged(Editable editable) {
                if (isFinishing()) {
                    Utils.log("SearchFriendsActivity", "applySearchTermToAdapters()... activity is finishing", 3);
                    return;
                }

                if (adapter == null) {
                    initAdapter();
                }

                // This local variable shadows the field; the field is written explicitly below.
                String searchTerm = editable.toString();

                if (TextUtils.isEmpty(searchTerm)) {
                    searchTerm = "";
                }

                if (!searchTerm.isEmpty()) {
                    Locale locale = Locale.getDefault();
                    searchTerm = searchTerm.trim().toLowerCase(locale);
                }

                // apply search term only if it is different, that means it's not just white spaces.
                if (!searchTerm.equals(SearchFriendsActivity.this.searchTerm)) {
                    SearchFriendsActivity.this.searchTerm = searchTerm;
                    applySearchTerm();
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the local search loader (id 2) releases the adapter's cursor here; other loader ids are
     * not handled.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (isFinishing()) {
            Utils.log("SearchFriendsActivity", "onLoaderReset()... activity is finishing", 3);
            return;
        }

        switch (loader.getId()) {
            case 2:
                if (adapter != null) {
                    adapter.swapCursor(null);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ads are removed on pause and populated again on resume.
        adContainer.removeAllViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        // Reloads the current mode's data before the adapter is synced. Global mode searches
        // searchTerm, which performGlobalSearch skips when it equals the last completed query.
        switch (activityMode) {
            case 1:
                loadContactIds();
                break;
            case 2:
                searchLocal(searchTerm);
                break;
            case 3:
                performGlobalSearch(searchTerm);
                break;
            // Any unexpected mode falls back to the contacts directory.
            default:
                setActivityMode(1);
        }

        // restoreState changes activityMode without telling the adapter, so the adapter is synced
        // here.
        if (adapter != null) {
            adapter.setActivityMode(activityMode);
        }

        super.onResume();

        GlobalAdsManager.getInstance(getApplicationContext()).populateAd(adContainer);
    }

    /**
     * Saves state only when there is a search term; with none, recreation starts in mode 1. In
     * global mode the last completed query is saved instead of the text being typed. For example,
     * typing 'anna' after results for 'ann' saves 'ann'.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        boolean hasSearchTerm = !TextUtils.isEmpty(searchTerm);

        if (hasSearchTerm) {
            outState.putInt("ACTIVITY_MODE", activityMode);
            if (activityMode == 3) {
                outState.putString("SEARCH_TERM", globalSearchTerm);
            } else {
                outState.putString("SEARCH_TERM", searchTerm);
                // Outside global mode the last global query is forgotten, so a later global search
                // for the same text is sent fresh.
                globalSearchTerm = "";
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Presence callbacks are received only while started; onStop removes the observer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
        PresenceManager.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
        PresenceManager.getInstance().removeObserver(this);
        // Releases the adapter's cursor while stopped; onResume reloads the mode's data.
        adapter.swapCursor(null);
    }


    /**
     * Uses the cached ids when present. Otherwise it starts one background lookup at a time,
     * guarded by contactsLoading, on the contacts executor. The result is cached in contactIds and
     * passed to loadContactResults. When there are no contacts the cache stays empty, so each call
     * looks up again.
     */
    public void loadContactIds() {

        if (!TextUtils.isEmpty(contactIds)) {
            loadContactResults(contactIds);
            return;
        }

        if (contactsLoading) {
            return;
        }

        GlideAsyncTask<Void, Void, String> contactsLookupTask = new GlideAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void[] params) {
                return buildContactIdsString();
            }

            // Stores the ids before calling loadContactResults because that method and
            // onCreateLoader read the field, not the argument.
            @Override
            protected void onPostExecute(String pResult) {
                contactIds = pResult;
                // hide progress bar here
                setProgressVisibility(View.GONE);
                loadContactResults(contactIds);

                contactsLoading = false;
            }

            @Override
            protected void onPreExecute() {
                // Set before the background step starts, so a second loadContactIds call returns
                // early until onPostExecute clears the flag.
                contactsLoading = true;

                // Show progress bar here.
                if (activityMode == 1 && progressBar != null) {
                    // Progress appears only in directory mode; in local search the lookup runs
                    // without it.
                    setProgressVisibility(View.VISIBLE);
                }
            }

            // Returns an empty string when there are no ids.
            protected String buildContactIdsString() {
                ArrayList<Long> ids = ContactsUtils.getInstance().getContactIds(true);

                String idsString = "";
                if (!ids.isEmpty()) {
                    idsString = ContactsUtils.joinIds(ids);
                }

                return idsString;
            }
        };

        Executor executor = GlideAsyncTask.CONTACTS_EXECUTOR;

        contactsLookupTask.executeOnExecutor(executor, (Void) null);
    }

    /**
     * Opens the chosen result and usually closes this screen. A server user is first saved locally
     * with names, avatar url and complete status, then opened in video through
     * IntentListenerActivity or as a broadcast chat. A busy video chat shows a message instead and
     * keeps this screen open. A contact with a stored user opens that chat and returns, a contact
     * without a user id opens a chat by phone and stays, and a thread opens its broadcast screen.
     */
    protected void handleItemClick(Object itemData, boolean videoChat) {
        boolean selectedFromCherryPick = true;

        if (itemData instanceof SearchFriendsAdapter.GlobalUser) {

            SearchFriendsAdapter.GlobalUser thisUser = (SearchFriendsAdapter.GlobalUser)itemData;

            GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(thisUser.glideId);
            user.updateIdentifierType(16);
            user.setNameFirst(thisUser.firstName);
            user.setNameLast(thisUser.lastName);
            user.setPicUrl(GlideUser.buildAvatarUrl(thisUser.glideId));
            user.setStatus(Diablo1DatabaseHelper.Status.COMPLETE);

            Diablo1DatabaseHelper.getInstance().saveUser(user, false);

            if (videoChat) {

                if (Utils.isVideoChatBusy()) {
                    Utils.showVideoChatBusyMessage();
                    return;
                } else {
                    Intent actionAddIntent = new Intent(SearchFriendsActivity.this, IntentListenerActivity.class);
                    actionAddIntent.putExtra("ACTION_ADD_IN_APP_EXTRA", thisUser.glideId);
                    actionAddIntent.putExtra("ACTION_ADD_MODE", 3);
                    actionAddIntent.putExtra("COMING_FROM_GLOBAL_SEARCH", true);
                    startActivity(actionAddIntent);
                }
            } else {

                ArrayMap<String, Object> searchParams = new ArrayMap<>(1);
                searchParams.put("glideid", thisUser.glideId);
                Intent intent = new Intent(SearchFriendsActivity.this, BroadcastActivity.class);
                intent.putExtra("activity_mode", 71);
                intent.putExtra("INTENT_SOURCE", 13);
                ArrayList<String> idsList = new ArrayList<>(1);
                idsList.add(thisUser.glideId);
                intent.putExtra("selected_friends_array", idsList);
                startActivity(intent);
            }

            selectedFromCherryPick = true;
        } else if (itemData instanceof VideoVoicemailManager.VideoVoicemailContact) {
            VideoVoicemailManager.VideoVoicemailContact lVvmContact = (VideoVoicemailManager.VideoVoicemailContact) itemData;
            if (!TextUtils.isEmpty(lVvmContact.getGlideId())) {
                GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(lVvmContact.getGlideId());
                if (user != null) {
                    BroadcastActivity.openChatWithUser(SearchFriendsActivity.this, user,
                            10);
                    return;
                } else {
                    selectedFromCherryPick = true;
                }
            } else {
                // it is a pure contact, but it doesn't not exist in our glide data-base.
                BroadcastActivity.openChatWithContact(SearchFriendsActivity.this, lVvmContact.getPhoneNumber(),
                        10, false);
                selectedFromCherryPick = false;
            }
        } else if (itemData instanceof GlideThread) {

            Intent intent = new Intent(SearchFriendsActivity.this, BroadcastActivity.class);
            intent.putExtra("activity_mode", 71);
            intent.putExtra("INTENT_SOURCE", 10);
            intent.putExtra("selected_thread_id", ((GlideThread) itemData).getThreadId());
            startActivity(intent);
        }

        if (selectedFromCherryPick) {
            // finish this activity, since we already went to broadcast activity.
            finish();
        }
    }

    /**
     * Same refresh as onPresenceUpdated, except the users are the keys of the presence map and
     * threads come from getThreadsForPresenceUsers.
     */
    @Override
    public void onPresenceMapUpdated(ConcurrentHashMap<String, Boolean> presenceMap) {
        if (adapter == null) {
            return;
        }

        GlideAsyncTask<Set<String>, Void, List<GlideThread>> task = new GlideAsyncTask<Set<String>, Void, List<GlideThread>>() {
            @Override
            protected List<GlideThread> doInBackground(Set<String>[] params) {
                Set<String> avatars = params[0];
                List<GlideThread> results = Diablo1DatabaseHelper.getInstance().getThreadsForPresenceUsers(avatars);
                return results;
            }

            @Override
            protected void onPostExecute(List<GlideThread> results) {
               showThreadResults(results);
            }
        };

        task.execute(presenceMap.keySet());
    }

    /**
     * Drops a cursor whose loader was built for another mode. For example, a mode 2 search that
     * finishes after the field was cleared and mode 1 restored is ignored. Null or closed cursors
     * are also ignored, leaving the current one in place.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isFinishing()) {
            Utils.log("SearchFriendsActivity", "onLoadFinished()... activity is finishing", 3);
            return;
        }

        if (adapter == null) {
            initAdapter();
        }

        NABCursorLoader cursorLoader = (NABCursorLoader) loader;
        int expectedContentId = cursorLoader.getContentId();

        if (expectedContentId != activityMode) {
            Utils.log("SearchFriendsActivity", "onLoadFinished() ignore Cursor since CursorContentId = " + expectedContentId +
                    " but mActivityMode = " + activityMode, 5);
        } else {
            if (data != null && !data.isClosed()) {
                adapter.swapCursor(data);
            }
        }
    }

    /**
     * Routes a changed term by mode. From mode 1 it switches to 2 and falls through into the mode
     * 2 branch, where an empty term returns to the directory and anything else searches locally.
     * Mode 3 debounces the server search.
     */
    protected void applySearchTerm() {

        switch (activityMode) {
            case 1:
                setActivityMode(2);
            case 2:
                if (TextUtils.isEmpty(searchTerm)) {
                    setActivityMode(1);
                } else {
                    searchLocal(searchTerm);
                }
                break;
            case 3:
                // Removing all pending callbacks means only the last term typed within 500 ms is
                // sent; typing 'ann' and then quickly 'anna' sends just 'anna'. The runnable reads
                // the searchTerm field when it runs, not when it is posted.
                handler.removeCallbacksAndMessages(null);

                if (searchTerm.length() >= 3) {
                    setProgressVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performGlobalSearch(searchTerm);
                        }
                    }, 500);
                    statusText.setText(R.string.searching_global_results);
                } else {
                    // Below 3 characters all result lists are cleared, and globalSearchTerm is
                    // reset so typing the same query again sends it.
                    setProgressVisibility(View.GONE);
                    adapter.setGlobalUsers(null);
                    adapter.swapCursor(null);
                    adapter.setThreads(null);

                    globalSearchTerm = "";

                    statusText.setText(R.string.search_invitation_header);
                }
        }
    }

    /**
     * Sends a server search only when the trimmed length is 3 to 100 characters. It stops early
     * when the query equals the last completed one, or when an in-flight request already carries
     * it as tag; any other pending request is cancelled first. The response is parsed on the
     * search executor, and users not already known locally go to the adapter.
     */
    void performGlobalSearch(final String pQuery) {
        final String query = pQuery;
        final int textLength = query == null ? 0 :query.trim().length();
        if (textLength >= 3 && textLength <= 100) {
            // Both sides are untrimmed, because globalSearchTerm is stored from the same untrimmed
            // query.
            if (query.equals(globalSearchTerm)) {
                Utils.log("SearchFriendsActivity", "performGlobalSearch() gets canceled, there is no change in search query ", 4);
                setProgressVisibility(View.GONE);
                return;
            }

            // Shown before the duplicate check below. If that check returns, progress stays
            // visible, and the pending request's response or error hides it.
            setProgressVisibility(View.VISIBLE);

            if (globalRequest != null) {
                // check if this is the same query, if No then cancel old requests.
                Object tag = globalRequest.getTag();
                if (tag != null && tag instanceof String && ((String)tag).equals(query)) {
                    // The same request, there is no reason to send it again.
                    return;
                } else {
                    // ok we have an old request to cancel.
                    globalRequest.cancel();
                    globalRequest = null;
                }
            }

            globalRequest = GlideVolleyServer.getInstance().searchUsers(query, new GlideListener() {
                @Override
                public void onResponse(final JSONObject response) {

                    // As soon as any response arrives, the request is cleared and the query
                    // recorded as completed, before parsing begins.
                    globalRequest = null;
                    globalSearchTerm = query;

                    GlideAsyncTask<Void, Void, ArrayList> task = new GlideAsyncTask<Void, Void, ArrayList>() {
                        @Override
                        protected ArrayList doInBackground(Void[] params) {
                            return parseResults();
                        }

                        protected ArrayList parseResults() {
                            ArrayList<SearchFriendsAdapter.GlobalUser> result = null;
                            try {
                                // A ban needs a positive server time and a later ban end; for
                                // example, nowMs 1000 and bannedUntilMs 5000 post the dialog and
                                // return null. Missing fields default to -1 and never trigger it.
                                long bannedUntiMs = response.optLong("bannedUntilMs", -1);
                                long nowMs  = response.optLong("nowMs", -1);
                                if (nowMs > 0 && bannedUntiMs > nowMs) {
                                    showBannedDialog();
                                    return null;
                                }

                                JSONObject hits = response.getJSONObject("hits");
                                if (hits != null) {
                                    JSONArray hit = hits.getJSONArray("hit");
                                    if (hit != null) {
                                        int length = hit.length();
                                        result = new ArrayList<>(length);
                                        for (int index = 0; index < length; index++) {
                                            JSONObject personJson = hit.getJSONObject(index);
                                            SearchFriendsAdapter.GlobalUser user = SearchFriendsAdapter.GlobalUser.fromJson(personJson);
                                            // Users already known to the local database are left
                                            // out, so only people not yet stored are listed.
                                            if (user != null && !Diablo1DatabaseHelper.getInstance().isKnownUser(user.glideId)) {
                                                result.add(user);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException ex) {
                                // A malformed payload is logged, and the list built so far, or
                                // null, is still returned.
                                Utils.log("SearchFriendsActivity", "handle a crash " + Log.getStackTraceString(ex), 4);
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(ArrayList pResults) {
                            // Null results from a ban or a parse failure are still handed to the
                            // adapter.
                            if (!isFinishing()) {
                                adapter.setGlobalUsers(pResults);
                                setProgressVisibility(View.GONE);
                            }
                        }
                    };

                    task.executeOnExecutor(GlideAsyncTask.SEARCH_EXECUTOR, new Void[0]);
                }
            }, new GlideErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Cleared first so the duplicate-tag check does not match a dead request. The
                    // user then sees a snackbar.
                    globalRequest = null;
                    if (isFinishing()) {
                        return;
                    }

                    setProgressVisibility(View.GONE);

                    Snackbar.make(SearchFriendsActivity.this, 2131821471, 2000L).show();
                }
            });

            // The tag lets a later call recognise the same pending query and skip resending it.
            globalRequest.setTag(query);

        } else {
            Utils.log("SearchFriendsActivity", "performGlobalSearch() gets canceled, textLength = " + textLength, 4);
            setProgressVisibility(View.GONE);
        }
    }

    /**
     * An empty term reloads the contact directory and clears highlighting. Otherwise the term is
     * split on single spaces, e.g. 'ann 555' gives ['ann', '555'], and the matching threads are
     * sorted by threadComparator. In both cases loader 2 is restarted with the term, and
     * onCreateLoader builds it for whatever mode is current.
     */
    void searchLocal(String term) {
        if (TextUtils.isEmpty(term)) {
            loadContactIds();
            adapter.setSearchTerm(null);
        } else {

            String[] phones = term.split(" ");

            ArrayList<GlideThread> results = Diablo1DatabaseHelper.getInstance()
                    .searchThreads(phones, 1, threadComparator);

            adapter.setThreads(results);
            adapter.setSearchTerm(term);
        }

        Bundle bundle = new Bundle();
        bundle.putString("text_to_search", term);
        getSupportLoaderManager().restartLoader(2, bundle, this);

    }

    /**
     * Puts starred threads first, then sorts by last message id, highest first. For example, a
     * starred thread with id 5 comes before an unstarred one with id 9, and between two unstarred
     * threads id 9 comes before id 5.
     */
    static final Comparator<GlideThread> threadComparator = new Comparator<GlideThread>() {

        @Override
        public int compare(GlideThread lhs, GlideThread rhs) {
            boolean lhsStarred = lhs.isStarred();
            boolean rhsStarred = rhs.isStarred();

            if (lhsStarred && !rhsStarred) {
                return -1;
            } else if (!lhsStarred && rhsStarred) {
                return 1;
            } else {
                long lhsLastMessageId = lhs.getLastMessageId();
                long rhsLastMessageId = rhs.getLastMessageId();

                // Compares explicitly instead of subtracting, since the difference of two longs
                // can overflow and flip the sign.
                return (lhsLastMessageId == rhsLastMessageId) ? 0 : (lhsLastMessageId > rhsLastMessageId) ? -1 : 1;
            }
        }
    };
}
