/*
 * Editor-action handler for the dial number field. It always returns false, telling Android the
 * action was not consumed.
 */
package com.caldevan;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Editor actions of the number field keep their default handling.
 */
public class DialEditorActionListener implements TextView.OnEditorActionListener {

    public DialEditorActionListener(Dial_Activity activity) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
