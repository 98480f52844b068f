package de.privevio.thesync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PhoneContactData {
    /**
     * Appends every phone contact to out, or to a new list when out is null. A contact whose vCard
     * cannot be read is still added, without vCard text.
     */
    static ArrayList<ContactData> read(Context context, ArrayList<ContactData> out){
        ContactData cont;
        if(out == null)
            out = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                // phoneNo stays "" when the contact has no number.
                cont = new ContactData(id, name, "");
                if (cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.
                        HAS_PHONE_NUMBER)) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    if (pCur != null) {
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.NUMBER));
                            // With several numbers, the last one the cursor returns wins.
                            cont.phoneNo = phoneNo;
                        }
                        pCur.close();
                    }
                }
                try {
                    // get device generated lookup key
                    String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    // read the contact's vCard
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (fd != null) {
                        FileInputStream fis = fd.createInputStream();
                        // The buffer is sized from the declared length, and the bytes are decoded
                        // with the platform default charset.
                        byte[] buf = new byte[(int) fd.getDeclaredLength()];
                        if (fis.read(buf) > 0) {
                            cont.vCard = new String(buf);
                        }
                        fis.close();
                    }
                } catch (Exception e) {
                    System.out.println( Arrays.toString(e.getStackTrace()));
                }
                out.add(cont);
            }
        }
        if(cur != null) {
            cur.close();
        }
        return out;
    }

    /**
     * Returns false if any insert failed. The others are still attempted.
     */
    static boolean write(Context context, ArrayList<ContactData> in) {
        boolean success = true;
        // the phone's names: a contact whose name the phone holds is not added again
        ArrayList<String> names = new ArrayList<>();
        for (ContactData contact : read(context, null))
            names.add(contact.displayName);
        for (ContactData contact : in) {
            // Names compared include the ones added earlier in this call, so a name appearing
            // twice in the input is inserted once.
            if (names.contains(contact.displayName))
                continue;
            // One batch per contact, so a failure affects only that contact.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.middleName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName)
                    .build());
            // Only a non-empty number is written, always with the mobile type.
            if (contact.phoneNo != null && !contact.phoneNo.isEmpty())
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phoneNo)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                // The name is recorded only after the insert succeeded.
                names.add(contact.displayName);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }
}
