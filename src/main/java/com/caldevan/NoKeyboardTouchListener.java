/*
 * Touch handler for the dial number field. It hides the soft keyboard through InputMethodManager
 * on every touch event, including moves and releases.
 */
package com.caldevan;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Touching the number field moves its cursor but keeps the soft keyboard hidden: the keypad is
 * the input.
 */
public class NoKeyboardTouchListener implements View.OnTouchListener {
    private final Dial_Activity activity;

    public NoKeyboardTouchListener(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Returning false leaves the event unconsumed, so the field still handles it and places
        // the cursor.
        return false;
    }
}
