package com.mellera.miroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service started by MiroidApplication.onCreate. It keeps the process alive (RegisterNotifier makes
 * it foreground) and reports its life to the application, which starts the SDK once it is up.
 */
public class MiroidService extends Service {
    private static final String TAG = "Miroid.MiroidService";

    /**
     * Runs once per service instance, so a second startService does not start the SDK again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service started.");
        ((MiroidApplication) getApplication()).onMiroidServiceStarted(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed.");
        ((MiroidApplication) getApplication()).onMiroidServiceDestroyed();
        super.onDestroy();
    }

    /**
     * Started only, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
