/*
    Stand-in for the phone's contacts database (Android's contacts provider), which is the device's
    and not this project's. It keeps in memory what is inserted and answers only what
    PhoneContactData calls: inserts of raw contacts with their name and phone rows, the contacts
    and phone queries, and each contact's vCard, built from the rows it holds.
    Registered for ContactsContract.AUTHORITY by the tests, which also start the app.
 */
package de.privevio.thesync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhoneContactsStub extends ContentProvider {
    // each raw contact is a contact of its own
    private final List<Long> contactIds = new ArrayList<>();
    private final List<ContentValues> dataRows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            // The given values are ignored here, whereas the real contacts provider stores a raw
            // contact's columns such as its account name and type.
            contactIds.add((long) contactIds.size() + 1);
            return ContentUris.withAppendedId(uri, contactIds.size());
        }
        if (uri.equals(Data.CONTENT_URI)) {
            dataRows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, dataRows.size());
        }
        throw new UnsupportedOperationException(uri.toString());
    }

    private List<ContentValues> rows(long contactId, String mimeType) {
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : dataRows)
            if (row.getAsLong(Data.RAW_CONTACT_ID) == contactId && mimeType.equals(row.getAsString(Data.MIMETYPE)))
                rows.add(row);
        return rows;
    }

    private String name(long contactId, String column) {
        List<ContentValues> names = rows(contactId, StructuredName.CONTENT_ITEM_TYPE);
        String value = names.isEmpty() ? null : names.get(0).getAsString(column);
        return value == null ? "" : value;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored here, while the real provider applies
        // them.
        if (uri.equals(Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME,
                    Contacts.HAS_PHONE_NUMBER, Contacts.LOOKUP_KEY});
            for (long id : contactIds)
                cursor.addRow(new Object[]{id, name(id, StructuredName.DISPLAY_NAME),
                        rows(id, Phone.CONTENT_ITEM_TYPE).isEmpty() ? 0 : 1, String.valueOf(id)});
            return cursor;
        }
        if (uri.equals(Phone.CONTENT_URI) && (Phone.CONTACT_ID + " = ?").equals(selection)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            for (ContentValues row : rows(Long.parseLong(selectionArgs[0]), Phone.CONTENT_ITEM_TYPE))
                cursor.addRow(new Object[]{row.getAsString(Phone.NUMBER)});
            return cursor;
        }
        throw new UnsupportedOperationException(uri.toString());
    }

    // Contacts.CONTENT_VCARD_URI/<lookup key>: the contact's vCard 2.1, file-backed with its length
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        long id = Long.parseLong(uri.getLastPathSegment());
        StringBuilder vCard = new StringBuilder("BEGIN:VCARD\nVERSION:2.1\n");
        vCard.append("N:").append(name(id, StructuredName.FAMILY_NAME)).append(';')
                .append(name(id, StructuredName.GIVEN_NAME)).append(';')
                .append(name(id, StructuredName.MIDDLE_NAME)).append(";;\n");
        vCard.append("FN:").append(name(id, StructuredName.DISPLAY_NAME)).append('\n');
        // Every number is written as TEL;CELL whatever its type, whereas the real vCard export
        // uses each phone row's type.
        for (ContentValues row : rows(id, Phone.CONTENT_ITEM_TYPE))
            vCard.append("TEL;CELL:").append(row.getAsString(Phone.NUMBER)).append('\n');
        byte[] bytes = vCard.append("END:VCARD").toString().getBytes();
        try {
            File file = File.createTempFile("contact", ".vcf");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI here, unlike the real contacts provider, which returns a MIME
        // type for its URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, whereas the real provider deletes the matching rows.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }
}
