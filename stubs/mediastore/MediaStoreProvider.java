package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Stand-in for the device's media store (the ContentProvider of authority "media"), which is not
 * part of this app and which Robolectric does not have. Tests register it with
 * Robolectric.setupContentProvider. It records each scanned file under a new
 * content://media/external/images/media/<id> Uri, and answers a query of such a Uri with the
 * file's path in the DATA column; an unknown id gives no row.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String SCAN_FILE = "scan_file";

    private final ArrayList<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * MediaStore.scanFile calls this with the file's path and reads the Uri from EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE.equals(method)) {
            return null;
        }
        paths.add(arg);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size()));
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        long id = ContentUris.parseId(uri);
        if (id >= 1 && id <= paths.size()) {
            cursor.addRow(new Object[]{paths.get((int) id - 1)});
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
