// Stand-in for the device's contacts provider (authority com.android.contacts), a host that the JVM
// does not have. Written from the app's queries and writes: raw_contacts, data, data/phones, contacts, settings
// (the tables and columns that the app uses). The test host registers it; a run adds
// people to it as a person adds them in the phone's contacts app.
package host.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * One table of data rows (a phone number, a name, ...) keyed by raw contact; every raw contact is its
 * own contact. The phone and data views carry the contact's display name, taken from its name row.
 */
public class PhoneBookProvider extends ContentProvider {

    /**
     * The display name is only the name row's data1, null without one, where the real provider
     * falls back to other data such as a phone number.
     */
    private static final String DATA_VIEW = "(SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
            + " d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3,"
            + " r.account_type AS account_type, r.account_name AS account_name,"
            + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
            + " FROM data d LEFT JOIN raw_contacts r ON r._id = d.raw_contact_id)";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE settings (account_type TEXT, account_name TEXT, ungrouped_visible INTEGER)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    /** The table or view that a content URI names. */
    private static String tableOf(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/raw_contacts")) {
            return "raw_contacts";
        } else if (path.startsWith("/settings")) {
            return "settings";
        } else if (path.startsWith("/data/phones")) {
            return "(SELECT * FROM " + DATA_VIEW + " WHERE mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";
        } else if (path.startsWith("/data")) {
            return DATA_VIEW;
        } else if (path.startsWith("/contacts")) {
            return "(SELECT contact_id AS _id, MAX(display_name) AS display_name FROM " + DATA_VIEW + " GROUP BY contact_id)";
        }
        throw new IllegalArgumentException("unknown contacts URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        if (uri.getPathSegments().size() == 2 && uri.getLastPathSegment().matches("\\d+")) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        if (!table.equals("raw_contacts") && !table.equals("settings")) {
            table = "data";
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table, "_id", values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting a raw contact removes only its row, so its data rows stay in the data and phone
        // views, which the real provider hides; every other URI deletes from the data table.
        return mDb.delete(tableOf(uri).equals("raw_contacts") ? "raw_contacts" : "data", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(tableOf(uri).equals("raw_contacts") ? "raw_contacts" : "data", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the real provider, which gives each URI's MIME type.
        return null;
    }
}
