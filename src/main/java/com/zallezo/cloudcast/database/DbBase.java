/*
 * Base for the SQLite table classes: it owns the SQLiteOpenHelper and the open database handle
 * that subclasses write SQL against. Subclasses build SQL text by hand with quote and separator
 * and run it on db. db stays null until open() is called, so open() must come before any subclass
 * query, and close() releases the connection through the helper. The nested helper creates the
 * version 1 schema of three tables (bookmark, history and device) and seeds the bookmark table
 * with four rows.
 */
package com.zallezo.cloudcast.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbBase {

    private OpenHelper helper;
    protected final String separator;
    protected SQLiteDatabase db;

    public DbBase(Context context) {
        separator = ", ";
        helper = new OpenHelper(context);
    }

    /**
     * Escapes a value for a SQL string literal by doubling single quotes, so O'Brien becomes
     * 'O''Brien'. A null argument returns Java null, which string concatenation turns into the
     * text null, read by SQLite as NULL.
     */
    protected String quote(String s) {
        String result = null;
        if (s != null) {
            s = s.replaceAll("'", "''");
            result = "'" + s + "'";
        }
        return result;
    }

    public void open() {
        // On first use this creates cloudcast.db and runs onCreate.
        db = helper.getWritableDatabase();
        // SQLite leaves foreign key enforcement off for each new connection, so it is switched on
        // every time the database is opened.
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    public void close() {
        helper.close();
    }

    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, "cloudcast.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table bookmark (id integer primary key autoincrement, name text, adrs text, iconFile text)");
            // These literals are in double quotes; SQLite accepts them as string values because
            // they match no column name.
            db.execSQL("insert into bookmark (name, adrs) values (\"YouTube\", \"http://m.youtube.com/home\")");
            db.execSQL("insert into bookmark (name, adrs) values (\"Portal One\", \"http://www.portal-one.example/\")");
            db.execSQL("insert into bookmark (name, adrs) values (\"Portal Two\", \"http://www.portal-two.example/\")");
            db.execSQL("insert into bookmark (name, adrs) values (\"MSN Video\", \"http://www.msn.com/en-us/video\")");
            db.execSQL("create table history (id integer primary key autoincrement, name text, adrs text, iconFile text, lastVisit integer)");
            // Lets the lookups, updates and deletes by adrs in DbHistory use an index.
            db.execSQL("create index hist_adrs_idx on history (adrs)");
            db.execSQL("create table device (id integer primary key autoincrement, name text, devid text, regid text, blocked integer, notify integer, hideCtrls integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
