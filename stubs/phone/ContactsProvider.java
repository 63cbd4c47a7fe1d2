// Stand-in for the phone's contacts provider, for runs under Robolectric (see README).
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks. It holds only the contacts
 * put into it with addContact and answers the three queries the app makes: the contacts, a
 * contact's phone numbers, and a photo data row. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, PHONES = 2, DATA = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.HAS_PHONE_NUMBER};

    // rows of CONTACT_COLUMNS
    private final List<Object[]> contacts = new ArrayList<>();
    // {CONTACT_ID, NUMBER}
    private final List<Object[]> phones = new ArrayList<>();
    // {_ID, PHOTO}
    private final List<Object[]> photos = new ArrayList<>();
    private long nextId = 1;

    /** Adds a contact with its numbers; photo may be null. Returns the contact's id. */
    public long addContact(String name, byte[] photo, String... numbers) {
        long id = nextId++;
        long photoId = 0;
        if (photo != null) {
            photoId = nextId++;
            photos.add(new Object[]{photoId, photo});
        }
        contacts.add(new Object[]{id, name, photoId, numbers.length > 0 ? 1 : 0});
        for (String number : numbers) {
            phones.add(new Object[]{id, number});
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                List<Object[]> rows = new ArrayList<>(contacts);
                if (sortOrder != null) {
                    // "column [ASC|DESC]" over the contact columns
                    String[] order = sortOrder.trim().split("\\s+");
                    int column = List.of(CONTACT_COLUMNS).indexOf(order[0]);
                    Comparator<Object[]> byColumn = Comparator.comparing(row -> String.valueOf(row[column]));
                    rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
                }
                return cursor(CONTACT_COLUMNS, projection, rows, -1, null);
            case PHONES:
                return cursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER}, projection, phones, 0, selectionArgs);
            case DATA:
                return cursor(new String[]{Data._ID, Photo.PHOTO}, projection, photos, 0, selectionArgs);
            default:
                return null;
        }
    }

    /**
     * The projection's columns (all when null) of the rows whose key column equals the single
     * selection argument, or of all rows when keyColumn is -1.
     */
    private static Cursor cursor(String[] columns, String[] projection, List<Object[]> rows, int keyColumn, String[] selectionArgs) {
        String[] shown = projection == null ? columns : projection;
        MatrixCursor cursor = new MatrixCursor(shown);
        for (Object[] row : rows) {
            if (keyColumn < 0 || String.valueOf(row[keyColumn]).equals(selectionArgs[0])) {
                Object[] values = new Object[shown.length];
                for (int i = 0; i < shown.length; i++) {
                    values[i] = row[List.of(columns).indexOf(shown[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("use addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
