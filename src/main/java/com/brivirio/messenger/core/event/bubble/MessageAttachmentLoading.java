/*
 * A Message event that can also carry two int counters, progress and total, filled in by the
 * three-argument constructor or later through the setters. The one-argument and exception
 * constructors leave both counters at their default of 0.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageAttachmentLoading extends BaseEvent<Message> {
    /**
     * No check ties progress to total, so a reader cannot assume progress stays between 0 and
     * total.
     */
    private int mProgress;
    private int mTotal;

    public MessageAttachmentLoading(Message occurrence) {
        super(occurrence);
    }

    public MessageAttachmentLoading(Exception ex) {
        super(ex);
    }

    public MessageAttachmentLoading(Message message, int progress, int total) {
        super(message);
        mProgress = progress;
        mTotal = total;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    @Override
    public String toString() {
        // Prints only the two counters, not the Message; for example, progress 3 with total 10
        // gives MessageAttachmentLoading{mProgress=3, mTotal=10}.
        return "MessageAttachmentLoading{" +
                "mProgress=" + mProgress +
                ", mTotal=" + mTotal +
                '}';
    }
}
