/*
 * Starts StartService whenever a broadcast reaches this receiver; the intent's action is never
 * checked.
 */
package com.brivirio.messenger.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(StartService.createIntent(context));
  }
}
