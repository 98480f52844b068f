/*
 * Shows one shared list of contacts in a RecyclerView, and each button starts a worker thread that
 * reads contacts from the phone or from contacts.xml, writes them to either place, or folds
 * contacts with equal display names into one. Workers that read the list work on a copy taken on
 * the UI thread. Workers send their results back through runOnUiThread: list changes go through
 * safeChangeData, and messages appear as toasts. The adapter holds the same list object as mData,
 * so each change only needs a notify.
 */
package de.privevio.thesync;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ContactRecyclerAdapter.ItemClickListener {
    ArrayList<ContactData> mData;

    /**
     * Looks up the RecyclerView each time and does nothing if the view or its adapter is missing.
     * When called from the UI thread, as safeChangeData does, runOnUiThread runs the action at
     * once.
     */
    void safeNotifyDataChange() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecyclerView recyclerView = findViewById(R.id.recycler_contacts);
                if(recyclerView != null){
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // the list that the adapter reads is changed on the UI thread only, and the adapter is told at once
    void safeChangeData(final List<ContactData> added, final List<ContactData> removed){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Additions come before removals, and removeAll takes out every element equal to
                // one in removed.
                mData.addAll(added);
                mData.removeAll(removed);
                safeNotifyDataChange();
            }
        });
    }

    /**
     * The toast is built inside runOnUiThread because it is shown from worker threads.
     */
    void notifyUserDone(final String msg){
        this.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
        );
    }

    void readFromPhone(){
        Thread thread = new Thread(){
            public void run(){
                ArrayList<ContactData> contacts = PhoneContactData.read(MainActivity.this, null);
                // Each read adds to the list already shown, so reading twice shows every phone
                // contact twice until they are merged.
                int contactsAdded = contacts.size();
                String msg = String.format("%d contacts read from phone.", contactsAdded);
                notifyUserDone(msg);

                safeChangeData(contacts, Collections.<ContactData>emptyList());
            }
        };
        thread.start();
    }

    void readFromFile(){
        Thread thread = new Thread(){
            public void run(){
                // This text stays in the message if building the path fails before
                // getCanonicalPath returns.
                String dest = "(path failure)";
                boolean success;
                int contactsAdded = 0;
                ArrayList<ContactData> contacts = new ArrayList<>();
                try{
                    File file = new File(getExternalFilesDir(null), "contacts.xml");
                    dest = file.getCanonicalPath();
                    FileInputStream in = new FileInputStream(file);
                    FileContactData.read(in, contacts);
                    // The count is taken before close. If close throws, the message reports a
                    // failure, but the parsed contacts are still added at 540.
                    contactsAdded = contacts.size();
                    in.close();
                    success = true;
                }catch(IOException ex){
                    ex.printStackTrace();
                    success = false;
                }

                safeChangeData(contacts, Collections.<ContactData>emptyList());
                String msg;
                if(success)
                    msg = String.format("%d contacts read from file: '%s'.", contactsAdded, dest);
                else
                    msg = String.format("Read failed for file: '%s'.", dest);
                notifyUserDone(msg);
            }
        };
        thread.start();
    }

    void writeToFile(){
        // The copy is taken here on the UI thread, so the worker never walks mData while the UI
        // thread is changing it.
        final ArrayList<ContactData> contacts = new ArrayList<>(mData);
        Thread thread = new Thread(){
            public void run(){
                String dest = "(path failure)";
                boolean success;
                try{
                    File file = new File(getExternalFilesDir(null), "contacts.xml");
                    dest = file.getCanonicalPath();
                    FileOutputStream out = new FileOutputStream(file);
                    FileContactData.write(out, contacts);
                    out.close();
                    // Only the path lookup, opening and closing can fail here, because
                    // FileContactData.write catches its own IOException.
                    success = true;
                }catch(IOException ex){
                    ex.printStackTrace();
                    success = false;
                }

                String report = (success?"Data written to file: '":"Write failed to file: '") + dest + "'.";
                notifyUserDone(report);
            }
        };
        thread.start();
    }

    void writeToPhone(){
        final ArrayList<ContactData> contacts = new ArrayList<>(mData);
        Thread thread = new Thread(){
            public void run(){
                notifyUserDone(PhoneContactData.write(MainActivity.this, contacts) ? "Data written to phone." : "Write failed to phone.");
            }
        };
        thread.start();
    }

    void mergeContacts(){
        final ArrayList<ContactData> contacts = new ArrayList<>(mData);
        Thread thread = new Thread(){
            public void run(){
                // contacts of the same name are one person: the first is kept, later copies are merged into it
                ArrayList<ContactData> removed = new ArrayList<>();
                // For example, names A, B, A, A, where the second A differs, count as 1 single, 0
                // identical and 1 merged.
                int single = 0, identical = 0, merged = 0;
                for(int i = 0; i < contacts.size(); ++i){
                    ContactData contact = contacts.get(i);
                    boolean copies = false, differ = false;
                    int j = i + 1;
                    // j is advanced only when no copy is removed, because the removal shifts the
                    // next contact into slot j.
                    while(j < contacts.size()){
                        ContactData copy = contacts.get(j);
                        // TextUtils.equals also treats two null display names as the same name.
                        if(TextUtils.equals(contact.displayName, copy.displayName)){
                            copies = true;
                            // |= does not short-circuit, so every later copy is merged even after
                            // one has already differed.
                            differ |= FileContactData.merge(contact, copy);
                            removed.add(contacts.remove(j));
                        }
                        else
                            ++j;
                    }
                    if(!copies)
                        ++single;
                    else if(differ)
                        ++merged;
                    else
                        ++identical;
                }
                // The kept contacts are the same objects as those in mData and were changed by
                // merge, so only the removed copies need to go.
                safeChangeData(Collections.<ContactData>emptyList(), removed);
                notifyUserDone(String.format("Contacts merged (%d single, %d identical, %d merged).", single, identical, merged));
            }
        };
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // set up the RecyclerView
        // data to populate the RecyclerView with
        RecyclerView recyclerView = findViewById(R.id.recycler_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list must exist before the adapter is built, because the adapter keeps this very
        // list object.
        mData = new ArrayList<>();
        ContactRecyclerAdapter adapter = new ContactRecyclerAdapter(this, mData);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);


        Button b;
        b = findViewById(R.id.button_from_phone);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readFromPhone();
            }
        });
        b = findViewById(R.id.button_from_file);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readFromFile();
            }
        });
        b = findViewById(R.id.button_to_file);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeToFile();
            }
        });
        b = findViewById(R.id.button_to_phone);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeToPhone();
            }
        });
        b = findViewById(R.id.button_merge);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mergeContacts();
            }
        });
        b = findViewById(R.id.button_clear);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear runs on the UI thread, so it can change mData directly before the
                // notify.
                mData.clear();
                safeNotifyDataChange();
            }
        });
    }

    // implements ContactRecyclerAdapter.ItemClickListener callback:
    @Override
    public void onItemClick(View view, int position) {
        // Shows the tapped contact's full vCard text in a dialog whose OK button only closes it.
        ContactData contact = mData.get(position);
        if(contact == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(contact.vCard).setPositiveButton("OK", null);
        builder.show();
    }

}
