/*
 * Empty class with no fields or methods, so only its type carries meaning.
 */
package com.brivirio.messenger.core.event.sticker;

public class ReloadStickersEvent {
}
