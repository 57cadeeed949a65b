package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Mellera audio handler that manages modes for audio input/output.
 */
public class AudioHandler {

    /**
     * Log tag shared by every message from this handler.
     */
    private static final String TAG = "MelleraSDK.AudioHandler";

    /**
     * Application instance.
     */
    private Application app_;

    /**
     * Indicates if headset is plugged.
     */
    private boolean headsetPlugged_ = false;

    /**
     * Audio manager instance.
     */
    private AudioManager audioManager_;

    /**
     * Bluetooth handler.
     */
    private BluetoothHandler bluetoothHandler_;

    /**
     * Default constructor.
     * @param app Application instance.
     * @param bluetoothHandler Bluetooth handler for tracking a bluetooth
     * state.
     */
    public AudioHandler(Application app, BluetoothHandler bluetoothHandler) {
        app_ = app;
        audioManager_ = (AudioManager) app_
                .getSystemService(Context.AUDIO_SERVICE);

        bluetoothHandler_ = bluetoothHandler;
    }

    /**
     * Callback method for bluetooth service when SCO connection is changed.
     * @param isOn Boolean value that indicates if bluetooth SCO connection is
     * on.
     */
    public void setBluetoothState(boolean isOn) {
        bluetoothHandler_.onBluetoothScoStatus(isOn);
    }

    /**
     * Set if headset is plugged and invoke {@link #syncAudio()}.
     * @param headsetPlugged Boolean value that indicates if headset is
     * plugged.
     */
    public void setHeadsetPlugged(boolean headsetPlugged) {
        this.headsetPlugged_ = headsetPlugged;

        syncAudio();
    }

    /**
     * Synchronizes output/input settings with current state of System.
     */
    public void syncAudio() {

        // Off the main thread, this call posts itself through runOnMainThread and returns at once,
        // so the speakerphone, Bluetooth and mode changes below run only when isMainThread() is
        // true.
        if (ApplicationHandler.isMainThread() == false) {

            ApplicationHandler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    syncAudio();
                }
            });

            return;
        }

        // A plugged headset or an available Bluetooth headset turns the speakerphone off;
        // otherwise it is forced on. The state is read first so the setter is only called when it
        // would change something.
        if (headsetPlugged_ || bluetoothHandler_.bluetoothAvailable()) {
            if (audioManager_.isSpeakerphoneOn()) {
                audioManager_.setSpeakerphoneOn(false);
            }

            Log.i(TAG, "Disabled speakerphone.");
        } else {
            if (audioManager_.isSpeakerphoneOn() == false) {
                audioManager_.setSpeakerphoneOn(true);
            }

            Log.i(TAG, "Enabled speakerphone.");
        }

        // SCO is requested on every sync while Bluetooth is available, and turned off when
        // Bluetooth is not.
        if (bluetoothHandler_.bluetoothAvailable()) {
            Log.i(TAG, "Bluetooth is available.");

            bluetoothHandler_.requestEnable(true);
        } else {
            Log.i(TAG, "Bluetooth is not available.");

            bluetoothHandler_.requestEnable(false);
        }

        // When AEC is supported and the mode can be set (API >= 11), use
        // MODE_IN_COMMUNICATION during a call, MODE_RINGTONE for an incoming
        // call and MODE_NORMAL when the line is free
        boolean isAECSupported = false;

        // The parameter is expected as "key=value", possibly ending in ';'. For example
        // "ec_supported=yes;" splits into "ec_supported" and "yes;", and cutting at ';' leaves
        // "yes". An empty reply, or one without '=', leaves AEC unsupported.
        String aecString = audioManager_.getParameters("ec_supported");
        if (aecString.isEmpty() == false) {
            String[] arr = aecString.split("=");
            if (arr.length >= 2) {
                String aec = arr[1].trim();
                if (aec.indexOf(';') >= 0) {
                    aec = aec.substring(0, aec.indexOf(';')).trim();
                }

                // Only "yes", "true" or "1" count as supported, in any letter case.
                isAECSupported = aec.equalsIgnoreCase("yes")
                        || aec.equalsIgnoreCase("true")
                        || aec.equalsIgnoreCase("1");
            }
        }

        if (isAECSupported) {

            Log.d(TAG, "AEC supported.");

            // Without AEC support, or below API 11, the audio mode is left as it is.
            if (Build.VERSION.SDK_INT >= 11) {

                ApplicationHandler applicationHandler = ApplicationHandler
                        .getApplicationHandler();

                if (applicationHandler.getLineHandler().isFree() == false) {

                    if (applicationHandler.getLineHandler().getStatus() !=
                            LineHandler.LineStatus.INCOMING){

                        // Each mode is set only when it differs from the current one.
                        if (audioManager_.getMode() !=
                                AudioManager.MODE_IN_COMMUNICATION) {
                            audioManager_.setMode(AudioManager
                                    .MODE_IN_COMMUNICATION);
                        }

                    } else {

                        if (applicationHandler.getLineHandler().getStatus() ==
                                LineHandler.LineStatus.INCOMING &&
                                audioManager_.getMode() !=
                                        AudioManager.MODE_RINGTONE) {


                            audioManager_.setMode(AudioManager
                                        .MODE_RINGTONE);
                        }

                    }
                } else {
                    if (audioManager_.getMode() !=
                            AudioManager.MODE_NORMAL) {
                        audioManager_.setMode(AudioManager
                                .MODE_NORMAL);
                    }
                }
            }
        } else {
            Log.d(TAG, "AEC not supported.");
        }
    }
}
