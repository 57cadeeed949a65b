/*
 * Tracks the call state of one line, turns the core's JSON events into state changes and side
 * effects, and sends call commands back to the core through app_.processCommand. onEvent moves
 * lineStatus_ through the LineStatus values. It holds a WiFi lock and keeps the keyguard off from
 * ringing or dial tone until the call ends, and starts or stops the ringing notifications. A dial
 * string queued by postMakeCall is dialed by onEvent once the endpoint registers or the line
 * returns to FREE. onEvent, postMakeCall and the pending accessors share that string and
 * synchronize on this object.
 */
package com.mellera.miroid;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.ToastNotification;
import com.mellera.softphone.core.ApplicationHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as both event and response receiver, but only events change its state; responses are
 * acknowledged and ignored.
 */
public class LineHandler implements CoreEventReceiver, CoreResponseReceiver {

    private static final String TAG = "Miroid.LineHandler";

    /**
     * Set by onEvent: DIALTONE or INCOMING when a call starts, then REMOTE_RINGING, EARLYMEDIA and
     * CONNECTED during setup. DISCONNECTED lasts until the core reports termination, which returns
     * the line to FREE.
     */
    public enum LineStatus {
        FREE,
        DIALTONE,
        INCOMING,
        REMOTE_RINGING,
        EARLYMEDIA,
        CONNECTED,
        DISCONNECTED
    }

    private MiroidApplication app_;

    private int	lineNum_;

    private LineStatus lineStatus_ = LineStatus.FREE;

    /**
     * True from STATE_INCOMING until dial tone, termination or cleanCallInfo; it tells a received
     * call from a placed one.
     */
    private boolean incoming_ = false;

    private WifiManager wifiManager_;
    /**
     * Held from dial tone or incoming ring until disconnect or termination; the isHeld checks keep
     * the acquire count at one, so a single release frees it.
     */
    private WifiManager.WifiLock wifiLock_;
    private KeyguardManager keyguard_;
    /**
     * Null when supportKeyguard_ is false; every use checks for null, so the keyguard steps are
     * skipped on such devices.
     */
    private KeyguardManager.KeyguardLock keyguardLock_;
    private boolean supportKeyguard_ = true;  // False when the DISABLE_KEYGUARD permission is denied

    // Media channels currently open on the call
    //
    private boolean  hasAudioChannelIn_;
    private boolean  hasVideoChannelIn_;

    private boolean  hasAudioChannelOut_;
    private boolean  hasVideoChannelOut_;
    private boolean  hasVideoH239ChannelIn_;
    private boolean  hasVideoH239ChannelOut_;

    private boolean  hasDataChannelIn_;
    private boolean  hasDataChannelOut_;

    // Description of the last incoming caller
    private String lastCaller_ = "";

    // The parameters for the forward destination. Set the destination and
    // call context before forwarding.
    //
    private String redirectDestination_;

    // Call context within forward redirect destination. Set the destination and
    // call context before forwarding.
    //
    private String redirectCtx_;

    // dial string is used that a call is made when
    // the account is connected or line is free
    //
    private String pendingMakeCallDialString_;

    // Remote party info of the last incoming call
    //
    private JSONObject remotePartyInfo_;

    // Has been request for a video tab (it is done once per call)
    //
    private boolean requestedShowVideo_ = false;

    /**
     * Creates the WiFi lock once in high-performance mode and, only if the app holds
     * DISABLE_KEYGUARD, a keyguard lock; neither is acquired here, onEvent does that per call.
     */
    public LineHandler(MiroidApplication app, int lineNum) {
        app_ = app;
        lineNum_ = lineNum;
        wifiManager_ = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);

        int wifiLockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;

        PackageManager pm = app.getPackageManager();
        // A denied permission leaves keyguard_ and keyguardLock_ null below.
        if(pm.checkPermission("android.permission.DISABLE_KEYGUARD", app.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            supportKeyguard_ = false;
            Log.i(TAG,"Keyguard feature is not present on this device (Model: " + Build.MODEL + ").");
        }
        else {
            supportKeyguard_ = true;
        }

        wifiLock_ =  wifiManager_.createWifiLock(wifiLockType, TAG);

        if(supportKeyguard_)
        {
            keyguard_ = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock_ = keyguard_.newKeyguardLock(TAG);
        }
        else
        {
            keyguard_ = null;
            keyguardLock_ = null;
        }
    }

