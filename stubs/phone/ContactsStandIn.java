/*
 * Stands in for the phone's contacts provider (authority com.android.contacts): keeps raw contacts
 * and their data rows in an SQLite database, so that a registration made through
 * ContentResolver.applyBatch (back references included), insert or query can be stored, listed and
 * counted by account. Only the raw_contacts and data tables are served; a column the app writes is
 * added to its table on first use.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

public class ContactsStandIn extends ContentProvider {
    private static final UriMatcher TABLES = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] NAMES = {"raw_contacts", "data"};
    static {
        TABLES.addURI(ContactsContract.AUTHORITY, "raw_contacts", 0);
        TABLES.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", 0);
        TABLES.addURI(ContactsContract.AUTHORITY, "data", 1);
        TABLES.addURI(ContactsContract.AUTHORITY, "data/#", 1);
    }
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT)");
        return true;
    }

    /** The table of the uri, or an exception for a uri that is not served. */
    private String table(Uri uri) {
        int t = TABLES.match(uri);
        if (t < 0) {
            throw new IllegalArgumentException("not served by the contacts stand-in: " + uri);
        }
        return NAMES[t];
    }

    /** The selection narrowed to the row id of a uri that ends in one. */
    private String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String id = "_id=" + last;
        return selection == null || selection.isEmpty() ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
        long id = db.insertOrThrow(table, null, values);
        if (table.equals("raw_contacts")) {
            // each raw contact forms its own aggregate contact
            db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", new Object[] {id});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table), id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
