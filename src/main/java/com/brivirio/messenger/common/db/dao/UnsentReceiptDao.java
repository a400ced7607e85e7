/*
 * Maps UnsentReceipt entities to rows of the UNSENT_RECEIPT SQLite table for the greenDAO base
 * class. createTable and dropTable manage the schema. bindValues writes an entity into an insert
 * or update statement, and readKey and both readEntity methods read a cursor row back. All of them
 * use one fixed column order: column i is Properties ordinal i and bind index i + 1. After an
 * insert, updateKeyAfterInsert stores the new row id in the entity, so later updates and deletes
 * find the row through getKey; changing a column means changing createTable, Properties,
 * bindValues and both readEntity methods together.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.UnsentReceipt;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "UNSENT_RECEIPT".
*/
public class UnsentReceiptDao extends AbstractDao<UnsentReceipt, Long> {

    /**
     * Must match the quoted table name that createTable and dropTable write into their SQL.
     */
    public static final String TABLENAME = "UNSENT_RECEIPT";

    /**
     * Properties of entity UnsentReceipt.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 8 are the cursor column positions, and adding one gives the bind indices;
         * Id is the only primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property JidFrom = new Property(1, String.class, "jidFrom", false, "JID_FROM");
        public final static Property StanzaId = new Property(2, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property Attempts = new Property(3, Integer.class, "attempts", false, "ATTEMPTS");
        /**
         * The three Boolean properties are stored as INTEGER 1 or 0, or as NULL when unset.
         */
        public final static Property SendDecryptStatusExtension = new Property(4, Boolean.class, "sendDecryptStatusExtension", false, "SEND_DECRYPT_STATUS_EXTENSION");
        public final static Property Encrypted = new Property(5, Boolean.class, "encrypted", false, "ENCRYPTED");
        public final static Property Decrypted = new Property(6, Boolean.class, "decrypted", false, "DECRYPTED");
        public final static Property DecryptError = new Property(7, String.class, "decryptError", false, "DECRYPT_ERROR");
        public final static Property DecryptErrorDetails = new Property(8, String.class, "decryptErrorDetails", false, "DECRYPT_ERROR_DETAILS");
    };

    public UnsentReceiptDao(DaoConfig config) {
        super(config);
    }
    
    public UnsentReceiptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false SQLite fails if it does.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids above any it has used before, so the id of a
        // deleted receipt is never given to a new one; every other column allows NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"UNSENT_RECEIPT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID_FROM\" TEXT," + // 1: jidFrom
                "\"STANZA_ID\" TEXT," + // 2: stanzaId
                "\"ATTEMPTS\" INTEGER," + // 3: attempts
                "\"SEND_DECRYPT_STATUS_EXTENSION\" INTEGER," + // 4: sendDecryptStatusExtension
                "\"ENCRYPTED\" INTEGER," + // 5: encrypted
                "\"DECRYPTED\" INTEGER," + // 6: decrypted
                "\"DECRYPT_ERROR\" TEXT," + // 7: decryptError
                "\"DECRYPT_ERROR_DETAILS\" TEXT);"); // 8: decryptErrorDetails
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UNSENT_RECEIPT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UnsentReceipt entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // clearBindings above matters because a statement can be reused for many entities; without
        // it, a null field would keep the value bound for the previous entity. A null id leaves
        // index 1 empty, so an insert gets the next AUTOINCREMENT id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jidFrom = entity.getJidFrom();
        if (jidFrom != null) {
            stmt.bindString(2, jidFrom);
        }
 
        String stanzaId = entity.getStanzaId();
        if (stanzaId != null) {
            stmt.bindString(3, stanzaId);
        }
 
        // The Integer widens to long for bindLong, and readEntity reads it back with getInt, which
        // holds every value written here.
        Integer attempts = entity.getAttempts();
        if (attempts != null) {
            stmt.bindLong(4, attempts);
        }
 
        Boolean sendDecryptStatusExtension = entity.getSendDecryptStatusExtension();
        if (sendDecryptStatusExtension != null) {
            // true binds 1 and false binds 0, so encrypted=false is stored as 0; the readers turn
            // any non-zero value back into true.
            stmt.bindLong(5, sendDecryptStatusExtension ? 1L: 0L);
        }
 
        Boolean encrypted = entity.getEncrypted();
        if (encrypted != null) {
            stmt.bindLong(6, encrypted ? 1L: 0L);
        }
 
        Boolean decrypted = entity.getDecrypted();
        if (decrypted != null) {
            stmt.bindLong(7, decrypted ? 1L: 0L);
        }
 
        String decryptError = entity.getDecryptError();
        if (decryptError != null) {
            stmt.bindString(8, decryptError);
        }
 
        String decryptErrorDetails = entity.getDecryptErrorDetails();
        if (decryptErrorDetails != null) {
            stmt.bindString(9, decryptErrorDetails);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, and the key is that first
        // column; a NULL there reads as a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UnsentReceipt readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        UnsentReceipt entity = new UnsentReceipt( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jidFrom
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stanzaId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // attempts
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // sendDecryptStatusExtension
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // encrypted
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // decrypted
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // decryptError
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // decryptErrorDetails
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UnsentReceipt entity, int offset) {
        // Fills an existing entity in place with the same per-column rules as the constructor
        // form, so a NULL column sets the field to null instead of keeping its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJidFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStanzaId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAttempts(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSendDecryptStatusExtension(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setEncrypted(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setDecrypted(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDecryptError(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDecryptErrorDetails(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UnsentReceipt entity, long rowId) {
        // rowId is the id SQLite assigned on insert; writing it back lets getKey find the row, for
        // example for a later update or delete of the same object.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UnsentReceipt entity) {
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
        // Returning true lets the base class run updates for this entity through its id column.
        return true;
    }
    
}
