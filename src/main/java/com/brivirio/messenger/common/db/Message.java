/*
 * Holds one chat message row and, once a DaoSession is attached through __setDaoSession, lets it
 * load its Contact and TagMessage rows and delete, update or refresh itself through the session's
 * MessageDao. Plain getters and setters only read and write fields. Nothing touches the database
 * until getContact, getTagMessageList or one of the active operations runs. The contact is cached
 * and keyed on contactId, and the tag list stays cached until resetTagMessageList clears it. The
 * session fields are transient, so a deserialized Message has no session, and its active
 * operations throw DaoException until a session is attached again.
 */
package com.brivirio.messenger.common.db;

import com.brivirio.messenger.common.db.dao.ContactDao;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.db.dao.TagMessageDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Message implements Serializable {

	/**
	 * Row key; getTagMessageList passes it to the tag query, so the list it loads belongs to
	 * whatever id is set at that first call.
	 */
	private Long id;

	private Boolean isBroadcast;

	private String text;

	private String stanzaId;

	private Boolean isMy;

	private Boolean readEventSent;

	private MessageStatus status;

	private AttachmentType attachmentType;

	private String attachmentPayload;

	private Long attachmentId;

	private Integer attempts;
	private Boolean isAttachmentOpened;
	private Long contactId;

	private Date time;

	/**
	 * Primitive, unlike the other fields, so it can't be null: a Message made by either short
	 * constructor holds 0 here.
	 */
	private long bubbleId;

	private Long parentMessageId;
	private Boolean isCanceled;

	/**
	 * PREVIEW_IMAGE, PREVIEW_URL and PREVIEW_TITLE were added as TEXT with no default in upgrade
	 * step 285, and PREVIEW_DESCRIPTION in 299, so rows older than those steps hold null.
	 */
	private String previewImage;
	private String previewUrl;
	private String previewTitle;
	/**
	 * Added in step 286 with DEFAULT 0, like ATTACHMENT_OPENED_EVENT_SENT in 291 and
	 * REMOTE_REMOVED in 292, so rows older than those steps hold 0 rather than null in these
	 * columns.
	 */
	private Boolean previewScanned;
	private Boolean attachmentOpenedEventSent;
	private Boolean remoteRemoved;
	/**
	 * Added in step 295 as TEXT with no default, so older rows hold null.
	 */
	private String replyStanzaId;
	private String previewDescription;

	/**
	 * Cached result of the last contact lookup; contact__resolvedKey is the contactId it was
	 * loaded for, and getContact reloads whenever the two differ.
	 */
	private Contact contact;
	private Long contact__resolvedKey;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient MessageDao myDao;

	/**
	 * Null until the first getTagMessageList call and again after resetTagMessageList; once set,
	 * the same list object is returned on every call.
	 */
	private List<TagMessage> tagMessageList;

	public Message() {
	}

	public Message(Long id) {
		this.id = id;
	}

	/**
	 * Parameters come in the same order as the fields are declared, and each is stored as given;
	 * the Date is kept by reference.
	 */
	public Message(Long id, Boolean isBroadcast, String text, String stanzaId, Boolean isMy, Boolean readEventSent,
			MessageStatus status, AttachmentType attachmentType, String attachmentPayload, Long attachmentId,
			Integer attempts, Boolean isAttachmentOpened, Long contactId, Date time, long bubbleId, Long parentMessageId,
			Boolean isCanceled, String previewImage, String previewUrl, String previewTitle, Boolean previewScanned,
			Boolean attachmentOpenedEventSent, Boolean remoteRemoved, String replyStanzaId, String previewDescription) {
		this.id = id;
		this.isBroadcast = isBroadcast;
		this.text = text;
		this.stanzaId = stanzaId;
		this.isMy = isMy;
		this.readEventSent = readEventSent;
		this.status = status;
		this.attachmentType = attachmentType;
		this.attachmentPayload = attachmentPayload;
		this.attachmentId = attachmentId;
		this.attempts = attempts;
		this.isAttachmentOpened = isAttachmentOpened;
		this.contactId = contactId;
		this.time = time;
		this.bubbleId = bubbleId;
		this.parentMessageId = parentMessageId;
		this.isCanceled = isCanceled;
		this.previewImage = previewImage;
		this.previewUrl = previewUrl;
		this.previewTitle = previewTitle;
		this.previewScanned = previewScanned;
		this.attachmentOpenedEventSent = attachmentOpenedEventSent;
		this.remoteRemoved = remoteRemoved;
		this.replyStanzaId = replyStanzaId;
		this.previewDescription = previewDescription;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// myDao follows the session: passing null clears both, after which delete, update and
		// refresh throw DaoException.
		myDao = daoSession != null ? daoSession.getMessageDao() : null;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Boolean getIsBroadcast() {
		return this.isBroadcast;
	}

	public void setIsBroadcast(Boolean isBroadcast) {
		this.isBroadcast = isBroadcast;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getStanzaId() {
		return this.stanzaId;
	}

	public void setStanzaId(String stanzaId) {
		this.stanzaId = stanzaId;
	}

	public Boolean getIsMy() {
		return this.isMy;
	}

	public void setIsMy(Boolean isMy) {
		this.isMy = isMy;
	}

	public Boolean getReadEventSent() {
		return this.readEventSent;
	}

	public void setReadEventSent(Boolean readEventSent) {
		this.readEventSent = readEventSent;
	}

	public MessageStatus getStatus() {
		return this.status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public AttachmentType getAttachmentType() {
		return this.attachmentType;
	}

	public void setAttachmentType(AttachmentType attachmentType) {
		this.attachmentType = attachmentType;
	}

	public String getAttachmentPayload() {
		return this.attachmentPayload;
	}

	public void setAttachmentPayload(String attachmentPayload) {
		this.attachmentPayload = attachmentPayload;
	}

	public Long getAttachmentId() {
		return this.attachmentId;
	}

	public void setAttachmentId(Long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public Integer getAttempts() {
		return this.attempts;
	}

	public void setAttempts(Integer attempts) {
		this.attempts = attempts;
	}

	public Boolean getIsAttachmentOpened() {
		return this.isAttachmentOpened;
	}

	public void setIsAttachmentOpened(Boolean isAttachmentOpened) {
		this.isAttachmentOpened = isAttachmentOpened;
	}

	public Long getContactId() {
		return this.contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public Date getTime() {
		return this.time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public long getBubbleId() {
		return this.bubbleId;
	}

	public void setBubbleId(long bubbleId) {
		this.bubbleId = bubbleId;
	}

	public Long getParentMessageId() {
		return this.parentMessageId;
	}

	public void setParentMessageId(Long parentMessageId) {
		this.parentMessageId = parentMessageId;
	}

	public Boolean getIsCanceled() {
		return this.isCanceled;
	}

	public void setIsCanceled(Boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	public String getPreviewImage() {
		return this.previewImage;
	}

	public void setPreviewImage(String previewImage) {
		this.previewImage = previewImage;
	}

	public String getPreviewUrl() {
		return this.previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getPreviewTitle() {
		return this.previewTitle;
	}

	public void setPreviewTitle(String previewTitle) {
		this.previewTitle = previewTitle;
	}

	public Boolean getPreviewScanned() {
		return this.previewScanned;
	}

	public void setPreviewScanned(Boolean previewScanned) {
		this.previewScanned = previewScanned;
	}

	public Boolean getAttachmentOpenedEventSent() {
		return this.attachmentOpenedEventSent;
	}

	public void setAttachmentOpenedEventSent(Boolean attachmentOpenedEventSent) {
		this.attachmentOpenedEventSent = attachmentOpenedEventSent;
	}

	public Boolean getRemoteRemoved() {
		return this.remoteRemoved;
	}

	public void setRemoteRemoved(Boolean remoteRemoved) {
		this.remoteRemoved = remoteRemoved;
	}

	public String getReplyStanzaId() {
		return this.replyStanzaId;
	}

	public void setReplyStanzaId(String replyStanzaId) {
		this.replyStanzaId = replyStanzaId;
	}

	public String getPreviewDescription() {
		return this.previewDescription;
	}

	public void setPreviewDescription(String previewDescription) {
		this.previewDescription = previewDescription;
	}

	/** To-one relationship, resolved on first access. */
	public Contact getContact() {
		// Reloads when nothing is cached yet or contactId changed since the last load: with
		// contact 5 loaded, setContactId(7) makes the next call load 7. When contactId is null the
		// resolved key is also null after a load, so the first test stays true and the lookup runs
		// on every call.
		Long __key = this.contactId;
		if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ContactDao targetDao = daoSession.getContactDao();
			// The load runs outside the lock, so two threads can both query; the later one to take
			// the lock wins.
			Contact contactNew = targetDao.load(__key);
			synchronized (this) {
				// Both fields are written under the same lock here and in setContact, so contact
				// and its key are updated as a pair.
				contact = contactNew;
				contact__resolvedKey = __key;
			}
		}
		return contact;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void setContact(Contact contact) {
		synchronized (this) {
			this.contact = contact;
			// Sets contactId and the resolved key to the given contact's id, so the next
			// getContact returns this object without a query; a null contact, or one whose id is
			// null, sets both to null and the next getContact queries again.
			contactId = contact == null ? null : contact.getId();
			contact__resolvedKey = contactId;
		}
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<TagMessage> getTagMessageList() {
		if (tagMessageList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			TagMessageDao targetDao = daoSession.getTagMessageDao();
			List<TagMessage> tagMessageListNew = targetDao._queryMessage_TagMessageList(id);
			synchronized (this) {
				// Checked again under the lock: if another thread stored a list first, that list
				// is kept and this query's result is dropped.
				if (tagMessageList == null) {
					tagMessageList = tagMessageListNew;
				}
			}
		}
		return tagMessageList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetTagMessageList() {
		tagMessageList = null;
	}

	/**
	Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
	Entity must attached to an entity context.
	*/
	public void delete() {
		// myDao is set only by __setDaoSession, so a new or deserialized Message throws here until
		// a session is attached.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/**
	Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
	Entity must attached to an entity context.
	*/
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/**
	Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
	Entity must attached to an entity context.
	*/
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

}
