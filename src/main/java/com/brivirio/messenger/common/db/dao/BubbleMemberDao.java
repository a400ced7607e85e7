/*
 * Maps BubbleMember entities to the BUBBLE_MEMBER table on top of greenDAO's AbstractDao and adds
 * joined loading of each member's bubble and contact. Four places share one column order and must
 * change together: the Properties ordinals, the CREATE TABLE text, the bind indices in bindValues
 * and the cursor offsets in both readEntity methods. Booleans travel as 0 or 1 and role as the
 * integer from GroupRoleConverter. Loaded entities get the DaoSession through attachEntity, and
 * the deep queries reach BubbleDao and ContactDao through that same session, so they need the
 * two-argument constructor.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.GroupRole;
import com.brivirio.messenger.common.db.converter.GroupRoleConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "BUBBLE_MEMBER".
*/
public class BubbleMemberDao extends AbstractDao<BubbleMember, Long> {

    /**
     * Also written literally in createTable, dropTable and the FROM clause of getSelectDeep; a
     * rename must touch all of them.
     */
    public static final String TABLENAME = "BUBBLE_MEMBER";

    /**
     * Properties of entity BubbleMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal is the column position, true marks the primary key, and the last argument is the
         * SQL column name; _id is declared INTEGER PRIMARY KEY, so SQLite uses it as the row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BubbleId = new Property(1, Long.class, "bubbleId", false, "BUBBLE_ID");
        public final static Property ContactId = new Property(2, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property Color = new Property(3, Integer.class, "color", false, "COLOR");
        public final static Property IsInviteSent = new Property(4, Boolean.class, "isInviteSent", false, "IS_INVITE_SENT");
        public final static Property IsLeft = new Property(5, Boolean.class, "isLeft", false, "IS_LEFT");
        /**
         * Declared Integer because the column stores the converter's int, while the entity holds a
         * GroupRole.
         */
        public final static Property Role = new Property(6, Integer.class, "role", false, "ROLE");
        public final static Property MarkForSend = new Property(7, Boolean.class, "markForSend", false, "MARK_FOR_SEND");
        public final static Property Key = new Property(8, String.class, "key", false, "KEY");
    };

    /**
     * Stays null with the one-argument constructor; attachEntity then hands entities a null
     * session and the deep queries cannot reach the joined DAOs.
     */
    private DaoSession daoSession;

    /**
     * One converter shared by bindValues and both readEntity methods, so writes and reads map
     * roles the same way.
     */
    private final GroupRoleConverter roleConverter = new GroupRoleConverter();
    /**
     * Built lazily under this DAO's monitor in _queryBubble_BubbleMemberList and reused
     * afterwards.
     */
    private Query<BubbleMember> bubble_BubbleMemberListQuery;

    public BubbleMemberDao(DaoConfig config) {
        super(config);
    }
    
    public BubbleMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Example: ifNotExists true gives CREATE TABLE IF NOT EXISTS "BUBBLE_MEMBER" (...), which
        // does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BUBBLE_MEMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"BUBBLE_ID\" INTEGER," + // 1: bubbleId
                "\"CONTACT_ID\" INTEGER," + // 2: contactId
                "\"COLOR\" INTEGER," + // 3: color
                "\"IS_INVITE_SENT\" INTEGER," + // 4: isInviteSent
                "\"IS_LEFT\" INTEGER," + // 5: isLeft
                "\"ROLE\" INTEGER," + // 6: role
                "\"MARK_FOR_SEND\" INTEGER," + // 7: markForSend
                "\"KEY\" TEXT);"); // 8: key
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Example: ifExists false gives DROP TABLE "BUBBLE_MEMBER", which fails if the table is
        // missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUBBLE_MEMBER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BubbleMember entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // The statement is reused for many rows, which is why bindings are cleared first; a null
        // id stays NULL so SQLite picks a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long bubbleId = entity.getBubbleId();
        if (bubbleId != null) {
            stmt.bindLong(2, bubbleId);
        }
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(3, contactId);
        }
 
        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(4, color);
        }
 
        Boolean isInviteSent = entity.getIsInviteSent();
        if (isInviteSent != null) {
            // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(5, isInviteSent ? 1L: 0L);
        }
 
        Boolean isLeft = entity.getIsLeft();
        if (isLeft != null) {
            stmt.bindLong(6, isLeft ? 1L: 0L);
        }
 
        GroupRole role = entity.getRole();
        if (role != null) {
            // The converter's int is stored; readEntity maps it back through the same converter.
            stmt.bindLong(7, roleConverter.convertToDatabaseValue(role));
        }
 
        Boolean markForSend = entity.getMarkForSend();
        if (markForSend != null) {
            stmt.bindLong(8, markForSend ? 1L: 0L);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(9, key);
        }
    }

    /**
     * Runs when greenDAO attaches an entity from this DAO; handing over the session is what lets
     * the entity reach other DAOs later.
     */
    @Override
    protected void attachEntity(BubbleMember entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; offset is where those columns begin in
        // the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BubbleMember readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        BubbleMember entity = new BubbleMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // bubbleId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // contactId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // color
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isInviteSent
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isLeft
            cursor.isNull(offset + 6) ? null : roleConverter.convertToEntityProperty(cursor.getInt(offset + 6)), // role
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // markForSend
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // key
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BubbleMember entity, int offset) {
        // Refresh variant: overwrites every field of an existing instance, so a NULL column sets
        // the field to null rather than keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBubbleId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setContactId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setColor(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIsInviteSent(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIsLeft(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setRole(cursor.isNull(offset + 6) ? null : roleConverter.convertToEntityProperty(cursor.getInt(offset + 6)));
        entity.setMarkForSend(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setKey(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BubbleMember entity, long rowId) {
        // The row id SQLite returns after insert becomes the entity's id; e.g. rowId 42 makes
        // getId() return 42 and is also returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BubbleMember entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Entities have a primary key, so rows can be updated by id.
        return true;
    }
    
    /** Internal query to resolve the "bubbleMemberList" to-many relationship of Bubble. */
    public List<BubbleMember> _queryBubble_BubbleMemberList(Long bubbleId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            if (bubble_BubbleMemberListQuery == null) {
                QueryBuilder<BubbleMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.BubbleId.eq(null));
                bubble_BubbleMemberListQuery = queryBuilder.build();
            }
        }
        Query<BubbleMember> query = bubble_BubbleMemberListQuery.forCurrentThread();
        // Example: bubbleId 3 returns the members whose BUBBLE_ID is 3.
        query.setParameter(0, bubbleId);
        // A new list: greenDAO gives an immutable empty list for no rows, and callers add to it.
        return new ArrayList<>(query.list());
    }

    /**
     * Cached SELECT text for deep queries; the same text results whichever thread builds it first.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Member columns come first under alias T, then bubble columns under T0, then contact
            // columns under T1; loadCurrentDeep reads them back in that order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getBubbleDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getContactDao().getAllColumns());
            builder.append(" FROM BUBBLE_MEMBER T");
            // LEFT JOIN keeps members whose bubble or contact row is missing; those joined columns
            // come back NULL.
            builder.append(" LEFT JOIN BUBBLE T0 ON T.\"BUBBLE_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN CONTACT T1 ON T.\"CONTACT_ID\"=T1.\"_id\"");
            // Trailing space lets loadDeep append WHERE and queryDeep append a caller's clause
            // without a separator.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected BubbleMember loadCurrentDeep(Cursor cursor, boolean lock) {
        BubbleMember entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        Bubble bubble = loadCurrentOther(daoSession.getBubbleDao(), cursor, offset);
        entity.setBubble(bubble);
        // Example: the member has 9 columns, so the bubble starts at offset 9; if BubbleDao had 12
        // columns, the contact would start at 21.
        offset += daoSession.getBubbleDao().getAllColumns().length;

        Contact contact = loadCurrentOther(daoSession.getContactDao(), cursor, offset);
        entity.setContact(contact);

        return entity;    
    }

    public BubbleMember loadDeep(Long key) {
        // Only one placeholder is bound below, so the entity must have a single key column.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality on the member's key column under alias T with a placeholder, filled
        // from keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row, e.g. 2, throws IllegalStateException with that
            // count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because a single load is not already inside a locked identity
            // scope, unlike loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new BubbleMember objects. */
    public List<BubbleMember> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<BubbleMember> list = new ArrayList<BubbleMember>(count);
        
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole loop and reserves room for all rows, so
            // each row loads with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocked in finally so a failing row cannot leave the scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor even when reading fails; loadAllDeepFromCursor itself never closes it.
     */
    protected List<BubbleMember> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<BubbleMember> queryDeep(String where, String... selectionArg) {
        // where is appended right after the joins, so it must bring its own keyword and name
        // columns by alias, e.g. WHERE T."BUBBLE_ID"=? with one argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
