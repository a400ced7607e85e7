/*
 * Shows the blocked contacts in a sectioned list with a letter index, and lets the user block more
 * through a contact picker or unblock one through a yes/no dialog. updateView refreshes the list:
 * it reloads from ContactsManager into the list and map that both adapters were built on, then
 * notifies them. It runs in onPostCreate, after a picker result, and on each successful
 * ContactUpdateEvent while the activity is started. The letter index fades in when the contacts
 * adapter asks for it and fades out on back press or on a letter tap, and a letter tap then
 * scrolls to that letter's section.
 */
package com.brivirio.messenger.module.contact.blocked;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.StickyHeaderLayoutManager;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.YesNoDialog;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.contact.IndexAdapter;
import com.brivirio.messenger.module.contact.OnAlphabetOpenListener;
import com.brivirio.messenger.module.contact.OnClickIndexListener;
import com.brivirio.messenger.module.contact.adapter.ContactsAdapter;
import com.brivirio.messenger.module.contact.adapter.Section;
import com.brivirio.messenger.module.safety.EncryptionNoteActivity;
import com.brivirio.messenger.utils.ContactsUtil;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BlockedContactsActivity extends BaseActivity implements ContactsAdapter.ContactListener,
        AbstractDialogFragment.OnDialogButtonClickListener, OnAlphabetOpenListener {
    public static final String ARG_KEY_INDEXES = "arg_key_indexes";
    public static final String ARG_KEY_IS_ALPHABET_VISIBLE = "arg_key_is_alphabet_visible";

    public static final int REQUEST_CODE_ADD_CONTACTS = 1;
    public static final int REQUEST_CODE_UNBLOCK_CONTACT = 2;

    private ContactsManager mContactsManager;
    private ActivityManager mActivityManager;
    /**
     * mContacts and mIndexes are the same instances handed to the two adapters in onCreate, so
     * they are cleared and refilled in place, never replaced.
     */
    private List<Contact> mContacts;
    private Map<Integer, String> mIndexes;

    private ContactsAdapter mAdapter;

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;
    @Bind(R.id.indexRecycleView)
    protected RecyclerView mAlphabetRecyclerView;
    private IndexAdapter mIndexAdapter;

    @Bind(R.id.addContact)
    protected View mAddContactView;

    @Bind(R.id.emptyView)
    TextView mEmptyView;

    /**
     * True while the index is shown; closeAlphabet clears it when the fade-out starts, and
     * onSaveInstanceState stores it.
     */
    private boolean mIsAlphabetVisible;

    /**
     * Arrives only between onStart and onStop; a failed update leaves the list unchanged.
     */
    public void onEventMainThread(ContactUpdateEvent event) {
        if (event.isOk()) {
            updateView();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_blocked);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.blocked_contacts_activity_title);

        mContacts = new ArrayList<>();
        mIndexes = new LinkedHashMap<>();
        mContactsManager = getCoreService().getContactsManager();
        mActivityManager = getCoreService().getActivityManager();
        StickyHeaderLayoutManager stickyLayoutManager = new StickyHeaderLayoutManager();
        stickyLayoutManager.setItemPrefetchEnabled(false);
        mRecyclerView.setLayoutManager(stickyLayoutManager);
        mAdapter = new ContactsAdapter(mContacts, 3, this);
        mRecyclerView.setAdapter(mAdapter);
        // With no item animator, the full refresh in updateView redraws rows without change
        // animations.
        mRecyclerView.setItemAnimator(null);

        // Tapping a letter closes the index and, once the fade ends, scrolls to that letter.
        mIndexAdapter = new IndexAdapter(mIndexes, new OnClickIndexListener() {
            @Override
            public void onContactIndexClick(String alpha) {
                closeAlphabet(alpha);
            }
        });
        mAlphabetRecyclerView.setAdapter(mIndexAdapter);
        mAdapter.setContactListener(this);
        mAdapter.setOnAlphabetOpenListener(this);

        if (mIsAlphabetVisible) {
            mAlphabetRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the index out over 400 ms and makes it INVISIBLE, not GONE, only when the fade ends,
     * because onAlphabetNeedOpen reopens it only from INVISIBLE. A null letter, as passed by
     * onBackPressed, just hides it.
     */
    private void closeAlphabet(final String alphaIndex) {
        mIsAlphabetVisible = false;

        mAlphabetRecyclerView.animate().alpha(0).setDuration(400L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAlphabetRecyclerView.setVisibility(View.INVISIBLE);
                if (alphaIndex != null) {
                    scrollToIndex(alphaIndex);
                }
            }
        });
    }

    /**
     * Walks the sections in order, adding each earlier section's item count plus two positions per
     * earlier section. Example: with A holding 3 contacts and B holding 2, letter B gives
     * contactPos 3 and sectionPos 1, so the list scrolls to 3 + 1 * 2 = 5. A letter with no
     * matching section leaves the list where it is.
     */
    private void scrollToIndex(String alpha) {
        int contactPos = 0;
        int sectionPos = 0;
        List<Section<Contact>> sections = mAdapter.getSections();

        for (Section section : sections) {
            if (section.alpha.equals(alpha)) {
                mRecyclerView.getLayoutManager().scrollToPosition(contactPos + sectionPos * 2); //also need add positions of sticky headers
                break;
            }
            contactPos += section.items.size();
            sectionPos++;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(ARG_KEY_INDEXES, (Serializable) mIndexes);
        outState.putBoolean(ARG_KEY_IS_ALPHABET_VISIBLE, mIsAlphabetVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list is filled from the manager on every creation, after any saved state is read.
        if (savedInstanceState != null) {
            mIndexes.putAll((Map<Integer, String>) savedInstanceState.getSerializable(ARG_KEY_INDEXES));
            mIsAlphabetVisible = savedInstanceState.getBoolean(ARG_KEY_IS_ALPHABET_VISIBLE);
        }
        updateView();
    }

    @Override
    public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_CONTACTS) {
                // The picker returns the chosen contacts as a serialized list under
                // contact_result.
                final List<Contact> contacts = (List<Contact>) data.getSerializableExtra("contact_result");
                final ProgressDialog dialog = getProgressDialog();
                dialog.show();
                // A single updateBlock call blocks all of them. The progress dialog stays up until
                // onEnd or onFailed, and on success each contact's profile info and last activity
                // are refreshed.
                mContactsManager.updateBlock(contacts, true, new ResultListener() {
                    @Override
                    public void onEnd() {
                        dialog.dismiss();
                        for (Contact contact : contacts) {
                            mContactsManager.updateContactInfoFromProfile(contact);
                            mActivityManager.updateLastActivity(contact);
                        }
                    }

                    @Override
                    public void onFailed() {
                        dialog.dismiss();
                    }
                });

                // Runs as soon as the request is issued, without waiting for onEnd.
                updateView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the index is visible, back only closes it and passes null, so no scroll follows.
        if (mAlphabetRecyclerView.getVisibility() == View.VISIBLE) {
            closeAlphabet(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the empty view only when there are no blocked contacts. It clears the shared list and
     * map before refilling them, so that removed contacts and letters do not linger, and then
     * notifies both adapters.
     */
    private void updateView() {
        List<Contact> blockedContacts = mContactsManager.findBlockedContacts();
        mEmptyView.setVisibility(blockedContacts.isEmpty() ? View.VISIBLE : View.GONE);

        mContacts.clear();
        mIndexes.clear();

        mContacts.addAll(blockedContacts);
        mIndexes.putAll(ContactsUtil.getGroupStartPositions(blockedContacts));

        mAdapter.setContacts(mContacts);
        mIndexAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.addContact)
    protected void onAddContactViewClick() {
        // Opens the multi-select picker, limited to unblocked contacts and requiring one or more;
        // the picks return in onActivityResult under REQUEST_CODE_ADD_CONTACTS.
        Intent intent = ContactsActivity.prepareForMultiSelect(this);
        intent.putExtra("arg_key_min_need_contacts", 1); //need 1 or more
        intent.putExtra("arg_key_show_only_unblocked_contacts", true);
        startActivityForResult(intent, REQUEST_CODE_ADD_CONTACTS);
    }

    @Override
    public void onContactClick(Contact contact, int contactType, int type, int id) {
        YesNoDialog.newInstance(
                MessageFormat.format(getString(R.string.contact_unblock_dialog_title_template), contact.getName()),
                getString(R.string.contact_unblock_dialog_text),
                REQUEST_CODE_UNBLOCK_CONTACT,
                contact).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onAvatarClick(Contact contact) {

    }

    @Override
    public void onContactLongClick(Contact contact) {

    }

    @Override
    public void onContactActionClick(Contact contact, ContactsAdapter.ContactAction contactAction, int type, int id) {

    }

    @Override
    public void onDisplayContact(Contact contact) {
    }

    /**
     * Acts only from INVISIBLE, so a VISIBLE or GONE index is left alone; the fade starts from the
     * alpha that closeAlphabet left, which is 0 after a completed fade-out.
     */
    @Override
    public void onAlphabetNeedOpen() {
        if (mAlphabetRecyclerView.getVisibility() == View.INVISIBLE) {
            mIsAlphabetVisible = true;
            mAlphabetRecyclerView.setVisibility(View.VISIBLE);
            mAlphabetRecyclerView.animate().alpha(1).setDuration(400L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
    }

    @Override
    public void onInviteFriendsClick() {
    }

    @Override
    public void onSecurityClick() {
        EncryptionNoteActivity.startFor(this);
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle extraBundle) {
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle extraBundle) {
        //from YesNoDialog
        if (requestCode == REQUEST_CODE_UNBLOCK_CONTACT) {
            // The contact is read back from the dialog's bundle. A successful unblock refreshes
            // its profile info and last activity, but this method does not reload the list.
            final Contact contact = (Contact) extraBundle.getSerializable("ARG_KEY_SERIALIZABLE_PARAM");
            final ProgressDialog dialog = getProgressDialog();
            dialog.show();
            mContactsManager.updateBlock(contact, false, new ResultListener() {
                @Override
                public void onEnd() {
                    dialog.dismiss();
                    mContactsManager.updateContactInfoFromProfile(contact);
                    mActivityManager.updateLastActivity(contact);
                }

                @Override
                public void onFailed() {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle extraBundle) {
    }
}
