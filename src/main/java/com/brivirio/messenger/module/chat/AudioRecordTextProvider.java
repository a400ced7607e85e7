/*
 * Supplies the text that the record button shows.
 */
package com.brivirio.messenger.module.chat;

public interface AudioRecordTextProvider {

    String getText();
}
