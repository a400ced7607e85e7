/*
 * Maps Sticker rows of the STICKER table, each tied to a pack through STICKER_PACK_ID, and
 * resolves the pack relation two ways. _queryStickerPack_StickerList returns all stickers of one
 * pack through a query built once, with a per-thread copy for each call. The deep methods join
 * STICKER_PACK in one select so each Sticker arrives with its StickerPack set. Those deep methods
 * call daoSession for the StickerPackDao, so they need the two-argument constructor. The
 * Properties ordinals, createTable, bind indices and cursor offsets must keep one column order.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "STICKER".
*/
public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    /**
     * Properties of entity Sticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The sole primary key, in column "_id", matching the Long key type of
         * AbstractDao<Sticker, Long>.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        /**
         * Compared with STICKER_PACK."_id" in the deep join and used as the parameter of the pack
         * query. No foreign key is declared, so an unmatched value loads a null StickerPack.
         */
        public final static Property StickerPackId = new Property(2, Long.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property IconLink = new Property(3, String.class, "iconLink", false, "ICON_LINK");
        public final static Property AudioLink = new Property(4, String.class, "audioLink", false, "AUDIO_LINK");
        public final static Property Meta = new Property(5, String.class, "meta", false, "META");
        /**
         * Version and Priority are Integers stored in INTEGER columns and read back with getInt.
         */
        public final static Property Version = new Property(6, Integer.class, "version", false, "VERSION");
        public final static Property Priority = new Property(7, Integer.class, "priority", false, "PRIORITY");
    };

    /**
     * Null after the single-argument constructor, and the deep methods then throw
     * NullPointerException when they reach for the StickerPackDao.
     */
    private DaoSession daoSession;

    /**
     * Shared, lazily built query. Callers get thread-local copies through forCurrentThread.
     */
    private Query<Sticker> stickerPack_StickerListQuery;

    public StickerDao(DaoConfig config) {
        super(config);
    }
    
    public StickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column positions must match the Properties ordinals, since reads go by position.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"STICKER_PACK_ID\" INTEGER," + // 2: stickerPackId
                "\"ICON_LINK\" TEXT," + // 3: iconLink
                "\"AUDIO_LINK\" TEXT," + // 4: audioLink
                "\"META\" TEXT," + // 5: meta
                "\"VERSION\" INTEGER," + // 6: version
                "\"PRIORITY\" INTEGER);"); // 7: priority
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL so AUTOINCREMENT assigns the next _id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
 
        Long stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            // A null pack id is stored as NULL, so the sticker belongs to no pack and the pack
            // query never returns it.
            stmt.bindLong(3, stickerPackId);
        }
 
        String iconLink = entity.getIconLink();
        if (iconLink != null) {
            stmt.bindString(4, iconLink);
        }
 
        String audioLink = entity.getAudioLink();
        if (audioLink != null) {
            stmt.bindString(5, audioLink);
        }
 
        String meta = entity.getMeta();
        if (meta != null) {
            stmt.bindString(6, meta);
        }
 
        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(7, version);
        }
 
        Integer priority = entity.getPriority();
        if (priority != null) {
            // Index 8 is the last column (ordinal 7), so the statement has exactly eight
            // parameters.
            stmt.bindLong(8, priority);
        }
    }

    @Override
    protected void attachEntity(Sticker entity) {
        super.attachEntity(entity);
        // Hands the sticker the session this DAO was built with.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the _id at the offset. NULL yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sticker readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Sticker entity = new Sticker( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // serverId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // stickerPackId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // iconLink
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // audioLink
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // meta
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // version
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // priority
        );
        // The offset lets these eight columns start after another table's columns in a joined row.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sticker entity, int offset) {
        // In-place refresh. NULL columns set fields to null, so nothing stale remains.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStickerPackId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setIconLink(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAudioLink(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMeta(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVersion(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setPriority(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        // The rowid is the _id for INTEGER PRIMARY KEY, so the entity holds its real key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Sticker entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Always true. Sticker has setters, as the in-place readEntity and updateKeyAfterInsert
        // use.
        return true;
    }
    
    /** Internal query to resolve the "stickerList" to-many relationship of StickerPack. */
    public List<Sticker> _queryStickerPack_StickerList(Long stickerPackId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            // The lock plus null check make the first caller build the query and every later
            // caller reuse it.
            if (stickerPack_StickerListQuery == null) {
                QueryBuilder<Sticker> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StickerPackId.eq(null));
                stickerPack_StickerListQuery = queryBuilder.build();
            }
        }
        Query<Sticker> query = stickerPack_StickerListQuery.forCurrentThread();
        // For stickerPackId 5 the query runs as STICKER_PACK_ID = 5.
        query.setParameter(0, stickerPackId);
        // A new list: greenDAO gives an immutable empty list for no rows, and callers add to it.
        return new ArrayList<>(query.list());
    }

    /**
     * Cached SELECT ... FROM STICKER T LEFT JOIN STICKER_PACK T0 prefix, built on first use.
     */
    private String selectDeep;

    /**
     * Selects the sticker columns as T and the pack columns as T0, then adds a trailing space so a
     * clause can be appended. The LEFT JOIN keeps stickers whose pack row is missing, with NULL T0
     * columns.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getStickerPackDao().getAllColumns());
            builder.append(" FROM STICKER T");
            builder.append(" LEFT JOIN STICKER_PACK T0 ON T.\"STICKER_PACK_ID\"=T0.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Sticker loadCurrentDeep(Cursor cursor, boolean lock) {
        Sticker entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        // NULL pack columns, from a missing or null pack id, give a null StickerPack.
        StickerPack stickerPack = loadCurrentOther(daoSession.getStickerPackDao(), cursor, offset);
        entity.setStickerPack(stickerPack);

        return entity;    
    }

    public Sticker loadDeep(Long key) {
        // Throws unless there is exactly one primary-key column, which the single ? placeholder
        // assumes.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T."_id"=? and binds key.toString(), which the INTEGER column's affinity matches
        // numerically.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // A second row for one key raises IllegalStateException with the row count.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load holds no batch lock on the identity scope.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every exit path.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Sticker objects. */
    public List<Sticker> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Sticker> list = new ArrayList<Sticker>(count);
        
        if (cursor.moveToFirst()) {
            // One lock and one reservation of count entries for the whole batch, so each row loads
            // with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Unlocking in finally keeps a failing row from leaving the identity scope
                    // locked.
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor returns an empty list without locking.
        return list;
    }
    
    protected List<Sticker> loadDeepAllAndCloseCursor(Cursor cursor) {
        // The cursor is closed even if reading a row throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Sticker> queryDeep(String where, String... selectionArg) {
        // The text is appended after the trailing space, so it must begin with a clause like
        // WHERE, and columns need the T or T0 prefix since both tables have "_id".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
