/*
 * Implements JobDispatcher on top of the android-job JobManager. The constructor creates the
 * manager and registers an EvernoteJobCreator. Each schedule method hands off to the matching job
 * class's static schedule() and logs the request id it returns. The constructor must run before
 * any schedule call, because the job requests are scheduled through the JobManager created here.
 */
package com.brivirio.messenger.core.jobdispatcher;

import android.content.Context;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.core.jobdispatcher.evernote.EvernoteJobCreator;
import com.brivirio.messenger.core.jobdispatcher.evernote.EvernoteReceivedMessageJob;
import com.brivirio.messenger.core.jobdispatcher.evernote.EvernoteReconnectJob;
import com.brivirio.messenger.core.jobdispatcher.evernote.EvernoteWakeUpJob;
import com.evernote.android.job.JobManager;

import org.slf4j.Logger;

public class EvernoteJobDispatcher implements JobDispatcher {

	private final Logger logger = LoggerProvider.getLogger(getClass());

	public EvernoteJobDispatcher(Context context) {
		// Registering the creator lets the library turn a stored tag back into a Job instance when
		// a request becomes due.
		JobManager.create(context).addJobCreator(new EvernoteJobCreator());
		logger.debug("{} created", this);
	}


	@Override
	public void scheduleReconnectJob() {
		logger.debug("schedule scheduleReconnectJob");
		// The returned id is the library's request id, used here only for logging.
		int id = EvernoteReconnectJob.schedule();
		logger.debug("schedule scheduleReconnectJob end id {}", id);
	}

	@Override
	public void scheduleWakeUpJob() {
		logger.debug("schedule scheduleWakeUpJob");
		final int id = EvernoteWakeUpJob.schedule();
		logger.debug("schedule scheduleWakeUpJob end id {}", id);
	}

	@Override
	public void scheduleReceivedMessageJob() {
		logger.debug("schedule scheduleReceivedMessageJob");
		int id = EvernoteReceivedMessageJob.schedule();
		logger.debug("schedule scheduleReceivedMessageJob end id {}", id);
	}
}
