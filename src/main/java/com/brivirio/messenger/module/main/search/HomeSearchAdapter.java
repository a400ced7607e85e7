/*
 * Lays out home-screen search results as one mixed list of headers, single chats, group chats,
 * messages and contacts. Each SearchItem returns a VIEW_TYPE constant. getItemViewType passes that
 * constant to onCreateViewHolder, which picks the layout and holder class. onBindViewHolder then
 * picks the bind method by holder class and casts the item to the matching item class. Chats,
 * groups and contacts share one layout. The query from setSearchQuery is coloured purple, and the
 * optional click listener gets taps. Both are read at bind time, so they reach only rows bound
 * after they are set.
 */
package com.brivirio.messenger.module.main.search;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.manager.ColorManager;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeSearchAdapter extends RecyclerView.Adapter<HomeSearchAdapter.SearchResultHolder> {

    /**
     * View-type codes returned by the SearchItem classes. onCreateViewHolder maps each code to a
     * layout and a holder, so a new item type needs a case there and a branch in onBindViewHolder.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CHAT_SINGLE = 1;
    private static final int VIEW_TYPE_CHAT_GROUP = 2;
    private static final int VIEW_TYPE_MESSAGE = 3;
    private static final int VIEW_TYPE_CONTACT = 4;

    /**
     * Rows in display order, replaced as a whole by clearAndAdd.
     */
    private List<SearchItem> mSearchItems = new ArrayList<>();
    /**
     * Text to highlight. When it is blank, names and messages are shown without highlighting.
     */
    private String mSearchQuery;
    /**
     * May be null, and then rows get no click handler.
     */
    private HomeSearchClickListener mHomeSearchClickListener;

    @Override
    public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_search_header, parent, false);
                return new SearchResultHeaderHolder(view);
            case VIEW_TYPE_CHAT_SINGLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_search_chat, parent, false);
                return new SearchResultSingleChatHolder(view);
            case VIEW_TYPE_CHAT_GROUP:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_search_chat, parent, false);
                return new SearchResultGroupChatHolder(view);
            case VIEW_TYPE_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_search_message, parent, false);
                return new SearchResultMessageHolder(view);
            case VIEW_TYPE_CONTACT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_search_chat, parent, false);
                return new SearchResultContactChatHolder(view);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(SearchResultHolder holder, int position) {
        SearchItem searchItem = mSearchItems.get(position);
        Context context = holder.itemView.getContext();
        if (holder instanceof SearchResultSingleChatHolder) {
            bindChatHolder((SearchResultSingleChatHolder) holder, ((ChatSearchItem) searchItem).getBubble());
        } else if (holder instanceof SearchResultGroupChatHolder) {
            bindChatHolder((SearchResultGroupChatHolder) holder, ((GroupSearchItem) searchItem).getBubble());
        } else if (holder instanceof SearchResultMessageHolder) {
            SearchResultMessageHolder messageHolder = (SearchResultMessageHolder) holder;
            MessageSearchItem messageSearchItem = (MessageSearchItem) searchItem;
            bindMessageView(messageHolder, messageSearchItem.getMessage(), messageSearchItem.getBubble());
        } else if (holder instanceof SearchResultHeaderHolder) {
            // The header layout's root view is used directly as the TextView, showing the header's
            // string resource.
            TextView textView = (TextView) ((SearchResultHeaderHolder) holder).itemView;
            textView.setText(((HeaderItem) searchItem).getStringRes());
        } else if (holder instanceof SearchResultContactChatHolder) {
            bindChatHolder((SearchResultContactChatHolder) holder, ((ContactSearchItem) searchItem).getContact());
        }
    }

    /**
     * Fills a message row. The title shows the bubble's name. The body shows the message text with
     * mention spans, and when a query is set the query matches are coloured purple on top of those
     * spans. The date is formatted by getFormatInterval. A tap reports both the message and its
     * bubble.
     */
    private void bindMessageView(SearchResultMessageHolder holder, final Message message, final Bubble bubble) {
        Context context = holder.itemView.getContext();
        holder.senderNameView.setText(bubble.getName());
        if (StringUtils.isNotBlank(mSearchQuery)) {
        CharSequence result = MentionHelper.replaceHashWithSpan(context, message.getText());
            Spannable spannable = StringUtils.getColoredTextSpannable(result, mSearchQuery,
                    ContextCompat.getColor(context, R.color.briviRioPurple));
            holder.messageTextView.setText(spannable);
        } else {
            holder.messageTextView.setText(MentionHelper.replaceHashWithSpan(context, message.getText()));
        }
        holder.messageDateView.setText(DateTimeUtils.getFormatInterval(message.getTime()));
        if (mHomeSearchClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeSearchClickListener.onMessageClick(message, bubble);
                }
            });
        }
    }

    /**
     * Fills a contact row. With no avatar URL, one color from getRandomBubbleColor fills the
     * circle and also chooses the single-chat stub image, so both use the same color. The status
     * line shows the contact's online status.
     */
    private void bindChatHolder(SearchResultContactChatHolder holder, final Contact chat) {

        ColorManager colorManager = BriviRioApplication.getInstance().getCoreService().getColorManager();
        Context context = holder.avatar.getContext();
        if (StringUtils.isNotBlank(mSearchQuery)) {
            holder.name.setText(StringUtils.getColoredTextSpannable(chat.getName(), mSearchQuery,
                    ContextCompat.getColor(context, R.color.briviRioPurple)));
        } else {
            holder.name.setText(chat.getName());
        }
        String currentAvatarUrl = AvatarUtils.getCurrentAvatarUrl(chat);
        if (StringUtils.isNotBlank(currentAvatarUrl)) {
            BriviRioApplication.getImageLoader().displayImage(currentAvatarUrl, holder.avatar);
        } else {
            int randomBubbleColor = colorManager.getRandomBubbleColor();
            holder.avatar.setBackground(ColorFilterUtil.getColoredCircle(context, randomBubbleColor));
            holder.avatar.setImageResource(StyleUtils.getInstance().stubImageForBackground(BubbleType.SINGLE, randomBubbleColor));
        }
        holder.statusInfoView.setText(ContactsUtil.getUserOnlineStatus(chat));

        if (mHomeSearchClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bubble is looked up or created only when the row is tapped, not while
                    // binding, and is reported as a chat click.
                    Bubble bubble = BriviRioApplication.getInstance().getCoreService()
                            .getBubbleManager().getOrCreateMainSingle(chat);
                    mHomeSearchClickListener.onChatClick(bubble);
                }
            });
        }
    }

    /**
     * Fills a chat or group row from the bubble. It shows a remote avatar when the URL is not
     * blank; otherwise it draws a circle and a stub image from the bubble's own color and type.
     * The status line shows BubbleUtils.getLastInfo.
     */
    private void bindChatHolder(SearchResultChatHolder holder, final Bubble chat) {

        Context context = holder.avatar.getContext();
        if (StringUtils.isNotBlank(mSearchQuery)) {
            holder.name.setText(StringUtils.getColoredTextSpannable(chat.getName(), mSearchQuery,
                    ContextCompat.getColor(context, R.color.briviRioPurple)));
        } else {
            holder.name.setText(chat.getName());
        }
        if (StringUtils.isNotBlank(chat.getAvatarUrl())) {
            BriviRioApplication.getImageLoader().displayImage(chat.getAvatarUrl(), holder.avatar);
        } else {
            holder.avatar.setBackground(ColorFilterUtil.getColoredCircle(context, chat.getColor()));
            holder.avatar.setImageResource(StyleUtils.getInstance().stubImageForBackground(chat.getType(), chat.getColor()));
        }
        holder.statusInfoView.setText(BubbleUtils.getLastInfo(context, chat));

        if (mHomeSearchClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeSearchClickListener.onChatClick(chat);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mSearchItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mSearchItems.get(position).getItemType();
    }

    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
    }

    public void setHomeSearchClickListener(HomeSearchClickListener homeSearchClickListener) {
        mHomeSearchClickListener = homeSearchClickListener;
    }

    /**
     * Replaces the rows but sends no change notification, so the caller has to refresh the view
     * afterwards.
     */
    public void clearAndAdd(List<SearchItem> searchItems) {
        mSearchItems.clear();
        mSearchItems.addAll(searchItems);
    }

    /**
     * A result row. getItemType must return one of the VIEW_TYPE constants that onCreateViewHolder
     * handles.
     */
    public interface SearchItem {
        int getItemType();
    }

    /**
     * Section header carrying a string resource id that becomes the header text.
     */
    public static class HeaderItem implements SearchItem {

        private int stringRes;

        public HeaderItem(int stringRes) {
            this.stringRes = stringRes;
        }

        @Override
        public int getItemType() {
            return VIEW_TYPE_HEADER;
        }

        public int getStringRes() {
            return stringRes;
        }
    }

    /**
     * A single-chat result, bound through the Bubble overload of bindChatHolder.
     */
    public static class ChatSearchItem implements SearchItem {

        private Bubble bubble;

        public ChatSearchItem(Bubble bubble) {
            this.bubble = bubble;
        }

        @Override
        public int getItemType() {
            return VIEW_TYPE_CHAT_SINGLE;
        }

        public Bubble getBubble() {
            return bubble;
        }
    }

    /**
     * A message hit together with the bubble it belongs to, whose name is shown above the message.
     */
    public static class MessageSearchItem implements SearchItem {

        private Bubble bubble;
        private Message message;

        public MessageSearchItem(Bubble bubble, Message message) {
            this.bubble = bubble;
            this.message = message;
        }

        @Override
        public int getItemType() {
            return VIEW_TYPE_MESSAGE;
        }

        public Bubble getBubble() {
            return bubble;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * A group result, bound like a single chat but with its own view type and holder class.
     */
    public static class GroupSearchItem implements SearchItem {

        private Bubble bubble;

        public GroupSearchItem(Bubble bubble) {
            this.bubble = bubble;
        }

        @Override
        public int getItemType() {
            return VIEW_TYPE_CHAT_GROUP;
        }

        public Bubble getBubble() {
            return bubble;
        }
    }

    /**
     * A contact result. Tapping it opens the contact's main single chat through
     * getOrCreateMainSingle.
     */
    public static class ContactSearchItem implements SearchItem {

        private Contact contact;

        public ContactSearchItem(Contact contact) {
            this.contact = contact;
        }

        @Override
        public int getItemType() {
            return VIEW_TYPE_CONTACT;
        }

        public Contact getContact() {
            return contact;
        }
    }

    class SearchResultHolder extends RecyclerView.ViewHolder {

        public SearchResultHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Header rows have no bound fields, because the item view itself is the text.
     */
    class SearchResultHeaderHolder extends SearchResultHolder {

        public SearchResultHeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Fields of the chat layout shared by single-chat, group and contact rows.
     */
    class SearchResultChatHolder extends SearchResultHolder {

        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.name)
        TextView name;
        @Bind(R.id.statusInfo)
        TextView statusInfoView;

        public SearchResultChatHolder(View itemView) {
            super(itemView);
        }
    }

    class SearchResultSingleChatHolder extends SearchResultChatHolder {

        public SearchResultSingleChatHolder(View itemView) {
            super(itemView);
        }
    }

    class SearchResultGroupChatHolder extends SearchResultChatHolder {

        public SearchResultGroupChatHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Fields of the message layout.
     */
    class SearchResultMessageHolder extends SearchResultHolder {

        @Bind(R.id.senderName)
        TextView senderNameView;
        @Bind(R.id.messageText)
        TextView messageTextView;
        @Bind(R.id.messageDate)
        TextView messageDateView;

        public SearchResultMessageHolder(View itemView) {
            super(itemView);
        }
    }

    class SearchResultContactChatHolder extends SearchResultChatHolder {

        public SearchResultContactChatHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives taps. Chat, group and contact rows report a bubble; message rows report the message
     * and its bubble.
     */
    public interface HomeSearchClickListener {

        void onChatClick(Bubble bubble);

        void onMessageClick(Message message, Bubble bubble);
    }
}
