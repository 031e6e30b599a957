package com.ixbeto.glideapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.InviteAdapter;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.dialogs.InviteOnboardingDialog;
import com.ixbeto.glideapp.fragments.FriendsListFragment;
import com.ixbeto.glideapp.interfaces.IInvite;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.model.contacts.AddressbookContactEmail;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

import java.util.ArrayList;

/**
 * Invite friends: the address-book contacts, each invited by SMS with the invite link.
 * Extras: from_wizard (started by onboarding), should_jump_to_invite (open the SMS invite at once).
 */
public class InviteActivity extends AppCompatActivity implements IInvite, InviteOnboardingDialog.IInviteSelector {

    private static final String TAG = "InviteActivity";

    private InviteAdapter adapter;
    private TextView emptyView;

    /**
     * The contact with its emails as items {selected, email, type} and its numbers as extra items
     * {selected, number, type, normalized number}; null for a null contact.
     */
    public static ContactGrouped toContactGrouped(GlideAddressbookContact contact) {
        if (contact == null) {
            return null;
        }
        ContactGrouped grouped = new ContactGrouped();
        grouped.setContactId(contact.getContactId());
        grouped.setName(contact.getContactName() != null ? contact.getContactName() : "");
        grouped.setPhotoUri(contact.getPhotoUri());
        grouped.setFavorite(Boolean.TRUE.equals(contact.getIsFavorite()));
        for (AddressbookContactEmail email : contact.getEmails()) {
            grouped.getItems().add(new String[]{"false", email.getEmail(), email.getType()});
        }
        for (AddressbookContactPhone phone : contact.getPhones()) {
            grouped.getExtraItems().add(new String[]{"false", phone.getPhoneNumber(), phone.getType(),
                    phone.getNormalizedPhoneNumber()});
        }
        grouped.resetSelection();
        return grouped;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.invite_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = (ListView) findViewById(R.id.invite_list);
        emptyView = (TextView) findViewById(R.id.invite_empty);
        listView.setEmptyView(emptyView);
        adapter = new InviteAdapter(this, this, 0);
        listView.setAdapter(adapter);

        if (savedInstanceState == null && getIntent().getBooleanExtra("should_jump_to_invite", false)) {
            sendInvite(null);
        }

        // from onboarding: the invite prompt (invite friends or skip) comes first
        if (getIntent().getBooleanExtra("from_wizard", false) && !getIntent().getBooleanExtra("should_jump_to_invite", false)) {
            if (savedInstanceState == null) {
                GlideApplication.sessionFlags.put("didAlreadyPromptInvite", true);
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new InviteOnboardingDialog(), "InviteOnboardingDialog")
                        .commit();
            }
            if (savedInstanceState == null
                    || getSupportFragmentManager().findFragmentByTag("InviteOnboardingDialog") != null) {
                return;
            }
        }
        showContacts();
    }

    private void showContacts() {
        if (Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            loadContacts();
        } else {
            emptyView.setText(R.string.invite_no_contacts_permission);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 3004);
        }
    }

    @Override
    public void onFriendsSelected(boolean hasConnection) {
        Fragment prompt = getSupportFragmentManager().findFragmentByTag("InviteOnboardingDialog");
        if (prompt != null) {
            getSupportFragmentManager().beginTransaction().remove(prompt).commit();
        }
        showContacts();
    }

    @Override
    public void onSkipSelected(View view) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3004 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    private void loadContacts() {
        emptyView.setText(R.string.loading);
        ContactsUtils.getInstance().loadContacts(new ContactsUtils.ContactsCallBack() {
            @Override
            public void onContactsLoaded(final ArrayList<ContactGrouped> contacts) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        // Only contacts with a number can get an SMS invite.
                        ArrayList<ContactGrouped> withNumbers = new ArrayList<>(contacts.size());
                        for (ContactGrouped contact : contacts) {
                            if (!contact.getExtraItems().isEmpty() && !TextUtils.isEmpty(contact.getName().trim())) {
                                withNumbers.add(contact);
                            }
                        }
                        emptyView.setText(R.string.invite_no_contacts);
                        adapter.setContacts(withNumbers, 0);
                    }
                });
            }
        }, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactClicked(View card, final ContactGrouped contact) {
        Utils.inviteContact(card, contact, "", "InviteScreen", true, new Utils.OnPhoneSelectionDialogListener() {
            @Override
            public void onPhoneSelected(int index) {
                FriendsListFragment.invitedContactIds.add(contact.getContactId());
            }

            @Override
            public void onSelectionCancelled() {
            }
        });
    }

    /**
     * Opens the SMS app with the invite text and link, to the number or, for null, to a recipient
     * the user picks.
     */
    @Override
    public void sendInvite(String number) {
        String text = SystemInfo.getDefaultInviteMessage() + "\n" + SystemInfo.getInviteBaseUrl() + "/"
                + SharedPrefsManager.getInstance().getMyPin();
        boolean started = TextUtils.isEmpty(number) ? Utils.sendSms(this, text) : Utils.sendSms(this, text, number);
        if (!started) {
            Utils.log(TAG, "sendInvite() no SMS app", 3);
        }
    }
}
