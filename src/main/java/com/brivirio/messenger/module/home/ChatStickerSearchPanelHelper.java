/*
 * Drives a sticker search strip. The constructor binds the views and fills a one-row horizontal
 * list with stickers from the sticker manager for an empty query, then re-queries on every text
 * change and replaces the list. Tapping a cell passes its sticker to the listener given at
 * construction. The query methods read and write the input field directly, so setting or clearing
 * the text also re-runs the search through the watcher.
 */
package com.brivirio.messenger.module.home;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.HideMenuHelper;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.core.manager.StickerManager;
import com.brivirio.messenger.utils.StickerUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ChatStickerSearchPanelHelper extends HideMenuHelper {

    @Bind(R.id.stickerSearchClose) View mCloseButton;
    @Bind(R.id.stickerSearchInput) EditText mSearchInputView;
    @Bind(R.id.stickerSearchRecyclerView) RecyclerView mStickerSearchRecyclerView;

    private StickerListener mStickerListener;
    private final Logger logger = LoggerProvider.getLogger(getClass());

    public ChatStickerSearchPanelHelper(View includedView, final StickerManager stickerManager, StickerListener stickerListener) {
        super(includedView);
        // Binding must come before any use of the @Bind fields below, which stay null until then.
        ButterKnife.bind(this, includedView);
        mStickerListener = stickerListener;
        final StickerAdapter stickerAdapter = new StickerAdapter(new ArrayList<Sticker>());
        mStickerSearchRecyclerView.setAdapter(stickerAdapter);
        // A grid with one span, laid out horizontally, gives a single scrolling row of stickers.
        mStickerSearchRecyclerView.setLayoutManager(new GridLayoutManager(
                includedView.getContext(),
                1,
                RecyclerView.HORIZONTAL, false));
        // Seeds the list before any typing, using an empty query string.
        stickerAdapter.clearAndAddItems(stickerManager.getPayedStickers(""));
        mSearchInputView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                logger.debug("onTextChanged {}", s);
                // Each change replaces the whole adapter contents with the manager's result for
                // the full current text, not just the changed part.
                stickerAdapter.clearAndAddItems(stickerManager.getPayedStickers(s.toString()));
            }
        });
    }

    /**
     * Adds nothing to the base behaviour; it only delegates.
     */
    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
    }

    public View getCloseButton() {
        return mCloseButton;
    }

    public EditText getSearchInputView() {
        return mSearchInputView;
    }

    // 검색어
    public String getQuery() {
        return mSearchInputView.getText().toString();
    }

    public void setQuery(String query) {
        mSearchInputView.setText(query);
    }

    public void cleanQuery() {
        mSearchInputView.setText("");
    }

    /**
     * Only zero-length text counts as empty; a query of spaces is not empty.
     */
    public boolean isQueryEmpty() {
        return TextUtils.isEmpty(mSearchInputView.getText().toString());
    }

    @Override
    protected boolean isUseNewAnimation() {
        return false;
    }

    public interface StickerListener{
        public void onStickerClicked(Sticker sticker);
    }

    public class StickerAdapter extends ArrayRecyclerAdapter<Sticker, StickerAdapter.StickerViewHolder> {

        public StickerAdapter(List<Sticker> items) {
            super(items);
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself; the parent
            // is still passed so its layout params apply.
            return new StickerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_chat_search_sticker, parent, false));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            // The item is captured as final so the click reports the sticker bound to this holder;
            // rebinding sets a new listener for the new item.
            final Sticker item = getItemAtPosition(position);
            StickerUtils.loadStickerImage(holder.image, item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStickerListener.onStickerClicked(item);
                }
            });
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            @Bind(R.id.emoji_image) ImageView image;

            public StickerViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }
    }
}
