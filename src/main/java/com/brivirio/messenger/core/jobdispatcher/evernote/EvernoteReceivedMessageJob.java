/*
 * Background job for a received message. It asks the connection manager to try a push-triggered
 * connect and reports success without waiting for the outcome, so the library never retries it.
 * schedule() requests an immediate run.
 */
package com.brivirio.messenger.core.jobdispatcher.evernote;

import androidx.annotation.NonNull;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import org.slf4j.Logger;

public class EvernoteReceivedMessageJob extends Job {

	public static final String TAG = "EvernoteReceivedMessageJob";
	private final Logger logger = LoggerProvider.getLogger(getClass());

	@NonNull
	@Override
	protected Result onRunJob(@NonNull Params params) {
		logger.debug("EvernoteReceivedMessageJob: start");
		BriviRioApplication.getInstance().getCoreService().getConnectionManager().tryConnectFromPush();

		return Job.Result.SUCCESS;
	}

	public static int schedule() {
		// setUpdateCurrent replaces any pending request with the same tag, so repeated calls
		// collapse into one job. startNow runs it as soon as possible, with no network
		// requirement.
		return new JobRequest.Builder(TAG)
				.setUpdateCurrent(true)
				.startNow()
				.build()
				.schedule();
	}
}
