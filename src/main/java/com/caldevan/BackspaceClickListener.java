/*
 * Click handler that passes the backspace marker to Dial_Activity.insertDigit, which does the
 * deletion and moves the cursor.
 */
package com.caldevan;

import android.view.View;

/**
 * Removes the character left of the cursor ("-1" is insertDigit's backspace marker).
 */
public class BackspaceClickListener implements View.OnClickListener {
    private final Dial_Activity activity;

    public BackspaceClickListener(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.insertDigit("-1");
    }
}
