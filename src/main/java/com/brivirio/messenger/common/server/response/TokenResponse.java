/*
 * Empty serializable response type that declares no fields or methods.
 */
package com.brivirio.messenger.common.server.response;

import java.io.Serializable;

public class TokenResponse implements Serializable {
}
