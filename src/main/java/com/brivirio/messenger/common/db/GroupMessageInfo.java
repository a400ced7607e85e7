/*
 * Holds a stanza id, a jid and received and displayed dates, under an optional id. Each of the
 * three constructors reports the new instance to DebugUtils.fixCreate, and finalize reports it to
 * DebugUtils.fixDestroy, so the two calls bracket the object's life as the garbage collector sees
 * it. Unlike the entities beside it, it has no session or DAO and is not Serializable.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.utils.DebugUtils;

import java.util.Date;

public class GroupMessageInfo {
    private Long id;
    private String stanzaId;
    private Date received;
    private Date displayed;
    private String jid;

    public GroupMessageInfo() {
        DebugUtils.fixCreate(this);
    }

    public GroupMessageInfo(Long id) {
        this.id = id;
        DebugUtils.fixCreate(this);
    }

    public GroupMessageInfo(Long id, String stanzaId, Date received, Date displayed,
                            String jid) {
        this.id = id;
        this.stanzaId = stanzaId;
        this.received = received;
        this.displayed = displayed;
        this.jid = jid;
        DebugUtils.fixCreate(this);
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date received) {
        this.received = received;
    }

    public Date getDisplayed() {
        return displayed;
    }

    public void setDisplayed(Date displayed) {
        this.displayed = displayed;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
