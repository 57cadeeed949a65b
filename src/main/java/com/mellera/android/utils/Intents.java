package com.mellera.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import com.mellera.miroid.R;
import com.mellera.miroid.ui.ToastNotification;

import java.io.File;
import java.util.regex.Matcher;

/**
 * Helper class to call other applications using intents.
 *
 */
public class Intents {
    /**
     * Static helpers only, so the constructor is private to prevent instances.
     */
    private Intents() {
    }

    /**
     * Sends user invitation email.
     *
     * @param context context for the activity
     * @param displayName display name of the user to be put into the email
     * @param inviteURL platform URL opening the invitation on Miroid
     * @return true if email client was found, false otherwise
     */
    public static boolean inviteUser(Context context, String displayName, String inviteURL) {
        String subject = context.getString(R.string.invite_user_email_subject);
        String text = context.getString(R.string.invite_user_email_body);

        // The regex escapes '$' because it is an end-of-input anchor. The replacement is quoted,
        // so a '$' or '\' inside displayName is copied as is.
        subject = subject.replaceAll("\\$DISPLAY_NAME\\$", Matcher.quoteReplacement(displayName));
        text = text.replaceAll("\\$DISPLAY_NAME\\$", Matcher.quoteReplacement(displayName));
        text = text.replaceAll("\\$INVITE_URL\\$", inviteURL);

        // Returns false only when no email activity could be started.
        return sendEmail(context, subject, text);
    }

    /**
     * Sends meeting invitation email.
     *
     * @param context context for the activity
     * @param displayName meeting display name
     * @param description meeting description
     * @param pin meeting PIN code
     * @param plainUrl meeting plain URL, will be used to compose full appURL
     * @param audioVoice meeting telephone number
     * @param audioExtension meeting telephone conference extension for PSTN
     * @param audioIntNumber meeting international telephone number
     * @return true if email client was found, false otherwise
     */
    public static boolean inviteMeeting(Context context, String displayName, String description, String pin,
                                        String plainUrl, String audioVoice, String audioExtension, String audioIntNumber) {
        String subject = context.getString(R.string.meeting_invite_email_subject);
        context.getString(R.string.meeting_invite_body_part_description);
        String bodyAppurl = context.getString(R.string.meeting_invite_body_part_appurl);
        String bodyAudio = context.getString(R.string.meeting_invite_body_part_audio);

        // Body order is description, optional PIN, app URL, then optional audio block, each
        // separated by a blank line.
        subject = subject.replaceAll("\\$DISPLAY_NAME\\$", Matcher.quoteReplacement(displayName));
        bodyAppurl = bodyAppurl.replaceAll("\\$URL\\$", plainUrl);

        String text = description;
        // The PIN paragraph is added only for a non-empty PIN, so no bare "$PIN$" template shows
        // up.
        if (pin!=null && !pin.isEmpty()) {
            text += "\n\n";
            String textPin = context.getString(R.string.meeting_invite_body_part_PIN);
            textPin = textPin.replaceAll("\\$PIN\\$", pin);
            text += textPin;
        }
        text += "\n\n" + bodyAppurl;
        // The audio block needs all three numbers. If any one is null or empty, the whole block is
        // left out rather than sent with unfilled placeholders.
        if (audioVoice!=null && !audioVoice.isEmpty() &&
                audioExtension!=null && !audioExtension.isEmpty() &&
                audioIntNumber!=null && !audioIntNumber.isEmpty()) {
            bodyAudio = bodyAudio.replaceAll("\\$VOICE\\$", audioVoice);
            bodyAudio = bodyAudio.replaceAll("\\$EXTENSION\\$", audioExtension);
            bodyAudio = bodyAudio.replaceAll("\\$INT_NUMBER\\$", audioIntNumber);
            text += "\n\n" + bodyAudio;
        }

        return sendEmail(context, subject, text);
    }

