/*
 * Long-click handler for the 0 key. Returning true consumes the event, so the plain click that
 * would insert 0 does not follow.
 */
package com.caldevan;

import android.view.View;

/**
 * A long press on 0 puts "+" at the cursor instead of 0.
 */
public class ZeroLongClickListener implements View.OnLongClickListener {
    private final Dial_Activity activity;

    public ZeroLongClickListener(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.insertDigit("+");
        return true;
    }
}
