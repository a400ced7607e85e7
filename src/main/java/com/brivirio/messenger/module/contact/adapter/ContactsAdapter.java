/*
 * Turns a flat contact list into alphabetical sections for a sectioned list and binds each row,
 * choosing one row layout for the whole list from the view type given at construction. setContacts
 * rebuilds the sections and refreshes every row. The bind methods then read state that callers set
 * separately: the search query, the selected and disabled sets and the typing list. Setting the
 * query or either set refreshes nothing by itself, while adding or removing a typing contact
 * refreshes just that contact's row. Clicks on avatars, rows, checkboxes, handset and invite
 * buttons go to the ContactListener together with the row's section and item index.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.SectioningAdapter;
import com.brivirio.messenger.module.contact.OnAlphabetOpenListener;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.PhoneUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class ContactsAdapter extends SectioningAdapter {

    /**
     * List modes passed as viewType. One mode applies to every row, and onCreateItemViewHolder and
     * onBindItemViewHolder switch on it rather than on the per-item type argument.
     */
    public static final int CONTACT_VIEW_BUB_CONTACT_CHECKBOX = 0x01;
    public static final int CONTACT_VIEW_BUB_CONTACT_HANDSET = 0x02;
    public static final int CONTACT_VIEW_BUB_CONTACT_SINGLE_SELECT = 0x03;
    public static final int CONTACT_VIEW_PHONE_BOOK_CONTACT_CHECKBOX = 0x06;
    public static final int CONTACT_VIEW_PHONE_BOOK_CONTACT = 0x04;
    public static final int CONTACT_VIEW_INVITE_FRIENDS = 0x05;

    private final LayoutInflater mLayoutInflater;
    private final Logger logger = LoggerProvider.getLogger(getClass());
    private Context mContext;
    private List<Contact> mContacts;
    /**
     * The list mode from the constants above, fixed at construction and also handed to
     * ContactListener.onContactClick.
     */
    private int mViewType;
    private String mSearchQuery;
    /**
     * Contacts whose checkbox is drawn disabled; null leaves every checkbox enabled.
     */
    private Set<Contact> mDisabledContacts;
    /**
     * Contacts drawn as checked or as selected for invite; null means none. The caller owns and
     * updates this set, since a checkbox click only reports the CHECK action.
     */
    private Set<Contact> mSelectedContacts;
    private OnAlphabetOpenListener mOnAlphabetOpenListener;
    private ContactListener mContactListener;

    /**
     * Rebuilt from scratch by setContacts; getSections returns this same instance.
     */
    private ArrayList<com.brivirio.messenger.module.contact.adapter.Section<Contact>> sections = new ArrayList<>();
    /**
     * Contacts shown with the typing text instead of their online status, matched by Contact
     * equality.
     */
    private List<Contact> mTypingContacts = new ArrayList<>();

    /**
     * contacts must not be null because setContacts iterates it straight away. The sections are
     * built before mContext is stored, which works because grouping never touches the context.
     */
    public ContactsAdapter(List<Contact> contacts, int viewType, Context context) {
        setContacts(contacts);
        mViewType = viewType;
        mContext = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater = inflater;
    }

    public void setContactListener(ContactListener contactListener) {
        mContactListener = contactListener;
    }

    public void setSelectedContacts(Set<Contact> contacts) {
        mSelectedContacts = contacts;
    }

    public void setDisabledContacts(Set<Contact> contacts) {
        mDisabledContacts = contacts;
    }

    public void setSearchQuery(String query) {
        mSearchQuery = query;
    }

    public void setOnAlphabetOpenListener(OnAlphabetOpenListener onAlphabetOpenListener) {
        mOnAlphabetOpenListener = onAlphabetOpenListener;
    }

    /**
     * Duplicates are ignored, so a repeated typing event neither grows the list nor refreshes the
     * row again.
     */
    public void addTypingContact(Contact contact) {
        if (!mTypingContacts.contains(contact)) {
            mTypingContacts.add(contact);
            updateView(contact);
        }
    }

    public void removeTypingContact(Contact contact) {
        if (mTypingContacts.contains(contact)) {
            mTypingContacts.remove(contact);
            updateView(contact);
        }
    }

    /**
     * Finds the section and item index of the first row whose contact id equals the given one and
     * refreshes only that row. The j++ in the loop header is skipped on break, so j stays at the
     * matching section: a contact at item 3 of section 2 gives j=2, s=3. With no match, j ends
     * equal to the number of sections and s to the last section's size. Any exception from the
     * refresh call is swallowed.
     */
    private void updateView(Contact contact) {
        boolean hasChecked = false;
        int j = 0, s = 0;
        for (final Iterator<com.brivirio.messenger.module.contact.adapter.Section<Contact>> i = getSections().iterator(); i.hasNext(); j++) {
            final com.brivirio.messenger.module.contact.adapter.Section<Contact> section = i.next();
            s = 0;
            for (Contact item : section.items) {
                if (item.getId().equals(contact.getId())) {
                    hasChecked = true;
                    break;
                }
                s++;
            }
            if (hasChecked) {
                break;
            }
        }
        try {
            notifySectionItemChanged(j, s);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a new section whenever the first letter differs from the previous contact's, so it
     * groups only runs of equal letters and expects input already ordered by that letter: Anna,
     * Bob, Alex yields three sections A, B, A. An empty list yields no sections.
     * extractFirstLetter must not return null, as equals is called on its result.
     */
    public void setContacts(List<Contact> contacts) {
        mContacts = contacts;
        sections.clear();

        com.brivirio.messenger.module.contact.adapter.Section<Contact> section = null;
        String prefix = null;
        for (final Contact contact : contacts) {
            String contactPrefix = ContactsUtil.extractFirstLetter(contact);
            if (!contactPrefix.equals(prefix)) {
                if (section != null) {
                    sections.add(section);
                }
                section = new com.brivirio.messenger.module.contact.adapter.Section<>();
                section.alpha = contactPrefix;
                prefix = contactPrefix;
            }
            if (section != null) {
                section.items.add(contact);
            }
        }
        if (section != null) {
            sections.add(section);
        }
        // The whole section structure is replaced, so every section is refreshed instead of
        // sending per-item notifications.
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return sections.get(sectionIndex).items.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section shows a letter header and none has a footer.
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemViewType) {
        // The row type comes from mViewType, not itemViewType, so every row in the list uses the
        // same layout; an unknown mode returns null.
        switch (mViewType) {
            case CONTACT_VIEW_BUB_CONTACT_CHECKBOX: {
                final View itemView = mLayoutInflater.inflate(R.layout.list_item_contact_type_check_box_new, parent, false);
                return new CheckBoxBubContactHolder(itemView);
            }
            case CONTACT_VIEW_BUB_CONTACT_HANDSET: {
                final View itemView = mLayoutInflater.inflate(R.layout.list_item_contact_type_handset_new, parent, false);
                return new HandsetBubContactHolder(itemView);
            }
            case CONTACT_VIEW_BUB_CONTACT_SINGLE_SELECT: {
                final View itemView = mLayoutInflater.inflate(R.layout.list_item_contact_type_no_action_new, parent, false);
                return new BubContactHolder(itemView);
            }

            case CONTACT_VIEW_PHONE_BOOK_CONTACT: {
                final View itemView = mLayoutInflater.inflate(R.layout.list_item_contact_type_no_bub_contact_new, parent, false);
                return new PhoneBookContactHolder(itemView);
            }

            case CONTACT_VIEW_INVITE_FRIENDS: {
                final View itemView = mLayoutInflater.inflate(R.layout.list_item_contact_invite_friend_business, parent, false);
                return new InviteFriendsContactHolder(itemView);
            }

            case CONTACT_VIEW_PHONE_BOOK_CONTACT_CHECKBOX: {
                final View itemView = mLayoutInflater.inflate(R.layout.list_item_contact_type_no_bub_contact_checkbox, parent, false);
                return new PhoneBookContactsCheckBoxHolder(itemView);
            }

            default:
                return null;
        }
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerViewType) {
        // Every section uses the same header layout, wrapped in ContactsAdapter.HeaderViewHolder,
        // which onBindHeaderViewHolder casts back to.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_addressbook_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindItemViewHolder(final ItemViewHolder viewHolder, final int sectionIndex, final int itemIndex, int itemType) {
        final com.brivirio.messenger.module.contact.adapter.Section<Contact> section = sections.get(sectionIndex);
        // HandsetBubContactHolder is a BubContactHolder, so handset rows take this branch too. The
        // casts in the switches below rely on mViewType matching the holder type that
        // onCreateItemViewHolder made for it. Invite-friends rows match neither branch and get no
        // data bound.
        if (viewHolder instanceof BubContactHolder) {
            final Contact contact = section.items.get(itemIndex);

            final BubContactHolder bubContactHolder = (BubContactHolder) viewHolder;
            bubContactHolder.blockedView.setVisibility(contact.getIsBlocked() ? View.VISIBLE : View.GONE);

            final String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
            bubContactHolder.statusView.setText(contact.getStatus());
            // With a non-blank query the matching part of the name is coloured; otherwise the
            // plain name is shown.
            if (StringUtils.isNotBlank(mSearchQuery)) {
                bubContactHolder.nameView.setText(StringUtils.getColoredTextSpannable(contact.getName(),
                        mSearchQuery,
                        ContextCompat.getColor(mContext, R.color.briviRioPurple)));
            } else {
                bubContactHolder.nameView.setText(contact.getName());
            }

            // Holders are recycled, so the avatar is reset to a placeholder colour with initials
            // shown before loading. A loaded image hides the initials, and a failed load restores
            // the placeholder and shows them again.
            bubContactHolder.avatarView.setImageResource(R.color.colorPrimaryDark);
            bubContactHolder.mContactShortNameView.setText(ContactsUtil.extractAvatarName(contact));
            bubContactHolder.mContactShortNameView.setVisibility(View.VISIBLE);
            if (avatarUrl != null) {
                BriviRioApplication.getImageLoader().displayImage(avatarUrl, bubContactHolder.avatarView, false,
                        new ImageLoadingListenerAdapter() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                bubContactHolder.mContactShortNameView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view) {
                                super.onLoadingFailed(imageUri, view);
                                bubContactHolder.avatarView.setImageResource(R.color.colorPrimaryDark);
                                bubContactHolder.mContactShortNameView.setVisibility(View.VISIBLE);
                                logger.debug("loading failed {}", contact.getName());
                            }
                        }, new ImageSize(128, 128));
            } else {
                bubContactHolder.mContactShortNameView.setVisibility(View.VISIBLE);
            }

            // Listeners are attached only when a ContactListener is set, and they capture the
            // contact and indexes as they are at bind time.
            if (mContactListener != null) {
                bubContactHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContactListener.onAvatarClick(contact);
                    }
                });
                bubContactHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mViewType is passed along so the listener can tell which list mode the
                        // click came from.
                        mContactListener.onContactClick(contact, sectionIndex, itemIndex, mViewType);
                    }
                });
                bubContactHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mContactListener.onContactLongClick(contact);
                        return true;
                    }
                });
            }
            switch (mViewType) {
                case CONTACT_VIEW_BUB_CONTACT_CHECKBOX:
                    initCheckAction(contact, (CheckBoxBubContactHolder) bubContactHolder, sectionIndex, itemIndex);
                    break;
                case CONTACT_VIEW_BUB_CONTACT_HANDSET:
                    initHandsetAction(contact, (HandsetBubContactHolder) bubContactHolder, sectionIndex, itemIndex);
                    break;
                default:
                    break;
            }
            // Matching here uses Contact equality, whereas updateView locates the row by contact
            // id.
            if (mTypingContacts.contains(contact)) {
                bubContactHolder.onlineStatusView.setText(mContext.getString(R.string.contact_typing));
            } else {
                bubContactHolder.onlineStatusView.setText(ContactsUtil.getUserOnlineStatus(contact));
            }

            if (bubContactHolder.verified != null) {
                // A fresh mutated copy is tinted so the tint does not spread to other views
                // sharing the same drawable state. Verified contacts get the success colour and
                // all others the normal colour.
                Drawable wrappedDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_angle_vector).getConstantState().newDrawable().mutate();
                DrawableUtils.tint(mContext, wrappedDrawable, contact.getIsVerified() ? R.color.verified_success : R.color.verified_normal);
                bubContactHolder.verifiedIcon.setImageDrawable(wrappedDrawable);
                bubContactHolder.verified.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mContactListener != null) {
                            mContactListener.onSecurityClick();
                        }
                    }
                });
            }
            // Called on every bind, so the listener hears about a contact each time its row is
            // displayed again.
            if (mContactListener != null) {
                mContactListener.onDisplayContact(contact);
            }
        } else if (viewHolder instanceof PhoneBookContactHolder) {
            final Contact contact = section.items.get(itemIndex);
            final PhoneBookContactHolder phoneHolder = (PhoneBookContactHolder) viewHolder;
            phoneHolder.blockedView.setVisibility(contact.getIsBlocked() ? View.VISIBLE : View.GONE);
            if (StringUtils.isNotBlank(mSearchQuery)) {
                phoneHolder.nameView.setText(StringUtils.getColoredTextSpannable(contact.getName(),
                        mSearchQuery,
                        ContextCompat.getColor(mContext, R.color.briviRioPurple)));
            } else {
                phoneHolder.nameView.setText(contact.getName());
            }
            phoneHolder.phoneNumberView.setText(PhoneUtil.phoneFormat(contact.getPhoneNumber()));
            // inviteButton is optional in the phone-book layouts, so the listener is attached only
            // when the view exists.
            if (phoneHolder.inviteButton != null) {
                phoneHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mContactListener != null) {
                            mContactListener.onContactActionClick(contact, ContactAction.INVITE, sectionIndex, itemIndex);
                        }
                    }
                });
            }
            final String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
            // The placeholder icon is set first so a recycled row does not keep the previous
            // contact's photo while loading; this load passes no listener.
            phoneHolder.avatarView.setImageResource(R.drawable.ic_no_photo_purple_vector);
            if (avatarUrl != null) {
                BriviRioApplication.getImageLoader().displayImage(avatarUrl, phoneHolder.avatarView, false, null, new ImageSize(128, 128));
            } else {
                phoneHolder.avatarView.setImageResource(R.drawable.ic_no_photo_purple_vector);
            }
            switch (mViewType) {
                case CONTACT_VIEW_PHONE_BOOK_CONTACT_CHECKBOX:
                    initCheckAction(contact, (PhoneBookContactsCheckBoxHolder) phoneHolder, sectionIndex, itemIndex);
                    break;
                case CONTACT_VIEW_PHONE_BOOK_CONTACT:
                    // In plain phone-book mode the invite button doubles as the selection marker,
                    // styled from mSelectedContacts.
                    initInviteCheckAction(contact, phoneHolder.inviteButton, sectionIndex, itemIndex);
                    break;
                default:
                    break;
            }

            if (mContactListener != null) {
                mContactListener.onDisplayContact(contact);
            }
        }
    }

    /**
     * Selected contacts get a filled background and white text, others an outline background and
     * primary-dark text. Before Lollipop, a plain primary background or no background is used
     * instead.
     */
    private void initInviteCheckAction(Contact contact, Button inviteButton, int sectionIndex, int itemIndex) {
        final boolean isCheck = mSelectedContacts != null && mSelectedContacts.contains(contact);
        if (AndroidUtil.isPreLollipop()) {
            if (isCheck) {
                inviteButton.setBackgroundResource(R.drawable.bg_primary_color);
            } else {
                inviteButton.setBackground(null);
            }
        } else {
            inviteButton.setBackgroundResource(isCheck
                    ? R.drawable.bg_brivirio_button_primary_business_fill
                    : R.drawable.bg_brivirio_button_primary_business);
        }
        inviteButton.setTextColor(ContextCompat.getColor(inviteButton.getContext(), isCheck ? android.R.color.white : R.color.colorPrimaryDark));
    }

    /**
     * The handset view is optional in the layout, so no click listener is set when it is missing
     * or no ContactListener is set.
     */
    private void initHandsetAction(final Contact contact, HandsetBubContactHolder holder, final int sectionIndex, final int itemIndex) {
        final View v = holder.handsetView;
        if (mContactListener != null && v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContactListener.onContactActionClick(contact, ContactAction.CALL, sectionIndex, itemIndex);
                }
            });
        }
    }

    /**
     * These two overloads unwrap the checkbox from either holder type and share one
     * implementation.
     */
    private void initCheckAction(final Contact contact, PhoneBookContactsCheckBoxHolder holder, final int sectionIndex, final int itemIndex) {
        final CheckBox checkBox = holder.checkBoxView;
        initCheckAction(contact, checkBox, sectionIndex, itemIndex);
    }

    private void initCheckAction(final Contact contact, CheckBoxBubContactHolder holder, final int sectionIndex, final int itemIndex) {
        final CheckBox checkBox = holder.checkBoxView;
        initCheckAction(contact, checkBox, sectionIndex, itemIndex);
    }

    /**
     * Enabled and checked state are recomputed from the two sets on every bind. A click lets the
     * CheckBox toggle itself and reports CHECK with the indexes, but it does not change
     * mSelectedContacts. The caller must update that set, or the next bind restores the old state.
     */
    private void initCheckAction(final Contact contact, CheckBox checkBox, final int sectionIndex, final int itemIndex) {
        checkBox.setEnabled(mDisabledContacts == null || !mDisabledContacts.contains(contact));
        final boolean isCheck = mSelectedContacts != null && mSelectedContacts.contains(contact);
        checkBox.setChecked(isCheck);

        if (mContactListener != null) {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContactListener.onContactActionClick(contact, ContactAction.CHECK, sectionIndex, itemIndex);
                }
            });
        }
    }

    @Override
    public void onBindHeaderViewHolder(final SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
        final com.brivirio.messenger.module.contact.adapter.Section<Contact> section = sections.get(sectionIndex);
        final ContactsAdapter.HeaderViewHolder holder = (ContactsAdapter.HeaderViewHolder) viewHolder;
        holder.titleTextView.setText(section.alpha);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAlphabetOpenListener != null) {
                    mOnAlphabetOpenListener.onAlphabetNeedOpen();
                }
            }
        });
    }

    /**
     * Returns the list last passed to setContacts, not a copy.
     */
    public List<Contact> getContacts() {
        return mContacts;
    }

    /**
     * Exposes the live section list; changes made through it send none of the notifications that
     * setContacts sends.
     */
    public ArrayList<com.brivirio.messenger.module.contact.adapter.Section<Contact>> getSections() {
        return sections;
    }

    /**
     * Shadows SectioningAdapter.HeaderViewHolder by name and adds the letter title view.
     */
    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {

        public TextView titleTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
        }
    }

    /**
     * The Contact action with a selected {@link Contact}.
     */
    public enum ContactAction {
        /**
         * CALL comes from the handset view, INVITE from the invite button and CHECK from row
         * checkboxes.
         */
        CALL, INVITE, CHECK;
    }

    /**
     * Callbacks for row interactions; the indexes are the section and item positions at bind time.
     */
    public interface ContactListener {

        void onInviteFriendsClick();

        void onAvatarClick(Contact contact);

        void onContactClick(Contact contact, int sectionIndex, int itemIndex, int viewType);

        void onContactActionClick(Contact contact, ContactAction action, int sectionIndex, int itemIndex);

        void onContactLongClick(Contact contact);

        /**
         * Called each time a contact row is bound.
         */
        void onDisplayContact(Contact contact);

        void onSecurityClick();
    }
}
