/*
 * Persists download items as rows of one SQLite table, with name as the primary key, and wraps
 * each operation in an RxJava Single or Completable built with fromCallable or fromAction.
 * toValues and query are the two mappings between a DownloadItem and a row. Writes that replace a
 * whole row go through toValues, while updateSize and markCompleted touch only their own columns.
 * Status 1 marks a completed download: markCompleted sets it and deleteAll removes only those
 * rows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The downloads table in SQLite. Records are found by name. Every operation runs when it is
 * subscribed to, on the subscriber's thread.
 */
@Singleton
public class DownloadRepository extends SQLiteOpenHelper {
    public static final String TABLE = "downloads";

    @Inject
    public DownloadRepository(Context context) {
        // The database file is downloads.db at version 1; SQLiteOpenHelper calls onUpgrade only
        // when this number rises.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because name is the primary key, a second row with the same name cannot be inserted.
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, id INTEGER, extension TEXT,"
                + " path TEXT, url TEXT, source TEXT, type INTEGER, size TEXT, size_text TEXT,"
                + " total_size INTEGER, offset INTEGER, status INTEGER, timeout INTEGER, start_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills every column from the item and is the inverse of the row reading in query, where
     * source, type, size_text and offset come back through setFileUrl, setFileType, setSizeText
     * and setProgress.
     */
    public ContentValues toValues(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("id", item.getId());
        values.put("extension", item.getExtension());
        values.put("path", item.getPath());
        values.put("url", item.getUrl());
        values.put("source", item.getSource());
        values.put("type", item.getType());
        values.put("size", item.getSize());
        values.put("size_text", item.getTotalSizeText());
        values.put("total_size", item.getTotalSize());
        values.put("offset", item.getOffset());
        values.put("status", item.getStatus());
        values.put("timeout", item.timeout);
        values.put("start_time", item.getStartTime());
        return values;
    }

    /**
     * Emits false when a record of that name already exists.
     */
    public Single<Boolean> insert(final DownloadItem item) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be added, for
        // example because the name clashes.
        return Single.fromCallable(() -> getWritableDatabase().insert(TABLE, null, toValues(item)) != -1);
    }

    public Completable update(final DownloadItem item) {
        // Same as renameItem with the current name, so the row is matched by the name the item has
        // now; to change the name, call renameItem with the previous one.
        return renameItem(item, item.getName());
    }

    public Completable updateSize(final DownloadItem item) {
        // Only total_size and size_text are written; every other stored column keeps its value.
        return Completable.fromAction(() -> {
            ContentValues values = new ContentValues();
            values.put("total_size", item.getTotalSize());
            values.put("size_text", item.getTotalSizeText());
            getWritableDatabase().update(TABLE, values, "name = ?", new String[]{item.getName()});
        });
    }

    public Completable markCompleted(final DownloadItem item) {
        return Completable.fromAction(() -> {
            ContentValues values = new ContentValues();
            // 1 is the completed status that deleteAll later removes.
            values.put("status", 1);
            getWritableDatabase().update(TABLE, values, "name = ?", new String[]{item.getName()});
        });
    }

    public Completable delete(final DownloadItem item) {
        // Deleting a name that has no row completes normally and changes nothing.
        return Completable.fromAction(() -> getWritableDatabase().delete(TABLE, "name = ?", new String[]{item.getName()}));
    }

    public Completable deleteAll() {
        // Only completed rows (status 1) go; rows of unfinished downloads stay.
        return Completable.fromAction(() -> getWritableDatabase().delete(TABLE, "status = 1", null));
    }

    /**
     * Writes the item over the record stored under oldName.
     */
    public Completable renameItem(final DownloadItem item, final String oldName) {
        // Matches on oldName, so the stored key becomes the item's current name; if another row
        // already has that name, SQLite's constraint error fails the Completable.
        return Completable.fromAction(() -> getWritableDatabase().update(TABLE, toValues(item), "name = ?", new String[]{oldName}));
    }

    public Single<List<DownloadItem>> getAll() {
        // No selection and no ORDER BY, so every row comes back in no guaranteed order.
        return Single.fromCallable(() -> query(null, null));
    }

    public Single<List<DownloadItem>> search(final String text) {
        // Substring match: the text "cat" becomes the pattern %cat% and matches anywhere in the
        // name; SQLite's LIKE ignores ASCII case.
        return Single.fromCallable(() -> query("name LIKE ?", new String[]{"%" + text + "%"}));
    }

    /**
     * Runs synchronously on the caller's thread; getAll and search wrap it, and
     * DownloadTest.record calls it directly. Returns an empty list when no row matches.
     */
    public List<DownloadItem> query(String selection, String[] args) {
        List<DownloadItem> items = new ArrayList<>();
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                DownloadItem item = new DownloadItem();
                // getColumnIndexOrThrow throws if the column is missing instead of returning -1.
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                item.setExtension(cursor.getString(cursor.getColumnIndexOrThrow("extension")));
                item.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                item.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                item.setFileUrl(cursor.getString(cursor.getColumnIndexOrThrow("source")));
                item.setFileType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                item.setSize(cursor.getString(cursor.getColumnIndexOrThrow("size")));
                item.setSizeText(cursor.getString(cursor.getColumnIndexOrThrow("size_text")));
                item.setTotalSize(cursor.getLong(cursor.getColumnIndexOrThrow("total_size")));
                item.setProgress(cursor.getLong(cursor.getColumnIndexOrThrow("offset")));
                item.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                item.setTimeout(cursor.getInt(cursor.getColumnIndexOrThrow("timeout")));
                item.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")));
                items.add(item);
            }
        }
        return items;
    }
}
