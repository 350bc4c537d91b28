/*
 * An EditText that tells the input method framework it is not a text editor, so no soft keyboard
 * is opened for it.
 */
package com.caldevan.ks.Utililties;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A number field that keeps its cursor and selection but never asks for the soft keyboard: the
 * dial pad is its only input.
 */
public class NoKeyboardEditText extends EditText {

    public NoKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }
}
