/*
 * Maps GroupMessageInfo objects to rows of the GROUP_MESSAGE_INFO table for greenDAO: an id key, a
 * stanza id, two timestamps and a jid. The static Properties ordinals fix the column order that
 * createTable, bindValues and both readEntity methods all rely on. Writes go through bindValues,
 * reads through readEntity, and after an insert updateKeyAfterInsert copies the new row id back
 * into the entity. Both constructors and finalize call DebugUtils hooks.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.GroupMessageInfo;
import com.brivirio.messenger.utils.DebugUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "GROUP_MESSAGE_INFO".
*/
public class GroupMessageInfoDao extends AbstractDao<GroupMessageInfo, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "GROUP_MESSAGE_INFO";

    /**
     * Properties of entity GroupMessageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinals 0 to 4 equal the column positions in createTable and the cursor offsets read
         * below; only Id is flagged as primary key and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StanzaId = new Property(1, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property Received = new Property(2, java.util.Date.class, "received", false, "RECEIVED");
        public final static Property Displayed = new Property(3, java.util.Date.class, "displayed", false, "DISPLAYED");
        public final static Property Jid = new Property(4, String.class, "jid", false, "JID");
    };


    /**
     * Each constructor calls DebugUtils.fixCreate after the base constructor, paired with the
     * fixDestroy call in finalize.
     */
    public GroupMessageInfoDao(DaoConfig config) {
        super(config);
        DebugUtils.fixCreate(this);
    }
    
    public GroupMessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        DebugUtils.fixCreate(this);
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing; with false, SQLite rejects an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" declared INTEGER PRIMARY KEY aliases SQLite's rowid, which is why
        // updateKeyAfterInsert can copy the returned rowId into the id; dates go into INTEGER
        // columns.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MESSAGE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STANZA_ID\" TEXT," + // 1: stanzaId
                "\"RECEIVED\" INTEGER," + // 2: received
                "\"DISPLAYED\" INTEGER," + // 3: displayed
                "\"JID\" TEXT);"); // 4: jid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_MESSAGE_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GroupMessageInfo entity) {
        // The statement can be reused between entities, so clearing first makes every field
        // skipped as null bind as SQL NULL instead of keeping the value from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, so each is the property ordinal plus one: jid, ordinal 4,
            // binds at 5.
            stmt.bindLong(1, id);
        }
 
        String stanzaId = entity.getStanzaId();
        if (stanzaId != null) {
            stmt.bindString(2, stanzaId);
        }
 
        java.util.Date received = entity.getReceived();
        if (received != null) {
            // Dates are stored as milliseconds since the epoch; a Date of 1500 ms is stored as
            // 1500 and read back as new Date(1500).
            stmt.bindLong(3, received.getTime());
        }
 
        java.util.Date displayed = entity.getDisplayed();
        if (displayed != null) {
            stmt.bindLong(4, displayed.getTime());
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this read rows whose columns start later in the cursor; the key is the
        // first column at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupMessageInfo readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first, so a NULL column becomes a null field instead
        // of a number or a Date built from one.
        GroupMessageInfo entity = new GroupMessageInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stanzaId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // received
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // displayed
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // jid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupMessageInfo entity, int offset) {
        // Refills an existing object in place using the same column mapping as the overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStanzaId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReceived(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDisplayed(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setJid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GroupMessageInfo entity, long rowId) {
        // When id is null nothing is bound for "_id", so SQLite picks the row id; an insert that
        // returns 42 sets the entity's id to 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupMessageInfo entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the base class that this entity's objects may be updated in place.
        return true;
    }
    
}
