/*
 * Shows a sectioned, searchable contact picker whose mode comes from its arguments: invite
 * non-members, members only, a bubble's members, unblocked only, or every member. It keeps a set
 * of selected contacts and a set of disabled ones, shares both with the adapter, and reports the
 * selection through the host activity's title and options menu. Contacts are loaded on a private
 * background thread and handed back on the UI thread to updateView, which refills the shared list,
 * the adapter and the alphabet index together. Event bus messages, received only between onStart
 * and onStop, trigger a delayed full reload or a single-row refresh. Selection and the alphabet
 * overlay's visibility survive recreation through the saved state bundle.
 */
package com.brivirio.messenger.module.contact;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.StickyHeaderLayoutManager;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.common.ui.dialog.YesNoDialog;
import com.brivirio.messenger.core.activity.UserTypeData;
import com.brivirio.messenger.core.activity.UserTypeSateEvent;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.event.contact.ContactsUpdateFromServerEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.contact.adapter.ContactsAdapter;
import com.brivirio.messenger.module.contact.adapter.Section;
import com.brivirio.messenger.module.safety.EncryptionNoteActivity;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.StringUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsFragment extends BaseFragment implements ContactsAdapter.ContactListener,
        AbstractMenuDialogFragment.OnMenuItemClickListener<Contact>, OnAlphabetOpenListener, AbstractDialogFragment.OnDialogButtonClickListener {

    private static final String ARG_KEY_INVITE = "arg_key_invite";
    private static final String TAG_CONTACT_MENU_DIALOG = "ContactsActivity.TAG_CONTACT_MENU_DIALOG";
    private static final String TAG_CONTACT_INVITE_DIALOG = "ContactsFragment.TAG_CONTACT_INVITE_DIALOG";
    private static final String ARG_KEY_SELECTED_CONTACTS = "arg_key_selected_contacts";
    private static final String ARG_KEY_IS_ALPHABET_VISIBLE = "arg_key_is_alphabet_visible";

    /**
     * When true the list holds non-member contacts and selections feed the SMS invite bar instead
     * of the title counter.
     */
    private boolean mInvite;
    /**
     * Set when selectAll arrives before the adapter exists; the next updateView consumes it and
     * performs the selection.
     */
    private boolean mNeedSelectAll;
    /**
     * Posts work to the HandlerThread started in onCreate; onDestroy quits that thread's looper.
     */
    private Handler mBackgroundHandler;
    private ContactsAdapter mAdapter;
    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;
    /**
     * The adapter is built with this list instance, so updateView refills it in place rather than
     * assigning a new list.
     */
    private List<Contact> mContacts = new ArrayList<>();
    private ContactMenuDialog mContactMenuDialog;
    private boolean mIsShowForPoll;
    private boolean mForInviteAction;
    /**
     * Selection size at which the options menu is shown; onCreateView overwrites it from the
     * arguments, which default to 2.
     */
    private int mMinNeedContacts = 2;
    /**
     * Handed to the adapter and restored by contact id after recreation; membership depends on
     * Contact equality.
     */
    private Set<Contact> mSelectedContacts = new HashSet<>();
    /**
     * In theme mode it holds the bubble's admins, which the action-1 click path cannot toggle and
     * the select-all switch does not clear.
     */
    private Set<Contact> mDisabledContacts = new HashSet<>();
    private YesNoDialog mInviteDialog;
    private boolean mIsShowForTheme;
    private boolean mIsShowOptionMenu;
    private boolean mIsShowOnlyBriviRioContacts;
    private boolean mIsShowOnlyUnBlockedContacts;

    @Bind(R.id.selectAllContactsLayout)
    protected View mSelectedAllLayout;
    @Bind(R.id.selectAllContactsSwitch)
    protected CompoundButton mSelectedAllSwitch;
    @Bind(R.id.selectAllContactsHint)
    protected TextView mSelectedAllHint;
    @Bind(R.id.indexRecycleView)
    protected RecyclerView mAlphabetRecyclerView;
    @Bind(R.id.selectAllContactsTopView)
    protected View mSelectAllTopView;
    @Bind(R.id.invite_friends_container)
    protected View mInviteFrindsContainer;
    @Bind(R.id.inviteContainerFragment)
    protected View mInviteContainerFragment;
    @Bind(R.id.send_invites_counter)
    protected TextView mSendInvitesCounter;

    private ContactsManager mContactsManager;
    private BubbleManager mBubbleManager;
    private ActivityManager mActivityManager;
    /**
     * JIDs whose last activity was requested since the last onResume; every access locks on this
     * set.
     */
    private final Set<String> mJidsUpdate = new HashSet<>();

    @SuppressWarnings("unused")
    public void onEventMainThread(ContactsUpdateFromServerEvent event) {
        updateContactsAsync();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ContactUpdateEvent event) {
        // Only the row showing this contact is redrawn; the list itself is not reloaded.
        Contact data = event.getData();
        updateView(data);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ContactOnlineStatusEvent event) {
        if (event.isOk()) {
            updateView(event.getData());
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UserTypeSateEvent event) {
        if (event.isOk()) {
            UserTypeData data = event.getData();
            // Typing state is applied only when it comes from a single bubble; other bubbles'
            // typing events are ignored.
            if (BubbleUtils.isSingleBubble(data.getBubble())) {
                if (data.isType()) {
                    mAdapter.addTypingContact(data.getContact());
                } else {
                    mAdapter.removeTypingContact(data.getContact());
                }
            }
        }
    }


    /**
     * Arguments are stored under the same keys that onCreateView, getContacts and
     * updateSelectedContactsCounter read. A non-zero bubbleId turns on theme mode, and invite mode
     * replaces childPageActionType with 6 or 4.
     */
    public static ContactsFragment createFor(boolean invite, int childPageActionType, boolean isShowOnlyBrivirioContacts,
            boolean isShowOnlyUnBlockedContacts, long bubbleId, int minNeedContacts, String themeName, int themeColor,
            boolean showWithoutMe, boolean forInviteAction) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_KEY_INVITE, invite);
        args.putInt("arg_key_action_type", childPageActionType);
        args.putBoolean("arg_key_show_only_brivirio", isShowOnlyBrivirioContacts);
        args.putBoolean("arg_key_show_only_unblocked_contacts", isShowOnlyUnBlockedContacts);
        args.putLong("arg_key_bubble_id", bubbleId);
        args.putInt("arg_key_min_need_contacts", minNeedContacts);
        args.putString("arg_key_teheme_name", themeName);
        args.putInt("arg_key_theme_color", themeColor);
        args.putBoolean("arg_key_show_without_me", showWithoutMe);
        args.putBoolean("arg_key_for_invite_action", forInviteAction);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateContactsAsync() {
        logger.debug("updateContactsAsync this {}", this);
        // Dropping any pending run first means only the last request in a one-second window runs;
        // three calls 0.3 s apart give one load 1 s after the third.
        mBackgroundHandler.removeCallbacks(mUpdateContactsRunnable);
        mBackgroundHandler.postDelayed(mUpdateContactsRunnable, 1000);
    }


    Runnable mUpdateContactsRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the background thread and reads the search query at run time, not when the
            // reload was requested.
            final List<Contact> contacts = getContacts(getSearchQuery());
            logger.debug("updateContactsAsync this {}, size {}", this, contacts.size());
            FragmentActivity activity = getActivity();
            // With no activity the loaded list is discarded and the view keeps its previous
            // contents.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView(contacts);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the menu dialog still exists under its tag, and holding it again lets
        // onMenuItemClick dismiss it.
        if (getFragmentManager().findFragmentByTag(TAG_CONTACT_MENU_DIALOG) != null) {
            mContactMenuDialog = ((ContactMenuDialog) getFragmentManager().findFragmentByTag(TAG_CONTACT_MENU_DIALOG));
        }
        // Each fragment instance starts its own thread, which lives until onDestroy quits its
        // looper.
        HandlerThread handlerThread = new HandlerThread("ContactsFragmentThread");
        handlerThread.start();
        mBackgroundHandler = new Handler(handlerThread.getLooper());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_contact, container, false);
        ButterKnife.bind(this, root);
        if (savedInstanceState != null) {
            // The overlay's saved visibility is restored here, before the view setup below applies
            // it.
            mIsAlphabetVisible = savedInstanceState.getBoolean(ARG_KEY_IS_ALPHABET_VISIBLE);
        }
        mContactsManager = getCoreService().getContactsManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mActivityManager = getCoreService().getActivityManager();
        mInvite = getArguments().getBoolean(ARG_KEY_INVITE, false);
        // Defaults to action type 3. In onContactClick, types 2 and 3 return the tapped contact to
        // the caller and type 1 toggles its selection.
        int childPageActionType = getArguments().getInt("arg_key_action_type", 3);
        mForInviteAction = getArguments().getBoolean("arg_key_for_invite_action", false);
        if (mInvite) {
            childPageActionType = mForInviteAction ? 6 : 4;
        }
        mIsShowOnlyBriviRioContacts = getArguments().getBoolean("arg_key_show_only_brivirio", false);
        mIsShowOnlyUnBlockedContacts = getArguments().getBoolean("arg_key_show_only_unblocked_contacts", false);
        // createFor always stores a bubble id, so theme mode depends only on whether that id is
        // non-zero.
        mIsShowForTheme = getArguments().getLong("arg_key_bubble_id") != 0;
        if (getChildFragmentManager().findFragmentByTag(TAG_CONTACT_INVITE_DIALOG) != null) {
            mInviteDialog = ((YesNoDialog) getChildFragmentManager().findFragmentByTag(TAG_CONTACT_INVITE_DIALOG));
        }
        // The invite-friends row shows only in invite mode when it is not the invite-action
        // variant.
        mInviteFrindsContainer.setVisibility(mInvite && !mForInviteAction ? View.VISIBLE : View.GONE);
        mAdapter = new ContactsAdapter(mContacts, childPageActionType, getContext());
        mAdapter.setHasStableIds(false);
        mAdapter.setContactListener(this);
        mAdapter.setSelectedContacts(mSelectedContacts);
        mAdapter.setDisabledContacts(mDisabledContacts);
        mAdapter.setOnAlphabetOpenListener(this);
        final StickyHeaderLayoutManager stickyHeaderLayoutManager = new StickyHeaderLayoutManager();
        stickyHeaderLayoutManager.setItemPrefetchEnabled(false);
        mRecyclerView.setLayoutManager(stickyHeaderLayoutManager);
        // With no item animator, row changes redraw at once without change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        if (mIsAlphabetVisible) {
            mAlphabetRecyclerView.setVisibility(View.VISIBLE);
        }
        // Tapping a letter fades the overlay out and scrolls to that section only after the fade
        // ends.
        mIndexAdapter = new IndexAdapter(mIndexes, new OnClickIndexListener() {
            @Override
            public void onContactIndexClick(String index) {
                closeAlphabet(index);
            }
        });
        mAlphabetRecyclerView.setAdapter(mIndexAdapter);

        mMinNeedContacts = getArguments().getInt("arg_key_min_need_contacts", 2);
        if (mIsShowForPoll) {
            mSelectAllTopView.setVisibility(View.GONE);
            mSelectedAllLayout.setVisibility(View.VISIBLE);
            mSelectedAllHint.setText(R.string.select_all_contacts);
            mSelectedAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Turning the switch on replaces the selection with every loaded contact.
                    if (checked) {
                        mSelectedContacts.clear();
                        mSelectedContacts.addAll(mContacts);
                    } else {
                        // Turning it off clears only when everything is selected. If all 5 are
                        // selected and the user untaps one, the counter sync sets the switch off
                        // with 4 of 5 selected, and those 4 stay.
                        if (mSelectedContacts.size() == mContacts.size()) {
                            mSelectedContacts.clear();
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    updateSelectedContactsCounter();
                }
            });
        } else if (mIsShowForTheme) {
            mSelectedAllLayout.setVisibility(View.VISIBLE);
            int color = getArguments().getInt("arg_key_theme_color", Color.BLACK);
            // Colors the theme name inside the hint. If the template is "Select all of {0}" and
            // the name is "Red", "{" sits at 14, so the span covers 14 to 17, exactly "Red".
            String formatString = getString(R.string.contact_select_all_template);
            String name = getArguments().getString("arg_key_teheme_name");
            SpannableString string = new SpannableString(MessageFormat.format(formatString, name));
            int indexStart = formatString.indexOf("{");
            int indexEnd = indexStart + name.length();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
            string.setSpan(foregroundColorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSelectedAllHint.setText(string);
            mSelectedAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        mSelectedContacts.clear();
                        mSelectedContacts.addAll(mContacts);
                    } else {
                        // Turning the switch off from a full selection removes everyone except
                        // disabled contacts, so the bubble's admins stay selected.
                        if (mSelectedContacts.size() == mContacts.size()) {
                            List<Contact> contactForDeleting = new ArrayList<>();
                            for (Contact contact : mSelectedContacts) {
                                if (!mDisabledContacts.contains(contact)) {
                                    contactForDeleting.add(contact);
                                }
                            }
                            mSelectedContacts.removeAll(contactForDeleting);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    updateSelectedContactsCounter();
                }
            });
        }
        return root;
    }

    @OnClick(R.id.send_invites)
    protected void sendInvites() {
        try {
            // Joins phone numbers with ';'; for "111" and "222" the URI is "smsto:111;222" in any
            // order, since the set is a HashSet.
            StringBuilder stringBuilder = new StringBuilder();
            for (Contact contact : mSelectedContacts) {
                if (stringBuilder.length() != 0) {
                    stringBuilder.append(';');
                }
                stringBuilder.append(contact.getPhoneNumber());
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + stringBuilder.toString()));
            intent.putExtra("sms_body", getString(R.string.invite_message));
            // Started from the activity with request code 500, so the result goes to the activity
            // rather than this fragment. Failures such as having no SMS app are logged and
            // swallowed.
            getActivity().startActivityForResult(intent, 500);
        } catch (Exception e) {
            logger.error("send invites", e);
        }
    }

    @OnClick(R.id.invite_friends_container)
    protected void inviteFrindsClick() {
        onInviteFriendsClick();
    }

    public void selectAll() {
        // Before onCreateView has built the adapter, the request is only recorded and replayed
        // after the first load.
        if (mAdapter == null) {
            mNeedSelectAll = true;
        } else {
            mSelectedContacts.addAll(mContacts);
            mAdapter.notifyDataSetChanged();
            updateSelectedContactsCounter();
        }
    }

    /**
     * The title shows the selected count. With nothing selected it shows the total: the bubble's
     * contacts in theme mode, otherwise the BriviRio contact count. Invite-action mode leaves the
     * title untouched.
     */
    private void updateSelectedContactsCounter() {
        FragmentActivity activity = getActivity();
        // In invite-action mode the title is left alone, but the menu flag below is still updated.
        if (!mForInviteAction) {
            String titleTemplate = getString(R.string.contacts_activity_title_count_template);
            if (mSelectedContacts.size() > 0) {
                long count = mSelectedContacts.size();
                getActivity().setTitle(MessageFormat.format(titleTemplate, count));
            } else {
                long count = 0;
                if (mIsShowForTheme) {
                    long bubbleId = getArguments().getLong("arg_key_bubble_id", -1);
                    boolean showWithoutMe = getArguments().getBoolean("arg_key_show_without_me", false);
                    // The total reloads the bubble's contacts synchronously just to count them,
                    // honouring the same showWithoutMe flag as the list.
                    count = mBubbleManager.loadContacts(bubbleId, showWithoutMe).size();

                } else {
                    count = mContactsManager.getBriviRioContactCount();
                }
                getActivity().setTitle(MessageFormat.format(titleTemplate, count));
            }
        }
        // With the minimum at 2, one selection hides the menu and two show it. The flag is pushed
        // into ContactsActivity, and the menu is rebuilt only when no search is active.
        mIsShowOptionMenu = mSelectedContacts.size() >= mMinNeedContacts;
        if (activity instanceof ContactsActivity) {
            ((ContactsActivity) activity).mIsShowOptionMenu = mIsShowOptionMenu;
        }
        if (StringUtils.isBlank(getSearchQuery())) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Intended overlay state: it turns false as soon as a fade-out starts, and it is saved across
     * recreation.
     */
    private boolean mIsAlphabetVisible;

    private void closeAlphabet(final String indexName) {
        mIsAlphabetVisible = false;
        // After the 400 ms fade the overlay becomes INVISIBLE rather than GONE, and it scrolls
        // only when a letter was chosen; the back button passes null.
        mAlphabetRecyclerView.animate().alpha(0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAlphabetRecyclerView.setVisibility(View.INVISIBLE);
                if (indexName != null) {
                    scrollToIndex(indexName);
                }
            }
        });
    }

    @Override
    public void onAlphabetNeedOpen() {
        // An INVISIBLE overlay left by closeAlphabet also counts as closed, so this reshows it and
        // fades its alpha back from 0 to 1.
        if (mAlphabetRecyclerView.getVisibility() != View.VISIBLE) {
            mIsAlphabetVisible = true;
            mAlphabetRecyclerView.setVisibility(View.VISIBLE);
            mAlphabetRecyclerView.animate().alpha(1f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
    }

    /**
     * The adapter position is the item count before the section plus two rows for each earlier
     * section. Sections A(3), B(2), C put C at 5 + 2 * 2 = 9. An unknown letter leaves the scroll
     * unchanged.
     */
    private void scrollToIndex(String index) {
        int position = 0;
        int headerCount = 0;
        for (Section section : mAdapter.getSections()) {
            if (section.alpha.equals(index)) {
                mRecyclerView.getLayoutManager().scrollToPosition(position + headerCount * 2);
                return;
            } else {
                position += section.items.size();
            }
            headerCount++;
        }
    }

    protected Map<Integer, String> getIndexes(List<Contact> contacts) {
        // Maps each section's starting position to its letter; protected so a subclass can supply
        // another grouping.
        return ContactsUtil.getGroupStartPositions(contacts);
    }

    /**
     * The IndexAdapter is built with this same map, which updateView clears and refills; the
     * linked map keeps letters in insertion order.
     */
    protected Map<Integer, String> mIndexes = new LinkedHashMap<>();
    protected IndexAdapter mIndexAdapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs synchronously on the UI thread, so the list is filled before
        // selection is restored.
        updateView(getContacts(getSearchQuery()));
        if (savedInstanceState != null) {
            mIsShowOptionMenu = savedInstanceState.getBoolean("arg_key_is_show_options_menu");
            mSelectedContacts.clear();
            Set<Contact> selectedContacts = (Set<Contact>) savedInstanceState.getSerializable(ARG_KEY_SELECTED_CONTACTS);
            if (selectedContacts != null) {
                for (Contact selectedContact : selectedContacts) {
                    // Saved contacts are matched again by id, so the set holds freshly loaded
                    // instances, and contacts that no longer exist are dropped.
                    Contact target = mContactsManager.find(selectedContact.getId());
                    if (target != null) {
                        mSelectedContacts.add(target);
                    }
                }
                if (mAdapter != null) {
                    mAdapter.notifyAllSectionsDataSetChanged();
                }
            }
        }
        // Runs on every view creation, so the title and menu reflect either the restored selection
        // or an empty one.
        updateSelectedContactsCounter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mSelectedContacts is a HashSet, which implements Serializable.
        outState.putSerializable(ARG_KEY_SELECTED_CONTACTS, (Serializable) mSelectedContacts);
        outState.putBoolean("arg_key_is_show_options_menu", mIsShowOptionMenu);
        // Stored as a boxed Boolean, which onCreateView reads back with getBoolean.
        outState.putSerializable(ARG_KEY_IS_ALPHABET_VISIBLE, mIsAlphabetVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (mJidsUpdate) {
            // Clearing on each resume lets every visible bubble contact request its last activity
            // once more.
            mJidsUpdate.clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events sent while stopped never reach this
        // fragment.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops any pending reload before quitting the looper; after this the handler can no
        // longer run work.
        mBackgroundHandler.removeCallbacks(mUpdateContactsRunnable);
        mBackgroundHandler.getLooper().quit();
        super.onDestroy();
    }

    private void updateView(Contact contact) {
        // A contact missing from the adapter's current list is ignored, so events for filtered-out
        // contacts cost nothing.
        if (!mAdapter.getContacts().contains(contact)) {
            return;
        }

        int section = 0;
        int position = 0;
        boolean found = false;

        // Finds the section and row by id. If no id matches, section ends one past the last
        // section, and any exception from the notify below is swallowed, leaving the row
        // unrefreshed.
        for (Section<Contact> contactSection : mAdapter.getSections()) {
            position = 0;

            for (Contact c : contactSection.items) {
                if (c.getId().equals(contact.getId())) {
                    found = true;
                    break;
                }
                position++;
            }

            if (found) {
                break;
            }
            section++;
        }
        try {
            mAdapter.notifySectionItemChanged(section, position);
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Checked in a fixed order: invite, BriviRio only, theme, unblocked only, then all BriviRio
     * contacts. Theme mode ignores the search query.
     */
    private List<Contact> getContacts(String searchQuery) {
        List<Contact> contacts;
        // Called from the background runnable as well as from the UI thread.
        if (mInvite) {
            contacts = mContactsManager.getNonBriviRioContacts(searchQuery);
        } else if (mIsShowOnlyBriviRioContacts) {
            contacts = mContactsManager.getNotBlockedBriviRioContacts(searchQuery);
        } else if (mIsShowForTheme) {
            long bubbleId = getArguments().getLong("arg_key_bubble_id", -1);
            boolean showWithoutMe = getArguments().getBoolean("arg_key_show_without_me", false);
            Bubble bubble = mBubbleManager.load(bubbleId);
            contacts = mBubbleManager.loadContacts(bubbleId, showWithoutMe);
            // Admins are collected here but added to the disabled and selected sets on the UI
            // thread, which hold them selected and protect them from the action-1 toggle and the
            // switch.
            final List<Contact> admins = new ArrayList<>();
            for (Contact disableContact : contacts) {
                if (BubbleUtils.isAdminOf(disableContact, bubble)) {
                    admins.add(disableContact);
                }
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDisabledContacts.addAll(admins);
                        mSelectedContacts.addAll(admins);
                    }
                });
            }

        } else if (mIsShowOnlyUnBlockedContacts) {
            contacts = mContactsManager.findUnBlockedContacts(searchQuery);
        } else {
            contacts = mContactsManager.getBriviRioContacts(searchQuery);
        }
        return contacts;
    }

    private void updateView(List<Contact> contacts) {
        if (mAdapter == null) {
            return;
        }
        // Refills the list the adapter was built with and rebuilds the letter index from it, so
        // the rows and the overlay stay in step.
        mContacts.clear();
        mContacts.addAll(contacts);
        mAdapter.setContacts(mContacts);
        mIndexes.clear();
        mIndexes.putAll(getIndexes(mContacts));
        mIndexAdapter.notifyDataSetChanged();
        // The flag is cleared before calling selectAll so the deferred request runs only once.
        if (mNeedSelectAll) {
            mNeedSelectAll = false;
            selectAll();
        }
    }

    public void updateViews(String searchQuery) {
        if (mAdapter == null) {
            return;
        }
        // Loads synchronously on the calling thread with the given query rather than the
        // activity's.
        updateView(getContacts(searchQuery));
    }

    private String getSearchQuery() {
        FragmentActivity activity = getActivity();
        // Only a ContactsActivity host supplies a query; any other host gives null.
        if (activity instanceof ContactsActivity) {
            return ((ContactsActivity) activity).getSearchQuery();
        }
        return null;
    }

    public void setSearchQuery(String searchQuery) {
        if (mAdapter != null) {
            // Passes the query to the adapter without reloading the contacts.
            mAdapter.setSearchQuery(searchQuery);
        }
    }

    private void showContactInfo(Contact contact) {
        // Request code 3 returns the info screen's result to this fragment.
        startActivityForResult(BaseContactInfoActivity.prepareFor(getContext(), contact.getId()), 3);
    }

    @Override
    public void onMenuItemClick(int requestCode, int id, Boolean state, final Contact target) {
        // The dialog is held from onContactLongClick, or found again in onCreate after recreation.
        mContactMenuDialog.dismiss();
        switch (id) {
            case R.id.menuContactInfo:
                showContactInfo(target);
                break;
            case R.id.menuContactBlock:
                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();
                // Flips the block state; the progress dialog closes either way, and only success
                // refreshes the profile and last activity.
                mContactsManager.updateBlock(target, !target.getIsBlocked(), new ResultListener() {
                    @Override
                    public void onEnd() {
                        progressDialog.dismiss();
                        mContactsManager.updateContactInfoFromProfile(target);
                        mActivityManager.updateLastActivity(target);
                    }

                    @Override
                    public void onFailed() {
                        progressDialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onContactClick(Contact item, int section, int position, int actionType) {
        switch (actionType) {
            case 2:
                // Types 2 and 3 both return the contact under "contact_result" with RESULT_OK and
                // close the activity.
                Intent intent = new Intent();
                intent.putExtra("contact_result", item);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            case 3:
                intent = new Intent();
                intent.putExtra("contact_result", item);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            case 1:
                // Disabled contacts ignore taps; others toggle, then the row, counter and switch
                // are updated.
                if (!mDisabledContacts.contains(item)) {
                    if (mSelectedContacts.contains(item)) {
                        mSelectedContacts.remove(item);
                    } else {
                        mSelectedContacts.add(item);
                    }
                    mAdapter.notifySectionItemChanged(section, position);
                    updateSelectedContactsCounter();
                    // Keeps the switch in step with the selection; its listener then leaves a
                    // partial selection alone.
                    mSelectedAllSwitch.setChecked(mSelectedContacts.size() == mContacts.size());
                }
                break;
        }
    }

    @Override
    public void onAvatarClick(Contact contact) {
        showContactInfo(contact);
    }

    private void updateInviteSelected() {
        boolean noInvitesSelected = mSelectedContacts.isEmpty();
        // The invite bar is hidden while nothing is selected.
        mInviteContainerFragment.setVisibility(noInvitesSelected ? View.GONE : View.VISIBLE);
        int selectedContactsCount = mSelectedContacts.size();
        String countString = String.valueOf(selectedContactsCount);
        // The size is reset to 12 on every call, so it shrinks to 10 with "99+" only while more
        // than 99 are selected; 100 shows "99+".
        mSendInvitesCounter.setTextSize(12);
        if (selectedContactsCount > 99) {
            mSendInvitesCounter.setTextSize(10);
            countString = "99+";
        }
        mSendInvitesCounter.setText(countString);
    }


    @Override
    public void onContactActionClick(Contact contact, ContactsAdapter.ContactAction action, int section, int position) {
        switch (action) {
            case CHECK:
                // This toggle does not check the disabled set.
                if (mSelectedContacts.contains(contact)) {
                    mSelectedContacts.remove(contact);
                } else {
                    mSelectedContacts.add(contact);
                }
                mAdapter.notifySectionItemChanged(section, position);
                updateSelectedContactsCounter();
                mSelectedAllSwitch.setChecked(mSelectedContacts.size() == mContacts.size());
                break;
            case CALL:
                getCoreService().getCallManager().startCallActivityFor(getContext(), contact);
                break;
            case INVITE:
                // Invite toggles drive the SMS invite bar rather than the title counter.
                if (mSelectedContacts.contains(contact)) {
                    mSelectedContacts.remove(contact);
                } else {
                    mSelectedContacts.add(contact);
                }
                mAdapter.notifySectionItemChanged(section, position);
                updateInviteSelected();
                break;
            default:
                break;
        }
    }

    @Override
    public void onContactLongClick(Contact contact) {
        // Targeting this fragment with code 123 routes menu clicks back to onMenuItemClick, and
        // the tag lets onCreate find the dialog again.
        mContactMenuDialog = ContactMenuDialog.newInstance(2, contact);
        mContactMenuDialog.setTargetFragment(this, 123);
        mContactMenuDialog.show(getFragmentManager(), TAG_CONTACT_MENU_DIALOG);
    }

    @Override
    public void onDisplayContact(Contact contact) {
        String jid = JidUtils.jidFrom(contact);
        synchronized (mJidsUpdate) {
            // Only bubble contacts qualify, and each JID is requested once between resumes even
            // when its row is bound repeatedly.
            if (contact.getIsBubbleContact() && !mJidsUpdate.contains(jid)) {
                mJidsUpdate.add(jid);
                mActivityManager.updateLastActivity(contact);
            }
        }
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle extra) {
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle extra) {
    }

    @Override
    public void onInviteFriendsClick() {
        // Opens a share chooser with plain-text subject and body, unlike sendInvites, which
        // targets SMS to the selected numbers.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_friends_via));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friend_message));
        startActivity(Intent.createChooser(intent, getString(R.string.invite_friends_via)));
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle args) {
    }

    @Override
    public void onSecurityClick() {
        EncryptionNoteActivity.startFor(getContext());
    }

    public boolean handleBackPressed() {
        // Returns true when the back press only closed the alphabet overlay, so the host should
        // not handle it too.
        if (mAlphabetRecyclerView.getVisibility() == View.VISIBLE) {
            closeAlphabet(null);
            return true;
        }
        return false;
    }

    public List<Contact> getSelectedContacts() {
        // Returns a new list, so changing it does not change the fragment's selection.
        return new ArrayList<>(mSelectedContacts);
    }
}
