package com.mellera.softphone.core;

import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gives a MelleraCoreSDKListener the handle the native core keeps for it (native_registerListener,
 * native_unregisterListener), and turns the handle back into the listener when the native core
 * delivers to it.
 *
 * Handles come from a static registry keyed by listener identity, so one listener always has one
 * handle and the fresh wrapper built by unregisterListener names the same registration. Handles
 * start at 1; 0 is never issued. The registry holds listeners weakly: whoever registers a listener
 * keeps it alive while it is registered, and the handle of a collected listener is forgotten and
 * never reissued.
 *
 * The native core delivers through the static methods below, both with the JNI descriptor
 * (JLjava/lang/String;Ljava/lang/String;)V:
 *   onEvent(long ptrToListener, String eventName, String eventJson)
 *   onResponse(long ptrToListener, String commandName, String responseJson)
 * Listeners send commands from inside these calls, so the native core must not call them while
 * holding anything native_processCommand waits for. An exception thrown by the listener comes
 * back to the caller, which has to check and clear it; an unknown handle is logged and dropped.
 */
public class MelleraCoreJNIListener {

    private static final String TAG = "MelleraSDK.MelleraCoreJNIListener";

    private static final Map<Long, WeakReference<MelleraCoreSDKListener>> listeners_ =
            new HashMap<Long, WeakReference<MelleraCoreSDKListener>>();
    private static long lastPtrToNative_ = 0;

    private final long ptrToNative_;

    /**
     * The handle depends on the listener alone, not on coreJNI.
     */
    public MelleraCoreJNIListener(MelleraCoreJNI coreJNI, MelleraCoreSDKListener listener) {
        ptrToNative_ = getOrCreatePtr(listener);
    }

    public long getPtrToNative() {
        return ptrToNative_;
    }

    /**
     * Called by the native core to deliver an event to the listener behind ptrToListener.
     */
    public static void onEvent(long ptrToListener, String eventName, String eventJson) {
        MelleraCoreSDKListener listener = getListener(ptrToListener);
        if (listener == null) {
            Log.w(TAG, "Event [" + eventName + "] for unknown listener " + ptrToListener + " dropped.");
            return;
        }
        listener.onEvent(eventName, eventJson);
    }

    /**
     * Called by the native core to deliver a command response to the listener behind ptrToListener.
     */
    public static void onResponse(long ptrToListener, String commandName, String responseJson) {
        MelleraCoreSDKListener listener = getListener(ptrToListener);
        if (listener == null) {
            Log.w(TAG, "Response [" + commandName + "] for unknown listener " + ptrToListener + " dropped.");
            return;
        }
        listener.onResponse(commandName, responseJson);
    }

    private static synchronized MelleraCoreSDKListener getListener(long ptrToListener) {
        WeakReference<MelleraCoreSDKListener> ref = listeners_.get(ptrToListener);
        return ref != null ? ref.get() : null;
    }

    /**
     * Linear search by identity; there are only a handful of listeners. Collected entries found on
     * the way are removed.
     */
    private static synchronized long getOrCreatePtr(MelleraCoreSDKListener listener) {
        Iterator<Map.Entry<Long, WeakReference<MelleraCoreSDKListener>>> it = listeners_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, WeakReference<MelleraCoreSDKListener>> entry = it.next();
            MelleraCoreSDKListener registered = entry.getValue().get();
            if (registered == null) {
                it.remove();
            } else if (registered == listener) {
                return entry.getKey();
            }
        }
        long ptr = ++lastPtrToNative_;
        listeners_.put(ptr, new WeakReference<MelleraCoreSDKListener>(listener));
        return ptr;
    }
}
