/*
 * Builds a tabbed info screen for one chat bubble or one contact, and keeps its media tabs current
 * while the screen is visible. onCreateView lays out the tabs: a contact card or a member list
 * first, then a groups tab in contact mode, then image, video, audio and file grids, each added
 * only when it has content. Each media grid's view, adapter and attachment type are recorded in
 * mList, which the three event handlers walk to refresh rows, reload lists and rewrite the tab
 * titles with counts. Event delivery starts in onStart and stops in onStop, so it relies on
 * onCreateView having built mList first.
 */
package com.brivirio.messenger.module.gallery.info;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.OnItemClickListener;
import com.brivirio.messenger.common.ui.ViewTabPagerAdapter;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.event.bubble.MessageRemovedEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.module.broadcast.BaseBroadcastActivity;
import com.brivirio.messenger.module.bubbble.OnBubbleMemberClickListener;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.BaseContactSubGroupInfoActivity;
import com.brivirio.messenger.module.contact.ContactsGroupsAdapter;
import com.brivirio.messenger.module.group.BaseGroupInfoActivity;
import com.brivirio.messenger.module.group.GroupMembersAdapter;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.PhoneUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.Triplet;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment. Show photos, files, music and videos received
 * in specific chat room.
 */
public class BusinessV2MediaInfoFragment extends AbstractMediaInfoFragment {

    /**
     * Holds the views of the contact card; the constructor binds the annotated fields from the
     * given layout, so they are usable as soon as it returns.
     */
    public class ContactHolder {


        @Bind(R.id.phone)
        TextView mPhone;
        @Bind(R.id.email)
        TextView mEmail;
        @Bind(R.id.copy)
        View mCopy;
        @Bind(R.id.call)
        View mCall;
        @Bind(R.id.emailIcon)
        View mEmailIcon;


        private View view;

        public ContactHolder(View view) {
            this.view = view;
            ButterKnife.bind(this, view);
        }
    }

