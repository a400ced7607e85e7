/*
 * Shows one featured sticker pack as a clickable banner. newInstance stores the pack in the
 * fragment's arguments bundle. onCreateView reads the pack back, loads its banner image into the
 * bound image view, and opens the pack preview when the banner is tapped.
 */
package com.brivirio.messenger.module.stickershop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.module.stickershop.pack.preview.StickerPackPreviewActivity;

public class FeaturedStickerPackFragment extends BaseFragment {

    private static final String ARG_KEY_STICKER_PACK = "arg_key_sticker_pack";
    @Bind(R.id.image)
    protected BrivirioImageView mImageView;

    public static FeaturedStickerPackFragment newInstance(ApiStickerPack pack) {
        FeaturedStickerPackFragment fragment = new FeaturedStickerPackFragment();
        Bundle bundle = new Bundle();
        // The pack travels in the arguments bundle rather than a field, so it is still there when
        // the system recreates the fragment. This requires ApiStickerPack to be Serializable.
        bundle.putSerializable(ARG_KEY_STICKER_PACK, pack);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featured_sticker, container, false);
        // Binding must come before the image load below, because mImageView stays null until
        // ButterKnife fills it.
        ButterKnife.bind(this, view);

        ApiStickerPack stickerPack = (ApiStickerPack) getArguments().getSerializable(ARG_KEY_STICKER_PACK);

        getCoreService().getImageLoader().displayImage(stickerPack.getBannerIconLink(), mImageView);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click uses the same pack that was read from the arguments when the view was
                // created.
                StickerPackPreviewActivity.start(getContext(), stickerPack);
            }
        });

        return view;
    }
}
