/*
 * Keeps one ongoing status-bar notification that shows the registration status and the SIP alias,
 * PSTN number and extension read from the core settings. convEndpointStatusToRegisterStatus maps
 * an endpoint status onto these statuses; notify removes or replaces the previous notification and
 * posts a new one, and refresh posts the last status again. While the application's MiroidService
 * is available, the notification is attached to it through startForeground under one fixed id;
 * otherwise it is posted through NotificationManager under the status's own id. currentStatus_ and
 * lastNotifyUsesService carry this state between calls, and notify and refresh synchronize on the
 * instance.
 */
package com.mellera.miroid.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellera.miroid.EndpointHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.MiroidService;
import com.mellera.miroid.R;

public class RegisterNotifier {
    /**
     * Each constant pairs a notification id with a title string and a status-bar icon;
     * NOT_REGISTERED and OK_NO_GK show the same title and icon but keep distinct ids.
     */
    public enum RegisterStatus {
        NOT_REGISTERED(0, R.string.notify_registration_status_not_registered_title,
                R.drawable.stat_notify_registering),
        REGISTERING(1, R.string.notify_registration_status_registering_title,
                R.drawable.stat_notify_registering),
        REGISTERED(2, R.string.notify_registration_status_registered_title,
                R.drawable.stat_notify_registered),
        ERROR(3, R.string.notify_registration_status_error_title,
                R.drawable.stat_notify_error),
        OK_NO_GK(4, R.string.notify_registration_status_not_registered_title,
                R.drawable.stat_notify_registering);

        /**
         * Used as the NotificationManager id when no service holds the notification, so each
         * status gets its own id.
         */
        public int id;
        public int titleId;
        public int iconId;

        RegisterStatus(int _id, int _titleId, int _iconId) {
            id = _id;
            titleId = _titleId;
            iconId = _iconId;
        }

        /**
         * UNREGISTERING is shown as REGISTERING, and FINAL_REGISTRATION_FAILURE or any unlisted
         * value becomes ERROR. A null argument throws NullPointerException at the switch, as
         * switching on a null enum does in Java.
         */
        static RegisterStatus convEndpointStatusToRegisterStatus(
                EndpointHandler.EndpointStatus s) {
            RegisterStatus status = ERROR;

            switch (s) {
                case REGISTERING:
                    status = RegisterStatus.REGISTERING;
                    break;
                case REGISTERED:
                    status = RegisterStatus.REGISTERED;
                    break;
                case NOT_REGISTERED:
                    status = RegisterStatus.NOT_REGISTERED;
                    break;
                case FINAL_REGISTRATION_FAILURE:
                    status = RegisterStatus.ERROR;
                    break;
                case UNREGISTERING:
                    status = RegisterStatus.REGISTERING;
                    break;
                case OK_NO_GK:
                    status = RegisterStatus.OK_NO_GK;
                    break;
                default:
                    status = RegisterStatus.ERROR;
                    break;
            }

            return status;
        }
    }

    // Notification id used while the notification is owned by the foreground MiroidService
    private static final int MELLERA_FOREGROUND_SERVICE_NOTIFICATION_ID = 1001337;

    private final String TAG = "Miroid." + RegisterNotifier.class.getSimpleName();

    private MiroidApplication app_;
    /**
     * Status of the notification last posted, or null before the first notify with a non-null
     * status; refresh does nothing while it is null.
     */
    private RegisterStatus currentStatus_;
    /**
     * Becomes true once startForeground has attached the notification to MiroidService; later
     * posts then only replace it through NotificationManager under the same fixed id.
     */
    private boolean lastNotifyUsesService = false;
    private NotificationManager notificationManager_;

    public RegisterNotifier(MiroidApplication app) {
        app_ = app;

        notificationManager_ = (NotificationManager) app_
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Remove existing notifications. A notification for the current registration status
        // is displayed on the next call to notify()
        notificationManager_.cancelAll();
    }

    /**
     * Cancels every notification of this app but leaves currentStatus_ set, so a later refresh
     * posts the last status again.
     */
    public void clear() {
        notificationManager_.cancelAll();
    }

