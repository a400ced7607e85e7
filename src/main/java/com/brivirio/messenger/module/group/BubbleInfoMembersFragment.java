/*
 * Shows the members of a group or broadcast bubble in a RecyclerView, split into an admins section
 * and an others section, each under a header with its count, plus an optional add-member row and a
 * leave/delete button. onCreate loads the Bubble by the id stored in the arguments. onCreateView
 * binds the views, sets up the button and builds the list through updateMembers, which creates a
 * new adapter on each call. Event bus handlers active between onStart and onStop keep the screen
 * current: member and leave changes relabel the button, bubble updates rebuild the whole list, and
 * online or typing events redraw one row through a payload. Add, delete and call actions are
 * handed to the hosting activity, which is checked for BaseGroupInfoActivity or
 * BaseBroadcastActivity.
 */
package com.brivirio.messenger.module.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.GroupRole;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.activity.UserTypeData;
import com.brivirio.messenger.core.activity.UserTypeSateEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.broadcast.BaseBroadcastActivity;
import com.brivirio.messenger.module.bubbble.OnBubbleMemberClickListener;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.safety.EncryptionNoteActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.ArrayList;
import java.util.List;

public class BubbleInfoMembersFragment extends BaseFragment {

    /**
     * Written by createFor and read back in onCreate.
     */
    private static final String ARG_KEY_BUBBLE_ID = "arg_key_bubble_id";
    /**
     * Loaded in onCreate. updateMembers resets its member list, and the event handlers compare
     * against its id.
     */
    private Bubble mBubble;
    private BubbleManager mBubbleManager;

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;
    /**
     * Replaced on every updateMembers call, so the typing set held by the previous adapter is
     * dropped on each rebuild.
     */
    private BubbleInfoMembersAdapter mAdapter;

    @Bind(R.id.groupLeaveDeleteButton)
    protected Button groupDelete;

    public BubbleInfoMembersFragment() {
    }

