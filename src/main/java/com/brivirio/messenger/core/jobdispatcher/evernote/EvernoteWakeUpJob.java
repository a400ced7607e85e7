/*
 * Periodic background job that, on each run, triggers the connection manager's push-path connect
 * and reports success. schedule() registers the recurring request and returns its id, so the app
 * keeps attempting to connect even without incoming pushes.
 */
package com.brivirio.messenger.core.jobdispatcher.evernote;

import androidx.annotation.NonNull;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class EvernoteWakeUpJob extends Job {

	public static final String TAG = "EvernoteWakeUpJob";
	private final Logger logger = LoggerProvider.getLogger(getClass());

	@NonNull
	@Override
	protected Result onRunJob(@NonNull Params params) {
		logger.debug("EvernoteWakeUpJob: start");
		BriviRioApplication.getInstance().getCoreService().getConnectionManager().tryConnectFromPush();

		return Result.SUCCESS;
	}

	/**
	 * The interval is 90 minutes with a 10-minute flex, so each run lands in the last 10 minutes
	 * of its period. setUpdateCurrent keeps repeated calls to one schedule instead of stacking
	 * periodic requests, and each run requires a connected network.
	 */
	public static int schedule() {
		// every 1.5 hours
		return new JobRequest.Builder(TAG)
				.setPeriodic(TimeUnit.MINUTES.toMillis(90), TimeUnit.MINUTES.toMillis(10))
				.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
				.setUpdateCurrent(true)
				.build()
				.schedule();
	}
}
