/*
 * Shows the settings rows and routes every tap through one onClick. Notification preferences and
 * logout start activities, the contacts row requests READ_CONTACTS, and the blocklist row adds a
 * BlocklistFragment over the list on the back stack. The contacts row shows only while the
 * permission is missing; this is checked on every resume and after the permission answer. The
 * shared blocklistListener hides this activity's toolbar while the blocklist is shown and restores
 * it afterwards. It must therefore be given to every blocklist, including one recreated with the
 * activity.
 */
package com.ixbeto.glideapp;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.BlocklistFragment;

/**
 * Settings: notifications, blocked users, contacts access, log out. The blocklist opens over the
 * list with its own toolbar.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Told when the blocklist comes into view and leaves it.
     */
    public interface BlocklistListener {
        void onBlocklistShown();

        void onBlocklistHidden();
    }

    /**
     * Kept as a field because blocklistListener toggles its visibility.
     */
    private Toolbar toolbar;
    private View contactsRow;

    /**
     * A single field instance, so new and restored fragments get the same listener. It reads the
     * toolbar field, so it works only after onCreate has set it.
     */
    private final BlocklistListener blocklistListener = new BlocklistListener() {
        @Override
        public void onBlocklistShown() {
            // The blocklist brings its own toolbar.
            toolbar.setVisibility(View.GONE);
        }

        @Override
        public void onBlocklistHidden() {
            toolbar.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.settings_notifications).setOnClickListener(this);
        findViewById(R.id.settings_blocklist).setOnClickListener(this);
        findViewById(R.id.settings_logout).setOnClickListener(this);
        contactsRow = findViewById(R.id.settings_contacts_permission);
        contactsRow.setOnClickListener(this);

        // A blocklist restored with the activity needs its listener again.
        Fragment blocklist = getSupportFragmentManager().findFragmentByTag("BlocklistFragment");
        // The lookup uses the same tag string that onClick passes to showOverList.
        if (blocklist instanceof BlocklistFragment) {
            ((BlocklistFragment) blocklist).setListener(blocklistListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so a permission granted in system settings while away hides the
        // row.
        contactsRow.setVisibility(Utils.hasPermission(Manifest.permission.READ_CONTACTS) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so with the blocklist open it pops the blocklist
            // first instead of closing settings.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 3004 is the request code onClick passes; results for other codes change nothing here.
        if (requestCode == 3004) {
            contactsRow.setVisibility(Utils.hasPermission(Manifest.permission.READ_CONTACTS) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_notifications) {
            startActivity(new Intent(this, NotificationPreferencesActivity.class));
        } else if (id == R.id.settings_blocklist) {
            BlocklistFragment blocklist = new BlocklistFragment();
            blocklist.setListener(blocklistListener);
            showOverList(blocklist, "BlocklistFragment");
        } else if (id == R.id.settings_contacts_permission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 3004);
        } else if (id == R.id.settings_logout) {
            startActivity(new Intent(this, GlideLogoutActivity.class));
        }
    }

    private void showOverList(Fragment fragment, String tag) {
        // add keeps the settings list underneath, and addToBackStack lets back remove the
        // fragment. The commit is applied asynchronously.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.settings_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
