/*
 * Maps StickerPack objects to rows of the STICKER_PACK SQLite table for greenDAO's AbstractDao,
 * which runs inserts, loads and updates through the overrides here. createTable and dropTable
 * manage the schema. bindValues turns an entity into statement parameters, and readKey and
 * readEntity turn a cursor row back into a key or an entity. updateKeyAfterInsert writes the row
 * id the database assigned back into the entity. All of them rely on one column order, fixed by
 * the Properties ordinals, so adding or moving a column means changing every one of them together.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.StickerPack;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "STICKER_PACK".
*/
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    /**
     * Unquoted table name; it must stay equal to the quoted "STICKER_PACK" in the SQL of
     * createTable and dropTable.
     */
    public static final String TABLENAME = "STICKER_PACK";

    /**
     * Properties of entity StickerPack.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives its ordinal (the cursor column index, and the bind index minus one),
         * the Java type, the entity field name, whether it is the primary key, and the column
         * name; Id is the only key and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property IconLink = new Property(4, String.class, "iconLink", false, "ICON_LINK");
        public final static Property BannerIconLink = new Property(5, String.class, "bannerIconLink", false, "BANNER_ICON_LINK");
        public final static Property Price = new Property(6, Double.class, "price", false, "PRICE");
        public final static Property Meta = new Property(7, String.class, "meta", false, "META");
        /**
         * SQLite has no boolean column type, so the four flags are stored as INTEGER 1 or 0 and
         * read back as true for any non-zero value.
         */
        public final static Property IsPayed = new Property(8, Boolean.class, "isPayed", false, "IS_PAYED");
        public final static Property IsNew = new Property(9, Boolean.class, "isNew", false, "IS_NEW");
        public final static Property IsFeatured = new Property(10, Boolean.class, "isFeatured", false, "IS_FEATURED");
        public final static Property IsVisible = new Property(11, Boolean.class, "isVisible", false, "IS_VISIBLE");
    };

    private DaoSession daoSession;

    public StickerPackDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Only this constructor sets daoSession; with the other one, attachEntity hands entities a
     * null session.
     */
    public StickerPackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "STICKER_PACK"
        // (...), so running it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id makes SQLite never reuse the id of a deleted pack; a row inserted
        // with a null id always gets an id higher than any used before in this table.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER_PACK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"TITLE\" TEXT," + // 2: title
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"ICON_LINK\" TEXT," + // 4: iconLink
                "\"BANNER_ICON_LINK\" TEXT," + // 5: bannerIconLink
                "\"PRICE\" REAL," + // 6: price
                "\"META\" TEXT," + // 7: meta
                "\"IS_PAYED\" INTEGER," + // 8: isPayed
                "\"IS_NEW\" INTEGER," + // 9: isNew
                "\"IS_FEATURED\" INTEGER," + // 10: isFeatured
                "\"IS_VISIBLE\" INTEGER);"); // 11: isVisible
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER_PACK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, and SQLite then picks a fresh row id on insert; a set
        // id is written as is, so a plain INSERT with an id already in the table fails on the
        // primary key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String iconLink = entity.getIconLink();
        if (iconLink != null) {
            stmt.bindString(5, iconLink);
        }
 
        String bannerIconLink = entity.getBannerIconLink();
        if (bannerIconLink != null) {
            stmt.bindString(6, bannerIconLink);
        }
 
        // Bound as a REAL; a null price stores NULL, which is kept apart from 0.0.
        Double price = entity.getPrice();
        if (price != null) {
            stmt.bindDouble(7, price);
        }
 
        String meta = entity.getMeta();
        if (meta != null) {
            stmt.bindString(8, meta);
        }
 
        // true binds 1 and false binds 0; null leaves the column NULL, a third state that
        // readEntity gives back as null.
        Boolean isPayed = entity.getIsPayed();
        if (isPayed != null) {
            stmt.bindLong(9, isPayed ? 1L: 0L);
        }
 
        Boolean isNew = entity.getIsNew();
        if (isNew != null) {
            stmt.bindLong(10, isNew ? 1L: 0L);
        }
 
        Boolean isFeatured = entity.getIsFeatured();
        if (isFeatured != null) {
            stmt.bindLong(11, isFeatured ? 1L: 0L);
        }
 
        Boolean isVisible = entity.getIsVisible();
        if (isVisible != null) {
            stmt.bindLong(12, isVisible ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(StickerPack entity) {
        super.attachEntity(entity);
        // Every entity this DAO attaches gets the session held in daoSession.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the row's offset and returns null for a NULL _id, so an
        // absent key is never mistaken for id 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StickerPack readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        StickerPack entity = new StickerPack( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // serverId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // iconLink
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // bannerIconLink
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // price
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // meta
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isPayed
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isNew
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isFeatured
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0 // isVisible
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StickerPack entity, int offset) {
        // Overwrites every field of an existing object in place, including the id; a NULL column
        // sets the field to null rather than leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIconLink(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBannerIconLink(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPrice(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setMeta(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // The NULL check comes first because Cursor leaves getShort on a NULL column undefined;
        // after it, 1 maps to true and 0 to false.
        entity.setIsPayed(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setIsNew(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIsFeatured(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsVisible(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        // Because _id is the INTEGER PRIMARY KEY, the row id SQLite reports is the id; an entity
        // inserted with a null id holds, say, 5 once SQLite picks row 5.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StickerPack entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true tells AbstractDao that the entity can be changed, for instance to set its key after
        // insert.
        return true;
    }
    
}