    synchronized public void notify(RegisterStatus status) {
        if (status == null) {
            // Check if correct status is requested
            Log.w(TAG, "Requested notification of incorrect status (null), no notification " +
                    "will be changed.");
        } else {
            MiroidService miroidSrvc = app_.getMiroidService();

            // When the service holds the notification nothing is cancelled, because the post below
            // replaces it under the same id; otherwise the old notification is cancelled, since
            // the new status may use a different id.
            if (currentStatus_ != null) {
                if (lastNotifyUsesService && miroidSrvc != null) {
                    Log.d(TAG, "Clear previous notification using MiroidService (" +
                            currentStatus_ + ").");
                } else {
                    notificationManager_.cancel(currentStatus_.id);
                    Log.d(TAG, "Clear previous notification using notificationManager_ (" +
                            currentStatus_ + ").");
                }
                currentStatus_ = null; // Will be set below
            }

            String detail = "";

            // Example: sip_alias "room1", groupPstnInboundNumber "123" and extension "45" give
            // "room1 (123.45)"; with no PSTN number the detail is "room1 (45)". An alias
            // containing "__guest__" replaces all of this with the guest text.
            String sip_alias = app_.getCoreSettings().optString("sip_alias", "");
            boolean isGuest = sip_alias.contains("__guest__");
            if (isGuest) {
                detail = app_.getString(R.string.guestcall_guest_user_notification);
            } else {
                detail = sip_alias.length() > 0 ? sip_alias : detail;

                String pstn = app_.getCoreSettings().optString("groupPstnInboundNumber", "");
                String extension = app_.getCoreSettings().optString("extension", "");
                // The dot appears only when both parts are non-empty; an empty alias with
                // extension "45" yields " (45)".
                String additionalDetail = pstn + (pstn.length() > 0 && extension.length() > 0 ? "." : "") + extension;
                detail = additionalDetail.length() > 0 ? String.format("%s (%s)", detail, additionalDetail) : detail;
            }

            Intent startMainActivity = new Intent(app_, MainActivity.class);
            // Brings an already running MainActivity to the front instead of starting another
            // instance.
            startMainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(app_, 0, startMainActivity, 0);

            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(app_);

            // Set the title text
            notifBuilder.setContentTitle(app_.getString(R.string.app_name) +
                                            ": " + app_.getString(status.titleId));

            // Use the message as a text
            notifBuilder.setContentText(detail);

            // Set the small icon
            notifBuilder.setSmallIcon(status.iconId);

            // Assign the PendingIntent to notification
            notifBuilder.setContentIntent(contentIntent);

            notifBuilder.setOngoing(true);

            Notification n = notifBuilder.build();

            // The first post with the service available calls startForeground; later posts reuse
            // the fixed id, which replaces the existing notification in place.
            if (miroidSrvc != null) {
                if (lastNotifyUsesService) {
                    notificationManager_.notify(MELLERA_FOREGROUND_SERVICE_NOTIFICATION_ID, n);
                } else {
                    lastNotifyUsesService = true;
                    miroidSrvc.startForeground(MELLERA_FOREGROUND_SERVICE_NOTIFICATION_ID, n);
                }
                Log.d(TAG, "Notification of new status (" + status + ") will be displayed in " +
                        "the notification bar [MiroidService], details: " + detail);
            } else {
                // Posting under status.id gives a status change a different id, which is why the
                // previous notification is cancelled above.
                lastNotifyUsesService = false;
                notificationManager_.notify(status.id, n);
                Log.d(TAG, "Notification of new status (" + status + ") will be displayed in " +
                        "the notification bar [notificationManager_], details: " + detail);
            }

            currentStatus_ = status;
        }
    }

    /**
     * Rebuilds the detail text from the current core settings while keeping the status. The nested
     * notify call takes the same lock again, which Java monitors allow.
     */
    synchronized public void refresh() {
        if (currentStatus_ != null) {
            notify(currentStatus_);
        }
    }
}
