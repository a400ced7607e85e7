/*
 * Shows one picker grid of images the user can place on a picture: either a fixed list of bundled
 * mask drawables, or the stickers of the packs the sticker manager returns. The type comes from
 * the fragment arguments set by create, so the fragment must be built through create before
 * onViewCreated reads them. Items go to ImageDrawAdapter in a four-column grid. A tap comes back
 * through onItemClick, which puts either a drawable resource id or a sticker file path into the
 * hosting activity's result and finishes it.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.ui.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawImageFragment extends BaseFragment implements ImageDrawAdapter.Listener {
    @Bind(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Stores the type (TYPE_STICKER or TYPE_MASK) under ARG_KEY_TYPE in the arguments. A fragment
     * made with the plain constructor has no arguments, and onViewCreated would then fail when it
     * reads them.
     */
    public static DrawImageFragment create(int type) {
        DrawImageFragment fragment = new DrawImageFragment();
        Bundle args = new Bundle();
        args.putInt(DrawImagePickActivity.ARG_KEY_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draw_image, container, false);
        // Binding must happen here, before onViewCreated uses mRecyclerView.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any value other than the two known types leaves dataSet empty, which gives an empty
        // grid.
        int type = getArguments().getInt(DrawImagePickActivity.ARG_KEY_TYPE);

        List<Object> dataSet = new ArrayList<>();
        // The mask tab lists 34 bundled drawables, and the grid shows them in this order. With
        // four columns they fill eight full rows and two cells of a ninth.
        if (type == DrawImagePickActivity.TYPE_MASK) {
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_01));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_02));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_03));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_04));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_05));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_06));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_07));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_08));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_09));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_10));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_11));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_12));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_13));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_14));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_15));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_16));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_17));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_18));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_19));
            dataSet.add(new DrawableRes(R.drawable.mask_sticker_20));
            dataSet.add(new DrawableRes(R.drawable.emodji_26));
            dataSet.add(new DrawableRes(R.drawable.emodji_27));
            dataSet.add(new DrawableRes(R.drawable.emodji_28));
            dataSet.add(new DrawableRes(R.drawable.emodji_29));
            dataSet.add(new DrawableRes(R.drawable.emodji_30));

            dataSet.add(new DrawableRes(R.drawable.emodji_32));
            dataSet.add(new DrawableRes(R.drawable.emodji_33));
            dataSet.add(new DrawableRes(R.drawable.emodji_34));
            dataSet.add(new DrawableRes(R.drawable.emodji_35));
            dataSet.add(new DrawableRes(R.drawable.emodji_36));
            dataSet.add(new DrawableRes(R.drawable.emodji_37));
            dataSet.add(new DrawableRes(R.drawable.emodji_38));
            dataSet.add(new DrawableRes(R.drawable.emodji_39));
            dataSet.add(new DrawableRes(R.drawable.emodji_40));
        } else if (type == DrawImagePickActivity.TYPE_STICKER) {
            // list stickers
            List<StickerPack> packs = getCoreService().getStickerManager().getPayedAndVisibleStickerPacks();
            List<Sticker> stickerList = new ArrayList<>();
            // Packs keep the order the manager returns them in. Each pack's stickers are sorted by
            // priority on their own, so the sort never mixes stickers from different packs.
            for (StickerPack pack : packs) {
                stickerList.addAll(getCoreService().getStickerManager().sortByPriority(pack.getStickerList()));
            }
            dataSet.addAll(stickerList);
        }

        // The fragment itself is the click listener, so taps reach onItemClick below.
        ImageDrawAdapter adapter = new ImageDrawAdapter(dataSet, this);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(Object item) {
        // Items are either Sticker or DrawableRes, matching what onViewCreated put in the list;
        // any other item is ignored.
        if (item instanceof Sticker) {
            Sticker sticker = (Sticker) item;
            // A sticker is returned as a file on disk. If the file for its icon is missing, the
            // user gets a toast and the picker stays open.
            File file = getCoreService().getStickerManager().createFileForIcon(sticker);
            if (!file.exists()) {
                toast("File for icon not exists");
                return;
            }
            setAndFinish(file);
        } else if (item instanceof DrawableRes) {
            DrawableRes res = (DrawableRes) item;
            setAndFinish(res.getId());
        }
    }

    /**
     * Returns RESULT_OK with only ARG_KEY_DRAWABLE_RES_ID set, so the caller must check which of
     * the two extras is present.
     */
    private void setAndFinish(int drawableResId) {
        Intent intent = new Intent();
        intent.putExtra(DrawImagePickActivity.ARG_KEY_DRAWABLE_RES_ID, drawableResId);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Returns the absolute path under ARG_KEY_FILE_PATH, with no resource id extra.
     */
    private void setAndFinish(File file) {
        Intent intent = new Intent();
        intent.putExtra(DrawImagePickActivity.ARG_KEY_FILE_PATH, file.getAbsolutePath());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
