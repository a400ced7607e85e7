/*
 * Opens the app's SQLite database and brings an older schema up to date one version at a time.
 * onCreate builds every table in one call through DaoMaster. onUpgrade walks each version after
 * the stored one up to the target and hands it to upgrade, whose switch holds the SQL for that
 * single step. Some steps change tables that earlier steps create, such as the POLL and STICKER
 * columns added after steps 297 and 302, so steps must run in ascending order and each only once.
 */
package com.brivirio.messenger.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.dao.DaoMaster;

import org.slf4j.Logger;

public class ProductionDbOpenHelper extends DaoMaster.OpenHelper {

	private final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());

	public ProductionDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// DaoMaster.SCHEMA_VERSION (307) is the highest step in upgrade(). A fresh install
		// creates the current schema directly and runs no upgrade steps.
		logger.info("Creating tables for schema version {}", DaoMaster.SCHEMA_VERSION);
		DaoMaster.createAllTables(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
						  int oldVersion, int newVersion) {
		logger.info("migrating schema from version {} to {}", oldVersion, newVersion);

		// Pre-increment makes the first step oldVersion + 1 and the last newVersion: from 300 to
		// 303 it runs 301, 302 and 303. If newVersion is not above oldVersion the loop body never
		// runs.
		int version = oldVersion;
		while (++version <= newVersion) {
			logger.info("update version to {}", version);
			// Android's SQLiteOpenHelper runs onUpgrade inside a transaction, so an exception in
			// any step rolls back every step of this call and the stored version stays at
			// oldVersion.
			upgrade(db, version);
		}

	}


	private void upgrade(SQLiteDatabase db, int version) {
		// A version with no case here, such as 288, 290 or anything outside 282 to 307, falls
		// through and changes nothing.
		switch (version) {
			case 282:
				logger.info("Append contact public key");
				// SQLite's ALTER TABLE ADD COLUMN fails if the column already exists, so running a
				// step twice on the same database throws.
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'PUBLIC_KEY' TEXT;");
				break;
			case 283:
				logger.info("Rename group domain to pubsub domain");
				// REPLACE rewrites every matching substring in every BUBBLE row, not just a
				// prefix; rows without it are left as they were.
				db.execSQL("UPDATE BUBBLE SET JID = REPLACE(JID,'gc.messenger.','pubsub.messenger.');");
				break;
			case 284:
				logger.info("Append bubble wallpaper");
				db.execSQL("ALTER TABLE BUBBLE ADD COLUMN 'WALLPAPER' TEXT;");
				break;
			case 285:
				logger.info("Append preview fields to message");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'PREVIEW_IMAGE' TEXT;");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'PREVIEW_URL' TEXT;");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'PREVIEW_TITLE' TEXT;");
				break;
			case 286:
				logger.info("Append previewScanned field to message");
				// SQLite fills rows that already exist with a column's DEFAULT when the column is
				// added, so existing messages get 0 here; columns added without a default, such as
				// those in step 285, read null.
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'PREVIEW_SCANNED' INTEGER DEFAULT 0;");
				break;
			case 287:
				logger.info("Append contact user hash");
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'USER_HASH' TEXT;");
				break;
			case 289:
				logger.info("Append ATTACHMENT_OPENED field to message info");
				db.execSQL("ALTER TABLE MESSAGE_INFO ADD COLUMN 'ATTACHMENT_OPENED' INTEGER;");
				break;
			case 291:
				logger.info("Append ATTACHMENT_OPENED_EVENT_SENT field to message");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'ATTACHMENT_OPENED_EVENT_SENT' INTEGER DEFAULT 0;");
				break;
			case 292:
				logger.info("Append REMOTE_REMOVED field to message");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'REMOTE_REMOVED' INTEGER DEFAULT 0;");
				break;
			case 293:
				logger.info("Append IS_EXCLUDE_MUTE field to bubble");
				db.execSQL("ALTER TABLE BUBBLE ADD COLUMN 'IS_EXCLUDE_MUTE' INTEGER DEFAULT 0;");
				break;
			case 294:
				logger.info("Append IS_EXCLUDE_MUTE field to contact");
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'IS_EXCLUDE_MUTE' INTEGER DEFAULT 0;");
				break;
			case 295:
				logger.info("Append REPLY_STANZA_ID field to message");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'REPLY_STANZA_ID' TEXT;");
				break;
			case 296:
				logger.info("Append avatar rotation field to contact");
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'AVATAR_ROTATION_START' INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'AVATAR_ROTATION_PERIOD' INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'AVATARS_LIST' TEXT;");
				break;
			case 297:
				logger.info("Add Poll, PollAnswer, PollVoter tables");
				db.execSQL("CREATE TABLE \"POLL\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"POLL_ID\" INTEGER,\"USERNAME\" TEXT,\"GROUP_JID\" TEXT,\"TITLE\" TEXT,\"DETAILS\" TEXT,\"STATUS\" TEXT,\"DUE_DATE\" INTEGER,\"CREATED_AT\" INTEGER,\"TOTAL_VOTE_COUNT\" INTEGER,\"MULTI_ANSWERS\" INTEGER,\"CUSTOM_ANSWER\" INTEGER,\"ANONYMOUS\" INTEGER,\"PUBLISH_RESULTS\" INTEGER);");
				db.execSQL("CREATE TABLE \"POLL_ANSWER\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"ANSWER_ID\" INTEGER,\"ANSWER\" TEXT,\"TOTAL_VOTE_COUNT\" INTEGER,\"POLL_ID\" INTEGER);");
				db.execSQL("CREATE TABLE \"POLL_VOTER\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"JID\" TEXT,\"ANSWER_ID\" INTEGER);");
				break;
			case 298:
				logger.info("Append stoppedManually, hidden field to POLL ");
				// These alter the POLL table that step 297 creates, so a database must pass 297
				// before 298.
				db.execSQL("ALTER TABLE POLL ADD COLUMN 'STOPPED_MANUALLY' INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE POLL ADD COLUMN 'HIDDEN' INTEGER DEFAULT 0;");
				break;
			case 299:
				logger.info("Append preview description fields to message");
				db.execSQL("ALTER TABLE MESSAGE ADD COLUMN 'PREVIEW_DESCRIPTION' TEXT;");
				break;
			case 300:
				logger.info("Append verified fields to contacts");
				db.execSQL("ALTER TABLE CONTACT ADD COLUMN 'IS_VERIFIED' INTEGER DEFAULT 0;");
				break;
			case 301:
				logger.info("Rename attachments url");
				// Same substring REPLACE as step 283, applied to ATTACHMENT_PAYLOAD in every
				// MESSAGE row.
				db.execSQL("UPDATE MESSAGE SET ATTACHMENT_PAYLOAD = REPLACE(ATTACHMENT_PAYLOAD,'files.storage-old.example','files.storage-new.example');");
				break;
			case 302:
				logger.info("Add ApiStickerPack,Sticker tables");
				db.execSQL("CREATE TABLE \"STICKER\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"SERVER_ID\" INTEGER,\"STICKER_PACK_ID\" INTEGER,\"ICON_LINK\" TEXT,\"AUDIO_LINK\" TEXT,\"META\" TEXT,\"VERSION\" INTEGER);");
				db.execSQL("CREATE TABLE \"STICKER_PACK\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"SERVER_ID\" INTEGER,\"TITLE\" TEXT,\"DESCRIPTION\" TEXT,\"ICON_LINK\" TEXT,\"BANNER_ICON_LINK\" TEXT,\"PRICE\" TEXT,\"META\" TEXT,\"IS_PAYED\" INTEGER,\"IS_NEW\" INTEGER,\"IS_FEATURED\" INTEGER);");
				break;
			case 303:
				logger.info("Append PRIORITY field to STICKER ");
				// STICKER and STICKER_PACK exist only from step 302, which this step and the next
				// depend on.
				db.execSQL("ALTER TABLE STICKER ADD COLUMN 'PRIORITY' INTEGER DEFAULT 0;");
				break;
			case 304:
				logger.info("Append IS_VISIBLE field to STICKER_PACK ");
				db.execSQL("ALTER TABLE STICKER_PACK ADD COLUMN 'IS_VISIBLE' INTEGER DEFAULT 0;");
				break;
			case 305:
				logger.info("Add call table");
				// CALL_ID is NOT NULL UNIQUE, so inserting a second call with the same id, or with
				// none, fails.
				db.execSQL("CREATE TABLE \"CALL\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"CONTACT_ID\" INTEGER,\"CALL_ID\" TEXT NOT NULL UNIQUE ,\"INITIATOR\" INTEGER,\"START\" INTEGER,\"END\" INTEGER,\"STATUS\" INTEGER);");
				break;
			case 306:
				logger.info("Append keys");
				db.execSQL("ALTER TABLE BUBBLE ADD COLUMN 'KEY' TEXT;");
				db.execSQL("ALTER TABLE BUBBLE_MEMBER ADD COLUMN 'KEY' TEXT;");
				// DEFAULT 1, unlike the other flags, so members that existed before this step
				// start with MARK_FOR_SEND set to 1.
				db.execSQL("ALTER TABLE BUBBLE_MEMBER ADD COLUMN 'MARK_FOR_SEND' INTEGER DEFAULT 1;");
				break;
			case 307:
				logger.info("Add unsent receipts table");
				// Column layout matches the fields of UnsentReceipt in order, from JID_FROM to
				// DECRYPT_ERROR_DETAILS.
				db.execSQL("CREATE TABLE \"UNSENT_RECEIPT\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"JID_FROM\" TEXT,\"STANZA_ID\" TEXT,\"ATTEMPTS\" INTEGER,\"SEND_DECRYPT_STATUS_EXTENSION\" INTEGER,\"ENCRYPTED\" INTEGER,\"DECRYPTED\" INTEGER,\"DECRYPT_ERROR\" TEXT,\"DECRYPT_ERROR_DETAILS\" TEXT);");
				break;
		}
	}
}
