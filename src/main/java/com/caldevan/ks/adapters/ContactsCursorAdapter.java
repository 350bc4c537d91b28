/*
 * RecyclerView adapter over a Contacts cursor. Each bind moves the cursor to the row and queries
 * the phone data for that contact id. It takes the number and label of the first phone row and
 * shows the display name. The details icon depends on whether the label matches the app name.
 * Tapping the call button hands the number to DialFragment and switches the MainActivity pager.
 * Tapping the details area opens Contact_ViewActivity with the contact id.
 */
package com.caldevan.ks.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.Contact_ViewActivity;
import com.caldevan.ks.MainActivity;
import com.caldevan.ks.dial.DialFragment;

public class ContactsCursorAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Every holder shares this one cursor, and each bind moves it, so its current row is whichever
     * position was bound last.
     */
    private Cursor cursor;
    private ContentResolver contentResolver;

    public ContactsCursorAdapter(Activity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
        contentResolver = activity.getContentResolver();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as empty.
        if(cursor != null){
            return cursor.getCount();
        }else{
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder, position);

    }

    public void bindContact(ContactViewHolder holder,int position) {
        // The cursor must be moved to the position before reading, because its row was left
        // wherever the previous bind put it.
        cursor.moveToPosition(position);
        String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
        String label ="";
        String number ="";
        // Runs one phone-data query per bind, matching rows whose contact id equals this row's
        // _ID.
        Cursor phones = contentResolver.query(
                Phone.CONTENT_URI, null,
                Phone.CONTACT_ID + " = ?",
                new String[] { contactId },
                null);
        // Only the first phone row is used. Its number is stripped of characters outside the
        // pattern's set, so "+1 (555) 0100" becomes "+15550100". With no phone row, number and
        // label stay empty.
        if(phones != null && phones.moveToNext()){
            number = phones.getString(phones.getColumnIndex(Phone.NUMBER)).replaceAll("[^0-9-*#+]", "");
            label = phones.getString(phones.getColumnIndex(Phone.LABEL));

        }
        if(phones != null){
            phones.close();
        }
        // details_g_button_bg is shown only when the phone label equals the app_name string,
        // ignoring case. A null or empty label falls to the default icon.
        if(label != null && !label.equalsIgnoreCase("") && label.equalsIgnoreCase(activity.getResources().getString(R.string.app_name))){
            holder.detailsIcon.setImageResource(R.drawable.details_g_button_bg);
        }
        else{
            holder.detailsIcon.setImageResource(R.drawable.details_button_bg);
        }
        holder.nameText.setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
        holder.cursor = cursor;
        // Concatenating with "" stores a String, which the click handler casts back.
        holder.callButton.setTag(""+number);
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialFragment.savedNumber = (String) view.getTag();
                Handler handler = new Handler();
                // After 100 ms, and only when the pager exists, it moves to page 1 and loads the
                // saved number. This needs the Activity to be a MainActivity.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(((MainActivity)activity).pager != null){
                            ((MainActivity)activity).pager.setCurrentItem(1, true);


                            DialFragment.getInstance().loadSavedNumber();
                        }

                    }
                }, 100);


            }
        });
        holder.detailsLayout.setTag(R.id.calllogvie_object,cursor);
        // The position is stored because the shared cursor will have moved by the time of the
        // click.
        holder.detailsLayout.setTag(R.id.calllogvie_position,new Integer(position));
        holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor cursor1 = (Cursor) view.getTag(R.id.calllogvie_object);
                int position = (int) view.getTag(R.id.calllogvie_position);
                // The cursor is moved back to the stored position before the id is read. An empty
                // cursor or a failed move makes the tap do nothing.
                if(cursor1 != null && cursor1.getCount() >0 && cursor1.moveToPosition(position)){
                    String contactId1 = cursor1.getString(cursor.getColumnIndex(Contacts._ID));
                    Intent intent = new Intent(activity,Contact_ViewActivity.class);
                    intent.putExtra("contact_id",contactId1);
                    activity.startActivity(intent);
                }
            }
        });

    }

    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsitem_layout, parent, false);

        return new ContactViewHolder(v);
    }

    public  class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        private AppCompatImageView detailsIcon;
        public RelativeLayout callButton;
        public RelativeLayout detailsLayout;
        public Cursor cursor;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.nameTextView);
            callButton = (RelativeLayout)itemView.findViewById(R.id.contactslistitem_relativelayout);
            detailsIcon = (AppCompatImageView)itemView.findViewById(R.id.contactDetails);
            detailsLayout = (RelativeLayout)itemView.findViewById(R.id.contactdetails_relativelayout);
        }
    }
}
