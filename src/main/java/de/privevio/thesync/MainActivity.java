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

public class MainActivity extends AppCompatActivity implements ContactRecyclerAdapter.ItemClickListener {
    ArrayList<ContactData> mData;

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

    void notifyUserDone(final String msg){
        final MainActivity self = this;
        this.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(self, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
        );
    }

    void readFromPhone(){
        final MainActivity self = this;
        Thread thread = new Thread(){
            public void run(){
                int beforeCount = mData.size();
                self.mData = PhoneContactData.read(self, self.mData);
                int contactsAdded = self.mData.size() - beforeCount;
                String msg = String.format("%d contacts read from phone.", contactsAdded);
                notifyUserDone(msg);

                safeNotifyDataChange();
            }
        };
        thread.start();
    }

    void readFromFile(){
        final MainActivity self = this;
        Thread thread = new Thread(){
            public void run(){
                String dest = "(path failure)";
                boolean success;
                int contactsAdded = 0;
                try{
                    File file = new File(getExternalFilesDir(null), "contacts.xml");
                    dest = file.getCanonicalPath();
                    int beforeCount = mData.size();
                    FileInputStream in = new FileInputStream(file);
                    self.mData = FileContactData.read(in, self.mData);
                    contactsAdded = self.mData.size() - beforeCount;
                    in.close();
                    success = true;
                }catch(IOException ex){
                    ex.printStackTrace();
                    success = false;
                }

                safeNotifyDataChange();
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
        Thread thread = new Thread(){
            public void run(){
                String dest = "(path failure)";
                boolean success;
                try{
                    File file = new File(getExternalFilesDir(null), "contacts.xml");
                    dest = file.getCanonicalPath();
                    FileOutputStream out = new FileOutputStream(file);
                    FileContactData.write(out, mData);
                    out.close();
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
        final MainActivity self = this;
        Thread thread = new Thread(){
            public void run(){
                PhoneContactData.write(self, mData);
                notifyUserDone("Data written to phone.");
            }
        };
        thread.start();
    }

    void mergeContacts(){
        Thread thread = new Thread(){
            public void run(){
                // contacts of the same name are one person: the first is kept, later copies are merged into it
                int single = 0, identical = 0, merged = 0;
                for(int i = 0; i < mData.size(); ++i){
                    ContactData contact = mData.get(i);
                    boolean copies = false, differ = false;
                    int j = i + 1;
                    while(j < mData.size()){
                        ContactData copy = mData.get(j);
                        if(TextUtils.equals(contact.displayName, copy.displayName)){
                            copies = true;
                            differ |= FileContactData.merge(contact, copy);
                            mData.remove(j);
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
                safeNotifyDataChange();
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
                mData.clear();
                safeNotifyDataChange();
            }
        });
    }

    // implements ContactRecyclerAdapter.ItemClickListener callback:
    @Override
    public void onItemClick(View view, int position) {
        ContactData contact = mData.get(position);
        if(contact == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(contact.vCard).setPositiveButton("OK", null);
        builder.show();
    }

}
