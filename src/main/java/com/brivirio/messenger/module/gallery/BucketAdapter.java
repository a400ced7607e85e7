/*
 * Renders gallery buckets as grid cells: each cell shows a 256 by 256 thumbnail loaded from the
 * bucket's path, the bucket's display name and a small icon that tells plain folders apart from
 * camera buckets. The list comes in through the constructor, and a listener set with
 * setOnClickListener is handed each clicked BucketItem. The gallery type passed at construction
 * picks between the camera and the video icon.
 */
package com.brivirio.messenger.module.gallery;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.entity.BucketItem;
import com.brivirio.messenger.utils.FileUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BucketAdapter extends ArrayRecyclerAdapter<BucketItem, BucketAdapter.BucketViewHolder> {
  private ImageLoader mImageLoader;
  private OnBucketClickListener mOnClickListener;
  /**
   * Path prefix that marks a bucket as a camera bucket; it is read once, in the constructor.
   */
  private String mDCIMFolder;
  private GalleryManager.GalleryType mGalleryType;

  public BucketAdapter(List<BucketItem> data, GalleryManager.GalleryType galleryType) {
    super(data);
    mImageLoader = BriviRioApplication.getImageLoader();
    mGalleryType = galleryType;
    mDCIMFolder = FileUtils.getDCIMFolder();
  }

  @Override
  public BucketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_gallery_bucket, parent, false);

    return new BucketViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final BucketViewHolder holder, final int position) {
    final BucketItem bucketItem = getData().get(position);

    // When the thumbnail cannot be loaded, the image view gets a generic picture drawable in place
    // of it.
    ImageLoadingListenerAdapter imageLoadingListener = new ImageLoadingListenerAdapter() {
      @Override
      public void onLoadingFailed(String imageUri, View view) {
        Drawable image = AppCompatResources.getDrawable(view.getContext(), R.drawable.ic_crop_original_vector);
        ImageView imageView = (ImageView) view;
        imageView.setImageDrawable(image);
      }
    };

    mImageLoader.displayImage(bucketItem.getPath(), holder.bucketImageView, false, imageLoadingListener, new ImageSize(256, 256), true);

    // The listener is attached at bind time, so setOnClickListener has to be called before rows
    // are bound for every row to react; BucketFragment sets it before attaching the adapter.
    if (mOnClickListener != null) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mOnClickListener.onBucketClick(bucketItem);
        }
      });
    }

    // A null path never counts as a camera bucket.
    boolean isCameraBucket = bucketItem.getPath() != null && bucketItem.getPath().startsWith(mDCIMFolder);
    // An id of -1 marks the "show camera" item
    boolean isShowCamera = bucketItem.getId() == -1L;

    int placeholderDrawableId;
    // Plain folders get the folder icon. Camera buckets and the show-camera item get the camera
    // icon for PHOTO and the video icon for any other type, so a DCIM bucket in the GIF gallery
    // also shows the video icon.
    if (!isCameraBucket && !isShowCamera) {
      placeholderDrawableId = R.drawable.ic_folder_white_vector;
    } else {
      placeholderDrawableId = (mGalleryType == GalleryManager.GalleryType.PHOTO) ? R.drawable.ic_camera_white_vector : R.drawable.ic_video_white_vector;
    }
    holder.mediaIconView.setImageResource(placeholderDrawableId);
    holder.bucketNameView.setText(bucketItem.getDisplayName());
  }

  public void setOnClickListener(OnBucketClickListener callback) {
    mOnClickListener = callback;
  }

  class BucketViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.bucketImage)
    SimpleDraweeView bucketImageView;

    @Bind(R.id.bucketName)
    TextView bucketNameView;

    @Bind(R.id.mediaIcon)
    ImageView mediaIconView;

    public BucketViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }
}
