/*
 * Keeps a SQLite table, hiddenfiles, of hidden entries and performs the renames that hide and
 * restore them on disk, keeping the MediaStore in step. A file is hidden by appending .hidden to
 * its path and writing a row holding both paths. A folder gets a row whose two paths match, and
 * the files inside it are renamed one by one with no rows of their own. Restoring reverses the
 * rename, drops the row and rescans the path so the scanner lists it again. All state is static:
 * an instance must be constructed and open() called before any method that touches the database.
 */
package com.alpha.filehider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class HfilesDS {

    /**
     * Shared by every instance and static method; it stays null until open() runs.
     */
    private static SQLiteDatabase db;
    private static SqliteHelper dbHelper;
    /**
     * Read by index in getHFile, getHfiles and getHfolders: 0 id, 1 name, 2 hidden path, 3
     * original path, 4 folder flag.
     */
    private static String[] allColumns = {"_id", "name", "hidden_path", "orginal_path", "is_folder"};
    public static final String HIDDEN_EXT = ".hidden";
    /**
     * Counts files renamed by hideFileRecursive across all calls; nothing here resets it.
     */
    public static int hideCount = 0;

    public HfilesDS(Context context) {
        // Each construction replaces the shared helper, so open() and close() act on the latest
        // one.
        dbHelper = new SqliteHelper(context);
    }

    public void open() throws SQLException {
        // Reuses a connection that is still open, so repeated calls don't open a second one.
        if (db == null || !db.isOpen())
            db = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database it handed out; the static db then reports not
        // open, and the next open() reopens it.
        dbHelper.close();
    }

    public static void hideFolder(File f, Context mContext) {
        long result = -1;
        ContentValues values = new ContentValues();

        values.put("name", f.getName());
        values.put("orginal_path", f.getAbsolutePath());
        // The folder itself is never renamed, so its hidden path is its real path.
        values.put("hidden_path", f.getAbsolutePath());
        values.put("is_folder", 1);
        try {
            result = db.insert("hiddenfiles", null, values);
            // insert returns -1 on failure, and then no file inside the folder is touched.
            if (result > -1)
                hideFileRecursive(f, mContext);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideFileRecursive(File root, Context mContext) {

        // Depth-first over the tree: every file at any depth gets .hidden appended, while folders
        // keep their names.
        for (File file : root.listFiles()) {
            if (file.isDirectory()) {
                hideFileRecursive(file, mContext);
            } else {
                if (renameFileToHide(file)) {
                    hideCount++;
                    // The MediaStore lookup uses the path before the rename, which is where the
                    // scanner had the file listed.
                    removeFromMediaStore(file.getAbsolutePath(), mContext);
                }
            }
        }
    }

    public static boolean hideFile(File f, Context mContext) {

        long result = -1;
        ContentValues values = new ContentValues();

        values.put("name", f.getName());
        values.put("orginal_path", f.getAbsolutePath());
        // Path plus .hidden; a path already ending in .hidden is kept as it is (see getHpath).
        values.put("hidden_path", getHpath(f.getAbsolutePath()));
        values.put("is_folder", 0);
        // The row is written only after the rename succeeds; if it can't be written, the file
        // gets its name back.
        if (renameFile(f)) {
            try {
                // A conflicting row is replaced rather than rejected.
                result = db.insertWithOnConflict("hiddenfiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (result > -1) {
                    removeFromMediaStore(f.getAbsolutePath(), mContext);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // f still names the original path, because a File object doesn't change when the file
            // it names is renamed.
            if (result < 0) new File(getHpath(f.getAbsolutePath())).renameTo(f);
        }
        return false;
    }

    public static void removeAllForHiddenPath(String filename, Context mcontext) {

        int fileId = -1;
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE};

        // Picks the images, video or audio table from the extension, then deletes every row whose
        // data path equals the hidden form of filename. For example, /sd/a.jpg removes image rows
        // with data /sd/a.jpg.hidden. Nothing happens when the extension maps to no media type.
        Uri uri = getMediaUri(filename);

        if (uri != null) {
            String query_where = MediaStore.Images.Media.DATA + "=?";
            Cursor cursor = mcontext.getContentResolver().query(uri, projection,
                    query_where, new String[]{getHpath(filename)}, null);
            if (cursor != null) {
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // runs zero times.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    fileId = cursor.getInt(0);
                    Uri itemUri = ContentUris.withAppendedId(uri, fileId);
                    mcontext.getContentResolver().delete(itemUri, null, null);
                    cursor.moveToNext();
                }
                cursor.close();
            } else {

                Log.i("removeAllForHiddenPath", "Cursor null");
            }
        } else {
            Log.i("removeAllForHiddenPath", "Uri null");
        }
    }


    public static void removeFromMediaStore(String path, Context cntx) {

        // Removes the single MediaStore entry for this path, via rescanDeleted.
        rescanDeleted(path, cntx);
    }

    public static void rescan(String path, Context cntx) {

        // Only image and video paths are scanned; audio and all other paths are skipped.
        if (!isMedia(path)) return;
        // ICE_CREAM_SANDWICH is API level 14; older systems get the scan-file broadcast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(cntx, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {

                public void onScanCompleted(String path, Uri uri) {

                    Log.i("onScanCompleted", path);
                }
            });
        } else {
            cntx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }


    public static void rescanDeleted(String path, Context ctx) {

        if (!isMedia(path)) return;
        // The scan is asynchronous, so the lookup and delete below don't wait for it.
        rescan(path, ctx);
        try {
            // A media path that is not an image is handled as video, since isMedia lets through
            // only those two.
            if (isImage(path)) {
                String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
                String selection = MediaStore.Images.ImageColumns.DATA + " = ?";
                String[] selectArg = {path};
                ContentResolver resolver = ctx.getContentResolver();
                Cursor imagecursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectArg, null);
                // Only the first matching row is deleted.
                if (imagecursor.moveToFirst()) {
                    long id = imagecursor.getLong(imagecursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                    resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
                }
                imagecursor.close();
            } else {
                String[] projection = new String[]
                        {MediaStore.Video.VideoColumns._ID};

                String selection =
                        MediaStore.Video.VideoColumns.DATA + " = ?";

                String[] selectArg = {path};

                ContentResolver resolver = ctx.getContentResolver();

                Cursor videocursor =
                        resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                selectArg,
                                null);


                if (videocursor.moveToFirst()) {
                    long id = videocursor.getLong(
                            videocursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
                    resolver.delete(
                            ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                            null,
                            null);
                }
                videocursor.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the id of the first MediaStore row whose data path equals filename. Returns -1 when
     * the type has no table, no cursor comes back, or nothing matches.
     */
    public static int getMediaId(String filename, Context mContext) {
        String[] projection = {MediaStore.Images.Media._ID};
        Uri uri = getMediaUri(filename);
        int id = -1;
        if (uri != null) {
            String query_where = MediaStore.Images.Media.DATA + "=?";
            Cursor cursor = mContext.getContentResolver().query(uri, projection,
                    query_where, new String[]{filename}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) id = cursor.getInt(0);
                cursor.close();
            }
        }
        return id;
    }

    /**
     * The table is chosen by the prefix of the lower-cased MIME type from getMimeType; a null type
     * or any other prefix gives null.
     */
    public static Uri getMediaUri(String filename) {
        String mime_type = getMimeType(filename);
        if (mime_type == null) return null;
        if (mime_type.startsWith("video")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (mime_type.startsWith("audio")) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        if (mime_type.startsWith("image")) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return null;
    }

    public static boolean haveThumbnail(String filename) {
        String mime_type = getMimeType(filename);
        if (mime_type == null) return false;
        if (mime_type.startsWith("image") || mime_type.startsWith("video")) {
            return true;
        }
        return false;
    }

    public static boolean isImage(String filename) {
        String mime_type = getMimeType(filename);
        if (mime_type == null) return false;
        if (mime_type.startsWith("image")) {
            return true;
        }
        return false;
    }

    public static boolean isVideo(String filename) {
        String mime_type = getMimeType(filename);
        if (mime_type == null) return false;
        if (mime_type.startsWith("video")) {
            return true;
        }
        return false;
    }


    public static String getMimeType(String filename) {
        // posSuffix is the first dot anywhere in the string, but the suffix is cut from the last
        // dot and put on a fixed base name. For example, /sd/photo.png becomes someFile.png and
        // /sd/a.jpg.hidden becomes someFile.hidden. With no dot, or only a leading one, the bare
        // base name is used.
        String fileName4Mime = "someFile";
        int posSuffix = filename.indexOf('.');
        if (posSuffix > 0) {
            fileName4Mime = fileName4Mime + filename.substring(filename.lastIndexOf('.'));
        }
        String mimeType = null;
        try {
            mimeType = URLConnection.guessContentTypeFromName(fileName4Mime);
        } catch (Exception e) {
            // ignore exception
        }

        if (mimeType != null) {
            // Lower-cased so the startsWith checks in the type helpers match.
            return mimeType.toLowerCase();
        } else {
            return null;
        }
    }

    public static boolean isMedia(String filename) {

        return isImage(filename) || isVideo(filename);
    }

    static boolean renameFile(File file) {

        // Names without a dot are refused, so hideFile returns false for them before any row is
        // written.
        if (file.getName().indexOf('.') < 0) return false;
        return file.renameTo(new File(getHpath(file.getAbsolutePath())));
    }

    static boolean renameFileToHide(File file) {
        // Always appends .hidden, unlike getHpath, so a name already ending in .hidden gets it
        // twice.
        return file.renameTo(new File(file.getAbsolutePath() + HIDDEN_EXT));
    }

    public static boolean renameHFile(File file) {
        // Cuts the ".hidden" at the end of the name, unless a file already stands at that path.
        if (!file.getName().endsWith(HIDDEN_EXT) || new File(getFileNameWithoutHExt(file)).exists()) return false;
        return file.renameTo(new File(getFileNameWithoutHExt(file)));
    }

    public static String getFileNameWithoutHExt(File file) {
        // Tests the name for .hidden anywhere but cuts the full path at its last occurrence; for
        // example, /sd/a.jpg.hidden gives /sd/a.jpg.
        if (file.getName().indexOf(HIDDEN_EXT) < 0) return file.getAbsolutePath();
        return file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(HIDDEN_EXT));
    }

    static String getHpath(String path) {
        // Idempotent: /sd/a.jpg and /sd/a.jpg.hidden both give /sd/a.jpg.hidden.
        return path.endsWith(HIDDEN_EXT) ? path : path + HIDDEN_EXT;
    }


    public static void unHideFile(int id, Context ctx) {
        HFile file = getHFile(id);
        if (file != null) {
            try {
                File hidden_file = new File(file.gethPath());
                // If the hidden copy is gone, the row is still removed. If a file already stands at
                // the original path or the rename back fails, the hidden copy and its row stay.
                if (hidden_file.exists()) {

                    if (new File(file.getOriginalPath()).exists() || !hidden_file.renameTo(new File(file.getOriginalPath()))) return;

                }
                deleteHFileFromDb(id);
                // Only image and video paths are put back into the MediaStore by this rescan.
                rescan(file.getOriginalPath(), ctx);
            } catch (Exception ex) {
            }
        }
    }

    public static void unHideFolder(int id, Context ctx) {
        HFile file = getHFile(id);
        if (file != null && file.isFolder()) {
            try {
                File hidden_folder = new File(file.gethPath());
                // The row is removed first, then each file inside ending in .hidden is renamed
                // back. A file whose plain name is already taken, or whose rename fails, keeps its
                // .hidden name.
                deleteHFileFromDb(id);
                unhideFolderRecursively(hidden_folder, ctx);
            } catch (Exception ex) {
            }
        }
    }

    public static void unhideFolderRecursively(File root, Context ctx) {
        for (File file : root.listFiles()) {
            if (file.isDirectory()) {
                unhideFolderRecursively(file, ctx);
            } else {
                if (renameHFile(file))
                    rescan(getFileNameWithoutHExt(file), ctx);
            }
        }
    }

    public static void deleteHFileFromDb(int id) {
        try {
            // id is an int, so the concatenated where clause holds only digits.
            db.delete("hiddenfiles", "_id = " + id, null);
        } catch (Exception ex) {
        }
    }

    public static void deleteHFile(int id) {
        HFile h = getHFile(id);
        if (h == null) return;
        // Removes the hidden copy on disk, not just the record. The record stays while the copy
        // is still there, as a folder with files in it is.
        File hidden = new File(h.gethPath());
        // The exists check still lets the row go when the hidden copy was already missing.
        if (!hidden.delete() && hidden.exists()) return;
        deleteHFileFromDb(id);
    }

    static HFile getHFile(int id) {
        // Returns null when no row has this id.
        Cursor cursor = db.query("hiddenfiles", allColumns, "_id = " + id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            HFile h = new HFile();
            h.setId(cursor.getInt(0));
            h.setName(cursor.getString(1));
            h.sethPath(cursor.getString(2));
            h.setOriginalPath(cursor.getString(3));
            h.setFolder(cursor.getInt(4) == 1);
            cursor.close();
            return h;
        }
        if (cursor != null) cursor.close();
        return null;
    }


    static boolean isHFileExist(String path) {
        // Looks up by the hidden form of path, quoted by sqlEscapeString; for example, /sd/a.jpg
        // matches a row with hidden_path /sd/a.jpg.hidden.
        Cursor cursor = db.query("hiddenfiles", allColumns, "hidden_path=" + DatabaseUtils.sqlEscapeString(getHpath(path)), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) return true;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    static boolean isHFolderExists(String name) {
        // Matches on the name column alone, so any file or folder row with that name counts,
        // whatever its path.
        Cursor cursor = db.query("hiddenfiles", allColumns, "name = ?", new String[]{name}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) return true;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    static boolean isHFolderExists(File folder) {
        // Matches the exact original path of any row, file or folder.
        Cursor cursor = db.query("hiddenfiles", allColumns, "orginal_path = ?", new String[]{folder.getAbsolutePath()}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) return true;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static ArrayList<HFile> getHfiles() {
        ArrayList<HFile> hfiles = new ArrayList<>();
        Cursor cursor = db.query("hiddenfiles", allColumns, null, null, null, null, null);
        // Reads the whole table; on an empty table moveToFirst leaves the cursor after the last
        // row and the loop is skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            HFile h = new HFile();
            h.setId(cursor.getInt(0));
            h.setName(cursor.getString(1));
            h.sethPath(cursor.getString(2));
            h.setOriginalPath(cursor.getString(3));
            h.setFolder(cursor.getInt(4) == 1);
            hfiles.add(h);
            cursor.moveToNext();
        }
        cursor.close();
        return hfiles;
    }

    public static ArrayList<String> getHfolders() {
        ArrayList<String> hfiles = new ArrayList<>();
        Cursor cursor = db.query("hiddenfiles", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Keeps folder rows only; the strings returned are hidden paths, which for folders
            // equal their original paths.
            if (cursor.getInt(4) == 1)
                hfiles.add(cursor.getString(2));
            cursor.moveToNext();
        }
        cursor.close();
        return hfiles;
    }

}
