package com.mellera.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Helper class to show simple alert dialogs.
 */
public class Alerts {
    /**
     * Static helpers only, so the constructor is private to prevent instances.
     */
    private Alerts() {
    }

    /**
     * Shows a dialog with a title, a message and an OK button.
     *
     * @param title dialog title
     * @param message dialog message
     * @param context context of the activity showing the dialog
     * @param listener called when OK is pressed, may be null to just close the dialog
     */
    public static void showAlert(String title, String message, Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
