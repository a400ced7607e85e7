/*
 * Base Runnable for queued work, which must describe itself through getLogString. Creation and
 * finalization are each reported to DebugUtils, and getGroup returns null unless a subclass
 * overrides it.
 */
package com.brivirio.messenger.core;

import com.brivirio.messenger.utils.DebugUtils;

public abstract class LogRunnable implements Runnable {

  public LogRunnable() {
    DebugUtils.fixCreate(this);
  }

  @Override
  protected void finalize() throws Throwable {
    DebugUtils.fixDestroy(this);
    super.finalize();
  }

  public abstract String getLogString();

  public String getGroup() {
    return null;
  }
}
