/*
 * Wraps a LogRunnable as a job-queue Job, built from a priority, an optional group and an optional
 * FailedRunnable. The queue calls onAdded and then onRun. The timestamps taken in each let the job
 * log queue wait, run time and total time, but only while the application's debug flag is on. On
 * cancel it logs the reason and posts the failure callback once on the main thread.
 */
package com.brivirio.messenger.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class CoreJob extends Job {

  private static final Logger logger = LoggerProvider.getLogger(CoreJob.class.getName());
  private LogRunnable runnable;
  /**
   * Shared by all CoreJob instances; each constructor takes the next id, used only to match the
   * added, execute and finished log lines of one job.
   */
  private static AtomicInteger counter = new AtomicInteger();
  private int mJobId;
  private long mAddedTime;
  private long mRunTime;
  private long mFinishTime;
  private FailedRunnable mFailedCallback;

  protected CoreJob(LogRunnable runnable, int priority) {
    super(new Params(priority));
    this.runnable = runnable;
    // addAndGet returns the incremented value, so the first job gets id 1.
    this.mJobId = counter.addAndGet(1);
  }

  protected CoreJob(LogRunnable runnable, int priority, String group) {
    super(new Params(priority).groupBy(group));
    this.runnable = runnable;
    this.mJobId = counter.addAndGet(1);
  }

  protected CoreJob(LogRunnable runnable, int priority, FailedRunnable failedCallback) {
    super(new Params(priority));
    this.runnable = runnable;
    this.mFailedCallback = failedCallback;
    this.mJobId = counter.addAndGet(1);
  }

  protected CoreJob(LogRunnable runnable, int priority, String group, FailedRunnable failedCallback) {
    super(new Params(priority).groupBy(group));
    this.runnable = runnable;
    this.mFailedCallback = failedCallback;
    this.mJobId = counter.addAndGet(1);
  }

  @Override
  public void onAdded() {
    this.mAddedTime = System.currentTimeMillis();
    if (isNeedLog()) {
      logger.debug("Job Runnable added {}, jobId {}", runnable.getLogString(), mJobId);
    }
  }

  @Override
  public void onRun() throws Throwable {
    this.mRunTime = System.currentTimeMillis();
    if (isNeedLog()) {
      logger.debug("Job Runnable execute {}, jobId {}", runnable.getLogString(), mJobId);
    }
    runnable.run();
    // Reached only if run() returns normally; a thrown exception skips the finish time and the
    // finished log.
    this.mFinishTime = System.currentTimeMillis();
    if (isNeedLog()) {
      // Example: added at 1000, run at 1250, finished at 1300 logs added-run 250, run-finish 50
      // and added-finish 300.
      logger.debug(
          "Job Runnable finished {} added-run {} run-finish {} added-finish {}, group {}, jobId {}",
          runnable.getLogString(), (mRunTime - mAddedTime), (mFinishTime - mRunTime),
          (mFinishTime - mAddedTime), getRunGroupId(), mJobId);
    }
  }

  @Override
  protected void onCancel(final int cancelReason, @Nullable Throwable throwable) {
    logger.error("onCancel, reason " + cancelReason, throwable);
    if (mFailedCallback != null) {
      // The callback always runs on the main thread, whatever thread the queue cancels on. The
      // reason is stored first so the callback can read it through getCancelReason.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          mFailedCallback.setCancelReason(cancelReason);
          mFailedCallback.run();
          // Cleared after running, so a later onCancel on this job finds it null and posts
          // nothing.
          mFailedCallback = null;
        }
      });
    }
  }

  @Override
  protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
      int maxRunCount) {
    return null;
  }

  /**
   * Reads the flag from the application singleton on every call, so changing it affects the next
   * log point of jobs already queued.
   */
  private boolean isNeedLog() {
    BriviRioApplication instance = BriviRioApplication.getInstance();
    return instance.isDebugEnabled();
  }

  /**
   * Subclasses implement run(); CoreJob sets the cancel reason just before calling it.
   */
  public static abstract class FailedRunnable implements Runnable {

    private int cancelReason;

    public int getCancelReason() {
      return cancelReason;
    }

    public void setCancelReason(int cancelReason) {
      this.cancelReason = cancelReason;
    }
  }
}
