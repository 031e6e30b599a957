/*
 * Shows a dialog for editing an invite message before it is sent, with a live character counter
 * against an SMS length limit. newInstance packs its inputs into the arguments, and onCreate reads
 * the message and mode back and sets the shared ASCII and Unicode limits from a reserved character
 * count. onCreateDialog builds the view and the dialog; in mode 1 the positive button strips
 * inviteSuffix from the text and passes the result to the host activity as an IInvite. A
 * TextWatcher picks the length limit by whether the text is all ASCII and refreshes the counter
 * after each edit.
 */
package com.ixbeto.glideapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.IInvite;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;

import app.log.StringHelper;

public class CustomInviteMessageFragment extends DialogFragment {
    
    /**
     * Stays -1 until onCreate reads "fragment_mode"; only mode 1 sets button labels and the
     * editing layout.
     */
    private int mode = -1;
    private String inviteMessage;
    private AlertDialog dialog;
    private TextView titleView;
    EditText messageEdit;
    /**
     * Both stay 0 unless the mode is 1, and a zero neutralButtonResId means no negative button is
     * added.
     */
    int positiveButtonResId = 0;
    int neutralButtonResId = 0;
    private View cancelButton;
    TextView counterView;
    TextView hintView;
    /**
     * Length of the current text, refreshed after each edit and shown by updateSMSCounter.
     */
    int messageLength;

    /**
     * Found in onResume and hidden again in onDismiss; it stays null if the activity has no such
     * view.
     */
    private View anchorView = null;
    /**
     * A newline, the invite URL, a slash and the user's PIN, built when the fragment is
     * constructed; the send handler strips it back out of the text.
     */
    private final String inviteSuffix = StringHelper.startBuilder("\n").append(SystemInfo.getInviteUrl()).append("/").append(SharedPrefsManager.getInstance().getMyPin()).toString();
    /**
     * Static, so all instances share these limits, and onCreate overwrites both.
     */
    public static int unicodeMaxLength = 44;
    public static int asciiMaxLength = 134;
    boolean isAscii;
    
    /**
     * Arguments survive recreation of the fragment, so onCreate reads them back instead of relying
     * on fields.
     */
    public static CustomInviteMessageFragment newInstance(String message, int mode, int contactsCount, boolean shouldDisplayWarning) {
        CustomInviteMessageFragment cif = new CustomInviteMessageFragment();
        Bundle args = new Bundle();
        args.putString("inviteMessage", message);
        args.putInt("inviteCount", contactsCount);
        args.putInt("fragment_mode", mode);
        args.putBoolean("shouldDisplayWarning", shouldDisplayWarning);
        cif.setArguments(args);
        return cif;
    }
    
    @Override
    public void dismiss() {
        // After the normal dismissal, also removes this fragment from its manager in a separate
        // transaction.
        super.dismiss();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // 160 and 70 are the single-SMS lengths for 7-bit and UCS-2 text; with the default reserve
        // of 28, ASCII gets 132 and Unicode gets 42.
        int reserved = SystemInfo.getInt("smsCharactersReservered", 28);
        asciiMaxLength = 160 - reserved;
        unicodeMaxLength = 70 - reserved;
        inviteMessage = args.getString("inviteMessage");
        mode = args.getInt("fragment_mode");
    }
    
