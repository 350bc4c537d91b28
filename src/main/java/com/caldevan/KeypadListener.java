/*
 * Click handler shared by all keypad keys. Each key's tag must be a String, which goes unchanged
 * to Dial_Activity.insertDigit.
 */
package com.caldevan;

import android.view.View;

/**
 * Keypad keys: each key's tag is the text it puts at the cursor of the number field.
 */
public class KeypadListener implements View.OnClickListener {
    private final Dial_Activity activity;

    public KeypadListener(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.insertDigit((String) v.getTag());
    }
}
