package com.brivirio.messenger.module.call;

import org.webrtc.StatsReport;

/**
 * a listener used to communicate with view and updating some relevant status.
 */
public interface CallConnectionListener {

    /**
     * Connection-side callbacks. The implementing view decides how each status change is shown.
     */
    void onIceConnected();

    void finishActivity();

    void updateEncoderStats(StatsReport[] reports);

    void videoViewEnabled(boolean videoEnable);

    void updateVideoView();
}
