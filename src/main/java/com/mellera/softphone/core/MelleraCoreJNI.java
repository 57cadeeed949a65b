/*
 * Owns the native core: it loads the native library, keeps the handle the native side reports, and
 * forwards command strings and listener registrations to it. The state moves from UNINITALIZED to
 * INITIALIZING in startNativeInitialization, to INITIALIZED once onInitializedNative stores the
 * handle, and to RUNNING in start, which launches native_start on its own thread. A load failure
 * sets ERROR, from which neither startNativeInitialization nor start proceeds. Commands are
 * refused, with an error log, unless the state is INITIALIZED or RUNNING. The latest constructed
 * instance is kept as the singleton.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDKListener;

public class MelleraCoreJNI {

    /**
     * Native command calls slower than this many milliseconds are logged as warnings. Public and
     * non-final, so it can be changed at runtime.
     */
    public static int THRESHOLD_HANDLE_TIMEOUT_MILLIS_LOG_WARN = 1000;
    
    private static MelleraCoreJNI singleton_;
        
    private static String TAG = "MelleraCoreJNI";
    
    private CoreJNIState state_;
        
    /**
     * Handle to the native side, 0 until onInitializedNative stores it.
     */
    private long ptrToNativeSide_;
    
    private MelleraCoreSDKListener listener_;
    
    private PowerManager.WakeLock cpuWakeLock_;

    private VideoActivity videoActivity_ = null;

    private Application androidApp_ = null;

    private native void native_initialize(Application androidApp);

    private native void native_uninitialize(long ptrToNativeSide);

    private native void native_start(long ptrToNativeSide);
    
    private native int native_registerListener(long ptrToNativeSide, long ptrToListener);

    private native void native_unregisterListener(long ptrToNativeSide, long ptrToListener);
    
    private native void native_processCommand(long ptrToNativeSide,
                                              String command);

    public static native String native_privateEncryptString(String plainString);

    public static native String native_privateDecryptString(String encryptedString);

    public static native String native_sessionEncryptString(String plainString);

    public static native String native_sessionDecryptString(String encryptedString);

    /**
     * The handle is stored before INITIALIZED is published under the lock. Because start and
     * processCommand check state under the same lock, they see the handle once they see the new
     * state.
     */
    private void onInitializedNative(long ptrToNativeSide) {
        ptrToNativeSide_ = ptrToNativeSide;
        synchronized (this) {
            state_ = CoreJNIState.INITIALIZED;
        }
    }

    public enum CoreJNIState {
        UNINITALIZED,
        INITIALIZING,
        INITIALIZED,
        RUNNING,
        ERROR;
    }
     
    public MelleraCoreJNI(Application androidApp) {
        singleton_ = this;
        state_ = CoreJNIState.UNINITALIZED;
        androidApp_ = androidApp;

        PowerManager pm = (PowerManager) androidApp_.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired here and released only in finalize, so the partial CPU wake lock stays held for
        // this object's lifetime.
        cpuWakeLock_.acquire();
     }
    
    /**
     * Returns the most recently constructed instance, or null before any has been built.
     */
    static public MelleraCoreJNI getInstance() {
        return singleton_;
    }


    @Override
    protected void finalize() throws Throwable {
        try {
            // Without a handle (failed load, unfinished initialization) there is no native side.
            if (ptrToNativeSide_ != 0) {
                native_uninitialize(ptrToNativeSide_);
            }
            if (cpuWakeLock_.isHeld()) {
                cpuWakeLock_.release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Synchronized, so commands reach native_processCommand one at a time; both INITIALIZED and
     * RUNNING accept them.
     */
    public synchronized void processCommand(String command) {
        if (state_ == CoreJNIState.INITIALIZING ||
                state_ == CoreJNIState.UNINITALIZED ||
                state_ == CoreJNIState.ERROR ) {
            Log.e(TAG, "Cannot process command [" + command + "] because MelleraCoreJNI is not ready. Currente state ["+state_+"].");
        } else {
            long nativeStart = System.currentTimeMillis();
            native_processCommand(ptrToNativeSide_, command);
            long nativeElapsed = System.currentTimeMillis() - nativeStart;

            if (nativeElapsed > THRESHOLD_HANDLE_TIMEOUT_MILLIS_LOG_WARN) {
                Log.w(TAG, "Native core required " + nativeElapsed + " ms to process command [" + command + "].");
            }
        }

    }

    /**
     * Wraps the SDK listener in a MelleraCoreJNIListener, hands its native pointer to the core,
     * and returns the native side's int result.
     */
    public synchronized int registerListener(MelleraCoreSDKListener listener) {
        MelleraCoreJNIListener jniListener = new MelleraCoreJNIListener(this, listener);

        return native_registerListener(ptrToNativeSide_, jniListener.getPtrToNative());
    }

    public synchronized void showInCallActivity(boolean show) {
    }
    
    /**
     * Starts the native core on a separate thread. Only allowed once the
     * native initialization has completed.
     */
    public boolean start() {
        synchronized (this) {
            if (state_ == CoreJNIState.RUNNING) {
                return true;
            } else if (state_ != CoreJNIState.INITIALIZED) {
                Log.e(TAG, "Current status ["+state_+"] don't allow start invokation.");
                return false;
            }
            // RUNNING is set inside the lock before the thread starts, so a second start returns
            // true instead of launching native_start again.
            state_ = CoreJNIState.RUNNING;
        }

        // native_start runs on a fresh thread, so start returns without waiting for it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                MelleraCoreJNI.this.native_start(ptrToNativeSide_);
            }
        });
        t.start();
                
        return true;
    }
    
    /**
     * Only the first call, from UNINITALIZED, proceeds; later calls return false. Returning true
     * means the library loaded and native_initialize returned, but the state reaches INITIALIZED
     * only when onInitializedNative runs.
     */
    public boolean startNativeInitialization() {
        synchronized (this) {
            if (state_ == CoreJNIState.UNINITALIZED) {
                state_ = CoreJNIState.INITIALIZING;
            } else {
                return false;
            }
        }

        try {
            // Library loading and native initialization happen outside the lock, after
            // INITIALIZING already blocks other callers.
            System.loadLibrary("miroid-native");
            native_initialize(androidApp_);
            return true;
        } catch (SecurityException e) {
            Log.e(TAG,"Load library failed, SecurityException: "+e.getMessage());

            state_ = CoreJNIState.ERROR;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG,"Load library failed, UnsatisfiedLinkError: " + e.getMessage());

            state_ = CoreJNIState.ERROR;
        }
        
        return false;
    }
    
    public void stop() {
        Log.e(TAG,"Stop method not implemented.");
    }


    /**
     * Builds a fresh wrapper for the listener and passes its native pointer to
     * native_unregisterListener.
     */
    public synchronized void unregisterListener(MelleraCoreSDKListener listener) {
        MelleraCoreJNIListener jniListener = new MelleraCoreJNIListener(this, listener);

        native_unregisterListener(ptrToNativeSide_, jniListener.getPtrToNative());
    }
    
}
