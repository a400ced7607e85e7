/*
 * Turns each game into one grid cell. onCreateViewHolder inflates the cell layout, the holder
 * binds its thumbnail and title views, and onBindViewHolder loads the preview image, sets the
 * title and makes a tap open the game's address in a browser. Items come from the list given to
 * the constructor and are read back by position.
 */
package com.brivirio.messenger.module.games;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class GamesAdapter extends ArrayRecyclerAdapter<Game, GamesAdapter.GameViewHolder> {

    public GamesAdapter(final List<Game> items) {
        super(items);
    }

    @Override
    public GameViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passes false for attaching because the recycler view adds the cell to itself.
        return new GameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_game, parent, false));
    }

    @Override
    public void onBindViewHolder(final GameViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        final Game item = getItemAtPosition(position);
        // A new controller is built on every bind; with autoplay off, an animated preview is shown
        // still.
        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(false);
        builder.setImageRequest(
                ImageRequestBuilder.newBuilderWithSource(ImageUtil.getUriForString(item.getPreviewUrl()))
                        .setResizeOptions(new ResizeOptions(256, 256)).build());
        holder.thumb.setController(builder.build());
        holder.title.setText(item.getTitle());
        // The listener is replaced on every bind, so a recycled cell opens the game it now shows,
        // not the one it held before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AndroidUtil.viewInBrowser(context, item.getGameUrl());
            }
        });
    }

    class GameViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.thumb)
        public BrivirioImageView thumb;
        @Bind(R.id.title)
        public TextView title;

        public GameViewHolder(final View itemView) {
            super(itemView);
            // Fills thumb and title from the cell's view; both stay null if this call is skipped.
            ButterKnife.bind(this, itemView);
        }
    }
}
