/*
 * Serves four SQLite tables through one content-provider authority, mapping each URI either to a
 * whole table or to one row of it. A static UriMatcher gives every table two match codes. Every
 * method splits that code: code / 2 indexes TABLES and DEFAULT_ORDER, and an odd code makes query,
 * update and delete add an _id condition through where and whereArgs. Those two must always be
 * used together so that placeholders and arguments line up. The helper is created in onCreate,
 * which the framework or attachInfo calls, so onCreate must run before any other method. Inserts,
 * updates and deletes notify observers of a URI.
 */
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.welrivel.api.SipManager;

/**
 * The SDK store: accounts, their registration status, call logs and text messages, one SQLite
 * table each. A ".../table/ID" URI narrows any selection to that row.
 */
public class DBProvider extends ContentProvider {

    /**
     * Lists every column of the accounts table, in the order onCreate declares them.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            "_id", "active", "wizard", "display_name", "acc_id", "reg_uri", "reg_timeout", "proxy", "realm",
            "scheme", "username", "datatype", "data", "transport", "allow_contact_rewrite", "allow_via_rewrite",
            "contact_rewrite_method", "use_rfc5626", "use_srtp", "contact_details", "contact_details_uri"
    };

    private static final String DATABASE_NAME = "org.welrivel.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Index i here, in DEFAULT_ORDER and in the match codes 2i and 2i+1 all refer to the same
     * table, so the arrays must keep the same length and order; e.g. calllogs is index 2 with
     * codes 4 and 5.
     */
    private static final String[] TABLES = {"accounts", "accounts_status", "calllogs", "messages"};
    /** the order rows come in when the query gives none */
    private static final String[] DEFAULT_ORDER = {"_id ASC", "_id ASC", "date DESC, _id DESC", "date ASC, _id ASC"};

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Match codes: 2 * table index for the table, plus 1 for one row of it.
        for (int i = 0; i < TABLES.length; i++) {
            URI_MATCHER.addURI(SipManager.AUTHORITY, TABLES[i], 2 * i);
            // The # wildcard matches only a numeric segment, which is what lets whereArgs parse
            // the id without checking it.
            URI_MATCHER.addURI(SipManager.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    /**
     * Set in onCreate; SQLiteOpenHelper opens or creates the file only on the first
     * getReadableDatabase or getWritableDatabase call, and that is when DatabaseHelper.onCreate
     * builds the tables.
     */
    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; the four tables match TABLES,
            // and the date columns of calllogs and messages back DEFAULT_ORDER.
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER, wizard TEXT,"
                    + " display_name TEXT, acc_id TEXT, reg_uri TEXT, reg_timeout INTEGER, proxy TEXT, realm TEXT,"
                    + " scheme TEXT, username TEXT, datatype INTEGER, data TEXT, transport INTEGER,"
                    + " allow_contact_rewrite INTEGER, allow_via_rewrite INTEGER, contact_rewrite_method INTEGER,"
                    + " use_rfc5626 INTEGER, use_srtp INTEGER, contact_details TEXT, contact_details_uri TEXT)");
            db.execSQL("CREATE TABLE accounts_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                    + " status_code INTEGER, status_text TEXT, expires INTEGER)");
            db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, number TEXT,"
                    + " date INTEGER, duration INTEGER, type INTEGER, status_code INTEGER, status_text TEXT,"
                    + " is_local_hangup INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, full_sender TEXT,"
                    + " receiver TEXT, contact TEXT, body TEXT, mime_type TEXT, type INTEGER, date INTEGER,"
                    + " status INTEGER, read INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = URI_MATCHER.match(uri);
        // UriMatcher returns NO_MATCH (-1) for an unknown authority or path, so each public method
        // fails here instead of indexing TABLES with a negative value.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String where(int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        // Example: code 5 (calllogs/7) with selection "type=?" becomes "_id=? AND (type=?)"; the
        // parentheses keep an OR in the caller's selection from escaping the id test, and the id
        // placeholder comes first because whereArgs puts the id at index 0.
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (code % 2 == 0) {
            return selectionArgs;
        }
        // Example: calllogs/7 with caller args {"3"} yields {"7", "3"}; null or empty caller args
        // yield just {"7"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        // A null sortOrder takes the table's default, so call logs come newest first and messages
        // oldest first.
        return helper.getReadableDatabase().query(TABLES[code / 2], projection, where(code, selection),
                whereArgs(code, uri, selectionArgs), null, null,
                sortOrder != null ? sortOrder : DEFAULT_ORDER[code / 2]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // SQLiteDatabase.insert returns -1 on failure; then null is returned and no observer is
        // notified.
        long rowId = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        if (rowId < 0) {
            return null;
        }
        // The row URI is built from the table name alone, so inserting through a row URI such as
        // accounts/5 still adds a row with its own new id and ignores the 5.
        Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + SipManager.AUTHORITY + "/" + TABLES[code / 2]), rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().update(TABLES[code / 2], values, where(code, selection),
                whereArgs(code, uri, selectionArgs));
        // Observers of the given URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().delete(TABLES[code / 2], where(code, selection),
                whereArgs(code, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // Example: .../messages gives vnd.android.cursor.dir/vnd.welrivel.messages, and
        // .../messages/3 gives the item type.
        return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + "vnd.welrivel." + TABLES[code / 2];
    }
}