    /**
     * Stores only the bubble id, and the fragment reloads the Bubble in onCreate, so it can be
     * rebuilt from its arguments alone. The bubble must have an id, since it is unboxed into a
     * long.
     */
    public static BubbleInfoMembersFragment createFor(Bubble bubble) {
        BubbleInfoMembersFragment fragment = new BubbleInfoMembersFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_KEY_BUBBLE_ID, bubble.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false when either the bubble or the contact is null, so events that arrive with no
     * contact, or before the bubble is loaded, are ignored.
     */
    protected boolean isForThis(Contact contact) {
        if (mBubble != null && contact != null) {
            return BubbleUtils.contactIsMember(contact, mBubble);
        } else {
            return false;
        }
    }

    /**
     * A membership change for this bubble only relabels the button; the list is rebuilt by
     * BubbleUpdatedEvent.
     */
    public void onEventMainThread(UpdateMembersEvent event) {
        if (event.isOk()) {
            Bubble bubble = event.getData();
            if (mBubble != null && mBubble.getId().equals(bubble.getId())) {
                initButton();
            }
        }
    }

    public void onEventMainThread(UpdateLeaveStatusEvent event) {
        if (event.isOk()) {
            Bubble bubble = event.getData();
            if (mBubble != null && mBubble.getId().equals(bubble.getId())) {
                initButton();
            }
        }
    }

    /**
     * Redraws only the status label of this contact's row, or the whole list if the contact has no
     * row.
     */
    public void onEventMainThread(ContactOnlineStatusEvent event) {
        if (event.isOk()) {
            Contact contact = event.getData();
            boolean forThis = isForThis(contact);
            logger.debug("ContactOnlineStatusEvent for {}, forThis {}", event.getData().getId(), forThis);
            if (forThis) {
                updateByBubbleMemberOrAll(contact, "ContactOnlineStatusEvent", BubbleInfoMembersAdapter.PAYLOAD_UPDATE_USER_STATUS);
            }
        }
    }


    /**
     * A row is redrawn only when the adapter's typing set actually changed, so repeated start or
     * stop events for the same contact cause no redraw.
     */
    public void onEventMainThread(UserTypeSateEvent event) {
        if (event.isOk()) {
            UserTypeData data = event.getData();
            Contact contact = data.getContact();
            boolean forThis = isForThis(contact);
            logger.debug("UserTypeSateEvent for {}, forThis {}", contact.getId(), forThis);
            if (forThis) {
                if (data.isType()) {
                    if (mAdapter.addTypingContact(contact)) {
                        updateByBubbleMemberOrAll(contact, "UserTypeSateEvent", BubbleInfoMembersAdapter.PAYLOAD_UPDATE_USER_STATUS);
                    }
                } else {
                    if (mAdapter.removeTypingContact(contact)) {
                        updateByBubbleMemberOrAll(contact, "UserTypeSateEvent", BubbleInfoMembersAdapter.PAYLOAD_UPDATE_USER_STATUS);
                    }
                }
            }
        }
    }


    /**
     * A rebuild is done only for this bubble's id; updates for other bubbles are skipped.
     */
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk()) {
            logger.debug("BubbleUpdatedEvent {}, current {}", event.getData().getId(), mBubble.getId());
            if (event.getData().getId().equals(mBubble.getId())) {
                updateMembers();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBubbleManager = getCoreService().getBubbleManager();
        // Expects the arguments set by createFor; Bundle.getLong returns 0 when the key is absent.
        long bubbleId = getArguments().getLong(ARG_KEY_BUBBLE_ID);
        mBubble = mBubbleManager.getBubble(bubbleId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration also delivers the last posted sticky event of each handled type, so
        // state posted before the fragment started still reaches it.
        getCoreService().getEventBus().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregisters before calling super so that no handler runs while the fragment is stopped.
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bubble_info_members,
                container,
                false);

        // Must come before mRecyclerView and groupDelete are used, because both stay null until
        // bound.
        ButterKnife.bind(this, view);
        logger.debug("onCreateView {}", this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setNestedScrollingEnabled(false);
        // The list's size changes as members and rows come and go.
        mRecyclerView.setHasFixedSize(false);
        // updateMembers creates mAdapter, which onResume and the status and typing handlers use.
        initButton();
        updateMembers();

        return view;
    }

    /**
     * Looks through the adapter's mixed rows (headers, add-member marker and members) for the
     * first BubbleMember whose contact id matches. If one is found, only that position is notified
     * with the payload, so just its status label is rebound; otherwise the whole list is
     * refreshed. Example: for rows [Header, A, Header, AddMember, B], an event for B's contact
     * finds B at index 4 and calls notifyItemChanged(4, payload).
     */
    private void updateByBubbleMemberOrAll(Contact contact, String tag, String payload) {
        Optional<BubbleMember> maybeMember =
                Stream.of(mAdapter.getData())
                        .filter(new Predicate<Object>() {
                            @Override
                            public boolean test(Object value) {
                                return (value instanceof BubbleMember);
                            }
                        })
                        .map(new Function<Object, BubbleMember>() {
                            @Override
                            public BubbleMember apply(Object value) {
                                return (BubbleMember) value;
                            }
                        })
                        .filter(new Predicate<BubbleMember>() {
                            @Override
                            public boolean test(BubbleMember bubbleMember) {
                                return contact.getId().equals(bubbleMember.getContactId());
                            }
                        })
                        .findFirst();
        if (maybeMember.isPresent()) {

            // indexOf returns the position of the first element equal to the match, which here
            // comes from the same list.
            int index = mAdapter.getData().indexOf(maybeMember.get());
            logger.debug(tag + " updating idx {}, payload {}", index, payload);
            mAdapter.notifyItemChanged(index, payload);
        } else {
            logger.debug(tag + " updating all");
            // Used when the contact has no row yet, for example when the list has not been rebuilt
            // since the contact joined.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has created mAdapter, and fully rebinds every row each time the
        // fragment resumes.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the flat row list in a fixed order: an admin header and the admins (only when there
     * is at least one admin), then an others header (always present, even with a count of 0), then
     * the optional add-member row, then the other members. Example: 2 admins and 3 others under a
     * group host where the user is an admin gives [Header(admins,2), A1, A2, Header(others,3),
     * AddMember, M1, M2, M3], which is 8 rows.
     */
    private void updateMembers() {
        List<Object> data = new ArrayList<>();
        // Clears the cached member list so that the next getBubbleMemberList call reads the
        // current members.
        mBubble.resetBubbleMemberList();
        List<BubbleMember> members = mBubble.getBubbleMemberList();
        List<BubbleMember> admins = new ArrayList<>();
        for (BubbleMember member : members) {
            if (GroupRole.ADMIN.equals(member.getRole())) {
                admins.add(member);
            }
        }
        List<BubbleMember> otherMembers = new ArrayList<>(members);
        // Removes the admins by BubbleMember equality and keeps the original order of the
        // remaining members.
        otherMembers.removeAll(admins);
        if (!admins.isEmpty()) {
            data.add(new Header(getString(R.string.bubble_info_administrator).toUpperCase(), admins.size()));
            data.addAll(admins);
        }

        // Broadcasts use their own title for the second section; every other type uses the
        // other-members title.
        final String title = BubbleType.BROADCAST.equals(mBubble.getType())
                ? getString(R.string.broadcast_members).toUpperCase()
                : getString(R.string.bubble_info_other_members).toUpperCase();
        data.add(new Header(title, otherMembers.size()));

        // The add-member row is shown under a group host only when the user is an admin who has
        // not left, always under a broadcast host, and never under any other host.
        if (getActivity() instanceof BaseGroupInfoActivity) {
            if (hasAdminPermission()) {
                data.add(new AddMember());
            }
        } else if (getActivity() instanceof BaseBroadcastActivity) {
            data.add(new AddMember());
        }

        data.addAll(otherMembers);

        if (mBubble != null) {
            List<BubbleMember> parentMemberList = null;

            // A subgroup's parent members are passed to the adapter for the external label; for a
            // top-level bubble the list stays null.
            Bubble parent = mBubble.getParent();
            if (parent != null) {
                // The DAO session is attached before the reset so the parent can load its members.
                parent.__setDaoSession(getCoreService().getDaoSession());
                parent.resetBubbleMemberList();

                parentMemberList = parent.getBubbleMemberList();
            }
            mAdapter = new BubbleInfoMembersAdapter(
                    data,
                    getCoreService().getContactsManager().getMyContact().getId(),
                    parentMemberList,
                    getCoreService().getContactsManager()
            );

            // Used by bindMember to load the member lists of child bubbles.
            mAdapter.setDaoSession(getCoreService().getDaoSession());

            // Without a host that implements the listener, member rows get no click handlers.
            if (getActivity() instanceof OnBubbleMemberClickListener) {
                mAdapter.setOnBroadcastMemberClickListener((OnBubbleMemberClickListener) getActivity());
            }

            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks the button label. A member who has not left sees leave, a member who has left sees
     * delete, and an admin who has not left sees delete. Each case uses the subgroup text when the
     * bubble has a parent. A broadcast overrides all of these with its own delete text. Example:
     * an admin still in a subgroup gets subgroup_delete_text.
     */
    private void initButton() {
        boolean hasParent = mBubble.getParent() != null;

        int text = !mBubble.getIsLeft().booleanValue()
                ? hasParent
                    ? R.string.subgroup_leave_text
                    : R.string.group_leave_text
                : hasParent
                    ? R.string.subgroup_delete_text
                    : R.string.group_delete_text;

        if (!mBubble.getIsLeft().booleanValue() && mBubbleManager.isMeAdminOf(mBubble)) {
            text = hasParent
                    ? R.string.subgroup_delete_text
                    : R.string.group_delete_text;
        }

        groupDelete.setText(text);

        if (BubbleType.BROADCAST.equals(mBubble.getType())) {
            text = R.string.broadcast_delete_text;
            groupDelete.setText(text);
        }

        // Whatever the label says, a group host always receives deleteGroup and a broadcast host
        // deleteBroadcast; any other host does nothing.
        groupDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof BaseGroupInfoActivity) {
                   ((BaseGroupInfoActivity) getActivity()).deleteGroup();
                } else if (getActivity() instanceof BaseBroadcastActivity) {
                    ((BaseBroadcastActivity) getActivity()).deleteBroadcast();
                }
            }
        });
    }

    /**
     * Returns true only for a loaded bubble where the user's contact is an admin and has not left.
     */
    public boolean hasAdminPermission() {
        return mBubble != null
                && BubbleUtils.isAdminOf(getCoreService().getContactsManager().getMyContact(), mBubble)
                && !mBubble.getIsLeft();
    }

    /**
     * Holds the title and count views of a section header row.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.name)
        TextView name;
        @Bind(R.id.count)
        TextView count;

        public HeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Row model for a section title and the number of members listed under it.
     */
    class Header {
        String text;
        int count;

        public Header(String text, int count) {
            this.text = text;
            this.count = count;
        }
    }

    /**
     * Marker row: only its class matters, because it selects TYPE_ADD_MEMBER.
     */
    class AddMember {
    }

    /**
     * Has no bound fields; its click is set in bindAddMember.
     */
    class AddMemberHolder extends RecyclerView.ViewHolder {

        public AddMemberHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class BubbleInfoMemberHolder extends RecyclerView.ViewHolder {
        @Nullable
        @Bind(R.id.userRole)
        TextView userRoleView;
        @Nullable
        @Bind(R.id.isExternal)
        TextView isExternalLabel;
        @Nullable
        @Bind(R.id.themeContainer)
        ViewGroup mThemeContainer;
        @Bind(R.id.avatar)
        BrivirioImageView avatarView;
        @Bind(R.id.name)
        public
        TextView nameView;
        @Bind(R.id.status)
        BriviRioEmojTextView statusView;
        @Bind(R.id.contactShortName)
        TextView mContactShortNameView;
        @Bind(R.id.verified)
        View verified;
        @Nullable
        @Bind(R.id.verifiedIcon)
        ImageView verifiedIcon;
        @Bind(R.id.contentLayout)
        View contentLayout;
        @Bind(R.id.connectionStatus)
        TextView onlineStatusView;
        @Bind(R.id.headset)
        View headset;

        public BubbleInfoMemberHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Renders the mixed row list, choosing the view type from each item's class: BubbleMember,
     * Header or AddMember.
     */
    class BubbleInfoMembersAdapter extends ArrayRecyclerAdapter<Object, RecyclerView.ViewHolder> {

        /**
         * When passed with notifyItemChanged, only the status label, name and call-button
         * visibility are rebound, not the whole row.
         */
        public static final String PAYLOAD_UPDATE_USER_STATUS = "PAYLOAD_UPDATE_USER_STATUS";
        private static final int TYPE_MEMBER = 0;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ADD_MEMBER = 2;
        /**
         * Members of the parent bubble, or null for a top-level bubble; used to decide the
         * external label.
         */
        private final List<BubbleMember> mParentMemberList;

        /**
         * The user's own contact id; the matching row is shown as "you".
         */
        private Long mMyId;
        private OnBubbleMemberClickListener mOnBroadcastMemberClickListener;
        private DaoSession mDaoSession;
        private ContactsManager mContactsManager;
        /**
         * Contacts currently typing; lookups use Contact.equals.
         */
        private List<Contact> mTypingContacts = new ArrayList<>();

        public BubbleInfoMembersAdapter(
                List<Object> data,
                Long myId,
                @Nullable List<BubbleMember> parentMemberList,
                ContactsManager contactsManager
        ) {
            super(data);
            mParentMemberList = parentMemberList;
            mMyId = myId;
            mContactsManager = contactsManager;
        }

        /**
         * Returns true only when the contact was newly added; a duplicate returns false, so the
         * caller skips the redraw.
         */
        public boolean addTypingContact(Contact contact) {
            boolean result = false;
            if (!mTypingContacts.contains(contact)) {
                result = mTypingContacts.add(contact);
            }
            return result;
        }

        /**
         * Returns true only when the contact was present and removed.
         */
        public boolean removeTypingContact(Contact contact) {
            boolean result = false;
            if (mTypingContacts.contains(contact)) {
                result = mTypingContacts.remove(contact);
            }
            return result;
        }

        public void setOnBroadcastMemberClickListener(OnBubbleMemberClickListener onBroadcastMemberClickListener) {
            mOnBroadcastMemberClickListener = onBroadcastMemberClickListener;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItemAtPosition(position);

            if (item instanceof BubbleMember) {
                return TYPE_MEMBER;
            }

            if (item instanceof Header) {
                return TYPE_HEADER;
            }

            if (item instanceof AddMember) {
                return TYPE_ADD_MEMBER;
            }

            // Any item that is not a member, header or add-member marker gives -1.
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {
                case TYPE_MEMBER:
                    return new BubbleInfoMemberHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_info_bubble_member, parent, false));
                case TYPE_HEADER:
                    return new HeaderHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_info_header, parent, false));
                case TYPE_ADD_MEMBER:
                    return new AddMemberHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_info_add_member, parent, false));
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast depends on the holder type matching the item, which getItemViewType
            // guarantees for the same position.
            Object object = getItemAtPosition(position);

