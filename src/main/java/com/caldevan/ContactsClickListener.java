/*
 * Click handler on the dial tab. It reads the trimmed number field and then either shows the same
 * empty-number error as the call button or calls Dial_Activity.openAddUser.
 */
package com.caldevan;

import android.view.View;

/**
 * Opens the add-user screen with the entered number; without a number the user is asked for one.
 */
public class ContactsClickListener implements View.OnClickListener {
    private final Dial_Activity activity;

    public ContactsClickListener(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Input of only whitespace counts as empty after the trim.
        String number = activity.numberField.getText().toString().trim();
        if (number.length() == 0) {
            activity.showError("Please Enter PhNumber");
        } else {
            activity.openAddUser(number);
        }
    }
}
