/*
 * Test code calls register() first, then fills the audio and image row lists. The app's
 * ContentResolver calls then reach query() and openFile(). Audio queries return every audio row,
 * whatever the selection. Image queries filter either by the id in the URI or by a LIKE match on
 * the display name. openFile reuses that id lookup to find the file's path.
 */
package com.music.player.aj;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's MediaStore content provider: answers the audio and image queries of
 * the app from rows that a test gives, with a new cursor on each query, and serves image files.
 */
class FakeMediaStore extends ContentProvider {

    /**
     * Rows are {title, path, isMusic} in the order query() declares its columns; a row whose
     * isMusic is "0" is returned like any other.
     */
    private final List<String[]> audio = new ArrayList<>();
    private final List<String[]> images = new ArrayList<>();

    /**
     * Must run before the app queries: attachInfo sets the provider's context and authority, and
     * registerProviderInternal routes MediaStore URIs to this new, empty instance.
     */
    static FakeMediaStore register() {
        FakeMediaStore store = new FakeMediaStore();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    void addAudio(String title, String path, String isMusic) {
        audio.add(new String[]{title, path, isMusic});
    }

    /** Returns the content URI of the new image row, as a picker hands it back. */
    Uri addImage(String displayName, File file) {
        // Ids are 1-based and taken before the add: with two images stored, the new row gets id
        // "3". The URI is built from the grown size, 3, so its last segment matches that id.
        images.add(new String[]{String.valueOf(images.size() + 1), displayName, file.getPath()});
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every other URI, including a single-image URI with an id, falls through to the image
        // table.
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC});
            for (String[] row : audio) cursor.addRow(row);
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA});
        // A URI with an id matches one row by its last path segment. The bare collection URI lists
        // all images, or with any non-null selection only those whose name is LIKE args[0].
        boolean byId = !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        for (String[] row : images) {
            if (byId ? row[0].equals(uri.getLastPathSegment()) : selection == null || like(row[1], args[0])) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    /** SQL's LIKE, case-insensitive, with % and _ as wildcards. */
    private static boolean like(String value, String pattern) {
        // String.matches needs the whole value to match, so "beach%" becomes (?i) then each quoted
        // letter then .*, which matches "Beach.png".
        StringBuilder regex = new StringBuilder("(?i)");
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return value.matches(regex.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Column 2 is the path; no matching row gives FileNotFoundException, the file always opens
        // read-only whatever mode asks, and the cursor closes when the try block ends.
        try (Cursor cursor = query(uri, null, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(2)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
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
