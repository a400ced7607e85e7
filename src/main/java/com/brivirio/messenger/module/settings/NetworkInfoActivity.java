/*
 * Shows message and media traffic counters and refreshes them live. onCreate binds the layout's
 * items, takes the NetworkInfoManager from the core service and fills the items once. Between
 * onStart and onStop the activity is registered on the core event bus, and each successful sent or
 * received message event re-reads the counters. The reset button clears the counters through the
 * manager and redraws the screen. updateView is the only place the items are written, always from
 * a single NetworkInfo snapshot.
 */
package com.brivirio.messenger.module.settings;

import android.os.Bundle;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.InfoItemView;
import com.brivirio.messenger.core.event.bubble.MessageSendEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.manager.NetworkInfoManager;

@SuppressWarnings("WeakerAccess")
public class NetworkInfoActivity extends BaseSettingsActivity {

    /**
     * Assigned in onCreate before the first updateView; every read and the reset go through this
     * manager.
     */
    private NetworkInfoManager mNetworkInfoManager;

    /**
     * Written by NetworkInfoActivity$$ViewBinder, which sits in the same package, so these fields
     * cannot be made private.
     */
    @Bind(R.id.networkInfoSentMessages)
    protected InfoItemView mNetworkInfoSentMessages;

    @Bind(R.id.networkInfoReceivedMessages)
    protected InfoItemView mNetworkInfoReceivedMessages;

    @Bind(R.id.networkInfoSentMediaPictures)
    protected InfoItemView mNetworkInfoSentMediaPictures;

    @Bind(R.id.networkInfoSentMediaVideos)
    protected InfoItemView mNetworkInfoSentMediaVideos;

    @Bind(R.id.networkInfoSentMediaAudios)
    protected InfoItemView mNetworkInfoSentMediaAudios;

    @Bind(R.id.networkInfoSentMediaFiles)
    protected InfoItemView mNetworkInfoSentMediaFiles;

    @Bind(R.id.networkInfoSentMedia)
    protected InfoItemView mNetworkInfoSentMedia;

    @Bind(R.id.networkInfoReceivedMediaPictures)
    protected InfoItemView mNetworkInfoReceivedMediaPictures;

    @Bind(R.id.networkInfoReceivedMediaVideos)
    protected InfoItemView mNetworkInfoReceivedMediaVideos;

    @Bind(R.id.networkInfoReceivedMediaAudios)
    protected InfoItemView mNetworkInfoReceivedMediaAudios;

    @Bind(R.id.networkInfoReceivedMediaFiles)
    protected InfoItemView mNetworkInfoReceivedMediaFiles;

    @Bind(R.id.networkInfoReceivedMedia)
    protected InfoItemView mNetworkInfoReceivedMedia;

    /**
     * Reached through the event bus only while registered; events whose isOk() is false leave the
     * displayed counts as they are.
     */
    public void onEventMainThread(NewMessageReceivedEvent event) {
        if (event.isOk()) {
            updateView();
        }
    }

    public void onEventMainThread(MessageSendEvent event) {
        if (event.isOk()) {
            updateView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors the order in onStart, so no event handler
        // touches the views after the activity stops.
        getCoreService().getEventBus().unregister(this);

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_network_info);

        // Must run before updateView, which dereferences every bound item.
        ButterKnife.bind(this);

        initActionBar(true);
        setTitle(R.string.title_network_info);

        // Must be set before updateView runs, since updateView reads its counters through this
        // manager.
        mNetworkInfoManager = getCoreService().getNetworkInfoManager();

        updateView();
    }

    @OnClick(R.id.resetNetworkStatistics)
    protected void onResetClick() {
        // The screen is redrawn from whatever getInfo returns after the reset, not forced to zero
        // here.
        mNetworkInfoManager.reset();
        updateView();
    }

    private void updateView() {
        // One snapshot feeds all items, so the numbers on screen come from the same read.
        NetworkInfoManager.NetworkInfo info = mNetworkInfoManager.getInfo();

        // Byte counters shown in megabytes
        mNetworkInfoSentMedia.setValue(String.format("%.2f", (double) info.sentMediaBytes / 1024 / 1024));
        // The cast to double keeps the fraction: 1572864 bytes gives 1.5 and is shown as "1.50",
        // where integer division would give 1. String.format uses the default locale, so the
        // decimal separator may be a comma.
        mNetworkInfoReceivedMedia.setValue(String.format("%.2f", (double) info.receivedMediaBytes / 1024 / 1024));

        // Message and per-type media counts are shown as plain integers.
        mNetworkInfoSentMessages.setValue(String.valueOf(info.sentMessages));
        mNetworkInfoReceivedMessages.setValue(String.valueOf(info.receivedMessages));

        mNetworkInfoSentMediaPictures.setValue(String.valueOf(info.sentPictures));
        mNetworkInfoSentMediaVideos.setValue(String.valueOf(info.sentVideos));
        mNetworkInfoSentMediaAudios.setValue(String.valueOf(info.sentAudios));
        mNetworkInfoSentMediaFiles.setValue(String.valueOf(info.sentFiles));

        mNetworkInfoReceivedMediaPictures.setValue(String.valueOf(info.receivedPictures));
        mNetworkInfoReceivedMediaVideos.setValue(String.valueOf(info.receivedVideos));
        mNetworkInfoReceivedMediaAudios.setValue(String.valueOf(info.receivedAudios));
        mNetworkInfoReceivedMediaFiles.setValue(String.valueOf(info.receivedFiles));
    }
}
