/*
 * Maps MessageInfo entities to rows of the MESSAGE_INFO table through greenDAO's AbstractDao
 * hooks: bindValues fills insert and update statements, readEntity and readKey rebuild entities
 * from cursor rows, and updateKeyAfterInsert puts the new row id on the entity. A row holds a
 * stanza id, a jid and three timestamps, each stored as epoch milliseconds in an INTEGER column.
 * The DAO keeps no session and offers no relation or join queries, so Properties, createTable, the
 * bind indices and the cursor offsets are all there is to keep in line.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.MessageInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MESSAGE_INFO".
*/
public class MessageInfoDao extends AbstractDao<MessageInfo, Long> {

    public static final String TABLENAME = "MESSAGE_INFO";

    /**
     * Properties of entity MessageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the key flag set marks _id as the primary key that readKey, getKey and
         * updateKeyAfterInsert use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StanzaId = new Property(1, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property Jid = new Property(2, String.class, "jid", false, "JID");
        /**
         * The three Date properties are stored as INTEGER epoch milliseconds, and each may be null
         * independently of the others.
         */
        public final static Property Received = new Property(3, java.util.Date.class, "received", false, "RECEIVED");
        public final static Property AttachmentOpened = new Property(4, java.util.Date.class, "attachmentOpened", false, "ATTACHMENT_OPENED");
        public final static Property Displayed = new Property(5, java.util.Date.class, "displayed", false, "DISPLAYED");
    };

    public MessageInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is only passed to the base class; nothing here stores it, and there is no
     * attachEntity override.
     */
    public MessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left unchanged instead of making execSQL
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite assigns the rowid on insert
        // and may reuse the id of a deleted highest row.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STANZA_ID\" TEXT," + // 1: stanzaId
                "\"JID\" TEXT," + // 2: jid
                "\"RECEIVED\" INTEGER," + // 3: received
                "\"ATTACHMENT_OPENED\" INTEGER," + // 4: attachmentOpened
                "\"DISPLAYED\" INTEGER);"); // 5: displayed
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MessageInfo entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns it and updateKeyAfterInsert records it.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stanzaId = entity.getStanzaId();
        if (stanzaId != null) {
            stmt.bindString(2, stanzaId);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(3, jid);
        }
 
        java.util.Date received = entity.getReceived();
        if (received != null) {
            // A Date 1500 ms after the epoch is stored as 1500 and read back as an equal Date.
            stmt.bindLong(4, received.getTime());
        }
 
        java.util.Date attachmentOpened = entity.getAttachmentOpened();
        if (attachmentOpened != null) {
            stmt.bindLong(5, attachmentOpened.getTime());
        }
 
        java.util.Date displayed = entity.getDisplayed();
        if (displayed != null) {
            stmt.bindLong(6, displayed.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this table's block, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MessageInfo readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        MessageInfo entity = new MessageInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stanzaId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jid
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // received
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // attachmentOpened
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // displayed
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageInfo entity, int offset) {
        // Overwrites every field of the given instance, id included; a NULL column sets that field
        // to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStanzaId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReceived(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setAttachmentOpened(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setDisplayed(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MessageInfo entity, long rowId) {
        // rowId is the value SQLite gave _id, since _id aliases the rowid.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MessageInfo entity) {
        // Null for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh rows of this type.
        return true;
    }
    
}
