package standin;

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
import java.util.List;

/**
 * Stand-in for the system media provider (MediaStore, authority "media"), which Robolectric
 * lacks. Covers what Android asks of it for the app: when the app hands another app a file:// URI
 * to write (a camera's EXTRA_OUTPUT; the app targets an API below 30), Android scans the file
 * ("scan_file"), and the other app finds the file to write by the content URI it gets.
 */
public class MediaProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;

    /**
     * The paths of the files scanned; a file's id is its index + 1.
     */
    private final List<String> files = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * "scan_file" with a path: the file's content URI among the images, as EXTRA_STREAM.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        if (!files.contains(arg)) {
            files.add(arg);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.indexOf(arg) + 1));
        return out;
    }

    /**
     * A scanned file's path (column _data), whatever the projection; no row for an unknown one.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index >= 0 && index < files.size()) {
            cursor.addRow(new Object[] {files.get(index)});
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
