/*
 * Drives one numbered call line. Public methods turn user actions into JSON commands, and onEvent
 * turns JSON events from the core back into line state and into audio and video side effects.
 * Every command goes through processCommand, which stamps it with the listener id obtained at
 * construction and a per-handler sequence number before handing the string to MelleraCoreSDK.
 * Call-state notifications move lineStatus_ from FREE through DIALTONE or INCOMING towards
 * CONNECTED and back to FREE on STATE_TERMINATED. A Wi-Fi lock is held from the start of a call
 * until it disconnects or terminates. The mic-mute and privacy flags mirror core notifications,
 * and their setters only send requests.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LineHandler implements MelleraCoreSDKListener {
    
    /**
     * Line states as set by onEvent. The constructor starts at FREE, STATE_DISCONNECTED sets
     * DISCONNECTED, and among events only STATE_TERMINATED returns the line to FREE.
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

    private static final String TAG = "MelleraSDK.LineHandler";

    /**
     * Listener id returned by registerListener in the constructor, sent as appID in every command.
     */
    private int appID_;
    private boolean hasDataChannelOut_;
    /**
     * Only stored and read back through its setter and getter; nothing in this class sends it to
     * the core.
     */
    private boolean inCallRequestedPrivacyModeOn_;
    private boolean incoming_;
    /**
     * Mirrors the last micMutedNotification. setMicMuted does not change it, so it keeps its old
     * value until such a notification arrives.
     */
    private boolean isMicMuted_;
    /**
     * Mirrors the last cameraPrivacyModeNotification; setCameraPrivacyMode leaves it unchanged.
     */
    private boolean isPrivacyModeOn_;
    /**
     * True between VIDEO_H239_RX and VIDEO_H239_RX_END, and also cleared on STATE_TERMINATED.
     */
    private boolean isReceivingH239_;
    private int lineNum_;
    private LineStatus lineStatus_;
    /**
     * Next sequence number to hand out. It starts at 0, and only processCommand advances it.
     */
    private int seqNum_;
    /**
     * Acquired on STATE_INCOMING or STATE_DIALTONE and released on STATE_DISCONNECTED or
     * STATE_TERMINATED.
     */
    private WifiManager.WifiLock wifiLock_;
    private WifiManager wifiManager_;
    
    private MelleraCoreSDK core_;

    public LineHandler(Application androidApp, MelleraCoreSDK core, int lineNum) {
        hasDataChannelOut_ = false;
        incoming_ = false;
        inCallRequestedPrivacyModeOn_ = false;
        isMicMuted_ = false;
        isPrivacyModeOn_ = false;
        isReceivingH239_ = false;
        
        lineStatus_ = LineStatus.FREE;
        
        this.core_ = core;
        this.lineNum_ = lineNum;
        this.wifiManager_ = (WifiManager) androidApp.getSystemService(Context.WIFI_SERVICE);
        // The high-performance Wi-Fi mode is chosen on API level 12 and later, and the plain full
        // mode below that.
        this.wifiLock_ = this.wifiManager_.createWifiLock(
                (Build.VERSION.SDK_INT >= 12) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, TAG);
        // Registration comes last, after every field that onEvent reads has been set.
        this.appID_ = this.core_.registerListener(this);
    }

    /**
     * Resets the per-call data-channel and incoming flags, and asks the video bridge, on the main
     * thread, to drop received H239 content. isReceivingH239_ is not touched here.
     */
    private void cleanCallInfo() {
        hasDataChannelOut_ = false;
        incoming_ = false;
        
        final VideoComposerBridge bridge = VideoComposerBridge.getInstance();
        if (bridge != null) {
            ApplicationHandler.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    bridge.cleanH239Rx();
                }
            });
        }
    }
    
    /**
     * Changes no local state: lineStatus_ moves only when a callNotification arrives in onEvent.
     */
    public void answerCall() {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "answerCall");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            
            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        } catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
    }

    /**
     * With busy true the params gain reason "busy"; otherwise no reason key is sent at all.
     */
    public void dropCall(boolean busy) {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "dropCall");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            if (busy) {
                jsonParams.put("reason", "busy");
            }
            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
    }
    
    public boolean getH239Rx() {
        return isReceivingH239_;
    }
    
    public int getLineNum() {
        return lineNum_;
    }

    /**
     * Sends an empty params object and no lineNum. onResponse does nothing, so any reply is not
     * consumed by this class.
     */
    public void getSoftphoneInfo() {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "getSoftphoneInfo");
            JSONObject jsonParams = new JSONObject();
            jsonCommand.put("params", jsonParams);
            processCommand(jsonCommand);
        }
        catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
    }

    public LineStatus getStatus() {
        return lineStatus_;
    }

    public boolean hasDataChannelOut() {
        return hasDataChannelOut_;
    }

    public boolean isFree() {
        return (lineStatus_ == LineStatus.FREE);
    }

    public boolean isInCallRequestedPrivacyModeOn() {
        return inCallRequestedPrivacyModeOn_;
    }

    public boolean isIncoming() {
        return incoming_;
    }

    public boolean isMicMuted() {
        return isMicMuted_;
    }

    public boolean isPrivacyModeOn() {
        return isPrivacyModeOn_;
    }

    /**
     * Each event is a type string plus a JSON payload whose "details" object carries the fields. A
     * payload without "details", or a missing field read below, raises JSONException, which is
     * logged with the raw data and drops the whole event. Unknown types and unknown
     * callNotification states are ignored.
     */
    @Override
    public void onEvent(String type, String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            JSONObject jsonDetails = jsonData.getJSONObject("details");

            if (type.equals("micMutedNotification")) {
                isMicMuted_ = jsonDetails.getBoolean("micMuted");
            } else if (type.equals("cameraPrivacyModeNotification")) {
                isPrivacyModeOn_ = jsonDetails.getBoolean("privacyMode");
                final VideoComposerBridge bridge = VideoComposerBridge.getInstance();
                if (bridge != null) {
                    // The bridge update is posted to the main thread and reads isPrivacyModeOn_
                    // when it runs, not when it is posted.
                    ApplicationHandler.runOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            bridge.setPrivacyMode(isPrivacyModeOn_);
                        }
                    });
                }
            } else if (type.equals("callNotification")) {
                String callStatus = jsonDetails.getString("type");

                if (callStatus.equals("STATE_INCOMING")) {
                     // cleanCallInfo clears incoming_, so it must run before incoming_ is set to
                     // true below.
                     cleanCallInfo();
                
                    incoming_ = true;
                    lineStatus_ = LineStatus.INCOMING;
                    // The isHeld check keeps the lock acquired at most once. WifiLock counts
                    // acquisitions by default, and STATE_DISCONNECTED or STATE_TERMINATED release
                    // it only once.
                    if (wifiManager_.getConnectionInfo() != null && !wifiLock_.isHeld()) {
                        Log.i(TAG, "Acquired core WiFiLock");
                        wifiLock_.acquire();
                    }
                } else if (callStatus.equals("STATE_DIALTONE")) {
                    // Same single-acquire rule as for STATE_INCOMING.
                    if (wifiManager_.getConnectionInfo() != null && !wifiLock_.isHeld()) {
                        Log.i(TAG, "Acquired core WiFiLock");
                        wifiLock_.acquire();
                    }

                    cleanCallInfo();
                    incoming_ = false;
                    lineStatus_ = LineStatus.DIALTONE;
                } else if (callStatus.equals("STATE_REMOTE_RINGING")) {
                    lineStatus_ = LineStatus.REMOTE_RINGING;
                } else if (callStatus.equals("STATE_EARLYMEDIA")) {
                    // Early media and connected are handled alike: audio routing is re-synced, and
                    // the bridge gets the current call layout before being told a call is active.
                    lineStatus_ = LineStatus.EARLYMEDIA;

                    ApplicationHandler.getApplicationHandler().getAudioHandler()
                            .syncAudio();

                    VideoComposerBridge bridge = VideoComposerBridge.getInstance();
                    if (bridge != null) {
                        bridge.setLocalVideoLayout(ApplicationHandler.getApplicationHandler()
                                .getCallLayoutConfiguration());
                        bridge.setInCall(true);
                    }
                } else if (callStatus.equals("STATE_CONNECTED")) {
                    lineStatus_ = LineStatus.CONNECTED;

                    ApplicationHandler.getApplicationHandler().getAudioHandler()
                            .syncAudio();

                    VideoComposerBridge bridge = VideoComposerBridge.getInstance();
                    if (bridge != null) {
                        bridge.setLocalVideoLayout(ApplicationHandler.getApplicationHandler()
                                .getCallLayoutConfiguration());
                        bridge.setInCall(true);
                    }
                } else if (callStatus.equals("STATE_DISCONNECTED")) {
                    // STATE_TERMINATED checks isHeld again, so a DISCONNECTED then TERMINATED
                    // sequence releases the lock only once.
                    if (wifiLock_.isHeld()) {
                        Log.i(TAG, "Released core WiFiLock");
                        wifiLock_.release();
                    }

                    VideoComposerBridge bridge = VideoComposerBridge.getInstance();
                    if (bridge != null) {
                        bridge.setInCall(false);
                    }
                    lineStatus_ = LineStatus.DISCONNECTED;
                } else if (callStatus.equals("STATE_TERMINATED")) {
                    if (wifiLock_.isHeld()) {
                        Log.i(TAG, "Released core WiFiLock");
                        wifiLock_.release();
                    }

                    VideoComposerBridge bridge = VideoComposerBridge.getInstance();
                    if (bridge != null) {
                        bridge.setInCall(false);
                    }
                    
                    // Resetting here covers a call that ends without VIDEO_H239_RX_END.
                    isReceivingH239_ = false;
                    lineStatus_ = LineStatus.FREE;

                    ApplicationHandler.getApplicationHandler().getAudioHandler()
                            .syncAudio();

                    // Each finished call stops using the back camera. Privacy mode is switched off
                    // through a core command, and isPrivacyModeOn_ itself only flips when a
                    // cameraPrivacyModeNotification arrives.
                    CapturerVideo_Camera.getInstance().useBackCamera(false);
                    if (isPrivacyModeOn()) {
                        setCameraPrivacyMode(false);
                    }
                } else if (callStatus.equals("VIDEO_H239_RX")) {
                    // Both incoming H239 and VIDEO_RX ask the bridge for a new video format,
                    // passing this handler; only H239 also sets the flag.
                    isReceivingH239_ = true;
                    VideoComposerBridge.getInstance().requestNewVideoFormat(this);
                } else if (callStatus.equals("VIDEO_H239_RX_END")) {
                    isReceivingH239_ = false;
                } else if (callStatus.equals("DATA_TX")) {
                    // DATA_TX and DATA_TX_END bracket the period reported by hasDataChannelOut;
                    // cleanCallInfo also clears it when a new call starts.
                    hasDataChannelOut_ = true;
                } else if (callStatus.equals("DATA_TX_END")) {
                    hasDataChannelOut_ = false;
                } else if (callStatus.equals("VIDEO_RX")) {
                    VideoComposerBridge.getInstance().requestNewVideoFormat(this);
                }
            } else if (type.equals("h239StreamNotification")) {
                // This is the only place that changes the bridge's H239 rendering;
                // setIsH239ActiveMedium only sends a request.
                if (jsonDetails.getBoolean("isH239Shown")) {
                    VideoComposerBridge.getInstance().setH239Rendering(true);
                } else {
                    VideoComposerBridge.getInstance().setH239Rendering(false);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,"Error occurred when JSON event: ["+data+"], error: "+e.getMessage());
        }
    }

    @Override
    public void onResponse(String responseID, String responseResult) {
    
    }
    
    /**
     * Stamps the command with appID, the current sequence number and broadcast false, passes its
     * string form to the core, and returns the number used. Example: with seqNum_ at 0, the
     * command carries seqN 0, seqNum_ becomes 1, and 0 is returned. The number is consumed even
     * when a JSONException stops the send. Being synchronized, concurrent callers never share a
     * number, and a call taking over 1000 ms is logged as a warning.
     */
    public synchronized int processCommand(JSONObject jsonCommand) {
        long start = System.currentTimeMillis();
        
        int originalSeqNum = seqNum_;
        seqNum_++;

        try {
            jsonCommand.put("appID", appID_);
            jsonCommand.put("seqN", originalSeqNum);
            jsonCommand.put("broadcast", false);
            core_.processCommand(jsonCommand.toString());
        } catch (JSONException e) {
             Log.e(TAG, "JSONException: " + e.getMessage());
        }
        
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed > 1000) {
            Log.w(TAG, "Native core required " + elapsed + " ms to process command [" + jsonCommand.toString() + "].");
        }
        
        return originalSeqNum;
     }
    
    /**
     * Sends the key string as given for this line, with dtmfMode fixed to "auto".
     */
    public void sendDTMF(String key) {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "sendDTMF");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("dtmf", key);
            jsonParams.put("dtmfMode", "auto");

            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        }
        catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
    }
    
    /**
     * The action is turned into its wire string by FECCAction.toString, and active is passed as
     * given.
     */
    public void sendFECC(FECCAction action, boolean active) {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "sendFECC");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("action", FECCAction.toString(action));
            jsonParams.put("active", active);

            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        }
        catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
    }

    /**
     * Requests hold or resume for this line; lineStatus_ is not changed here.
     */
    public void setCallOnHold(boolean onHold) {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "setCallOnHold");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("onHold", onHold);

            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        }
        catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
    }

    /**
     * Unlike the call commands, this and setMicMuted carry no lineNum. TERMINATED handling calls
     * this with false when privacy mode is on.
     */
    public void setCameraPrivacyMode(boolean privacyMode) {
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("command", "setCameraPrivacyMode");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("privacyMode", privacyMode);
            jsonCmd.put("params", jsonParams);

            processCommand(jsonCmd);
        } catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
        
    }

    /**
     * Only records the flag for later reads; no command is sent.
     */
    public void setInCallRequestedPrivacyModeOn(boolean inCallRequestedPrivacyModeOn) {
        inCallRequestedPrivacyModeOn_ = inCallRequestedPrivacyModeOn;
    }

    /**
     * Sends showH239Stream for this line with show set to the argument.
     */
    public void setIsH239ActiveMedium(boolean isH239ActiveMedium) {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "showH239Stream");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lineNum", lineNum_);
            jsonParams.put("show", isH239ActiveMedium);
            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        } catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
        
    }

    public void setMicMuted(boolean micMuted) {
        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", "setMicMuted");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("micMuted", micMuted);
            jsonCommand.put("params", jsonParams);

            processCommand(jsonCommand);
        } catch (JSONException e) {
            Log.e(TAG,"JSONException: " +e.getMessage());
        }
    }
}
