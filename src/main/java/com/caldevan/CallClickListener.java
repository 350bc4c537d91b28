/*
 * Click handler for the dial tab's call button: it checks the trimmed number before
 * Dial_Activity.placeCall is reached.
 */
package com.caldevan;

import android.view.View;

import java.util.regex.Pattern;

/**
 * The call button: an empty number or one without the 00 or + international prefix gets its
 * alert; any other number is called. The button stays disabled until the call screen returns.
 */
public class CallClickListener implements View.OnClickListener {
    private final Dial_Activity activity;

    public CallClickListener(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before any check, whichever branch then runs; enabling it again
        // is left to Dial_Activity.
        activity.callButton.setEnabled(false);
        String number = activity.numberField.getText().toString().trim();
        if (number.length() == 0) {
            activity.showError("Please Enter PhNumber");
        } else if (!Pattern.compile("^([+]|00).*").matcher(number).matches()) {
            activity.showError("not_an_isd_number");
        } else {
            activity.placeCall();
        }
    }
}
