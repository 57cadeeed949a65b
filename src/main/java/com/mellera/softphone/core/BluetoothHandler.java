package com.mellera.softphone.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Handler that manage bluetooth settings.
 */
public class BluetoothHandler {
    
    /**
     * Log tag.
     */
    private static final String TAG = "MelleraSDK.AudioBluetoothHandler";

    /**
     * Indicates if bluetooth is connected.
     */
    private boolean isBluetoothConnected_ = false;

    /**
     * Application instance.
     */
    private Application app_;
    
    /**
     * Audio manager instance.
     */
    private AudioManager audioManager_;

    /**
     * Default constructor.
     * @param app Application instance.
     */
    public BluetoothHandler(Application app) {
        app_ = app;
        audioManager_ = (AudioManager) app_.getSystemService(Context.AUDIO_SERVICE);
   }

    /**
     * Checks if bluetooth is available.
     * @return Boolean value that indicates if bluetooth is available.
     */
    public boolean bluetoothAvailable() {

        // Result is true only when an adapter exists and is enabled, a suitable audio device is
        // bonded, and SCO is available off call.
        boolean isAvailable = false;

        boolean isPaired = false;

        // bluetooth must be enabled and device paired with other bluetooth
        BluetoothAdapter adapter = null;

        // An exception from getDefaultAdapter is logged and treated like having no adapter, so the
        // method returns false.
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get default bluetooth adapter, Exception:" + e.getMessage());
        }

        if (adapter == null) {
            Log.i(TAG, "No bluetooth adapter is available.");
        } else {

            if (adapter.isEnabled()) {

                isPaired = false;

                // A bonded device counts if it is hands-free, car audio or a wearable headset, or
                // if it advertises the RENDER service.
                for (BluetoothDevice device : adapter.getBondedDevices()) {

                    BluetoothClass deviceClass = device.getBluetoothClass();
                    // Devices that report no class are skipped.
                    if (deviceClass != null) {

                        int deviceClassIndex = deviceClass.getDeviceClass();

                        if (deviceClassIndex ==
                                BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||

                            deviceClassIndex ==
                                BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||

                            deviceClassIndex ==
                                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {

                            isPaired = true;
                        } else if (
                            deviceClass.hasService(BluetoothClass
                                    .Service.RENDER)) {

                            isPaired = true;
                        }

                        // The first matching device is enough, so the search stops there.
                        if (isPaired) {
                            break;
                        }
                    }
                }

            } else {

                isPaired = false;
            }

            // This is queried even when the adapter is disabled; isPaired is false then, so the
            // result is still false.
            boolean isScoAvailable = audioManager_.isBluetoothScoAvailableOffCall();

            // handsfree available only when device paired and audio bluetooth
            // available

            isAvailable = isPaired && isScoAvailable;

        }

        return isAvailable;
    }

    /**
     * Returns boolean value that indicates if bluetooth is connected or not.
     * @return Boolean value that indicates if bluetooth is connected or not.
     */
    public boolean isBluetoothConnected() {
        return isBluetoothConnected_;
    }

    /**
     * Callback method for invoked when bluetooth state is changed.
     * @param isBluetoothConnected Boolean value that indicates if bluetooth
     * connection is established.
     */
    public void onBluetoothScoStatus(boolean isBluetoothConnected) {

        // Only records the flag; audio routing is not changed here.
        this.isBluetoothConnected_ = isBluetoothConnected;
    }

    /**
     * Manage audio bluetooth mode.
     * @param enable Indicates if needed to enable or disable audio bluetooth.
     */
    public void requestEnable(boolean enable) {

        Log.i(TAG, "request enable: " + enable + ".");

        // The SCO flag is set before starting or stopping SCO, so requestEnable(false) both clears
        // the flag and stops the link.
        audioManager_.setBluetoothScoOn(enable);

        if (enable) {
            audioManager_.startBluetoothSco();
        } else {
            audioManager_.stopBluetoothSco();
        }
    }
}
