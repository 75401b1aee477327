/*
 * Stands in for the phone's media store (authority media) as an app targeting API 28 sees it:
 * keeps the image records the app inserts, with the file path (_data) it gives, in an SQLite
 * table, so that a saved picture can be found, updated and counted. Robolectric's own media
 * provider refuses the _data column. Only the external images are served; a column the app writes
 * is added to the table on first use.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Set;

public class MediaStandIn extends ContentProvider {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return true;
    }

    /** The selection narrowed to the row id of a uri that ends in one; other uris are not served. */
    private String where(Uri uri, String selection) {
        if (!uri.getPath().startsWith(IMAGES.getPath())) {
            throw new IllegalArgumentException("not served by the media stand-in: " + uri);
        }
        String last = uri.getLastPathSegment();
        if (!last.matches("\\d+")) {
            return selection;
        }
        String id = "_id=" + last;
        return selection == null || selection.isEmpty() ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(images)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE images ADD COLUMN " + key);
            }
        }
        long id = db.insertOrThrow("images", null, values);
        return ContentUris.withAppendedId(IMAGES, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
