package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.db.TagMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "TAG_MESSAGE".
*/
public class TagMessageDao extends AbstractDao<TagMessage, Long> {

    public static final String TABLENAME = "TAG_MESSAGE";

    /**
     * Properties of entity TagMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TagId = new Property(1, Long.class, "tagId", false, "TAG_ID");
        public final static Property MessageId = new Property(2, Long.class, "messageId", false, "MESSAGE_ID");
    };

    private DaoSession daoSession;

    private Query<TagMessage> tag_TagMessageListQuery;
    private Query<TagMessage> message_TagMessageListQuery;

    public TagMessageDao(DaoConfig config) {
        super(config);
    }
    
    public TagMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TAG_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TAG_ID\" INTEGER," + // 1: tagId
                "\"MESSAGE_ID\" INTEGER);"); // 2: messageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG_MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TagMessage entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindLong(2, tagId);
        }
 
        Long messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindLong(3, messageId);
        }
    }

    @Override
    protected void attachEntity(TagMessage entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TagMessage readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        TagMessage entity = new TagMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // tagId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // messageId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TagMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTagId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMessageId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TagMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TagMessage entity) {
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
    
    /** Internal query to resolve the "tagMessageList" to-many relationship of Tag. */
    public List<TagMessage> _queryTag_TagMessageList(Long tagId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            if (tag_TagMessageListQuery == null) {
                QueryBuilder<TagMessage> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TagId.eq(null));
                tag_TagMessageListQuery = queryBuilder.build();
            }
        }
        Query<TagMessage> query = tag_TagMessageListQuery.forCurrentThread();
        query.setParameter(0, tagId);
        // greenDAO answers no rows with the immutable empty list; callers add to this one
        return new ArrayList<>(query.list());
    }

    /** Internal query to resolve the "tagMessageList" to-many relationship of Message. */
    public List<TagMessage> _queryMessage_TagMessageList(Long messageId) {
        // Built once; eq(null) only reserves parameter 0, which each call sets on the copy
        // that forCurrentThread gives this thread.
        synchronized (this) {
            if (message_TagMessageListQuery == null) {
                QueryBuilder<TagMessage> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MessageId.eq(null));
                message_TagMessageListQuery = queryBuilder.build();
            }
        }
        Query<TagMessage> query = message_TagMessageListQuery.forCurrentThread();
        query.setParameter(0, messageId);
        return new ArrayList<>(query.list());
    }

    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTagDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getMessageDao().getAllColumns());
            builder.append(" FROM TAG_MESSAGE T");
            builder.append(" LEFT JOIN TAG T0 ON T.\"TAG_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN MESSAGE T1 ON T.\"MESSAGE_ID\"=T1.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected TagMessage loadCurrentDeep(Cursor cursor, boolean lock) {
        TagMessage entity = loadCurrent(cursor, 0, lock);
        // The columns of each joined target follow this entity's own columns, in join order.
        int offset = getAllColumns().length;

        Tag tag = loadCurrentOther(daoSession.getTagDao(), cursor, offset);
        entity.setTag(tag);
        offset += daoSession.getTagDao().getAllColumns().length;

        Message message = loadCurrentOther(daoSession.getMessageDao(), cursor, offset);
        entity.setMessage(message);

        return entity;    
    }

    public TagMessage loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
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
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new TagMessage objects. */
    public List<TagMessage> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<TagMessage> list = new ArrayList<TagMessage>(count);
        
        if (cursor.moveToFirst()) {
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
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<TagMessage> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<TagMessage> queryDeep(String where, String... selectionArg) {
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
