package com.brivirio.messenger.module.poll;

import com.brivirio.messenger.common.db.Poll;

/**
 * Taps on a poll row: open it, long press to start selecting, or toggle it while selecting.
 */
public interface OnPollClickListener {

    void onPollClick(Poll poll);

    void onPollLongClick(Poll poll);

    void onPollChecked(Poll poll);
}