    public int getLineNum() {
        return lineNum_;
    }

    public boolean isIncoming() {
        return incoming_;
    }

    public LineStatus getStatus() {
        return lineStatus_;
    }

    public String getLastCaller() {
        return lastCaller_;
    }

    /**
     * Holds the remotePartyInfo object of the last STATE_INCOMING that carried one; cleanCallInfo
     * does not clear it, so it can describe an earlier caller.
     */
    public JSONObject getLastRemotePartyInfo() { return remotePartyInfo_; }

    public String getRedirectDestination() { return redirectDestination_; }
    /**
     * Set together with setRedirectCtx before the core reports a REDIRECTED termination; onEvent
     * dials it once and then nulls both.
     */
    public void setRedirectDestination(String redirectDestination) { redirectDestination_ = redirectDestination; }

    public String getRedirectCtx() { return redirectCtx_; }
    public void setRedirectCtx(String redirectCtx) { redirectCtx_ = redirectCtx; }

    /**
     * Returns true for the two event names it recognizes, even when processing fails with an
     * exception, and false for any other event.
     */
    @Override
    synchronized public boolean onEvent(String event, JSONObject jsonDetails, String eventDetails) {
        boolean isHandled = false;

        // Registration is the trigger for a dial string queued by postMakeCall while the endpoint
        // was not registered.
        if (event.equals("endpointNotification")) {
            isHandled = true;
            String strType = jsonDetails.optString("type", "");

            if (strType.equals("STATUS_REGISTERED")) {
                // Check for pending make call command
                if (pendingMakeCallDialString_ != null) {
                    GuestCallHandler gcHandler = app_.getGuestCallHandler();
                    // Guest logins dial with a caller display name, "Guest" unless the signaling
                    // supplied a nonempty one; other logins dial without a display name after the
                    // guest parameter is removed.
                    if (gcHandler.isGuestLogin()) {
                        // Log in as guest
                        String name = "Guest";
                        if (!gcHandler.getSignalingGuestDisplayName().isEmpty()) {
                            // Guest defined by signaling. Use display name
                            name = gcHandler.getSignalingGuestDisplayName();
                        }

                        makeCall(pendingMakeCallDialString_, name, null);
                    } else {
                        // Not a guest login
                        if (pendingMakeCallDialString_.contains("guest=")) {
                            // Strip the guest parameter from the dial string
                            String prevString = pendingMakeCallDialString_.substring(0, pendingMakeCallDialString_.indexOf("guest="));
                            // The removal takes "guest=", its value and the following ";":
                            // "bob@host;guest=1;x=2" gives prev "bob@host;" and post "1;x=2",
                            // trimmed to "x=2", so the result is "bob@host;x=2". Without a later
                            // ";" the result is "bob@host;", keeping the separator before
                            // "guest=".
                            String postString = pendingMakeCallDialString_.substring(pendingMakeCallDialString_.indexOf("guest=") + 6);
                            if (postString.contains(";"))
                            {
                                // Found another header parameter for the invite. Jump over that one and continue working
                                postString = postString.substring(postString.indexOf(";") + 1);
                            }
                            else {
                                postString = "";
                            }

                            pendingMakeCallDialString_ = prevString + postString;
                        }

                        makeCall(pendingMakeCallDialString_, null, null);
                    }
                    // Cleared after dialing so a later registration event does not dial the same
                    // string again.
                    pendingMakeCallDialString_ = null;
                }
            }
        } else if (event.equals("callNotification")) {
            isHandled = true;
            try {
                // getString throws when "type" is missing; the catch below logs it and the event
                // still counts as handled.
                String strType = jsonDetails.getString("type");
                Log.i(TAG, "LineHandler Event: [" + event + "] - [" + strType + "]");

                if (strType.equals("STATE_INCOMING")) {

                    // Channel flags reset at the start of each call; cleanCallInfo also clears
                    // incoming_, so it must run before incoming_ is set.
                    cleanCallInfo();
                    incoming_ = true;
                    lineStatus_ = LineStatus.INCOMING;

                    // Builds a multi-line caller description from whichever fields are present: an
                    // id line, an "Alias:" line and a "Device: product version" line. The device
                    // line needs both fields and a nonempty product; with none of them the caller
                    // becomes "Unknown".
                    String caller = "";
                    if (jsonDetails.has("remotePartyInfo")) {

                        remotePartyInfo_ = jsonDetails.getJSONObject("remotePartyInfo");

                        if (remotePartyInfo_.has("id"))
                            caller += (remotePartyInfo_.getString("id") + "\n");
                        if (remotePartyInfo_.has("alias"))
                            caller += ("Alias: " + remotePartyInfo_.getString("alias") + "\n");

                        if (remotePartyInfo_.has("productID") && remotePartyInfo_.has("versionID")) {
                            String productID = remotePartyInfo_.getString("productID");
                            String versionID = remotePartyInfo_.getString("versionID");

                            if (productID.length() > 0) {
                                caller += ("Device: " + productID + " " + versionID + "\n");
                            }
                        }
                    }
                    if (caller.length() == 0)
                        caller = "Unknown";
                    lastCaller_ = caller;

                    // The WiFi lock is taken only when getConnectionInfo returns an object, and
                    // only once per call thanks to isHeld.
                    WifiInfo wifiInfo = wifiManager_.getConnectionInfo();
                    if (wifiInfo != null) {
                        if (!wifiLock_.isHeld()) {
                            Log.i(TAG, "Acquired application WiFiLock");
                            wifiLock_.acquire();
                        }
                    }

                    if(keyguardLock_ != null) {
                        keyguardLock_.disableKeyguard();
                    }


                    // Starts ringing; it is stopped at the end of this method by the first call
                    // notification that leaves the line in a state other than INCOMING.
                    app_.getNotificationDevicesHandler().start();

                } else if (strType.equals("STATE_DIALTONE")) {
                    // An outgoing call starts here: same WiFi and keyguard handling as an incoming
                    // call, but no ringing and incoming_ stays false.
                    WifiInfo wifiInfo = wifiManager_.getConnectionInfo();

                    if (wifiInfo != null) {

                        if (!wifiLock_.isHeld()) {
                            Log.i(TAG, "Acquired application WiFiLock");
                            wifiLock_.acquire();
                        }
                    }

                    if(keyguardLock_ != null) {
                        keyguardLock_.disableKeyguard();
                    }

                    cleanCallInfo();
                    incoming_ = false;
                    lineStatus_ = LineStatus.DIALTONE;

                } else if (strType.equals("STATE_REMOTE_RINGING")) {
                    lineStatus_ = LineStatus.REMOTE_RINGING;
                } else if (strType.equals("STATE_EARLYMEDIA")) {
                    lineStatus_ = LineStatus.EARLYMEDIA;
                    // requestedShowVideo_ makes the video tab appear only once per call, at
                    // whichever of early media, connection or incoming video comes first;
                    // termination resets it.
                    if (!requestedShowVideo_) {
                        app_.showVideoTab();
                        requestedShowVideo_ = true;
                    }
                } else if (strType.equals("STATE_CONNECTED")) {

                    // The core may repeat STATE_CONNECTED; only the first one clears the dial
                    // string and can open the video tab, while the tunnel-mode toast below is
                    // shown on each.
                    if (lineStatus_ != LineStatus.CONNECTED) {
                        lineStatus_ = LineStatus.CONNECTED;

                        MainActivity main = app_.getMainActivity();
                        if (main != null) {
                            main.setDialString("");
                        }

                        if (!requestedShowVideo_) {
                            app_.showVideoTab();
                            requestedShowVideo_ = true;
                        }
                    }

                    final MainActivity activity = app_.getMainActivity();
                    if (activity != null) {

                        // Toasts are UI work, so the notice is posted through runOnMainThread.
                        if (app_.getEndpointHandler().isTunnelModeEnabled()) {

                            // Tell the user that tunnel mode is active
                            //
                            app_.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {

                                    ToastNotification.show(activity, R.string.account_detail_tunnel_enabled, Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                } else if (strType.equals("STATE_DISCONNECTED")) {

                    if (wifiLock_.isHeld()) {
                        Log.i(TAG, "Released application WiFiLock");
                        wifiLock_.release();
                    }

                    // DISCONNECTED keeps the keyguard disabled and the line not free; only
                    // STATE_TERMINATED frees it. A missing subtype throws here and skips
                    // onCallResult.
                    lineStatus_ = LineStatus.DISCONNECTED;
                    String subtype = jsonDetails.getString("subtype");
                    onCallResult(subtype);
                } else if (strType.equals("STATE_TERMINATED")) {

                    if (wifiLock_.isHeld()) {
                        Log.i(TAG, "Released application WiFiLock");
                        wifiLock_.release();
                    }

                    if(keyguardLock_ != null) {
                        keyguardLock_.reenableKeyguard();
                    }

                    incoming_ = false;
                    // Returning to FREE is what lets postMakeCall dial immediately again.
                    lineStatus_ = LineStatus.FREE;

                    requestedShowVideo_ = false;

                    // Check if there is a pending new make call
                    // call can be canceled by terminate call also!
                    //
                    boolean placedACall = false;

                    // A REDIRECTED termination dials the stored destination and context, then
                    // forgets them; if no destination was set, makeCall gets null and sends
                    // nothing, though placedACall is still set.
                    if (jsonDetails.has("subtype")) {
                        String subtype = jsonDetails.getString("subtype");

                        // Call was redirected: call the redirect destination
                        if (subtype.equals("REDIRECTED")) {
                            makeCall(redirectDestination_, null, redirectCtx_);
                            placedACall = true;
                            redirectDestination_ = null;
                            redirectCtx_ = null;
                        }
                    }

                    // if call is not placed and a make call had been requested then place an call
                    if( !placedACall && pendingMakeCallDialString_ != null) {
                        makeCall(pendingMakeCallDialString_, null, null);
                        pendingMakeCallDialString_ = null;
                    }
                }
                else if (strType.equals("AUDIO_RX")) {
                    // Channel flags follow the start and end events for each direction; only the
                    // data flags have public getters here.
                    hasAudioChannelIn_ = true;
                }
                else if (strType.equals("AUDIO_TX")) {
                    hasAudioChannelOut_ = true;
                }
                else if (strType.equals("AUDIO_RX_END")) {
                    hasAudioChannelIn_ = false;
                }
                else if (strType.equals("AUDIO_TX_END")) {
                    hasAudioChannelOut_ = false;
                }
                else if (strType.equals("VIDEO_RX")) {

                    hasVideoChannelIn_ = true;

                    if (!requestedShowVideo_) {
                        app_.showVideoTab();
                        requestedShowVideo_ = true;
                    }
                }
                else if (strType.equals("VIDEO_TX")) {
                    hasVideoChannelOut_ = true;
                }
                else if (strType.equals("VIDEO_RX_END")) {
                    hasVideoChannelIn_ = false;
                }
                else if (strType.equals("VIDEO_TX_END")) {
                    hasVideoChannelOut_ = false;
                }
                else if (strType.equals("DATA_RX")) {
                    hasDataChannelIn_ = true;
                }
                else if (strType.equals("DATA_TX")) {
                    hasDataChannelOut_ = true;
                }
                else if (strType.equals("DATA_RX_END")) {
                    hasDataChannelIn_ = false;
                }
                else if (strType.equals("DATA_TX_END")) {
                    hasDataChannelOut_ = false;
                }
                else if (strType.equals("VIDEO_H239_RX")) {
                    // The H.239 show or hide command is sent from the main thread.
                    ApplicationHandler.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setIsH239ActiveMedium(true);
                        }
                    });
                }
                else if (strType.equals("VIDEO_H239_SHOWN")) {
                    // No action needed
                }
                else if (strType.equals("VIDEO_H239_HIDDEN")) {
                    // No action needed
                }
                else if (strType.equals("VIDEO_H239_RX_END")) {
                    ApplicationHandler.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setIsH239ActiveMedium(false);
                        }
                    });
                }

                // Runs after every call notification, including media ones: ringing continues only
                // while the line is INCOMING, so the first state change away from INCOMING
                // silences it.
                if (lineStatus_ != LineStatus.INCOMING) {
                    if (app_.getNotificationDevicesHandler().isRunning()) {
                        app_.getNotificationDevicesHandler().stop();
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Error occurred when JSON event: " + event + ", error: " + ex.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Error occurred when JSON event: " + event + ", error: " + ex.getMessage());
            }
        }
        return isHandled;
    }

    /**
     * Asks the core to show or hide the H.239 stream on this line with a showH239Stream command.
     */
    public void setIsH239ActiveMedium(boolean isH239ActiveMedium) {

        try {
            JSONObject json = new JSONObject();
            json.put("command", "showH239Stream");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("show", isH239ActiveMedium);

            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }

    }

    @Override
    public boolean onResponse(String command, int seqNum, JSONObject jsonDetails, String eventDetails) {
        return true;
    }

    /**
     * Resets all channel flags and incoming_ but leaves lastCaller_, remotePartyInfo_,
     * requestedShowVideo_ and the redirect and pending fields untouched.
     */
    private void cleanCallInfo() {
        hasAudioChannelIn_ = false;
        hasAudioChannelOut_ = false;
        hasVideoChannelIn_ = false;
        hasVideoChannelOut_ = false;
        hasVideoH239ChannelIn_ = false;
        hasVideoH239ChannelOut_ = false;
        hasDataChannelIn_ = false;
        hasDataChannelOut_ = false;

        incoming_ = false;
    }

    public boolean hasDataChannelIn() {
        return hasDataChannelIn_;
    }

    public boolean hasDataChannelOut() {
        return hasDataChannelOut_;
    }

    /**
     * Forwards a disconnect subtype to the main activity; dropped when no activity exists.
     */
    public void onCallResult(String subtype) {
        MainActivity mainActivity = app_.getMainActivity();
        if (mainActivity != null) {
            mainActivity.onCallResult(subtype);
        }
    }

    /**
     * Dials now only if registered and the line is FREE; otherwise stores the string, replacing
     * any earlier pending one, for onEvent to dial at registration or termination.
     */
    public synchronized void postMakeCall(String dialString) {
        if (app_.getEndpointHandler().getRegisterStatus() != EndpointHandler.EndpointStatus.REGISTERED) {
            pendingMakeCallDialString_ = dialString;
        } else {
            if (isFree()) {
                if (dialString.contains(";guest=")) {
                    // Remove guest parameter from the dial string
                    String prevString = dialString.substring(0, dialString.indexOf(";guest="));
                    String postString = dialString.substring(dialString.indexOf(";guest=") + 7);
                    if (postString.contains(";")) {
                        // Found another header parameter for the invite. Jump over that one and continue working
                        postString = postString.substring(postString.indexOf(";"));
                    } else {
                        postString = "";
                    }

                    dialString = prevString + postString;
                }

                makeCall(dialString, null, null);
            } else {
                pendingMakeCallDialString_ = dialString;
            }
        }
    }

    /**
     * Synchronized like postMakeCall and onEvent, so reads and writes of the queued string do not
     * interleave with them.
     */
    synchronized public String getPendingCallDialString() {
        return pendingMakeCallDialString_;
    }

    synchronized public void setPendingCallDialString(String newDialString) {
        pendingMakeCallDialString_ = newDialString;
    }

    /**
     * Sends makeCall with optional callerDisplayString and ctx keys, omitted when null; a null
     * dial string sends nothing.
     */
    public void makeCall(String dialString, String callerDisplayString, String context) {
        if (dialString != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("command", "makeCall");

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("lineNum", 0);
                if (callerDisplayString != null)
                {
                    jsonParams.put("callerDisplayString", callerDisplayString);
                }
                jsonParams.put("dialString", dialString);

                if (context != null) {
                    jsonParams.put("ctx", context);
                }

                json.put("params", jsonParams);

                app_.processCommand(json);
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }
    }

    public void answerCall() {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "answerCall");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);

            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    public void setCallOnHold(boolean onhold) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "setCallOnHold");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("onHold", onhold);

            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * busy adds reason "busy" to the drop command; otherwise no reason is sent.
     */
    public void dropCall(boolean busy) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "dropCall");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            if (busy) {
                jsonParams.put("reason", "busy");
            }

            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    public void requestLineInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "getLineInfo");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);

            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * FREE only at construction and after STATE_TERMINATED; DISCONNECTED still counts as not free.
     */
    public boolean isFree() {
        return lineStatus_ == LineStatus.FREE;
    }
}
