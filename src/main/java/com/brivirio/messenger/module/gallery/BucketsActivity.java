/*
 * Hosts the gallery picker as tabs of BucketFragment grids and relays what is picked back to the
 * caller. The start overloads and startWallpaperPicker launch it for a result with request code
 * 23, carrying the edit flag or the wallpaper flag, an optional list of already selected items and
 * an optional Bubble. onCreate builds the tabs from these flags, and onActivityResult turns
 * ThumbsActivity's result into this activity's own result and finishes.
 */
package com.brivirio.messenger.module.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.TabPagerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.brivirio.messenger.module.gallery.wallpaper.WallpapersFragment;
import com.google.android.material.tabs.TabLayout;

import java.io.Serializable;
import java.util.List;

public class BucketsActivity extends BaseActivity {
  /**
   * Callers match this code in their onActivityResult to pick up this screen's result.
   */
  public static final int REQUEST_CODE_BUCKET_ACTIVITY = 23;

  public static final String ARG_KEY_BUCKETS_BUBBLE = "BucketsActivity.ARG_KEY_BUCKETS_BUBBLE";
  public static final String ARG_KEY_SKIP_CROP = "BucketsActivity.SKIP_CROP";
  public static final String ARG_KEY_GALLERY_TYPE = "BucketsActivity.ARG_KEY_GALLERY_TYPE";
  public static final String ARG_KEY_SELECTED_WALLPAPER_IMAGE = "ARG_KEY_SELECTED_WALLPAPER_IMAGE";
  public static final String ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS = "ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS";
  public static final String ARG_KEY_SELECTED_WALLPAPER_RESOURCE = "ARG_KEY_SELECTED_WALLPAPER_RESOURCE";
  public static final String ARG_KEY_RUN_FROM_EDIT = "BucketsActivity.ARG_KEY_RUN_FROM_EDIT";
  public static final String ARG_KEY_RUN_WALLPAPER_PICKER = "BucketsActivity.ARG_KEY_RUN_WALLPAPER_PICKER";

  private static final String ARG_KEY_ALREADY_SELECTED_IMAGES = "BucketsActivity.ARG_KEY_ALREADY_SELECTED_IMAGES";

  @Bind(R.id.tabs)
  protected TabLayout mTabLayout;

  @Bind(R.id.viewPager)
  protected ViewPager mViewPager;

  @Bind(R.id.applyToAllChats)
  protected SettingsCompoundItemView mApplyToAllChatsView;

  private TabPagerAdapter mPagerAdapter;

  private boolean mRunFromEditActivity;
  private boolean mRunWallpaperPicker;

  /**
   * Every start overload ends here; a null list or a null Bubble leaves that extra out.
   */
  public static void start(Activity activity, boolean runFromEditActivity, List<MediaItem> alreadySelectedImages, Bubble buckets) {
    Intent intent = new Intent(activity, BucketsActivity.class);
    intent.putExtra(ARG_KEY_RUN_FROM_EDIT, runFromEditActivity);

    if (alreadySelectedImages != null) {
      intent.putExtra(ARG_KEY_ALREADY_SELECTED_IMAGES, (Serializable) alreadySelectedImages);
    }
    if (buckets != null) {
      intent.putExtra(ARG_KEY_BUCKETS_BUBBLE, buckets);
    }
    activity.startActivityForResult(intent, REQUEST_CODE_BUCKET_ACTIVITY);
  }

  public static void start(Activity activity, boolean runFromEditActivity, List<MediaItem> alreadySelectedImages) {
    start(activity, runFromEditActivity, alreadySelectedImages, null);
  }

  public static void start(Activity activity, boolean runFromEditActivity) {
    start(activity, runFromEditActivity, null, null);
  }

  public static void start(Activity activity, boolean runFromEditActivity, Bubble destinationAlbumId) {
    start(activity, runFromEditActivity, null, destinationAlbumId);
  }

  public static void start(Activity activity, Bubble destinationAlbumId) {
    start(activity, false, destinationAlbumId);
  }

  /**
   * Sets only the wallpaper flag, so the edit flag reads as false in onCreate.
   */
  public static void startWallpaperPicker(Activity activity) {
    Intent intent = new Intent(activity, BucketsActivity.class);
    intent.putExtra(ARG_KEY_RUN_WALLPAPER_PICKER, true);

    activity.startActivityForResult(intent, REQUEST_CODE_BUCKET_ACTIVITY);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery_buckets);
    ButterKnife.bind(this);

