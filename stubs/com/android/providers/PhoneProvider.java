/*
 * Stub of the platform's call log and contacts providers over one in-memory SQLite database, with
 * views shaped like the platform's projections; query, insert, update and openFile dispatch on a
 * shared UriMatcher.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's call log and contacts providers (com.android.providers.contacts, authorities
 * "call_log" and "com.android.contacts") used when the app runs in Robolectric: an in-memory SQLite store
 * answering the URIs the app reads, with the platform's column names.
 * <ul>
 * <li>CallLog.Calls.CONTENT_URI: query and insert (number, date, name, duration, type).</li>
 * <li>Contacts.CONTENT_URI: query (_id, display_name, photo_uri, has_phone_number, starred), update
 * (starred) and insert. Insert takes display_name, starred (optional), "number" (one phone number, kept in
 * the phone table) and "photo" (optional byte[]; photo_uri is then content://com.android.contacts/contacts/ID/photo,
 * which openInputStream reads back).</li>
 * <li>Phone.CONTENT_URI: query (_id, contact_id, display_name, data1 = number, starred).</li>
 * <li>PhoneLookup.CONTENT_FILTER_URI + encoded number: contacts with exactly that number
 * (_id, display_name, number, photo_uri).</li>
 * </ul>
 * Register with Robolectric.setupContentProvider(PhoneProvider.class, "call_log;com.android.contacts").
 */
public class PhoneProvider extends ContentProvider {

    private static final String CONTACTS_AUTHORITY = ContactsContract.AUTHORITY;
    private static final int CALLS = 1, CONTACTS = 2, PHOTO = 3, PHONES = 4, LOOKUP = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(Calls.CONTENT_URI.getAuthority(), "calls", CALLS);
        MATCHER.addURI(CONTACTS_AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, PHOTO);
        MATCHER.addURI(CONTACTS_AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(CONTACTS_AUTHORITY, "phone_lookup/*", LOOKUP);
    }

    /** Insert keys of a contact's phone number and photo bytes. */
    public static final String NUMBER = PhoneLookup.NUMBER, PHOTO_BYTES = "photo";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Every row is lost when the provider is recreated, unlike the platform providers, which
        // keep their data on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY, " + Calls.NUMBER + " TEXT, "
                + Calls.DATE + " INTEGER, " + Calls.CACHED_NAME + " TEXT, " + Calls.DURATION + " INTEGER, "
                + Calls.TYPE + " INTEGER)");
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, " + Contacts.DISPLAY_NAME
                + " TEXT, " + Contacts.STARRED + " INTEGER NOT NULL DEFAULT 0, " + Contacts.PHOTO_URI + " TEXT, "
                + PHOTO_BYTES + " BLOB)");
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, " + Phone.CONTACT_ID
                + " INTEGER, " + Phone.NUMBER + " TEXT)");
        // Starred and the name live on the contact only; the phone views join them in.
        db.execSQL("CREATE VIEW contact_view AS SELECT c." + Contacts._ID + ", c." + Contacts.DISPLAY_NAME + ", c."
                + Contacts.PHOTO_URI + ", EXISTS (SELECT 1 FROM phones p WHERE p." + Phone.CONTACT_ID + " = c."
                + Contacts._ID + ") AS " + Contacts.HAS_PHONE_NUMBER + ", c." + Contacts.STARRED + " FROM contacts c");
        db.execSQL("CREATE VIEW phone_view AS SELECT p." + Phone._ID + ", p." + Phone.CONTACT_ID + ", c."
                + Contacts.DISPLAY_NAME + " AS " + Phone.DISPLAY_NAME + ", p." + Phone.NUMBER + ", c."
                + Contacts.STARRED + " AS " + Phone.STARRED + " FROM phones p JOIN contacts c ON c." + Contacts._ID
                + " = p." + Phone.CONTACT_ID);
        db.execSQL("CREATE VIEW lookup_view AS SELECT c." + Contacts._ID + " AS " + PhoneLookup._ID + ", c."
                + Contacts.DISPLAY_NAME + " AS " + PhoneLookup.DISPLAY_NAME + ", p." + Phone.NUMBER + " AS "
                + PhoneLookup.NUMBER + ", c." + Contacts.PHOTO_URI + " AS " + PhoneLookup.PHOTO_URI
                + " FROM phones p JOIN contacts c ON c." + Contacts._ID + " = p." + Phone.CONTACT_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String view;
        switch (MATCHER.match(uri)) {
            case CALLS:
                view = "calls";
                break;
            case CONTACTS:
                view = "contact_view";
                break;
            case PHONES:
                view = "phone_view";
                break;
            case LOOKUP:
                view = "lookup_view";
                // Matches only the exact stored number string, whereas the platform's PhoneLookup
                // also matches differently formatted forms of the same number.
                selection = PhoneLookup.NUMBER + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row;
        switch (MATCHER.match(uri)) {
            case CALLS:
                row = ContentUris.withAppendedId(Calls.CONTENT_URI, db.insertOrThrow("calls", null, values));
                break;
            case CONTACTS:
                // The platform refuses inserts on Contacts.CONTENT_URI because contacts come from
                // raw contacts; this stub creates the contact here, along with its number and
                // photo.
                ContentValues contact = new ContentValues(values);
                String number = contact.getAsString(NUMBER);
                contact.remove(NUMBER);
                long id = db.insertOrThrow("contacts", null, contact);
                row = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
                if (contact.getAsByteArray(PHOTO_BYTES) != null) {
                    ContentValues photo = new ContentValues();
                    photo.put(Contacts.PHOTO_URI,
                            Uri.withAppendedPath(row, Contacts.Photo.CONTENT_DIRECTORY).toString());
                    db.update("contacts", photo, Contacts._ID + " = ?", new String[]{String.valueOf(id)});
                }
                if (number != null) {
                    ContentValues phone = new ContentValues();
                    phone.put(Phone.CONTACT_ID, id);
                    phone.put(Phone.NUMBER, number);
                    db.insertOrThrow("phones", null, phone);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.update("contacts", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Serves a contact's photo bytes, copied to a cache file, for ContentResolver.openInputStream. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        String id = uri.getPathSegments().get(1);
        Cursor cursor = db.query("contacts", new String[]{PHOTO_BYTES}, Contacts._ID + " = ?", new String[]{id},
                null, null, null);
        byte[] bytes;
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            bytes = cursor.getBlob(0);
        } finally {
            cursor.close();
        }
        File file = new File(getContext().getCacheDir(), "contact_photo_" + id);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the platform providers, which report a MIME type for the URIs
        // they serve.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws, unlike the platform's call log, which lets rows be deleted.
        throw new UnsupportedOperationException("The app deletes nothing here");
    }
}
