/*
 * Runs one text query over chats, contacts and messages and shows the results as one list split
 * into sections. A successful text search event starts search, which asks the bubble, contact and
 * message managers for matches. It builds header and item entries in a fixed order: contacts and
 * single chats, then group and broadcast chats, then messages newest first. It then replaces the
 * adapter's contents. The managers are set in onCreateView, and events are handled only between
 * onResume and onPause, which come later. Chat and message clicks are passed on to the host
 * activity, which must implement the same click listener.
 */
package com.brivirio.messenger.module.main.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.event.bubble.TextSearchEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeSearchFragment extends BaseFragment implements HomeSearchAdapter.HomeSearchClickListener {

    /**
     * Newest first: the arguments are swapped, so a later time sorts before an earlier one. This
     * also orders the message list in search, before the messages are put into the message map.
     */
    public static Comparator<Message> MESSAGE_COMPARATOR = new Comparator<Message>() {
        @Override
        public int compare(Message message, Message t1) {
            // reverse order
            return t1.getTime().compareTo(message.getTime());
        }
    };

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    /**
     * Holds the current result list; every search replaces all of its items.
     */
    private HomeSearchAdapter mAdapter;

    /**
     * These three managers are null until onCreateView runs, so search depends on the view having
     * been created.
     */
    private BubbleManager mBubbleManager;
    private ContactsManager mContactsManager;
    private MessageManager messageManager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_search, container, false);
        // Must run before mRecyclerView is used below; until then the field is null.
        ButterKnife.bind(this, view);
        mAdapter = new HomeSearchAdapter();
        // The fragment receives the adapter's clicks itself and relays them to the activity in
        // onChatClick and onMessageClick.
        mAdapter.setHomeSearchClickListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mRecyclerView.setAdapter(mAdapter);

        mBubbleManager = getCoreService().getBubbleManager();
        mContactsManager = getCoreService().getContactsManager();
        messageManager = getCoreService().getMessageManager();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so search results are rebuilt only while the fragment is
        // in the foreground.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        getCoreService().getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * Events whose isOk is false are ignored; otherwise the event's data is the query string.
     */
    public void onEventMainThread(TextSearchEvent event) {
        if (event.isOk()) {
            search(event.getData());
        }
    }

    private void search(String text) {
        List<HomeSearchAdapter.SearchItem> searchItems = new ArrayList<>();

        // contacts section: matching contacts and single chats that do not belong to them

        ArrayList<Integer> bubbleTypes = new ArrayList<>();
        // The first query covers single chats only; group and broadcast chats are searched
        // separately below under their own header.
        bubbleTypes.add(BubbleType.SINGLE.getValue());

        List<Bubble> bubbles = mBubbleManager.findBubbles(bubbleTypes, text);
        List<Contact> contacts = mContactsManager.getNotBlockedBriviRioContacts(text);

        // One header covers both lists and is added if either has entries: one matching single
        // chat and no contacts still shows it.
        if (!(bubbles.isEmpty() && contacts.isEmpty())) {
            searchItems.add(new HomeSearchAdapter.HeaderItem(R.string.search_header_contacts));
        }

        if (!contacts.isEmpty()) {
            for (Contact contact : contacts) {
                searchItems.add(new HomeSearchAdapter.ContactSearchItem(contact));
            }
        }

        // Collects the address of every matched contact so their existing chats can be looked up
        // and left out of the chat list.
        List<String> strings = new ArrayList<>();
        for (Contact contact : contacts) {
            strings.add(JidUtils.jidFrom(contact));
        }
        List<Bubble> contactsWithBubbles = mBubbleManager.findByJidsIn(strings);
        int before = bubbles.size();
        // Removes chats equal to one found for a matched contact, so a contact and its chat are
        // not listed twice; e.g. 3 matching single chats, 1 of them a matched contact's, leave 2.
        bubbles.removeAll(contactsWithBubbles);
        int after = bubbles.size();

        logger.debug("search {}, contactsWithBubbles {}, bubblesBefore {}, bubblesAfter {}", text, contactsWithBubbles.size(), before, after);

        if (!bubbles.isEmpty()) {
            for (Bubble bubble : bubbles) {
                searchItems.add(new HomeSearchAdapter.ChatSearchItem(bubble));
            }
        }

        ArrayList<Integer> groupChatTypes = new ArrayList<>();
        groupChatTypes.add(BubbleType.GROUP.getValue());
        groupChatTypes.add(BubbleType.BROADCAST.getValue());

        // Group and broadcast chats share the chats section; its header appears only if at least
        // one matches.
        List<Bubble> groupChats = mBubbleManager.findBubbles(groupChatTypes, text);
        if (!groupChats.isEmpty()) {
            searchItems.add(new HomeSearchAdapter.HeaderItem(R.string.search_header_chats));
            for (Bubble groupChat : groupChats) {
                searchItems.add(new HomeSearchAdapter.GroupSearchItem(groupChat));
            }
        }

        List<Message> messages = messageManager.findByText(text);
        // Sorts in place with the newest-first comparator before the map is filled.
        Collections.sort(messages, MESSAGE_COMPARATOR);
        // The LinkedHashMap iterates in insertion order, which is the sorted order, so the message
        // section stays newest first.
        Map<Message, Bubble> messageBubble = new LinkedHashMap<>();
        for (Message message : messages) {
            // A message whose chat cannot be found is logged and dropped, so it neither appears
            // nor makes the messages header show.
            Bubble bubble = mBubbleManager.getBubble(message.getBubbleId());
            if (bubble != null) {
                messageBubble.put(message, bubble);
            } else {
                logger.error("search message with null bubble {}", LogUtils.prepareDebugInfo("", message));
            }
        }

        if (!messageBubble.isEmpty()) {
            searchItems.add(new HomeSearchAdapter.HeaderItem(R.string.search_header_messages));
            for (Message message : messageBubble.keySet()) {
                searchItems.add(new HomeSearchAdapter.MessageSearchItem(messageBubble.get(message), message));
            }
        }

        // The whole list is replaced and the adapter fully refreshed; the query is passed along
        // with the new items.
        mAdapter.clearAndAdd(searchItems);
        mAdapter.setSearchQuery(text);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Casts the host activity to the click listener; a host that does not implement it throws
     * ClassCastException here.
     */
    @Override
    public void onChatClick(Bubble bubble) {
        ((HomeSearchAdapter.HomeSearchClickListener) getActivity()).onChatClick(bubble);
    }

    @Override
    public void onMessageClick(Message message, Bubble bubble) {
        ((HomeSearchAdapter.HomeSearchClickListener) getActivity()).onMessageClick(message, bubble);
    }
}
