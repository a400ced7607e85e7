/*
 * Marker event with no fields, so its type alone is the signal.
 */
package com.brivirio.messenger.module.gallery.edit.event;

public class TouchUpEvent {
}
