/*
 * Shows the fixed list of games as a grid. start opens the screen, and onCreate inflates the
 * layout, binds the grid view, then gives it an adapter built from the factory list, with gallery
 * spacing between cells.
 */
package com.brivirio.messenger.module.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.gallery.GalleryItemDecoration;

public class GamesActivity extends BaseActivity {
    @Bind(R.id.recyclerView)
    protected RecycleViewAutoFit mRecyclerView;

    private GamesAdapter mAdapter;

    /**
     * Launches with a plain explicit intent and adds no flags, so the context passed in should be
     * an activity.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, GamesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);
        initActionBar(true);
        // Must run after setContentView, because binding looks the grid view up in the inflated
        // layout; mRecyclerView stays null until this call.
        ButterKnife.bind(this);
        setTitle(R.string.games);

        mAdapter = new GamesAdapter(GamesFactory.build());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.GRID);
        mRecyclerView.addItemDecoration(new GalleryItemDecoration());
    }
}
