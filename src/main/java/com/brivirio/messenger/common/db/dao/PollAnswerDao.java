/*
 * Maps PollAnswer entities to rows of the POLL_ANSWER table through greenDAO's AbstractDao hooks:
 * bindValues fills statements, readEntity and readKey rebuild entities, and updateKeyAfterInsert
 * writes the new id back. Each row points to a poll through POLL_ID; _queryPoll_PollAnswerList
 * fetches all answers of one poll for the Poll's to-many list, and the deep methods LEFT JOIN POLL
 * so that an answer and its poll load in one query. Both attachEntity and the deep methods rely on
 * the session kept by the two-argument constructor. Properties, createTable, the bind indices and
 * the cursor offsets must stay in the same column order.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollAnswer;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "POLL_ANSWER".
*/
public class PollAnswerDao extends AbstractDao<PollAnswer, Long> {

    public static final String TABLENAME = "POLL_ANSWER";

    /**
     * Properties of entity PollAnswer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the key flag set marks _id as the primary key that readKey, getKey and
         * updateKeyAfterInsert use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A separate nullable column next to the key _id; nothing in this DAO links the two.
         */
        public final static Property AnswerId = new Property(1, Long.class, "answerId", false, "ANSWER_ID");
        public final static Property Answer = new Property(2, String.class, "answer", false, "ANSWER");
        public final static Property TotalVoteCount = new Property(3, Integer.class, "totalVoteCount", false, "TOTAL_VOTE_COUNT");
        /**
         * Column used both by the to-many query and by the join condition in getSelectDeep.
         */
        public final static Property PollId = new Property(4, Long.class, "pollId", false, "POLL_ID");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity passes it on to entities, and
     * the deep methods call it to reach PollDao.
     */
    private DaoSession daoSession;

    /**
     * Built lazily in _queryPoll_PollAnswerList and reused; its reads and writes happen inside
     * synchronized (this).
     */
    private Query<PollAnswer> poll_PollAnswerListQuery;

    public PollAnswerDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Stores the session for attachEntity and for reaching PollDao in the deep methods.
     */
    public PollAnswerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left unchanged instead of making execSQL
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids above any used before, so ids of deleted answers
        // are never reused.
        db.execSQL("CREATE TABLE " + constraint + "\"POLL_ANSWER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ANSWER_ID\" INTEGER," + // 1: answerId
                "\"ANSWER\" TEXT," + // 2: answer
                "\"TOTAL_VOTE_COUNT\" INTEGER," + // 3: totalVoteCount
                "\"POLL_ID\" INTEGER);"); // 4: pollId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POLL_ANSWER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PollAnswer entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so SQLite assigns it.
            stmt.bindLong(1, id);
        }
 
        Long answerId = entity.getAnswerId();
        if (answerId != null) {
            stmt.bindLong(2, answerId);
        }
 
        String answer = entity.getAnswer();
        if (answer != null) {
            stmt.bindString(3, answer);
        }
 
        Integer totalVoteCount = entity.getTotalVoteCount();
        if (totalVoteCount != null) {
            // The Integer is widened to long for binding; readEntity reads it back with getInt.
            stmt.bindLong(4, totalVoteCount);
        }
 
        Long pollId = entity.getPollId();
        if (pollId != null) {
            // Index 5 is the last column, ordinal 4; a null pollId stores NULL, and the join then
            // finds no poll.
            stmt.bindLong(5, pollId);
        }
    }

    @Override
    protected void attachEntity(PollAnswer entity) {
        super.attachEntity(entity);
        // Runs after the base class has registered the entity; with the one-argument constructor
        // the session passed is null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this table's block, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PollAnswer readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        PollAnswer entity = new PollAnswer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // answerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // answer
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // totalVoteCount
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // pollId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PollAnswer entity, int offset) {
        // Overwrites every field of the given instance, id included; a NULL column sets that field
        // to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAnswerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAnswer(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTotalVoteCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setPollId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PollAnswer entity, long rowId) {
        // rowId is the value SQLite gave _id, since _id aliases the rowid.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PollAnswer entity) {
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
    
    /** Internal query to resolve the "pollAnswerList" to-many relationship of Poll. */
    public List<PollAnswer> _queryPoll_PollAnswerList(Long pollId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            // Only the first caller builds the query; later callers reuse it.
            if (poll_PollAnswerListQuery == null) {
                QueryBuilder<PollAnswer> queryBuilder = queryBuilder();
                // The comparison reserves one parameter, index 0, filled on every call below.
                queryBuilder.where(Properties.PollId.eq(null));
                poll_PollAnswerListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy of the query, so the parameter set next stays local to
        // that thread.
        Query<PollAnswer> query = poll_PollAnswerListQuery.forCurrentThread();
        // Unlike the bubble query in MessageDao, the argument here is a boxed Long and may be
        // passed as null.
        query.setParameter(0, pollId);
        // A new list: greenDAO gives an immutable empty list for no rows, and callers add to it.
        return new ArrayList<>(query.list());
    }

    private String selectDeep;

    /**
     * Built on the first call and cached in selectDeep; it needs daoSession to reach PollDao.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The 5 POLL_ANSWER columns come first under alias T, then the poll columns under T0;
            // loadCurrentDeep depends on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPollDao().getAllColumns());
            builder.append(" FROM POLL_ANSWER T");
            // A LEFT JOIN keeps answers with no matching poll; their T0 columns come back NULL.
            builder.append(" LEFT JOIN POLL T0 ON T.\"POLL_ID\"=T0.\"_id\"");
            // The trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PollAnswer loadCurrentDeep(Cursor cursor, boolean lock) {
        // Offset 0 reads the answer's own columns; lock is false when loadAllDeepFromCursor
        // already holds the identity-scope lock.
        PollAnswer entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        // With 5 POLL_ANSWER columns the poll block starts at cursor index 5; whatever
        // loadCurrentOther returns for it is set as the answer's poll.
        Poll poll = loadCurrentOther(daoSession.getPollDao(), cursor, offset);
        entity.setPoll(poll);

        return entity;    
    }

    public PollAnswer loadDeep(Long key) {
        // Checked before building the single-column WHERE below.
        assertSinglePk();
        // A null key returns null without a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds the key comparison for alias T with a placeholder, giving "... WHERE T."_id"=?".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row gives null; more than one row makes the method throw instead of choosing one.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because nothing here holds the identity-scope lock yet.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new PollAnswer objects. */
    public List<PollAnswer> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<PollAnswer> list = new ArrayList<PollAnswer>(count);
        
        if (cursor.moveToFirst()) {
            // One lock and one reserveRoom for the whole batch, so each row loads with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocks even if a row fails, so the scope does not stay locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list; the cursor is left open for the caller.
        return list;
    }
    
    protected List<PollAnswer> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Used by queryDeep so that the cursor it opens is always closed.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PollAnswer> queryDeep(String where, String... selectionArg) {
        // where follows the cached prefix directly and must supply its own keyword, e.g. "WHERE
        // T.\"POLL_ID\"=?"; both tables have _id, so columns need the T or T0 alias.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
