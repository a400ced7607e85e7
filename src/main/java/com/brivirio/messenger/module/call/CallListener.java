package com.brivirio.messenger.module.call;

import com.brivirio.messenger.common.db.Call;

/**
 * a listener used to communicate with activity in other terms change the ui.
 */
public interface CallListener {
    void onStateChanged(Call call, CallService.CallState callState);

    void onError(Call call, String error);

    /**
     * Receives the elapsed time of the active call, counted in seconds.
     */
    void onActiveCallTick(long seconds);

    void onVideoEnabled(Call call);

    void onVideoDisabled(Call call);
}
