/*
 * Renders search results as rows with a thumbnail, title, source icon and selection check, and
 * forwards taps to a SearchItemClickListener. The list it draws and the list it treats as selected
 * are separate references given at construction, and an item counts as selected when any selected
 * item has the same URL. Taps on the check go to onItemSelectClick and taps elsewhere on the row
 * go to onItemClick, each with the bound position.
 */
package com.brivirio.messenger.module.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class MediaSearchAdapter extends ArrayRecyclerAdapter<SearchItem, MediaSearchAdapter.SearchItemHolder> {

  private SearchItemClickListener mListener;
  private List<SearchItem> mSelectedItems;
  private boolean mWithSmallSize;

  /**
   * The three-argument constructor leaves mWithSmallSize false, so only this form can pin rows to
   * a fixed column width. The selected list is kept by reference, so later changes to it appear on
   * the next bind.
   */
  public MediaSearchAdapter(List data, List<SearchItem> selectedItems, SearchItemClickListener listener, boolean withSmallSize) {
    this(data, selectedItems, listener);
    mWithSmallSize = withSmallSize;
  }

  public MediaSearchAdapter(List data, List<SearchItem> selectedItems, SearchItemClickListener listener) {
    super(data);
    mSelectedItems = selectedItems;
    mListener = listener;
  }

  @Override
  public SearchItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media_search_item, parent, false);
    return new SearchItemHolder(view);
  }

  @Override
  public void onBindViewHolder(SearchItemHolder holder, int position) {
    // Sets the width directly on the row's layout params, so rows take the column width from
    // resources instead of the inflated width.
    if (mWithSmallSize) {
      int itemColumnWidth = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.media_search_item_column_width);
      holder.itemView.getLayoutParams().width = itemColumnWidth;
    }

    final SearchItem item = getItemAtPosition(position);

    // Animated previews are not played automatically, and decoding is requested at 256 by 256
    // pixels so thumbnails do not load at full size.
    PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
        .setAutoPlayAnimations(false);

    controller.setImageRequest(
        ImageRequestBuilder.newBuilderWithSource(
            ImageUtil.getUriForString(item.getPreview()))
            .setResizeOptions(
                new ResizeOptions(256, 256))
        .build());


    holder.mThumbView.setController(controller.build());
    // A new hierarchy with a 100 ms fade is built on every bind and set after the controller.
    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(holder.itemView.getResources())
        .setFadeDuration(100)
        .build();

    holder.mThumbView.setHierarchy(hierarchy);

    boolean selected = findIntotal(item) != null;
    if (selected) {
      holder.checkView.setImageResource(R.drawable.ic_media_search_selected_vector);
    } else {
      holder.checkView.setImageResource(R.drawable.ic_media_search_unselected_vector);
    }

    // The position is captured at bind time, so if items shift without a rebind the listeners
    // report the old position.
    final int position1 = position;
    holder.checkView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.onItemSelectClick(item, position1);
      }
    });

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.onItemClick(item, position1);
      }
    });

    holder.title.setText(item.getTitle());
    holder.iconView.setImageResource(getSourceIconResId(item));
  }

  /**
   * Returns the argument rather than the match, and only whether the result is null is used. Each
   * selected item needs a non-null URL, since equals is called on it.
   */
  private SearchItem findIntotal(SearchItem item) {
    for(SearchItem searchItem: mSelectedItems) {
      if (searchItem.getUrl().equals(item.getUrl())) {
        return item;
      }
    }
    return null;
  }

  /**
   * Sources other than the four listed, such as an empty string, fall back to the picture icon; a
   * null source makes the string switch throw a NullPointerException.
   */
  private int getSourceIconResId(SearchItem item) {
    switch (item.getSource()) {
      case "bing":
        return R.drawable.ic_media_search_picture_vector;
      case "giphy":
        return R.drawable.ic_media_search_gif_vector;
      case "freesound":
        return R.drawable.ic_media_search_audio_vector;
      case "youtube":
        return R.drawable.ic_media_search_video_vector;
    }
    return R.drawable.ic_media_search_picture_vector;
  }

  /**
   * A non-static inner class, so each holder keeps a reference to its adapter; its fields are
   * filled in the constructor before any bind.
   */
  class SearchItemHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.thumb) BrivirioImageView mThumbView;
    @Bind(R.id.check) ImageView checkView;
    @Bind(R.id.blackout) View blackoutView;
    @Bind(R.id.title) TextView title;
    @Bind(R.id.icon) ImageView iconView;

    public SearchItemHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }
}
