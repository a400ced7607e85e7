/*
 * Declares an empty class with no fields or methods, so its type alone is all it carries.
 */
package com.brivirio.messenger.core.event;

public class AudioTimerEvent {
}
