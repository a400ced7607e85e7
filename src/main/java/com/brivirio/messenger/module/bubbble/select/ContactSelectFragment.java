/*
 * Presents BriviRio contacts as a checkable sectioned list hosted by
 * DoNotDisturbContactsAndBubblesActivity. The list comes from ContactsManager, filtered by the
 * current search query, and is shown by a ContactsAdapter that reads the shared mSelectedItems
 * set. Checkbox clicks move contacts between mSelectedItems and mRemovedItems and then refresh the
 * counter and the activity's OK view. Main-thread events re-query the list, refresh a single row
 * or update typing marks. Each displayed bubble contact triggers a last-activity update at most
 * once per jid between resumes.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.SectioningAdapter;
import com.brivirio.messenger.core.activity.UserTypeData;
import com.brivirio.messenger.core.activity.UserTypeSateEvent;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.event.contact.ContactsUpdateFromBookEvent;
import com.brivirio.messenger.core.event.contact.ContactsUpdateFromServerEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.contact.adapter.ContactsAdapter;
import com.brivirio.messenger.module.contact.adapter.Section;
import com.brivirio.messenger.module.safety.EncryptionNoteActivity;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.PermissionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSelectFragment extends BaseBubbleListFragment<Contact> implements ContactsAdapter.ContactListener{

    /**
     * Request code for the READ_CONTACTS prompt, matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_READ_CONTACTS = 1;
    /**
     * Jids whose last activity was already requested since the last onResume; it is only read or
     * changed while holding its own lock.
     */
    private final Set<String> mJidsUpdate = new HashSet<>();

    private ContactsAdapter mAdapter;
    private ContactsManager mContactsManager;
    private ActivityManager mActivityManager;

    /**
     * Both bulk updates re-run the query with the current search text, so the refreshed list stays
     * filtered.
     */
    public void onEventMainThread(ContactsUpdateFromBookEvent event) {
        updateView(getItems(getSearchQuery()));
    }

    public void onEventMainThread(ContactsUpdateFromServerEvent event) {
        updateView(getItems(getSearchQuery()));
    }

    public void onEventMainThread(ContactUpdateEvent event) {
        updateView(event.getData());
    }

    /**
     * Status events that are not ok are dropped.
     */
    public void onEventMainThread(ContactOnlineStatusEvent event) {
        if (event.isOk()) {
            updateView(event.getData());
        }
    }

    public void onEventMainThread(UserTypeSateEvent event) {
        if (event.isOk()) {
            UserTypeData data = event.getData();
            // Typing state is tracked only for single bubbles; typing anywhere else leaves the
            // marks unchanged.
            if (BubbleUtils.isSingleBubble(data.getBubble())) {
                if (data.isType()) {
                    mAdapter.addTypingContact(data.getContact());
                } else {
                    mAdapter.removeTypingContact(data.getContact());
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The managers and mAdapter are set before super.onCreateView runs, because getItems,
        // getAdapter, getSections and setSearchQuery in this class all dereference them.
        mContactsManager = getCoreService().getContactsManager();
        mActivityManager = getCoreService().getActivityManager();
        mAdapter = new ContactsAdapter(mItems, 1, getActivity());
        mAdapter.setSelectedContacts(mSelectedItems);
        mAdapter.setContactListener(this);
        mAdapter.setOnAlphabetOpenListener(this);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        updateContacts();
        return view;
    }

    @Override
    protected List<Contact> getItems(String query) {
        return mContactsManager.getBriviRioContacts(query);
    }

    /**
     * BriviRio user info is refreshed every time. The phone book is read only with READ_CONTACTS.
     * Otherwise permission is requested, and the answer arrives in onRequestPermissionsResult.
     */
    private void updateContacts() {
        mContactsManager.updateBriviRioUsersInfo();
        if (!PermissionUtil.isCanReadContacts(getActivity())) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
        } else {
            mContactsManager.updateFromPhoneBook();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ_CONTACTS:
                boolean isCanReadContacts = PermissionUtil.isPermissionGranted(grantResults);
                if (isCanReadContacts) {
                    // A grant runs updateContacts again, so BriviRio user info is requested a second
                    // time.
                    updateContacts();
                } else {
                    // On denial only a toast is shown: the phone book is not read, while BriviRio
                    // user info has already been requested.
                    Toast.makeText(getActivity(), getString(R.string.contacts_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public SectioningAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected List<Section<Contact>> getSections() {
        return mAdapter.getSections();
    }

    @Override
    public void setSearchQuery(String query) {
        mAdapter.setSearchQuery(query);
    }

    @Override
    protected void notifyDataChanged() {
        mAdapter.setContacts(mItems);
    }

    @Override
    protected Map<Integer, String> getIndexes(List<Contact> data) {
        // Group start positions are computed over BriviRio contacts only.
        data = ContactsUtil.filterOnlyBriviRio(data);
        return ContactsUtil.getGroupStartPositions(data);
    }

    @Override
    public void onContactActionClick(Contact contact, ContactsAdapter.ContactAction action, int sectionIndex, int itemIndex) {
        // CHECK toggles membership. Example: with selected {X, Y}, clicking X gives selected {Y}
        // and removed {X}; clicking X again restores {X, Y} and empties removed.
        switch (action) {
            case CHECK:
                if (mSelectedItems.contains(contact)) {
                    mSelectedItems.remove(contact);
                    mRemovedItems.add(contact);
                } else {
                    mSelectedItems.add(contact);
                    mRemovedItems.remove(contact);
                }
                // The host must be a DoNotDisturbContactsAndBubblesActivity, since the cast on the
                // next line fails for any other activity.
                updateSelectedCounter();
                ((DoNotDisturbContactsAndBubblesActivity)getActivity()).updateOkView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onContactClick(Contact contact, int sectionIndex, int itemIndex, int brivirioViewLocation) {

    }

    @Override
    public void onInviteFriendsClick() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_friends_via));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friend_message));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.invite_friends_via)));
    }

    @Override
    public void onSecurityClick() {
        EncryptionNoteActivity.startFor(getContext());
    }

    @Override
    public void onAvatarClick(Contact contact) {
    }

    @Override
    public void onContactLongClick(Contact contact) {

    }

    /**
     * Called as rows are shown. Only bubble contacts are passed on, and each jid at most once
     * until onResume clears the set, so scrolling back to a row does not repeat the request.
     */
    @Override
    public void onDisplayContact(Contact contact) {
        String jid = JidUtils.jidFrom(contact);
        synchronized (mJidsUpdate) {
            if (contact.getIsBubbleContact()) {
                if (!mJidsUpdate.contains(jid)) {
                    mJidsUpdate.add(jid);
                    mActivityManager.updateLastActivity(contact);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing lets every visible bubble contact request its last activity again after the
        // screen resumes.
        synchronized (mJidsUpdate) {
            mJidsUpdate.clear();
        }
    }

    /**
     * Refreshes only the row whose contact has the same id, found by a linear scan in which i and
     * j end as the section and item indices. Example: a match at the third item of the second
     * section gives i = 1 and j = 2.
     */
    private void updateView(Contact contact) {

        List<Section<Contact>> sections = mAdapter.getSections();
        int i = 0, j = 0;
        boolean find = false;
        for (Section<Contact> section : sections) {
            j = 0;
            for (Contact c : section.items) {
                if (c.getId().equals(contact.getId())) {
                    find = true;
                    break;
                }
                j++;
            }
            if (find)
                break;
            i++;
        }

        // only refresh when the contact is shown in the list
        if (find)
            mAdapter.notifySectionItemChanged(i, j);
    }
}
