/*
 * Holds a single static, publicly reassignable list of messages shared across the whole process.
 */
package com.brivirio.messenger.core;

import com.brivirio.messenger.common.db.Message;

import java.util.ArrayList;
import java.util.List;

public class RemoveMessagesHolder {

  public static List<Message> LIST = new ArrayList<>();
}
