/*
 * Declares the three background job kinds callers can schedule, independent of any scheduler
 * library.
 */
package com.brivirio.messenger.core.jobdispatcher;

public interface JobDispatcher {
	void scheduleReconnectJob();

	void scheduleWakeUpJob();

	void scheduleReceivedMessageJob();
}
