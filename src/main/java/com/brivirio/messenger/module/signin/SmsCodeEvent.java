/*
 * Event carrying a received SMS code string, or an exception, through BaseEvent.
 */
package com.brivirio.messenger.module.signin;

import com.brivirio.messenger.core.event.BaseEvent;

public class SmsCodeEvent extends BaseEvent<String> {

    public SmsCodeEvent(String data) {
        super(data);
    }

    public SmsCodeEvent(Exception e) {
        super(e);
    }
}
