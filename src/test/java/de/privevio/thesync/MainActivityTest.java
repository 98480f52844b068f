/*
 * Robolectric tests that start MainActivity against an in-memory contacts provider, press its
 * buttons and check the Toasts, the list rows and the stored vCards. Button work runs on worker
 * threads that post list changes and a Toast to the UI thread, so click() and toast() wait for
 * those threads and then idle the main looper, in that order. rowsWhileWorking() reads the list
 * before that idle to show it is still unchanged. rows() lays the RecyclerView out by hand, so
 * only rows that fit in its fixed size are seen.
 */
package de.privevio.thesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The stub is registered before the activity is built, so every contacts query and insert
        // the activity makes goes to its in-memory lists.
        Robolectric.setupContentProvider(PhoneContactsStub.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // clicks a button and waits for the Toast of its worker thread
    private String click(int buttonId) throws InterruptedException {
        // Resetting first keeps a Toast from an earlier step from being returned as this click's
        // result.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        return toast();
    }

    // clicks a button and gives its worker thread time to run, without idling the main looper, then lays
    // the list out as a frame would: the rows are those from before, as the list changes only on the UI thread
    private List<String> rowsWhileWorking(int buttonId) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        // The main looper is not idled here, so whatever the worker posts to the UI thread stays
        // queued and the rows read below are still the list from before the click.
        Thread.sleep(500);
        activity.findViewById(R.id.recycler_contacts).requestLayout();
        return rows();
    }

    // waits for the worker threads to hand their list changes and Toast to the UI thread, then runs those
    private String toast() throws InterruptedException {
        // Worker threads are found by their class being nested in MainActivity
        // ("MainActivity$..."); other threads are not waited on, and each join gives up after five
        // seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(MainActivity.class.getName() + "$"))
                thread.join(5000);
        // Idling runs the queued list updates and the Toast; without it the Toast text after a
        // reset would be null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    // the rows the list shows, each as "id|name|phone"
    private List<String> rows() {
        RecyclerView recycler = activity.findViewById(R.id.recycler_contacts);
        // An exact 480 by 4000 size lets the list lay out a child view for every row these tests
        // add, since getChildCount only counts rows that were laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.text_contact_id)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.text_displayname)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.text_phone)).getText());
        }
        return rows;
    }

    /**
     * Fills mData directly instead of through a button, then notifies the adapter and idles so the
     * new row is bound before rows() reads it.
     */
    private void add(String id, String name, String phone, String vCard) {
        ContactData contact = new ContactData(id, name, phone);
        contact.vCard = vCard;
        activity.mData.add(contact);
        activity.safeNotifyDataChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a contact the phone holds before the app starts
    private void phoneHolds(String name, String number) {
        ContentResolver resolver = activity.getContentResolver();
        // The stub numbers raw contacts from 1 in insert order, so the first contact held gets id
        // 1, which later shows as the row id "1|...".
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, id);
        row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        row.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, row);
        // With no number the contact gets no phone row, so the stub reports no phone and the row
        // shows an empty phone, as in "2|Bob|".
        if (number == null)
            return;
        row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, id);
        row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.put(Phone.NUMBER, number);
        resolver.insert(Data.CONTENT_URI, row);
    }

    @Test
    public void startShowsButtonsAndEmptyList() {
        int[] buttons = {R.id.button_from_phone, R.id.button_from_file, R.id.button_to_file,
                R.id.button_to_phone, R.id.button_merge, R.id.button_clear};
        for (int id : buttons)
            assertTrue(activity.findViewById(id).isShown());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void clearEmptiesList() {
        add("1", "Ann", "123", "BEGIN:VCARD\nFN:Ann\nEND:VCARD");
        assertEquals(1, rows().size());
        activity.findViewById(R.id.button_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void writeToFileStoresIdsAndEscapedVCards() throws Exception {
        add("7", "Tom & Jerry", "555", "BEGIN:VCARD\nFN:Tom & Jerry\nEND:VCARD");
        add("8", "Ann", "123", "BEGIN:VCARD\nFN:Ann\nEND:VCARD");
        File file = new File(activity.getExternalFilesDir(null), "contacts.xml");
        assertEquals("Data written to file: '" + file.getCanonicalPath() + "'.", click(R.id.button_to_file));
        String xml = new String(Files.readAllBytes(file.toPath()));
        // The ampersand in the vCard is written as &amp;, and each vCard element begins with a
        // newline after <vCard>.
        assertTrue(xml.startsWith("<contacts>\n<contact>\n<id>7</id>\n<vCard>\nBEGIN:VCARD\nFN:Tom &amp; Jerry\nEND:VCARD</vCard>"));
        assertTrue(xml.contains("<id>8</id>\n<vCard>\nBEGIN:VCARD\nFN:Ann\nEND:VCARD</vCard>\n</contact>\n</contacts>"));
    }

    @Test
    public void readFromFileShowsEachContactsIdNameAndNumber() throws Exception {
        add("1", "Ann", "123", "BEGIN:VCARD\nFN:Ann\nEND:VCARD");
        File file = new File(activity.getExternalFilesDir(null), "contacts.xml");
        String path = file.getCanonicalPath();
        // Before any file exists the read fails with this Toast and the list keeps its one row.
        assertEquals("Read failed for file: '" + path + "'.", click(R.id.button_from_file));
        assertEquals(Arrays.asList("1|Ann|123"), rows());

        // Contact 4 has an FN line folded onto a line starting with a space, joined back as "Anna
        // Marie"; the contact without an id is left out, so the Toast counts 2; "&amp;" is read
        // back as "&".
        Files.write(file.toPath(), ("<contacts>\n"
                + "<contact><id>4</id><vCard>BEGIN:VCARD\nVERSION:2.1\nFN:Anna Ma\n rie\nTEL;CELL:0171 234\nADR;HOME:;;Main St 1;Berlin;BE;10115;Germany\nEND:VCARD</vCard></contact>\n"
                + "<contact><vCard>BEGIN:VCARD\nFN:No Id\nEND:VCARD</vCard></contact>\n"
                + "<contact><id>5</id><vCard>BEGIN:VCARD\nFN:Tom &amp; Jerry\nTEL;HOME:555\nEND:VCARD</vCard></contact>\n"
                + "</contacts>\n").getBytes());
        assertEquals(Arrays.asList("1|Ann|123"), rowsWhileWorking(R.id.button_from_file));
        assertEquals("2 contacts read from file: '" + path + "'.", toast());
        assertEquals(Arrays.asList("1|Ann|123", "4|Anna Marie|0171 234", "5|Tom & Jerry|555"), rows());
        // Index 1 is contact 4; its ADR fields after the two leading empty ones map in order to
        // street, city, state, zip code and country.
        ContactDataAddress address = activity.mData.get(1).homeAddr;
        assertEquals("Main St 1|Berlin|BE|10115|Germany",
                address.street + "|" + address.city + "|" + address.state + "|" + address.zipCode + "|" + address.country);
    }

    @Test
    public void readFromPhoneAddsEachContactWithItsVCard() throws Exception {
        phoneHolds("Ann Lee", "0171 1");
        phoneHolds("Bob", null);
        assertTrue(rowsWhileWorking(R.id.button_from_phone).isEmpty());
        assertEquals("2 contacts read from phone.", toast());
        assertEquals(Arrays.asList("1|Ann Lee|0171 1", "2|Bob|"), rows());
        // Both vCards come from the stub's export; N is empty because phoneHolds inserts only a
        // display name.
        assertEquals("BEGIN:VCARD\nVERSION:2.1\nN:;;;;\nFN:Ann Lee\nTEL;CELL:0171 1\nEND:VCARD", activity.mData.get(0).vCard);
        assertEquals("BEGIN:VCARD\nVERSION:2.1\nN:;;;;\nFN:Bob\nEND:VCARD", activity.mData.get(1).vCard);
    }

    @Test
    public void writeToPhoneAddsContactsThePhoneLacks() throws Exception {
        phoneHolds("Bob", "999");
        Files.write(new File(activity.getExternalFilesDir(null), "contacts.xml").toPath(), ("<contacts>\n"
                + "<contact><id>4</id><vCard>BEGIN:VCARD\nN:Smith;Anna;Marie\nFN:Anna Marie\nTEL;CELL:0171 234\nEND:VCARD</vCard></contact>\n"
                + "<contact><id>5</id><vCard>BEGIN:VCARD\nFN:Bob\nTEL;CELL:456\nEND:VCARD</vCard></contact>\n"
                + "</contacts>\n").getBytes());
        // The file holds Anna Marie and Bob, while the phone already holds Bob with 999, so only
        // Anna Marie is added: the phone then has 2 contacts and Bob keeps 999, not 456.
        click(R.id.button_from_file);
        assertEquals("Data written to phone.", click(R.id.button_to_phone));
        // Emptying the list means the rows read next come only from the phone.
        activity.findViewById(R.id.button_clear).performClick();
        assertEquals("2 contacts read from phone.", click(R.id.button_from_phone));
        assertEquals(Arrays.asList("1|Bob|999", "2|Anna Marie|0171 234"), rows());
        // The family, given and middle names from the file's N line reach the phone's name row, as
        // the stub's export of contact 2 shows.
        assertEquals("BEGIN:VCARD\nVERSION:2.1\nN:Smith;Anna;Marie;;\nFN:Anna Marie\nTEL;CELL:0171 234\nEND:VCARD",
                activity.mData.get(1).vCard);

        // a phone that refuses the new contacts: the failure is reported
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneContactsStub() {
            @Override
            public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                    throws OperationApplicationException {
                throw new OperationApplicationException("refused");
            }
        });
        assertEquals("Write failed to phone.", click(R.id.button_to_phone));
    }

    @Test
    public void mergeCombinesContactsOfTheSameName() throws Exception {
        // With an empty list all three counts are zero.
        assertEquals("Contacts merged (0 single, 0 identical, 0 merged).", click(R.id.button_merge));
        // Ann twice with identical vCards counts as identical, Bob alone as single, and Cy twice
        // with different vCards as merged.
        add("1", "Ann", "123", "BEGIN:VCARD\nFN:Ann\nTEL;CELL:123\nEND:VCARD");
        add("2", "Ann", "123", "BEGIN:VCARD\nFN:Ann\nTEL;CELL:123\nEND:VCARD");
        add("3", "Bob", "456", "BEGIN:VCARD\nFN:Bob\nTEL;CELL:456\nEND:VCARD");
        add("4", "Cy", "", "BEGIN:VCARD\nFN:Cy\nEND:VCARD");
        add("5", "Cy", "789", "BEGIN:VCARD\nFN:Cy\nTEL;CELL:789\nEND:VCARD");
        // All five rows remain while the merge works.
        assertEquals(5, rowsWhileWorking(R.id.button_merge).size());
        assertEquals("Contacts merged (1 single, 1 identical, 1 merged).", toast());
        // The first contact of each name keeps its id; Cy keeps id 4 but gains the number 789.
        assertEquals(Arrays.asList("1|Ann|123", "3|Bob|456", "4|Cy|789"), rows());
        assertEquals("BEGIN:VCARD\nFN:Cy\nTEL;CELL:789\nEND:VCARD", activity.mData.get(2).vCard);
    }

    @Test
    public void tappingRowShowsItsVCard() {
        add("1", "Ann", "123", "BEGIN:VCARD\nFN:Ann\nEND:VCARD");
        add("2", "Bob", "456", "BEGIN:VCARD\nFN:Bob\nEND:VCARD");
        // Laying the list out first creates the row views that can be clicked.
        rows();
        RecyclerView recycler = activity.findViewById(R.id.recycler_contacts);
        // Child 1 is Bob's row, so the dialog must show Bob's vCard.
        recycler.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("BEGIN:VCARD\nFN:Bob\nEND:VCARD",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
