/*
 * Holds one MESSAGE_INFO row: a stanza id and a jid with three optional Date fields, stored and
 * returned exactly as set. Unlike Message, it has no DAO session, so it offers no lazy relations
 * and no delete, update or refresh.
 */
package com.brivirio.messenger.common.db;

import java.util.Date;

public class MessageInfo {

	private Long id;
	private String stanzaId;
	private String jid;
	private Date received;
	/**
	 * The column was added in schema version 289 with no default, so rows from before that step hold
	 * null here.
	 */
	private Date attachmentOpened;
	private Date displayed;

	public MessageInfo() {
	}

	public MessageInfo(Long id) {
		this.id = id;
	}

	/**
	 * Parameters follow field declaration order; Date objects are stored by reference, so changing
	 * one after the call also changes this object.
	 */
	public MessageInfo(Long id, String stanzaId, String jid, Date received, Date attachmentOpened, Date displayed) {
		this.id = id;
		this.stanzaId = stanzaId;
		this.jid = jid;
		this.received = received;
		this.attachmentOpened = attachmentOpened;
		this.displayed = displayed;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStanzaId() {
		return this.stanzaId;
	}

	public void setStanzaId(String stanzaId) {
		this.stanzaId = stanzaId;
	}

	public String getJid() {
		return this.jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public Date getReceived() {
		return this.received;
	}

	public void setReceived(Date received) {
		this.received = received;
	}

	public Date getAttachmentOpened() {
		return this.attachmentOpened;
	}

	public void setAttachmentOpened(Date attachmentOpened) {
		this.attachmentOpened = attachmentOpened;
	}

	public Date getDisplayed() {
		return this.displayed;
	}

	public void setDisplayed(Date displayed) {
		this.displayed = displayed;
	}

}
