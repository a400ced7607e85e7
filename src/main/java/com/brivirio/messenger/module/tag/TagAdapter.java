/*
 * Shows a mixed list of Tag items and AddModel placeholders. getItemViewType maps each element's
 * class to a view type, onCreateViewHolder inflates the caller-supplied layout for tags or a fixed
 * add layout, and onBindViewHolder fills in text and click handling. Tag rows show the upper-cased
 * text and a message count and report clicks and long clicks to the TagItemListener; the add row
 * reports taps as onTagAddClick.
 */
package com.brivirio.messenger.module.tag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.OnItemClickListener;

import java.text.MessageFormat;
import java.util.List;

public class TagAdapter extends ArrayRecyclerAdapter<Object, RecyclerView.ViewHolder> {

    /**
     * Marker type without state; an instance placed in the data list produces the add-tag row.
     */
    public static class AddModel {

    }

    private static final int TYPE_TAG = 0;
    private static final int TYPE_ADD_TAG = 1;

    private int mLayoutResId;

    /**
     * When true, tag rows respond to clicks even if their message count is zero.
     */
    private boolean mIsAlwaysClickable;

    private TagItemListener mItemListener;

    /**
     * Tag adapter 생성자.
     *
     * @param layoutResId 사용할 layout resource id
     */
    public TagAdapter(int layoutResId, boolean isAlwaysClickable) {
        this(null, layoutResId, isAlwaysClickable);
    }

    /**
     * Tag adapter 생성자.
     *
     * @param data        태그아이템 리스트
     * @param layoutResId 사용할 layout resource id
     */
    public TagAdapter(List<Object> data, int layoutResId, boolean isAlwaysClickable) {
        super(data);
        mLayoutResId = layoutResId;

        mIsAlwaysClickable = isAlwaysClickable;
    }

    /**
     * 이벤트 리스너 등록해준다.
     *
     * @param itemListener 이벤트 리스너
     */
    public void setItemListener(TagItemListener itemListener) {
        mItemListener = itemListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only Tag and AddModel are recognised; any other element yields -1, for which
        // onCreateViewHolder creates no holder.
        Object row = getItemAtPosition(position);
        if (row instanceof Tag) {
            return TYPE_TAG;
        } else if (row instanceof AddModel) {
            return TYPE_ADD_TAG;
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two handled below.
        RecyclerView.ViewHolder vh = null;

        switch (viewType) {
            case TYPE_TAG:
                View tagView = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
                vh = new TagHolder(tagView);
                break;

            case TYPE_ADD_TAG:
                View addTagView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tag_add_with_border, parent, false);
                vh = new TagAddHolder(addTagView);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        if (holder instanceof TagHolder) {
            TagHolder tagHolder = (TagHolder) holder;

            // A TagHolder is created only for TYPE_TAG, which getItemViewType returns only for Tag
            // elements, so this cast matches the element.
            final Tag tag = (Tag) getItemAtPosition(position);
            tagHolder.mTagText.setText(tag.getText().toUpperCase());

            // The singular template is chosen only for exactly one message, and zero puts the "no"
            // text into the plural template: 0 gives the plural template with tag_message_no, 1
            // the singular with 1, 5 the plural with 5. MessageFormat groups digits by locale, so
            // 1234 shows as 1,234 in an English locale.
            final String messageCountFormat = context.getString(tag.getCount() == 1 ? R.string.tag_message_count_template : R.string.tag_messages_count_template);
            final String messageCountString = MessageFormat.format(messageCountFormat,
                    tag.getCount() == 0 ? context.getString(R.string.tag_message_no) : tag.getCount());
            tagHolder.mMessageCountView.setText(messageCountString);

            // Zero-count tags are clickable only when the adapter was built with isAlwaysClickable
            // set.
            if (mIsAlwaysClickable || tag.getCount() > 0) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemListener != null) {
                            mItemListener.onItemClick(tag);
                        }
                    }
                });
            } else {
                // A recycled holder must not keep the listener of a previously bound tag
                holder.itemView.setOnClickListener(null);
            }

            // The long click is consumed only when a listener exists to take the delete request;
            // otherwise returning false leaves the event to the view.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mItemListener != null) {
                        mItemListener.onTagDeleteClick(tag);
                        return true;
                    }

                    return false;
                }
            });
        } else if (holder instanceof TagAddHolder) {
            // The add row has no text to bind, only this tap handler.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemListener != null) {
                        mItemListener.onTagAddClick();
                    }
                }
            });
        }
    }

    /**
     * 태그 리스너 인터페이스.
     */
    public interface TagItemListener extends OnItemClickListener<Tag> {

        /**
         * Called from a long click on a tag row.
         */
        void onTagDeleteClick(Tag tag);

        /**
         * Called when the add row is tapped.
         */
        void onTagAddClick();
    }

    /**
     * 태그 아이템 ViewHolder
     */
    public class TagHolder extends RecyclerView.ViewHolder {
        /**
         * 태그 이름.
         */
        @Bind(R.id.tagItem)
        protected TextView mTagText;

        /**
         * 태그 메세지 갯수.
         */
        @Bind(R.id.messageCount)
        protected TextView mMessageCountView;

        public TagHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holds the add-tag row, which needs no view fields since only its click handler is set during
     * binding.
     */
    public class TagAddHolder extends RecyclerView.ViewHolder {
        public TagAddHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