            if (holder instanceof BubbleInfoMemberHolder) {
                bindMember((BubbleInfoMemberHolder) holder, (BubbleMember) object);
            } else if (holder instanceof HeaderHolder) {
                bindHeader((HeaderHolder) holder, (Header) object);
            } else if (holder instanceof AddMemberHolder) {
                bindAddMember((AddMemberHolder) holder);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // With no payload, the superclass performs a full bind. With the status payload, only
            // member rows are updated and other payloads are ignored.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (payloads.contains(PAYLOAD_UPDATE_USER_STATUS)) {
                    if (holder instanceof BubbleInfoMemberHolder) {
                        BubbleMember bubbleMember = (BubbleMember) getItemAtPosition(position);
                        Contact contact = bubbleMember.getContact();
                        updateUserStatus(((BubbleInfoMemberHolder) holder), bubbleMember, contact);
                    }
                }
            }
        }

        /**
         * The order of steps matters. The typing text replaces the online status first. The user's
         * own row then overrides both with "you", an empty status and a hidden call button. A
         * debug build rewrites the name. The label's visibility is decided last from whatever text
         * remains.
         */
        private void updateUserStatus(BubbleInfoMemberHolder holder, BubbleMember bubbleMember, Contact contact) {
            if (mTypingContacts.contains(contact)) {
                holder.onlineStatusView.setText(R.string.contact_typing);
            } else {
                holder.onlineStatusView.setText(ContactsUtil.getUserOnlineStatus(contact));
            }

            if (mMyId != null && mMyId.equals(bubbleMember.getContactId())) {
                holder.nameView.setText(R.string.you);
                holder.onlineStatusView.setText(null);
                holder.headset.setVisibility(View.GONE);
            } else {
                holder.headset.setVisibility(View.VISIBLE);
            }

            // In a debug build the name is followed by the member's markForSend flag and key.
            if (BriviRioApplication.getInstance().isDebugEnabled()) {
                holder.nameView.setText(ContactsUtil.getContactName(contact)
                        + " markForSend " + bubbleMember.getMarkForSend() + ", key " + bubbleMember.getKey());
            }

            // Hides the label whenever its final text is empty, for example on the user's own row.
            holder.onlineStatusView.setVisibility(TextUtils.isEmpty(holder.onlineStatusView.getText().toString()) ? View.GONE : View.VISIBLE);

        }

        /**
         * Fully binds a member row. It first refreshes the contact through the contacts manager,
         * then sets the name, status, avatar, click handlers, role label and online status, the
         * external label, one circle per child bubble that includes the contact, the tinted
         * verified icon, and the call button.
         */
        private void bindMember(BubbleInfoMemberHolder holder, BubbleMember bubbleMember) {
            final Context context = holder.itemView.getContext();
            final Contact contact = bubbleMember.getContact();
            mContactsManager.refresh(contact);

            holder.nameView.setText(ContactsUtil.getContactName(contact));
            holder.statusView.setText(contact.getStatus());

            // Passed to the avatar helper as the fallback color.
            int defaultColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.briviRioPurple);

            ChatHelper.setMemberAvatar(contact, holder.avatarView, holder.mContactShortNameView, defaultColor);

            if (mOnBroadcastMemberClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOnBroadcastMemberClickListener.onBubbleMemberClick(bubbleMember);
                    }
                });

                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOnBroadcastMemberClickListener.onBubbleMemberClick(bubbleMember);
                    }
                });


                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOnBroadcastMemberClickListener.onBubbleMemberAvatarClick(bubbleMember);
                    }
                });
            }

            int roleStringResId;
            // ADMIN maps to the admin label; every other role gets the member label.
            switch (bubbleMember.getRole()) {
                case ADMIN:
                    roleStringResId = R.string.group_admin;
                    break;
                default:
                    roleStringResId = R.string.group_member;
                    break;
            }

            holder.userRoleView.setText(roleStringResId);
            updateUserStatus(holder, bubbleMember, contact);

            holder.isExternalLabel.setVisibility(BubbleUtils.isExternal(bubbleMember, mParentMemberList) ? View.VISIBLE : View.GONE);

            // Clears circles left over from a recycled row before new ones are added.
            holder.mThemeContainer.removeAllViews();

            BubbleManager bubbleManager = BriviRioApplication.getInstance().getCoreService().getBubbleManager();
            // Looks up the bubble this member belongs to by its bubble id; its children are the
            // bubbles scanned for the contact.
            Bubble parentBubble = bubbleManager.getBubble(bubbleMember.getBubbleId());

            if (parentBubble.getChildren() == null || parentBubble.getChildren().isEmpty()) {
                holder.mThemeContainer.removeAllViews();

                holder.mThemeContainer.setVisibility(View.GONE);
            } else {
                // one labelled circle for every child bubble the contact is a member of
                for (Bubble childBubble : parentBubble.getChildren()) {
                    // Drops the child's cached members and attaches the DAO session so that
                    // getBubbleMemberList loads current membership.
                    childBubble.resetBubbleMemberList();
                    childBubble.__setDaoSession(mDaoSession);
                    List<BubbleMember> childMemberList = childBubble.getBubbleMemberList();

                    if (isBubbleMemberListContainsContact(childMemberList, contact)) {
                        FrameLayout frame = new FrameLayout(context);
                        frame.setBackground(
                                ColorFilterUtil.getColoredCircle(
                                        context,
                                        StyleUtils.getInstance().getThemeMemberCircleColor(context)
                                )
                        );

                        holder.mThemeContainer.addView(frame);
                        holder.mThemeContainer.setVisibility(View.VISIBLE);

                        // The cast requires mThemeContainer to be a LinearLayout, which supplied
                        // these params in addView.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frame.getLayoutParams();
                        layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.padding_small);
                        // Each circle is 20 dp square, spaced apart by the small padding.
                        layoutParams.width = AndroidUtil.dp(BubbleInfoMembersFragment.this.getContext(), 20.0F);
                        layoutParams.height = AndroidUtil.dp(BubbleInfoMembersFragment.this.getContext(), 20.0F);

                        TextView themeName = new TextView(context);
                        themeName.setTextSize(10);
                        themeName.setGravity(Gravity.CENTER);
                        themeName.setIncludeFontPadding(false);
                        frame.addView(themeName);

                        // These params exist because the frame created them in addView.
                        FrameLayout.LayoutParams themeLayoutParams = (FrameLayout.LayoutParams) themeName.getLayoutParams();
                        themeLayoutParams.gravity = Gravity.CENTER;
                        themeName.setTextColor(ContextCompat.getColor(context, R.color.white));
                        themeName.setText(BubbleUtils.getShortName(childBubble));
                    }
                }
            }

            // Tints a mutated copy, so the shared drawable used elsewhere keeps its color:
            // green-style success color for verified contacts, normal color otherwise.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_angle_vector).getConstantState().newDrawable().mutate();
            DrawableUtils.tint(context, drawable, contact.getIsVerified()
                    ? R.color.verified_success
                    : R.color.verified_normal);
            holder.verifiedIcon.setImageDrawable(drawable);

            holder.verified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the verified area opens the encryption note screen.
                    EncryptionNoteActivity.startFor(context);
                }
            });

            holder.headset.setOnClickListener(v -> {
                // Starts a call with this row's contact.
                BubbleInfoMembersFragment.this.getCoreService().getCallManager()
                        .startCallActivityFor(BubbleInfoMembersFragment.this.getContext(), contact);
            });
        }

        private void bindHeader(HeaderHolder holder, Header header) {
            holder.name.setText(header.text);
            // The count is shown as plain decimal text.
            holder.count.setText(String.valueOf(header.count));
        }

        private void bindAddMember(AddMemberHolder holder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Handed to whichever host adds members; any other host does nothing.
                    FragmentActivity activity = BubbleInfoMembersFragment.this.getActivity();
                    if (activity instanceof BaseGroupInfoActivity) {
                        ((BaseGroupInfoActivity) activity).addMember();
                    } else if (activity instanceof BaseBroadcastActivity) {
                        ((BaseBroadcastActivity) activity).addMember();
                    }
                }
            });
        }

        public void setDaoSession(DaoSession daoSession) {
            mDaoSession = daoSession;
        }

        /**
         * Matches on contact id and stops at the first hit; a null list or null contact gives
         * false.
         */
        private boolean isBubbleMemberListContainsContact(List<BubbleMember> childBubbleMemberList, Contact contact) {
            boolean result = false;
            if (childBubbleMemberList != null && contact != null) {
                for (BubbleMember member : childBubbleMemberList) {
                    if (member.getContact().getId().equals(contact.getId())) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }
    }
}
