package com.mellera.softphone.core;

import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the texts the application hands to the core with the setCoreTranslations command, for the
 * SDK views that have no resources of their own.
 *
 * Registered as a core listener, it learns them from the response to that command: the
 * application sends it without "broadcast":false, and the core has to deliver the response to
 * every listener. The texts are read from result.translations, or else from params.translations
 * when the core echoes the command's params. Each response adds to (and overrides) the texts
 * already known.
 */
public class CoreTranslationsHandler implements MelleraCoreSDKListener {

    private static final String TAG = "MelleraSDK.CoreTranslationsHandler";

    private final Map<String, String> translations_ = new HashMap<String, String>();

    public CoreTranslationsHandler(MelleraCoreSDK core) {
        core.registerListener(this);
    }

    /**
     * @return The text for key, or "" if the core has not sent it (yet).
     */
    public synchronized String getStringFromCoreTranslations(String key) {
        String text = translations_.get(key);
        if (text == null) {
            Log.w(TAG, "No core translation for " + key + ".");
            return "";
        }
        return text;
    }

    @Override
    public void onEvent(String eventName, String eventJson) {
    }

    @Override
    public void onResponse(String commandName, String responseJson) {
        try {
            JSONObject response = new JSONObject(responseJson);
            if (!response.optString("command").equals("setCoreTranslations")) {
                return;
            }
            JSONObject translations = null;
            JSONObject result = response.optJSONObject("result");
            if (result != null) {
                translations = result.optJSONObject("translations");
            }
            JSONObject params = response.optJSONObject("params");
            if (translations == null && params != null) {
                translations = params.optJSONObject("translations");
            }
            if (translations == null) {
                Log.w(TAG, "setCoreTranslations response without translations.");
                return;
            }
            synchronized (this) {
                Iterator<String> keys = translations.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    translations_.put(key, translations.getString(key));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception processing JSON response:" + e.getMessage());
        }
    }
}
