/*
 * Adapts a list of Sticker records to image cells. Each cell reuses a recycled ImageView when one
 * is given, otherwise it inflates one. The cell then loads the sticker's image through
 * StickerUtils and tags the view with its Sticker under the emoji_item key.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.utils.StickerUtils;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public final class StickerArrayAdapter extends ArrayAdapter<Sticker> {
	@Nullable final OnStickerClickedListener listener;
	@Nullable final OnEmojiLongClickedListener longListener;
	final EmojiColorManager colorManager;
	private Logger logger = LoggerProvider.getLogger(getClass());

	public StickerArrayAdapter(@NonNull final Context context, @NonNull final List<Sticker> emojis, @Nullable final OnStickerClickedListener listener,
							   @Nullable final OnEmojiLongClickedListener longListener,
			final EmojiColorManager colorManager) {
		super(context, 0, emojis);
		this.listener = listener;
		this.longListener = longListener;
		this.colorManager = colorManager;
	}

	@Override
	@NonNull
	public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
		// The cast assumes the root of the emoji_item layout is an ImageView, and a recycled
		// convertView is reused as is.
		ImageView view = (ImageView) convertView;

		if (view == null) {
			view = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.emoji_item, parent, false);
		}

		final Sticker emoji = Utils.checkNotNull(getItem(position), "emoji == null");

		// Clearing the old image and both listeners keeps a recycled view from showing, or
		// reacting with, the sticker it last held.
		view.setImageDrawable(null);
		view.setOnLongClickListener(null);
		view.setOnClickListener(null);

		StickerUtils.loadStickerImage(view,emoji);
		view.setTag(R.string.emoji_item, emoji);
		return view;
	}

	/**
	 * Replaces the whole contents, then notifies the attached view to redraw.
	 */
	public void updateEmojis(Collection<Sticker> emojis) {
		clear();
		addAll(emojis);
		notifyDataSetChanged();
	}
}
