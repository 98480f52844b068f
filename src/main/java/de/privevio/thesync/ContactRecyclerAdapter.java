package de.privevio.thesync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the list it was given, so whoever changes that list must notify this adapter afterwards.
 */
public class ContactRecyclerAdapter extends RecyclerView.Adapter {

    private LayoutInflater mInflater;
    private ArrayList<ContactData> mData;

    ContactRecyclerAdapter(Context context, ArrayList<ContactData> data) {
        mInflater = LayoutInflater.from(context);
        // This is the caller's list, not a copy.
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.contact_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // An out-of-range position leaves the row showing whatever it bound before.
        if(mData == null || position < 0 || position >= mData.size())
            return;
        ContactData contact = mData.get(position);
        TextView textView;

        // Each TextView is looked up per bind, and a layout lacking one skips that field.
        textView = holder.itemView.findViewById(R.id.text_contact_id);
        if(textView != null)
            textView.setText(contact.idNo);

        textView = holder.itemView.findViewById(R.id.text_displayname);
        if(textView != null)
            textView.setText(contact.displayName);

        textView = holder.itemView.findViewById(R.id.text_phone);
        if(textView != null)
            textView.setText(contact.phoneNo);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is taken at click time, so it follows rows that moved since binding.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Stays null until setClickListener is called, and clicks are dropped until then.
     */
    ContactRecyclerAdapter.ItemClickListener mClickListener;
}