    /**
     * One entry per media tab: the tab's grid view, its adapter and the attachment type it shows,
     * appended by addViewToAdapterIfNotNull in tab order.
     */
    private List<Triplet<View, MediaInfoAdapter, AttachmentType>> mList;
     /**
      * Creates the fragment in bubble mode by putting the id into its arguments under the
      * bubble-id key.
      */
     protected static BusinessV2MediaInfoFragment getInstanceForBubble(long bubbleId){
        BusinessV2MediaInfoFragment fragment = new BusinessV2MediaInfoFragment();

        Bundle args = new Bundle();
        args.putLong("MediaInfosFragment.ARG_KEY_BUBBLE_ID", bubbleId );
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Differs from getInstanceForBubble only in the argument key under which the id is stored.
     */
    protected static BusinessV2MediaInfoFragment getInstanceForContact(long bubbleId){
        BusinessV2MediaInfoFragment fragment = new BusinessV2MediaInfoFragment();

        Bundle args = new Bundle();
        args.putLong("MediaInfosFragment.ARG_KEY_CONTACT_ID", bubbleId );
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refreshes the row showing the downloaded message in each media tab; the inner break stops at
     * the first matching wrapper of a tab, but the remaining tabs are still scanned. Only that row
     * is redrawn, and the list itself is unchanged.
     */
    public void onEventMainThread(MessageAttachmentDownloaded event){
        if(event.isOk()) {
            Message message = event.getData();
            for (Triplet<View, MediaInfoAdapter, AttachmentType> item : mList) {
                MediaInfoAdapter adapter = item.second;
                for (Object o : adapter.getData()) {
                    if (o instanceof AttachmentMessageWrapper) {
                        AttachmentMessageWrapper wrapper = (AttachmentMessageWrapper) o;
                        if (wrapper.getMessage().equals(message)) {
                            adapter.notifyItemChanged(adapter.getData().indexOf(o));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Call when new message is received.
     * Update attachments list and notify UI component.
     * @param event new received message
     */
    public void onEventMainThread(NewMessageReceivedEvent event) {
        if( event.isOk() ) {
            Message message = event.getData();
            // ignore non-attachment message
            if( ! MessageUtils.isMediaAttachment(message.getAttachmentType()) )
                return;
            // not our chat room
            if ( ! (message.getContactId() == mTargetId || message.getBubbleId() == mTargetId) )
                return;

            // Rather than inserting the new message, the matching tab's list is reloaded in full
            // from getAttachments and its title recomputed, e.g. "Videos" with four stored videos
            // becomes "Videos 4". A type whose tab was never created, because it had no
            // attachments at start-up, gets no new tab here.
            for (Triplet<View, MediaInfoAdapter, AttachmentType> item : mList) {
                MediaInfoAdapter adapter = item.second;
                AttachmentType type = item.third;
                if (type.equals(message.getAttachmentType())) {
                    List<AttachmentMessageWrapper<AttachmentBase>> attachments = getAttachments(mTargetId, type);
                    List<Object> list = new ArrayList<>();
                    list.addAll(attachments);
                    adapter.clearAndAddItems(list);
                    // The title list is indexed like the view list, so the tab's position is found
                    // by looking up its grid view.
                    int position = mTabAdapter.getViews().indexOf(item.first);
                    int stringId = getStringRes(type);
                    String title = getString(stringId);
                    mTabAdapter.getTitles().set(position, addNumIfNeed(title, attachments.size()));
                    mTabAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Remove attachment message from list if message is removed from database.
     */
    public void onEventMainThread(final MessageRemovedEvent event) {
        logger.debug("MessageRemovedEvent");
        if (event.isOk()) {
            Message message = event.getData();


            // Only the first wrapper matching the removed message is taken out of each tab; the
            // break ends the scan right after the removal, so the loop never steps on over the
            // changed list.
            for (Triplet<View, MediaInfoAdapter, AttachmentType> item : mList) {
                MediaInfoAdapter adapter = item.second;
                for (Object o : adapter.getData()) {
                    if (o instanceof AttachmentMessageWrapper) {
                        AttachmentMessageWrapper wrapper = (AttachmentMessageWrapper) o;
                        if (wrapper.getMessage().equals(message)) {
                            adapter.getData().remove(o);
                            adapter.notifyDataSetChanged();
                            // The count in the title is re-queried from the stored attachments
                            // rather than taken from the adapter's list, so it is whatever
                            // getAttachments now returns.
                            List<AttachmentMessageWrapper<AttachmentBase>> attachments = getAttachments(mTargetId, item.third);
                            int position = mTabAdapter.getViews().indexOf(item.first);
                            int stringId = getStringRes(item.third);
                            String title = getString(stringId);
                            mTabAdapter.getTitles().set(position, addNumIfNeed(title, attachments.size()));
                            mTabAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mList must exist before initBusinessV2 runs, because adding each media tab appends to
        // it.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_media_info_business, container, false);
        mList = new ArrayList<>();
        initBusinessV2(view);
        return view;
    }

    private ViewTabPagerAdapter mTabAdapter;
    private ViewPager mViewPager;
    @Override
    public void onStart() {
        // Pairs with the unregister in onStop, so the handlers run only while the fragment is
        // started.
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Tab order is fixed: contact card or member list, groups, then image, video, audio and file;
     * any part that returns null is simply left out, so tab positions shift with the data.
     */
    private void initBusinessV2(ViewGroup view) {
        TabLayout tabLayout = ButterKnife.findById(view, R.id.tabs);

        mViewPager = (ViewPager) ButterKnife.findById(view, R.id.viewPager);

        mTabAdapter = new ViewTabPagerAdapter();

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.secondDark), ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));

        // In contact mode the first tab is the contact card with a plain title; in bubble mode it
        // is the member list titled with the member count.
        if (mIsForContact) {
            View members = fillContactTab(mTargetId);
            if (members != null) {
                mTabAdapter.addView(members, getString(R.string.contact_view_group_title));
            }
        } else {
            Pair<View, Integer> members = fillMembersTab(mTargetId);
            if (members != null) {
                mTabAdapter.addView(members.first, addNumIfNeed(getString(R.string.broadcast_members), members.second));
            }
        }


        // fillGroupsInfo returns null outside contact mode, so this tab appears only for a contact
        // who belongs to at least one group.
        Pair<RecyclerView, Integer> groupsInfo = fillGroupsInfo(mTargetId);
        if (groupsInfo != null) {
            mTabAdapter.addView(groupsInfo.first, addNumIfNeed(getString(R.string.contact_info_groups), groupsInfo.second));
        }

        addViewToAdapterIfNotNull(mTargetId, AttachmentType.IMAGE, mTabAdapter);
        addViewToAdapterIfNotNull(mTargetId, AttachmentType.VIDEO, mTabAdapter);
        addViewToAdapterIfNotNull(mTargetId, AttachmentType.AUDIO, mTabAdapter);
        addViewToAdapterIfNotNull(mTargetId, AttachmentType.FILE, mTabAdapter);

        // The pager gets its adapter only after all tabs are added, and the tab strip is then
        // linked to the pager.
        mViewPager.setAdapter(mTabAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        mTabAdapter.notifyDataSetChanged();
    }

    /**
     * Appends the count after a space, but leaves the header unchanged when the count is null or
     * 0: ("Members", 3) gives "Members 3", ("Members", 0) gives "Members".
     */
    private String addNumIfNeed(String header, Integer num) {
        if (num != null && num != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(header).append(" ").append(num);
            return builder.toString();
        }
        return header;
    }

    /**
     * Adds a media tab only when fillMediaInfoBusiness found attachments of the type; the grid's
     * adapter is cast to MediaInfoAdapter and recorded in mList with the grid and type so the
     * event handlers can find the tab later.
     */
    private void addViewToAdapterIfNotNull(long bubbleId, AttachmentType type, ViewTabPagerAdapter adapter) {
        Pair<RecyclerView, Integer> mediaGrid = fillMediaInfoBusiness(bubbleId, type);
        if (mediaGrid == null) {
            return;
        }

        mList.add(new Triplet(mediaGrid.first, (MediaInfoAdapter) mediaGrid.first.getAdapter(), type));

        int stringId = getStringRes(type);
        String title = getString(stringId);
        adapter.addView(mediaGrid.first, addNumIfNeed(title, mediaGrid.second));

    }

    /**
     * Sets up the group action buttons; both click handlers cast the host activity to
     * BaseGroupInfoActivity, so this path requires that host.
     */
    private void initGroup(TextView groupLeaveDeleteButton, View groupAddMember, Bubble bubble) {
        Bubble parent = bubble.getParent();
        boolean isSubgroup = parent != null;

        // A bubble with a parent counts as a subgroup; the button offers delete when the user has
        // already left or is admin of it, and leave otherwise, e.g. an admin of a subgroup sees
        // the subgroup delete text.
        int leaveButtonText = 0;
        if (bubble.getIsLeft() || mBubbleManager.isMeAdminOf(bubble))
            leaveButtonText = isSubgroup ? R.string.subgroup_delete_text : R.string.group_delete_text;
        else
            leaveButtonText = isSubgroup ? R.string.subgroup_leave_text : R.string.group_leave_text;
        groupLeaveDeleteButton.setText(leaveButtonText);

        groupLeaveDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseGroupInfoActivity) getActivity()).deleteGroup();
            }
        });
        groupAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseGroupInfoActivity) getActivity()).addMember();
            }
        });

        // Add-member is shown only when the host reports admin permission, and is removed from the
        // layout otherwise.
        int add_visibility = ((BaseGroupInfoActivity) getActivity()).hasAdminPermission() ? View.VISIBLE : View.GONE;
        groupAddMember.setVisibility(add_visibility);
    }

    /**
     * Used when the bubble is neither a group nor a broadcast but the host is a contact subgroup
     * screen; only the delete button is wired, and the add-member view keeps its layout state.
     */
    private void initContactSubGroupDelete(TextView groupLeaveDeleteButton) {
        groupLeaveDeleteButton.setText(R.string.subgroup_delete_text);

        groupLeaveDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseContactSubGroupInfoActivity) getActivity()).deleteGroup();
            }
        });
    }

    /**
     * Broadcasts always show add-member; both buttons cast the host to BaseBroadcastActivity.
     */
    private void initBroadcast(TextView groupLeaveDeleteButton, View addMember, Bubble bubble) {
        groupLeaveDeleteButton.setText(R.string.broadcast_delete_text);
        groupLeaveDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseBroadcastActivity) getActivity()).deleteBroadcast();
            }
        });

        addMember.setVisibility(View.VISIBLE);
        addMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseBroadcastActivity) getActivity()).addMember();
            }
        });
    }

    /**
     * Builds the member list tab; the returned count is the size of the bubble's member list, used
     * in the tab title.
     */
    private Pair<View, Integer> fillMembersTab(long bubbleId) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_members_business, mViewPager, false);
        RecyclerView members = ButterKnife.findById(layout, R.id.recyclerView);

        TextView groupLeaveDeleteButton = ButterKnife.findById(layout, R.id.groupLeaveDeleteButton);
        View addMember = ButterKnife.findById(layout, R.id.groupAddMember);

        // The bubble is used without a null check, so bubbleId must resolve to a stored bubble.
        Bubble bubble = mBubbleManager.getBubble(bubbleId);

        if (BubbleType.GROUP.equals(bubble.getType())) {
            initGroup(groupLeaveDeleteButton, addMember, bubble);
        } else if (BubbleType.BROADCAST.equals(bubble.getType())) {
            initBroadcast(groupLeaveDeleteButton, addMember, bubble);
        } else if (getActivity() instanceof BaseContactSubGroupInfoActivity) {
            initContactSubGroupDelete(groupLeaveDeleteButton);
        }

        // For a subgroup the parent's member list is attached to the current session and reset so
        // it is loaded anew, then passed to the adapter alongside the bubble's own members.
        Bubble parent = bubble.getParent();
        List<BubbleMember> parentsBubbleMembers = null;
        if (parent != null) {
            parent.__setDaoSession(getCoreService().getDaoSession());
            parent.resetBubbleMemberList();
            parentsBubbleMembers = parent.getBubbleMemberList();
        }

        // The adapter also receives the id of the user's own contact and the business member row
        // layout.
        GroupMembersAdapter membersAdapter = new GroupMembersAdapter(bubble.getBubbleMemberList(), parentsBubbleMembers, R.layout.list_item_group_member_business, mContactsManager.getMyContact().getId());
        members.setLayoutManager(new LinearLayoutManager(getActivity()));
        members.setNestedScrollingEnabled(false);
        members.setHasFixedSize(false);
        members.setAdapter(membersAdapter);
        // Member clicks reach the host only if it implements OnBubbleMemberClickListener;
        // otherwise no click listener is set.
        if (getActivity() instanceof OnBubbleMemberClickListener) {
            membersAdapter.setOnBroadcastMemberClickListener(((OnBubbleMemberClickListener) getActivity()));
        }
        membersAdapter.setDaoSession(getCoreService().getDaoSession());
        return new Pair<>(layout, bubble.getBubbleMemberList().size());
    }

    /**
     * Returns null when no contact is stored for the id, so the contact tab is skipped.
     */
    private View fillContactTab(long contactId) {
        final Contact contact = mContactsManager.load(contactId);
        if (contact == null) {
            return null;
        }

        View contactView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_business_contact_info, mViewPager, false);

        final ContactHolder contactHolder = new ContactHolder(contactView);

        contactHolder.mEmail.setText(contact.getEmail());
        contactHolder.mPhone.setText(PhoneUtil.phoneFormat(contact.getPhoneNumber()));

        // Copies the phone exactly as displayed, i.e. the formatted text, to the clipboard and
        // confirms with a short toast.
        contactHolder.mCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Phone", contactHolder.mPhone.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.phone_copied, Toast.LENGTH_SHORT).show();

            }
        });

        // The call button only shows a not-available notice via CommonUtil.
        contactHolder.mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.showNotAvailable(getActivity());
            }
        });

        // One listener serves both the email text and its icon.
        View.OnClickListener emailListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailToContact(contact);
            }
        };

        contactHolder.mEmail.setOnClickListener(emailListener);
        contactHolder.mEmailIcon.setOnClickListener(emailListener);


        return contactView;
    }

    private void sendEmailToContact(Contact contact) {
        // Does nothing for a blank or missing email, so tapping an empty email field is a no-op.
        if (contact == null || !StringUtils.isNotBlank(contact.getEmail())) {
            return;
        }

        String title = getString(R.string.send_email);
        AndroidUtil.sendEmail(getActivity(), title, contact.getEmail());
    }

    /**
     * Returns null when there are no attachments of this type, which keeps the tab out; otherwise
     * builds a three-column grid over a fresh copy of the wrapper list, with this fragment
     * receiving attachment callbacks.
     */
    private Pair<RecyclerView, Integer> fillMediaInfoBusiness(long bubbleId, AttachmentType type) {
        List<AttachmentMessageWrapper<AttachmentBase>> attachments = getAttachments(bubbleId, type);
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }

        RecyclerView grid = new RecyclerView(getActivity());
        // Only top padding is set, a small gap above the first row.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
        grid.setPadding(0, padding, 0, 0);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        grid.setLayoutManager(layoutManager);
        MediaInfoAdapter adapter = new MediaInfoAdapter(new ArrayList<Object>(attachments));
        adapter.setOnAttachListener(this);
        grid.setAdapter(adapter);
        return new Pair<>(grid, attachments.size());
    }

    /**
     * Works only in contact mode; an empty membership list also yields null, so no groups tab is
     * added.
     */
    private Pair<RecyclerView, Integer> fillGroupsInfo(long contactId) {
        if (!mIsForContact)
            return null;

        List<Bubble> bubbles = mBubbleManager.getGroupsWhereContactIsMember(contactId);
        if (bubbles.size() == 0) {
            return null;
        } else {
            RecyclerView grid = new RecyclerView(getActivity());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            grid.setLayoutManager(layoutManager);
            ContactsGroupsAdapter adapter = new ContactsGroupsAdapter(bubbles, new OnItemClickListener<Bubble>() {
                @Override
                public void onItemClick(Bubble item) {
                    // Tapping a group opens its chat in a fresh task, clearing the existing one,
                    // then reports RESULT_OK and finishes the host activity.
                    Intent intent = BaseChatActivity.prepareFor(getContext(), item.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });

            grid.setAdapter(adapter);
            return new Pair<>(grid, bubbles.size());
        }
    }
}