    initActionBar(true);
    setTitle(R.string.buckets_activity_title);

    mRunFromEditActivity = getIntent().getBooleanExtra(ARG_KEY_RUN_FROM_EDIT, false);
    mRunWallpaperPicker = getIntent().getBooleanExtra(ARG_KEY_RUN_WALLPAPER_PICKER, false);

    mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    mViewPager.setAdapter(mPagerAdapter);

    // Wallpaper mode shows the apply-to-all-chats toggle and puts a wallpapers tab first, ahead of
    // the photo tab.
    if (mRunWallpaperPicker) {
      mApplyToAllChatsView.setVisibility(View.VISIBLE);
      mPagerAdapter.addFragment(new WallpapersFragment(), getString(R.string.gallery_photo_tab_wallpapers));
    } else {
      mApplyToAllChatsView.setVisibility(View.GONE);
    }

    List<MediaItem> alreadySelectedImages = null;
    // getExtras is non-null when the activity is launched through start or startWallpaperPicker,
    // since each puts at least one boolean extra.
    if (getIntent().getExtras().containsKey(ARG_KEY_ALREADY_SELECTED_IMAGES)) {
      alreadySelectedImages = (List<MediaItem>) getIntent().getExtras().getSerializable(ARG_KEY_ALREADY_SELECTED_IMAGES);
    }

    // The photo tab is always present; it allows multi-select except in wallpaper mode, where the
    // flag is false.
    mPagerAdapter.addFragment(BucketFragment.newInstance(GalleryManager.GalleryType.PHOTO, !mRunWallpaperPicker, alreadySelectedImages, mRunFromEditActivity, mRunWallpaperPicker),
        getString(R.string.gallery_photo_tab_text));

    // Tabs by mode: normal mode gives photo, video and GIF, edit mode gives photo only, and
    // wallpaper mode gives wallpapers and photo.
    if (!mRunFromEditActivity && !mRunWallpaperPicker) {
      mPagerAdapter.addFragment(BucketFragment.newInstance(GalleryManager.GalleryType.VIDEO, false, alreadySelectedImages, mRunFromEditActivity, mRunWallpaperPicker),
          getString(R.string.gallery_video_tab_text));
      mPagerAdapter.addFragment(BucketFragment.newInstance(GalleryManager.GalleryType.GIF, false, alreadySelectedImages, mRunFromEditActivity, mRunWallpaperPicker),
          getString(R.string.gallery_gif_tab_text));
    }
    // The adapter is refreshed only after all fragments are added and is then linked to the tab
    // strip, so the tabs are built from the complete set of pages.
    mPagerAdapter.notifyDataSetChanged();
    mTabLayout.setupWithViewPager(mViewPager);
  }

  /**
   * Reads the apply-to-all-chats toggle, which is only visible in wallpaper mode.
   */
  public boolean isApplyForAllChats() {
    return mApplyToAllChatsView.isChecked();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful result from ThumbsActivity is handled; a cancelled or any other result
    // leaves this screen open.
    if (requestCode == ThumbsActivity.REQUEST_CODE_SELECT_IMAGES && resultCode == Activity.RESULT_OK) {
      if (mRunFromEditActivity) {
        setResult(RESULT_OK, data);
        finish();
      } else if (mRunWallpaperPicker) {
        // The gallery type comes from the returned intent under this class's own key.
        GalleryManager.GalleryType galleryType = (GalleryManager.GalleryType) data.getSerializableExtra(ARG_KEY_GALLERY_TYPE);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARG_KEY_GALLERY_TYPE, galleryType);

        // Only the first selected item's path is returned as the wallpaper, so the list must hold
        // at least one item. The apply-all flag is read from the toggle at this moment.
        List<MediaItem> selectedImages = (List<MediaItem>) data.getSerializableExtra("ThumbsActivity.ARG_KEY_SELECTED_IMAGES");
        resultIntent.putExtra(ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS, isApplyForAllChats());
        resultIntent.putExtra(ARG_KEY_SELECTED_WALLPAPER_IMAGE, selectedImages.get(0).getPath());

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
      } else {
        setResult(Activity.RESULT_OK, data);
        finish();
      }
    }
  }
}
