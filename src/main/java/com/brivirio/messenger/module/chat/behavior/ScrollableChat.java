package com.brivirio.messenger.module.chat.behavior;

/**
 * A chat list the hosting screen can scroll: to the top of what is loaded, to the first message,
 * to the bottom of what is loaded, or to the newest message (loading it first if needed).
 */
public interface ScrollableChat {

    void scrollToStart();

    void scrollToFirstMessage();

    void scrollToEnd();

    void scrollToLastMessage();
}
