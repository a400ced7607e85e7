/*
 * Maps Call entities to rows of the CALL table and back for greenDAO, and adds "deep" loads that
 * join each call with its Contact. bindValues turns an entity into statement parameters, readKey
 * and the two readEntity methods turn a cursor row starting at a given column offset back into a
 * key or an entity, and updateKeyAfterInsert copies the new row id into the entity. The deep path
 * builds one LEFT JOIN query, reads the Call columns first and the Contact columns right after
 * them through ContactDao. It needs the DaoSession given to the two-argument constructor, which is
 * kept in daoSession.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.CallStatus;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.converter.CallStatusConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "CALL".
*/
public class CallDao extends AbstractDao<Call, Long> {

    public static final String TABLENAME = "CALL";

    /**
     * Properties of entity Call.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 6 are the column positions used by createTable, bindValues (ordinal + 1)
         * and readEntity (offset + ordinal); for example Status is ordinal 6, bound at index 7 and
         * read at offset + 6, so moving a column in one place alone shifts every later read.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactId = new Property(1, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property CallId = new Property(2, String.class, "callId", false, "CALL_ID");
        public final static Property Initiator = new Property(3, Boolean.class, "initiator", false, "INITIATOR");
        public final static Property Start = new Property(4, java.util.Date.class, "start", false, "START");
        public final static Property End = new Property(5, java.util.Date.class, "end", false, "END");
        public final static Property Status = new Property(6, Integer.class, "status", false, "STATUS");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity, getSelectDeep and
     * loadCurrentDeep all use it, so deep loads need the session constructor.
     */
    private DaoSession daoSession;

    /**
     * One instance per DAO, shared by bindValues and both readEntity methods to turn a CallStatus
     * into the INTEGER stored in STATUS and back.
     */
    private final CallStatusConverter statusConverter = new CallStatusConverter();

    public CallDao(DaoConfig config) {
        super(config);
    }
    
    public CallDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id uses AUTOINCREMENT, so SQLite never hands out an id that a deleted call once had.
        // CALL_ID is NOT NULL UNIQUE, so inserting a second row with the same callId fails with a
        // constraint error. Dates and the status are stored as INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "\"CALL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTACT_ID\" INTEGER," + // 1: contactId
                "\"CALL_ID\" TEXT NOT NULL UNIQUE ," + // 2: callId
                "\"INITIATOR\" INTEGER," + // 3: initiator
                "\"START\" INTEGER," + // 4: start
                "\"END\" INTEGER," + // 5: end
                "\"STATUS\" INTEGER);"); // 6: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CALL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Call entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(2, contactId);
        }
 
        // Bound without a null check to match the NOT NULL column; Android's bindString throws
        // IllegalArgumentException on null, so every Call needs a callId before it is saved.
        stmt.bindString(3, entity.getCallId());
 
        Boolean initiator = entity.getInitiator();
        if (initiator != null) {
            // true is stored as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(4, initiator ? 1L: 0L);
        }
 
        java.util.Date start = entity.getStart();
        if (start != null) {
            // Dates are kept as milliseconds since the epoch: a start of new Date(1500) is stored
            // as 1500 and read back as an equal Date.
            stmt.bindLong(5, start.getTime());
        }
 
        java.util.Date end = entity.getEnd();
        if (end != null) {
            stmt.bindLong(6, end.getTime());
        }
 
        CallStatus status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(7, statusConverter.convertToDatabaseValue(status));
        }
    }

    @Override
    protected void attachEntity(Call entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so every Call this DAO loads or inserts carries this DAO's
        // session; with the one-argument constructor that value is null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields null rather than 0, so a row without a key is never taken for key 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Call readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Call entity = new Call( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // contactId
            cursor.getString(offset + 2), // callId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // initiator
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // start
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // end
            cursor.isNull(offset + 6) ? null : statusConverter.convertToEntityProperty(cursor.getInt(offset + 6)) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Call entity, int offset) {
        // Same column mapping as the other readEntity, but it overwrites an existing instance,
        // setting to null every field whose column is NULL instead of keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCallId(cursor.getString(offset + 2));
        entity.setInitiator(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setStart(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setEnd(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setStatus(cursor.isNull(offset + 6) ? null : statusConverter.convertToEntityProperty(cursor.getInt(offset + 6)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Call entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, the SQLite row id of the insert is the primary key
        // itself, so it is copied straight into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Call entity) {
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
        return true;
    }
    
    /**
     * Built once on first use and reused, since the query text never changes.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Call columns come first under alias T (7 columns), and the Contact columns follow
            // under alias T0; loadCurrentDeep relies on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getContactDao().getAllColumns());
            builder.append(" FROM CALL T");
            // LEFT JOIN keeps calls whose CONTACT_ID is NULL or matches no contact; for them every
            // T0 column is NULL.
            builder.append(" LEFT JOIN CONTACT T0 ON T.\"CONTACT_ID\"=T0.\"_id\"");
            // The trailing space lets loadDeep and queryDeep append their WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Call loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the Call from columns 0 to 6; lock tells loadCurrent whether to take the identity
        // scope lock itself.
        Call entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        // With 7 Call columns, offset is 7, so the Contact is read from cursor column 7 onward.
        Contact contact = loadCurrentOther(daoSession.getContactDao(), cursor, offset);
        entity.setContact(contact);

        return entity;    
    }

    public Call loadDeep(Long key) {
        // Throws unless the entity has exactly one primary-key column, since the WHERE clause
        // compares a single key value.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T."_id"=? so the single placeholder is filled from keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes its arguments only as strings, so the Long key is passed as its text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load runs outside any batch lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed in finally, so the cursor is released on the normal return, the null return
            // and the exception alike.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Call objects. */
    public List<Call> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Call> list = new ArrayList<Call>(count);
        
        if (cursor.moveToFirst()) {
            // For a non-empty cursor the identity scope is locked once for the whole batch and
            // sized for count rows, which is why each row is then loaded with lock false; an empty
            // cursor returns the empty list without locking.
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
                    // Unlocked in finally, so a row that fails to load does not leave the scope
                    // locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Call> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Call> queryDeep(String where, String... selectionArg) {
        // where is appended unchanged after the join, so it must begin with WHERE or another
        // clause and qualify columns with T or T0; selectionArg fills its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
