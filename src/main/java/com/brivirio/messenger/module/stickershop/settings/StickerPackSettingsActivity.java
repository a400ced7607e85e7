/*
 * Shows the paid sticker packs in a vertical list with one checkbox per pack and turns each
 * checkbox change into a visibility change through the sticker manager. The activity creates the
 * adapter over the list from getPayedStickerPacks, registers itself as the adapter's listener, and
 * is handed the pack whose checkbox changed.
 */
package com.brivirio.messenger.module.stickershop.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.stickershop.pack.StickerPackListener;

import java.util.List;

public class StickerPackSettingsActivity extends BaseActivity implements StickerPackListener {

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_pack_settings);
        initActionBar(true);

        // Binding has to follow setContentView, because the recycler view only exists once the
        // layout has been inflated.
        ButterKnife.bind(this);

        setTitle(R.string.settings_sticker);

        List<StickerPack> stickerPacks = getCoreService().getStickerManager().getPayedStickerPacks();

        StickerPackSettingsAdapter adapter = new StickerPackSettingsAdapter(stickerPacks);
        adapter.setListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * A missing visibility flag counts as hidden, and the request is always the inverse of the
     * stored flag: a pack with null is first set to false, so changeVisible receives true.
     */
    @Override
    public void onStickerPackChecked(StickerPack stickerPack) {
        if (stickerPack.getIsVisible() == null) {
            stickerPack.setIsVisible(false);
        }

        getCoreService().getStickerManager().changeVisible(stickerPack, !stickerPack.getIsVisible());
    }
}
