package com.brivirio.messenger.module.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.gallery.edit.filter.FilterAdapter;
import com.brivirio.messenger.module.gallery.edit.filter.FilterType;
import com.brivirio.messenger.module.gallery.edit.filter.FilterTypeActionListener;
import com.brivirio.messenger.utils.ImageProcessingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user put one of the image filters on a picked profile photo. The photo, filtered or
 * not, is written to a cache file whose Uri comes back under "arg_key_uri".
 */
public class ProfileAvatarFilterActivity extends BaseActivity implements FilterTypeActionListener {

    public static final String ARG_KEY_URI = "arg_key_uri";
    private static final String ARG_KEY_SOURCE_URI = "ProfileAvatarFilterActivity.ARG_KEY_SOURCE_URI";
    private static final String KEY_SAVED_FILTER = "ProfileAvatarFilterActivity.KEY_SAVED_FILTER";
    /**
     * The longest edge the photo is decoded to; an avatar needs no more.
     */
    private static final int MAX_EDGE = 1280;

    private ImageView mPreview;
    private FilterAdapter mFilterAdapter;
    private Bitmap mSourceBitmap;
    private Bitmap mFilteredBitmap;
    private FilterType mFilterType = FilterType.NONE;

    public static void startFor(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, ProfileAvatarFilterActivity.class);
        intent.putExtra(ARG_KEY_SOURCE_URI, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_profile_avatar_filter);
        initActionBar(true);

        Uri uri = getIntent().getParcelableExtra(ARG_KEY_SOURCE_URI);
        mSourceBitmap = uri == null ? null : decode(uri);
        if (mSourceBitmap == null) {
            Toast.makeText(this, R.string.error_when_processing_image, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (savedInstanceState != null) {
            FilterType saved = (FilterType) savedInstanceState.getSerializable(KEY_SAVED_FILTER);
            if (saved != null) {
                mFilterType = saved;
            }
        }

        mPreview = (ImageView) findViewById(R.id.avatarFilterPreview);
        RecyclerView filterList = (RecyclerView) findViewById(R.id.avatarFilterList);
        filterList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mFilterAdapter = new FilterAdapter(this, new ArrayList<>(Arrays.asList(FilterType.values())));
        mFilterAdapter.setUri(uri.toString()).setSelectedFilterType(mFilterType).setListener(this);
        filterList.setAdapter(mFilterAdapter);
        applyFilter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_SAVED_FILTER, mFilterType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFilterTypeClick(FilterType type) {
        mFilterType = type;
        mFilterAdapter.setSelectedFilterType(type);
        mFilterAdapter.notifyDataSetChanged();
        applyFilter();
    }

    private void applyFilter() {
        if (FilterType.NONE.equals(mFilterType)) {
            mFilteredBitmap = mSourceBitmap;
        } else {
            Bitmap copy = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            mFilteredBitmap = ImageProcessingUtils.get(mFilterType).processFilter(copy);
        }
        mPreview.setImageBitmap(mFilteredBitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.action_done, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        File file = new File(getCacheDir(), "avatar_filtered_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            mFilteredBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            logger.error("save filtered avatar", e);
            Toast.makeText(this, R.string.error_when_processing_image, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra(ARG_KEY_URI, Uri.fromFile(file));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Decodes the image behind the Uri, scaled down by powers of two until its longest edge is at
     * most MAX_EDGE; null when it cannot be read.
     */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_EDGE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            logger.error("decode " + uri, e);
            return null;
        }
    }
}
