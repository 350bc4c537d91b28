/*
 * Builds a dialog in the CustomDialog style, fills a plain LinearLayout with a progress bar and an
 * optional text line, and shows it at once; the caller gets the shown dialog back and must dismiss
 * it.
 */
package com.caldevan.ks.Utililties;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldevan.R;

/**
 * A shown progress dialog: a spinner and the message, if any.
 */
public class LoadingDialogHelper extends Dialog {

    public LoadingDialogHelper(Context context) {
        super(context, R.style.CustomDialog);
    }

    public static LoadingDialogHelper show(Context context, CharSequence message, boolean indeterminate,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialogHelper dialog = new LoadingDialogHelper(context);
        // A LinearLayout is horizontal by default, so the text sits to the right of the spinner.
        LinearLayout layout = new LinearLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        layout.addView(progressBar);
        // A null or empty message adds no text view, leaving only the spinner.
        if (message != null && message.length() > 0) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            layout.addView(messageView);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        // The listener runs when the dialog is cancelled; with cancelable false, the back key and
        // outside touches do not cancel it.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
