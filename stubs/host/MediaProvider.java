// Host stand-in: Robolectric has no media provider. This small ContentProvider serves the "media" authority's
// audio, video and image tables (insert, query with selection, update, delete) from an in-memory SQLite database.
// The start command and the tests register it (Robolectric.setupContentProvider(MediaProvider.class, "media"));
// the app reaches it only through the platform's MediaStore API.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
            + " mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER, width INTEGER, height INTEGER)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"audio", "video", "images"}) db.execSQL("CREATE TABLE " + table + " " + COLUMNS);
        return true;
    }

    /** content://media/external/audio/media[/id] -> audio, and likewise video and images. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(1);
        if (!table.equals("audio") && !table.equals("video") && !table.equals("images")) {
            throw new IllegalArgumentException("Unknown media uri " + uri);
        }
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
