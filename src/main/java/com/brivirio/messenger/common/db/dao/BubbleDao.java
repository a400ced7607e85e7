/*
 * Maps Bubble objects to rows of the BUBBLE table in SQLite and back, on top of greenDAO's
 * AbstractDao, which drives inserts, updates and loads through the hooks overridden here. Column
 * order is the one contract shared by the Properties ordinals, the CREATE TABLE statement, the
 * 1-based bind indexes in bindValues and the cursor offsets in both readEntity methods, so all
 * four must change together. Booleans become 1 or 0, dates become epoch milliseconds, and the type
 * goes through a BubbleTypeConverter. Deep loads join the table to itself on PARENT_ID, so each
 * row arrives with its parent Bubble read from the same cursor; they need the DAO built with a
 * DaoSession.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.converter.BubbleTypeConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for table "BUBBLE".
*/
public class BubbleDao extends AbstractDao<Bubble, Long> {

    /**
     * Table name used by greenDAO; the CREATE and DROP statements below spell the name out again
     * in quotes, so a rename must touch all three places.
     */
    public static final String TABLENAME = "BUBBLE";

    /**
     * Properties of entity Bubble.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal, equal to its column's position in
         * createTable and to the offset added in readEntity; its bind index in bindValues is one
         * more, so Id at 0 binds at 1 and Key at 29 binds at 30. Only Id has the primary-key flag
         * set, and its column is "_id" rather than an upper-case name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property ArchivedJid = new Property(2, String.class, "archivedJid", false, "ARCHIVED_JID");
        public final static Property ArchivedId = new Property(3, Long.class, "archivedId", false, "ARCHIVED_ID");
        public final static Property ArchivedParentName = new Property(4, String.class, "archivedParentName", false, "ARCHIVED_PARENT_NAME");
        public final static Property JidCreator = new Property(5, String.class, "jidCreator", false, "JID_CREATOR");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property ShortName = new Property(7, String.class, "shortName", false, "SHORT_NAME");
        /**
         * Created and Archived are Date on the entity but INTEGER in the table, holding the
         * Date.getTime() milliseconds.
         */
        public final static Property Created = new Property(8, java.util.Date.class, "created", false, "CREATED");
        public final static Property Archived = new Property(9, java.util.Date.class, "archived", false, "ARCHIVED");
        /**
         * Boolean properties are INTEGER columns holding 1 or 0; a null field stays NULL.
         */
        public final static Property IsArchived = new Property(10, Boolean.class, "isArchived", false, "IS_ARCHIVED");
        public final static Property AvatarUrl = new Property(11, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property IsLeft = new Property(12, Boolean.class, "isLeft", false, "IS_LEFT");
        public final static Property IsMuted = new Property(13, Boolean.class, "isMuted", false, "IS_MUTED");
        public final static Property LastReceiveTime = new Property(14, Long.class, "lastReceiveTime", false, "LAST_RECEIVE_TIME");
        public final static Property LastSendTime = new Property(15, Long.class, "lastSendTime", false, "LAST_SEND_TIME");
        public final static Property UnreadCount = new Property(16, Integer.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property Sound = new Property(17, String.class, "sound", false, "SOUND");
        public final static Property Color = new Property(18, Integer.class, "color", false, "COLOR");
        public final static Property IsJoined = new Property(19, Boolean.class, "isJoined", false, "IS_JOINED");
        public final static Property IsHidden = new Property(20, Boolean.class, "isHidden", false, "IS_HIDDEN");
        public final static Property IsNeedDecide = new Property(21, Boolean.class, "isNeedDecide", false, "IS_NEED_DECIDE");
        public final static Property Position = new Property(22, Integer.class, "position", false, "POSITION");
        public final static Property FreePosition = new Property(23, Integer.class, "freePosition", false, "FREE_POSITION");
        /**
         * Type is declared Integer here because the column holds the converter's integer, while
         * the entity exposes a BubbleType.
         */
        public final static Property Type = new Property(24, Integer.class, "type", false, "TYPE");
        /**
         * ParentId holds the _id of another row in this same table; the deep queries join on it.
         */
        public final static Property ParentId = new Property(25, Long.class, "parentId", false, "PARENT_ID");
        public final static Property FixIndex = new Property(26, Long.class, "fixIndex", false, "FIX_INDEX");
        public final static Property Wallpaper = new Property(27, String.class, "wallpaper", false, "WALLPAPER");
        public final static Property IsExcludeMute = new Property(28, Boolean.class, "isExcludeMute", false, "IS_EXCLUDE_MUTE");
        public final static Property Key = new Property(29, String.class, "key", false, "KEY");
    }

    /**
     * Set only by the two-argument constructor. getSelectDeep and loadCurrentDeep call
     * daoSession.getBubbleDao(), and attachEntity hands this session to each entity, so deep
     * loading requires that constructor.
     */
    private DaoSession daoSession;

    /**
     * One converter instance per DAO, used in both directions: convertToDatabaseValue when binding
     * and convertToEntityProperty when reading.
     */
    private final BubbleTypeConverter typeConverter = new BubbleTypeConverter();

    public BubbleDao(DaoConfig config) {
        super(config);
    }
    
    public BubbleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table exists; with false, an existing table makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so inserting with it NULL lets SQLite pick a
        // new row id, which updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE " + constraint + "\"BUBBLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"ARCHIVED_JID\" TEXT," + // 2: archivedJid
                "\"ARCHIVED_ID\" INTEGER," + // 3: archivedId
                "\"ARCHIVED_PARENT_NAME\" TEXT," + // 4: archivedParentName
                "\"JID_CREATOR\" TEXT," + // 5: jidCreator
                "\"NAME\" TEXT," + // 6: name
                "\"SHORT_NAME\" TEXT," + // 7: shortName
                "\"CREATED\" INTEGER," + // 8: created
                "\"ARCHIVED\" INTEGER," + // 9: archived
                "\"IS_ARCHIVED\" INTEGER," + // 10: isArchived
                "\"AVATAR_URL\" TEXT," + // 11: avatarUrl
                "\"IS_LEFT\" INTEGER," + // 12: isLeft
                "\"IS_MUTED\" INTEGER," + // 13: isMuted
                "\"LAST_RECEIVE_TIME\" INTEGER," + // 14: lastReceiveTime
                "\"LAST_SEND_TIME\" INTEGER," + // 15: lastSendTime
                "\"UNREAD_COUNT\" INTEGER," + // 16: unreadCount
                "\"SOUND\" TEXT," + // 17: sound
                "\"COLOR\" INTEGER," + // 18: color
                "\"IS_JOINED\" INTEGER," + // 19: isJoined
                "\"IS_HIDDEN\" INTEGER," + // 20: isHidden
                "\"IS_NEED_DECIDE\" INTEGER," + // 21: isNeedDecide
                "\"POSITION\" INTEGER," + // 22: position
                "\"FREE_POSITION\" INTEGER," + // 23: freePosition
                "\"TYPE\" INTEGER," + // 24: type
                "\"PARENT_ID\" INTEGER," + // 25: parentId
                "\"FIX_INDEX\" INTEGER," + // 26: fixIndex
                "\"WALLPAPER\" TEXT," + // 27: wallpaper
                "\"IS_EXCLUDE_MUTE\" INTEGER," + // 28: isExcludeMute
                "\"KEY\" TEXT);"); // 29: key
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUBBLE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Bubble entity) {
        // The statement is reused across entities, so earlier bindings are cleared first. Each
        // field below is bound only when non-null, and an unbound parameter is NULL; without the
        // clear, a null field would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, which on insert makes SQLite assign the key.
            stmt.bindLong(1, id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        String archivedJid = entity.getArchivedJid();
        if (archivedJid != null) {
            stmt.bindString(3, archivedJid);
        }
 
        Long archivedId = entity.getArchivedId();
        if (archivedId != null) {
            stmt.bindLong(4, archivedId);
        }
 
        String archivedParentName = entity.getArchivedParentName();
        if (archivedParentName != null) {
            stmt.bindString(5, archivedParentName);
        }
 
        String jidCreator = entity.getJidCreator();
        if (jidCreator != null) {
            stmt.bindString(6, jidCreator);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }
 
        String shortName = entity.getShortName();
        if (shortName != null) {
            stmt.bindString(8, shortName);
        }
 
        java.util.Date created = entity.getCreated();
        if (created != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from the same
            // long.
            stmt.bindLong(9, created.getTime());
        }
 
        java.util.Date archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(10, archived.getTime());
        }
 
        Boolean isArchived = entity.getIsArchived();
        if (isArchived != null) {
            // true binds 1 and false binds 0.
            stmt.bindLong(11, isArchived ? 1L: 0L);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(12, avatarUrl);
        }
 
        Boolean isLeft = entity.getIsLeft();
        if (isLeft != null) {
            stmt.bindLong(13, isLeft ? 1L: 0L);
        }
 
        Boolean isMuted = entity.getIsMuted();
        if (isMuted != null) {
            stmt.bindLong(14, isMuted ? 1L: 0L);
        }
 
        Long lastReceiveTime = entity.getLastReceiveTime();
        if (lastReceiveTime != null) {
            stmt.bindLong(15, lastReceiveTime);
        }
 
        Long lastSendTime = entity.getLastSendTime();
        if (lastSendTime != null) {
            stmt.bindLong(16, lastSendTime);
        }
 
        Integer unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindLong(17, unreadCount);
        }
 
        String sound = entity.getSound();
        if (sound != null) {
            stmt.bindString(18, sound);
        }
 
        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(19, color);
        }
 
        Boolean isJoined = entity.getIsJoined();
        if (isJoined != null) {
            stmt.bindLong(20, isJoined ? 1L: 0L);
        }
 
        Boolean isHidden = entity.getIsHidden();
        if (isHidden != null) {
            stmt.bindLong(21, isHidden ? 1L: 0L);
        }
 
        Boolean isNeedDecide = entity.getIsNeedDecide();
        if (isNeedDecide != null) {
            stmt.bindLong(22, isNeedDecide ? 1L: 0L);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(23, position);
        }
 
        Integer freePosition = entity.getFreePosition();
        if (freePosition != null) {
            stmt.bindLong(24, freePosition);
        }
 
        BubbleType type = entity.getType();
        if (type != null) {
            // The enum is stored as the converter's integer, and reading relies on
            // convertToEntityProperty mapping that integer back.
            stmt.bindLong(25, typeConverter.convertToDatabaseValue(type));
        }
 
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(26, parentId);
        }
 
        Long fixIndex = entity.getFixIndex();
        if (fixIndex != null) {
            stmt.bindLong(27, fixIndex);
        }
 
        String wallpaper = entity.getWallpaper();
        if (wallpaper != null) {
            stmt.bindString(28, wallpaper);
        }
 
        Boolean isExcludeMute = entity.getIsExcludeMute();
        if (isExcludeMute != null) {
            stmt.bindLong(29, isExcludeMute ? 1L: 0L);
        }
 
        String key = entity.getKey();
        if (key != null) {
            // Index 30 is the last parameter, matching Key's ordinal 29 plus one.
            stmt.bindString(30, key);
        }
    }

    @Override
    protected void attachEntity(Bubble entity) {
        super.attachEntity(entity);
        // The base class attaches first; the entity then receives this DAO's session, which is
        // null when the single-argument constructor was used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row: 0 for a plain query, 30 for the
        // parent part of a deep row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Bubble readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so NULL becomes a null field instead of the 0
        // or default that the typed getters would return. Arguments follow the constructor's
        // parameter order, which must match the column order. Booleans are read with getShort and
        // compared with 0, so any non-zero value gives true.
        Bubble entity = new Bubble( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // archivedJid
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // archivedId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // archivedParentName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // jidCreator
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // shortName
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // created
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // archived
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isArchived
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // avatarUrl
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isLeft
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isMuted
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // lastReceiveTime
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // lastSendTime
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // unreadCount
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // sound
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // color
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // isJoined
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // isHidden
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // isNeedDecide
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // position
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // freePosition
            cursor.isNull(offset + 24) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 24)), // type
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // parentId
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26), // fixIndex
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // wallpaper
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // isExcludeMute
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29) // key
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Bubble entity, int offset) {
        // Unlike the other overload, this fills an existing object and overwrites every field, so
        // a NULL column clears the matching field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArchivedJid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArchivedId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setArchivedParentName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setJidCreator(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setShortName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreated(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setArchived(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        // As in the constructor form, 1, 2 or -1 all read back as true and only 0 as false.
        entity.setIsArchived(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setAvatarUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setIsLeft(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsMuted(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setLastReceiveTime(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setLastSendTime(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setUnreadCount(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setSound(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setColor(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setIsJoined(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setIsHidden(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setIsNeedDecide(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setPosition(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setFreePosition(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        // The stored integer goes to the converter, and the field gets whatever BubbleType it maps
        // to.
        entity.setType(cursor.isNull(offset + 24) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 24)));
        entity.setParentId(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setFixIndex(cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26));
        entity.setWallpaper(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setIsExcludeMute(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setKey(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Bubble entity, long rowId) {
        // rowId is the id SQLite gave the new row; it is written into the entity so that later
        // updates and deletes can find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Bubble entity) {
        // A null entity yields a null key rather than an exception; an entity not yet inserted
        // also yields null from getId.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on existing rows.
        return true;
    }
    
    /**
     * Cache for the deep SELECT prefix, built on first use and reused after that.
     */
    private String selectDeep;
    
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Produces SELECT T.<30 columns>,T0.<30 columns> FROM BUBBLE T LEFT JOIN BUBBLE T0 ON
            // T.PARENT_ID=T0._id, so each result row carries 60 columns: the child's first, then
            // the parent's.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getBubbleDao().getAllColumns());
            builder.append(" FROM BUBBLE T");
            // A LEFT JOIN keeps rows whose PARENT_ID is NULL or matches no row; their T0 columns
            // come back NULL.
            builder.append(" LEFT JOIN BUBBLE T0 ON T.\"PARENT_ID\"=T0.\"_id\"");
            // The trailing space lets callers append "WHERE ..." directly; loadDeep and queryDeep
            // rely on it.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Bubble loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the child from columns 0 to 29 and passes lock through for identity-scope locking.
        Bubble entity = loadCurrent(cursor, 0, lock);
        // The parent's columns start right after the child's. getAllColumns().length is 30, so the
        // parent's _id is cursor column 30 and its NAME column is 36.
        int offset = getAllColumns().length;

        // The parent is read with the DAO taken from the session, which is a BubbleDao as well.
        Bubble parent = loadCurrentOther(daoSession.getBubbleDao(), cursor, offset);
        entity.setParent(parent);

        return entity;    
    }

    public Bubble loadDeep(Long key) {
        // Deep loading by key works only with exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }
    
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds T."_id"=? to the prefix, so the single argument below is the key as text.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because no caller holds the identity-scope lock for this single
            // row.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Bubble objects. */
    public List<Bubble> loadAllDeepFromCursor(Cursor cursor) {
        // The count presizes the list and tells the identity scope how much room to reserve.
        int count = cursor.getCount();
        List<Bubble> list = new ArrayList<Bubble>(count);
        
        // An empty cursor skips the lock and returns an empty list; the cursor is not closed here.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The lock is taken once for the whole loop and released in finally even if a read
                // throws, which is why each row is loaded with lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Same as loadAllDeepFromCursor, but closes the cursor afterwards, also when reading fails.
     */
    protected List<Bubble> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Bubble> queryDeep(String where, String... selectionArg) {
        // The caller's clause is appended verbatim after the prefix's trailing space, so it should
        // start with a keyword such as WHERE and may refer to the aliases T and T0; selectionArg
        // fills its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

 public List<Bubble> _queryBubble_Children(Long parentId) {
    // The Query is built once and cached in bubble_ChildrenQuery; the lock keeps two threads from
    // building it at the same time.
    synchronized (this) {
        if (bubble_ChildrenQuery == null) {
            QueryBuilder<Bubble> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.ParentId.eq(null));
            bubble_ChildrenQuery = queryBuilder.build();
        }
    }
    // forCurrentThread gives a copy owned by this thread, so setting parameter 0 does not disturb
    // other threads running the same cached query.
    Query<Bubble> query = bubble_ChildrenQuery.forCurrentThread();
    // Parameter 0 is the PARENT_ID condition, and it is replaced on each call.
    query.setParameter(0, parentId);
    // A new list: greenDAO gives an immutable empty list for no rows, and callers add to it.
    return new ArrayList<>(query.list());
}

    /**
     * Created lazily in _queryBubble_Children and reused after that; written only inside
     * synchronized(this).
     */
    private Query<Bubble> bubble_ChildrenQuery;

}
