/*
 * Holds a single instance, created once by initializeApplicationHandler, that owns the audio,
 * Bluetooth, translation and line handlers and a main-thread Handler for other code to fetch. It
 * registers with the core SDK as a listener and talks to it through JSON commands sent to
 * processCommand, each tagged with appID_ and a rising seqN. Replies and events arrive through
 * onResponse and onEvent. An "initCompleted" application notification or an "updated" settings
 * notification triggers getCoreSettings, whose reply fills the cached layout, PIP rectangle and
 * background colors; a successful license load triggers getLicenseInfo, whose result is cached.
 * setLastPIPPositionPreference updates the cache and pushes the new rectangle back through
 * saveCoreSettings.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides application level information. Contains handler classes that are accessible from anywhere in the code.
 */
public class ApplicationHandler implements MelleraCoreSDKListener{

    public static final String NO_DEVICE = "-";
    /**
     * Parsed from the "inCallLayoutConfiguration" core setting by getCallLayoutConfiguration.
     */
    public enum CallLayoutConfiguration {
        BottomLeft,
        BottomRight,
        UpperLeft,
        UpperRight,
        RememberLast,
        Hidden
    }

    private static final String TAG = "MelleraSDK.ApplicationHandler";
    private static ApplicationHandler instance_;
    /**
     * Put into each command as "seqN". The post-increment makes the first command 0, then 1, 2 and
     * so on, shared across all three kinds of command.
     */
    private int seqNum_;
    /**
     * Id returned by registerListener, sent as "appID" with every command.
     */
    private int appID_;
    private Application androidApp_;
    private Handler mainThreadHandler_;
    private AudioHandler audioHandler_;
    private BluetoothHandler bluetoothHandler_;
    private CoreTranslationsHandler coreTranslationsHandler_;
    private LineHandler lineHandler_;
    private MiroidBroadcastReceiver receiver_;
    /**
     * Raw setting text. It is empty until the first successful getCoreSettings reply, and
     * getCallLayoutConfiguration reads empty as BottomRight.
     */
    private String inCallLayoutConfiguration_ = "";

    /**
     * PIP rectangle edges stored as decimal strings. An empty value means the edge is not known,
     * which makes getLastPIPPositionPreference return null.
     */
    private String lastPIPPositionPreferenceLeft_ = "";
    private String lastPIPPositionPreferenceRight_ = "";
    private String lastPIPPositionPreferenceTop_ = "";
    private String lastPIPPositionPreferenceBottom_ = "";

    /**
     * ARGB colors. Each is 0 until a core settings reply arrives, and
     * getInCallBackgroundColorsPreference returns them as they stand.
     */
    private int inCallBackground_RgbTopLeft_;
    private int inCallBackground_RgbTopRight_;
    private int inCallBackground_RgbBottomRight_;
    private int inCallBackground_RgbBottomLeft_;

    private MelleraCoreSDK core_;
    /**
     * The "result" object of the last getLicenseInfo reply; null before one arrives.
     */
    private JSONObject jsonLicenseInfo_;

    /**
     * The core argument only reaches the translations and line handlers. core_ is taken from
     * MelleraSDK, and this instance registers itself there as listener to obtain appID_.
     */
    private ApplicationHandler(Application app, MelleraCoreSDK core) {
        seqNum_ = 0;

        androidApp_ = app;
        // Bound to the main looper, so anything posted to it runs on the UI thread whichever
        // thread built this object.
        mainThreadHandler_ = new Handler(Looper.getMainLooper());
        coreTranslationsHandler_ = new CoreTranslationsHandler(core);
        bluetoothHandler_ = new BluetoothHandler(app);
        // Built after bluetoothHandler_ because it takes that handler as an argument; receiver_
        // likewise comes after audioHandler_.
        audioHandler_ = new AudioHandler(app, bluetoothHandler_);
        lineHandler_ = new LineHandler(app, core, 0);
        receiver_ = new MiroidBroadcastReceiver(app, audioHandler_);
        inCallLayoutConfiguration_ = "";
        core_ = MelleraSDK.getMelleraCoreSDK();
        // From here on, the core can call onEvent and onResponse on this instance, and the
        // returned id tags every command it sends.
        appID_ = core_.registerListener(this);
        Log.d(TAG, "Application handler is initialized.");
    }

