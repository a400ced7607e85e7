/*
 * Holds one row of the UNSENT_RECEIPT table as a plain value object: an id plus sender jid, stanza
 * id, attempt count, three flags and two error strings. Each value is read and written only
 * through its getter and setter. Nothing in the class checks the values or links them to other
 * rows; they are stored exactly as passed.
 */
package com.brivirio.messenger.common.db;

import java.io.Serializable;

/**
 * Entity for the UNSENT_RECEIPT table created in schema version 307. It has no DAO session, so it has
 * no active operations. No column is NOT NULL, and every field is a wrapper type, so any of them
 * can be null.
 */
public class UnsentReceipt  implements Serializable {

	/**
	 * Maps to the AUTOINCREMENT _id column; the single-argument and full constructors take it as
	 * given, and the no-argument one leaves it null.
	 */
	private Long id;

	private String jidFrom;
	private String stanzaId;
	/**
	 * The ATTEMPTS column has no default, so SQLite stores null when a row leaves it out.
	 */
	private Integer attempts;
	/**
	 * The three Boolean flags sit in INTEGER columns, like the other flags in this schema.
	 */
	private Boolean sendDecryptStatusExtension;
	private Boolean encrypted;
	private Boolean decrypted;
	private String decryptError;
	private String decryptErrorDetails;

	public UnsentReceipt() {
	}

	public UnsentReceipt(Long id) {
		this.id = id;
	}

	/**
	 * Parameters follow the table's column order after _id, so a row can be copied field for
	 * field.
	 */
	public UnsentReceipt(Long id, String jidFrom, String stanzaId, Integer attempts,
			Boolean sendDecryptStatusExtension, Boolean encrypted, Boolean decrypted, String decryptError,
			String decryptErrorDetails) {
		this.id = id;
		this.jidFrom = jidFrom;
		this.stanzaId = stanzaId;
		this.attempts = attempts;
		this.sendDecryptStatusExtension = sendDecryptStatusExtension;
		this.encrypted = encrypted;
		this.decrypted = decrypted;
		this.decryptError = decryptError;
		this.decryptErrorDetails = decryptErrorDetails;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getJidFrom() {
		return this.jidFrom;
	}

	public void setJidFrom(String jidFrom) {
		this.jidFrom = jidFrom;
	}

	public String getStanzaId() {
		return this.stanzaId;
	}

	public void setStanzaId(String stanzaId) {
		this.stanzaId = stanzaId;
	}

	public Integer getAttempts() {
		return this.attempts;
	}

	public void setAttempts(Integer attempts) {
		this.attempts = attempts;
	}

	public Boolean getSendDecryptStatusExtension() {
		return this.sendDecryptStatusExtension;
	}

	public void setSendDecryptStatusExtension(Boolean sendDecryptStatusExtension) {
		this.sendDecryptStatusExtension = sendDecryptStatusExtension;
	}

	public Boolean getEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean getDecrypted() {
		return this.decrypted;
	}

	public void setDecrypted(Boolean decrypted) {
		this.decrypted = decrypted;
	}

	public String getDecryptError() {
		return this.decryptError;
	}

	public void setDecryptError(String decryptError) {
		this.decryptError = decryptError;
	}

	public String getDecryptErrorDetails() {
		return this.decryptErrorDetails;
	}

	public void setDecryptErrorDetails(String decryptErrorDetails) {
		this.decryptErrorDetails = decryptErrorDetails;
	}
}
