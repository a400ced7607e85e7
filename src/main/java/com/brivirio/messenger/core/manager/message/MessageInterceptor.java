/*
 * Transforms a message, returning its replacement.
 */
package com.brivirio.messenger.core.manager.message;

import com.brivirio.messenger.common.db.Message;

public interface MessageInterceptor {
    Message proceed(Message message);
}
