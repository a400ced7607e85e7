/*
 * Fluent builder for Call records; each with method writes one field of the Call made by
 * initDefaults and returns the builder, and build returns that same object.
 */
package com.brivirio.messenger.core.builder;

import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.CallStatus;
import com.brivirio.messenger.common.db.Contact;

import java.util.Date;
import java.util.UUID;

// Use initDefaults() to start the builder with default values
public class CallBuilder {

    private Call mCall;

    /**
     * Status starts as CANCELLED, so a call built without withStatus is recorded with that status.
     */
    public CallBuilder initDefaults() {
        mCall = new Call();

        mCall.setStatus(CallStatus.CANCELLED);

        return this;
    }

    public CallBuilder withContact(Contact contact) {
        mCall.setContact(contact);
        return this;
    }

    /**
     * Stores a new random UUID string as the call id; whichever of this method and withCallId runs
     * last decides the id.
     */
    public CallBuilder withRandomUUID() {
        mCall.setCallId(UUID.randomUUID().toString());
        return this;
    }

    public CallBuilder withCallId(String callId) {
        mCall.setCallId(callId);
        return this;
    }

    public CallBuilder withInitiator(boolean isInitiator) {
        mCall.setInitiator(isInitiator);
        return this;
    }

    public CallBuilder withStartDate(Date date) {
        mCall.setStart(date);
        return this;
    }

    public CallBuilder withStatus(CallStatus status) {
        mCall.setStatus(status);
        return this;
    }

    public Call build() {
        return mCall;
    }
}
