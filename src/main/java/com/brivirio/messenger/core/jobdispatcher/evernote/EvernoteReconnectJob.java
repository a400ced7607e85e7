/*
 * Background job that reconnects. When run, it triggers the connection manager's push-path connect
 * and always returns SUCCESS. schedule() queues a single constrained run and returns the request
 * id.
 */
package com.brivirio.messenger.core.jobdispatcher.evernote;

import androidx.annotation.NonNull;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import org.slf4j.Logger;

public class EvernoteReconnectJob extends Job {

	public static final String TAG = "EvernoteReconnectJob";
	private final Logger logger = LoggerProvider.getLogger(getClass());

	@NonNull
	@Override
	protected Result onRunJob(@NonNull Params params) {
		logger.debug("EvernoteReconnectJob: start");
		BriviRioApplication.getInstance().getCoreService().getConnectionManager().tryConnectFromPush();

		return Result.SUCCESS;
	}

	public static int schedule() {
		// The run falls between 1 and 10 seconds after scheduling, once a network is connected,
		// and it replaces any pending request with this tag. The 5-second linear backoff only
		// matters for a rescheduled result, which onRunJob never returns.
		return new JobRequest.Builder(TAG)
				.setUpdateCurrent(true)
				.setExecutionWindow(1_000L, 10_000L)
				.setBackoffCriteria(5_000L, JobRequest.BackoffPolicy.LINEAR)
				.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
				.build()
				.schedule();
	}
}
