/*
 * Part of the host stand-in: the device's media store. Robolectric has none, so this provider
 * serves MediaStore's images table from the image files on the device's external storage, as the
 * media scanner would have indexed them: _id (in the order files were first seen), _data, width,
 * height, date_added, mime_type; "_id > N" selections and date_added sorting are honoured.
 */
package com.galmetix.stub.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers image-table queries from a path-to-id map that each query and scan_file call rebuilds by
 * walking external storage; ids start at 1 in discovery order and stay fixed.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "_data", "width", "height", "date_added", "mime_type"};
    private static final Pattern AFTER_ID = Pattern.compile("_id\\s*>\\s*(\\d+)");
    private final Map<String, Long> ids = new LinkedHashMap<String, Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        index(Environment.getExternalStorageDirectory());
        long after = -1;
        // Only an "_id > N" clause is read and selectionArgs are ignored, whereas the platform
        // media store applies the full SQL selection.
        Matcher m = selection == null ? null : AFTER_ID.matcher(selection);
        if (m != null && m.find()) {
            after = Long.parseLong(m.group(1));
        }
        long only = -1;
        try {
            only = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            // the whole table
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Map.Entry<String, Long> entry : ids.entrySet()) {
            File file = new File(entry.getKey());
            if ((!file.exists() && only < 0) || entry.getValue() <= after || (only >= 0 && entry.getValue() != only)) {
                continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            rows.add(new Object[]{entry.getValue(), file.getPath(), options.outWidth, options.outHeight,
                    file.lastModified() / 1000, file.getName().endsWith(".png") ? "image/png" : "image/jpeg"});
        }
        if (sortOrder != null && sortOrder.endsWith("desc")) {
            java.util.Collections.reverse(rows);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The media scanner's "scan_file" call: indexes the file and answers its content uri. */
    @Override
    public synchronized android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
        android.os.Bundle out = new android.os.Bundle();
        if ("scan_file".equals(method) && arg != null) {
            index(Environment.getExternalStorageDirectory());
            ids.putIfAbsent(arg, (long) ids.size() + 1);
            out.putParcelable(android.content.Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ids.get(arg)));
        }
        return out;
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                index(file);
            } else if ((name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) && !ids.containsKey(file.getPath())) {
                ids.put(file.getPath(), (long) ids.size() + 1);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives image/jpeg here, unlike the platform, which answers dir or item types.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored, unlike the platform provider, which inserts rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
