/*
 * Shows one device contact's name and phone numbers and hands a tapped number to the dialer.
 * onCreate takes the contact id from the intent, then queries the contacts provider for the
 * display name and for every phone row of that contact. It lists one ContactInfo per number, each
 * with a readable label. Tapping a row stores the number in DialFragment.savedNumber and finishes
 * this screen; shortly after, it switches MainActivity's pager to index 1 and asks DialFragment to
 * load the number.
 */
package com.caldevan.ks;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.adapters.ContactAdapter;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class Contact_ViewActivity extends Activity {
    private String contactId;
    private ListView detailsListView;
    private TextView contactNameView;
    private ContactAdapter detailsAdapter;
    private LoadingDialogHelper progressHelper;
    private ImageView backButton;

    /**
     * The contact query also writes the name straight into contactNameView, so it must run after
     * that view is found. The phone query binds the contactId field rather than the parameter, and
     * onCreate sets both to the same value before calling. When nothing matches, the result is an
     * empty list.
     */
    private List<ContactInfo> loadContactDetails(String conatctId) {
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = ?",
                new String[]{conatctId}, null);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contactNameView.setText(name);

                Cursor phoneCursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);

                if (phoneCursor != null && phoneCursor.getCount() > 0) {
                    if (phoneCursor.moveToFirst()) {
                        do {
                            ContactInfo contact = new ContactInfo();
                            String phnumber = phoneCursor.getString(phoneCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                            // Only spaces are removed, so "+1 555 0100" becomes "+15550100", while
                            // dashes and brackets stay.
                            if (phnumber.contains(" ")) {
                                phnumber = phnumber.replace(" ", "");
                            }
                            int type = phoneCursor.getInt(phoneCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.TYPE));
                            String phneumberType = "";
                            // Types not listed here leave an empty label; TYPE_CUSTOM uses the
                            // label the user typed, which may be null.
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    phneumberType = "Home";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    phneumberType = "Mobile";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    phneumberType = "Work";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    String customLabel = phoneCursor.getString(phoneCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.LABEL));
                                    phneumberType = customLabel;
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                    phneumberType = "Other";
                                    break;
                            }
                            contact.setContactId(conatctId);
                            contact.setName(name);
                            contact.setNumber(phnumber);
                            contact.setLabel(phneumberType);
                            contacts.add(contact);
                        }
                        while (phoneCursor.moveToNext());
                    }
                }
                // Both cursors are closed whether or not they held rows.
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contacts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_view);

        // The contact_id extra is required, and a null result from getExtras() would throw here.
        contactId = getIntent().getExtras().getString("contact_id");
        contactNameView = (TextView) findViewById(R.id.contactnametextview);
        detailsListView = (ListView) findViewById(R.id.contactdetails_listview);

        backButton = (ImageView) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The load below runs synchronously, so this dialog is dismissed before onCreate returns.
        progressHelper = LoadingDialogHelper.show(this, "", true, true, null);

        List<ContactInfo> contacts = loadContactDetails(contactId);
        detailsAdapter = new ContactAdapter(this, contacts);
        detailsListView.setAdapter(detailsAdapter);
        detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int clickedPos, long l) {
                // contacts is captured from onCreate and never changes, so clickedPos indexes the
                // same list the adapter shows.
                DialFragment.savedNumber = contacts.get(clickedPos).getNumber();

                Handler handler = new Handler();
                // Posted to the main thread with a 10 ms delay, so this activity's finish call
                // below runs first; the pager check skips the switch when MainActivity has no
                // pager.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (MainActivity.getInstance().pager != null) {
                            MainActivity.getInstance().pager.setCurrentItem(1, true);
                            DialFragment.getInstance().loadSavedNumber();
                        }
                    }
                }, 10);
                Contact_ViewActivity.this.finish();
            }
        });
        progressHelper.dismiss();
    }
}
