/*
 * Builds a media info screen for one contact or one bubble, whose id is stored under a bubble or
 * contact argument key by the two factory methods. onCreateView makes a groups section for a
 * contact and one horizontal section for each of image, video, audio and file attachments that has
 * any entries. Each media section's adapter, type and count view are kept in mList. Event bus
 * events then update those sections while the fragment is started. Each section lists at most ten
 * attachments, followed by an "all" entry when there are more.
 */
package com.brivirio.messenger.module.gallery.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.OnItemClickListener;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.event.bubble.MessageRemovedEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.ContactsGroupsAdapter;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.Triplet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DefaultMediaInfoFragment extends AbstractMediaInfoFragment {

    /**
     * Caps the wrappers shown per section. With 12 attachments a section holds 10 wrappers plus
     * one MediaInfoAll item, 11 rows in all, while its count text still shows 12.
     */
    private final static int ATTACHMENT_LIMIT = 10;

    /**
     * Holds one entry per media section added in onCreateView. Types that had no attachments then
     * have no entry, so the event handlers below never build a new section for them.
     */
    private List<Triplet<MediaInfoAdapter, AttachmentType, TextView>> mList;

    /**
     * Stores the id under the bubble key, while getInstanceForContact uses the contact key. The
     * two factories differ only in that key.
     */
    protected static DefaultMediaInfoFragment getInstanceForBubble(long targetId) {
        DefaultMediaInfoFragment fragment = new DefaultMediaInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("MediaInfosFragment.ARG_KEY_BUBBLE_ID", targetId);
        fragment.setArguments(bundle);
        return fragment;
    }

    protected static DefaultMediaInfoFragment getInstanceForContact(long targetId) {
        DefaultMediaInfoFragment fragment = new DefaultMediaInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("MediaInfosFragment.ARG_KEY_CONTACT_ID", targetId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Refreshes only the row of the downloaded message in each section. The break stops at the
     * first matching wrapper in an adapter, so each adapter redraws at most one row.
     */
    public void onEventMainThread(MessageAttachmentDownloaded event) {
        if (event.isOk()) {
            Message message = event.getData();
            for (Triplet<MediaInfoAdapter, AttachmentType, TextView> triplet : mList) {
                MediaInfoAdapter adapter = triplet.first;
                for (Object wrapper : adapter.getData()) {
                    if (wrapper instanceof AttachmentMessageWrapper
                            && ((AttachmentMessageWrapper) wrapper).getMessage().equals(message)) {
                        // indexOf scans the list again using the wrapper's equals, giving the
                        // position that notifyItemChanged needs.
                        int index = adapter.getData().indexOf(wrapper);
                        adapter.notifyItemChanged(index);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a section from storage instead of inserting one item. getAttachments is called
     * again for the target and the message's type, and the matching adapter's items are replaced.
     */
    public void onEventMainThread(NewMessageReceivedEvent event) {
        if (event.isOk()) {
            Message message = event.getData();
            if (MessageUtils.isMediaAttachment(message.getAttachmentType())) {
                // Both the contact id and the bubble id are compared with mTargetId whichever kind
                // of target this fragment was made for.
                if (message.getContactId() == mTargetId
                        || message.getBubbleId() == mTargetId) {

                    List<AttachmentMessageWrapper<AttachmentBase>> messageWrapperList =
                            getAttachments(mTargetId, message.getAttachmentType());

                    for (Triplet<MediaInfoAdapter, AttachmentType, TextView> triplet : mList) {
                        MediaInfoAdapter adapter = triplet.first;
                        AttachmentType type = triplet.second;
                        TextView textView = triplet.third;

                        if (type.equals(message.getAttachmentType())) {
                            // The count is the full list size, not the capped item count.
                            // MessageFormat formats the number with the default locale, so 1234
                            // shows as "1,234" under an English locale.
                            textView.setText(MessageFormat.format("{0}", messageWrapperList.size()));
                            List<Object> dataItemList = new ArrayList<>();
                            int i = 0;
                            for (AttachmentMessageWrapper<AttachmentBase> wrapper : messageWrapperList) {
                                // i counts the wrappers added so far. When the 11th wrapper is
                                // reached, i is 10, so the "all" item is added and the loop stops.
                                // With exactly 10 wrappers the loop ends first and no "all" item
                                // is added.
                                if (i >= ATTACHMENT_LIMIT) {
                                    dataItemList.add(new MediaInfoAdapter.MediaInfoAll(getContext().getString(getAllStringRes(type))));
                                    break;
                                } else {
                                    dataItemList.add(wrapper);
                                    i++;
                                }
                            }
                            adapter.clearAndAddItems(dataItemList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the matching wrapper from every section's data but does not refill from storage. A
     * section showing 10 wrappers plus "all" drops to 9 plus "all", and a section stays on screen
     * even when its list becomes empty.
     */
    public void onEventMainThread(MessageRemovedEvent event) {
        logger.debug("MessageRemovedEvent");
        if (event.isOk()) {
            Message message = event.getData();
            for (Triplet<MediaInfoAdapter, AttachmentType, TextView> triplet : mList) {
                MediaInfoAdapter adapter = triplet.first;
                AttachmentType type = triplet.second;
                TextView textView = triplet.third;

                Object found = null;
                for (Object wrapper : adapter.getData()) {
                    if (wrapper instanceof AttachmentMessageWrapper
                            && ((AttachmentMessageWrapper) wrapper).getMessage().equals(message)) {
                        found = wrapper;
                        break;
                    }
                }
                if (found != null) {
                    adapter.getData().remove(found);
                    // The count is reloaded from storage rather than decremented, so it reflects
                    // what getAttachments now returns.
                    textView.setText(MessageFormat.format("{0}", getAttachments(mTargetId, type).size()));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_media_info, container, false);
        // A fresh list on each view creation means the handlers only touch adapters that belong to
        // the current view hierarchy.
        mList = new ArrayList<>();
        // Call order sets the on-screen order: groups first, then image, video, audio and file
        // sections, each appended to the inflated container.
        addGroupsInfo(mTargetId, inflater, view);
        addMediaInfo(mTargetId, AttachmentType.IMAGE, inflater, view);
        addMediaInfo(mTargetId, AttachmentType.VIDEO, inflater, view);
        addMediaInfo(mTargetId, AttachmentType.AUDIO, inflater, view);
        addMediaInfo(mTargetId, AttachmentType.FILE, inflater, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so events published while the fragment is stopped
        // are not handled here. The sections then reflect them only when the view is created
        // again.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * contactId is read only when the fragment targets a contact; for a bubble target nothing is
     * added. No section appears when the contact is in no groups.
     */
    private void addGroupsInfo(long contactId, LayoutInflater inflater, ViewGroup container) {
        if (mIsForContact) {
            List<Bubble> groups = mBubbleManager.getGroupsWhereContactIsMember(contactId);
            if (groups.size() != 0) {
                View groupInfoLayout = inflater.inflate(R.layout.layout_group_info, null, false);
                TextView name = (TextView) groupInfoLayout.findViewById(R.id.name);
                TextView itemsCount = (TextView) groupInfoLayout.findViewById(R.id.count);
                RecyclerView recyclerView = (RecyclerView) groupInfoLayout.findViewById(R.id.recyclerView);

                // Turning off nested scrolling lets the horizontal list sit inside the vertically
                // scrolling container without taking its scroll events.
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

                name.setText(getContext().getString(R.string.contact_info_groups).toUpperCase());
                itemsCount.setText(String.valueOf(groups.size()));

                recyclerView.setAdapter(new ContactsGroupsAdapter(groups, new OnItemClickListener<Bubble>() {
                    @Override
                    public void onItemClick(Bubble bubble) {
                        Intent chatActivityIntent = BaseChatActivity.prepareFor(getContext(), bubble.getId());
                        // These flags start the chat in a new task and clear the existing one. The
                        // info activity then reports RESULT_OK and finishes.
                        chatActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(chatActivityIntent);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }));

                container.addView(groupInfoLayout);
            }
        }
    }

    private void addMediaInfo(long targetId, AttachmentType type, LayoutInflater inflater,
                              ViewGroup container) {
        List<AttachmentMessageWrapper<AttachmentBase>> messageWrapperList = getAttachments(targetId, type);
        // A type with no attachments gets no view and no mList entry.
        if (messageWrapperList == null || messageWrapperList.isEmpty()) {
            return;
        }

        // Inflating with a null parent defers layout params until addView attaches the section to
        // the container.
        View mediaLayout = inflater.inflate(R.layout.layout_media_info, null, false);
        TextView name = (TextView) mediaLayout.findViewById(R.id.name);
        TextView itemsCount = (TextView) mediaLayout.findViewById(R.id.count);
        RecyclerView recyclerView = (RecyclerView) mediaLayout.findViewById(R.id.recyclerView);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        List<Object> dataItemList = new ArrayList<>();
        int i = 0;
        for (AttachmentMessageWrapper<AttachmentBase> wrapper : messageWrapperList) {
            if (i >= ATTACHMENT_LIMIT) {
                dataItemList.add(new MediaInfoAdapter.MediaInfoAll(getContext().getString(getAllStringRes(type))));
                break;
            } else {
                dataItemList.add(wrapper);
                i++;
            }
        }

        MediaInfoAdapter mediaInfoAdapter = new MediaInfoAdapter(dataItemList);
        mediaInfoAdapter.setAttachmentType(type);
        // The fragment itself is registered as the adapter's listener.
        mediaInfoAdapter.setOnAttachListener(this);
        recyclerView.setAdapter(mediaInfoAdapter);
        // Registering the triplet here is what lets the event handlers find this section's adapter
        // and count view later.
        mList.add(Triplet.create(mediaInfoAdapter, type, itemsCount));

        int resId = getStringRes(type);
        int count = messageWrapperList.size();

        name.setText(getContext().getString(resId).toUpperCase());
        itemsCount.setText(MessageFormat.format("{0}", count));

        container.addView(mediaLayout);
    }
}
