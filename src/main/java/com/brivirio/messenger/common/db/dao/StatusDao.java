/*
 * Maps Status entities to the three-column STATUS table through greenDAO's AbstractDao. bindValues
 * writes an entity into a statement, readEntity and readKey rebuild one from a cursor, and
 * updateKeyAfterInsert copies the new row id back. Unlike the other tables here, _id is INTEGER
 * PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of the highest deleted row. The
 * DaoSession is passed to the base class only and never handed to entities, since this DAO has no
 * attachEntity override.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Status;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "STATUS".
*/
public class StatusDao extends AbstractDao<Status, Long> {

    public static final String TABLENAME = "STATUS";

    /**
     * Properties of entity Status.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The sole primary key, in column "_id", matching the Long key type.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property LocaleResId = new Property(2, Integer.class, "localeResId", false, "LOCALE_RES_ID");
    };

    public StatusDao(DaoConfig config) {
        super(config);
    }
    
    public StatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column positions must match the Properties ordinals, since readEntity reads by position.
        db.execSQL("CREATE TABLE " + constraint + "\"STATUS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"LOCALE_RES_ID\" INTEGER);"); // 2: localeResId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STATUS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Status entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, and SQLite then assigns the next rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        Integer localeResId = entity.getLocaleResId();
        if (localeResId != null) {
            // The Integer is widened to long for binding and read back with getInt.
            stmt.bindLong(3, localeResId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the _id at the offset. NULL yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Status readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Status entity = new Status( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // localeResId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Status entity, int offset) {
        // In-place refresh. NULL columns reset fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocaleResId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Status entity, long rowId) {
        // The rowid is the _id for INTEGER PRIMARY KEY, so the entity carries its key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Status entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Always true. Status has setters, as the in-place readEntity and updateKeyAfterInsert
        // use.
        return true;
    }
    
}
