/*
 * Fluent builder for MessageInfo that sets the stanza id, the user jid and the received, displayed
 * and attachment-opened dates one at a time.
 */
package com.brivirio.messenger.core.builder;

import com.brivirio.messenger.common.db.MessageInfo;

import java.util.Date;

public class MessageInfoBuilder {
    private MessageInfo mMessageInfo;

    /**
     * Sets no defaults, so any field not given by a with call keeps MessageInfo's own initial
     * value; it must still run first, because the with methods write into the object it creates.
     */
    public MessageInfoBuilder initDefaults(){
        mMessageInfo = new MessageInfo();

        return  this;
    }

    public MessageInfoBuilder withStanzaId(String stanzaId){
        mMessageInfo.setStanzaId(stanzaId);
        return  this;
    }

    public MessageInfoBuilder withReceivedTime(Date date){
        mMessageInfo.setReceived(date);
        return  this;
    }

    public MessageInfoBuilder withDisplayedTime(Date date){
        mMessageInfo.setDisplayed(date);
        return  this;
    }

    public MessageInfoBuilder withUserJid(String jid){
        mMessageInfo.setJid(jid);
        return  this;
    }

    public MessageInfoBuilder withAttachmentOpenedTime(Date date){
        mMessageInfo.setAttachmentOpened(date);
        return  this;
    }

    /**
     * Returns the same instance the builder holds, not a copy.
     */
    public MessageInfo build(){
        return mMessageInfo;
    }
}
