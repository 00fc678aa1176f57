// Stand-in for the phone's contacts provider, which Robolectric lacks: answers
// ContactsContract.PhoneLookup filter queries from the contacts a test or the start puts in.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.Properties;

public class PhonebookStub extends ContentProvider {

    /** number = name */
    public final Properties contacts = new Properties();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String number = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        String name = contacts.getProperty(number);
        if (name != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // All columns but _ID and NUMBER get the name, and _ID is always 1; the real
                // contacts provider fills each column from the contact.
                row[i] = projection[i].equals(PhoneLookup._ID) ? (Object) 1
                        : projection[i].equals(PhoneLookup.NUMBER) ? number : name;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
