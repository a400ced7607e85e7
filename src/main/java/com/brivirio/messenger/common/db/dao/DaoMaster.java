/*
 * Sets up the whole greenDAO schema: static helpers create or drop every table by calling each
 * DAO's createTable or dropTable, and the nested open helpers run them when a database file is
 * created or upgraded. The constructor registers every DAO class, so newSession can build a
 * DaoSession from the shared config map. The order of use is to open a database through an
 * OpenHelper subclass, wrap it in a DaoMaster, then call newSession.
 */
package com.brivirio.messenger.common.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 307): knows all DAOs.
 * The DAO classes registered here are exactly those that DaoSession looks up in the config map.
 */
public class DaoMaster extends AbstractDaoMaster {
    /** Must equal the highest step in ProductionDbOpenHelper's upgrade. */
    public static final int SCHEMA_VERSION = 307;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // The same 15 DAOs appear in the same order in dropAllTables and the constructor, and a
        // new entity must be added to all three. With ifNotExists true, existing tables are left
        // alone; with false, any existing table makes execSQL throw.
        StatusDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        MessageInfoDao.createTable(db, ifNotExists);
        BubbleDao.createTable(db, ifNotExists);
        BubbleMemberDao.createTable(db, ifNotExists);
        TagMessageDao.createTable(db, ifNotExists);
        PollDao.createTable(db, ifNotExists);
        PollAnswerDao.createTable(db, ifNotExists);
        PollVoterDao.createTable(db, ifNotExists);
        StickerPackDao.createTable(db, ifNotExists);
        StickerDao.createTable(db, ifNotExists);
        CallDao.createTable(db, ifNotExists);
        UnsentReceiptDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, missing tables are skipped; with false, the first missing table
        // throws and the tables after it are not dropped.
        StatusDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        ContactDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        MessageInfoDao.dropTable(db, ifExists);
        BubbleDao.dropTable(db, ifExists);
        BubbleMemberDao.dropTable(db, ifExists);
        TagMessageDao.dropTable(db, ifExists);
        PollDao.dropTable(db, ifExists);
        PollAnswerDao.dropTable(db, ifExists);
        PollVoterDao.dropTable(db, ifExists);
        StickerPackDao.dropTable(db, ifExists);
        StickerDao.dropTable(db, ifExists);
        CallDao.dropTable(db, ifExists);
        UnsentReceiptDao.dropTable(db, ifExists);
    }

    /**
     * Creates the current schema on a fresh database. Subclasses decide how to upgrade an older
     * one.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            // SQLiteOpenHelper compares SCHEMA_VERSION with the version stored in the file: a new
            // file gets onCreate, an older one gets onUpgrade, which this abstract class leaves to
            // subclasses.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough because onCreate only runs on a database that has no tables yet.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps a table the old file lacks from aborting the drop; every row of
            // every table is lost.
            dropAllTables(db, true);
            // Recreates all tables at the current SCHEMA_VERSION.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Registering builds one DaoConfig per DAO class in daoConfigMap, which every new session
        // receives.
        super(db, SCHEMA_VERSION);
        registerDaoClass(StatusDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MessageInfoDao.class);
        registerDaoClass(BubbleDao.class);
        registerDaoClass(BubbleMemberDao.class);
        registerDaoClass(TagMessageDao.class);
        registerDaoClass(PollDao.class);
        registerDaoClass(PollAnswerDao.class);
        registerDaoClass(PollVoterDao.class);
        registerDaoClass(StickerPackDao.class);
        registerDaoClass(StickerDao.class);
        registerDaoClass(CallDao.class);
        registerDaoClass(UnsentReceiptDao.class);
    }

    /** Opens a session whose identity scope lives as long as the session. */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // IdentityScopeType.None gives a session with no identity scope, so every load creates new
        // entity objects.
        return new DaoSession(db, type, daoConfigMap);
    }

}
