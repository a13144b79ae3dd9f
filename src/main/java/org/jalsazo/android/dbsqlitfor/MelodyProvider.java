/*
 * Maps six content URIs onto five SQLite tables and runs each query, insert, update or delete on
 * the matched table without changing the caller's arguments. The static UriMatcher turns a URI
 * path into a code that indexes TABLES, so rooms and roomdb both reach the rooms table. DbHelper
 * creates all five tables the first time melody.db is opened. Paths with extra segments, such as
 * msg/5, match no code and are rejected.
 */
package org.jalsazo.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's SQLite store: messages (table msg), the account, cached users, rooms and templates.
 * Selections and sort orders are handed to SQLite as the callers wrote them.
 */
public class MelodyProvider extends ContentProvider {
    public static final String AUTHORITY = "org.jalsazo.android.dbsqlitfor.MelodyProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/msg");
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    public static final Uri USERS_URI = Uri.parse("content://" + AUTHORITY + "/users");
    public static final Uri ROOM_URI = Uri.parse("content://" + AUTHORITY + "/rooms");
    // The "room already exists" check of RoomDialog reads the same rooms table.
    public static final Uri ROOM_DB = Uri.parse("content://" + AUTHORITY + "/roomdb");
    public static final Uri TEMPLATES_URI = Uri.parse("content://" + AUTHORITY + "/templates");

    /**
     * Indexed by the matcher codes registered below, so its order must follow the addURI calls;
     * codes 3 and 4 both give rooms.
     */
    private static final String[] TABLES = {"msg", "accounts", "users", "rooms", "rooms", "templates"};
    /**
     * match returns NO_MATCH, which is -1, for an unregistered path, and table() turns that into
     * an exception.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "msg", 0);
        matcher.addURI(AUTHORITY, "accounts", 1);
        matcher.addURI(AUTHORITY, "users", 2);
        matcher.addURI(AUTHORITY, "rooms", 3);
        matcher.addURI(AUTHORITY, "roomdb", 4);
        matcher.addURI(AUTHORITY, "templates", 5);
    }

    private DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // melody.db at schema version 1; onCreate runs only when the file does not yet exist,
            // so an edited CREATE statement never reaches a database that is already installed
            // while the version stays 1.
            super(context, "melody.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, type TEXT, jid TEXT,"
                    + " stamp TEXT, body TEXT, nick TEXT, me TEXT, ismuc TEXT, received TEXT, uri TEXT,"
                    + " progres INTEGER DEFAULT 0, cot INTEGER DEFAULT 0, collapsed TEXT, form TEXT, bob TEXT,"
                    + " vedio TEXT, vediodon TEXT, isved TEXT, file TEXT, filedon TEXT, isfile TEXT,"
                    + " ply TEXT, plyiodon TEXT, isply TEXT)");
            // jid must stay the second column: the login screen reads it by index 1.
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT,"
                    + " resource TEXT, server TEXT, port INTEGER, enabled TEXT, tls TEXT, sasl TEXT,"
                    + " compression TEXT, nick TEXT)");
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, name TEXT)");
            db.execSQL("CREATE TABLE rooms (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, nick TEXT, password TEXT)");
            db.execSQL("CREATE TABLE templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private String table(Uri uri) {
        int code = matcher.match(uri);
        // Any negative code means the path is not registered: a path such as msg/7 is rejected
        // here, not read as msg.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[code];
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sortOrder go straight to SQLite with no groupBy or having, so
        // any column they name must exist in the matched table.
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns the new row's _id, or -1 when the insert fails, and that number is
        // appended as given: a msg row with _id 12 yields the msg URI ending in /12.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the count of rows changed; a null selection updates every row of the table.
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection removes all rows, and the count removed is returned.
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
