/*
 * Maps PollVoter rows of POLL_VOTER, each a jid with an ANSWER_ID, and adds two ways to reach
 * related rows. _queryPollAnswer_PollVoterList fetches every voter of one answer through a query
 * built once and reused. The deep methods select POLL_VOTER LEFT JOIN POLL_ANSWER in one
 * statement, so each voter comes back with its PollAnswer already set. The deep path asks
 * daoSession for the PollAnswerDao's columns and loader, so it needs the two-argument constructor.
 * The Properties ordinals, createTable, bindValues and readEntity must keep the same column order.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.db.PollVoter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "POLL_VOTER".
*/
public class PollVoterDao extends AbstractDao<PollVoter, Long> {

    public static final String TABLENAME = "POLL_VOTER";

    /**
     * Properties of entity PollVoter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The sole primary key, in column "_id". Its Long type is the key type of
         * AbstractDao<PollVoter, Long>.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        /**
         * Matched against POLL_ANSWER."_id" by the LEFT JOIN in getSelectDeep. createTable
         * declares no foreign key, so a value with no matching answer loads a null PollAnswer.
         */
        public final static Property AnswerId = new Property(2, Long.class, "answerId", false, "ANSWER_ID");
    };

    /**
     * Null after the single-argument constructor. getSelectDeep and loadCurrentDeep then throw
     * NullPointerException, since they call daoSession directly.
     */
    private DaoSession daoSession;

    /**
     * Built lazily and shared by all threads. Each call works on its own per-thread copy from
     * forCurrentThread, so parameters set by one thread don't leak to another.
     */
    private Query<PollVoter> pollAnswer_PollVoterListQuery;

    public PollVoterDao(DaoConfig config) {
        super(config);
    }
    
    public PollVoterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column positions must match the Properties ordinals, since reads go by position.
        db.execSQL("CREATE TABLE " + constraint + "\"POLL_VOTER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT," + // 1: jid
                "\"ANSWER_ID\" INTEGER);"); // 2: answerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POLL_VOTER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PollVoter entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so AUTOINCREMENT picks the next _id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
 
        Long answerId = entity.getAnswerId();
        if (answerId != null) {
            // A null answerId is stored as NULL, and such a voter matches no answer in the join or
            // in _queryPollAnswer_PollVoterList.
            stmt.bindLong(3, answerId);
        }
    }

    @Override
    protected void attachEntity(PollVoter entity) {
        super.attachEntity(entity);
        // Hands the voter the session this DAO was built with.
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
    public PollVoter readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        PollVoter entity = new PollVoter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // answerId
        );
        // The offset lets these three columns sit after another table's columns in a joined row.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PollVoter entity, int offset) {
        // In-place refresh. NULL columns set fields to null, so no old value is kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAnswerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PollVoter entity, long rowId) {
        // For INTEGER PRIMARY KEY the rowid is the _id, so the entity gets its real key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PollVoter entity) {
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
        // Always true. PollVoter has setters, as the in-place readEntity and updateKeyAfterInsert
        // use.
        return true;
    }
    
    /** Internal query to resolve the "pollVoterList" to-many relationship of PollAnswer. */
    public List<PollVoter> _queryPollAnswer_PollVoterList(Long answerId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            // The lock and null check together ensure only one thread builds the shared query.
            if (pollAnswer_PollVoterListQuery == null) {
                QueryBuilder<PollVoter> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.AnswerId.eq(null));
                pollAnswer_PollVoterListQuery = queryBuilder.build();
            }
        }
        Query<PollVoter> query = pollAnswer_PollVoterListQuery.forCurrentThread();
        // For answerId 7 the query runs as ANSWER_ID = 7 and returns every voter of that answer.
        query.setParameter(0, answerId);
        // A new list: greenDAO gives an immutable empty list for no rows, and callers add to it.
        return new ArrayList<>(query.list());
    }

    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix, built on the first deep call.
     */
    private String selectDeep;

    /**
     * Selects this table's columns with alias T, then PollAnswer's with alias T0, and ends with a
     * space so callers can append "WHERE ..." directly. LEFT JOIN keeps voters whose ANSWER_ID
     * finds no answer row; their T0 columns come back NULL.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPollAnswerDao().getAllColumns());
            builder.append(" FROM POLL_VOTER T");
            builder.append(" LEFT JOIN POLL_ANSWER T0 ON T.\"ANSWER_ID\"=T0.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PollVoter loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the voter from column 0 of the joined row.
        PollVoter entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        // POLL_VOTER has three columns, so the answer's columns start at offset 3. If the join
        // found no answer, those columns are NULL and no PollAnswer is built.
        PollAnswer pollAnswer = loadCurrentOther(daoSession.getPollAnswerDao(), cursor, offset);
        entity.setPollAnswer(pollAnswer);

        return entity;    
    }

    public PollVoter loadDeep(Long key) {
        // Throws unless the entity has exactly one primary-key column, which the single
        // placeholder below relies on.
        assertSinglePk();
        // A null key returns null without querying.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T."_id"=?. For key 42 the argument is the string "42", which the INTEGER
        // column's affinity compares as the number 42.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row for the key gives null rather than an exception.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one row means the key was not unique in the joined result, and the row
                // count goes into the message.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not inside a batch that already holds the
            // identity scope.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the returns and the throw.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new PollVoter objects. */
    public List<PollVoter> loadAllDeepFromCursor(Cursor cursor) {
        // The row count sizes the list and the identity scope's reservation up front.
        int count = cursor.getCount();
        List<PollVoter> list = new ArrayList<PollVoter>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole batch, so each row is loaded with lock false.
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
                    // Unlocking in finally keeps an exception on one row from leaving the scope
                    // locked.
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list and never touches the identity scope.
        return list;
    }
    
    /**
     * Closes the cursor even when loading throws, so callers of queryDeep need not close it.
     */
    protected List<PollVoter> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PollVoter> queryDeep(String where, String... selectionArg) {
        // The caller's text is appended straight after the trailing space, so it must start with a
        // clause such as WHERE T."JID"=? and prefix columns with T or T0, because both tables have
        // "_id".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
