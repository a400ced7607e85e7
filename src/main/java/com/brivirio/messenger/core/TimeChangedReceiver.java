/*
 * Broadcast receiver that, for any intent it receives, asks the XMPP client of the application's
 * core service to recompute its time offset, without checking the intent's action.
 */
package com.brivirio.messenger.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivirio.messenger.BriviRioApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeChangedReceiver extends BroadcastReceiver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("onReceive");
        BriviRioApplication.getInstance().getCoreService().getXmppClient().updateTimeOffset();
    }
}
