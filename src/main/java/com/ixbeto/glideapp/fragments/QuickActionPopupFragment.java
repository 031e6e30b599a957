/*
 * Builds a bottom-sheet list of actions for one conversation thread and passes the user's choice
 * to the hosting activity. newInstance puts the thread in the arguments, onAttach keeps the
 * activity as context and as the IThreadsPopup listener, onCreate resolves the label strings, and
 * onCreateDialog decides which labels appear. The choice is sent back to handleSelection as label
 * text, so each action is recognised by comparing strings with the stored labels. Some actions
 * first open a second confirmation or mute-duration dialog, and only its buttons call the
 * listener.
 */
package com.ixbeto.glideapp.fragments;

import static com.ixbeto.glideapp.logger.GlideLoggerConsts.client_events.CLIENT_EVENTS_132000_THREAD_OPTIONS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.glidematerial.dialogs.fragment.SimpleDialogFragment;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.IThreadsPopup;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.MuteDialogContent;

import java.util.ArrayList;
import java.util.List;

public class QuickActionPopupFragment extends SimpleDialogFragment {

    /**
     * Labels in the order they appear as rows, so a row index from the list click maps straight to
     * an entry here.
     */
    private ArrayList<String> actions;

    /**
     * Resolved once in onCreate and used both as row text and as the keys that handleSelection
     * matches against.
     */
    private String userActionLabel;
    private String renameLabel;
    private String deleteLabel;
    private String viewUserLabel;
    private String muteLabel;
    private String blockLabel;

    private boolean isGroup;
    GlideThread thread;
    GlideUser user;
    private String title;
    private Context mContext;

    /**
     * Receives every outcome: rename confirmation, block, view user, delete and mute changes.
     */
    IThreadsPopup popupListener;

    public static QuickActionPopupFragment newInstance(GlideThread thread) {
        QuickActionPopupFragment fragment = new QuickActionPopupFragment();

        // With a null thread no arguments are set, and onCreate then logs and returns without
        // loading labels.
        if (thread != null) {
            Bundle args = new Bundle();
            args.putSerializable("thread", thread);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            Utils.log("QuickActionPopupFragment", "no thread was selected!", Log.INFO);
            return;
        } else {
            thread = (GlideThread) getArguments().getSerializable("thread");
        }
        if (thread != null) {
            actions = new ArrayList<>();

            renameLabel = getActivity().getString(R.string.thread_action_rename);

            userActionLabel = getString(R.string.thread_action_user);
            deleteLabel = getString(R.string.thread_action_delete);
            viewUserLabel = getString(R.string.thread_action_view_user);
            // The label is chosen by whether the thread is in PLAY_SOUND_AND_SHOW_NOTIFICATION,
            // the same test handleSelection uses to choose between muting and unmuting.
            muteLabel = getString((thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) ? R.string.thread_action_turn_mute_off : R.string.thread_action_turn_mute_on);
            blockLabel = getString(R.string.thread_action_block);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The hosting activity must implement IThreadsPopup, or this cast throws
        // ClassCastException.
        popupListener = (IThreadsPopup) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getView() is still null at this point, so the fragment gives no view of its own and the
        // dialog from onCreateDialog carries the whole UI.
        return getView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The thread type string "group" decides between the group actions and the one-to-one
        // actions.
        isGroup = thread.getType().equals("group");

        if (isGroup) {
            title = thread.getTitle();
            actions.add(renameLabel);
            actions.add(muteLabel);
        } else {
            // Only the first user of the thread is used, for the title and for the user-related
            // actions.
            List<GlideUser> users = new ArrayList<>(Diablo1DatabaseHelper.getInstance().getUsersForThread(thread.getThreadId()));
            if (!users.isEmpty()) {
                user = users.get(0);
                if (null != user) {
                    String number = user.getPhoneNumber();
                    String displayName = "";
                    // displayName is always empty, so the title is the phone number followed by a
                    // single space.
                    title = number + " " + (TextUtils.isEmpty(displayName) ? "" : displayName);

                    // Block is offered only when the relation is negative and the user is
                    // removable, the same test that later picks the confirmation dialog for the
                    // user action.
                    if (user.getRelation() < 0 && user.isRemovable()) {
                        actions.add(blockLabel);
                    }
                }
                actions.add(userActionLabel);
            }
        }
        // The count is cached whether or not it is null, and delete is offered only for a positive
        // count.
        Integer unreadCount = Diablo1DatabaseHelper.getInstance().getUnreadCount(thread.getThreadId());
        GlideApplication.cacheUnreadCount(thread.getThreadId(), unreadCount);
        if (unreadCount != null && unreadCount > 0)
            actions.add(deleteLabel);

        if (!isGroup)
            actions.add(viewUserLabel);


        // Removing by value drops the mute entry if it was added, and changes nothing if it was
        // not. Example: a group with 3 unread and mute support gives [rename, mute, delete]; a
        // one-to-one thread with a removable user of negative relation and 0 unread gives [block,
        // user action, view user].
        if (!SystemInfo.supportsThreadMute())
            actions.remove(muteLabel);

        // This local copy is what the click listener indexes with which, and it holds the same
        // entries in the same order as the adapter rows.
        final ArrayList<String> actions = this.actions;

        GlideDialogBuilder builder = new GlideDialogBuilder(mContext);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        View dialogTextview = inflater
                .inflate(R.layout.glide_dialog_bottom_listview, null, false);

        TextView titleTextView = (TextView) dialogTextview
                .findViewById(R.id.bottom_list_dialog_title);
        titleTextView.setText(title);

        TextView subText = (TextView) dialogTextview.findViewById(R.id.sub_title);
        subText.setVisibility(View.GONE);

        builder.setCustomTitle(dialogTextview);
        builder.setCancelable(true);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                mContext, R.layout.glide_dialog_bottom_item);
        arrayAdapter.addAll(actions);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String itemText = actions.get(which);

                handleSelection(itemText);
                // The follow-up dialogs are built on the activity, so they outlive this popup when
                // it is dismissed.
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * After closing the dialog, the fragment is also removed from its FragmentManager.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        getFragmentManager().beginTransaction().remove(this)
                .commit();
    }