    /**
     * Adds meeting to the calendar application.
     *
     * @param context context for the activity
     * @param displayName meeting display name
     * @param description meeting description
     * @param pin meeting PIN code
     * @param plainUrl meeting plain URL, will be used to compose full appURL
     * @param audioVoice meeting telephone number
     * @param audioExtension meeting telephone conference extension for PSTN
     * @param audioIntNumber meeting international telephone number
     * @return true if calendar application was found, false otherwise
     */
    public static boolean addCalendarMeeting(Context context, String displayName, String description, String pin,
                                             String plainUrl, String audioVoice, String audioExtension, String audioIntNumber) {
        // The event title is the meeting display name itself, not the email subject template.
        String subject = displayName;
        String bodyAppurl = context.getString(R.string.meeting_invite_body_part_appurl);
        String bodyAudio = context.getString(R.string.meeting_invite_body_part_audio);

        subject = subject.replaceAll("\\$DISPLAY_NAME\\$", displayName);
        bodyAppurl = bodyAppurl.replaceAll("\\$URL\\$", plainUrl);

        // This body is built exactly as in inviteMeeting; keep both in step when the layout
        // changes.
        String text = description;
        if (pin!=null && !pin.isEmpty()) {
            text += "\n\n";
            String textPin = context.getString(R.string.meeting_invite_body_part_PIN);
            textPin = textPin.replaceAll("\\$PIN\\$", pin);
            text += textPin;
        }
        text += "\n\n" + bodyAppurl;
        if (audioVoice!=null && !audioVoice.isEmpty() &&
                audioExtension!=null && !audioExtension.isEmpty() &&
                audioIntNumber!=null && !audioIntNumber.isEmpty()) {
            bodyAudio = bodyAudio.replaceAll("\\$VOICE\\$", audioVoice);
            bodyAudio = bodyAudio.replaceAll("\\$EXTENSION\\$", audioExtension);
            bodyAudio = bodyAudio.replaceAll("\\$INT_NUMBER\\$", audioIntNumber);
            text += "\n\n" + bodyAudio;
        }

        // Returns false only when no calendar activity could be started.
        return addCalendarEvent(context, subject, text);
    }

    /**
     * Shows the dialog for email sending
     *
     * @param context context for the activity
     * @param subject will fill in email subject
     * @param text will fill in email body text
     * @param fileName location of the file to be attached to the email
     * @return true if the file is readable and email client was found, false otherwise
     */
    public static boolean sendEmailWithAttachment(Context context, String subject, String text, String fileName) {
        boolean success = true;


        Intent intent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets this start from a non-Activity context. Together with MULTIPLE_TASK, each
        // send opens its own task instead of reusing an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        File attachmentFile = new File(fileName);

        // A missing or unreadable file returns false without opening any UI or showing a toast.
        if (!attachmentFile.exists() || !attachmentFile.canRead()) {
            success = false;
        }
        else {

            // The URI is built from the file's path string, so the path in fileName should be
            // absolute.
            Uri uri = Uri.parse("file://" + attachmentFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            try {
                Intent chooser = Intent.createChooser(intent, context.getString(R.string.intent_send_email_title));
                // createChooser returns a new Intent, and the flags on the inner intent do not
                // apply to it. The chooser needs its own NEW_TASK.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            } catch (android.content.ActivityNotFoundException ex) {
                ToastNotification.show(context, R.string.missing_email_client, Toast.LENGTH_LONG);
                Log.w("Miroid", "Failed to send email due to missing email client.");
                success = false;
            }
        }

        return success;
    }

    /**
     * Shows the dialog for email sending
     *
     * @param context context for the activity
     * @param subject will fill in email subject
     * @param text will fill in email body text
     * @return true if email client was found, false otherwise
     */
    public static boolean sendEmail(Context context, String subject, String text) {
        boolean success = true;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // Unlike sendEmailWithAttachment, this chooser has no NEW_TASK flag, so it expects an
            // Activity context.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_send_email_title)));
        } catch (android.content.ActivityNotFoundException ex) {
            // The user sees a toast and the failure is logged. The caller gets false.
            ToastNotification.show(context, R.string.missing_email_client, Toast.LENGTH_LONG);
            Log.w("Miroid", "Failed to send email due to missing email client.");
            success = false;
        }

        return success;
    }

    /**
     * Displays the dialog for inserting an event
     *
     * @param context context for the activity
     * @param title title of the event
     * @param description text of the event
     * @return true if event can be inserted from client
     */
    public static boolean addCalendarEvent(Context context, String title,  String description) {
        boolean success = true;
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // Only title and description are passed. No begin or end time is set, so the calendar app
        // uses its own defaults.
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_send_email_title)));
        } catch (android.content.ActivityNotFoundException ex) {
            ToastNotification.show(context, R.string.missing_calendar_client, Toast.LENGTH_LONG);
            Log.w("Miroid", "Failed to add event due to missing calendar application.");
            success = false;
        }

        return success;
    }
}