    @Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_invite_message, null, false);
        messageEdit = (EditText) view.findViewById(R.id.edit_message);
        hintView = (TextView) view.findViewById(R.id.hint_view);
        messageEdit.setText(inviteMessage);
        messageEdit.setEnabled(false);
        counterView = (TextView) view.findViewById(R.id.character_count_view);
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        GlideDialogBuilder builder = new GlideDialogBuilder(getActivity());
        // Any other mode leaves both resource ids at 0.
        if(mode == 1) {
            this.positiveButtonResId = R.string.dialog_invite;
            this.neutralButtonResId = R.string.cancel;
        }
        
        builder.setPositiveButton(positiveButtonResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The host activity must implement IInvite, or the click throws
                // ClassCastException.
                IInvite listener = (IInvite) getActivity();
                // Removes every copy of the suffix, so "Hi" followed by the suffix reaches the
                // listener as just "Hi".
                String message = messageEdit.getText().toString().replace(inviteSuffix, "");
                // Switches on the label id, so only the invite label leads to sendInvite.
                switch(positiveButtonResId) {
                    case R.string.dialog_invite:
                        listener.sendInvite(message);
                        break;
                }
            }
        });
        
        if(neutralButtonResId != 0) {
            // Passed with no listener; the show runnable later replaces this button's click
            // handler.
            builder.setNegativeButton(neutralButtonResId, null);
        }
        
        builder.setView(view);
        
        // Seeds the length from the starting text before the watcher is attached.
        messageLength = messageEdit.getText().toString().length();
        
        messageEdit.addTextChangedListener(new TextWatcher() {
            // Runs before each edit, so it checks the text as it was before this change, and that
            // earlier content decides the limit for the edit.
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                String content = s.toString();
                // Non-ASCII text fits fewer characters into one SMS
                isAscii = (content.replaceAll("[^\\p{ASCII}]", "")).length() == content.length();
                // Setting the filters replaces any earlier LengthFilter, so only one limit is ever
                // active.
                if (isAscii){
                    messageEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(asciiMaxLength)});
                } else{
                    messageEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(unicodeMaxLength)});
                }
                updateWarningIfNeeded();
            }
            
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
              
            }
            
            @Override public void afterTextChanged(final Editable s) {
              // Read back from the widget after the edit, once the LengthFilter has cut any input
              // beyond the limit.
              messageLength = messageEdit.getText().toString().length();
              updateSMSCounter();
            }
        });
        
        // Runs when the dialog is shown, after its buttons exist, so getButton returns a real
        // view.
        builder.setOnShowRunnable(new Runnable() {
            @Override
            public void run() {
                if (messageEdit.isEnabled()) {
                    // Opens the soft keyboard and moves the cursor to the end of the text.
                    Utils.toggleSoftInput(getActivity(), messageEdit, true, 1);
                    messageEdit.setSelection(messageEdit.getText().length());
                }
    
                // Setting the click listener directly replaces the button's default auto-dismiss:
                // a refresh label only rechecks the warning, and any other label dismisses.
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (neutralButtonResId) {
                            case R.string.refresh:
                                updateWarningIfNeeded();
                                break;
                            default:
                                dismiss();
                                break;
                        }
                    }
                });
            }
        });
        
        dialog = builder.create();
        // Enabled after create in every mode.
        messageEdit.setEnabled(true);
    
        // Mode 1 shows the counter instead of the hint and hides the custom cancel view while
        // keeping its space; the dialog's negative button covers cancelling.
        if(mode == 1) {
            titleView.setText(R.string.dialog_edit_invite_message);
            hintView.setVisibility(View.GONE);
            counterView.setVisibility(View.VISIBLE);
            messageEdit.setText(inviteMessage);
            messageEdit.setEnabled(true);
            messageEdit.setFocusableInTouchMode(true);
            cancelButton.setVisibility(View.INVISIBLE);
        }
    
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            updateWarningIfNeeded();
            }
        });
    
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            // Returns false in every case, so the back key still cancels the dialog as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK){
             updateWarningIfNeeded();
              return false;
            }
          
          return false;
        }
        });
        
        
        
        return dialog;
    }
    
    private void updateWarningIfNeeded() {
        
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
        super.onDismiss(dialog);
    }
    
    @Override
    public void onResume() {
        // Looked up again on every resume and made visible while the dialog is up.
        anchorView = getActivity().findViewById(R.id.snack_anchor);
        if(anchorView != null) {
            anchorView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }
    
    private void updateSMSCounter() {
        String initialCharacterCount = "";
        // Builds "<length>/" from an empty start and formatCompleteCounter appends the limit; 57
        // ASCII characters with the default reserve give "57/132".
        String newCounter = StringHelper.appendIntAndString(StringHelper.startBuilder(initialCharacterCount), messageLength,"/");
        String completeCounter = formatCompleteCounter(newCounter);
        counterView.setText(completeCounter);
    }
    
    private String formatCompleteCounter(String newCounter) {
        String completeCounter;
        // Uses the isAscii value from the last beforeTextChanged, which is the limit applied to
        // this edit.
        if(isAscii){
            completeCounter = StringHelper.startBuilder(newCounter).append(asciiMaxLength).toString();
        } else {
            completeCounter = StringHelper.startBuilder(newCounter).append(unicodeMaxLength).toString();
        }
        return completeCounter;
    }
}
