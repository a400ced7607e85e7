/*
 * Maps Message entities to and from rows of the MESSAGE table through the hooks greenDAO's
 * AbstractDao calls. bindValues writes an entity into a prepared insert or update statement,
 * readEntity and readKey rebuild it from a cursor row, and updateKeyAfterInsert stores the new row
 * id back on the entity. The Properties ordinals, the column order in createTable, the bind
 * indices and the cursor offsets must match one another, so adding or moving a column means
 * changing all four together. The deep methods LEFT JOIN CONTACT so a message and its contact load
 * in one query, and _queryBubble_MessageList serves the to-many list of a bubble.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.converter.AttachmentTypeConverter;
import com.brivirio.messenger.common.db.converter.MessageStatusConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Table name as used in the DDL below; the SQL built in getSelectDeep spells it out again
     * instead of using this constant.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the key flag set marks _id as the primary key; readKey, getKey and
         * updateKeyAfterInsert all work on this column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsBroadcast = new Property(1, Boolean.class, "isBroadcast", false, "IS_BROADCAST");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property StanzaId = new Property(3, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property IsMy = new Property(4, Boolean.class, "isMy", false, "IS_MY");
        public final static Property ReadEventSent = new Property(5, Boolean.class, "readEventSent", false, "READ_EVENT_SENT");
        /**
         * Declared as Integer because the column holds the converter's database value, not the
         * MessageStatus object itself; statusConverter translates in both directions.
         */
        public final static Property Status = new Property(6, Integer.class, "status", false, "STATUS");
        /**
         * Stored like Status, through attachmentTypeConverter rather than as the AttachmentType
         * object.
         */
        public final static Property AttachmentType = new Property(7, Integer.class, "attachmentType", false, "ATTACHMENT_TYPE");
        public final static Property AttachmentPayload = new Property(8, String.class, "attachmentPayload", false, "ATTACHMENT_PAYLOAD");
        public final static Property AttachmentId = new Property(9, Long.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property Attempts = new Property(10, Integer.class, "attempts", false, "ATTEMPTS");
        public final static Property IsAttachmentOpened = new Property(11, Boolean.class, "isAttachmentOpened", false, "IS_ATTACHMENT_OPENED");
        public final static Property ContactId = new Property(12, Long.class, "contactId", false, "CONTACT_ID");
        /**
         * A Date kept in an INTEGER column as epoch milliseconds from getTime and rebuilt with new
         * Date(long) on read.
         */
        public final static Property Time = new Property(13, java.util.Date.class, "time", false, "TIME");
        /**
         * The only property of primitive type, so it can never be null on the entity; it matches
         * the NOT NULL column in createTable and is bound and read without a null check.
         */
        public final static Property BubbleId = new Property(14, long.class, "bubbleId", false, "BUBBLE_ID");
        public final static Property ParentMessageId = new Property(15, Long.class, "parentMessageId", false, "PARENT_MESSAGE_ID");
        public final static Property IsCanceled = new Property(16, Boolean.class, "isCanceled", false, "IS_CANCELED");
        public final static Property PreviewImage = new Property(17, String.class, "previewImage", false, "PREVIEW_IMAGE");
        public final static Property PreviewUrl = new Property(18, String.class, "previewUrl", false, "PREVIEW_URL");
        public final static Property PreviewTitle = new Property(19, String.class, "previewTitle", false, "PREVIEW_TITLE");
        public final static Property PreviewScanned = new Property(20, Boolean.class, "previewScanned", false, "PREVIEW_SCANNED");
        public final static Property AttachmentOpenedEventSent = new Property(21, Boolean.class, "attachmentOpenedEventSent", false, "ATTACHMENT_OPENED_EVENT_SENT");
        public final static Property RemoteRemoved = new Property(22, Boolean.class, "remoteRemoved", false, "REMOTE_REMOVED");
        public final static Property ReplyStanzaId = new Property(23, String.class, "replyStanzaId", false, "REPLY_STANZA_ID");
        public final static Property PreviewDescription = new Property(24, String.class, "previewDescription", false, "PREVIEW_DESCRIPTION");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity and the deep methods both
     * read it, and the deep methods call it to reach ContactDao, so they need the two-argument
     * constructor.
     */
    private DaoSession daoSession;

    /**
     * One converter instance per DAO, shared by bindValues and both readEntity methods so that
     * writes and reads use the same mapping.
     */
    private final MessageStatusConverter statusConverter = new MessageStatusConverter();
    private final AttachmentTypeConverter attachmentTypeConverter = new AttachmentTypeConverter();
    /**
     * Built lazily on first use in _queryBubble_MessageList and reused afterwards; reads and
     * writes of this field happen inside synchronized (this).
     */
    private Query<Message> bubble_MessageListQuery;

    /**
     * Leaves daoSession null, so entities attached through this DAO receive a null session.
     */
    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session both in the base class and in the field read by attachEntity and the deep
     * methods.
     */
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is instead of making execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's alias for the rowid, so an insert with _id
        // unbound gets a new id assigned by SQLite, which updateKeyAfterInsert then copies onto
        // the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"IS_BROADCAST\" INTEGER," + // 1: isBroadcast
                "\"TEXT\" TEXT," + // 2: text
                "\"STANZA_ID\" TEXT," + // 3: stanzaId
                "\"IS_MY\" INTEGER," + // 4: isMy
                "\"READ_EVENT_SENT\" INTEGER," + // 5: readEventSent
                "\"STATUS\" INTEGER," + // 6: status
                "\"ATTACHMENT_TYPE\" INTEGER," + // 7: attachmentType
                "\"ATTACHMENT_PAYLOAD\" TEXT," + // 8: attachmentPayload
                "\"ATTACHMENT_ID\" INTEGER," + // 9: attachmentId
                "\"ATTEMPTS\" INTEGER," + // 10: attempts
                "\"IS_ATTACHMENT_OPENED\" INTEGER," + // 11: isAttachmentOpened
                "\"CONTACT_ID\" INTEGER," + // 12: contactId
                "\"TIME\" INTEGER," + // 13: time
                "\"BUBBLE_ID\" INTEGER NOT NULL ," + // 14: bubbleId
                "\"PARENT_MESSAGE_ID\" INTEGER," + // 15: parentMessageId
                "\"IS_CANCELED\" INTEGER," + // 16: isCanceled
                "\"PREVIEW_IMAGE\" TEXT," + // 17: previewImage
                "\"PREVIEW_URL\" TEXT," + // 18: previewUrl
                "\"PREVIEW_TITLE\" TEXT," + // 19: previewTitle
                "\"PREVIEW_SCANNED\" INTEGER," + // 20: previewScanned
                "\"ATTACHMENT_OPENED_EVENT_SENT\" INTEGER," + // 21: attachmentOpenedEventSent
                "\"REMOTE_REMOVED\" INTEGER," + // 22: remoteRemoved
                "\"REPLY_STANZA_ID\" TEXT," + // 23: replyStanzaId
                "\"PREVIEW_DESCRIPTION\" TEXT);"); // 24: previewDescription
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // An unbound id inserts NULL into _id, which makes SQLite choose the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isBroadcast = entity.getIsBroadcast();
        if (isBroadcast != null) {
            // Booleans are stored as 1 or 0; readEntity reads any non-zero value back as true.
            stmt.bindLong(2, isBroadcast ? 1L: 0L);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }
 
        String stanzaId = entity.getStanzaId();
        if (stanzaId != null) {
            stmt.bindString(4, stanzaId);
        }
 
        Boolean isMy = entity.getIsMy();
        if (isMy != null) {
            stmt.bindLong(5, isMy ? 1L: 0L);
        }
 
        Boolean readEventSent = entity.getReadEventSent();
        if (readEventSent != null) {
            stmt.bindLong(6, readEventSent ? 1L: 0L);
        }
 
        MessageStatus status = entity.getStatus();
        if (status != null) {
            // The converter's value is what lands in STATUS; readEntity reverses it with
            // convertToEntityProperty on the same instance.
            stmt.bindLong(7, statusConverter.convertToDatabaseValue(status));
        }
 
        AttachmentType attachmentType = entity.getAttachmentType();
        if (attachmentType != null) {
            stmt.bindLong(8, attachmentTypeConverter.convertToDatabaseValue(attachmentType));
        }
 
        String attachmentPayload = entity.getAttachmentPayload();
        if (attachmentPayload != null) {
            stmt.bindString(9, attachmentPayload);
        }
 
        Long attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            stmt.bindLong(10, attachmentId);
        }
 
        Integer attempts = entity.getAttempts();
        if (attempts != null) {
            stmt.bindLong(11, attempts);
        }
 
        Boolean isAttachmentOpened = entity.getIsAttachmentOpened();
        if (isAttachmentOpened != null) {
            stmt.bindLong(12, isAttachmentOpened ? 1L: 0L);
        }
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(13, contactId);
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            // A Date of 1500 ms after the epoch is stored as 1500, and readEntity turns 1500 back
            // into an equal Date.
            stmt.bindLong(14, time.getTime());
        }
 
        // Bound without a check because getBubbleId returns a primitive; index 15 is ordinal 14.
        stmt.bindLong(15, entity.getBubbleId());
 
        Long parentMessageId = entity.getParentMessageId();
        if (parentMessageId != null) {
            stmt.bindLong(16, parentMessageId);
        }
 
        Boolean isCanceled = entity.getIsCanceled();
        if (isCanceled != null) {
            stmt.bindLong(17, isCanceled ? 1L: 0L);
        }
 
        String previewImage = entity.getPreviewImage();
        if (previewImage != null) {
            stmt.bindString(18, previewImage);
        }
 
        String previewUrl = entity.getPreviewUrl();
        if (previewUrl != null) {
            stmt.bindString(19, previewUrl);
        }
 
        String previewTitle = entity.getPreviewTitle();
        if (previewTitle != null) {
            stmt.bindString(20, previewTitle);
        }
 
        Boolean previewScanned = entity.getPreviewScanned();
        if (previewScanned != null) {
            stmt.bindLong(21, previewScanned ? 1L: 0L);
        }
 
        Boolean attachmentOpenedEventSent = entity.getAttachmentOpenedEventSent();
        if (attachmentOpenedEventSent != null) {
            stmt.bindLong(22, attachmentOpenedEventSent ? 1L: 0L);
        }
 
        Boolean remoteRemoved = entity.getRemoteRemoved();
        if (remoteRemoved != null) {
            stmt.bindLong(23, remoteRemoved ? 1L: 0L);
        }
 
        String replyStanzaId = entity.getReplyStanzaId();
        if (replyStanzaId != null) {
            stmt.bindString(24, replyStanzaId);
        }
 
        String previewDescription = entity.getPreviewDescription();
        if (previewDescription != null) {
            // Index 25 is the last column, ordinal 24; a new column would take index 26 here,
            // ordinal 25 in Properties and offset + 25 in both readEntity methods.
            stmt.bindString(25, previewDescription);
        }
    }

    @Override
    protected void attachEntity(Message entity) {
        super.attachEntity(entity);
        // Runs after the base class has registered the entity, handing it the session; with the
        // one-argument constructor the value passed is null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is non-zero when this table's columns sit after other columns in a cursor
        // row; the key is always the first column of the block.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isBroadcast
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stanzaId
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isMy
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // readEventSent
            cursor.isNull(offset + 6) ? null : statusConverter.convertToEntityProperty(cursor.getInt(offset + 6)), // status
            cursor.isNull(offset + 7) ? null : attachmentTypeConverter.convertToEntityProperty(cursor.getInt(offset + 7)), // attachmentType
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // attachmentPayload
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // attachmentId
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // attempts
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isAttachmentOpened
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // contactId
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // time
            cursor.getLong(offset + 14), // bubbleId
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // parentMessageId
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isCanceled
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // previewImage
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // previewUrl
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // previewTitle
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // previewScanned
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // attachmentOpenedEventSent
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // remoteRemoved
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // replyStanzaId
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24) // previewDescription
        );
        // The new entity carries no session yet; attachEntity supplies it when the base class
        // attaches the entity.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites every field of an existing instance, id included, from the row at offset; a
        // NULL column sets the field to null rather than leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsBroadcast(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStanzaId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsMy(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setReadEventSent(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setStatus(cursor.isNull(offset + 6) ? null : statusConverter.convertToEntityProperty(cursor.getInt(offset + 6)));
        entity.setAttachmentType(cursor.isNull(offset + 7) ? null : attachmentTypeConverter.convertToEntityProperty(cursor.getInt(offset + 7)));
        entity.setAttachmentPayload(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAttachmentId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setAttempts(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setIsAttachmentOpened(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setContactId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setTime(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        // Read without an isNull check, matching the primitive property and the NOT NULL column.
        entity.setBubbleId(cursor.getLong(offset + 14));
        entity.setParentMessageId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setIsCanceled(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setPreviewImage(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setPreviewUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setPreviewTitle(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setPreviewScanned(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setAttachmentOpenedEventSent(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setRemoteRemoved(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setReplyStanzaId(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setPreviewDescription(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // For this table rowId is the value of _id, because _id aliases the rowid; the entity's id
        // changes from null to that number.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // Returns null both for a null entity and for one not yet inserted, whose id is still
        // null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates and refreshes on this entity type.
        return true;
    }
    
    /** Internal query to resolve the "messageList" to-many relationship of Bubble. */
    public List<Message> _queryBubble_MessageList(long bubbleId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            // Only the first caller builds the query; later callers skip the builder.
            if (bubble_MessageListQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // The WHERE clause compares BUBBLE_ID to one parameter, so the built query has
                // exactly one parameter, at index 0.
                queryBuilder.where(Properties.BubbleId.eq(null));
                bubble_MessageListQuery = queryBuilder.build();
            }
        }
        // The shared query is not used directly; each thread works on its own copy, so setting the
        // parameter does not affect another thread's query.
        Query<Message> query = bubble_MessageListQuery.forCurrentThread();
        // bubbleId is a primitive long here, so the parameter is never null.
        query.setParameter(0, bubbleId);
        // A new list: greenDAO gives an immutable empty list for no rows, and callers add to it.
        return new ArrayList<>(query.list());
    }

    /**
     * Cached SELECT ... FROM ... JOIN prefix, built on the first call to getSelectDeep and reused
     * afterwards.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // MESSAGE's 25 columns come first under alias T, then the contact columns under T0;
            // loadCurrentDeep depends on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getContactDao().getAllColumns());
            builder.append(" FROM MESSAGE T");
            // A LEFT JOIN keeps messages whose CONTACT_ID is NULL or matches no contact; their T0
            // columns come back NULL.
            builder.append(" LEFT JOIN CONTACT T0 ON T.\"CONTACT_ID\"=T0.\"_id\"");
            // The trailing space lets loadDeep and queryDeep append their clause directly after
            // the join.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Message loadCurrentDeep(Cursor cursor, boolean lock) {
        // Offset 0 reads the MESSAGE columns; lock tells the base class whether to lock the
        // identity scope itself, which loadAllDeepFromCursor does once per batch instead.
        Message entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        // With 25 MESSAGE columns the contact block starts at cursor index 25; whatever
        // loadCurrentOther returns for that block is set as the message's contact.
        Contact contact = loadCurrentOther(daoSession.getContactDao(), cursor, offset);
        entity.setContact(contact);

        return entity;    
    }

    public Message loadDeep(Long key) {
        // Called before any query, so the single-column WHERE built below has a key to match.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the key comparison for alias T with a placeholder, giving "... WHERE T."_id"=?".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument, as rawQuery takes only strings.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; a second row makes the method throw instead of choosing one.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not hold the identity-scope lock itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception above.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Message objects. */
    public List<Message> loadAllDeepFromCursor(Cursor cursor) {
        // The count presizes the list and, below, the identity scope.
        int count = cursor.getCount();
        List<Message> list = new ArrayList<Message>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole batch, which is why each row is loaded with
            // lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // The unlock runs even if a row fails to load, so the scope does not stay locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list without locking anything; this method does not close
        // the cursor, which stays with the caller.
        return list;
    }
    
    /**
     * Used by queryDeep so that the cursor it opens is always closed after reading.
     */
    protected List<Message> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Message> queryDeep(String where, String... selectionArg) {
        // where is appended after the cached prefix, so it must begin with its own keyword, e.g.
        // queryDeep("WHERE T.\"BUBBLE_ID\"=?", "7"); both tables have an _id column, so columns
        // must carry the T or T0 alias.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
