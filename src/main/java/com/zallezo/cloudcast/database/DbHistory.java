/*
 * Keeps one history row per visited address, where the address acts as the key for lookups,
 * updates and deletes. saveHistory first checks for a row with the same adrs and then inserts a
 * new row or refreshes the title and visit time. Icons are written as PNG files in app-private
 * storage, and their file names are stored in iconFile. A revisit does not replace the icon, so a
 * new icon has to go through updateHistoryIcon. open() must be called before any of these methods.
 */
package com.zallezo.cloudcast.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.zallezo.cloudcast.HistoryEntry;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbHistory extends DbBase {

    private Context context;

    public DbHistory(Context context) {
        super(context);
        this.context = context;
    }

    private boolean existsInHistory(HistoryEntry h) {
        boolean res = false;
        String sql = "select id from history where adrs = ?";
        // The address is passed as a bound argument, so quotes in the URL need no escaping here.
        Cursor cur = db.rawQuery(sql, new String[]{h.getUrl()});
        res = cur.getCount() > 0;
        cur.close();
        return res;
    }

    private void insertHistory(HistoryEntry h) {
        saveHistoryIcon(h);
        String sql = "insert into history (name, adrs, iconFile, lastVisit) values ("
                + quote(h.getTitle()) + separator
                + quote(h.getUrl()) + separator
                + quote(h.getFileName()) + separator
                + h.getTimestamp() + ")";
        db.execSQL(sql);
    }

    private void saveHistoryIcon(HistoryEntry h) {
        if (h.getIcon() != null) {
            try {
                Date now = new Date();
                String fileName = String.valueOf(now.getTime()) + ".png";
                FileOutputStream f = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                h.getIcon().compress(Bitmap.CompressFormat.PNG, 90, f);
                f.close();
                h.setFileName(fileName);
            } catch (Exception e) {
                Log.e("CLOUDCAST", "DbHistory.insertHistory", e);
            }
        }
    }

    /**
     * Only the title and lastVisit change, while iconFile is kept. A null URL makes the filter
     * adrs=null, which matches no row because comparison with NULL is never true.
     */
    private void updateHistory(HistoryEntry h) {
        String sql = "update history set "
                + "name=" + quote(h.getTitle()) + ", "
                + "lastVisit=" + h.getTimestamp()
                + " where adrs=" + quote(h.getUrl());
        db.execSQL(sql);
    }

    private void deleteHistoryIcon(HistoryEntry h) {
        if (h.getFileName() != null) {
            context.deleteFile(h.getFileName());
        }
    }

    /**
     * Address membership decides the branch, so visiting the same URL twice updates its row and
     * does not add a second one.
     */
    public void saveHistory(HistoryEntry h) {
        if (!existsInHistory(h)) {
            insertHistory(h);
        } else {
            updateHistory(h);
        }
    }

    /**
     * As with bookmarks, icon files are removed only for the passed entries, while every history
     * row is deleted.
     */
    public void clearHistory(List<HistoryEntry> history) {
        for (HistoryEntry h : history) {
            deleteHistoryIcon(h);
        }
        String sql = "delete from history";
        db.execSQL(sql);
    }

    public List<HistoryEntry> getHistory() {
        List<HistoryEntry> list = new ArrayList<HistoryEntry>();
        String sql = "select * from history order by name";
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                // lastVisit is the fifth column and is read as a long so millisecond timestamps
                // keep their full range.
                HistoryEntry h = new HistoryEntry(cur.getInt(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4));
                list.add(h);
                cur.moveToNext();
            }
        }
        cur.close();
        return list;
    }

    /**
     * The new file name goes to every row with this address; if no icon was written, the entry's
     * current file name is stored.
     */
    public void updateHistoryIcon(HistoryEntry h) {
        saveHistoryIcon(h);
        String sql = "update history set "
                + "iconFile=" + quote(h.getFileName())
                + " where adrs=" + quote(h.getUrl());
        db.execSQL(sql);
    }

    /**
     * Deletes the icon file named on the entry, then every row sharing its address.
     */
    public void deleteHistory(HistoryEntry h) {
        deleteHistoryIcon(h);
        String sql = "delete from history where adrs =" + quote(h.getUrl());
        db.execSQL(sql);
    }

}
