/*
 * Maps Poll entities to and from rows of the POLL table for greenDAO's AbstractDao. The base class
 * calls bindValues to fill an insert or update statement, and readEntity or readKey to rebuild an
 * entity from a cursor row. Both directions depend on one column order, shared by the Properties
 * ordinals, createTable, the bind indices and the cursor offsets, so a new column must go in at
 * the same position in all four. A null field round-trips as SQL NULL. PollStatus is stored as
 * text through PollStatusConverter, dates as epoch milliseconds, and booleans as 1 or 0.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollStatus;
import com.brivirio.messenger.common.db.converter.PollStatusConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "POLL".
*/
public class PollDao extends AbstractDao<Poll, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "POLL";

    /**
     * Properties of entity Poll.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only property flagged as primary key; its Long type is the key type of
         * AbstractDao<Poll, Long>, and its column is "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PollId = new Property(1, Long.class, "pollId", false, "POLL_ID");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property GroupJid = new Property(3, String.class, "groupJid", false, "GROUP_JID");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Details = new Property(5, String.class, "details", false, "DETAILS");
        /**
         * Typed as String, not PollStatus, because the column holds the converter's text form, so
         * QueryBuilder conditions on Status compare against that text.
         */
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
        /**
         * Stored in an INTEGER column as Date.getTime() milliseconds, the same for CreatedAt.
         */
        public final static Property DueDate = new Property(7, java.util.Date.class, "dueDate", false, "DUE_DATE");
        public final static Property CreatedAt = new Property(8, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property TotalVoteCount = new Property(9, Integer.class, "totalVoteCount", false, "TOTAL_VOTE_COUNT");
        /**
         * This and the following flags are stored as INTEGER 1 or 0 and read back as
         * nonzero-is-true.
         */
        public final static Property MultiAnswers = new Property(10, Boolean.class, "multiAnswers", false, "MULTI_ANSWERS");
        public final static Property CustomAnswer = new Property(11, Boolean.class, "customAnswer", false, "CUSTOM_ANSWER");
        public final static Property Anonymous = new Property(12, Boolean.class, "anonymous", false, "ANONYMOUS");
        public final static Property PublishResults = new Property(13, Boolean.class, "publishResults", false, "PUBLISH_RESULTS");
        public final static Property StoppedManually = new Property(14, Boolean.class, "stoppedManually", false, "STOPPED_MANUALLY");
        public final static Property Hidden = new Property(15, Boolean.class, "hidden", false, "HIDDEN");
    };

    /**
     * Stays null when the single-argument constructor is used, and attachEntity then hands null to
     * every loaded Poll.
     */
    private DaoSession daoSession;

    /**
     * One converter per DAO, used in both directions: PollStatus to text in bindValues, text to
     * PollStatus in both readEntity methods.
     */
    private final PollStatusConverter statusConverter = new PollStatusConverter();

    public PollDao(DaoConfig config) {
        super(config);
    }
    
    public PollDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS "POLL" and is a no-op
        // on an existing table. Without it, creating over an existing table throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column positions here must match the Properties ordinals, because readEntity reads by
        // position (offset + ordinal), not by name.
        db.execSQL("CREATE TABLE " + constraint + "\"POLL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLL_ID\" INTEGER," + // 1: pollId
                "\"USERNAME\" TEXT," + // 2: username
                "\"GROUP_JID\" TEXT," + // 3: groupJid
                "\"TITLE\" TEXT," + // 4: title
                "\"DETAILS\" TEXT," + // 5: details
                "\"STATUS\" TEXT," + // 6: status
                "\"DUE_DATE\" INTEGER," + // 7: dueDate
                "\"CREATED_AT\" INTEGER," + // 8: createdAt
                "\"TOTAL_VOTE_COUNT\" INTEGER," + // 9: totalVoteCount
                "\"MULTI_ANSWERS\" INTEGER," + // 10: multiAnswers
                "\"CUSTOM_ANSWER\" INTEGER," + // 11: customAnswer
                "\"ANONYMOUS\" INTEGER," + // 12: anonymous
                "\"PUBLISH_RESULTS\" INTEGER," + // 13: publishResults
                "\"STOPPED_MANUALLY\" INTEGER," + // 14: stoppedManually
                "\"HIDDEN\" INTEGER);"); // 15: hidden
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POLL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Poll entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, so on insert AUTOINCREMENT assigns the next _id,
        // which updateKeyAfterInsert then copies into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long pollId = entity.getPollId();
        if (pollId != null) {
            stmt.bindLong(2, pollId);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
 
        String groupJid = entity.getGroupJid();
        if (groupJid != null) {
            stmt.bindString(4, groupJid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        String details = entity.getDetails();
        if (details != null) {
            stmt.bindString(6, details);
        }
 
        PollStatus status = entity.getStatus();
        if (status != null) {
            // Only the converter's string is stored, so reading it back depends on
            // convertToEntityProperty accepting the same text.
            stmt.bindString(7, statusConverter.convertToDatabaseValue(status));
        }
 
        java.util.Date dueDate = entity.getDueDate();
        if (dueDate != null) {
            // A Date 1000 ms after the epoch binds 1000, and readEntity rebuilds it with new
            // Date(1000).
            stmt.bindLong(8, dueDate.getTime());
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(9, createdAt.getTime());
        }
 
        Integer totalVoteCount = entity.getTotalVoteCount();
        if (totalVoteCount != null) {
            // The Integer is widened to long for bindLong and read back with getInt.
            stmt.bindLong(10, totalVoteCount);
        }
 
        Boolean multiAnswers = entity.getMultiAnswers();
        if (multiAnswers != null) {
            // true binds 1 and false binds 0. Reading treats any nonzero value as true, so a stray
            // 2 in the column also reads as true.
            stmt.bindLong(11, multiAnswers ? 1L: 0L);
        }
 
        Boolean customAnswer = entity.getCustomAnswer();
        if (customAnswer != null) {
            stmt.bindLong(12, customAnswer ? 1L: 0L);
        }
 
        Boolean anonymous = entity.getAnonymous();
        if (anonymous != null) {
            stmt.bindLong(13, anonymous ? 1L: 0L);
        }
 
        Boolean publishResults = entity.getPublishResults();
        if (publishResults != null) {
            stmt.bindLong(14, publishResults ? 1L: 0L);
        }
 
        Boolean stoppedManually = entity.getStoppedManually();
        if (stoppedManually != null) {
            stmt.bindLong(15, stoppedManually ? 1L: 0L);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            // Index 16 is the last column (ordinal 15), so the statement has exactly 16
            // parameters.
            stmt.bindLong(16, hidden ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(Poll entity) {
        super.attachEntity(entity);
        // Gives the Poll the session this DAO was built with, after the base hook has run.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset, without building the entity. A NULL _id
        // yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Poll readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Poll entity = new Poll( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // pollId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // username
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // groupJid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // details
            cursor.isNull(offset + 6) ? null : statusConverter.convertToEntityProperty(cursor.getString(offset + 6)), // status
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // dueDate
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // createdAt
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // totalVoteCount
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // multiAnswers
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // customAnswer
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // anonymous
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // publishResults
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // stoppedManually
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0 // hidden
        );
        // The offset parameter lets the columns start mid-row, which is how a joined select reads
        // this table's columns after another table's.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Poll entity, int offset) {
        // Refreshes an existing instance in place. Every field is overwritten, and NULL columns
        // set the field to null, so no stale value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPollId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroupJid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDetails(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // A NULL STATUS column gives a null status without calling the converter.
        entity.setStatus(cursor.isNull(offset + 6) ? null : statusConverter.convertToEntityProperty(cursor.getString(offset + 6)));
        entity.setDueDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setCreatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setTotalVoteCount(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        // The value is read as a short and compared to 0: a stored 1 gives true and a stored 0
        // gives false.
        entity.setMultiAnswers(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setCustomAnswer(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setAnonymous(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setPublishResults(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setStoppedManually(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setHidden(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Poll entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the SQLite rowid is the _id itself, so writing it back
        // makes the entity carry its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Poll entity) {
        // A null entity yields a null key rather than a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Always true. Poll has setters, as the in-place readEntity and updateKeyAfterInsert use.
        return true;
    }
    
}