    /**
     * Provides an instance of ApplicationHandler.
     * @return The static singleton ApplicationHandler instance.
     */
    public static synchronized ApplicationHandler getApplicationHandler () {
        // Returns null until initializeApplicationHandler has run.
        return instance_;
    }

    /**
     * Initializes the ApplicationHandler instance with the provided Application object.
     * @param app The Application object to be used for initializing the ApplicationHandler.
     */
    public static synchronized void initializeApplicationHandler(Application app, MelleraCoreSDK coresdk) {
        // Later calls are ignored, even with a different Application or core object.
        if (instance_ == null) {
            instance_ = new ApplicationHandler(app, coresdk);
        }
    }

    /**
     * Checks the current thread to know if it is the main (UI) thread.
     * @return Whether the current thread is the main (UI) thread or not.
     */
    public static boolean isMainThread () {
        // Compares thread ids with the main looper's thread.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    /**
     * Posts provided Runnable code to the main (UI) thread.
     * @param action Runnable code to be run in the main (UI) thread.
     */
    public static void runOnMainThread(Runnable action) {
        // Before initialization the action is dropped without running and without any error.
        ApplicationHandler ah = getApplicationHandler();
        if (ah != null) {
            ah.getMainThreadHandler().post(action);
        }
    }

    public Application getAndroidApplication() {
        return androidApp_;
    }

    public AudioHandler getAudioHandler() {
        return audioHandler_;
    }

    public BluetoothHandler getBluetoothHandler() {
        return bluetoothHandler_;
    }

    public CallLayoutConfiguration getCallLayoutConfiguration() {
        // The comparison ignores case but needs the spaces, so "upper left" maps to UpperLeft. An
        // empty or unrecognized value falls back to BottomRight.
        if (inCallLayoutConfiguration_.length() == 0) {
            return CallLayoutConfiguration.BottomRight;
        }
        else {
            if (inCallLayoutConfiguration_.equalsIgnoreCase("Bottom Right")) {
                return CallLayoutConfiguration.BottomRight;
            } else if (inCallLayoutConfiguration_.equalsIgnoreCase("Bottom Left")) {
                return CallLayoutConfiguration.BottomLeft;
            } else if (inCallLayoutConfiguration_.equalsIgnoreCase("Upper Left")) {
                return CallLayoutConfiguration.UpperLeft;
            } else if (inCallLayoutConfiguration_.equalsIgnoreCase("Upper Right")) {
                return CallLayoutConfiguration.UpperRight;
            } else if (inCallLayoutConfiguration_.equalsIgnoreCase("Remember Last")) {
                return CallLayoutConfiguration.RememberLast;
            } else if (inCallLayoutConfiguration_.equalsIgnoreCase("Hidden")) {
                return CallLayoutConfiguration.Hidden;
            } else {
                return CallLayoutConfiguration.BottomRight;
            }
        }
    }

    public void getCoreSettings() {

        // Only sends the request. The settings arrive later through onResponse, which updates the
        // cached fields, so callers see old values until then.
        JSONObject command = new JSONObject();

        try {
            command.put("command", "getCoreSettings");
            command.put("params", new JSONObject());
            command.put("appID", appID_);
            command.put("seqN", seqNum_++);
            command.put("broadcast", false);
            core_.processCommand(command.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * @return The CoreTranslationsHandler instance available for use.
     */
    public CoreTranslationsHandler getCoreTranslationsHandler() {
        return coreTranslationsHandler_;
    }

    /**
     * @return The in-call background colors: top left, top right, bottom right, bottom left.
     */
    public int[] getInCallBackgroundColorsPreference()
    {
        // Builds a new array on each call, ordered top left, top right, bottom right, bottom left.
        int rgbaList[] = {inCallBackground_RgbTopLeft_,
                          inCallBackground_RgbTopRight_,
                          inCallBackground_RgbBottomRight_,
                          inCallBackground_RgbBottomLeft_};
        return rgbaList;
    }

    public Rect getLastPIPPositionPreference()
    {
        Rect lastRc = null;
        Log.d(TAG, "Get last pip position." );
        // A rectangle is returned only when all four edges are known. For example, left "10", top
        // "20", right "110" and bottom "80" give Rect(10, 20, 110, 80). Integer.parseInt throws
        // NumberFormatException on a non-numeric edge.
        if ((lastPIPPositionPreferenceLeft_.length() != 0) &&
            (lastPIPPositionPreferenceRight_.length() != 0) &&
            (lastPIPPositionPreferenceTop_.length() != 0) &&
            (lastPIPPositionPreferenceBottom_.length() != 0)) {
            lastRc = new Rect(Integer.parseInt(lastPIPPositionPreferenceLeft_),
                    Integer.parseInt(lastPIPPositionPreferenceTop_),
                    Integer.parseInt(lastPIPPositionPreferenceRight_),
                    Integer.parseInt(lastPIPPositionPreferenceBottom_));
            Log.d(TAG, "Rc" + lastRc.toShortString());
        } else {
            Log.d(TAG, "not available last pip position.");
            lastRc = null;
        }
        return lastRc;
    }

    public JSONObject getLicenseInfo() {
        return jsonLicenseInfo_;
    }

    public LineHandler getLineHandler() {
        return lineHandler_;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler_;
    }

    public MiroidBroadcastReceiver getMiroidBroadcastReceiver() {
        return receiver_;
    }

    /**
     * @return Name of the shared preferences for current app.
     */
    public String getPreferenceName() {
        // Appends "_preferences" to the package name, the same name the platform's default shared
        // preferences use.
        return androidApp_.getPackageName() + "_preferences";
    }

    public boolean isSupportedCameraFlash() {

        boolean flashSupported = androidApp_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Flash is treated as unsupported on the MB860 model
        if (flashSupported && (Build.MODEL.toUpperCase().contains("MB860"))) {
            flashSupported = false;
        }

        return (flashSupported);
    }

    @Override
    public void onEvent(String objectName, String event) {
        try {
            JSONObject eventObj = new JSONObject(event);
            if (!eventObj.has("event")) {
                Log.e(TAG, "INTERNAL ERROR: Unexpected JSON message (not an event): " + event);
            }
            else {
                String eventType = eventObj.getString("event");
                // A missing "details" object throws JSONException, which is caught below, so that
                // event is only logged.
                JSONObject details = eventObj.getJSONObject("details");

                // A settings change reported by the core causes a refetch, keeping the cached
                // fields current.
                if (eventType.equals("coreSettingsNotification") && details.optString("notification", "").equals("updated")) {
                    getCoreSettings();
                } else if (eventType.equals("startupLicenseNotification")) {
                    // After the license loads, the license info is requested; its reply is stored
                    // in jsonLicenseInfo_ by onResponse.
                    if (details.getString("notification").equals("loadSuccessful")) {
                        JSONObject command = new JSONObject();
                        try {
                            command.put("command", "getLicenseInfo");
                            command.put("params", new JSONObject());
                            command.put("appID", appID_);
                            command.put("seqN", seqNum_++);
                            core_.processCommand(command.toString());
                        } catch (JSONException e1) {
                            Log.e(TAG, "JSONException: " + e1.getMessage());
                        }
                    }
                } else if (!eventType.equals("startupLicenseNotification") && (eventType.equals("applicationNotification"))) {
                    // The first settings fetch happens once the core reports that initialization
                    // is complete.
                    if (details.getString("notification").equals("initCompleted")) {
                        getCoreSettings();
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception processing JSON event:" + e.getMessage());
        }
    }

    @Override
    public void onResponse(String objectName, String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            if (!responseObj.has("command")) {
                // Replies without a "command" key are ignored.
                return;
            } else {
                String command = responseObj.getString("command");
                JSONObject result = responseObj.getJSONObject("result");
                if (command.equals("getCoreSettings")) {
                    // An error reply leaves every cached value unchanged.
                    if (result.has("error")) {
                        String err = result.getString("error");
                        Log.w(TAG, "Failed getCoreSettings, returned error  \"" + err + "\".");
                    } else {
                        JSONObject coreSettings = result.getJSONObject("coreSettings");
                        if (coreSettings != null) {
                            // getString throws on a missing key. Fields assigned before that key
                            // then keep their new values, while later ones keep their old values.
                            inCallLayoutConfiguration_ = coreSettings.getString("inCallLayoutConfiguration");
                            lastPIPPositionPreferenceLeft_ = coreSettings.getString("pipPositionLeft");
                            lastPIPPositionPreferenceRight_ = coreSettings.getString("pipPositionRight");
                            lastPIPPositionPreferenceTop_ = coreSettings.getString("pipPositionTop");
                            lastPIPPositionPreferenceBottom_ = coreSettings.getString("pipPositionBottom");

                            // Every settings reply resets all four colors to opaque black, so a
                            // corner key that is absent falls back to black rather than to its
                            // previous color.
                            inCallBackground_RgbTopLeft_ = Color.parseColor("#000000");
                            inCallBackground_RgbTopRight_ = Color.parseColor("#000000");
                            inCallBackground_RgbBottomRight_ = Color.parseColor("#000000");
                            inCallBackground_RgbBottomLeft_ = Color.parseColor("#000000");
                            if (coreSettings.has("videoComposerBackgroundTopLeft")) {
                                inCallBackground_RgbTopLeft_ =
                                        Color.parseColor(coreSettings.getString("videoComposerBackgroundTopLeft"));
                                // Forces full alpha. For example, "#80FF0000" parses to 0x80FF0000
                                // and becomes 0xFFFF0000, opaque red.
                                inCallBackground_RgbTopLeft_ |= 0xFF000000;
                            }

                            if (coreSettings.has("videoComposerBackgroundTopRight")) {
                                inCallBackground_RgbTopRight_ =
                                        Color.parseColor(coreSettings.getString("videoComposerBackgroundTopRight"));
                                inCallBackground_RgbTopRight_ |= 0xFF000000;
                            }

                            if (coreSettings.has("videoComposerBackgroundBottomRight")) {
                                inCallBackground_RgbBottomRight_ =
                                        Color.parseColor(coreSettings.getString("videoComposerBackgroundBottomRight"));
                                inCallBackground_RgbBottomRight_ |= 0xFF000000;
                            }

                            if (coreSettings.has("videoComposerBackgroundBottomLeft")) {
                                inCallBackground_RgbBottomLeft_ =
                                        Color.parseColor(coreSettings.getString("videoComposerBackgroundBottomLeft"));
                                inCallBackground_RgbBottomLeft_ |= 0xFF000000;
                            }

                        }
                    }
                } else if (command.equals("getLicenseInfo")) {
                    // Stores the whole "result" object without checking it for an error key.
                    jsonLicenseInfo_ = responseObj.getJSONObject("result");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception processing JSON response:" + e.getMessage());
        }
    }

    public void saveCoreSettings(JSONObject coreSettings) {

        JSONObject command = new JSONObject();

        try {
            // A null argument sends an empty settings object.
            if (coreSettings == null) {
                coreSettings = new JSONObject();
            }
            command.put("command", "setCoreSettings");
            JSONObject params = new JSONObject();
            params.put("coreSettings", coreSettings);
            command.put("params", params);
            command.put("appID", appID_);
            command.put("seqN", seqNum_++);
            command.put("broadcast", false);
            // The local cached fields are not changed here, so callers must update them;
            // setLastPIPPositionPreference does this itself.
            core_.processCommand(command.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }

    public void setLastPIPPositionPreference(Rect rc) {
        Log.d(TAG, "Save last pip position " + rc.toShortString());
        // The cache is updated first, so getLastPIPPositionPreference returns the new rectangle at
        // once, before the core answers.
        lastPIPPositionPreferenceLeft_ = Integer.toString(rc.left);
        lastPIPPositionPreferenceRight_ = Integer.toString(rc.right);
        lastPIPPositionPreferenceTop_ = Integer.toString(rc.top);
        lastPIPPositionPreferenceBottom_ = Integer.toString(rc.bottom);

        // Sends only the four PIP keys. If a put fails, the keys added up to that point are still
        // sent.
        JSONObject coreSettings = new JSONObject();
        try {
            coreSettings.put("pipPositionLeft", Integer.toString(rc.left));
            coreSettings.put("pipPositionRight", Integer.toString(rc.right));
            coreSettings.put("pipPositionTop", Integer.toString(rc.top));
            coreSettings.put("pipPositionBottom", Integer.toString(rc.bottom));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
        saveCoreSettings(coreSettings);
    }
}
