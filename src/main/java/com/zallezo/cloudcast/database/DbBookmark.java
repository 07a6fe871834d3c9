/*
 * Stores bookmarks as rows and keeps each bookmark's icon as a PNG file in app-private storage,
 * with the file name held in the iconFile column. saveBookmark picks insert or update from the
 * item's id. The delete paths remove icon files before the rows, using the file names carried by
 * the MediaItem objects passed in. Callers must call open() first, because every method uses the
 * db handle from DbBase.
 */
package com.zallezo.cloudcast.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.zallezo.cloudcast.MediaItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbBookmark extends DbBase {

    private Context context;

    public DbBookmark(Context context) {
        super(context);
        this.context = context;
    }

    private void insertBookmark(MediaItem b) {
        saveIcon(b);
        String sql = "insert into bookmark (name, adrs, iconFile) values ("
                + quote(b.getTitle()) + separator
                + quote(b.getUrl()) + separator
                + quote(b.getFileName()) + ")";
        db.execSQL(sql);
    }

    /**
     * The file name comes from the current time in milliseconds plus ".png". The quality value 90
     * is ignored because PNG is lossless. If writing fails, the error is logged and the item's
     * file name is left unchanged, so callers then store whatever name it already had.
     */
    private void saveIcon(MediaItem b) {
        if (b.getIcon() != null) {
            try {
                Date now = new Date();
                String fileName = String.valueOf(now.getTime()) + ".png";
                FileOutputStream f = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                b.getIcon().compress(Bitmap.CompressFormat.PNG, 90, f);
                f.close();
                b.setFileName(fileName);
            } catch (Exception e) {
                Log.e("CLOUDCAST", "DbBookmark.insertBookmark", e);
            }
        }
    }

    // The stored icon is removed on every update
    private void updateBookmark(MediaItem b) {
        // The column is set to SQL NULL because concatenating Java null writes the text null; a
        // new icon can be attached afterwards through updateIcon.
        deleteIcon(b);
        String sql = "update bookmark set "
                + "name=" + quote(b.getTitle()) + ", "
                + "adrs=" + quote(b.getUrl()) + ", "
                + "iconFile=" + null
                + " where id=" + b.getId();
        db.execSQL(sql);
    }

    private void deleteIcon(MediaItem b) {
        if (b.getFileName() != null) {
            context.deleteFile(b.getFileName());
        }
    }

    public void saveBookmark(MediaItem b) {
        // An id of -1 marks an item that has no row yet.
        if (b.getId() == -1) {
            insertBookmark(b);
        } else {
            updateBookmark(b);
        }
    }

    /**
     * Icon files are removed only for the items passed in, while the SQL removes every bookmark
     * row whatever the list holds.
     */
    public void clearBookmarks(List<MediaItem> bookmarks) {
        for (MediaItem b : bookmarks) {
            deleteIcon(b);
        }
        String sql = "delete from bookmark";
        db.execSQL(sql);
    }

    public List<MediaItem> getBookmarks() {
        List<MediaItem> list = new ArrayList<>();
        String sql = "select * from bookmark order by name";
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                // select * returns columns in creation order (id, name, adrs, iconFile), which is
                // the order the constructor reads them by position.
                MediaItem b = new MediaItem(cur.getInt(0), cur.getString(1), cur.getString(2), cur.getString(3));
                list.add(b);
                cur.moveToNext();
            }
        }
        cur.close();
        return list;
    }

    /**
     * Writes a new icon file first, then stores its name. If the icon is null or writing fails,
     * the item's existing file name is stored instead.
     */
    public void updateIcon(MediaItem b) {
        saveIcon(b);
        String sql = "update bookmark set "
                + "iconFile=" + quote(b.getFileName())
                + " where id=" + b.getId();
        db.execSQL(sql);
    }

    public void deleteBookmark(MediaItem b) {
        deleteIcon(b);
        db.execSQL("delete from bookmark where id =" + b.getId());
    }

}
