/*
 * One static helper that asks the input method service to hide the soft keyboard for the
 * activity's window.
 */
package com.caldevan.ks.Utililties;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard from the activity's focused view, or from its window when nothing
     * has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        // No flags are passed, so neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS limits the
        // hiding.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
