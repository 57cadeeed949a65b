/*
 * Drives the ringer, flasher and vibration notifications for an incoming call by sending start and
 * stop playback commands to the core, and records which notification devices the core reports.
 * start and stop are paired through running_. start wakes the screen with a wake lock, picks
 * notifications from the app settings adjusted by the system ringer mode, and remembers which it
 * started. stop releases the lock and stops exactly those. Device availability flags come from the
 * getNotificationDevices response handled in onResponse.
 */
package com.mellera.miroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDevicesHandler implements CoreEventReceiver, CoreResponseReceiver {

    private static final String TAG = "Miroid.NotificationDevicesHandler";

    // Application instance
    private MiroidApplication app_;

    /**
     * Created and acquired by each start, released and nulled by stop; non-null only while
     * running_ is true.
     */
    private PowerManager.WakeLock wakeLock_;

    // True while the incoming call notifications are active
    private boolean running_ = false;

    /**
     * Remember which notifications start began so stop sends stop commands only for those.
     */
    private boolean stopRingNotification_ = false;
    private boolean stopVibrateNotification_ = false;
    private boolean stopFlasherNotification_ = false;

    // Notification devices reported by the core
    //
    private boolean hasRingerNotification_ = false;

    /**
     * Set true by onResponse when a reported device name contains the matching word; never reset
     * to false.
     */
    private boolean hasVibratorNotification_ = false;

    private boolean hasFlasherNotification_ = false;

    public NotificationDevicesHandler(MiroidApplication app) {
        app_ = app;
    }

    /**
     * True when the device has a camera flash, except when Build.MODEL, upper-cased, contains
     * either of two model strings.
     */
    static public boolean supportFlasher() {

        PackageManager pm = MiroidApplication.getInstance().getPackageManager();

        boolean isFlasher = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (isFlasher) {
            // Flasher is not used on this model
            if (Build.MODEL.toUpperCase().contains("MB860")) {
                isFlasher = false;
            }
        }

        if (isFlasher) {
            // Flasher is not used on any Droid Bionic model
            if (Build.MODEL.toUpperCase().contains("DROID BIONIC")) {
                isFlasher = false;
            }
        }

        return isFlasher;
    }

    synchronized public void start() {

        // running_ makes repeated starts no-ops until stop.
        if (!running_) {
            running_ = true;

            AudioManager audioManager = (AudioManager) app_.getSystemService(Context.AUDIO_SERVICE);

            // Only logs whether the audio system reports echo cancellation support; the result
            // does not affect the notifications.
            String isAECSupported = audioManager.getParameters("ec_supported");
            if(isAECSupported.equalsIgnoreCase("ec_supported=yes"))
                Log.i(TAG, "ECHO CANCELER IS SUPPORTED ["+ isAECSupported + "]");
            else
                Log.i(TAG, "ECHO CANCELER IS NOT SUPPORTED ["+ isAECSupported + "]");

            // Turn the screen on while the call is ringing
            PowerManager pm = (PowerManager) app_.getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when
            // acquired.
            wakeLock_ = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);

            wakeLock_.acquire();

            boolean isRingerRing = app_.isAudioRingEnabled();
            boolean isFlasherRing = app_.isFlashRingEnabled();
            boolean isVibratorRing = app_.isVibratorRingEnabled();

            int ringerMode = audioManager.getRingerMode();
            // The system mode overrides the settings. With the audio ringer enabled and the system
            // in vibrate mode, sound is replaced by vibration even if vibration was off. In silent
            // mode, both ringer and vibration are off, while the flasher follows its own setting.
            if (isRingerRing && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                // System mode is silent or vibrate.

                // Shut off built-in ringer
                isRingerRing = false;

                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    // Silent mode. Nothing happens
                    Log.i(TAG, "Disabled audio ringer because the system ringer is in silent mode.");
                } else {
                    // Vibrate mode. Launch the SDK vibrator
                    Log.i(TAG, "Disabled audio ringer and enabled vibrate because the system ringer is in vibrate mode.");
                    isVibratorRing = true;
                }
            }

            if (isVibratorRing && ringerMode == AudioManager.RINGER_MODE_SILENT) {
                isVibratorRing = false;
                Log.i(TAG, "Disabled vibrate ringer because the system ringer is in silent mode.");
            }

            if (isRingerRing) {

                // Set the ringer
                handleNotification(true, "Ringer Notification", "");
                stopRingNotification_ = true;

            }
            if (isFlasherRing) {
                // Set the flasher
                handleNotification(true, "Flasher Notification", "");
                stopFlasherNotification_ = true;
            }
            if (isVibratorRing) {

                // Set the vibrator
                handleNotification(true, "Vibration Notification", "600;600");
                stopVibrateNotification_ = true;


            }
        }
    }

    /**
     * Releases the wake lock and sends stop commands with the same device and resource used to
     * start, then clears the flags; does nothing unless start ran.
     */
    synchronized public void stop() {

        if (running_) {

            running_ = false;

            wakeLock_.release();
            wakeLock_ = null;

            if (stopRingNotification_) {
                handleNotification(false, "Ringer Notification", "");
            }

            if (stopFlasherNotification_) {
                handleNotification(false, "Flasher Notification", "");
            }

            if (stopVibrateNotification_) {
                handleNotification(false, "Vibration Notification", "600;600");
            }

            stopRingNotification_ = false;
            stopFlasherNotification_ = false;
            stopVibrateNotification_ = false;
        }
    }

    synchronized public void handleNotification(boolean isStart, String notification, String resource) {
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonParams = new JSONObject();

            // Start commands add loop so the notification repeats until the matching stop.
            if (isStart) {

                json.put("command", "startNotificationPlayback");

                jsonParams.put("device", notification);
                jsonParams.put("resource", resource);
                jsonParams.put("loop", true);

            } else {

                json.put("command", "stopNotificationPlayback");

                jsonParams.put("device", notification);
                jsonParams.put("resource", resource);
            }

            json.put("params", jsonParams);

            app_.processCommand(json);

        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * Sends the query whose answer arrives in onResponse and sets the availability flags.
     */
    synchronized public void getNotificationDevices() {

        try {
            JSONObject json = new JSONObject();
            JSONObject jsonParams = new JSONObject();

            json.put("command", "getNotificationDevices");
            json.put("params", jsonParams);

            app_.processCommand(json);

        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    synchronized public boolean isRunning() {
        return running_;
    }

    public boolean hasRingerNotification() {
        return hasRingerNotification_;
    }

    public boolean hasVibratorNotification() {
        return hasVibratorNotification_;
    }

    public boolean hasFlasherNotification() {
        return hasFlasherNotification_;
    }

    @Override
    public boolean onResponse(String command, int sequenceNumber, JSONObject json, String details) {

        if (command.equals("getNotificationDevices")) {

            try {
                JSONArray list = json.getJSONArray("list");

                // Names are matched by substring in the order Ringer, Flasher, Vibration, so a
                // name containing two of these words sets only the first flag.
                for (int i = 0; i < list.length(); ++i) {
                    String notification = list.getString(i);

                    if (notification.contains("Ringer")) {
                        hasRingerNotification_ = true;
                    } else if (notification.contains("Flasher")) {
                        hasFlasherNotification_ = true;
                    } else if (notification.contains("Vibration")) {
                        hasVibratorNotification_ = true;
                    }
                }

            } catch (JSONException ex) {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }

        return true;
    }

    @Override
    public boolean onEvent(String event, JSONObject json, String details) {
        // Events are ignored but reported as handled.
        return true;
    }
}
