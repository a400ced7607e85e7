/*
 * Shows one search result as an image loaded by Fresco. getNewInstance stores the SearchItem in
 * the arguments bundle. onCreateView inflates the layout, binds the views, reads the item back and
 * gives its URL to a new Drawee controller. A progress drawable set on the image hierarchy reports
 * when loading finishes, and the fragment then hides its separate progress bar.
 */
package com.brivirio.messenger.module.search.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.ui.BrivirioImageLoadProgressBar;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

public class ImageViewerFragment extends BaseFragment {
    public final static String ARG_KEY_SEARCH_ITEM = "ImageViewerFragment.ARG_KEY_SEARCH_ITEM";

    /**
     * The item goes into the arguments bundle, so the system can restore it when it recreates the
     * fragment; the item must be Serializable.
     */
    public static ImageViewerFragment getNewInstance(SearchItem searchItem) {
        ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_KEY_SEARCH_ITEM, searchItem);
        imageViewerFragment.setArguments(bundle);
        return imageViewerFragment;
    }

    @Bind(R.id.imageViewerImageView)
    BrivirioImageView mImageView;
    @Bind(R.id.progressBar)
    ContentLoadingProgressBar mProgressBar;

    private SearchItem mItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_search_image_viewer, container, false);
        // Binding must happen before the next lines touch mImageView and mProgressBar, which stay
        // null until then.
        ButterKnife.bind(this, view);
        mItem = (SearchItem) getArguments().getSerializable(ARG_KEY_SEARCH_ITEM);
        // The listener runs once the hierarchy's progress drawable sees the load complete, which
        // ties Fresco's progress to the layout's own progress bar.
        mImageView.getHierarchy().setProgressBarImage(new BrivirioImageLoadProgressBar(new BrivirioImageLoadProgressBar.ImageLoadingListener() {
            @Override
            public void onImageLoaded() {
                // INVISIBLE rather than GONE keeps the bar's layout space, so the image does not
                // shift when it disappears.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }));
        updateView(mItem);
        return view;
    }

    private void updateView(SearchItem item) {
        // Autoplay makes animated images start as soon as they load.
        AbstractDraweeController mDraweeController = Fresco.newDraweeControllerBuilder()
                .setUri(item.getUrl())
                .setAutoPlayAnimations(true)
                .build();
        mImageView.setController(mDraweeController);
    }

}