    protected final void handleSelection(CharSequence itemText) {
        // While actions are restricted, only delete and mute pass through, and every other choice
        // shows the restriction notice.
        if (Utils.isActionRestricted() && (!itemText.equals(deleteLabel) && !itemText.equals(muteLabel))) {
            Utils.showActionRestricted();
        } else {
            // Every logged event carries the thread id, or an empty string without a thread, and
            // screen 0.
            ArrayMap<String, Object> attrs = new ArrayMap<String, Object>(2);
            attrs.put("threadId", thread != null ? thread.getThreadId() : "");
            attrs.put("screen", 0);


            // Branches are tried in order and the first label that matches wins.
            if (itemText.equals(renameLabel)) {

                GlideLogger.getInstance().logClientEventType(CLIENT_EVENTS_132000_THREAD_OPTIONS, 1, attrs);

                GlideDialogBuilder alertDialogBuilder = new GlideDialogBuilder(getActivity());

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View customView = inflater.inflate(R.layout.glide_dialog_bottom_listview, null, false);
                View dialogTitle = customView.findViewById(R.id.bottom_list_dialog_title);
                dialogTitle.setVisibility(View.GONE);
                TextView subtitle = (TextView) customView.findViewById(R.id.sub_title);
                subtitle.setText(R.string.glide_thread_edit_dialog_msg);
                alertDialogBuilder.setView(customView);

                alertDialogBuilder.setNegativeButton(R.string.glide_action_cancel,null);
                alertDialogBuilder.setPositiveButton(R.string.menu_delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The thread is handed to the listener only from the positive button;
                        // cancel has no listener.
                        popupListener.onThreadActionConfirmed(thread);
                    }
                });
                Dialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (itemText.equals(userActionLabel)) {
                GlideLogger.getInstance().logClientEventType(CLIENT_EVENTS_132000_THREAD_OPTIONS, 1, attrs);

                // For a removable user with a negative relation, one dialog offers three outcomes:
                // remove calls onUserBlocked, the neutral button calls onThreadActionConfirmed,
                // and cancel does nothing. Any other user goes straight to
                // onThreadActionConfirmed.
                if (user.getRelation() < 0 && user.isRemovable()) {
                    GlideDialogBuilder alertDialogBuilder = new GlideDialogBuilder(getActivity());

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View customView = inflater.inflate(R.layout.glide_dialog_bottom_listview, null, false);

                    TextView title = (TextView) customView.findViewById(R.id.bottom_list_dialog_title);
                    TextView subTitle = (TextView) customView.findViewById(R.id.sub_title);

                    title.setText(R.string.remove_confirmation_title);
                    subTitle.setText(getString(R.string.remove_confirmation_message, user.getPhoneNumber(), user.getFullName(mContext)));

                    alertDialogBuilder.setNegativeButton(R.string.glide_action_cancel, null);
                    alertDialogBuilder.setView(customView);
                    alertDialogBuilder.setPositiveButton(R.string.menu_remove_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            popupListener.onUserBlocked(user);
                        }
                    });
                    alertDialogBuilder.setNeutralButton(R.string.thread_action_user, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            popupListener.onThreadActionConfirmed(thread);
                        }
                    });


                    Dialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    popupListener.onThreadActionConfirmed(thread);
                }
            } else if (itemText.equals(viewUserLabel)) {
                GlideLogger.getInstance().logClientEventType(CLIENT_EVENTS_132000_THREAD_OPTIONS, 6, attrs);
                // The user may be null here, because view user is added for every non-group thread
                // even when the thread has no users.
                popupListener.onUserSelected(user);
            } else if (itemText.equals(deleteLabel)) {
                GlideLogger.getInstance().logClientEventType(CLIENT_EVENTS_132000_THREAD_OPTIONS, 7, attrs);
                popupListener.onThreadDeleted(thread);
            } else if (itemText.equals(muteLabel)) {
                // In the state PLAY_SOUND_AND_SHOW_NOTIFICATION a duration picker opens; in any
                // other state the thread is unmuted at once with duration -1.
                if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) {
                    GlideLogger.getInstance().logClientEventType(CLIENT_EVENTS_132000_THREAD_OPTIONS, 2, attrs);
                    GlideDialogBuilder alertDialogBuilder = new GlideDialogBuilder(getActivity());
                    alertDialogBuilder.setCancelable(true);
                    View customView = LayoutInflater.from(getActivity()).inflate(R.layout.glide_dialog_bottom_listview, null, false);
                    final MuteDialogContent dialogContent = new MuteDialogContent(getActivity(), new MuteDialogContent.OnConfirmedListener() {
                        @Override
                        public final void onConfirmed(final MuteDialogContent.MuteType muteType) {
                            // An unhandled mute type leaves the duration at 0.
                            long muteTime = 0L;
                            switch (muteType) {
                                case MUTE_TIME_ONE_HOUR:
                                    // The first three durations fit in an int: 3,600,000,
                                    // 28,800,000 and 86,400,000 ms.
                                    muteTime = 1000 * 60 * 60;
                                    break;
                                case MUTE_TIME_EIGHT_HOURS:
                                    muteTime = 1000 * 60 * 60 * 8;
                                    break;
                                case MUTE_TIME_ONE_DAY:
                                    muteTime = 1000 * 60 * 60 * 24;
                                    break;
                                case MUTE_TIME_INDEFINITE:
                                    // The 1000L literal makes the whole product long arithmetic;
                                    // in int, 86,400,000 × 364 would already pass 2,147,483,647
                                    // and overflow. The result is 86,400,000 × 5,460 =
                                    // 471,744,000,000 ms.
                                    muteTime = 1000L * 60 * 60 * 24 * 364 * 15;
                                    break;
                            }
                            popupListener.setThreadMuted(thread, true, muteTime);
                        }
                    });
                    TextView title = (TextView) customView.findViewById(R.id.bottom_list_dialog_title);
                    View subtitle = customView.findViewById(R.id.sub_title);
                    subtitle.setVisibility(View.GONE);
                    title.setText(R.string.mute_dialog_title);
                    alertDialogBuilder.setCustomTitle(customView);
                    alertDialogBuilder.setView(dialogContent);

                    alertDialogBuilder.setNegativeButton(R.string.glide_action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialogBuilder.setPositiveButton(R.string.menu_mute_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button hands over to dialogContent.confirm(), and the
                            // listener given to MuteDialogContent turns the chosen MuteType into
                            // milliseconds for setThreadMuted.
                            dialogContent.confirm();
                        }
                    });

                    Dialog dialog = alertDialogBuilder.create();
                    dialog.show();
                } else {
                    popupListener.setThreadMuted(thread, false, -1L);
                }
            } else if (itemText.equals(blockLabel)) {
                // Unlike the user action, block calls the listener directly with no confirmation
                // dialog and logs no event.
                popupListener.onUserBlocked(user);
            }
        }
    }

}
