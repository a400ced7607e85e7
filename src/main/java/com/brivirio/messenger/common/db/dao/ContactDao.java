/*
 * Maps Contact entities to the 26 columns of the CONTACT table and back for greenDAO. bindValues
 * fills a statement from the entity's getters, readKey and the two readEntity methods rebuild a
 * key, a new Contact or an existing one from a cursor row that starts at a column offset, and
 * updateKeyAfterInsert writes the row id back after an insert. It keeps no session and has no deep
 * loads; CallDao reads Contact columns through this class at the offset that follows the Call
 * columns.
 */
package com.brivirio.messenger.common.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivirio.messenger.common.db.Contact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CONTACT".
*/
public class ContactDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is SQL column n, bind index n + 1 and cursor column offset + n; for example
         * IsVerified, ordinal 25, is bound at 26 and read at offset + 25. Adding a property means
         * editing createTable, bindValues and both readEntity methods at that same position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RawId = new Property(1, Long.class, "rawId", false, "RAW_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property PhoneNumber = new Property(4, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Email = new Property(5, String.class, "email", false, "EMAIL");
        /**
         * Birthday, LastOnline and AvatarRotationStart are Dates stored as INTEGER milliseconds,
         * while LastServerUpdate and AvatarRotationPeriod are Longs stored as they are, with no
         * conversion.
         */
        public final static Property Birthday = new Property(6, java.util.Date.class, "birthday", false, "BIRTHDAY");
        public final static Property Status = new Property(7, String.class, "status", false, "STATUS");
        public final static Property AvatarUrl = new Property(8, String.class, "avatarUrl", false, "AVATAR_URL");
        /**
         * Every Boolean property maps to an INTEGER column holding 1, 0 or NULL.
         */
        public final static Property IsMe = new Property(9, Boolean.class, "isMe", false, "IS_ME");
        public final static Property IsBubbleContact = new Property(10, Boolean.class, "isBubbleContact", false, "IS_BUBBLE_CONTACT");
        public final static Property IsVip = new Property(11, Boolean.class, "isVip", false, "IS_VIP");
        public final static Property IsBlocked = new Property(12, Boolean.class, "isBlocked", false, "IS_BLOCKED");
        public final static Property IsInPhoneBook = new Property(13, Boolean.class, "isInPhoneBook", false, "IS_IN_PHONE_BOOK");
        public final static Property IsSubscribed = new Property(14, Boolean.class, "isSubscribed", false, "IS_SUBSCRIBED");
        public final static Property LastBirthdayNotif = new Property(15, Integer.class, "lastBirthdayNotif", false, "LAST_BIRTHDAY_NOTIF");
        public final static Property LastServerUpdate = new Property(16, Long.class, "lastServerUpdate", false, "LAST_SERVER_UPDATE");
        public final static Property LastOnline = new Property(17, java.util.Date.class, "lastOnline", false, "LAST_ONLINE");
        public final static Property IsOnline = new Property(18, Boolean.class, "isOnline", false, "IS_ONLINE");
        public final static Property PublicKey = new Property(19, String.class, "publicKey", false, "PUBLIC_KEY");
        public final static Property UserHash = new Property(20, String.class, "userHash", false, "USER_HASH");
        public final static Property IsExcludeMute = new Property(21, Boolean.class, "isExcludeMute", false, "IS_EXCLUDE_MUTE");
        public final static Property AvatarRotationStart = new Property(22, java.util.Date.class, "avatarRotationStart", false, "AVATAR_ROTATION_START");
        public final static Property AvatarRotationPeriod = new Property(23, Long.class, "avatarRotationPeriod", false, "AVATAR_ROTATION_PERIOD");
        public final static Property AvatarsList = new Property(24, String.class, "avatarsList", false, "AVATARS_LIST");
        public final static Property IsVerified = new Property(25, Boolean.class, "isVerified", false, "IS_VERIFIED");
    };

    /**
     * Neither constructor keeps the session, since nothing in this DAO reads it.
     */
    public ContactDao(DaoConfig config) {
        super(config);
    }
    
    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so a given id is stored as is, and for
        // a null id SQLite picks one more than the current largest, which can bring back the id of
        // a deleted last row. No column is NOT NULL or UNIQUE, so any field may be null and two
        // rows may share, say, a phone number.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RAW_ID\" INTEGER," + // 1: rawId
                "\"NAME\" TEXT," + // 2: name
                "\"NICKNAME\" TEXT," + // 3: nickname
                "\"PHONE_NUMBER\" TEXT," + // 4: phoneNumber
                "\"EMAIL\" TEXT," + // 5: email
                "\"BIRTHDAY\" INTEGER," + // 6: birthday
                "\"STATUS\" TEXT," + // 7: status
                "\"AVATAR_URL\" TEXT," + // 8: avatarUrl
                "\"IS_ME\" INTEGER," + // 9: isMe
                "\"IS_BUBBLE_CONTACT\" INTEGER," + // 10: isBubbleContact
                "\"IS_VIP\" INTEGER," + // 11: isVip
                "\"IS_BLOCKED\" INTEGER," + // 12: isBlocked
                "\"IS_IN_PHONE_BOOK\" INTEGER," + // 13: isInPhoneBook
                "\"IS_SUBSCRIBED\" INTEGER," + // 14: isSubscribed
                "\"LAST_BIRTHDAY_NOTIF\" INTEGER," + // 15: lastBirthdayNotif
                "\"LAST_SERVER_UPDATE\" INTEGER," + // 16: lastServerUpdate
                "\"LAST_ONLINE\" INTEGER," + // 17: lastOnline
                "\"IS_ONLINE\" INTEGER," + // 18: isOnline
                "\"PUBLIC_KEY\" TEXT," + // 19: publicKey
                "\"USER_HASH\" TEXT," + // 20: userHash
                "\"IS_EXCLUDE_MUTE\" INTEGER," + // 21: isExcludeMute
                "\"AVATAR_ROTATION_START\" INTEGER," + // 22: avatarRotationStart
                "\"AVATAR_ROTATION_PERIOD\" INTEGER," + // 23: avatarRotationPeriod
                "\"AVATARS_LIST\" TEXT," + // 24: avatarsList
                "\"IS_VERIFIED\" INTEGER);"); // 25: isVerified
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS turns dropping a missing table into a no-op instead of an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // Bind indices are 1-based (ordinal + 1). Null fields stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A non-null id makes the insert use that exact key; if a row with that _id is already
            // present, a plain insert fails on the primary key.
            stmt.bindLong(1, id);
        }
 
        Long rawId = entity.getRawId();
        if (rawId != null) {
            stmt.bindLong(2, rawId);
        }
 
        String name = entity.getName();
        if (name != null) {
            // Every string here is null-checked, unlike CALL_ID in CallDao, so a Contact holding
            // only an id can be saved.
            stmt.bindString(3, name);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(5, phoneNumber);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        java.util.Date birthday = entity.getBirthday();
        if (birthday != null) {
            // new Date(0) is stored as 0, not as NULL; only a null Date leaves the column NULL.
            stmt.bindLong(7, birthday.getTime());
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(8, status);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(9, avatarUrl);
        }
 
        Boolean isMe = entity.getIsMe();
        if (isMe != null) {
            // Each Boolean keeps three states: true as 1, false as 0 and null as NULL, and
            // readEntity tells all three apart.
            stmt.bindLong(10, isMe ? 1L: 0L);
        }
 
        Boolean isBubbleContact = entity.getIsBubbleContact();
        if (isBubbleContact != null) {
            stmt.bindLong(11, isBubbleContact ? 1L: 0L);
        }
 
        Boolean isVip = entity.getIsVip();
        if (isVip != null) {
            stmt.bindLong(12, isVip ? 1L: 0L);
        }
 
        Boolean isBlocked = entity.getIsBlocked();
        if (isBlocked != null) {
            stmt.bindLong(13, isBlocked ? 1L: 0L);
        }
 
        Boolean isInPhoneBook = entity.getIsInPhoneBook();
        if (isInPhoneBook != null) {
            stmt.bindLong(14, isInPhoneBook ? 1L: 0L);
        }
 
        Boolean isSubscribed = entity.getIsSubscribed();
        if (isSubscribed != null) {
            stmt.bindLong(15, isSubscribed ? 1L: 0L);
        }
 
        Integer lastBirthdayNotif = entity.getLastBirthdayNotif();
        if (lastBirthdayNotif != null) {
            // The Integer is widened to long only for binding; readEntity reads it back with
            // getInt, matching the Integer field.
            stmt.bindLong(16, lastBirthdayNotif);
        }
 
        Long lastServerUpdate = entity.getLastServerUpdate();
        if (lastServerUpdate != null) {
            // Stored as a plain number; no getTime conversion happens here, unlike the Date
            // fields.
            stmt.bindLong(17, lastServerUpdate);
        }
 
        java.util.Date lastOnline = entity.getLastOnline();
        if (lastOnline != null) {
            stmt.bindLong(18, lastOnline.getTime());
        }
 
        Boolean isOnline = entity.getIsOnline();
        if (isOnline != null) {
            stmt.bindLong(19, isOnline ? 1L: 0L);
        }
 
        String publicKey = entity.getPublicKey();
        if (publicKey != null) {
            // PUBLIC_KEY and USER_HASH are written exactly as the entity holds them, with no
            // encoding step in this DAO.
            stmt.bindString(20, publicKey);
        }
 
        String userHash = entity.getUserHash();
        if (userHash != null) {
            stmt.bindString(21, userHash);
        }
 
        Boolean isExcludeMute = entity.getIsExcludeMute();
        if (isExcludeMute != null) {
            stmt.bindLong(22, isExcludeMute ? 1L: 0L);
        }
 
        java.util.Date avatarRotationStart = entity.getAvatarRotationStart();
        if (avatarRotationStart != null) {
            stmt.bindLong(23, avatarRotationStart.getTime());
        }
 
        Long avatarRotationPeriod = entity.getAvatarRotationPeriod();
        if (avatarRotationPeriod != null) {
            // The period is a raw Long, while AvatarRotationStart just above is a Date stored as
            // milliseconds.
            stmt.bindLong(24, avatarRotationPeriod);
        }
 
        String avatarsList = entity.getAvatarsList();
        if (avatarsList != null) {
            stmt.bindString(25, avatarsList);
        }
 
        Boolean isVerified = entity.getIsVerified();
        if (isVerified != null) {
            // Index 26 is the last of the 26 columns, matching ordinal 25 and offset + 25 in
            // readEntity.
            stmt.bindLong(26, isVerified ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Argument order is the column order of createTable and the Properties ordinals.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // rawId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phoneNumber
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // email
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // birthday
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // status
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // avatarUrl
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isMe
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isBubbleContact
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isVip
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isBlocked
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isInPhoneBook
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // isSubscribed
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // lastBirthdayNotif
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // lastServerUpdate
            cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)), // lastOnline
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // isOnline
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // publicKey
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // userHash
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // isExcludeMute
            cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)), // avatarRotationStart
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // avatarRotationPeriod
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // avatarsList
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0 // isVerified
        );
        // Every index is relative to offset: 0 for a plain CONTACT row, 7 when
        // CallDao.loadCurrentDeep reads the joined contact after the 7 Call columns, so the
        // contact id then comes from cursor column 7.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Fills an existing Contact field by field; a NULL column sets the field to null instead
        // of keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRawId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhoneNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBirthday(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAvatarUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // A stored 1 or any other non-zero value reads back as true, 0 as false and NULL as null.
        entity.setIsMe(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIsBubbleContact(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsVip(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsBlocked(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsInPhoneBook(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setIsSubscribed(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        // getInt matches the Integer field; lastServerUpdate below uses getLong for its Long.
        entity.setLastBirthdayNotif(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setLastServerUpdate(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        // Dates are rebuilt from milliseconds, so a stored 86400000 becomes the Date one day after
        // the epoch.
        entity.setLastOnline(cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)));
        entity.setIsOnline(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setPublicKey(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setUserHash(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setIsExcludeMute(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setAvatarRotationStart(cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)));
        entity.setAvatarRotationPeriod(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setAvatarsList(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setIsVerified(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        // Receives the SQLite row id of the insert, which for an INTEGER PRIMARY KEY is the _id
        // itself; when the entity already had an id, the same value comes back.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Contact entity) {
        // Returns null both for a null entity and for an entity whose id has not been set yet.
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
    
}
