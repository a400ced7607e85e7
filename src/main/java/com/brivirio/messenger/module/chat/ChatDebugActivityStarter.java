/*
 * Builds launch intents for ChatDebugActivity and moves its bubbleId between intent extras, saved
 * state and the activity field, all under one key. fill gives priority to saved state, so after
 * recreation the saved value wins over the original intent. start and startWithFlags both go
 * through getIntent, so they produce the same extra.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class ChatDebugActivityStarter {
    private static final String BUBBLE_ID_KEY = "com.brivirio.messenger.module.chat.bubbleIdStarterKey";

    public static void fill(ChatDebugActivity activity, Bundle state) {
        Intent intent = activity.getIntent();
        // Saved state is checked first; if neither it nor the intent has the key, bubbleId keeps
        // its current value.
        if (state != null && state.containsKey(BUBBLE_ID_KEY)) {
            activity.bubbleId = state.getLong(BUBBLE_ID_KEY);
        } else if (intent.hasExtra(BUBBLE_ID_KEY)) {
            // The -1 default is never returned here, because hasExtra has already confirmed the
            // key exists.
            activity.bubbleId = intent.getLongExtra(BUBBLE_ID_KEY, -1L);
        }
    }

    public static void save(ChatDebugActivity activity, Bundle state) {
        // bubbleId is unboxed here, so a null bubbleId throws NullPointerException.
        state.putLong(BUBBLE_ID_KEY, activity.bubbleId);
    }

    public static Intent getIntent(Context context, java.lang.Long bubbleId) {
        Intent intent = new Intent(context, ChatDebugActivity.class);
        intent.putExtra(BUBBLE_ID_KEY, bubbleId);
        return intent;
    }

    public static void start(Context context, java.lang.Long bubbleId) {
        context.startActivity(getIntent(context, bubbleId));
    }

    public static void startWithFlags(Context context, java.lang.Long bubbleId, int flags) {
        Intent intent = getIntent(context, bubbleId);
        // Flags are added to those of the intent, not set in place of them.
        intent.addFlags(flags);
        context.startActivity(intent);
    }
}
