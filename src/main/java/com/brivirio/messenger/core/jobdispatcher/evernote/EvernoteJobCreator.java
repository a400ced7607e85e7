/*
 * Maps a scheduled request's tag to a new Job instance for the job library, creating a fresh
 * object on each call.
 */
package com.brivirio.messenger.core.jobdispatcher.evernote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class EvernoteJobCreator implements JobCreator {

	public static final String TAG_RECEIVED_MESSAGE = "TAG_RECEIVED_MESSAGE";

	@Override
	@Nullable
	public Job create(@NonNull String tag) {
		switch (tag) {
			case EvernoteReconnectJob.TAG :
				return new EvernoteReconnectJob();
			case EvernoteWakeUpJob.TAG :
				return new EvernoteWakeUpJob();
			case EvernoteReceivedMessageJob.TAG :
				return new EvernoteReceivedMessageJob();
			// An unknown tag gives null, which tells the library that this creator does not handle
			// it.
			default:
				return null;
		}
	}
}
