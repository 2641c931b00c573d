/*
 * Gives Robolectric tests a read-only contacts provider filled from CONTACTS. install grants
 * READ_CONTACTS, closes the database of any provider an earlier install left, and registers a
 * fresh provider whose onCreate builds one in-memory phone row per contact. query answers
 * phone-lookup paths with a digit-suffix match over that table and answers every other path with
 * the table itself.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part for the phone's contacts: a small contacts provider with a few contacts, registered
 * for ContactsContract's authority, and READ_CONTACTS granted as the user would on the phone.
 * It answers phone rows (Phone.CONTENT_URI, with the contact columns the data view carries) and
 * number look-ups (PhoneLookup.CONTENT_FILTER_URI).
 */
public final class ContactsHost {
    private ContactsHost() {}

    /** name, number as typed, starred, in a visible group */
    public static final Object[][] CONTACTS = {
            {"Alice Walker", "+1 555-010-0001", 1, 1},
            {"Bob Stone", "(555) 010-0002", 1, 1},
            {"Carol Diaz", "555 010 0003", 0, 1},
            {"Dan Moore", "+44 20 7946 0004", 0, 1},
            {"Eve Park", "555-010-0005", 0, 1},
            {"Frank Lee", "555-010-0006", 0, 1},
            {"Grace Kim", "555-010-0007", 0, 1},
            {"Henry Ford", "+1 555-010-0008", 0, 1},
            {"Hidden Contact", "555-010-0009", 0, 0},
    };

    public static void install(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // provider is static, so it still holds the previous install's provider, and that
        // provider's in-memory database is closed before the reference is replaced.
        if (provider != null && provider.db.isOpen()) provider.db.close();   // the last test's
        provider = Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
    }

    private static Provider provider;

    /** The provider, over an in-memory SQLite table of phone rows. */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, digits TEXT, photo_id TEXT, photo_uri TEXT, starred INTEGER, in_visible_group INTEGER)");
            for (int i = 0; i < CONTACTS.length; i++) {
                ContentValues row = new ContentValues();
                // Row ids and contact ids both run from 1 to CONTACTS.length, with one phone row
                // per contact.
                row.put("_id", i + 1);
                row.put("contact_id", i + 1);
                row.put("display_name", (String) CONTACTS[i][0]);
                row.put("data1", (String) CONTACTS[i][1]);
                // Only the digits are kept for matching, so "+1 555-010-0001" is stored as
                // "15550100001" and "(555) 010-0002" as "5550100002".
                row.put("digits", ((String) CONTACTS[i][1]).replaceAll("\\D+", ""));
                row.put("starred", (Integer) CONTACTS[i][2]);
                row.put("in_visible_group", (Integer) CONTACTS[i][3]);
                db.insert("phones", null, row);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            String path = uri.getPath();
            if (path.startsWith("/phone_lookup/")) {
                // a number matches when one's digits end with the other's, as the phone's loose match
                String digits = uri.getLastPathSegment().replaceAll("\\D+", "");
                // An empty digit string would turn the first LIKE pattern into "%", which matches
                // every row, so a query with no rows is returned instead.
                if (digits.isEmpty()) return db.rawQuery("SELECT * FROM phones WHERE 0", null);
                // For example, a lookup of "5550100001" finds Alice Walker because her stored
                // "15550100001" ends with it. A lookup of "+1 (555) 010-0002" finds Bob Stone
                // because its digits "15550100002" end with his "5550100002".
                String view = "(SELECT contact_id AS _id, display_name, data1 AS number, photo_uri, starred"
                        + " FROM phones WHERE digits LIKE '%' || ? OR ? LIKE '%' || digits)";
                // The two lookup digit strings go first because the view's placeholders come
                // before the caller's selection in the generated SQL, and SQLite binds ? arguments
                // by position.
                return db.query(view, projection, selection, concat(new String[]{digits, digits}, selectionArgs),
                        null, null, sortOrder);
            }
            // Any other path, such as Phone.CONTENT_URI, reads the table directly, so projection
            // and selection must use the table's column names.
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }

        private static String[] concat(String[] a, String[] b) {
            // With no caller arguments, the lookup array is returned as it is.
            if (b == null) return a;
            String[] all = new String[a.length + b.length];
            System.arraycopy(a, 0, all, 0, a.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("read-only contacts");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read-only contacts");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read-only contacts");
        }
    }
}
