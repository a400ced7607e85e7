/*
 * Shows the buckets of one media type (photo, video or GIF) as a grid and opens the thumbnails
 * screen for a clicked bucket. newInstance packs the type, the multi-select flag, any already
 * selected items and the edit and wallpaper flags into the arguments. onCreate unpacks them,
 * onCreateView loads the buckets from the GalleryManager and attaches a BucketAdapter, and
 * onBucketClick passes the same settings on to ThumbsActivity.
 */
package com.brivirio.messenger.module.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.entity.BucketItem;
import com.brivirio.messenger.module.gallery.entity.MediaItem;

import java.io.Serializable;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class BucketFragment extends BaseFragment implements OnBucketClickListener {
  private static final String ARG_KEY_MULTI_SELECT = "BucketFragment.ARG_KEY_MULTI_SELECT";
  private static final String ARG_KEY_GALLERY_TYPE = "BucketFragment.ARG_KEY_GALLERY_TYPE";
  private static final String ARG_KEY_ALREADY_SELECTED_IMAGES = "BucketFragment.ARG_KEY_ALREADY_SELECTED_IMAGES";

  @Bind(R.id.recyclerView)
  RecycleViewAutoFit mRecyclerView;

  private GalleryManager mGalleryManager;
  private BucketAdapter mBucketAdapter;
  private GalleryManager.GalleryType mGalleryType;
  private boolean mMultiSelect;
  private boolean mRunFromEditActivity;
  private boolean mRunWallpaperPicker;

  /**
   * The two mode flags reuse BucketsActivity's key constants. The selected list is stored only
   * when it is non-null, and onBucketClick tells the two cases apart with containsKey.
   */
  public static BucketFragment newInstance(GalleryManager.GalleryType galleryType, boolean multiSelect, List<MediaItem> alreadySelectedImages, boolean isRunFromEditActivity,
      boolean isRunWallpaperPicker) {
    BucketFragment fragment = new BucketFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_KEY_GALLERY_TYPE, galleryType);
    args.putSerializable(ARG_KEY_MULTI_SELECT, multiSelect);
    if (alreadySelectedImages != null) {
      args.putSerializable(ARG_KEY_ALREADY_SELECTED_IMAGES, (Serializable) alreadySelectedImages);
    }
    args.putBoolean(BucketsActivity.ARG_KEY_RUN_FROM_EDIT, isRunFromEditActivity);
    args.putBoolean(BucketsActivity.ARG_KEY_RUN_WALLPAPER_PICKER, isRunWallpaperPicker);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are assumed to be present, so the fragment has to be created through newInstance.
    mGalleryType = (GalleryManager.GalleryType) getArguments().getSerializable(ARG_KEY_GALLERY_TYPE);
    mMultiSelect = getArguments().getBoolean(ARG_KEY_MULTI_SELECT);
    mRunFromEditActivity = getArguments().getBoolean(BucketsActivity.ARG_KEY_RUN_FROM_EDIT, false);
    mRunWallpaperPicker = getArguments().getBoolean(BucketsActivity.ARG_KEY_RUN_WALLPAPER_PICKER, false);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_buckets, container, false);
    ButterKnife.bind(this, rootView);

    mGalleryManager = getCoreService().getGalleryManager();

    mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.GRID);
    mRecyclerView.addItemDecoration(new GalleryItemDecoration());
    mRecyclerView.setItemAnimator(new SlideInUpAnimator());

    // The query runs synchronously inside onCreateView, before the adapter is built.
    final List<BucketItem> buckets = mGalleryManager.getBuckets(mGalleryType);

    // Called from onCreateView on the main thread, runOnUiThread runs the block at once, so the
    // adapter is attached before the view is returned. The click listener is set before setAdapter
    // so that every bound row gets it.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mBucketAdapter = new BucketAdapter(buckets, mGalleryType);
        mBucketAdapter.setOnClickListener(BucketFragment.this);

        mRecyclerView.setAdapter(mBucketAdapter);
        // Reports every bucket as newly inserted, at positions 0 to size minus one, which hands
        // the rows to the SlideInUpAnimator set above.
        mBucketAdapter.notifyItemRangeInserted(0, buckets.size());
      }
    });

    return rootView;
  }

  @Override
  public void onBucketClick(BucketItem bucketItem) {
    List<MediaItem> alreadySelectedImages = null;
    // With no saved list, the thumbnails screen receives null.
    if (getArguments().containsKey(ARG_KEY_ALREADY_SELECTED_IMAGES)) {
      alreadySelectedImages = (List<MediaItem>) getArguments().getSerializable(ARG_KEY_ALREADY_SELECTED_IMAGES);
    }
    // BucketsActivity.onActivityResult handles the result that comes back under
    // ThumbsActivity.REQUEST_CODE_SELECT_IMAGES.
    ThumbsActivity.startWithBucket(bucketItem, mGalleryType, mMultiSelect, alreadySelectedImages, getActivity(), mRunFromEditActivity, mRunWallpaperPicker);
  }
}
