/*
 * Listens for headset plug, audio-becoming-noisy and Bluetooth SCO audio broadcasts, and passes
 * headset and SCO changes to the AudioHandler. The noisy broadcast is only logged. Registration
 * happens in the constructor against the Application, so creating the object is enough to start
 * receiving.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class MiroidBroadcastReceiver extends BroadcastReceiver {
    
    private final String TAG = "MelleraSDK.MiroidBroadcastReceiver";

    private Application app_;
    private AudioHandler audioHandler_;
    
    public MiroidBroadcastReceiver(Application app, AudioHandler audioHandler) {
        super();
        
        app_ = app;
        audioHandler_ = audioHandler;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        app_.registerReceiver(this, intentFilter);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Missing extras default to 0, which reads as unplugged and without a microphone. A
            // null name prints as Unknown, giving for example "Headset (Unknown without a
            // microphone) is unplugged."
            boolean isPlugged = intent.getIntExtra("state", 0) != 0;
            String name = intent.getStringExtra("name");
            boolean hasMicrophone = intent.getIntExtra("microphone", 0) != 0;

            StringBuffer msg = new StringBuffer();
            
            msg.append("Headset (");
            if (name == null) {
                msg.append("Unknown");
            } else {
                msg.append(name);
            }
            
            msg.append(' ');

            if (hasMicrophone) {
                msg.append("with");
            } else {
                msg.append("without");
            }
            msg.append(" a microphone) is ");
            if (isPlugged) {
                msg.append("plugged.");
            } else {
                msg.append("unplugged.");
            }
            
            Log.i(TAG, msg.toString());
            
            // Only the plug state reaches the AudioHandler; the name and microphone flag are used
            // just for the log.
            audioHandler_.setHeadsetPlugged(isPlugged);
        } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Log.i(TAG, "ACTION_AUDIO_BECOMING_NOISY");
        } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            // Both extras default to disconnected when absent.
            int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            int currState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            
            Log.i(TAG, String.format("SCO audio state updated, state: %d, prev: %d", currState, prevState));
            
            // Only SCO_AUDIO_STATE_CONNECTED counts as connected; connecting, error or
            // disconnected states all report false.
            audioHandler_.setBluetoothState(currState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
        } else {
            Log.w(TAG, "Received unhandled action=\""+action+"\", this action.");
        }
    }
}
