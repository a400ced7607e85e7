/*
 * Empty serializable response type with no fields or accessors.
 */
package com.brivirio.messenger.common.server.response;

import java.io.Serializable;

public class MessageStatusResponse implements Serializable {
}
