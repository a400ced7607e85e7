/*
 * Stores Tag objects in the TAG table through greenDAO's AbstractDao. The Properties ordinals fix
 * one column order that createTable, bindValues and both readEntity methods share. After an
 * insert, the new row's id is written back into its entity.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Tag;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TAG".
*/
public class TagDao extends AbstractDao<Tag, Long> {

    /**
     * Must match the quoted table name in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Tag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        /**
         * Count is a Long, bound and read as a 64-bit integer, while LocaleResId is an Integer
         * read back with getInt.
         */
        public final static Property Count = new Property(2, Long.class, "count", false, "COUNT");
        public final static Property LocaleResId = new Property(3, Integer.class, "localeResId", false, "LOCALE_RES_ID");
    };

    private DaoSession daoSession;

    public TagDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Only entities attached through a DAO built with this constructor receive a non-null session.
     */
    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may give out the id of a
        // deleted tag again, for example after the row with the highest id is deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"COUNT\" INTEGER," + // 2: count
                "\"LOCALE_RES_ID\" INTEGER);"); // 3: localeResId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Tag entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // A null id stays unbound, so SQLite picks the row id, which updateKeyAfterInsert then
        // stores in the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        Long count = entity.getCount();
        if (count != null) {
            stmt.bindLong(3, count);
        }
 
        // The Integer widens to long for bindLong, and readEntity narrows it back with getInt, so
        // any Integer value round-trips unchanged.
        Integer localeResId = entity.getLocaleResId();
        if (localeResId != null) {
            stmt.bindLong(4, localeResId);
        }
    }

    @Override
    protected void attachEntity(Tag entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL _id, which is also what a joined tag column holds when the
        // linked tag row does not exist.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Tag readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Tag entity = new Tag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // count
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // localeResId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        // Refills an existing Tag in place; a NULL column sets the field to null instead of
        // keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCount(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setLocaleResId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Tag entity, long rowId) {
        // The new row id becomes the id, so a Tag inserted with a null id holds, say, 12 once
        // SQLite assigns row 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Tag entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
