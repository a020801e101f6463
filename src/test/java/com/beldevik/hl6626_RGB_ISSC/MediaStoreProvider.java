/*
 * Serves audio rows to the app's media store queries, holding them in a static list that tests
 * fill and edit before launch.
 */
package com.beldevik.hl6626_RGB_ISSC;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The phone's media store for the tests: the rows given, each a map of column to value,
 * answered for the projection asked and kept only when their MIME type is among the selection's
 * arguments.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Being static, the rows are seen by every provider instance, and tests change entries in
     * place, for example by removing a column.
     */
    public static List<Map<String, Object>> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Columns follow the caller's projection, and a column missing from a row's map comes back
        // as null. Null args return every row; otherwise a row is kept only if its MIME type
        // equals one of the args, so {"audio/mpeg"} keeps only rows of that type. The selection
        // text and the order are ignored.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            if (args != null && !Arrays.asList(args).contains(row.get(MediaStore.Audio.Media.MIME_TYPE)))
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
