/*
 * Declares an empty class with no fields, methods or BaseEvent superclass.
 */
package com.brivirio.messenger.core.event.bubble;

public class BubbleCreatedByDiscovery {
}
