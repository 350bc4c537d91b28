/*
 * Stateless helpers for contacts and dates. lookupContact maps a phone number to a contact id and
 * name through the PhoneLookup provider. formatDateTime turns epoch milliseconds into a long
 * date-time string. formatRelativeDate turns a "dd/MM/yyyy" string into "Today ", "Yesterday" or
 * the same date. Each call builds its own SimpleDateFormat, so no formatter is shared between
 * threads.
 */
package com.caldevan.ks.dateutil;

import android.content.Context;
import android.database.Cursor;
import android.net.ParseException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateFormat;

import com.caldevan.ks.model.ContactInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ContactDateUtils {


    /**
     * Looks up the contact that has the given phone number.
     */
    public static ContactInfo lookupContact(Context context, String number) {
        // A ContactInfo is always returned, even when nothing matches. On a miss its name, id and
        // number are never set, which is how callers tell a miss.
        ContactInfo contactInfo = new ContactInfo();

        // Uri.encode escapes characters such as '+' and '#', so the number stays one path segment
        // of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(lookupUri, new String[] { Contacts._ID, Phone.DISPLAY_NAME, PhoneLookup.PHOTO_URI }, null, null, null);
        try {
            // Only the first matching row is read. The column names read here match those in the
            // projection because the constants resolve to the same "display_name" and "_id" names.
            if (c != null && c.getCount() > 0) {
                c.moveToNext();
                String contactName = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                String contactId = c.getString(c.getColumnIndex(Phone._ID));

                contactInfo.setContactId(contactId);
                contactInfo.setName(contactName);
                contactInfo.setNumber(number);

            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            if (c != null) {
                c.close();
            }
        }

        return contactInfo;
    }


    public static String formatDateTime(Context context, long millis) {
        // The output has the full weekday name, a two-digit day, the full month name, the year and
        // a 12-hour time with an AM/PM marker, in the default locale and time zone.
        java.text.DateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy, hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Parses the string as day/month/year and compares its calendar year and day-of-year with now.
     * A match gives "Today " with a trailing space. Otherwise, one day earlier than now is checked
     * for "Yesterday". Any other date is formatted back to "dd/MM/yyyy".
     */
    public static String formatRelativeDate(Context context, String dateString) {
        java.text.DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date mDate = dateFormat.parse(dateString);
            long timeInMilliseconds = mDate.getTime();
            System.out.println("Date in milli :: " + timeInMilliseconds);
            Calendar calLogCal = Calendar.getInstance();
            calLogCal.setTimeInMillis(mDate.getTime());

            Calendar calendar = Calendar.getInstance();

            if(calendar.get(Calendar.YEAR) == calLogCal.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == calLogCal.get(Calendar.DAY_OF_YEAR)){
                return "Today ";
            }
            // step back one day to check for yesterday
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            // Calendar.add rolls the year back when stepping from the first day of a year, so the
            // yesterday check also works across New Year.
            if(calendar.get(Calendar.YEAR) == calLogCal.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == calLogCal.get(Calendar.DAY_OF_YEAR)){
                return "Yesterday";
            }
            else if(calendar.get(Calendar.YEAR) == calLogCal.get(Calendar.YEAR)){
                // Both remaining branches give the same "dd/MM/yyyy" text, whether or not the year
                // matches.
                return DateFormat.format( "dd/MM/yyyy", calLogCal).toString();
            }
            else {
                return DateFormat.format( "dd/MM/yyyy", calLogCal).toString();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // On any failure the input string is returned unchanged, or null if it was null.
        return dateString;
    }
}
