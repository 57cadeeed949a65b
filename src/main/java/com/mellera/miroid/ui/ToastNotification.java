/*
 * Shows a toast built from a custom layout with an optional title line and an optional message
 * line. The constructor is private, so the static show methods are the only way to create one, and
 * each call inflates and shows a fresh toast.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.miroid.R;

public class ToastNotification extends Toast {
    private View layout_;
    private TextView title_;
    private TextView message_;

    private ToastNotification(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout_ = inflater.inflate(R.layout.toastnotification, null);
        this.setView(layout_);
        title_ = (TextView) layout_.findViewById(R.id.toastnotification_title);
        message_ = (TextView) layout_.findViewById(R.id.toastnotification_message);
    }

    static public void show(Context context, int stringId, int duration) {
        ToastNotification.show(context, null, context.getString(stringId), duration);
    }

    static public void show(Context context, String message, int duration) {
        ToastNotification.show(context, null, message, duration);
    }

    /**
     * A null or empty title or message hides its view with GONE, so a message-only toast shows no
     * blank title line. The duration goes straight to Toast.setDuration, so it takes
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    static public void show(Context context, String title, String message, int duration) {
        ToastNotification toast = new ToastNotification(context);

        if (title != null && !title.isEmpty()) {
            toast.title_.setText(title);
        } else {
            toast.title_.setVisibility(View.GONE);
        }

        if (message != null && !message.isEmpty()) {
            toast.message_.setText(message);
        } else {
            toast.message_.setVisibility(View.GONE);
        }

        toast.setDuration(duration);
        toast.show();
    }
}
