/*
 * Lists blocked contacts from the Diablo1DatabaseHelper singleton and filters them as the user
 * types in the toolbar search field. onStart builds the adapter from the helper's blocked
 * contacts. The TextWatcher made in onCreate is hooked to the search text field in
 * onPrepareOptionsMenu and feeds each edit to the adapter's filter. onResume and onPause tell an
 * optional SettingsActivity.BlocklistListener that the list was shown or hidden, and fill or empty
 * an ad slot. The SearchView callbacks all return false, so the view keeps its default behaviour.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.SettingsActivity;
import com.ixbeto.glideapp.Utils.BlocklistAdapter;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.managers.GlobalAdsManager;

public class BlocklistFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener{

    /**
     * Created once in onCreate and attached again each time the menu is prepared.
     */
    private TextWatcher textWatcher;
    /**
     * Null until onStart runs, which is why the watcher checks it before filtering.
     */
    BlocklistAdapter adapter;
    private SearchView searchView;
    private TextView emptyView;
    private ListView listView;
    /**
     * Ad slot found in onViewCreated, filled in onResume and emptied in onPause.
     */
    private ViewGroup container;
    /**
     * May stay null; both the shown and hidden callbacks are skipped when it is.
     */
    private SettingsActivity.BlocklistListener listener;
    
    public void setListener(SettingsActivity.BlocklistListener listener ) {
        this.listener=listener;
    }
    
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before onStart has built the adapter are ignored.
                if(adapter != null) {
                    // A non-empty query and an empty query each get their own empty text, so the
                    // message under an empty list fits whether or not a filter is active.
                    emptyView.setText(s.length() > 0? R.string.empty_active_invite : R.string.empty_view_blocklist);
                    // The adapter's Filter runs off the main thread and publishes its results
                    // later, so the list updates after this call returns.
                    adapter.getFilter().filter(s);
                }
            }
        };
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override public View onCreateView(final LayoutInflater li, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return li.inflate(R.layout.fragment_blocklist, container, false);
    }
    
    @Override public void onPause() {
        super.onPause();
    
        // Removes the views added to the ad slot, so each resume starts from an empty container.
        container.removeAllViews();
        if (listener!=null) {
            listener.onBlocklistHidden();
        }
        Diablo1DatabaseHelper.getInstance().setCurrentListener(null);
    }
    
    @Override public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The settings menu must contain R.id.menu_search; otherwise findItem returns null and the
        // next line throws.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_settings, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(true);
        // The watcher is hooked to the SearchView's inner EditText through the AppCompat id, so
        // filtering does not depend on onQueryTextChange.
        EditText searchEditText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.addTextChangedListener(textWatcher);
    }
    
    @Override public void onResume() {
        super.onResume();
        if (listener!=null) {
            listener.onBlocklistShown();
        }
        // Passes the application context so the ads singleton does not hold on to the activity.
        GlobalAdsManager.getInstance(getContext().getApplicationContext()).populateAd(container);
    }
    
    @Override public void onStart() {
        super.onStart();
        // Rebuilt on every start, so blocks changed while the screen was stopped are shown.
        adapter = new BlocklistAdapter(Diablo1DatabaseHelper.getInstance().getBlockedContacts());
        listView.setAdapter(adapter);
    }
    
    @Override public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container = (ViewGroup) view.findViewById(R.id.ad_space_blocklist);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The ListView shows emptyView by itself whenever the adapter has no rows, including when
        // a filter matches nothing.
        listView.setEmptyView(emptyView);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.blocklist_toolbar);
        toolbar.setTitle(R.string.settings_item_blocklist);
        toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_back_arrow_vector, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getActivity().getSupportFragmentManager().popBackStack();
          }
        });
    }

    /**
     * Returning false lets the SearchView do its default work; the actual filtering runs through
     * textWatcher.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }
}
