/*
 * Chooses an interceptor for an attachment type.
 */
package com.brivirio.messenger.core.manager.message;

import com.brivirio.messenger.common.db.AttachmentType;

public interface MessageInterceptorFactory {
    MessageInterceptor build(AttachmentType type);
}
